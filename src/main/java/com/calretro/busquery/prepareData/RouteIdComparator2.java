package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Route id order: runs of digits compare by number, other characters as text,
 * so "hkb2" < "hkb10" and "1A" < "2" < "10".
 */
class RouteIdComparator2 implements Comparator<String> {

	RouteIdComparator2() {
	}

	@Override
	public int compare(String a, String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			if (isDigit(a.charAt(i)) && isDigit(b.charAt(j))) {
				int si = i;
				int sj = j;
				while (i < a.length() && a.charAt(i) == '0') si = ++i;
				while (j < b.length() && b.charAt(j) == '0') sj = ++j;
				while (i < a.length() && isDigit(a.charAt(i))) i++;
				while (j < b.length() && isDigit(b.charAt(j))) j++;
				if (i - si != j - sj) {
					return (i - si) - (j - sj);
				}
				int c = a.substring(si, i).compareTo(b.substring(sj, j));
				if (c != 0) {
					return c;
				}
			} else {
				if (a.charAt(i) != b.charAt(j)) {
					return a.charAt(i) - b.charAt(j);
				}
				i++;
				j++;
			}
		}
		int c = (a.length() - i) - (b.length() - j);
		return c != 0 ? c : a.compareTo(b);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
