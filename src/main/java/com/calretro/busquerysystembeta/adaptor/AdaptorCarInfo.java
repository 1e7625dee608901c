/*
 * Turns one vehicle's trip log, given as a JSON array, into CarInfo rows that a ListView draws as
 * colour-coded stop rows, and manages arrival alarms for those stops. The constructor reads style
 * settings and calls setDataNew, which hands parsing to BusQueryFacade.setPlateNumTripTime and
 * also records which stop the bus is at now. resetData later repeats that parse and copies the new
 * arrival times into the existing rows, then reCalculateTravelTime fills each row's travelTimeMin
 * from the selected row onward. An alarm is set through a chain of calls that share state in
 * fields: the alarm button stores mClickedCi, getOffBusNotification stores mClickedStopInfo,
 * showListView builds the dialog and sets edCustomDistance, cbPlayArrivalTime and rgShowOverlay,
 * and the dialog's handlers then call setupDistance, which registers the stop with CarTracking and
 * starts CarTrackingNotification.
 */
package com.calretro.busquerysystembeta.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.ArrivalTimeDownloader;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystembeta.Config;
import com.calretro.busquerysystembeta.FontFace;
import com.calretro.busquerysystembeta.GetPermission;
import com.calretro.busquerysystembeta.R;
import com.calretro.busquerysystembeta.RouteStopActivity;
import com.calretro.busquerysystembeta.ShowDetailInfo;
import com.calretro.busquerysystembeta.ToastCompat;
import com.calretro.busquerysystembeta.Translation;
import com.calretro.busquerysystembeta.recentinfo.CarTracking;
import com.calretro.busquerysystembeta.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystembeta.recentinfo.RecentBoldFace;
import com.calretro.busquerysystembeta.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystembeta.recentinfo.RecentFontSize;
import com.calretro.busquerysystembeta.recentinfo.RecentStyle;
import com.calretro.busquerysystembeta.service.CarTrackingNotification;
import com.calretro.busquerysystembeta.service.TTS;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Row colours are plain ints in CarInfo.color, and every method branches on them. 6 marks a
 * direction row, 2 marks a row the code times from the current clock, 3 and 4 are the rows that
 * take alarms, 0 and 1 are rows whose sequence number can be tapped, and 5 is the row
 * getHighlightPosition returns.
 */
public class AdaptorCarInfo extends BaseAdapter {
    public String mRouteId                      = null;
    /**
     * Raw vehicle log. It is kept so that each resetData call can parse it again into a fresh
     * list.
     */
    public JSONArray jArrCar                    = null;
    /**
     * Rows the adapter shows. resetData swaps in a new list, but that list holds the same CarInfo
     * objects, so tags set on views earlier still point at live rows.
     */
    public ArrayList<CarInfo> carInfoList       = null;
    Context mContext                            = null;
    Activity activity                           = null;
    /**
     * Map handed to the facade as hp. reCalculateTravelTime also reads its "timezone" key, which
     * defaults to 8 when absent.
     */
    HashMap<String, Integer> stopTravelTime     = null;
    int nTripDirections                         = 0;
    /**
     * Row that travel times were last counted from. getView also uses it to pick the row that
     * shows the stop-history button, and resetData recounts from it.
     */
    int mCurSel                                 = 0;
    String mPlateNum                            = null;
    /**
     * Third field of the comma-separated result from setDataNew. getPastCarLogSize exposes it.
     */
    int pastCarLogSize                          = 0;
    RouteStopActivity mParentRouteStopActivity  = null;

    AdaptorBusStop mParentAdaptorBusStop        = null;
    /**
     * Stays false until setClickedStop is called. After that, the selected row can show the
     * history button if its colour is 0 or 1.
     */
    boolean bClickedStop                        = false;

    /**
     * Font settings are read once, in the constructor. A later change in the settings takes effect
     * only when a new adapter is built.
     */
    int mRecentFontIndex                        = 0;
    boolean bBoldFace                           = false;
    /**
     * Caches the child views of one inflated row. A recycled convertView then skips the
     * findViewById calls.
     */
    private class ViewHolder {
        TextView mSeq;
        TextView mStopName;
        TextView mArrivalTime;
        TextView mTravelTime;
        ImageButton mAlarm;
        LinearLayout mLl;
        ImageView mExpand;
        Button mStopSchedule;
    }
    String mLanguage                            = "";
    public String noCarInfoMsg                  = null;

    // Support monitor and alert bus arrival
    StopInfo mStopIdCar                         = null;
    /**
     * Arrival time of the bus at mStopIdCar, as "HH:MM". resetData caps the times of earlier
     * colour 3/4 stops at this value.
     */
    String mStopIdCarArrivalTime                = null;
    TTS tts                                     = null;
    /**
     * Decides whether resetData speaks a newly detected stop name. It is set by setSayStopName.
     */
    boolean mSayStopName                        = false;
    /**
     * Last stop name detected by resetData. A name is spoken only when it differs from this one.
     */
    String preFlashStopName                     = "";
    /**
     * setupDistance stores the value here so that setupDistanceInside can pass it to
     * CarTracking.add.
     */
    int mDistance                               = 0;
    /**
     * Alarm key with the distance or stop-count label appended, which setupDistanceInside passes
     * to CarTracking.add.
     */
    String mMsg                                 = null;
    /**
     * resetData stays silent while this is true, and nothing in this class sets it to false. The
     * owner must clear it before any stop name can be spoken.
     */
    public boolean bFirstTime                   = true;
    /**
     * Per-route colour override. Index 0 is the text colour and index 1 the background colour,
     * used by getView for rows of colour 2 to 4 when Config.bShowCustomColorInCarInfo is set.
     */
    Integer[] customRouteColor                  = null;

    int mDateIndex                              = 0;
    HashMap<String, Integer> mGTFSStopIdArrivalTime = null;

    /**
     * The three drawables below are non-null only when a colour is set for them in RecentStyle.
     * getView uses a null value to fall back to the built-in gradient drawables.
     */
    Drawable bgGo                   = null;
    Drawable bgBack                 = null;
    Drawable bgDirection            = null;
    Integer textColorGoBack         = null;

    /**
     * Collects the inputs, prepares the optional styled backgrounds, and then fills carInfoList
     * through setDataNew. setDataNew must come after mGTFSStopIdArrivalTime is set, because it
     * passes that map on to the facade.
     */
    public AdaptorCarInfo(Activity activity, Context context, String routeId, JSONArray jArrCar,
                          String language, HashMap<String, Integer> hp, int nTripDirections,
                          String plateNum, String noCarInfoMsg, int dateIndex, String originStopId,
                          RouteStopActivity parentRouteStopActivity,
                          HashMap<String, Integer> GTFSStopIdArrivalTime,
                          AdaptorBusStop parentAdaptorBusStop) {
        this.activity                   = activity;
        mLanguage                       = language;
        mContext                        = context;
        tts                             = null;
        mParentRouteStopActivity        = parentRouteStopActivity;
        this.nTripDirections            = nTripDirections;
        mPlateNum                       = plateNum;
        mRecentFontIndex                = RecentFontSize.getFontIndex();
        bBoldFace                       = RecentBoldFace.getBoldFace();
        this.noCarInfoMsg               = noCarInfoMsg;
        mRouteId                        = routeId;
        this.jArrCar                    = jArrCar;
        stopTravelTime                  = hp;
        mDateIndex                      = dateIndex;
        customRouteColor                = RecentCustomRouteColor.getRouteColor(routeId);
        mGTFSStopIdArrivalTime          = GTFSStopIdArrivalTime;
        mParentAdaptorBusStop           = parentAdaptorBusStop;
        bClickedStop                    = false;

        // The list must exist before setDataNew runs. setDataNew recounts travel times only when
        // its list argument is this same object.
        carInfoList = new ArrayList<>();
        try {
            String backgroundGo         = RecentStyle.readValue("carlogbackgroundgo", null);
            // Lightening factor, 0.2 by default, for the second stop of each two-colour gradient.
            String colorFactort         = RecentStyle.readValue("carlogcolorfactor", "0.2");
            if (backgroundGo != null) {
                // getView loads R.drawable.carloggo again instead of using bgGo. bgGo being
                // non-null is what tells getView to pick that resource over the purple default.
                bgGo                        = activity.getResources().getDrawable(R.drawable.carloggo);
                GradientDrawable ll         = (GradientDrawable) bgGo;
                int goColor                 = Color.parseColor(backgroundGo);
                // The gradient runs from the chosen colour to a lighter shade of it. With the
                // default factor, RecentFontSize.lighter is called with 0.2f.
                int[] mcolor                = {goColor, RecentFontSize.lighter(goColor, Float.parseFloat(colorFactort))};
                ll.setColors(mcolor);
            }
            String backgroundBack       = RecentStyle.readValue("carlogbackgroundback", null);
            if (backgroundBack != null) {
                bgBack                      = activity.getResources().getDrawable(R.drawable.carlogback);
                GradientDrawable ll         = (GradientDrawable) bgBack;
                int backColor               = Color.parseColor(backgroundBack);
                int[] mcolor                = {backColor, RecentFontSize.lighter(backColor, Float.parseFloat(colorFactort))};
                ll.setColors(mcolor);
            }
            String backgroundDirection  = RecentStyle.readValue("carlogbackgrounddirection", null);
            if (backgroundDirection != null) {
                bgDirection                 = activity.getResources().getDrawable(R.drawable.carlogdirection);
                GradientDrawable ll         = (GradientDrawable) bgDirection;
                int dColor                  = Color.parseColor(backgroundDirection);
                int[] mcolor                = {dColor, RecentFontSize.lighter(dColor, Float.parseFloat(colorFactort))};
                ll.setColors(mcolor);
            }

            // Row text colour defaults to white when no style value is stored.
            textColorGoBack                 = RecentStyle.readColor("carlogtextcolorgoback", "#ffffff");
        } catch (Exception e) {
            // A colour string that won't parse, or a factor that isn't a float, drops every custom
            // background. Then all rows use the default gradients and white text.
            textColorGoBack     = Color.parseColor("#ffffff");
            bgGo                = null;
            bgBack              = null;
            bgDirection         = null;
        }

        // Fills carInfoList and mStopIdCar. originStopId is passed through to the facade
        // unchanged.
        setDataNew(carInfoList, jArrCar, hp, mRouteId, mPlateNum, nTripDirections, noCarInfoMsg, mDateIndex, mLanguage, originStopId);
        setSayStopName();
    }

    /**
     * Reads setting slot 16. A missing value or "0" turns speech off, and any other value turns it
     * on. Turning it on also clears preFlashStopName, so the stop the bus is at now counts as new.
     */
    public void setSayStopName() {
        String flag         = RecentFilterNearStopHint.readRecentMode(16);
        if (flag != null) {
            if (flag.equals("0")) {
                mSayStopName = false;
            } else {
                mSayStopName        = true;
                preFlashStopName    = "";   //set it to empty first
            }
        } else {
            mSayStopName            = false;
        }
    }

    /**
     * Converts "HH:MM" into minutes since midnight. For example, "07:45" gives 7*60+45 = 465. A
     * string without exactly one colon, a field that isn't numeric, or null gives -1, with the
     * exception caught here.
     */
    public int convertToMinute(String timeStr) {
        int retValue    = -1;
        // 通過 ":" 來分割字符串
        try {
            String[] parts  = timeStr.split(":");
            if (parts.length == 2) {
                // 解析時和分並轉換為分鐘數
                int hours   = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                retValue    = hours * 60 + minutes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retValue;
    }

    /**
     * Gives the elapsed time from time1 to time2 as hours and minutes, or "-" when either time
     * fails to parse. Example: "07:45" to "09:10" gives 465 and 550 minutes, a difference of 85,
     * so 1 hour and 25 minutes, with the unit words chosen by Translation.
     */
    public String getTravelTime(String time1, String time2) {
        String retMsg   = "-";
        try {
            int initMinutes = convertToMinute(time1);
            int arriveMinutes = convertToMinute(time2);
            if (initMinutes != -1 && arriveMinutes != -1) {
                // There is no wrap past midnight. A later time followed by an earlier one, such as
                // "23:50" to "00:10", returns "-".
                if (initMinutes > arriveMinutes) {
                    return retMsg;
                }
                int td      = arriveMinutes - initMinutes;
                int hours   = td / 60;
                // This is the remainder after whole hours, the same as td % 60. The minutes are
                // always appended, even when zero, so 60 minutes prints as 1 hour and 0 minutes.
                int minutes = td - (hours * 60);
                StringBuilder sb    = new StringBuilder();
                // The hour part is left out under one hour. For example, 25 minutes prints only
                // the minutes.
                if (hours > 0) {
                    sb.append(hours + Translation.translation(mLanguage, "時", "h"));
                }
                sb.append(minutes + Translation.translation(mLanguage, "分", "m"));
                return sb.toString();
            }
        } catch (Exception e) {
            //Ignore all exception
        }

        return retMsg;
    }

    /**
     * Clears every travel time, then walks forward from position and writes, on each row, the time
     * from the start row's arrival to that row's arrival. It stops at the first row whose colour
     * differs from the start colour, unless that colour is 2, 3, 4 or 5.
     */
    public void reCalculateTravelTime(int position) {
        try {
            // Check if it is go or back.
            int color   = 0;
            try {
                color = carInfoList.get(position).color;
                // A direction row (colour 6) has nothing to count from, so counting starts at the
                // row right after it. If position is out of range, get throws, the error is
                // ignored, and position stays as it was.
                if (color == 6) {
                    position += 1;
                }
            } catch (Exception e) {
                // Ignore exception
            }

            // The shifted position is stored here. getView and the next resetData use this value.
            mCurSel = position;
            String startTime    = "";
            String endTime      = "";
            int startColor      = -1;
            // Rows outside the new span fall back to "-", and getView hides the travel-time view
            // for them.
            for (int i = 0; i < carInfoList.size(); i++) {
                carInfoList.get(i).travelTimeMin    = "-";
            }

            // If stopTravelTime is null, this call throws and the outer catch leaves every row at
            // "-".
            Integer timezone    = stopTravelTime.get("timezone");
            if (timezone == null) {
                timezone    = 8;
            }
            for (int i = 0; i < carInfoList.size(); i++) {
                CarInfo ci      = carInfoList.get(i);
                // The start row gives the base time and the colour that bounds the span.
                if (i == position) {
                    startTime   = ci.arrivalName;
                    startColor  = ci.color;
                }

                if (i >= position) {
                    // The current bus position counts from the current time
                    if (ci.color == 2) {
                        Date day    = new Date();
                        startTime   = String.format("%02d", day.getHours()) + ":" + String.format("%02d", day.getMinutes());
                        try {
                            String tempTime = Util.getCurTimeWithTimeZone(timezone);
                            if (tempTime != null && !tempTime.equals("00:00")) {
                                startTime = tempTime;
                            }
                        } catch (Exception e) {
                            // Ignore exception
                        }
                    }

                    // Example: starting on a colour 0 row, the following colours 0, 2, 3, 1 let
                    // the first three through and stop at the 1. The direction row of the next
                    // trip (colour 6) also ends the span.
                    if (startColor != ci.color
                    && ci.color != 2
                    && ci.color != 3
                    && ci.color != 4
                    && ci.color != 5) {
                        break;
                    }

                    endTime         = ci.arrivalName;
                    String travelT  = getTravelTime(startTime, endTime);
                    // Rows whose arrival is earlier than the base get "-" from getTravelTime, but
                    // the walk continues past them.
                    ci.travelTimeMin    = travelT;
                }
            }
        } catch (Exception e) {
            // Ignore all exception
        }
    }

    /**
     * Lets BusQueryFacade.setPlateNumTripTime fill carInfoList and return
     * "stopId,arrivalTime,count". An empty result, or one without exactly three fields, returns
     * early with mStopIdCar and mStopIdCarArrivalTime still null.
     */
    public void setDataNew(ArrayList<CarInfo> carInfoList, JSONArray jArrCar, HashMap<String, Integer> hp,
                           String routeId, String plateNum, int nTripDirections, String noCarInfoMsg,
                           int dateIndex, String language, String originStopId) {
        // These are cleared first, so a failed or empty parse leaves no bus position from an
        // earlier refresh.
        mStopIdCar              = null;
        mStopIdCarArrivalTime   = null;
        try {
            String retMsg = BusQueryFacade.setPlateNumTripTime(carInfoList, jArrCar, hp, routeId, plateNum, nTripDirections, noCarInfoMsg, dateIndex, language, originStopId, mGTFSStopIdArrivalTime);
            if (retMsg.isEmpty()) {
                return;
            }

            // Example: "A,08:15,42" makes mStopIdCar the stop of this route whose stopId is A,
            // sets mStopIdCarArrivalTime to "08:15", and sets pastCarLogSize to 42.
            String[] retAry = retMsg.split(",");
            if (retAry.length != 3) {
                return;
            }

            // Searches the route's stops in the order ReadStopInfo gives them, and the first
            // stopId match wins. If nothing matches, mStopIdCar stays null.
            ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(routeId);
            for (StopInfo stopInfo : siList) {
                if (stopInfo.stopId.equals(retAry[0])) {
                    mStopIdCar      = stopInfo;
                    break;
                }
            }

            // Re-calculate travel time from the first current bus position
            if (carInfoList != null && carInfoList == this.carInfoList && carInfoList.size() > 0) {
                for (int i =0; i < carInfoList.size(); i++) {
                    if (carInfoList.get(i).color == 2) {
                        reCalculateTravelTime(i);
                        break;
                    }
                }
            }

            // The arrival time is stored before the count is parsed. A count that isn't numeric
            // therefore leaves the arrival time set and pastCarLogSize unchanged.
            mStopIdCarArrivalTime   = retAry[1];
            pastCarLogSize          = Integer.parseInt(retAry[2]);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Enables the stop-history button on the selected row. getView checks the flag the next time
     * it draws.
     */
    public void setClickedStop() {
        bClickedStop        = true;
    }

    /**
     * Refreshes the arrival times in place. It parses the log into a scratch list, copies each new
     * arrivalName into the existing row with the same stopId, adjusts colour 3/4 rows against the
     * bus position, recounts travel times from mCurSel, and may speak the name of a newly reached
     * stop. Rows, selection and tags all survive the refresh.
     */
    public void resetData() {
        try {
            String newDetectedBus       = "";
            // With an empty list, or mCurSel out of range, this throws and the whole refresh is
            // skipped.
            CarInfo clickedCi   = carInfoList.get(mCurSel);
            if (!clickedCi.travelTimeMin.equals("-")) {
            }

            ArrayList<CarInfo> carInfoListNew   = new ArrayList<>();
            // The current bus stop is passed as the origin. setDataNew then replaces mStopIdCar
            // with the position from the new parse.
            setDataNew(carInfoListNew, jArrCar, stopTravelTime, mRouteId, mPlateNum, nTripDirections, noCarInfoMsg, mDateIndex, mLanguage, mStopIdCar != null ? mStopIdCar.stopId : null);

            // Copy the updated information
            HashMap<String, CarInfo> hp = new HashMap<>();
            for (int i = 0; i < carInfoListNew.size(); i++) {
                CarInfo stopInfo    = carInfoListNew.get(i);
                if (stopInfo.stopInfo != null) {
                    hp.put(stopInfo.stopInfo.stopId, stopInfo);
                }
            }

            // Holds the same objects in the same order as before. A row with no match in the new
            // data keeps its old arrival time.
            ArrayList<CarInfo> cilNew   = new ArrayList<>();
            for (int i = 0; i < carInfoList.size(); i++) {
                CarInfo ci  = carInfoList.get(i);
                cilNew.add(ci);
                if (ci.stopInfo != null) {
                    CarInfo ciNew   = hp.get(ci.stopInfo.stopId);
                    if (ciNew != null) {
                        ci.arrivalName  = ciNew.arrivalName;
                    }

                    // Colour 3/4 rows are the only ones that get capped or can mark the bus
                    // position.
                    if (ci.color == 3 || ci.color == 4) {
                        // Force read stored arrival time
                        if (mStopIdCar != null) {
                            // Any stop earlier on the route than the bus cannot show an arrival
                            // later than the bus's own recorded time. The comparison is on the
                            // HH:MM strings, which works for zero-padded times. Example: the bus
                            // is at sequence 10 at "08:15", so a sequence 7 row showing "08:20"
                            // becomes "08:15".
                            if (ci.stopInfo != null
                            && ci.stopInfo.sequenceNo < mStopIdCar.sequenceNo
                            && ci.arrivalName.compareTo(mStopIdCarArrivalTime) > 0) {
                                ci.arrivalName    = mStopIdCarArrivalTime;
                            }
                        }

                        // The row at the bus's current stop supplies the name to speak. If several
                        // rows match, the last one wins.
                        if (ci.stopInfo.stopId != null && mStopIdCar != null
                        && ci.stopInfo.stopId.equals(mStopIdCar.stopId)) {
                            newDetectedBus      = ci.stopInfo.name();
                        }
                    }
                }
            }
            carInfoList = cilNew;

            // Re-calculate travel time whenever the data is updated
            reCalculateTravelTime(mCurSel);

            // Speech happens only when the name is new, bFirstTime is false, speech is enabled,
            // and the language is not English. The first time, a TTS object is made with the name.
            // After that, the existing object's speak is called.
            if (!newDetectedBus.isEmpty()) {
                if (preFlashStopName.isEmpty() || !preFlashStopName.equals(newDetectedBus)) {
                    // It is a new discovered stop name
                    if (!bFirstTime && mSayStopName) {
                        if (!mLanguage.toLowerCase().contains("en")) {
                            if (tts == null) {
                                tts     = new TTS(activity, newDetectedBus, Config.cityId.get(0));
                            } else {
                                tts.speak(newDetectedBus);
                            }
                        }
                    }
                }
                // This is stored even when nothing was spoken. The same stop is therefore not
                // announced later just because speech was switched on in the meantime.
                preFlashStopName    = newDetectedBus;
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    public int getPastCarLogSize() {
        return pastCarLogSize;
    }
    @Override
    public int getCount() {
        return carInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return carInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions. Ids are not stable across resetData, though the row objects
        // usually keep their places.
        return position;
    }

    /**
     * Binds one row. Because views are recycled, every listener, colour, background and visibility
     * that any colour branch can change is reset first and then set again for this row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder ;

        View view;
        // Inflated without a parent, so the layout params come from the row layout itself. A
        // recycled view brings its ViewHolder back through the tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            view = layoutInflater.inflate(R.layout.adaptor_carinfo, null);

            viewHolder                  = new ViewHolder();
            viewHolder.mSeq             = (TextView) view.findViewById(R.id.tvAdaptorCarInfoSeq);
            viewHolder.mStopName        = (TextView) view.findViewById(R.id.tvAdaptorCarInfoStopName);
            viewHolder.mArrivalTime     = (TextView) view.findViewById(R.id.tvAdaptorCarInfoArrivalTime);
            viewHolder.mTravelTime      = (TextView) view.findViewById(R.id.tvAdaptorCarInfoTravelTime);
            viewHolder.mAlarm           = (ImageButton) view.findViewById(R.id.ivCarInfoAlarm);
            viewHolder.mLl              = (LinearLayout) view.findViewById(R.id.llAdaptorCarInfo);
            viewHolder.mExpand          = (ImageView) view.findViewById(R.id.ivAdaptorCarInfoExpand);
            viewHolder.mStopSchedule    = (Button) view.findViewById(R.id.btnAdaptorCarInfoStopSchedule);
            try {
                FontFace.setFont(mLanguage, mContext, viewHolder.mSeq);
                FontFace.setFont(mLanguage, mContext, viewHolder.mStopName);
                FontFace.setFont(mLanguage, mContext, viewHolder.mArrivalTime);
                FontFace.setFont(mLanguage, mContext, viewHolder.mTravelTime);
                FontFace.setFont(mLanguage, mContext, viewHolder.mStopSchedule);
            } catch (Exception ex) {
                // Ignore exception
            }

            view.setTag(viewHolder);
        } else {
            viewHolder          = (ViewHolder) convertView.getTag();
            view                = convertView;
        }

        CarInfo tmpCarInfo      = carInfoList.get(position);
        try {
            // The size is reset on every bind, because a recycled view may still carry the medium
            // size set below.
            viewHolder.mSeq.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            if (tmpCarInfo.color == 6) {
                // Direction row shows the go/back sign instead of a sequence number
                if (tmpCarInfo.direction.equals("0")) {
                    viewHolder.mSeq.setText(Translation.translation(mLanguage, "去", ">"));
                } else {
                    viewHolder.mSeq.setText(Translation.translation(mLanguage, "返", "<"));
                }
            } else {
                viewHolder.mSeq.setText(tmpCarInfo.seq);
            }

            // Sequence text shorter than three characters gets the larger size. For example, "12"
            // is medium and "105" stays small.
            if (viewHolder.mSeq.getText().toString().length() < 3) {
                viewHolder.mSeq.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            }
            // Clears the state left from the previous row before anything specific to this row is
            // applied.
            viewHolder.mSeq.setOnClickListener(null);
            viewHolder.mExpand.setOnClickListener(null);
            viewHolder.mSeq.setTextColor(Color.parseColor("#000000"));
            viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybig));
            viewHolder.mExpand.setVisibility(View.GONE);
            viewHolder.mStopSchedule.setVisibility(View.GONE);
            // The history button shows only on the selected row, only after setClickedStop, and
            // only for colours 0 and 1.
            if (mCurSel == position && bClickedStop && (tmpCarInfo.color == 0 || tmpCarInfo.color == 1)) {
                viewHolder.mStopSchedule.setVisibility(View.VISIBLE);
            }

            tmpCarInfo                      = carInfoList.get(position);
            viewHolder.mStopSchedule.setText(Translation.translation(mLanguage, "本站歷史到站時間", "History Arrival Time"));
            viewHolder.mStopSchedule.setTextColor(textColorGoBack);
            // The row object is kept as the tag, so clickStopSchedule knows which stop was
            // pressed.
            viewHolder.mStopSchedule.setOnClickListener(clickStopSchedule);
            viewHolder.mStopSchedule.setTag(tmpCarInfo);
            // Without a parent stop adapter there is nowhere to show a car log, so the sequence
            // number and the expand icon stay inert.
            if (mParentAdaptorBusStop != null) {
                if (tmpCarInfo.color == 0 || tmpCarInfo.color == 1) {
                    viewHolder.mSeq.setOnClickListener(clickSequence);
                    viewHolder.mSeq.setTag(tmpCarInfo);
                    viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybigpress));
                    viewHolder.mExpand.setOnClickListener(clickSequence);
                    viewHolder.mExpand.setTag(tmpCarInfo);
                    viewHolder.mExpand.setVisibility(View.VISIBLE);
                    // Layout params are in raw pixels, so this icon is 25 by 25 pixels whatever
                    // the screen density.
                    viewHolder.mExpand.getLayoutParams().height  = 25;
                    viewHolder.mExpand.getLayoutParams().width   = 25;
                    Drawable dw         = activity.getResources().getDrawable(R.drawable.expandwhite);
                    viewHolder.mExpand.setBackground(dw);
                }
            }

        } catch (Exception e) {
            // Ignore exception
        }

        // Applied outside the try, so a colour 2 row gets its green circle even when the block
        // above failed partway.
        if (tmpCarInfo.color == 2) {
            viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptybiggreen));
        }

        viewHolder.mStopName.setText(tmpCarInfo.stopName);
        viewHolder.mArrivalTime.setText(tmpCarInfo.arrivalName);
        // Hidden while travelTimeMin is "-", which is the value reCalculateTravelTime writes
        // outside the counted span.
        viewHolder.mTravelTime.setVisibility(View.GONE);
        if (!tmpCarInfo.travelTimeMin.equals("-")) {
            viewHolder.mTravelTime.setTextColor(Color.parseColor("#ffff00"));
            viewHolder.mTravelTime.setVisibility(View.VISIBLE);
            viewHolder.mTravelTime.setText(tmpCarInfo.travelTimeMin);
        }
        // The default text colour is set here, and the colour branches below override it where
        // needed.
        viewHolder.mStopName.setTextColor(textColorGoBack);
        viewHolder.mArrivalTime.setTextColor(textColorGoBack);
        viewHolder.mTravelTime.setTextColor(textColorGoBack);
        viewHolder.mStopName.setTypeface(null, Typeface.NORMAL);
        viewHolder.mArrivalTime.setTypeface(null, Typeface.NORMAL);
        // The alarm button is hidden by default. Only the colour 6 and colour 3/4 branches make it
        // visible again.
        viewHolder.mAlarm.setVisibility(View.GONE);
        viewHolder.mAlarm.setTag(tmpCarInfo);

        try {
            FontFace.setFont(mLanguage, mContext, viewHolder.mSeq);
            FontFace.setFont(mLanguage, mContext, viewHolder.mStopName);
            FontFace.setFont(mLanguage, mContext, viewHolder.mArrivalTime);
            FontFace.setFont(mLanguage, mContext, viewHolder.mTravelTime);
            viewHolder.mTravelTime.setTypeface(null,Typeface.BOLD);
        } catch (Exception ex) {
            // Ignore exception
        }

        // A dimension resource id chosen by the saved font index. It is only used below to pick
        // larger text for languages other than English.
        int fontSize                = RecentFontSize.getFontSize(mRecentFontIndex);

        // Colour 0 rows use the configured back background if one exists, and the blue gradient
        // otherwise.
        if (tmpCarInfo.color == 0) {
            if (bgBack != null) {
                viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.carlogback));
                viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.carlogback));
            } else {
                viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonbluenogap));
                viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonbluenogap));
            }
        } else if (tmpCarInfo.color == 4
                || tmpCarInfo.color == 2
                || tmpCarInfo.color == 3) {
            int btnGrayTextColor    = Color.parseColor("#000000");     // Default is black color
            viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongraynogap));
            viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongraynogap));
            if (tmpCarInfo.color == 2) {
                viewHolder.mArrivalTime.setBackground(null);
                viewHolder.mStopName.setTextColor(Color.parseColor("#000000"));
            } else if (tmpCarInfo.color == 4) {
                btnGrayTextColor    = Color.parseColor("#111111");
                viewHolder.mStopName.setTextColor(btnGrayTextColor);
            } else if (tmpCarInfo.color == 3) {
                btnGrayTextColor    = Color.parseColor("#111111");
                viewHolder.mStopName.setTextColor(btnGrayTextColor);
            }
            viewHolder.mArrivalTime.setTextColor(btnGrayTextColor);
            int ttColor         = Color.parseColor("#654321");
            viewHolder.mTravelTime.setTextColor(ttColor);

            // Apply custom stop name colors if enabled
            if (Config.bShowCustomColorInCarInfo) {
                Integer fontColor       = RecentFontSize.getStopNameColor(mRecentFontIndex);
                Integer bkgColor        = RecentFontSize.getStopNameBackgroundColor(mRecentFontIndex);
                try {
                    if (customRouteColor != null) {
                        fontColor   = customRouteColor[0];
                        bkgColor    = customRouteColor[1];
                    }
                } catch (Exception ee) {
                    // Ignore exception
                }

                if (fontColor != null) {
                    viewHolder.mStopName.setTextColor(fontColor);
                    viewHolder.mTravelTime.setTextColor(fontColor);
                }
                if (bkgColor != null) {
                    // A plain colour replaces the gray gradient here, so the rounded gradient look
                    // is lost.
                    viewHolder.mLl.setBackgroundColor(bkgColor);
                }
            }
        } else if (tmpCarInfo.color == 5) {
            viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongreennogap));
            viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttongreennogap));
            viewHolder.mStopName.setTextColor(Color.parseColor("#ffffff"));
        } else if (tmpCarInfo.color == 6) {
            if (bgDirection != null) {
                viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.carlogdirection));
                viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.carlogdirection));
            } else {
                viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonyellow));
                viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonyellow));
            }
            viewHolder.mStopName.setTextColor(Color.parseColor("#000000"));
            viewHolder.mAlarm.setVisibility(View.VISIBLE);
            viewHolder.mAlarm.setImageResource(R.drawable.timer48);
            viewHolder.mAlarm.setTag(""+position);
            viewHolder.mAlarm.setOnClickListener(clickTravelTime);
        } else {
            if (bgGo != null) {
                viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.carloggo));
                viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.carloggo));
            } else {
                viewHolder.mLl.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurplenogap));
                viewHolder.mArrivalTime.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurplenogap));
            }
        }

        // For languages other than English, names and times are medium, or large when the chosen
        // font size is one of the three biggest. English rows keep the sizes from the layout.
        if (!mLanguage.toLowerCase().contains("en")) {
            int txtSize     = R.dimen.abc_text_size_medium_material;
            if (fontSize == R.dimen.abc_text_size_largest_material || fontSize == R.dimen.abc_text_size_headline_material || fontSize == R.dimen.abc_text_size_bigheadline_material) {
                txtSize = R.dimen.abc_text_size_large_material;
            }
            viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(txtSize));
            viewHolder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(txtSize));
        }
        if (tmpCarInfo.color == 2 || tmpCarInfo.color == 5 || tmpCarInfo.color == 6) {
            viewHolder.mStopName.setTypeface(null,Typeface.BOLD);
            viewHolder.mArrivalTime.setTypeface(null,Typeface.BOLD);
        }

        // Colour 3/4 rows take alarms. The button shows unless the plate starts with "STOP" or
        // Config reports no bus service, yet its click listener is attached either way.
        if (tmpCarInfo.color == 3 || tmpCarInfo.color == 4) {
            if (!mPlateNum.startsWith("STOP") && Config.isSupportBusService(mContext)) {
                viewHolder.mAlarm.setVisibility(View.VISIBLE);
            }
            viewHolder.mAlarm.setOnClickListener(clickAlarm);
            boolean bNotify = false;
            if (tmpCarInfo.stopInfo != null) {
                // The same composed key that showStopArrivalNotification uses is looked up here. A
                // stored notify id means an alarm exists, so the filled bell is shown.
                String possibleId   = CarTracking.getNotifyIDByRouteId(composeRouteIdNameLatLon(tmpCarInfo.stopInfo));
                if (possibleId != null) {
                    bNotify = true;
                }
                // The row at the bus's current stop gets an animated red sequence circle with
                // white text.
                if (tmpCarInfo.stopInfo.stopId != null && mStopIdCar != null && tmpCarInfo.stopInfo.stopId.equals(mStopIdCar.stopId)) {
                    viewHolder.mSeq.setBackground(activity.getResources().getDrawable(R.drawable.animationred));
                    try {
                        // Started in a try, because the loaded background might not be an
                        // AnimationDrawable.
                        AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.mSeq.getBackground();
                        frameAnimation.setEnterFadeDuration(10);
                        frameAnimation.setExitFadeDuration(10);
                        frameAnimation.start();
                    } catch (Exception ee) {
                        // Ignore exception
                    }
                    viewHolder.mSeq.setTextColor(Color.parseColor("#ffffff"));
                }
            }

            if (bNotify) {
                viewHolder.mAlarm.setImageDrawable(activity.getResources().getDrawable(R.drawable.alarmfill40));
            } else {
                viewHolder.mAlarm.setImageDrawable(activity.getResources().getDrawable(R.drawable.alarm40));
            }
        }

        // The bold setting applies to every row, on top of the bold already used for colours 2, 5
        // and 6.
        if (bBoldFace) {
            viewHolder.mStopName.setTypeface(null, Typeface.BOLD);
            viewHolder.mArrivalTime.setTypeface(null, Typeface.BOLD);
        }

        return view;
    }

    /**
     * The tag holds the row set in getView. The row is saved in mClickedCi so that later steps of
     * the dialog chain can mark it.
     */
    View.OnClickListener clickAlarm     = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CarInfo ci      = (CarInfo) v.getTag();
                if (ci == null) {
                    return;
                }

                mClickedCi      = ci;
                showStopArrivalNotification();
            } catch (Exception e) {
                // Ignore exception
            }
        }
    };

    /**
     * Row whose alarm is being changed. removeAlarm and setupDistanceInside update its bHasAlarm
     * and redraw the list.
     */
    CarInfo mClickedCi                          = null;
    /**
     * Two parallel arrays of eight labels each, one for Chinese and one for English. Index i
     * stands for (i+1)*500 metres in clickSetArrivalTimeNotification, so index 0 is 500 m and
     * index 7 is 4000 m.
     */
    public String[] arrivalNotificationDistance = {"500公尺", "1公里", "1.5公里", "2公里", "2.5公里", "3公里", "3.5公里", "4公里"};
    public String[] arrivalNotificationDistanceEn   = {"500m", "1km", "1.5km", "2km", "2.5km", "3km", "3.5km", "4km"};
    /**
     * Set by showListView and read by clickCustomDistance, so it belongs to the most recently
     * built dialog.
     */
    EditText edCustomDistance                   = null;

    AlertDialog dialogArrivalTimeList           = null;
    public String composeRouteIdNameLatLon(StopInfo stopInfo) {
        String retValue     = "";
        try {
            String stopName     = stopInfo.name().replaceAll("(\\[.*?\\])", "").trim() + "@@" + stopInfo.stopId + "@@" + stopInfo.visit;
            retValue     = stopInfo.routeId + ":" + mPlateNum + ":" + stopName + ":" + stopInfo.lat() + ":" + stopInfo.log();
        } catch (Exception e) {
            // Ignore exception
        }

        return retValue;
    }
    /**
     * Toggles the alarm for mClickedCi's stop. It removes the alarm when CarTracking already has a
     * notify id for the key, and otherwise opens the setup dialog. A row without stopInfo does
     * nothing.
     */
    public void showStopArrivalNotification() {
        try {
            StopInfo stopInfo   = mClickedCi.stopInfo;
            if (stopInfo == null) {
                return;
            }

            String stopInfostr  = composeRouteIdNameLatLon(stopInfo);
            String stopNameCheck = CarTracking.getNotifyIDByRouteId(stopInfostr);
            if (stopNameCheck != null) {
                removeAlarm(stopInfostr);
            } else {
                getOffBusNotification(stopInfostr);
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    String mClickedStopInfo                     = null;

    RadioGroup rgShowOverlay                    = null;
    /**
     * Asks for notification permission with request code 107 and stops if it is not granted. An
     * exception during the request is ignored and setup goes on. The distance choices are offered
     * only when ArrivalTimeDownloader.isSupportTripTravelTime rejects the key. Otherwise the list
     * is empty and only the stop-count option remains.
     */
    public void getOffBusNotification(String stopInfo) {
        try {
            GetPermission getPermission     = new GetPermission();
            boolean bDir                    = getPermission.requestPostNotification(mContext, activity, 107);
            if (!bDir) {
                return;
            }
        } catch (Exception e) {
            // Ignore exception
        }

        try {
            mClickedStopInfo                    = stopInfo;
            // Loads the saved popup preference into the service's static flag. showListView
            // preselects the radio buttons from this flag.
            CarTrackingNotification.bOverlayNotification
                                            = RecentArrivalOverlayWindow.readRecentLanguage();

            String[] stopInfoAry                = stopInfo.split(":");
            ArrayList<String> adStrs            = new ArrayList<>();
            if (!ArrivalTimeDownloader.isSupportTripTravelTime(stopInfo)) {
                for (int i = 0; i < arrivalNotificationDistance.length; i++) {
                    if (mLanguage.toLowerCase().contains("en")) {
                        adStrs.add("Distance < " + arrivalNotificationDistanceEn[i]);
                    } else {
                        adStrs.add("距離小於 " + arrivalNotificationDistance[i] + " 時提醒");
                    }
                }
            }

            // Field 2 of the key is "name@@stopId@@visit", so element 0 is the plain stop name
            // used in the title.
            String[] stopNameAry     = stopInfoAry[2].split("@@");
            showListView(Translation.translation(mLanguage, mPlateNum + " 上下車提醒\n" + stopNameAry[0], mPlateNum + " - Get On/Off Alarm" + "\n" + stopNameAry[0]), adStrs, clickSetArrivalTimeNotification, "到站前幾站時提醒", "Alarm at n-stops away", clickCustomDistance);
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Sets an alarm a custom number of stops away. Text that isn't numeric, or a negative number,
     * shows a toast and leaves the dialog open. Zero is accepted. Example: "3" appends ":3" plus
     * the stops suffix to the key and passes 3 as the distance.
     */
    View.OnClickListener clickCustomDistance            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String nDistance        = edCustomDistance.getText().toString();
                int cDistnace           = -1;
                try {
                    cDistnace = Integer.parseInt(nDistance);
                } catch (Exception ex) {
                    //Ignore all possible exception
                }

                if (cDistnace < 0) {
                    // Popup a toast
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請設定到站前幾站要提醒", "Stops away before alarm"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // This handler passes a stop count as the distance, while the list items pass
                // metres. Only the appended label differs between the two.
                dialogArrivalTimeList.dismiss();
                String stopInfo     = null;
                if (mLanguage.toLowerCase().contains("en")) {
                    stopInfo     = mClickedStopInfo + ":" + cDistnace + "stops";
                } else {
                    stopInfo     = mClickedStopInfo + ":" + cDistnace + "站";
                }

                setupDistance(stopInfo, cDistnace);
            } catch (Exception e) {
                // Ignore exception
            }
        }
    };

    /**
     * Position i sets an alarm at (i+1)*500 metres. For example, position 2 gives 1500 and the
     * third label. The dialog is closed before setup begins.
     */
    AdapterView.OnItemClickListener clickSetArrivalTimeNotification = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dialogArrivalTimeList.dismiss();

            int i               = position;
            String stopInfo     = mClickedStopInfo;

            String stopInfoTmp  = null;
            int tmpDistanece    = (i+1) * 500;
            if (mLanguage.toLowerCase().contains("en")) {
                stopInfoTmp     = stopInfo + ":" + arrivalNotificationDistanceEn[i];
            } else {
                stopInfoTmp     = stopInfo + ":" + arrivalNotificationDistance[i];
            }

            setupDistance(stopInfoTmp, tmpDistanece);
        }
    };

    /**
     * Saves the choice as soon as it changes: "1" for popup and ringtone, "0" for ringtone only.
     * setupDistance separately copies the checked button into the service's static flag.
     */
    RadioGroup.OnCheckedChangeListener clickRgGroup         = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rbShowOverlay0) {
                RecentArrivalOverlayWindow.writeRecentLanguage("1");
            } else {
                RecentArrivalOverlayWindow.writeRecentLanguage("0");
            }
        }
    };
    /**
     * Shows a list dialog with a custom title. When title2 is non-null, it adds the custom-count
     * row, the speech checkbox and the popup choice, and stores them in fields that later handlers
     * read. setupDistance reads rgShowOverlay, so it relies on that section having been built. The
     * dialog is kept in dialogArrivalTimeList so the handlers can dismiss it.
     */
    public void showListView(String title, ArrayList<String> adStrs,
                             AdapterView.OnItemClickListener actionForAdapter,
                             String title2, String title2En,
                             View.OnClickListener actionForCallMeBtn) {
        try {
            AlertDialog.Builder alertDialogBuilder              = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceOne adaptorStopScheduleChoiceOne  = new AdaptorStopScheduleChoiceOne(activity, mContext, adStrs, mLanguage);

            LayoutInflater layoutInflater                               = activity.getLayoutInflater();
            View popupView                                              = layoutInflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            alertDialogBuilder.setView(popupView);
            if (title2 != null) {
                LinearLayout ll     = (LinearLayout) popupView.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
                ll.setVisibility(View.VISIBLE);
                Button btnCallMe    = (Button) popupView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                btnCallMe.setText(Translation.translation(mLanguage, title2, title2En));
                btnCallMe.setOnClickListener(actionForCallMeBtn);

                edCustomDistance    = (EditText) popupView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);

                try {
                    // The custom stop count starts at 1, which makes the extra button usable
                    // without typing.
                    edCustomDistance.setText("1");
                    Button btnChooseMusic   = (Button) popupView.findViewById(R.id.btnStopScheduleArrivalTimeListChooseMusic);
                    btnChooseMusic.setText(Translation.translation(mLanguage, "自訂鈴聲", "Ringtone"));
                    btnChooseMusic.setVisibility(View.GONE);
                    LinearLayout llSayStopName  = (LinearLayout) popupView.findViewById(R.id.llStopScheduleArrivalTimeListSayDynamicTime);
                    llSayStopName.setVisibility(View.VISIBLE);
                    cbPlayArrivalTime       = (CheckBox) popupView.findViewById(R.id.cbPlayArrivalTime);
                    cbPlayArrivalTime.setText(Translation.translation(mLanguage, "播報動態經過站名", "Dynamically say passed stop"));
                    cbPlayArrivalTime.setChecked(CarTrackingNotification.bSayStopNameGetOnOff);
                    cbPlayArrivalTime.setOnCheckedChangeListener(clickChangeCheckBox);

                    rgShowOverlay           = (RadioGroup) popupView.findViewById(R.id.rgShowOverlay);
                    if (Config.bShowRadioGroupShowOverlay) {
                        rgShowOverlay.setVisibility(View.VISIBLE);
                    } else {
                        rgShowOverlay.setVisibility(View.GONE);
                    }
                    RadioButton rb1                             = (RadioButton) popupView.findViewById(R.id.rbShowOverlay0);
                    rb1.setText(Translation.translation(mLanguage, "使用彈跳視窗及鈴聲做為到站提醒", "Use popup window and Ringtone for notification"));
                    RadioButton rb2                             = (RadioButton) popupView.findViewById(R.id.rbShowOverlay1);
                    rb2.setText(Translation.translation(mLanguage, "祗用鈴聲做到站提醒", "Use only Ringtone for notification"));
                    // Preselects the option that matches the service's current static flag.
                    rgShowOverlay.check(CarTrackingNotification.bOverlayNotification==true ? R.id.rbShowOverlay0 : R.id.rbShowOverlay1);
                    rgShowOverlay.setOnCheckedChangeListener(clickRgGroup);
                } catch (Exception ee) {
                    // Ignore exception
                }
            }

            ListView lvArrivalTimeList                          = (ListView) popupView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lvArrivalTimeList.setAdapter(adaptorStopScheduleChoiceOne);
            lvArrivalTimeList.setOnItemClickListener(actionForAdapter);

            LayoutInflater inflater                             = activity.getLayoutInflater();
            View titleView                                      = inflater.inflate(R.layout.custom_title_busschedule, null);
            LinearLayout layout                                 = titleView.findViewById(R.id.layoutCustomDialogTitle);
            layout.setBackgroundColor(Config.getTitleColor(mContext));
            TextView tvDialogTitile                             = titleView.findViewById(R.id.tvCustomTitle);
            tvDialogTitile.setText(title);
            alertDialogBuilder.setCustomTitle(titleView);
            // Assigned before any listener can run, so the handlers that call dismiss find the
            // dialog in place.
            dialogArrivalTimeList                               = alertDialogBuilder.show();
            // Tapping the title closes the dialog without setting an alarm.
            tvDialogTitile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogArrivalTimeList.dismiss();
                }
            });
        } catch (Exception e) {
            //Ignore the exception
        }
    }

    CheckBox cbPlayArrivalTime      = null;
    /**
     * Stores the label and distance, copies the popup choice into CarTrackingNotification, and
     * then registers the alarm. If rgShowOverlay is null, the exception is caught and no alarm is
     * set.
     */
    public void setupDistance(String msg, int distance) {
        try {
            mMsg            = msg;
            mDistance       = distance;

            int rbId        = rgShowOverlay.getCheckedRadioButtonId();
            if (rbId == R.id.rbShowOverlay0) {
                CarTrackingNotification.bOverlayNotification    = true;
            } else {
                CarTrackingNotification.bOverlayNotification    = false;
            }

            setupDistanceInside();
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * The order matters here. The speech choice is applied before the service starts, CarTracking
     * gets the new entry before startService, and the row is marked only after both.
     */
    public void setupDistanceInside() {
        try {
            setSayStopNameEffect();
            CarTracking.add(mMsg, "" + mDistance);
            CarTrackingNotification.startService(mLanguage, mContext);
            // Hint user he/she can DRAG service bar
            ServiceAlertDialog.showArrivalServiceAlertMessage(activity, mContext, mLanguage, "公車動態已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定是否<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要通知提醒,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>。注意:取消提醒也可直接按站牌名稱右方的紅色提醒鈴，若遇到無法關閉提醒功能時，請重新開機即可。", "Bus arrival information is now available on notification tool bar. The arrival time is dynamically updated even if APP is closed.　Note: Using this function will dynamically detect bus status in background, so it will consume more power. Please turn off this function when you don't need this background service. If in the case the notification can't be disabled. Please restart your phone device.", true);
            if (mClickedCi != null) {
                // Marks the row in memory and redraws it. getView picks the bell icon from the
                // CarTracking lookup, not from this flag.
                mClickedCi.bHasAlarm        = true;
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Only shows a toast when the box is ticked. The value itself is applied in
     * setSayStopNameEffect once an alarm is confirmed, so closing the dialog leaves the static
     * flag unchanged.
     */
    CompoundButton.OnCheckedChangeListener clickChangeCheckBox      = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                CheckBox cb     = (CheckBox) buttonView;
                if (cb.isChecked()) {
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "到站以鈴聲提醒外,經過的站牌有變動時也會播報經過的站名", "Also say passed stop name!"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Ignore exception
            }
        }
    };

    /**
     * Copies the checkbox state into CarTrackingNotification.bSayStopNameGetOnOff. If no dialog
     * has been built yet, the flag keeps its current value.
     */
    public void setSayStopNameEffect() {
        try {
            if (cbPlayArrivalTime == null) {
                return;
            }

            if (!cbPlayArrivalTime.isChecked()) {
                CarTrackingNotification.bSayStopNameGetOnOff       = false;
            } else {
                CarTrackingNotification.bSayStopNameGetOnOff       = true;
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Cancels the notification at the stored id plus 300, so stored id "5" cancels notification
     * 305. It then forgets the key and stops the service when no tracked stops are left. The row's
     * flag is cleared and the toast shown whether or not an id was found.
     */
    public void removeAlarm(String stopInfo) {
        try {
            String possibleId   = null;
            CarInfo ci                  = mClickedCi;
            possibleId                  = CarTracking.getNotifyIDByRouteId(stopInfo);
            if (possibleId != null) {
                int nId                                 = Integer.parseInt(possibleId) + 300;
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(nId);
                CarTracking.removePossibleId(stopInfo);
                if (CarTracking.readBusArrivalStop().size() == 0) {
                    Intent intent   = new Intent(mContext, CarTrackingNotification.class);
                    mContext.stopService(intent);
                }
            }
            ci.bHasAlarm  = false;
            notifyDataSetChanged();
            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "取消到站提醒", "Cancel bus arrival notification"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Does nothing when no announcement ever created a TTS object.
     */
    public void releaseTTS() {
        try {
            if (tts != null) {
                tts.shutDown();
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    public int findNearestItemByArrivalTime(String value) {
        return findNearestItemByArrivalTime(value, false);
    }

    /**
     * Returns the index of the row whose arrival time is closest to value, using
     * ShowDetailInfo.diffHHMM with the earlier string first. On a tie the earlier row is kept. An
     * empty list, or any failure, gives 0. With estimate set, it then walks back to the first row
     * of the same trip.
     */
    public int findNearestItemByArrivalTime(String value, boolean estimate) {
        int retValueId  = 0;
        // Large starting value, so the first row always replaces it.
        int diffTime    = 10000000;
        try {
            for (int i = 0; i < carInfoList.size(); i++) {
                CarInfo ci      = carInfoList.get(i);
                int diff        = 0;
                if (value.compareTo(ci.arrivalName) < 0) {
                    diff        = ShowDetailInfo.diffHHMM(value, ci.arrivalName);
                } else {
                    diff        = ShowDetailInfo.diffHHMM(ci.arrivalName, value);
                }

                if (diff < diffTime) {
                    diffTime    = diff;
                    retValueId  = i;
                }
            }

            // Walk back to the first stop of the same trip
            if (estimate && retValueId > 0 && retValueId < carInfoList.size()) {
                CarInfo ci      = carInfoList.get(retValueId);
                int prevIndex   = retValueId - 1;
                int firstIndex  = retValueId;
                while (prevIndex >= 0) {
                    CarInfo prevCi  = carInfoList.get(prevIndex);
                    if (!prevCi.direction.equals(ci.direction)) {
                        break;
                    }
                    try {
                        if (Integer.parseInt(prevCi.seq) > Integer.parseInt(ci.seq)) {
                            return firstIndex;
                        }
                    } catch (Exception ex) {
                        // Ignore exception
                    }
                    firstIndex  = prevIndex;
                    prevIndex--;
                    ci          = prevCi;
                }
                return firstIndex;
            }
        } catch (Exception e) {
            // Ignore exception
        }

        return retValueId;
    }

    /**
     * Index of the first colour 5 row, or -1 when there is none.
     */
    public int getHighlightPosition() {
        try {
            for (int j = 0; j < carInfoList.size(); j++) {
                CarInfo ci = carInfoList.get(j);
                if (ci.color == 5) {
                    return j;
                }
            }
        } catch (Exception e) {
            // Ignore exception
        }
        return -1;
    }

    /**
     * The tag is the position string set on direction rows in getView. Counting restarts from that
     * row, which reCalculateTravelTime moves on to the first stop below it.
     */
    View.OnClickListener clickTravelTime                = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int pos     = Integer.parseInt((String) v.getTag());
                reCalculateTravelTime(pos);
                notifyDataSetChanged();
            } catch (Exception e) {
                // Ignore exception
            }
        }
    };

    /**
     * Opens the car log of the tapped row through the parent stop adapter, when there is one.
     */
    View.OnClickListener clickSequence                  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CarInfo ci      = (CarInfo) v.getTag();
                if (mParentAdaptorBusStop != null) {
                    mParentAdaptorBusStop.showCarLog(ci);
                }
            } catch (Exception e) {
                // Ignore exception
            }
        }
    };

    /**
     * The row pressed last. The hint dialog's OK button opens its car log afterwards.
     */
    CarInfo clickedCarInfoItem  = null;
    /**
     * The first press shows a one-time hint, and the car log opens from its OK button. Later
     * presses open the car log directly.
     */
    View.OnClickListener clickStopSchedule              = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                CarInfo ci      = (CarInfo) v.getTag();
                clickedCarInfoItem  = ci;

                if (showStopScheduleAlertMessage()) {
                    return;
                }

                if (mParentAdaptorBusStop != null) {
                    mParentAdaptorBusStop.showCarLog(ci);
                }
            } catch (Exception e) {
                // Ignore exception
            }
        }
    };

    Dialog dialogHint     = null;
    /**
     * Shows the hint only while setting slot 82 is empty. Its OK button writes "0" there, so later
     * calls return false at once. It also returns true when building the dialog fails, and then
     * the press opens nothing.
     */
    public boolean showStopScheduleAlertMessage() {
        try {
            String retStr   = RecentFilterNearStopHint.readRecentMode(82);
            if (retStr != null) {
                return false;
            }

            final AlertDialog.Builder alertDialogBuilder    = new AlertDialog.Builder(mContext);
            final LayoutInflater li                         = activity.getLayoutInflater();
            // Not cancelable, so only OK closes it, and OK is also where the pending car log
            // opens.
            alertDialogBuilder.setCancelable(false);
            View promptsView                                = li.inflate(R.layout.adaptor_confirmdialog, null);
            alertDialogBuilder.setView(promptsView);

            TextView tvTitle    = (TextView) promptsView.findViewById(R.id.tvAdaptorConfirmText);
            tvTitle.setText(Translation.translation(mLanguage, "您也可以直接點站牌序號看該站的歷史到站時間", "You can also click the stop sequence to view history stop driving logs."));

            CheckBox cbConfirm                  = (CheckBox) promptsView.findViewById(R.id.cbAdaptorConfigm);
            cbConfirm.setVisibility(View.GONE);         // No longer use this checkbox
            Button btnConfirm                   = (Button) promptsView.findViewById(R.id.btnAdaptorConfirm);
            btnConfirm.setText(Translation.translation(mLanguage, "知道了", "OK"));
            btnConfirm.setTag(cbConfirm);

            try {
                // An illustration is shown only when Config has hint pictures and a path resolves
                // for this language.
                if(Config.notificationHintPicture != null) {
                    String tag  = BusQueryFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("stopdrivelog"), mLanguage);
                    if(tag != null) { // If it is null, no need to display.
                        LinearLayout ll     = (LinearLayout) promptsView.findViewById(R.id.llConfirmDialogWebView);
                        ll.setVisibility(View.VISIBLE);
                        WebView wv  = (WebView) promptsView.findViewById(R.id.wvConfirmDialog);
                        ShowDetailInfo.showWebView(wv, tag);
                    }
                }
            } catch(Exception ee) {
                // Ignore exception
            }

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecentFilterNearStopHint.writeRecentMode("0", 82);
                    if (mParentAdaptorBusStop != null && clickedCarInfoItem != null) {
                        mParentAdaptorBusStop.showCarLog(clickedCarInfoItem);
                    }
                    // dialogHint is assigned by show() below, before the button can be pressed.
                    dialogHint.dismiss();
                }
            });
            LayoutInflater inflater                         = activity.getLayoutInflater();
            View titleView                                  = inflater.inflate(R.layout.custom_dialog_title_main, null);
            TextView tvDialogTitle                          = titleView.findViewById(R.id.tvCustomDialogTitleMain);
            tvDialogTitle.setText(Translation.translation(mLanguage, "溫馨小提示 - 站牌歷史到站時間", "A little hint"));
            tvDialogTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
            alertDialogBuilder.setCustomTitle(titleView);
            dialogHint                                     = alertDialogBuilder.show();

        } catch (Exception e) {
            // Ignore exception
        }

        return true;
    }

}
