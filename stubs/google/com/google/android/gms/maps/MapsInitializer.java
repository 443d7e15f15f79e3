package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Maps' MapsInitializer (Google Play services can't be had here): the
 * stand-in map needs no set-up, so this reports success.
 */
public final class MapsInitializer {
	public static int initialize(Context context) {
		return 0;
	}
}
