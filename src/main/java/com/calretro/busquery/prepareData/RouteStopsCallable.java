package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Vehicles of a route and the stop each is heading to: stopId -> HashSet of vehicle ids
 */
class RouteStopsCallable implements Callable<HashMap> {
	final BusDataPreparer owner;
	String rid;
	String completedVid;
	ArrayList blist;
	HashMap stopDirCache;

	public RouteStopsCallable(BusDataPreparer owner, String rid, String completedVid, ArrayList blist, HashMap stopDirCache) {
		this.owner = owner;
		this.rid = rid;
		this.completedVid = completedVid;
		this.blist = blist;
		this.stopDirCache = stopDirCache;
	}

	@Override
	public HashMap call() {
		return owner.fetchVehiclePredictions(rid, completedVid, blist, stopDirCache);
	}
}
