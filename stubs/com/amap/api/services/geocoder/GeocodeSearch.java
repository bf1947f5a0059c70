// Stand-in for the AMap search SDK GeocodeSearch (outside code, not available here)
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.LocalPlaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Address lookups answered from the local place data (see LocalPlaces) on a worker thread;
 * results come back on the main thread, always, with rCode 1000 (an empty result when nothing is known).
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) throws AMapException {
        if (context == null) throw new AMapException("context is null");
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(new Runnable() {
            public void run() {
                LatLonPoint p = query.getPoint();
                LocalPlaces.Place place = LocalPlaces.nearest(context, p.getLatitude(), p.getLongitude(),
                        Math.max(query.getRadius(), 200f));
                final RegeocodeAddress address = place == null
                        ? new RegeocodeAddress("", "", "")
                        : new RegeocodeAddress(place.address.length() > 0 ? place.address : place.name, place.city, place.district);
                main.post(new Runnable() {
                    public void run() {
                        if (listener != null) listener.onRegeocodeSearched(new RegeocodeResult(query, address), 1000);
                    }
                });
            }
        }).start();
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        new Thread(new Runnable() {
            public void run() {
                final List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
                for (LocalPlaces.Place pl : LocalPlaces.search(context, query.getLocationName(), query.getCity())) {
                    list.add(new GeocodeAddress(pl.address, new LatLonPoint(pl.lat, pl.lng)));
                }
                main.post(new Runnable() {
                    public void run() {
                        if (listener != null) listener.onGeocodeSearched(new GeocodeResult(query, list), 1000);
                    }
                });
            }
        }).start();
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
