/*
 * Queries the Play Age Signals service, keeps the returned status, age range, install id and error
 * code in static fields, and turns them into app decisions. requestAgeSignal starts an
 * asynchronous query whose two listeners fill those fields and set bAgeVerificationComplete back
 * to true, so the flag is false only while a query is pending.
 * setUseAgeSignalAndResetErrorCodeAction can then rewrite status and error code from a
 * colon-separated setting string. The other static methods read the same shared state to block the
 * app with a dialog, gate adult-only features or restrict ad settings. The verified-user flag is
 * also stored in settings slot 84 so isVerifiedAgeUser can answer while bVerifiedAgeUser is null.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquerysystembeta.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class AgeSignalManager {
    /**
     * Shared by every instance and static method; set by the constructor or setContext and used
     * for the shortcut service, the alert dialog and finishing the activity.
     */
    static Activity activity = null;
    static Context context = null;
    /**
     * Holds the most recently shown alert; the OK handler dismisses whatever this field refers to
     * when it is clicked.
     */
    public static Dialog dialogXiaoMi;
    /**
     * Parallel to both text arrays: the text for a code sits at the same index, e.g. code -3 at
     * index 2 gives the network message, and code 0 pairs with an empty string.
     */
    static Integer[] ageStatusErrorCode = {0,  -100,  -3,  -6, -8,  -1, -9, -5, -4, -7,-10,  -2};
    /**
     * Chinese texts in the same order as ageStatusErrorCode; getErrorMessage picks this array for
     * any language string not containing "en".
     */
    static String[] ageStatusErrorTextZh = {"",
            "未知的內部錯誤\n請稍後再試一次",
            "找不到可用的網路\n請檢查你的網路",
            "Play 服務需要更新\n請更新Play商店應用程式",
            "用戶端裝置發生暫時性錯誤\n請稍後再試一次",
            "無法使用 Play Age Signals API\n請更新Play商店應用程式",
            "應用程式不是透過 Google Play 安裝\n請從Play商店安裝應用程式",
            "無法與 Play 商店中的服務繫結\n請更新Play商店應用程式",
            "Play 服務無法使用或版本過舊.\n請安裝/更新/啟用Google Play服務.",
            "Play 服務需要更新\n請更新Play商店服務",
            "應用程式版本過舊\n請至Play商店更新應用程式",
            "裝置上找不到 Play 商店應用程式\n請安裝或啟用Play商店應用程式"};
    /**
     * English texts in the same order as ageStatusErrorCode, chosen when the language string
     * contains "en".
     */
    static String[] ageStatusErrorText = {"",
            "Internal Error\nTry again later.",
            "Network Error\nPlease check your network connection.",
            "Play Store App outdated\nPlease update the Play Store App.",
            "Client Transient error\nPlease try again later.",
            "Play store problem\nPlease update Play Store App.",
            "App not from Play Store\nPlease get your App from Google Play Store.",
            "Can't bind to Play Store service\nPlease update the Play Store App. ",
            "Play Store service not found\nPlease install, update, or enable Play Services.",
            "Play Store service outdated\nPlease update your Play Store App.",
            "App Version Outdated\nPlease update App from Play Store.",
            "Play Store not found\nPlease install or enable the Play Store."};
    //installId: ageSignal API回傳的installId
    public static String installId = null;

    //ageSignalErrCode：ageSiganl API回傳error code
    public static Integer ageSignalErrCode = null;
    //ageSignalStatus: supervied, approved, declined, unkown等
    public static Integer ageSignalStatus = null;
    /**
     * Raw status from the result before status 5 is remapped; isInPolicyRegion and flag 3 of the
     * setting string read this value instead of ageSignalStatus.
     */
    public static Integer ageSignalStatusSrc = null;
    /**
     * Lower age bound from the last result; when null, the minimum-age checks in
     * showPromptForNonProvedUser, bSupervisedPendingOrDeniedOrUnknown and isSupervisedUser never
     * match.
     */
    public static Integer lowerAge = null;
    public static Integer upperAge = null;
    //bVerifiedAgeUser：非supervised、pending、denied、unknown者設定為true
    static Boolean bVerifiedAgeUser = null;
    //bAgeVerificationComplete：年齡驗證completed、failed
    public static boolean bAgeVerificationComplete= true; //+++默認是true
    //appLowerestAge：最低使用年齡
    public static Integer appLowerestAge = 13;
    //ageSignalErrCodeSrc：ageSiganl API回傳的原始error code
    public static Integer ageSignalErrCodeSrc = null;
    //revokeApp:取消approve的app
    public static Boolean revokeApp = false;
    /**
     * Resets the shared result state for a new query; lowerAge, upperAge and
     * bAgeVerificationComplete keep their previous values.
     */
    public AgeSignalManager(Activity activityCU, Context contextCU) {
        activity = activityCU;
        context = contextCU;
        installId = null;
        ageSignalStatus = null;
        ageSignalStatusSrc = null;
        bVerifiedAgeUser = null;
        ageSignalErrCode = null;
        ageSignalErrCodeSrc = null;
        bAdjusted = false;
        appLowerestAge = 13;
        revokeApp = false;
    }
    /**
     * Stores the given id in settings slot 83 through RecentFilterNearStopHint.
     */
    public void writeInstallId(String uuid) {
        RecentFilterNearStopHint.writeRecentMode(uuid, 83);
    }
    //bVerifiedAgeUser：驗證用戶是否成人(非supervised)
    public static void setIsVerifiedUser(Integer pStatus) {
        // A null status leaves both the in-memory flag and the stored value unchanged.
        try {
            if (pStatus == null) {
                return;
            }
            // Statuses 1 to 4 mark a non-adult user and remove all dynamic launcher shortcuts on
            // API 25 and later; any other value, such as 0, counts as verified.
            if (pStatus == 1 || pStatus == 3 || pStatus == 2 || pStatus == 4) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                        shortcutManager.removeAllDynamicShortcuts();
                    }
                } catch (Exception ex) {
                }
                bVerifiedAgeUser = false;
            } else {
                bVerifiedAgeUser = true;
            }
            // Persists "1" or "0" to slot 84, the value isVerifiedAgeUser falls back to when
            // bVerifiedAgeUser is null.
            String str = (bVerifiedAgeUser == true) ? "1":"0";
            RecentFilterNearStopHint.writeRecentMode(str, 84);
        } catch (Exception e) {
        }
    }

    public void requestAgeSignal() {
        //取得ageSignalStatus、upperAge、lowerAge、installId
        try {
            //刪除現存的年齡驗證紀錄
            RecentFilterNearStopHint.deleteSettingFile(84);
            // Stays false until one of the listeners below finishes, or for good if creating the
            // task throws.
            bAgeVerificationComplete = false;
            ageSignalErrCode = null;

            AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(context);
            com.google.android.gms.tasks.Task<AgeSignalsResult> ageSignalTask = ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build());
            //Task最重要的兩個方法是addOnSuccessListener()和addOnFailureListener()。這兩個方法提供了在任務成功完成或失敗時的回調功能。
            ageSignalTask.addOnSuccessListener(result -> {
                try {
                    installId = result.installId();
                    // Keeps the raw status in ageSignalStatusSrc before the remapping below
                    // changes ageSignalStatus.
                    ageSignalStatusSrc = ageSignalStatus = result.userStatus();
                    //Age Lower：如有提供，代表使用者目前隷屬的年齡範圍下限值
                    lowerAge = result.ageLower();
                    //Age upper：如有提供，代表使用者目前隷屬的年齡範圍上限值
                    upperAge = result.ageUpper();
                    //==1：supervied
                    //==2：SUPERVISED_APPROVAL_PENDING
                    //==3：SUPERVISED_APPROVAL_DENIED
                    //==4：UNKNOWN
                    if (ageSignalStatus != null && ageSignalStatus == 5) {
                        //==5：先設定為UNKNOWN
                        //lowerAge>=18，設定為0；lowerAge<18，視為supervised
                        ageSignalStatus = 4;
                        // Example: status 5 with lowerAge 20 becomes 0, with lowerAge 13 becomes
                        // 1, and with no lowerAge stays 4.
                        if (lowerAge != null) {
                            if (lowerAge >= 18) {
                                ageSignalStatus = 0;
                            } else {
                                ageSignalStatus = 1;
                            }
                        }
                    }
                    setIsVerifiedUser(ageSignalStatus);
                } catch (Exception ex) {
                }
                // Set outside the try so completion is signalled even if reading the result
                // throws.
                bAgeVerificationComplete = true;
            });

            ageSignalTask.addOnFailureListener(e -> {
                try {
                    // The cast expects an AgeSignalsException; any other exception type lands in
                    // the catch, leaving status and error code unset while still marking
                    // completion.
                    ageSignalErrCodeSrc = ageSignalErrCode = ((AgeSignalsException) e).getErrorCode();
                    //發生錯誤時，視為UNKNOWN狀態
                    ageSignalStatus = 4;
                    String errorMessage = e.getMessage();
                    setIsVerifiedUser(ageSignalStatus);
                } catch (Exception ex) {
                }
                bAgeVerificationComplete = true;
            });
        } catch (Exception e) {

        }

    }
    //showPromptForNonProvedUser: 以下情況顯示提示並回傳true：
    //(1) 有error code
    //(2) =3：SUPERVISED_APPROVAL_DENIED
    //(3) =2：SUPERVISED_APPROVAL_PENDING
    //(4) =4：UNKNOWN
    //(5) =1：SUPERVISED且lowerAge<appLowerestAge
    //(6) revokeApp == true
    public static boolean showPromptForNonProvedUser(String language) {
        try {
            // A null status, as before any result arrives, shows nothing and returns false.
            if (ageSignalStatus == null) { //年齡狀態未知，如：不在政策區域
                return false;
            }
            String appCanNotBeUsed = Translation.translation(language, "-<無法使用應用程式>", "-<App can not be used.>");
            // An error code is checked before every status branch, so its specific text is shown
            // instead of the unknown-status text that the failure path's status 4 would give.
            if (ageSignalErrCode != null) {
                String msg = getErrorMessage(language, ageSignalErrCode);
                String errMsg = msg + "\n" + appCanNotBeUsed;
                showAgeSiganlAlertMessage(language, errMsg, errMsg);
                return true;
            } else if (ageSignalStatus == 3) {
                String deniedMsg = "<受監督者家長拒絕一或多項變更>\n" + appCanNotBeUsed;
                String englishMsg = "<SUPERVISED_APPROVAL_DENIED>\n" + appCanNotBeUsed;
                showAgeSiganlAlertMessage(language, deniedMsg, englishMsg);
                return true;
            } else if (ageSignalStatus == 2) {
                String pendingMsg = "<受監督者家長未核淮一或多項變更>\n" + appCanNotBeUsed;
                String englishMsg = "<SUPERVISED_APPROVAL_PENDING>\n" + appCanNotBeUsed;
                showAgeSiganlAlertMessage(language, pendingMsg, englishMsg);
                return true;
            } else if (ageSignalStatus == 4) {
                String unknownMsg = "<年齡狀態未設定或未知>\n" + appCanNotBeUsed;
                String englishMsgUnknown = "<UNKNOWN STATUS>\n" + appCanNotBeUsed;
                showAgeSiganlAlertMessage(language, unknownMsg, englishMsgUnknown);
                return true;
            } else if (ageSignalStatus == 1 && lowerAge != null && lowerAge<appLowerestAge) {
                String ageMsg = "<最低使用年齡限制>\n" + appCanNotBeUsed;
                String ageEnMsg = "<Minimum Age Requirement>\n" + appCanNotBeUsed;
                showAgeSiganlAlertMessage(language, ageMsg, ageEnMsg);
                return true;
            } else if (revokeApp == true) {
                String unknownMsg = "<App Approval已撤消>\n" + appCanNotBeUsed;
                String enMsg = "<App approval is revoked>\n" + appCanNotBeUsed;
                showAgeSiganlAlertMessage(language, unknownMsg, enMsg);
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }
    //showAgeSiganlAlertMessage: 顯示年齡驗證提示對話框，按OK後結束activity
    public static void showAgeSiganlAlertMessage(String language, String zhMessage, String enMessage) {
        try {
            AlertDialog.Builder myDialog = new AlertDialog.Builder(context);
            LayoutInflater inflater = activity.getLayoutInflater();
            // Not cancelable, so the only exit is OK, which dismisses the dialog and finishes the
            // activity.
            myDialog.setCancelable(false);
            myDialog.create();
            View someView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
            myDialog.setView(someView);

            TextView message = someView.findViewById(R.id.tvAdaptorConfirmText);
            String text = Translation.translation(language, zhMessage, enMessage);
            message.setText(text);

            CheckBox cbConfirmDoubleConfirm = someView.findViewById(R.id.cbAdaptorConfigm);
            cbConfirmDoubleConfirm.setVisibility(View.GONE);

            Button btnOk = someView.findViewById(R.id.btnAdaptorConfirm);
            btnOk.setText("OK");
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b1 = (Button) v;
                    dialogXiaoMi.dismiss();
                    activity.finish();
                }
            });

            LayoutInflater inflater2 = activity.getLayoutInflater();
            View someViewTitleが = inflater2.inflate(R.layout.custom_dialog_title_main, null);
            TextView tvTechDescCH = someViewTitleが.findViewById(R.id.tvCustomDialogTitleMain);
            String appNote = "應用程式資訊";
            String appNotEn = "APP Note";
            String enMessageOnly = Translation.translation(language, appNote, appNotEn);
            tvTechDescCH.setText(Translation.translation(language, enMessageOnly, enMessageOnly));
            myDialog.setCustomTitle(someViewTitleが);
            // Keeps the shown dialog so the OK handler can dismiss it.
            dialogXiaoMi = myDialog.show();
        } catch (Exception e) {
        }
    }
    /**
     * Applies the same blocking rules as showPromptForNonProvedUser without a dialog and without
     * reading ageSignalErrCode; failures still count through status 4, while a null status returns
     * false even when revokeApp is set.
     */
    public static boolean bSupervisedPendingOrDeniedOrUnknown() {
        if (ageSignalStatus == null) {
            return false;
        }

        if (ageSignalStatus == 2 || ageSignalStatus == 3 || ageSignalStatus == 4) {
            return true;
        }
        if (ageSignalStatus == 1 && lowerAge != null && lowerAge < appLowerestAge) { //低於最低使用年齡
            return true;
        }
        if (revokeApp == true) {
            return true;
        }
        return false;
    }
    //### showIsVerifiedFunction: 非成年驗證用戶時顯示"Adult Only"提示並回傳false
    public static boolean showIsVerifiedFunction(Context context, String language) {
        if (!isVerifiedAgeUser()) {
            String text = Translation.translation(language, "祗限成年人使用", "Adult Only");
            ToastCompat.makeText(context, text, Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }
    public static boolean isVerifiedAgeUser() {
        if (bVerifiedAgeUser == null) {
            //讀取設定檔；沒有該設定檔->視為已驗證用戶
            String str = RecentFilterNearStopHint.readRecentMode(84);
            if (str == null) {
                return true;
            } else {
                // Only the exact string "1" counts as verified.
                return str.equals("1");
            }
        } else {
            return bVerifiedAgeUser;
        }
    }

    /**
     * Set once the ad configuration has been changed, so adjustFlowForSupervisedUser applies it at
     * most once until the constructor clears the flag.
     */
    static boolean bAdjusted = false;

    //### adjustFlowForSupervisedUser: 如果是supervised User，調整廣告設定
    public static void adjustFlowForSupervisedUser() {
        try {
            if (bAdjusted == true) {
                return;
            }
            if (!isSupervisedUser()) {
                return;
            }
            // Starts from the current global MobileAds configuration, tags requests as
            // child-directed and caps content rating at G, keeping its other settings.
            RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration().toBuilder().setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            bAdjusted = true;
        } catch (Exception ex) {
        }
    }
    //### getErrorMessage: 從代號取得文字
    public static String getErrorMessage(String language, int errId) {
        try {
            String text = "";
            // Linear search over the parallel arrays; an unlisted code returns "", and a null
            // language throws into the catch and also returns "".
            for (int i = 0; i< ageStatusErrorCode.length; i++) {
                if (ageStatusErrorCode[i] == errId) {
                    if (language.toLowerCase().contains("en")) {
                        text = ageStatusErrorText[i];
                    } else {
                        text = ageStatusErrorTextZh[i];
                    }
                    break;
                }
            }
            return text;
        } catch (Exception e) {
        }
        return "";
    }
    //### setUseAgeSignalAndResetErrorCodeAction：依設定字串調整ageSignalStatus、ageSignalErrCode和appLowerestAge
    public static void setUseAgeSignalAndResetErrorCodeAction(String line) {
        try {
            // Example: "1:-3,-9:0:16" keeps raw error -3 or -9 as unknown and clears any other
            // error, turns a raw unknown status into 0, and sets the minimum age to 16.
            String [] parts = line.split(":");

            //旗標1為"0"：不使用AgeSignal，非supervised的狀態清除並視為成人
            //旗標2：列出的err code維持為UNKNOWN狀態，其他err code清除
            //旗標3為"0"：原始UNKNOWN狀態改為0
            //旗標4：最低使用年齡
            if (parts.length > 0 && parts[0].equals("0")) {
                // Supervised states 1 to 3 survive the opt-out; every other status, including
                // unknown after an error, is cleared and treated as adult.
                if (ageSignalStatus == 1 || ageSignalStatus == 2 || ageSignalStatus == 3) {
                    //不改變任何狀態
                } else {
                    ageSignalStatus = null;
                    ageSignalErrCode = null;
                    bVerifiedAgeUser = true;
                }
                // Returning here skips flags 2 to 4, so the minimum age in flag 4 is not applied.
                return;
            }
            //檢查旗標2：原始err code是否在列表中
            if (parts.length > 1 && ageSignalErrCodeSrc != null) {
                String [] errCodeFlags = parts[1].split(",");
                if (errCodeFlags.length > 0) {
                    boolean bFound = false;
                    for (int i=0; i<errCodeFlags.length; i++) {
                        int errId = -1;
                        // Empty entries, e.g. from "-3,,-9", are skipped; a non-numeric entry
                        // throws and abandons the rest of the string.
                        if (!errCodeFlags[i].isEmpty()) {
                            errId = Integer.parseInt(errCodeFlags[i]);
                        } else {
                            continue;
                        }
                        if (ageSignalErrCodeSrc.intValue() == errId) { //在列表中 -> 設定為UNKNOWN狀態,並保留err代號
                            bFound = true;
                            ageSignalStatus = 4;
                            ageSignalErrCode = ageSignalErrCodeSrc;
                            break;
                        }
                    }
                    // Clears the raw values too, so isInPolicyRegion then returns true and flag 3
                    // no longer sees status 4.
                    if (bFound == false) { //不在列表中 -> 清除err代號，狀態設定為0
                        ageSignalStatus = 0;
                        ageSignalErrCode = null;
                        ageSignalStatusSrc = 0;
                        ageSignalErrCodeSrc = null;
                    }
                    //依新的status重新設定bVerifiedAgeUser
                    setIsVerifiedUser(ageSignalStatus);
                }
            }
            //檢查旗標3：原始UNKNOWN狀態是否改為0
            if (parts.length > 2) {
                if (ageSignalStatusSrc != null) {
                    // Only a raw status of exactly 4 with flag "0" is promoted to 0, which also
                    // makes the user verified.
                    if (ageSignalStatusSrc == 4 && parts[2].equals("0")) {
                        ageSignalStatus = 0;
                        ageSignalStatusSrc = 0;
                        ageSignalErrCode = null;
                        ageSignalErrCodeSrc = null;
                        setIsVerifiedUser(ageSignalStatus);
                    }
                }
            }
            //檢查旗標4，儲存appLowerestAge最低年齡設定
            if (parts.length > 3) {
                if (!parts[3].isEmpty()) {
                    // No range check; non-numeric text throws and keeps the previous minimum age.
                    int minimumAge = Integer.parseInt(parts[3]);
                    appLowerestAge = minimumAge;
                }
            }
        } catch (Exception e) {
        }
    }
    //### isSupervisedUser: ageSignalStatus == 1且lowerAge>=appLowerestAge時回傳true
    public static boolean isSupervisedUser() {
        if (ageSignalStatus == null) {
            return false; //不是supervised
        } else {
            if (ageSignalStatus == 1) {
                // Complements the minimum-age block: lowerAge 9 with the default 13 is blocked
                // rather than treated as supervised.
                if (lowerAge != null && lowerAge >= appLowerestAge) {
                    return true; //supervised且達最低使用年齡
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
    //### isInPolicyRegion(): ageSignalStatusSrc 為 0 或 1 時 return true
    public static boolean isInPolicyRegion() {
        try {
            // Reads the raw status, so a status 5 remapped to 0 or 1 still returns false unless
            // flag 2 or 3 rewrote the raw value.
            if (ageSignalStatusSrc == null) {
                return false;
            } else {
                return ageSignalStatusSrc == 1 || ageSignalStatusSrc == 0;
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Replaces the shared context and activity without touching any result state.
     */
    public static void setContext(Context vC, Activity vA) {
        context = vC;
        activity = vA;
    }
}
