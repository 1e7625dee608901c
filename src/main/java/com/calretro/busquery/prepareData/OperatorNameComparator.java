package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Operator list blocks, each starting with its county name, in text order
 */
class OperatorNameComparator implements Comparator<String> {
	final BusDataPreparer2 owner;

	OperatorNameComparator(BusDataPreparer2 owner) {
		this.owner = owner;
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
