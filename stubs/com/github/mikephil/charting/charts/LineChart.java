// Stand-in for the chart library's LineChart (outside code, not available here)
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import java.util.List;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * A line chart that draws its data sets as plain lines (with optional circles and fill) inside the
 * view port, the x labels under it and the left axis labels beside it.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartData<?> data;
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener valueListener;
    private MarkerView markerView;
    private boolean drawGridBackground = true;
    private String description = "Description";
    private String noDataTextDescription;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean highlightEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean pinchZoom;
    private float offLeft = -1, offTop, offRight, offBottom;
    private float phaseX = 1f;
    private Entry highlighted;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartGestureListener(OnChartGestureListener l) { gestureListener = l; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { valueListener = l; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; invalidate(); }
    public void setDescription(String desc) { description = desc; invalidate(); }
    public void setNoDataTextDescription(String text) { noDataTextDescription = text; invalidate(); }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; if (!enabled) highlighted = null; }
    public void setScaleXEnabled(boolean enabled) { scaleXEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setMarkerView(MarkerView v) { markerView = v; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    public void setData(ChartData<?> data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    /** Fixed view port offsets in pixels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offLeft = left;
        offTop = top;
        offRight = right;
        offBottom = bottom;
        invalidate();
    }

    /** animateX: the lines are drawn from left to right over the duration. */
    public void g(int durationMillis, final Easing.EasingOption easing) {
        if (durationMillis <= 0) {
            phaseX = 1f;
            invalidate();
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(durationMillis);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                phaseX = easing.apply((Float) a.getAnimatedValue());
                invalidate();
            }
        });
        anim.start();
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float left() { return offLeft >= 0 ? offLeft : dp(40); }
    private float top() { return offLeft >= 0 ? offTop : dp(10); }
    private float right() { return getWidth() - (offLeft >= 0 ? offRight : dp(10)); }
    private float bottom() { return getHeight() - (offLeft >= 0 ? offBottom : dp(30)); }

    private float[] yRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (Object o : data.getDataSets()) {
            for (Entry e : ((LineDataSet) o).getEntries()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if (min > max) { min = 0; max = 1; }
        if (!Float.isNaN(axisLeft.getAxisMin())) min = axisLeft.getAxisMin();
        if (!Float.isNaN(axisLeft.getAxisMax())) max = axisLeft.getAxisMax();
        if (max <= min) max = min + 1;
        return new float[] { min, max };
    }

    private float xPx(int index) {
        int n = Math.max(1, data.getXVals().size() - 1);
        return left() + (right() - left()) * index / n;
    }

    private float yPx(float val, float[] r) {
        return bottom() - (bottom() - top()) * (val - r[0]) / (r[1] - r[0]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(dp(10));
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        if (data == null || data.getDataSets().isEmpty()) {
            if (noDataTextDescription != null) {
                paint.setColor(Color.rgb(247, 189, 51));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }
        float l = left(), t = top(), r = right(), b = bottom();
        float[] range = yRange();
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(l, t, r, b, paint);
        }
        // grid
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.LTGRAY);
        int skip = xAxis.getLabelsToSkip() + 1;
        List<String> xs = data.getXVals();
        if (xAxis.isEnabled() && xAxis.isDrawGridLines()) {
            paint.setPathEffect(xAxis.getGridDash());
            for (int i = 0; i < xs.size(); i += skip) canvas.drawLine(xPx(i), t, xPx(i), b, paint);
        }
        int count = axisLeft.getLabelCount();
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLines()) {
            paint.setPathEffect(axisLeft.getGridDash());
            for (int i = 0; i < count; i++) {
                float y = b - (b - t) * i / (count - 1);
                canvas.drawLine(l, y, r, y, paint);
            }
        }
        paint.setPathEffect(null);
        paint.setColor(Color.GRAY);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLine()) canvas.drawLine(l, b, r, b, paint);
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLine()) canvas.drawLine(l, t, l, b, paint);
        // labels
        paint.setStyle(Paint.Style.FILL);
        if (xAxis.isEnabled()) {
            paint.setTypeface(xAxis.getTypeface());
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xs.size(); i += skip) canvas.drawText(xs.get(i), xPx(i), b + dp(12), paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setTypeface(axisLeft.getTypeface());
            paint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < count; i++) {
                float v = range[0] + (range[1] - range[0]) * i / (count - 1);
                canvas.drawText(String.valueOf(Math.round(v)), l - dp(4), b - (b - t) * i / (count - 1) + dp(4), paint);
            }
        }
        // data sets
        canvas.save();
        canvas.clipRect(l, t, r, b);
        for (Object o : data.getDataSets()) {
            LineDataSet set = (LineDataSet) o;
            List<Entry> es = set.getEntries();
            int shown = (int) Math.ceil(es.size() * phaseX);
            if (shown == 0) continue;
            Path line = new Path();
            for (int i = 0; i < shown; i++) {
                float x = xPx(es.get(i).getXIndex()), y = yPx(es.get(i).getVal(), range);
                if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
            }
            if (set.isDrawFilled()) {
                Path fill = new Path(line);
                fill.lineTo(xPx(es.get(shown - 1).getXIndex()), b);
                fill.lineTo(xPx(es.get(0).getXIndex()), b);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < shown && set.isDrawCircles(); i++) {
                float x = xPx(es.get(i).getXIndex()), y = yPx(es.get(i).getVal(), range);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, dp(set.getCircleSize()) / 2f, paint);
                paint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, dp(set.getCircleSize()) / 4f, paint);
            }
            if (set.isDrawValues() && data.isDrawValues()) {
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < shown; i++) {
                    canvas.drawText(String.valueOf(es.get(i).getVal()), xPx(es.get(i).getXIndex()),
                            yPx(es.get(i).getVal(), range) - dp(6), paint);
                }
            }
        }
        canvas.restore();
        paint.setStrokeWidth(1f);
        // the legend is the first data set's label, the description sits at the bottom right
        paint.setTypeface(null);
        LineDataSet first = (LineDataSet) data.getDataSets().get(0);
        if (first.getLabel() != null) {
            paint.setColor(first.getColor());
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(first.getLabel(), l, getHeight() - dp(4), paint);
        }
        if (description != null && description.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - dp(4), getHeight() - dp(4), paint);
        }
        if (highlighted != null && markerView != null) {
            markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            canvas.save();
            canvas.translate(xPx(highlighted.getXIndex()) - markerView.getMeasuredWidth() / 2f,
                    yPx(highlighted.getVal(), range) - markerView.getMeasuredHeight());
            markerView.draw(canvas);
            canvas.restore();
        }
    }

    /** A tap is reported to the gesture listener and, with highlighting on, selects the nearest value. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (gestureListener != null) {
                gestureListener.onChartSingleTapped(event);
            }
            if (highlightEnabled && data != null && !data.getDataSets().isEmpty()) {
                Entry best = null;
                float bestDist = Float.MAX_VALUE;
                for (Entry e : ((LineDataSet) data.getDataSets().get(0)).getEntries()) {
                    float d = Math.abs(xPx(e.getXIndex()) - event.getX());
                    if (d < bestDist) { bestDist = d; best = e; }
                }
                highlighted = best;
                if (valueListener != null) {
                    if (best != null) valueListener.onValueSelected(best, 0, new Highlight(best.getXIndex(), 0));
                    else valueListener.onNothingSelected();
                }
                invalidate();
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
