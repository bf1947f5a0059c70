package com.torvetor.client.services;

import android.app.Service;
import android.content.Intent;
import android.util.Base64;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.CityEntry;
import app.model.FamilyGroup;
import app.model.GeoFence;
import app.model.SenderInfo;
import app.model.WatchInfo;

import app.chat.ChatDatabase;
import app.chat.ConversationStore;

import app.model.ChatMessage;

import listener.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.util.CipherUtil;
import app.util.FileUtil;
import app.util.JsonMessages;
import util.RecordTask;
import util.RsaUtil;
import app.util.TimeUtil;

import settings.SettingsStore;
import spam.SpamFilter;

// WebSocket连接和通信服务 负责发送请求和接收响应
public class NetService extends Service implements ResponseListener {
    /**
     * 连接的应用
     */
    private TorvetorApp app;

    /**
     * AES 会话密钥
     */
    private String aesKey = null;

    /**
     * WebSocket 发送端
     */
    private SettingsStore config = null;


    /**
     * 根据类型和群组ID处理收到的消息列表。
     * 此方法负责处理和存储不同类型（如语音、SOS等）的消息，
     * 并且根据这些消息的键和群组ID更新相关状态。
     * 它还处理文件存储、消息保存及通知等功能。
     *
     * @param msgType 消息的类型（1: 普通消息，2: 群组消息，3: 警告消息）
     * @param grpID   群组的ID
     * @param dr      包含消息数据的JSONObject对象
     */
    private void dispatchMessages(int msgType, String grpID, JSONObject dr) {

        StringBuffer mk1 = new StringBuffer();
        StringBuffer mk2 = new StringBuffer("99999999999999999");
        JSONArray array = (JSONArray)dr.get("List");
        if(grpID == null) {
            return ;
        }

        if (app.getAccount().getFamilyGroups() == null || app.getAccount().getFamilyGroups().size() <= 0){
            return;
        }
        JSONArray array2 = null;
        JSONObject obj = null;
        for (FamilyGroup group : app.getAccount().getFamilyGroups()) {
            if (grpID.equals(group.getGroupId())){
                switch (msgType){
                    case 1:
                        array2 = (JSONArray) dr.get("List");
                        for (int i = 0; i < array2.size(); i++){
                            obj = (JSONObject)array2.get(i);

                            if (!((String) app.getLastMessageKeys().get(group.getGroupId())).equals((String)obj.get("Key")) && (obj.get("Type").equals("voice") || obj.get("Type").equals("sos") || obj.get("Type").equals("record") || obj.get("Type").equals("sms") || obj.get("Type").equals("battery") || obj.get("Type").equals("groupBody") || obj.get("Type").equals("steps") || obj.get("Type").equals("simChange") || obj.get("Type").equals("securityArea"))){
                                if (mk2.toString().compareTo((String)(obj.get("Key"))) > 0){
                                    mk2.delete(0,mk2.length());
                                    mk2.append((String)(obj.get("Key")));
                                    app.getMessageStartKeys().put(grpID,TimeUtil.keyToTime(mk2.toString()));
                                }

                                // 自己发出的消息不再处理
                                if (obj.get("EID") != null){
                                    if (obj.get("EID").equals(app.getAccount().getEid())){
                                        continue;
                                    }
                                }
                                ChatMessage cm = new ChatMessage();
                                if (obj.get("Type").equals("voice")){
                                    cm.setMsgType(1);   //语音消息
                                } else if(obj.get("Type").equals("sos")){
                                    cm.setMsgType(2);
                                    cm.setSubType(2);
                                    app.writeLog("handleC2eResp receive force record " + LogUtil.getTimeTag());
                                    if (app.getRecordTasks().get((String) obj.get("EID")) != null){
                                        ((RecordTask) app.getRecordTasks().get((String) obj.get("EID"))).setStopped(true);
                                    }
                                    app.getRecordStates().put((String) obj.get("EID"), false);
                                } else if (obj.get("Type").equals("record")) {
                                    cm.setMsgType(3);
                                    cm.setSubType(2);
                                    app.writeLog("handleC2eResp receive force record " + LogUtil.getTimeTag());
                                    if (app.getRecordTasks().get((String) obj.get("EID")) != null){
                                        ((RecordTask) app.getRecordTasks().get((String) obj.get("EID"))).setStopped(true);
                                    }
                                    app.getRecordStates().put((String) obj.get("EID"), false);
                                } else if (obj.get("Type").equals("sms")){
                                    cm.setMsgType(10);   //短信消息
                                } else if (obj.get("Type").equals("securityArea")) {
                                    cm.setMsgType(8);   //安全区域：电子围栏
                                } else if (obj.get("Type").equals("battery")) {
                                    cm.setMsgType(11);   //电池消息类型
                                } else if (obj.get("Type").equals("groupBody")){
                                    cm.setMsgType(4);
                                } else if (obj.get("Type").equals("steps")) {
                                    cm.setMsgType(12);
                                } else if (obj.get("Type").equals("simChange")) {
                                    cm.setMsgType(13);
                                }

                                if (obj.get("Type").equals("groupBody")){
                                    cm.setTimestamp((String)((JSONObject) obj.get("Content")).get("timestamp"));
                                }else {
                                    cm.setTimestamp(TimeUtil.keyToTime((String)obj.get("Key")));
                                }

                                if (obj.get("Duration") != null){
                                    cm.setDuration((Integer) obj.get("Duration"));   //消息持续时间
                                }


                                cm.setSenderEid((String)obj.get("EID"));
                                if (!cm.getSenderEid().equals(app.getAccount().getEid())){
                                    cm.setReceived(true);
                                } else {
                                    cm.setReceived(false);
                                    cm.setStatus(1);
                                }

                                cm.setPlayed(false);
                                cm.setGroupId(group.getGroupId());
                                boolean needReAdd = false;

                                // 检查是否已存在
                                for (ChatMessage mp : app.getChatMessages(group.getGroupId())){
                                    if (mp.getTimestamp().equals(cm.getTimestamp()))
                                        needReAdd = true;
                                }
                                if (!needReAdd){
                                    try {
                                        boolean isSpam = false;
                                        if (obj.get("Type").equals("sms")){
                                            byte[] str64decode = Base64.decode((String) obj.get("Content"), Base64.NO_WRAP);
                                            String str64decodeStr = FileUtil.bytesToString(str64decode, 0, str64decode.length);
                                            cm.setContent(str64decodeStr);

                                            String sendNumberStr = str64decodeStr.substring(0, str64decodeStr.indexOf(" "));
                                            String smsStr = str64decodeStr.substring(str64decodeStr.indexOf("\n") + 1);

                                            SpamFilter lf = new SpamFilter();
                                            isSpam = lf.isSpam(sendNumberStr, smsStr);
                                            if (isSpam)
                                            {
                                                cm.setStatus(5); // 设置为 spam 类型
                                            }
                                        } else if (obj.get("Type").equals("securityArea")) {
                                            JSONObject zobj = (JSONObject) ((JSONObject) obj.get("Content")).get("EFence");
                                            JSONObject lobj = (JSONObject) ((JSONObject) obj.get("Content")).get("Location");

                                            String address = null;
                                            String datetime = null;
                                            GeoFence zf = new GeoFence();
                                            StringBuffer str = new StringBuffer();
                                            if (lobj != null) {
                                                address = (String) lobj.get("location");
                                                datetime = (String) lobj.get("desc");
                                                String dts = (String) lobj.get("timestamp");
                                                if (dts != null){
                                                    str.append(TimeUtil.formatTime(dts));
                                                }
                                            }
                                            if (zobj != null) {
                                                zf.id = (String) zobj.get("EFID");
                                                zf.radius = (Integer) zobj.get("Radius");
                                                zf.lat = (Double) zobj.get("Lat");
                                                zf.lng = (Double) zobj.get("Lng");
                                                zf.name = (String) zobj.get("Name");
                                                zf.desc = (String) zobj.get("Desc");
                                                int typeData = (int) zobj.get("Type");
                                                if (typeData == 1) {
                                                    str.append(getString(R.string.arrive));
                                                } else if (typeData == 2) {
                                                    str.append(getString(R.string.leave));
                                                }
                                                str.append(zf.name);
                                            }
                                            cm.setContent(str.toString());
                                            cm.setAddress("(" + address + ")");
                                            cm.setFenceInfo(zf.id + "(" + zf.lat + "," + zf.lng + ")" + zf.radius);
                                            cm.setLocationDesc(datetime);
                                        } else if (obj.get("Type").equals("battery")) {
                                            cm.setContent((String) obj.get("Content"));
                                        } else if (obj.get("Type").equals("groupBody")) {
                                            JSONObject bobj = (JSONObject) obj.get("Content");
                                            cm.setExtra((String) bobj.get("NickName"));
                                            cm.setSubType(Integer.valueOf((String) bobj.get("Type")));
                                            StringBuilder sb = new StringBuilder();
                                            switch (cm.getSubType()) {
                                                case 1:
                                                    sb.append(cm.getExtra())
                                                            .append(getString(R.string.join_group))
                                                            .append(group.getName());
                                                    break;
                                                case 2:
                                                    sb.append(cm.getExtra())
                                                            .append(getString(R.string.quit_group))
                                                            .append(group.getName());
                                                    break;
                                                case 4:
                                                    sb.append(cm.getExtra())
                                                            .append(getString(R.string.become))
                                                            .append(group.getName())
                                                            .append(getString(R.string.admin));
                                                    break;
                                            }
                                            cm.setContent(sb.toString());
                                        } else if (obj.get("Type").equals("steps")) {
                                            cm.setContent((String) obj.get("Content"));
                                        } else if (obj.get("Type").equals("simChange")) {
                                            cm.setContent(obj.get("Content").toString());
                                        } else {
                                            byte[] str64decode = Base64.decode((String) obj.get("Content"), Base64.NO_WRAP);
                                            File f = new File(app.getVoiceDir().getPath(), TorvetorApp.newVoiceFileName());
                                            FileOutputStream fos = new
                                                    FileOutputStream(f);
                                            //解密语音
                                            CipherUtil.init();
                                            fos.write(CipherUtil.decrypt(str64decode));
                                            fos.close();
                                            cm.setExtra(f.getPath());
                                        }

                                        // 保存到数据库
                                        long id = ChatDatabase.getInstance(getApplicationContext()).addChatMsg2(group.getGroupId(), cm);
                                        if (id != -1) {
                                            if (isSpam)
                                            {
                                                // 收到新的垃圾短信
                                                app.saveBoolean("has_new_spam_sms" + group.getGroupId(), true);
                                                Intent intent = new Intent("com.torvetor.client.action.receive.spam.sms.notice");
                                                sendBroadcast(intent);
                                            }
                                            else
                                            {
                                                app.getChatMessages(group.getGroupId()).add(cm);

                                                if (!group.getGroupId().equals(app.getAccount().getFocusWatch().getGroupId())) {
                                                    if (app.getUnreadCounts().get(group.getGroupId()) != null) {
                                                        app.getUnreadCounts().put(group.getGroupId(), ((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() + 1);
                                                    } else {
                                                        app.getUnreadCounts().put(group.getGroupId(), 1);
                                                    }
                                                    sendWatchMarkerRefresh(group.getGroupId());

                                                } else {
                                                    if (!app.isChatVisible()){
                                                        if (app.getUnreadCounts().get(group.getGroupId()) != null) {
                                                            app.getUnreadCounts().put(group.getGroupId(), ((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() + 1);
                                                        } else {
                                                            app.getUnreadCounts().put(group.getGroupId(), 1);

                                                        }
                                                        sendWatchMarkerRefresh(app.getAccount().getFocusWatch().getGroupId());
                                                    }

                                                }

                                                // 有新消息提示(用于更新信息列表)
                                                Intent intent = new Intent();
                                                intent.setAction("com.torvetor.client.action.processed.notify");
                                                sendBroadcast(intent);

                                                if (app.getUnreadCounts().get(group.getGroupId())!=null && ((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() > 0){
                                                    showNotification((Integer) app.getUnreadCounts().get(group.getGroupId()),(WatchInfo) group.getWatches().get(0),cm.getMsgType(),cm.getContent());
                                                }
                                            }

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (array2.size() > 0){
                            String t = TimeUtil.keyToTime((String) obj.get("Key"));
                            mk1.append("GP/" + group.getGroupId() + "/MSG/" + TimeUtil.timeToKey(TimeUtil.parseTime(t)));
                            Collections.sort(app.getChatMessages(group.getGroupId()));
                            if (((Integer) app.getMessageCounts().get(group.getGroupId())).intValue() == 0){
                                if (app.getMessageStartKeys().get(group.getGroupId()) != null){
                                    app.requestMessages(group,TimeUtil.shiftTime((String) app.getMessageStartKeys().get(group.getGroupId())));
                                }
                            } else if (((Integer) app.getMessageCounts().get(group.getGroupId())).intValue() > 15) {
                                // 获取块
                                requestFileChunk(15, mk1.toString());
                                app.getMessageCounts().put(group.getGroupId(), ((Integer) app.getMessageCounts().get(group.getGroupId())).intValue() - 15);
                            }
                            else {
                                requestFileChunk((Integer) app.getMessageCounts().get(group.getGroupId()), mk1.toString());
                                app.getMessageCounts().put(group.getGroupId(), 0);

                            }
                        }
                        break;
                    case 2:
                        array2 = (JSONArray) dr.get("List");
                        for (int i = 0; i < array2.size(); i++) {
                            obj = (JSONObject) array2.get(i);
                            if (!((String) app.getLastGroupMsgKeys().get(group.getGroupId())).equals((String) obj.get("Key"))) {
                                SenderInfo sender = new SenderInfo();
                                sender.setEid((String) obj.get("EID"));
                                sender.setGid((String) obj.get("GID"));
                                sender.setNickName((String) obj.get("NickName"));
                                sender.setTimestamp((String) obj.get("timestamp"));
                                sender.setType(Integer.valueOf((String) obj.get("Type")));
                                CityEntry ce = new CityEntry();
                                ce.setType(3);
                                ce.setTimestamp((String) obj.get("timestamp"));
                                ce.setSender(sender);
                                ((ArrayList) app.getGroupMsgLists().get(grpID)).add(ce);

                                ConversationStore.getInstance(getApplication()).addEntry(grpID, ce);
                                if (mk2.toString().compareTo((String) (obj.get("Key"))) > 0) {
                                    mk2.delete(0, mk2.length());
                                    mk2.append((String) (obj.get("Key")));
                                    app.getGroupMsgStartKeys().put(grpID, TimeUtil.keyToTime(mk2.toString()));
                                }
                            }
                        }
                        if ((array2.size() > 0)){
                            mk1.append("GP/" + group.getGroupId() + "/GPMSG/" + (String)obj.get("Key"));
                            Collections.sort((List) app.getGroupMsgLists().get(grpID));
                            if (((Integer) app.getGroupMsgCounts().get(grpID)).intValue() == 0){
                                if (app.getGroupMsgStartKeys().get(group.getGroupId()) != null){
                                    app.requestGroupMsgs(group,(String) app.getGroupMsgStartKeys().get(group.getGroupId()));
                                }
                            } else if (((Integer) app.getGroupMsgCounts().get(group.getGroupId())).intValue() > 15) {
                                // 获取块
                                requestFileChunk(15, mk1.toString());

                                app.getGroupMsgCounts().put(group.getGroupId(), ((Integer) app.getGroupMsgCounts().get(group.getGroupId())).intValue() - 15);
                            } else {
                                requestFileChunk((Integer) app.getGroupMsgCounts().get(group.getGroupId()), mk1.toString());
                                app.getGroupMsgCounts().put(group.getGroupId(), 0);
                            }
                            Intent intent = new Intent();
                            intent.setAction("com.torvetor.client.action.receive.family.change.ok");
                            sendBroadcast(intent);
                            if (!group.getGroupId().equals(app.getAccount().getFocusWatch().getGroupId())){
                                if (app.getUnreadCounts().get(group.getGroupId()) != null){
                                    app.getUnreadCounts().put(group.getGroupId(),((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() + 1);
                                } else {
                                    app.getUnreadCounts().put(group.getGroupId(),1);
                                }
                                sendWatchMarkerRefresh(group.getGroupId());
                            } else {
                                if (!app.isChatVisible()){
                                    if (app.getUnreadCounts().get(group.getGroupId()) != null){
                                        app.getUnreadCounts().put(group.getGroupId(),((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() + 1);
                                    } else {
                                        app.getUnreadCounts().put(group.getGroupId(),1);
                                    }
                                    sendWatchMarkerRefresh(app.getAccount().getFocusWatch().getGroupId());
                                }

                            }
                            if (app.getUnreadCounts().get(group.getGroupId())!=null && ((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() > 0){
                                showNotification((Integer) app.getUnreadCounts().get(group.getGroupId()),(WatchInfo) group.getWatches().get(0),0,null);
                            }
                        }
                        break;
                    case 3:
                        // 不用存库
                        array2 = (JSONArray) dr.get("List");
                        for (int i = 0; i < array2.size(); i++) {
                            obj = (JSONObject)array2.get(i);
                            CityEntry w = new CityEntry();
                            if (!((String) app.getLastWarningKeys().get(group.getGroupId())).equals((String)obj.get("Key"))){
                                if (obj.get("Type").equals("WarningTypePower")){
                                } else if (obj.get("Type").equals("sos")){
                                }

                                // 取逆时间戳最小的键，转换为原始时间戳
                                if (mk2.toString().compareTo((String)(obj.get("Key"))) > 0){
                                    mk2.delete(0,mk2.length());
                                    mk2.append((String)(obj.get("Key")));
                                    app.getWarningStartKeys().put(grpID,TimeUtil.keyToTime(mk2.toString()));
                                }
                            }
                        }
                        if ((array2.size() > 0)){
                            mk1.append("GP/" + group.getGroupId() + "/WARNING/" + (String) obj.get("Key"));
                            if (((Integer) app.getWarningCounts().get(grpID)).intValue() == 0){
                                // 以本次取得的键对应的时间戳作为读取开始值
                                if (app.getWarningStartKeys().get(group.getGroupId()) != null){
                                    app.requestWarnings(group,(String) app.getWarningStartKeys().get(group.getGroupId()));
                                }
                            } else if (((Integer) app.getWarningCounts().get(group.getGroupId())).intValue() > 15) {
                                // 获取块
                                requestFileChunk(15, mk1.toString());

                                app.getWarningCounts().put(group.getGroupId(), ((Integer) app.getWarningCounts().get(group.getGroupId())).intValue() - 15);
                            } else {
                                requestFileChunk((Integer) app.getWarningCounts().get(group.getGroupId()), mk1.toString());

                                app.getWarningCounts().put(group.getGroupId(), 0);
                            }
                        }
                        break;
                    default:
                        LogUtil.log("e2c 消息类型不正确");
                        break;
                }

            }

        }

    }


    /**
     * 发送WebSocket端点消息
     *
     * @param validData 要发送的有效数据
     * @return 如果消息发送成功则返回true，否则返回false
     */
    private boolean sendWebsocketEndpointMsg(String validData) {
        try {
            JSONObject jobj = (JSONObject) JSONValue.parse(validData);
            if (JsonMessages.getCid(jobj) == 10081) {
                if (aesKey==null || aesKey.equals("")){
                    byte[] bs = new byte[16];
                    SecureRandom r = new SecureRandom();
                    r.nextBytes(bs);
                    aesKey = Base64.encodeToString(bs, Base64.DEFAULT).substring(0,16);
                    app.saveString("aes_key", aesKey);
                }
                JSONObject retObj = new JSONObject();
                byte[] enc = RsaUtil.encrypt(aesKey.getBytes(), PUBLIC_KEY);
                retObj.put("PT1", (Base64.encodeToString(enc, Base64.DEFAULT)));
                byte[] iv = CipherUtil.encrypt(validData, aesKey, aesKey);
                retObj.put("PT2", (Base64.encodeToString(iv, Base64.DEFAULT)));
                config.sendText(retObj.toJSONString());
            } else if(JsonMessages.getCid(jobj) == 70011) {
                if (aesKey==null || aesKey.equals("")){
                    byte[] bs = new byte[16];
                    SecureRandom r = new SecureRandom();
                    r.nextBytes(bs);
                    aesKey = Base64.encodeToString(bs, Base64.DEFAULT).substring(0,16);
                    app.saveString("aes_key", aesKey);
                }
                JSONObject retObj = new JSONObject();
                byte[] enc = RsaUtil.encrypt(aesKey.getBytes(), PUBLIC_KEY);
                retObj.put("PT1", (Base64.encodeToString(enc, Base64.DEFAULT)));
                byte[] iv = CipherUtil.encrypt(validData, aesKey, aesKey);
                retObj.put("PT2", (Base64.encodeToString(iv, Base64.DEFAULT)));
                config.sendText(retObj.toJSONString());
            } else if (JsonMessages.getCid(jobj) == 10011 || JsonMessages.getCid(jobj) == 10191) {
                // 生成aes 密码
                byte[] bs = new byte[16];
                SecureRandom r = new SecureRandom();
                r.nextBytes(bs);
                aesKey = Base64.encodeToString(bs, Base64.DEFAULT).substring(0,16);
                app.saveString("aes_key", aesKey);
                JSONObject retObj = new JSONObject();
                byte[] enc = RsaUtil.encrypt(aesKey.getBytes(), PUBLIC_KEY);
                retObj.put("PT1", (Base64.encodeToString(enc, Base64.DEFAULT)));
                byte[] iv = CipherUtil.encrypt(validData, aesKey, aesKey);
                retObj.put("PT2", (Base64.encodeToString(iv, Base64.DEFAULT)));
                config.sendText(retObj.toJSONString());
            }
            else {
                if (aesKey.length() == 16)
                {
                    config.sendBytes(CipherUtil.encrypt(validData, aesKey, aesKey));
                }
                else
                {
                    // 密码长度不是16实际上不会发生这种情况。
                    app.writeLog("AES_KEY length =" + aesKey.length() + ",it is not happen");
                }
            }
            return  true;
        } catch (Exception ex) {
            ex.printStackTrace();
            app.writeLog("sendWebsocketEndpointMsg error:" + ex.getMessage());
            closeWebSocket();
        }
        return false;
    }



    /**
     * 保存设备的开机时间
     *
     * @param key 用于保存数据的键
     * @param dataKey 开机时间
     */
    private void savePowerOnTime(String key, String dataKey) {
        if (key == null || dataKey == null || key.length() == 0 || dataKey.length() == 0){
            return;
        }
        app.saveString(key + "device_power_on_time", dataKey);

    }
}
