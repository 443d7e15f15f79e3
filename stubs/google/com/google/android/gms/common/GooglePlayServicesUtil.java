package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (Play services can't be had here).
 * The stand-ins are the services, so they are always available.
 */
public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Unlike the library's dialog, this offers no install or enable action, only OK.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
