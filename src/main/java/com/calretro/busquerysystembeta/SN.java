/*
 * Stores and reads a per-password serial file under Config.rootPath. generateSNFile writes a
 * random UUID joined with the password and a month-day stamp, and getSN returns that file's first
 * line or null. encodeSerial reduces a password to a hex XOR of its characters.
 */
package com.calretro.busquerysystembeta;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

public class SN {
	static public String snFile= Config.rootPath + "/bqe";
	
	/**
	 * Captured once when the class loads, so getToday reports that date for the life of the
	 * process.
	 */
	static final Calendar calendar = Calendar.getInstance();
	static public String getSN(String password)
	{
		try
		{
			 File file = new File(snFile+password);
			  if(!file.exists()) return null;
			  String[] cont= FileUtil.readLine(snFile+password);
			  if (cont != null && cont.length >= 1)
				  return cont[0];
		}
		catch(Exception e)
		{
			
		}
		return null;
	}
	
    static public String getToday(){
		return  String.format("%02d", (calendar.get(Calendar.MONTH) + 1))+String.format("%02d",calendar.get(Calendar.DATE));
	}
    
	static public String encodeSerial(String password){
		// Example: "ab" gives 0x61 ^ 0x62 = 0x03, returned as "03".
		int hash=0;
		for(int i=0; i< password.length(); i++)
			hash ^= password.charAt(i);
		return String.format("%02x", hash);
	}
	
	static public String generateSNFile(String password)
	{
		String mac=null;
		try
		{
			mac= UUID.randomUUID().toString();
			mac=mac+"-"+password+"-"+getToday();
			FileUtil.writeFile(snFile+password,mac);
		}
		catch(Exception e)
		{
			
		}
		return mac;
	}
	
}
