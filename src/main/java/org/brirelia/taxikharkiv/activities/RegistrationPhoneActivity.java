/*
 * First registration screen: it takes the user's phone number, checks connectivity and the
 * number's format, then sends the number to the server on a worker thread. A saved token means
 * registration is already done, so the screen forwards straight to QuickOrderActivity. After a
 * non-empty server answer it moves on to RegistrationSmsActivity and closes itself; otherwise it
 * stays so the user can try again.
 */
package org.brirelia.taxikharkiv.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.web.HttpCommunicator;

public class RegistrationPhoneActivity extends BaseActivity {
	
	private ProgressDialog progress;
    private HttpCommunicator mHttpCommunicator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_phone);
		mHttpCommunicator = new HttpCommunicator(this);
		SharedPreferences mSettings;
		mSettings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
		
		String token = mSettings.getString("token", null);
		// finish does not end onCreate, so the lines below still run before the screen closes.
		if (token != null) {
			Intent intent = new Intent(this, QuickOrderActivity.class);
			startActivity(intent);
			finish();
		}
        EditText edtPhoneNumber=((EditText) findViewById(R.id.edtPhoneNumber));
        // Puts the cursor at index 4, which needs the field's initial text to be at least four
        // characters long, or setSelection throws.
        edtPhoneNumber.setSelection(4, 4);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	public void onSendPhoneNumber(View v) {
		  // Connectivity is checked first, so an offline user sees that message even when the
		  // number is badly formed.
		  if (!mHttpCommunicator.isOnline()) {
          		Toast.makeText(getApplicationContext(), getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
          } else if(!BaseActivity.isValid(((EditText) findViewById(R.id.edtPhoneNumber)).getText().toString(),BaseActivity.PHONE_PATTERN)){
          	Toast.makeText(getApplicationContext(), getString(R.string.phone_error), Toast.LENGTH_LONG).show();
          }else {
            // The indeterminate dialog stays up until sendPhoneNumber dismisses it, whether the
            // request succeeds or fails.
            progress = ProgressDialog.show(this, getString(R.string.app_name), 
            		getString(R.string.loading), true);

    		// The network call must not run on the main thread, so it moves to a plain thread.
    		new Thread() {
    			public void run() {
    				sendPhoneNumber();
    			}
    		}.start();
          }
	}
	
	/**
	 * Runs on the worker thread. The number is saved before sending and the SMS screen opens
	 * once the server has answered; with no answer the user stays here. PHONE_PATTERN allows only
	 * digits and '+', so the number is inserted into the JSON without escaping.
	 */
	private void sendPhoneNumber(){
		String number = ((EditText) findViewById(R.id.edtPhoneNumber)).getText().toString();
		SharedPreferences settings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("number", number);
		editor.commit();
		String request = "{\"number\":\""+number+"\"}";
		String response = mHttpCommunicator.sendRequest(request, "/api/v1/user/register/");
		progress.dismiss();
		// Only a null or empty answer counts as failure; any other body, including an error
		// message, proceeds.
		if (response == null || response.equals("")) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		Intent intent = new Intent(this, RegistrationSmsActivity.class);
		startActivity(intent);
		finish();
	}
}
