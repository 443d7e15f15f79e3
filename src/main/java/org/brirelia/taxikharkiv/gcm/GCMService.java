/*
 * Handles GCM callbacks. On registration it stores the id in the TaxiPrefs preferences and then
 * asks Requests to send it. A push with a status extra is mapped to a localized text, recorded
 * through StatusManager, shown as a notification opening StatusActivity for that order, and
 * rebroadcast inside the app. A push with a data extra is shown as a sound-playing notification
 * that opens QuickOrderActivity. Errors and deleted-message notices are only logged.
 */
package org.brirelia.taxikharkiv.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.brirelia.taxikharkiv.activities.StatusActivity;
import org.brirelia.taxikharkiv.entity.StatusHistory;
import org.brirelia.taxikharkiv.manager.StatusManager;
import org.brirelia.taxikharkiv.web.Requests;

public class GCMService extends GCMBaseIntentService {

    private static final String TAG = "GCMService";

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.e(TAG, "Device registered");
        // commit writes synchronously, so the regId value is already stored when
        // Requests.sendRegistrationId runs.
        SharedPreferences settings = context.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("regId", regId);
        editor.commit();
        Requests.sendRegistrationId(this);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "Device unregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.e(TAG, "Received message");
        Log.e("FOO", intent.getExtras().toString());
        // Status pushes take priority: a message carrying both status and data extras is handled
        // only as a status update.
        if (intent.getExtras().containsKey("status")) {
            // Status codes 0 to 6 map to string resources. Each text is later passed to
            // String.format with detail as its argument, so a resource may hold a placeholder for
            // it.
            final Map<String, String> mStatus = new HashMap<String, String>();
            mStatus.put("0", getString(R.string.order_status_sent_ok));
            mStatus.put("1", getString(R.string.order_status_answer));
            mStatus.put("2", getString(R.string.order_status_ontheway));
            mStatus.put("3", getString(R.string.order_status_suspended));
            mStatus.put("4", getString(R.string.order_status_arrived));
            mStatus.put("5", getString(R.string.order_status_incar));
            mStatus.put("6", getString(R.string.order_status_canceled));

            String status = intent.getExtras().getString("status");
            String message = mStatus.get(status);
            String detail = "";
            // order_id must be a decimal integer string; otherwise parseInt throws
            // NumberFormatException.
            int order_id = Integer.parseInt(intent.getExtras().getString("order_id"));

            // Only codes 2 and 3 read the JSON detail extra: code 2 takes its car field and code 3
            // its time_delay field. On a JSON error detail stays empty. Example: status 3 with
            // detail {"time_delay":"10"} gives detail "10".
            if (status.equals("2")) {
                try {
                    JSONObject data = new JSONObject(intent.getExtras().getString("detail"));
                    detail = (String) data.get("car");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (status.equals("3")) {
                try {
                    JSONObject data = new JSONObject(intent.getExtras().getString("detail"));
                    detail = (String) data.get("time_delay");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // For every other code detail is the empty string, so any placeholder is filled with
            // nothing.
            message = String.format(message, detail);

            //Saving to db
            StatusHistory orderStatus = new StatusHistory();
            // The raw detail is stored, not the formatted text. StatusManager skips the insert if
            // this order already has a row with the same status code.
            orderStatus.setMessage(detail);
            orderStatus.setStatusID(Integer.parseInt(status));
            orderStatus.setOrderHistoryID(order_id);
            //Adding to db
            StatusManager.addStatusToHistory(this, orderStatus);

            CharSequence contentTitle = getString(R.string.app_name);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
            // replaced by the latest push's order id.
            Intent notificationIntent = new Intent(this, StatusActivity.class);
            notificationIntent.putExtra("ORDER_HISTORY_ORDER_ID", order_id);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(context, contentTitle, message, contentIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Both branches post under id 99, so each new push replaces the previous notification
            // instead of adding another.
            mNotificationManager.notify(99, notification);

            // Any receiver registered for this action gets the raw status code and detail, not the
            // formatted message.
            Intent _intent = new Intent();
            _intent.setAction("org.brirelia.taxikharkiv");
            _intent.putExtra("status", status);
            _intent.putExtra("message", detail);
            context.sendBroadcast(_intent);
        } else if (intent.getExtras().containsKey("data")) {
            // The data text is both the ticker and the notification body, and QuickOrderActivity
            // receives it under KEY_MSG_FROM_PUSH.
            String message = intent.getExtras().getString("data");
            CharSequence contentTitle = getString(R.string.app_name);
            Intent notificationIntent = new Intent(this, QuickOrderActivity.class);
            notificationIntent.putExtra("KEY_MSG_FROM_PUSH", message);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Only this branch sets a sound; the status notification above sets none.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification notification = new Notification(R.drawable.ic_notif, message, System.currentTimeMillis());
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.sound = soundUri;
            notification.setLatestEventInfo(context, contentTitle, message, contentIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(99, notification);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification, count: " + total);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Logs the error, then returns the base class's answer, which decides whether the library
        // retries.
        return super.onRecoverableError(context, errorId);
    }
}
