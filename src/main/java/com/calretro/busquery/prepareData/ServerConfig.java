package com.calretro.busquery.prepareData;

/**
 * The app's host servers and the URL-scheme prefix of every download.
 * Host names are kept with the markers of the code ("xx*" = ".", "yy*" = "/").
 * With the system property busquery.standin set (e.g. "http://127.0.0.1:8765/"), the prefix is that base,
 * so a URL becomes base + original host + path.
 */
public class ServerConfig {
	public static String[] serverList = { "calretroxx*techyy*", "calretro2xx*techyy*", "calretro3xx*techyy*",
			"calretro4xx*techyy*", "calretro5xx*techyy*", "calretro6xx*techyy*", "calretro7xx*techyy*",
			"calretro8xx*techyy*", "calretro9xx*techyy*", "calretro10xx*techyy*" };
	static int serverIndex = 0;

	// 1: "https://", 0: "http://"; the stand-in base when busquery.standin is set
	public static String getPrefix(int secure) {
		String base = System.getProperty("busquery.standin");
		if (base != null && !base.isEmpty())
			return base.endsWith("/") ? base : base + "/";
		return (secure == 0) ? "http://" : "https://";
	}

	public static String getPrefix() {
		return getPrefix(1);
	}

	public static String getBaseUrl(int secure) {
		return getPrefix(secure);
	}

	public static String getUrlPrefix(int secure) {
		return getPrefix(secure);
	}

	public static String getServerUrl(int secure) {
		return getPrefix(secure);
	}

	public static String urlPrefix(int secure) {
		return getPrefix(secure);
	}

	private static String hostName(String server) {
		String host = server.replace("xx*", ".").replace("yy*", "/");
		return host.endsWith("/") ? host : host + "/";
	}

	// "https://host/" root of server i of the list
	public static String getServer(int i) {
		String[] list = serverList;
		int index = (i < 0) ? 0 : i % list.length;
		return getPrefix(GtfsLoader.useHttps ? 1 : 0) + hostName(list[index]);
	}

	public static String getCurrentServer() {
		return getServer(serverIndex);
	}

	public static String getDefaultServer() {
		return getCurrentServer();
	}

	public static int pickServerIndex() {
		return (int) (Math.random() * serverList.length);
	}

	public static void setServerList(String[] list) {
		serverList = list;
	}

	public static void setDomains(String[] domains) {
		serverList = domains;
		serverIndex = 0;
	}

	public static void selectServer(int i) {
		serverIndex = i;
	}

	public static void setServerIndex(int i) {
		selectServer(i);
	}

	// A retry (attempt > 0) of a host URL goes to the next server of the list; other URLs stay as they are
	public static String switchServer(String url, int attempt) {
		if (url == null || attempt <= 0) return url;
		String[] list = serverList;
		for (int i = 0; i < list.length; i++) {
			String host = "/" + hostName(list[i]);
			int at = url.indexOf(host);
			if (at >= 0) {
				String next = "/" + hostName(list[(i + 1) % list.length]);
				return url.substring(0, at) + next + url.substring(at + host.length());
			}
		}
		return url;
	}

	public static String getRetryUrl(String url, int attempt) {
		return switchServer(url, attempt);
	}
}
