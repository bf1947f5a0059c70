// Stand-in for the AMap location SDK AMapLocation (outside code, not available here)
package com.amap.api.location;

/** One location report: a fix (error code 0) or a failure with its code and text. */
public class AMapLocation {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;

    private final double latitude, longitude;
    private final float accuracy;
    private final boolean hasAccuracy;
    private final String city, address, district;
    private final int errorCode;
    private final String errorInfo;
    private final long time;

    AMapLocation(double latitude, double longitude, float accuracy, boolean hasAccuracy,
                 String city, String address, String district, int errorCode, String errorInfo, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.hasAccuracy = hasAccuracy;
        this.city = city;
        this.address = address;
        this.district = district;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.time = time;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getCity() { return city; }
    public String getAddress() { return address; }
    public String getDistrict() { return district; }
    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public boolean hasAccuracy() { return hasAccuracy; }
    public float getAccuracy() { return accuracy; }
    public long getTime() { return time; }

    @Override
    public String toString() {
        return errorCode == 0 ? "lat=" + latitude + " lng=" + longitude + " city=" + city : "error " + errorCode + ": " + errorInfo;
    }
}
