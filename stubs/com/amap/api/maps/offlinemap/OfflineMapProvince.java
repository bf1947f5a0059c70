// Stand-in for the AMap SDK OfflineMapProvince (outside code, not available here)
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

/** A province of the offline-map catalogue: its own package and its cities. */
public class OfflineMapProvince {
    private String provinceName;
    private String url;
    private ArrayList<OfflineMapCity> cityList = new ArrayList<OfflineMapCity>();
    private int state = OfflineMapStatus.CHECKUPDATES;
    private int completeCode;

    public OfflineMapProvince() {
    }

    public String getProvinceName() { return provinceName; }
    public void setProvinceName(String name) { this.provinceName = name; }
    public ArrayList<OfflineMapCity> getCityList() { return cityList; }
    public void setCityList(ArrayList<OfflineMapCity> list) { this.cityList = list; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getcompleteCode() { return completeCode; }
    public void setCompleteCode(int completeCode) { this.completeCode = completeCode; }

    public long getSize() {
        long s = 0;
        for (OfflineMapCity c : cityList) s += c.getSize();
        return s;
    }
}
