package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

/**
 * One row of a vehicle trip list (drive log / full trip prediction).
 * color: 0 outbound stop, 1 return stop, 2 message, 3 time from the source,
 * 4 extrapolated time, 5 current stop / "Go Back" note, 6 direction header.
 */
public class CarInfo {
	public String seq = "";
	public String direction = "0";
	public String stopName = "";
	public String arrivalName = "";
	public int color = 0;
	public StopInfo stopInfo = null;
	public String travelTimeMin = "-";
	public boolean bHasAlarm = false;

	public CarInfo(String seq, String direction, String stopName, String arrivalName, int color, StopInfo stopInfo) {
		this.seq = seq;
		this.direction = direction;
		this.stopName = stopName;
		this.arrivalName = arrivalName;
		this.color = color;
		this.stopInfo = stopInfo;
	}
}
