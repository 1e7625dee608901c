package com.calretro.busquery.util;

import javax.crypto.Mac;

//-- HMAC-SHA1 request signing: init() prepares the JCA engine once at start-up
public class HMAC_SHA1 {

	private static final String ALGORITHM = "HmacSHA1";

	private static Mac mac = null;

	public static synchronized void init() {
		if (mac != null) {
			return;
		}
		try {
			mac = Mac.getInstance(ALGORITHM);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
