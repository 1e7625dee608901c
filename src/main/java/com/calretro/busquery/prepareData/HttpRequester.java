package com.calretro.busquery.prepareData;

/**
 * HTTP request with retries for BusDataLoader, through GtfsLoader.postWithRetry:
 * (url, method "get"/"post", body or null, label, [gzip,] tries) gives the reply text, or null.
 */
class HttpRequester {

	static String request(String url, String method, String body, String label, int nTry) {
		return requestWithOption(url, method, body, label, false, nTry);
	}

	static String requestWithOption(String url, String method, String body, String label, boolean gzip, int nTry) {
		return GtfsLoader.postWithRetry(url, label, method.toUpperCase(), 8000, 16000, nTry, body, gzip, "application/json", null);
	}
}
