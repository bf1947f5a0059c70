/*
 * Stores links between users, families and watches in one table, one row per user and watch, with
 * most text columns encrypted through CipherUtil. addUserRelation2 writes or updates a row keyed
 * by the encrypted user id and watch id. The read methods query by user id or family id, decrypt
 * the columns into model objects and drop duplicates with the private contains helpers, which
 * compare ids in a linear scan. The read methods return an empty list when the database cannot be
 * opened, but null when it opens and yields no result.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import app.model.LabeledItem;
import app.model.FamilyGroup;
import app.model.BaseItem;
import app.model.WatchInfo;
import app.util.CipherUtil;
import net.minidev.json.JSONObject;

public class UserRelationDao extends BaseDao {

    private static UserRelationDao instance;

    /**
     * Builds the shared instance on first use; later calls ignore their context.
     */
    public static UserRelationDao getInstance(Context context) {
        if (instance == null) {
            instance = new UserRelationDao(context);
        }

        return instance;
    }

    public UserRelationDao(Context context) {
        super(context, KeyValueStore.userRelationTable);
    }

    /**
     * Deletes every row in the table; any error is ignored.
     */
    public void clearUserRelations() {
        SQLiteDatabase db = getDatabase();

        if (null == db) {
            return;
        }

        try {
            db.delete(getTableName(), null, null);
        } catch (Exception e) {
        }

        db.close();
    }

    /**
     * Linear scan that reports whether the list already holds a group with the same family id; an
     * empty list gives false.
     */
    private boolean containsUser(FamilyGroup relation, List<FamilyGroup> users) {
        if (users.size() > 0) {
            for (FamilyGroup relationTemp : users) {
                if (relationTemp.getFamilyId().equals(relation.getFamilyId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the database cannot be opened or a step throws before a result is set, 0
     * after updating an existing row, and the new row id after an insert. Ids and watch name are
     * always written; optional fields go in only when present, so an update leaves their old
     * column values in place when they are missing.
     */
    public long addUserRelation2(BaseItem user, String familyId, String watchId,
                                 String watchName, String relation) {
        SQLiteDatabase db = getDatabase();
        long ret = -1;
        if (db == null)
            return -1;

        Cursor cursor = null;

        try {
            ContentValues values = new ContentValues();
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ").append(getTableName()).append(" WHERE ")
                    .append("uid").append("='")
                    .append(CipherUtil.getInstance().encrypt(user.getId())).append("'")
                    .append(" AND ").append("watch_id").append("='")
                    .append(CipherUtil.getInstance().encrypt(watchId)).append("'");
            cursor = db.rawQuery(builder.toString(), null);
            values.clear();

            values.put("uid", CipherUtil.getInstance().encrypt(user.getId()));
            values.put("eid", CipherUtil.getInstance().encrypt(user.getKey()));
            values.put("family_id", CipherUtil.getInstance().encrypt(familyId));
            values.put("watch_id", CipherUtil.getInstance().encrypt(watchId));
            values.put("watchname", CipherUtil.getInstance().encrypt(watchName));

            // head_path, nickname and relation are skipped when null or empty, while cellphone is
            // written whenever it is non-null, even as an empty string.
            if (user.getStoreId() != null && user.getStoreId().length() > 0)
                values.put("head_path", CipherUtil.getInstance().encrypt(user.getStoreId()));
            if (user.getCode() != null && user.getCode().length() > 0)
                values.put("nickname", CipherUtil.getInstance().encrypt(user.getCode()));
            if (relation != null && relation.length() > 0)
                values.put("relation", CipherUtil.getInstance().encrypt(relation));
            if (user.getAlias() != null)
                values.put("cellphone", CipherUtil.getInstance().encrypt(user.getAlias()));
            // xiaomiid is stored as plain text, so readFamilyUsers2 reads it back without
            // decrypting.
            if (user.getName() != null && user.getName().length() > 0)
                values.put("xiaomiid", user.getName());

            // Update the existing row for this user and watch, otherwise insert a new one
            if (cursor.moveToNext()) {
                // The builder is cleared and reused to form the same user and watch condition as
                // the WHERE clause for the update.
                builder.delete(0, builder.length());

                builder.append("uid").append("='")
                        .append(CipherUtil.getInstance().encrypt(user.getId())).append("'")
                        .append(" AND ").append("watch_id").append("='")
                        .append(CipherUtil.getInstance().encrypt(watchId)).append("'");

                db.update(getTableName(), values, builder.toString(), null);
                ret = 0;
            } else {
                // insertOrThrow throws on failure instead of returning -1, so the catch below
                // leaves ret at -1.
                ret = db.insertOrThrow(getTableName(), null, values);
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  addUserRelation() Exp:" + e.getMessage());
        }

        db.close();
        closeCursor(cursor);
        return ret;
    }

    /**
     * Matches users by eid, so two rows for one user in the same family yield one entry.
     */
    private boolean containsFamilyUser(LabeledItem relation,
                                       ArrayList<LabeledItem> users) {
        if (users.size() > 0) {
            for (LabeledItem relationTemp : users) {
                if (relationTemp.getEid().equals(relation.getEid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches watches by watch id only.
     */
    private boolean containsWatch(WatchInfo watch, List<WatchInfo> watchs) {
        if (watchs.size() > 0) {
            for (WatchInfo watchInfo : watchs) {
                if (watchInfo.getWatchId().equals(watch.getWatchId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Lists the distinct watches bound to a user id; when a watch appears in several rows, the
     * first row read sets its family id and name.
     */
    public ArrayList<WatchInfo> readBindWatchs(String id) {
        List<WatchInfo> watchs = new ArrayList<WatchInfo>();

        SQLiteDatabase db = getDatabase();
        // The list is created as an ArrayList, so the casts in the early return and at the end
        // always succeed.
        if (db == null)
            return (ArrayList<WatchInfo>) watchs;

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM " + getTableName()
                    + " WHERE " + "uid" + "='"
                    + CipherUtil.getInstance().encrypt(id) + "'", null);
            while (cursor.moveToNext()) {
                WatchInfo watchInfo = new WatchInfo();
                watchInfo.setWatchId(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("watch_id"))));
                watchInfo.setFamilyId(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("family_id"))));
                watchInfo.setWatchName(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("watchname"))));
                if (!containsWatch(watchInfo, watchs)) {
                    watchs.add(watchInfo);
                }
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  readBindWathcs() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        // An empty result becomes null here, unlike the empty list returned when the database is
        // unavailable, so callers must handle both.
        if (watchs.size() == 0)
            return null;
        return (ArrayList<WatchInfo>) watchs;
    }

    /**
     * Collects the distinct family ids of a user's rows; for example, rows with families A, B, A
     * yield [A, B], and no rows yield null.
     */
    public ArrayList<FamilyGroup> readFamilyIds(String uid) {
        ArrayList<FamilyGroup> familyIds = new ArrayList<FamilyGroup>();
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return familyIds;

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM " + getTableName()
                    + " WHERE " + "uid" + "='"
                    + CipherUtil.getInstance().encrypt(uid) + "'", null);
            while (cursor.moveToNext()) {
                FamilyGroup group = new FamilyGroup();
                group.setFamilyId(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("family_id"))));
                if (!containsUser(group, familyIds)) {
                    familyIds.add(group);
                }
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  readBindWathcs() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        if (familyIds.size() == 0)
            return null;
        return familyIds;
    }

    /**
     * Builds one LabeledItem per distinct eid in the given family, with its label set to the
     * family id and its fields decrypted from the first matching row.
     */
    public ArrayList<LabeledItem> readFamilyUsers2(String id) {
        ArrayList<LabeledItem> users = new ArrayList<LabeledItem>();
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return users;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + getTableName()
                    + " WHERE " + "family_id" + "='" + CipherUtil.getInstance().encrypt(id) + "'", null);
            while (cursor.moveToNext()) {
                LabeledItem front = new LabeledItem();
                front.setLabel(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("family_id"))));
                front.setEid(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("eid"))));
                front.setNickname(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("nickname"))));
                front.getRelation().setRelation(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("relation"))));
                front.setUid(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("uid"))));
                front.setHeadPath(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("head_path"))));
                // cellphone and xiaomiid are read in their own try, so a failure there is logged
                // and the item is still added without them; if cellphone fails, xiaomiid is not
                // set either.
                try {
                    front.setCellphone(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("cellphone"))));
                    front.setXiaomiId(cursor.getString(cursor.getColumnIndex("xiaomiid")));
                } catch (Exception e) {
                    LogUtil.error("UserRelationDAO  readFamilyUsers() 1 Exp:" + e.getMessage());
                }
                if (!containsFamilyUser(front, users))
                    users.add(front);
            }
        } catch (Exception e) {
            // Reached when an error escapes the inner try; the loop stops and the users gathered
            // so far are still returned.
            LogUtil.error("UserRelationDAO  readFamilyUsers() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        if (users.size() == 0)
            return null;
        return users;
    }

    /**
     * Uses a bound argument for the encrypted family id; returns false only when the database
     * cannot be opened, and true even if the delete threw.
     */
    public boolean deleteFamily(String familyId) {
        SQLiteDatabase db = getDatabase();
        if (db == null)
            return false;
        try {
            db.delete(getTableName(), "family_id=?", new String[]{CipherUtil.getInstance().encrypt(familyId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return true;
    }

    /**
     * Lists distinct watches in a family; the name is decrypted only for a watch's first row, so
     * later duplicate rows skip that work.
     */
    public ArrayList<WatchInfo> readFamilyWatchs2(String id) {
        ArrayList<WatchInfo> watchs = new ArrayList<WatchInfo>();

        SQLiteDatabase db = getDatabase();
        if (db == null)
            return watchs;

        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM " + getTableName()
                    + " WHERE " + "family_id" + "='" + CipherUtil.getInstance().encrypt(id) + "'", null);
            while (cursor.moveToNext()) {
                WatchInfo watchInfo = new WatchInfo();

                watchInfo.setWatchId(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("watch_id"))));
                watchInfo.setFamilyId(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("family_id"))));
                if (!containsWatch(watchInfo, watchs)) {
                    watchInfo.setWatchName(CipherUtil.getInstance().decrypt(cursor.getString(cursor.getColumnIndex("watchname"))));
                    watchs.add(watchInfo);
                }
            }
        } catch (Exception e) {
            LogUtil.error("UserRelationDAO  readFamilyWatchs() Exp:" + e.getMessage());
        }
        db.close();
        closeCursor(cursor);
        if (watchs.size() == 0) {
            return null;
        }
        return watchs;
    }

    /** As addUserRelation2, with the relation store given as JSON. */
    public long addUserRelation2(BaseItem user, String familyId, String watchId,
                                 String watchName, JSONObject relation) {
        // A null JSON object passes a null relation, so the relation column is left unwritten.
        return addUserRelation2(user, familyId, watchId, watchName,
                relation == null ? null : relation.toJSONString());
    }

    /**
     * Same effect and result as deleteFamily.
     */
    public boolean deleteGroup(String familyId) {
        return deleteFamily(familyId);
    }
}
