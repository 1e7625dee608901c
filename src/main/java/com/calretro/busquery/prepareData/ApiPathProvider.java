package com.calretro.busquery.prepareData;

/**
 * Path of the CTA Bus Tracker API between "/bustime/api/v3" and the command
 * (the public v3 API has none), and the CSV line splitter of the data builders.
 */
public class ApiPathProvider {

	public static String getPath() {
		return "";
	}

	public static String[] splitCsvLine(String line) {
		return CsvLineParser.splitCsvLine(line);
	}
}
