package com.calretro.busquery.train;

import java.util.Comparator;

// Sorts names (e.g. country names) in string order
public class StringOrderComparator implements Comparator<String> {
	public StringOrderComparator() {
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
