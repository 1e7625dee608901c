// Stand-in for the Google Maps SDK's SupportMapFragment: an androidx Fragment (usable as <fragment android:name=...>)
// with a plain View and one stand-in GoogleMap, handed to getMapAsync's callback on the main looper (as the SDK does).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
	}
}
