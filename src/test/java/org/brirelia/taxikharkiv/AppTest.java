/*
 * Base class for the app's Robolectric tests. Before each test it starts a local taxi API server
 * and a GCM send server, points HttpCommunicator and the connectivity check at the API, resets
 * static state, and installs a location service that Settings.Secure can query. After each test it
 * stops both servers and restores the default locale and time zone. The helpers act as user and
 * system: they open the activities and run the services the app asked for, click views and dialog
 * buttons, switch the network and location, deliver pushes, and read back dialogs and toasts.
 * Helpers that wait idle the main looper in a loop, because the app does its network work on its
 * own threads.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.brirelia.taxikharkiv.activities.BaseActivity;
import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.brirelia.taxikharkiv.activities.SplashActivity;
import org.brirelia.taxikharkiv.db.Cities;
import org.brirelia.taxikharkiv.web.HttpCommunicator;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import gcmsend.GcmSendServer;
import taxiapi.TaxiApiServer;

/**
 * Runs the app as its host would, against the taxi API stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected TaxiApiServer api;
	protected GcmSendServer gcm;
	protected TaxiApplication app;
	/**
	 * Saved here because tests such as OrderFormTest change the default time zone; restoring them
	 * keeps later tests unaffected.
	 */
	private Locale locale;
	private TimeZone zone;

	@Before
	public void startServer() throws Exception {
		api = TaxiApiServer.start(new File(System.getProperty("user.dir")));
		// Set before any activity starts, so the first request already goes to the local API.
		HttpCommunicator.SERVER_URL = api.url();
		BaseActivity.INTERNET_CHECK_URL = api.url() + "/";
		// The sandbox keeps static state between tests: the city list and ORMLite's helper.
		Cities.getCitiesList().clear();
		// Clearing the helper makes the next database use create a helper for this test's
		// application instead of reusing the last test's.
		OpenHelperManager.setHelper(null);
		app = (TaxiApplication) RuntimeEnvironment.getApplication();
		// The GCM server's host is mapped to its current port, so requests that name that host
		// reach this process.
		gcm = GcmSendServer.start(app);
		mapHost(GcmSendServer.HOST, gcm.port());
		locale = Locale.getDefault();
		zone = TimeZone.getDefault();
		// Settings.Secure asks the location service itself, which Robolectric leaves empty: this
		// one answers from the location manager's state, as the device's would.
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every call other than isProviderEnabledForUser returns null. That one answers false for
		// a null provider and otherwise asks the LocationManager, whose shadow state setLocation
		// and fix change.
		ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
				(ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
						new Class<?>[] {ILocationManager.class}, (proxy, method, args) ->
								method.getName().equals("isProviderEnabledForUser")
										? args[0] != null && manager.isProviderEnabled((String) args[0]) : null));
	}

	@After
	public void stopServer() {
		api.stop();
		gcm.stop();
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	/**
	 * The host's hosts entry: https to the host goes to the stand-in on 127.0.0.1 (over http), as
	 * libraries such as gcm-server name Google's host themselves. The factory is set once per JVM.
	 */
	private static void mapHost(String host, int port) throws IOException {
		// URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
		// second call, so the property for this host doubles as the marker that the factory is
		// already installed.
		if (System.getProperty("hosts." + host) == null) {
			final URL https = new URL("https://" + host + "/");
			// Returning null for every other protocol leaves it to the JDK's default handlers.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					String local = System.getProperty("hosts." + url.getHost());
					// Unmapped hosts still go out over real https: a URL built against the https
					// context URL reuses that URL's handler, the JDK's own, because it was created
					// before the factory, so the factory is not entered again.
					return local == null ? new URL(https, url.toExternalForm()).openConnection()
							: new URL("http://" + local + url.getFile()).openConnection();
				}
			});
		}
		// Runs on every call, so the mapping follows the GCM server's port in each test.
		System.setProperty("hosts." + host, "127.0.0.1:" + port);
	}

	/** Idles the main looper while the app's own threads work, until the condition holds. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is ten seconds from now. Because the condition is checked right after each
		// idle, a condition that already holds returns without any sleep.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the work that worker threads posted to the main thread, such as
			// runOnUiThread calls, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Starts the app from its launcher screen and waits for the screen it opens. */
	protected Intent startApp() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return nextActivity();
	}

	/** Starts the app and opens the quick-order screen it leads to. */
	protected QuickOrderActivity startQuickOrder() throws Exception {
		return open(QuickOrderActivity.class, startApp());
	}

	protected Intent nextActivity() throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent, so each started activity is handed out once;
		// the one-element array carries it out of the lambda.
		waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the screen that the intent names, as the system would. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails the test when the app started a different screen than the one expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The host's part for services: each started service runs its intent. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() throws Exception {
		Intent intent;
		// getNextStartedService consumes intents, so the loop also runs services started by
		// earlier ones and ends only when none are left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Each service is created, then given its intent through startCommand with flags 0 and
			// startId 1.
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}

	/** Clicks the view of the screen whose text is the given string, as a user would. */
	protected void click(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches by case-insensitive containment, so the first view whose
		// text contains the string is clicked; if none is shown, found.get(0) throws.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// Idling after the click lets the work the click handler posted run before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void clickDialog(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the device's network on or off. */
	protected void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi network that is always reported available, connected or disconnected according
		// to online.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
	}

	/** The latest alert shown with the given message. */
	protected AlertDialog alert(int message) {
		AlertDialog found = null;
		// The scan does not stop at the first match, so the latest matching alert wins; if none
		// matches the result is null, and clickAlert then throws.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof AlertDialog
					&& app.getString(message).equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
				found = (AlertDialog) shown;
			}
		}
		return found;
	}

	protected void clickAlert(int message, int button) {
		alert(message).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns location on and gives the network provider a fix. */
	protected void setLocation(double latitude, double longitude) {
		fix(LocationManager.NETWORK_PROVIDER, latitude, longitude);
	}

	protected void fix(String provider, double latitude, double longitude) {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Location and the provider are switched on before the fix, and the final idle delivers
		// the fix to the app's listeners on the main looper.
		shadowOf(manager).setLocationEnabled(true);
		shadowOf(manager).setProviderEnabled(provider, true);
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers the user with the stand-in and keeps the token, as the SMS screen does. */
	protected void setToken() {
		// The API server's users get the token "tok" for this number, and TaxiPrefs gets the same
		// token under the key RegistrationSmsActivity writes.
		api.users.put("tok", "+380501234567");
		app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).edit().putString("token", "tok").commit();
	}

	/** Lets the push registration that the app starts with reach GCMService, and waits for its id. */
	protected String registerPush() throws Exception {
		// The app starts the registration service by itself, so the test first waits for that
		// intent and then runs it.
		waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
		SharedPreferences prefs = app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
		// regId is written after the service has run, so a second wait polls TaxiPrefs for it.
		waitUntil(() -> prefs.getString("regId", null) != null);
		return prefs.getString("regId", null);
	}

	/** Delivers a push as Google would: a RECEIVE broadcast to the app's receiver. */
	protected void push(String... extras) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// Extras come as key, value pairs: push("a", "1", "b", "2") puts a=1 and b=2; an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// The receiver passes the push on to a service, so delivery is complete only once that
		// service has run.
		waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
	}

	protected AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** The messages of every alert shown so far, oldest first. */
	protected List<String> dialogMessages() {
		List<String> messages = new ArrayList<String>();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof AlertDialog) {
				// String.valueOf turns a null message into "null".
				messages.add(String.valueOf(shadowOf((AlertDialog) shown).getMessage()));
			}
		}
		return messages;
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
