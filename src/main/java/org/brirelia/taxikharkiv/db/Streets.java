/*
 * Looks up street names in the current city database, in a table whose name ends with the country
 * id from DatabaseManager. Before each query the name column is picked from a language saved in
 * preferences, or from the device language when none is saved. getItems returns id-to-name
 * suggestions, getStreetByBuildingId joins a building from Buildings to its street name, and
 * getRuStreet maps a displayed name to its name_ru form. Every method closes the shared helper
 * when done.
 */
package org.brirelia.taxikharkiv.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Streets {
  private static final String TAG = Streets.class.getSimpleName();

  /**
   * Static and rewritten by setStreetColumnName, so every Streets instance shares the last choice.
   */
  private static String streetColumnName = "name";
  private static final String STREET_COLUMN_NAME_UA = "name";
  private static final String STREET_COLUMN_NAME_RU = "name_ru";
  private static final String STREET_COLUMN_NAME_EN = "name_en";

	private static final String STREET_COLUMN_ID = "id";

	private static final String STREET_TABLE_NAME = "street_cn";
	private DatabaseManager.RemoteDatabaseHelper mDatabaseHelper;
	private DatabaseManager mDatabaseManager;
	private Context mContext;

	public Streets(DatabaseManager.RemoteDatabaseHelper remoteDatabaseHelper, DatabaseManager databaseManager,Context context) {
		mDatabaseHelper = remoteDatabaseHelper;
		mDatabaseManager = databaseManager;
		mContext =context;
	}

	private String getTableName(){
		return STREET_TABLE_NAME+mDatabaseManager.getCurrentCountryId();
	}

	public Map<String, String> getItems(String query, boolean all) {
		Log.i(TAG, "pattern: "+query);
		// Apostrophes become double quotes, the same quote character the names returned below use.
		query = query.replace("'", "\"");
		String searchKey = "";
		// An empty lead gives a prefix match and % gives a match anywhere. For example, "sum" with
		// all false becomes %sum%.
		if (!all) searchKey = "%";

		setStreetColumnName();

		Map<String, String> items = new LinkedHashMap<String, String>();
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		String[] columns = {
				STREET_COLUMN_ID,
				streetColumnName,
		};
		String where = streetColumnName + " LIKE ?";
		String[] whereArgs = { searchKey + query + "%" };
		Cursor c = db.query(getTableName(), columns, where, whereArgs, null, null, null);
		c.moveToFirst();
		for ( int i =0;i<c.getCount();i++) {
			int idIndex = c.getColumnIndex(STREET_COLUMN_ID);
			int nameIndex = c.getColumnIndex(streetColumnName);
			// Keyed by street id, which DatabaseManager.getLocationCoords passes to Buildings. For
			// display, hyphens gain spaces around them and apostrophes become double quotes.
			items.put(c.getString(idIndex), c.getString(nameIndex).replace("-", " - ").replace("'", "\""));
			c.moveToNext();
		}
		Log.i(TAG, "Items count: "+c.getCount());
		c.close();
		mDatabaseHelper.close();
		return items;
	}

	public Map<String, String> getStreetByBuildingId(int buildingId) {
		setStreetColumnName();
		Buildings buildings = mDatabaseManager.getBuildings();
		// Needs an initialised DatabaseManager, since getBuildings returns null otherwise. The
		// building map supplies the number and streetId entries used below.
		Map<String, String> building = buildings.getBuilding(Integer.toString(buildingId));

		Map<String,String> addressAndBuilding = new HashMap<String,String>();
		addressAndBuilding.put("building",building.get("number"));

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		String[] columns = { streetColumnName,	};
		String where = "id = "+building.get("streetId");
		Cursor c = db.query(getTableName(), columns, where, null, null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			int nameIndex = c.getColumnIndex(streetColumnName);
			// When no street row is found, the map holds only the building number and has no
			// address key.
			addressAndBuilding.put("address",c.getString(nameIndex));
			mDatabaseHelper.close();
		}
		else mDatabaseHelper.close();
		c.close();

		return addressAndBuilding;
	}

	public String getRuStreet(String name) {
		setStreetColumnName();
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		String[] columns = {
				STREET_COLUMN_NAME_RU,
		};
		// No % is added, so LIKE compares the whole name, ignoring ASCII case, in the current
		// language column.
		String where = streetColumnName + " LIKE ?";
		String[] whereArgs = { name };
		Cursor c = db.query(getTableName(), columns, where, whereArgs, null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			int nameIndex = c.getColumnIndex(STREET_COLUMN_NAME_RU);
			String streetName = c.getString(nameIndex);
			mDatabaseHelper.close();
			c.close();
			return streetName;
		}
		else mDatabaseHelper.close();
		c.close();
		// Falls back to the given name when no row matches.
		return name;
	}

	private void setStreetColumnName(){
		SharedPreferences sh = mContext.getSharedPreferences("TaxiPrefs", Activity.MODE_PRIVATE);
		String lang = sh.getString("language", "null");
		String defaultLang = Locale.getDefault().getLanguage();
		// A saved language takes priority over the device one. "null" is the default returned for
		// a missing key and marks no saved choice. Both paths map ru and uk to their columns and
		// anything else to the English column.
		if(!lang.equals("null")){
			if(lang.equals("ru")){
				streetColumnName = STREET_COLUMN_NAME_RU;
			}else if(lang.equals("uk")){
				streetColumnName = STREET_COLUMN_NAME_UA;
			}else{
				streetColumnName = STREET_COLUMN_NAME_EN;
			}
		}else{
			if(defaultLang.equals("ru")){
				streetColumnName = STREET_COLUMN_NAME_RU;
			}else if(defaultLang.equals("uk")){
				streetColumnName = STREET_COLUMN_NAME_UA;
			}else{
				streetColumnName = STREET_COLUMN_NAME_EN;
			}

		}
	}
}
