// Stand-in for the AMap SDK CameraUpdate (outside code, not available here)
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** One change of the camera, applied by AMap.moveCamera/animateCamera. */
public final class CameraUpdate {
    static final int ZOOM_TO = 1, ZOOM_BY = 2, CENTER = 3, CENTER_ZOOM = 4, BOUNDS = 5;

    final int kind;
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(int kind, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
