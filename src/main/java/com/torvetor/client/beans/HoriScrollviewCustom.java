package com.torvetor.client.beans;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that tells when a scroll has come to rest, and where: at the left
 * edge, at the right edge or in between.
 */
public class HoriScrollviewCustom extends HorizontalScrollView {

    public interface OnScrollStopListener {
        /** Stopped at the right edge. */
        void onScrollEnd();

        /** Stopped at the left edge. */
        void onScrollStart();

        /** Stopped, wherever that is. */
        void onScrollIdle();

        /** Stopped between the edges. */
        void onScrollMiddle();
    }

    private static final int CHECK_DELAY_MS = 100;

    private OnScrollStopListener onScrollStopListener;
    private int lastScrollX;

    private final Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            int x = getScrollX();
            if (x != lastScrollX) {
                lastScrollX = x;
                postDelayed(this, CHECK_DELAY_MS);
                return;
            }
            if (onScrollStopListener == null) {
                return;
            }
            onScrollStopListener.onScrollIdle();
            int range = getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
            if (x <= 0) {
                onScrollStopListener.onScrollStart();
            } else if (x >= range) {
                onScrollStopListener.onScrollEnd();
            } else {
                onScrollStopListener.onScrollMiddle();
            }
        }
    };

    public HoriScrollviewCustom(Context context) {
        super(context);
    }

    public HoriScrollviewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoriScrollviewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollStopListner(OnScrollStopListener listener) {
        onScrollStopListener = listener;
    }

    /** Watches the scroll position until it stops changing, then tells the listener. */
    public void startScrollerTask() {
        lastScrollX = getScrollX();
        removeCallbacks(scrollerTask);
        postDelayed(scrollerTask, CHECK_DELAY_MS);
    }
}
