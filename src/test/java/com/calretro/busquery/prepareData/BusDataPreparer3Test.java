package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertTrue;


import org.junit.ClassRule;
import org.junit.Test;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import standin.StandIn;

public class BusDataPreparer3Test {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void hongKongTimetableOfARoute() {
		ReadBusInfoDB.initialize("stubs/citydb/bushongkongbus", "Zh_tw");
		String html = BusDataPreparer3.buildTimetableHtml("Zh_tw", "hkb8584", false);
		assertTrue(html.contains("由 竹園邨 開出") && html.contains("由 尖沙咀碼頭 開出"));
		assertTrue(html.contains("去程距離:6.80公里") && html.contains("單趟行程約需: <font color=blue>35</font> 分鐘"));
		assertTrue(html.contains("每星期一二三四五</th></tr><tr><th style=width:15%;>發車時間</th><th style=width:30%;>間隔</th></tr>\n<tr><td>06:00-23:40</td><td>10分鐘</td></tr>"));
		assertTrue(html.contains("每星期六日") && html.contains("<tr><td>06:40-23:40</td><td>15分鐘</td></tr>"));
		assertTrue(html.endsWith("##1:hkb8584"));
	}
}
