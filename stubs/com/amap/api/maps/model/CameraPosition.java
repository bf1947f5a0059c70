// Stand-in for the AMap SDK CameraPosition (outside code, not available here)
package com.amap.api.maps.model;

/** Where the map camera looks: centre and zoom level (3..20). */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "target=" + target + " zoom=" + zoom;
    }
}
