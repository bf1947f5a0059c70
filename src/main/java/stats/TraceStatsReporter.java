package stats;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.util.PathPoint;

/**
 * Debug statistics of trace filtering (switched on in the developer options): counts a day's
 * points by source letter and logs one line per watch and day.
 */
public class TraceStatsReporter {
    private static final String TAG = "TraceStats";
    private static int reports;

    public static void init() {
        reports = 0;
    }

    public static void start() {
        init();
    }

    public static void report(String dayKey, String eid, ArrayList<PathPoint> points, String nickname) {
        reports++;
        int total = points == null ? 0 : points.size();
        StringBuilder bySource = new StringBuilder();
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < total; i++) {
            String type = points.get(i).type;
            if (seen.contains(type)) continue;
            seen.add(type);
            int n = 0;
            for (PathPoint p : points) {
                if (type == null ? p.type == null : type.equals(p.type)) n++;
            }
            bySource.append(' ').append(type).append('=').append(n);
        }
        Log.i(TAG, "#" + reports + " " + dayKey + " " + eid + " (" + nickname + ") total=" + total + bySource);
    }
}
