// Stand-in for the AMap SDK PolylineOptions (outside code, not available here)
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Settings of a line through points; setters return this. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width = 10f;
    private int color = 0xff000000;
    private boolean visible = true;
    private float zIndex;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions visible(boolean visible) { this.visible = visible; return this; }
    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

    public void setPoints(List<LatLng> pts) {
        points.clear();
        if (pts != null) points.addAll(pts);
    }

    public List<LatLng> getPoints() { return points; }
    public float getWidth() { return width; }
    public int getColor() { return color; }
    public boolean isVisible() { return visible; }
    public float getZIndex() { return zIndex; }
}
