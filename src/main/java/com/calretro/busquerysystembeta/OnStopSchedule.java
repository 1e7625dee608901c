/*
 * Shows one route's timetable for a stop in a dialog, along with the stop's live arrival estimate;
 * when bShowBusSchedule is set it shows the route's departure timetable for a chosen date instead.
 * viewStopSchedule records the stop and starts viewStopScheduleTask. In the background, that task
 * picks a schedule source from the route prefix and city support, builds an HTML string, refreshes
 * the stop's arrival estimate, and then hands both to showStopSchedule on the UI thread.
 * showStopSchedule inflates the dialog, stores the schedule and stop in fields, and wires buttons
 * whose listeners reuse that state: sorting re-renders mSchedule, the date buttons change
 * stopScheduleDate and rerun the task, and the map and log buttons act on mLongClickedStopInfo.
 * Both background tasks share barProgressDialog.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.adaptor.AdaptorBusStop;
import com.calretro.busquerysystembeta.adaptor.ShowOneStopSchedule;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystembeta.recentinfo.RecentMode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-dialog state that the click listeners read later, so showStopSchedule must have run
 * before any of those listeners fire.
 */
public class OnStopSchedule {
    Activity mActivity;
    Context mContext;
    String mLanguage;
    ProgressDialog barProgressDialog;
    Dialog dialogSchedule;
    View dialogView;
    /**
     * Sort mode for the stop schedule: 0 keeps the fetched order and 1 starts a new line at each
     * hour change. clickSort flips it, and showStopSchedule resets it to 0.
     */
    int mSortType = 0;
    /**
     * Raw HTML schedule from the last task run, kept unsorted so that each toggle re-sorts from
     * the original.
     */
    String mSchedule = "";
    /**
     * Stop passed to viewStopSchedule; the date buttons and the detail button reuse it to rerun or
     * open schedules.
     */
    StopInfo mStopInfo;
    /**
     * Stop of the dialog now shown, set by showStopSchedule; the map and drive-log listeners act
     * on it.
     */
    StopInfo mLongClickedStopInfo;
    /**
     * Recomputed for every dialog in showStopSchedule; it chooses between the trip-prediction view
     * and the drive-log view.
     */
    boolean isGTFSRoute = false;
    public boolean bShowMapButton = true;
    /**
     * Switches the class between stop mode (false: one direction, live estimate, sort button) and
     * route timetable mode (true: all directions, date bar, no live estimate).
     */
    public boolean bShowBusSchedule = false;
    DatePickerDialog dPicker;
    /**
     * Date sent with the frequency request. Every write uses the same dashed year-month-day
     * layout, and setDatePicker and showStopSchedule rely on it by taking substrings at fixed
     * positions.
     */
    String stopScheduleDate = "";
    /**
     * Set through setShowDvLog; when false, the drive-log / trip-prediction button is hidden
     * whatever the route.
     */
    boolean bShowIvLog = true;

    public OnStopSchedule(Activity act, Context ctx, String lang) {
        mActivity = act;
        mContext = ctx;
        mLanguage = lang;
        bShowMapButton = true;
        bShowBusSchedule = false;
        bShowIvLog = true;
        // Starts on today's date; the picker opens on the current calendar day to match.
        stopScheduleDate = AdaptorBusStop.getToday();

        final Calendar c = Calendar.getInstance();
        dPicker = new DatePickerDialog(mActivity,
                DatePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                datePickerListener,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Entry point. The stop is stored before the task starts so that later date changes can rerun
     * the task for the same stop.
     */
    public void viewStopSchedule(StopInfo stopInfo) {
        mStopInfo = stopInfo;
        viewStopScheduleTask task = new viewStopScheduleTask(stopInfo);
        task.execute();
    }

    public void setShowDvLog(boolean showDvLog) {
        bShowIvLog = showDvLog;
    }

    /**
     * Keeps the date field and the picker in step, so the picker next opens on the date being
     * shown.
     */
    public void setCarInfoScheduleDate(String date) {
        stopScheduleDate = date;
        setDatePicker(stopScheduleDate);
    }

    /**
     * Parses a year-month-day string by position: characters 0-4 give the year, 5-7 the month
     * (minus one, because the picker counts months from 0) and 8-10 the day. If the string is too
     * short or not numeric, it falls back to the current date.
     */
    public void setDatePicker(String date) {
        try {
            dPicker = new DatePickerDialog(mActivity,
                    DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, Integer.parseInt(date.substring(0, 4)),
                    Integer.parseInt(date.substring(5, 7)) - 1,
                    Integer.parseInt(date.substring(8, 10)));
        } catch (Exception e) {
            final Calendar c = Calendar.getInstance();
            dPicker = new DatePickerDialog(mActivity,
                    DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));

        }
    }

    /**
     * Fetches the schedule off the UI thread and returns it as HTML. It also sets mArrivalTimeText
     * and the two schedule flags, which onPostExecute reads. Its mStopInfo field shadows the outer
     * one, but viewStopSchedule and the date listeners both pass the same stop.
     */
    private class viewStopScheduleTask extends AsyncTask<Void, Void, String> {
        StopInfo mStopInfo;
        /**
         * Live estimate text for the stop; it stays empty in route timetable mode, where no
         * estimate is fetched.
         */
        String mArrivalTimeText = "";
        /**
         * True when the frequency data says a per-stop timetable exists; only the frequency branch
         * can set it, and it then triggers the single-stop download at the end.
         */
        boolean bHasStopSchedule = false;
        /**
         * Set by the two direct timetable branches; together with bHasStopSchedule it decides
         * whether the sort button is offered.
         */
        boolean bHasGTFSSchedule = false;

        public viewStopScheduleTask(StopInfo stopInfo) {
            mStopInfo = stopInfo;
        }

        @Override
        protected void onPreExecute() {
            //show progress dialog
            barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
        }

        @Override
        protected String doInBackground(Void... urls) {
            // Every failure below is caught, so the task returns whatever HTML was built before
            // the error, possibly an empty string.
            String stopSchedule = "";
            try {
                bHasStopSchedule = false;
                bHasGTFSSchedule = false;
                // Branch order matters: the "edb" prefix is checked before city support, and both
                // direct-timetable branches apply only in stop mode. Route timetable mode always
                // falls through to the frequency data.
                if (!bShowBusSchedule && mStopInfo.routeId.startsWith("edb")) {
                    stopSchedule = Cc.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack,
                            mStopInfo.stopId, mStopInfo.sequenceNo, 10000, Config.pName);

                    if (!bShowBusSchedule) {
                        // Renames the section heading so the reader knows the times belong to this
                        // stop rather than the whole route.
                        stopSchedule = stopSchedule.replace("Timetables", "Scheduled Timetables of this Stop");
                    }
                    bHasGTFSSchedule = true;
                } else if (!bShowBusSchedule && (DownloadEstimateTime.isSupportedGFTSScheduleCity(mStopInfo.stopLocationId) ||
                        DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId))) {
                    int stopSeqNo = mStopInfo.sequenceNo;
                    stopSchedule = Cc.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId,
                            stopSeqNo);

                    if (!bShowBusSchedule) {
                        stopSchedule = stopSchedule.replace("Scheduled Timetables", "Scheduled Timetables of this Stop");
                    }
                    bHasGTFSSchedule = true;
                } else {
                    // Frequency branch. The JSON is an array with one object per direction: "d" is
                    // the direction, "a" the departure times, "s"/"e" the first and last
                    // departure, "n"/"m" the minimum and maximum interval, and "h" marks
                    // frequency-based service.
                    String json = getFrequencySchedule(mStopInfo.routeId);

                    if (!json.isEmpty()) {
                        try {
                            JSONArray jsonArray = new JSONArray(json);
                            JSONObject reminder;
                            String strDestination = "";
                            String strTravelTime = "";
                            // Maps each direction to a one-element list holding its first
                            // departure time; getSingleCycleRoute uses it to build the travel-time
                            // line.
                            HashMap datedRecords = new HashMap();
                            try {
                                // Acts as a while loop: it collects first departures until j
                                // reaches the array length, then computes the travel-time text
                                // once and breaks. A direction with no times is left out of the
                                // map.
                                for (int j = 0; ; ) {
                                    if (j < jsonArray.length()) {
                                        reminder = jsonArray.getJSONObject(j);
                                        strDestination = reminder.get("d").toString();
                                        JSONArray temps = reminder.getJSONArray("a");
                                        if (temps.length() > 0) {
                                            ArrayList tempArrayList = new ArrayList();
                                            tempArrayList.add(temps.getString(0));
                                            datedRecords.put(strDestination, tempArrayList);
                                        }
                                        j++;
                                    } else {
                                        strTravelTime = AdaptorBusStop.getSingleCycleRoute(mLanguage, mStopInfo.routeId, datedRecords);
                                        // A "<br>" is appended only when there is text, so an
                                        // empty travel line adds no blank line under each heading.
                                        if (!strTravelTime.isEmpty()) {
                                            strTravelTime += "<br>";
                                        }
                                        break;
                                    }
                                }//end of for
                            } catch (Exception e) {

                            }

                            String str = "";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String strdirection = jsonObject.get("d").toString();
                                // Red, bold, underlined heading with the direction's final
                                // destination; it is prefixed to every block this direction adds.
                                String strd = "<font color=#ff0000><u><b>" + ShowDetailInfo.getRouteDestinationFinal(mStopInfo.routeId, strdirection, false) + "</b></u></font><br>";
                                try {

                                    // The later checks override the earlier ones: hasrouteschedule
                                    // wins over hasstopschedule, the "edb" prefix forces true, and
                                    // a non-empty "travel" value forces false. The flag isn't
                                    // reset per element, so an element with neither key keeps the
                                    // previous element's value.
                                    if (jsonObject.has("hasstopschedule")) {
                                        bHasStopSchedule = jsonObject.get("hasstopschedule").toString().equals("1");
                                    }
                                    if (jsonObject.has("hasrouteschedule")) {
                                        bHasStopSchedule = jsonObject.get("hasrouteschedule").toString().equals("1");
                                    }

                                    if (mStopInfo.routeId.startsWith("edb")) {
                                        bHasStopSchedule = true;
                                    }
                                    String str2 = "";
                                    try {
                                        if (jsonObject.has("travel")) {
                                            str2 = jsonObject.getString("travel");
                                        }
                                    } catch (Exception e) {
                                        str2 = "";
                                    }
                                    if (!str2.isEmpty()) {
                                        bHasStopSchedule = false;
                                    }
                                } catch (Exception e) {
                                }
                                boolean bOnlyFrequencyMode = false;
                                // Directions that only run by frequency are shown even when they
                                // don't match the stop's direction.
                                bOnlyFrequencyMode = !bHasStopSchedule && jsonObject.has("h");

                                // In stop mode only the stop's own direction (d equal to goBack)
                                // or a frequency-only direction gets through; route timetable mode
                                // shows every direction.
                                if (bShowBusSchedule || jsonObject.get("d").toString().equals(mStopInfo.goBack) || bOnlyFrequencyMode) {
                                    // Without a stop timetable, only directions with "h" add a
                                    // frequency block; either way the loop moves on and lists no
                                    // departure times.
                                    if (!bHasStopSchedule) {
                                        String strStartTime = jsonObject.getString("s");
                                        String strEndTime = jsonObject.getString("e");
                                        String strMinFreq = jsonObject.get("n").toString();
                                        String strMaxFreq = jsonObject.get("m").toString();
                                        if (jsonObject.has("h")) {
                                            stopSchedule += strd + strTravelTime + "<br>";
                                            if (!strStartTime.isEmpty() && !strEndTime.isEmpty()) {
                                                stopSchedule += "<font color=#ff0000><u><b>";
                                                stopSchedule += Translation.translation(mLanguage, "依時間間隔發車", "Depart by Frequency");
                                                stopSchedule += "</b></u></font><br>";
                                                stopSchedule += Translation.translation(mLanguage, "總站發車時間: ", "Departure at Terminal: ") + strStartTime + " - " + strEndTime;
                                                stopSchedule += "<br>";
                                            }
                                            // Collapses equal bounds. For example, n=10 and m=15
                                            // render as "10-15", while n=m=10 renders as "10",
                                            // followed by the minutes suffix.
                                            if (!strMinFreq.isEmpty() || !strMaxFreq.isEmpty()) {
                                                stopSchedule += Translation.translation(mLanguage, "目前發車頻率: 每隔 ", "Frequency: ");
                                                if (strMinFreq.equals(strMaxFreq)) {
                                                    stopSchedule += strMinFreq;
                                                } else {
                                                    stopSchedule += strMinFreq + "-" + strMaxFreq;
                                                }
                                                stopSchedule += Translation.translation(mLanguage, " 分鐘發車", "min");
                                                stopSchedule += "<br>";
                                            }
                                            stopSchedule += "<br>";
                                        }
                                        continue;
                                    }

                                    // In stop mode a stop timetable is fetched separately after
                                    // the loop, so the route's departure list is skipped here.
                                    if (!bShowBusSchedule) {
                                        continue;
                                    }

                                    // All departure times go into one blue font element, each
                                    // followed by an em space. The builder is flushed every four
                                    // entries and once more after the loop; with six times, four
                                    // are flushed at the fourth and two at the end, and no line
                                    // breaks are added.
                                    String strallstime = "<font color=#0000ff>";
                                    JSONArray stimes = jsonObject.getJSONArray("a");
                                    int WCount = 0;
                                    StringBuilder tWStime = new StringBuilder();
                                    for (int k = 0; k < stimes.length(); k++) {
                                        tWStime.append(stimes.getString(k) + "&emsp;");
                                        WCount++;
                                        if (WCount == 4) {
                                            WCount = 0;
                                            strallstime += tWStime.toString();
                                            tWStime = new StringBuilder();
                                        }
                                    }
                                    if (!tWStime.toString().isEmpty()) {
                                        strallstime += tWStime.toString();
                                    }
                                    strallstime += "</font>";
                                    // A direction with an empty time list adds nothing, not even
                                    // its heading.
                                    if (stimes.length() <= 0) {
                                        continue;
                                    }
                                    stopSchedule += strd + strTravelTime + strallstime;
                                    stopSchedule += "<br><br>";
                                }
                            }//end of for

                        } catch (Exception e) {
                        }
                    }
                }

                // refresh the realtime arrival time of the stop
                try {
                    // The live estimate and the stop timetable are fetched only in stop mode.
                    if (!bShowBusSchedule) {
                        DownloadEstimateTime estimateTime = new DownloadEstimateTime();
                        // Some cities are queried by a queue id looked up for the stop, others by
                        // route id; either way the download must finish before refreshArrivalTime
                        // reads the data.
                        if (DownloadEstimateTime.isEstimateTimeByStopIdCity(mStopInfo.routeId)) {
                            String queueId = DownloadEstimateTime.downloadQueueId(mStopInfo);
                            estimateTime.downloadArrivalTimeKernel(queueId, "", true);
                        } else {
                            estimateTime.downloadArrivalTimeKernel(mStopInfo.routeId, "", true);
                        }
                        ArrayList tempZZZZ = new ArrayList();
                        tempZZZZ.add(mStopInfo);
                        Util.refreshArrivalTime(tempZZZZ);
                        mArrivalTimeText = AdaptorBusStop.getEstimateTimeString(mStopInfo, mLanguage, true);
                        // Strips the refresh symbol from the estimate text, since the dialog has
                        // no refresh action.
                        mArrivalTimeText = mArrivalTimeText.replace("⟳", "");
                        // Only the frequency branch sets this flag, so this replaces its frequency
                        // HTML with the single-stop timetable and never overwrites the "edb" or
                        // direct-timetable results.
                        if (bHasStopSchedule) {
                            stopSchedule = Cc.getSingleStopSchedule(mStopInfo.routeId, mStopInfo.stopId, mStopInfo.sequenceNo, Config.pName);
                            stopSchedule = stopSchedule.replace("888888", "0000aa");
                            // The heading is renamed according to whether the lower-cased language
                            // code contains "en".
                            if (!mLanguage.toLowerCase().contains("en")) {
                                stopSchedule = stopSchedule.replace("Timetables", "本站預估靜態時刻表(誤差5-15分鐘)");
                            } else {
                                stopSchedule = stopSchedule.replace("Timetables", "Scheduled Stop Timetable");
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {}

            return stopSchedule;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing() == true) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception fe) {
            }

            // The non-short-circuit OR on two booleans gives the same result as ||; the combined
            // flag only decides whether the sort button appears.
            showStopSchedule(mStopInfo, mArrivalTimeText, result, bHasStopSchedule | bHasGTFSSchedule);
        }
    }

    /**
     * Builds the frequency request for a route using stopScheduleDate, its weekday and the
     * dateless-dash form of the date, plus the language, package, test-mode and token parameters.
     * Returns the response body, or an empty string if anything fails, and the caller skips the
     * frequency branch on empty.
     */
    public String getFrequencySchedule(String routeId) {
        String result = "";

        try {
            String appversion = "&appversion=" + ShowEventAndMotcSourceType.mCurVersion;
            String test = RecentMode.isTestingMode() ? "&testdb=1" : "";
            String lang = "&lang=" + mLanguage;
            String pname = "";
            String sn = "";
            try {
                // If the package name or Config.sn can't be read, both parameters are simply left
                // off and the request still goes out.
                pname = "&pname=" + mContext.getPackageName();
                sn = "&sn=" + Config.sn;
            } catch (Exception e) {
            }

            String tk = ArrivalTimeDownloader.getTK();
            String weekday = "&weekday=" + AdaptorBusStop.getWeekDay(stopScheduleDate);
            String date = "&date=" + stopScheduleDate.replace("-", "");

            String url = Cc.getSvr() + ArrivalTimeDownloader.getValue1("q") + "zz*getBusFrequency2" + ArrivalTimeDownloader.getValue2("a");
            // Route ids are URL-encoded because they are placed in a query string.
            url += "?routeid=" + URLEncoder.encode(routeId);
            url += weekday;
            url += date;
            url += "&version=3.0";
            url += appversion;
            url += test;
            url += lang;
            url += pname;
            url += sn;
            url += tk;
            url += "&specificversioninfo=1";

            // The whole assembled URL passes through Cc.dec before download; the request is sent
            // only in that form.
            url = Cc.dec(url);
            result = Cc.downloadHostMonsterInfo(url);
        } catch (Exception e) {}

        return result;
    }

    /**
     * Opens the route map for the dialog's stop after fetching live bus positions in the
     * background.
     */
    View.OnClickListener clickLongClickMap = new View.OnClickListener() {
        public void onClick(View v) {
            DownloadBusLocationInfo task = new DownloadBusLocationInfo(mLongClickedStopInfo);
            task.execute();
        }
    };

    View.OnClickListener clickSort = new View.OnClickListener() {
        public void onClick(View v) {
            String sortedSchedule = "";
            // Toggles between 0 and 1, so a second tap returns to the fetched order. It always
            // re-sorts from mSchedule rather than from the text on screen.
            mSortType = 1 - mSortType;
            sortedSchedule = sortSchedule(mSchedule, mSortType);
            TextView tvStopSchedule = (TextView) dialogView.findViewById(R.id.tvStopSchedule);
            tvStopSchedule.setText(Html.fromHtml(sortedSchedule));
        }
    };

    /**
     * Chooses the viewer from isGTFSRoute as computed for the current dialog. The trip-prediction
     * view is keyed by "STOP" plus the stop id, and other routes get the stop's drive log.
     */
    View.OnClickListener clickDriveLog = new View.OnClickListener() {
        public void onClick(View v) {
            if (isGTFSRoute) {
                ShowCarInfoLog carInfoLog = new ShowCarInfoLog(mActivity, mContext, mLanguage);
                carInfoLog.setPlateNum("STOP"+mLongClickedStopInfo.stopId);
                carInfoLog.showCarLog(mLongClickedStopInfo, 0, "");
            } else { // taiwan
                ShowStopSchedule analysis = new ShowStopSchedule(mActivity, mContext, mLanguage);
                analysis.showDrivedLog(mLongClickedStopInfo);
            }
        }
    };

    /**
     * Fetches live bus locations for the stop's route, then opens the route map centred on that
     * stop.
     */
    private class DownloadBusLocationInfo extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
        StopInfo stopInfo;

        public DownloadBusLocationInfo(StopInfo stopInfoItem) {
            stopInfo = stopInfoItem;
        }

        @Override
        protected void onPreExecute() {
            //show progress dialog
            barProgressDialog = WidgetByPassActivity.getProgressBar(mContext);
        }

        @Override
        protected ArrayList<BusLocationInfo> doInBackground(Void... urls) {
            ArrayList<BusLocationInfo> result = BusQueryFacade.getBusLocation(stopInfo.routeId);
            // A null result becomes an empty list, so the map still opens with the stops and
            // simply shows no buses.
            if (result == null) {
                result = new ArrayList<BusLocationInfo>();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<BusLocationInfo> result) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing() == true) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception fe) {
            }

            try {
                // Loads every stop of the route for the map. If goBack is not numeric or the
                // lookup throws, the map is not opened and nothing is reported.
                ArrayList<StopInfo> stopInfoArrayList = ReadStopInfo.getStopInfoByRouteId(stopInfo.routeId);
                RouteStopActivity.clickMap(mContext, stopInfoArrayList, mLanguage, stopInfo.routeId,
                        Integer.parseInt(stopInfo.goBack), stopInfo.lat(), stopInfo.log(), result, stopInfo.stopId);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds and shows the dialog. It must run on the UI thread after a schedule fetch. It stores
     * the stop and schedule in fields, then sets the title, date bar, stop name, live estimate,
     * schedule text and the map, sort and log buttons according to bShowBusSchedule,
     * bShowMapButton, bShowIvLog and the route type.
     */
    public void showStopSchedule(StopInfo clickDistanceStopItem, String arrivalTime, String mSortedSchedule, boolean bShowSchedule) {
        try {
            mLongClickedStopInfo = clickDistanceStopItem;
            mSortType = 0; //reset sort type
            mSchedule = mSortedSchedule;

            try {
                // The ternary binds more loosely than ||, so it wraps the whole OR and adds
                // nothing. A route counts if its prefix is "nyc" or "cta", or if its city supports
                // both the schedule data and trip travel times.
                isGTFSRoute = clickDistanceStopItem.routeId.startsWith("nyc") ||
                            clickDistanceStopItem.routeId.startsWith("cta") ||
                            (DownloadEstimateTime.isSupportedGFTSCity(clickDistanceStopItem.routeId) &&
                             ArrivalTimeDownloader.isSupportGTFSRTTripTravelTime(clickDistanceStopItem.routeId)) ? true : false;
                if (isGTFSRoute) {
                    // The trip-prediction view needs live trip data, so a route without current
                    // arrival entries falls back to the drive-log view.
                    if (ArrivalTimeDownloader.getGTFSArrivalTimeList(clickDistanceStopItem).size() == 0) {
                        isGTFSRoute = false;
                    }
                }
            } catch (Exception e) {
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            dialogView = mActivity.getLayoutInflater().inflate(R.layout.activity_show_schedule, null);

            TextView tvStopScheduleInstruction = (TextView) dialogView.findViewById(R.id.tvStopScheduleInstruction);
            ShowDetailInfo.formatRouteColor(tvStopScheduleInstruction, clickDistanceStopItem.routeId);
            tvStopScheduleInstruction.setSingleLine(true);

            // The title starts from the route's custom alias; in route timetable mode a date label
            // is appended to it.
            String customizedRouteSchedule = RecentCustomRouteAlias.routeName(clickDistanceStopItem.routeId);

            LinearLayout llCustomTitleDate = (LinearLayout) dialogView.findViewById(R.id.llCustomTitleDate);
            if (bShowBusSchedule) {
                Date cDate = new Date();
                String strToday = AdaptorBusStop.getToday();
                // Takes off the year and turns dashes into slashes, so a year-month-day value
                // shows as month/day.
                String tempScheduleDate = stopScheduleDate.substring(5).replace("-", "/");
                String weekdayName = "(" + getWeekdayName(mLanguage, stopScheduleDate) + ")";
                String formatScheduleDate = Translation.translation(mLanguage, tempScheduleDate + weekdayName + " 發車時刻表", " Departure Time on " + tempScheduleDate);

                //today
                Button btnDate = (Button) dialogView.findViewById(R.id.btnCustomTitleDate);
                tempScheduleDate = strToday.substring(5).replace("-", "/");
                btnDate.setText(tempScheduleDate);
                btnDate.setOnClickListener(clickScheduleToday);
                //tomorrow
                Button btnCustomTitleDateTomorrow = (Button) dialogView.findViewById(R.id.btnCustomTitleDateTomorrow);
                // Tomorrow is taken as now plus 86,400,000 ms (one day). The same offset is used
                // in clickScheduleTomorrow, so the equality check below matches.
                String strTomorrow = AdaptorBusStop.getToday(1000 * 86400);
                String tempScheduleTomorrow = strTomorrow.substring(5).replace("-", "/");
                btnCustomTitleDateTomorrow.setText(tempScheduleTomorrow);
                btnCustomTitleDateTomorrow.setOnClickListener(clickScheduleTomorrow);
                //datepicker
                Button btnDateMore = (Button) dialogView.findViewById(R.id.btnCustomTitleDateMore);
                btnDateMore.setText(Translation.translation(mLanguage, "更多..", "More.."));
                btnDateMore.setOnClickListener(clickPickDate);

                // Whichever button matches the shown date is drawn in yellow and the others in
                // white. Any other date highlights the "More.." picker button and gets no
                // today/tomorrow word in the title.
                if (stopScheduleDate.equals(strToday)) {
                    btnDate.setTextColor(Color.parseColor("#ffff00"));
                    btnCustomTitleDateTomorrow.setTextColor(Color.parseColor("#ffffff"));
                    btnDateMore.setTextColor(Color.parseColor("#ffffff"));
                    customizedRouteSchedule = customizedRouteSchedule + "-" + Translation.translation(mLanguage, "今日", "") + formatScheduleDate;
                } else if (stopScheduleDate.equals(strTomorrow)) {
                    btnDate.setTextColor(Color.parseColor("#ffffff"));
                    btnCustomTitleDateTomorrow.setTextColor(Color.parseColor("#ffff00"));
                    btnDateMore.setTextColor(Color.parseColor("#ffffff"));
                    customizedRouteSchedule = customizedRouteSchedule + "-" + Translation.translation(mLanguage, "明日", "") + formatScheduleDate;
                } else {
                    btnDate.setTextColor(Color.parseColor("#ffffff"));
                    btnCustomTitleDateTomorrow.setTextColor(Color.parseColor("#ffffff"));
                    btnDateMore.setTextColor(Color.parseColor("#ffff00"));
                    customizedRouteSchedule = customizedRouteSchedule + " - " + formatScheduleDate;
                }


                Button btnDetailSchedule = (Button) dialogView.findViewById(R.id.btnCustomTitleDetail);
                // The detail button and the date row are turned on only for cities with a full
                // route schedule; otherwise only the detail button is hidden, and the row's
                // visibility is not changed here.
                if (RouteStopActivity.isTaiwanCity(clickDistanceStopItem.routeId) ||
                        DownloadEstimateTime.isSupportedGFTSScheduleCity(clickDistanceStopItem.routeId)) {
                    btnDetailSchedule.setText(Translation.translation(mLanguage, "詳細", "Detail"));
                    btnDetailSchedule.setOnClickListener(clickDetail);
                    llCustomTitleDate.setVisibility(View.VISIBLE);
                } else {
                    btnDetailSchedule.setVisibility(View.GONE);
                }
            } else {
                llCustomTitleDate.setVisibility(View.GONE);
            }

            tvStopScheduleInstruction.setText(customizedRouteSchedule);

            TextView tvStopScheduleStopName = (TextView) dialogView.findViewById(R.id.tvStopScheduleStopName);
            tvStopScheduleStopName.setTextColor(Color.parseColor("#55aaff"));
            tvStopScheduleStopName.setTypeface(tvStopScheduleStopName.getTypeface(), Typeface.BOLD);
            tvStopScheduleStopName.setSingleLine(true);
            // replace removes every "MTA_" occurrence in the name, not only a leading one.
            String stopName = clickDistanceStopItem.name().replace("MTA_", "");

            tvStopScheduleStopName.setText(stopName);

            TextView tvStopScheduleRealtime = (TextView) dialogView.findViewById(R.id.tvStopScheduleRealtime);
            tvStopScheduleRealtime.setText(Html.fromHtml(arrivalTime));

            // Route timetable mode covers every stop, so the per-stop name and live estimate are
            // hidden.
            if (bShowBusSchedule) {
                tvStopScheduleStopName.setVisibility(View.GONE);
                tvStopScheduleRealtime.setVisibility(View.GONE);
            }

            TextView tvSchedule = (TextView) dialogView.findViewById(R.id.tvStopSchedule);
            if (!bShowBusSchedule) {
                // Frequency text is shown as built, because sortSchedule would split it at its
                // font tags and rearrange the headings.
                if (mSchedule.contains("依時間間隔發車") || mSchedule.contains("Depart by Frequency")) {
                    tvSchedule.setText(Html.fromHtml(mSchedule));
                } else {
                    tvSchedule.setText(Html.fromHtml(sortSchedule(mSchedule, mSortType)));
                }
            } else {
                tvSchedule.setText(Html.fromHtml(mSchedule));
            }
            tvSchedule.setMovementMethod(new ScrollingMovementMethod());

            TextView tvStopScheduleMap = (TextView) dialogView.findViewById(R.id.tvStopScheduleMap);
            tvStopScheduleMap.setText(Translation.translation(mLanguage, "站牌地圖", "StopMap"));
            tvStopScheduleMap.setOnClickListener(clickLongClickMap);
            if (bShowMapButton == false) {
                tvStopScheduleMap.setVisibility(View.GONE);
            }

            TextView tvStopScheduleSort = (TextView) dialogView.findViewById(R.id.tvStopScheduleSort);
            if (bShowSchedule && !bShowBusSchedule) {
                tvStopScheduleSort.setOnClickListener(clickSort);
            } else {
                tvStopScheduleSort.setVisibility(View.GONE);
            }
            // An empty schedule hides the sort button even when a schedule flag was set, because
            // sortSchedule would have nothing to work on.
            if (mSchedule.isEmpty()) {
                tvStopScheduleSort.setVisibility(View.GONE);
            }
            tvStopScheduleSort.setText(Translation.translation(mLanguage, "時間排序", "Sorting"));

            TextView tvStopScheduleHistoryLog = (TextView) dialogView.findViewById(R.id.tvStopScheduleHistoryLog);

            if (isGTFSRoute) {
                tvStopScheduleHistoryLog.setText(Translation.translation(mLanguage, "行車時間", "Full Trip\nPrediction"));
                tvStopScheduleHistoryLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.car64, 0, 0);
            } else {
                tvStopScheduleHistoryLog.setText(Translation.translation(mLanguage, "行車紀錄", "DriveLog"));
                tvStopScheduleHistoryLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.log, 0, 0);
            }

            // Visibility rules: the global switch wins; after that the button is active only for
            // trip-prediction routes or cities that isTaiwanCity accepts, and hidden otherwise.
            if (bShowIvLog == false) {
                tvStopScheduleHistoryLog.setVisibility(View.GONE);
            } else if (isGTFSRoute || RouteStopActivity.isTaiwanCity(mLongClickedStopInfo.routeId)) {
                tvStopScheduleHistoryLog.setOnClickListener(clickDriveLog);
            } else {
                tvStopScheduleHistoryLog.setVisibility(View.GONE);
            }

            builder.setView(dialogView);
            final Dialog dialog = builder.show();
            // Kept so that the date listeners can close this dialog before a new task opens a
            // fresh one.
            dialogSchedule = dialog;
            // Tapping the title closes the dialog.
            tvStopScheduleInstruction.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            // Caps the dialog at 80% of the visible window height. For example, a visible frame of
            // 2000 px gives 1600 px, and a 2200 px display is taller, so the dialog becomes full
            // width by 1600 px.
            Rect displayRectangle = new Rect();
            Window window = mActivity.getWindow();

            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            //set height
            int dialogHeight = (int)(displayRectangle.height() * 0.8);
            int dialogWidth = mActivity.getResources().getDisplayMetrics().widthPixels;

            int queryHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
            if (queryHeight > dialogHeight) {
                dialog.getWindow().setLayout(dialogWidth, dialogHeight);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Opens the full route schedule for the stop's direction, or the route-map form of the
     * detailed schedule when Config.bShowRouteMapAsSchedule is set. Lookup or parse failures are
     * swallowed and nothing opens.
     */
    View.OnClickListener clickDetail = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                ShowBusSchedule busSchedule = new ShowBusSchedule(mActivity, mContext, mLanguage);
                RouteInfo tempRouteInfo = ReadBusInfoDB.getRouteInfo(mStopInfo.routeId);
                if (Config.bShowRouteMapAsSchedule) {
                    busSchedule.loadDetailBusSchedule(mStopInfo.routeId, false);
                } else {
                    String returnText = Translation.translation(mLanguage, "返回", "Back");
                    busSchedule.showRouteSchedule(mStopInfo.routeId, tempRouteInfo.name, Integer.parseInt(mStopInfo.goBack), returnText);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Switches to today, moves the picker to match, closes the current dialog and refetches, so
     * the new dialog is built with the new date.
     */
    View.OnClickListener clickScheduleToday = new View.OnClickListener() {
        public void onClick(View v) {
            stopScheduleDate = AdaptorBusStop.getToday();
            setDatePicker(stopScheduleDate);
            dialogSchedule.dismiss();
            viewStopScheduleTask task = new viewStopScheduleTask(mStopInfo);
            task.execute();
        }
    };

    /**
     * Same as the today handler, but one day ahead, using the same offset as the title check in
     * showStopSchedule.
     */
    View.OnClickListener clickScheduleTomorrow = new View.OnClickListener() {
        public void onClick(View v) {
            stopScheduleDate = AdaptorBusStop.getToday(1000 * 86400);
            setDatePicker(stopScheduleDate);
            dialogSchedule.dismiss();
            viewStopScheduleTask task = new viewStopScheduleTask(mStopInfo);
            task.execute();
        }
    };

    View.OnClickListener clickPickDate = new View.OnClickListener() {
        public void onClick(View v) {
            dPicker.show();
        }
    };

    /**
     * The picker gives a month counted from 0, so one is added and both parts are zero-padded;
     * month index 0 becomes "01" and day 5 becomes "05". The current dialog is then closed and the
     * schedule refetched for the chosen date.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            stopScheduleDate = selectedYear + "-" + String.format("%02d", selectedMonth + 1) + "-" + String.format("%02d", selectedDay);
            dialogSchedule.dismiss();
            viewStopScheduleTask task = new viewStopScheduleTask(mStopInfo);
            task.execute();
        }
    };

    /**
     * Re-lays out the schedule HTML. Every font element is extracted; the first one is treated as
     * the heading and followed by a line break, and the rest are joined with em spaces. In type 1
     * a line break is added wherever the hour changes. Text outside font elements is dropped, and
     * an input with no font element makes get(0) throw, giving an empty result.
     */
    public String sortSchedule(String schedule, int type) {
        StringBuilder sortedSchedule = new StringBuilder();
        try {
            ArrayList<String> matches = new ArrayList<String>();
            String regex = "<font.*?>.*?</font>";

            Matcher m = Pattern.compile(regex).matcher(schedule);
            while (m.find()) {
                matches.add(m.group());
            }

            int count = 0;
            sortedSchedule.append(matches.get(0));
            sortedSchedule.append("<br>");
            String tempHour = "";
            String newHour = "";
            // The count only controls whether an em space comes before an item, so the first item
            // after the heading has none.
            for (int i = 1; i < matches.size(); i++) {
                if (count > 0) {
                    sortedSchedule.append("&emsp;");
                }
                if (type == 0) {
                    if (count == 4) {
                        count = 0;
                    }
                } else if (type == 1) {
                    // Takes the inner text. A five-character value is taken as an hour:minute time
                    // and reduced to its first two characters; any other length is compared whole.
                    newHour = matches.get(i);
                    newHour = newHour.replaceAll("<font.*?>(.*?)</font>", "$1");
                    if (newHour.length() == 5) {
                        newHour = newHour.substring(0, 2);
                    }
                    // Trace with type 1 over heading, 07:10, 07:40, 08:05: the output is
                    // heading<br>07:10&emsp;07:40&emsp;<br>08:05. The break goes after the em
                    // space because the separator is added first.
                    if (!tempHour.isEmpty() && !newHour.equals(tempHour)) { //new hour, so no count
                        sortedSchedule.append("<br>");
                    }
                    tempHour = newHour;
                }
                sortedSchedule.append(matches.get(i));
                count++;
            }
        } catch (Exception e) {}

        return sortedSchedule.toString();
    }

    /**
     * Returns the short weekday name, in the current language, of now minus daysBefore days.
     * Calendar numbers Sunday as 1, so subtracting one indexes the arrays from Sunday; for
     * example, a result of 2 gives index 1, "Mon" or "一". It returns an empty string on failure.
     */
    public String getWeekday(int daysBefore) {
        try {
            String[] weekdaysTC = {"日", "一", "二", "三", "四", "五", "六" };
            String[] weekdays = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
            long currentDate = new Date().getTime();

            Date scheduleDate = new Date(currentDate - daysBefore * 86400000);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(scheduleDate);
            int dow = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            return Translation.translation(mLanguage, weekdaysTC[dow], weekdays[dow]);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns a date string into a localized short weekday name via ShowOneStopSchedule.getWeekday,
     * whose result is used as an index from Sunday at 0. A non-numeric or out-of-range result is
     * caught and gives an empty string, so the title just shows empty parentheses.
     */
    public static String getWeekdayName(String lang, String date) {
        try {
            String[] weekdaysTC = {"日", "一", "二", "三", "四", "五", "六" };
            String[] weekdays = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
            int dow = Integer.parseInt(ShowOneStopSchedule.getWeekday(date));

            return Translation.translation(lang, weekdaysTC[dow], weekdays[dow]);
        } catch (Exception e) {
            return "";
        }
    }
}
