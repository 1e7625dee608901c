package com.calretro.busquery.util;

//-- Rail (TRA / THSR) part of the MOTC transport API (TDX)
public class TransportApi {

	// TDX version of the TRA endpoints: "v3" uses TrainLiveBoard, "v2" LiveTrainDelay
	public static String apiVersion = "v2";

	/**
	 * API root for a train type ("TRA", "THSR", "AIR..."), no trailing "/"; only TRA follows apiVersion
	 */
	public static String getBaseUrl(String type) {
		if ("TRA".equalsIgnoreCase(type) && apiVersion != null && !apiVersion.isEmpty()) {
			return ApiConfig.getTdxRoot(apiVersion);
		}
		return ApiConfig.getTdxRoot("v2");
	}

	/**
	 * URLs starting with this need the API authorisation (fetched through RemoteFetcher)
	 */
	public static String getAuthUrlPrefix() {
		return ApiConfig.standin(ApiConfig.TDX_HOST);
	}

	/**
	 * Counts one call of a rail API feature (in ApiConfig's request counters)
	 */
	public static void countApiCall(String tag) {
		ApiConfig.count("rail" + tag);
	}
}
