package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Maps' SupportMapFragment (a renderer, which can't be had here): it shows a
 * plain placeholder and hands out the stand-in GoogleMap.
 * <p>
 * On this Android the platform, not support-v4 r7, inflates a layout's fragment tag, so a layout
 * holds the map as a Slot: a container that adds a SupportMapFragment under its own id, where
 * findFragmentById finds it.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView placeholder = new TextView(getActivity());
		placeholder.setText("Map");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.DKGRAY);
		placeholder.setBackgroundColor(0xFFD6E9C6);
		return placeholder;
	}

	/**
	 * getMap gives a map whenever an activity is attached, even before the view exists; the
	 * library gives null until the map is ready.
	 */
	public GoogleMap getMap() {
		if (mMap == null && getActivity() != null) {
			mMap = new GoogleMap(getActivity());
		}
		return mMap;
	}

	public static class Slot extends FrameLayout {
		public Slot(Context context, AttributeSet attrs) {
			super(context, attrs);
			((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
					.add(getId(), new SupportMapFragment()).commit();
		}
	}
}
