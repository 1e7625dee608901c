package com.calretro.busquery.apiai;

//-- Names as API.AI entity values: only letters, digits and single spaces
public class DBBusInfoToApiAi {

	/**
	 * Removes punctuation and symbols (brackets, dashes, slashes, full-width marks...) from a name;
	 * the name is kept as it is when nothing would remain
	 */
	public static String removeSpecialChar(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean space = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				if (space && sb.length() > 0) sb.append(' ');
				space = false;
				sb.append(c);
			} else if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				space = true;
			}
		}
		return sb.length() == 0 ? name : sb.toString();
	}
}
