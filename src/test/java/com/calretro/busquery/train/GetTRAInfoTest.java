package com.calretro.busquery.train;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class GetTRAInfoTest {

	@Test
	public void trainLinesAndTheirStationsRead() {
		GetTRAInfo.readTraLineInfo("stubs/citydb/bustrain");
		assertEquals(3, GetTRAInfo.traLineInfo.size());
		assertEquals("traPX,平溪線,Pingxi Line,三貂嶺-菁桐,Sandiaoling-Jingtong", GetTRAInfo.traLineInfo.get(1));
		assertEquals(new HashSet(Arrays.asList("7330", "7331", "7332", "7336")), GetTRAInfo.traLineStop.get("traPX"));
		assertEquals(3, GetTRAInfo.traLineStop.size());
	}
}
