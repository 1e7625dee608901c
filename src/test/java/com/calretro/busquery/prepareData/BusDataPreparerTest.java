package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class BusDataPreparerTest {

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
	public void alertsOfACtaRouteInForceNow() {
		String alerts = RouteEventRunner.getRouteEventByThread("cta100");
		assertTrue(alerts, alerts.contains("<big>#100 Jeffery Manor Express Reroute</big>"));
		assertFalse(alerts.contains("Stop Relocated")); // ended in 2024
		assertFalse(alerts.contains("#6 Jackson Park")); // another route's
	}
}
