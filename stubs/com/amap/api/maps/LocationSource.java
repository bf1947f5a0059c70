// Stand-in for the AMap SDK LocationSource (outside code, not available here)
package com.amap.api.maps;

import android.location.Location;

/** A source of "my location" for the map; the map activates it when its location layer is switched on. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
