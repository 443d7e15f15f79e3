/*
 * Tests the detailed order form in Ukrainian. Each test sets the language, opens the form from the
 * quick-order screen's details button, and fills streets through the inner text field of each
 * clearable view. The tests cover restoring the last address, hints from the database and from
 * history, filling the start address from a location fix, the time controls of a later order, the
 * price check, and an order's confirmation, request and stored history. Streets are sent in
 * requests under their Russian names, as getRuStreet maps them.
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
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.brirelia.taxikharkiv.activities.OrderActivity;
import org.brirelia.taxikharkiv.activities.StatusActivity;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The detailed-order form in Ukrainian, whose streets and places the bundled database names. */
public class OrderFormTest extends AppTest {

	@Before
	public void chooseUkrainian() {
		// The language goes into TaxiPrefs and under the settings language key of the default
		// preferences, before any screen opens.
		app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).edit().putString("language", "uk").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_item_language_key), "Українська").commit();
	}

	private OrderActivity openForm() throws Exception {
		click(startQuickOrder(), R.string.details);
		return open(OrderActivity.class, nextActivity());
	}

	private AutoCompleteTextView street(OrderActivity form, int field) {
		// Street fields are compound views; the editable AutoCompleteTextView is their
		// clearable_edit_view child.
		return (AutoCompleteTextView) form.findViewById(field).findViewById(R.id.clearable_edit_view);
	}

	private EditText view(OrderActivity form, int id) {
		return (EditText) form.findViewById(id);
	}

	/**
	 * Empty strings leave a field blank.
	 */
	private void fill(OrderActivity form, String from, String fromBuilding, String to, String toBuilding) {
		street(form, R.id.autoCompleteTextViewAddressFrom).setText(from);
		view(form, R.id.autoCompleteTextViewBuildingFrom).setText(fromBuilding);
		street(form, R.id.autoCompleteTextViewAddressTo).setText(to);
		view(form, R.id.autoCompleteTextViewBuildingTo).setText(toBuilding);
	}

	private static String item(ListAdapter adapter, int position) {
		return adapter.getItem(position).toString();
	}

	@Test
	public void formRestoresLastOrderGivesHintsAndFillsFromLocation() throws Exception {
		// Values saved by an earlier order, which the form is expected to restore.
		app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).edit().putString("addressTo", "Свободи")
				.putString("buildingTo", "7").putString("entranceFrom", "2").commit();
		// A completed past order at Сумська 17 feeds the building hints further down.
		OrderHistory past = new OrderHistory("2026-12-14 10:00", "Сумська", "17", "", "", "", "", "", "", true);
		OrderManager.addOrderToHistory(app, past);
		OrderActivity form = openForm();
		assertEquals("Свободи", street(form, R.id.autoCompleteTextViewAddressTo).getText().toString());
		assertEquals("7", view(form, R.id.autoCompleteTextViewBuildingTo).getText().toString());
		assertEquals("2", view(form, R.id.fromEntrance).getText().toString());

		AutoCompleteTextView from = street(form, R.id.autoCompleteTextViewAddressFrom);
		from.setText("С");
		// A single letter sets no hint adapter at all, while three letters do.
		assertNull(from.getAdapter());
		from.setText("Сум");
		ListAdapter hints = from.getAdapter();
		// Place hints come before street hints, and the street row's tag is null because it
		// carries no building.
		assertEquals("Сумський ринок; Сумська;10", item(hints, 0));
		assertEquals("Сумська", item(hints, 1));
		assertNull(hints.getView(1, null, null).getTag());
		// "умськ" starts neither hint, yet both remain after the filter delay, because
		// CustomAutoCompleteView filters with an empty constraint; the wait lets the filtering
		// finish before counting.
		from.setText("умськ");
		long filtered = System.currentTimeMillis() + 300;
		waitUntil(() -> System.currentTimeMillis() > filtered);
		assertEquals(2, from.getAdapter().getCount());
		from.setText("Сум");
		hints = from.getAdapter();
		// Picking the place hint puts "place; street" into the field and the row's tag, 10, into
		// the building field.
		from.getOnItemClickListener().onItemClick(null, hints.getView(0, null, null), 0, 0);
		assertEquals("Сумський ринок; Сумська", from.getText().toString());
		assertEquals("10", view(form, R.id.autoCompleteTextViewBuildingFrom).getText().toString());

		from.setText("Сумська");
		AutoCompleteTextView building = (AutoCompleteTextView) view(form, R.id.autoCompleteTextViewBuildingFrom);
		// For Сумська and "1", history's 17 comes first, then 1 and 10.
		building.setText("1");
		assertEquals("17", item(building.getAdapter(), 0));
		assertEquals("1", item(building.getAdapter(), 1));
		assertEquals("10", item(building.getAdapter(), 2));

		View action = form.findViewById(R.id.autoCompleteTextViewAddressFrom).findViewById(R.id.action_button);
		// With location off, the action button only clears the field.
		action.performClick();
		assertEquals("", from.getText().toString());
		// With location on, the button asks for a fix. The fix at 50.0009, 36.2300 matches Sumska
		// 5, whose latitude DatabaseTest reads, and the form then stops listening.
		setLocation(50.0009, 36.2300);
		action.performClick();
		fix(LocationManager.NETWORK_PROVIDER, 50.0009, 36.2300);
		assertEquals("Сумська", from.getText().toString());
		assertEquals("5", building.getText().toString());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(form));
	}

	/** Sets the device's time zone so that its clock shows the given time now. */
	private void setClock(int hour, int minute) {
		long day = 86400000L;
		// Worked example: if the UTC time of day is now 10:00, a 23:45 target gives an offset of
		// 13:45. That is more than half a day, so the zone becomes UTC-10:15, and 10:00 minus
		// 10:15 shows 23:45.
		long offset = Math.floorMod((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day, day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Clock"));
	}

	private static String time(TimePicker picker) {
		return picker.getCurrentHour() + ":" + picker.getCurrentMinute();
	}

	@Test
	public void timeButtonsPickerAndLaterMode() throws Exception {
		setClock(23, 45);
		setToken();
		OrderActivity form = openForm();
		View details = form.findViewById(R.id.linearLayoutDetailedOrder);
		assertEquals(View.GONE, details.getVisibility());
		form.findViewById(R.id.radioButtonOrderLater).performClick();
		assertEquals(View.VISIBLE, details.getVisibility());
		TimePicker picker = (TimePicker) form.findViewById(R.id.timePicker1);
		ToggleButton today = (ToggleButton) form.findViewById(R.id.toggleButtonTodayTomorrow);
		// At 23:45 a later order starts 30 minutes ahead, at 0:15 past midnight, and the toggle is
		// unchecked, which the confirmation below reads as tomorrow.
		assertEquals("0:15", time(picker));
		assertFalse(today.isChecked());
		// Both buttons count from now: 30 minutes gives 0:15 again and 60 minutes gives 0:45.
		form.findViewById(R.id.buttonTimeIn30Min).performClick();
		assertEquals("0:15", time(picker));
		assertFalse(today.isChecked());
		form.findViewById(R.id.buttonTimeIn60Min).performClick();
		assertEquals("0:45", time(picker));
		assertFalse(today.isChecked());

		// Minutes move in steps of five: going up from 10 to 11 jumps to 15, and going down from
		// 15 to 14 lands on 10.
		picker.setCurrentMinute(10);
		picker.setCurrentMinute(11);
		assertEquals(15, (int) picker.getCurrentMinute());
		picker.setCurrentMinute(14);
		assertEquals(10, (int) picker.getCurrentMinute());
		picker.setCurrentHour(20);
		// Going up from 55 to 57 rolls over to 21:00, carrying into the hour.
		picker.setCurrentMinute(55);
		picker.setCurrentMinute(57);
		assertEquals("21:0", time(picker));
		assertFalse(today.isChecked());
		// 21:00 is earlier than the clock's 23:45, so the order is for tomorrow, with the date
		// formatted in the zone setClock chose.
		click(form, R.string.order);
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertTrue(dialogMessage().contains(form.getString(R.string.confirmation_msg_tomorrow) + " " + tomorrow + " 21:00"));
		// After the picker was changed by hand, 60 minutes still means 0:45 from now.
		form.findViewById(R.id.buttonTimeIn60Min).performClick();
		assertEquals("0:45", time(picker));

		// The now button hides the time details and checks the order-now radio.
		form.findViewById(R.id.buttonTimeNow).performClick();
		assertEquals(View.GONE, details.getVisibility());
		assertTrue(((RadioButton) form.findViewById(R.id.radioButtonOrderNow)).isChecked());
	}

	@Test
	public void priceOfBothAddressesShowsOnTheButton() throws Exception {
		OrderActivity form = openForm();
		// With no destination the price check fails at once with a toast.
		fill(form, "Сумська", "5", "", "");
		click(form, R.string.calc);
		assertEquals(form.getString(R.string.calc_cost_error), toast());
		fill(form, "Сумська", "5", "Свободи", "7");
		TextView calc = (TextView) form.findViewById(R.id.buttonCalc);
		calc.performClick();
		// The price is fetched on another thread, so the test waits until the button text starts
		// with "~".
		waitUntil(() -> calc.getText().toString().startsWith("~"));
		assertTrue(calc.getText().toString().startsWith("~0.2" + form.getString(R.string.km) + ", ~42" + form.getString(R.string.uah)));
		// Toasts are reset so the next error is a fresh one; building 99 is unknown, so the check
		// fails.
		ShadowToast.reset();
		fill(form, "Сумська", "5", "Свободи", "99");
		calc.performClick();
		assertEquals(form.getString(R.string.calc_cost_error), toast());
	}

	@Test
	public void orderConfirmsFromToAndTimeStoresItAndOpensStatus() throws Exception {
		setToken();
		OrderActivity form = openForm();
		// Without a start address, a confirmed order is refused with a toast and nothing is
		// stored.
		fill(form, "", "", "Свободи", "7");
		click(form, R.string.order);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(form.getString(R.string.empry_address_from_msg), toast());
		assertTrue(OrderManager.getOrdersFromHistory(app).isEmpty());

		fill(form, "Сумська", "5", "Свободи", "7");
		view(form, R.id.fromEntrance).setText("2");
		click(form, R.string.order);
		// The confirmation lists the start with its entrance, the destination, and the now
		// wording.
		assertEquals(form.getString(R.string.confirmation_msg, "Сумська, 5, " + form.getString(R.string.order_entrance_hint) + " 2",
				"Свободи, 7", form.getString(R.string.confirmation_msg_now)), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent status = nextActivity();
		assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
		// The request handed to the status screen names streets in Russian, has no time for an
		// order now, and carries the start building's latitude.
		JSONObject request = new JSONObject(status.getStringExtra(StatusActivity.REQUEST_KEY));
		assertEquals("Сумская", request.getString("start_address"));
		assertEquals("Свободы", request.getString("finish_address"));
		assertFalse(request.has("time"));
		assertEquals("50.0009", request.getString("start_latitude"));
		OrderHistory stored = OrderManager.getOrdersFromHistory(app).get(0);
		// The status screen gets the stored history row's id.
		assertEquals(stored.getID(), status.getIntExtra("ORDER_HISTORY_ID", -1));

		// A later order to an unknown building is still sent: the price error shows, the request
		// carries a time, and the finish latitude is 0.0 because there are no coordinates for it.
		form.findViewById(R.id.radioButtonOrderLater).performClick();
		fill(form, "Сумська", "5", "Свободи", "99");
		click(form, R.string.order);
		assertTrue(dialogMessage().contains(form.getString(R.string.confirmation_msg_later)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(form.getString(R.string.calc_cost_error), toast());
		request = new JSONObject(nextActivity().getStringExtra(StatusActivity.REQUEST_KEY));
		assertTrue(request.has("time"));
		assertEquals("0.0", request.getString("finish_latitude"));
	}
}
