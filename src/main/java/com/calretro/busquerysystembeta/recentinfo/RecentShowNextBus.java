package com.calretro.busquerysystembeta.recentinfo;

// Next-bus display preference: file shownextbus.txt, "0" = hide (default: show)
public class RecentShowNextBus {

	public static boolean bShowNextBus() {
		String value = RecentFilterNearStopHint.readFile("shownextbus.txt");
		return value == null || !value.trim().equals("0");
	}

	public static void setShowNextBus(boolean bShow) {
		RecentFilterNearStopHint.writeFile("shownextbus.txt", bShow ? "1" : "0");
	}
}
