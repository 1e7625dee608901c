package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;

//-- FTP upload of built data files to the app servers
public class FtpClient {

	// Local list of the app servers: JSON array of {domain, ftpserver, user, password}
	private static final String SERVER_LIST_FILE = "ftpservers.json";

	/**
	 * The app servers to upload to, read from SERVER_LIST_FILE; empty when it is absent
	 */
	public static JSONArray getServers() {
		try {
			String content = FileUtil.read(SERVER_LIST_FILE, "UTF-8");
			if (content != null && !content.trim().isEmpty()) {
				return new JSONArray(content.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	public static JSONArray getServerList() {
		return getServers();
	}

	/**
	 * Uploads localFile (binary) into remoteDir of the FTP server.
	 * connStr = "server[:port],user,password"
	 * @return "1" when done, otherwise the error message
	 */
	public static String uploadFile(String connStr, String localFile, String remoteDir) {
		InputStream input = null;
		OutputStream output = null;
		try {
			String[] conn = connStr.split(",", 3);
			if (conn.length < 3) {
				return "Bad connection string";
			}
			File file = new File(localFile);
			if (!file.isFile()) {
				return "No file " + localFile;
			}
			String dir = remoteDir == null ? "" : remoteDir.trim();
			while (dir.startsWith("/")) dir = dir.substring(1);
			while (dir.endsWith("/")) dir = dir.substring(0, dir.length() - 1);
			String path = (dir.isEmpty() ? "" : dir + "/") + file.getName();
			URL url = new URL("ftp://" + encode(conn[1].trim()) + ":"
					+ encode(conn[2]) + "@" + conn[0].trim() + "/" + path + ";type=i");
			URLConnection urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(30000);
			urlConnection.setReadTimeout(60000);
			urlConnection.setDoOutput(true);
			output = urlConnection.getOutputStream();
			input = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0) {
				output.write(buffer, 0, n);
			}
			output.close();
			output = null;
			return "1";
		} catch (Exception e) {
			return e.toString();
		} finally {
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (Exception e) {
			}
		}
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	public static String upload(String connStr, String localFile, String remoteDir) {
		return uploadFile(connStr, localFile, remoteDir);
	}
}
