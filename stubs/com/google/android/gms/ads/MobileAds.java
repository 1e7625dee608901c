// Stand-in for the Google Mobile Ads SDK's MobileAds: nothing to start; keeps the request configuration the app sets.
// isInitialized() lets a test see whether the app started the ads SDK.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
	private static boolean initialized = false;

	public static void initialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static RequestConfiguration getRequestConfiguration() {
		return requestConfiguration;
	}

	public static void setRequestConfiguration(RequestConfiguration configuration) {
		requestConfiguration = configuration;
	}
}
