package com.calretro.busquery.train;

import java.util.Comparator;

import org.json.JSONObject;

// Sorts the timetable rows of direction 1 (backward) by departure time "DT" (HH:mm), earliest first
public class BackwardTimeComparator implements Comparator<JSONObject> {
	public BackwardTimeComparator() {
	}

	@Override
	public int compare(JSONObject left, JSONObject right) {
		return left.optString("DT").compareTo(right.optString("DT"));
	}
}
