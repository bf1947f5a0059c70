package com.torvetor.client.services;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Toast;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.SetDeviceNumberActivity;
import com.torvetor.client.activitys.WelcomeActivity;
import com.torvetor.client.utils.LogUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.ChatMessage;
import model.ContactItem;
import model.EventRecord;
import app.model.FamilyGroup;
import app.model.RequestState;
import app.model.WatchInfo;

import app.chat.ChatDatabase;
import app.chat.ContactDao;
import app.chat.UserRelationDao;

import listener.ResponseListener;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import util.DeviceUtil;
import app.util.DialogUtil;
import app.util.FileUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

/**
 * Long-lived service that owns the server connection and, as the ResponseListener, turns each
 * server message into app state changes and broadcasts keyed by the message's CID and, for
 * notices, its PL "sub_action".
 */
public class NetService extends Service implements ResponseListener {

    private ArrayList<FamilyGroup> groups;
    private BroadcastReceiver receiver;
    private long lastHeartbeat;
    private BroadcastReceiver networkReceiver;
    private ResponseListener callback;
    private TorvetorApp app;
    private String serverHost;
    private long connectStartTime;
    private long connectedTime;
    private long lastConnectTime;

    private String aesKey = null;
    private Handler mainHandler = null;
    private Handler backgroundHandler = null;
    private Handler handler = null;

    private List<RequestState> pendingRequests = new ArrayList<RequestState>();

    private boolean connected = false;
    private int retryCount = 0;

    private boolean reconnecting = false;

    private String serverHost2 = "203.0.113.10";
    private int serverPort = 3014;
    private boolean reconnecting2 = false;

    private boolean loginFlag = false;
    private int loginAttempts = 0;
    private boolean loginSent = false;

    private int heartbeatInterval = 270000;

    private ContactItem codec = new ContactItem();

    private int failCount = 0;
    private int errorCount = 0;
    private String lastError = null;
    List<EventRecord> eventRecords = new ArrayList<>();
    private boolean isRunning = false;

    @Override
    public void handleResponse(JSONObject req, JSONObject resp) {
        // The result code defaults to 0 when "RC" is absent, so notices without RC fall through
        // none of the rc == 1 or rc < 0 branches below.
        int cid = JsonMessages.getCid(resp);
        JsonMessages.getSerialNumber(resp);
        int rc = 0;
        if (resp.containsKey("RC")) {
            rc = JsonMessages.getResultCode(resp);
        }
        if (rc < 0) {
            JsonMessages.getResultMessage(resp);
        }

        // CID 2 is dropped before any other handling, including the logging below.
        if (cid == 2) {
            return;
        }
        // Any CID below 1000 is only logged; the get on "PL" throws if PL is missing or not a JSON
        // object, so such messages must carry a PL object.
        if (cid < 1000) {
            LogUtil.error("msg cid:" + cid);
            ((JSONObject) resp.get("PL")).get("ss");
            return;
        }

        switch (cid) {
            case 10012: {
                // The result code is read again without the "RC" presence check used above.
                rc = JsonMessages.getResultCode(resp);
                // On success the session id and EID are stored before the broadcasts, so receivers
                // of those broadcasts already see the new session.
                if (rc == 1) {
                    String sid = (String) resp.get("SID");
                    app.setSessionId(sid);

                    String eid = (String) JsonMessages.getPayload(resp).get("EID");
                    app.getCurrentUser().setEid(eid);
                    app.setStringValue("login_eid", eid);
                    // A relogin only re-fetches offline chat; a fresh login queries groups and
                    // asks for offline chat through the "get_offline_chat" extra instead, so
                    // offline chat is requested once on either path.
                    if (isRelogin()) {
                        sendBroadcast(new Intent("com.torvetor.client.action.get.offline.chat.msg"));
                    } else {
                        Intent intent = new Intent("com.torvetor.client.action.query.groups");
                        intent.putExtra("get_offline_chat", 1);
                        sendBroadcast(intent);
                        if (app.isShowSplash() && !app.isCertified()) { // only first time
                            app.onFirstLogin();
                        }
                    }

                    // Login state is set only on success; failures leave it as it was.
                    app.setLoginState(259);
                    setLoggedIn(true);
                    errorCount = 0;
                    break;
                }
                // Codes -200, -201 and -202 only close the socket and keep the user signed in;
                // every other failure logs the user out.
                if (rc != -200 && rc != -201 && rc != -202) {
                    app.logout("login resp fail");
                    break;
                }
                closeWebSocket();
                break;
            }
            case 20092: {
                // A -14 result is ignored here; session expiry is handled under CID 70012.
                if (rc == -14) {
                    break;
                }
                if (rc == 1) {
                    // A return of -1 from updateGroups selects the reset-watch broadcast instead
                    // of the full group refresh.
                    int list = app.updateGroups(JsonMessages.getPayloadArray(resp));
                    // With no family or no watch left, control skips to the "not in group" dialog,
                    // which logs out when confirmed.
                    if (app.getCurrentUser().getFamilyCount() != 0
                            && app.getCurrentUser().getWatchList() != null
                            && app.getCurrentUser().getWatchList().size() != 0) {
                        if (list == -1) {
                            app.getBroadcastManager().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
                        } else {
                            sendBroadcast(new Intent("com.torvetor.client.action.refresh.allgroups"));
                        }
                        int offlineChatFlag = 0;
                        // The flag comes from the original request's PARAM; if PARAM is missing or
                        // the flag is absent or not an Integer, the exception is swallowed and the
                        // flag stays 0.
                        try {
                            JSONObject param = (JSONObject) req.get("PARAM");
                            offlineChatFlag = (Integer) param.get("get_offline_chat");
                        } catch (Exception e) {
                        }

                        if (offlineChatFlag == 1) {
                            sendBroadcast(new Intent("com.torvetor.client.action.get.offline.chat.msg"));
                        }
                        break;
                    }
                    // The dialog is shown only while the app is in the foreground, so in the
                    // background the user stays signed in with no group.
                    if (app.isAppForeground()) {
                        DialogUtil.showDialog(getApplicationContext()
                                , getString(R.string.prompt), getString(R.string.not_in_group_info)
                                , null, null, new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                app.logout("CID_QUERY_MYGROUPS_RESP no group be out");
                            }
                        }, getText(R.string.confirm).toString());
                    }
                    break;
                }
                // -200 and -201 are treated as expected failures and are not logged.
                if (rc != -200 && rc != -201) {
                    LogUtil.error("resp rc error:" + rc);
                    LogUtil.error("resp error rn" + JsonMessages.getResultMessage(resp));
                }
                break;
            }
            case 20172: {
                Intent intent = new Intent("com.torvetor.client.action.receive.join.watch.resp");
                intent.putExtra("json_msg", resp.toJSONString());
                sendBroadcast(intent);
                break;
            }
            case 30012: {
                JSONObject pl = (JSONObject) resp.get("PL");
                if (pl == null) {
                    break;
                }
                // A PL carrying "EFID" is a safe-area alert and is forwarded whole, before
                // sub_action is ever read.
                if (pl.containsKey("EFID")) {
                    Intent intent = new Intent("com.torvetor.client.action.warnning.safearea");
                    intent.putExtra("json_msg", resp.toJSONString());
                    sendBroadcast(intent);
                    break;
                }
                // When the notice carries RC, only sub_action 301 with RC 1 is forwarded; all
                // other RC-bearing notices stop here.
                if (resp.containsKey("RC")) {
                    if (rc == 1) {
                        String seid = (String) resp.get("SEID");
                        if (pl.get("sub_action") == null) {
                            app.writeLog("e2g server notice respMsg content= " + resp.toString());
                            break;
                        }
                        // The cast assumes sub_action arrives as an Integer; a different JSON
                        // number type throws ClassCastException.
                        int subAction = (Integer) pl.get("sub_action");
                        if (subAction != 301) {
                            break;
                        }
                        Intent intent = new Intent("action.testpoint.watchdata");
                        intent.putExtra("watchdata", resp.toJSONString());
                        sendBroadcast(intent);
                    }
                    break;
                }

                // Notices with no sub_action are only written to the app log.
                if (pl.get("sub_action") == null) {
                    app.writeLog("e2g server notice respMsg content= " + resp.toString());
                    break;
                }

                // Most sub-actions forward the whole message as "json_msg" to a matching
                // broadcast; only 202, 205, 220, 501 and 721 do more than that.
                switch ((Integer) pl.get("sub_action")) {
                    case 100: {
                        Intent intent = new Intent("com.torvetor.client.action.location.resp");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 102:
                    case 105: {
                        Intent intent = new Intent("com.torvetor.client.action.receive.chatmsg");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 106: {
                        Intent intent = new Intent("com.torvetor.client.action.select.trace.to.mode");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 154: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.shutdown.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 164: {
                        Intent intent = new Intent("com.torvetor.client.action.warnning.power");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 171: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.slience_time.set.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 172: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.slience_time.changed.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 173: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.slience_time.delete.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 175: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.alarm.setting.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 176: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.alarm.delete.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 200: {
                        // A PL carrying RC is the answer to a join request; without RC it is a new
                        // request from someone else.
                        if (pl.containsKey("RC")) {
                            Intent intent = new Intent("com.torvetor.client.action.receive.resojoingroup");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        Intent intent = new Intent("com.torvetor.client.action.receive.reqjoingroup");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 202: {
                        String groupId = (String) pl.get("GID");
                        String watchId = (String) pl.get("EID");
                        // The group list is re-queried before the change broadcast, so the groups
                        // are refreshed even if no receiver handles the change.
                        sendBroadcast(new Intent("com.torvetor.client.action.query.groups"));
                        Intent groupChangeIntent = new Intent("com.torvetor.client.action.receive.groupchange");
                        groupChangeIntent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(groupChangeIntent);
                        break;
                    }
                    case 205: {
                        sendBroadcast(new Intent("com.torvetor.client.action.contact.change"));
                        break;
                    }
                    case 220: {
                        String gid = (String) pl.get("GID");
                        String eid = (String) pl.get("EID");
                        // 只有自己的消息才会处理
                        if (eid != null && eid.length() != 0 && !eid.equalsIgnoreCase(app.getCurrentUser().getEid())) {
                            break;
                        }

                        WatchInfo remove = null;
                        // The family list is changed while it is being iterated; this is allowed
                        // only because the loop breaks straight after remove.
                        for (FamilyGroup group : (groups = app.getCurrentUser().getFamilyList())) {
                            // The get throws if the notice has no GID.
                            if (gid.equals(group.getFamilyId())) {
                                // The first watch of the group is taken as the group's watch, so a
                                // group with no watches throws here.
                                remove = (WatchInfo) group.getWatches().get(0);
                                groups.remove(group);

                                UserRelationDao dao = UserRelationDao.getInstance(getApplicationContext());
                                dao.deleteFamily(gid);

                                app.getCurrentUser().getWatchList().remove(remove);

                                // If another watch remains, focus moves to the first one only when
                                // the removed watch had focus; with none left the user is logged
                                // out.
                                if (app.getCurrentUser().getWatchList().size() > 0) {
                                    if (remove.equals(app.getCurrentUser().getFocusWatch())) {
                                        app.setFocusWatch(app.getCurrentUser().getWatchList().get(0));
                                        app.getBroadcastManager().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
                                    } else {
                                        Intent intent = new Intent("com.torvetor.client.action.unbind.otherwatch");
                                        intent.putExtra("family_id", remove.getFamilyId());
                                        app.getBroadcastManager().sendBroadcast(intent);
                                    }
                                } else {
                                    app.logout("e2e be remove by admin");
                                }
                                break;
                            }
                        }
                        // The toast shows only when a matching group was found and removed.
                        if (remove != null) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(remove.getNickname());
                            builder.append(getText(R.string.family_suffix));
                            ToastHelper.showMultilineToast(NetService.this, getString(R.string.remove_by_admin) + builder.toString(), Toast.LENGTH_SHORT);
                        }
                        break;
                    }
                    case 300: {
                        Intent intent = new Intent("com.torvetor.client.action.firmware.update.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 304: {
                        Intent intent = new Intent("com.torvetor.client.action.receive.voltage.curve.notice");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 501: {
                        LogUtil.info(pl.toString());
                        String watch_id = (String) pl.get("EID");
                        //时间戳+手表状态
                        String watch_status = (String) pl.get("watch_status");
                        //更新电量
                        String watch_battery = (String) pl.get("battery_level");
                        String watch_state = (String) pl.get("status");
                        //时间戳+信号等级
                        String signal_level = (String) pl.get("signal_level");
                        //时间戳+实时步数
                        String cur_steps = (String) pl.get("cur_steps");

                        saveSilentTime(watch_id, (String) pl.get("SleepList"));

                        if (watch_status != null) {
                            // watch_status is expected as "<timestamp>_<status>" with a timestamp
                            // of at least 12 characters; for "202401011230xx_2" status is 2 and
                            // the stored timestamp is "202401011230". A value without "_" throws.
                            int status = Integer.valueOf(watch_status.split("_")[1]);
                            String preTimeStamp = watch_status.substring(0, 12);
                            notifyWatchStatusChange(watch_id, status);
                            setWatchState(watch_id, preTimeStamp, status);
                        }

                        if (watch_state != null) {
                            updateWatchState(watch_id, Integer.valueOf(watch_state));
                        }

                        if (watch_battery != null) {
                            // battery_level is expected as "<timestamp>_<level>"; the level is
                            // stored on the matching watch and the timestamp under
                            // "<eid>battery_timestamp".
                            String ts[] = watch_battery.split("_");
                            int b = Integer.valueOf(ts[1]);

                            for (WatchInfo wa : app.getCurrentUser().getWatchList()) {
                                if (watch_id.equals(wa.getEid())) {
                                    app.setWatchBattery(wa, b);
                                    app.setStringValue(watch_id + "battery_timestamp", ts[0]);
                                    sendBroadcast(new Intent("com.torvetor.client.action.battery.change"));
                                    break;
                                }
                            }
                        }

                        // The title refresh is sent only when a focus watch exists, but it carries
                        // the notice's watch_id rather than the focus watch.
                        if (app.getCurrentUser().getFocusWatch() != null) {
                            app.getCurrentUser().getFocusWatch().getEid();
                            Intent intent = new Intent("com.torvetor.client.action.referesh.watchtitle");
                            intent.putExtra("watch_id", watch_id);
                            if (watch_battery != null) {
                                intent.putExtra("battery_level", watch_battery);
                            }
                            sendBroadcast(intent);
                        }

                        String health_data = (String) pl.get("health_info");
                        if (health_data != null && health_data.length() > 0) {
                            // Assumes health_info parses to a JSON object; the steps and timestamp
                            // read from it are not used further, and the raw string is what gets
                            // forwarded.
                            JSONObject jsonData = (JSONObject) JSONValue.parse(health_data);
                            String cur_step = (String) jsonData.get("steps");
                            String timestamp = (String) jsonData.get("timestamp");

                            Intent intent = new Intent("com.torvetor.client.action.watch.health_data.notice");
                            intent.putExtra("json_msg", health_data);
                            sendBroadcast(intent);
                        }

                        if (signal_level != null) {
                            app.setStringValue(watch_id + "signal_level", signal_level);
                            Intent intent = new Intent("com.torvetor.client.action.cloud.bridge.signal.change");
                            intent.putExtra("watch_id", watch_id);
                            intent.putExtra("signal_level", signal_level);
                            sendBroadcast(intent);
                        }

                        if (cur_steps != null) {
                            LogUtil.info("发送广播！" + cur_steps);
                            app.setStringValue(watch_id + "cur_steps", cur_steps);
                            Intent intent = new Intent("com.torvetor.client.action.cloud.bridge.steps.change");
                            intent.putExtra("watch_id", watch_id);
                            intent.putExtra("cur_steps", cur_steps);
                            sendBroadcast(intent);
                        }

                        String autoUpgrade = (String) pl.get("watch_auto_upgrade");
                        if (autoUpgrade != null) {
                            WatchInfo wa = app.getCurrentUser().findWatch(watch_id);
                            if (wa != null) {
                                wa.setAutoUpgrade(Integer.valueOf(autoUpgrade));
                                app.setIntValue(wa.getEid() + "watch_auto_upgrade", wa.getAutoUpgrade());
                            }
                        }

                        if (pl.containsKey("SilenceList")) {
                            updateSilentTimes(watch_id, (String) pl.get("SilenceList"));
                        }

                        if (pl.containsKey("operation_mode_value")) {
                            String value = (String) pl.get("operation_mode_value");
                            if (value != null && value.length() > 0) {
                                // Only non-empty values are stored, and a non-numeric value throws
                                // NumberFormatException.
                                app.setIntValue(watch_id + "operation_mode_value", Integer.parseInt(value));
                                Intent intent = new Intent("com.torvetor.client.action.operationmode.update");
                                sendBroadcast(intent);
                            }
                        }

                        if (pl.containsKey("device_power_on_time")) {
                            // A power-on time is treated as the watch being online, so state 2 is
                            // broadcast with the current time cut to 12 characters.
                            savePowerOnTime(watch_id, (String) pl.get("device_power_on_time"));
                            Intent intent = new Intent("com.torvetor.client.action.receive.watch.state.change");
                            intent.putExtra("watch_id", watch_id);
                            intent.putExtra("watch_status", 2);
                            intent.putExtra("timestamp", TimeUtil.getCurrentTime().substring(0, 12));
                            sendBroadcast(intent);
                        }

                        break;
                    }
                    case 721: // 广告开关
                        if (pl.get("GLOBAL:splashOnOff:SW203") != null) {
                            // Only "0" and "1" change the splash setting, and each state is kept
                            // both in memory and in preferences; other numbers are ignored, and a
                            // non-numeric value throws.
                            Integer onOff = Integer.parseInt((String) pl.get("GLOBAL:splashOnOff:SW203"));
                            if (onOff == 0) {
                                app.setSplashAdEnabled(false);
                                app.setIntValue("share_pref_ad_splash_onoff", 0);
                            } else if (onOff == 1) {
                                app.setSplashAdEnabled(true);
                                app.setIntValue("share_pref_ad_splash_onoff", 1);
                            }
                        }
                        if (pl.get("GLOBAL:mainADOnOff:SW203") != null) {
                            Integer onOff = Integer.parseInt((String) pl.get("GLOBAL:mainADOnOff:SW203"));
                            if (onOff == 0) {
                                app.setMainAdEnabled(false);
                                app.setIntValue("share_pref_ad_mainpage_onoff", 0);
                            } else if (onOff == 1) {
                                app.setMainAdEnabled(true);
                                app.setIntValue("share_pref_ad_mainpage_onoff", 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 30032: {
                JSONObject jsonObject = (JSONObject) resp.get("PL");
                String seid = (String) resp.get("SEID");
                // sourceType stays null when PL or the field is missing.
                Integer sourceType = jsonObject != null && jsonObject.get("sourceType") != null
                        ? (Integer) jsonObject.get("sourceType") : null;
                // Notices without SEID are ignored entirely.
                if (seid != null) {
                    // 自己发出的消息不处理
                    if (sourceType == null) {
                        try {
                            if (app.getCurrentUser().getEid().equals(seid)) {
                                break;
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                    // If PL is missing, SEID is present and sourceType is null, this line throws
                    // on the null jsonObject.
                    if (jsonObject.get("sub_action") == null) {
                        app.writeLog("e2g server notice respMsg content= " + resp.toString());
                        break;
                    }

                    int subAction = (Integer) jsonObject.get("sub_action");
                    switch (subAction) {
                        case 100: {
                            Intent userLocIntent = new Intent("com.torvetor.client.action.location.resp");
                            userLocIntent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(userLocIntent);
                            break;
                        }
                        case 102:
                        case 105: {
                            Intent chatIntent = new Intent("com.torvetor.client.action.receive.chatmsg");
                            chatIntent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(chatIntent);
                            break;
                        }
                        case 178: {
                            Intent intent = new Intent("com.torvetor.client.action.watch.ota.result");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        case 180: {
                            String newIccid = (String) jsonObject.get("Iccid");
                            String simInfo = (String) jsonObject.get("SimNo");
                            // The watch id is read from "Eid" first and falls back to "EID".
                            String watch_id = (String) jsonObject.get("Eid");
                            if (watch_id == null) {
                                watch_id = (String) jsonObject.get("EID");
                            }

                            for (int i = 0; i < app.getAllWatches().size(); i++) {
                                final WatchInfo watchInfo = (WatchInfo) app.getAllWatches().get(i);
                                if (watchInfo.getEid().equals(watch_id)) {
                                    if (simInfo != null) {
                                        // SimNo is decoded before it is compared, because the
                                        // stored number is in decoded form.
                                        simInfo = FileUtil.decodeNumber(simInfo);
                                    }
                                    // 检查SIM是否不一致
                                    if (watchInfo.getSimNo() == null || simInfo == null || !watchInfo.getSimNo().equals(simInfo)
                                            || newIccid == null || watchInfo.getIccid() == null || !watchInfo.getIccid().equals(newIccid)) {
                                        //信息没有匹配，更新信息，进行提醒
                                        ChatMessage msg = new ChatMessage();
                                        msg.setEid(watchInfo.getEid());
                                        msg.setFamilyId(watchInfo.getFamilyId());
                                        msg.setOwnerId(watchInfo.getOwnerId());
                                        JSONObject content = new JSONObject();
                                        content.put("Iccid", newIccid);
                                        content.put("SimNo", simInfo);
                                        msg.setContent(content.toString());
                                        String timeStr = (String) jsonObject.get("Key");
                                        msg.setTimestamp(TimeUtil.keyToTime(timeStr));
                                        msg.setType(13);
                                        msg.setIsNew(Boolean.TRUE);
                                        // If the database insert fails, handling ends for the
                                        // whole message and no watch details are updated.
                                        if (ChatDatabase.getInstance(getApplicationContext()).addChatMsg2(msg.getFamilyId(), msg) == -1L) {
                                            return;
                                        }
                                        app.getChatMessages(msg.getFamilyId()).add(msg);
                                        // The message list is re-sorted after the add, so the
                                        // broadcast index is its position after sorting.
                                        Collections.sort(app.getChatMessages(msg.getFamilyId()));
                                        Intent intent = new Intent();
                                        int index = app.getChatMessages(msg.getFamilyId()).indexOf(msg);
                                        intent.putExtra("index", index);
                                        intent.setAction("com.torvetor.client.action.processed.notify");
                                        sendBroadcast(intent);

                                        // The key is recorded as the family's last message key
                                        // only when it sorts below the all-nines sentinel; a null
                                        // Key throws in compareTo.
                                        StringBuffer newmsg = new StringBuffer("99999999999999999");
                                        if (newmsg.toString().compareTo(timeStr) > 0) {
                                            newmsg.delete(0, newmsg.length());
                                            newmsg = newmsg.append(timeStr);
                                            app.getLastMsgKeys().put(watchInfo.getFamilyId(), TimeUtil.keyToTime(newmsg.toString()));
                                        }

                                        FamilyGroup group = app.getCurrentUser().findFamily(watchInfo.getFamilyId());
                                        // setNextKey is given the key after a round trip through
                                        // time, which assumes the two conversions invert each
                                        // other.
                                        app.setNextKey(group, TimeUtil.timeToKey(TimeUtil.keyToTime(timeStr)));

                                        watchInfo.setIccid(newIccid);
                                        watchInfo.setSimNo(simInfo);
                                        ContactDao.getInstance(getApplicationContext()).updateContact(watchInfo);

                                        app.setStringValue(watchInfo.getEid() + "sms_number", "101");

                                        //弹出对话框提醒
                                        String activity = "<font color=\"#a3a3a3\">"
                                                + getString(R.string.sim_change_info_1)
                                                + "</font>"
                                                + "<font color=\"#12a7e5\">"
                                                + "\"" + watchInfo.getNickname() + "\""
                                                + "</font>"
                                                + "<font color=\"#a3a3a3\">"
                                                + getString(R.string.sim_change_info_2)
                                                + "</font>";

                                        // The dialog text is built from watchInfo after the
                                        // update, so it shows the new number, or a "no number"
                                        // text when the number is now empty.
                                        if (watchInfo.getSimNo() == null || watchInfo.getSimNo().length() <= 0) {
                                            activity += "<font color=\"#a3a3a3\">"
                                                    + getString(R.string.sim_change_info_5)
                                                    + "</font>";
                                        } else {
                                            activity += "<font color=\"#a3a3a3\">" + getString(R.string.sim_change_info_3) + "</font>";
                                            activity += "<font color=\"#12a7e5\">"
                                                    + watchInfo.getSimNo()
                                                    + "</font>";
                                            activity += "<font color=\"#a3a3a3\">" + getString(R.string.sim_change_info_4) + "</font>";
                                        }

                                        DialogUtil.showHtmlDialog(getApplicationContext()
                                                , getString(R.string.sim_number_change)
                                                , Html.fromHtml(activity)
                                                , null
                                                , null
                                                , new DialogUtil.DialogButtonListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Admins are sent to set the device number; other
                                                // members only get an add-contact broadcast, and
                                                // only when a number exists.
                                                if (app.getCurrentUser().isAdmin(watchInfo)) {
                                                    Intent intent = new Intent(getApplicationContext(), SetDeviceNumberActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra("watch_id", watchInfo.getEid());
                                                    startActivity(intent);
                                                } else if (watchInfo.getSimNo() != null && watchInfo.getSimNo().length() > 0) {
                                                    Intent intent = new Intent("com.torvetor.client.action.add.watch.contact");
                                                    intent.putExtra("eid", watchInfo.getEid());
                                                    sendBroadcast(intent);
                                                }
                                            }
                                        }, getText(R.string.confirm).toString());
                                    }
                                }
                            }
                            break;
                        }
                        case 200: {
                            Intent intent = new Intent("com.torvetor.client.action.receive.reqjoingroup");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        case 202: {
                            String gid = (String) jsonObject.get("GID");
                            String eid = (String) jsonObject.get("EID");
                            String type = (String) jsonObject.get("Type");
                            // 只有自己的消息才会处理
                            if (!eid.equals(app.getCurrentUser().getEid()) || !type.equals("2")) {
                                sendBroadcast(new Intent("com.torvetor.client.action.query.groups"));
                                Intent groupChangeIntent = new Intent("com.torvetor.client.action.receive.groupchange");
                                groupChangeIntent.putExtra("json_msg", resp.toJSONString());
                                sendBroadcast(groupChangeIntent);
                                break;
                            }
                            FamilyGroup removedGroup = null;
                            for (FamilyGroup group : (groups = app.getCurrentUser().getFamilyList())) {
                                if (gid.equals(group.getFamilyId())) {
                                    removedGroup = group;
                                    break;
                                }
                            }
                            if (removedGroup == null) {
                                break;
                            }
                            // The first watch of the group is taken as the group's watch, so a
                            // group with no watches throws here.
                            WatchInfo remove = (WatchInfo) removedGroup.getWatches().get(0);
                            groups.remove(removedGroup);

                            UserRelationDao dao = UserRelationDao.getInstance(getApplicationContext());
                            dao.deleteFamily(gid);

                            app.getCurrentUser().getWatchList().remove(remove);

                            if (app.getCurrentUser().getWatchList().size() > 0) {
                                if (remove.equals(app.getCurrentUser().getFocusWatch())) {
                                    app.setFocusWatch(app.getCurrentUser().getWatchList().get(0));
                                    app.getBroadcastManager().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
                                } else {
                                    // Unlike case 220, a non-focused removal also sends the
                                    // reset-watch action, with the family id attached.
                                    Intent intent = new Intent("com.torvetor.client.action.unbind.resetwatch");
                                    intent.putExtra("family_id", remove.getFamilyId());
                                    app.getBroadcastManager().sendBroadcast(intent);
                                }
                            } else {
                                app.logout("CID_E2G_DOWN be remove out");
                            }
                            StringBuilder builder = new StringBuilder();
                            builder.append(remove.getNickname());
                            builder.append(getText(R.string.family_suffix));
                            ToastHelper.showMultilineToast(NetService.this, getString(R.string.remove_by_admin) + builder.toString(), Toast.LENGTH_SHORT);
                            break;
                        }
                        case 220: {
                            String gid = (String) jsonObject.get("GID");
                            // A missing or empty GID is ignored.
                            if (gid != null && gid.length() > 0) {
                                WatchInfo remove = null;
                                for (FamilyGroup group : (groups = app.getCurrentUser().getFamilyList())) {
                                    if (gid.equals(group.getFamilyId())) {
                                        remove = (WatchInfo) group.getWatches().get(0);
                                        groups.remove(group);

                                        UserRelationDao dao = UserRelationDao.getInstance(getApplicationContext());
                                        dao.deleteFamily(gid);

                                        app.getCurrentUser().getWatchList().remove(remove);

                                        if (app.getCurrentUser().getWatchList().size() > 0) {
                                            if (remove.equals(app.getCurrentUser().getFocusWatch())) {
                                                app.setFocusWatch(app.getCurrentUser().getWatchList().get(0));
                                                app.getBroadcastManager().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
                                            } else {
                                                Intent intent = new Intent("com.torvetor.client.action.unbind.otherwatch");
                                                intent.putExtra("family_id", remove.getFamilyId());
                                                app.getBroadcastManager().sendBroadcast(intent);
                                            }
                                        } else {
                                            app.logout("CID_E2G_DOWN  group be remove  by admin");
                                        }
                                        break;
                                    }
                                }
                                if (remove != null) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(remove.getNickname());
                                    builder.append(getText(R.string.family_suffix));
                                    // The suffix order differs from case 202: the nickname comes
                                    // first, then the unbind text.
                                    ToastHelper.showMultilineToast(NetService.this, builder.toString() + getString(R.string.unbind_by_admin), Toast.LENGTH_SHORT);
                                }
                            }
                            break;
                        }
                        case 210: {
                            String gid = (String) jsonObject.get("GID");
                            String eid = (String) jsonObject.get("EID");
                            Intent intent = new Intent("com.torvetor.client.action.watch.change");
                            intent.putExtra("EID", eid);
                            intent.putExtra("GID", gid);
                            sendBroadcast(intent);
                            break;
                        }
                        case 211: {
                            sendBroadcast(new Intent("com.torvetor.client.action.query.groups"));
                            break;
                        }
                        case 163: {
                            Intent intent = new Intent("com.torvetor.client.action.warnning.safearea");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        case 164: {
                            Intent intent = new Intent("com.torvetor.client.action.warnning.power");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        case 165:
                        case 166:
                        case 400: {
                            app.writeLog("WatchState msg= " + resp.toString());

                            boolean batteryZero;
                            if (subAction == 165) {
                                // For 165, a non-zero battery level only triggers a battery
                                // broadcast and ends all handling; a zero level continues as watch
                                // status 7.
                                if (Integer.valueOf((String) jsonObject.get("battery_level")).intValue() != 0) {
                                    Intent intent = new Intent("com.torvetor.client.action.receive.batterychange");
                                    intent.putExtra("json_msg", resp.toJSONString());
                                    sendBroadcast(intent);
                                    return;
                                }
                                batteryZero = true;
                            } else {
                                batteryZero = false;
                            }

                            // This branch is unreachable, since a non-zero 165 has already
                            // returned.
                            if (!batteryZero && subAction == 165) {
                                break;
                            }

                            String timestamp = (String) jsonObject.get("timestamp");
                            String eid = (String) jsonObject.get("Eid");
                            if (eid == null) {
                                eid = (String) jsonObject.get("EID");
                            }

                            int status;

                            if (batteryZero) {
                                status = 7;
                            } else {
                                String watch_status = (String) jsonObject.get("watch_status");
                                // An empty watch_status falls back to parsing the status after "_"
                                // in timestamp, and handling stops when there is no "_". A missing
                                // watch_status throws.
                                if (watch_status.isEmpty()) {
                                    int index = timestamp.indexOf("_");
                                    if (index == -1) {
                                        return;
                                    }
                                    status = Integer.valueOf(timestamp.substring(index + 1));
                                } else {
                                    status = Integer.valueOf(watch_status);
                                }
                            }

                            LogUtil.debug("WatchState  Recv subaction: " + subAction);

                            Intent intent = new Intent("com.torvetor.client.action.receive.watch.state.change");
                            intent.putExtra("watch_id", eid);
                            intent.putExtra("watch_status", status);
                            intent.putExtra("timestamp", timestamp);
                            sendBroadcast(intent);

                            if (status == 2) {
                                // 手表上线后查询开机时间
                                String[] keys = {"device_power_on_time"};
                                // The power-on-time reply arrives as a case 501 notice, which then
                                // broadcasts state 2 with that time.
                                requestKeys(eid, keys, callback);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 50112:
            case 50122: {
                app.writeLog(resp.toString());
                Intent intent = new Intent("com.torvetor.client.action.receive.new.location.notify");
                intent.putExtra("json_msg", resp.toJSONString());
                sendBroadcast(intent);
                break;
            }
            case 70012: {
                if (rc == -14) {
                    String message = getString(R.string.session_invalid_info, getString(R.string.app_name));
                    app.setSessionId(null);
                    app.setStringValue("login_token", null);
                    // On the welcome screen the message is kept as a pending tip and shown in a
                    // dialog with no action; elsewhere the user is force-logged out.
                    if (app.getTopActivityName().equals(WelcomeActivity.class.getName())) {
                        app.setPendingTip(message);
                        DialogUtil.showDialog(getApplicationContext(), getString(R.string.prompt), message, null, null,
                                new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getText(R.string.confirm).toString());
                        break;
                    }
                    setSessionInvalid(true);
                    app.forceLogout(message);
                    break;
                }
                if (rc == 1) {
                    app.setLoginState(259);
                    // An empty EID is restored from the one saved at login; an empty stored value
                    // still leaves it empty.
                    if (app.getCurrentUser().getEid() == null || app.getCurrentUser().getEid().length() == 0) {
                        String eid = app.getStringValue("login_eid", "");
                        if (eid != null) {
                            app.getCurrentUser().setEid(eid);
                        }
                    }
                    setLoggedIn(true);
                    if (app.isShowSplash()) {
                        app.onFirstLogin();
                    }
                    // This success path also runs afterLogin and always requests offline chat,
                    // unlike the login reply.
                    afterLogin();
                    Intent intent = new Intent("com.torvetor.client.action.query.groups");
                    intent.putExtra("get_offline_chat", 1);
                    sendBroadcast(intent);
                }
                break;
            }
            case 70022: {
                rc = JsonMessages.getResultCode(resp);
                if (1 == rc) {
                    String gmtTime = TimeUtil.formatGmt((String) ((JSONObject) resp.get("PL")).get("GMT"));
                    for (FamilyGroup group : app.getCurrentUser().getFamilyList()) {
                        // The asterisk default marks a key that was never stored; only such
                        // missing keys are seeded with the server's GMT time, and existing keys
                        // are kept.
                        String default_keys = "**********";
                        if (app.getStringValue("next_key" + group.getFamilyId(), default_keys).equals(default_keys)) {
                            app.setNextKey(group, gmtTime);
                        }
                        if (app.getStringValue("family_change_key" + group.getFamilyId(), default_keys).equals(default_keys)) {
                            app.setFamilyChangeKey(group, gmtTime);
                        }
                        if (app.getStringValue("next_warning_key" + group.getFamilyId(), default_keys).equals(default_keys)) {
                            app.setNextWarningKey(group, gmtTime);
                        }
                        if (app.getStringValue("next_security_warnning_key" + group.getFamilyId(), default_keys).equals(default_keys)) {
                            app.setNextSecurityWarningKey(group, gmtTime);
                        }
                    }
                    break;
                }
                if (-12 == rc) {
                    LogUtil.error("error rc = " + rc);
                    break;
                }
                if (-200 == rc) {
                    LogUtil.error("error rc = " + rc);
                }
                break;
            }
            case 79002: {
                String cp = (String) resp.get("CP");
                // kicked off by this same client
                if (cp != null && cp.startsWith(DeviceUtil.getClientPrefix(getApplicationContext()))) {
                    setLoggedIn(false);
                    closeWebSocket();
                    app.setSessionId(null);
                    app.setStringValue("login_token", null);
                    return;
                }
                String message = getString(R.string.kick_off_info);
                if (cp != null && cp.length() > 0) {
                    // CP is expected to have at least four "_" parts, with the device in part 3,
                    // or in the last part when the first part is "iOS"; a shorter CP throws.
                    String[] parts = cp.split("_");
                    String device = parts[3];
                    if (parts[0].equals("iOS")) {
                        device = parts[parts.length - 1];
                    }
                    // The login type shown defaults to the string named xiaomi, is "QQ" for any qq
                    // or QQ prefix, and the weixin string for a weixin prefix.
                    String loginType = getString(R.string.xiaomi);
                    if (!app.getLoginType().startsWith("qq") && !app.getLoginType().startsWith("QQ")) {
                        if (app.getLoginType().startsWith("weixin")) {
                            loginType = getString(R.string.weixin);
                        }
                    } else {
                        loginType = "QQ";
                    }
                    message = getString(R.string.kick_down_info, getString(R.string.app_name),
                            TimeUtil.formatTime(this, TimeUtil.getCurrentTime()), device, loginType, loginType, loginType);
                }
                setSessionInvalid(true);
                app.forceLogout(message);
                break;
            }
            default:
                break;
        }
    }

}
