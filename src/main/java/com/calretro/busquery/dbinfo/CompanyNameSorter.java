package com.calretro.busquery.dbinfo;

import java.util.Comparator;

/**
 * Order of the company names: alphabetical, ignoring case.
 * The position in the sorted list picks the company's route colour.
 */
public class CompanyNameSorter implements Comparator<String> {

	@Override
	public int compare(String lhs, String rhs) {
		int result = lhs.compareToIgnoreCase(rhs);
		
		if (result == 0) {
			result = lhs.compareTo(rhs);
		}
		
		return result;
	}
}
