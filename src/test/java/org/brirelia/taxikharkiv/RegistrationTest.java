/*
 * Walks the two-step sign-up. The quick-order prompt leads to the phone screen, and Send there
 * posts the number and opens the SMS screen. The right code on the SMS screen yields a token and
 * leads back to quick order. openPhoneScreen and sendNumber chain these steps and return each
 * opened activity. Checks cover the number format, being offline, an unreachable server, a wrong
 * code, and what ends up on the server and in TaxiPrefs.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.brirelia.taxikharkiv.activities.RegistrationPhoneActivity;
import org.brirelia.taxikharkiv.activities.RegistrationSmsActivity;
import org.brirelia.taxikharkiv.web.HttpCommunicator;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTest {

	/**
	 * Passes the phone screen's format check, unlike the shorter +38050 used below.
	 */
	private static final String NUMBER = "+380501234567";

	/** From the start, the quick-order screen's registration dialog leads to the phone screen. */
	private RegistrationPhoneActivity openPhoneScreen() throws Exception {
		startQuickOrder();
		clickAlert(R.string.reg_phone_dialog_msg, DialogInterface.BUTTON_POSITIVE);
		return open(RegistrationPhoneActivity.class, nextActivity());
	}

	/**
	 * Only works for a number that passes every check, since the SMS screen is opened from the
	 * next started activity.
	 */
	private RegistrationSmsActivity sendNumber(RegistrationPhoneActivity phone, String number) throws Exception {
		((EditText) phone.findViewById(R.id.edtPhoneNumber)).setText(number);
		click(phone, R.string.send);
		return open(RegistrationSmsActivity.class, nextActivity());
	}

	@Test
	public void phoneNumberIsCheckedSavedAndPosted() throws Exception {
		RegistrationPhoneActivity phone = openPhoneScreen();
		EditText field = (EditText) phone.findViewById(R.id.edtPhoneNumber);
		// The field starts prefilled with the country prefix.
		assertEquals("+380", field.getText().toString());
		field.setText("+38050");
		click(phone, R.string.send);
		assertEquals(app.getString(R.string.phone_error), toast());
		// The format check runs before the connection check: the valid number now gets the
		// connection toast instead.
		setOnline(false);
		field.setText(NUMBER);
		click(phone, R.string.send);
		assertEquals(app.getString(R.string.check_internet_connection), toast());
		setOnline(true);
		// A server that does not answer: no SMS was sent, so the SMS screen does not open.
		HttpCommunicator.SERVER_URL = "http://127.0.0.1:1";
		// Cleared so the earlier identical toast cannot end the wait below.
		ShadowToast.reset();
		click(phone, R.string.send);
		waitUntil(() -> app.getString(R.string.check_internet_connection).equals(toast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(phone.isFinishing());
		// SERVER_URL is static, so it must be pointed back at the server before later requests.
		HttpCommunicator.SERVER_URL = api.url();
		sendNumber(phone, NUMBER);
		// The server now holds a code for the number, and the number is saved locally.
		assertTrue(api.smsCodes.containsKey(NUMBER));
		assertEquals(NUMBER, app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).getString("number", null));
	}

	@Test
	public void smsCodeGivesTokenSendsPushIdAndOpensQuickOrder() throws Exception {
		// The push id is registered first, so it can be sent once the token arrives.
		String regId = registerPush();
		RegistrationSmsActivity sms = sendNumber(openPhoneScreen(), NUMBER);
		EditText code = (EditText) sms.findViewById(R.id.edtSmsCode);
		String right = api.smsCodes.get(NUMBER);
		// Chooses a wrong code that can never equal the right one.
		code.setText(right.equals("0000") ? "1111" : "0000");
		click(sms, R.string.send);
		waitUntil(() -> app.getString(R.string.sms_code_error).equals(toast()));
		assertFalse(sms.isFinishing());

		code.setText(right);
		click(sms, R.string.send);
		Intent next = nextActivity();
		SharedPreferences prefs = app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
		assertEquals(NUMBER, api.users.get(prefs.getString("token", null)));
		waitUntil(() -> regId.equals(api.devices.get(NUMBER)));
		// Dialogs from earlier screens are cleared, so the check only sees the new quick-order
		// screen. With a token, no registration prompt appears.
		ShadowDialog.reset();
		open(QuickOrderActivity.class, next);
		assertNull(alert(R.string.reg_phone_dialog_msg));
	}
}
