package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics v3's EasyTracker (an analytics service, which can't be had
 * here): it only logs what it is given.
 */
public final class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker sInstance;

	/**
	 * The context is ignored here; the library reads its analytics.xml settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public void send(Map<String, String> params) {
		Log.d(TAG, "send " + params);
	}
}
