package com.calretro.busquery.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

//-- Text file I/O (UTF-8); the one reader/writer of the city database files
public class FileUtil {

	/**
	 * Lines of a text file without line terminators, null when the file is absent
	 */
	public static String[] readLine(String path) {
		try {
			File file = new File(path);
			if (!file.isFile()) {
				return null;
			}
			return readLine(new FileInputStream(file));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Lines of a UTF-8 stream without line terminators; the stream is closed; null on failure
	 */
	public static String[] readLine(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			ArrayList<String> lines = new ArrayList<String>();
			String line;
			while ((line = reader.readLine()) != null) {
				if (lines.isEmpty() && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				lines.add(line);
			}
			return lines.toArray(new String[lines.size()]);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (reader != null) reader.close();
				else inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Whole content of a file in the given encoding (without a leading BOM), null when the file is absent
	 */
	public static String read(String path, String encoding) {
		FileInputStream input = null;
		try {
			File file = new File(path);
			if (!file.isFile()) {
				return null;
			}
			input = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			while (n < data.length) {
				int r = input.read(data, n, data.length - n);
				if (r < 0) break;
				n += r;
			}
			String text = new String(data, 0, n, encoding == null ? "UTF-8" : encoding);
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (input != null) input.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes text (UTF-8) to a file, replacing it and creating the parent folders
	 */
	public static void writeFile(String path, String text) {
		Writer writer = null;
		try {
			File file = new File(path);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(text == null ? "" : text);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) writer.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes a file or a folder; a folder's content is deleted too when recursive
	 */
	public static boolean delete(String path, boolean recursive) {
		return delete(new File(path), recursive);
	}

	private static boolean delete(File file, boolean recursive) {
		if (!file.exists()) {
			return false;
		}
		if (recursive && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					delete(files[i], true);
				}
			}
		}
		return file.delete();
	}
}
