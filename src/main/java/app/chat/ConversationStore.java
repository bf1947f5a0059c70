package app.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvetor.client.utils.LogUtil;

import net.minidev.json.JSONObject;

import app.model.CityEntry;
import app.model.SenderInfo;

/**
 * Keeps the group-message entries (membership events) of each family group, keyed by group id
 * and entry timestamp.
 */
public class ConversationStore extends BaseDao {
    private static final String STORE = "group_message";
    private static ConversationStore instance;

    public static ConversationStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConversationStore(context);
        }
        return instance;
    }

    public ConversationStore(Context context) {
        super(context, KeyValueStore.keyValueTable);
    }

    public void addEntry(String groupId, CityEntry entry) {
        SQLiteDatabase db = getDatabase();
        if (db == null || groupId == null || entry == null) {
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("type", entry.getCount());
        obj.put("timestamp", entry.getName());
        SenderInfo sender = entry.getSettings();
        if (sender != null) {
            obj.put("EID", sender.getEid());
            obj.put("GID", sender.getGid());
            obj.put("NickName", sender.getNickName());
            obj.put("Type", sender.getType());
        }
        try {
            KeyValueStore.put(db, STORE, groupId + "/" + entry.getName(), obj.toJSONString());
        } catch (Exception e) {
            LogUtil.error("ConversationStore addEntry() Exp:" + e.getMessage());
        }
        db.close();
    }
}
