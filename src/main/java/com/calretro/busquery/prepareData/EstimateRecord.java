package com.calretro.busquery.prepareData;

/**
 * One arrival estimate as parsed (debug list of DownloadEstimateTime.parseEstimateTimes).
 */
public class EstimateRecord {

	public String key;
	public int estimate;
	public String updateTime;
	public String plateNum;
	public String nextBusTime;
	public int sequenceNo;

	public EstimateRecord(String key, int estimate, String updateTime, String plateNum, String nextBusTime, int sequenceNo) {
		this.key = key;
		this.estimate = estimate;
		this.updateTime = updateTime;
		this.plateNum = plateNum;
		this.nextBusTime = nextBusTime;
		this.sequenceNo = sequenceNo;
	}
}
