// Stand-in for the Google Maps SDK's BitmapDescriptor: the image of a marker icon (kept, never drawn).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	// stand-in accessor, so that a test can look at a marker's icon
	public Bitmap getBitmap() {
		return bitmap;
	}
}
