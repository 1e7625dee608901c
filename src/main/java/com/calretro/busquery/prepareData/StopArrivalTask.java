package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.util.concurrent.Callable;

// Downloads the Edinburgh arrivals of one stop ("routeId&stop&stopId&vehicle") and gives its seconds to arrival, -1 when none
class StopArrivalTask implements Callable<Integer> {
	final BusDataLoader owner;
	private String query;
	private String stopId;

	StopArrivalTask(BusDataLoader owner, String query, String stopId) {
		this.owner = owner;
		this.query = query;
		this.stopId = stopId;
	}

	@Override
	public Integer call() {
		boolean succeed = owner.estimateBusArrival(query, null, null);
		if (!succeed && DownloadEstimateTime.bRetryEdinburghAnotherSource)
			succeed = owner.estimateStopArrivalByLaptId(query, null, null);
		StopInfo stop = EstimateTimeInfo.findStopInfoByStopId(ReadStopInfo.getStopInfoByRouteId(query.split("&")[0]), stopId);
		if (!succeed || stop == null || !EstimateTimeInfo.fillStopInfo(stop)) return Integer.valueOf(-1);
		return Integer.valueOf(stop.estimateTime);
	}
}
