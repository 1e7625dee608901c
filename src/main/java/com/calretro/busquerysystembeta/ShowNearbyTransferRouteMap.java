/*
 * Finds bus and rail stops around a search point, groups them into lettered markers on a Google
 * Map, and passes the tapped group to a near-stop panel. showNearStopMapByGroup queries stops and
 * widens the radius while none are found, then adds nearby extra stops, applies the passing-stop
 * filter and sorts by distance. After that, getTransferRouteStopInfo groups the stops by name and
 * bearing and gives each group a letter, and makeStopMarker draws one marker per group plus the
 * search circle. A marker tap goes to showClickedMarker, which finds the stops carrying that
 * letter and hands them to MainNearStop. A map tap or the search-area button moves the focus point
 * and runs the whole sequence again.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.image.IconGenerator;
import com.calretro.busquerysystembeta.nearby.NearbyActivity;
import com.calretro.busquerysystembeta.nearby.NearbyTypes;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds state between calls: the sorted stop list, the groups and the focus point written by one
 * search are read later by the click handlers and the detail buttons.
 */
public class ShowNearbyTransferRouteMap {
	GoogleMap mMap;
    Activity mActivity;
    Context mContext;
    /**
     * Start point for walking directions. It is set in the constructor and changed only when the
     * search falls back to a city centre or to the nearest stop; map taps leave it alone.
     */
    double oriLat, oriLog;
    /**
     * Current search centre. It is moved by map taps, by the search-area button and by the
     * fallback steps of showNearStopMapByGroup.
     */
    double mFocusLat, mFocusLog;
    ArrayList<StopInfo> stopInfoList;
    HashMap<String, ArrayList<StopInfo>> transferRouteStopInfo;
    /**
     * Filled only when Config.bShowStopDirection is on and every stop in a group reports the same
     * compass bearing.
     */
    HashMap<String, String> transferRouteStopInfoBearing; //key: platform, value: stopBearing
    /**
     * Set to the first sorted stop while grouping, but makeStopMarker replaces it with the focus
     * point before drawing the circle.
     */
    LatLng transferRouteCenter;
    String mLanguage;
    AlertDialog dialog;
    Button mBtnSearchArea;
    TextView mTvRadius;
    /**
     * The camera flag and centre label from the last search. setPassStopName reuses them to repeat
     * that search.
     */
    Boolean mMoveCamera;
    String mShowCenter;
    MainNearStop mMainNearStop;
    /**
     * The constructor sets this to false. When it is true, the empty-result fallbacks to the city
     * centre and the nearest stop are allowed, and marker "A" is opened automatically one time.
     */
    boolean autoClickFirstMarker;
    /**
     * When true, an empty result makes the search retry with a larger radius or a new centre.
     */
    boolean bToNearestStop;
    /**
     * Makes sure the "no stop found" dialog appears at most once for this instance.
     */
    boolean bFirstTime = true;
    AdView mAdView;
    /**
     * First stop of the last group that was tapped. The bike, nearby, street-view and walk-path
     * buttons all read it, and each does nothing while it is null.
     */
    StopInfo mSelectedStopInfo = null;
    String mPassStopName = null;
    /**
     * Optional stops supplied by the caller. They are added to each search if they lie within the
     * final radius.
     */
    public ArrayList<StopInfo> extraStopInfo = null;
    
    /**
     * Focus and origin both start at the given point. The search-area button stays hidden until
     * the camera drifts more than 100 m away. setupNearbyInfoButton needs mActivity because it
     * looks the buttons up in that activity's views.
     */
    public ShowNearbyTransferRouteMap(Context mContext, Activity mActivity, String lang, double latitude, double longitude, TextView tvRadius, 
    		Button btnSearchArea, MainNearStop mainNearStop, AdView adView) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        this.mLanguage = lang;
        this.mTvRadius = tvRadius;
        this.mFocusLat = latitude;
        this.mFocusLog = longitude;
        this.oriLat = latitude;
        this.oriLog = longitude;
        this.mBtnSearchArea = btnSearchArea;
        this.mMainNearStop = mainNearStop;
        this.autoClickFirstMarker = false;
        this.bToNearestStop = true;
        this.mAdView = adView;
        this.mPassStopName = null;
        this.extraStopInfo = null;
        
        btnSearchArea.setVisibility(View.GONE);
        btnSearchArea.setOnClickListener(clickSearchArea);
        
        setupNearbyInfoButton();
    }
    
    /**
     * Stores the new filter, forwards it to the panel, then repeats the search with the map,
     * camera flag and centre label kept from the last showNearStopMapByGroup call. That call must
     * therefore already have happened.
     */
    public void setPassStopName(String stopName) {
    	mPassStopName = stopName;
		if (this.mMainNearStop != null)
			mMainNearStop.setPassStopName(stopName);
		
    	showNearStopMapByGroup(mMap, mMoveCamera, mShowCenter);
	}
    
    /**
     * Main search sequence. It registers the camera, map-click and info-window listeners again on
     * every run, then queries, filters, sorts, groups and draws. Any exception ends the run
     * silently.
     */
    public void showNearStopMapByGroup(GoogleMap mMap, boolean moveCamera, String showCenter) {
    	try {
            double focusLat = mFocusLat;
            double focusLog = mFocusLog;

            this.mMap = mMap;
            mMoveCamera = moveCamera;
            mShowCenter = showCenter;
            mMap.setOnCameraMoveListener(onCameraMove);
            mMap.setOnMapClickListener(clickOnMap);
            mMap.setInfoWindowAdapter(adapterInfoWindow);
    		
    		double radius = 300; //meters
    		
    		ArrayList<StopInfo> currentStopInfoList = null;
    		
    		//search radius：300, 800, 1300, 1800 ...
    		int n = 0;
			// Counts empty results in n. Tries 1 to 3 each add 500 m. Try 4 moves the centre to
			// the city centre with 500 m, but only when autoClickFirstMarker is set and a centre
			// exists. Try 5 moves it to the nearest stop with 500 m under the same rule. Any other
			// case stops, so without auto-click the search ends at 1800 m.
			while (true) {
				// A null result becomes an empty list, so the size check and the later addAll can
				// run.
				if ((currentStopInfoList = Util.getTransferStopInfo(focusLat, focusLog, radius, false)) == null) {
					currentStopInfoList = new ArrayList<StopInfo>();
				}
				if (currentStopInfoList.size() == 0 && bToNearestStop) {
					n++;
					String cityId = QueryTask.getHasStopCity();
					String centerStr = null;
					
					if (n < 4) { //First 3 times, add 500 meters to the radius
						radius += 500;
					}
					else if (n == 4 && autoClickFirstMarker && (centerStr = Util.getCityCenter(cityId)) != null) { //第4次：只搜尋縣市中心+500公尺（視為找不到附近站牌）
						// The location string holds "lat,lng". The origin moves with it, so the
						// walk path starts from the new centre.
						String[] needStr = centerStr.split(",");
		        		focusLat = Double.parseDouble(needStr[0]);
		        		focusLog = Double.parseDouble(needStr[1]);
	    				oriLat = focusLat;
	    				oriLog = focusLog;
						radius = 500;
					}
					else if (n == 5 && autoClickFirstMarker && (centerStr = Util.getNearestStopLocation(cityId, focusLat, focusLog)) != null) { //第5次：改以最近站牌位置為中心，半徑500公尺
						String[] needStr = centerStr.split(",");
		        		focusLat = Double.parseDouble(needStr[0]);
		        		focusLog = Double.parseDouble(needStr[1]);
	    				oriLat = focusLat;
	    				oriLog = focusLog;
						radius = 500;
					}
					else {
						break;
					}
				}
				else {
					break;
				}
			}

			// Final copies of the centre so the comparator below can use them.
			final double latFinal = focusLat;
			final double logFinal = focusLog;
			
            // Extra stops are tested against the final radius and added before the pass-stop
            // filter, so that filter applies to them too.
            ArrayList<StopInfo> tmpList = findExtraNearStopInfo(focusLat, focusLog, radius);
            if (tmpList.size() > 0) {
            	currentStopInfoList.addAll(tmpList);
            }
			
            mFocusLat = latFinal;
            mFocusLog = logFinal;
			// With no pass-stop name, filteredOutRoute returns this same list unchanged.
			stopInfoList = filteredOutRoute(currentStopInfoList, mPassStopName);
			//排序
			Collections.sort(stopInfoList, new Comparator<StopInfo>(){
                @Override
                public int compare(StopInfo arg0, StopInfo arg1) {
                    try {
                    	double gpsDist0 = GPSDistance.GetDistance(latFinal, logFinal, arg0.lat(), arg0.log());
                    	double gpsDist1 = GPSDistance.GetDistance(latFinal, logFinal, arg1.lat(), arg1.log());
                    	if (gpsDist0 > gpsDist1)
                    		return 1;
                    	else if (gpsDist0 < gpsDist1)
                    		return -1;
                    	else
                    		return 0;
                    }
                    catch(Exception e)
                    {
                        return 0;
                    }
                }
            });
			
			//將stopInfoList轉成transferStopInfo結構的資料
    		getTransferRouteStopInfo();
            makeStopMarker(mMap, moveCamera, radius, showCenter);
		}
        catch(Exception e)
    	{
        }
    }
    
    /**
     * Rebuilds both group maps from stopInfoList. Each stop joins an existing group or starts a
     * new one that takes the next letter.
     */
    public void getTransferRouteStopInfo() {
    	try {
			//初始化transferRouteStopInfo與transferRouteCenter
    		transferRouteStopInfo = new HashMap<String, ArrayList<StopInfo>>(); //key:站牌名稱+站牌去返程, value:站牌物件
			transferRouteStopInfoBearing = new HashMap<String, String>(); //key:label, value:bearing

			// The letter is built from 65 + pIdx: 0 gives "A", 1 gives "B".
			int pIdx = 0; //紀錄本次轉乘路線的ABCD路線
			String bearing;
			String markerId;
			
			transferRouteCenter = null;
			for(StopInfo stopInfo: stopInfoList) {
				boolean bSameStop = false;
				
				//本次站牌的方位
				bearing = stopInfo.bearing();
				markerId = stopInfo.name();
				
				if (pIdx == 0 && transferRouteCenter == null) { //第一次迴圈
					transferRouteCenter = new LatLng(stopInfo.lat(), stopInfo.log());
				}
				
				//取得現有的站牌清單，查看是否需要合併到其中某一筆
				if (bearing == null || bearing.isEmpty()) {
					bearing = ""+stopInfo.goBack;
				}
				if (!bearing.isEmpty())
					markerId = markerId + "_" + bearing;
				// A stop less than 5 m from a grouped stop with exactly the same name takes that
				// group's key, whatever its own bearing is.
				for(String keyStr: transferRouteStopInfo.keySet()) {
					ArrayList<StopInfo> stopList = transferRouteStopInfo.get(keyStr);
					//stopInfoList轉乘站牌清單中已存在的站牌重複出現視為同一個站牌
					bSameStop = false;
					for(StopInfo beforeStopInfo: stopList) {
						//判斷兩個站牌的距離小於一定距離，且站牌名稱相同，判定為重複
						if (GPSDistance.GetDistance(beforeStopInfo.lat(), beforeStopInfo.log(), 
								stopInfo.lat(), stopInfo.log()) < 5 && stopInfo.name().equals(beforeStopInfo.name())) {
							bSameStop = true;
							markerId = keyStr;
							break;
						}
					}
					if (bSameStop) {
						break;
					}
				}

				// Can find a group with the same id even when no member was within 5 m, for
				// example two same-named stops 30 m apart.
				ArrayList<StopInfo> keepStopInfoList = transferRouteStopInfo.get(markerId);
				
				//沒有合併到既有站牌但markerId已存在時，若與同群站牌距離過遠，就給新的markerId
				if (!bSameStop && Config.bEnableExtraStopGroup && keepStopInfoList != null) {
					//判斷是否要放到同一個markerId?
					Iterator<StopInfo> itrStopInfo = keepStopInfoList.iterator();
					double maxDist = -1; //記錄跟現在這個路線的最大直線距離（單位：m）
					while(itrStopInfo.hasNext()) {
						StopInfo oldStopInfo = itrStopInfo.next();
						double dist = GPSDistance.GetDistance(oldStopInfo.lat(), oldStopInfo.log(), stopInfo.lat(), stopInfo.log());
						if (dist > maxDist)
							maxDist = dist;
					}
					//如果距離已經超過15m，就不放在同一群
					if (maxDist > 15) {
						String markerIdBase = markerId;
						String[] tmpArry = markerIdBase.split("@");
						if (tmpArry.length > 1) {
							int samePart = Integer.parseInt(tmpArry[1]);
							markerId = markerId + "@" + (samePart + 1);
						}
						else
							markerId = markerId + "@" + "1";
						
				        keepStopInfoList = transferRouteStopInfo.get(markerId);
					}
				}
				
				// A new group takes the next letter. A stop added to an existing group copies the
				// letter of that group's first stop, so every stop in a group shares one letter.
				if (keepStopInfoList == null) { //不存在，需為此新的markerId建構新的keepStopInfo物件
					keepStopInfoList = new ArrayList<StopInfo>();
					stopInfo.transferPlatform = String.format("%c", pIdx + 65); //ABCD...
					pIdx++; //ABCD路線的下一個
					
					keepStopInfoList.add(stopInfo);
					transferRouteStopInfo.put(markerId, keepStopInfoList);
				}
				else { //直接用即可
					//同markerId的ABCD路線應該是相同值，and add to StopInfo list
					stopInfo.transferPlatform = keepStopInfoList.get(0).transferPlatform;
					keepStopInfoList.add(stopInfo);
				}
			}
			
			//檢查各個markerId的方位是否全部都是N，或是都是S，都是e，都w
			for(String keyStr: transferRouteStopInfo.keySet()) {
				boolean bTheSame = false;
				String bearingStr = null;
				String keepTransferPlatform = "";
				if (Config.bShowStopDirection) {
					for(StopInfo stopInfo: transferRouteStopInfo.get(keyStr)) {
						String oldBearing = stopInfo.bearing();
						if (oldBearing != null && (oldBearing.equals("E") || oldBearing.equals("W") || oldBearing.equals("S") || oldBearing.equals("N") ||
								oldBearing.equals("NE") || oldBearing.equals("NW") || oldBearing.equals("SE") || oldBearing.equals("SW")) && 
								(bearingStr == null || oldBearing.equals(bearingStr))) {
							bTheSame = true;
							bearingStr = oldBearing;
							keepTransferPlatform = stopInfo.transferPlatform;
						}
						else {
							bTheSame = false;
							bearingStr = null;
							break;
						}
					}
				}
				if (!keepTransferPlatform.isEmpty() && bTheSame)
					transferRouteStopInfoBearing.put(keepTransferPlatform, bearingStr);
			}
		}
        catch(Exception e)
    	{
        }
    }
    
    /**
     * Clears the map, then draws one marker per group at the geographic centre of that group's
     * stops. The marker snippet holds the group letter, which is how a tap is matched back to its
     * stops.
     */
    public void makeStopMarker(GoogleMap map, boolean moveCamera, double radius, String showCenter) {
    	try {
            if (transferRouteStopInfo == null)
            	return;
    		
            if(map == null)
                return;
            map.clear();
            
            // The camera and the circle are centred on the search point, not on the first stop.
            transferRouteCenter = new LatLng(mFocusLat, mFocusLog);
            
            Marker autoSelectMarker = null;
    		int markerCount = 0;

            Iterator<String> itrMarkerId = transferRouteStopInfo.keySet().iterator();
            while(itrMarkerId.hasNext()) {
            	String markerId = itrMarkerId.next();
            	ArrayList<StopInfo> stopInfoList = transferRouteStopInfo.get(markerId);
            	String markerTitle = stopInfoList.get(0).name();
            	
                //站牌座標
            	ArrayList<LocationInfo> locInfoArry = new ArrayList<LocationInfo>();
            	for(int ii=0; ii<stopInfoList.size(); ii++)
            		locInfoArry.add(new LocationInfo(stopInfoList.get(ii).lat().doubleValue(), stopInfoList.get(ii).log().doubleValue()));
            	LocationInfo centerLoc = GPSDistance.GetCentralGeoCoordinate(locInfoArry);
            	double lat = centerLoc.latitude;
            	double log = centerLoc.longitude;
                String snippet = stopInfoList.get(0).transferPlatform;

                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(lat, log));
                IconGenerator mIconGenerator = new IconGenerator(mContext);
                // Style 2 is the default. The route-id checks run in order, so a later match
                // replaces an earlier one. An exception, for example a null routeId, keeps the
                // style already set.
                mIconGenerator.setStyle(2);
                mIconGenerator.setContentPadding(2, 0, 2, 0);
                mIconGenerator.setTextSize(15);
                mIconGenerator.setTextColor(Color.parseColor("#32001f"));
                try {
                	if (stopInfoList.get(0).routeId.startsWith("dtra")) {
                		mIconGenerator.setStyle(4);
                		mIconGenerator.setTextColor(Color.parseColor("#ffffff"));
                	}
                	if (stopInfoList.get(0).routeId.startsWith("dthsr")) {
                		mIconGenerator.setStyle(7);
                		mIconGenerator.setTextColor(Color.parseColor("#ffffff"));
                	}
                	if (ShowDetailInfo.isMRTRoute(stopInfoList.get(0).routeId)) {
                		mIconGenerator.setStyle(5);
                		mIconGenerator.setTextColor(Color.parseColor("#ffffff"));
                	}
                }
                catch(Exception e)
                {
                }
                // The icon shows the group letter next to the stop name.
                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(snippet, markerTitle));

                options.icon(markerIcon);
                options.title("");
                options.snippet(snippet); //transferPlatform

                Marker marker = map.addMarker(options);
                
                //要不要自動click第一個marker？= 第一個站牌的transferPlatform為A，就click
            	if (autoClickFirstMarker && snippet.equals("A")) {
            		autoSelectMarker = marker;
            	}

            	//判斷是否要在站牌上面顯示箭頭
				for(StopInfo stopInfo: stopInfoList) {
					if (ShowOneStopActivity.showStopBearingDegree(mMap, mContext, stopInfo)) {
						break;
					}
				}
                markerCount++;
            }
            
            //show 搜尋中心點
            if (showCenter != null) {
                MarkerOptions centerOptions = new MarkerOptions();
                centerOptions.position(new LatLng(mFocusLat, mFocusLog));
                IconGenerator mIconGenerator = new IconGenerator(mContext);
                mIconGenerator.setStyle(6);
                mIconGenerator.setContentPadding(2, 0, 2, 0);
                mIconGenerator.setTextSize(15);
                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(showCenter));

                centerOptions.icon(markerIcon);
                centerOptions.title("");
                centerOptions.snippet("");
                
                map.addMarker(centerOptions);
            }
            
            if (autoSelectMarker != null) {
            	// The automatic selection happens once; later searches do not repeat it.
            	showClickedMarker(autoSelectMarker); //click第一個marker
            	autoClickFirstMarker = false; //下次進入不再自動click
            }
            
            // Returning true takes over the map's default marker handling, so showClickedMarker
            // alone opens the info window.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
			    public boolean onMarkerClick(Marker marker) {
					try	{
						if (marker != null)
							showClickedMarker(marker);
					}
					catch(Exception e)
					{
					}
		            return true;
			    }
	        });
            
            //調整相機以便顯示全部的站牌
    		if (transferRouteCenter != null) {
    	        if (moveCamera) { //需要移動地圖
    	        	// Zoom is (int)(17 - radius/500). Example: 300 m gives 16.4, so 16; 800 m
    	        	// gives 15; 1800 m gives 13. Taps and the button pass moveCamera false, so the
    	        	// view stays where it is.
    	        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(transferRouteCenter, (int)(17 - radius/500)));
    	        }
            	
    			drawCircle(map, transferRouteCenter, radius);
    			
    			//顯示地圖搜尋半徑
    	        String radiusStr = String.format("%.0f", radius);
    	        mTvRadius.setText(Translation.translation(mLanguage, "方圓"+radiusStr+"公尺內", 
    	        		"Radius: " + radiusStr + "m"));
    		}
            
            //AdMOB廣告版位
            if (mAdView != null && mAdView.getVisibility() != View.GONE) {
            	if (markerCount == 0)
            		mAdView.setVisibility(View.INVISIBLE);
            	else
            		mAdView.setVisibility(View.VISIBLE);
            }
            
            //找不到任何站牌，顯示錯誤訊息
    		if (markerCount == 0 && bFirstTime) { //find no stop on map
    			if (mPassStopName != null)
    				showNoStopOnMapAlertMessage("地圖中心附近沒有公車站牌路線會經過"+"<font color=\"#ff0000\">"+mPassStopName +"</font>"+
    					" ,您可以移動地圖並在地圖上任一個位置點一下,"+"若有搜尋到路線"+"即會出現該位置附近有經過"+"<font color=\"#ff0000\">"+mPassStopName+"</font>"+"的公車站牌",
    					"There is no bus stop to <font color=\"#ff0000\">" +mPassStopName+ "</font> near current location. You can move the map and tap any location on the map, " +
    					"and the bus stops near the location will appear if there is any route to <font color=\"#ff0000\">" + mPassStopName + "</font>");
    			else
    				showNoStopOnMapAlertMessage("目前位置為中心附近沒有公車站牌,您可以移動地圖並在地圖上任一個位置點一下,即會出現該位置附近的公車站牌", 
    					"There is no bus stop near current location. You can move the map and tap any location on the map, and the bus stop near the location will appear");
                bFirstTime = false;
    		}
        }
        catch(Exception e)
    	{
        }
    }
    
    /**
     * Collects, from the sorted stopInfoList, every stop whose letter matches the marker snippet.
     * The first of them, the nearest in the group, becomes the selection, and the group is passed
     * to the panel with its shared bearing if it has one.
     */
    public void showClickedMarker(Marker marker) {
        try {
			String transferPlatform = marker.getSnippet();
			
			//取得transferPlatform的站牌物件清單
			ArrayList<StopInfo> stopList = new ArrayList<StopInfo>();
			for(StopInfo stopInfo: stopInfoList) {
				if (stopInfo.transferPlatform.equals(transferPlatform)) {
					stopList.add(stopInfo);
				}
			}

			if (stopList.size() > 0) {
				String stopBearing = null;
				if (transferRouteStopInfoBearing != null)
					stopBearing = transferRouteStopInfoBearing.get(transferPlatform);
				
				StopInfo stopInfo = stopList.get(0);
				mSelectedStopInfo = stopInfo;
				showOneStopActivity(mContext, stopInfo.name(), stopInfo.lat(), stopInfo.log(), stopList, stopBearing);
			}
			// The adapter supplies the window: an inflated layout with no data bound to it.
			marker.showInfoWindow(); //Show the infowindow
			
			//Re-apply the current camera target
			LatLng latLng = mMap.getCameraPosition().target; //current camera target
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		}
        catch(Exception e)
    	{
        }
    }
    
    /**
     * Draws the search area as a gray 1-pixel outline with a transparent fill. The radius is in
     * metres.
     */
    public void drawCircle(GoogleMap mMap, LatLng latLng, double radius) {
        try {
	        CircleOptions option = new CircleOptions();
	        option.center(latLng);
	        option.radius(radius);
	        option.strokeColor(Color.GRAY);
	        option.fillColor(Color.TRANSPARENT);
	        option.strokeWidth(1);
	        
	        mMap.addCircle(option);
		}
        catch(Exception e)
    	{
        }
    }
    
    /**
     * Starts no Activity. It clears the estimate-time download queue before resetting the panel,
     * so the new group starts with an empty queue before startDownloadNearStop runs.
     */
    public void showOneStopActivity(Context mContext, String stopName, double latitude, double longitude,
			ArrayList<StopInfo> stopList, String stopBearing) {
		try {
			//順便更新nearStop的整理資料以及開啟背景即時查詢站牌
			if (mMainNearStop != null && stopList != null && stopList.size() > 0) {
	            Config.downloadEstimateTime.clearDownloadQueue();
	            mMainNearStop.resetNearStop(stopList);
	            mMainNearStop.startDownloadNearStop(latitude, longitude, stopBearing);
			}
		} catch (Exception e) {
		}
	}
    
    /**
     * Reuses the confirm layout with its checkbox hidden. The dialog is kept in a field so the
     * button's listener can dismiss it.
     */
    public void showNoStopOnMapAlertMessage(String messageZh, String messageEn) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = (LayoutInflater) mActivity.getLayoutInflater();
            View confirmDialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(confirmDialogView);

            TextView tvMessage = (TextView) confirmDialogView.findViewById(R.id.tvAdaptorConfirmText);
            String message = Translation.translation(mLanguage, messageZh, messageEn);
            tvMessage.setText(Html.fromHtml(message));
            CheckBox cbShowAgain = (CheckBox) confirmDialogView.findViewById(R.id.cbAdaptorConfigm);
            cbShowAgain.setVisibility(View.GONE);

            Button btnConfirm = (Button) confirmDialogView.findViewById(R.id.btnAdaptorConfirm);
            String text = Translation.translation(mLanguage, "我瞭解了", "I understand that");
            btnConfirm.setText(text);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            LayoutInflater titleInflater = (LayoutInflater) mActivity.getLayoutInflater();
            View dialogTitle = titleInflater.inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTitle = (TextView) dialogTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
            builder.setCustomTitle(dialogTitle);

            dialog = builder.show();
        } catch (Exception e) {
        }
    }
    
    /**
     * Shows the search-area button once the camera target is more than 100 m from the focus. Only
     * the tap and button handlers hide it again.
     */
    GoogleMap.OnCameraMoveListener onCameraMove = new GoogleMap.OnCameraMoveListener() {
		@Override
        public void onCameraMove() {
			try
	    	{
				LatLng focusLatLng = mMap.getCameraPosition().target; //current camera target
				if (GPSDistance.GetDistance(focusLatLng.latitude, focusLatLng.longitude, mFocusLat, mFocusLog) > 100)
					mBtnSearchArea.setVisibility(View.VISIBLE);
			}
	        catch(Exception e)
	    	{
	        }
        }
    };
    
    /**
     * Makes the current camera target the new focus and searches again without moving the camera
     * or adding a centre marker. It then hides the panel and stops its downloads.
     */
    View.OnClickListener clickSearchArea = new View.OnClickListener() {
        public void onClick(View v) {
			try
	    	{
				LatLng focusLatLng = mMap.getCameraPosition().target; //current camera target
				mFocusLat = focusLatLng.latitude;
				mFocusLog = focusLatLng.longitude;
				mBtnSearchArea.setVisibility(View.GONE);
				showNearStopMapByGroup(mMap, false, null); //不需要移動地圖，不需要顯示中心點
				
				if (mMainNearStop != null) {
					mMainNearStop.hide(); //需要隱藏近端即時動態面板
					mMainNearStop.stopDownloadNearStop(); //同時停止最近站牌的即時資訊
		            Config.downloadEstimateTime.clearDownloadQueue();
				}
	        }
	        catch(Exception e)
	    	{
	        }
        }
    };
    
    /*** Google Map ***/
    GoogleMap.OnMapClickListener clickOnMap = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
	        try
	    	{
				mFocusLat = latLng.latitude;
				mFocusLog = latLng.longitude;
				
				mBtnSearchArea.setVisibility(View.GONE);
				showNearStopMapByGroup(mMap, false, null); //不需要移動地圖，不需要顯示中心點

				if (mMainNearStop != null) {
					mMainNearStop.hide(); //需要隱藏近端即時動態面板
					mMainNearStop.stopDownloadNearStop(); //同時停止最近站牌的即時資訊
		            Config.downloadEstimateTime.clearDownloadQueue();
				}
	        }
	        catch(Exception e)
	    	{
	        }
        };
    };
    
    /*** InfoWindow start ***/
    GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
		@Override
	    public View getInfoWindow(Marker marker) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getLayoutInflater();
            View infoWindowView = inflater.inflate(R.layout.adaptor_infowindownearstop, null);
            return infoWindowView;
		}
		
		@Override
	    public View getInfoContents(Marker marker) {
		    return null;
		}
	};
    
    /**
     * Opens the nearby-places screen for the selected stop. The extra keys are matched by name on
     * the receiving side, so they must stay exactly as spelled.
     */
    View.OnClickListener clickNearbyAttraction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	if (mSelectedStopInfo == null)
            		return;
            	
				Intent mainActivity = new Intent(mContext, NearbyActivity.class);
				mainActivity.putExtra("lagitude", (double)mSelectedStopInfo.lat());
				mainActivity.putExtra("logitude", (double)mSelectedStopInfo.log());
				mainActivity.putExtra("Title", mSelectedStopInfo.name());
				mainActivity.putExtra("Language", mLanguage);
				mainActivity.putExtra("query", NearbyTypes.nearbySightKeyword);
				if (NearbyTypes.nearbySightShowOnMap)
					mainActivity.putExtra("ShowOnMap", "1");
				mContext.startActivity(mainActivity);
            } catch (Exception e) {
            }
        }
    };
    
    View.OnClickListener clickStopBike = new View.OnClickListener() {
        public void onClick(View v) {
            if (mSelectedStopInfo != null)
                ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, mSelectedStopInfo.name(), mSelectedStopInfo.lat(), mSelectedStopInfo.log());
        }
    };
    
    View.OnClickListener clickStopStreetView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            	if (mSelectedStopInfo == null)
            		return;
                
                ShowDetailInfo.showGoogleStreetView(mActivity, mContext, mLanguage, 
                		mSelectedStopInfo.lat(), mSelectedStopInfo.log());
            } catch (Exception e) {}
        }
    };
    
    /**
     * The path runs from oriLat/oriLog, the original or fallback location, not from the current
     * focus point.
     */
    View.OnClickListener clickStopWalkPath = new View.OnClickListener() {
        public void onClick(View v) {
            try {
            	if (mSelectedStopInfo == null)
            		return;
            	
                new ShowStopWalkPath().processWalkPath(mContext, mActivity, mSelectedStopInfo.name(), 
                		oriLat, oriLog, mSelectedStopInfo.lat(), mSelectedStopInfo.log(), mLanguage);
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * The bike button is shown only when the first configured city is on the supported-bike list.
     * The landmark and street-view buttons are gated by Config.bEnableNearbyAttraction with index
     * 0 and index 1. The walk-path button is gated by Config.enableWalkPathPlanMap.
     */
    public void setupNearbyInfoButton() {
        try {
            Button btnStopBike = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapBike);
            btnStopBike.setOnClickListener(clickStopBike);
            if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))) {
            	String description = Translation.translation(mLanguage, 
            			"附近自行\n車租借站", "Nearby\nBike");
                btnStopBike.setText(description);
            }
            else
            	btnStopBike.setVisibility(View.GONE);
            
            Button btnNearbyLandMark = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapLandmark);
            String description = Translation.translation(mLanguage, 
            		"附近\n商店資訊", "Nearby\nThings");
            btnNearbyLandMark.setText(description);
        	btnNearbyLandMark.setOnClickListener(clickNearbyAttraction);
            if (!Config.bEnableNearbyAttraction(0))
            	btnNearbyLandMark.setVisibility(View.GONE);
            
            Button btnStopStreetView = (Button) mActivity.findViewById(R.id.btnAdaptorStopMapStreetView);
            btnStopStreetView.setOnClickListener(clickStopStreetView);
            String buttonTitle = Translation.translation(mLanguage, "附近\n街景", "Street\nView");
            btnStopStreetView.setText(buttonTitle);
            if (!Config.bEnableNearbyAttraction(1))
            	btnStopStreetView.setVisibility(View.GONE);
            
            Button btnStopWalkPath = (Button) mActivity.findViewById(R.id.btnAdaptorStopWalkPath);
            if (Config.enableWalkPathPlanMap) {
	            btnStopWalkPath.setVisibility(View.VISIBLE);
	            btnStopWalkPath.setOnClickListener(clickStopWalkPath);
	            String buttontext = Translation.translation(mLanguage, "步行\n路線規劃", "Walk\nPath");
	            btnStopWalkPath.setText(buttontext);
            }
            else
            	btnStopWalkPath.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns the extra stops whose distance from the point is at or below the radius. It returns
     * an empty list, never null, when extraStopInfo is null.
     */
    public ArrayList<StopInfo> findExtraNearStopInfo(double lat, double lng, double radius) {
    	ArrayList<StopInfo> nearStopList = new ArrayList<StopInfo>();
    	try {
    		if (extraStopInfo == null)
    			return nearStopList;
    		
    		for(StopInfo tmpStopInfo: extraStopInfo) {
    			double gpsDist = GPSDistance.GetDistance(lat, lng, tmpStopInfo.lat(), tmpStopInfo.log());
    			if (gpsDist <= radius) {
    				nearStopList.add(tmpStopInfo);
    			}
    		}
    	}
        catch(Exception e)
    	{
        }
    	
    	return nearStopList;
    }
    
    /**
     * A null company returns the input list itself. In company-name cities each route's company
     * name is looked up and must match exactly. Elsewhere the first three characters of routeId
     * must equal companyName, for example "tpe" for "tpe123". Any exception returns the unfiltered
     * input.
     */
    public static ArrayList<StopInfo> filteredOutRouteByCompanyName(ArrayList<StopInfo> routeArry, String companyName) {
        if (companyName == null)
            return routeArry;
        try {
            boolean bShowCompanyName = Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0));
            ArrayList<StopInfo> stopListCopy = new ArrayList<StopInfo>();
            for(StopInfo stop: routeArry) {
                if (bShowCompanyName) {
                    RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stop.routeId);
                    if (routeInfo != null && companyName.equals(routeInfo.getCompanyName())) {
                        stopListCopy.add(stop);
                    }
                }
                else {
                    if (stop.routeId.substring(0, 3).equals(companyName)) {
                        stopListCopy.add(stop);
                    }
                }
            }
            return stopListCopy;
        }
        catch(Exception e)
        {
        }
        return routeArry;
    }
    
    /**
     * Returns cityId unchanged in company-name mode or when language is "En". Otherwise it returns
     * the city name from Config.cityName, falling back to Cc.getCityNameZh when the id is not
     * configured. A failure also returns cityId.
     */
    public static String getCompanyNameOrCityName(String language, String cityId) {
        String returnStr = cityId;
        try {
            boolean bCompanyUseCompanyNameText = Config.routeFilterSortByCompanyName.contains(Config.cityId.get(0));
            if (!bCompanyUseCompanyNameText) {
                //以城市代碼查城市名稱
                int index = Config.cityId.indexOf(cityId);
                String cityName;
                if (index >= 0) {
                    cityName = Config.cityName.get(index);
                }
                else {
                    cityName = Cc.getCityNameZh(cityId);
                }

                if (!language.equals("En")) { //zh
                    returnStr = cityName;
                }
            }
        }
        catch(Exception e) {
        }
        return returnStr;
    }
    
    //Desc: 組成站牌路線的描述子句
    //Sample: 只顯示<公司>行駛有經過<站牌>的公車路線
    public static String composePassStopSentence(String lang, String passStop, String company) {
    	// The text "null" or "" counts as no value, and "ALL" counts as no company. With neither
    	// value set the result is "". The company value "SEARCH" replaces the "show only" wording
    	// with the search word instead of naming a company. Names are wrapped in red font tags for
    	// Html.fromHtml.
    	String resultStr = "";
        try {
            if (passStop != null && (passStop.equals("null") || passStop.isEmpty()))
                passStop = null;
            if (company != null && (company.equals("null") || company.isEmpty() || company.equals("ALL")))
                company = null;
            if (company == null && passStop == null)
                return ""; //無訊息顯示
            String sentence = "";
            String onlyShowString = "", companyString = "", companyRouteString = "";
            //1.只顯示
            onlyShowString = Translation.translation(lang, "只顯示", "Show only");
            //2.搜尋 or 路線路網
            if (company != null && company.equals("SEARCH")) {
                companyString = Translation.translation(lang, "搜尋", "Search");
                onlyShowString = companyString;
            }
            else if (company != null) {
                companyString = getCompanyNameOrCityName(lang, company);
                onlyShowString += "<font color=red>" + Translation.translation(lang, companyString, " "+companyString) + "</font>";
            }

            //3.行駛有經過
            if (passStop != null)
                companyRouteString = Translation.translation(lang, "行駛有經過", " routes via");
            onlyShowString += companyRouteString;

            //final
            String finalString = Translation.translation(lang, "的公車路線", "");
            sentence = onlyShowString + (passStop == null ? "" : ("<font color=red>" + passStop + "</font>")) + finalString;
            resultStr = sentence;
        }
        catch(Exception e)
        {
        }
    	return resultStr;
    }
    
    /**
     * Keeps a stop when any stop on its route has a lowercase name that equals, contains, or is
     * contained in the filter. Example: the filter "main station" matches "Main Station East" and
     * also "Main". Each candidate loads its whole route's stops, and an exception here reaches the
     * caller.
     */
    public static ArrayList<StopInfo> filteredOutRoute(ArrayList<StopInfo> routeArry, String stopName) {
        if (stopName == null)
            return routeArry;

        stopName = stopName.toLowerCase();
        boolean bAddResult;
        ArrayList<StopInfo> stopListCopy = new ArrayList<StopInfo>();
        for(StopInfo stop: routeArry) {
            ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(stop.routeId);
            bAddResult = false;
            for(StopInfo stopInfo: stopList) {
                String stopInfoName = stopInfo.name().toLowerCase();
                if (stopInfoName.equals(stopName) || stopInfoName.contains(stopName) || stopName.contains(stopInfoName)) {
                    bAddResult = true;
                    break;
                }
            }
            if (bAddResult)
                stopListCopy.add(stop);
        }
        
        return stopListCopy;
    }
}
