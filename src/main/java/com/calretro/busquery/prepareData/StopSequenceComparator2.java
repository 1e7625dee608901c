package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

// Stops by sequence number
class StopSequenceComparator2 implements Comparator<StopInfo> {
	final TripTimeCalculator owner;

	StopSequenceComparator2(TripTimeCalculator owner) {
		this.owner = owner;
	}

	@Override
	public int compare(StopInfo left, StopInfo right) {
		return left.sequenceNo - right.sequenceNo;
	}
}
