package app.model;

/**
 * A recorded prompt file (JSON {path}).
 */
public class RecordEntry {
    public String path;
}
