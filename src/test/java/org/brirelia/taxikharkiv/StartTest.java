/*
 * Covers start-up. The splash screen prepares the city database by copying the bundled one,
 * downloading a newer version, and ignoring other cities' files, and a failed download must end
 * cleanly. DatabaseManager.checkForUpdates reports failures through DatabaseManagerInterface. Also
 * covered are the no-connection dialog, first run in another language, and crash reports. Database
 * files are named remote_city_version.db, so city 1 at version 10 is remote_1_10.db. Editing
 * api.cities before the splash starts changes what the server offers.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;

import org.acra.ACRA;
import org.brirelia.taxikharkiv.activities.PrefsActivity;
import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.brirelia.taxikharkiv.activities.SplashActivity;
import org.brirelia.taxikharkiv.db.Cities;
import org.brirelia.taxikharkiv.db.DatabaseManager;
import org.brirelia.taxikharkiv.db.DatabaseManagerInterface;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

public class StartTest extends AppTest {

	private File database(String name) {
		return app.getDatabasePath(name);
	}

	@Test
	public void firstStartCopiesBundledDatabaseLoadsCitiesAndOpensQuickOrder() throws Exception {
		QuickOrderActivity quick = startQuickOrder();
		// A first start yields city 1 at version 10, two cities with Central current, and sets the
		// "enter" flag.
		assertTrue(database("remote_1_10.db").exists());
		assertEquals(2, Cities.getCitiesList().size());
		assertEquals("Central", Cities.getCurrentCity(quick).getCityName());
		assertTrue(app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).getBoolean("enter", false));
	}

	@Test
	public void newerCityDatabaseIsDownloaded() throws Exception {
		// Raising the server's version to 11 makes start-up download remote_1_11.db and remove
		// remote_1_10.db.
		api.cities.get(1).dbVersion = 11;
		open(QuickOrderActivity.class, startApp());
		assertTrue(database("remote_1_11.db").exists());
		assertFalse(database("remote_1_10.db").exists());
	}

	@Test
	public void anotherCitysDatabaseIsNotReadAsThisCitys() throws Exception {
		// "enter" is already set, so this is not a first start. The stray remote_12_20.db must
		// still not be used for city 1.
		app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).edit().putBoolean("enter", true).commit();
		// The database directory may not exist before anything has been created in it.
		database("remote_12_20.db").getParentFile().mkdirs();
		assertTrue(database("remote_12_20.db").createNewFile());
		open(QuickOrderActivity.class, startApp());
		assertTrue(database("remote_1_10.db").exists());
	}

	@Test
	public void failedDownloadLeavesSplashWithoutProgressDialogOrPartOfTheDatabase() throws Exception {
		api.cities.get(1).dbVersion = 11;
		File bundled = api.cities.get(1).database;
		// A missing file makes the download fail. The wait ends once a dialog is shown and the
		// progress dialog (id 1) is gone, and no further activity may start.
		api.cities.get(1).database = new File("missing.db");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && shadowOf(splash).getDialogById(1) == null);
		assertNull(shadowOf(app).getNextStartedActivity());

		// A connection that drops halfway leaves no part-written file to pass for version 11.
		api.cities.get(1).database = bundled;
		api.cities.get(1).dropsMidway = true;
		// Cleared so the wait below sees the second splash's dialog, not the first one's.
		ShadowDialog.reset();
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && shadowOf(again).getDialogById(1) == null);
		assertFalse(database("remote_1_11.db").exists());
	}

	@Test
	public void updateCheckReportsFailureOfflineAndWithoutTheCity() throws Exception {
		// An array, so the anonymous callback can increment it. Each scenario must add exactly one
		// failure.
		final int[] failures = {0};
		DatabaseManagerInterface splash = new DatabaseManagerInterface() {
			public void onError() {
				failures[0]++;
			}
			public void onReady() {
			}
			public void chooseCity() {
			}
		};
		DatabaseManager manager = app.getDatabaseManager();
		setOnline(false);
		manager.checkForUpdates(splash, null, false);
		waitUntil(() -> failures[0] == 1);
		setOnline(true);
		manager.checkForUpdates(splash, null, false);
		// Offline again by the time the database download starts.
		setOnline(false);
		waitUntil(() -> failures[0] == 2);
		setOnline(true);
		// A saved city that the server no longer lists, then a server that lists no city.
		manager.checkForUpdates(splash, "Atlantis", false);
		waitUntil(() -> failures[0] == 3);
		// Both the local and the server city lists are emptied, so no city can be chosen.
		Cities.getCitiesList().clear();
		api.cities.clear();
		manager.checkForUpdates(splash, null, false);
		waitUntil(() -> failures[0] == 4);
	}

	@Test
	public void noConnectionShowsDialogWhoseOkClosesTheApp() throws Exception {
		setOnline(false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> dialog() != null);
		assertEquals(app.getString(R.string.no_internet_msg), dialogMessage());
		// OK finishes the splash, closing the app.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstRunInAnotherLanguageOpensSettingsThenGoesOnFromThem() throws Exception {
		// German is not one of the app's languages, so the first run opens settings. After English
		// and Riverside are chosen there, resuming the splash goes on to quick order with city 2's
		// database.
		Locale.setDefault(Locale.GERMAN);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(PrefsActivity.class.getName(), nextActivity().getComponent().getClassName());
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		((ListPreference) prefs.findPreference(app.getString(R.string.pref_item_language_key))).setValue("English");
		((ListPreference) prefs.findPreference("city")).setValue("Riverside");
		splash.pause().stop().start().resume();
		assertEquals(QuickOrderActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(database("remote_2_3.db").exists());
	}

	@Test
	public void crashReportReachesServerWithToast() throws Exception {
		// Sends crash reports to the server's crash endpoint. The report body must contain the
		// exception message, and the crash toast must appear.
		ACRA.getConfig().setFormUri(api.url() + "/api/v1/crash/");
		ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
		waitUntil(() -> !api.crashReports.isEmpty());
		assertTrue(api.crashReports.get(0).contains("boom"));
		waitUntil(() -> app.getString(R.string.crash_toast_text).equals(toast()));
	}
}
