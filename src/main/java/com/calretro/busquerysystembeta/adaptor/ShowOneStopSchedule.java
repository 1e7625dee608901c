package com.calretro.busquerysystembeta.adaptor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

// Helpers of one stop's timetable
public class ShowOneStopSchedule {

	// day of the week of a date "yyyy-MM-dd": "0" Sunday .. "6" Saturday
	public static String getWeekday(String date) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			return "" + (calendar.get(Calendar.DAY_OF_WEEK) - 1);
		} catch (Exception e) {
			return "";
		}
	}
}
