package com.torvetor.client.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.model.FamilyGroup;
import app.model.RequestState;
import app.model.TraceTimes;
import app.model.WatchInfo;

import listener.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.util.BackgroundTask;
import app.util.FileUriUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;

/**
 * 处理所有和服务端的通信
 **/
public class NetService extends Service implements ResponseListener {
    private static String TAG = "NetService";
    private TorvetorApp app;
    private String aesKey = null;
    private Handler handler = null;
    private List<RequestState> pendingRequests = new ArrayList<>();
    private boolean connected = false;
    private int retryCount = 0;
    private boolean reconnecting = false;
    private String serverHost2 = "203.0.113.10";
    private boolean reconnecting2 = false;
    private int counterZ = 0;
    private int counterB = 0;
    private ArrayList<FamilyGroup> groups = null;
    private ResponseListener callback;

    private long lastHeartbeat;
    private int heartbeatInterval = (int) (4.5 * 60 * 1000);
    public static long lastHeartbeatTime = 0;

    //向联系人里添加一条电话
    private void addPhoneNumber(long rawContactId, String phone){
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    //向联系人中添加一张图片
    private void addPhoto(long rawContactId, Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // Quality 100 is ignored for PNG, which is lossless. Any failure here skips only the
            // photo; the rest of the contact is still written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytes = baos.toByteArray();
            baos.close();
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleReceived(JSONObject message){

        if(message.get("RC") != null){
            LogUtil.debug(message.get("RC").toString());
            // Result code -14 turns persistence off before the message is dispatched any further.
            if(JsonMessages.getResultCode(message) == -14){
                setPersistent(false);
            }
        }
        int messageId = JsonMessages.getCid(message);
        app.appendLog("rxmsg cid=" + message.get("CID") + ",sn=" + message.get("SN"));
        if(messageId == 79002){
            app.appendLog("NetService websocketEndpoint CID_KICK_DOWN");
        }else if(messageId == 2){
            LogUtil.debug("Rx:pong");
            app.appendLog("NetService websocketEndpoint receiveHeartbeat,time=" + TimeUtil.getTimeString());
            // While retryCount is positive, each pong counts down one round of the ping test. It
            // reports the round-trip time since lastHeartbeat as a broadcast and sends the next
            // ping after 2 seconds. When no test is running, a pong only restarts the regular
            // heartbeat timer.
            if(retryCount > 0){
                retryCount--;
                long pingTime = System.currentTimeMillis() - lastHeartbeat;
                Intent intent = new Intent("com.torvetor.client.action.ping.result");
                intent.putExtra("ping", pingTime);
                sendBroadcast(intent);
                //2秒后再次发送心跳包
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendPing();
                    }
                }, 2000);
            }else{
                resetHeartbeat();
            }
        }

        boolean pending = hasPendingMessage(message);
        if(pending){
            resetHeartbeat();
        }

        // Every message is handed to the handler as a string under what 8192 is, including pongs
        // and kick-down notices. The handler thread does the actual processing.
        Message msg = handler.obtainMessage(8192);
        msg.getData().putString("json_object", message.toString());
        msg.sendToTarget();
    }

    private void updateWatchState(String eid){
        if(app.getCurUser().getWatchByEid(eid) == null)
            return;
        Integer watchState = (Integer) app.getWatchStateMap().get(eid);
        int battery = app.getCurUser().getWatchByEid(eid).getBattery();

        // A watch with no known state, or with a state other than 2 or 7, is set to 3 at most once
        // every ten minutes per watch. The time of the last attempt comes from lastStateTimes. The
        // method returns here either way, so the ageing logic below only runs for states 2 and 7
        // or a battery of 0.
        if(watchState == null && battery != 0 && app.isStateCheckEnabled()){
            long time1 = 0;
            if(app.lastStateTimes.get(eid) != null)
                time1 = app.lastStateTimes.get(eid);

            if((time1 == 0 || System.currentTimeMillis() - time1 >= 10*60*1000) && app.isStateCheckEnabled())
                setWatchState(eid,TimeUtil.getTimeString().substring(0,12),3);

            return;
        }
        else if(watchState != null && watchState != 2 && watchState != 7 && battery != 0 && app.isStateCheckEnabled()){
            long time1 = 0;
            if(app.lastStateTimes.get(eid) != null)
                time1 = app.lastStateTimes.get(eid);
            if((time1 == 0 || System.currentTimeMillis() - time1 >= 10*60*1000) && app.isStateCheckEnabled())
                setWatchState(eid,TimeUtil.getTimeString().substring(0,12),3);

            return;
        }
        //判断设备状态老化

        TraceTimes traceTimes = (TraceTimes) app.getTraceTimesMap().get(eid);
        if(traceTimes == null){//没有更新时间记录，将手表状态置为离线
            setWatchState(eid,TimeUtil.getTimeString().substring(0,12),1);
            return;
        }

        // Picks whichever of the three recorded times is newest. On a tie the lower index wins,
        // because only a strictly greater time moves t. Index 0 is the battery update, 1 the state
        // update and 2 the trace update, matching the switch below.
        int t = 0;
        for(int i=1; i<3; i++){
            if(traceTimes.times[i] > traceTimes.times[t]){
                t = i;
            }
        }

        long time = traceTimes.times[t];
        long timeLong = System.currentTimeMillis() - time;
        String timeStr = TimeUtil.formatTime(time);
        String name = app.getCurUser().getWatchByEid(eid).getNickname();
        //根据距当前时间最近的那次更新判断
        Integer newState;
        switch(t){
            case 0:
                LogUtil.debug(TAG + "  Battery update at: " + timeStr);
                // A battery of 5 or less whose last battery report is more than eight hours old
                // moves the watch to state 7. Otherwise states 2, 7, 3 and 0 age to 1 (offline),
                // and any other state is kept.
                if(battery <= 5 && timeLong > 8 * 60 * 60 * 1000) {
                    newState = 7;
                }else {
                    if (watchState != null && (watchState == 2 || watchState == 7 || watchState == 3 || watchState == 0))
                        newState =1 ; //离线
                    else
                        newState = watchState;
                }
                break;
            case 1:
                LogUtil.debug(TAG + "  State update at: " + timeStr);
                newState = watchState;
                break;
            case 2:
                LogUtil.debug(TAG + "  Trace update at: " + timeStr);
                if (watchState != null && (watchState == 2 || watchState == 7 || watchState == 3 || watchState == 0))
                    newState = 1;
                else
                    newState = watchState;
                break;
            default:
                newState = watchState;
        }

        // Only an already-known state is changed here. A null newState, which can come from the
        // default branch or from a null watchState, falls back to 1 before being stored.
        if(watchState != null && watchState != newState){
            LogUtil.debug(TAG + "  calWatchStateByParamTime " + name + ": " + watchState + "--->" + newState);
            app.appendLog("calWatchStateByParamTime " + name + ": " + watchState + "--->" + newState);
            if(newState == null)
                newState = 1;//离线
            setWatchState(eid, TimeUtil.getTimeString().substring(0,12), newState);
        }
    }

    /**
     * Synchronized because requests can be added from other threads. resendPending walks the same
     * list without taking this lock.
     */
    private synchronized void addPending(RequestState request){
        pendingRequests.add(request);
    }

    //统计收到的语音条数和时长
    private void recordVoiceStat(String ret){
        JSONArray jsonArray = null;
        Date mDate = new Date();
        DateFormat df = new SimpleDateFormat("yyyyMMddHH");
        DateFormat df2 = new SimpleDateFormat("yyyyMMdd");
        Boolean isUpdate = false;

        // Expects ret to look like three prefix characters, then a group id, then "/", four more
        // characters, then a time string. For example "xx:G1/abcd201801011200" gives the group G1
        // and the time "201801011200". The voice's eid is taken from the first member of that
        // group, so the group must exist and have a member.
        String eidmmid = ret.substring(3);
        String tempStr = eidmmid.substring(0,eidmmid.indexOf("/"));
        String eid = ((WatchInfo) app.getCurUser().getGroupByGid(tempStr).getMembers().get(0)).getEid();
        String tempStr2 = eidmmid.substring(eidmmid.indexOf("/")+5);
        long time = TimeUtil.toMillis(TimeUtil.parseTime(tempStr2));
        long useTime = System.currentTimeMillis() - time;
        String old_json = app.getStringValue("cloudbridge_stat" +  app.getCurUser().getEid(), null);
        if(old_json == null){
            jsonArray = new JSONArray();
        }else{
            jsonArray = (JSONArray) JSONValue.parse(old_json);
            JSONObject temp = (JSONObject)jsonArray.get(0);
            String timeStr = ((String)temp.get("timestamp")).substring(0,8);
            String dbStr = df2.format(mDate).toString();
            // The stored stats are kept per hour ("yyyyMMddHH"), and day rollover is judged from
            // the first entry's date. On a new day the old array is saved once as yesterday's
            // stats and cleared. If yesterday's slot is already filled, the old entries are kept.
            if(!timeStr.equals(dbStr)){
                String yest_json = app.getStringValue("cloudbridge_yestoday_stat" +  app.getCurUser().getEid(), "**********");
                if(yest_json.equals("**********")) {
                    app.setValue("cloudbridge_yestoday_stat" +  app.getCurUser().getEid(), old_json);
                    jsonArray.clear();

                }
            }
        }

        Iterator<Object> it = jsonArray.iterator();
        while (it.hasNext()) {
            net.minidev.json.JSONObject temp = (net.minidev.json.JSONObject)it.next();
            if(((String)temp.get("EID")).equals(eid) && ((String)temp.get("timestamp")).equals(df.format(mDate).toString())){
                String voiceStr = (String)temp.get("voice_recv");
                // voice_recv holds "count,seconds" and may carry further comma-separated fields.
                // Those extra fields are dropped when the value is rewritten. A negative useTime,
                // meaning the voice time is in the future, adds no seconds.
                int cnt = Integer.valueOf(voiceStr.substring(0,voiceStr.indexOf(",")));
                cnt += 1;
                String useTimeStr = voiceStr.substring(voiceStr.indexOf(",")+1);
                int sTime = 0;
                if(useTimeStr.indexOf(",") == -1) {
                    sTime = Integer.valueOf(useTimeStr.substring(0));
                }else{
                    sTime = Integer.valueOf(useTimeStr.substring(0,useTimeStr.indexOf(",")));
                }
                if(useTime > 0){
                    sTime += (int)(useTime/1000);
                }
                String newVoiceStr = cnt+","+sTime;
                temp.put("voice_recv",newVoiceStr);
                isUpdate = true;
            }
        }
        if(!isUpdate){
            net.minidev.json.JSONObject temp =new net.minidev.json.JSONObject();
            temp.put("EID",eid);
            temp.put("timestamp",df.format(mDate).toString());
            // A new entry starts at one voice. It carries placeholder location and send counters
            // of 13 zeros each.
            temp.put("voice_recv","1,"+(int)(useTime/1000));
            temp.put("location","0,0,0,0,0,0,0,0,0,0,0,0,0");
            temp.put("voice_send","0,0,0,0,0,0,0,0,0,0,0,0,0");
            jsonArray.add(temp);
        }
        String storeString = jsonArray.toString();
        app.setValue("cloudbridge_stat" + app.getCurUser().getEid(), storeString);
    }

    private void recordTrace(String eid, int type, long time){
        TraceTimes traceTimes = (TraceTimes) app.getTraceTimesMap().get(eid);
        // Creates the time record on the first trace for an eid and updates it in place after
        // that. Type selects which of the three time slots is set.
        if(traceTimes == null){
            traceTimes = new TraceTimes();
            traceTimes.setTime(type, time);
        }else{
            traceTimes.setTime(type, time);
        }
        app.getTraceTimesMap().put(eid, traceTimes);
    }

    //向联系人中接入一个联系人和电话，包括姓名，图片，号码
    private void addContact(Bitmap photo, String name, String phone, String suffix) {
        ContentValues values = new ContentValues();
        // The raw contact is inserted empty first, and its id then ties the photo, name, number
        // and note rows to it.
        Uri rawContactdUri = getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactdUri);

        addPhoto(rawContactId, photo);
        insertContactName(rawContactId, name);
        addPhoneNumber(rawContactId, phone);
        insertContactNote(rawContactId, getResources().getString(R.string.app_name) + suffix);
    }

    /**
     * A watch with no recorded state counts as state 0. An unchanged state, or an eid that is not
     * in the current user's watch list, is ignored without logging.
     */
    private void setWatchState(String eid, String time, int state){
        Integer oldState = (Integer) app.getWatchStateMap().get(eid);
        if(oldState == null){
            oldState = 0;
        }
        if(oldState == state){
            return;
        }
        if(app.getCurUser().getWatchByEid(eid) == null)
            return;
        int battery = app.getCurUser().getWatchByEid(eid).getBattery();
        String name = app.getCurUser().getWatchByEid(eid).getNickname();
        app.appendLog("watchEnterState: " + name + " " + oldState + "--->" + state + ",time: " + time + ",battery: " + battery);
        LogUtil.debug(TAG + "  watchEnterState: " + name + " " + oldState + "--->" + state + ",time: " + time + ",battery: " + battery);
        app.setWatchState(eid, state);
    }

    private void sendAvatars(final String eid) {
        //启动异步后台下载
        new BackgroundTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // A null or empty eid processes every watch. Otherwise only the matching one is
                // processed. In both cases only watches not yet saved as contacts and with a
                // non-empty name are handled.
                String eid = params[0];
                if(eid == null || eid.length() <= 0){
                    //处理所有手表
                    List<WatchInfo> watches = app.getCurUser().getWatchList();
                    for(WatchInfo watch : watches){
                        if(!watch.isContactSaved() && watch.getName() != null && watch.getName().length() > 0){
                            Bitmap avatar = loadAvatarBitmap(watch);
                            notifyIfNew(watch.getName(), watch.getNickname(), avatar , "");
                        }
                    }
                }else{
                    //处理指定手表
                    List<WatchInfo> watches = app.getCurUser().getWatchList();
                    for(WatchInfo watch : watches){
                        if(watch.getEid().equals(eid) && !watch.isContactSaved() && watch.getName() != null && watch.getName().length() > 0){
                            Bitmap avatar = loadAvatarBitmap(watch);
                            notifyIfNew(watch.getName(), watch.getNickname(), avatar ,"");
                        }
                    }
                }
                return null;
            }
        }.execute(eid);
    }

    private void resendPending(){
        if(pendingRequests.size() > 0){
            for(RequestState request : pendingRequests){
                // Only requests marked finished are resent. Each one is put back in flight with a
                // fresh timeout, and its SID is replaced with the current one if it carries a SID
                // field. Pending timeout messages (what 20480 is) are cleared before each resend.
                if(request.isFinished()){
                    handler.removeMessages(20480);
                    request.resetTimeout();
                    request.setFinished(false);

                    //更新SID
                    if(request.getResponse().get("SID") != null)
                        request.getResponse().put("SID", app.getSid());

                    app.appendLog("Resend message: " + request.response.toString());

                    sendWebsocketEndpointMsg(request.response.toJSONString());
                }
            }
        }
    }

    private void requestKey(String newKey){
        RequestState request = new RequestState();
        request.setTimeout(60 * 1000);
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("Key", newKey);
        request.setResponse(app.makeRequest(40151, data));

        enqueueFirst(request);
    }

    /**
     * Restarts the heartbeat cycle with a 4.5-minute interval (270000 ms). The old alarm is
     * cancelled before the new one is set, so only one alarm is pending.
     */
    private void resetHeartbeat(){
        lastHeartbeatTime = System.currentTimeMillis();
        counterB = 0;
        heartbeatInterval = (int) (4.5 * 60 * 1000);
        cancelHeartbeatAlarm();
        scheduleHeartbeatAlarm();
    }

    private void requestFileChunk(int type, String url){
        RequestState request = new RequestState();
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("Key", url);
        data.put("Size", type);
        data.put("Type", "all");
        request.setResponse(app.makeRequest(40121, data));

        enqueueFirst(request);
    }

    private void cancelHeartbeatAlarm() {
        Intent intent = new Intent("com.torvetor.client.send.heart.beat");
        // The cancel only matches an alarm that was scheduled with the same action and request
        // code 0.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(pi);
    }


    /**
     * After three or more counted failures the counter is reset and the socket is closed. The
     * return value tells the caller whether the socket was closed.
     */
    public boolean checkFailures(){
        if(counterZ < 3)
            return false;
        counterZ = 0;
        closeWebSocket();
        return true;
    }

    public void requestWatchInfo(String eid, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("EID", eid);
        request.setResponse(app.makeRequest(10261, data));

        enqueueFirst(request);
    }

    public void sendSetting(String eid, String key, Object value, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put(key, value);
        data.put("EID", eid);
        request.setResponse(app.makeRequest(10251, data));

        enqueueFirst(request);
    }

    public void sendCommand(String eid, String command, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);

        JSONObject para = new JSONObject();
        para.put("sub_action", 210);
        para.put("EID", eid);

        request.setResponse(JsonMessages.buildGroupRequest(30031, Long.valueOf(TimeUtil.getSerial()).intValue(), app.getSid(), null, command, para));

        enqueueFirst(request);

    }

    public int sendSms(String eid, int subAction, int timeout, boolean allowIsSending, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);
        request.setTimeout(timeout);
        request.setDefaultTimeout(timeout);
        // allowIsSending goes straight into the finished flag. A request created as finished is
        // therefore picked up by resendPending as well.
        request.setFinished(allowIsSending);

        JSONObject para = new JSONObject();
        para.put("sub_action", subAction);

        String[] eidList = new String[] {eid};
        StringBuffer sb = new StringBuffer();

        //新建远程命令指令序列
        int sn = Long.valueOf(TimeUtil.getSerial()).intValue();
        // Produces text of the form "<sn,userEid,E<subAction>,>". For example, sn 123 and
        // sub-action 7 give "<123,U1,E7,>".
        sb.append("<" + sn + "," + app.getCurUser().getEid() + ",E" + Integer.toString(subAction) + ",>");
        para.put("SMS", sb.toString());
        LogUtil.debug("Sms = " + sb.toString());

        request.setResponse(JsonMessages.buildEidRequest(30011, sn, app.getSid(), null, eidList, para));
        enqueueFirst(request);
        return sn;
    }

    public int requestKeyValue(String eid, String key, ResponseListener callback) {
        RequestState request = new RequestState();
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("EID", eid);
        data.put("Key", key);
        int serialNumber = Long.valueOf(TimeUtil.getSerial()).intValue();
        request.setResponse(JsonMessages.buildRequest(60021, serialNumber, app.getSid(), data));

        enqueueFirst(request);
        return serialNumber;
    }

    public String getAesKey(){
        // The key is loaded from storage lazily whenever the cached value is null or empty, so an
        // empty stored key is read again on every call.
        if(this.aesKey == null || this.aesKey.length() == 0){
            this.aesKey = app.getStringValue("aes_key", "");
        }
        return this.aesKey;
    }

    public void requestKeys(String eid, String keys[], ResponseListener callback) {
        RequestState request = new RequestState();
        request.setCallback(callback);

        JSONArray array = new JSONArray();
        // Empty and null keys are skipped. Because the equality check runs first, a null key does
        // not throw.
        for(String key : keys){
            if(!"".equals(key) && key != null)
                array.add(key);
        }

        HashMap data = new JSONObject();
        data.put("EID", eid);
        data.put("Keys", array);
        request.setResponse(app.makeRequest(60051, data));

        enqueueFirst(request);
    }

    public int sendGroupCommand(String from, String to, String command,  String para, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);

        JSONObject para_data = new JSONObject();
        int serialNumber = Long.valueOf(TimeUtil.getSerial()).intValue();
        para_data.put(command, para);
        para_data.put("TEID",from);
        para_data.put("settype","true");
        para_data.put("TGID",to);
        StringBuffer sb = new StringBuffer();
        sb.append("<" + serialNumber + "," + app.getCurUser().getEid() + ",E501>");
        para_data.put("SMS", sb.toString());
        request.setResponse(JsonMessages.buildBasicRequest(60031, serialNumber, app.getSid(), para_data));

        enqueueFirst(request);
        return serialNumber;
    }

    public void requestOfflineChat(int type){
        RequestState req = new RequestState();
        req.setCallback(this);

        JSONObject object2 = new JSONObject();
        // Only type 1 adds the get_offline_chat flag. Any other type sends an empty parameter
        // object.
        if(type == 1) {
            object2.put("get_offline_chat", type);
        }
        req.setResponse(app.makeTargetRequest(20091, null, object2));
        enqueue(req);
    }

    public void uploadDeviceInfo(){
        RequestState request = new RequestState();
        request.setCallback(null);
        String region = FileUriUtil.getRegion(this);
        int serialNumber = Long.valueOf(TimeUtil.getSerial()).intValue();
        HashMap data = new JSONObject();
        data.put("ads",FileUriUtil.getAds(getApplicationContext()));
        data.put("region",region);

        request.setResponse(JsonMessages.buildRequest(70011, serialNumber, app.getSid(), data));
        enqueue(request);

    }

    public void bindAccount(String token, String openid, String uuid,int type, ResponseListener callback){
        RequestState req = new RequestState();
        req.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("token", token);
        data.put("openid", openid);
        data.put("uuid", uuid);
        data.put("type",type);
        data.put("ads", FileUriUtil.getAds(getApplicationContext()));

        req.setResponse(app.makeRequest(10191,data));
        enqueue(req);
    }

    public void updateBattery(String eid, String value) {
        // Null or empty input is ignored. A value with an "_" keeps the part before it as the
        // battery timestamp.
        if (eid == null || value == null || eid.length() == 0 || value.length() == 0) return;
        LogUtil.debug("hep  eid: " + eid + ",battery: " + value);

        long updateTime = parseTimeFromId(value);
        // The battery time is stored only when the battery-times map exists.
        if(app.getWatchBatteryTimes() != null){
            app.setWatchBatteryTime(eid, updateTime);
        }

        String pre = value.split("_")[0];
        app.setValue(eid + "battery_timestamp", pre);
        app.appendLog("map get battery: battery=" + value + "  eid:" + eid);
        // The battery time has already been parsed from the raw value above. From here on value
        // must be a plain integer string, because Integer.valueOf throws NumberFormatException on
        // anything else.
        value = stripTimePrefix(value);

        // 设置到手表模块
        List<WatchInfo> watchInfos =app.getCurUser().getWatchList();
        for(WatchInfo watchInfo : watchInfos) {
            if(eid.equals(watchInfo.getEid())){
                //  如果为5则需检测是否超过八个小时，特殊处理
                Long batteryTime = (Long) app.getLowBatteryTimes().get(eid);
                // Only a reading of exactly 5 gets the eight-hour check. The first such reading
                // records its time, and once that time is eight hours or more in the past the
                // stored battery is forced to 0. Any other value resets the low-battery time to 0,
                // so a later 5 starts a fresh eight-hour window.
                if (Integer.valueOf(value) == 5) {
                    if(batteryTime == null || batteryTime == 0){
                        app.getLowBatteryTimes().put(eid, updateTime);
                    }else if (batteryTime <= (System.currentTimeMillis() - 8 * 60 * 60 * 1000)){
                        value = "0";
                    }
                } else {
                    app.getLowBatteryTimes().put(eid, 0L);
                }
                app.setWatchBattery(watchInfo, Integer.valueOf(value));
            }
        }
    }

public interface Callback2{
    public void onComplete();
}
}
