package app.model;

/**
 * One advertisement of the ad list. NormalActivity and WelcomeActivity read the same properties
 * under two sets of names, so both sets are final fields filled from the same values.
 */
public class AdItem {
    /** Ad id; its image is {@code <id>.jpg} in the ad directory. Same value as fileName. */
    public final String id;
    public final String fileName;
    /** 0 = splash ad. */
    public final int type;
    /** 1 = active. Same value as enabled. */
    public final int status;
    public final int enabled;
    /** End of the showing period, TS17. Same value as lastShowTime. */
    public final String endTime;
    public final String lastShowTime;
    /** How often the same ad is shown in a row. Same value as showCount. */
    public final int maxShowCount;
    public final int showCount;
    /** Display time handed to the splash screen. Same value as adInterval. */
    public final int interval;
    public final int adInterval;
    public final String targetUrl;

    public AdItem() {
        this(null, 0, 0, null, 0, 0, null);
    }

    public AdItem(String id, int type, int status, String endTime, int maxShowCount, int interval,
                  String targetUrl) {
        this.id = id;
        this.fileName = id;
        this.type = type;
        this.status = status;
        this.enabled = status;
        this.endTime = endTime;
        this.lastShowTime = endTime;
        this.maxShowCount = maxShowCount;
        this.showCount = maxShowCount;
        this.interval = interval;
        this.adInterval = interval;
        this.targetUrl = targetUrl;
    }
}
