package com.calretro.busquery.prepareData;

import java.util.HashSet;
import java.util.Iterator;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

/**
 * Downloads every queued id that is not paused, every nInterval seconds, until the
 * owner's exitFlag is set (DownloadEstimateTime.terminateScheduledDownloadThread).
 */
class ScheduleThread extends Thread {
	final DownloadEstimateTime owner;
	final String outputDir;
	final int intervalSec;

	ScheduleThread(DownloadEstimateTime downloadEstimateTime, String outputDir, int nInterval) {
		this.owner = downloadEstimateTime;
		this.outputDir = outputDir;
		this.intervalSec = (nInterval > 0) ? nInterval : 60;
		owner.exitFlag = false;
		owner.bDownloadThreadTerminated = false;
	}

	@Override
	public void run() {
		try {
			while (!owner.exitFlag) {
				for (int waited = 0; waited < intervalSec * 1000 && !owner.exitFlag; waited += 100) {
					Thread.sleep(100);
				}
				if (owner.exitFlag) break;
				HashSet routeIdSet = new HashSet();
				synchronized (owner.syncKey) {
					for (Iterator it = owner.downloadQueue.keySet().iterator(); it.hasNext();) {
						String routeId = (String) it.next();
						if (Boolean.TRUE.equals(owner.pauseQueue.get(routeId))) continue;
						routeIdSet.add(routeId);
					}
				}
				if (routeIdSet.isEmpty()) continue;
				DownloadEstimateTime.runParallelDownload(owner, routeIdSet, outputDir, true);
			}
		} catch (InterruptedException e) {
		} catch (Throwable e) {
			ReadBusInfoDB.log("ScheduleThread stopped: " + e);
		} finally {
			owner.bDownloadThreadTerminated = true;
		}
	}
}
