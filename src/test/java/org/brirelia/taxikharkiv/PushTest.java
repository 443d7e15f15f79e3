/*
 * Exercises push handling across the app: uploading the push registration id, starting without a
 * push service, GCMUtils' version-keyed registration, and turning incoming status and data pushes
 * into stored statuses and notifications. The tests share the TaxiPrefs preferences and the `api`
 * server object from AppTest, whose maps the assertions read. push, registerPush and waitUntil
 * also come from AppTest. notificationAfter must be called after the push that should post a
 * notification, because it waits for that notification and then reads id 99.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.brirelia.taxikharkiv.activities.StatusActivity;
import org.brirelia.taxikharkiv.entity.OrderHistory;
import org.brirelia.taxikharkiv.manager.OrderManager;
import org.brirelia.taxikharkiv.manager.StatusManager;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class PushTest extends AppTest {

	/**
	 * The same preferences file the app keeps its registration id and version code in, so tests
	 * can read and overwrite those values directly.
	 */
	private SharedPreferences taxiPrefs() {
		return app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Waits until at least count notifications have been posted, then returns the one posted under
	 * id 99. Status and data pushes are both read from that id.
	 */
	private Notification notificationAfter(int count) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(nm).getAllNotifications().size() >= count);
		return shadowOf(nm).getNotification(99);
	}

	@Test
	public void registrationIdIsStoredAndSentOnceTokenExists() throws Exception {
		// The registration id is only sent to the server once a token is stored. The server
		// records it against the phone number, so the test polls until that entry matches.
		setToken();
		String regId = registerPush();
		waitUntil(() -> regId.equals(api.devices.get("+380501234567")));
	}

	@Test
	public void appStartsWithoutCrashingOnADeviceWithoutThePushService() throws Exception {
		// Exceptions on background threads reach the default handler, so one that only collects
		// them is swapped in, and the list must stay empty.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// SDK_INT is a static field shared by later tests, so it is saved here and restored in the
		// finally block.
		int sdk = Build.VERSION.SDK_INT;
		// Older than GCM's API level 8, which the push service stand-in refuses.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
		try {
			app.onCreate();
			// Joins every thread whose class is nested in TaxiApplication, so start-up work on
			// those threads has finished, or thrown, before the assertion runs.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith(TaxiApplication.class.getName() + "$")) {
					thread.join();
				}
			}
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			Thread.setDefaultUncaughtExceptionHandler(reporter);
		}
		assertTrue(crashes.isEmpty());
	}

	@Test
	public void gcmUtilsRegistersInBackgroundUnderTheAppVersion() throws Exception {
		// A fresh install has no stored id, so getRegistrationId returns the empty string until
		// registerInBackground completes.
		GCMUtils utils = new GCMUtils(app);
		assertTrue(utils.checkPlayServices());
		assertEquals("", utils.getRegistrationId());
		utils.registerInBackground();
		waitUntil(() -> !utils.getRegistrationId().equals(""));
		// Registration stores the app's version code (1) next to the id.
		assertEquals(1, taxiPrefs().getInt(GCMUtils.PROPERTY_APP_VERSION, 0));
		assertEquals("1.0", GCMUtils.getAppVersionName(app));
		// Overwriting the stored version with 0 makes the saved id belong to another version, so
		// getRegistrationId returns "" again and a new registration is needed.
		taxiPrefs().edit().putInt(GCMUtils.PROPERTY_APP_VERSION, 0).commit();
		assertEquals("", utils.getRegistrationId());
	}

	@Test
	public void statusPushIsStoredOnceAndNotifiesWithItsOrder() throws Exception {
		// A history entry with server order id 7 must exist, because the status push names order
		// 7.
		OrderHistory order = new OrderHistory("2026-12-15 10:00", "Sumska", "1", "", "", "", "", "", "", false);
		order.setOrder_id(7);
		OrderManager.addOrderToHistory(app, order);
		push("status", "2", "order_id", "7", "detail", "{\"car\":\"AX1234\"}");
		Notification notification = notificationAfter(1);
		// The same push is sent a second time and must not add a second status row, so the count
		// stays 1.
		push("status", "2", "order_id", "7", "detail", "{\"car\":\"AX1234\"}");
		assertEquals(1, StatusManager.getStatusListFromHistory(app, 7).size());
		assertEquals("AX1234", StatusManager.getStatusListFromHistory(app, 7).get(0).getMessage());
		assertEquals(app.getString(R.string.order_status_ontheway, "AX1234"), notification.tickerText.toString());
		// Tapping the notification opens StatusActivity with order id 7 as an extra.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StatusActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(7, opens.getIntExtra("ORDER_HISTORY_ORDER_ID", 0));
	}

	@Test
	public void dataPushOpensQuickOrderWithItsTextInADialog() throws Exception {
		// A data push carries only text. Its notification opens QuickOrderActivity, which shows
		// the text in a dialog.
		startApp();
		push("data", "Free rides tonight");
		Intent opens = shadowOf(notificationAfter(1).contentIntent).getSavedIntent();
		assertEquals(QuickOrderActivity.class.getName(), opens.getComponent().getClassName());
		open(QuickOrderActivity.class, opens);
		waitUntil(() -> dialogMessages().contains("Free rides tonight"));
	}
}
