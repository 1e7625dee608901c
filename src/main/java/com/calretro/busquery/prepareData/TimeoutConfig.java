package com.calretro.busquery.prepareData;

/**
 * Read timeout of the arrival-time requests (HttpRequestClient, RemoteFetcher).
 * setConfig("1:10000"): "enabled:timeoutMs".
 */
public class TimeoutConfig {

	public static final int DEFAULT_TIMEOUT_MS = 8000;
	public static boolean enabled = false;
	public static boolean retryEnabled = true;   // retry a request that timed out
	public static int timeoutMs = DEFAULT_TIMEOUT_MS;

	public static void reset() {
		enabled = false;
		timeoutMs = DEFAULT_TIMEOUT_MS;
	}

	public static void setConfig(String config) {
		try {
			String[] values = config.split(":");
			enabled = values[0].trim().equals("1");
			if (values.length > 1) timeoutMs = Integer.parseInt(values[1].trim());
		} catch (Exception exc) {
		}
	}

	// read timeout to use: timeoutMs when enabled, else the given default
	static int readTimeout(int defaultMs) {
		return (enabled && timeoutMs > 0) ? timeoutMs : defaultMs;
	}
}
