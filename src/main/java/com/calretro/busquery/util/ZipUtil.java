package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//-- Download of a (zip) file and extraction with java.util.zip
public class ZipUtil {

	/**
	 * Saves the content at url into the file (parent folders created); follows redirects
	 * @return true when the file was written from an HTTP 200 reply
	 */
	public static boolean download(String urlStr, String filePath) {
		InputStream input = null;
		OutputStream output = null;
		try {
			URLConnection conn = null;
			for (int nRedirect = 0; nRedirect < 5; nRedirect++) {
				conn = new URL(urlStr).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(60000);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (!(conn instanceof HttpURLConnection)) break;
				HttpURLConnection http = (HttpURLConnection) conn;
				int code = http.getResponseCode();
				if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
						|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
					String location = http.getHeaderField("Location");
					http.disconnect();
					if (location == null) return false;
					urlStr = new URL(new URL(urlStr), location).toString();
					continue;
				}
				if (code != HttpURLConnection.HTTP_OK) {
					http.disconnect();
					return false;
				}
				break;
			}
			File file = new File(filePath);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			input = conn.getInputStream();
			output = new FileOutputStream(file);
			copy(input, output);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Extracts every entry of the zip file into the folder (created when missing)
	 * @return false when the zip is missing or cannot be read
	 */
	public static boolean unzip(String zipPath, String targetDir) {
		ZipInputStream zis = null;
		try {
			File zipFile = new File(zipPath);
			if (!zipFile.isFile()) {
				return false;
			}
			File dir = new File(targetDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String dirPath = dir.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				if (!out.getCanonicalPath().startsWith(dirPath)) {
					continue; // entry outside the target folder
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				File parent = out.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				OutputStream output = new FileOutputStream(out);
				try {
					copy(zis, output);
				} finally {
					output.close();
				}
				zis.closeEntry();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (zis != null) zis.close();
			} catch (Exception e) {
			}
		}
	}

	private static void copy(InputStream input, OutputStream output) throws Exception {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = input.read(buffer)) > 0) {
			output.write(buffer, 0, n);
		}
	}
}
