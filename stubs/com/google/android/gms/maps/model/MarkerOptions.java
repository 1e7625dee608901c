// Stand-in for the Google Maps SDK's MarkerOptions: what the app sets on a marker before GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng latlng) {
		position = latlng;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
