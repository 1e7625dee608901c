package com.calretro.busquery.diaoguemanager;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

//-- Orders stops by route name, small to large (a leading number counts as a number: 7 < 12 < 307)
public class StopInfoRouteNameComparator implements Comparator<StopInfo> {

	// made by a DialogueManager for its stop list; the order depends on the stops only
	public StopInfoRouteNameComparator(DialogueManager manager) {
	}

	public int compare(StopInfo s1, StopInfo s2) {
		String n1 = s1.routeName();
		String n2 = s2.routeName();
		if (n1 == null) n1 = "";
		if (n2 == null) n2 = "";
		int d1 = leadingDigits(n1);
		int d2 = leadingDigits(n2);
		if (d1 > 0 && d2 > 0) {
			String num1 = n1.substring(0, d1).replaceFirst("^0+(?=.)", "");
			String num2 = n2.substring(0, d2).replaceFirst("^0+(?=.)", "");
			if (num1.length() != num2.length()) {
				return num1.length() - num2.length();
			}
			int c = num1.compareTo(num2);
			if (c != 0) {
				return c;
			}
		}
		return n1.compareTo(n2);
	}

	private static int leadingDigits(String s) {
		int i = 0;
		while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
		return i;
	}
}
