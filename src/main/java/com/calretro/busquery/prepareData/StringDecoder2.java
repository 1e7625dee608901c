package com.calretro.busquery.prepareData;

/**
 * URL-scheme prefix of the outside URLs: 1 gives "https://", 0 "http://" (the stand-in base under busquery.standin).
 */
public class StringDecoder2 {

	public static String decode(int secure) {
		return ServerConfig.getPrefix(secure);
	}

	public static String urlPrefix(int secure) {
		return ServerConfig.getPrefix(secure);
	}
}
