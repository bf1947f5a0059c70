// Stand-in for the AMap SDK Projection (outside code, not available here)
package com.amap.api.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

/** Converts between map points and screen pixels for the map's current camera. */
public final class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng p) {
        PointF f = map.toScreen(p);
        return new Point(Math.round(f.x), Math.round(f.y));
    }

    public LatLng fromScreenLocation(Point p) {
        return map.fromScreen(p.x, p.y);
    }

    public VisibleRegion getVisibleRegion() {
        int w = map.viewWidth(), h = map.viewHeight();
        LatLng farLeft = map.fromScreen(0, 0);
        LatLng farRight = map.fromScreen(w, 0);
        LatLng nearLeft = map.fromScreen(0, h);
        LatLng nearRight = map.fromScreen(w, h);
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
