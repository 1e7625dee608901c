package com.calretro.busquery.dbinfo;

import java.util.ArrayList;

/**
 * Reads the data folders after the first one (ReadBusInfoDB.initialize reads the first at once),
 * then marks the database as initialized.
 */
public class DbInitThread extends Thread {

	private ArrayList dataFolderList;
	private String langTag;
	private ArrayList disabledAgencyIdList;
	
	public DbInitThread(ArrayList dataFolderList,
			            String langTag,
			            ArrayList disabledAgencyIdList) {
		this.dataFolderList = dataFolderList;
		this.langTag = langTag;
		this.disabledAgencyIdList = disabledAgencyIdList;
	}
	
	@Override
	public void run() {
		try {
			for (int i = 1; i < dataFolderList.size(); i++) {
				String folder = (String)dataFolderList.get(i);
				
				if (!ReadBusInfoDB.loadDatabase(folder, langTag, disabledAgencyIdList)) {
					ReadBusInfoDB.log("ReadBusInfoDB initial fail " + folder);
					continue;
				}
				
				ReadBusInfoDB.log("ReadBusInfoDB initial finish " + folder);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ReadBusInfoDB.bInitialized = true;
			ReadBusInfoDB.mIsReadingDB = false;
			ReadBusInfoDB.log("ReadBusInfoDB initialized");
		}
	}
}
