package com.calretro.busquerysystembeta.recentinfo;

// Testing mode (the host answers from its test database): file testmode.txt, "1" = on
public class RecentMode {

	public static boolean isTestingMode() {
		String value = RecentFilterNearStopHint.readFile("testmode.txt");
		return value != null && value.trim().equals("1");
	}
}
