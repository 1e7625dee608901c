package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Sorts route ids ("tpe10132", "kee03590"): by city prefix, then by the rest with
 * runs of digits compared as numbers.
 */
class RouteIdComparator implements Comparator<String> {
	final BusDataPreparer2 owner;

	RouteIdComparator() {
		owner = null;
	}

	RouteIdComparator(BusDataPreparer2 busDataPreparer2) {
		owner = busDataPreparer2;
	}

	@Override
	public int compare(String s1, String s2) {
		return naturalCompare(s1, s2);
	}

	// compares two strings, runs of digits by their numeric value
	static int naturalCompare(String s1, String s2) {
		if (s1 == null || s2 == null) return (s1 == null) ? ((s2 == null) ? 0 : -1) : 1;
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = i, e2 = j;
				while (e1 < s1.length() && Character.isDigit(s1.charAt(e1))) e1++;
				while (e2 < s2.length() && Character.isDigit(s2.charAt(e2))) e2++;
				String n1 = s1.substring(i, e1).replaceFirst("^0+(?=.)", "");
				String n2 = s2.substring(j, e2).replaceFirst("^0+(?=.)", "");
				if (n1.length() != n2.length()) return n1.length() - n2.length();
				int r = n1.compareTo(n2);
				if (r != 0) return r;
				i = e1;
				j = e2;
			} else {
				if (c1 != c2) return c1 - c2;
				i++;
				j++;
			}
		}
		int r = (s1.length() - i) - (s2.length() - j);
		return (r != 0) ? r : s1.compareTo(s2);
	}
}
