package com.torvetor.client.services;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model.ChatMessage;
import app.model.FamilyGroup;
import app.model.GeoFence;
import app.model.RequestState;

import app.chat.ChatDatabase;

import network.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import settings.SettingsStore;

import spam.SpamFilter;

import app.util.BackgroundTask;
import app.util.CipherUtil;
import app.util.FileUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;

/**
 * A background service that holds the server link and the app-wide chat state, and turns server
 * responses into stored messages, counts and broadcasts.
 */
public class NetService extends Service implements ResponseListener {

    private TorvetorApp app;
    private ResponseListener callback;

    private long connectStartTime;
    private long connectedTime;
    private String aesKey = null;
    private Handler mainHandler = null;
    private Handler workHandler = null;
    private Handler timerHandler = null;
    private Handler handler = null;
    private List<RequestState> pendingRequests = new ArrayList<>();
    private boolean connected = false;
    private boolean reconnecting = false;
    private int serverPort = 3014;
    private SettingsStore config = null;
    private ArrayList<FamilyGroup> groups;
    private boolean initialized = false;
    private int retryCount = 0;
    /**
     * This is static, so the last heartbeat time is shared across all instances of the service.
     */
    public static long lastHeartbeatTime;
    /**
     * 270 * 1000 ms makes the heartbeat interval 270 seconds.
     */
    private int heartbeatInterval = 270 * 1000;
    private int failCount = 0;
    private int errorCount = 0;
    private String lastError = null;
    private long lastHeartbeat;
    private boolean pongReceived = false;
    private static int counter = 0;
    /**
     * MAX_NO_PONG is the number of missed pong replies, here 2, that the heartbeat logic is
     * allowed.
     */
    private static int MAX_NO_PONG = 2;

    private BroadcastReceiver receiver;
    private BroadcastReceiver networkReceiver;

    /**
     * Callback run once an operation has finished.
     */
    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Builds the listener that handles the server responses, keyed by CID. It works on the app's
     * shared message lists and maps, so it must run where those are not changed at the same time.
     */
    private void initResponseListener() {
        callback = new ResponseListener() {
            @Override
            public void onResponse(JSONObject request, JSONObject response) {

                // Each response is routed by its numeric CID. An unknown CID does nothing, and a
                // missing CID throws before the switch.
                int cid = ((Integer)response.get("CID")).intValue();

                Date st = new Date();

                switch (cid) {
                    case 40132: //消息列表
                        // Only result code 1 is processed. Every other code is ignored for this
                        // CID.
                        if (JsonMessages.getResultCode(response) ==  1) {
                            HashMap r = JsonMessages.getPayload(request);

                            String k = (String) r.get("Key");
                            // The part after "/MSG/" (five characters) is the key the request
                            // itself asked about. Entries equal to it are skipped below, so that
                            // message is never fetched again.
                            String k1 = k.substring(k.indexOf("/MSG/") + 5);
                            // The group id sits between the three-character prefix and "/MSG/".
                            // For "GP/g1/MSG/k" this gives "g1".
                            String GID = k.substring(3, k.indexOf("/MSG/"));

                            ArrayList<ChatMessage> msgs = new ArrayList<>();
                            ArrayList<ChatMessage> msgHistory = app.getChatMessages(GID);
                            int msgHistoryCount = msgHistory.size();
                            // Only the newest ten messages from the loaded chat are used for the
                            // comparison. Fewer are taken when the chat holds fewer than ten.
                            for (int i = 0; i < 10; i++) {
                                if (i < msgHistoryCount) {
                                    msgs.add(msgHistory.get(msgHistoryCount - 1 - i));
                                }
                            }

                            // The cached messages for the group add up to ten more candidates.
                            // This map may have no entry for the group, hence the null check.
                            msgHistory = app.getCachedMessages().get(GID);
                            if (msgHistory != null) {
                                msgHistoryCount = msgHistory.size();
                                for (int i = 0; i < 10; i++) {
                                    if (i < msgHistoryCount) {
                                        msgs.add(msgHistory.get(msgHistoryCount - 1 - i));
                                    }
                                }
                            }

                            // Sorting is needed because the loop below reads msgs from its end as
                            // newest first. The two sources are appended in separate runs, so they
                            // are not ordered on their own.
                            Collections.sort(msgs);



                            Iterator k2 = ((JSONArray) JsonMessages.getPayload(response).get("List")).iterator();

                            String k3;
                            String k4;

                            String st2;
                            int msgs_size = msgs.size();
                            // The key list for the group is created on first use and then emptied,
                            // so it never carries entries over from an earlier listing.
                            if (app.getMessageKeyLists().get(GID) == null) {
                                app.getMessageKeyLists().put(GID, new ArrayList<>());
                            }

                            (app.getMessageKeyLists().get(GID)).clear();

                            while (k2.hasNext()) {
                                // Each list entry drops its first three characters, the "GP/"
                                // prefix. It then drops everything up to the first slash plus four
                                // more characters, which skips "/MSG/" and leaves only the time
                                // key. For "GP/g1/MSG/k" this yields "k".
                                k3 = k2.next().toString().substring(3);
                                k4 = k3.substring(k3.indexOf('/') + 5);
                                LogUtil.debug("johndoe:listkey=" + TimeUtil.keyToTime(k4));
                                if (k4.equals(k1)) {
                                    continue;
                                }

                                st2 = TimeUtil.keyToTime(k4);

                                // The sorted local messages are walked from the newest backwards.
                                // An equal time means the message is already held. The first older
                                // local message means this key is absent locally, so it is
                                // fetched. Only one request is made per key because both branches
                                // break.
                                for (int i = 0; i < msgs_size; i++) {
                                    String st1 = msgs.get(msgs_size - i - 1).getTime();
                                    LogUtil.debug("johndoe:st=" + st2 + "   :chattime=" + st1);
                                    if (st2.compareTo(st1) == 0) {
                                        //表示当前已存在的消息
                                        LogUtil.debug("johndoe:find chat key");
                                        break;
                                    } else if (st2.compareTo(st1) > 0) {
                                        //表示不存在的消息
                                        LogUtil.debug("johndoe:no find chat key");
                                        requestKey("GP/" + GID + "/MSG/" + TimeUtil.timeToKey(st2));
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 40122: //消息推送
                        final int rcode = (int) JsonMessages.getResultCode(response);
                        if (1 == rcode) {
                            JSONObject pl = (JSONObject) request.get("PL");
                            String k = (String) pl.get("Key");
                            // The group id is the text between "GP/" and the next slash. The
                            // prefix is only checked afterwards, so a key shorter than three
                            // characters or without a slash would throw here first.
                            String subs = k.substring(3);
                            String GID = subs.substring(0, subs.indexOf("/"));

                            if (k.substring(0, 3).equals("GP/")) {

                                int msgType = 0;
                                // The message kind comes from the segment inside the key. "/MSG/"
                                // gives 1, "/GPMSG/" gives 2, "/WARNING/" gives 3, and any other
                                // key gives 0.
                                if (k.indexOf("/MSG/") != -1) {
                                    msgType = 1;
                                } else if (k.indexOf("/GPMSG/") != -1) {
                                    msgType = 2;
                                } else if (k.indexOf("/WARNING/") != -1) {
                                    msgType = 3;
                                }
                                dispatchMessages(msgType, GID, (JSONObject) response.get("PL"));
                            } else if (k.substring(0, 3).equals("EP/")) {

                            }
                        }
                        else if(-12 == rcode) {
                            LogUtil.error("error rc = " + rcode);
                        } else if ((-200 == rcode)) {
                            LogUtil.error("error rc = " + rcode);
                        }
                        break;
                    case 40142: //消息内容
                        int rc = JsonMessages.getResultCode(response);
                        if (rc ==  1) {
                            HashMap r = (JSONObject) request.get("PL");
                            StringBuilder keyBegin = new StringBuilder((String) r.get("KeyBegin"));

                            String type = keyBegin.substring(0, 3);
                            if (type.equals("GP/")) {
                                String k = "";
                                if (keyBegin.indexOf("/MSG/") != -1) {

                                    String GID = keyBegin.substring(3, keyBegin.indexOf("/MSG/"));
                                    k = keyBegin.substring(keyBegin.indexOf("/MSG/") + 5);

                                    StringBuilder keyEnd = new StringBuilder((String) r.get("KeyEnd"));

                                    HashMap rpl = (JSONObject) response.get("PL");
                                    Integer s = (Integer) rpl.get("Size");
                                    // A Size from 1 to 200 means a known count. At most 15 items
                                    // are fetched now and the rest is stored as the remaining
                                    // count. For example, Size 40 fetches 15 and stores 25. Size 9
                                    // fetches 9 and stores 0.
                                    if (s <= 200 && s > 0) {
                                        if (s > 15) {
                                            requestFileChunk(15, keyBegin.toString());

                                            app.getRemainingChatCounts().put(GID, (s - 15));
                                        } else {
                                            requestFileChunk(s, keyBegin.toString());
                                            app.getRemainingChatCounts().put(GID, 0);
                                        }
                                    } else if (s == -1) {
                                        requestFileChunk(15, keyBegin.toString());
                                        app.getRemainingChatCounts().put(GID, 0xb9);
                                    } else if (s == -2) {
                                    }
                                } else if (keyBegin.indexOf("/GPMSG/") != -1) {

                                    String GID = keyBegin.substring(3, keyBegin.indexOf("/GPMSG/"));

                                    StringBuilder keyEnd = new StringBuilder((String) r.get("KeyEnd"));

                                    HashMap rpl = (JSONObject) response.get("PL");
                                    Integer s = (Integer) rpl.get("Size");
                                    // Same paging rule as the chat branch, kept in the group
                                    // message counts. Size 1 to 200 fetches up to 15 and stores
                                    // the remainder.
                                    if (s <= 200 && s > 0) {
                                        if (s > 15) {
                                            requestFileChunk(15, keyBegin.toString());
                                            app.getRemainingGroupMsgCounts().put(GID, (s - 15));
                                        } else {
                                            requestFileChunk(s, keyBegin.toString());
                                            app.getRemainingGroupMsgCounts().put(GID, 0);
                                        }
                                    } else if (s == -1) {
                                        requestFileChunk(15, keyBegin.toString());
                                        app.getRemainingGroupMsgCounts().put(GID, 0xb9);
                                    } else if (s == -2) {
                                    }
                                } else if (keyBegin.indexOf("/WARNING/") != -1) {
                                    String GID = keyBegin.substring(3, keyBegin.indexOf("/WARNING/"));

                                    StringBuilder keyEnd = new StringBuilder((String) r.get("KeyEnd"));

                                    HashMap rpl = (JSONObject) response.get("PL");
                                    Integer s = (Integer) rpl.get("Size");
                                    // Same paging rule again, kept in the warning counts. Up to 15
                                    // are fetched now and the remainder is stored per group.
                                    if (s <= 200 && s > 0) {
                                        if (s > 15) {
                                            requestFileChunk(15, keyBegin.toString());
                                            app.getRemainingWarningCounts().put(GID, (s - 15));
                                        } else {
                                            requestFileChunk(s, keyBegin.toString());
                                            app.getRemainingWarningCounts().put(GID, 0);
                                        }
                                    } else if (s == -1) {
                                        requestFileChunk(15, keyBegin.toString());
                                        app.getRemainingWarningCounts().put(GID, 0xb9);
                                    } else if (s == -2) {
                                    }
                                }
                            } else if (type.equals("EP/")) {

                            }

                        } else if(-12 == rc) {
                            LogUtil.error("error rc = " + rc);
                        } else if ((-200 == rc)) {
                            LogUtil.error("error rc = " + rc);
                        }
                        break;
                    case 40152: //消息内容
                        int rc1 = JsonMessages.getResultCode(response);

                        if (rc1 ==  1) {
                            HashMap r = (JSONObject) request.get("PL");

                            ChatMessage cm = new ChatMessage();

                            String k = (String) r.get("Key");
                            String type = k.substring(0, 3);
                            if (type.equals("GP/")) {
                                String k1 = k.substring(3);
                                // The key is the text after the group id's slash plus four
                                // characters, which skips "MSG/". The group id is the text before
                                // that slash.
                                String key = k1.substring(k1.indexOf('/') + 5);
                                String GID = k1.substring(0, k1.indexOf('/'));

                                FamilyGroup group = null;

                                boolean g_finded = false;
                                // A message is only stored for a group the current user belongs
                                // to. For an unknown group the whole listener returns here, so
                                // none of the later steps run.
                                for (FamilyGroup gg : app.getCurrentUser().getGroups()) {
                                    if (GID.equals(gg.getGid())) {
                                        group = gg;
                                        g_finded = true;
                                        break;
                                    }
                                }

                                if (!g_finded) {
                                    return;
                                }

                                final HashMap pl = (JSONObject) response.get("PL");

                                // Only these nine payload types are handled. Any other type falls
                                // through with nothing stored.
                                if (pl.get("Type").equals("voice") || pl.get("Type").equals("sos") || pl.get("Type").equals("record")
                                        || pl.get("Type").equals("sms") || pl.get("Type").equals("steps") || pl.get("Type").equals("battery")
                                        || pl.get("Type").equals("groupBody") || pl.get("Type").equals("simChange") || pl.get("Type").equals("securityArea")) {

                                    // Messages sent by the current user's own EID are ignored
                                    // here. So the sender branch below always marks messages as
                                    // received.
                                    if (!pl.get("EID").equals(app.getCurrentUser().getEid())) {
                                        if (pl.get("Type").equals("voice")) {
                                            cm.setType(1);
                                        } else if (pl.get("Type").equals("sos")) {
                                            cm.setType(2);
                                            cm.setSubType(2);

                                            String ss = TimeUtil.currentTime();
                                            app.writeLog("sos receive record time=" + ss + "line=" + LogUtil.getCallerLineNumber());

                                            // An sos or forced record from a device cancels any
                                            // running record task for that EID. It also clears the
                                            // device's recording flag, so a new recording can
                                            // start.
                                            if (app.getRecordTasks().get((String) pl.get("EID")) != null) {
                                                BackgroundTask b = (BackgroundTask) app.getRecordTasks().get((String) pl.get("EID"));
                                                b.setCancelled(true);
                                            }

                                            app.getRecordingStates().put((String) pl.get("EID"), false);

                                        } else if (pl.get("Type").equals("record")) {
                                            cm.setType(3);

                                            cm.setSubType(2);

                                            app.writeLog("handleC2eResp receive force record " + LogUtil.getCallerLineNumber());

                                            if (app.getRecordTasks().get((String) pl.get("EID")) != null) {
                                                BackgroundTask b = (BackgroundTask) app.getRecordTasks().get((String) pl.get("EID"));
                                                b.setCancelled(true);
                                            }

                                            app.getRecordingStates().put((String) pl.get("EID"), false);
                                        } else if (pl.get("Type").equals("sms")) {
                                            cm.setType(10);
                                        } else if (pl.get("Type").equals("securityArea")) {
                                            cm.setType(8);
                                        } else if (pl.get("Type").equals("battery")) {
                                            cm.setType(11);
                                        } else if (pl.get("Type").equals("groupBody")) {
                                            cm.setType(4);
                                        } else if (pl.get("Type").equals("steps")) {
                                            cm.setType(12);
                                        } else if (pl.get("Type").equals("simChange")) {
                                            cm.setType(13);
                                        }

                                        // Group membership events take their time from the body's
                                        // timestamp. All other types derive it from the time key,
                                        // and that time is the duplicate check's identity.
                                        if (pl.get("Type").equals("groupBody")) {
                                            Map body = (JSONObject) pl.get("Content");
                                            String time = (String) body.get("timestamp");
                                            cm.setTime(time);
                                        } else {
                                            String stime = TimeUtil.keyToTime(key);
                                            cm.setTime(stime);
                                        }

                                        if (pl.get("Duration") != null) {
                                            cm.setDuration((int) pl.get("Duration"));
                                        }

                                        cm.setEid((String) pl.get("EID"));

                                        if (!cm.getEid().equals(app.getCurrentUser().getEid())) {
                                            cm.setReceived(true);
                                        } else {
                                            cm.setReceived(false);
                                            cm.setStatus(1);
                                        }

                                        cm.setRead(false);

                                        cm.setGroupId(group.getGid());

                                        // A message counts as a duplicate when one already held in
                                        // the group has the same time string. Two messages stamped
                                        // the same time therefore keep only the first.
                                        boolean isDuplicate = false;
                                        for (ChatMessage cd : app.getChatMessages(group.getGid())) {
                                            if (cd.getTime().equals(cm.getTime())) {
                                                isDuplicate = true;
                                                break;
                                            }
                                        }

                                        if (!isDuplicate) {
                                            try {
                                                boolean spam_sms = false;
                                                if (pl.get("Type").equals("sms")) {
                                                    // The SMS payload is Base64 text. The sender is
                                                    // everything before the first space and the body is
                                                    // everything after the first newline. A message
                                                    // without a space throws, and the catch below drops
                                                    // it.
                                                    byte[] b = Base64.decode((String) pl.get("Content"), Base64.NO_WRAP);
                                                    String sms_message = FileUtil.bytesToString(b, 0, b.length);
                                                    cm.setContent(sms_message);

                                                    String sender = sms_message.substring(0, sms_message.indexOf(" "));
                                                    String content = sms_message.substring(sms_message.indexOf("\n") + 1);

                                                    // Spam is still stored, with status 5. It is never
                                                    // added to the visible chat list; instead a spam
                                                    // flag is set and a spam broadcast is sent.
                                                    spam_sms = new SpamFilter().isSpam(sender, content);
                                                    if (spam_sms) {
                                                        cm.setStatus(5);
                                                    }

                                                } else if (pl.get("Type").equals("securityArea")) {
                                                    Map warn = (JSONObject) pl.get("Content");
                                                    Map efence = (JSONObject) warn.get("EFence");
                                                    Map loc = (JSONObject) warn.get("Location");

                                                    GeoFence geofence = new GeoFence();
                                                    String address = null;
                                                    String addressDesc = null;
                                                    StringBuffer warn_message = new StringBuffer();
                                                    // The alert text is built as the formatted location
                                                    // time, then arrive or leave, then the fence name.
                                                    // Each part is left out when its source is missing,
                                                    // so the text may be empty.
                                                    if (loc != null) {
                                                        address = (String) loc.get("location");
                                                        addressDesc = (String) loc.get("desc");
                                                        String addressTime = (String) loc.get("timestamp");

                                                        if (addressTime != null) {
                                                            String warn_time = TimeUtil.formatTime(addressTime);
                                                            warn_message.append(warn_time);
                                                        }
                                                    }


                                                    if (efence != null) {
                                                        geofence.efid = (String) efence.get("EFID");
                                                        // Radius, Lat and Lng are read as boxed values
                                                        // straight from the JSON. A fence without them
                                                        // leaves those fields null in the stored fence info.
                                                        geofence.radius = (Integer) efence.get("Radius");
                                                        geofence.lat = (Double) efence.get("Lat");
                                                        geofence.lng = (Double) efence.get("Lng");
                                                        geofence.name = (String) efence.get("Name");
                                                        geofence.desc = (String) efence.get("Desc");
                                                        int ttype = (int) efence.get("Type");

                                                        if (ttype == 1) {
                                                            warn_message.append(getString(R.string.arrive));
                                                        } else if (ttype == 2) {
                                                            warn_message.append(getString(R.string.leave));
                                                        }
                                                        warn_message.append(geofence.name);
                                                    }

                                                    cm.setContent(warn_message.toString());
                                                    cm.setAddress("(" + address + ")");
                                                    cm.setFenceInfo(geofence.efid + "(" + geofence.lat + "," + geofence.lng + ")" + geofence.radius);
                                                    cm.setAddressDesc(addressDesc);
                                                } else if (pl.get("Type").equals("battery")) {
                                                    cm.setContent((String) pl.get("Content"));
                                                } else if (pl.get("Type").equals("groupBody")) {
                                                    Map body = (JSONObject) pl.get("Content");
                                                    String NickName = (String) body.get("NickName");
                                                    cm.setExtra(NickName);

                                                    String type1 = (String) body.get("Type");

                                                    // The body's Type string becomes the subtype. Values
                                                    // 1, 2 and 4 produce a join, quit or admin text.
                                                    // Value 3 or any other value leaves the content
                                                    // empty, and a non-numeric string throws into the
                                                    // catch.
                                                    cm.setSubType(Integer.valueOf(type1));

                                                    StringBuilder message = new StringBuilder();

                                                    switch (cm.getSubType()) {
                                                        case 1:
                                                            message.append(cm.getExtra());
                                                            message.append(getString(R.string.join_group));
                                                            message.append(group.getName());
                                                            break;
                                                        case 2:
                                                            message.append(cm.getExtra());
                                                            message.append(getString(R.string.quit_group));
                                                            message.append(group.getName());
                                                            break;
                                                        case 3:
                                                            break;
                                                        case 4:
                                                            message.append(cm.getExtra());
                                                            message.append(getString(R.string.become));
                                                            message.append(group.getName());
                                                            message.append(getString(R.string.admin));
                                                            break;
                                                    }

                                                    cm.setContent(message.toString());
                                                } else if (pl.get("Type").equals("steps")) {
                                                    cm.setContent((String) pl.get("Content"));
                                                } else if (pl.get("Type").equals("simChange")) {
                                                    cm.setContent(pl.get("Content").toString());
                                                } else {
                                                    // Voice and the other recording types carry Base64
                                                    // data. It is decrypted once the cipher is set up
                                                    // and written to a new file in the record directory.
                                                    // The message keeps that file's path as its extra.
                                                    byte[] b = Base64.decode((String) pl.get("Content"), Base64.NO_WRAP);
                                                    File file = new File(app.getRecordDir().getPath(), TorvetorApp.newRecordFileName());
                                                    FileOutputStream outStream = new FileOutputStream(file);

                                                    CipherUtil.init();

                                                    outStream.write(CipherUtil.decrypt(b));
                                                    outStream.close();

                                                    cm.setExtra(file.getPath());
                                                }

                                                // The in-memory list, unread counts and
                                                // notifications change only when the database insert
                                                // does not return -1. This keeps memory and storage
                                                // in step.
                                                if (ChatDatabase.getInstance(getApplicationContext()).insertMessage(group.getGid(), cm) != -1) {

                                                    app.updateGroupTime(group, TimeUtil.parseTime(TimeUtil.keyToTime(key)));

                                                    if (spam_sms) {
                                                        app.putBoolean("has_new_spam_sms" + group.getGid(), true);
                                                        Intent intent = new Intent("com.torvetor.client.action.receive.spam.sms.notice");
                                                        NetService.this.sendBroadcast(intent);
                                                    } else {
                                                        // The list is sorted again after adding, so the
                                                        // index broadcast points to where the message now
                                                        // sits.
                                                        app.getChatMessages(group.getGid()).add(cm);

                                                        Collections.sort(app.getChatMessages(group.getGid()));

                                                        Intent i = new Intent();
                                                        i.putExtra("index", app.getChatMessages(group.getGid()).indexOf(cm));
                                                        i.setAction("com.torvetor.client.action.processed.notify");
                                                        sendBroadcast(i);

                                                        // Unread counts grow when the message is for a group
                                                        // other than the current watch's, or for that group
                                                        // while the chat is not in the foreground. They are
                                                        // created at 1 on first use.
                                                        if (!group.getGid().equals(app.getCurrentUser().getCurrentWatch().getGroupId())) {
                                                            if (app.getUnreadCounts().get(group.getGid()) != null) {
                                                                app.getUnreadCounts().put(group.getGid(), app.getUnreadCounts().get(group.getGid()) + 1);
                                                            } else {
                                                                app.getUnreadCounts().put(group.getGid(), 1);
                                                            }

                                                            sendWatchMarkerRefresh(group.getGid());
                                                        } else if (!app.isChatForeground()) {
                                                            if (app.getUnreadCounts().get(group.getGid()) != null) {
                                                                app.getUnreadCounts().put(group.getGid(), app.getUnreadCounts().get(group.getGid()) + 1);
                                                            } else {
                                                                app.getUnreadCounts().put(group.getGid(), 1);
                                                            }
                                                            // In this branch the group equals the current
                                                            // watch's group, so refreshing either id refreshes
                                                            // the same marker.
                                                            sendWatchMarkerRefresh(app.getCurrentUser().getCurrentWatch().getGroupId());
                                                        }

                                                        // A notification is shown only when the group has a
                                                        // positive unread count. It uses the group's first
                                                        // watch, so a group with no watches would throw
                                                        // here.
                                                        if (app.getUnreadCounts().get(group.getGid()) != null && app.getUnreadCounts().get(group.getGid()) > 0) {

                                                            showNotification(app.getUnreadCounts().get(group.getGid()), group.getWatches().get(0), cm.getType(), cm.getContent());
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } else if (type.equals("EP/")) {

                            }
                        } else if(-12 == rc1) {
                            LogUtil.error("error rc = " + rc1);
                        } else if ((-200 == rc1)) {
                            LogUtil.error("error rc = " + rc1);
                        }
                        break;
                    case 50012:
                        final int rc2 = JsonMessages.getResultCode(response);
                        // The request payload is read but not used for this CID.
                        final HashMap r50012 = (JSONObject) request.get("PL");

                        if (1 == rc2) {
                            final JSONObject pl2 = (JSONObject) response.get("PL");
                            if (pl2 != null) {
                                // A successful location result with a payload is handled as source
                                // 0 and then written to the log.
                                handleLocationResult(pl2, 0);
                                app.writeLog("get location=" + pl2.toString());
                            }
                        } else if (-12 == rc2) {
                            LogUtil.error("error rc = " + rc2);
                        } else if ((-200 == rc2)) {
                            LogUtil.error("error rc = " + rc2);
                        } else {
                            LogUtil.error("error rc = " + rc2);
                        }

                        break;

                    case 60052:
                        //mapmget
                        final int rc4 = JsonMessages.getResultCode(response);
                        final HashMap r60052 = (JSONObject) request.get("PL");
                        final HashMap pl3 = (JSONObject) response.get("PL");

                        if (1 == rc4) {
                            // Battery level and power-on time are stored under the EID taken from
                            // the request, not from the response.
                            if (r60052 != null && pl3 != null) {
                                String r = (String) r60052.get("EID");
                                String b = (String) pl3.get("battery_level");

                                updateBattery(r, b);

                                String pt = (String) pl3.get("device_power_on_time");

                                savePowerOnTime(r, pt);
                            }
                        } else {
                            LogUtil.error("mapmget error rc = " + rc4);
                        }

                        break;

                    case 70072: {
                        final int rc16 = JsonMessages.getResultCode(response);
                        if (1 == rc16) {
                            // A successful result writes a fixed marker under a key that includes
                            // the current user's EID.
                            app.putString("cloudbridge_yestoday_stat" + app.getCurrentUser().getEid(), "**********");
                        }
                        break;
                    }
                }
            }
        };
    }

}
