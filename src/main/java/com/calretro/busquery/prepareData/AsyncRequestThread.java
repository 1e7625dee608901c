package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to file (3 tries) and sets owner.fallbackEnabled to whether it worked
 */
public class AsyncRequestThread extends Thread {
	private String url;
	private String file;
	final BusDataPreparer2 owner;

	public AsyncRequestThread(BusDataPreparer2 owner, String url, String file) {
		this.owner = owner;
		this.url = url;
		this.file = file;
	}

	@Override
	public void run() {
		owner.fallbackEnabled = download(3);
	}

	private boolean download(int nTry) {
		for (; nTry > 0; nTry--) {
			try {
				new File(file).delete();
				if (owner.debugLog) {
					System.out.println("[BUS] Downloading ...." + url);
				}
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(20000);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0");
				int rc = conn.getResponseCode();
				if (rc == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int n;
					while ((n = is.read(buf)) > 0) {
						fos.write(buf, 0, n);
					}
					fos.close();
					is.close();
					conn.disconnect();
					return true;
				}
				if (owner.debugLog) {
					System.out.println("No file to download. Server replied HTTP code: " + rc);
				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
