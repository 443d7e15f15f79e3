/*
 * Drives QuickOrderActivity, the map screen where a pickup is chosen and an order placed. It
 * covers location fixes, camera moves, the nearby-address list, the location-off and new-release
 * prompts, the active-order prompt and ordering itself. The label and map helpers read the started
 * activity. Tests that need a position call setLocation before startQuickOrder. Results are
 * checked through the label, the camera target, TaxiPrefs, order history and the next started
 * activity.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.brirelia.taxikharkiv.activities.OrderHistoryActivity;
import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.brirelia.taxikharkiv.activities.StatusActivity;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.entity.StatusHistory;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.brirelia.taxikharkiv.manager.StatusManager;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class QuickOrderTest extends AppTest {

	/**
	 * The pickup label, shown as "street, building".
	 */
	private String label(QuickOrderActivity quick) {
		return ((TextView) quick.findViewById(R.id.txtCurrentAddressAndBuilding)).getText().toString();
	}

	private GoogleMap map(QuickOrderActivity quick) {
		return ((SupportMapFragment) quick.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
	}

	/**
	 * Stores an unfinished history entry with the given server order id. The quick-order screen
	 * treats such entries as active orders.
	 */
	private void addActiveOrder(int orderId) {
		OrderHistory order = new OrderHistory("2026-12-15 10:00", "Sumska", "1", "", "", "", "", "", "", false);
		order.setOrder_id(orderId);
		OrderManager.addOrderToHistory(app, order);
	}

	@Test
	public void locationShowsNearestBuildingAndNearbyListMapAndMyLocationMoveThePickup() throws Exception {
		// At this fix the nearest building is Sumska, 5, and the camera centres on the fix itself.
		setLocation(50.0009, 36.2300);
		QuickOrderActivity quick = startQuickOrder();
		assertEquals("Sumska, 5", label(quick));
		assertEquals(50.0009, map(quick).getCameraPosition().target.latitude, 1e-9);
		ListView nearby = (ListView) quick.findViewById(R.id.lstNearestAddress);
		// Named places come first as "place; street, building", followed by plain buildings. Row 2
		// here is Sumska, 1.
		assertEquals("Сумський ринок; Сумська, 10", nearby.getAdapter().getItem(0).toString());
		assertEquals("Sumska, 1", nearby.getAdapter().getItem(2).toString());
		quick.findViewById(R.id.imgShowNearestAddresses).performClick();
		assertEquals(View.VISIBLE, nearby.getVisibility());
		quick.findViewById(R.id.imgShowNearestAddresses).performClick();
		assertEquals(View.GONE, nearby.getVisibility());

		// Picking row 3 sets the label to Sumska, 3 and saves only the street under addressFrom.
		nearby.performItemClick(null, 3, 3);
		assertEquals("Sumska, 3", label(quick));
		assertEquals("Sumska", app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).getString("addressFrom", null));

		// After a touch, a camera move sets the pickup too. The label follows the new centre to
		// Svobody, 7.
		quick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		map(quick).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.9990, 36.2295), 18));
		assertEquals("Svobody, 7", label(quick));

		// The my-location action returns the camera to the last fix and the label to Sumska, 5.
		quick.onCurrentLocation(null);
		assertEquals(50.0009, map(quick).getCameraPosition().target.latitude, 1e-9);
		assertEquals("Sumska, 5", label(quick));

		// A new GPS fix moves both the camera and the label.
		fix(LocationManager.GPS_PROVIDER, 49.9994, 36.2312);
		assertEquals(49.9994, map(quick).getCameraPosition().target.latitude, 1e-9);
		assertEquals("Pushkinska, 12", label(quick));
	}

	@Test
	public void nearbyBuildingRowPicksThatBuildingEvenWithPlacesAroundIt() throws Exception {
		// At this fix, row 1 is the building Sumska, 3 even though places sit around it. Clicking
		// that row must pick the building, not a place.
		setLocation(50.0001, 36.2300);
		QuickOrderActivity quick = startQuickOrder();
		ListView nearby = (ListView) quick.findViewById(R.id.lstNearestAddress);
		assertEquals("Sumska, 3", nearby.getAdapter().getItem(1).toString());
		nearby.performItemClick(null, 1, 1);
		assertEquals("Sumska, 3", label(quick));
	}

	@Test
	public void mapFollowsFixesAfterATouchBeforeAnyFixAndAfterTheScreenReturns() throws Exception {
		// Only a touch, with no fix yet. After 30 idle seconds and a pause and resume, the next
		// fix must still move the camera.
		ActivityController<QuickOrderActivity> quick = Robolectric.buildActivity(QuickOrderActivity.class, startApp()).setup();
		quick.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		quick.pause().resume();
		fix(LocationManager.GPS_PROVIDER, 49.9994, 36.2312);
		assertEquals(49.9994, map(quick.get()).getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void locationOffOffersTheLocationSettings() throws Exception {
		// With location disabled, the screen prompts with improve_gps_msg. Its positive button
		// opens the system location settings.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		startQuickOrder();
		clickAlert(R.string.improve_gps_msg, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
	}

	@Test
	public void orderNowConfirmsTheAddressStoresItAndOpensStatus() throws Exception {
		setLocation(50.0009, 36.2300);
		setToken();
		QuickOrderActivity quick = startQuickOrder();
		// The confirmation names the address and uses the "now" wording.
		click(quick, R.string.order);
		assertEquals(app.getString(R.string.confirmation_msg_map, "Sumska, 5", app.getString(R.string.confirmation_msg_now)),
				dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent status = nextActivity();
		assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
		// The request handed to StatusActivity carries the street as Сумская, while history keeps
		// Sumska.
		JSONObject request = new JSONObject(status.getStringExtra(StatusActivity.REQUEST_KEY));
		assertEquals("Сумская", request.getString("start_address"));
		assertEquals("5", request.getString("start_building"));
		OrderHistory stored = OrderManager.getOrdersFromHistory(app).get(0);
		// The new history row's ID is passed, so the status screen works on that row.
		assertEquals(stored.getID(), status.getIntExtra("ORDER_HISTORY_ID", -1));
		assertEquals("Sumska", stored.getStreet_from());
	}

	@Test
	public void orderNowWithoutTokenAsksToRegisterAndWithoutAddressRefuses() throws Exception {
		QuickOrderActivity quick = startQuickOrder();
		// Counting the dialogs already shown lets the test pick out exactly the one that the click
		// adds.
		int asked = dialogMessages().size();
		click(quick, R.string.order);
		assertEquals(app.getString(R.string.reg_phone_dialog_msg), dialogMessages().get(asked));
		// With a token but no location fix, confirming shows a toast and stores no order.
		setToken();
		click(quick, R.string.order);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.empry_address_from_msg), toast());
		assertTrue(OrderManager.getOrdersFromHistory(app).isEmpty());
	}

	@Test
	public void oneActiveOrderOpensItsStatusAndSeveralOpenTheHistory() throws Exception {
		addActiveOrder(7);
		startQuickOrder();
		clickAlert(R.string.order_has_active, DialogInterface.BUTTON_POSITIVE);
		Intent status = nextActivity();
		assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
		assertEquals(7, status.getIntExtra("ORDER_HISTORY_ORDER_ID", 0));

		// With two active orders the same prompt opens the history instead of a single status.
		addActiveOrder(8);
		startQuickOrder();
		clickAlert(R.string.order_has_active, DialogInterface.BUTTON_POSITIVE);
		assertEquals(OrderHistoryActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void newReleaseOffersTheStoreLink() throws Exception {
		setToken();
		startQuickOrder();
		waitUntil(() -> true);
		assertNull(alert(R.string.new_app_msg));
		// Once the server reports a release newer than the installed 1.0, a fresh start shows a
		// prompt titled with 2.0. Its positive button opens the store link.
		api.currentAndroidRelease = "2.0";
		startQuickOrder();
		waitUntil(() -> alert(R.string.new_app_msg) != null);
		assertEquals(app.getString(R.string.new_app_title, "2.0"), shadowOf(alert(R.string.new_app_msg)).getTitle().toString());
		clickAlert(R.string.new_app_msg, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse(app.getString(R.string.android_app_url)), nextActivity().getData());
	}

	@Test
	public void sendButtonPushesATestStatusThroughGcm() throws Exception {
		QuickOrderActivity quick = startQuickOrder();
		// The push id must exist before Send. The click starts a service, which runStartedServices
		// runs. The service's test status then appears as notification 99 and in order 855's
		// history, with status 3 and message 65867.
		registerPush();
		click(quick, R.string.send);
		waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(notifications).getNotification(99) != null);
		assertEquals(app.getString(R.string.order_status_suspended, "65867"),
				shadowOf(notifications).getNotification(99).tickerText.toString());
		StatusHistory pushed = StatusManager.getStatusListFromHistory(app, 855).get(0);
		assertEquals(3, pushed.getStatusID());
		assertEquals("65867", pushed.getMessage());
	}
}
