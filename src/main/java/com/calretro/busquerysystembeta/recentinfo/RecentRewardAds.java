package com.calretro.busquerysystembeta.recentinfo;

// Reward-ads ("No AD") switch: file rewardads.txt; null (never written) or "1" = the button is offered
public class RecentRewardAds {

	public static String readEnable() {
		String value = RecentFilterNearStopHint.readFile("rewardads.txt");
		return value == null ? null : value.trim();
	}

	public static void writeEnable(String value) {
		RecentFilterNearStopHint.writeFile("rewardads.txt", value);
	}
}
