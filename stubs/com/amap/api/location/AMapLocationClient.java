// Stand-in for the AMap location SDK AMapLocationClient (outside code, not available here)
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LocalPlaces;

/**
 * The phone's position. The device stand-in reports the position given by the setting
 * {@code amap.location} ("lat,lng", a system property; optional {@code amap.location.city},
 * {@code amap.location.address}), else the platform's last known fix; with neither it reports
 * error 12. City and address come from the local place data when the setting gives none.
 * Reports arrive on the main thread: once, or every interval until stopped.
 */
public class AMapLocationClient {
    public static final String PROP_LOCATION = "amap.location";
    public static final String PROP_CITY = "amap.location.city";
    public static final String PROP_ADDRESS = "amap.location.address";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!started) return;
            final AMapLocation loc = locate();
            if (listener != null) listener.onLocationChanged(loc);
            if (option.isOnceLocation()) {
                started = false;
            } else if (started) {
                main.postDelayed(this, option.getInterval());
            }
        }
    };

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) throw new IllegalArgumentException("context is null");
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void startLocation() {
        if (started) return;
        started = true;
        main.post(tick);
    }

    public void stopLocation() {
        started = false;
        main.removeCallbacks(tick);
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        long now = System.currentTimeMillis();
        double lat, lng;
        float acc = 0f;
        boolean hasAcc = false;
        String setting = System.getProperty(PROP_LOCATION);
        if (setting != null && setting.contains(",")) {
            try {
                String[] parts = setting.split(",");
                lat = Double.parseDouble(parts[0].trim());
                lng = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException e) {
                return failure("invalid setting " + PROP_LOCATION + ": " + setting, now);
            }
        } else {
            Location last = lastKnown();
            if (last == null) return failure("no location fix available", now);
            lat = last.getLatitude();
            lng = last.getLongitude();
            hasAcc = last.hasAccuracy();
            acc = last.getAccuracy();
        }
        String city = System.getProperty(PROP_CITY);
        String address = System.getProperty(PROP_ADDRESS);
        String district = "";
        if (city == null || address == null) {
            LocalPlaces.Place p = LocalPlaces.nearest(context, lat, lng, 30000);
            if (p != null) {
                if (city == null) city = p.city;
                if (address == null) address = p.address;
                district = p.district;
            }
        }
        return new AMapLocation(lat, lng, acc, hasAcc, city == null ? "" : city, address == null ? "" : address,
                district, AMapLocation.LOCATION_SUCCESS, "success", now);
    }

    private Location lastKnown() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        } catch (SecurityException e) {
            return null;
        }
    }

    private static AMapLocation failure(String info, long now) {
        return new AMapLocation(0, 0, 0f, false, "", "", "", AMapLocation.ERROR_CODE_FAILURE_LOCATION, info, now);
    }
}
