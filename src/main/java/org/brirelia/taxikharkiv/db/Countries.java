/*
 * Loads every country from the country table into a map from id text to name, closing the cursor
 * and the helper before returning.
 */
package org.brirelia.taxikharkiv.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Countries {

	/**
	 * Constants
	 */
	private static final String COUNTRY_TABLE_NAME = "country";
	private static final String COUNTRY_COLUMN_ID = "id";
	private static final String COUNTRY_COLUMN_NAME = "name";

	/*
	 * TAG
	 */
	private static final String TAG = Countries.class.getSimpleName();
	
	/**
	 * Database helper 
	 */
	private DatabaseManager.RemoteDatabaseHelper mDatabaseHelper;

	public Countries(DatabaseManager.RemoteDatabaseHelper databaseHelper) {
		mDatabaseHelper = databaseHelper;
	}
	
	/**
	 * Get all countries
	 * 
	 * @return list of countries
	 */
	public Map<String, String> getItems() {

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Map<String, String> items = new HashMap<String, String>();

		Cursor spinnerCursor = db.query(COUNTRY_TABLE_NAME, new String[] { COUNTRY_COLUMN_ID, COUNTRY_COLUMN_NAME },
				null, null, null, null, null);

		// moveToFirst is followed by a fixed-count loop, so an empty table yields an empty map;
		// the HashMap keeps no row order.
		spinnerCursor.moveToFirst();
		for (int i = 0; i < spinnerCursor.getCount(); i++) {

			int spId = spinnerCursor.getColumnIndex(COUNTRY_COLUMN_ID);
			int spName = spinnerCursor.getColumnIndex(COUNTRY_COLUMN_NAME);

			items.put(spinnerCursor.getString(spId), spinnerCursor.getString(spName));
			spinnerCursor.moveToNext();
		}

		Log.i(TAG, "Items count: " + spinnerCursor.getCount());
		spinnerCursor.close();
		mDatabaseHelper.close();
		return items;
	}
}
