/*
 * Refreshes and opens a per-city SQLite file, then hands out table accessors over it.
 * checkForUpdates stores the caller's callback and starts an Updater, which answers through
 * complete, failed or chooseCity. complete either opens the file via init and signals onReady, or,
 * when needPrefs was set, asks the caller to pick a city. init builds one RemoteDatabaseHelper and
 * shares it among the Countries, Streets, Cities, Buildings and Places accessors. Their getters
 * return null until init has found the file, whose name comes from the current city's id and
 * database version.
 */
package org.brirelia.taxikharkiv.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.Map;

public class DatabaseManager implements UpdaterInterface {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private Context mContext;
    private RemoteDatabaseHelper mRemoteDatabaseHelper;
    private Countries mCountries;
    private Streets mStreets;
    private Cities mCities;
    private Buildings mBuildings;
    private Places mPlaces;
    /**
     * Gates the accessor getters: set true only after init finds the database file, and false
     * again when an update fails.
     */
    private boolean isInit = false;
    private DatabaseManagerInterface mCallback;
    /**
     * Set by each checkForUpdates call and read in complete to choose between opening the database
     * and asking for a city.
     */
    boolean needPrefs;

    public DatabaseManager(Context context) {
        mContext = context;
    }

    /**
     * Must run before complete, failed or chooseCity can fire, because those use mCallback
     * directly. Updater.run only starts an AsyncTask, so this returns at once and the outcome
     * arrives later.
     */
    public void checkForUpdates(DatabaseManagerInterface callback, String cityName, boolean needPrefs) {
        this.mCallback = callback;
        this.needPrefs = needPrefs;
        Updater updater = new Updater(mContext, this, cityName);
        updater.run();
    }

    @Override
    public void complete() {
        Log.e(TAG,"Updater finished successfull");
        // needPrefs true means the caller still has to pick a city, so the database is not opened
        // here.
        if (!needPrefs) {
            init();
            // onReady follows init even when init found no file; in that case every accessor
            // getter returns null.
            mCallback.onReady();
        } else {
            mCallback.chooseCity();
        }
    }

    @Override
    public void failed() {
        Log.e(TAG,"Updater finished with error");
        isInit = false;
        mCallback.onError();
    }

    /**
     * Nothing is read here, since the helper opens the file only when an accessor asks for a
     * database. Calling init again replaces all accessors with fresh ones over a new helper.
     */
    public void init() {
        if (!isRemoteDbInPhone()) {
            Log.e(TAG, "Database manager initialization failed");
            isInit = false;
        } else {
            // The file's own version is carried in its name, not in this helper version. onCreate
            // and onUpgrade do nothing, so whatever the helper triggers leaves the downloaded
            // tables as they are.
            mRemoteDatabaseHelper = new RemoteDatabaseHelper(mContext, 1);
            mCountries = new Countries(mRemoteDatabaseHelper);
            mStreets = new Streets(mRemoteDatabaseHelper, this, mContext);
            mCities = new Cities(mRemoteDatabaseHelper);
            mBuildings = new Buildings(mRemoteDatabaseHelper, this);
            mPlaces = new Places(mRemoteDatabaseHelper, this);
            isInit = true;
            Log.i(TAG, "Database manager initialization complete");
        }
    }

    // check whether the current city's database file is in the phone's databases folder
    private boolean isRemoteDbInPhone() {
        // Without a current city there is no file name to build, and getCurrentDbName would
        // dereference null.
        if (Cities.getCurrentCity(mContext) == null) return false;
        String destPath = getCurrentDbPath();
        File outputFile = new File(destPath);
        return outputFile.exists();
    }

    private String getCurrentDbPath() {
        // The databases folder is reached as a sibling of the files folder, the same path Updater
        // writes to, so the two must stay in step.
        return mContext.getFilesDir().getAbsolutePath() + "/../databases/" + getCurrentDbName();
    }

    private String getCurrentDbName() {

        Cities curCity = Cities.getCurrentCity(mContext);
        // Example: city id 3 at database version 7 gives remote_3_7.db, the pattern Updater writes
        // and parses.
        return "remote" + "_" + curCity.getCityId() + "_" + curCity.getCityDb_version() + ".db";
    }

    /**
     * Takes the first street whose name starts with streetName (all=true gives a prefix match) and
     * asks Buildings for coordinates by that street's id. Returns null when no street matches, and
     * needs a successful init because mStreets is used directly.
     */
    public Map<String, Float> getLocationCoords(String streetName, String buildingNumber) {
        Map<String, String> streets = mStreets.getItems(streetName, true);
        Map<String, Float> map = null;
        if (streets.size() > 0) {
            Map.Entry<String, String> street = streets.entrySet().iterator().next();

            map = mBuildings.getBuildingCoords(street.getKey(), buildingNumber);
        }
        return map;
    }

    public Countries getCountries() {
        return isInit ? mCountries : null;
    }

    public Cities getCities() {
        return isInit ? mCities : null;
    }

    public Streets getStreets() {
        return isInit ? mStreets : null;
    }

    public Buildings getBuildings() {
        return isInit ? mBuildings : null;
    }

    public Places getPlaces() {
        return isInit ? mPlaces : null;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The country id is fixed; Streets appends it to its table name.
     */
    public String getCurrentCountryId() {
        return "1";
    }

    /**
     * Being an inner class lets the constructor call getCurrentDbName, which binds each helper to
     * the city that is current when it is built.
     */
    protected class RemoteDatabaseHelper extends SQLiteOpenHelper {
        RemoteDatabaseHelper(Context context, int version) {
            super(context, getCurrentDbName(), null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    @Override
    public void chooseCity() {
        mCallback.chooseCity();
    }

}
