package model;

/**
 * A Wi-Fi network the watch can see or has saved (JSON ssid, need_auth, prof_id).
 */
public class WifiNetwork {
    public String ssid;
    /** No password needed. */
    public boolean open;
    public int profId;
    /** Signal strength. */
    public int level;
    /** Seen by the watch in its last scan. */
    public boolean visible;
}
