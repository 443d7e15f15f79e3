/*
 * Sends the saved device registration id to the server's device endpoint on a background thread,
 * once both stored values exist and the device is online.
 */
package org.brirelia.taxikharkiv.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.brirelia.taxikharkiv.R;

public class Requests {

	public static void sendRegistrationId(final Context context){
		SharedPreferences settings = context.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
		final String regId = settings.getString("regId", null);
		final String token = settings.getString("token", null);

		// If either stored value is missing, the method returns without sending or showing
		// anything.
		if(regId == null || token == null){
			return;
		}

		final HttpCommunicator comm = new HttpCommunicator(context);

		if (!comm.isOnline()) {
			Toast.makeText(context, context.getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
			return;
		}

		// The request runs on a new thread, so the method returns before it finishes and its
		// result is never reported.
		Thread t = new Thread() {
			public void run() {
				String data = "{\"device_token\":\"" + regId + "\",\"os_type\":\"android\"}";
				comm.sendRequest(data, "/api/v1/user/device/", token);
			}
		};
		t.start();
	}
}
