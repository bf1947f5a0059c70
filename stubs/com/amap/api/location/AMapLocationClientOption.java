// Stand-in for the AMap location SDK AMapLocationClientOption (outside code, not available here)
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private boolean gpsFirst;
    private long interval = 2000;

    public AMapLocationClientOption() {
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) { this.locationMode = mode; return this; }
    public AMapLocationClientOption setOnceLocation(boolean once) { this.onceLocation = once; return this; }
    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) { this.gpsFirst = gpsFirst; return this; }
    public AMapLocationClientOption setInterval(long interval) { this.interval = Math.max(1000, interval); return this; }

    public AMapLocationMode getLocationMode() { return locationMode; }
    public boolean isOnceLocation() { return onceLocation; }
    public boolean isGpsFirst() { return gpsFirst; }
    public long getInterval() { return interval; }
}
