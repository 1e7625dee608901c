package com.calretro.busquery.prepareData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chicago (CTA) bus positions from the CTA bus tracker, through BusDataPreparer.
 */
public class ChicagoBusLocator {

	/**
	 * Adds the buses of a route (or of routes "cta1,cta2") to busLocations; each bus gets the stop it
	 * comes to next and its direction from the tracker's predictions.
	 * @param vehicleId only this bus's predictions are read (null: all buses)
	 * @param stopTimes null, or filled with vehicle id -> (stop -> seconds to it)
	 */
	public void fillBusLocation(String routeId, String vehicleId, ArrayList busLocations, HashMap stopTimes) {
		if (routeId == null || busLocations == null) return;
		BusDataPreparer preparer = new BusDataPreparer();
		preparer.fetchVehiclePredictions(routeId, vehicleId, busLocations, stopTimes);
	}
}
