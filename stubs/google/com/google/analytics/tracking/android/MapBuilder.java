package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3's MapBuilder (an analytics service, which can't be had here):
 * an event's fields as a map.
 */
public final class MapBuilder {
	private final Map<String, String> mFields = new HashMap<String, String>();

	/**
	 * Unlike the library's createEvent, this sets no &t hit type of event.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.mFields.put("&ec", category);
		builder.mFields.put("&ea", action);
		builder.mFields.put("&el", label);
		builder.mFields.put("&ev", value == null ? null : value.toString());
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mFields);
	}
}
