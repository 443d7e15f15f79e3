/*
 * The application class. It sets up crash reporting, creates the shared database manager and
 * starts push registration on a background thread. It also defines the preference keys and
 * language codes, and the preference file name that GCMUtils opens as well.
 */
package org.brirelia.taxikharkiv;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.brirelia.taxikharkiv.db.DatabaseManager;

/**
 * Crash reports are posted as JSON to formUri, and a toast tells the user.
 */
@ReportsCrashes(formKey = "",
	                resToastText = R.string.crash_toast_text,
	                httpMethod = HttpSender.Method.POST,	                
					formUri = "http://api.example/api/v1/crash/",
					reportType = org.acra.sender.HttpSender.Type.JSON,
					mode = ReportingInteractionMode.TOAST)

public class TaxiApplication extends Application {

    /**
     * The key strings used in the preference files.
     */
    public static final String PREFS_KEY_CITY = "city";
    public static final String PREFS_KEY_FIRST_ENTER = "enter";
    public static final String PREFS_KEY_LANGUAGE = "language";
    public static final String PREFS_KEY_TOKEN = "token";
    public static final String PREFS_KEY_NUMBER = "number";
    public static final String PREFS_KEY_REGID = "regId";

    public static final String PREFS_ADDRESS_FROM = "addressFrom";
    public static final String PREFS_BUILDING_FROM = "buildingFrom";
    public static final String PREFS_ENTRANCE_FROM = "entranceFrom";
    public static final String PREFS_COMMENT_FROM = "commentFrom";
    public static final String PREFS_ADDRESS_TO = "addressTo";
    public static final String PREFS_BUILDING_TO = "buildingTo";
    public static final String PREFS_ENTRANCE_TO = "entranceTo";
    public static final String PREFS_COMMENT_TO = "commentTo";

    /**
     * Language codes; Ukrainian uses "uk".
     */
    public static final String LANGUAGE_RU = "ru";
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_UA = "uk";
    public static final String PREFS_NAME = "TaxiPrefs";
    public static final String DB_NAME_REMOTE = "remote";
    public static final String DB_EXT = ".db";
    private DatabaseManager mDatabaseManager;

    @Override
    public void onCreate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The setting is read from the default preferences, not from PREFS_NAME. When the key is
        // missing it counts as true, so crash reporting is on unless a user turns it off.
        // Initialization runs before super.onCreate.
        if (preferences.getBoolean("sendReport", true)) {
            ACRA.init(this);
        }
        super.onCreate();

        // Created here without init. Code that needs an initialized manager calls
        // initDatabaseManager, which replaces this instance.
        mDatabaseManager = new DatabaseManager(this);

        // Keeps the registration checks off the main thread during startup.
        new Thread() {
            public void run() {
                registerGCM();
            }
        }.start();

    }

    private void registerGCM() {
        // These checks throw when the device or manifest does not support GCM. A device without
        // the push service goes on without pushes.
        try {
            GCMRegistrar.checkDevice(this);
        } catch (UnsupportedOperationException e) {
            Log.w("FOO", "Device does not support GCM", e);
            return;
        }
        // This check is outside the try, so anything it throws is not caught here.
        GCMRegistrar.checkManifest(this);
        String regId = GCMRegistrar.getRegistrationId(this);
        // Only an empty stored id leads to registration with the project id from resources. Any
        // stored id is kept as it is.
        if (regId.equals("")) {
            String gcmProjectID = getString(R.string.gcm_project_id);
            GCMRegistrar.register(this, gcmProjectID);
        } else {
            Log.v("FOO", "RegID already present");
        }
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    /**
     * Makes a new manager and calls init each time. The new manager replaces the one that
     * getDatabaseManager returns.
     */
    public DatabaseManager initDatabaseManager() {
        mDatabaseManager = new DatabaseManager(this);
        mDatabaseManager.init();
        return mDatabaseManager;
    }

}
