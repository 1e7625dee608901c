package com.calretro.busquery.prepareData;

/**
 * Rows "ROUTE_ID,ROUTE_SEQ,STOP_SEQ,..." read from the Transport Department XML, column by column with numbers by value (so stops come in sequence order)
 */
class CsvRowComparator extends RouteIdComparator2 {
	final BusDataPreparer3 owner;

	CsvRowComparator(BusDataPreparer3 owner) {
		this.owner = owner;
	}
}
