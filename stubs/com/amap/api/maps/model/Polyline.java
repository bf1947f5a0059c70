// Stand-in for the AMap SDK Polyline (outside code, not available here)
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line drawn on the map. */
public final class Polyline {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private final float width;
    private final int color;
    private final boolean visible;
    private float zIndex;
    private final MapOverlayHost host;

    public Polyline(PolylineOptions o, MapOverlayHost host) {
        points.addAll(o.getPoints());
        this.width = o.getWidth();
        this.color = o.getColor();
        this.visible = o.isVisible();
        this.zIndex = o.getZIndex();
        this.host = host;
    }

    public void setPoints(List<LatLng> pts) {
        points.clear();
        if (pts != null) points.addAll(pts);
        if (host != null) host.overlayChanged();
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        if (host != null) host.overlayChanged();
    }

    public float getZIndex() { return zIndex; }
    public float getWidth() { return width; }
    public int getColor() { return color; }
    public boolean isVisible() { return visible; }

    public void remove() {
        if (host != null) host.remove(this);
    }
}
