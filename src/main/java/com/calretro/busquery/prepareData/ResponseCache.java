package com.calretro.busquery.prepareData;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Responses kept by key (a URL, or a stop id) for a few seconds, so that the same request is not sent again.
 * Off until setEnableAndCacheTime turns it on.
 */
public class ResponseCache {
	static boolean enabled = false;
	static long cacheTimeMs = 0;
	static HashMap cache = new HashMap();   // key -> Object[]{ Long storedAt, String response }

	public static synchronized String get(String key) {
		if (!enabled || key == null) return null;
		Object[] entry = (Object[]) cache.get(key);
		if (entry == null) return null;
		if (System.currentTimeMillis() - ((Long) entry[0]).longValue() > cacheTimeMs) {
			cache.remove(key);
			return null;
		}
		return (String) entry[1];
	}

	public static synchronized void put(String key, String response) {
		if (!enabled || key == null || response == null) return;
		long now = System.currentTimeMillis();
		if (cache.size() > 500) {
			// drop what has expired before the cache grows further
			for (Iterator it = cache.values().iterator(); it.hasNext();) {
				Object[] entry = (Object[]) it.next();
				if (now - ((Long) entry[0]).longValue() > cacheTimeMs) it.remove();
			}
		}
		cache.put(key, new Object[] { Long.valueOf(now), response });
	}

	// "enable,seconds", e.g. "1,30" keeps responses for 30 seconds; "0" turns the cache off
	public static synchronized void setEnableAndCacheTime(String setting) {
		try {
			String[] values = setting.trim().split("[,:]");
			enabled = values[0].equals("1");
			if (values.length > 1) cacheTimeMs = Integer.parseInt(values[1].trim()) * 1000L;
			if (!enabled) cache.clear();
		} catch (Exception ex) {
		}
	}
}
