// Stand-in for the AMap trace-correction SDK LBSTraceClient (outside code, not available here)
package com.amap.api.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Trace correction. There is no road network here, so the stand-in passes the points through
 * unchanged (in time order as given): it answers on the main thread with one processing segment and
 * onFinished carrying the same points, their summed length in metres and the time spent standing
 * (speed 0) in seconds. An empty or missing list is answered with onRequestFailed.
 */
public class LBSTraceClient {
    public static final int TYPE_AMAP = 1;
    public static final int TYPE_GPS = 2;
    public static final int TYPE_BAIDU = 3;

    private final Handler main = new Handler(Looper.getMainLooper());

    public LBSTraceClient(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }

    public void queryProcessedTrace(final int lineId, List<TraceLocation> locations, int coordType, final TraceListener listener) {
        if (listener == null) return;
        if (locations == null || locations.isEmpty()) {
            main.post(new Runnable() {
                public void run() {
                    listener.onRequestFailed(lineId, "no points to correct");
                }
            });
            return;
        }
        final List<LatLng> points = new ArrayList<LatLng>();
        long waitingMs = 0;
        float distance = 0f;
        for (int i = 0; i < locations.size(); i++) {
            TraceLocation t = locations.get(i);
            LatLng p = new LatLng(t.getLatitude(), t.getLongitude());
            if (!points.isEmpty()) {
                distance += AMapUtils.calculateLineDistance(points.get(points.size() - 1), p);
                TraceLocation prev = locations.get(i - 1);
                if (prev.getSpeed() <= 0f && t.getSpeed() <= 0f && t.getTime() > prev.getTime()) {
                    waitingMs += t.getTime() - prev.getTime();
                }
            }
            points.add(p);
        }
        final int dist = Math.round(distance);
        final int waiting = (int) (waitingMs / 1000);
        main.post(new Runnable() {
            public void run() {
                listener.onTraceProcessing(lineId, 0, new ArrayList<LatLng>(points));
                listener.onFinished(lineId, points, dist, waiting);
            }
        });
    }
}
