package com.calretro.busquerysystembeta.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.Config;
import com.calretro.busquerysystembeta.RouteStopActivity;
import com.calretro.busquerysystembeta.Translation;
import com.calretro.busquerysystembeta.recentinfo.CarTracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

// The arrival alarms of CarTracking (set by AdaptorCarInfo's bell): every Config.RefreshTime seconds the arrivals of
// each alarmed route are downloaded again and the alarm's notification (id + 300) tells how far the bus is; when the
// bus is within the chosen distance (metres, or a number of stops) or has reached the stop, the notification rings
// (and pops up with bOverlayNotification), the alarm is removed, and the service stops when no alarm is left.
// With bSayStopNameGetOnOff the stops the bus comes to and its arrival are spoken.
public class CarTrackingNotification extends Service {
	public static boolean bOverlayNotification = false;
	public static boolean bSayStopNameGetOnOff = true;
	static String mLanguage = "Zh_tw";

	static final String CHANNEL_TRACKING = "cartracking";
	static final String CHANNEL_ARRIVAL = "cartrackingarrival";
	static final String CHANNEL_ARRIVAL_POPUP = "cartrackingarrivalpopup";
	static final int FOREGROUND_ID = 299;

	Timer timer = null;
	TTS tts = null;
	HashMap<String, String> approachingStop = new HashMap<String, String>(); // alarm msg -> the stop the bus came to last

	public static void startService(String lang, Context context) {
		mLanguage = lang;
		Intent intent = new Intent(context, CarTrackingNotification.class);
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Config.rootPath == null) {
			Config.rootPath = getFilesDir().getAbsolutePath();
		}
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_TRACKING,
					Translation.translation(mLanguage, "公車動態", "Bus tracking"), NotificationManager.IMPORTANCE_LOW));
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ARRIVAL,
					Translation.translation(mLanguage, "到站提醒(鈴聲)", "Arrival alarm (ringtone)"), NotificationManager.IMPORTANCE_DEFAULT));
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ARRIVAL_POPUP,
					Translation.translation(mLanguage, "到站提醒(彈跳視窗及鈴聲)", "Arrival alarm (popup and ringtone)"), NotificationManager.IMPORTANCE_HIGH));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(FOREGROUND_ID, buildNotification(CHANNEL_TRACKING, Translation.translation(mLanguage, "到站提醒", "Arrival alarm"),
				Translation.translation(mLanguage, "正在追蹤公車動態", "Tracking the bus"), null, false));
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkAlarms();
				}
			}, 0, Math.max(Config.RefreshTime, 10) * 1000L);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		if (tts != null) {
			tts.shutDown();
		}
		stopForeground(true);
		super.onDestroy();
	}

	void checkAlarms() {
		try {
			ArrayList<String[]> alarms = CarTracking.readBusArrivalStop();
			for (int i = 0; i < alarms.size(); i++) {
				checkAlarm(alarms.get(i));
			}
			if (CarTracking.readBusArrivalStop().size() == 0) {
				stopSelf();
			}
		} catch (Exception e) {
		}
	}

	// alarm {id, msg "routeId:plateNum:stopName@@stopId@@visit:lat:lon:label", distance}
	void checkAlarm(String[] alarm) {
		try {
			String msg = alarm[1];
			String key = msg.substring(0, msg.lastIndexOf(':'));
			String[] items = msg.split(":");
			String routeId = items[0];
			String plateNum = items[1];
			String[] stopItems = items[2].split("@@");
			String stopName = stopItems[0];
			String label = items[items.length - 1];
			boolean byStops = label.endsWith("站") || label.endsWith("stops");
			int distance = Integer.parseInt(alarm[2]);
			int notifyId = Integer.parseInt(alarm[0]) + 300;

			ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
			StopInfo target = null;
			for (int i = 0; stops != null && i < stops.size(); i++) {
				if (stops.get(i).stopId.equals(stopItems[1])) {
					target = stops.get(i);
				}
			}
			if (target == null) {
				return;
			}

			// the arrivals of the route again
			DownloadEstimateTime estimateTime = new DownloadEstimateTime();
			if (DownloadEstimateTime.isEstimateTimeByStopIdCity(routeId)) {
				estimateTime.downloadArrivalTimeKernel(DownloadEstimateTime.downloadQueueId(target), "", true);
			} else {
				estimateTime.downloadArrivalTimeKernel(routeId, "", true);
			}
			Util.refreshArrivalTime(stops);

			// the stop the bus comes to next: the stop of the alarm's direction that the bus's plate is shown at
			StopInfo coming = null;
			for (int i = 0; i < stops.size(); i++) {
				StopInfo stop = stops.get(i);
				if (stop.goBack.equals(target.goBack) && plateNum.equals(stop.plateNum) && stop.estimateTime >= 0
						&& (coming == null || stop.sequenceNo < coming.sequenceNo)) {
					coming = stop;
				}
			}

			boolean arrived = false;
			String status;
			if (coming == null) {
				// not on the road: it has reached the stop when it was seen coming before
				arrived = approachingStop.containsKey(msg);
				status = Translation.translation(mLanguage, "尚未發車或已無動態", "Not on the road");
			} else if (coming.sequenceNo > target.sequenceNo) {
				arrived = true;
				status = "";
			} else {
				int stopsAway = target.sequenceNo - coming.sequenceNo;
				double metres = GPSDistance.GetDistance(coming.lat(), coming.log(), target.lat(), target.log());
				arrived = byStops ? stopsAway <= distance : metres <= distance;
				status = Translation.translation(mLanguage, "即將到達 " + coming.name() + ", 距離本站還有 " + stopsAway + " 站 (" + formatDistance(metres) + ")",
						"Coming to " + coming.name() + ", " + stopsAway + " stops (" + formatDistance(metres) + ") away");
				if (bSayStopNameGetOnOff && !coming.name().equals(approachingStop.get(msg))) {
					say(coming.name(), routeId);
				}
				approachingStop.put(msg, coming.name());
			}

			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String title = Translation.translation(mLanguage, plateNum + " 往 " + stopName + " (" + label + "時提醒)",
					plateNum + " to " + stopName + " (alarm at " + label + ")");
			if (arrived) {
				String text = Translation.translation(mLanguage, plateNum + " 即將抵達 " + stopName + ", 請準備上下車", plateNum + " is arriving at " + stopName);
				manager.notify(notifyId, buildNotification(bOverlayNotification ? CHANNEL_ARRIVAL_POPUP : CHANNEL_ARRIVAL, title, text, target, true));
				if (bSayStopNameGetOnOff) {
					say(Translation.translation(mLanguage, "公車即將抵達 " + stopName, "The bus is arriving at " + stopName), routeId);
				}
				CarTracking.removePossibleId(key);
				approachingStop.remove(msg);
			} else {
				manager.notify(notifyId, buildNotification(CHANNEL_TRACKING, title, status, target, false));
			}
		} catch (Exception e) {
		}
	}

	void say(String text, String routeId) {
		if (tts == null) {
			tts = new TTS(this, text, routeId);
		} else {
			tts.speak(text);
		}
	}

	String formatDistance(double metres) {
		if (metres < 1000) {
			return Translation.translation(mLanguage, Math.round(metres) + "公尺", Math.round(metres) + "m");
		}
		return Translation.translation(mLanguage, String.format("%.1f公里", metres / 1000), String.format("%.1fkm", metres / 1000));
	}

	// a notification; tapping it opens the route at the alarmed stop; alarm: it rings (and pops up on its channel)
	Notification buildNotification(String channel, String title, String text, StopInfo stop, boolean alarm) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, channel) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text)).setOnlyAlertOnce(!alarm).setAutoCancel(alarm);
		if (alarm) {
			builder.setDefaults(Notification.DEFAULT_ALL).setPriority(bOverlayNotification ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
		} else {
			builder.setOngoing(true).setPriority(Notification.PRIORITY_LOW);
		}
		if (stop != null) {
			Intent intent = new Intent(this, RouteStopActivity.class);
			intent.putExtra("RouteID", stop.routeId);
			intent.putExtra("GoBack", Integer.parseInt(stop.goBack));
			intent.putExtra("StopID", stop.stopId);
			intent.putExtra("Language", mLanguage);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, stop.stopId.hashCode(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
}
