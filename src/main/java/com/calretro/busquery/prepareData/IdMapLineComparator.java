package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Lines "key,value" of an idmap file in text order
 */
class IdMapLineComparator implements Comparator<String> {
	final BusDataPreparer3 owner;

	IdMapLineComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}

	@Override
	public int compare(String left, String right) {
		return left.compareTo(right);
	}
}
