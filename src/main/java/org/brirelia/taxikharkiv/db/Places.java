/*
 * Reads the places table of the current city database for three lookups: places inside a small box
 * around a point, the location of the first place on a street and building, and name-based
 * suggestions. Each query opens a readable database through the shared helper and walks the
 * cursor, then closes the cursor and the helper. getNearestPlaces also keeps the display strings
 * of the rows it returned, and getPlaceList hands those out afterwards, so that list always
 * matches the latest call.
 */
package org.brirelia.taxikharkiv.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Places {

	private static final String COLUMN_PLACES_NAME = "place_name";
	private static final String COLUMN_PLACES_NAME_index = "place_name_index";
	private static final String COLUMN_STREET_NAME = "street_name";
	private static final String COLUMN_BUILDING = "building";
	private static final String COLUMN_PLACE_LAT = "lat";
	private static final String COLUMN_PLACE_LNG = "lon";
	private static final String PLACES_TABLE_NAME = "places";

	private DatabaseManager.RemoteDatabaseHelper mDatabaseHelper;

	private ArrayList<CharSequence> placeList;
    private ArrayList<CharSequence> PlaceWithoutBuildingList;

	/**
	 * The DatabaseManager argument is not kept.
	 */
	public Places(DatabaseManager.RemoteDatabaseHelper remoteDatabaseHelper, DatabaseManager databaseManager) {
		mDatabaseHelper = remoteDatabaseHelper;
	}

	public ArrayList<Map<String, Float>> getNearestPlaces(float lat, float lng) {
		// Half-width of the search box in degrees on both axes, so the box is 0.002 by 0.002
		// degrees. For example, lat 50.0 searches strictly between 49.999 and 50.001.
		float step = 0.001f;

		float startLat = lat - step;
		float finishLat = lat + step;

		float startLng = lng - step;
		float finishLng = lng + step;
		
		ArrayList<Map<String, Float>> placesArray = new ArrayList<Map<String, Float>>();
		
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		String[] columns = {
				COLUMN_PLACES_NAME,
				COLUMN_STREET_NAME,
				COLUMN_BUILDING,
				COLUMN_PLACE_LNG,
				COLUMN_PLACE_LAT,
		};
		// The comparisons are strict, so a place lying exactly on an edge of the box is left out.
		String where = COLUMN_PLACE_LAT + " > " + Float.toString(startLat) + " AND "+ COLUMN_PLACE_LAT + " < "+ finishLat + " AND " + COLUMN_PLACE_LNG+ " > "+ Float.toString(startLng) + " AND " +COLUMN_PLACE_LNG + " < "+ finishLng;
		Cursor c = db.query(PLACES_TABLE_NAME, columns, where, null, null, null, null);
		c.moveToFirst();
		ArrayList<CharSequence> values = new ArrayList<CharSequence>();
		for (int i = 0; i< c.getCount() ;i++) {
			Map<String, Float> place = new HashMap<String, Float>();
			String row = c.getString(c.getColumnIndex(COLUMN_PLACES_NAME)) +"; "+ c.getString(c.getColumnIndex(COLUMN_STREET_NAME))+", "+ c.getString(c.getColumnIndex(COLUMN_BUILDING));
			// Stops after five rows, keeping rows 0 to 4; the row string just built for the sixth
			// row is discarded.
			if(i==5){
				break;
			}
			values.add(row);
			int latIndex = c.getColumnIndex(COLUMN_PLACE_LAT);
			int lngIndex = c.getColumnIndex(COLUMN_PLACE_LNG);
			// The id is the row's position in this result, not a database key, and it lines up
			// with the index of the same row in placeList.
			place.put("id", Float.valueOf(i)); 
			place.put("lat", c.getFloat(latIndex));
			place.put("lng", c.getFloat(lngIndex));
			c.moveToNext();
			placesArray.add(place);
		}
		// Replaces the list from any earlier call, even with an empty one.
		setPlaceList(values);
		c.close();
		mDatabaseHelper.close();
		return  placesArray;
	}

	public String getPlaceLocation(String street,String build){
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		String[] columns = {
				COLUMN_PLACES_NAME,
				COLUMN_STREET_NAME,
				COLUMN_BUILDING,
				COLUMN_PLACE_LNG,
				COLUMN_PLACE_LAT,
		};
		String where = COLUMN_STREET_NAME + " LIKE ? AND " + COLUMN_BUILDING + " LIKE ?";
		// Both values are prefixes, so street "A" matches any street beginning with A. Only the
		// first matching row is used.
		String[] whereArgs = { street + "%", build + "%" };
		Cursor c = db.query(PLACES_TABLE_NAME, columns, where, whereArgs, null, null, null);
		c.moveToFirst();
		String location = "";
		if(c.getCount()>0){
			mDatabaseHelper.close();
			// The location is longitude then latitude, joined by a semicolon; an empty string
			// means no match.
			location = c.getString(c.getColumnIndex(COLUMN_PLACE_LNG)) +";"+ c.getString(c.getColumnIndex(COLUMN_PLACE_LAT));
		}else{
			mDatabaseHelper.close();
		}
		c.close();
		return  location;
	}

	public Map<String, String> getItems(String query, boolean all) {
		Log.i("PLACES","pattern: "+query);
        // Apostrophes are dropped from the search text before matching.
        query = query.replace("'", "");
        String lowerCaseQuery = query.toLowerCase();
		// From here the text lives only in lowerCaseQuery, and query becomes the pattern lead:
		// empty for a prefix match when all is true, % for a match anywhere otherwise. For
		// example, "Cafe" with all false becomes %cafe%.
		if (all) query = "";
		else query = "%";

		Map<String, String> items = new LinkedHashMap<String, String>();
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		String[] columns = {
				COLUMN_PLACES_NAME,
				COLUMN_PLACES_NAME_index,
				COLUMN_STREET_NAME,
				COLUMN_BUILDING,
				COLUMN_PLACE_LNG,
				COLUMN_PLACE_LAT,
		};
		// Only the lowercased text is matched, and it is matched against the index column rather
		// than the displayed name.
		String where = COLUMN_PLACES_NAME_index + " LIKE ?";
		String[] whereArgs = { query + lowerCaseQuery + "%" };



		Cursor c = db.query(PLACES_TABLE_NAME, columns, where, whereArgs, null, null, null);
		c.moveToFirst();
		for ( int i =0;i<c.getCount();i++)
		{
			String hint = c.getString(c.getColumnIndex(COLUMN_PLACES_NAME)) +"; "+ c.getString(c.getColumnIndex(COLUMN_STREET_NAME))+";"+ c.getString(c.getColumnIndex(COLUMN_BUILDING));
			// Keys are row positions as strings ("0", "1", ...) in cursor order, kept by the
			// linked map. Double quotes are stripped from the hint, whose parts are name;
			// street;building.
			items.put(""+i,hint.replace("\"",""));
			c.moveToNext();
		}
		Log.i("PLACES","Items count: "+c.getCount());
		c.close();
        mDatabaseHelper.close();
        return items;
	}

    public ArrayList<CharSequence> getPlaceWithoutBuildingList() {
        return PlaceWithoutBuildingList;
    }
	
	private void setPlaceList(ArrayList<CharSequence> results) {
    	placeList = results;
    }
	
	public ArrayList<CharSequence> getPlaceList(){
		return placeList;
	}
}
