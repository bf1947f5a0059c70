package app.model;

/**
 * One call of a watch's call log (JSON name, number, local_num, time, duration, type).
 */
public class CallLogItem {
    private String watchId;
    private String name;
    private String number;
    private String localNumber;
    /** Formatted call time. */
    private String time;
    /** Seconds. */
    private int duration;
    private int type;

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLocalNumber(String localNumber) {
        this.localNumber = localNumber;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
