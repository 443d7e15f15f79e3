/*
 * Binds each order-history record to a list row and sets up the row's actions according to whether
 * the order is finished. getView builds an address line, colours the order number and attaches
 * click listeners. An unfinished order opens the status screen. A finished one can be reordered by
 * copying its addresses into the "TaxiPrefs" preferences and opening the order screen, or removed
 * after a confirmation dialog. Every navigation starts a new activity and then finishes the host,
 * so the context passed in must be a FragmentActivity.
 */
package org.brirelia.taxikharkiv.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.activities.OrderActivity;
import org.brirelia.taxikharkiv.activities.OrderHistoryActivity;
import org.brirelia.taxikharkiv.activities.StatusActivity;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.manager.OrderManager;

public class OrderHistoryAdapter extends ArrayAdapter<OrderHistory> {

	/**
	 * Same list that is handed to ArrayAdapter; getView reads rows from it by position.
	 */
	private List<OrderHistory> items;
	/**
	 * Layout inflated for rows that arrive without a recycled view.
	 */
	private int rowLayoutId;
	private Context context;

	public OrderHistoryAdapter(Context context, int textViewResourceId, List<OrderHistory> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.rowLayoutId = textViewResourceId;
		this.context = context;
	}

	/**
	 * Reuses convertView when given, otherwise inflates rowLayoutId. Both branches below set
	 * listeners on the row and on the button, so a recycled view never keeps listeners from a row
	 * of the other kind.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		final OrderHistory order = items.get(position);

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(rowLayoutId, null);
		}

		String address = order.getStreet_from() + ", " + order.getBuilding_from();

		// The destination part is added only when street_to is non-empty, so "A, 1" becomes "A, 1
		// - B, 2" for a trip to B, 2.
		if (!order.getStreet_to().equals("")) {
			address = address + " - " + order.getStreet_to() + ", " + order.getBuilding_to();
		}

		TextView orderTxtView = (TextView) v.findViewById(R.id.txtOrderId);
		ImageButton imgButton = (ImageButton) v.findViewById(R.id.imgClose);

		orderTxtView.setText(order.getOrder_ext());

		// Unfinished orders are shown green with the go icon; finished ones are shown red with the
		// close icon.
		if (!order.getIsOrderComplete()) {
			orderTxtView.setTextColor(Color.GREEN);
			imgButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_go));

			RelativeLayout rLayout = (RelativeLayout) v.findViewById(R.id.rlOrderHistoryRow);
			rLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, StatusActivity.class);
					// The status screen receives the order id under "ORDER_HISTORY_ORDER_ID"; the
					// button listener below does the same thing as a row tap.
					intent.putExtra("ORDER_HISTORY_ORDER_ID", order.getOrder_id());
					context.startActivity(intent);
					((FragmentActivity) context).finish();
				}
			});

			imgButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, StatusActivity.class);
					intent.putExtra("ORDER_HISTORY_ORDER_ID", order.getOrder_id());
					context.startActivity(intent);
					((FragmentActivity) context).finish();
				}
			});
		} else {
			orderTxtView.setTextColor(Color.RED);

			imgButton.setImageDrawable(context.getResources().getDrawable(R.drawable.close));
			imgButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The order id is turned into a string for the removal call.
					showConfirmationDialog(order.getOrder_id() + "", position);
				}

			});

			RelativeLayout rLayout = (RelativeLayout) v.findViewById(R.id.rlOrderHistoryRow);
			rLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Copies all eight from/to address fields so the order screen can be
					// prefilled; commit writes synchronously, so they are stored before
					// OrderActivity starts.
					SharedPreferences.Editor prefs = context.getSharedPreferences("TaxiPrefs",
							Context.MODE_PRIVATE).edit();
					prefs.putString("addressFrom", order.getStreet_from());
					prefs.putString("addressTo", order.getStreet_to());
					prefs.putString("buildingFrom", order.getBuilding_from());
					prefs.putString("buildingTo", order.getBuilding_to());
					prefs.putString("entranceFrom", order.getEntrance_from());
					prefs.putString("entranceTo", order.getEntrance_to());
					prefs.putString("commentFrom", order.getComment_from());
					prefs.putString("commentTo", order.getComment_to());
					prefs.commit();
					Intent intent = new Intent(context, OrderActivity.class);
					context.startActivity(intent);
					((FragmentActivity) context).finish();
				}
			});
		}

		TextView dateTextView = (TextView) v.findViewById(R.id.txtDate);
		dateTextView.setText(order.getDate());

		TextView addressTextView = (TextView) v.findViewById(R.id.txtAddress);
		addressTextView.setText(address);

		return v;
	}

	/**
	 * Yes removes the record through OrderManager and then restarts OrderHistoryActivity, so the
	 * list is rebuilt from storage instead of this adapter's items being changed; no only
	 * dismisses the dialog.
	 */
	private void showConfirmationDialog(final String orderId, int position) {
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(context.getString(R.string.confirmation_msg_remove))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						OrderManager.removeFromHistory(context, orderId);
						Intent intent = new Intent(context, OrderHistoryActivity.class);
						context.startActivity(intent);
						((FragmentActivity) context).finish();
					}

				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).show();
	}

}
