// Stand-in for the AMap SDK OfflineMapCity (outside code, not available here)
package com.amap.api.maps.offlinemap;

/** One city of the offline-map catalogue with its download state. */
public class OfflineMapCity {
    private String city;
    private String url;
    private long size;
    private int state = OfflineMapStatus.CHECKUPDATES;
    private int completeCode;

    public OfflineMapCity() {
    }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getcompleteCode() { return completeCode; }
    public void setCompleteCode(int completeCode) { this.completeCode = completeCode; }

    @Override
    public String toString() {
        return city;
    }
}
