// Stand-in for the Google Maps SDK's Marker: a marker kept by the stand-in GoogleMap; draws nothing.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private final Consumer<Marker> infoWindowShower;

	// made by GoogleMap.addMarker, which passes how it shows this marker's info window
	public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
		this.infoWindowShower = infoWindowShower;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		infoWindowShower.accept(this);
	}
}
