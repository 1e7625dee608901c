package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calretro.busquery.util.FileUtil;

public class BusDataLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> column(String file, int column) throws Exception {
		ArrayList<String> values = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(tmp.getRoot(), "busedinburgh/" + file).toPath())) values.add(line.split(",")[column]);
		return values;
	}

	@Test
	public void lothianAndNightRoutesKeptWithTheirStops() throws Exception {
		// the filter reads citydb/busedinburgh of the working folder: a copy of the sample while the test runs
		File citydb = new File("citydb"), folder = new File(citydb, "busedinburgh");
		boolean bCopied = !folder.exists();
		if (bCopied) {
			folder.mkdirs();
			for (File file : new File("stubs/citydb/busedinburgh").listFiles()) {
				Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		try {
			BusDataLoader.filterCityData(tmp.getRoot() + "/busedinburgh");
		} finally {
			if (bCopied) FileUtil.delete(folder.getPath(), true);
			citydb.delete(); // when empty
		}
		List<String> routeIds = Arrays.asList("edb11_0", "edb11_1", "edbN11_0", "edbN11_1");
		assertEquals(routeIds, column("route", 3));
		assertEquals(new HashSet(routeIds), new HashSet(column("stop", 2)));
		assertEquals(22, column("stop", 2).size());
		assertEquals(Arrays.asList("edb36253201", "edb36253402", "edb36232396", "edb36232584", "edb36234872", "edb36236497", "edb36237626"),
				column("stoplocation", 0)); // not the East Coast route's Musselburgh and North Berwick
		assertEquals(Files.readAllLines(new File("stubs/citydb/busedinburgh/idmap").toPath()),
				Files.readAllLines(new File(tmp.getRoot(), "busedinburgh/idmap").toPath()));
	}

	@Test
	public void departureClockOfASummerTimeIsTheLondonClock() {
		assertEquals("17:05", new BusDataLoader().formatTime("2024-07-01T17:05:00+01:00"));
	}
}
