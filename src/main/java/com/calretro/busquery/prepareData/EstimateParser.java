package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import org.json.JSONArray;

/**
 * Background poller of the GTFS-RT trip updates of the GTFS cities being shown, so that
 * ArrivalCalculator finds them fresh. testMode: one round, printed, then the thread ends.
 */
public class EstimateParser {
	public static boolean testMode = false;
	private volatile Thread worker = null;

	/**
	 * @param cities city codes joined by ";" (the first one decides, as DownloadEstimateTime does)
	 * @param intervalSec seconds between two downloads
	 */
	public void startParsing(final String cities, final int intervalSec) {
		stopUpdater();
		worker = new Thread(new Runnable() {
			public void run() {
				poll(cities.split(";"), Math.max(intervalSec, 5));
			}
		});
		worker.setDaemon(true);
		worker.start();
	}

	private void poll(String[] cities, int intervalSec) {
		Thread self = Thread.currentThread();
		while (worker == self) {
			for (int i = 0; i < cities.length && worker == self; i++) {
				if (!ArrivalCalculator.enableRealtime || !ArrivalCalculator.isGtfsCity(cities[i])) continue;
				String city = cities[i].substring(0, 3);
				JSONArray trips = ArrivalCalculator.realtimeTrips(city, intervalSec / 2);
				String msg = "[GTFS-RT] " + city + ": " + ((trips == null) ? "no feed" : trips.length() + " trips");
				ReadBusInfoDB.log(msg);
				if (testMode) System.out.println(msg);
			}
			if (testMode) break;
			try {
				Thread.sleep(intervalSec * 1000L);
			} catch (InterruptedException ex) {
				break;
			}
		}
	}

	/** Forgets the feed urls so that the next round asks the host again. */
	public void resetUrl() {
		ArrivalCalculator.resetFeedUrls();
	}

	public void stopUpdater() {
		Thread old = worker;
		worker = null;
		if (old != null) old.interrupt();
	}
}
