/*
 * Shows the order history as a list whose rows are read from OrderManager.getOrdersFromHistory
 * once, when the screen is created, and drawn by OrderHistoryAdapter with the order_history_row
 * layout; analytics tracking starts and stops with the screen.
 */
package org.brirelia.taxikharkiv.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.adapter.OrderHistoryAdapter;
import org.brirelia.taxikharkiv.manager.OrderManager;

/**
 * Lists the stored orders. The rows themselves open an order or remove it (OrderHistoryAdapter).
 */
public class OrderHistoryActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		ListView orderList = (ListView) findViewById(R.id.lstOrderHistory);
		// The list is loaded only here, so a change shows only when the screen is opened again;
		// removing a row starts this screen anew, as HistoryTest expects.
		orderList.setAdapter(new OrderHistoryAdapter(this, R.layout.order_history_row,
				OrderManager.getOrdersFromHistory(this)));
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
}
