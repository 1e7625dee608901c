package com.calretro.busquery.prepareData;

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
		owner.fallbackEnabled = owner.downloadFile(url, file);
	}
}
