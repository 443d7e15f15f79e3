/*
 * Renders the status steps of one order as list rows. The last row, unless its status is "5",
 * shows a spinner and a running chronometer. Every other row shows an icon and a fixed duration
 * formatted by formatDiffTime and cached on the item.
 */
package org.brirelia.taxikharkiv.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.entity.StatusItem;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.brirelia.taxikharkiv.manager.StatusManager;

public class StatusAdapter extends ArrayAdapter<StatusItem> {

	private ArrayList<StatusItem> items;
	private int rowLayoutId;
	private Context context;
	/**
	 * History record id, used to resolve orderId when that is -1.
	 */
	private int historyId;
	private int orderId;

	public StatusAdapter(Context context, int textViewResourceId, ArrayList<StatusItem> items, int orderId,
			int historyId) {
		super(context, textViewResourceId, items);
		this.items = items;
		rowLayoutId = textViewResourceId;
		this.context = context;
		this.orderId = orderId;
		this.historyId = historyId;

	}

	/**
	 * Rows are recycled, so each call sets every view's visibility and starts or stops the
	 * chronometer explicitly to undo the previous row's state.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(rowLayoutId, null);
		}

		TextView txtStatusMessage = (TextView) v.findViewById(R.id.txtStatusMessage);
		ProgressBar pd = (ProgressBar) v.findViewById(R.id.progressBar1);
		ImageView im = (ImageView) v.findViewById(R.id.imageView1);
		final Chronometer chrWatingTime = (Chronometer) v.findViewById(R.id.chrWatingTime);
		final TextView txtTimer = (TextView) v.findViewById(R.id.txtTimer);

		StatusItem status = items.get(position);
		txtStatusMessage.setText(status.getMessage());

		// the last status that is not the payment one shows a running timer

		if (position + 1 == items.size() && !status.getStatus().equals("5")) {
			pd.setVisibility(View.VISIBLE);
			im.setVisibility(View.GONE);
			chrWatingTime.setVisibility(View.VISIBLE);

			// set start time

			if (status.getStartTime() > 0) {

				// Chronometer counts from a base on the elapsedRealtime clock, while startTime is
				// wall-clock, so subtracting the offset converts it. Example: wall time 1,000,000
				// and elapsed 400,000 give an offset of 600,000; a start of 940,000 then gives a
				// base of 340,000, so the display reads 01:00.
				long lastSuccess = status.getStartTime();
				long elapsedRealtimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

				chrWatingTime.setBase(lastSuccess - elapsedRealtimeOffset);
			}

			chrWatingTime.start();
			txtTimer.setVisibility(View.GONE);
		} else {
			pd.setVisibility(View.GONE);
			im.setVisibility(View.VISIBLE);
			chrWatingTime.setVisibility(View.GONE);
			chrWatingTime.stop();
			txtTimer.setVisibility(View.VISIBLE);

			// The time is computed once from the timeout and stored on the item, so later rebinds
			// reuse the stored text.
			if (status.getTime() != null) {
				txtTimer.setText(status.getTime());
			} else {
				String time = formatDiffTime((int) status.getTimeout());
				txtTimer.setText(time);
				status.setTime(time);
			}

		}

		// Status "5" never shows a duration, whichever branch ran.
		if (status.getStatus().equals("5")) {
			txtTimer.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Takes milliseconds and returns "mm:ss"; whole hours are subtracted and not shown. Example:
	 * 3,725,000 ms is 3725 s, which is 1 hour plus 125 s, giving "02:05".
	 */
	public static String formatDiffTime(Integer diff) {
		int hours, minutes, seconds;
		diff /= 1000;

		hours = diff / 3600;
		diff -= hours * 3600;

		minutes = diff / 60;
		seconds = diff - minutes * 60;

		return (minutes < 10 ? "0" + minutes : minutes) + ":" + (seconds < 10 ? "0" + seconds : seconds);

	}

	private void updateLastStatus(StatusItem status) {
		// An orderId of -1 means unknown. It is looked up from the history record by historyId once
		// and then kept.
		if (orderId == -1) {
			orderId = OrderManager.getOrderByID(context, "id", historyId)
					.getOrder_id();
		}

		StatusManager.getStatusFromHistory(context, orderId, status.getStatus());
	}

}
