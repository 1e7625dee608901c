package com.calretro.busquery.prepareData;

import java.util.HashSet;

/**
 * Downloads the ids just added to the queue at once, without waiting for the next
 * round of the ScheduleThread.
 */
class RouteQueueThread extends Thread {
	final DownloadEstimateTime owner;
	final HashSet routeIdSet;
	final String filePrefix;

	RouteQueueThread(DownloadEstimateTime downloadEstimateTime, HashSet routeIds, String file) {
		this.owner = downloadEstimateTime;
		this.routeIdSet = new HashSet(routeIds);
		this.filePrefix = file;
	}

	@Override
	public void run() {
		DownloadEstimateTime.runParallelDownload(owner, routeIdSet, filePrefix, true);
	}
}
