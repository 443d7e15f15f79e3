/*
 * Cities plays two roles. An instance made with the database helper lists a country's cities from
 * the city table. Instances made with the value constructor register themselves in a static list,
 * which the static lookups search by name or id. The current city is chosen from the "city" entry
 * in default SharedPreferences, falling back to the city with id 1 when that entry is absent.
 */
package org.brirelia.taxikharkiv.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Cities {

	/**
	 * Constants
	 */
	private static final String CITY_TABLE_NAME = "city";
	private static final String CITY_COLUMN_ID = "id";
	private static final String CITY_COLUMN_NAME = "name";
	private static final String CITY_COLUMN_COUNTRY_ID = "country_id";

	/**
	 * TAG
	 */
	private static final String TAG = Cities.class.getSimpleName();

	/**
	 * Database helper
	 */
	private DatabaseManager.RemoteDatabaseHelper mDatabaseHelper;

	/**
	 * Only getItem uses this form; its city fields stay at default values.
	 */
	public Cities(DatabaseManager.RemoteDatabaseHelper databaseHelper) {
		mDatabaseHelper = databaseHelper;
	}

	private int city_id;
	private int db_version;
	private String city_db_url;
	private String city_name;
	private double center_city_lat;
	private double center_city_lng;

	public Cities(int city_id, int db_version, String city_db_url, String city_name, double center_city_lat,
			double center_city_lng) {
		super();
		this.city_id = city_id;
		this.db_version = db_version;
		this.city_db_url = city_db_url;
		this.city_name = city_name;
		this.center_city_lat = center_city_lat;
		this.center_city_lng = center_city_lng;
		// Every constructed city is added to the shared list, so constructing the same city twice
		// lists it twice, and lookups return the first.
		citiesList.add(this);
	}

	/**
	 * Shared by all instances and the static methods; filled only by the value constructor.
	 */
	private static ArrayList<Cities> citiesList = new ArrayList<Cities>();

	/**
	 * With "city" set to a registered name, that city's id is returned; with an unregistered name
	 * it returns -1; with no entry it returns the id of getDefaultCity().
	 */
	public static int getCurrentCityId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String city = prefs.getString("city", null);
		if (city != null) {
			for (int i = 0; i < citiesList.size(); i++) {
				if (citiesList.get(i).getCityName().equals(city)) {
					return citiesList.get(i).getCityId();
				}
			}
			return -1;
		} else {
			return getDefaultCity().getCityId();
		}
	}

	public static Cities getCurrentCity(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String city = prefs.getString("city", null);
		if (city != null) {
			for (int i = 0; i < citiesList.size(); i++) {
				if (citiesList.get(i).getCityName().equals(city)) {
					return citiesList.get(i);
				}
			}

			// An unknown name gives null here, while a missing entry falls back to the default
			// city.
			return null;
		} else {
			return getDefaultCity();
		}
	}

	/**
	 * Returns the list itself, so changes made by callers affect all lookups.
	 */
	public static ArrayList<Cities> getCitiesList() {
		return citiesList;
	}

	public static Cities getCitiesByName(String name) {
		for (int i = 0; i < citiesList.size(); i++) {
			if (citiesList.get(i).getCityName().equals(name)) {
				return citiesList.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the first registered city with id 1, or null when none is registered.
	 */
	public static Cities getDefaultCity() {
		for (int i = 0; i < citiesList.size(); i++) {
			if (citiesList.get(i).getCityId() == 1) {
				return citiesList.get(i);
			}
		}
		return null;
	}

	public int getCityId() {
		return city_id;
	}

	public int getCityDb_version() {
		return db_version;
	}

	public String getCityUrl() {
		return city_db_url;
	}

	public String getCityName() {
		return city_name;
	}

	public double getCityLat() {
		return center_city_lat;
	}

	public double getCityLng() {
		return center_city_lng;
	}

	/**
	 * Get Cities list by Country
	 * 
	 * @param country_id
	 *            Country identificator
	 * @return list of cities
	 */
	public Map<String, String> getItem(String country_id) {

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Map<String, String> items = new HashMap<String, String>();

		// Rows are keyed by id as text; the HashMap does not keep row order.
		Cursor spinnerCursor = db.query(CITY_TABLE_NAME, new String[] { CITY_COLUMN_ID, CITY_COLUMN_NAME },
				CITY_COLUMN_COUNTRY_ID + " = " + country_id, null, null, null, null);

		spinnerCursor.moveToFirst();
		for (int i = 0; i < spinnerCursor.getCount(); i++) {

			int spId = spinnerCursor.getColumnIndex(CITY_COLUMN_ID);
			int spName = spinnerCursor.getColumnIndex(CITY_COLUMN_NAME);

			items.put(spinnerCursor.getString(spId), spinnerCursor.getString(spName));
			spinnerCursor.moveToNext();
		}

		Log.i(TAG, "Items count: " + spinnerCursor.getCount());
		spinnerCursor.close();
		mDatabaseHelper.close();
		return items;
	}

}
