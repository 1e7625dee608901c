package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

// Sorts the timetable rows of direction 0 (forward) by departure time "DT" (HH:mm), earliest first
public class ForwardTimeComparator implements Comparator<JSONObject> {
	public ForwardTimeComparator() {
	}

	@Override
	public int compare(JSONObject left, JSONObject right) {
		return left.optString("DT").compareTo(right.optString("DT"));
	}
}
