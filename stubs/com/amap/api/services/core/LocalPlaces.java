// Stand-in for the AMap map servers' place data (outside code, not available here)
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The place data the search, geocode and location stand-ins answer from: the app asset
 * {@code amap/places.json} (an array of {name, address, city, district, adcode, lat, lng}) and,
 * where the platform has one, the Android {@link Geocoder}.
 */
public final class LocalPlaces {
    public static final String ASSET = "amap/places.json";

    /** One known place. */
    public static final class Place {
        public final String name, address, city, district, adcode;
        public final double lat, lng;

        Place(String name, String address, String city, String district, String adcode, double lat, double lng) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.district = district;
            this.adcode = adcode;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static List<Place> places;

    private LocalPlaces() {
    }

    public static synchronized List<Place> all(Context context) {
        if (places != null) return places;
        List<Place> list = new ArrayList<Place>();
        try {
            InputStream in = context.getAssets().open(ASSET);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            JSONArray arr = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                list.add(new Place(o.optString("name"), o.optString("address"), o.optString("city"),
                        o.optString("district"), o.optString("adcode"), o.getDouble("lat"), o.getDouble("lng")));
            }
        } catch (Exception e) {
            // no place data shipped: searches answer from the Geocoder only
        }
        places = list;
        return places;
    }

    /** Places whose name or address contains the keyword, in the city when one is given (else anywhere). */
    public static List<Place> search(Context context, String keyword, String city) {
        List<Place> out = new ArrayList<Place>();
        if (keyword == null || keyword.trim().length() == 0) return out;
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        for (Place p : all(context)) {
            boolean match = p.name.toLowerCase(Locale.ROOT).contains(k) || p.address.toLowerCase(Locale.ROOT).contains(k);
            boolean inCity = city == null || city.length() == 0 || p.city.equalsIgnoreCase(city)
                    || p.city.startsWith(city) || city.startsWith(p.city);
            if (match && inCity) out.add(p);
        }
        if (out.isEmpty()) {
            for (Address a : geocoderByName(context, city == null ? keyword : keyword + " " + city)) {
                out.add(fromAddress(a, keyword));
            }
        }
        return out;
    }

    /** Places matching the keyword in any city (for suggestions). */
    public static List<Place> searchAnywhere(Context context, String keyword) {
        return search(context, keyword, null);
    }

    /** The known place nearest to the point within maxMetres, or the Geocoder's answer; null if none. */
    public static Place nearest(Context context, double lat, double lng, double maxMetres) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : all(context)) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        if (best != null && bestD <= maxMetres) return best;
        if (Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(context).getFromLocation(lat, lng, 1);
                if (list != null && !list.isEmpty()) return fromAddress(list.get(0), null);
            } catch (Exception e) {
                // no geocoder answer
            }
        }
        return null;
    }

    private static List<Address> geocoderByName(Context context, String name) {
        if (!Geocoder.isPresent()) return new ArrayList<Address>();
        try {
            List<Address> list = new Geocoder(context).getFromLocationName(name, 10);
            return list == null ? new ArrayList<Address>() : list;
        } catch (Exception e) {
            return new ArrayList<Address>();
        }
    }

    private static Place fromAddress(Address a, String fallbackName) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            if (line.length() > 0) line.append(' ');
            line.append(a.getAddressLine(i));
        }
        String name = a.getFeatureName() != null ? a.getFeatureName() : (fallbackName == null ? line.toString() : fallbackName);
        return new Place(name, line.toString(), a.getLocality() == null ? "" : a.getLocality(),
                a.getSubLocality() == null ? "" : a.getSubLocality(), a.getPostalCode() == null ? "" : a.getPostalCode(),
                a.getLatitude(), a.getLongitude());
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
        double dLat = r2 - r1, dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(r1) * Math.cos(r2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
