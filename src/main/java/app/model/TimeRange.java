package app.model;

/**
 * A time range of a conversation entry (CityEntry.range), start and end as TS17.
 */
public class TimeRange {
    public String start;
    public String end;
}
