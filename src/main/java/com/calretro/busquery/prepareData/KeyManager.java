package com.calretro.busquery.prepareData;

/**
 * URL scheme prefix for the outside servers, and the MOTC API keys that
 * RemoteFetcher sends with its requests.
 * getUrlScheme(1) is "https://", getUrlScheme(0) "http://"; when the system
 * property busquery.standin is set (e.g. "http://127.0.0.1:8765/") it is that
 * base instead, so that "scheme + host/path" becomes "base + host/path".
 */
public class KeyManager {

	private static String[] apiKeys = new String[0];
	private static String[] customKeys = null;
	private static int keyMode = 0;
	private static int keyIndex = 0;

	public static String getUrlScheme(int nSecure) {
		String standin = System.getProperty("busquery.standin");
		if (standin != null && !standin.trim().isEmpty()) {
			standin = standin.trim();
			return standin.endsWith("/") ? standin : standin + "/";
		}
		return (nSecure == 0) ? "http://" : "https://";
	}

	public static synchronized void setApiKeys(String[] keys) {
		apiKeys = (keys == null) ? new String[0] : keys;
		keyIndex = 0;
	}

	// keys that replace the default ones; null goes back to the default keys
	public static synchronized void setCustomKeys(String[] keys) {
		customKeys = keys;
		keyIndex = 0;
	}

	// 0: always the first key, 1: a different key for each request (round robin)
	public static synchronized void setKeyMode(int nMode) {
		keyMode = nMode;
	}

	// key for the next MOTC request, null when none is set
	static synchronized String nextKey() {
		String[] keys = (customKeys != null && customKeys.length > 0) ? customKeys : apiKeys;
		if (keys.length == 0) return null;
		if (keyMode == 0) return keys[0];
		String key = keys[keyIndex % keys.length];
		keyIndex = (keyIndex + 1) % keys.length;
		return key;
	}
}
