// Stand-in for the AMap SDK AMap map controller (outside code, not available here)
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MapOverlayHost;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map controller of one MapView: keeps the camera and the overlays (markers, lines, circles)
 * and draws them on a Web-Mercator plane. Camera and screenshot callbacks are delivered on the main
 * thread after the call, as the real renderer does.
 */
public final class AMap implements MapOverlayHost {
    public static final int LOCATION_TYPE_LOCATE = 1;
    public static final int LOCATION_TYPE_MAP_FOLLOW = 2;
    public static final int LOCATION_TYPE_MAP_ROTATE = 3;

    static final float MIN_ZOOM = 3f, MAX_ZOOM = 20f;
    private static final double TILE = 256.0;

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;
    private final Projection projection;

    private LatLng target = new LatLng(39.90923, 116.397428);
    private float zoom = 10f;
    private CameraUpdate pendingBounds;

    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    final List<Circle> circles = new ArrayList<Circle>();

    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapTouchListener mapTouchListener;
    private OnMapLoadedListener mapLoadedListener;
    private boolean loaded;

    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    LatLng myLocation;
    float myLocationAccuracy;

    AMap(MapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
        this.projection = new Projection(this);
    }

    public static String getVersion() {
        return "stand-in-1.0";
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, this);
        markers.add(m);
        view.invalidate();
        return m;
    }

    public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
        ArrayList<Marker> added = new ArrayList<Marker>();
        if (options == null) return added;
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        int withPosition = 0;
        for (MarkerOptions o : options) {
            added.add(addMarker(o));
            if (o.getPosition() != null) {
                b.include(o.getPosition());
                withPosition++;
            }
        }
        if (moveToCenter && withPosition > 0) {
            if (withPosition == 1) {
                moveCamera(CameraUpdateFactory.changeLatLng(b.build().getCenter()));
            } else {
                moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
            }
        }
        return added;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, this);
        polylines.add(p);
        view.invalidate();
        return p;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options, this);
        circles.add(c);
        view.invalidate();
        return c;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        view.invalidate();
    }

    public List<Marker> getMapScreenMarkers() {
        LatLngBounds visible = projection.getVisibleRegion().latLngBounds;
        List<Marker> out = new ArrayList<Marker>();
        for (Marker m : markers) {
            if (m.isVisible() && visible.contains(m.getPosition())) out.add(m);
        }
        return out;
    }

    @Override
    public void overlayChanged() {
        view.invalidate();
    }

    @Override
    public void remove(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        circles.remove(overlay);
        view.invalidate();
    }

    @Override
    public void bringToTop(Marker marker) {
        if (markers.remove(marker)) {
            markers.add(marker);
            view.invalidate();
        }
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    /** Metres on the ground per screen pixel at the camera centre. */
    public float getScalePerPixel() {
        double worldPx = TILE * density() * Math.pow(2, zoom);
        double m = 2 * Math.PI * 6378137.0 * Math.cos(Math.toRadians(target.latitude)) / worldPx;
        return (float) Math.max(m, 1e-6);
    }

    public void moveCamera(CameraUpdate update) {
        if (apply(update)) cameraChanged(null);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        if (apply(update)) {
            cameraChanged(callback);
        } else if (callback != null) {
            main.post(new Runnable() {
                public void run() {
                    callback.onCancel();
                }
            });
        }
    }

    private boolean apply(CameraUpdate u) {
        if (u == null) return false;
        switch (u.kind) {
            case CameraUpdate.ZOOM_TO:
                zoom = clampZoom(u.zoom);
                break;
            case CameraUpdate.ZOOM_BY:
                zoom = clampZoom(zoom + u.zoom);
                break;
            case CameraUpdate.CENTER:
                if (u.target == null) return false;
                target = u.target;
                break;
            case CameraUpdate.CENTER_ZOOM:
                if (u.target == null) return false;
                target = u.target;
                zoom = clampZoom(u.zoom);
                break;
            case CameraUpdate.BOUNDS:
                if (u.bounds == null) return false;
                if (viewWidth() <= 0 || viewHeight() <= 0) {
                    pendingBounds = u;
                }
                fitBounds(u.bounds, u.padding);
                break;
            default:
                return false;
        }
        view.invalidate();
        return true;
    }

    private void fitBounds(LatLngBounds b, int padding) {
        target = b.getCenter();
        int w = Math.max(1, viewWidth() - 2 * padding);
        int h = Math.max(1, viewHeight() - 2 * padding);
        double x1 = worldX(b.southwest.longitude, 0), x2 = worldX(b.northeast.longitude, 0);
        double y1 = worldY(b.northeast.latitude, 0), y2 = worldY(b.southwest.latitude, 0);
        double spanX = Math.max(x2 - x1, 1e-9), spanY = Math.max(y2 - y1, 1e-9);
        double z = Math.min(Math.log(w / spanX) / Math.log(2), Math.log(h / spanY) / Math.log(2));
        zoom = clampZoom((float) Math.floor(z * 10) / 10f);
    }

    /** Re-applies a bounds update that came before the view had a size. */
    void onSizeKnown() {
        if (pendingBounds != null) {
            CameraUpdate u = pendingBounds;
            pendingBounds = null;
            fitBounds(u.bounds, u.padding);
            cameraChanged(null);
        }
        if (!loaded) {
            loaded = true;
            if (mapLoadedListener != null) postLoaded();
        }
    }

    private void cameraChanged(final CancelableCallback callback) {
        final CameraPosition pos = getCameraPosition();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(pos);
        main.post(new Runnable() {
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(pos);
                if (callback != null) callback.onFinish();
            }
        });
    }

    private static float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    // ---- projection helpers (Web Mercator, pixels) ----

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private double worldSize(float z) {
        return TILE * density() * Math.pow(2, z);
    }

    private double worldX(double lng, float z) {
        return (lng + 180.0) / 360.0 * worldSize(z);
    }

    private double worldY(double lat, float z) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize(z);
    }

    int viewWidth() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    PointF toScreen(LatLng p) {
        double cx = worldX(target.longitude, zoom), cy = worldY(target.latitude, zoom);
        return new PointF((float) (worldX(p.longitude, zoom) - cx + viewWidth() / 2.0),
                (float) (worldY(p.latitude, zoom) - cy + viewHeight() / 2.0));
    }

    LatLng fromScreen(float sx, float sy) {
        double size = worldSize(zoom);
        double x = worldX(target.longitude, zoom) + sx - viewWidth() / 2.0;
        double y = worldY(target.latitude, zoom) + sy - viewHeight() / 2.0;
        double lng = x / size * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    void panBy(float dx, float dy) {
        target = fromScreen(viewWidth() / 2f + dx, viewHeight() / 2f + dy);
        view.invalidate();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(getCameraPosition());
    }

    void panFinished() {
        cameraChanged(null);
    }

    // ---- touch ----

    void dispatchTouch(MotionEvent ev) {
        if (mapTouchListener != null) mapTouchListener.onTouch(ev);
    }

    void dispatchTap(float x, float y) {
        Marker hit = view.markerAt(x, y);
        if (hit != null) {
            if (markerClickListener != null && markerClickListener.onMarkerClick(hit)) return;
            moveCamera(CameraUpdateFactory.changeLatLng(hit.getPosition()));
            return;
        }
        if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y));
    }

    // ---- screenshot ----

    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        if (listener == null) return;
        main.post(new Runnable() {
            public void run() {
                Bitmap bmp = Bitmap.createBitmap(viewWidth(), viewHeight(), Bitmap.Config.ARGB_8888);
                view.drawMap(new Canvas(bmp));
                listener.onMapScreenShot(bmp);
                listener.onMapScreenShot(bmp, 1);
            }
        });
    }

    // ---- my location ----

    public void setLocationSource(LocationSource source) {
        this.locationSource = source;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                public void onLocationChanged(Location location) {
                    if (location == null || !myLocationEnabled) return;
                    myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    myLocationAccuracy = location.hasAccuracy() ? location.getAccuracy() : 0f;
                    if (myLocationType == LOCATION_TYPE_LOCATE || myLocationType == LOCATION_TYPE_MAP_FOLLOW) {
                        moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
                    } else {
                        view.invalidate();
                    }
                }
            });
        } else {
            locationSource.deactivate();
            myLocation = null;
            view.invalidate();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationType(int type) {
        this.myLocationType = type;
    }

    // ---- listeners ----

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
    public void setOnMapTouchListener(OnMapTouchListener l) { mapTouchListener = l; }

    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        mapLoadedListener = l;
        if (loaded && l != null) postLoaded();
    }

    private void postLoaded() {
        main.post(new Runnable() {
            public void run() {
                if (mapLoadedListener != null) mapLoadedListener.onMapLoaded();
            }
        });
    }

    void destroy() {
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        myLocationEnabled = false;
        main.removeCallbacksAndMessages(null);
        clear();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
