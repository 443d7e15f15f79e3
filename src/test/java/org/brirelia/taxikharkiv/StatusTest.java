/*
 * Follows an order on StatusActivity: placing it from quick order, the server's acceptance, later
 * statuses from the server, refresh and push, cancelling, calling the operator, and the wake lock.
 * order() places an order at the Sumska, 5 fix. orderAccepted stores a token first and waits for
 * the "sent" and "accepted" rows. api.advance sets an order's status and detail on the server.
 * Statuses 2, 3 and 4 then show as on the way, suspended and arrived, and a cancel leaves status
 * 6.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.brirelia.taxikharkiv.activities.StatusActivity;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.entity.StatusItem;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class StatusTest extends AppTest {

	/** Orders from the quick-order screen at a building's fix and opens the status screen. */
	private StatusActivity order() throws Exception {
		setLocation(50.0009, 36.2300);
		click(startQuickOrder(), R.string.order);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return open(StatusActivity.class, nextActivity());
	}

	/**
	 * The server only accepts with a valid token. An accepted order has exactly two rows.
	 */
	private StatusActivity orderAccepted() throws Exception {
		setToken();
		StatusActivity status = order();
		waitUntil(() -> rows(status) == 2);
		return status;
	}

	private int rows(StatusActivity status) {
		return ((ListView) status.findViewById(R.id.lstStatus)).getAdapter().getCount();
	}

	private String row(StatusActivity status, int position) {
		return ((StatusItem) ((ListView) status.findViewById(R.id.lstStatus)).getAdapter().getItem(position)).getMessage();
	}

	/**
	 * The first history entry. When a test orders twice, index 1 is the second order.
	 */
	private OrderHistory stored() {
		return OrderManager.getOrdersFromHistory(app).get(0);
	}

	@Test
	public void newOrderIsSentThenAcceptedWithItsNumberAndTimers() throws Exception {
		StatusActivity status = orderAccepted();
		// The server's number 5001 appears in the accepted row and is stored as order_ext. The
		// accepted row shows the waiting chronometer, and the sent row shows a timer.
		assertEquals(status.getString(R.string.order_status_sent_ok), row(status, 0));
		assertEquals(status.getString(R.string.order_status_answer, "5001"), row(status, 1));
		assertEquals("Сумская", api.orders.get(1).request.getString("start_address"));
		assertEquals("5001", stored().getOrder_ext());
		ListView list = (ListView) status.findViewById(R.id.lstStatus);
		View accepted = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, accepted.findViewById(R.id.chrWatingTime).getVisibility());
		View sent = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, sent.findViewById(R.id.txtTimer).getVisibility());
	}

	@Test
	public void refusedOrderShowsErrorStatusAndNoAnswerShowsErrorDialog() throws Exception {
		// An unknown token makes the server refuse, so the second row is the error status.
		app.getSharedPreferences("TaxiPrefs", 0).edit().putString("token", "unknown").commit();
		StatusActivity refused = order();
		waitUntil(() -> rows(refused) == 2);
		assertEquals(refused.getString(R.string.order_status_error), row(refused, 1));
		// The next order gets its own row, not the refused one that is still without a number.
		orderAccepted();
		assertEquals("5001", OrderManager.getOrdersFromHistory(app).get(1).getOrder_ext());
		// The refused order never received a server id and keeps 0.
		assertEquals(0, stored().getOrder_id());

		// With the server stopped, reopening the refused order gets no answer and shows the
		// order_error dialog.
		api.stop();
		StatusActivity unanswered = open(StatusActivity.class, refused.getIntent());
		waitUntil(() -> dialog() != null && unanswered.getString(R.string.order_error).equals(dialogMessage()));
	}

	@Test
	public void storedOrderShowsItsStatusesThenTheServersAndPushedOnes() throws Exception {
		orderAccepted();
		api.advance(1, 2, "AX1234");
		// Opening by server order id 1 loads the stored rows and then the server's newer status,
		// giving three rows.
		Intent intent = new Intent(app, StatusActivity.class).putExtra(StatusActivity.ORDER_HISTORY_ORDER_ID_KEY, 1);
		StatusActivity status = open(StatusActivity.class, intent);
		waitUntil(() -> rows(status) == 3);
		assertEquals(status.getString(R.string.order_status_ontheway, "AX1234"), row(status, 2));

		// Status push 4 adds the arrived row, marks the order complete and disables cancel.
		push("status", "4", "order_id", "1", "detail", "");
		waitUntil(() -> rows(status) == 4);
		assertEquals(status.getString(R.string.order_status_arrived), row(status, 3));
		assertTrue(stored().getIsOrderComplete());
		assertFalse(status.findViewById(R.id.btnCancelOrder).isEnabled());
	}

	@Test
	public void cancelReturnsToQuickOrderAndArrivedCarOffersTheOperator() throws Exception {
		StatusActivity status = orderAccepted();
		click(status, R.string.cancel_order);
		assertEquals(QuickOrderActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(6, api.orders.get(1).status);
		assertTrue(stored().getIsOrderComplete());

		StatusActivity arrived = orderAccepted();
		// After arrival, cancel is refused with a dialog offering the operator. Its positive
		// button dials tel:3040.
		api.advance(2, 4, null);
		click(arrived, R.string.cancel_order);
		waitUntil(() -> dialog() != null && dialogMessage().startsWith("The car has already arrived"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent dial = nextActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:3040"), dial.getData());
	}

	@Test
	public void storedOrderOpenedOfflineSaysSoAndLeavingBeforeArrivalLetsTheScreenSleep() throws Exception {
		orderAccepted();
		Intent intent = new Intent(app, StatusActivity.class).putExtra(StatusActivity.ORDER_HISTORY_ORDER_ID_KEY, 1);
		// Opened offline, the screen shows the connection toast. It holds a wake lock while open
		// and releases it when destroyed before the car arrives.
		setOnline(false);
		ActivityController<StatusActivity> status = Robolectric.buildActivity(StatusActivity.class, intent).setup();
		waitUntil(() -> app.getString(R.string.check_internet_connection).equals(toast()));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		status.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void refreshPicksUpNewerStatusOrClosesAndOkCompletes() throws Exception {
		StatusActivity status = orderAccepted();
		api.advance(1, 3, "5");
		click(status, R.string.refresh);
		waitUntil(() -> rows(status) == 3);
		assertEquals(status.getString(R.string.order_status_suspended, "5"), row(status, 2));
		// With nothing newer on the server, refresh closes to quick order without completing the
		// order.
		click(status, R.string.refresh);
		assertEquals(QuickOrderActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertFalse(stored().getIsOrderComplete());

		click(status, R.string.call_operator);
		assertEquals(Uri.parse("tel:3040"), nextActivity().getData());
		// OK marks the order complete and returns to quick order.
		click(status, R.string.ok);
		assertTrue(stored().getIsOrderComplete());
		assertEquals(QuickOrderActivity.class.getName(), nextActivity().getComponent().getClassName());
	}
}
