package com.torvetor.client.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.torvetor.client.R;

/**
 * Hold-to-record button. While held it counts the seconds; sliding the finger up off the button
 * turns the gesture into a cancel (cancel flag 2, back to 1 when the finger returns). Recordings
 * are limited to MAX_SECONDS: during the last mTimeoutCount seconds the button shows
 * mTimeoutTxt (or the seconds left), and when the time is up it sets the time flag and hands an
 * ACTION_UP to its touch listener, which then ends the recording as if the button were released.
 * The later real release comes with the repeat-action flag the listener set.
 *
 * Cancel flag: -1 never pressed, 1 recording, 2 release will cancel, 3 cancelled (set by the
 * listener).
 */
public class TimeoutButton extends Button {
    public static final int MAX_SECONDS = 15;

    private int mCancelFlag = -1;
    private boolean mTimeFlag = false;
    private boolean mRepeatAction = false;
    private String mTimeoutTxt;
    private int mTimeoutCount = 10;

    private OnTouchListener touchListener;
    private CharSequence idleText;
    private long pressTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            int left = MAX_SECONDS - (int) ((SystemClock.uptimeMillis() - pressTime) / 1000);
            if (left <= 0) {
                timeUp();
                return;
            }
            if (left < mTimeoutCount) {
                setText(mTimeoutTxt != null ? mTimeoutTxt
                        : getContext().getString(R.string.record_seconds_left, left));
            }
            handler.postDelayed(this, 1000);
        }
    };

    public TimeoutButton(Context context) {
        super(context);
    }

    public TimeoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeoutButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
        super.setOnTouchListener(l);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (idleText == null) {
                idleText = getText();
            }
            mCancelFlag = 1;
            mTimeFlag = false;
            mRepeatAction = false;
            pressTime = SystemClock.uptimeMillis();
            setPressed(true);
            setText(R.string.release_to_send);
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, 1000);
            return true;
        case MotionEvent.ACTION_MOVE:
            if (mRepeatAction || mCancelFlag == 3) {
                return true;
            }
            if (event.getY() < -getHeight() / 2f) {
                mCancelFlag = 2;
                setText(R.string.release_to_cancel);
            } else if (mCancelFlag == 2) {
                mCancelFlag = 1;
                setText(R.string.release_to_send);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            handler.removeCallbacks(ticker);
            setPressed(false);
            if (idleText != null) {
                setText(idleText);
            }
            return true;
        default:
            return true;
        }
    }

    /** The time limit is reached while the button is still held: end the recording. */
    private void timeUp() {
        mTimeFlag = true;
        if (idleText != null) {
            setText(idleText);
        }
        if (touchListener != null) {
            long now = SystemClock.uptimeMillis();
            MotionEvent up = MotionEvent.obtain(pressTime, now, MotionEvent.ACTION_UP, 0, 0, 0);
            touchListener.onTouch(this, up);
            up.recycle();
        }
    }

    public int getmCancelFlag() {
        return mCancelFlag;
    }

    public void setmCancelFlag(int cancelFlag) {
        mCancelFlag = cancelFlag;
    }

    public boolean getmTimeFlag() {
        return mTimeFlag;
    }

    public void setmTimeFlag(boolean timeFlag) {
        mTimeFlag = timeFlag;
    }

    public boolean getmRepeatAction() {
        return mRepeatAction;
    }

    public void setmRepeatAction(boolean repeatAction) {
        mRepeatAction = repeatAction;
    }

    public void setmTimeoutTxt(String timeoutTxt) {
        mTimeoutTxt = timeoutTxt;
    }

    public void setmTimeoutCount(int timeoutCount) {
        mTimeoutCount = timeoutCount;
    }
}
