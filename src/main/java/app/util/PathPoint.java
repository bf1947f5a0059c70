package app.util;

import com.amap.api.maps.model.LatLng;

import app.model.GeoFence;

/**
 * One point of a watch's location trace, as read from the server's trace records and changed
 * in place by the trace filters. Lists compare points by identity (no equals override).
 */
public class PathPoint {
    /** Position of the point. */
    public LatLng position;
    /** Record time, "yyyyMMddHHmmssSSS". */
    public String timestamp;
    /** Address text of the point. */
    public String addressDesc;
    /** Accuracy radius in metres. */
    public int radius;
    /** Source letter of the fix (G gps, W wifi, C cell, H, O, N, G0). */
    public String type;
    /** Fence event: 1 entered, 2 left, 0 none. */
    public int efenceType;
    /** Name of the fence of the event. */
    public String efenceName;
    /** SOS flag, 0 none. */
    public int sosType;
    /** Location type reported by the watch. */
    public int locType;
    /** Heading in degrees. */
    public Double angle = 0.0;
    /** GPS ground speed. */
    public Double speed = 0.0;
    /** GPS course. */
    public Double direction = 0.0;
    /** In-zone mark; " " when the point is in no zone. */
    public String inZone = " ";
    /** The fence record of a fence event, or null. */
    public GeoFence securityZone;
    /** Drop marker; -1000 when the point is no drop point. */
    public int drop = -1000;
    /** Whether the point is shown (an original point) rather than hidden. */
    public boolean visible = true;
    /** Correction flag. */
    public int smoothFlag;
    /** Report interval of the watch. */
    public int interval;
    /** Debug labels of the test screens, copied to TracePointInf. */
    public String tag, kind, sequence, extraL, extraK, extraM;

    public PathPoint() {
    }
}
