// Stand-in for the Google Maps SDK's Circle: a circle kept by the stand-in GoogleMap; draws nothing.
package com.google.android.gms.maps.model;

public final class Circle {
	private final LatLng center;
	private final double radius;
	private final int strokeColor;
	private final int fillColor;
	private final float strokeWidth;

	// made by GoogleMap.addCircle
	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
		strokeWidth = options.strokeWidth;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillColor() {
		return fillColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
