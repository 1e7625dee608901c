/*
 * Detects the soft keyboard from layout height: each measure pass keeps the tallest height seen,
 * and a height at or below 80% of it counts as the keyboard shown, anything above as hidden.
 * Listeners are called only when this state flips, so repeated passes at the same height notify
 * nobody.
 */
package com.calretro.busquerysystembeta;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Softkeyboard extends LinearLayout {
    /**
     * 軟鍵盤覆蓋比（顯示） 當前布局高度 比上 最大布局高度
     */
    private static final float DETECT_ON_SIZE_PERCENT = 0.8f;
    /**
     * 軟件盤是否被顯示
     */
    private boolean isKeyboardShown = false;
    /**
     * 軟件盤監聽器
     */
    private List<SoftKeyboardLsner> lsners = new ArrayList<SoftKeyboardLsner>();
    /**
     * 整個layout佈局最大高度
     */
    private float layoutMaxH = 0.0f;

    public Softkeyboard(Context context) {
        super(context);
    }

    public Softkeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Softkeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 計算重寫此方法，計算當前layout的高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float height = View.MeasureSpec.getSize(heightMeasureSpec);
        // The tallest height ever measured serves as the height with no keyboard; it only grows.
        if (height > layoutMaxH) {
            layoutMaxH = height;
        }
        // 如果layout的高度不為0，那麼與layoutMaxH比上
        if (layoutMaxH != 0) {
            // E.g. a maximum of 1000 px and a new height of 750 px give 0.75, which is at most
            // 0.8, so show listeners fire once.
            float realSizePercent = height / layoutMaxH;
            if (!isKeyboardShown && realSizePercent <= DETECT_ON_SIZE_PERCENT) {
                isKeyboardShown = true;
                for (SoftKeyboardLsner lsner : lsners) {
                    lsner.onSoftKeyboardShow();
                }
            } else if (isKeyboardShown
                    && realSizePercent > DETECT_ON_SIZE_PERCENT) {
                isKeyboardShown = false;
                for (SoftKeyboardLsner lsner : lsners) {
                    lsner.onSoftKeyboardHide();
                }
            }
        }
        // The parent measure still runs so the layout sizes itself normally after detection.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 添加監聽器
     */
    public void addSoftKeyboardLsner(SoftKeyboardLsner lsner) {
        lsners.add(lsner);
    }

    /**
     * 移除掛載的監聽器
     */
    public void removeSoftKeyboardLsner(SoftKeyboardLsner lsner) {
        lsners.remove(lsner);
    }

    /**
     * 軟件盤彈出和隱藏的監聽
     */
    public interface SoftKeyboardLsner {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }
}
