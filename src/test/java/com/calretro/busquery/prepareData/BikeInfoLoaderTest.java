package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

public class BikeInfoLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		System.setProperty("busquery.standin", StandInServer.start(port, "stubs"));
	}

	@AfterClass
	public static void stopStandIn() {
		StandInServer.stop();
		System.clearProperty("busquery.standin");
	}

	@Test
	public void taiwanTripRoutesExportedWithTheAppsCityCode() throws Exception {
		File out = new File(tmp.getRoot(), "taiwantrip.txt");
		new BikeInfoLoader().exportTaiwanTripRoutes(out.getPath());
		assertEquals("tch6670", new String(Files.readAllBytes(out.toPath()), "UTF-8")); // MOTC CityCode TXG
	}
}
