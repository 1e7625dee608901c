/*
 * Home-screen widget provider that builds the favorite-stop widget. For each widget id,
 * updateAppWidget resets file roots, picks the language and app name, and applies an optional JSON
 * layout. It then wires the shortcut buttons, title click and list adapter, and pushes the
 * RemoteViews. The static fields are shared across calls. setWidgetLayout writes noShowShortcut,
 * bStroke and noTitle, which prepareShortcutButton and the title visibility read afterwards, so
 * that order must hold.
 */
package com.calretro.busquerysystembeta;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetFavoriteStop extends AppWidgetProvider {
    public static String TITLE_WORD="FAVORITESTOPWIDGETTITLE";
    public static String EXTRA_WORD="FAVORITESTOPWIDGETPARAM";

    static String appName = "";
    static String mLanguage = "";
    /**
     * Layout flags set by setWidgetLayout on every update; the defaults are noTitle false, bStroke
     * 1 and noShowShortcut 2.
     */
    static boolean noTitle;
    static int bStroke;
    static int noShowShortcut;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            Config.rootPath = context.getFilesDir().getAbsolutePath();
            WidgetByPassActivity.setWidgetImagePath(Config.rootPath);

            // Any exception here or below aborts this widget's update without pushing views.
            RecentFilterNearStopHint.resetfile();

            // Uses the saved language in record 30, or else the app's default language resource.
            mLanguage = RecentFilterNearStopHint.readRecentMode(30);
            if (mLanguage == null){
                mLanguage = context.getResources().getString(R.string.language);
            }
            appName = DBResource.getAppName(context,mLanguage);

            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // Must run before prepareShortcutButton and the noTitle check, which read the flags it
            // sets.
            setWidgetLayout(widgetView);
            prepareShortcutButton(context,widgetView);

            Intent configIntent = new Intent(context, MainActivity.class);
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            widgetView.setOnClickPendingIntent(R.id.widgetTitle, configPendingIntent);

            widgetView.setTextViewText(R.id.widgetTitle, appName);

            widgetView.setViewVisibility(R.id.widgetTitle, View.VISIBLE);
            // The title is hidden but keeps its space, since INVISIBLE is used rather than GONE.
            if(noTitle){
                widgetView.setViewVisibility(R.id.widgetTitle,View.INVISIBLE);
            }

            Intent intent = new Intent(context, WidgetFavoriteStopService.class);
            // The widget id is put into the adapter intent so it reaches the list service.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            widgetView.setRemoteAdapter(R.id.widgetContent, intent);

            Intent intent2 = new Intent(context, WidgetByPassActivity.class);
            // Template for list item taps. Any fill-in intent an item sets is merged into it,
            // which requires the mutable flag, and the merged intent launches
            // WidgetByPassActivity.
            PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 152, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            widgetView.setPendingIntentTemplate(R.id.widgetContent, pendingIntent2);

            appWidgetManager.updateAppWidget(appWidgetId, widgetView);

        } catch (Exception e){

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        try {
            // Unlike updateAppWidget, only the root path, language and app name are set here; the
            // widget image paths are not.
            Config.rootPath = context.getFilesDir().getAbsolutePath();

            mLanguage = RecentFilterNearStopHint.readRecentMode(30);
            if (mLanguage == null){
                mLanguage = context.getResources().getString(R.string.language);
            }
            appName = DBResource.getAppName(context,mLanguage);
        } catch (Exception e){

        }
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled

    }

    /**
     * Builds a throwaway views factory with an empty intent only to set the shortcut buttons,
     * using the flags setWidgetLayout left.
     */
    public static void prepareShortcutButton(Context context, RemoteViews widgetView){
        try {
            Intent intent = new Intent();
            WidgetFavoriteStopViewsFactory toWidgetFavoriteStopViewsFactory = new WidgetFavoriteStopViewsFactory(context,intent);
            toWidgetFavoriteStopViewsFactory.setShortcutIntent(widgetView,noShowShortcut,bStroke);
        } catch (Exception e){

        }
    }

    /**
     * Chooses the layout file. Record 62 holds a base name to which .json is appended; otherwise
     * record 61 holds a full file name. With neither, or with record 61 set to "disable",
     * bussimple.json is used. Returns null if the file cannot be read or parsed.
     */
    public static JSONObject readWidgetLayoutInfo(){
        JSONObject objWidget=null;
        try {
            String widgetLayoutFile = null;

            widgetLayoutFile =  RecentFilterNearStopHint.readRecentMode(62);
            if(widgetLayoutFile == null) {
                widgetLayoutFile = RecentFilterNearStopHint.readRecentMode(61);
            } else {
                widgetLayoutFile = widgetLayoutFile + ".json";
            }
            if (widgetLayoutFile == null){
                widgetLayoutFile = "bussimple.json";
            }

            if(widgetLayoutFile.equals("disable")) {
                widgetLayoutFile = "bussimple.json";
            }

            String sWidgetString = FileUtil.read(Config.rootWidgetImagePath + "/"+ widgetLayoutFile, "UTF-8");

            objWidget = new JSONObject(sWidgetString);

        } catch (Exception e){

        }

        return objWidget;
    }

    public static void setWidgetLayout(RemoteViews widgetView){
        try {
            // Defaults are reset on every call so values from an earlier layout don't carry over.
            noShowShortcut=2;
            bStroke=1;
            noTitle=false;
            int[] directionArray={RemoteViews.MARGIN_LEFT,RemoteViews.MARGIN_TOP,RemoteViews.MARGIN_RIGHT,RemoteViews.MARGIN_BOTTOM};

            // setViewLayoutMargin needs Android 12 (API 31), so older versions keep the default
            // layout and flags.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                return;
            }

            JSONObject objWidget = readWidgetLayoutInfo();
            if(objWidget==null){
                return;
            }

            if (objWidget.has("background")){
                Bitmap bitmapImage = BitmapFactory.decodeFile(Config.rootWidgetImagePath + "/" + objWidget.getString("background"));
                widgetView.setImageViewBitmap(R.id.widgetBackground,bitmapImage);
            }

            // Each of title, content and light maps to a list of dp margins ordered left, top,
            // right, bottom. -1 leaves that side unchanged, and entries past the fourth are
            // ignored. For example, title [8, -1, 8, 0] sets left and right to 8dp and bottom to
            // 0dp.
            String[] parameterItem={"title", "content", "light"};
            int[] parameterWidget={R.id.widgetTitle,R.id.widgetContent, R.id.widgetLight};

            for(int i=0;i<parameterItem.length;i++) {
                if (objWidget.has(parameterItem[i])) {
                    JSONArray jaTmp = objWidget.getJSONArray(parameterItem[i]);
                    for (int j = 0; (j < jaTmp.length()) && (j<directionArray.length) ; j++) {
                        if(jaTmp.getInt(j)==-1){
                            continue;
                        }
                        widgetView.setViewLayoutMargin(parameterWidget[i],directionArray[j], jaTmp.getInt(j), TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }

            // nolight and stroke are read as integers, while notitle hides the title just by being
            // present, whatever its value.
            if (objWidget.has("nolight")) {
                noShowShortcut = objWidget.getInt("nolight");
            }
            if (objWidget.has("notitle")) {
                noTitle=true;
            }
            if (objWidget.has("stroke")) {
                bStroke = objWidget.getInt("stroke");
            }

        } catch (Exception e){

        }
    }

}
