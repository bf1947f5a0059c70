// Stand-in for the AMap SDK MapView (outside code, not available here)
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A map view drawn with plain shapes: a neutral background with a coordinate grid, circles,
 * lines and marker images at their projected positions, the "my location" dot and zoom buttons.
 * Dragging pans, a tap hits a marker or the map, the buttons zoom.
 */
public class MapView extends FrameLayout {
    private static final String STATE_LAT = "amap.camera.lat", STATE_LNG = "amap.camera.lng", STATE_ZOOM = "amap.camera.zoom";

    private final AMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private final int touchSlop;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        map = new AMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedState) {
        if (savedState != null && savedState.containsKey(STATE_ZOOM)) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(savedState.getDouble(STATE_LAT), savedState.getDouble(STATE_LNG)),
                    savedState.getFloat(STATE_ZOOM)));
        }
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) return;
        LatLng t = map.getCameraPosition().target;
        outState.putDouble(STATE_LAT, t.latitude);
        outState.putDouble(STATE_LNG, t.longitude);
        outState.putFloat(STATE_ZOOM, map.getCameraPosition().zoom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) map.onSizeKnown();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        drawMap(canvas);
        super.dispatchDraw(canvas);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    /** Draws the whole map (without child views) on the canvas. */
    void drawMap(Canvas canvas) {
        int w = map.viewWidth(), h = map.viewHeight();
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE4));
        drawGrid(canvas, w, h);

        List<Circle> circles = new ArrayList<Circle>(map.circles);
        Collections.sort(circles, new Comparator<Circle>() {
            public int compare(Circle a, Circle b) {
                return Float.compare(a.getOptions().getZIndex(), b.getOptions().getZIndex());
            }
        });
        float metresPerPx = map.getScalePerPixel();
        for (Circle c : circles) {
            CircleOptions o = c.getOptions();
            if (!o.isVisible() || o.getCenter() == null) continue;
            PointF p = map.toScreen(o.getCenter());
            float r = (float) (o.getRadius() / metresPerPx);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(o.getFillColor());
            canvas.drawCircle(p.x, p.y, r, paint);
            if (o.getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(o.getStrokeWidth());
                paint.setColor(o.getStrokeColor());
                canvas.drawCircle(p.x, p.y, r, paint);
            }
        }

        List<Polyline> lines = new ArrayList<Polyline>(map.polylines);
        Collections.sort(lines, new Comparator<Polyline>() {
            public int compare(Polyline a, Polyline b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline l : lines) {
            List<LatLng> pts = l.getPoints();
            if (!l.isVisible() || pts.size() < 2) continue;
            Path path = new Path();
            for (int i = 0; i < pts.size(); i++) {
                PointF p = map.toScreen(pts.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.setStrokeWidth(l.getWidth());
            paint.setColor(l.getColor());
            canvas.drawPath(path, paint);
        }

        for (Marker m : sortedMarkers()) {
            if (!m.isVisible() || m.getPosition() == null) continue;
            PointF p = map.toScreen(m.getPosition());
            Bitmap bmp = m.getIcon() == null ? null : m.getIcon().getBitmap(getContext());
            if (bmp == null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
                canvas.drawCircle(p.x, p.y - dp(8), dp(8), paint);
                continue;
            }
            Matrix mx = new Matrix();
            mx.postTranslate(-m.getAnchorU() * bmp.getWidth(), -m.getAnchorV() * bmp.getHeight());
            mx.postRotate(-m.getRotateAngle());
            mx.postTranslate(p.x, p.y);
            canvas.drawBitmap(bmp, mx, null);
        }

        if (map.myLocation != null) {
            PointF p = map.toScreen(map.myLocation);
            if (map.myLocationAccuracy > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x2233A0FF);
                canvas.drawCircle(p.x, p.y, map.myLocationAccuracy / metresPerPx, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, dp(8), paint);
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(p.x, p.y, dp(6), paint);
        }

        if (map.getUiSettings().isZoomControlsEnabled()) {
            RectF in = zoomInRect(w, h), out = zoomOutRect(w, h);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(in, paint);
            canvas.drawRect(out, paint);
            paint.setColor(Color.DKGRAY);
            paint.setStrokeWidth(dp(2));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(in.left + dp(8), in.centerY(), in.right - dp(8), in.centerY(), paint);
            canvas.drawLine(in.centerX(), in.top + dp(8), in.centerX(), in.bottom - dp(8), paint);
            canvas.drawLine(out.left + dp(8), out.centerY(), out.right - dp(8), out.centerY(), paint);
        }
    }

    private void drawGrid(Canvas canvas, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.rgb(0xD6, 0xD2, 0xC8));
        float step = dp(64);
        PointF origin = map.toScreen(new LatLng(0, 0));
        float x0 = ((origin.x % step) + step) % step, y0 = ((origin.y % step) + step) % step;
        for (float x = x0; x < w; x += step) canvas.drawLine(x, 0, x, h, paint);
        for (float y = y0; y < h; y += step) canvas.drawLine(0, y, w, y, paint);
    }

    private List<Marker> sortedMarkers() {
        List<Marker> list = new ArrayList<Marker>(map.markers);
        // stable sort: equal z-index keeps insertion order, setToTop() moved markers last
        Collections.sort(list, new Comparator<Marker>() {
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return list;
    }

    /** The topmost visible marker whose image covers the point, or null. */
    Marker markerAt(float x, float y) {
        List<Marker> list = sortedMarkers();
        for (int i = list.size() - 1; i >= 0; i--) {
            Marker m = list.get(i);
            if (!m.isVisible() || m.getPosition() == null) continue;
            PointF p = map.toScreen(m.getPosition());
            Bitmap bmp = m.getIcon() == null ? null : m.getIcon().getBitmap(getContext());
            float bw = bmp == null ? dp(16) : bmp.getWidth(), bh = bmp == null ? dp(16) : bmp.getHeight();
            float left = p.x - m.getAnchorU() * bw, top = p.y - m.getAnchorV() * bh;
            float slack = dp(6);
            if (x >= left - slack && x <= left + bw + slack && y >= top - slack && y <= top + bh + slack) return m;
        }
        return null;
    }

    private RectF zoomInRect(int w, int h) {
        float s = dp(40), m = dp(12);
        return new RectF(w - m - s, h - m - 2 * s, w - m, h - m - s);
    }

    private RectF zoomOutRect(int w, int h) {
        float s = dp(40), m = dp(12);
        return new RectF(w - m - s, h - m - s, w - m, h - m);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        map.dispatchTouch(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
                    dragging = map.getUiSettings().scrollGesturesEnabled;
                }
                if (dragging) {
                    map.panBy(lastX - ev.getX(), lastY - ev.getY());
                }
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.panFinished();
                } else {
                    int w = map.viewWidth(), h = map.viewHeight();
                    if (map.getUiSettings().isZoomControlsEnabled() && zoomInRect(w, h).contains(ev.getX(), ev.getY())) {
                        map.animateCamera(CameraUpdateFactory.zoomIn());
                    } else if (map.getUiSettings().isZoomControlsEnabled() && zoomOutRect(w, h).contains(ev.getX(), ev.getY())) {
                        map.animateCamera(CameraUpdateFactory.zoomOut());
                    } else {
                        map.dispatchTap(ev.getX(), ev.getY());
                    }
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.panFinished();
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
