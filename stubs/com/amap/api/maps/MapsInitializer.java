// Stand-in for the AMap SDK MapsInitializer (outside code, not available here)
package com.amap.api.maps;

/** Global map settings: the folder where map data (caches, offline maps) is kept. */
public final class MapsInitializer {
    public static String sdcardDir;

    private MapsInitializer() {
    }
}
