/*
 * Confirms a phone number with its SMS code. onSendSmsCode checks connectivity, shows a progress
 * dialog and starts a worker thread. sendSmsCode then posts the number saved in TaxiPrefs and the
 * typed code to the confirm endpoint. If a token comes back, it is stored, the push registration
 * id is sent and QuickOrderActivity opens. The progress field links the two steps: it is set
 * before the thread starts and dismissed by the worker.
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

import org.json.JSONException;
import org.json.JSONObject;
import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.web.HttpCommunicator;
import org.brirelia.taxikharkiv.web.Requests;

/**
 * Second registration step: the code from the SMS is sent with the saved number, and the token
 * that comes back is saved.
 */
public class RegistrationSmsActivity extends BaseActivity {

	private ProgressDialog progress;
	private HttpCommunicator mHttpCommunicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_sms);
		mHttpCommunicator = new HttpCommunicator(this);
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

	/**
	 * When offline only a toast is shown and nothing is sent.
	 */
	public void onSendSmsCode(View v) {
		if (!mHttpCommunicator.isOnline()) {
			Toast.makeText(getApplicationContext(), getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
		} else {
			progress = ProgressDialog.show(this, getString(R.string.app_name),
					getString(R.string.loading), true);

			// The network call runs off the main thread while the progress dialog is shown.
			new Thread() {
				public void run() {
					sendSmsCode();
				}
			}.start();
		}
	}

	/**
	 * Runs on the worker thread. A token in the answer is saved and the push id is sent with it;
	 * an answer without one leaves the user on this screen.
	 */
	private void sendSmsCode() {
		SharedPreferences settings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
		String code = ((EditText) findViewById(R.id.edtSmsCode)).getText().toString();
		String token = null;
		try {
			JSONObject request = new JSONObject();
			// If no number has been saved yet, the empty string is sent instead of failing.
			request.put("number", settings.getString("number", ""));
			request.put("code", code);
			String response = mHttpCommunicator.sendRequest(request.toString(), "/api/v1/user/confirm/");
			// Both null (server unreachable) and "" (no body) leave token null and end in the
			// error toast; a body without a "token" key does too, since optString returns the
			// given null fallback.
			if (response != null && !response.equals("")) {
				token = new JSONObject(response).optString("token", null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The dialog is closed before either outcome, so it never stays up after the request.
		progress.dismiss();
		if (token == null) {
			// Toasts must be shown from the main thread, so the worker posts this one through
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.sms_code_error), Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("token", token);
		// commit writes synchronously, so the token is stored before the registration id is sent
		// and the next screen opens.
		editor.commit();
		Requests.sendRegistrationId(this);
		Intent intent = new Intent(this, QuickOrderActivity.class);
		startActivity(intent);
		// finish removes this screen, so going back skips the registration steps.
		finish();
	}
}
