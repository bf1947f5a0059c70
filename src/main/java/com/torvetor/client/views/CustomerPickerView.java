package com.torvetor.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker: the selected entry is drawn large in the middle, its neighbours smaller
 * and fainter above and below. Dragging moves the wheel; on release it settles on the nearest entry
 * and reports it through {@link OnSelectListener}. {@link #setSelected(int)} moves the wheel without
 * reporting.
 */
public class CustomerPickerView extends View {

    /** Called with the entry the wheel settled on after the user moved it. */
    public interface OnSelectListener {
        void onSelect(String text);
    }

    /** Steps of the settle animation, and the delay between them. */
    private static final int SETTLE_STEP_MS = 10;
    private static final float SETTLE_SPEED = 4f;

    private final List<String> dataList = new ArrayList<String>();
    private int currentSelected;
    private Paint paint;
    private float maxTextSize = 80;
    private float minTextSize = 40;
    private static final float MAX_TEXT_ALPHA = 255;
    private static final float MIN_TEXT_ALPHA = 120;
    private int textColor = Color.rgb(0x33, 0x33, 0x33);

    /** Row spacing as a multiple of the small text size (the caller's "margin alpha value"). */
    private float marginAlpha = 2.8f;
    /** Which column this wheel is ("H" hours, "M" minutes), as the caller set it. */
    private String column = "";

    private int viewHeight;
    private int viewWidth;
    private float lastDownY;
    /** Offset of the wheel from the resting position of the selected entry, in pixels. */
    private float moveLen = 0;
    private boolean isInit = false;
    private OnSelectListener selectListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean settling = false;

    private final Runnable settleTask = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(moveLen) < SETTLE_SPEED) {
                moveLen = 0;
                settling = false;
                invalidate();
                performSelect();
                return;
            }
            moveLen = moveLen - moveLen / Math.abs(moveLen) * SETTLE_SPEED;
            invalidate();
            handler.postDelayed(this, SETTLE_STEP_MS);
        }
    };

    public CustomerPickerView(Context context) {
        super(context);
        init();
    }

    public CustomerPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomerPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Align.CENTER);
        paint.setColor(textColor);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    /** Sets the row spacing (multiple of the small text size) and the column kind ("H"/"M"). */
    public void setMarginAlphaValue(float value, String column) {
        this.marginAlpha = value;
        this.column = column;
        invalidate();
    }

    public String getColumn() {
        return column;
    }

    /** Replaces the entries; the selection is kept where possible, else the last entry. */
    public void setData(List<String> data) {
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        if (currentSelected >= dataList.size()) {
            currentSelected = Math.max(0, dataList.size() - 1);
        }
        moveLen = 0;
        invalidate();
    }

    /** Moves the wheel to the entry at index without calling the listener. */
    public void setSelected(int selected) {
        if (dataList.isEmpty()) {
            return;
        }
        currentSelected = Math.max(0, Math.min(selected, dataList.size() - 1));
        moveLen = 0;
        invalidate();
    }

    /** Moves the wheel to the given entry without calling the listener. */
    public void setSelected(String text) {
        int index = dataList.indexOf(text);
        if (index >= 0) {
            setSelected(index);
        }
    }

    public int getSelectedIndex() {
        return currentSelected;
    }

    public String getSelectedText() {
        return dataList.isEmpty() ? null : dataList.get(currentSelected);
    }

    /** Stops the settle animation; the owner calls this when it goes away. */
    public void release() {
        handler.removeCallbacks(settleTask);
        settling = false;
    }

    private void performSelect() {
        if (selectListener != null && !dataList.isEmpty()) {
            selectListener.onSelect(dataList.get(currentSelected));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        maxTextSize = viewHeight / 6.0f;
        minTextSize = maxTextSize / 2f;
        isInit = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    private float rowSpacing() {
        return marginAlpha * minTextSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInit && !dataList.isEmpty()) {
            // the selected entry, then its neighbours on both sides while they fit in the view
            drawRow(canvas, currentSelected, 0);
            for (int i = 1; currentSelected - i >= 0; i++) {
                if (!drawRow(canvas, currentSelected - i, -i)) {
                    break;
                }
            }
            for (int i = 1; currentSelected + i < dataList.size(); i++) {
                if (!drawRow(canvas, currentSelected + i, i)) {
                    break;
                }
            }
        }
    }

    /** Draws one entry `position` rows from the middle; false once it lies outside the view. */
    private boolean drawRow(Canvas canvas, int index, int position) {
        float d = rowSpacing() * position + moveLen;
        if (Math.abs(d) > viewHeight / 2.0f + maxTextSize) {
            return false;
        }
        float scale = parabola(viewHeight / 4.0f, d);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) ((MAX_TEXT_ALPHA - MIN_TEXT_ALPHA) * scale + MIN_TEXT_ALPHA));
        float x = viewWidth / 2.0f;
        float y = viewHeight / 2.0f + d;
        FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = y - (fmi.bottom / 2.0f + fmi.top / 2.0f);
        canvas.drawText(dataList.get(index), x, baseline, paint);
        return true;
    }

    /** 1 at the middle, falling to 0 at distance `zero` and beyond. */
    private float parabola(float zero, float x) {
        float f = (float) (1 - Math.pow(x / zero, 2));
        return f < 0 ? 0 : f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dataList.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(settleTask);
                settling = false;
                lastDownY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                moveLen += (event.getY() - lastDownY);
                float spacing = rowSpacing();
                // dragging down shows earlier entries, dragging up later ones; stop at both ends
                while (moveLen > spacing / 2 && currentSelected > 0) {
                    currentSelected--;
                    moveLen -= spacing;
                }
                while (moveLen < -spacing / 2 && currentSelected < dataList.size() - 1) {
                    currentSelected++;
                    moveLen += spacing;
                }
                if (currentSelected == 0 && moveLen > 0) {
                    moveLen = Math.min(moveLen, spacing / 2);
                }
                if (currentSelected == dataList.size() - 1 && moveLen < 0) {
                    moveLen = Math.max(moveLen, -spacing / 2);
                }
                lastDownY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settling = true;
                handler.post(settleTask);
                break;
        }
        return true;
    }
}
