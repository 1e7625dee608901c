package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.ClassRule;
import org.junit.Test;

import standin.StandIn;

public class BusDataPreparerTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void alertsOfACtaRouteInForceNow() {
		String alerts = RouteEventRunner.getRouteEventByThread("cta100");
		assertTrue(alerts, alerts.contains("<big>#100 Jeffery Manor Express Reroute</big>"));
		assertFalse(alerts.contains("Stop Relocated")); // ended in 2024
		assertFalse(alerts.contains("#6 Jackson Park")); // another route's
	}
}
