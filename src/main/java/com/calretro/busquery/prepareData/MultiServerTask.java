package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

// GtfsLoader.buildDownloadParameters on one server; its time in ms goes to GtfsLoader.threadTimes[slot]
public class MultiServerTask implements Callable<JSONObject> {
	private String server, cityCode, version, serial;
	private int type;
	private ArrayList cityIdList, cityList;
	private String sn, pname;
	private boolean withTs;
	private String fontType, rl, rt;
	private int slot;

	public MultiServerTask(String server, String cityCode, String version, String serial, int type, ArrayList cityIdList, ArrayList cityList,
			String sn, String pname, boolean withTs, String fontType, String rl, String rt, int slot) {
		this.server = server;
		this.cityCode = cityCode;
		this.version = version;
		this.serial = serial;
		this.type = type;
		this.cityIdList = cityIdList;
		this.cityList = cityList;
		this.sn = sn;
		this.pname = pname;
		this.withTs = withTs;
		this.fontType = fontType;
		this.rl = rl;
		this.rt = rt;
		this.slot = slot;
	}

	@Override
	public JSONObject call() {
		int[] times = GtfsLoader.threadTimes;
		long start = System.currentTimeMillis();
		JSONObject result = GtfsLoader.buildDownloadParameters(server, cityCode, version, serial, type, cityIdList, cityList,
				sn, pname, withTs, fontType, rl, rt);
		if (times != null && slot >= 0 && slot < times.length) times[slot] = (int) (System.currentTimeMillis() - start);
		return result;
	}
}
