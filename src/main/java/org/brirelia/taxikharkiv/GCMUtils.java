package org.brirelia.taxikharkiv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Wraps Play Services checks and GCM registration. The registration id and the version code it was
 * issued under are stored in the TaxiPrefs file.
 */
public class GCMUtils {
    
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Tag used on log messages.
     */
    private static final String TAG = "GCMUtils";

    public static final String PROPERTY_REG_ID = "registration_id";
    
    public static final String PROPERTY_APP_VERSION = "appVersion";

    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    Context context;

    public GCMUtils(Context context) {
        this.context = context;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        // The context must be an Activity whenever services are unavailable. Both the dialog and
        // finish() cast it.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
	            PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                ((Activity) context).finish();
            }
            // Returns false both when a fix-up dialog is shown and when the activity is finished.
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there
     * is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            Log.i(TAG, "Registration not found.");
        	registrationId="";
        }
        else {
	        // Check if app was updated; if so, it must clear the registration ID
	        // since the existing regID is not guaranteed to work with the new
	        // app version.
	        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        int currentVersion = getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	            Log.i(TAG, "App version changed.");
	            registrationId="";
	        }
        }	    
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        
    	// The same file that the other screens open as "TaxiPrefs".
    	return context.getSharedPreferences(TaxiApplication.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}, or 0 if it can't be read.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            return 0;
        }
    }
    
    /**
     * Falls back to "1" when the package cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            return "1";
        }
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public void registerInBackground() {
		// gcm.register blocks on network I/O, so it runs on its own thread.
		new Thread(){
			public void run() {
		        registerGCM();
			}
		}.start();
    }

	    protected void registerGCM() {
	        try {
	            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
	            String regid = gcm.register(SENDER_ID);
	
	            // Persist the regID - no need to register again.
	            storeRegistrationId(context, regid);
	        } catch (IOException ex) {
	            // On failure nothing is stored, so getRegistrationId keeps returning "" and a
	            // later call can retry.
	            ex.printStackTrace();
	        }
	    }
	
	
	    /**
	     * Stores the registration ID and the app versionCode in the application's
	     * {@code SharedPreferences}.
	     * 
	     * @param context application's context.
	     * @param regId registration ID
	     */
	    private void storeRegistrationId(Context context, String regId) {
	    	SharedPreferences prefs = getGCMPreferences(context);
	        // Storing the version code with the id lets getRegistrationId discard the id after an
	        // app update.
	        int appVersion = getAppVersion(context);
	        Log.i(TAG, "Saving regId on app version " + appVersion);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString(PROPERTY_REG_ID, regId);
	        editor.putInt(PROPERTY_APP_VERSION, appVersion);
	        // commit writes synchronously. That is acceptable here because this runs on the
	        // background thread.
	        editor.commit();
	    }
	    
	 }
