// Stand-in for the AMap location SDK AMapLocationListener (outside code, not available here)
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
