package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystembeta.recentinfo.FavoriteStop;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import java.util.TimerTask;

public class MainActivity extends Activity
implements
OnMapsSdkInitializedCallback
{
	static Activity activity;
	static Context context;
	ProgressDialog barProgressDialog;
	private String mLanguage = "Zh_tw";
	private boolean enableShowFavoriteStopOnMainScreen = true;
	private MainFavoriteStop mainFavoriteStop = null;
	LinearLayout llFavoriteStop = null;
	boolean bShowFavoriteStopOnRouteIcon = false;

	private class GetGPSTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute() {
			try
			{
				barProgressDialog =  ProgressDialog.show(MainActivity.this, null, null, true);
				barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
				barProgressDialog.setContentView(R.layout.progress_bar);
			}
			catch(Exception e)
			{
		    	
			}
        }		

		@Override
		protected Boolean doInBackground(String... arg0) 
		{ 
			// Wait up to about 5 seconds for the GPS to become ready
			int ii = 0;		
			do {
				try 
				{
					if(isGPSInitialized())
					{
						break;
					}
					else
					{
						try
						{
							Thread.sleep(50);
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				} 
				catch(Exception e)
				{
					break;
				}
			} while((++ii) < 100);
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				if(barProgressDialog != null && barProgressDialog.isShowing())
				{
					barProgressDialog.dismiss();
				}
			}
			catch(Exception e)
			{
		    	
			}	
			
			reGetGPSNowPostTask();			
		}
	}
	
	private class WaitForHostMonsterInitialTask extends AsyncTask<String, Void, Boolean>
	{		
		public WaitForHostMonsterInitialTask(String inTrainType)
		{
			mTrailType = inTrainType;
		}
		
		@Override
		protected void onPreExecute() {
			try
			{
				barProgressDialog =  ProgressDialog.show(MainActivity.this, null, null, true);
				barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
				barProgressDialog.setContentView(R.layout.progress_bar);
			}
			catch(Exception e)
			{
		    	
			}
        }

		@Override
		protected Boolean doInBackground(String... arg0) 
		{ 
			// Wait up to about 2 seconds for the event source types to be initialized
			int ii = 0;
			while(!ShowEventAndMotcSourceType.bInitialized)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				if(++ii >= 20)
				{
					break;
				}
			}
			
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				if(barProgressDialog != null && barProgressDialog.isShowing())
				{
					barProgressDialog.dismiss();
				}
			}
			catch(Exception e)
			{
		    	
			}		
			doClickTrainScheduleJobInside(mTrailType);
		}
		
		public String mTrailType;
	}	
		
	public static class ConfigGroup{
		public ConfigGroup(String cityCode, String configFile, String translationFile, String translationNearbyActivity, 
			String newAppNameZh, String newAppNameEn, String hintZh, String hintEn)
		{
			this.cityCode = cityCode;
			this.configFile = configFile;
			this.translationFile = translationFile;
			this.translationNearbyActivity = translationNearbyActivity;
			// "-" means: use the value of the other language
			if(newAppNameEn.equals("-"))
			{
				newAppNameEn = newAppNameZh;
			}
			
			if(newAppNameZh.equals("-"))
			{
				newAppNameZh = newAppNameEn;
			}
			
			if(hintEn.equals("-"))
			{
				hintEn = hintZh;
			}
			
			if(hintZh.equals("-"))
			{
				hintZh = hintEn;
			}
			
			this.newAppNameZh = newAppNameZh;
			this.newAppNameEn = newAppNameEn;
			this.hintTextZh = hintZh;
			this.hintTextEn = hintEn;
		}				
		
		String cityCode;		
		String configFile;
		String translationFile;
		String translationNearbyActivity;
		String newAppNameZh;
		String newAppNameEn;
		String hintTextZh;
		String hintTextEn;
	}

	public class timerAds extends TimerTask {
	    @Override
	    public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initialGPSandAds();
				}
			});
	    }
	}

	private class ProcessFavoriteStopTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params) {
			int ii = 0;
			while(!ReadBusInfoDB.isInitialized())
			{
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				if(++ii >= 1000)
				{
					break;
				}
			}

			int jj = 0;
			while(! ShowEventAndMotcSourceType.bInitialized)
			{
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException e)
				{
				}
				if(++jj >= 100)
				{
					break;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			runOnUiThread( new Runnable() {
				   @Override
				   public void run() 
				   {
				        try
				        {
				    		if(enableShowFavoriteStopOnMainScreen)
				    		{
								changeMenuIcon();

				    			mainFavoriteStop = new MainFavoriteStop(context, activity, mLanguage);
				    			if(mainFavoriteStop != null && mainFavoriteStop.bHasFavoriteStop())
				    		    {	
					  				ListView lv = null;
									ImageView iv = null;

				    				if(!bShowFavoriteStopOnRouteIcon && (Config.cityId == null || Config.cityId.size() <= 0 || !Config.cityId.get(0).equals("any")))
				    				{
				    					lv = (ListView) activity.findViewById(R.id.lvMainScreenFavoriteStop);
				    					iv = (ImageView) activity.findViewById(R.id.imgMainScreenFavoriteStopHint);
				    				}
				    				else
				    				{
				    					lv = (ListView) activity.findViewById(R.id.lvMainScreenRouteFavoriteStop);
				    					iv = (ImageView) activity.findViewById(R.id.imgMainScreenRouteFavoriteStopHint);
				    				}
				    				int hintImage = (mLanguage.toLowerCase().contains("en")) ? (R.drawable.favoritestophinten) : (R.drawable.favoritestophint);				    				

				  				    llFavoriteStop.setVisibility(LinearLayout.VISIBLE);
									AnimationDrawable animationDrawable =  (AnimationDrawable) llFavoriteStop.getBackground();
									
									animationDrawable.setEnterFadeDuration(500);
									animationDrawable.setExitFadeDuration(500);

									animationDrawable.start();

									mainFavoriteStop.startDownloadFavoriteStop(lv, 0.0, 0.0);

									// Count how often the favorite stops were shown, to decide when to show the hint
									String RecentMode = RecentFilterNearStopHint.readRecentMode(10);
									int previousRefresh;
									if(RecentMode != null)
									{
										try
										{
											previousRefresh = Integer.parseInt(RecentMode);
										}
										catch(Exception e)
										{
											previousRefresh = 0;
										}
									}
									else
									{
										previousRefresh = 0;
									}
									int totalRefresh = previousRefresh + 1;
									if(totalRefresh == 20){
										totalRefresh = 10;
									}
									RecentFilterNearStopHint.writeRecentMode("" + totalRefresh, 10);

									if(totalRefresh <= 3 || totalRefresh % 10 == 0){
										ShowDetailInfo.animate( iv,  hintImage, false, true);
									}
				    		    }				    			
				    		}

							FavoriteStop.checkAndCreatExtraInfoMapFile();
							FavoriteStop.updateFavoriteStopWidget(context);
				        }
				        catch(Exception e)
				        {
				            
				        }
				   }
			});			
		}
	}


}
