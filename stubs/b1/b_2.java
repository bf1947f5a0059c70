// Stand-in for the chart library's OnChartGestureListener (outside code, not available here)
package b1;

import android.view.MotionEvent;

/** Gestures on a chart. */
public interface b_2 {
    /** long press */
    void e(MotionEvent me);

    /** double tap */
    void k(MotionEvent me);

    /** single tap */
    void l(MotionEvent me);

    /** fling */
    void j(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    /** scale */
    void g(MotionEvent me, float scaleX, float scaleY);

    /** translate */
    void h(MotionEvent me, float dX, float dY);
}
