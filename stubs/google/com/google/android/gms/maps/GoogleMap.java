package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' GoogleMap (a renderer, which can't be had here): it draws nothing,
 * keeps its camera, moves it in animateCamera and tells the camera listener; the user's location
 * is the location manager's last fix while my-location is on.
 */
public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Context mContext;
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean mMyLocationEnabled;
	private OnCameraChangeListener mListener;

	GoogleMap(Context context) {
		mContext = context;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	/**
	 * The camera jumps at once and the listener runs before this returns; the library animates
	 * over time and reports the final position afterwards.
	 */
	public void animateCamera(CameraUpdate update) {
		mCamera = update.position;
		if (mListener != null) {
			mListener.onCameraChange(mCamera);
		}
	}

	public Location getMyLocation() {
		if (!mMyLocationEnabled) {
			return null;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null) {
				return location;
			}
		}
		return null;
	}
}
