// Stand-in for the Google Maps SDK's MapsInitializer: nothing to load; answers at once with the renderer asked for.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public enum Renderer {
		LATEST,
		LEGACY
	}

	public static void initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
		if (callback != null)
			callback.onMapsSdkInitialized(preferredRenderer != null ? preferredRenderer : Renderer.LATEST);
	}
}
