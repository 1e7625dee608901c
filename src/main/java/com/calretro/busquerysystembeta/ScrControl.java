/*
 * Keeps an activity's screen on for a limited extra time. setupScreenTimer cancels any earlier
 * timer, computes the extra delay, sets FLAG_KEEP_SCREEN_ON and schedules turnOffScreen. When the
 * delay ends, turnOffScreen clears the flag so the system timeout applies again.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

import java.util.Timer;
import java.util.TimerTask;

public class ScrControl {
	Activity mActivity;
	 Timer timerScreen=null;
	 int iScreenTimeOut = 0;
	public ScrControl(Activity mActivity)
	{
		this.mActivity = mActivity;
		timerScreen=null;
	}
	public void clearScreenTimer() {
		try
		{
			if (timerScreen != null) timerScreen.cancel();
			timerScreen=null;
		}
		catch(Exception e)
		{
		
		}
	}
	
	public void setupScreenTimer() {
		try
        {
			clearScreenTimer();
			iScreenTimeOut = getScreenTimeOut() ;
			if ( iScreenTimeOut > 0)
        	{
				timerScreen = new Timer();
				timerScreen.schedule(new turnOffScreen(), iScreenTimeOut);
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	// Time to keep the screen on beyond the system screen-off timeout; 0 if none
	private int getScreenTimeOut() {
		int ScreenOff=0;
		// Defaults to three minutes (180000 ms) unless a value is stored under recent mode 85. For
		// example, a 30000 ms system timeout leaves 150000 ms, while a system timeout of at least
		// screenTime returns 0 and no timer starts.
		int screenTime =1000*60*3;
		try
		{
			 try {
				 ScreenOff = android.provider.Settings.System.getInt(mActivity.getContentResolver(),
				         Settings.System.SCREEN_OFF_TIMEOUT);
				}
				catch (Settings.SettingNotFoundException e) {
				}
					String sm= RecentFilterNearStopHint.readRecentMode(85);
					if (sm != null)
					{
						// A stored value that does not parse jumps to the catch and skips the
						// subtraction, so the full default of 180000 ms is returned.
						screenTime = Integer.parseInt(sm);
					}
			if (ScreenOff >= screenTime) return 0;
			screenTime -= ScreenOff;
		}
		catch(Exception e)
		{
			
		}
		return screenTime;
	}
	
	public class turnOffScreen extends TimerTask{
		@Override
		public void run() {
			// Timer runs its tasks on its own thread, so the window flag change is posted to the
			// UI thread.
			mActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            }
	        });
		}
	}
	
	
}
