package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

// BusDataLoader.fetchBusData (live vehicles of a route) in a worker thread
class VehicleFetchTask implements Callable<ArrayList> {
	private String routeId;
	private HashMap vehicleDistForLineStop;

	VehicleFetchTask(String routeId, HashMap vehicleDistForLineStop) {
		this.routeId = routeId;
		this.vehicleDistForLineStop = vehicleDistForLineStop;
	}

	@Override
	public ArrayList call() {
		return BusDataLoader.fetchBusData(routeId, vehicleDistForLineStop);
	}
}
