package model;

/**
 * An alarm clock of a watch as edited on the alarm screen; carried in a Bundle under the keys
 * hour, min, days, onoff, selectid, bell, timeid.
 */
public class AlarmInfo {
    public String hour;
    public String minute;
    public String days;
    public String onOff;
    public String selectId;
    public String bell;
    public String timeId;
}
