/*
 * Holds one location tag of a bus stop: its id, name variants, bearing and coordinates, plus
 * degree and distance fields that start at -1 and 0. Both constructors run init, and the shorter
 * one passes an empty bearing.
 */
package com.calretro.busquery.dbinfo;

//-- (站位置):一站可對應到多個位置標籤
public class StopLocation {
	
	public String locationId = ""; //-- 位置標籤代號
	public String name = ""; //-- 站的名字
	public String nameEng = "";//-- 站的英文名
	public String nameSrc = "";
	public String bearing = ""; //-- 方向
	public double lat = 0;
	public double lon = 0;
	/**
	 * Both constructors reset this to -1 through init, so a fresh object always starts at -1.
	 */
	public int degree = -1;
	public double distance = 0.0f;
	
	public StopLocation(String locationId, String name, String nameEng, String nameSrc, double lat, double lon,
			        String bearing) {
		init(locationId, name, nameEng, nameSrc, lat, lon, bearing);
	}
	
	/**
	 * Same as the full constructor, with bearing set to the empty string.
	 */
	public StopLocation(String locationId, String name, String nameEng, String nameSrc, double lat, double lon) {
		init(locationId, name, nameEng, nameSrc, lat, lon, "");
	}
	
	private void init(String locationId, String name, String nameEng, String nameSrc, double lat, double lon,
			                    String bearing){
		this.locationId = locationId;
		this.name = name;
		this.nameEng = nameEng;
		this.nameSrc = nameSrc;
		this.lat = lat;
		this.lon = lon;
		this.bearing = bearing;
		this.degree = -1;
	}
}
