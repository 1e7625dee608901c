package com.calretro.busquery.prepareData;

import java.util.concurrent.Callable;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

/**
 * Downloads the arrival times of one queued id (a route id, a queue id, or ids of one
 * city joined by "@") with DownloadEstimateTime.downloadArrivalTimeKernel.
 */
class RouteDownloadTask implements Callable<Boolean> {
	final DownloadEstimateTime owner;
	final String routeId;
	final String filePath;
	final boolean bDateComparison;

	RouteDownloadTask(DownloadEstimateTime downloadEstimateTime, String routeId, String filePath, boolean bDateComparison) {
		this.owner = downloadEstimateTime;
		this.routeId = routeId;
		this.filePath = filePath;
		this.bDateComparison = bDateComparison;
	}

	@Override
	public Boolean call() {
		try {
			return owner.downloadArrivalTimeKernel(routeId, filePath, bDateComparison);
		} catch (Throwable e) {
			ReadBusInfoDB.log("RouteDownloadTask failed: " + routeId + " " + e);
		}
		return false;
	}
}
