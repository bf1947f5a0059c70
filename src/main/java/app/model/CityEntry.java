/*
 * Data holder for one entry with a count, time range, location, name and sender, comparable so
 * that sorting a list of entries puts them in descending name order.
 */
package app.model;

public class CityEntry implements Comparable<CityEntry> {
    private int count;
    private TimeRange range;
    private LocationEntry location;
    private String name;
    private SenderInfo settings;

    // Orders entries by name, descending.
    @Override
    public int compareTo(CityEntry cityEntry) {
        // String order, not numeric: flipping the sign of the natural result turns ascending into
        // descending, e.g. 'b' against 'a' gives -1, so 'b' comes first, and equal names give 0.
        // Both names must be non-null or compareTo throws NullPointerException.
        int compareRet = name.compareTo(cityEntry.getName());
        if (compareRet > 0) {
            compareRet = -1;
        } else if (compareRet < 0) {
            compareRet = 1;
        }
        return compareRet;
    }

    public SenderInfo getSettings() {
        return settings;
    }

    public TimeRange getRange() {
        return range;
    }

    public LocationEntry getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setSettings(SenderInfo settings) {
        this.settings = settings;
    }

    public void setRange(TimeRange range) {
        this.range = range;
    }

    public void setLocation(LocationEntry location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    // A group-message entry: count holds its type, name its timestamp (so entries sort newest
    // first) and settings its sender.
    public void setType(int type) { setCount(type); }

    public void setTimestamp(String timestamp) { setName(timestamp); }

    public void setSender(SenderInfo sender) { setSettings(sender); }
}
