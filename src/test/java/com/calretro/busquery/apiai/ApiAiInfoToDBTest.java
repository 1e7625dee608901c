package com.calretro.busquery.apiai;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApiAiInfoToDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void idTablesEmptyFromTheGoneServiceAndAccessTokensWritten() throws Exception {
		File db = new File(tmp.getRoot(), "busdb");
		ApiAiInfoToDB.writeApiAiIdTables(db.getPath(), "dev", "client"); // ApiAiRequest.httpGetId gives "{}"
		assertEquals("", new String(Files.readAllBytes(new File(db, "entityid").toPath())));
		assertEquals("", new String(Files.readAllBytes(new File(db, "intentid").toPath())));
		assertEquals(new HashSet(Arrays.asList("developeraccesstoken,dev", "clientaccesstoken,client", "refreshtime,50")),
				new HashSet(Files.readAllLines(new File(db, "accesstoken").toPath())));
	}
}
