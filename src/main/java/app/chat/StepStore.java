package app.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvetor.client.utils.LogUtil;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.util.ArrayList;
import java.util.Date;

import app.dialog.DailySteps;

/**
 * The daily step counts of each watch, kept as a JSON array under the watch's eid and loaded
 * into DailySteps.history.
 */
public class StepStore extends BaseDao {
    private static final String STORE = "step_history";
    /** Days kept: the three months the step calendar shows. */
    private static final long KEEP_MILLIS = 93L * 24 * 3600 * 1000;
    private static StepStore instance;

    public static StepStore getInstance(Context context) {
        if (instance == null) {
            instance = new StepStore(context);
        }
        return instance;
    }

    public StepStore(Context context) {
        super(context, KeyValueStore.keyValueTable);
    }

    /** Makes sure the database exists. */
    public void open() {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            db.close();
        }
    }

    public void saveHistory(String eid, ArrayList<DailySteps> history) {
        SQLiteDatabase db = getDatabase();
        if (db == null || eid == null || history == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (DailySteps day : history) {
            JSONObject obj = new JSONObject();
            obj.put("date", day.getDate().getTime());
            obj.put("steps", day.getSteps());
            array.add(obj);
        }
        try {
            KeyValueStore.put(db, STORE, eid, array.toJSONString());
        } catch (Exception e) {
            LogUtil.error("StepStore saveHistory() Exp:" + e.getMessage());
        }
        db.close();
    }

    /** Loads the watch's stored days into DailySteps.history and returns how many there are. */
    public int load(String eid) {
        SQLiteDatabase db = getDatabase();
        if (db == null || eid == null) {
            return 0;
        }
        String value = null;
        try {
            value = KeyValueStore.get(db, STORE, eid);
        } catch (Exception e) {
            LogUtil.error("StepStore load() Exp:" + e.getMessage());
        }
        db.close();
        DailySteps.history.clear();
        Object parsed = value == null ? null : JSONValue.parse(value);
        if (parsed instanceof JSONArray) {
            for (Object o : (JSONArray) parsed) {
                JSONObject obj = (JSONObject) o;
                DailySteps.history.add(new DailySteps(new Date(((Number) obj.get("date")).longValue()),
                        ((Number) obj.get("steps")).intValue()));
            }
        }
        return DailySteps.history.size();
    }

    public int loadRecords(String eid) {
        return load(eid);
    }

    /** Drops stored days older than the step calendar shows. */
    public void clearObsolete() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - KEEP_MILLIS;
        try {
            for (String eid : KeyValueStore.keys(db, STORE, "")) {
                Object parsed = JSONValue.parse(KeyValueStore.get(db, STORE, eid));
                if (!(parsed instanceof JSONArray)) {
                    continue;
                }
                JSONArray kept = new JSONArray();
                for (Object o : (JSONArray) parsed) {
                    if (((Number) ((JSONObject) o).get("date")).longValue() >= oldest) {
                        kept.add(o);
                    }
                }
                KeyValueStore.put(db, STORE, eid, kept.toJSONString());
            }
        } catch (Exception e) {
            LogUtil.error("StepStore clearObsolete() Exp:" + e.getMessage());
        }
        db.close();
    }
}
