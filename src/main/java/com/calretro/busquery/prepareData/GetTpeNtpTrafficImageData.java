package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Road CCTV cameras (traffic images) of Taipei and New Taipei from the MOTC road-traffic API. The list of a city
 * is saved as <DownloadEstimateTime.tmpDownloadFolder>/<city code>trafficimage.json; a DownloadThread3 runs the download.
 */
public class GetTpeNtpTrafficImageData {
	public boolean bHttpDownloadOk = false;

	/**
	 * @param key a route id or city code of Taipei ("tpe") or New Taipei ("ntp")
	 * @param query OData options to add, e.g. "$filter=RoadName eq '...'" (null or empty: none)
	 * @return true when the camera list was downloaded and saved
	 */
	public boolean downloadBusInfoInside(String key, String query) {
		try {
			String city = key.startsWith("tpe") ? "Taipei" : (key.startsWith("ntp") ? "NewTaipei" : null);
			if (city == null) return false;
			String url = ApiConfig.getMotcRoot() + "/Road/Traffic/CCTV/City/" + city + "?$format=JSON"
					+ ((query != null && !query.isEmpty()) ? "&" + query : "");
			String text = new RemoteFetcher().fetchRemoteText(url, "", 2);
			if (text == null || !new JSONObject(text).has("CCTVs")) return false;
			new File(DownloadEstimateTime.tmpDownloadFolder).mkdirs();
			FileUtil.writeFile(DownloadEstimateTime.tmpDownloadFolder + "/" + key.substring(0, 3) + "trafficimage.json", text);
			return true;
		} catch (Exception ex) {
		}
		return false;
	}
}
