package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;

import standin.StandIn;

public class GtfsLoaderTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cityDatabaseDownloadedFromTheHostAndLoaded() throws Exception {
		DownloadEstimateTime.resetDownloadParameter();
		ArrayList cities = new ArrayList(Arrays.asList("kee"));
		JSONObject settings = GtfsLoader.getServerInfo("kee", "1.623", "", 0, cities, cities, "", "com.calretro.busquerysystembeta",
				false, "0", "", "");
		JSONObject db = settings.getJSONArray("citydb").getJSONObject(0);
		assertEquals("kee", db.getString("citycode"));
		File citydb = tmp.newFolder("citydb");
		assertTrue(GtfsLoader.downloadAndUnzip(db.getString("zip"), citydb.getPath()));
		assertFalse(new File(citydb, db.getString("zip") + ".zip").exists());
		ReadBusInfoDB.initialize(new ArrayList(Arrays.asList(citydb.getPath() + "/" + db.getString("zip"))), "Zh_tw", null);
		for (int i = 0; i < 50 && !ReadBusInfoDB.isInitialized(); i++) Thread.sleep(100);
		assertTrue(ReadBusInfoDB.isInitialized());
		assertEquals(3, ReadBusInfoDB.allRouteIdList.size());
		assertEquals(14, ReadStopInfo.getStopInfoByRouteId("kee03590").size());
		assertEquals(11, ReadBusInfoDB.stopLocationList.size());
	}

	@Test
	public void formPostedToTheHost() {
		JSONObject reply = new JSONObject(GtfsLoader.postFormData("xxyy", "I Love You"));
		assertEquals("xxyy", reply.getString("id"));
		assertEquals("I Love You", reply.getString("data"));
	}
}
