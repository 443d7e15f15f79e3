/*
 * Reads building data from the city database through RemoteDatabaseHelper: suggestions for a
 * street and number prefix, coordinates of one building, buildings near a point, and the street
 * and number for a building id. Every query reads the table named by getTableName() and closes the
 * helper afterwards, so each call opens the database again. getBuildings also merges in buildings
 * from the order history and obtains the street id through the DatabaseManager's streets lookup.
 */
package org.brirelia.taxikharkiv.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.brirelia.taxikharkiv.manager.OrderManager;

public class Buildings {

	/**
	 * Constants
	 */
	private static final String BUILDING_TABLE_NAME = "building_ct";
	private static final String BUILDING_COLUMN_ID = "id";
	private static final String BUILDING_COLUMN_NUMBER = "number";
	private static final String BUILDING_COLUMN_ADDRESS_ID = "street_id";
	private static final String BUILDING_COLUMN_LAT = "lat";
	private static final String BUILDING_COLUMN_LNG = "lng";

	/**
	 * TAG
	 */
	private static final String TAG = Buildings.class.getSimpleName();

	/**
	 * Database helper
	 */
	private DatabaseManager.RemoteDatabaseHelper mDatabaseHelper;

	/**
	 * Database manager
	 */
	private DatabaseManager mDatabaseManager;

	/**
	 * The helper runs the queries; the manager is used only to resolve a street name into its id.
	 */
	public Buildings(DatabaseManager.RemoteDatabaseHelper databaseHelper, DatabaseManager databaseManager) {
		mDatabaseHelper = databaseHelper;
		mDatabaseManager = databaseManager;
	}

	private String getTableName() {
		return "building_ct1";
	}

	/**
	 * Returns building id mapped to number text, with history entries first. A database key equal
	 * to a history key overwrites the value but keeps the history position, since LinkedHashMap
	 * keeps first insertion order.
	 */
	public Map<String, CharSequence> getBuildings(Context context, String streetName, String buildingName) {

		// building map
		// Should use LinkedHashMap to save the order
		Map<String, CharSequence> orderHistoryBuildings = OrderManager.getBuildingsFromHistory(context, buildingName);

		// final map with history and server buildings
		LinkedHashMap<String, CharSequence> buildingsMap = new LinkedHashMap<String, CharSequence>();

		buildingsMap.putAll(orderHistoryBuildings);

		// Only the first matching street is used; its key is the street id placed into the query.
		Map<String, String> streets = mDatabaseManager.getStreets().getItems(streetName, true);

		if (streets.size() > 0) {
			Map.Entry<String, String> streetInfo = streets.entrySet().iterator().next();

			// Get list of buildings
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

			// LIKE with a trailing % matches numbers that start with the typed text, so "1"
			// matches "1", "12" and "1A".
			Cursor buildingsByStreetId = db
					.query(getTableName(),
							new String[] { BUILDING_COLUMN_ID, BUILDING_COLUMN_NUMBER },
							BUILDING_COLUMN_ADDRESS_ID + " = " + streetInfo.getKey() + " AND "
									+ BUILDING_COLUMN_NUMBER + " LIKE ?", new String[] { buildingName + "%" },
							null, null, null);
			// The loop runs getCount() times and advances after each row; an empty cursor skips
			// it.
			buildingsByStreetId.moveToFirst();
			for (int i = 0; i < buildingsByStreetId.getCount(); i++) {

				int colID = buildingsByStreetId.getColumnIndex(BUILDING_COLUMN_ID);
				int colNumber = buildingsByStreetId.getColumnIndex(BUILDING_COLUMN_NUMBER);

				buildingsMap.put(buildingsByStreetId.getString(colID), buildingsByStreetId.getString(colNumber));
				buildingsByStreetId.moveToNext();
			}

			buildingsByStreetId.close();
			// With no matching street nothing is queried, and only the history buildings are
			// returned.
			mDatabaseHelper.close();

		} else {
			Log.d(TAG, "Item (" + streetName + ") was not found");
		}

		return buildingsMap;
	}

	/**
	 * Returns the building coords
	 * 
	 * @param streetId
	 *            Street unique ID
	 * @param buildingName
	 *            Building number
	 * @return List of coords
	 */
	public Map<String, Float> getBuildingCoords(String streetId, String buildingName) {

		// Keys are "lat" and "lng". The map stays empty when no building on that street has
		// exactly this number, and only the first matching row is read.
		Map<String, Float> buildingsMap = new HashMap<String, Float>();

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		Cursor buildingById = db
				.query(getTableName(), new String[] { BUILDING_COLUMN_LAT, BUILDING_COLUMN_LNG },
						BUILDING_COLUMN_ADDRESS_ID + " = " + streetId + " AND " + BUILDING_COLUMN_NUMBER + " = ?",
						new String[] { String.valueOf(buildingName) }, null, null, null);

		if (buildingById.getCount() > 0) {
			buildingById.moveToFirst();

			int c1 = buildingById.getColumnIndex(BUILDING_COLUMN_LAT);
			int c2 = buildingById.getColumnIndex(BUILDING_COLUMN_LNG);

			buildingsMap.put(BUILDING_COLUMN_LAT, buildingById.getFloat(c1));
			buildingsMap.put(BUILDING_COLUMN_LNG, buildingById.getFloat(c2));

			mDatabaseHelper.close();
		} else {
			mDatabaseHelper.close();
		}
		buildingById.close();

		return buildingsMap;
	}

	/**
	 * Returns a list of the nearest buildings by the user location by +- 0.001
	 * 
	 * @param lat
	 *            Latitude of the user location
	 * @param lng
	 *            Longitude of the user location
	 * @return a list of entities of the nearest buildings
	 */
	public ArrayList<Map<String, Float>> getNearestBuildings(float lat, float lng) {

		// Half-width of the search box in degrees, applied in both directions.
		float STEP_LATITUDE = 0.001f, STEP_LONGITUDE = 0.001f;

		// Get the coordinate square to search
		float north = lat - STEP_LATITUDE;
		// Bounds are strict, so for lat 50.000 only rows with 49.999 < lat < 50.001 are returned,
		// and likewise for longitude; north holds the lower bound and south the upper.
		float south = lat + STEP_LATITUDE;
		float west = lng - STEP_LONGITUDE;
		float east = lng + STEP_LONGITUDE;

		ArrayList<Map<String, Float>> buildings = new ArrayList<Map<String, Float>>();
		Map<String, Float> building = null;

		// Find all buildings in the square
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor buildingsList = db
				.query(getTableName(),
						new String[] { BUILDING_COLUMN_ID, BUILDING_COLUMN_LNG, BUILDING_COLUMN_LAT },
						BUILDING_COLUMN_LAT + " > " + Float.toString(north) + " AND " + BUILDING_COLUMN_LAT + " < "
								+ south + " AND " + BUILDING_COLUMN_LNG + " > " + Float.toString(west) + " AND "
								+ BUILDING_COLUMN_LNG + " < " + east, null, null, null, null);

		buildingsList.moveToFirst();
		for (int i = 0; i < buildingsList.getCount(); i++) {
			building = new HashMap<String, Float>();

			int cId = buildingsList.getColumnIndex(BUILDING_COLUMN_ID);
			int cLatitude = buildingsList.getColumnIndex(BUILDING_COLUMN_LAT);
			int cLongitude = buildingsList.getColumnIndex(BUILDING_COLUMN_LNG);

			// The id is read as a float so it fits the Float-valued map.
			building.put("id", buildingsList.getFloat(cId));
			building.put("lat", buildingsList.getFloat(cLatitude));
			building.put("lng", buildingsList.getFloat(cLongitude));

			buildingsList.moveToNext();
			buildings.add(building);
		}

		buildingsList.close();
		mDatabaseHelper.close();

		// Return the building list
		return buildings;
	}

	/**
	 * Returns entity of the building
	 * 
	 * @param id
	 *            building id
	 * @return identity of the building (number, streetId)
	 */
	public Map<String, String> getBuilding(String id) {

		// Holds "number" and "streetId" for the first row with this id; stays empty if there is
		// none.
		Map<String, String> items = new HashMap<String, String>();

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor addressLinkCursor = db.query(getTableName(), new String[] { BUILDING_COLUMN_ADDRESS_ID,
				BUILDING_COLUMN_NUMBER }, BUILDING_COLUMN_ID + " = " + id, null, null, null, null);

		if (addressLinkCursor.getCount() > 0) {

			addressLinkCursor.moveToFirst();

			int spAddressId = addressLinkCursor.getColumnIndex(BUILDING_COLUMN_ADDRESS_ID);
			int spNumber = addressLinkCursor.getColumnIndex(BUILDING_COLUMN_NUMBER);

			items.put(BUILDING_COLUMN_NUMBER, addressLinkCursor.getString(spNumber));
			items.put("streetId", addressLinkCursor.getString(spAddressId));

			mDatabaseHelper.close();
		} else {
			mDatabaseHelper.close();
		}
		addressLinkCursor.close();

		return items;
	}
}
