package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Short-key codes of the host's pre-fetched data (downloadServerData.pl with &shortkey=1):
 * the settings give a JSON object {"fullKey":"shortKey", ...}; the pairs become
 * BusDataSettings.shortKeys (full, short, full, short, ...), which GtfsLoader.downloadServerData
 * uses to turn the short keys of a reply back into the full ones.
 */
public class ScodeBuilder {

	// returns the applied codes as "fullKey:shortKey,..." (sorted), "" when none were given
	public static String setSCode(JSONObject codes) {
		if (codes == null) return "";
		try {
			ArrayList fullKeys = new ArrayList();
			for (Iterator it = codes.keys(); it.hasNext();) {
				String fullKey = (String) it.next();
				String shortKey = codes.optString(fullKey, "");
				if (fullKey.isEmpty() || shortKey.isEmpty()) continue;
				fullKeys.add(fullKey);
			}
			if (fullKeys.isEmpty()) return "";
			Collections.sort(fullKeys);
			String[] pairs = new String[fullKeys.size() * 2];
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < fullKeys.size(); i++) {
				String fullKey = (String) fullKeys.get(i);
				String shortKey = codes.optString(fullKey, "");
				pairs[i * 2] = fullKey;
				pairs[i * 2 + 1] = shortKey;
				if (sb.length() > 0) sb.append(",");
				sb.append(fullKey).append(":").append(shortKey);
			}
			BusDataSettings.shortKeys = pairs;
			BusDataSettings.useShortKeys = true;
			return sb.toString();
		} catch (Exception ex) {
		}
		return "";
	}
}
