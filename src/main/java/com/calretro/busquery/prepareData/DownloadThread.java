package com.calretro.busquery.prepareData;

public class DownloadThread extends Thread {
	private String url;
	private String fname;
	final BusDataPreparer owner;

	public DownloadThread(BusDataPreparer owner, String url, String fname) {
		this.owner = owner;
		this.url = url;
		this.fname = fname;
	}

	@Override
	public void run() {
		owner.downloadSucceeded = owner.downloadFile(url, fname);
	}
}
