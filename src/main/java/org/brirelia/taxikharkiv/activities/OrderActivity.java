/*
 * Screen for building a taxi order: pickup and destination address, building, entrance and
 * comment, an optional later time, a fare estimate, and sending the order. Address and building
 * fields get their hints from local database lookups held by the DatabaseManager. The chosen time
 * lives in mLastHourOfDay and mLastMinute, which the quick-time buttons, the radio buttons and the
 * time picker listener keep updating, and getFormattedOrderTime reads them back. The order button
 * saves the addresses, checks for a registration token and asks for confirmation. makeOrder then
 * resolves coordinates, builds a JSON request, stores a history entry and hands the request to
 * StatusActivity.
 */
package org.brirelia.taxikharkiv.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirelia.taxikharkiv.AddressDetection;
import org.brirelia.taxikharkiv.ClearableEditText;
import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.TaxiApplication;
import org.brirelia.taxikharkiv.db.Cities;
import org.brirelia.taxikharkiv.db.DatabaseManager;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.brirelia.taxikharkiv.web.HttpCommunicator;

/**
 * Acts as the click listener for both radio buttons and the order button, and as the location
 * listener for the network updates started in onGPSClicked.
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener,
		LocationListener {

	/**
	 * Minute step the picker listener snaps to. For example, moving forward to minute 7 gives 10,
	 * and moving back to 7 gives 5.
	 */
	private final static int TIME_PICKER_INTERVAL = 5;
	private final static String TAG = OrderActivity.class.getSimpleName();

	/**
	 * Registration token, read from preferences only in onCreate. A null value makes isExistsToken
	 * ask the user to register. The same value is sent with the price request.
	 */
	private String token;

	private Button buttonOrder;
	private Button calc;

	private RadioButton radioButtonOrderNow;
	private RadioButton radioButtonOrderLater;
	private LinearLayout linearLayoutDetailedOrder;
	private ToggleButton toggleButtonTodayTomorrow;

	private TimePicker timePicker1;

	private ClearableEditText autoCompleteTextViewAddressFrom;
	private ClearableEditText autoCompleteTextViewAddressTo;

	private AutoCompleteTextView autoCompleteTextViewBuildingFrom;
	private AutoCompleteTextView autoCompleteTextViewBuildingTo;

	/**
	 * Reset to false by each onGPSClicked request and set to true once an address has been filled,
	 * so later location callbacks change nothing.
	 */
	private boolean isLocationDetected = false;

	/**
	 * Created in onGPSClicked and dismissed in onLocationChanged.
	 */
	private ProgressDialog progress;

	private SharedPreferences mSettings;
	private DatabaseManager mDatabaseManager;

	/**
	 * Chosen order time in 24-hour form. The picker listener compares new minutes against
	 * mLastMinute to tell which way the picker moved.
	 */
	int mLastHourOfDay = 0;
	int mLastMinute = 0;

	int mIsQuickIncrease = 0;

	/**
	 * Guard flag. While it is true, onTimeChanged does nothing, so values written to the picker
	 * from code are not rounded again.
	 */
	boolean mIsOnTimeChanged = false;

	/**
	 * Coordinates filled by setCoordinates or makeOrder. A value of 0 means the lookup found
	 * nothing, and both the price request and makeOrder check for it.
	 */
	float startLat = 0.0f;
	float startLng = 0.0f;
	float finishLat = 0.0f;
	float finishLng = 0.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);

		// Without a loaded city list, the user is sent to SplashActivity and this screen closes.
		// The return keeps the rest of the setup from touching the database manager and views.
		if (Cities.getCitiesList() == null || Cities.getCitiesList().isEmpty()) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		mDatabaseManager = ((TaxiApplication) getApplicationContext())
				.getDatabaseManager();

		// The "TaxiPrefs" preferences hold the token, the last entered address fields and the
		// language used by getRuStreetIfNeed.
		mSettings = getSharedPreferences("TaxiPrefs", MODE_PRIVATE);
		token = mSettings.getString("token", null);

		autoCompleteTextViewAddressFrom = (ClearableEditText) findViewById(R.id.autoCompleteTextViewAddressFrom);
		autoCompleteTextViewAddressTo = (ClearableEditText) findViewById(R.id.autoCompleteTextViewAddressTo);
		autoCompleteTextViewBuildingFrom = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewBuildingFrom);
		autoCompleteTextViewBuildingTo = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewBuildingTo);

		// setting hints to address fields
		autoCompleteTextViewAddressFrom.setFromHint();
		autoCompleteTextViewAddressFrom.setHintsCallback(this, true);
		autoCompleteTextViewAddressFrom.hasLocationDetecting(this);
		autoCompleteTextViewAddressTo.setHintsCallback(this, false);
		// Each edit to a building field rebuilds that field's hint list from the address text
		// typed so far.
		autoCompleteTextViewBuildingFrom
				.addTextChangedListener(onSearchHintsForBuildFrom);
		autoCompleteTextViewBuildingTo
				.addTextChangedListener(onSearchHintsForBuildTo);

		// set show/hide comments to building number fields on focus
		autoCompleteTextViewBuildingFrom
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {

						// Focus on the 'from' building shows the 'from' entrance and comment row
						// and hides the 'to' row, so at most one row is visible. Losing focus
						// leaves both rows unchanged.
						LinearLayout layoutFrom = (LinearLayout) findViewById(R.id.fromEntranceAndComment);
						LinearLayout layoutTo = (LinearLayout) findViewById(R.id.toEntranceAndComment);
						if (hasFocus) {
							layoutFrom.setVisibility(View.VISIBLE);
							layoutTo.setVisibility(View.GONE);
						} 
					}
				});

		autoCompleteTextViewBuildingTo
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {

						LinearLayout layoutFrom = (LinearLayout) findViewById(R.id.fromEntranceAndComment);
						LinearLayout layoutTo = (LinearLayout) findViewById(R.id.toEntranceAndComment);
						if (hasFocus) {
							layoutTo.setVisibility(View.VISIBLE);
							layoutFrom.setVisibility(View.GONE);
						} 
					}
				});

		toggleButtonTodayTomorrow = (ToggleButton) findViewById(R.id.toggleButtonTodayTomorrow);

		timePicker1 = (TimePicker) findViewById(R.id.timePicker1);
		// The 24-hour view keeps picker hours in the same 0-23 range as Date.getHours, which the
		// today/tomorrow checks compare against.
		timePicker1.setIs24HourView(true);
		timePicker1.setFocusable(false);
		timePicker1.setOnTimeChangedListener(mTimePickerListener);

		// The picker and the mLast* fields start at the current time. The fields, not the picker,
		// feed getFormattedOrderTime.
		Date dt = new Date();
		mLastHourOfDay = dt.getHours();
		mLastMinute = dt.getMinutes();
		timePicker1.setCurrentHour(mLastHourOfDay);
		timePicker1.setCurrentMinute(mLastMinute);

		radioButtonOrderNow = (RadioButton) findViewById(R.id.radioButtonOrderNow);
		radioButtonOrderNow.setOnClickListener(this);
		radioButtonOrderLater = (RadioButton) findViewById(R.id.radioButtonOrderLater);
		radioButtonOrderLater.setOnClickListener(this);
		linearLayoutDetailedOrder = (LinearLayout) findViewById(R.id.linearLayoutDetailedOrder);

		// Runs after the views are found, because it writes into them.
		setHistoryOrderDataToFields();

		Button buttonTimeNow = (Button) findViewById(R.id.buttonTimeNow);
		buttonTimeNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Date dt = new Date();
				// "Now" sets the time to the current minute, marks it as today and switches the
				// screen back to immediate ordering with the detail layout hidden.
				mIsQuickIncrease = 2;
				mLastHourOfDay = dt.getHours();
				mLastMinute = dt.getMinutes();

				// The flag wraps both setter calls so the picker listener does not round the exact
				// current minute to a 5-minute step.
				mIsOnTimeChanged = true;
				timePicker1.setCurrentHour(mLastHourOfDay);
				timePicker1.setCurrentMinute(mLastMinute);
				mIsOnTimeChanged = false;
				toggleButtonTodayTomorrow.setChecked(true);
				showLaterDialog(false);
				hideSoftwareKeyboard();
			}
		});

		Button buttonTimeIn30Min = (Button) findViewById(R.id.buttonTimeIn30Min);
		buttonTimeIn30Min.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mIsQuickIncrease = 2;
				Date dt = new Date();
				// Adds 30 minutes with carry into the hour. For example, 14:10 gives 14:40, 14:30
				// gives 15:00 and 14:45 gives 15:15; 23:45 gives 00:15 tomorrow.
				if (dt.getMinutes() == 30) {
					mLastHourOfDay = dt.getHours() + 1;
					mLastMinute = 0;
				} else if (dt.getMinutes() > 30) {
					mLastHourOfDay = dt.getHours() + 1;
					mLastMinute = dt.getMinutes() - 30;
				} else if (dt.getMinutes() < 30) {
					mLastHourOfDay = dt.getHours();
					mLastMinute = dt.getMinutes() + 30;
				}
				// Wraps hour 24 to 0. For example, 23:45 becomes 00:15.
				mLastHourOfDay %= 24;

				mIsOnTimeChanged = true;
				timePicker1.setCurrentHour(mLastHourOfDay);
				timePicker1.setCurrentMinute(mLastMinute);
				mIsOnTimeChanged = false;
				
				// A wrapped hour is smaller than the current hour, so the toggle is unchecked,
				// which means tomorrow. For example, at 23:45 the new hour is 0, 0 >= 23 is false,
				// and the order is for tomorrow.
				toggleButtonTodayTomorrow.setChecked(mLastHourOfDay >= dt.getHours());
				
				hideSoftwareKeyboard();
			}
		});

		Button buttonTimeIn60Min = (Button) findViewById(R.id.buttonTimeIn60Min);
		buttonTimeIn60Min.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Date dt = new Date();
				mIsQuickIncrease = 2;
				// Adds one hour with wrap. For example, 23:20 gives 00:20, and the check below
				// then marks the order for tomorrow.
				mLastHourOfDay = (dt.getHours() + 1) % 24;
				mLastMinute = dt.getMinutes();

				mIsOnTimeChanged = true;
				timePicker1.setCurrentHour(mLastHourOfDay);
				timePicker1.setCurrentMinute(mLastMinute);
				mIsOnTimeChanged = false;
				toggleButtonTodayTomorrow.setChecked(mLastHourOfDay >= dt.getHours());
				hideSoftwareKeyboard();
			}
		});

		buttonOrder = (Button) findViewById(R.id.buttonOrder);
		buttonOrder.setOnClickListener(this);

		// Checked means today. If the picker hour is already earlier than the current hour, the
		// click is undone and the toggle stays on tomorrow. The same hour as now is still allowed
		// for today.
		toggleButtonTodayTomorrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Date dt = new Date();
				if (timePicker1.getCurrentHour() < dt.getHours()) {
					((ToggleButton) v).setChecked(false);
				}

				hideSoftwareKeyboard();
			}
		});

		calc = (Button) findViewById(R.id.buttonCalc);
		calc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftwareKeyboard();
				calcOrder();
			}
		});

		// The screen starts in immediate-order mode. Calling showLaterDialog(false) here avoids
		// the +30 preset that the later mode would apply.
		showLaterDialog(false);
	}

	@Override
    public void onStart() {
        super.onStart();
        // Analytics session tracking is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        // A GPS request still waiting for its fix ends with the screen.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }
	
	/**
	 * Restores the last saved fields from preferences. A missing key gives null and leaves that
	 * field untouched. The address is set before the building, so the building watcher's lookup,
	 * triggered by setText, already sees the restored address.
	 */
	private void setHistoryOrderDataToFields() {
		String addressFrom = mSettings.getString("addressFrom", null);
		String addressTo = mSettings.getString("addressTo", null);
		String buildingFrom = mSettings.getString("buildingFrom", null);
		String buildingTo = mSettings.getString("buildingTo", null);
		String entranceFrom = mSettings.getString("entranceFrom", null);
		String entranceTo = mSettings.getString("entranceTo", null);
		String commentFrom = mSettings.getString("commentFrom", null);
		String commentTo = mSettings.getString("commentTo", null);

		if (addressFrom != null) {
			autoCompleteTextViewAddressFrom.setText(addressFrom);
		}

		if (addressTo != null) {
			autoCompleteTextViewAddressTo.setText(addressTo);
		}

		if (buildingFrom != null) {
			autoCompleteTextViewBuildingFrom.setText(buildingFrom);
		}

		if (buildingTo != null) {
			autoCompleteTextViewBuildingTo.setText(buildingTo);
		}

		if (entranceFrom != null) {
			((EditText) findViewById(R.id.fromEntrance))
					.setText(entranceFrom);
		}

		if (entranceTo != null) {
			((EditText) findViewById(R.id.toEntrance))
					.setText(entranceTo);
		}

		if (commentFrom != null) {
			((EditText) findViewById(R.id.fromComment))
					.setText(commentFrom);
		}

		if (commentTo != null) {
			((EditText) findViewById(R.id.toComment))
					.setText(commentTo);
		}
	}

	/**
	 * Returns whether a token was loaded. When it was not, it shows a dialog offering registration
	 * and returns false at once, without waiting for the user's choice, so the caller stops there.
	 */
	private boolean isExistsToken() {
		boolean isExists = true;
		if (token == null) {
			isExists = false;
			new AlertDialog.Builder(OrderActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.register_title)
					.setMessage(getString(R.string.reg_phone_dialog_msg))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											OrderActivity.this,
											RegistrationPhoneActivity.class);
									startActivity(intent);
								}
							}).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
		return isExists;
	}

	/**
	 * Swaps between immediate and later ordering and checks the two radio buttons by hand so only
	 * one stays checked. Later mode first clicks the +30 button so the time starts at now plus 30
	 * minutes and the toggle reflects the day.
	 */
	private void showLaterDialog(boolean isLater) {
		if (isLater) {
			Button buttonTimeIn30Min = (Button) findViewById(R.id.buttonTimeIn30Min);
			buttonTimeIn30Min.performClick();

			linearLayoutDetailedOrder.setVisibility(View.VISIBLE);
			radioButtonOrderLater.setChecked(true);
			radioButtonOrderNow.setChecked(false);
		} else {
			linearLayoutDetailedOrder.setVisibility(View.GONE);
			radioButtonOrderLater.setChecked(false);
			radioButtonOrderNow.setChecked(true);
		}
		hideSoftwareKeyboard();
	}

	/**
	 * Get list of addresses for 'from' field
	 */
	public void onSearchHintsForAddressFrom(final String text) {

		if (text.length() > 1) {

			// search places first
			Map<String, String> placesitems = mDatabaseManager.getPlaces()
					.getItems(text.toString(), true);

			// search streets
			Map<String, String> items = mDatabaseManager.getStreets().getItems(
					text.toString(), true);

			ArrayList<String> addresses = new ArrayList<String>();
			addresses.addAll(placesitems.values());
			addresses.addAll(items.values());

			if (addresses.isEmpty()) {
				placesitems = mDatabaseManager.getPlaces().getItems(
						text.toString(), false);
				items = mDatabaseManager.getStreets().getItems(text.toString(),
						false);

				addresses.addAll(placesitems.values());
				addresses.addAll(items.values());
			}

			ArrayAdapter<String> adapter = new CustomArrayAdapter(this,
					R.layout.item_drop_down_item, addresses);
			adapter.notifyDataSetChanged();
			autoCompleteTextViewAddressFrom.setAdapter(adapter);

			autoCompleteTextViewAddressFrom
					.setItemClick(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Picking a hint clears the old 'from' comment. A hint view with a tag
							// is split on ";", and only the first two parts are kept as the
							// address while the tag goes into the building field. For example,
							// "a;b;c" becomes "a;b". Such a hint must contain at least one ";".
							TextView textV = (TextView) view;
							((EditText) findViewById(R.id.fromComment))
									.setText("");

							if (textV.getTag() != null) {

								// keep only the first two parts of the hint
								String[] split = textV.getText().toString()
										.split(";");

								String newText = split[0] + ";" + split[1];

								autoCompleteTextViewAddressFrom
										.setText(newText);
								autoCompleteTextViewBuildingFrom.setText(textV
										.getTag().toString());
							}
						}
					});
		}
	}

	/**
	 * Same lookup and fallback as onSearchHintsForAddressFrom, applied to the destination fields
	 * and the 'to' comment.
	 */
	public void onSearchHintsForAddressTo(final String text) {

		if (text.length() > 1) {

			// search places first
			Map<String, String> placesitems = mDatabaseManager.getPlaces()
					.getItems(text.toString(), true);
			// search streets
			Map<String, String> items = mDatabaseManager.getStreets().getItems(
					text.toString(), true);

			ArrayList<String> addresses = new ArrayList<String>();
			addresses.addAll(placesitems.values());
			addresses.addAll(items.values());

			if (addresses.isEmpty()) {
				placesitems = mDatabaseManager.getPlaces().getItems(
						text.toString(), false);
				items = mDatabaseManager.getStreets().getItems(text.toString(),
						false);

				addresses.addAll(placesitems.values());
				addresses.addAll(items.values());
			}

			ArrayAdapter<String> adapter = new CustomArrayAdapter(this,
					R.layout.item_drop_down_item, addresses);

			autoCompleteTextViewAddressTo.setAdapter(adapter);

			autoCompleteTextViewAddressTo
					.setItemClick(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							TextView textV = (TextView) view;
							((EditText) findViewById(R.id.toComment))
									.setText("");

							if (textV.getTag() != null) {

								// keep only the first two parts of the hint
								String[] split = textV.getText().toString()
										.split(";");

								String newText = split[0] + ";" + split[1];

								autoCompleteTextViewAddressTo.setText(newText);
								autoCompleteTextViewBuildingTo
										.setText(textV.getTag().toString());
							}
						}
					});
		}
	}

	/**
	 * List to load building list on entered address 'from'
	 */
	private TextWatcher onSearchHintsForBuildFrom = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			Log.e("arg0 ", "" + s.toString());
			// The hints depend on both the current address text and the typed building number, so
			// any edit to the number reruns the database query.
			String addressName = autoCompleteTextViewAddressFrom.getText()
					.toString();
			String buildingNumber = autoCompleteTextViewBuildingFrom.getText()
					.toString();
			Map<String, CharSequence> items = mDatabaseManager.getBuildings()
					.getBuildings(OrderActivity.this, addressName,
							buildingNumber);

			ArrayList<CharSequence> buildings = new ArrayList<CharSequence>(
					items.values());

			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					OrderActivity.this, R.layout.item_drop_down_item, buildings);
			autoCompleteTextViewBuildingFrom.setAdapter(adapter);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	/**
	 * List to load building list on entered address 'to'
	 */
	private TextWatcher onSearchHintsForBuildTo = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Destination version of the 'from' building watcher. It uses the 'to' address text
			// and the 'to' building field.
			String addressName = autoCompleteTextViewAddressTo.getText()
					.toString();
			String buildingNumber = autoCompleteTextViewBuildingTo.getText()
					.toString();
			Map<String, CharSequence> items = mDatabaseManager.getBuildings()
					.getBuildings(OrderActivity.this, addressName,
							buildingNumber);

			ArrayList<CharSequence> buildings = new ArrayList<CharSequence>(
					items.values());

			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					OrderActivity.this, R.layout.item_drop_down_item, buildings);

			autoCompleteTextViewBuildingTo.setAdapter(adapter);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	/**
	 * Snaps picker minutes to TIME_PICKER_INTERVAL. Forward moves round up: with a last minute of
	 * 10, picking 11 gives 15. Picking 58 gives 60, which becomes 0 with the hour advanced, so
	 * 23:58 becomes 00:00. Minute 59 counts as forward and becomes 55. Backward moves round down:
	 * with a last minute of 15, picking 14 gives 10. An unchanged minute, as when only the hour
	 * turns, is kept as it is.
	 */
	private TimePicker.OnTimeChangedListener mTimePickerListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// The setCurrentHour/setCurrentMinute calls below, and those of the "Now", "+30" and
			// "+60" buttons, fire this listener again. The flag turns those calls into no-ops so
			// the set value is not rounded a second time.
			if (!mIsOnTimeChanged) {
				mIsOnTimeChanged = true;

				int hour = hourOfDay;

				if (minute > mLastMinute) {
					if (minute == 59) {
						minute = 55;
					}

					if (minute % TIME_PICKER_INTERVAL != 0) {
						int round = minute % TIME_PICKER_INTERVAL;
						minute = minute - round + TIME_PICKER_INTERVAL;

						if (minute == 60) {
							minute = 0;
							hour = (hour + 1) % 24;
						}
					}
				} else if (minute == mLastMinute) {
					Log.d("FOO", "nothing");
				} else {

					if (minute % TIME_PICKER_INTERVAL != 0) {
						int round = minute % TIME_PICKER_INTERVAL;
						minute = minute - round;

						if (minute == 60) {
							minute = 0;
							hour++;
						}
					}
				}

				// The rounded time is written to both the picker and the mLast* fields, so the
				// next change is compared against the rounded value.
				mIsQuickIncrease = 2;
				view.setCurrentHour(hour);
				view.setCurrentMinute(minute);
				mLastHourOfDay = hour;
				mLastMinute = minute;

				Date dt = new Date();
				// An hour earlier than the current hour can only be tomorrow, so the toggle is
				// forced. An hour equal to or later than the current hour resets the toggle to
				// today.
				if (view.getCurrentHour() < dt.getHours()) {
					toggleButtonTodayTomorrow.setChecked(false);
				} else {
					toggleButtonTodayTomorrow.setChecked(true);
				}

				hideSoftwareKeyboard();

				mIsOnTimeChanged = false;
			}
		}
	};

	/**
	 * auxiliary method to hide software keyboard after click on UI component
	 */
	public void hideSoftwareKeyboard() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(autoCompleteTextViewAddressFrom
				.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(autoCompleteTextViewAddressTo
				.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(
				autoCompleteTextViewBuildingFrom.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(
				autoCompleteTextViewBuildingTo.getWindowToken(), 0);

	}

	@Override
	public void onClick(View v) {

		// Clicking an already checked Now button leaves it checked, so the argument is false and
		// the screen stays in immediate mode. The stored time is then reset to the current minute.
		if (v.getId() == radioButtonOrderNow.getId()) {
			showLaterDialog(!radioButtonOrderNow.isChecked());

			Date dt = new Date();
			mLastHourOfDay = dt.getHours();
			mLastMinute = dt.getMinutes();
		}

		if (v.getId() == radioButtonOrderLater.getId()) {
			showLaterDialog(radioButtonOrderLater.isChecked());
		}

		// The address and building text is saved before the token check, so it is restored next
		// time even if the user is not registered yet. commit writes to storage before returning.
		if (v.getId() == buttonOrder.getId()) {

			String addressFrom = autoCompleteTextViewAddressFrom.getText()
					.toString();
			String buildingFrom = autoCompleteTextViewBuildingFrom.getText()
					.toString();

			String addressTo = autoCompleteTextViewAddressTo.getText()
					.toString();
			String buildingTo = autoCompleteTextViewBuildingTo.getText()
					.toString();

			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString("addressFrom", addressFrom);
			editor.putString("addressTo", addressTo);
			editor.putString("buildingFrom", buildingFrom);
			editor.putString("buildingTo", buildingTo);
			editor.commit();

			if (isExistsToken()) {

				// These strings are used only for the confirmation message. For example, they read
				// "street, 5, <entrance hint> 2", and the entrance part is left out when that
				// field is empty.
				String from = autoCompleteTextViewAddressFrom.getText()
						.toString()
						+ ", "
						+ autoCompleteTextViewBuildingFrom.getText().toString();

				String fromEntrance = ((EditText) findViewById(R.id.fromEntrance))
						.getText().toString();

				if (!fromEntrance.equals("")) {
					from += ", " + getString(R.string.order_entrance_hint)
							+ " " + fromEntrance;
				}

				String to = autoCompleteTextViewAddressTo.getText().toString()
						+ ", "
						+ autoCompleteTextViewBuildingTo.getText().toString();
				String toEntrance = ((EditText) findViewById(R.id.toEntrance))
						.getText().toString();
				if (!toEntrance.equals("")) {
					to += ", " + getString(R.string.order_entrance_hint) + " "
							+ toEntrance;
				}

				String time;
				if (radioButtonOrderNow.isChecked()) {
					time = getString(R.string.confirmation_msg_now);
				} else {

					time = getString(R.string.confirmation_msg_later) + " ";

					// getFormattedOrderTime may raise mLastMinute to the current minute here, so
					// the time shown in the confirmation is the same one makeOrder will send.
					if (toggleButtonTodayTomorrow.isChecked()) {
						time += getString(R.string.confirmation_msg_today)
								+ " " + getFormattedOrderTime(false);
					} else {
						time += getString(R.string.confirmation_msg_tomorrow)
								+ " " + getFormattedOrderTime(false);
					}

				}
				// Only the positive button goes on to makeOrder. The negative button has no
				// listener and just closes the dialog.
				new AlertDialog.Builder(OrderActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.confirmation_title)
						.setMessage(
								getString(R.string.confirmation_msg, from, to,
										time))
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										makeOrder();
									}
								}).setNegativeButton(R.string.no, null).show();

			}
		}
	}

	/**
	 * this method is used to get time based on selected time and date
	 * 
	 * @param useTimeZone
	 *            whether to format the time in GMT instead of local time
	 * @return time in string representation
	 */
	private String getFormattedOrderTime(boolean useTimeZone) {
		// The result is built from today's date plus mLastHourOfDay and mLastMinute, not read from
		// the picker directly. A past minute in the current hour of today is raised to now.
		Date orderTime = new Date();

		if (toggleButtonTodayTomorrow.isChecked() && mLastHourOfDay == orderTime.getHours()
				&& mLastMinute < orderTime.getMinutes()) {
			mLastMinute = orderTime.getMinutes();
		}

		orderTime.setHours(mLastHourOfDay);
		orderTime.setMinutes(mLastMinute);

		if (!toggleButtonTodayTomorrow.isChecked()) {
			orderTime.setTime(orderTime.getTime() + 86400000);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (useTimeZone) {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return sdf.format(orderTime);
	}

	/**
	 * This method is used to assemble full address description for building
	 * number and pass the order request to StatusActivity
	 * 
	 */
	public void makeOrder() {

		String posted_at = getFormattedOrderTime(false);

		String addressFrom = autoCompleteTextViewAddressFrom.getText()
				.toString();
		String buildingFrom = autoCompleteTextViewBuildingFrom.getText()
				.toString();
		String addressTo = autoCompleteTextViewAddressTo.getText().toString();
		String buildingTo = autoCompleteTextViewBuildingTo.getText().toString();

		String fromEntrance = ((EditText) findViewById(R.id.fromEntrance))
				.getText().toString();
		String fromComment = ((EditText) findViewById(R.id.fromComment))
				.getText().toString();

		String toEntrance = ((EditText) findViewById(R.id.toEntrance))
				.getText().toString();
		String toComment = ((EditText) findViewById(R.id.toComment)).getText()
				.toString();

		// Joins entrance and comment with ", ". For example, entrance "3" and comment "gate" give
		// "<entrance hint> 3, gate". Either part alone appears without a comma, and with both
		// empty the result is "".
		String descriptionFrom = "";

		if (!fromEntrance.equals("")) {
			descriptionFrom += getString(R.string.order_entrance_hint) + " "
					+ fromEntrance;
		}

		if (!fromComment.equals("") && !descriptionFrom.equals("")) {
			descriptionFrom += ", " + fromComment;
		} else if (!fromComment.equals("") && descriptionFrom.equals("")) {
			descriptionFrom += fromComment;
		}

		String descriptionTo = "";
		if (!toEntrance.equals("")) {
			descriptionTo += getString(R.string.order_entrance_hint) + " "
					+ toEntrance;
		}

		if (!toComment.equals("") && !descriptionTo.equals("")) {
			descriptionTo += ", " + toComment;
		} else if (!toComment.equals("") && descriptionTo.equals("")) {
			descriptionTo += toComment;
		}

		if (addressFrom.equals("") || buildingFrom.equals("")) {
			Toast.makeText(OrderActivity.this,
					getString(R.string.empry_address_from_msg),
					Toast.LENGTH_LONG).show();
		} else {
			// The reset stops coordinates left over from an earlier price calculation from passing
			// as a successful lookup.
			startLat = startLng = finishLat = finishLng = 0.0f;
			// get coordinates from places
			if (addressFrom.contains("; ")) {

				String[] split = addressFrom.split("; ");
				addressFrom = split[1];

				String place = mDatabaseManager.getPlaces().getPlaceLocation(
						addressFrom, buildingFrom);

				// The place location string holds longitude first, then latitude, separated by
				// ";". If there is no ";", the fields stay 0.
				if (place.contains(";")) {
					// The first value is longitude and the second is latitude. A non-numeric part
					// would make parseFloat throw NumberFormatException.
					String[] loc = place.split(";");

					startLng = Float.parseFloat(loc[0]);
					startLat = Float.parseFloat(loc[1]);

				}
			} else {
				// in other case get coordinates from streets
				Map<String, Float> locationFrom = mDatabaseManager
						.getLocationCoords(addressFrom, buildingFrom);

				if (locationFrom != null && !locationFrom.isEmpty()) {
					startLat = locationFrom.get("lat");
					startLng = locationFrom.get("lng");
				} 
			}

			// get coordinates from places
			if (addressTo.contains("; ")) {

				String[] split = addressTo.split("; ");
				addressTo = split[1];

				String place = mDatabaseManager.getPlaces().getPlaceLocation(
						addressTo, buildingTo);

				if (place.contains(";")) {
					String[] loc = place.split(";");

					finishLng = Float.parseFloat(loc[0]);
					finishLat = Float.parseFloat(loc[1]);

				}
			} else {
				// in other case get coordinates from streets
				Map<String, Float> locationTo = mDatabaseManager
						.getLocationCoords(addressTo, buildingTo);

				if (locationTo != null && !locationTo.isEmpty()) {
					finishLat = locationTo.get("lat");
					finishLng = locationTo.get("lng");
				} 
			}

			if (startLat == 0.0f || startLng == 0.0f || finishLat == 0.0f
					|| finishLng == 0.0f) {
				Toast.makeText(OrderActivity.this,
						getString(R.string.calc_cost_error), Toast.LENGTH_LONG)
						.show();
			}

			// The time key is added only for later orders, so an immediate order carries no time.
			// Coordinates go in as strings. A JSONException is only printed, and the request goes
			// on with whatever keys were already put.
			JSONObject data = new JSONObject();
			try {
				data.put("city", Cities.getCurrentCityId(this));
				data.put("start_address", getRuStreetIfNeed(addressFrom));
				data.put("start_building", buildingFrom);
				data.put("finish_address", getRuStreetIfNeed(addressTo));
				data.put("finish_building", buildingTo);

				if (radioButtonOrderLater.isChecked()) {
					data.put("time", posted_at);
				}

				data.put("start_latitude", Float.toString(startLat));
				data.put("start_longitude", Float.toString(startLng));
				data.put("finish_latitude", Float.toString(finishLat));
				data.put("finish_longitude", Float.toString(finishLng));

				JSONObject options = new JSONObject();
				options.put("start_description", descriptionFrom);
				options.put("finish_description", descriptionTo);

				data.put("options", options);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.d(TAG, data.toString());

			// History keeps the raw field text, including any place prefix before "; ", rather
			// than the split name sent in the request.
			String addressFromHistory = autoCompleteTextViewAddressFrom
					.getText().toString();
			String addressToHistory = autoCompleteTextViewAddressTo.getText()
					.toString();
			String fromCommentHistory = ((EditText) findViewById(R.id.fromComment))
					.getText().toString();
			String toCommentHistory = ((EditText) findViewById(R.id.toComment))
					.getText().toString();

			OrderHistory order = new OrderHistory(posted_at, addressFromHistory,
					buildingFrom, fromEntrance, fromCommentHistory,
					addressToHistory, buildingTo, toEntrance, toCommentHistory,
					false);
			// The id returned by the history store is passed to StatusActivity as
			// ORDER_HISTORY_ID.
			int historyId = OrderManager.addOrderToHistory(this, order);

			String request = data.toString();

			// Records one analytics event per order sent.
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createEvent("Clicks",     // Event category (required)
                    "button_press",  // Event action (required)
                    "Detailed order",   // Event label
                    0l)            // Event value
	         .build());

			// StatusActivity receives the request as a JSON string under REQUEST_KEY.
			Intent intent = new Intent(this, StatusActivity.class);
			intent.putExtra(StatusActivity.REQUEST_KEY, request);
			intent.putExtra("ORDER_HISTORY_ID", historyId);
			startActivity(intent);
		}
	}

	/**
	 * Any zero coordinate blocks the price request and shows calc_cost_error. So does being
	 * offline, with its own toast. Otherwise the GET runs on a new thread. The Handler, created
	 * here on the UI thread, posts the result back so the button text is changed on the UI thread.
	 */
	protected void calcOrder() {
		setCoordinates();
		
		if (startLat == 0.0f || startLng == 0.0f || finishLat == 0.0f
				|| finishLng == 0.0f) {
			Toast.makeText(OrderActivity.this,
					getString(R.string.calc_cost_error), Toast.LENGTH_LONG)
					.show();
		} else {
			final HttpCommunicator hc = new HttpCommunicator(this);
			if (!hc.isOnline()) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.check_internet_connection),
						Toast.LENGTH_LONG).show();
			} else {
				// The progress dialog is removed in the callback below once the request finishes.
				showDialog(DIALOG1_KEY);
				final Handler handler = new Handler();

				Runnable runnable = new Runnable() {

					@Override
					public void run() {

						// Float values are joined with their default string form, for example
						// "...start_latitude=49.99&start_longitude=36.23...".
						final String urlPath = "/api/v1/taxi/price/?start_latitude="
								+ startLat + "&start_longitude="
								+ startLng + "&finish_latitude="
								+ finishLat + "&finish_longitude="
								+ finishLng + "&city_id=" + Cities.getCurrentCityId(OrderActivity.this);

						final String response = hc.sendGetRequest(urlPath, token);

						handler.post(new Runnable() {
							@Override
							public void run() {
								// A response that is not valid JSON leaves the button text
								// unchanged. The finally block removes the dialog in every case.
								try {
									JSONObject obj = new JSONObject(response);
									// optString gives "" for a missing key, so a reply without
									// price or distance still shows the text, just with empty
									// numbers.
									String price = obj.optString("price");
									String distance = obj.optString("distance");
									
									// The result replaces the button caption with roughly the
									// distance in km and the price in UAH in bold, followed by a
									// small calc_msg line.
									Spanned text = Html.fromHtml("<big><b>~" + distance + getResources().getString(R.string.km) + ", ~" + price + 
											getResources().getString(R.string.uah) + "</b></big>"
													+ " <br><small>" + getResources().getString(R.string.calc_msg) + "</small>");
									
									calc.setText(text); 
									
								} catch (JSONException e) {
									e.printStackTrace();
								} finally {
									removeDialog(DIALOG1_KEY);
								}
							}
						});
					}
				};

				new Thread(runnable).start();
			}
		}
	}

	/**
	 * This uses the same lookup rules as makeOrder: place hints contain "; " and give "lng;lat",
	 * while streets give a map with "lat" and "lng". Each lookup starts from 0, and a field is set
	 * only when its lookup succeeds.
	 */
	private void setCoordinates() {
		startLat = startLng = finishLat = finishLng = 0.0f;
		String addressFrom = autoCompleteTextViewAddressFrom.getText()
				.toString();
		String buildingFrom = autoCompleteTextViewBuildingFrom.getText()
				.toString();
		String addressTo = autoCompleteTextViewAddressTo.getText().toString();
		String buildingTo = autoCompleteTextViewBuildingTo.getText().toString();

		// get coordinates from places
		if (addressFrom.contains("; ")) {

			String[] split = addressFrom.split("; ");
			addressFrom = split[1];

			String place = mDatabaseManager.getPlaces().getPlaceLocation(
					addressFrom, buildingFrom);

			if (place.contains(";")) {
				String[] loc = place.split(";");

				startLng = Float.parseFloat(loc[0]);
				startLat = Float.parseFloat(loc[1]);

			}
		} else {
			// in other case get coordinates from streets
			Map<String, Float> locationFrom = mDatabaseManager
					.getLocationCoords(addressFrom, buildingFrom);

			if (locationFrom != null && !locationFrom.isEmpty()) {
				startLat = locationFrom.get("lat");
				startLng = locationFrom.get("lng");
			} 
		}

		// get coordinates from places
		if (addressTo.contains("; ")) {

			String[] split = addressTo.split("; ");
			addressTo = split[1];

			String place = mDatabaseManager.getPlaces().getPlaceLocation(
					addressTo, buildingTo);

			if (place.contains(";")) {
				String[] loc = place.split(";");

				finishLng = Float.parseFloat(loc[0]);
				finishLat = Float.parseFloat(loc[1]);

			}
		} else {
			// in other case get coordinates from streets
			Map<String, Float> locationTo = mDatabaseManager
					.getLocationCoords(addressTo, buildingTo);

			if (locationTo != null && !locationTo.isEmpty()) {
				finishLat = locationTo.get("lat");
				finishLng = locationTo.get("lng");
			}
		}
	}

	/**
	 * Returns the address unchanged when the saved language is "ru" or the address contains "(".
	 * Otherwise it returns the street's Russian name from the street table. When no language is
	 * saved, the default is the string "null", which counts as not "ru".
	 */
	private String getRuStreetIfNeed(String address) {
		SharedPreferences sharedPreferences = getSharedPreferences("TaxiPrefs",
				MODE_PRIVATE);
		String language = sharedPreferences.getString("language", "null");

		String ru_address = address;

		if (!language.equals("ru")) {
			if (!ru_address.contains("(")) {
				ru_address = mDatabaseManager.getStreets().getRuStreet(address);
			}
		}

		return ru_address;
	}

	/**
	 * Checks only the network provider. When it is off, the dialog offers the system location
	 * settings and no request is made. When it is on, updates are requested with no minimum time
	 * and a 100 m minimum distance, behind a cancelable progress dialog.
	 */
	public void onGPSClicked() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		boolean locationEnabled = Settings.Secure
				.isLocationProviderEnabled(getContentResolver(),
						LocationManager.NETWORK_PROVIDER);

		if (!locationEnabled) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.improve_gps_title)
					.setMessage(R.string.improve_gps_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
								}
							}).setNegativeButton(R.string.no, null).show();

		} else {
			isLocationDetected = false;
			progress = ProgressDialog.show(this, getString(R.string.app_name),
					getString(R.string.loading), true);
			progress.setCancelable(true);
			manager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 100, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		// Only the first callback that yields a full address acts. It finds nearby buildings, lets
		// AddressDetection pick the closest one, and looks up that building's street. Updates are
		// removed only after a success. A lookup missing the address or the building just closes
		// the dialog, and the next callback tries again.
		if (location != null && !isLocationDetected) {

			float lat = (float) location.getLatitude();
			float lng = (float) location.getLongitude();

			ArrayList<Map<String, Float>> buildings = mDatabaseManager
					.getBuildings().getNearestBuildings(lat, lng);
			AddressDetection ad = new AddressDetection(lat, lng);
			int nearestBuildingId = ad.getNearestBuildingId(buildings);
			Map<String, String> addressAndBuilding = mDatabaseManager
					.getStreets().getStreetByBuildingId(nearestBuildingId);

			if (addressAndBuilding.get("address") != null
					&& addressAndBuilding.get("building") != null) {
				autoCompleteTextViewAddressFrom.setText(addressAndBuilding
						.get("address"));

				autoCompleteTextViewBuildingFrom
						.setText(addressAndBuilding.get("building"));
				isLocationDetected = true;
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
			}

			// The dialog is closed on every callback, whether or not an address was found.
			progress.dismiss();
		} else {
			progress.dismiss();
		}
	}

	/**
	 * Required by LocationListener. Provider state changes are not handled on this screen.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
