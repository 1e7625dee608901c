package com.calretro.busquery.dbinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadBusInfoDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File folder, String name, String... lines) throws Exception {
		Files.write(new File(folder, name).toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
	}

	private static ArrayList<String> stopIds(String routeId) {
		ArrayList<String> ids = new ArrayList<String>();
		for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeId)) ids.add(stopInfo.stopId);
		return ids;
	}

	@Test
	public void folderListLoadsInBackgroundWithDiffMergedAndMalformedFolderRejected() throws Exception {
		// diff: route line 2 (kee05050) and its stop lines 24-29 deleted, route kee07080 added
		File diff = tmp.newFolder("diff");
		write(diff, "route", "三坑,基隆車站,708##基隆市公車處,kee07080,708##Keelung City Bus,Sankeng,Keelung Station,708", "2-");
		write(diff, "stop", "0,1,kee07080,kee1001_0,kee1001", "0,2,kee07080,kee1011_0,kee1011", "24-25-26-27-28-29-");
		// a route line of 5 columns: the loader drops the whole folder
		File bad = tmp.newFolder("bad");
		write(bad, "route", "深美,基隆車站,709,kee07090,709");
		write(bad, "stop", "0,1,kee07090,kee1001_0,kee1001");
		write(bad, "stoplocation", "kee9001,121.7,站,25.1,Stop,站");

		ReadBusInfoDB.initialize(new ArrayList(Arrays.asList("stubs/citydb/buskeelungdb;" + diff.getPath(), bad.getPath())), "Zh_tw", null);
		for (int i = 0; i < 50 && !ReadBusInfoDB.isInitialized(); i++) Thread.sleep(100);
		assertTrue(ReadBusInfoDB.isInitialized());

		assertEquals("103", ReadBusInfoDB.getRouteName("kee03590"));
		assertEquals("708", ReadBusInfoDB.getRouteName("kee07080"));
		assertNull(ReadBusInfoDB.getRouteInfo("kee05050"));
		assertTrue(ReadStopInfo.getStopInfoByRouteId("kee05050").isEmpty());
		StopLocation station = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get("kee1001");
		assertEquals(25.13183, station.lat, 1e-9);
		assertEquals(121.73935, station.lon, 1e-9);
		assertEquals("基隆車站", station.name);
		assertEquals(Arrays.asList("kee1001_0", "kee1002_0", "kee1003_0", "kee1004_0", "kee1008_0", "kee1009_0", "kee1010_0",
				"kee1010_1", "kee1009_1", "kee1008_1", "kee1004_1", "kee1003_1", "kee1002_1", "kee1001_1"), stopIds("kee03590"));
		assertEquals(Arrays.asList("kee1001_0", "kee1011_0"), stopIds("kee07080"));

		assertNull(ReadBusInfoDB.getRouteInfo("kee07090"));
		assertTrue(ReadStopInfo.getStopInfoByRouteId("kee07090").isEmpty());
		assertNull(ReadBusInfoDB.stopLocationIdMap.get("kee9001"));
	}
}
