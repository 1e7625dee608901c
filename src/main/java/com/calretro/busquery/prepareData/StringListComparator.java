package com.calretro.busquery.prepareData;

import java.util.Comparator;

// "route@HH:mm@direction" entries by their time, then as text
class StringListComparator implements Comparator {

	@Override
	public int compare(Object left, Object right) {
		String s1 = (String) left, s2 = (String) right;
		int byTime = s1.split("@")[1].compareTo(s2.split("@")[1]);
		return (byTime != 0) ? byTime : s1.compareTo(s2);
	}
}
