package com.calretro.busquery.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

//-- Appends log lines to one text file
public class LogHelper {

	private String logFile;

	public LogHelper(String logFile) {
		this.logFile = logFile;
		try {
			File parent = new File(logFile).getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Appends one line to the log file
	 * @param bPrint also print it on the console
	 * @param bWithTime prefix the line with the time
	 */
	public synchronized void writeLog(boolean bPrint, boolean bWithTime, String text) {
		String line = text;
		if (bWithTime) {
			line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text;
		}
		if (bPrint) {
			System.out.println(line);
		}
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
			writer.write(line + "\n");
		} catch (Exception e) {
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (Exception e) {
			}
		}
	}
}
