/*
 * Drives the order history screen as a user would. It stores one active and one completed order,
 * opens the history from the quick-order screen, and checks what a row click does for each kind.
 * It also checks that the close icon, once confirmed, removes an order. row builds a row view
 * straight from the list's adapter, so no layout pass is needed.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.brirelia.taxikharkiv.activities.OrderActivity;
import org.brirelia.taxikharkiv.activities.OrderHistoryActivity;
import org.brirelia.taxikharkiv.activities.StatusActivity;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.junit.Test;

public class HistoryTest extends AppTest {

	private View row(OrderHistoryActivity history, int position) {
		ListView list = (ListView) history.findViewById(R.id.lstOrderHistory);
		// With no convertView and the list as parent, each call builds a fresh row.
		return list.getAdapter().getView(position, null, list);
	}

	private OrderHistoryActivity openHistory() throws Exception {
		click(startQuickOrder(), R.string.history);
		return open(OrderHistoryActivity.class, nextActivity());
	}

	@Test
	public void historyOpensActiveOrdersRefillsCompletedOnesAndRemovesThem() throws Exception {
		OrderHistory active = new OrderHistory("2026-12-15 10:00", "Sumska", "5", "", "", "", "", "", "", false);
		active.setOrder_id(7);
		OrderManager.addOrderToHistory(app, active);
		OrderHistory done = new OrderHistory("2026-12-14 09:00", "Sumska", "1", "3", "", "Svobody", "7", "", "gate", true);
		done.setOrder_id(8);
		OrderManager.addOrderToHistory(app, done);

		OrderHistoryActivity history = openHistory();
		// Row 0 holds the active order (order_id 7) here.
		row(history, 0).findViewById(R.id.rlOrderHistoryRow).performClick();
		Intent status = nextActivity();
		assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
		// An active row opens the status screen by order_id and finishes the history screen.
		assertEquals(7, status.getIntExtra("ORDER_HISTORY_ORDER_ID", 0));
		assertTrue(history.isFinishing());
		// The server never answered this order, so it has no stored status.
		StatusActivity opened = open(StatusActivity.class, status);
		assertEquals("Sumska, 5", ((TextView) opened.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(0, ((ListView) opened.findViewById(R.id.lstStatus)).getAdapter().getCount());

		// A fresh history screen is opened, because the click finished the earlier one.
		history = open(OrderHistoryActivity.class, new Intent(app, OrderHistoryActivity.class));
		View completed = row(history, 1);
		assertEquals("Sumska, 1 - Svobody, 7", ((TextView) completed.findViewById(R.id.txtAddress)).getText().toString());
		completed.findViewById(R.id.rlOrderHistoryRow).performClick();
		assertEquals(OrderActivity.class.getName(), nextActivity().getComponent().getClassName());
		// A completed row opens the order form instead, and its destination comment "gate" is
		// copied into TaxiPrefs.
		assertEquals("gate", app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).getString("commentTo", null));

		history = open(OrderHistoryActivity.class, new Intent(app, OrderHistoryActivity.class));
		row(history, 1).findViewById(R.id.imgClose).performClick();
		clickAlert(R.string.confirmation_msg_remove, DialogInterface.BUTTON_POSITIVE);
		// Confirming the removal starts the history screen again, and only the active order is
		// left.
		assertEquals(OrderHistoryActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals(1, OrderManager.getOrdersFromHistory(app).size());
	}
}
