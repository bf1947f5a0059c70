package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvetor.client.utils.LogUtil;

/**
 * Base of the DAOs: opens the app database (KeyValueStore) on demand. Callers close the database
 * after each operation, so getDatabase() opens it again each time.
 */
public class BaseDao {
    private final KeyValueStore helper;
    private final String tableName;

    public BaseDao(Context context) {
        this(context, null);
    }

    public BaseDao(Context context, String tableName) {
        this.helper = new KeyValueStore(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
        this.tableName = tableName;
    }

    /** The writable database, or null when it cannot be opened. */
    protected SQLiteDatabase getDatabase() {
        try {
            return helper.getWritableDatabase();
        } catch (Exception e) {
            LogUtil.error("open db error: " + e.getMessage());
            return null;
        }
    }

    protected void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    protected String getTableName() {
        return tableName;
    }
}
