package com.calretro.busquery.prepareData;

import com.calretro.busquery.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the Hong Kong Transport Department data that BusDataPreparer3 builds from:
 * the route/stop XML files of "Routes and fares of public transport" (COMPANY_CODE.xml,
 * ROUTE_x.xml, RSTOP_x.xml, STOP_x.xml for BUS, GMB, TRAM, FERRY) and stops.txt
 * (stop_id,stop_name,stop_lat,stop_lon,...) of the public transport GTFS feed.
 */
public class RouteFareExporter {
	// GTFS feed whose stops.txt gives the stop positions
	public String stopData = ServerConfig.urlPrefix(1) + "static.data.gov.hk/td/pt-headway-tc/gtfs.zip";

	private static String xmlRoot() {
		return ServerConfig.urlPrefix(1) + "static.data.gov.hk/td/routes-fares-xml/";
	}

	/**
	 * All files into dir
	 */
	public void export(String dir) {
		downloadData(dir);
		downloadExtraData(dir);
	}

	/**
	 * Company codes and franchised bus routes/stops into dir
	 */
	public void downloadData(String dir) {
		downloadXml(dir, new String[] { "COMPANY_CODE", "ROUTE_BUS", "RSTOP_BUS", "STOP_BUS" });
	}

	/**
	 * Minibus, tram and ferry routes/stops, and stops.txt, into dir
	 */
	public void downloadExtraData(String dir) {
		downloadXml(dir, new String[] { "ROUTE_GMB", "RSTOP_GMB", "STOP_GMB", "ROUTE_TRAM", "RSTOP_TRAM",
				"STOP_TRAM", "ROUTE_FERRY", "RSTOP_FERRY", "STOP_FERRY" });
		writeStopFiles(dir, stopData);
	}

	/**
	 * Downloads the GTFS zip feedUrl and writes its stops.txt as dir/stops.txt
	 */
	public void writeStopFiles(String dir, String feedUrl) {
		new File(dir).mkdirs();
		String zipFile = dir + "/gtfs.zip";
		if (!ZipUtil.download(feedUrl, zipFile)) {
			System.err.println("Not downloaded: " + feedUrl);
			return;
		}
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (new File(entry.getName()).getName().equals("stops.txt")) {
					FileOutputStream fos = new FileOutputStream(dir + "/stops.txt");
					byte[] buf = new byte[8192];
					int n;
					while ((n = zis.read(buf)) > 0) {
						fos.write(buf, 0, n);
					}
					fos.close();
					break;
				}
			}
			zis.close();
		} catch (Exception e) {
			System.err.println("No stops.txt from " + feedUrl + ": " + e);
		}
		new File(zipFile).delete();
	}

	private void downloadXml(String dir, String[] names) {
		new File(dir).mkdirs();
		for (String name : names) {
			if (!ZipUtil.download(xmlRoot() + name + ".xml", dir + "/" + name + ".xml")) {
				System.err.println("Not downloaded: " + xmlRoot() + name + ".xml");
			}
		}
	}
}
