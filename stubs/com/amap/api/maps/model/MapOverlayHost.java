// Stand-in for the AMap SDK's internal overlay bookkeeping (outside code, not available here)
package com.amap.api.maps.model;

/** What a map offers its overlays: redraw on change, take an overlay off, raise a marker. */
public interface MapOverlayHost {
    void overlayChanged();

    void remove(Object overlay);

    void bringToTop(Marker marker);
}
