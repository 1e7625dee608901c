package com.calretro.busquery.prepareData;

/**
 * Stop location record of BusDataPreparer2 (map locationId -> StopRecord): name,
 * position and bearing ("" when none). buildReverseStopMap reads the values under
 * other names: routeId = name, goBack = latitude, sequenceNo = longitude,
 * stopName = english name, zone = bearing (as given when the record is made).
 */
class StopRecord {
	final BusDataPreparer2 owner;
	public String name;
	public String latitude;
	public String longitude;
	public String bearing;

	public String routeId;
	public String goBack;
	public String sequenceNo;
	public String stopName;
	public String zone;

	public StopRecord(BusDataPreparer2 owner, String id, String name, String english, String latitude, String longitude, String bearing) {
		this.owner = owner;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.bearing = bearing == null ? "" : bearing;
		this.routeId = name;
		this.goBack = latitude;
		this.sequenceNo = longitude;
		this.stopName = english;
		this.zone = this.bearing;
	}
}
