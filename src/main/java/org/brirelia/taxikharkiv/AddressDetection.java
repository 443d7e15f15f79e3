/*
 * Picks, from a list of buildings, the one closest to a point given as latitude and longitude at
 * construction. Each building is a map with "lat", "lng" and "id" values. The distance is the
 * straight-line distance in raw degrees, worked out from the absolute deltas.
 */
package org.brirelia.taxikharkiv;

import java.util.ArrayList;
import java.util.Map;

public class AddressDetection {
	
	
	private float mLat = 0.0f;
	private float mLng = 0.0f;
	
	public AddressDetection(float lat, float lng){
		mLat = lat;
		mLng = lng;
	}
	
	/**
	 * Returns 0 when the list is empty or no building is closer than 1.0. For example, from (50.0,
	 * 36.2) a building at (50.3, 36.6) gives deltas 0.3 and 0.4 and a distance of 0.5, so its id
	 * is kept.
	 */
	public int getNearestBuildingId(ArrayList<Map<String, Float>> buildings) {

		int nearestId = 0;
		// Starting at 1.0 rather than the largest float means buildings a degree or more away can
		// never be picked.
		float nearestDistance = 1.0f;
		
		for (Map<String, Float> building : buildings) {
			
			float deltaLat = calcDeltaLat(building.get("lat"));
			float deltaLng = calcDeltaLng(building.get("lng"));
			
			float distance = getDistance(deltaLat, deltaLng);
			
			if(nearestDistance>distance){
				nearestId = building.get("id").intValue();
				nearestDistance = distance;
			}
		}
		

		return nearestId;
	}
	
	private float calcDeltaLat(float lat) {
		
		float result = mLat - lat;
		
		// Flips the sign for zero and negative results, so the delta is never negative.
		if(!(result>0))
			result *=-1;
			
		return result;
	}

	private float calcDeltaLng(float lng) {
		
		float result = mLng - lng;
		
		if(!(result>0))
			result *=-1;
		
		return result;
	}

	private float getDistance(float deltaLat, float deltaLng) {
		
		return (float) Math.sqrt(deltaLat*deltaLat + deltaLng*deltaLng);
	}

}
