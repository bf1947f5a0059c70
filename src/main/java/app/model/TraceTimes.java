package app.model;

/**
 * The last update times of one watch: slot 0 battery, 1 state, 2 trace.
 */
public class TraceTimes {
    public long[] times = new long[3];

    public void setTime(int type, long time) {
        times[type] = time;
    }
}
