package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.ServerConfig;
import com.calretro.busquery.util.MRTRoute;
import com.calretro.busquerysystembeta.nearby.NearbyActivity;
import com.calretro.busquerysystembeta.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystembeta.nearby.NearbyTypes;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystembeta.recentinfo.RecentFontSize;

import java.util.ArrayList;

/**
 * Static helpers of the screens: the texts of arrival estimates, distances, route directions and colours, the banner
 * room, and the screens they open (nearby places, street view, walking route, web pages).
 */
public class ShowDetailInfo {

	// ---------------- set-up

	// the paths that the app's screens and the widget share, once the files folder is known (DBResource.readConfig)
	public static void preConfig(Context context) {
		WidgetByPassActivity.setWidgetImagePath(Config.rootPath);
	}

	// the configuration, the city database and the host's source types, when a screen starts without MainActivity
	// (a widget's visit); runs off the UI thread
	public static void checkDBStatusAndLoad(Activity activity, Context context, String lang, String widgetActivityType) {
		DBResource.readConfig(context, false);
		preConfig(context);
		if (!ReadBusInfoDB.isInitialized())
			DBResource.initialKernel(context, lang);
		if (!ShowEventAndMotcSourceType.bSourceTypeInitialized)
			ShowEventAndMotcSourceType.getRouteSourceType(context);
	}

	// ---------------- banner ads: the room of a standard banner (50dp)

	public static void adjustLayoutHeightForAds(Activity activity, Context context, View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = (int) (50 * context.getResources().getDisplayMetrics().density);
		view.setLayoutParams(params);
	}

	public static void adjustLayoutHeightForBannerAds(Activity activity, Context context, LinearLayout layout) {
		adjustLayoutHeightForAds(activity, context, layout);
	}

	// the picture fades in and out (forever, or 3 times and then hides when hideAtEnd)
	public static void animate(final ImageView imageView, int imageResId, boolean forever, final boolean hideAtEnd) {
		imageView.setImageResource(imageResId);
		imageView.setVisibility(View.VISIBLE);
		Animation fade = new AlphaAnimation(0, 1);
		fade.setDuration(1000);
		fade.setRepeatMode(Animation.REVERSE);
		fade.setRepeatCount(forever ? Animation.INFINITE : 5);
		fade.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (hideAtEnd)
					imageView.setVisibility(View.GONE);
			}
		});
		imageView.startAnimation(fade);
	}

	// ---------------- texts

	// estimate (s) or code as text in the language of Translation.setLanguage
	public static String convertEstimateTime(int estimateTime, String routeId) {
		return convertEstimateTimeCircle(estimateTime, routeId, RecentFontSize.getArrivalTimeText(Translation.mLanguage, 0));
	}

	// arrivalTime: the texts of arriving, approaching, not departed, last bus left, no service (RecentFontSize);
	// codes (EstimateTimeInfo): -1 no estimate, -2 not stopping, -3 last bus gone, -4 no service today, -98 timetable only
	public static String convertEstimateTimeCircle(int estimateTime, String routeId, String[] arrivalTime) {
		boolean bEnglish = Translation.isEnglish(Translation.mLanguage);
		if (estimateTime == -98)
			return "--";
		if (estimateTime == -2)
			return bEnglish ? "Not Stopping" : "交管不停靠";
		if (estimateTime == -3)
			return arrivalTime[3];
		if (estimateTime == -4)
			return arrivalTime[4];
		if (estimateTime < 0)
			return arrivalTime[2];
		if (estimateTime < 30)
			return arrivalTime[0];
		if (estimateTime < 120)
			return arrivalTime[1];
		return (estimateTime / 60) + (bEnglish ? "min" : "分");
	}

	// seconds from "HH:mm" to "HH:mm" (the next day when the second is earlier); only the first 5 characters count
	public static int diffHHMM(String from, String to) {
		int diff = (Integer.parseInt(to.substring(0, 2)) * 60 + Integer.parseInt(to.substring(3, 5))
				- Integer.parseInt(from.substring(0, 2)) * 60 - Integer.parseInt(from.substring(3, 5))) * 60;
		return diff < 0 ? diff + 86400 : diff;
	}

	// "123公尺" / "1.2公里" ("m" / "km" in English)
	public static String resolveDisplayUnit(String lang, double meters) {
		if (meters < 1000)
			return (int) meters + Translation.translation(lang, "公尺", "m");
		return String.format("%.1f", meters / 1000) + Translation.translation(lang, "公里", "km");
	}

	// the estimate text of the source on one line
	public static String removebrArrivalTime(String text) {
		return text.replace("<br>", " ");
	}

	// the route's colours on its name: the user's (RecentCustomRouteColor), else its company's; false when it has none
	public static boolean formatRouteColor(TextView textView, String routeId) {
		Integer[] colors = RecentCustomRouteColor.getRouteColor(routeId);
		if (colors != null) {
			textView.setTextColor(colors[0]);
			textView.setBackgroundColor(colors[1]);
			return true;
		}
		String background = ReadBusInfoDB.getCompanyRouteColor(routeId);
		if (background == null || background.isEmpty())
			return false;
		textView.setBackgroundColor(Color.parseColor("#" + background));
		textView.setTextColor(Color.parseColor("#" + ReadBusInfoDB.getCompanyRouteTextColor(routeId)));
		return true;
	}

	// the terminal the stop's direction goes to
	public static String getRouteDestination(StopInfo stopInfo) {
		return getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, true);
	}

	// "往 <terminal>"
	public static String getRouteDestinationFinal(StopInfo stopInfo) {
		return getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, false);
	}

	// goBack "0" goes to the route's destination, "1" to its departure; bNameOnly: without "往"
	public static String getRouteDestinationFinal(String routeId, String goBack, boolean bNameOnly) {
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if (routeInfo == null)
			return "";
		String terminal = "1".equals(goBack) ? routeInfo.departure : routeInfo.destination;
		return bNameOnly ? terminal : Translation.translation("往") + " " + terminal;
	}

	public static boolean isMRTRoute(String routeId) {
		return MRTRoute.isMRTRoute(routeId);
	}

	// the same route and direction is in the list already
	public static boolean checkExistStopInfo(ArrayList<StopInfo> stopInfoList, StopInfo stopInfo) {
		for (StopInfo st : stopInfoList) {
			if (st.routeId.equals(stopInfo.routeId) && st.goBack.equals(stopInfo.goBack))
				return true;
		}
		return false;
	}

	// the destination of a query "...到<place>(的公車)" for the walking-route map, null when it names none
	public static String reformQueryForDirectionMap(String query) {
		if (query == null || !query.contains("到"))
			return null;
		String destination = query.substring(query.lastIndexOf("到") + 1).replaceAll("(的)?(公車|捷運)?[?？]*$", "").trim();
		return destination.isEmpty() ? null : destination;
	}

	// ---------------- screens

	public static void showGoogleStreetView(Activity activity, Context context, String lang, double lat, double lon) {
		Intent intent = new Intent(context, NearbyStreetViewActivity.class);
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", lon);
		intent.putExtra("Title", Translation.translation(lang, "此位置", "This place"));
		intent.putExtra("Language", lang);
		context.startActivity(intent);
	}

	public static void showStreetViewOnWebView(WebView webView, double lat, double lon) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(ServerConfig.getPrefix(1) + "www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + lat + "," + lon);
	}

	// a picture (a hint's) fitted to the web view's width
	public static void showWebView(WebView webView, String path) {
		webView.loadDataWithBaseURL(null, "<html><body style='margin:0'><img src='" + path + "' width='100%'></body></html>",
				"text/html", "UTF-8", null);
	}

	// the weather of the city (its name from Config.isSupportGoogleWeather) in a web page
	public static void showWeather(Context context, String lang, String cityId) {
		String title = Translation.translation(lang, "天氣概況", "Weather");
		String url = ServerConfig.getPrefix(1) + "www.google.com/search?q="
				+ Uri.encode(Config.isSupportGoogleWeather(cityId) + " " + Translation.translation(lang, "天氣", "weather"));
		IntroductionActivity.showWebPage(context, lang, title, url);
	}

	// the walking route from the position (or from fromStation) to toStation
	public static void showLocationRoute(Activity activity, Context context, String lang, String address, double lat, double lon,
			String fromStation, String toStation) {
		showLocationRoute(activity, context, lang, address, lat, lon, fromStation, toStation, toStation);
	}

	// destination: a place text or "lat,lon"; null: the map at the position
	public static void showLocationRoute(Activity activity, Context context, String lang, String address, double lat, double lon,
			String fromStation, String toStation, String destination) {
		if (fromStation != null && !fromStation.isEmpty() && destination != null) {
			LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(activity, context, fromStation, destination, "w");
			return;
		}
		Intent intent = new Intent(context, LocationRouteActivity.class);
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", lon);
		intent.putExtra("Language", lang);
		intent.putExtra("query", destination);
		context.startActivity(intent);
	}

	// nearby places of a kind (NearbyTypes) around a point, on a map; the hint says what to do there
	public static void showNearbyInfoOnMap(Context context, int nearbyIndex, String lang, String title, double lat, double lon,
			int radius, String hint) {
		ToastCompat.makeText(context, hint, Toast.LENGTH_LONG).show();
		showNearby(context, lang, NearbyTypes.AllTypeName[nearbyIndex], title, lat, lon, radius, true);
	}

	public static void showNearbyBikeInfo(Context context, String lang, String title, double lat, double lon) {
		showNearby(context, lang, NearbyTypes.AllTypeName[NearbyTypes.bikeIndex], title, lat, lon, 1000, false);
	}

	public static void showNearbyTrafficInfo(Context context, String lang, String title, double lat, double lon) {
		showNearby(context, lang, NearbyTypes.AllTypeName[NearbyTypes.trafficIndex], title, lat, lon, 2000, false);
	}

	public static void showNearbyTaxiStandInfo(Context context, String lang, String title, double lat, double lon) {
		showNearby(context, lang, NearbyTypes.AllTypeName[NearbyTypes.taxiStandIndex], title, lat, lon, 1000, false);
	}

	public static void showNearbyBusPositionInfo(Context context, String lang, String title, double lat, double lon,
			boolean bShowOnMap) {
		showNearby(context, lang, NearbyTypes.AllTypeName[NearbyTypes.buspositionIndex], title, lat, lon, 1000, bShowOnMap);
	}

	static void showNearby(Context context, String lang, String query, String title, double lat, double lon, int radius,
			boolean bShowOnMap) {
		Intent intent = new Intent(context, NearbyActivity.class);
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", lon);
		intent.putExtra("Language", lang);
		intent.putExtra("query", query);
		intent.putExtra("RADIUS", radius);
		intent.putExtra("Title", title);
		if (bShowOnMap)
			intent.putExtra("ShowOnMap", "1");
		context.startActivity(intent);
	}
}
