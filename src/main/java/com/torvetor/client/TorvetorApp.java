package com.torvetor.client;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torvetor.client.services.NetService;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.ChatDatabase;
import app.model.AdItem;
import app.model.ChatMessage;
import app.model.FamilyGroup;
import app.model.LabeledItem;
import app.model.WatchInfo;
import app.model.DialogInfo;
import app.model.OfflineMapData;
import app.qq.TencentShareApi;
import app.util.JsonMessages;
import app.util.TimeUtil;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * The application: preferences, the logged-in session and its user, the link to NetService, ads,
 * notifications, logs and the app's storage folders.
 */
public class TorvetorApp extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String PREFS = "torvetor_share";
    private static final String CHANNEL = "torvetor";
    private static final int STATE_LOGGED_IN = 259;
    private static TorvetorApp sInstance;

    public TencentShareApi tencentShareApi;

    private SharedPreferences prefs;
    private OfflineMapData currentUser = new OfflineMapData();
    private NetService netService;
    private String sessionId;
    private int loginState;
    private String accessKey;
    private final List<AdItem> adList = new ArrayList<AdItem>();
    private int adCheckState;
    private int foregroundState;
    private String topActivityName;
    private boolean channelReady;
    private final java.util.HashMap<String, Integer> unreadCounts = new java.util.HashMap<String, Integer>();
    private final Map<Integer, DialogInfo> dialogInfoMap = new ConcurrentHashMap<Integer, DialogInfo>();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        registerActivityLifecycleCallbacks(this);
    }

    /** Runs once the user has agreed to the privacy policy: restores the stored login. */
    public void initAppData() {
        currentUser.setEid(getStringValue("login_eid", null));
    }

    /** Starts the services that the privacy consent held back. */
    public void initServices() {
        tencentShareApi = TencentShareApi.createInstance("YOUR_QQ_APP_ID", this);
    }

    // ---- preferences ("torvetor_share") ----

    public String getStringValue(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setStringValue(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public String getPrefString(String key, String def) {
        return getStringValue(key, def);
    }

    public void setPrefString(String key, String value) {
        setStringValue(key, value);
    }

    public int getIntValue(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void setIntValue(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void setBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanPref(String key, boolean def) {
        return getBooleanValue(key, def);
    }

    public void putBooleanPref(String key, boolean value) {
        setBooleanValue(key, value);
    }

    public void setBooleanPref(String key, boolean value) {
        setBooleanValue(key, value);
    }

    // ---- session ----

    public OfflineMapData getCurrentUser() {
        return currentUser;
    }

    public OfflineMapData session() {
        return currentUser;
    }

    public List<WatchInfo> getWatchList() {
        return currentUser.getWatchList();
    }

    public NetService getNetService() {
        return netService;
    }

    public void setNetService(NetService service) {
        netService = service;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSid() {
        return sessionId;
    }

    public String getUserSid() {
        return sessionId;
    }

    public void setSid(String sid) {
        sessionId = sid;
    }

    /** The stored auto-login token, kept apart from the server's session id. */
    public String getUserToken() {
        return getStringValue("login_token", null);
    }

    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int state) {
        loginState = state;
        if (state == STATE_LOGGED_IN && netService != null) {
            netService.requestAdList();
        }
    }

    public boolean isLoggedIn() {
        return loginState == STATE_LOGGED_IN && sessionId != null;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String key) {
        accessKey = key;
    }

    /** The account's login name, kept for the automatic login of the next start. */
    public String getLoginName() {
        return getStringValue("login_name", null);
    }

    public void setAccountName(String name) {
        setStringValue("login_name", name);
    }

    /** The account's login password: the stored auto-login token. */
    public String getLoginPassword() {
        return getUserToken();
    }

    public void setAccountPassword(String password) {
        setStringValue("login_token", password);
    }

    /** Whether a watch's first set is still pending when the login completes. */
    public boolean isFirstLogin() {
        return isFirstSetup();
    }

    /** "qq…", "weixin…" or the Xiaomi account, from the login name. */
    public String getLoginType() {
        return getLoginName() == null ? "" : getLoginName();
    }

    /**
     * The user's families and their watches from a 20092 reply:
     * [{GID, Name, AdminEID, Members:[{EID, NickName, CellPhone, XiaomiId, HeadKey}], Watches:[{EID, NickName, SimNo, ...}]}].
     * The focus watch stays if it is still there, else the first watch is focused.
     */
    public void setGroups(JSONArray groups) {
        ArrayList<FamilyGroup> families = new ArrayList<FamilyGroup>();
        ArrayList<WatchInfo> watches = new ArrayList<WatchInfo>();
        for (Object o : groups) {
            JSONObject g = (JSONObject) o;
            FamilyGroup family = new FamilyGroup();
            family.setGid((String) g.get("GID"));
            family.setName((String) g.get("Name"));
            family.setAdminEid((String) g.get("AdminEID"));
            ArrayList<LabeledItem> members = new ArrayList<LabeledItem>();
            for (Object m : list(g.get("Members"))) {
                JSONObject j = (JSONObject) m;
                LabeledItem member = new LabeledItem();
                member.setEid((String) j.get("EID"));
                member.setNickname((String) j.get("NickName"));
                member.setCellphone((String) j.get("CellPhone"));
                member.setXiaomiId((String) j.get("XiaomiId"));
                member.setHeadKey((String) j.get("HeadKey"));
                member.setLabel(family.getGid());
                members.add(member);
                if (member.getEid() != null && member.getEid().equals(currentUser.getEid())) {
                    currentUser.setNickName(member.getNickname());
                    currentUser.setName(member.getName());
                }
            }
            ArrayList<WatchInfo> familyWatches = new ArrayList<WatchInfo>();
            for (Object w : list(g.get("Watches"))) {
                JSONObject j = (JSONObject) w;
                WatchInfo watch = new WatchInfo();
                watch.setEid((String) j.get("EID"));
                watch.setGid(family.getGid());
                watch.setNickName((String) j.get("NickName"));
                watch.setSimNo((String) j.get("SimNo"));
                watch.setIccid((String) j.get("Iccid"));
                watch.setQrCode((String) j.get("QrCode"));
                watch.setBirthday((String) j.get("DateOfBirth"));
                watch.setHeadId((String) j.get("HeadKey"));
                watch.setVersion((String) j.get("Version"));
                if (j.get("Sex") != null) {
                    watch.setSex(((Number) j.get("Sex")).intValue());
                }
                if (j.get("Height") != null) {
                    watch.setHeight(((Number) j.get("Height")).doubleValue());
                }
                if (j.get("Weight") != null) {
                    watch.setWeight(((Number) j.get("Weight")).doubleValue());
                }
                familyWatches.add(watch);
            }
            family.setMembers(members);
            family.setWatches(familyWatches);
            families.add(family);
            watches.addAll(familyWatches);
        }
        WatchInfo focus = currentUser.getFocusWatch();
        currentUser.setProvinces(families);
        currentUser.setCities(watches);
        WatchInfo next = focus == null ? null : currentUser.getWatch(focus.getEid());
        currentUser.setDefaultCity(next != null ? next : watches.isEmpty() ? null : watches.get(0));
    }

    private static JSONArray list(Object o) {
        return o instanceof JSONArray ? (JSONArray) o : new JSONArray();
    }

    public void setFocusWatch(WatchInfo watch) {
        currentUser.setDefaultCity(watch);
    }

    public void setCurrentWatch(WatchInfo watch) {
        setFocusWatch(watch);
    }

    public void setCurWatch(WatchInfo watch) {
        setFocusWatch(watch);
    }

    public void setValue(String key, String value) {
        setStringValue(key, value);
    }

    public void putString(String key, String value) {
        setStringValue(key, value);
    }

    public boolean isMainActivityOpen() {
        return isMainStarted();
    }

    public boolean isMainActivityRunning() {
        return isMainStarted();
    }

    public TencentShareApi getQqAuth() {
        return tencentShareApi;
    }

    /** A request with a fresh serial number and this session's id. */
    public JSONObject buildRequest(int cid, JSONObject pl) {
        return JsonMessages.buildRequest(cid, Long.valueOf(TimeUtil.getTimestamp()).intValue(), getSessionId(), pl);
    }

    public boolean isChannelReady() {
        return channelReady;
    }

    public void onChannelReady() {
        channelReady = false;
    }

    public void setStartFlag(int flag) {
        channelReady = flag != 0;
    }

    public void setStartupFlag(Boolean flag) {
        channelReady = flag.booleanValue();
    }

    public void setCallFlag(boolean flag) {
    }

    public void setConnectedFlag(boolean flag) {
    }

    // ---- ads ----

    public List<AdItem> getAdList() {
        return adList;
    }

    /** 0: no ads are configured for this app. */
    public int getAdType() {
        return adList.isEmpty() ? 0 : 1;
    }

    public boolean isAdReady() {
        return !adList.isEmpty();
    }

    /** The splash ad is on unless the server's switch (push 721) turned it off. */
    public boolean isAdEnabled() {
        return getBooleanValue("splash_ad_on", true) && !adList.isEmpty();
    }

    /**
     * Takes the ads the server lists (40122 List: Key = ad id, type, status, endTime, maxShowCount,
     * interval, targetUrl, image = Base64 of the JPEG) and keeps each image as {@code <id>.jpg} in
     * the ad directory.
     */
    public void setAdList(JSONArray list) {
        List<AdItem> ads = new ArrayList<AdItem>();
        for (Object o : list) {
            JSONObject a = (JSONObject) o;
            String id = (String) a.get("Key");
            ads.add(new AdItem(id, ((Number) a.get("type")).intValue(), ((Number) a.get("status")).intValue(),
                    (String) a.get("endTime"), ((Number) a.get("maxShowCount")).intValue(),
                    ((Number) a.get("interval")).intValue(), (String) a.get("targetUrl")));
            if (a.get("image") != null) {
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(getAdDir(), id + ".jpg"))) {
                    out.write(android.util.Base64.decode((String) a.get("image"), android.util.Base64.NO_WRAP));
                } catch (IOException e) {
                    LogUtil.error("ad image " + id + ": " + e);
                }
            }
        }
        synchronized (adList) {
            adList.clear();
            adList.addAll(ads);
        }
    }

    public int getAdIntervalMinutes() {
        return getIntValue("ad_interval_minutes", 30);
    }

    /** 1: this build of the app (the splash ad screen reports differently for type 2). */
    public int getAppType() {
        return 1;
    }

    /** Records that an ad was seen (1) or tapped (2). */
    public void reportAd(int type, String eid, String adId) {
        writeLog("ad " + (type == 1 ? "seen" : "tapped") + ": " + adId + " watch " + eid);
    }

    /** The form data an ad page is posted: who is asking, Base64 of {EID, SID}. */
    public String getRequestData() {
        JSONObject data = new JSONObject();
        data.put("EID", currentUser.getEid());
        data.put("SID", sessionId);
        return android.util.Base64.encodeToString(data.toJSONString().getBytes(), android.util.Base64.NO_WRAP);
    }

    public int getAdCheckState() {
        return adCheckState;
    }

    public void setAdCheckState(int state) {
        adCheckState = state;
    }

    public void setAdState(int state) {
        setAdCheckState(state);
    }

    /** App settings read by the share screens. */
    public class AppConfig {
        /** Whether a toast tells the share's outcome. */
        public boolean isShareToastEnabled() {
            return getBooleanValue("share_toast_enabled", true);
        }
    }

    public AppConfig getConfig() {
        return new AppConfig();
    }

    // ---- foreground and notifications ----

    public Context getAppContext() {
        return this;
    }

    public void setForegroundState(int state) {
        foregroundState = state;
    }

    public boolean isAppForeground() {
        return foregroundState == 1;
    }

    public void onActivityResume() {
    }

    public String getTopActivityName() {
        return topActivityName;
    }

    /** 1: vibrate only, no notification. */
    public int getAlertMode() {
        return getIntValue("alert_mode", 0);
    }

    public void showNotification(String watchId, String title, String content, int id, Class<?> target, boolean ongoing) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(this, target);
        intent.putExtra("EID", watchId);
        intent.putExtra("eid", watchId);
        PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(content).setContentIntent(pi)
                .setOngoing(ongoing).setAutoCancel(!ongoing).build();
        nm.notify(id, n);
    }

    /** Dialogs raised from services, by the key BlankActivity is started with. */
    public Map<Integer, DialogInfo> getDialogInfoMap() {
        return dialogInfoMap;
    }

    /**
     * A safety-zone alert of a watch as a message of its family's chat: stored, listed in time
     * order and announced like a pushed message.
     */
    public void addSafeAreaMsg(WatchInfo watch, String text, String address, String fenceInfo, String desc, int type, long time) {
        ChatMessage cm = new ChatMessage();
        cm.setType(type);
        cm.setContent(text);
        cm.setAddress(address);
        cm.setFenceInfo(fenceInfo);
        cm.setAddressDesc(desc);
        cm.setTime(TimeUtil.formatTime(new java.util.Date(time)));
        cm.setEid(watch.getEid());
        cm.setReceived(true);
        cm.setRead(false);
        cm.setGroupId(watch.getGid());
        getChatMessages(watch.getGid());
        if (ChatDatabase.getInstance(this).insertMessage(watch.getGid(), cm) != -1) {
            getChatMessages(watch.getGid()).add(cm);
            java.util.Collections.sort(getChatMessages(watch.getGid()));
            Intent i = new Intent("com.torvetor.client.action.processed.notify");
            i.putExtra("index", getChatMessages(watch.getGid()).indexOf(cm));
            sendBroadcast(i);
        }
    }

    /** A head image: the stored file named after headPath, else the default drawable. */
    public android.graphics.drawable.Drawable getHeadDrawable(android.content.res.Resources res, String headPath, String ownerId, int defaultResId) {
        File file = new File(getImageDir(), headPath + ".jpg");
        if (headPath != null && file.exists()) {
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                return new android.graphics.drawable.BitmapDrawable(res, bitmap);
            }
        }
        return res.getDrawable(defaultResId);
    }

    public void saveTimeSlots(String key, ArrayList<String> slots) {
        saveStringList(key, slots);
    }

    /** Unread message counts by family id. */
    public java.util.HashMap<String, Integer> getUnreadCounts() {
        return unreadCounts;
    }

    // ---- logs ----

    /** Appends a time-stamped line to the app's log file and to the system log. */
    public void writeLog(String text) {
        LogUtil.info(text);
        try (FileWriter w = new FileWriter(new File(getStorageDir(), "torvetor.log"), true)) {
            w.write(TimeUtil.getTimestamp() + " " + text + "\n");
        } catch (IOException e) {
            LogUtil.error("writeLog", e);
        }
    }

    public void logInfo(String text) {
        writeLog(text);
    }

    public void logDebug(String text) {
        writeLog(text);
    }

    public void recordLog(String text) {
        writeLog(text);
    }

    public String getDebugInfo() {
        return "state=" + loginState + " top=" + topActivityName;
    }

    // ---- storage folders ----

    private static File dir(String name) {
        File f = new File(sInstance.getExternalFilesDir(null), name);
        f.mkdirs();
        return f;
    }

    public static File getStorageDir() {
        return dir("Torvetor");
    }

    public static File getAdDirectory() {
        return dir("Torvetor/ad");
    }

    public static File getAdDir() {
        return getAdDirectory();
    }

    public static File getAdImageDir() {
        return getAdDirectory();
    }

    // ---- activity tracking ----

    @Override
    public void onActivityResumed(Activity activity) {
        topActivityName = activity.getClass().getName();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (MAIN_ACTIVITY.equals(activity.getClass().getName())) {
            mainActivityCount++;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (MAIN_ACTIVITY.equals(activity.getClass().getName())) {
            mainActivityCount--;
        }
    }

    // ---- server link (NetService) ----
    /** Local port of the socket whose callbacks NetService accepts; 0 before the first open. */
    public int lastPort;
    /** Set to 0 by NetService when it closes the socket. */
    public int webSocketState;
    /** eid → time (ms) of the watch's last state change, of its last "alive" detection, of its last state ageing. */
    public java.util.HashMap<String, Long> watchStateChangeTimes = new java.util.HashMap<String, Long>();
    public java.util.HashMap<String, Long> watchAliveTimes = new java.util.HashMap<String, Long>();
    public java.util.HashMap<String, Long> lastStateTimes = new java.util.HashMap<String, Long>();

    private final java.util.HashMap<String, Integer> watchEnterStates = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, Integer> cloudBridgeStates = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, Long> watchBatteryTimes = new java.util.HashMap<String, Long>();
    private final java.util.HashMap<String, Long> lastRecordTimes = new java.util.HashMap<String, Long>();
    private final java.util.HashMap<String, Object> traceTimes = new java.util.HashMap<String, Object>();
    private final java.util.HashMap<String, app.util.BackgroundTask> recordTasks = new java.util.HashMap<String, app.util.BackgroundTask>();
    private final java.util.HashMap<String, Boolean> recordingStates = new java.util.HashMap<String, Boolean>();
    private final java.util.HashMap<String, String> messageStartKeys = new java.util.HashMap<String, String>();
    private final java.util.HashMap<String, String> lastMessageKeys = new java.util.HashMap<String, String>();
    private final java.util.HashMap<String, Integer> messageCounts = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, String> groupMsgStartKeys = new java.util.HashMap<String, String>();
    private final java.util.HashMap<String, String> lastGroupMsgKeys = new java.util.HashMap<String, String>();
    private final java.util.HashMap<String, Integer> groupMsgCounts = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, java.util.ArrayList> groupMsgLists = new java.util.HashMap<String, java.util.ArrayList>();
    private final java.util.HashMap<String, String> warningStartKeys = new java.util.HashMap<String, String>();
    private final java.util.HashMap<String, String> lastWarningKeys = new java.util.HashMap<String, String>();
    private final java.util.HashMap<String, Integer> warningCounts = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, String> lastMsgKeys = new java.util.HashMap<String, String>();
    private final java.util.HashMap<String, Integer> remainingChatCounts = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, Integer> remainingGroupMsgCounts = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, Integer> remainingWarningCounts = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, java.util.ArrayList<String>> messageKeyLists = new java.util.HashMap<String, java.util.ArrayList<String>>();
    private java.util.HashMap<String, String> offlineKeyMap = new java.util.HashMap<String, String>();
    private String pendingTip;
    private static int fileSerial = 0;

    public java.util.HashMap<String, Integer> getWatchEnterStateMap() { return watchEnterStates; }
    public void setWatchEnterState(String eid, int state) { watchEnterStates.put(eid, state); }
    public java.util.HashMap<String, Integer> getWatchRunStatusMap() { return getWatchStateMap(); }
    public void setCloudBridgeStatus(String id, int status) { cloudBridgeStates.put(id, status); }
    public java.util.HashMap<String, Long> getWatchBatteryTimes() { return watchBatteryTimes; }
    public void setWatchBatteryTime(String eid, long time) { watchBatteryTimes.put(eid, time); }
    public java.util.HashMap<String, Long> getLastRecordTimeMap() { return lastRecordTimes; }
    public java.util.HashMap<String, Long> getLowBatteryTimeMap() { return getLowBatteryTimes(); }
    /** eid → app.model.TraceTimes (callers cast). */
    public java.util.HashMap<String, Object> getTraceTimesMap() { return traceTimes; }
    public boolean isStateCheckEnabled() { return true; }

    /** eid → the pending force-record / sos task of that watch. */
    public java.util.HashMap<String, app.util.BackgroundTask> getRecordTasks() { return recordTasks; }
    public java.util.HashMap<String, app.util.BackgroundTask> getTimerMap() { return getRecordTasks(); }
    /** eid → a recording is requested from that watch and not answered yet. */
    public java.util.HashMap<String, Boolean> getRecordingStates() { return recordingStates; }
    public java.util.HashMap<String, Boolean> getRecordStates() { return getRecordingStates(); }
    public java.util.HashMap<String, Boolean> getSilentMap() { return getRecordingStates(); }

    /** gid → keys and counters of the chat (MSG), group (GPMSG) and warning (WARNING) message lists. */
    public java.util.HashMap<String, String> getMessageStartKeys() { return messageStartKeys; }
    public java.util.HashMap<String, String> getLastMessageKeys() { return lastMessageKeys; }
    public java.util.HashMap<String, Integer> getMessageCounts() { return messageCounts; }
    public java.util.HashMap<String, String> getGroupMsgStartKeys() { return groupMsgStartKeys; }
    public java.util.HashMap<String, String> getLastGroupMsgKeys() { return lastGroupMsgKeys; }
    public java.util.HashMap<String, Integer> getGroupMsgCounts() { return groupMsgCounts; }
    public java.util.HashMap<String, java.util.ArrayList> getGroupMsgLists() { return groupMsgLists; }
    public java.util.HashMap<String, String> getWarningStartKeys() { return warningStartKeys; }
    public java.util.HashMap<String, String> getLastWarningKeys() { return lastWarningKeys; }
    public java.util.HashMap<String, Integer> getWarningCounts() { return warningCounts; }
    public java.util.HashMap<String, String> getLastMsgKeys() { return lastMsgKeys; }
    public java.util.HashMap<String, Integer> getRemainingChatCounts() { return remainingChatCounts; }
    public java.util.HashMap<String, Integer> getRemainingGroupMsgCounts() { return remainingGroupMsgCounts; }
    public java.util.HashMap<String, Integer> getRemainingWarningCounts() { return remainingWarningCounts; }
    public java.util.HashMap<String, java.util.ArrayList<String>> getMessageKeyLists() { return messageKeyLists; }
    public java.util.HashMap<String, String> getOfflineKeyMap() { return offlineKeyMap; }
    public void setOfflineKeyMap(java.util.HashMap<String, String> map) { offlineKeyMap = map; }
    public ArrayList<app.model.ChatMessage> getChatMsgList(String gid) { return getChatMessages(gid); }
    public java.util.Map<String, ArrayList<app.model.ChatMessage>> getCachedMessages() { return getRecentChatCache(); }
    public java.util.Map<String, Integer> getUnreadCountMap() { return getUnreadCounts(); }

    public boolean isChatForeground() { return isChatVisible(); }
    public boolean isForeground() { return isAppForeground(); }
    public int getNotifyMode() { return getAlertMode(); }
    public int getSilentMode() { return getAlertMode(); }

    /** Directory of received voice and record files. */
    public File getMediaDir() { File d = new File(getStorageDir(), "media"); d.mkdirs(); return d; }
    public File getVoiceDir() { return getMediaDir(); }
    public File getRecordDir() { return getMediaDir(); }
    /** A new unique file name for a received media file. */
    public static synchronized String generateFileName() { return TimeUtil.getTimestamp() + "_" + (fileSerial++) + ".amr"; }
    public static String newVoiceFileName() { return generateFileName(); }
    public static String newRecordFileName() { return generateFileName(); }

    public void appendLog(String text) { writeLog(text); }
    public void log(String text) { writeLog(text); }
    public OfflineMapData getAccount() { return getCurrentUser(); }
    public OfflineMapData getDataStore() { return getCurrentUser(); }
    public Context getBroadcastManager() { return getAppContext(); }
    public void registerService(NetService service) { setNetService(service); }
    public String getPref(String key, String def) { return getStringValue(key, def); }
    public int getPrefInt(String key, int def) { return getIntValue(key, def); }
    public void saveString(String key, String value) { setStringValue(key, value); }
    public void saveInt(String key, int value) { setIntValue(key, value); }
    public void setSessionId(String sid) { setSid(sid); }

    /** Request with a fresh serial number and this session's id; pl may be any JSON value. */
    public JSONObject makeRequest(int cid, Object pl) {
        return JsonMessages.buildRequest(cid, Long.valueOf(TimeUtil.getTimestamp()).intValue(), getSessionId(), pl);
    }

    /** Like makeRequest, plus a PARAM object that the reply's handler reads back from the request. */
    public JSONObject makeTargetRequest(int cid, Object pl, Object param) {
        return JsonMessages.buildRequestWithParam(cid, Long.valueOf(TimeUtil.getTimestamp()).intValue(), getSessionId(), pl, param);
    }

    /** Stores the group list of a 20092 reply; -1 when the focus watch is no longer in it, else the family count. */
    public int updateGroups(net.minidev.json.JSONArray groups) {
        app.model.WatchInfo focus = getCurrentUser().getFocusWatch();
        setGroups(groups);
        if (focus != null && getCurrentUser().getWatch(focus.getEid()) == null) {
            return -1;
        }
        return getCurrentUser().getFamilyCount();
    }

    /** A login name and its auto-login token are stored. */
    public boolean hasLoginRecord() {
        String token = getUserToken();
        return token != null && token.length() > 0 && getLoginName() != null && getLoginName().length() > 0;
    }

    /** Whether the first-login handling already ran. */
    public boolean isCertified() { return getBooleanValue("first_login_done", false); }
    public boolean isShowSplash() { return !isCertified(); }
    public void onFirstLogin() { setBooleanValue("first_login_done", true); }

    /** Message for the login screen to show. */
    public void setPendingTip(String tip) { pendingTip = tip; }

    /** Logs out because the server ended the session; the message is kept for the login screen. */
    public void forceLogout(String message) {
        setPendingTip(message);
        logout(message);
    }

    public void setSplashAdEnabled(boolean enabled) { setBooleanValue("splash_ad_on", enabled); }
    public void setMainAdEnabled(boolean enabled) { setBooleanValue("main_ad_on", enabled); }

    /** Push (MiPush) state: push is not set up in this build. */
    public static class PushInfo {
        private String token;
        public String getToken() { return token; }
    }
    private final PushInfo pushInfo = new PushInfo();
    public boolean isMiPushEnabled() { return false; }
    public boolean isPushRegistered() { return false; }
    public boolean isPushTokenUploaded() { return false; }
    public PushInfo getPushInfo() { return pushInfo; }
    public void uploadPushToken() { }
    /** DownloadManager id of the app-update download; -1 while none runs. */
    public long getDownloadId() { return -1L; }

    /** Notification about a watch (eid); extras are unused. */
    public void notifyWatchEvent(String eid, String title, String content, int id, Object extras, Class<?> target, boolean ongoing) {
        showNotification(eid, title, content, id, target, ongoing);
    }
    public void sendNotification(String eid, String title, String content, int id, Object extras, Class<?> target, boolean ongoing) {
        showNotification(eid, title, content, id, target, ongoing);
    }
    public void sendNotification(String title, String content, int id, Class<?> target, boolean ongoing) {
        showNotification(null, title, content, id, target, ongoing);
    }

    /** NetService's name for the current user (TraceFilterStatistics' String use is the session id). */
    public OfflineMapData getUserAccount() { return getCurrentUser(); }
    public android.graphics.drawable.Drawable loadAvatarDrawable(android.content.res.Resources res, String headPath, String ownerId, int defaultResId) {
        return getHeadDrawable(res, headPath, ownerId, defaultResId);
    }
    public void setWatchBattery(app.model.WatchInfo watch, int level) { updateWatchBattery(watch, level); }
    public void saveFlag(String key, boolean value) { setBooleanValue(key, value); }
    public void saveBoolean(String key, boolean value) { setBooleanValue(key, value); }
    public void putBoolean(String key, boolean value) { setBooleanValue(key, value); }

    /** Start keys (TS17) of the message lists of a family, kept in prefs next_key&lt;fid&gt; etc. */
    public void setNextKey(app.model.FamilyGroup group, String ts) { setStringValue("next_key" + group.getFamilyId(), ts); }
    public void setFamilyChangeKey(app.model.FamilyGroup group, String ts) { setStringValue("family_change_key" + group.getFamilyId(), ts); }
    public void setNextWarningKey(app.model.FamilyGroup group, String ts) { setStringValue("next_warning_key" + group.getFamilyId(), ts); }
    public void setNextSecurityWarningKey(app.model.FamilyGroup group, String ts) { setStringValue("next_security_warnning_key" + group.getFamilyId(), ts); }

    /** Time (TS17) of a family's latest message, kept in pref group_msg_time&lt;fid&gt;. */
    public void saveLastMessageTime(app.model.FamilyGroup group, String ts) { setStringValue("group_msg_time" + group.getFamilyId(), ts); }
    public void updateGroupOrder(app.model.FamilyGroup group, String ts) { saveLastMessageTime(group, ts); }
    public void updateGroupDate(app.model.FamilyGroup group, long ms) { saveLastMessageTime(group, TimeUtil.formatDateTime(ms)); }
    public void updateGroupTime(app.model.FamilyGroup group, java.util.Date date) { saveLastMessageTime(group, TimeUtil.formatTime(date)); }

    /** Asks for up to 15 older chat (MSG), group (GPMSG) or warning (WARNING) messages of a family, from time ts. */
    public void requestMessages(app.model.FamilyGroup group, String ts) { requestOlder(group, "MSG", ts); }
    public void requestGroupMsgs(app.model.FamilyGroup group, String ts) { requestOlder(group, "GPMSG", ts); }
    public void requestWarnings(app.model.FamilyGroup group, String ts) { requestOlder(group, "WARNING", ts); }
    private void requestOlder(app.model.FamilyGroup group, String kind, String ts) {
        if (netService != null && group != null && ts != null) {
            netService.requestFileChunk(15, "GP/" + group.getFamilyId() + "/" + kind + "/" + TimeUtil.timeToKey(ts));
        }
    }
    // ---- end server link ----

    // ---- chat ----
    /** Stream of the voice playback under way (MediaPlayerManager). */
    public int audioStreamType = android.media.AudioManager.STREAM_MUSIC;
    /** Path of the voice message played last. */
    public String playingPath;
    /** When each watch (eid) was last seen talking to the server. */
    public java.util.HashMap<String, Long> lastSeenTimes = new java.util.HashMap<String, Long>();
    private final java.util.HashMap<String, ArrayList<app.model.ChatMessage>> chatCache = new java.util.HashMap<String, ArrayList<app.model.ChatMessage>>();
    private final java.util.HashMap<String, ArrayList<app.model.ChatMessage>> recentChatCache = new java.util.HashMap<String, ArrayList<app.model.ChatMessage>>();
    /** Messages deleted from a family's chat; a family without an entry gets an empty list. */
    private final java.util.HashMap<String, ArrayList<app.model.ChatMessage>> deletedMessages = new java.util.HashMap<String, ArrayList<app.model.ChatMessage>>() {
        @Override
        public ArrayList<app.model.ChatMessage> get(Object key) {
            ArrayList<app.model.ChatMessage> list = super.get(key);
            if (list == null) {
                list = new ArrayList<app.model.ChatMessage>();
                put((String) key, list);
            }
            return list;
        }
    };
    private final java.util.HashMap<String, Integer> watchStateMap = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, Integer> batteryFlags = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, Integer> silentFlags = new java.util.HashMap<String, Integer>();
    private final java.util.HashMap<String, Long> batteryReportTimes = new java.util.HashMap<String, Long>();
    private final java.util.HashMap<String, Long> lastRefreshTimes = new java.util.HashMap<String, Long>();
    private final java.util.HashMap<String, Long> lowBatteryTimes = new java.util.HashMap<String, Long>();
    private final java.util.HashMap<String, Boolean> monitorFlags = new java.util.HashMap<String, Boolean>();
    private final java.util.HashMap<String, String> watchTitles = new java.util.HashMap<String, String>();
    private boolean chatVisible;

    public OfflineMapData getSession() {
        return currentUser;
    }

    public OfflineMapData getUserData() {
        return currentUser;
    }

    public OfflineMapData getGroupManager() {
        return currentUser;
    }

    /** Stores a new battery level reported for watch. */
    public void updateWatchBattery(app.model.WatchInfo watch, int level) {
        watch.setBattery(level);
    }

    public List<app.model.WatchInfo> getAllWatches() {
        return currentUser.getCities();
    }

    /** All messages of each family (gid), read once from the chat database. */
    public java.util.HashMap<String, ArrayList<app.model.ChatMessage>> getChatCache() {
        return chatCache;
    }

    /** The family's messages; read from the chat database on first use (a push may come before the chat page opens). */
    public ArrayList<app.model.ChatMessage> getChatMessages(String gid) {
        if (gid != null && chatCache.get(gid) == null) {
            ArrayList<app.model.ChatMessage> all = new ArrayList<app.model.ChatMessage>();
            ArrayList<app.model.ChatMessage> recent = new ArrayList<app.model.ChatMessage>();
            ChatDatabase.getInstance(this).readAllChatMsg2(gid, all, recent);
            chatCache.put(gid, all);
            recentChatCache.put(gid, new ArrayList<app.model.ChatMessage>(recent.subList(Math.max(0, recent.size() - 31), recent.size())));
        }
        return chatCache.get(gid);
    }

    /** The newest messages of each family. */
    public java.util.HashMap<String, ArrayList<app.model.ChatMessage>> getRecentChatCache() {
        return recentChatCache;
    }

    public java.util.HashMap<String, ArrayList<app.model.ChatMessage>> getDeletedMessages() {
        return deletedMessages;
    }

    /** Last status code of each watch: 1, 8 on; 2 off; 3 sleep / flight; 4 unknown; 7 off for low power. */
    public java.util.HashMap<String, Integer> getWatchStateMap() {
        return watchStateMap;
    }

    public java.util.HashMap<String, Integer> getWatchStatusMap() {
        return watchStateMap;
    }

    public void setWatchState(String eid, int state) {
        watchStateMap.put(eid, state);
    }

    public void setWatchStatusCode(String eid, int state) {
        setWatchState(eid, state);
    }

    /** A watch that is switched off (status 2, or 7 for low power) cannot be called or recorded. */
    public boolean isWatchUnavailable(String eid) {
        Integer state = watchStateMap.get(eid);
        return state != null && (state == 2 || state == 7);
    }

    /** The focus watch is in flight mode (status 3). */
    public boolean isInFlightMode() {
        app.model.WatchInfo watch = currentUser.getDefaultCity();
        Integer state = watch == null ? null : watchStateMap.get(watch.getEid());
        return state != null && state == 3;
    }

    /** 1 while the watch (eid) is charging, else 0. */
    public java.util.HashMap<String, Integer> getBatteryFlags() {
        return batteryFlags;
    }

    public void setBatteryFlag(String eid, int flag) {
        batteryFlags.put(eid, flag);
    }

    public java.util.HashMap<String, Long> getBatteryReportTimes() {
        return batteryReportTimes;
    }

    public void setBatteryReportTime(String eid, long time) {
        batteryReportTimes.put(eid, time);
    }

    public java.util.HashMap<String, Long> getLastRefreshTimes() {
        return lastRefreshTimes;
    }

    public void setLastRefreshTime(String eid, long time) {
        lastRefreshTimes.put(eid, time);
    }

    /** Since when each watch has reported 5 % battery (0 = not low). */
    public java.util.HashMap<String, Long> getLowBatteryTimes() {
        return lowBatteryTimes;
    }

    public java.util.HashMap<String, Boolean> getForceRecordFlags() {
        return getRecordingStates();
    }

    public java.util.HashMap<String, app.util.BackgroundTask> getForceTasks() {
        return getRecordTasks();
    }

    public java.util.HashMap<String, Boolean> getMonitorFlags() {
        return monitorFlags;
    }

    public java.util.HashMap<String, Integer> getSilentFlags() {
        return silentFlags;
    }

    /** The status text shown under each watch's title. */
    public java.util.HashMap<String, String> getWatchTitles() {
        return watchTitles;
    }

    public boolean isAppActive() {
        return isAppForeground();
    }

    /** Call mode: voice messages play through the earpiece (pref "call_mode"). */
    public boolean isCallMode() {
        return getBooleanValue("call_mode", false);
    }

    /** true: play through the earpiece. */
    public boolean getPlayMode() {
        return isCallMode();
    }

    public void setPageVisible(boolean visible) {
        chatVisible = visible;
    }

    public boolean isChatVisible() {
        return chatVisible;
    }

    public void logEvent(String text) {
        writeLog(text);
    }

    public int getIntPref(String key, int def) {
        return getIntValue(key, def);
    }

    public void putIntPref(String key, int value) {
        setIntValue(key, value);
    }

    public String getStringPref(String key, String def) {
        return getStringValue(key, def);
    }

    public void putStringPref(String key, String value) {
        setStringValue(key, value);
    }

    public android.graphics.drawable.Drawable getHeadBitmap(android.content.res.Resources res, String headPath, String ownerId, int defaultResId) {
        return getHeadDrawable(res, headPath, ownerId, defaultResId);
    }
    // ---- end chat ----

    // ---- bind ----
    private boolean firstSetPending;
    private boolean inBindPage;
    private boolean whiteListLoaded;
    private app.model.WatchInfo unbindWatch;
    private ArrayList<app.model.DeviceInfo> whiteList = new ArrayList<app.model.DeviceInfo>();
    private static final String MAIN_ACTIVITY = "com.torvetor.client.activitys.MainActivity";
    private int mainActivityCount;

    public OfflineMapData getCurUser() {
        return getCurrentUser();
    }

    public OfflineMapData getWatchStore() {
        return getCurrentUser();
    }

    public String getAccountId() {
        return getSessionId();
    }

    public String getToken() {
        return getSessionId();
    }

    public JSONObject buildRequest(int cid, java.util.Map<String, ?> pl) {
        return buildRequest(cid, new JSONObject(pl));
    }

    public JSONObject createRequest(int cid, JSONObject pl) {
        return buildRequest(cid, pl);
    }

    public Context getContext() {
        return getAppContext();
    }

    public void logMessage(String text) {
        writeLog(text);
    }

    /** Ends the session: forgets the session and token, stops NetService, closes every screen and opens the login screen. */
    public void logout(String reason) {
        writeLog("logout: " + reason);
        setSid(null);
        setStringValue("login_token", null);
        setLoginState(0);
        stopService(new Intent(this, NetService.class));
        sendBroadcast(new Intent("torvetor.quit"));
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(TorvetorApp.this, com.torvetor.client.activitys.WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /** Help page id for HelpWebActivity's "page" extra. */
    public String getHelpPage(int index) {
        return String.valueOf(index);
    }

    public void setInBindPage(boolean inBindPage) {
        this.inBindPage = inBindPage;
    }

    /** True while a first set is running: its last step is the security-zone screen. */
    public boolean isFirstSetup() {
        return firstSetPending;
    }

    public boolean needsSecurityZone() {
        return isFirstSetup();
    }

    public void setFirstSet(boolean pending) {
        firstSetPending = pending;
    }

    public void setFirstSetupPending(boolean pending) {
        setFirstSet(pending);
    }

    /** Whether MainActivity has already been started (and not destroyed). */
    public boolean isMainStarted() {
        return mainActivityCount > 0;
    }

    public boolean isSetupDone() {
        return isMainStarted();
    }

    /**
     * Relations a user can have to a watch, by relation index 0..23: first = avatar drawable,
     * second = label string.
     */
    public List<app.model.IntPair> getRelations() {
        int[] avatars = { R.drawable.relation_0, R.drawable.relation_1, R.drawable.relation_2,
                R.drawable.relation_3, R.drawable.relation_4, R.drawable.relation_5,
                R.drawable.relation_4, R.drawable.relation_5,
                R.drawable.relation_6, R.drawable.relation_7, R.drawable.relation_6, R.drawable.relation_7,
                R.drawable.relation_6, R.drawable.relation_7, R.drawable.relation_6, R.drawable.relation_7,
                R.drawable.relation_6, R.drawable.relation_7, R.drawable.relation_6, R.drawable.relation_7,
                R.drawable.relation_8, R.drawable.relation_9, R.drawable.relation_8, R.drawable.relation_9 };
        int[] labels = { R.string.relation_0, R.string.relation_1, R.string.relation_2,
                R.string.relation_3, R.string.relation_4, R.string.relation_5, R.string.relation_6,
                R.string.relation_7, R.string.relation_8, R.string.relation_9, R.string.relation_10,
                R.string.relation_11, R.string.relation_12, R.string.relation_13, R.string.relation_14,
                R.string.relation_15, R.string.relation_16, R.string.relation_17, R.string.relation_18,
                R.string.relation_19, R.string.relation_20, R.string.relation_21, R.string.relation_22,
                R.string.relation_23 };
        List<app.model.IntPair> relations = new ArrayList<app.model.IntPair>();
        for (int i = 0; i < labels.length; i++) {
            relations.add(new app.model.IntPair(avatars[i], labels[i]));
        }
        return relations;
    }

    /** The phone white list of the watch in first set, filled from its phone_white_list value. */
    public ArrayList<app.model.DeviceInfo> getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(ArrayList<app.model.DeviceInfo> list) {
        whiteList = list;
    }

    public void setWhiteListLoaded(boolean loaded) {
        whiteListLoaded = loaded;
    }

    /** A setup screen that is closing hands over the watch it was setting up. */
    public void setUnbindWatch(app.model.WatchInfo watch) {
        unbindWatch = watch;
    }

    public void removeWatch(app.model.WatchInfo watch) {
        setUnbindWatch(watch);
    }

    /** Folder of head images (hash-named .jpg files and the crop temp file). */
    public static File getImageDir() {
        return dir("Torvetor/icon");
    }

    /** Folder of ring and recorded-voice files. */
    public static File getSaveDir() {
        return dir("Torvetor/ring");
    }
    // ---- end bind ----
    // ---- trace ----

    /** Safety zones per watch id, read from the saved zone lists (see refreshGeoFences). */
    private final Map<String, ArrayList<app.model.GeoFence>> geoFenceMap = new ConcurrentHashMap<String, ArrayList<app.model.GeoFence>>();

    public void writeTraceLog(String text) {
        writeLog("trace: " + text);
    }

    /** Folder the map SDK keeps its data in (MapsInitializer.sdcardDir). */
    public static File getMapCacheDir() {
        return getStorageDir();
    }

    public static File getAppStorageDir() {
        return getMapCacheDir();
    }

    /** Folder for images made to be shared (trace screenshots). */
    public static File getShareDir() {
        return dir("Torvetor/share");
    }

    public static File getImageCacheDir() {
        return dir("Torvetor/cache");
    }

    /** A string list saved as a JSON array string under the key; empty when nothing is saved. */
    public ArrayList<String> getStringList(String key) {
        ArrayList<String> list = new ArrayList<String>();
        Object parsed = net.minidev.json.JSONValue.parse(getStringValue(key, "[]"));
        if (parsed instanceof List) {
            for (Object o : (List<?>) parsed) {
                list.add(o == null ? null : o.toString());
            }
        }
        return list;
    }

    public void saveStringList(String key, ArrayList<String> list) {
        net.minidev.json.JSONArray arr = new net.minidev.json.JSONArray();
        arr.addAll(list);
        setStringValue(key, arr.toJSONString());
    }

    /** The zone map; read from the saved lists on first use. */
    public Map<String, ArrayList<app.model.GeoFence>> getGeoFenceMap() {
        if (geoFenceMap.isEmpty()) {
            refreshGeoFences();
        }
        return geoFenceMap;
    }

    /**
     * Rebuilds the zone map from each watch's saved list "&lt;eid&gt;security_zone_keyword": seven
     * strings per zone (name, centre as LatLng text, radius, type, efid, desc, delete flag).
     */
    public void refreshGeoFences() {
        geoFenceMap.clear();
        for (app.model.WatchInfo watch : getAllWatches()) {
            ArrayList<String> ps = getStringList(watch.getEid() + "security_zone_keyword");
            ArrayList<app.model.GeoFence> zones = new ArrayList<app.model.GeoFence>();
            for (int i = 0; i + 6 < ps.size(); i += 7) {
                try {
                    String center = ps.get(i + 1);
                    String[] ll = center.substring(center.indexOf("(") + 1, center.indexOf(")")).split(",");
                    app.model.GeoFence zone = new app.model.GeoFence();
                    zone.name = ps.get(i);
                    zone.latitude = Double.valueOf(ll[0].trim());
                    zone.longitude = Double.valueOf(ll[1].trim());
                    zone.radius = Integer.parseInt(ps.get(i + 2).trim());
                    zone.efid = ps.get(i + 4);
                    zone.desc = ps.get(i + 5);
                    zones.add(zone);
                } catch (RuntimeException e) {
                    LogUtil.error("refreshGeoFences", e);
                }
            }
            geoFenceMap.put(watch.getEid(), zones);
        }
    }
    // ---- end trace ----
    // ---- zone ----
    public static File getStorage() {
        return getMapCacheDir();
    }
    // ---- end zone ----
    // ---- family ----
    public boolean isWatchType(WatchInfo watch, boolean orNewer, String model) { return isFeatureSupported(watch, orNewer, model); }
    public boolean isWatchModel(WatchInfo watch, boolean orNewer, String model) { return isFeatureSupported(watch, orNewer, model); }
    public OfflineMapData getDeviceManager() { return getCurrentUser(); }
    public OfflineMapData getData() { return getCurrentUser(); }
    public boolean hasBoundWatch() { return isMainStarted(); }
    public void setPendingSetup(boolean pending) { setFirstSet(pending); }
    public JSONObject newRequest(int cid, JSONObject pl) { return buildRequest(cid, pl); }
    public JSONObject createMessage(int cid, java.util.Map<String, ?> pl) { return buildRequest(cid, pl); }
    public JSONObject createRequest(int cid, java.util.Map<String, ?> pl) { return buildRequest(cid, pl); }
    public ArrayList<String> getListValue(String key) { return getStringList(key); }
    public void setListValue(String key, ArrayList<String> list) { saveStringList(key, list); }
    public static File getIconCacheDir() { return getImageDir(); }
    public static File getRingDirectory() { return getSaveDir(); }
    public static File getRootDir() { return getSaveDir(); }
    public android.graphics.drawable.Drawable getHeadImage(android.content.res.Resources res, String headPath, String ownerId, int defaultResId) {
        return getHeadDrawable(res, headPath, ownerId, defaultResId);
    }
    // ---- end family ----
    // ---- offline ----
    /** Offline map catalogue, the filtered search result, and the download page's rows (one list). */
    private final ArrayList<com.amap.api.maps.offlinemap.OfflineMapCity> offlineCities = new ArrayList<com.amap.api.maps.offlinemap.OfflineMapCity>();
    private final ArrayList<com.amap.api.maps.offlinemap.OfflineMapCity> searchCities = new ArrayList<com.amap.api.maps.offlinemap.OfflineMapCity>();
    private final ArrayList<app.model.DownloadTask> offlineCityItems = new ArrayList<app.model.DownloadTask>();
    private int pageIndex;

    public ArrayList<com.amap.api.maps.offlinemap.OfflineMapCity> getOfflineCityList() { return offlineCities; }
    public ArrayList<com.amap.api.maps.offlinemap.OfflineMapCity> getOfflineCities() { return offlineCities; }
    public ArrayList<com.amap.api.maps.offlinemap.OfflineMapCity> getSearchCityList() { return searchCities; }
    public ArrayList<app.model.DownloadTask> getOfflineCityItems() { return offlineCityItems; }
    public ArrayList<app.model.DownloadTask> getDownloadTasks() { return offlineCityItems; }
    public ArrayList<app.model.DownloadTask> getOfflineMapRecord() { return offlineCityItems; }
    /** Index of the page shown by the screen in front (the offline-map screen sets 0). */
    public void setPageIndex(int index) { pageIndex = index; }
    public OfflineMapData getUserInfo() { return getCurrentUser(); }
    public OfflineMapData getAccountData() { return getCurrentUser(); }
    public OfflineMapData getAppData() { return getCurrentUser(); }
    public OfflineMapData getDataCache() { return getCurrentUser(); }
    public NetService getApi() { return getNetService(); }
    /** Folder of the battery-curve files "&lt;eid&gt;&lt;yyyyMMdd&gt;.gtxt". */
    public static String getDataPath() { return dir("Torvetor/data").getPath(); }
    /** Developer locate test: on while the test runs; the test screen turns it off when it closes. */
    private boolean testMode;
    public void setTestMode(boolean on) { testMode = on; }
    /** Ends the developer test state. */
    public void resetState() { testMode = false; }
    // ---- end offline ----
    // ---- main ----
    /** eid → whether a location request for that watch is under way (cleared after 2 minutes). */
    private final java.util.HashMap<String, Boolean> locatingFlags = new java.util.HashMap<String, Boolean>();
    /** SN of a pending locate command (sub_action 100) → time it was sent. */
    private final java.util.HashMap<String, Long> requestTimes = new java.util.HashMap<String, Long>();
    /** Nothing in the app enters a group view yet, so the switcher's group button always returns to Main. */
    private static boolean inGroupMode;
    public OfflineMapData getWatchManager() { return getCurrentUser(); }
    public List<WatchInfo> getWatchInfoList() { return getWatchList(); }
    public java.util.HashMap<String, Boolean> getLocatingFlags() { return locatingFlags; }
    public java.util.HashMap<String, Boolean> getLocationRefreshFlags() { return locatingFlags; }
    public boolean isLocating(String eid) { return Boolean.TRUE.equals(locatingFlags.get(eid)); }
    public boolean isAnyLocating() { return locatingFlags.containsValue(Boolean.TRUE); }
    public java.util.HashMap<String, Long> getRequestTimes() { return requestTimes; }
    /** In the given number of seconds, sends the watch's locate command (sub_action 100) again. */
    public void scheduleWatchRetry(int seconds, final String eid) {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getNetService() != null && getCurrentUser().findWatch(eid) != null) {
                    getNetService().sendSms(eid, 100, 60 * 1000, true, null);
                }
            }
        }, seconds * 1000L);
    }
    /** Watch status codes (1, 8 on; 2 off; 3 flight; 4 unknown; 7 off for low power) by eid. */
    public java.util.HashMap<String, Integer> getWatchTypes() { return getWatchStateMap(); }
    /** Whether the watch (eid) reports flight mode (status 3). */
    public boolean isFlightMode(String eid) { Integer s = getWatchStateMap().get(eid); return s != null && s == 3; }
    public boolean isFlightModeEnabled() { return isInFlightMode(); }
    public java.util.HashMap<String, Integer> getWatchFlags() { return getBatteryFlags(); }
    public void setWatchFlag(String eid, int flag) { setBatteryFlag(eid, flag); }
    public java.util.HashMap<String, Long> getLastSeenMap() { return getBatteryReportTimes(); }
    public java.util.HashMap<String, Long> getWatchStateTimeMap() { return getBatteryReportTimes(); }
    public void setLastBatteryTime(String eid, long time) { setBatteryReportTime(eid, time); }
    public java.util.HashMap<String, Long> getBatteryTimeMap() { return getLowBatteryTimes(); }
    public JSONObject obtainRequestMessage(int cid, JSONObject pl) { return buildRequest(cid, pl); }
    public String getString(String key, String def) { return getStringValue(key, def); }
    public int getInt(String key, int def) { return getIntValue(key, def); }
    public void putInt(String key, int value) { setIntValue(key, value); }
    public android.graphics.drawable.Drawable loadAvatar(android.content.res.Resources res, String headPath, String ownerId, int defaultResId) {
        return getHeadDrawable(res, headPath, ownerId, defaultResId);
    }
    public static boolean isInGroupMode() { return inGroupMode; }
    // ---- end main ----
    // ---- modes ----
    /** Whether the watch-setting screens ask before changing an active period (pref "prompt_enabled", on by default). */
    public boolean isPromptEnabled() { return getBooleanValue("prompt_enabled", true); }
    public ArrayList<String> loadSleepList(String key) { return getStringList(key); }
    public void saveSleepList(String key, ArrayList<String> list) { saveStringList(key, list); }
    // ---- end modes ----
    // ---- device ----
    /** Shutdown request time (ms) per watch id, kept while the app runs; created by its first user. */
    public java.util.HashMap<String, Long> shutdownTimeMap;

    public String getSessionToken() { return getSessionId(); }
    public void printLog(String text) { writeLog(text); }
    public void printDebugLog(String text) { writeLog(text); }
    public void saveLog(String text) { writeLog(text); }
    public java.util.HashMap<String, Integer> getChargeStateMap() { return getWatchStateMap(); }
    public void updateWatchFromJson(WatchInfo watch, JSONObject pl) { updateWatchInfo(watch, pl); }
    public boolean isVersionSupported(WatchInfo watch, boolean exact, String model) { return isFeatureSupported(watch, exact, model); }

    /**
     * Whether the watch's model code (the start of its version, e.g. "T26...") is model, or, when
     * not exact, a later one. A watch whose version is unknown supports none of them. (The silence
     * row is offered from "T25" not exact, and the silence screen behind it checks "T27" exact.)
     */
    public boolean isFeatureSupported(WatchInfo watch, boolean exact, String model) {
        String version = watch == null ? null : watch.getVersion();
        if (version == null || version.length() < model.length()) {
            return false;
        }
        String own = version.substring(0, model.length());
        return exact ? own.equals(model) : own.compareTo(model) >= 0;
    }

    /** Copies the fields a 10261 reply (watch info) carries into watch; absent keys leave fields as they are. */
    public void updateWatchInfo(WatchInfo watch, JSONObject pl) {
        if (watch == null || pl == null) {
            return;
        }
        if (pl.get("NickName") != null) watch.setNickName((String) pl.get("NickName"));
        if (pl.get("SimNo") != null) watch.setSimNo((String) pl.get("SimNo"));
        if (pl.get("Iccid") != null) watch.setIccid((String) pl.get("Iccid"));
        if (pl.get("QrCode") != null) watch.setQrCode((String) pl.get("QrCode"));
        if (pl.get("DateOfBirth") != null) watch.setBirthday((String) pl.get("DateOfBirth"));
        if (pl.get("HeadKey") != null) watch.setHeadId((String) pl.get("HeadKey"));
        if (pl.get("Version") != null) watch.setVersion(String.valueOf(pl.get("Version")));
        if (pl.get("Sex") != null) watch.setSex(Integer.parseInt(String.valueOf(pl.get("Sex"))));
        if (pl.get("Height") != null) watch.setHeight(Double.parseDouble(String.valueOf(pl.get("Height"))));
        if (pl.get("Weight") != null) watch.setWeight(Double.parseDouble(String.valueOf(pl.get("Weight"))));
    }

    /** Operation mode 1 (offline) stored for the watch; 3 (normal) when none is stored. */
    public boolean isOfflineMode(String eid) {
        return getIntValue(eid + "operation_mode_value", 3) == 1;
    }

    /** Whether one of the watch's saved silence rules ("&lt;eid&gt;_silence_rules", JSON array) is switched on. */
    public boolean isSilenceModeOn(String eid) {
        Object parsed = net.minidev.json.JSONValue.parse(getStringValue(eid + config.ApnConstants.SUFFIX, "[]"));
        if (parsed instanceof List) {
            for (Object o : (List<?>) parsed) {
                if (o instanceof JSONObject && "1".equals(String.valueOf(((JSONObject) o).get("onoff")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether one of the watch's saved sleep periods (six strings each, on/off fifth) is switched on. */
    public boolean isSleepModeOn(String eid) {
        ArrayList<String> list = getStringList(eid + config.ApnConstants.SLEEP_KEY_SUFFIX);
        for (int i = 0; i + 5 < list.size(); i += 6) {
            if ("1".equals(list.get(i + 4))) {
                return true;
            }
        }
        return false;
    }

    /** Whether now lies in a switched-on sleep period of the focus watch (a period may run past midnight). */
    public boolean isInSleepTime() {
        WatchInfo watch = getCurrentUser().getFocusWatch();
        if (watch == null) {
            return false;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        int now = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        ArrayList<String> list = getStringList(watch.getEid() + config.ApnConstants.SLEEP_KEY_SUFFIX);
        for (int i = 0; i + 5 < list.size(); i += 6) {
            if (!"1".equals(list.get(i + 4))) {
                continue;
            }
            try {
                int start = Integer.parseInt(list.get(i)) * 60 + Integer.parseInt(list.get(i + 1));
                int end = Integer.parseInt(list.get(i + 2)) * 60 + Integer.parseInt(list.get(i + 3));
                boolean in = start <= end ? now >= start && now < end : now >= start || now < end;
                if (in) {
                    return true;
                }
            } catch (NumberFormatException e) {
                LogUtil.error("isInSleepTime", e);
            }
        }
        return false;
    }

    /**
     * Number of app updates waiting: 1 when a version was announced (pref "app_new_version") that
     * differs from this build's, else 0. The flags are not used.
     */
    public int checkAppUpdate(Context context, boolean a, boolean b, boolean c) {
        String announced = getStringValue("app_new_version", "");
        String own = "";
        try {
            own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            LogUtil.error("checkAppUpdate", e);
        }
        return announced.length() > 0 && !announced.equals(own) ? 1 : 0;
    }

    /**
     * Number of watches with a firmware update waiting: those whose announced version (pref
     * "&lt;eid&gt;firmware_new_version") differs from the version they run. The flags are not used.
     */
    public int checkDeviceUpdate(Context context, boolean a, boolean b) {
        int count = 0;
        for (WatchInfo watch : getAllWatches()) {
            String announced = getStringValue(watch.getEid() + "firmware_new_version", "");
            if (announced.length() > 0 && !announced.equals(watch.getVersion())) {
                count++;
            }
        }
        return count;
    }
    public void putStringList(String key, ArrayList<String> list) { saveStringList(key, list); }
    // ---- end device ----
    // ---- steps ----
    public JSONObject buildRequestJson(int cid, java.util.Map<String, ?> pl) { return buildRequest(cid, pl); }
    public void doLogout(String reason) { logout(reason); }
    public boolean getBoolValue(String key, boolean def) { return getBooleanValue(key, def); }

    public int getContentUpdateCount(Context context, boolean a, boolean b, boolean c) { return checkAppUpdate(context, a, b, c); }
    public int getSystemUpdateCount(Context context, boolean a, boolean b) { return checkDeviceUpdate(context, a, b); }
    public int checkAppUpdate(Context context, boolean a, boolean b) { return checkAppUpdate(context, a, b, false); }
    public int checkWatchUpdate(Context context, boolean a, boolean b, boolean c) { return checkDeviceUpdate(context, a, b); }
    // ---- end steps ----
}
