package com.calretro.busquery.prepareData;

/**
 * DB files (route, stop, stoplocation) of a Taiwan metro/light rail line system from the
 * MOTC rail API: alr (Ankeng LRT), klr (Kaohsiung LRT), dlr (Danhai LRT), kmr (Kaohsiung MRT),
 * tcr (Taichung MRT), tam (Taoyuan Airport MRT). MetroDataBuilder does the work.
 */
public class TamsuiLrtDataBuilder {
	public boolean debug = false;

	public void build(String tempDir, String dir, String op) {
		MetroDataBuilder builder = new MetroDataBuilder();
		builder.debug = debug;
		builder.fetchLineData(tempDir, dir, op);
	}
}
