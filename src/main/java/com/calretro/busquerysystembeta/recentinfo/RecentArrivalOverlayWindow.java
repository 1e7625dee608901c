package com.calretro.busquerysystembeta.recentinfo;

// Arrival alarm shown in a popup window as well as by the ringtone: file arrivaloverlay.txt,
// "1" = popup and ringtone, "0" = ringtone only (default)
public class RecentArrivalOverlayWindow {

	public static boolean readRecentLanguage() {
		String value = RecentFilterNearStopHint.readFile("arrivaloverlay.txt");
		return value != null && value.trim().equals("1");
	}

	public static void writeRecentLanguage(String value) {
		RecentFilterNearStopHint.writeFile("arrivaloverlay.txt", value);
	}
}
