package app.model;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The "Custom" key/value store of a user, a family member or a watch (for example the relation
 * name a user gives each watch, keyed by the watch's eid), and the id of its head image.
 */
public class Relation {
    private String id;
    private JSONObject values = new JSONObject();
    /** Eids of the watches the store was last updated with. */
    private List<String> watchIds = new ArrayList<String>();

    /** The head image key stored with this item. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String lookup(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public void put(String value, String key) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public JSONObject toJsonObject() {
        return new JSONObject(values);
    }

    /** The store as JSON text, as sent under "Custom" and kept in the DB column relation. */
    public String getCustom() {
        return values.toJSONString();
    }

    /** Replaces the store with the values of the given JSON text; null or bad text empties it. */
    public void setCustom(String custom) {
        values = new JSONObject();
        if (custom == null) {
            return;
        }
        Object parsed = JSONValue.parse(custom);
        if (parsed instanceof JSONObject) {
            values.putAll((JSONObject) parsed);
        }
    }

    public void setRelation(String relation) {
        setCustom(relation);
    }

    public String getContent() {
        return getCustom();
    }

    public String getValue() {
        return getCustom();
    }

    public String toJsonString() {
        return getCustom();
    }

    /**
     * Follows the watch list: the entries of watches that are no longer in it are dropped.
     */
    public void updateWatches(List<WatchInfo> watches) {
        List<String> current = new ArrayList<String>();
        if (watches != null) {
            for (WatchInfo watch : watches) {
                current.add(watch.getEid());
            }
        }
        for (String eid : watchIds) {
            if (!current.contains(eid)) {
                values.remove(eid);
            }
        }
        watchIds = current;
    }
}
