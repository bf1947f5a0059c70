/*
 * A four-step slider view: four small node circles joined by line segments on a horizontal track
 * at two thirds of the view height, a text label above each node, and a thumb bitmap drawn over
 * the node at index level. onMeasure fixes the height at 62dp, shrinks viewWidth by 60 px for
 * layout and derives touchTolerance from it, and onDraw and selectNodeAt both use those values, so
 * they only make sense after measuring. Touch events hit-test the finger against each node's box,
 * update level and redraw; on finger-up the ResponseOnTouch listener gets the final level.
 * setProgress changes level from code without notifying the listener.
 */
package com.torvetor.client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.torvetor.client.R;

import listener.ResponseOnTouch;

public class CustomSeekBar extends View {
    private int downX = 0;
    private int downY = 0;
    private int upX = 0;
    private int upY = 0;
    private int moveX = 0;
    private int moveY = 0;
    /**
     * Half-width of the square hit box around each node; the 100 only applies before the first
     * onMeasure, which replaces it with (width - 60) / 6.
     */
    private int touchTolerance = 100;
    /**
     * Selected step, 0 to 3 when set by touch; setProgress can store any int.
     */
    private int level = 0;
    private Paint paint;
    /**
     * Index 0 is the orange for the passed part of the track, 1 is translucent black for the part
     * not yet reached, 2 is the grey used for labels.
     */
    private int[] colors;

    private int viewWidth;
    private int viewHeight;
    private Bitmap thumbBitmap;
    private Canvas offscreenCanvas;
    private Bitmap offscreenBitmap;
    private ResponseOnTouch responseListener;
    /**
     * Half the thumb bitmap's height; it is also the x of node 0, so the thumb at the first step
     * is not clipped on the left.
     */
    private int thumbRadius = 38;
    private int nodeRadius;
    private int labelTextSize;
    private int labelOffset = 60;
    private String[] labels; //四个标签


    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        colors = new int[]{getResources().getColor(R.color.bg_color_orange), 0x33000000, 0xffb5b5b4};
        level = 0;
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        offscreenBitmap = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        offscreenCanvas = new Canvas();
        offscreenCanvas.setBitmap(offscreenBitmap);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set_button_0);
        // With a 76 px tall thumb bitmap this gives thumbRadius 38 and labelOffset 60, the same as
        // the field defaults.
        thumbRadius = (int) thumbBitmap.getHeight() / 2;
        // Labels sit 22 px above the top of the thumb, because their baseline is trackY -
        // labelOffset and the thumb's top is trackY - thumbRadius.
        labelOffset = thumbRadius + 22;
        labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // dp and sp are converted with the display density, so at density 2 the node radius is 6
        // px and the label text 24 px (at the default font scale).
        nodeRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        labels = new String[]{
                getResources().getString(R.string.silence_level).toString()
                , getResources().getString(R.string.low_level).toString()
                , getResources().getString(R.string.trace_intensity_middle).toString()
                , getResources().getString(R.string.high_level).toString()
        };

    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(0);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
        canvas.drawBitmap(offscreenBitmap, 0, 0, null);
        paint.setAlpha(255);
        // Stroke width 3 applies to the track lines; the same paint is reused for circles, text
        // and the thumb.
        paint.setStrokeWidth(3);
        paint.setTextSize(labelTextSize);
        // Node centres, with w = viewWidth and r = nodeRadius: n0 = thumbRadius, n1 = n0 + w*3/10
        // + r + 5, n2 = n0 + w*6/10 + 3r + 15, n3 = n0 + w*9/10 + 5r + 25, all at y =
        // viewHeight*2/3. Each segment stops r + 5 px short of the node centre at both ends. For
        // example, w = 1020, thumbRadius 38 and r = 6 give n0 = 38, n1 = 355, n2 = 683, n3 = 1011.
        // In each case, nodes and segments up to the selected node use colors[0] and the rest use
        // colors[1].
        switch (level) {
            // Level 0: nothing is passed yet, so the whole track is drawn in the translucent
            // colour.
            case 0:
                paint.setColor(colors[1]);
                canvas.drawCircle(thumbRadius, viewHeight * 2 / 3, nodeRadius, paint);
                canvas.drawLine(thumbRadius + nodeRadius + 5, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 3 / 10)), (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5, (viewHeight * 2 / 3), nodeRadius, paint);
                canvas.drawLine(thumbRadius + (viewWidth * 3 / 10) + nodeRadius * 2 + 10, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 6 / 10)) + nodeRadius * 2 + 10, (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15, (viewHeight * 2 / 3), nodeRadius, paint);
                canvas.drawLine(thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 4 + 20, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 9 / 10)) + nodeRadius * 4 + 20, (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25, (viewHeight * 2 / 3), nodeRadius, paint);
                paint.setColor(colors[2]);
                // Labels start half a text size to the left of their node's x; they are not
                // measured, so centring is approximate.
                canvas.drawText(labels[0], thumbRadius - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[1], thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[2], thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[3], thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                // The thumb's left is the node x minus thumbRadius (0 for n0) and its top is
                // trackY - thumbRadius, so its vertical centre sits on the track.
                canvas.drawBitmap(thumbBitmap, (thumbRadius - thumbRadius), (viewHeight * 2 / 3 - thumbRadius), paint);
                break;
            case 1:
                paint.setColor(colors[0]);
                canvas.drawCircle(thumbRadius, viewHeight * 2 / 3, nodeRadius, paint);
                canvas.drawLine(thumbRadius + nodeRadius + 5, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 3 / 10)), (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5, (viewHeight * 2 / 3), nodeRadius, paint);
                // The colour switches after node 1, so only the first segment and the first two
                // nodes appear passed.
                paint.setColor(colors[1]);
                canvas.drawLine(thumbRadius + (viewWidth * 3 / 10) + nodeRadius * 2 + 10, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 6 / 10)) + nodeRadius * 2 + 10, (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15, (viewHeight * 2 / 3), nodeRadius, paint);
                canvas.drawLine(thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 4 + 20, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 9 / 10)) + nodeRadius * 4 + 20, (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25, (viewHeight * 2 / 3), nodeRadius, paint);
                paint.setColor(colors[2]);
                canvas.drawText(labels[0], thumbRadius - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[1], thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[2], thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[3], thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawBitmap(thumbBitmap, (thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5 - thumbRadius), (viewHeight * 2 / 3 - thumbRadius), paint);
                break;
            case 2:
                paint.setColor(colors[0]);
                canvas.drawCircle(thumbRadius, viewHeight * 2 / 3, nodeRadius, paint);
                canvas.drawLine(thumbRadius + nodeRadius + 5, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 3 / 10)), (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5, (viewHeight * 2 / 3), nodeRadius, paint);
                canvas.drawLine(thumbRadius + (viewWidth * 3 / 10) + nodeRadius * 2 + 10, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 6 / 10)) + nodeRadius * 2 + 10, (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15, (viewHeight * 2 / 3), nodeRadius, paint);
                // The colour switches after node 2; only the last segment and node stay
                // translucent.
                paint.setColor(colors[1]);
                canvas.drawLine(thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 4 + 20, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 9 / 10)) + nodeRadius * 4 + 20, (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25, (viewHeight * 2 / 3), nodeRadius, paint);
                paint.setColor(colors[2]);
                canvas.drawText(labels[0], thumbRadius - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[1], thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[2], thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[3], thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawBitmap(thumbBitmap, (thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15 - thumbRadius), (viewHeight * 2 / 3 - thumbRadius), paint);
                break;
            case 3:
                // Level 3: every node and segment is drawn in the passed colour.
                paint.setColor(colors[0]);
                canvas.drawCircle(thumbRadius, viewHeight * 2 / 3, nodeRadius, paint);
                canvas.drawLine(thumbRadius + nodeRadius + 5, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 3 / 10)), (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5, (viewHeight * 2 / 3), nodeRadius, paint);
                canvas.drawLine(thumbRadius + (viewWidth * 3 / 10) + nodeRadius * 2 + 10, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 6 / 10)) + nodeRadius * 2 + 10, (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15, (viewHeight * 2 / 3), nodeRadius, paint);
                canvas.drawLine(thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 4 + 20, (viewHeight * 2 / 3), (thumbRadius + (viewWidth * 9 / 10)) + nodeRadius * 4 + 20, (viewHeight * 2 / 3), paint);
                canvas.drawCircle(thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25, (viewHeight * 2 / 3), nodeRadius, paint);
                paint.setColor(colors[2]);
                canvas.drawText(labels[0], thumbRadius - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[1], thumbRadius + (viewWidth * 3 / 10) + nodeRadius + 5 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[2], thumbRadius + (viewWidth * 6 / 10) + nodeRadius * 3 + 15 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawText(labels[3], thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25 - labelTextSize / 2, viewHeight * 2 / 3 - labelOffset, paint);
                canvas.drawBitmap(thumbBitmap, (thumbRadius + (viewWidth * 9 / 10) + nodeRadius * 5 + 25 - thumbRadius), (viewHeight * 2 / 3 - thumbRadius), paint);
                break;
            // A level outside 0 to 3 (possible through setProgress) draws no track, labels or
            // thumb.
            default:
                break;
        }
    }

    // 测量，决定本view的尺寸
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = widthSize;
        // The height is always 62dp, whatever the parent's height spec says; only the width spec's
        // size is used.
        viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics());
        // The full width is reported to the parent before viewWidth is reduced below, so drawing
        // uses a width 60 px narrower than the view.
        setMeasuredDimension(viewWidth, viewHeight);
        // viewWidth is reset from widthSize first, so repeated measure passes don't shrink it more
        // than once. For example, widthSize 1080 gives viewWidth 1020 and touchTolerance 170.
        touchTolerance = (int) (viewWidth = viewWidth - 60) / 6;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the view receiving the MOVE and UP events of the
        // same gesture.
        super.onTouchEvent(event);
        // 监听拖动事件
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //落下
                // The pressed thumb image is shown while the finger is down or moving; ACTION_UP
                // puts set_button_0 back.
                thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set_button_1);
                downX = (int) event.getX();
                downY = (int) event.getY();
                selectNodeAt(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE: //拖动
                thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set_button_1);
                moveX = (int) event.getX();
                moveY = (int) event.getY();
                selectNodeAt(moveX, moveY);
                break;
            case MotionEvent.ACTION_UP:  //拖起
                thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.set_button_0);
                upX = (int) event.getX();
                upY = (int) event.getY();
                selectNodeAt(upX, upY);
                // The listener gets the level after the finger-up hit test, and it is called only
                // here. It must be set through setResponseOnTouch before the first touch ends, or
                // this line throws a NullPointerException.
                responseListener.onTouchResponse(level);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Tests square boxes of half-size touchTolerance around x = thumbRadius + w*3k/10 + 0, 15, 45
     * or 75 for k = 0 to 3, at y = viewHeight*2/3, and takes the first box that contains the
     * point. Adjacent boxes overlap because 2*tolerance = w/3 is more than the spacing w*3/10, so
     * the lower level wins the overlap. For example, with w = 1020, tolerance 170 and thumbRadius
     * 38, box 0 spans x from -132 to 208 and box 1 from 189 to 529, so x = 200 selects level 0. A
     * point outside every box leaves level unchanged but still redraws.
     */
    private void selectNodeAt(int X, int Y) {
        int threshX = thumbRadius;
        int threshY = viewHeight * 2 / 3;
        if (X <= (threshX + touchTolerance) && X >= (threshX - touchTolerance) && Y <= (threshY + touchTolerance) && Y >= (threshY - touchTolerance)) {
            level = 0;
            invalidate();
            return;
        } else if (X <= (threshX + viewWidth * 3 / 10 + 15 + touchTolerance) && X >= (threshX + viewWidth * 3 / 10 + 15 - touchTolerance) && Y <= (threshY + touchTolerance) && Y >= (threshY - touchTolerance)) {
            level = 1;
            invalidate();
            return;
        } else if (X <= (threshX + viewWidth * 6 / 10 + 45 + touchTolerance) && X >= (threshX + viewWidth * 6 / 10 + 45 - touchTolerance) && Y <= (threshY + touchTolerance) && Y >= (threshY - touchTolerance)) {
            level = 2;
            invalidate();
            return;
        } else if (X <= (threshX + viewWidth * 9 / 10 + 75 + touchTolerance) && X >= (threshX + viewWidth * 9 / 10 + 75 - touchTolerance) && Y <= (threshY + touchTolerance) && Y >= (threshY - touchTolerance)) {
            // This branch sets level without returning; it falls through to the invalidate call
            // below.
            level = 3;
        }
        invalidate();
    }

    // 设置当前档位
    public void setProgress(int level) {
        this.level = level;
        invalidate();
    }

    public void setResponseOnTouch(ResponseOnTouch onTouch) {
        responseListener = onTouch;
    }

}
