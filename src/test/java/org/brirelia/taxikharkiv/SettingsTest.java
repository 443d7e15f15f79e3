/*
 * Checks the quick-order menu and the settings screen. Menu entries open the group link, an about
 * dialog with the version name, the settings screen, and exit. The settings list the server's
 * cities and the app's languages. A change to either takes effect when the quick-order screen
 * starts again: it relaunches, and either stores the language code and switches strings or fetches
 * the new city's database.
 */
package org.brirelia.taxikharkiv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.brirelia.taxikharkiv.activities.PrefsActivity;
import org.brirelia.taxikharkiv.activities.QuickOrderActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {

	@Test
	public void menuOpensGroupAboutSettingsAndExits() throws Exception {
		QuickOrderActivity quick = startQuickOrder();
		shadowOf(quick).clickMenuItem(R.id.menu_fb);
		Intent group = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, group.getAction());
		assertEquals(Uri.parse("https://social.example/taxi-group"), group.getData());
		shadowOf(quick).clickMenuItem(R.id.menu_about);
		// The about title appends the version name 1.0.
		assertEquals(app.getString(R.string.menu_about) + "  (v. 1.0)", shadowOf(dialog()).getTitle().toString());
		shadowOf(quick).clickMenuItem(R.id.menu_settings);
		assertEquals(PrefsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(quick).clickMenuItem(R.id.menu_exit);
		assertTrue(quick.isFinishing());
	}

	@Test
	public void settingsListServerCitiesAndLanguagesAndApplyThemOnReturn() throws Exception {
		// The controller keeps the quick-order screen, so it can be stopped and started around the
		// settings changes.
		ActivityController<QuickOrderActivity> quick = Robolectric.buildActivity(QuickOrderActivity.class, startApp()).setup();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		ListPreference city = (ListPreference) prefs.findPreference("city");
		assertArrayEquals(new CharSequence[] {"Central", "Riverside"}, city.getEntries());
		ListPreference language = (ListPreference) prefs.findPreference(app.getString(R.string.pref_item_language_key));
		assertArrayEquals(new CharSequence[] {"English", "Русский", "Українська"}, language.getEntries());

		// Choosing Русский and restarting quick order relaunches it, stores "ru" and yields
		// Russian strings.
		language.setValue("Русский");
		quick.pause().stop().start();
		assertEquals(QuickOrderActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals("ru", app.getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE).getString("language", null));
		assertEquals("Заказать", quick.get().getString(R.string.order));

		// Neither city 20's database nor a journal left from city 2's older one is read as city 2's.
		assertTrue(app.getDatabasePath("remote_20_9.db").createNewFile());
		assertTrue(app.getDatabasePath("remote_2_2.db-journal").createNewFile());
		// Riverside is city 2. Its version 3 database must still be fetched despite the two files
		// created above.
		city.setValue("Riverside");
		quick.stop().start();
		assertEquals(QuickOrderActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(app.getDatabasePath("remote_2_3.db").exists());
		assertEquals("Riverside", PreferenceManager.getDefaultSharedPreferences(app).getString("city", null));
	}
}
