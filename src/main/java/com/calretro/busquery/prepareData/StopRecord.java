package com.calretro.busquery.prepareData;

/**
 * Stop location record of BusDataPreparer2 (map locationId -> StopRecord): name,
 * English name (stopName), position and bearing ("" when none).
 */
class StopRecord {
	final BusDataPreparer2 owner;
	public String name;
	public String stopName;
	public String latitude;
	public String longitude;
	public String bearing;

	public StopRecord(BusDataPreparer2 owner, String id, String name, String english, String latitude, String longitude, String bearing) {
		this.owner = owner;
		this.name = name;
		this.stopName = english;
		this.latitude = latitude;
		this.longitude = longitude;
		this.bearing = bearing == null ? "" : bearing;
	}
}
