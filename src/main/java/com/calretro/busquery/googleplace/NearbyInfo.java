package com.calretro.busquery.googleplace;

//-- One point of interest on the map (place, bike station, camera...)
public class NearbyInfo {

	public double lat;
	public double lon;
	public String name;
	public String icon;
	public String placeId;  // e.g. "bike:<station id>", "speedcamera:<n>"
	public double rating;
	public String vicinity; // address or detail text

	public NearbyInfo(double lat, double lon, String name, String icon, String placeId, double rating,
			String vicinity) {
		this.lat = lat;
		this.lon = lon;
		this.name = name;
		this.icon = icon;
		this.placeId = placeId;
		this.rating = rating;
		this.vicinity = vicinity;
	}
}
