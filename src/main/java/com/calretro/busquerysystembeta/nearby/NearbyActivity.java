package com.calretro.busquerysystembeta.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.prepareData.BikeInfoLoader;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.HttpRequestClient;
import com.calretro.busquery.prepareData.StringDecoder2;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.Config;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.Translation;
import com.calretro.busquerysystembeta.image.IconGenerator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Nearby places around a point, nearest first within the radius, as a list (and on a map with ShowOnMap "1");
 * a tap opens NearbyDetailFullScreenActivity (the walking path to the place).
 * Without a query the category tiles (a FoamTree page, AdaptorNearbyFoamTree; its script foamtree.min.js is an asset)
 * come first, and a tile's tap (FoamTreeType.showType) searches that category.
 * Sources: bike stations from the data layer's BikeInfoLoader (MOTC stations of the city, realtime where it has it);
 * bus positions (BusPosition) of the routes stopping nearby from the data layer's bus locations; any other category (NearbyTypes.AllType key, "a|b" = either) or a free keyword from the Places nearby search.
 * Extras: lagitude, logitude (double), Language, query (a NearbyTypes.AllTypeName label, a type key or a keyword;
 * absent: the tiles), RADIUS (int, metres, default 1000), Title (name of the point), ShowOnMap ("1": a map too),
 * MyLocation (boolean: the point is the user's position, the title says so).
 */
public class NearbyActivity extends FragmentActivity implements OnMapReadyCallback {
	// cities whose bike stations the data layer's bike source gives
	public static Collection<String> supportedBikeCity = new ArrayList<String>(Arrays.asList("tpe", "ntp", "tao", "tch", "tan", "ksn",
			"hsn", "hsc", "mia", "chc", "yun", "cyc", "cyi", "pin", "kee"));

	public int radius = 1000;
	Context mContext;
	Activity mActivity;
	String mLanguage;
	String mTitle;
	String mQuery = null;
	String mQueryType = null;
	double lat, log;
	boolean bShowOnMap = false;
	ListView lvInstruction, lvFoamTree, lvResult;
	GoogleMap mMap = null;
	ArrayList<NearbyInfo> mNearbyInfoList = new ArrayList<NearbyInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		mContext = this;
		mActivity = this;

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		lat = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		radius = intent.getIntExtra("RADIUS", 1000);
		mTitle = intent.getStringExtra("Title");
		if (mTitle == null)
			mTitle = intent.getBooleanExtra("MyLocation", false) ? Translation.translation(mLanguage, "目前位置", "MyLocation") : "";
		bShowOnMap = "1".equals(intent.getStringExtra("ShowOnMap"));

		lvInstruction = (ListView) findViewById(R.id.lvNearbyInstruction);
		lvFoamTree = (ListView) findViewById(R.id.lvNearbyFoamTree);
		lvResult = (ListView) findViewById(R.id.lvNearbyResult);
		lvResult.setOnItemClickListener(clickResult);

		LinearLayout llMap = (LinearLayout) findViewById(R.id.llNearbyMap);
		if (bShowOnMap) {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		} else {
			llMap.setVisibility(View.GONE);
		}

		String query = intent.getStringExtra("query");
		if (query == null)
			showFoamTree();
		else
			showNearbyName(query);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setOnMarkerClickListener(clickMarker);
		showNearbyOnMap();
	}

	// the category tiles: a FoamTree whose group tap calls FoamTreeType.showType(label, index)
	public void showFoamTree() {
		getActionBar().setTitle(Translation.translation(mLanguage, "附近地點", "Nearby"));
		showInstruction(Translation.translation(mLanguage, "點選一個類別,搜尋" + mTitle + "附近的地點", "Tap a category to search near " + mTitle), "");
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < NearbyTypes.AllTypeName.length; i++) {
			if (i == NearbyTypes.bikeIndex && !supportedBikeCity.contains(Config.cityId.size() > 0 ? Config.cityId.get(0) : ""))
				continue;
			if (i >= NearbyTypes.buspositionIndex) // the tiles are the kinds before the bus positions
				break;
			String label = Translation.translation(mLanguage, NearbyTypes.AllTypeName[i], NearbyTypes.AllType[i].replace("_", " ").replace("|", " / "));
			if (groups.length() > 0)
				groups.append(",");
			groups.append("{label:" + JSONObject.quote(label) + ",weight:" + (NearbyTypes.AllTypeName.length - i) + ",idx:" + i + "}");
		}
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<script src=\"foamtree.min.js\"></script></head>"
				+ "<body style=\"margin:0\"><div id=\"visualization\" style=\"width:100%;height:350px\"></div><script>"
				+ "new CarrotSearchFoamTree({id:\"visualization\",dataObject:{groups:[" + groups + "]},"
				+ "onGroupClick:function(event){if(event.group){FoamTreeType.showType(event.group.label,\"\"+event.group.idx);}}});"
				+ "</script></body></html>";
		lvFoamTree.setAdapter(new AdaptorNearbyFoamTree(this, this, this, html, mLanguage, lat, log));
		lvFoamTree.setVisibility(View.VISIBLE);
		lvResult.setVisibility(View.GONE);
	}

	// searches the places of a category label (or a type key, or a keyword) within radius; may run off the UI thread
	public void showNearbyName(final String name) {
		mQuery = name;
		final int searchRadius = radius;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActionBar().setTitle(name);
				lvFoamTree.setVisibility(View.GONE);
				lvResult.setVisibility(View.VISIBLE);
				showInstruction(describeQuery(name, searchRadius), Translation.translation(mLanguage, "搜尋中...", "Searching..."));
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<NearbyInfo> list = searchNearby(name, searchRadius);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNearbyResult(name, searchRadius, list);
					}
				});
			}
		}).start();
	}

	String describeQuery(String name, int searchRadius) {
		return Translation.translation(mLanguage, mTitle + "附近" + searchRadius + "公尺內的" + name, name + " within " + searchRadius + "m of " + mTitle);
	}

	void showInstruction(String msg, String msg2) {
		lvInstruction.setAdapter(new AdaptorNearbyInstruction(this, msg, msg2, mLanguage));
	}

	// the places of name within searchRadius of the point, nearest first
	ArrayList<NearbyInfo> searchNearby(String name, int searchRadius) {
		String type = NearbyTypes.getType(name);
		if (type == null && NearbyTypes.getName(name) != null)
			type = name;
		mQueryType = (type == null) ? name : type;

		ArrayList<NearbyInfo> found;
		if ("bike".equals(type))
			found = downloadNearbyBike();
		else if ("BusPosition".equals(type))
			found = downloadNearbyBus(searchRadius);
		else
			found = downloadNearbyPlace(type, name, searchRadius);

		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		for (NearbyInfo info : found) {
			if (GPSDistance.GetDistance(lat, log, info.lat, info.lon) <= searchRadius)
				list.add(info);
		}
		Collections.sort(list, new Comparator<NearbyInfo>() {
			@Override
			public int compare(NearbyInfo a, NearbyInfo b) {
				return Double.compare(GPSDistance.GetDistance(lat, log, a.lat, a.lon), GPSDistance.GetDistance(lat, log, b.lat, b.lon));
			}
		});
		return list;
	}

	// bike stations of the city (MOTC station list; rent / return counts where the data layer has them)
	ArrayList<NearbyInfo> downloadNearbyBike() {
		try {
			String cityId = Config.cityId.get(0);
			BikeInfoLoader loader = new BikeInfoLoader();
			ArrayList cityList = new ArrayList();
			cityList.add(cityId);
			NearbyQueryInfo info = loader.parseBikeRecords(loader.buildStationCsv(cityId), true, cityList);
			if (info != null)
				return info.nearbyInfoList;
		} catch (Exception e) {
		}
		return new ArrayList<NearbyInfo>();
	}

	// the buses on the road of the routes that stop within searchRadius (the data layer's bus positions)
	ArrayList<NearbyInfo> downloadNearbyBus(int searchRadius) {
		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		try {
			HashSet<String> routeIds = new HashSet<String>();
			for (StopInfo stopInfo : Util.getTransferStopInfo(lat, log, searchRadius, true))
				routeIds.add(stopInfo.routeId);
			for (String routeId : routeIds) {
				ArrayList buses = BusQueryFacade.getBusLocation(routeId);
				for (int i = 0; i < buses.size(); i++) {
					BusLocationInfo bus = (BusLocationInfo) buses.get(i);
					list.add(new NearbyInfo(bus.lat, bus.lon, ReadBusInfoDB.getRouteName(routeId) + " " + bus.plateNum, "",
							"bus:" + routeId + ":" + bus.plateNum, 0, bus.stopInfo == null ? "" : bus.stopInfo.name()));
				}
			}
		} catch (Exception e) {
		}
		return list;
	}

	// Places nearby search: by type (each of "a|b"), or by keyword when type is null
	ArrayList<NearbyInfo> downloadNearbyPlace(String type, String keyword, int searchRadius) {
		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		HashSet<String> placeIds = new HashSet<String>();
		String[] types = (type == null) ? new String[] {null} : type.split("\\|");
		for (String t : types) {
			try {
				String url = StringDecoder2.urlPrefix(1) + "maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + lat + "," + log
						+ "&radius=" + searchRadius + (t == null ? "&keyword=" + URLEncoder.encode(keyword, "UTF-8") : "&type=" + t)
						+ "&language=" + (mLanguage.equals("En") ? "en" : "zh-TW") + "&key=" + URLEncoder.encode(getApiKey(), "UTF-8");
				NearbyQueryInfo info = parsePlaces(new HttpRequestClient().request(url, null, "GET", null, false, 5000, 10000, 1));
				for (NearbyInfo nearbyInfo : info.nearbyInfoList) {
					if (placeIds.add(nearbyInfo.placeId))
						list.add(nearbyInfo);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	// the app's Maps key (manifest meta-data), "" when none
	String getApiKey() {
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.getString("com.google.android.geo.API_KEY") != null)
				return metaData.getString("com.google.android.geo.API_KEY");
		} catch (Exception e) {
		}
		return "";
	}

	// a Places nearby-search answer: results[] {geometry.location {lat, lng}, name, icon, place_id, rating, vicinity}, next_page_token
	static NearbyQueryInfo parsePlaces(String json) {
		ArrayList<NearbyInfo> list = new ArrayList<NearbyInfo>();
		String nextPageToken = null;
		try {
			JSONObject root = new JSONObject(json);
			JSONArray results = root.optJSONArray("results");
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject place = results.getJSONObject(i);
				JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
				list.add(new NearbyInfo(location.getDouble("lat"), location.getDouble("lng"), place.optString("name"), place.optString("icon"),
						place.optString("place_id"), place.optDouble("rating", 0), place.optString("vicinity")));
			}
			if (root.has("next_page_token"))
				nextPageToken = root.getString("next_page_token");
		} catch (Exception e) {
		}
		return new NearbyQueryInfo(nextPageToken, list);
	}

	void showNearbyResult(String name, int searchRadius, ArrayList<NearbyInfo> list) {
		if (!name.equals(mQuery))
			return; // a later search is under way
		mNearbyInfoList = list;
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (NearbyInfo info : list) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", info.name);
			row.put("detail", formatDistance(GPSDistance.GetDistance(lat, log, info.lat, info.lon)) + "  " + formatDetail(info));
			rows.add(row);
		}
		lvResult.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] {"name", "detail"},
				new int[] {android.R.id.text1, android.R.id.text2}));
		String msg2;
		if (list.size() == 0)
			msg2 = Translation.translation(mLanguage, "找不到符合的地點", "Nothing found");
		else
			msg2 = Translation.translation(mLanguage, "共" + list.size() + "筆,由近到遠", list.size() + " found, nearest first");
		showInstruction(describeQuery(name, searchRadius), msg2);
		showNearbyOnMap();
	}

	String formatDistance(double meters) {
		if (meters < 1000)
			return String.format("%.0f", meters) + Translation.translation(mLanguage, "公尺", "m");
		return String.format("%.1f", meters / 1000) + Translation.translation(mLanguage, "公里", "km");
	}

	// a bike station's vicinity is "address@@capacity[@@rent@@return@@status]"
	String formatDetail(NearbyInfo info) {
		if (info.placeId == null || !info.placeId.startsWith("bike:"))
			return info.vicinity;
		String[] parts = info.vicinity.split("@@");
		String detail = parts[0];
		if (parts.length >= 4)
			detail += "  " + Translation.translation(mLanguage, "可借" + parts[2] + " 可還" + parts[3], "Rent " + parts[2] + " Return " + parts[3]);
		else if (parts.length >= 2)
			detail += "  " + Translation.translation(mLanguage, "車位" + parts[1], "Docks " + parts[1]);
		return detail;
	}

	// the point, the radius and the places on the map (ShowOnMap)
	void showNearbyOnMap() {
		if (mMap == null)
			return;
		try {
			mMap.clear();
			LatLng center = new LatLng(lat, log);
			IconGenerator iconGenerator = new IconGenerator(mContext);
			iconGenerator.setStyle(6);
			mMap.addMarker(new MarkerOptions().position(center).icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mTitle)))
					.title("").snippet(""));
			for (int i = 0; i < mNearbyInfoList.size(); i++) {
				NearbyInfo info = mNearbyInfoList.get(i);
				iconGenerator = new IconGenerator(mContext);
				iconGenerator.setStyle(2);
				mMap.addMarker(new MarkerOptions().position(new LatLng(info.lat, info.lon))
						.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(info.name))).title(info.name).snippet("" + i));
			}
			mMap.addCircle(new CircleOptions().center(center).radius(radius).strokeColor(Color.GRAY).fillColor(Color.TRANSPARENT).strokeWidth(1));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, (float) (16 - Math.log(Math.max(radius, 500) / 500.0) / Math.log(2))));
		} catch (Exception e) {
		}
	}

	GoogleMap.OnMarkerClickListener clickMarker = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			try {
				showNearbyDetail(mNearbyInfoList.get(Integer.parseInt(marker.getSnippet())));
			} catch (Exception e) {
			}
			return true;
		}
	};

	AdapterView.OnItemClickListener clickResult = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int index, long id) {
			showNearbyDetail(mNearbyInfoList.get(index));
		}
	};

	// the place on a map with the walking path from the point
	void showNearbyDetail(NearbyInfo info) {
		Intent intent = new Intent(mContext, NearbyDetailFullScreenActivity.class);
		intent.putExtra("Title", info.name);
		intent.putExtra("query", mTitle);
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", log);
		intent.putExtra("placelagitude", info.lat);
		intent.putExtra("placelogitude", info.lon);
		intent.putExtra("address", formatDetail(info));
		intent.putExtra("querytype", mQueryType);
		intent.putExtra("Language", mLanguage);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
