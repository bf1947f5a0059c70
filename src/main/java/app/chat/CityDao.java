/*
 * Keeps the offline city download records in one table, using the database handle and table name
 * from BaseDao. The city column is stored encrypted with CipherUtil, so each lookup encrypts its
 * key and compares it with the stored text; a match needs encrypt to give the same output for the
 * same input. Each method gets the database, does its work and closes it again, and errors are
 * logged or ignored rather than thrown.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;

import app.model.DownloadTask;
import app.util.CipherUtil;

public class CityDao extends BaseDao {

    private static CityDao instance;

    /**
     * Creates the shared instance on the first call; the context passed on later calls is not
     * used.
     */
    public static CityDao getInstance(Context context) {
        if (null == instance) {
            instance = new CityDao(context);
        }

        return instance;
    }

    public CityDao(Context context) {
        super(context, KeyValueStore.cityTable);
    }

    /**
     * Stores a new city row with its downloaded flag and progress. When a matching row is found
     * nothing is written, so the flag and progress of a stored city stay as they were. Any
     * exception is dropped silently.
     */
    public void updateCity(DownloadTask city) {
        SQLiteDatabase db = getDatabase();

        if (db == null) {
            LogUtil.error("open db error! updateChatMsg()");
            return;
        }

        Cursor cursor = null;

        try {
            ContentValues values = new ContentValues();

            values.clear();

            values.put("offline_city", CipherUtil.getInstance().encrypt(city.getCity().getCity()));
            values.put("city_down_flag", Integer.valueOf(city.getDownloaded()));
            values.put("city_complete_code", Integer.valueOf(city.getProgress()));
            cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE "
                            + "offline_city" + "='"
                            + CipherUtil.getInstance().encrypt(city.getFileName()) + "'", null);
            // Only insert when the city is not stored yet
            if (!cursor.moveToNext()) {
                db.insertOrThrow(getTableName(), null, values);
            }
        } catch (Exception e) {
        }

        db.close();
        closeCursor(cursor);
    }

    public void deleteCity(String city) {
        SQLiteDatabase db = getDatabase();

        if (db == null) {
            return;
        }

        try {
            db.execSQL("DELETE FROM " + KeyValueStore.cityTable
                    + " WHERE " + "offline_city" + "='"
                    + CipherUtil.getInstance().encrypt(city) + "'");
        } catch (Exception e) {
            LogUtil.error("delCity() Exp:" + e.getMessage());
        }

        db.close();
    }

    /**
     * Returns an empty list when the database cannot be opened; if reading fails partway, the rows
     * read so far are still returned.
     */
    public ArrayList<DownloadTask> getCities() {
        ArrayList<DownloadTask> cities = new ArrayList<DownloadTask>();

        SQLiteDatabase db = getDatabase();

        if (db == null)
            return cities;

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM " + getTableName(),
                    null);
            while (cursor.moveToNext()) {
                DownloadTask city = new DownloadTask();
                city.setFileName(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("offline_city"))));
                city.setDownloaded(cursor.getInt(cursor.getColumnIndex("city_down_flag")));
                city.setProgress(cursor.getInt(cursor.getColumnIndex("city_complete_code")));
                cities.add(city);
            }
        } catch (Exception e) {
        }

        db.close();
        closeCursor(cursor);
        return cities;
    }
}
