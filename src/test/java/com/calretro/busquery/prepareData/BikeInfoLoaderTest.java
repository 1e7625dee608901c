package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;

public class BikeInfoLoaderTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void taiwanTripRoutesExportedWithTheAppsCityCode() throws Exception {
		File out = new File(tmp.getRoot(), "taiwantrip.txt");
		new BikeInfoLoader().exportTaiwanTripRoutes(out.getPath());
		assertEquals("tch6670", new String(Files.readAllBytes(out.toPath()), "UTF-8")); // MOTC CityCode TXG
	}
}
