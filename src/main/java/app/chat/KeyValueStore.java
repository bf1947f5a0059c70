package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's database (torvetor.db). It creates the tables of CityDao and UserRelationDao, and
 * one key/value table that the smaller stores (watch cache, last locations, conversations,
 * traces, steps) share, each under its own store name. The chat tables are created by
 * ChatDatabase itself.
 */
public class KeyValueStore extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "torvetor.db";
    public static final int DATABASE_VERSION = 1;

    public static String cityTable = "offline_city_table";
    public static String userRelationTable = "user_relation_table";
    public static String keyValueTable = "key_value_table";

    public KeyValueStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + cityTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "offline_city TEXT," + "city_down_flag INTEGER," + "city_complete_code INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + userRelationTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uid TEXT," + "eid TEXT," + "family_id TEXT," + "watch_id TEXT," + "watchname TEXT,"
                + "head_path TEXT," + "nickname TEXT," + "relation TEXT," + "cellphone TEXT," + "xiaomiid TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + keyValueTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "store TEXT," + "item_key TEXT," + "item_value TEXT," + "UNIQUE(store, item_key));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** Sets the value of key in the given store, replacing an older one. */
    public static void put(SQLiteDatabase db, String store, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("store", store);
        values.put("item_key", key);
        values.put("item_value", value);
        db.insertWithOnConflict(keyValueTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The value of key in the given store, or null. */
    public static String get(SQLiteDatabase db, String store, String key) {
        Cursor cursor = db.query(keyValueTable, new String[]{"item_value"}, "store=? AND item_key=?",
                new String[]{store, key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static void delete(SQLiteDatabase db, String store, String key) {
        db.delete(keyValueTable, "store=? AND item_key=?", new String[]{store, key});
    }

    /** Keys of the given store that start with prefix, in ascending order. */
    public static ArrayList<String> keys(SQLiteDatabase db, String store, String prefix) {
        ArrayList<String> keys = new ArrayList<String>();
        Cursor cursor = db.query(keyValueTable, new String[]{"item_key"}, "store=? AND substr(item_key, 1, ?)=?",
                new String[]{store, String.valueOf(prefix.length()), prefix}, null, null, "item_key ASC");
        try {
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return keys;
    }

    /** Empties the given store. */
    public static void clear(SQLiteDatabase db, String store) {
        db.delete(keyValueTable, "store=?", new String[]{store});
    }
}
