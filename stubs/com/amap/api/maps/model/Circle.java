// Stand-in for the AMap SDK Circle (outside code, not available here)
package com.amap.api.maps.model;

/** A circle drawn on the map. */
public final class Circle {
    private final CircleOptions options;
    private final MapOverlayHost host;

    public Circle(CircleOptions options, MapOverlayHost host) {
        this.options = options;
        this.host = host;
    }

    public CircleOptions getOptions() { return options; }
    public LatLng getCenter() { return options.getCenter(); }
    public double getRadius() { return options.getRadius(); }

    public void remove() {
        if (host != null) host.remove(this);
    }
}
