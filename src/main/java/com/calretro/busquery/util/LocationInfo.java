package com.calretro.busquery.util;

//-- A latitude/longitude pair (degrees)
public class LocationInfo {

	public double latitude;
	public double longitude;

	public LocationInfo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
