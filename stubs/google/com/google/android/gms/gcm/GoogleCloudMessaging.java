package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (a push service, which can't be had
 * here): register issues a registration id the way the GCMRegistrar stand-in does.
 */
public final class GoogleCloudMessaging {
	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// Each call makes a new object; the library hands back one shared instance.
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		return GCMRegistrar.issueRegistrationId(mContext);
	}
}
