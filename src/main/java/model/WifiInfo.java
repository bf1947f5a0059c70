package model;

/**
 * A Wi-Fi network saved on a watch (JSON ssid, need_auth, prof_id).
 */
public class WifiInfo {
    public String ssid;
    /** No password needed. */
    public boolean open;
    public int profId;
    /** Signal strength. */
    public int signal;
}
