package app.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvetor.client.utils.LogUtil;

import app.model.LocationInfo;

/**
 * The last known location of each watch, keyed by eid, in LocationInfo's string form.
 */
public class LocationDao extends BaseDao {
    private static final String STORE = "last_location";
    private static LocationDao instance;

    public static LocationDao getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDao(context);
        }
        return instance;
    }

    public LocationDao(Context context) {
        super(context, KeyValueStore.keyValueTable);
    }

    public void saveLocation(String eid, LocationInfo location) {
        SQLiteDatabase db = getDatabase();
        if (db == null || eid == null || location == null) {
            return;
        }
        try {
            KeyValueStore.put(db, STORE, eid, location.toString());
        } catch (Exception e) {
            LogUtil.error("LocationDao saveLocation() Exp:" + e.getMessage());
        }
        db.close();
    }

    /** The stored location of the watch, or null. */
    public LocationInfo findLocation(String eid) {
        SQLiteDatabase db = getDatabase();
        if (db == null || eid == null) {
            return null;
        }
        LocationInfo location = null;
        try {
            String value = KeyValueStore.get(db, STORE, eid);
            if (value != null) {
                location = new LocationInfo();
                location.parse(value);
            }
        } catch (Exception e) {
            LogUtil.error("LocationDao findLocation() Exp:" + e.getMessage());
            location = null;
        }
        db.close();
        return location;
    }

    public LocationInfo readLocation(String eid) {
        return findLocation(eid);
    }
}
