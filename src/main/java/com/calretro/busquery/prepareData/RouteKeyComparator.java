package com.calretro.busquery.prepareData;

import java.util.Comparator;

// Route names or keys in natural order: by their leading number ("2" before "10"), then as text
class RouteKeyComparator implements Comparator {
	final Object owner;

	RouteKeyComparator(Object owner) {
		this.owner = owner;
	}

	private static long leadingNumber(String s) {
		int i = 0;
		while (i < s.length() && i < 18 && Character.isDigit(s.charAt(i))) i++;
		return (i == 0) ? Long.MAX_VALUE : Long.parseLong(s.substring(0, i));
	}

	@Override
	public int compare(Object left, Object right) {
		String s1 = (String) left, s2 = (String) right;
		int byNumber = Long.compare(leadingNumber(s1), leadingNumber(s2));
		return (byNumber != 0) ? byNumber : s1.compareTo(s2);
	}
}
