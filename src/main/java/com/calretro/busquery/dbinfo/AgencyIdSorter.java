package com.calretro.busquery.dbinfo;

import java.util.Comparator;

/**
 * Order of the agency ids: numeric ids by value (before the others), the others alphabetically.
 */
public class AgencyIdSorter implements Comparator<String> {

	@Override
	public int compare(String lhs, String rhs) {
		boolean lhsNumber = lhs.matches("\\d{1,18}");
		boolean rhsNumber = rhs.matches("\\d{1,18}");
		
		if (lhsNumber && rhsNumber) {
			return Long.compare(Long.parseLong(lhs), Long.parseLong(rhs));
		}
		
		if (lhsNumber != rhsNumber) {
			return lhsNumber ? -1 : 1;
		}
		
		return lhs.compareTo(rhs);
	}
}
