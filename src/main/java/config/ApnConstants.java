package config;

import android.graphics.Bitmap;

/** App-wide constants and shared holders. */
public class ApnConstants {
    /** The last trace screenshot, handed from the trace screen to the share screen. */
    public static Bitmap traceBitmap;

    /** Pref key suffix of a watch's silence rules (after its id). */
    public static final String SUFFIX = "_silence_rules";

    /** Pref key suffix of a watch's sleep periods (after its id). */
    public static final String SLEEP_KEY_SUFFIX = "_sleep_times";

    /** The sleep periods a watch reports are kept where the sleep screen reads them. */
    public static final String SILENT_TIME_SUFFIX = SLEEP_KEY_SUFFIX;

    // ---- APN settings SMS to a watch (APNConfigActivity):
    // HASH_PREFIX + digest(imei + HASH_SALT) + "," + APN_PREFIX + apn + "," + PORT_PREFIX + port + ","
    // + TIME_PREFIX + HHmmss + "," + END_MARK + "," ----
    public static final String HASH_PREFIX = "pwd:";
    /** Appended to the watch's IMEI before hashing, so the SMS proves the sender knows the IMEI. */
    public static final String HASH_SALT = "torvetor-apn";
    public static final String APN_PREFIX = "apn:";
    public static final String PORT_PREFIX = "port:";
    public static final String TIME_PREFIX = "time:";
    public static final String END_MARK = "end";
    /** The APN the "default" button sends (with port 80). */
    public static final String DEFAULT_APN = "cmnet";

    /** Help page id of the privacy policy (HelpWebActivity's "page" extra, as TorvetorApp.getHelpPage gives). */
    public static final String PAGE = "3";

    /** Boolean pref: an offline map has an update waiting (shown as an update mark on the settings screens). */
    public static final String KEY_MAP_HAVE_UPDATE = "map_have_update";
}
