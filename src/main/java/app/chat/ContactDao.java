package app.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvetor.client.utils.LogUtil;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.model.WatchInfo;

/**
 * Local copy of each watch's editable data, keyed by eid: saved once the server has taken a
 * change, and read back into the watch (restore) when a change fails.
 */
public class ContactDao extends BaseDao {
    private static final String STORE = "watch_contact";
    private static ContactDao instance;

    public static ContactDao getInstance(Context context) {
        if (instance == null) {
            instance = new ContactDao(context);
        }
        return instance;
    }

    public ContactDao(Context context) {
        super(context, KeyValueStore.keyValueTable);
    }

    /** Stores the watch's current data. */
    public void save(WatchInfo watch) {
        SQLiteDatabase db = getDatabase();
        if (db == null || watch == null || watch.getEid() == null) {
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("family_id", watch.getFamilyId());
        obj.put("nickname", watch.getNickname());
        obj.put("sim_no", watch.getSimNo());
        obj.put("head_id", watch.getHeadId());
        obj.put("birthday", watch.getBirthday());
        obj.put("height", watch.getHeight());
        obj.put("weight", watch.getWeight());
        obj.put("sex", watch.getSex());
        try {
            KeyValueStore.put(db, STORE, watch.getEid(), obj.toJSONString());
        } catch (Exception e) {
            LogUtil.error("ContactDao save() Exp:" + e.getMessage());
        }
        db.close();
    }

    public void saveWatch(WatchInfo watch) { save(watch); }

    public void update(WatchInfo watch) { save(watch); }

    public void updateWatch(WatchInfo watch) { save(watch); }

    public void updateContact(WatchInfo watch) { save(watch); }

    /** Puts the stored data back into the watch; a watch never saved is left as it is. */
    public void restore(WatchInfo watch) {
        SQLiteDatabase db = getDatabase();
        if (db == null || watch == null || watch.getEid() == null) {
            return;
        }
        try {
            String value = KeyValueStore.get(db, STORE, watch.getEid());
            Object parsed = value == null ? null : JSONValue.parse(value);
            if (parsed instanceof JSONObject) {
                JSONObject obj = (JSONObject) parsed;
                watch.setFamilyId((String) obj.get("family_id"));
                watch.setNickname((String) obj.get("nickname"));
                watch.setSimNo((String) obj.get("sim_no"));
                watch.setHeadId((String) obj.get("head_id"));
                watch.setBirthday((String) obj.get("birthday"));
                watch.setHeight(((Number) obj.get("height")).doubleValue());
                watch.setWeight(((Number) obj.get("weight")).doubleValue());
                watch.setSex(((Number) obj.get("sex")).intValue());
            }
        } catch (Exception e) {
            LogUtil.error("ContactDao restore() Exp:" + e.getMessage());
        }
        db.close();
    }

    public void restoreWatch(WatchInfo watch) { restore(watch); }
}
