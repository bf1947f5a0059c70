package app.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;

/**
 * Cache of a watch's trace of one day (yyyyMMdd) as JSON text, keyed by eid and day.
 */
public class TraceCacheStore extends BaseDao {
    private static final String STORE = "trace_cache";
    private static TraceCacheStore instance;

    public static TraceCacheStore getInstance(Context context) {
        if (instance == null) {
            instance = new TraceCacheStore(context);
        }
        return instance;
    }

    public TraceCacheStore(Context context) {
        super(context, KeyValueStore.keyValueTable);
    }

    private static String key(String eid, String day) {
        return eid + "/" + day;
    }

    /** The cached trace, or null. */
    public String query(String eid, String day) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        String value = null;
        try {
            value = KeyValueStore.get(db, STORE, key(eid, day));
        } catch (Exception e) {
            LogUtil.error("TraceCacheStore query() Exp:" + e.getMessage());
        }
        db.close();
        return value;
    }

    public void insert(String eid, String day, String trace) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            KeyValueStore.put(db, STORE, key(eid, day), trace);
        } catch (Exception e) {
            LogUtil.error("TraceCacheStore insert() Exp:" + e.getMessage());
        }
        db.close();
    }

    public void delete(String eid, String day) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            KeyValueStore.delete(db, STORE, key(eid, day));
        } catch (Exception e) {
            LogUtil.error("TraceCacheStore delete() Exp:" + e.getMessage());
        }
        db.close();
    }

    /** How many days are cached for the watch. */
    public int count(String eid) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return 0;
        }
        int count = 0;
        try {
            count = KeyValueStore.keys(db, STORE, eid + "/").size();
        } catch (Exception e) {
            LogUtil.error("TraceCacheStore count() Exp:" + e.getMessage());
        }
        db.close();
        return count;
    }

    /** Drops the watch's earliest cached day. */
    public void deleteOldest(String eid) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            ArrayList<String> keys = KeyValueStore.keys(db, STORE, eid + "/");
            if (keys.size() > 0) {
                KeyValueStore.delete(db, STORE, keys.get(0));
            }
        } catch (Exception e) {
            LogUtil.error("TraceCacheStore deleteOldest() Exp:" + e.getMessage());
        }
        db.close();
    }

    /** Drops every cached trace. */
    public void clear() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        try {
            KeyValueStore.clear(db, STORE);
        } catch (Exception e) {
            LogUtil.error("TraceCacheStore clear() Exp:" + e.getMessage());
        }
        db.close();
    }
}
