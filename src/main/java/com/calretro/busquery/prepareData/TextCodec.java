package com.calretro.busquery.prepareData;

/**
 * Decodes the obfuscated strings "EN" + text: the text is every second character after the "EN".
 * A decoded URL takes its scheme from ServerConfig, like every other outside URL.
 */
public class TextCodec {

	public static String decode(String encoded) {
		if (encoded == null || !encoded.startsWith("EN")) return encoded;
		StringBuilder sb = new StringBuilder();
		for (int i = 2; i < encoded.length(); i += 2) {
			sb.append(encoded.charAt(i));
		}
		String text = sb.toString();
		if (text.startsWith("https://")) return ServerConfig.getPrefix(1) + text.substring(8);
		if (text.startsWith("http://")) return ServerConfig.getPrefix(0) + text.substring(7);
		return text;
	}
}
