/*
 * Acts as a short-lived launcher between a home-screen widget tap and the app's screens. onCreate
 * sets the file roots, starts a spinner picked by rotateImage, and runs initialTask, which loads
 * or reloads the database off the main thread. Its onPostExecute hides the spinner and then either
 * calls processActivity at once or first shows a one-time hint dialog whose OK button calls it.
 * processActivity reads WIDGETACTIVITYTYPE from the launching intent and forwards a chosen set of
 * extras to the target screen. The activity finishes on its next resume or when RouteInputActivity
 * returns; setWidgetImagePath is also called by WidgetFavoriteStop.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class WidgetByPassActivity extends Activity {
    Context mContext;
    Activity mActivity;
    ImageView imageViewRotate;
    /**
     * Hint dialog from showAlertMessage, dismissed by its OK button before processActivity runs.
     */
    Dialog dialogHint;
    ProgressDialog barProgressDialog;
    /**
     * Value of the ShowWidgetAlert extra; "0" makes showAlertMessage skip the hint dialog.
     */
    String sShowAlertMessage;
    /**
     * Set true in each onCreate so the first onResume that follows is let through; any later
     * resume finishes the activity.
     */
    boolean onCreateFlag=true;
    String mLanguage;
    TextView tvBypass;
    Intent mIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgetbypass);

        // Must run before setWidgetImagePath and rotateImage, since the animation folder that
        // rotateImage reads is derived from this root.
        Config.rootPath = getFilesDir().getAbsolutePath();
        setWidgetImagePath(Config.rootPath);

        // Failures here are ignored so the launch continues.
        try {
            RecentFilterNearStopHint.resetfile();
        } catch (Exception e){

        }

        getActionBar().hide();

        mIntent = getIntent();
        onCreateFlag=true;
        mContext = this;
        mActivity = this;
        mLanguage = mIntent.getStringExtra("Language");

        // Falls back to "Zh_tw" when the launching intent carries no Language extra.
        if(mLanguage == null){
            mLanguage = "Zh_tw";
        }

        sShowAlertMessage = mIntent.getStringExtra("ShowWidgetAlert");

        TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
        tvAppName.setText(DBResource.getAppName(mContext,mLanguage));

        imageViewRotate = (ImageView) findViewById(R.id.imgRotate);
        // Starts the waiting animation; initialTask hides this view when it finishes.
        rotateImage(imageViewRotate);

        // Database work runs off the main thread, and the target screen is opened only from
        // onPostExecute.
        new initialTask(mContext, mActivity, mIntent, mLanguage).execute();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after onCreate only clears the flag. A later resume means the user came
        // back from the screen this activity opened, so the pass-through activity closes itself.
        if(onCreateFlag){
            onCreateFlag=false;
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ShowEventAndMotcSourceType.logoutWidget();
    }

    /**
     * Derives both widget folders from the given root; for a root R this gives R/WidgetImage and
     * R/WidgetAnimationImage.
     */
    public static void setWidgetImagePath(String path){
        Config.rootWidgetImagePath = path + "/WidgetImage";
        Config.rootWidgetAnimationImagePath = path + "/WidgetAnimationImage";
    }

    /**
     * Copies one string extra only when it is present, so an absent key stays absent in the target
     * intent instead of being stored as null.
     */
    public void copyIntentStringContent(Intent intent1, Intent intent2, String CheckItem){
        String sValue = intent1.getStringExtra(CheckItem);
        if(sValue!=null){
            intent2.putExtra(CheckItem,sValue);
        }
    }

    /**
     * Uses -1 as the absent marker, so a stored value of -1 is not copied either.
     */
    public void copyIntentIntegerContent(Intent intent1, Intent intent2, String CheckItem){
        int iValue = intent1.getIntExtra(CheckItem,-1);
        if(iValue!=-1){
            intent2.putExtra(CheckItem,iValue);
        }
    }

    /**
     * Same rule as the integer copy: a double extra equal to -1 is treated as absent and not
     * copied.
     */
    public void copyIntentDoubleContent(Intent intent1, Intent intent2, String CheckItem){
        double dValue = intent1.getDoubleExtra(CheckItem,-1);
        if(dValue!=-1){
            intent2.putExtra(CheckItem,dValue);
        }
    }

    /**
     * Dispatches on the WIDGETACTIVITYTYPE extra. "1", "2" and "4" open RouteStopActivity with
     * different extras, "superviseduser" opens RouteInputActivity for a result, and any other
     * value opens RouteStopActivity only when SHOWAPPFUNCTION is set.
     */
    public void processActivity(Context context, Intent iStop){
        String sActivityType = iStop.getStringExtra("WIDGETACTIVITYTYPE");

        if(sActivityType.equals("1")){
            Intent intent = new Intent(context,RouteStopActivity.class);
            String[] checkItems = {"RouteID","BusLocation","StopID","LocationIcon","Language","noconvertctbkmb"};
            for(int i=0;i<checkItems.length;i++) {
                copyIntentStringContent(iStop, intent, checkItems[i]);
            }

            String[] checkItems2 = {"GoBack"};
            for(int i=0;i<checkItems2.length;i++){
                copyIntentIntegerContent(iStop,intent,checkItems2[i]);
            }

            context.startActivity(intent);

        } else if(sActivityType.equals("2")) {
            Intent intent = new Intent(context,RouteStopActivity.class);
            String[] checkItems = {"StopName","RouteID","Language"};
            for(int i=0;i<checkItems.length;i++){
                copyIntentStringContent(iStop,intent,checkItems[i]);
            }

            String[] checkItems2 = {"Lagitude","Logitude"};
            for(int i=0;i<checkItems2.length;i++){
                copyIntentDoubleContent(iStop,intent,checkItems2[i]);
            }

            context.startActivity(intent);

        } else if(sActivityType.equals("4")){
            Intent intent = new Intent(context, RouteStopActivity.class);
            String[] checkItems = {"SHOWTRAINSTRING", "Language"};
            for(int i=0;i<checkItems.length;i++){
                copyIntentStringContent(iStop,intent,checkItems[i]);
            }
            context.startActivity(intent);

        } else if(sActivityType.equals("superviseduser")) {
            // Stops here after showing the invalid-package alert, so no activity is started.
            if(!Config.bValidInstallPackage){
                MainActivity.showInvalidInstallPackageAlertMessage(mActivity, context,mLanguage);
                return;
            }

            // Failures while starting the ad SDK are ignored so the route input screen still
            // opens.
            try{
                MobileAds.initialize(context);
            } catch (Exception e){

            }

            Intent intent = new Intent(context, RouteInputActivity.class);
            // Zero coordinates and the activity's own language are passed; no extras are copied
            // from the launching intent.
            intent.putExtra("lagitude",0.0);
            intent.putExtra("logitude",0.0);
            intent.putExtra("Language",mLanguage);
            // Request code 6 is matched in onActivityResult, which finishes this activity once
            // that screen returns.
            startActivityForResult(intent, 6);

        } else {
            // Generic app-function launch; if SHOWAPPFUNCTION is absent, nothing is started.
            String sShowAppFunction = iStop.getStringExtra("SHOWAPPFUNCTION");

            if (sShowAppFunction != null) {
                Intent intent = new Intent(context, RouteStopActivity.class);
                String[] checkItems = {"SHOWAPPFUNCTION", "Language"};
                for(int i=0;i<checkItems.length;i++){
                    copyIntentStringContent(iStop,intent,checkItems[i]);
                }

                String sAPPEXTRAPARAMETER = iStop.getStringExtra("APPEXTRAPARAMETER");
                if (sAPPEXTRAPARAMETER != null) {
                    // APPEXTRAPARAMETER holds colon-separated key:value pairs, and each ^ in a
                    // value becomes ;. For example a:b^c:d:e adds extra a = b;c and extra d = e.
                    String[] arAPPEXTRAPARAMETER = sAPPEXTRAPARAMETER.split(":");
                    // Index i holds a key and i+1 holds its value, so the loop steps by two.
                    for (int i = 0; i < arAPPEXTRAPARAMETER.length; i=i+2) {
                        sAPPEXTRAPARAMETER = arAPPEXTRAPARAMETER[i + 1].replace("^", ";");
                        intent.putExtra(arAPPEXTRAPARAMETER[i], sAPPEXTRAPARAMETER);
                    }
                }
                context.startActivity(intent);
            }
        }
    }

    /**
     * Loads JSON animation descriptors from the animation folder. A null Type or "*" accepts every
     * file whose name contains .json, while any other Type accepts only the file with exactly that
     * name. Empty files are skipped. Any exception, including a missing folder where listFiles
     * returns null, ends the scan and returns what was gathered so far.
     */
    public static ArrayList<JSONObject> addWidgetAnimationType(String Type){
        ArrayList<JSONObject> wdType = new ArrayList<JSONObject>();

        try {
            String sAnimationString;

            File fileRoot = new File(Config.rootWidgetAnimationImagePath);
            File[] files = fileRoot.listFiles();
            for (int i = 0; i < files.length; i++) {
                String sFile = files[i].getName();
                if (sFile.contains(".json")) {
                    if(Type != null) {
                        if (!(Type.equals("*") || Type.equals(sFile))) {
                            continue;
                        }
                    }

                    sAnimationString = FileUtil.read(Config.rootWidgetAnimationImagePath + "/" + sFile, "UTF-8");
                    if ((sAnimationString == null) || (sAnimationString.isEmpty())) {
                        continue;
                    }

                    wdType.add(new JSONObject(sAnimationString));

                }
            }

        } catch (Exception e){

        }

        return wdType;
    }

    /**
     * Returns true when the caller should open the target screen at once: when ShowWidgetAlert is
     * "0" or record 65 already holds a value. Otherwise it writes "1" to record 65 before showing
     * the dialog, so the hint appears only once, and returns false. The dialog's OK button then
     * calls processActivity.
     */
    public boolean showAlertMessage(Context context, Activity activity, String language){
        try {
            if (sShowAlertMessage != null) {
                if (sShowAlertMessage.equals("0")) {
                    return true;
                }
            }

            String sWidgetAlertShowed = RecentFilterNearStopHint.readRecentMode(65);
            if (sWidgetAlertShowed != null) {
                return true;
            }

            RecentFilterNearStopHint.writeRecentMode("1", 65);

            String sWidgetAlert = Translation.translation(language,
                    "\u684c\u9762\u6377\u5f91\u5de5\u5177\u63d0\u4f9b\u7684\u529f\u80fd,\u8acb\u53c3\u8003\u4ee5\u4e0b\u7bc4\u4f8b",
                    "The widget tool provides many App functions as shown in the following example.");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = activity.getLayoutInflater();
            // Not cancelable, so the only way out is the OK button, which also starts the target
            // screen.
            builder.setCancelable(false);
            View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(dialogView);

            final TextView tvAdaptorConfirmText = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);

            // The text goes through Html.fromHtml, so it may carry HTML markup.
            tvAdaptorConfirmText.setText(Html.fromHtml(sWidgetAlert));

            CheckBox cbAdaptorConfirm = dialogView.findViewById(R.id.cbAdaptorConfigm);
            // The checkbox and action button of the shared confirm layout are hidden; only the OK
            // button is used.
            cbAdaptorConfirm.setVisibility(View.GONE);

            Button btnAdaptorConfirm = dialogView.findViewById(R.id.btnAdaptorConfirm);
            btnAdaptorConfirm.setText(Translation.translation(language,"\u77e5\u9053\u4e86","OK"));
            btnAdaptorConfirm.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialogHint != null) {
                                dialogHint.dismiss();
                            }
                            // Runs with the activity's own launching intent, the same one given to
                            // initialTask.
                            processActivity(mContext, mIntent);
                        }
                    }
            );

            // The example picture is optional: if its path is null or loading it throws, the
            // dialog shows text only.
            try {
                Button btnAdaptorAction = dialogView.findViewById(R.id.btnAdaptorAction);
                btnAdaptorAction.setVisibility(View.GONE);

                String sNotificationImagePath = BusQueryFacade.getNotificationHintPicPath("widgetfunction.jpg", language);
                if (sNotificationImagePath != null) {
                    LinearLayout llConfirmDialogWebView = (LinearLayout) dialogView.findViewById(R.id.llConfirmDialogWebView);
                    llConfirmDialogWebView.setVisibility(View.VISIBLE);
                    WebView wvConfirmDialog = (WebView) dialogView.findViewById(R.id.wvConfirmDialog);
                    ShowDetailInfo.showWebView(wvConfirmDialog, sNotificationImagePath);
                }

            } catch (Exception e) {

            }

            View customViewTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
            TextView tvCustomDialogTitleMain = (TextView) customViewTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tvCustomDialogTitleMain.setText(Translation.translation(language,"\u63d0\u793a-\u684c\u9762\u6377\u5f91\u5de5\u5177\u529f\u80fd","Hint-Widget Functions"));
            tvCustomDialogTitleMain.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow,0,0,0);

            builder.setCustomTitle(customViewTitle);

            // Kept in dialogHint so the OK handler can dismiss it.
            dialogHint = builder.show();

        } catch (Exception e){

        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 6, the route input screen, can set a result here. When that screen returns
        // a Language extra, result code 0 with Language = "1" is passed back to whoever started
        // this activity.
        if(requestCode == 6) {
            if(data!=null){
                if(data.getStringExtra("Language")!=null) {
                    Intent intent = new Intent();
                    intent.putExtra("Language", "1");
                    mActivity.setResult(0, intent);
                }
            }
        }

        // Finishes for any request code and any result, so returning from a screen started for a
        // result always closes this activity.
        finish();

        return;
    }

    /**
     * Picks and starts a spinner animation. Record 64 names an animation file or "*", and when it
     * is null every file is loaded. iType ranges over seven built-in choices plus one per loaded
     * JSON file. With three files and "*", iType = r % 10: values 0..6 fall to the built-in set
     * and 7..9 use file 0..2.
     */
    public static void rotateImage(ImageView imageViewTmp){
        try {
            boolean useDefault = true;
            String rWidgetAnimationType = RecentFilterNearStopHint.readRecentMode(64);

            ViewPropertyAnimator viewPropertyAnimator = imageViewTmp.animate();
            ArrayList<JSONObject> widgetAnimationType = addWidgetAnimationType(rWidgetAnimationType);
            int iTypeCount = widgetAnimationType.size();
            int iType = ((int) (Math.random() * 999)) % (7 + iTypeCount);
            // A specific name that matched a file forces iType 7, which is that file. A name that
            // matches nothing leaves the count at 0, so only the built-in set is possible.
            if((rWidgetAnimationType != null) && (!rWidgetAnimationType.equals("*")) && (iTypeCount >0)) {
                iType = 7;
            }
            if (iType >= 7) {
                try {
                    int iAnimationIndex = iType - 7;
                    JSONObject specifyAnimation = widgetAnimationType.get(iAnimationIndex);

                    // The optional background image is scaled only when both width and height are
                    // present and non-zero.
                    if(specifyAnimation.has("background")) {
                        Bitmap bitmapImage = BitmapFactory.decodeFile(Config.rootWidgetAnimationImagePath + "/" + specifyAnimation.getString("background"));
                        int imageWidth = 0;
                        int imageHeight = 0;

                        if(specifyAnimation.has("width") && (specifyAnimation.has("height"))){
                            imageWidth = specifyAnimation.getInt("width");
                            imageHeight = specifyAnimation.getInt("height");
                        }

                        if((imageWidth !=0) && (imageHeight !=0)){
                            bitmapImage = Bitmap.createScaledBitmap(bitmapImage, imageWidth, imageHeight, true);
                        }
                        imageViewTmp.setImageBitmap(bitmapImage);
                    }

                    // degree, duration and rotatetype are required. If any is missing, the
                    // exception leaves useDefault true and a built-in animation runs instead.
                    // rotatetype 0 rotates to an absolute angle, while 1 and 2 rotate about X or Y
                    // by the given amount.
                    int iDegree = specifyAnimation.getInt("degree");
                    int iDuration = specifyAnimation.getInt("duration");
                    int iRotateType = specifyAnimation.getInt("rotatetype");
                    if(iRotateType ==0) {
                        viewPropertyAnimator.rotation(iDegree).setDuration(iDuration).start();
                    } else if(iRotateType == 1){
                        viewPropertyAnimator.rotationXBy(iDegree).setDuration(iDuration).start();
                    } else if(iRotateType == 2){
                        viewPropertyAnimator.rotationYBy(iDegree).setDuration(iDuration).start();
                    }
                    useDefault = false;
                } catch (Exception e1) {

                }
            }

            if (useDefault) {
                // A fresh random value picks one of seven built-in images; the value 0 takes the
                // last branch.
                int iRotate = ((int) (Math.random() * 999)) % 7;
                if (iRotate == 1) {
                    imageViewTmp.setImageResource(R.drawable.flat256);
                    // The flat image spins about the X axis. All other choices rotate in-plane to
                    // 3600 degrees, ten turns, over 10 seconds.
                    viewPropertyAnimator.rotationXBy(8000).setDuration(10000).start();
                } else if (iRotate == 2) {
                    imageViewTmp.setImageResource(R.drawable.loadingcircle2);
                    viewPropertyAnimator.rotation(3600).setDuration(10000).start();
                } else if (iRotate == 3) {
                    imageViewTmp.setImageResource(R.drawable.circle2562);
                    viewPropertyAnimator.rotation(3600).setDuration(10000).start();
                } else if(iRotate == 4) {
                    imageViewTmp.setImageResource(R.drawable.circlecolor);
                    viewPropertyAnimator.rotation(3600).setDuration(10000).start();
                } else if(iRotate == 5) {
                    imageViewTmp.setImageResource(R.drawable.color7);
                    viewPropertyAnimator.rotation(3600).setDuration(10000).start();
                } else if(iRotate == 6) {
                    imageViewTmp.setImageResource(R.drawable.compass);
                    viewPropertyAnimator.rotation(3600).setDuration(10000).start();
                } else {
                    imageViewTmp.setImageResource(R.drawable.loading64);
                    viewPropertyAnimator.rotation(3600).setDuration(10000).start();
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * Shorthand for getProgressBarType with no item type, which leaves the imgBus picture of the
     * layout unchanged.
     */
    public static ProgressDialog getProgressBar(Context this_){
        return getProgressBarType(this_,null);
    }

    /**
     * Shows a transparent, indeterminate progress dialog and returns it. With
     * Config.bShowRotateProgressBar set, the rotating layout is used and its imgRotate view gets
     * rotateImage. Its imgBus picture is chosen from ItemList: tra, thsr and air are matched
     * case-insensitively. nearby:bike and nearby:highwaycamera are matched case-sensitively after
     * the 7-character prefix.
     */
    public static ProgressDialog getProgressBarType(Context this_, String ItemList){
        ProgressDialog progressDialog;
        try {
            progressDialog = ProgressDialog.show(this_, null, null, true);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (Config.bShowRotateProgressBar) {
                progressDialog.setContentView(R.layout.progress_bar_rotate);

                if(ItemList != null){
                    ImageView imgBusTmp = (ImageView) progressDialog.findViewById(R.id.imgBus);
                    if(ItemList.toLowerCase().equals("tra")){ //for train
                        imgBusTmp.setImageResource(R.drawable.train256);
                    } else if(ItemList.toLowerCase().equals("thsr")){ //for train
                        imgBusTmp.setImageResource(R.drawable.hsr256);
                    } else if(ItemList.toLowerCase().equals("air")){  //for airplane
                        imgBusTmp.setImageResource(R.drawable.airplane128);
                    } else {
                        try {
                            if (ItemList.startsWith("nearby:")) {
                                String ItemList2 = ItemList.substring(7);
                                if (ItemList2.equals("bike")) {
                                    imgBusTmp.setImageResource(R.drawable.bike1282);
                                } else if (ItemList2.equals("highwaycamera")) {
                                    imgBusTmp.setImageResource(R.drawable.camera128);
                                }
                            }
                        } catch (Exception e){

                        }
                    }
                }

                ImageView imgRotate = (ImageView) progressDialog.findViewById(R.id.imgRotate);
                if(imgRotate != null) {
                    rotateImage(imgRotate);
                }
            } else {
                progressDialog.setContentView(R.layout.progress_bar);
            }

        } catch (Exception e){
            // On any failure above, a plain progress_bar dialog is shown instead.
            progressDialog = ProgressDialog.show(this_, null, null, true);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setContentView(R.layout.progress_bar);

        }

        return progressDialog;
    }

    /**
     * Loads or refreshes the database in the background, then on the main thread hides the spinner
     * and routes through showAlertMessage. It keeps its own copies of the context, activity,
     * intent and language given at construction.
     */
    private class initialTask extends AsyncTask<Void, Void, Boolean> {

        Context context;
        Activity activity;
        String mLanguage;
        Intent intent;
        public initialTask(Context context, Activity activity, Intent intent, String mLanguage) {
            this.context = context;
            this.activity = activity;
            this.mLanguage = mLanguage;
            this.intent = intent;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String cityId = "", WidgetActivityType = "";

            try {
                WidgetActivityType = intent.getStringExtra("WIDGETACTIVITYTYPE");
            } catch (Exception e){

            }

            // Receives the widget activity type, which is null when the extra is absent.
            ShowDetailInfo.checkDBStatusAndLoad(activity, context, mLanguage,WidgetActivityType);

            //get new db if it is available
            try {
                // A newer database is applied only when the current status is true and
                // downloadDBSync returns true.
                if (Config.getDBStatus()) {
                    if (SettingActivity.downloadDBSync()) {
                        try {
                            // The first configured city id selects the merge setting. If the list
                            // is empty, cityId stays "" and that key is looked up.
                            cityId = Config.cityId.get(0);
                        } catch (Exception e1) {

                        }

                        boolean bdbsync = false;
                        String useMergedDiffZipDBS;
                        try {
                            useMergedDiffZipDBS = SettingActivity.useMergedDiffZipDB.get(cityId);
                        } catch (Exception e1) {
                            useMergedDiffZipDBS = null;
                        }
                        // Reloads when the city has no setting or its setting is "1"; any other
                        // value skips the reload. For example, no entry reloads and "0" does not.
                        if (useMergedDiffZipDBS != null) {
                            if (useMergedDiffZipDBS.equals("1")) {
                                bdbsync = true;
                            }
                        } else {
                            bdbsync = true;
                        }
                        if (bdbsync) {
                            MainActivity.reloadDB(mLanguage);
                        }
                    }
                }
            } catch (Exception e){

            }

            // Always true: failures above are swallowed and onPostExecute runs regardless.
            return true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            AgeSignalManager.adjustFlowForSupervisedUser();

            imageViewRotate.setVisibility(View.GONE);

            // True means no hint is needed and the target opens now; false means the dialog's OK
            // button opens it later.
            boolean bShowMessage = showAlertMessage(context, activity, mLanguage);

            if(bShowMessage) {
                processActivity(context, intent);
            }
        }
    }
}
