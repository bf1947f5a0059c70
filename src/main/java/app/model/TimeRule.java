package app.model;

/**
 * A timed rule of a watch (silence time, alarm clock): start and end time, week days, on/off
 * and its id. The fields carry the same keys in JSON and in a Bundle: starthour, startmin,
 * endhour, endmin, days, onoff, timeid, advanceop, silence_call_in_onoff.
 */
public class TimeRule {
    /** Two digits, zero-padded. */
    public String startHour;
    public String startMin;
    public String endHour;
    public String endMin;
    public String days;
    public String onOff;
    public String timeId;
    public int advanceOp = 0;
    /** Whether calls ring during the silence time (silence_call_in_onoff). */
    public int callInOnOff = 0;
    /** "0" = the stored rule is kept. */
    public String state = "0";
}
