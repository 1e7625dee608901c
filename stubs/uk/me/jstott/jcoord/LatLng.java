/*
 * Stand-in for LatLng of the jcoord library (uk.me.jstott.jcoord), which no package
 * registry serves. It holds only what the code calls: a WGS84 latitude/longitude pair
 * in degrees, built with new LatLng(lat, lng) and read with getLat() and getLng().
 */
package uk.me.jstott.jcoord;

public class LatLng {
	private double latitude;
	private double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLat() {
		return latitude;
	}

	public double getLng() {
		return longitude;
	}
}
