/*
 * Shows each hint string as a TextView row and tags place rows with the text after their last ';',
 * so whoever takes the row from getView can read the building straight from the tag.
 */
package org.brirelia.taxikharkiv.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Street and place hints. A place hint reads "place; street;building" and its row carries the
 * building number as its tag; a street hint has no ';' and no tag.
 */
public class CustomArrayAdapter extends ArrayAdapter<String> {

	public CustomArrayAdapter(Context context, int layout, List<String> items) {
		super(context, layout, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		String item = getItem(position);
		// Example: "Оперний театр; Сумська;25" gets the tag "25". Street rows are set to null
		// explicitly because a recycled convertView may still carry a place row's tag.
		row.setTag(item.contains(";") ? item.substring(item.lastIndexOf(';') + 1) : null);
		return row;
	}
}
