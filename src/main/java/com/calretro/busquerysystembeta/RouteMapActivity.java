/*
 * Shows a route's map image. onCreate reads the route name and id from the launching intent,
 * titles the action bar, decides on the banner ad and starts DownLoadImageTask with the id. The
 * task shows a progress dialog and resolves the map URL through BusQueryFacade off the main
 * thread, then fetches and decodes the image. Back on the main thread it either puts the bitmap in
 * the zoomable view or hides that view and shows a not-found message.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquerysystembeta.nearby.TouchImageView;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;

public class RouteMapActivity extends Activity {
	ProgressDialog barProgressDialog;
	TouchImageView ivRouteMap;
	public final int IPAGE = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_map);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this))) ;
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	// The ad view is hidden when any one of three switches is off: the per-page setting for
    	// IPAGE, the showads string resource (anything but "1"), or Config.SHOWADS. Only when all
    	// three allow it is the layout adjusted and an ad requested.
    	if (Config.isShowADS(IPAGE)==false || getResources().getString(R.string.showads).equals("1")==false || Config.SHOWADS ==false )
		{
    		(( AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
		}
		else
		{
			AdView adView = (AdView) findViewById(R.id.adView);
			ShowDetailInfo.adjustLayoutHeightForAds(this, this, adView);
			adView.loadAd(Config.getAdquest());
    	}
    	Intent intent = getIntent();
    	String RouteName = intent.getStringExtra("RouteName");
    	String routeId = intent.getStringExtra("ROUTEID");
    	
    	getActionBar().setTitle(RouteName+"路線圖");
    	ivRouteMap = (TouchImageView) findViewById(R.id.ivRouteMap);
		DownLoadImageTask myDownLoadImageTask=new DownLoadImageTask (ivRouteMap);
		myDownLoadImageTask.execute(routeId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch ( id)
		{
			  case android.R.id.home:
		    	  finish();	
		    	  return true;
		} 
		
		return super.onOptionsItemSelected(item);
	}
	
	private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap>{
		TouchImageView imageView;
		public DownLoadImageTask(TouchImageView  imageView){
	    	    this.imageView = imageView;
	    }
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(RouteMapActivity.this,null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		@Override
		protected Bitmap doInBackground(String...id){
			Bitmap m=null;
			// Runs on a background thread. A null or empty URL skips the download and returns
			// null, which onPostExecute handles the same way as a failed fetch.
			String mUrl= BusQueryFacade.downloadRouteMapUrl(id[0]);
			if (mUrl != null && !mUrl.isEmpty())
			{
				try
				{
					InputStream in = new URL(mUrl).openStream();
					// decodeStream returns null for data it cannot decode, and network exceptions
					// are caught, so these failures reach onPostExecute as a null bitmap.
					m = BitmapFactory.decodeStream(in);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			return m;
		}
		@Override
		protected void onPostExecute(Bitmap map){
			// Errors while dismissing are ignored so that the bitmap or the message below is still
			// applied.
			try{
				if (barProgressDialog != null && barProgressDialog.isShowing() )
					barProgressDialog.dismiss();
				}
			  catch(Exception e){
				  
			  }
			  
			TextView tv= (TextView) findViewById(R.id.tvRouteMapNoImage);
			if (map != null)
			  {
				  imageView.setImageBitmap(map);
				  tv.setVisibility(View.GONE);
			  }
			else
			{
				imageView.setVisibility(View.GONE);
				tv.setText(Translation.translation("查無路線圖"));
			}
	  }
	  
	}	
	
}
