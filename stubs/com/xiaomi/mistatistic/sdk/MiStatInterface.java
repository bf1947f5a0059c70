// Stand-in for the Xiaomi statistics SDK's MiStatInterface (outside code, not available here)
package com.xiaomi.mistatistic.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Usage statistics: counts events and sums measured values per category/key, in memory and in the log. */
public final class MiStatInterface {
    private static final String TAG = "MiStat";
    private static final Map<String, long[]> EVENTS = new HashMap<>();

    private MiStatInterface() {
    }

    /** Counts one occurrence of key in category. */
    public static void recordCountEvent(String category, String key) {
        long[] e = record(category, key, 0);
        Log.d(TAG, "count " + category + "/" + key + " = " + e[0]);
    }

    /** Records a measured value of key in category (count and sum). */
    public static void recordCalculateEvent(String category, String key, long value) {
        long[] e = record(category, key, value);
        Log.d(TAG, "calculate " + category + "/" + key + " += " + value + " (n=" + e[0] + ", sum=" + e[1] + ")");
    }

    private static long[] record(String category, String key, long value) {
        synchronized (EVENTS) {
            String k = category + "/" + key;
            long[] e = EVENTS.get(k);
            if (e == null) {
                e = new long[2];
                EVENTS.put(k, e);
            }
            e[0]++;
            e[1] += value;
            return new long[]{e[0], e[1]};
        }
    }
}
