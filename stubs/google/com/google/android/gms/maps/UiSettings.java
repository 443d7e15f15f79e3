package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (Google Play services can't be had here): the stand-in
 * map draws no controls, so it only keeps the two settings.
 */
public final class UiSettings {
	boolean myLocationButtonEnabled = true;
	boolean zoomControlsEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
