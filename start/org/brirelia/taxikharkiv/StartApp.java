/*
 * Which screen gets pictured follows from the loop below. Each activity returned by open replaces
 * screen, and any service run or activity opened restarts the three-second quiet window. The loop
 * ends once that window passes with nothing started, so the picture shows whatever screen was
 * opened last.
 */
package org.brirelia.taxikharkiv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.acra.ACRA;
import org.brirelia.taxikharkiv.activities.SplashActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would: the taxi API and GCM send stand-ins on 127.0.0.1, then
 * SplashActivity under Robolectric with the app's server settings pointed at them (AppTest sets
 * them). The host's
 * part is all it does: it idles the main looper, runs started services and opens started screens.
 * It says which screen it reached and saves a PNG of it in target/start/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		ACRA.getConfig().setFormUri(api.url() + "/api/v1/crash/");
		System.out.println("Taxi API stand-in at " + api.url());

		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long quiet = System.currentTimeMillis();
		// Example: a service started at 1.0 s and an activity opened at 2.5 s push the end to
		// about 5.5 s. There is no upper bound, so a screen that keeps starting things keeps the
		// loop running.
		while (System.currentTimeMillis() - quiet < 3000) {
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(app).peekNextStartedService() != null) {
				runStartedServices();
				quiet = System.currentTimeMillis();
			}
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				// The intent names its target only as a class-name string, so the class is loaded
				// by name. An intent with an action but no component is taken off the queue and
				// never opened.
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				screen = open(type, intent);
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}

		View decor = screen.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this needs the decor view to be laid
		// out already.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File png = new File("target/start/" + screen.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Reached " + screen.getClass().getSimpleName() + "; picture saved to " + png);
	}
}
