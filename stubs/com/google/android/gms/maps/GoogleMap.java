// Stand-in for the Google Maps SDK's GoogleMap: keeps what the app puts on it (markers, circles, lines, camera,
// listeners, the shown info window); draws nothing. getMarkers/getCircles/getPolylines/getInfoWindowMarker/
// getInfoWindowView let a test read it (copies of the lists); clickMarker/clickMap do what a user's tap does. moveCamera
// moves the camera at once and tells the camera-move listener, as a drag of the map does.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom = 2;
	private OnCameraMoveListener onCameraMoveListener;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker infoWindowMarker;
	private View infoWindowView;

	public GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this::showInfoWindow);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		circles.clear();
		polylines.clear();
		infoWindowMarker = null;
		infoWindowView = null;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		if (update.zoom != null)
			cameraZoom = update.zoom;
		if (onCameraMoveListener != null)
			onCameraMoveListener.onCameraMove();
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(cameraTarget, cameraZoom);
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		onCameraMoveListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// Marker.showInfoWindow: the adapter's window, else its contents (null: the default window, which has no View here)
	private void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		infoWindowView = null;
		if (infoWindowAdapter != null) {
			infoWindowView = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindowView == null)
				infoWindowView = infoWindowAdapter.getInfoContents(marker);
		}
	}

	// A user's tap on a marker: the listener first; if it does not consume the tap, the info window shows and the camera centres on the marker.
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker))
			return;
		marker.showInfoWindow();
		moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
	}

	// A user's tap on the map away from any marker: the info window closes and the listener hears the point.
	public void clickMap(LatLng point) {
		infoWindowMarker = null;
		infoWindowView = null;
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(point);
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Circle> getCircles() {
		return new ArrayList<Circle>(circles);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	public View getInfoWindowView() {
		return infoWindowView;
	}
}
