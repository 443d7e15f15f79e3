/*
 * Routes GCM broadcasts to GCMService; the returned fully qualified class name must match that
 * class's package.
 */
package org.brirelia.taxikharkiv.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(final Context context) {
        return "org.brirelia.taxikharkiv.gcm.GCMService";
    }
}
