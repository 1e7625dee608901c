/*
 * Maps an estimated arrival time to a background color, background drawable or pointer triangle,
 * and formats the time into separate number and unit views. The mappings use similar bands: -98
 * marks no service, other negatives are gray, values under 30 orange, under 120 a darker shade and
 * larger ones the darkest. The drawable and triangle variants take their resource ids or selectors
 * from caller arrays indexed by band. The two text methods split a formatted string such as "12分"
 * into number and unit with the same regular expression.
 */
package com.calretro.busquerysystembeta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArrivalTimeColor {
    //############################################################################################
    //### getArrivalTimeBackgroundColor(): 依到站時間取得背景顏色
    //### -98：沒班；-9999~-1：灰色；<30：橘色；<120：深色；其他：最深色
    public static int getArrivalTimeBackgroundColor(int estimateTime) {
        int backgroundColor;
        switch (estimateTime) {
            case -98: //沒班
                backgroundColor = Color.parseColor("#32001f");
                break;
            default:
                // Only -9999 to -1 is gray; anything below -9999 falls through to orange, e.g.
                // -10000 is orange while -50 is gray.
                if (estimateTime < 0 && estimateTime >= -9999) {
                    backgroundColor = Color.parseColor("#AAAAAA");
                } else {
                    if (estimateTime < 30 || estimateTime < -9999) {
                        backgroundColor = Color.parseColor("#f27d0c");
                    } else if (estimateTime < 120) {
                        backgroundColor = Color.parseColor("#62222f");
                    } else {
                        backgroundColor = Color.parseColor("#32001f");
                    }
                }
                break;
        }
        return backgroundColor;
    }
    public static Drawable getArrivalTimeBackgroundDrawable2(Activity activity, int estimateTime) {
        Drawable backgroundColor = null;
        switch (estimateTime) {
            case -98: //沒班
                backgroundColor = activity.getResources().getDrawable(R.drawable.arrivaltimebgblack);
                break;
            default:
                // Unlike the other two mappings, every negative except -98 is gray, including
                // values below -9999.
                if (estimateTime < 0) {
                    backgroundColor = activity.getResources().getDrawable(R.drawable.arrivaltimebggray);
                } else if (estimateTime < 30) {
                    backgroundColor = activity.getResources().getDrawable(R.drawable.arrivaltimebgorange);
                } else if (estimateTime < 120) { //估計時間<2小時
                    backgroundColor = activity.getResources().getDrawable(R.drawable.arrivaltimebgdarker);
                } else {
                    backgroundColor = activity.getResources().getDrawable(R.drawable.arrivaltimebgblack);
                }
                break;
        }
        return backgroundColor;
    }
    /**
     * bgColorId needs four ids: index 0 gray, 1 under 30, 2 under 120, 3 for no service and 120 or
     * more. A null array returns null; a shorter array throws into the catch and also returns
     * null.
     */
    public static Drawable getArrivalTimeBackgroundDrawable(Activity activity, int estimateTime, Integer bgColorId[]) {
        Drawable backgroundColor = null;
        if (bgColorId == null) {
            return null;
        }
        try {
            switch (estimateTime) {
                case -98: //沒班
                    backgroundColor = activity.getResources().getDrawable(bgColorId[3]);
                    break;
                default:
                    if (estimateTime < 0 && estimateTime >= -9999) {
                        backgroundColor = activity.getResources().getDrawable(bgColorId[0]);
                    } else if (estimateTime < 30 || estimateTime < -9999) {
                        backgroundColor = activity.getResources().getDrawable(bgColorId[1]);
                    } else if (estimateTime < 120) { //估計時間<2小時
                        backgroundColor = activity.getResources().getDrawable(bgColorId[2]);
                    } else {
                        backgroundColor = activity.getResources().getDrawable(bgColorId[3]);
                    }
                    break;
            }
        } catch (Exception e) {
        }
        return backgroundColor;
    }
    public static Drawable getTriangleDrawable(Activity activity, int drawableBgColorId, Integer bgLayerColorId, Integer drawableGrayLayerEnable, Integer drawableNormalLayerEnable) {
        // Selector 1 picks the gray-layer id, 2 the normal-layer id, 0 the background id; any
        // other selector, a null id for the chosen one or a failed lookup gives null.
        try {
            if (drawableBgColorId == 1 && drawableGrayLayerEnable != null) {
                return activity.getResources().getDrawable(drawableGrayLayerEnable);
            } else if (drawableBgColorId == 2 && drawableNormalLayerEnable != null) {
                return activity.getResources().getDrawable(drawableNormalLayerEnable);
            } else if (drawableBgColorId == 0 && bgLayerColorId != null) {
                return activity.getResources().getDrawable(bgLayerColorId);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * bgTriangleColorId holds one selector per band; here -98 shares index 0 with every negative,
     * and bgLayerColorId is always passed null, so selector 0 yields null.
     */
    public static Drawable getArrivalTimePointerBackgroundDrawable(Activity activity, int estimateTime, Integer bgTriangleColorId[]) {
        Drawable backgroundColor = null;
        try {
            if (estimateTime < 0) {
                backgroundColor = getTriangleDrawable(activity, bgTriangleColorId[0], null, R.drawable.trianglegray, R.drawable.triangle);
            } else if (estimateTime < 30) {
                backgroundColor = getTriangleDrawable(activity, bgTriangleColorId[1], null, R.drawable.triangleorange, R.drawable.triangle);
            } else if (estimateTime < 120) { //估計時間<2小時
                backgroundColor = getTriangleDrawable(activity, bgTriangleColorId[2], null, R.drawable.triangledarker, R.drawable.triangle);
            } else {
                backgroundColor = getTriangleDrawable(activity, bgTriangleColorId[3], null, R.drawable.triangleblack, R.drawable.triangle);
            }
        } catch (Exception ex) {
        }
        return backgroundColor;
    }
    //### 設定到站顯示時間（如果是數字加單位的時間，數字與單位分開顯示，並設定數字字體大小）
    public static void showArrivalTimeTextCircle(Context context, TextView tvTime, TextView tvUnit, int time, String line, float fontSize, String arrivalTime[]) {
        try {
            String formattedTime = ShowDetailInfo.convertEstimateTimeCircle(time, line, arrivalTime);

            // Takes the first digits directly followed by a unit, e.g. "12分" splits into "12" and
            // "分"; text with no such match is shown whole.
            String pattern = "(\\d+)(分|秒|min|sec)";
            // 使用Matcher查找符合模式的字串
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(formattedTime);
            // 如果找到了符合模式的字串，提取數字和單位
            if (m.find()) {
                String number = m.group(1);
                String unit = m.group(2);
                //表示為整數的時間狀況
                tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                tvUnit.setVisibility(View.VISIBLE);
                tvTime.setText(number);
                tvUnit.setText(unit);
            } else {
                //否則為剛發車等文字
                tvTime.setText(formattedTime);
            }
        } catch (Exception ex) {
        }
    }
    //### 設定到站顯示時間（先設定字體大小並隱藏單位）
    public static void showArrivalTimeTextCircleFontSize(Context context, TextView tvTime, TextView tvUnit, int time, String line, float fontSize, String arrivalTime[]) {
        try {
            // Differs from showArrivalTimeTextCircle by always setting the font size and hiding
            // the unit first, so plain text such as a departure status shows with no unit beside
            // it.
            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tvUnit.setVisibility(View.GONE);
            String formattedTime = ShowDetailInfo.convertEstimateTimeCircle(time, line, arrivalTime);
            String pattern = "(\\d+)(分|秒|min|sec)";
            // 使用Matcher查找符合模式的字串
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(formattedTime);
            // 如果找到了符合模式的字串，提取數字和單位
            if (m.find()) {
                String number = m.group(1);
                String unit = m.group(2);
                //表示為整數的時間狀況
                tvUnit.setVisibility(View.VISIBLE);
                tvTime.setText(number);
                tvUnit.setText(unit);
            } else {
                //否則為剛發車等文字
                tvTime.setText(formattedTime);
            }
        } catch (Exception ex) {
        }
    }

}
