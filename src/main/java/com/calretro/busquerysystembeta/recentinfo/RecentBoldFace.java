package com.calretro.busquerysystembeta.recentinfo;

// Bold-font preference: file boldface.txt, "1" = bold (default: not bold)
public class RecentBoldFace {

	public static boolean getBoldFace() {
		String value = RecentFilterNearStopHint.readFile("boldface.txt");
		return value != null && value.trim().equals("1");
	}

	public static void setBoldFace(boolean bBold) {
		RecentFilterNearStopHint.writeFile("boldface.txt", bBold ? "1" : "0");
	}
}
