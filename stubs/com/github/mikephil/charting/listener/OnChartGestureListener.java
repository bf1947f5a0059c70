// Stand-in for the chart library's OnChartGestureListener (outside code, not available here)
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

/** Gestures on a chart. */
public interface OnChartGestureListener {
    /** long press */
    void onChartLongPressed(MotionEvent me);

    /** double tap */
    void onChartDoubleTapped(MotionEvent me);

    /** single tap */
    void onChartSingleTapped(MotionEvent me);

    /** fling */
    void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /** scale */
    void onChartScale(MotionEvent me, float scaleX, float scaleY);

    /** translate */
    void onChartTranslate(MotionEvent me, float dX, float dY);
}
