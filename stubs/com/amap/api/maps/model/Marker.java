// Stand-in for the AMap SDK Marker (outside code, not available here)
package com.amap.api.maps.model;

/** A marker on the map. Changes ask the owning map to redraw; destroy() takes it off the map. */
public final class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private float zIndex;
    private final String title;
    private final String snippet;
    private boolean visible;
    private float rotateAngle;
    private Object object;
    private boolean removed;
    private final MapOverlayHost host;

    public Marker(MarkerOptions o, MapOverlayHost host) {
        this.position = o.getPosition();
        this.icon = o.getIcon();
        this.anchorU = o.getAnchorU();
        this.anchorV = o.getAnchorV();
        this.zIndex = o.getZIndex();
        this.title = o.getTitle();
        this.snippet = o.getSnippet();
        this.visible = o.isVisible();
        this.host = host;
    }

    public void setPosition(LatLng position) { this.position = position; changed(); }
    public LatLng getPosition() { return position; }
    public void setObject(Object object) { this.object = object; }
    public Object getObject() { return object; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; changed(); }
    public BitmapDescriptor getIcon() { return icon; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; changed(); }
    public float getZIndex() { return zIndex; }
    public void setVisible(boolean visible) { this.visible = visible; changed(); }
    public boolean isVisible() { return visible; }
    public void setRotateAngle(float angle) { this.rotateAngle = angle; changed(); }
    public float getRotateAngle() { return rotateAngle; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public boolean isRemoved() { return removed; }

    /** Draws this marker above all others. */
    public void setToTop() {
        if (host != null) host.bringToTop(this);
    }

    public void destroy() {
        if (removed) return;
        removed = true;
        if (host != null) host.remove(this);
    }

    public void remove() {
        destroy();
    }

    private void changed() {
        if (host != null && !removed) host.overlayChanged();
    }
}
