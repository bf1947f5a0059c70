// Stand-in for the AMap search SDK PoiItem (outside code, not available here)
package com.amap.api.services.core;

/** One place found by a search. */
public class PoiItem {
    private final String title;
    private final String snippet;
    private final String cityName;
    private final String adName;
    private final String adCode;
    private final LatLonPoint point;

    public PoiItem(String title, String snippet, String cityName, String adName, String adCode, LatLonPoint point) {
        this.title = title;
        this.snippet = snippet;
        this.cityName = cityName;
        this.adName = adName;
        this.adCode = adCode;
        this.point = point;
    }

    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public String getCityName() { return cityName; }
    public String getAdName() { return adName; }
    public String getAdCode() { return adCode; }
    public LatLonPoint getLatLonPoint() { return point; }

    @Override
    public String toString() {
        return title;
    }
}
