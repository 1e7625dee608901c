package com.calretro.busquery.prepareData;

// BusDataLoader.download in its own thread; the result goes to owner.downloadSucceeded
class ThreadDownloader extends Thread {
	final BusDataLoader owner;
	private String url;
	private String filePath;

	ThreadDownloader(BusDataLoader owner, String url, String filePath) {
		this.owner = owner;
		this.url = url;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		owner.downloadSucceeded = owner.download(url, filePath);
	}
}
