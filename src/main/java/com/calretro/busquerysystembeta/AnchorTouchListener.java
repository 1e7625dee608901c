/*
 * Lets the user drag on a touched view to resize another view vertically. A touch-down records the
 * start point and the target's size; each move sets the height to the start height plus the
 * finger's vertical travel and keeps the start width. The target must sit in a LinearLayout, since
 * its layout params are cast to that type.
 */
package com.calretro.busquerysystembeta;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class AnchorTouchListener implements View.OnTouchListener {

    private View viewToResize;
    private int initialX;
    private int initialY;
    private int initialWidth;
    private int initialHeight;
    Context mContext;
    ShowOneStopActivity mShowOneStopActivity;
    private int _xDelta;
    private int _yDelta;
    public AnchorTouchListener(Context context, View vI, ShowOneStopActivity vA) {
        viewToResize = vI;
        mContext = context;
        mShowOneStopActivity = vA;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event){
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                try {
                    initialHeight = viewToResize.getHeight();
                    initialWidth = viewToResize.getWidth();
                } catch (Exception e) {
                }
                initialX = X;
                initialY = Y;
                // Optional activity callback that shows a hint on each touch-down.
                if (mShowOneStopActivity != null) {
                    mShowOneStopActivity.showOnTouchHint();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                try {
                    final LinearLayout.LayoutParams vIParam = (LinearLayout.LayoutParams) viewToResize.getLayoutParams();
                    _xDelta = X - initialX;
                    _yDelta = Y - initialY;
                    float scale = mContext.getResources().getDisplayMetrics().density;
                    float vHeightDpi = (initialHeight + _yDelta) / scale;
                    //最小高度40dp
                    if (vHeightDpi < 40) {
                        break;
                    }
                    vIParam.width = initialWidth;
                    vIParam.height = initialHeight + _yDelta;
                    viewToResize.setLayoutParams(vIParam);
                } catch (Exception ex) {
                }
                break;
        }
        // Consuming every event, including the down, keeps the following move events coming to
        // this listener.
        return true;
    }
}
