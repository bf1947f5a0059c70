/*
 * Stores and reads a chat history per device id, one SQLite table per id named tablePrefix
 * followed by that id. Each write turns a ChatMessage into a row, encrypting its text fields with
 * CipherUtil and storing chat_date, the numeric states and 1/0 flags unencrypted. Each read
 * decrypts those fields back into new ChatMessage objects and sorts them into caller-supplied
 * lists by send state. chat_date acts as the row key: inserts refuse a duplicate date and updates
 * find their row by date. A table is created only when readAllChatMsg2 hits an exception, so for a
 * new id it has to run before inserts or deletes can find the table. Every method closes the
 * database handle before it returns.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;
import app.util.CipherUtil;

import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;

public class ChatDatabase extends BaseDao {
    /**
     * Lazily created shared instance; it keeps the Context passed to the first getInstance call,
     * and later contexts are ignored.
     */
    private static ChatDatabase instance;
    /**
     * Prefix of every table name; the device id is appended without a separator, so changing this
     * value points all methods at different tables.
     */
    public static String tablePrefix = "chat_his";
    public ChatDatabase(Context context) {
        super(context);
    }

    /**
     * Creates the instance on the first call only and returns that same object afterwards.
     */
    public static ChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChatDatabase(context);
        }

        return instance;
    }

    /**
     * Inserts one message and returns the new row id, or -1 if the database cannot be opened, a
     * row with the same chat_date exists, or the query or insert throws (including when the table
     * for this id does not exist yet).
     */
    public long addChatMsg2(String imei, ChatMessage chatMessage)
    {
        long lResult = -1;
        Cursor cursor = null;
        SQLiteDatabase db = getDatabase();
        if (null == db)
        {
            return (-1);
        }
        try
        {
            String sqlStr = tablePrefix + imei;
            // Duplicate check on chat_date alone: a second message carrying an identical date
            // string is dropped even if its content differs.
            cursor = db.rawQuery("SELECT * FROM " + sqlStr
                    + " WHERE " + "chat_date" + "=?", new String[]{String.valueOf(chatMessage.getDate())}); //查看是否有重复的
            if (null != cursor && cursor.getCount() > 0)
            {
                int nSize = cursor.getCount();
                cursor.close();
                // The early return has to close the cursor and database itself, because it skips
                // the cleanup at the end of the method.
                db.close();
                return -1;
            }

            ContentValues values = new ContentValues();
            values.clear();

            // Text fields go through CipherUtil.encrypt, while chat_date stays plain so that the
            // equality lookup above, the update match and the ORDER BY in the read methods compare
            // the raw value.
            CipherUtil cu = CipherUtil.getInstance();
            values.put("watch_id", cu.encrypt(chatMessage.getWatchId()));

            cu = CipherUtil.getInstance();
            values.put("family_id", cu.encrypt(chatMessage.getFamilyId()));

            cu = CipherUtil.getInstance();
            values.put("chat_audio_path", cu.encrypt(chatMessage.getAudioPath()));

            values.put("chat_date", chatMessage.getDate());

            cu = CipherUtil.getInstance();
            values.put("chat_dstid", cu.encrypt(chatMessage.getDstId()));

            cu = CipherUtil.getInstance();
            values.put("chat_srcid", cu.encrypt(chatMessage.getSrcId()));

            values.put("chat_type", chatMessage.getType());

            values.put("chat_duration", chatMessage.getDuration());

            values.put("chat_send_state", chatMessage.getSendState());  //发送状态

            values.put("chat_record_state", chatMessage.getRecordState()); //录音状态

            cu = CipherUtil.getInstance();
            values.put("chat_message_content",  cu.encrypt(chatMessage.getMessageContent())); //内容

            cu = CipherUtil.getInstance();
            values.put("chat_security_latlng", cu.encrypt(chatMessage.getSecurityLatLng())); //经纬度

            cu = CipherUtil.getInstance();
            values.put("chat_security_efid", cu.encrypt(chatMessage.getSecurityEfid())); //efid

            cu = CipherUtil.getInstance();
            values.put("chat_security_desc", cu.encrypt(chatMessage.getSecurityDesc())); //desc

            // Booleans are stored as 1 or 0; the readers treat only 1 as true.
            if (chatMessage.isFrom()) {
                values.put("chat_is_from", 1);
            }
            else {
                values.put("chat_is_from", 0);
            }

            if (chatMessage.isPlayed()) {
                values.put("chat_played", 1);
            }
            else {
                values.put("chat_played", 0);
            }

            // insertOrThrow signals failure with an exception rather than a return value, so that
            // path ends in the catch below with lResult still -1.
            lResult = db.insertOrThrow(tablePrefix + imei, null, values);

            if (-1 == lResult)
            {
                LogUtil.error("Add chat error ! " + "addChatMsg()");
            }
        }
        catch (Exception e)
        {
            LogUtil.error("Add chat addChatMsg() Exp:" + e.getMessage());
        }
        closeCursor(cursor);
        db.close();
        return lResult;
    }

    /**
     * Deletes every row in this id's table but keeps the table; it returns -1 whether or not the
     * delete ran, so the result says nothing about success.
     */
    public long clearChatMsgs(String imei)
    {
        String sql = null;
        SQLiteDatabase db = getDatabase();
        if (null == db)
        {
            return (-1);
        }
        try
        {
            String sqlStr =  tablePrefix + imei;
            sql = "DELETE FROM " + sqlStr;
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            LogUtil.error("chat " + " delChatMsg() Exp:" + e.getMessage());
        }
        db.close();
        return -1;
    }

    /**
     * Deletes the rows whose chat_send_state equals state, for example state 5 removes exactly the
     * rows readPendingChatMsg returns; like clearChatMsgs it always returns -1.
     */
    public long deleteChatMsgsByState(String imei, int state)
    {
        String sql = null,sub;
        SQLiteDatabase db = getDatabase();
        if (null == db)
        {
            return (-1);
        }
        try
        {
            String sqlStr =  tablePrefix + imei;
            // state is an int, so the concatenated clause contains only a number.
            sub =" WHERE chat_send_state = " + state;
            sql = "DELETE FROM " + sqlStr + sub;
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            LogUtil.error("chat " + " delChatMsg() Exp:" + e.getMessage());
        }
        db.close();
        return -1;
    }

    //读取所有聊天记录
    public void readAllChatMsg2(String imei,ArrayList<ChatMessage> chatlist, ArrayList<ChatMessage> chatPenList)
    {
        // Only logs; execution continues with the same arguments.
        if (null == chatlist || null == imei)
        {
            LogUtil.error("chatlist is null ! " + "readAllChatMsg()");
        }
        Cursor cursor = null;

        SQLiteDatabase db = getDatabase();
        if (null == db)
        {
            LogUtil.error("open db error! " + "readAllChatMsg()");
            return;
        }

        try
        {
            String sqlStr =  tablePrefix + imei;
            // 以时间戳升序排列
            cursor = db.rawQuery("SELECT * FROM " + sqlStr + " WHERE " + "chat_send_state<> 5 ORDER BY chat_date ASC", null);
            if (null != cursor && cursor.moveToFirst())
            {
                do
                {
                    ChatMessage chat = new ChatMessage();
                    CipherUtil cu = CipherUtil.getInstance();
                    // Positions follow the CREATE TABLE order below: 1 srcid, 2 dstid, 3
                    // family_id, 4 watch_id, 5 audio path, 6 date, then 7 send state through 12
                    // type; reordering the schema would silently shift these reads.
                    int columnindex =1;//跳过_id列
                    chat.setSrcId(cu.decrypt(cursor.getString(columnindex)));//source id
                    columnindex ++;
                    cu = CipherUtil.getInstance();
                    chat.setDstId(cu.decrypt(cursor.getString(columnindex)));//代表给谁发
                    columnindex ++;
                    cu = CipherUtil.getInstance();
                    chat.setFamilyId(cu.decrypt(cursor.getString(columnindex)));//家庭id
                    columnindex ++;
                    cu = CipherUtil.getInstance();
                    chat.setWatchId(cu.decrypt(cursor.getString(columnindex)));//watch_id
                    columnindex ++;
                    cu = CipherUtil.getInstance();
                    chat.setAudioPath(cu.decrypt(cursor.getString(columnindex)));//语音存储路径
                    columnindex ++;
                    chat.setDate(cursor.getString(columnindex));//时间戳
                    columnindex ++;
                    cu =  CipherUtil.getInstance();
                    // The four columns added at the end of the schema are looked up by name, so
                    // they do not move columnindex, which stays at 7 for the send state.
                    chat.setMessageContent(cu.decrypt(cursor.getString(cursor.getColumnIndex("chat_message_content"))));//文本信息
                    cu =  CipherUtil.getInstance();
                    chat.setSecurityLatLng(cu.decrypt(cursor.getString(cursor.getColumnIndex("chat_security_latlng"))));//经纬度
                    cu =  CipherUtil.getInstance();
                    chat.setSecurityEfid(cu.decrypt(cursor.getString(cursor.getColumnIndex("chat_security_efid"))));//efid
                    cu =  CipherUtil.getInstance();
                    chat.setSecurityDesc(cu.decrypt(cursor.getString(cursor.getColumnIndex("chat_security_desc"))));//desc
                    // 除1和4以外的状态都按2处理
                    if (cursor.getInt(columnindex) != 1 && cursor.getInt(columnindex) != 4) { chat.setSendState(2); }
                    else { chat.setSendState(cursor.getInt(columnindex)); }  //发送状态
                    columnindex ++;
                    chat.setRecordState(cursor.getInt(columnindex)); //录音状态
                    columnindex ++;
                    chat.setDuration(cursor.getInt(columnindex)); //语音时长
                    columnindex ++;
                    if (cursor.getInt(columnindex) == 1) {
                        chat.setFrom(true); //是否来自于自己
                    }
                    else {
                        chat.setFrom(false);
                    }
                    columnindex ++;

                    if (cursor.getInt(columnindex) == 1) {
                        chat.setPlayed(true);
                    }
                    else {
                        chat.setPlayed(false);
                    }
                    columnindex ++;
                    chat.setType(cursor.getInt(columnindex));

                    //放到不同集合里
                    if (chat.getSendState() == 4){
                        chatPenList.add(chat); //挂起的聊天消息
                    }
                    else {
                        chatlist.add(chat);
                    }
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            LogUtil.error("chat " + "read " + "readAllChatMsg() Exp:" + e.getMessage());
            // Any exception, most commonly a missing table, leads to an attempt to create this
            // id's table; rows already added to the lists before a mid-loop failure stay there.
            StringBuilder creatTabSQLStr = new StringBuilder(tablePrefix);
            creatTabSQLStr.append(imei);
            try {
                String sql = "CREATE TABLE " + creatTabSQLStr.toString() +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "chat_srcid TEXT," +
                        "chat_dstid TEXT," +
                        "family_id TEXT," +
                        "watch_id TEXT," +
                        "chat_audio_path TEXT," +
                        "chat_date TEXT," +
                        "chat_send_state INTEGER," +
                        "chat_record_state INTEGER," +
                        "chat_duration INTEGER," +
                        "chat_is_from INTEGER," +
                        "chat_played INTEGER," +
                        "chat_type INTEGER," +
                        "chat_message_content TEXT," +
                        "chat_security_latlng TEXT," +
                        "chat_security_efid TEXT," +
                        "chat_security_desc TEXT);";
                // When the table already exists, CREATE TABLE throws and the error is only
                // printed, so repeating this is harmless to stored data.
                db.execSQL(sql);
            }catch (SQLException err)
            {
                err.printStackTrace();
            }catch (Exception other)
            {
                other.printStackTrace();
            }
        }
        db.close();
        closeCursor(cursor);
    }

    /**
     * Fills chatlist with only the rows whose send state is 5, oldest chat_date first; unlike
     * readAllChatMsg2 it returns early on a null list or id and never creates the table.
     */
    public void readPendingChatMsg(String imei,ArrayList<ChatMessage> chatlist)
    {
        if (null == chatlist || null == imei)
        {
            LogUtil.error("chatlist is null ! " + "readAllChatMsg()");
            return;
        }

        Cursor cursor = null;

        SQLiteDatabase db = getDatabase();
        if (null == db)
        {
            LogUtil.error("open db error! " + "readAllChatMsg()");
            return;
        }

        try
        {
            String sqlStr =  tablePrefix + imei;
            // 以时间戳升序排列
            cursor = db.rawQuery("SELECT * FROM " + sqlStr + " WHERE " + "chat_send_state= 5 ORDER BY chat_date ASC", null);

            if (null != cursor && cursor.moveToFirst())
            {
                do
                {
                    ChatMessage chat = new ChatMessage();
                    CipherUtil cu = CipherUtil.getInstance();
                    int columnindex =1;//跳过_id列
                    chat.setSrcId(cu.decrypt(cursor.getString(columnindex)));//source id
                    columnindex ++;
                    cu = CipherUtil.getInstance();
                    chat.setDstId(cu.decrypt(cursor.getString(columnindex)));//代表给谁发
                    columnindex ++;
                    cu = CipherUtil.getInstance();
                    chat.setFamilyId(cu.decrypt(cursor.getString(columnindex)));//家庭id
                    columnindex ++;
                    cu = CipherUtil.getInstance();
                    chat.setWatchId(cu.decrypt(cursor.getString(columnindex)));//watch_id
                    columnindex ++;
                    cu = CipherUtil.getInstance();
                    chat.setAudioPath(cu.decrypt(cursor.getString(columnindex)));//语音存储路径
                    columnindex ++;
                    chat.setDate(cursor.getString(columnindex));//时间戳
                    columnindex ++;
                    cu =  CipherUtil.getInstance();
                    chat.setMessageContent(cu.decrypt(cursor.getString(cursor.getColumnIndex("chat_message_content"))));//文本信息
                    cu =  CipherUtil.getInstance();
                    chat.setSecurityLatLng(cu.decrypt(cursor.getString(cursor.getColumnIndex("chat_security_latlng"))));//经纬度
                    cu =  CipherUtil.getInstance();
                    chat.setSecurityEfid(cu.decrypt(cursor.getString(cursor.getColumnIndex("chat_security_efid"))));//efid
                    cu =  CipherUtil.getInstance();
                    chat.setSecurityDesc(cu.decrypt(cursor.getString(cursor.getColumnIndex("chat_security_desc"))));//desc
                    // The stored send state is not read, since the query guarantees 5; columnindex
                    // is still advanced past column 7 so the reads below land on record state,
                    // duration, from, played and type.
                    chat.setSendState(5);  //发送状态
                    columnindex ++;
                    chat.setRecordState(cursor.getInt(columnindex)); //录音状态
                    columnindex ++;
                    chat.setDuration(cursor.getInt(columnindex)); //语音时长
                    columnindex ++;
                    if (cursor.getInt(columnindex) == 1) {
                        chat.setFrom(true); //是否来自于自己
                    }
                    else {
                        chat.setFrom(false);
                    }
                    columnindex ++;
                    if (cursor.getInt(columnindex) == 1) {
                        chat.setPlayed(true);
                    }
                    else {
                        chat.setPlayed(false);
                    }
                    columnindex ++;
                    chat.setType(cursor.getInt(columnindex));
                    chatlist.add(chat); //挂起的聊天消息
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            LogUtil.error("chat " + "read " + "readAllChatMsg() Exp:" + e.getMessage());
        }

        db.close();
        closeCursor(cursor);
    }

    /**
     * Overwrites every column of the rows whose chat_date equals time with the values in
     * chatMessage, including chat_date itself, so a row can be re-keyed when chatMessage carries a
     * different date than time.
     */
    public void updateChatMsg2(String imei, ChatMessage chatMessage,String time)
    {
        String sub;
        SQLiteDatabase db = getDatabase();
        if (null == db)
        {
            LogUtil.error("open db error! " + "updateChatMsg()");
            return;
        }
        try
        {
            ContentValues values = new ContentValues();
            values.clear();
            sub = "chat_date" + "=?";

            CipherUtil cu = CipherUtil.getInstance();
            values.put("watch_id", cu.encrypt(chatMessage.getWatchId()));

            cu = CipherUtil.getInstance();
            values.put("family_id", cu.encrypt(chatMessage.getFamilyId()));

            cu = CipherUtil.getInstance();
            values.put("chat_audio_path", cu.encrypt(chatMessage.getAudioPath()));

            values.put("chat_date", chatMessage.getDate());

            cu = CipherUtil.getInstance();
            values.put("chat_dstid", cu.encrypt(chatMessage.getDstId()));

            cu = CipherUtil.getInstance();
            values.put("chat_srcid", cu.encrypt(chatMessage.getSrcId()));

            values.put("chat_duration", chatMessage.getDuration());
            values.put("chat_type", chatMessage.getType());

            values.put("chat_send_state", chatMessage.getSendState());  //发送状态

            values.put("chat_record_state", chatMessage.getRecordState()); //录音状态

            cu = CipherUtil.getInstance();
            values.put("chat_message_content",  cu.encrypt(chatMessage.getMessageContent())); //内容

            cu = CipherUtil.getInstance();
            values.put("chat_security_latlng", cu.encrypt(chatMessage.getSecurityLatLng())); //经纬度

            cu = CipherUtil.getInstance();
            values.put("chat_security_efid", cu.encrypt(chatMessage.getSecurityEfid())); //efid

            cu = CipherUtil.getInstance();
            values.put("chat_security_desc", cu.encrypt(chatMessage.getSecurityDesc())); //desc

            if (chatMessage.isFrom()) {
                values.put("chat_is_from", 1);
            }
            else {
                values.put("chat_is_from", 0);
            }

            if (chatMessage.isPlayed()) {
                values.put("chat_played", 1);
            }
            else {
                values.put("chat_played", 0);
            }
            String sqlStr =  tablePrefix + imei;

            // update returns the number of rows changed, so a time that matches no row yields 0
            // and passes this check without any log.
            if (-1 == db.update(sqlStr, values, sub, new String[]{String.valueOf(time)}))
            {
                LogUtil.error("chat " + "update error! " + "updateChatMsg()");
            }
        }
        catch (Exception e)
        {
            LogUtil.error("chat " + " updateChatMsg() Exp:" + e.getMessage());
        }
        db.close();
    }

    /**
     * Same as clearChatMsgs, including the constant -1 result.
     */
    public long deleteChatMsgs(String imei) {
        return clearChatMsgs(imei);
    }

    /**
     * Same as addChatMsg2, duplicate-date rejection included.
     */
    public long addMessage(String imei, ChatMessage chatMessage) {
        return addChatMsg2(imei, chatMessage);
    }

    /**
     * Another name for addChatMsg2 with identical behaviour and return value.
     */
    public long insertMessage(String imei, ChatMessage chatMessage) {
        return addChatMsg2(imei, chatMessage);
    }
}
