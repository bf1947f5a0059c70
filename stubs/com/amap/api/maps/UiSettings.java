// Stand-in for the AMap SDK UiSettings (outside code, not available here)
package com.amap.api.maps;

/** Which map controls and gestures are on. Rotate and tilt are not drawn by this renderer. */
public final class UiSettings {
    private final MapView view;
    boolean zoomControlsEnabled = true;
    boolean rotateGesturesEnabled = true;
    boolean tiltGesturesEnabled = true;
    boolean myLocationButtonEnabled;
    boolean scrollGesturesEnabled = true;

    UiSettings(MapView view) {
        this.view = view;
    }

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; view.invalidate(); }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; view.invalidate(); }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
}
