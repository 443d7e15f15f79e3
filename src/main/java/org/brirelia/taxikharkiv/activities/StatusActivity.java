/*
 * Shows the live status timeline of one taxi order and lets the user close the screen, cancel the
 * order or call the operator. onCreate either posts a new order request, or replays the order's
 * stored statuses and then asks the server for a newer one. Server polls, push broadcasts and the
 * replay all feed insertNewStatus, which saves positive statuses, appends a row to the list
 * adapter and, at status 4, marks the order complete and releases the wake lock. One mutable
 * StatusHistory, orderStatus, carries the time and message into each insertion, so callers set
 * those before calling. Network calls run on worker threads and hand view updates back through
 * runOnUiThread.
 */
package org.brirelia.taxikharkiv.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.adapter.StatusAdapter;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.entity.StatusHistory;
import org.brirelia.taxikharkiv.entity.StatusItem;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.brirelia.taxikharkiv.manager.StatusManager;
import org.brirelia.taxikharkiv.web.HttpCommunicator;

public class StatusActivity extends Activity {

    /**
     * Extra holding a server order id; it is read only when REQUEST_KEY is absent.
     */
    public static final String ORDER_HISTORY_ORDER_ID_KEY = "ORDER_HISTORY_ORDER_ID";
    /**
     * Extra holding a local history row id; it is read together with REQUEST_KEY.
     */
    public static final String ORDER_HISTORY_ID_KEY = "ORDER_HISTORY_ID";
    /**
     * Extra holding the request body to post; its presence selects the new-order path in onCreate.
     */
    public static String REQUEST_KEY = "REQUEST_KEY";
    /**
     * Status code used only on this screen, shown when the server returns the text "null" as the
     * external id; insertNewStatus never saves it because it is not positive.
     */
    private static final int STATUS_ERROR = -2;
    protected static final int DIALOG1_KEY = 1;

    private HttpCommunicator mHttpCommunicator;
    /**
     * The order row being tracked; it stays null if the lookup finds nothing, and the title is
     * then left unset.
     */
    OrderHistory order;
    /**
     * A single record reused for every inserted status; insertNewStatus reads its time and message
     * and overwrites its status id.
     */
    StatusHistory orderStatus;
    /**
     * Default row text per status code, filled before any status can be inserted.
     */
    private Map<Integer, String> mStatus;
    private StatusAdapter mStatusAdapter;
    private PowerManager.WakeLock mWakeLock;
    private Receiver mPushReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while the user waits; it is released when status 4 arrives or in
        // onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Status screen");
        mWakeLock.acquire();

        mHttpCommunicator = new HttpCommunicator(this);
        mPushReceiver = new Receiver();

        // Must come before either branch, because both can call insertNewStatus, which reads
        // mStatus.
        initOrderStatusList();
        orderStatus = new StatusHistory();

        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey(REQUEST_KEY)) {
            // A new order's first row is dated now; the row for status 0 never stamps its own
            // time.
            orderStatus.setTime(System.currentTimeMillis());
            orderNotExist(bundle.getInt(ORDER_HISTORY_ID_KEY), bundle.getString(REQUEST_KEY));
        } else {
            orderExist(bundle.getInt(ORDER_HISTORY_ORDER_ID_KEY));
        }

        if (order != null) {
            TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
            txtTitle.setText(getTitleLabel(order));
        }

    }

    /**
     * Loads the order by server id and redraws its history. Each stored record becomes orderStatus
     * in turn, so its own time and message are used. A worker then asks the server, and a row is
     * added only when the server is ahead: last stored 2, server 4 gives a new row 4; server 2
     * adds nothing.
     */
    private void orderExist(int order_id) {
        order = OrderManager.getOrderByID(this, "order_id", order_id);
        setAdapter(order_id, -1);

        final List<StatusHistory> statusHistoryList = StatusManager.getStatusListFromHistory(this, order_id);
        for (StatusHistory status : statusHistoryList) {
            orderStatus = status;
            insertNewStatus(this.orderStatus.getStatusID());
        }
        // getCurrentOrderStatus reads the order's id, so a missing order or an empty history skips
        // the poll.
        if (order != null && !statusHistoryList.isEmpty()) {
            final int lastHistoryStatus = statusHistoryList.get(statusHistoryList.size() - 1).getStatusID();
            // The server is asked off the main thread, as onClose does.
            new Thread() {
                @Override
                public void run() {
                    final int currentStatus = getCurrentOrderStatus();
                    if (currentStatus > lastHistoryStatus) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A fresh time is needed here; otherwise the new row would keep
                                // the time of the last replayed record.
                                orderStatus.setTime(System.currentTimeMillis());
                                insertNewStatus(currentStatus);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Finds the order by local row id. The adapter gets -1 as the server id because none exists
     * until the request succeeds.
     */
    private void orderNotExist(int order_history_id, String request) {
        order = OrderManager.getOrderByID(this, "id", order_history_id);
        setAdapter(-1, order_history_id);
        tryMakeOrder(request);
    }

    /**
     * Exactly one of the two ids is meaningful; the other is passed as -1. The list starts empty.
     */
    private void setAdapter(int order_id, int history_id) {
        mStatusAdapter = new StatusAdapter(this, R.layout.order_status_row, new ArrayList<StatusItem>(), order_id, history_id);
        ListView statusList = (ListView) findViewById(R.id.lstStatus);
        statusList.setAdapter(mStatusAdapter);
    }

    /**
     * When offline, shows a toast and leaves the screen. Otherwise status 0 appears at once, and
     * the request is posted on a worker. A parsed reply fills in the order. The text "null" as the
     * external id shows the error row and leaves the order row unsaved. Any other value saves the
     * order and adds status 1. An empty reply or bad JSON opens the error dialog.
     */
    private void tryMakeOrder(final String request) {
        if (!mHttpCommunicator.isOnline()) {
            Toast.makeText(getApplicationContext(), getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
            onBackPressed();
            return;
        }
        insertNewStatus(0);
        final String token = getSharedPreferences("TaxiPrefs", MODE_PRIVATE).getString("token", null);
        new Thread() {
            @Override
            public void run() {
                final String response = mHttpCommunicator.sendRequest(request, "/api/v1/taxi/order/", token);
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject data = new JSONObject(response);

                        // optInt yields 0 when the field is absent.
                        order.setOrder_id(data.optInt("order_id"));
                        order.setOrder_ext(data.optString("order_id_ext"));
                        order.setPrice(data.optString("price"));
                        order.setDistance(data.optString("distance"));

                        // Status 0 is saved here directly, because insertNewStatus saves only
                        // positive statuses. It is keyed by the server order id.
                        orderStatus.setOrderHistoryID(order.getOrder_id());
                        orderStatus.setStatusID(0);
                        StatusManager.addStatusToHistory(StatusActivity.this, orderStatus);

                        if (order.getOrder_ext().equals("null")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    insertNewStatus(STATUS_ERROR);
                                }
                            });
                            return;
                        } else {
                            updateHistoryTable();
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        errorMsg();
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A zero time makes insertNewStatus stamp status 1 with the current
                            // time.
                            orderStatus.setTime(0);
                            insertNewStatus(1);
                        }
                    });
                } else {
                    errorMsg();
                }
            }
        }.start();
    }

    /**
     * Builds "from street, building", adding " - to street, building" only when the destination
     * street is non-empty. For example, A/5 to B/7 gives "A, 5 - B, 7", and A/5 with no
     * destination gives "A, 5".
     */
    private String getTitleLabel(OrderHistory order) {

        String addressFrom = order.getStreet_from();
        String addressTo = order.getStreet_to();
        String buildingFrom = order.getBuilding_from();
        String buildingTo = order.getBuilding_to();

        String title = addressFrom + ", " + buildingFrom;
        if (!addressTo.equals("")) {
            title += " - " + addressTo + ", " + buildingTo;
        }
        return title;
    }

    /**
     * Writes the in-memory order back to storage. It is called from both worker and main threads.
     */
    protected void updateHistoryTable() {
        OrderManager.updateOrderHistory(StatusActivity.this, order);
    }

    /**
     * Callers run on workers, so the dialog is posted to the main thread. OK leaves the screen.
     */
    protected void errorMsg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(StatusActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirmation_title)
                        .setMessage(getString(R.string.order_error))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onBackPressed();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Covers codes 0 to 6 and STATUS_ERROR; any other code has no default text.
     */
    private void initOrderStatusList() {
        mStatus = new HashMap<Integer, String>();

        mStatus.put(STATUS_ERROR, getString(R.string.order_status_error));
        mStatus.put(0, getString(R.string.order_status_sent_ok));
        mStatus.put(1, getString(R.string.order_status_answer));
        mStatus.put(2, getString(R.string.order_status_ontheway));
        mStatus.put(3, getString(R.string.order_status_suspended));
        mStatus.put(4, getString(R.string.order_status_arrived));
        mStatus.put(5, getString(R.string.order_status_incar));
        mStatus.put(6, getString(R.string.order_status_canceled));
    }

    /**
     * Touches the adapter and views, so it runs on the main thread. Every caller here either is on
     * it or posts to it. It stores the id, saves positive statuses (stamping the time if it is 0),
     * builds the row text and timing, and appends the row. At status 4 it finishes the order.
     */
    private void insertNewStatus(int currentStatus) {
        orderStatus.setStatusID(currentStatus);
        if (currentStatus > 0) {
            if(orderStatus.getTime() == 0){
                orderStatus.setTime(System.currentTimeMillis());
            }
            StatusManager.addStatusToHistory(StatusActivity.this, orderStatus);
        }

        final StatusItem status = new StatusItem();
        // The default text applies only without a message. Statuses 2 and 3 then replace it with a
        // formatted string, using a fixed fallback word when the message is null.
        if (orderStatus.getMessage() == null || orderStatus.getMessage().equals("")) {
            status.setMessage(mStatus.get(currentStatus));
        }
        if (currentStatus == 2) {
            status.setMessage(getString(
                            R.string.order_status_ontheway,
                            orderStatus.getMessage() == null ? "такси" : orderStatus.getMessage()
                    )
            );
        } else if (currentStatus == 3) {
            status.setMessage(getString(
                            R.string.order_status_suspended,
                            orderStatus.getMessage() == null ? "немного" : orderStatus.getMessage()
                    )
            );
        }

        status.setStatus("" + currentStatus);
        // When a later status is already stored (during replay), the row shows the gap between the
        // two times; otherwise it gets a start time for a running duration.
        final StatusHistory nextStatus = StatusManager.getNextStatusFromHistoryIfExist(StatusActivity.this, orderStatus);
        if(nextStatus != null){
           final String time = StatusAdapter.formatDiffTime((int)(nextStatus.getTime() - orderStatus.getTime()));
           status.setTime(time);
        }else{
           status.setStartTime(orderStatus.getTime());
        }

        mStatusAdapter.add(status);
        // Appending a row closes the previous row's interval at the current time.
        if(mStatusAdapter.getCount() > 1){
            mStatusAdapter.getItem(mStatusAdapter.getCount() - 2).setFinishTime(System.currentTimeMillis());
        }
        mStatusAdapter.notifyDataSetChanged();

        // The order's external id fills the status 1 text.
        if (currentStatus == 1) {
            status.setMessage(getString(
                            R.string.order_status_answer,
                            order.getOrder_ext())
            );
        } else if (currentStatus == 4) {
            // Arrival completes the order, disables cancelling and lets the screen dim. Later
            // statuses reach this only through the message and timing steps above.
            order.setIsOrderComplete(true);
            updateHistoryTable();
            Button cancelBtn = (Button) findViewById(R.id.btnCancelOrder);
            cancelBtn.setEnabled(false);
            mWakeLock.release();
        }
    }

    /**
     * Makes a blocking request and must not run on the main thread. It returns 0 when offline, on
     * an empty reply or on bad JSON, so callers comparing with higher codes add nothing then. The
     * message is cleared and then set from "car", or else from "time_delay".
     */
    private Integer getCurrentOrderStatus() {
        final String token = getSharedPreferences("TaxiPrefs", MODE_PRIVATE).getString("token", null);
        Integer status = 0;
        if (!mHttpCommunicator.isOnline()) {
            // Callers ask from worker threads, so the toast is shown on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            final String response = mHttpCommunicator.sendGetRequest("/api/v1/taxi/order/" + order.getOrder_id() + "/", token);
            if(response != null && !response.equals("")){
                try {
                    JSONObject data = new JSONObject(response);
                    status = (Integer) data.get("status");
                    orderStatus.setMessage(null);
                    if(data.has("car")){
                        orderStatus.setMessage(data.getString("car"));
                    } else if(data.has("time_delay")) {
                        orderStatus.setMessage(data.getString("time_delay"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Logs an analytics event, then opens the dialer with the operator number prefilled; the view
     * argument is never read.
     */
    public void onCallToOperator(View v) {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent(
                        "Clicks",
                        "button_press",
                        "Call to operator",
                        0L).build()
        );
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:3040"));
        startActivity(intent);
    }

    /**
     * Refreshes the status before closing. Status 5 or 6 marks the order complete; anything else
     * marks it incomplete, and the order is saved either way. When the server is ahead of the last
     * shown status, the new row is shown and the screen stays open; otherwise the screen closes.
     */
    public void onClose(View v) {
        if (!mHttpCommunicator.isOnline()) {
            Toast.makeText(getApplicationContext(), getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
        } else {
            showDialog(DIALOG1_KEY);
            new Thread() {
                @Override
                public void run() {
                    int status = getCurrentOrderStatus();
                    removeDialog(DIALOG1_KEY);
                    if (status == 5 || status == 6) {
                        order.setIsOrderComplete(true);
                    } else {
                        order.setIsOrderComplete(false);
                    }

                    updateHistoryTable();
                    if (status > orderStatus.getStatusID()) {
                        orderStatus.setTime(System.currentTimeMillis());
                        final int newStatus = status;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                insertNewStatus(newStatus);
                            }
                        });
                    } else {
                        closeActivity();
                    }


                }
            }.start();
        }
    }

    /**
     * CLEAR_TOP returns to an existing QuickOrderActivity, dropping the screens above it.
     */
    protected void closeActivity() {
        Intent intent = new Intent(StatusActivity.this, QuickOrderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the order complete and opens the order screen without clearing the back stack.
     */
    public void onOk(View v) {
        order.setIsOrderComplete(true);
        updateHistoryTable();
        Intent intent = new Intent(StatusActivity.this, QuickOrderActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The progress dialog stays up until sendCancelOrder removes it on success or through
     * showErrorMsg.
     */
    public void onCancelOrder(View v) {
        if (!mHttpCommunicator.isOnline()) {
            Toast.makeText(getApplicationContext(), getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
        } else {
            showDialog(DIALOG1_KEY);
            new Thread() {
                @Override
                public void run() {
                    sendCancelOrder();
                }
            }.start();
        }
    }

    /**
     * Runs on a worker. It posts {"order_id":"<id>"} with the stored token. A reply with code
     * "424" and a msg shows that msg and returns. Any other parsed reply counts as a cancel. An
     * empty reply or bad JSON shows the generic cancel error.
     */
    private void sendCancelOrder() {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent(
                        "Clicks",
                        "button_press",
                        "cancel order",
                        0L).build()
        );

        final String token = getSharedPreferences("TaxiPrefs", MODE_PRIVATE).getString("token", null);
        final String request = "{\""+
                "order_id" + "\":\"" +
                order.getOrder_id()          +
                "\"}";

        final String response = mHttpCommunicator.sendRequest(request, "/api/v1/taxi/cancel/", token);

        if (response != null && !response.equals("")) {
            try {
                JSONObject data = new JSONObject(response);
                if(data.has("code") && data.optString("code").equals("424") && data.has("msg")){
                    showErrorMsg(data.optString("msg"));
                    return;
                } else{
                    removeDialog(DIALOG1_KEY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showErrorMsg(getString(R.string.cancel_order_error));
                return;
            }
            // Only a cancelled order is complete; a refused cancel leaves it active.
            order.setIsOrderComplete(true);
            updateHistoryTable();

            Intent intent = new Intent(StatusActivity.this, QuickOrderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        } else {
            showErrorMsg(getString(R.string.cancel_order_error));
        }
    }

    /**
     * The dialog is posted to the main thread. OK dials the operator, Cancel just dismisses it,
     * and the progress dialog is removed either way.
     */
    private void showErrorMsg(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(StatusActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirmation_title)
                        .setMessage(getString(R.string.cancel_order_error_msg, msg))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onCallToOperator(null);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
        removeDialog(DIALOG1_KEY);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG1_KEY: {
                dialog = new Dialog(this, R.style.ProgressDialog);
                dialog.setContentView(R.layout.progressbar);
                dialog.setCancelable(true);
                break;
            }
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts analytics activity tracking; it is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Held from onCreate until the car arrives; a screen left before then lets go of it here.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The receiver is registered only between onResume and onPause, so pushes arriving while
        // the screen is in the background are not received.
        super.onPause();
        if (mPushReceiver != null) {
            unregisterReceiver(mPushReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for broadcasts with this action string.
        IntentFilter intentFilter = new IntentFilter("org.brirelia.taxikharkiv");
        registerReceiver(mPushReceiver, intentFilter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles status pushes. The message is stored first so that insertNewStatus can format status
     * 2 or 3 with it. The status extra arrives as a string and is parsed to an int.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("onReceive", "  ");
            if (intent.hasExtra("message")) {
                orderStatus.setMessage(intent.getExtras().getString("message"));
            }
            if (intent.hasExtra("status")) {
                insertNewStatus(Integer.parseInt(intent.getExtras().getString("status")));
            }
        }
    }

}
