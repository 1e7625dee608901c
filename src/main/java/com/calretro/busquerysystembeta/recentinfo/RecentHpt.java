package com.calretro.busquerysystembeta.recentinfo;

import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystembeta.Config;

// Home path of the data layer's temporary downloads: the folder "tmp" under the app's files folder
// (the data layer's default is a relative "tmp", which is not writable for an app)
public class RecentHpt {

	public static void setHpt() {
		try {
			if (Config.rootPath != null) {
				DownloadEstimateTime.setTmpDownloadFolder(Config.rootPath + "/tmp");
			}
		} catch (Exception e) {
		}
	}
}
