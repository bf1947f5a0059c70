package com.torvetor.client.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.amap.api.maps.model.LatLng;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.Historicalrecord;
import com.torvetor.client.utils.LogUtil;

import constants.ApnConstants;
import listener.ResponseListener;
import app.model.LocationInfo;
import app.model.TimeSlot;
import app.model.WatchInfo;
import model.WatchMember;
import store.SettingsStore;
import app.util.BackgroundTask;
import app.util.TimeUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class NetService extends Service implements ResponseListener {

    private TorvetorApp app;
    private String aesKey = null;
    private ResponseListener callback;
    private Handler mainHandler = null;
    private Handler handler = null;
    private int retryCount = 0;
    private BroadcastReceiver networkReceiver;
    private long lastHeartbeat;
    private LocalBinder binder = new LocalBinder();
    private boolean reconnecting = false;
    private SettingsStore config = null;
    private boolean websocketOpen = false;

    List<WatchMember> events = new ArrayList<WatchMember>();
    private boolean pongReceived = false;
    private boolean pingInProgress = false;

    void handleLocationResult(JSONObject jsonobject, int position) {

        LocationInfo locInfo = new LocationInfo();
        locInfo.setId((String) jsonobject.get("timestamp"));
        HashMap jsonResult = (JSONObject) jsonobject.get("result");
        // Position 0 and 1 only choose the debug log line. Any other value is logged nowhere, and
        // the same position is passed on to updateWatchInfo.
        if (position == 0) {
            LogUtil.debug("devuser service location:" + TimeUtil.now());
        } else if (position == 1) {
            LogUtil.debug("devuser retrieve:" + TimeUtil.now());
        }
        if (jsonResult != null) {
            // A record is applied only when the top-level status is "1" and the result type is not
            // "0". Otherwise the markers are refreshed from the last stored location, if there is
            // one. A missing "status" or "type" key throws a NullPointerException here.
            if ((jsonobject.get("status").equals("1")) && !(jsonResult.get("type").equals("0"))) {

                locInfo.setRank(Integer.valueOf((String) jsonResult.get("type")));
                String city = (String) jsonResult.get("city");
                String province = (String) jsonResult.get("province");
                // An empty city falls back to the province when a province is present, and a
                // missing city becomes "". The stored address is therefore never null.
                if (city != null) {
                    if ((city.equals("") && province != null)) {
                        city = province;
                    }
                } else {
                    city = "";
                }
                locInfo.setAddress(city);
                locInfo.setName((String) jsonResult.get("desc"));
                locInfo.setProvince((String) jsonResult.get("poi"));
                // The "radius" string feeds both the type and the score, and a non-numeric radius
                // throws NumberFormatException.
                locInfo.setType(Integer.valueOf((String) jsonResult.get("radius")));
                locInfo.setScore(Integer.valueOf((String) jsonResult.get("radius")).intValue());
                locInfo.setDistrict((String) jsonResult.get("road"));
                String locationStr = (String) jsonResult.get("location");
                // location 格式为 "经度,纬度"
                StringBuilder sb = new StringBuilder(locationStr);
                int index = sb.indexOf(",");
                // The "location" value is "longitude,latitude": the part before the first comma is
                // the longitude and the rest the latitude, so "116.4,39.9" gives lng 116.4 and lat
                // 39.9. A value with no comma makes indexOf return -1 and substring throws.
                double lng = Double.valueOf(sb.substring(0, index));
                double lat = Double.valueOf(sb.substring(index + 1));
                // LatLng takes latitude first, so the two parsed values are swapped relative to
                // their order in the string.
                locInfo.setPosition(new LatLng(lat, lng));

                locInfo.setLat(lat);
                locInfo.setLng(lng);

                updateWatchInfo(locInfo, (String) jsonobject.get("EID"), position);
                sendWatchMarkerRefresh(app.getDataStore().getLocationStore().getLocationKey());

            } else {
                if (app.getDataStore().getLocationStore().getLastLocation() != null) {
                    sendWatchMarkerRefresh(app.getDataStore().getLocationStore().getLocationKey());
                }
            }
        } else {
            LogUtil.debug("get location error,status=" + jsonobject.get("status") + " info=" + jsonobject.get("info"));
            if (app.getDataStore().getLocationStore().getLastLocation() != null) {
                sendWatchMarkerRefresh(app.getDataStore().getLocationStore().getLocationKey());
            }
        }
    }

    public boolean isWebsocketReady(){
        return config!=null && this.websocketOpen;
    }

    /**
     * Setting the retry count to 10 before pinging means the next connect attempt starts its
     * failure accounting from that value rather than from zero.
     */
    public void scheduleRetry(){
        this.retryCount = 10;
        sendPing();
    }

    public boolean checkNetworkConnected() {
        boolean nextNetState = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();

            if (networkinfo != null && networkinfo.getState() == NetworkInfo.State.CONNECTED) {

                nextNetState = true;
            }
            app.log("nextNetState:" + nextNetState + "networkinfo;" + networkinfo);
        } catch (Exception e) {
            LogUtil.error("FlashMemoryApp.checkConectionToUpdate() Exp:" + e.getMessage());
        }
        // The reconnecting flag is overwritten on every check and ends up holding the current
        // connectivity result. Any exception while querying leaves it false.
        reconnecting = nextNetState;
        return nextNetState;
    }

    public interface Callback2 {
        void onComplete();
    }

    @Override
    public IBinder onBind(Intent intent) {
        app.log("NetService---------->>onBind:" + intent.toString());
        return binder;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (TorvetorApp) getApplication();
        handler = new MessageHandler();
        app.log("NetService---------->>onCreate");
        aesKey = app.getPref("aes_key", "");
        connectServer();
        registerActionReceiver();
        app.registerService(this);
        registerMessageReceiver();
        initResponseListener();
        startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        app.log("NetService---------->>onDestroy");
        super.onDestroy();
        // The reconnect is scheduled while the service is being destroyed and before the receivers
        // are unregistered.
        scheduleReconnect();
        unregisterReceivers();


    }



    @Override
    public void onRebind(Intent intent) {
        app.log("NetService---------->>onRebind:" + intent.toString());
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.debug("NetService---------->>onUnbind");
        return super.onUnbind(intent);
    }

    public void sendManualPing() {
        if (pingInProgress) return;
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The in-progress flag is cleared here and set only once the background work
                // starts, so it blocks overlapping pings only during the sleep.
                pingInProgress = false;
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    // The pong flag is reset before the ping, so only a pong arriving within the
                    // 10-second sleep keeps the connection open.
                    pongReceived = false;
                    pingInProgress = true;
                    app.log("NetService websocketEndpoint manualPing,time=" + TimeUtil.now());
                    config.ping();
                    // This sleep holds a background worker for 10 seconds and is the whole window
                    // for the pong.
                    Thread.sleep(10000L);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                try {
                    // 等待期间未收到 pong 则关闭连接
                    if (!pongReceived) {
                        closeWebSocket();
                    }
                } catch (Exception e) {

                }
                pingInProgress = false;
            }
        }.execute();
    }

    public void updateSilentTimes(String deviceId, String data) {
        if (data != null && data.length() > 0) {
            // The shared events list is cleared first, then filled from the stored list sized to
            // the new entry count and from the parsed array, and finally saved. Calls running at
            // the same time would interleave in this list. A payload that is not a JSON array
            // fails the cast.
            events.clear();
            JSONArray silenceTimes = (JSONArray) JSONValue.parse(data);
            loadWatchList(deviceId, silenceTimes.size());
            appendWatchList(deviceId, silenceTimes);
            saveWatchList(deviceId, events);
            sendBroadcast(new Intent("com.torvetor.client.action.silenecetime.update"));
        }
    }

    public void resolveDomain(final String domain, final Callback2 callback) {
        app.log("parseDomain start at:" + System.currentTimeMillis());
        new BackgroundTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String ip = null;
                try {
                    // getByName gives the first address and getAllByName is used only for logging,
                    // so the name is resolved twice.
                    InetAddress address = InetAddress.getByName(domain);
                    InetAddress[] ias = InetAddress.getAllByName(domain);
                    for (InetAddress item : ias) {
                        app.log("parseDomain ip: " + item.getHostAddress());
                    }
                    ip = address.getHostAddress();
                } catch (UnknownHostException uhe) {
                    app.log("parseDomain error:" + uhe.getMessage());
                    uhe.printStackTrace();
                }

                // The HTTP and WebSocket hosts are updated and the callback runs only on success,
                // and it runs on the background thread. If resolution fails the callback never
                // fires and no connection is started.
                if (ip != null) {
                    setHttpIp(ip);
                    setWebsocketIp(ip);
                    callback.onComplete();
                }
                app.log("parseDomain end ip:" + ip);
                return ip;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    public void saveSilentTime(String deviceId, String msg) {
        // Null, empty or "{}" input leaves the stored slot unchanged.
        if (msg == null || msg.equals("") || msg.equals("{}")) return;
        HashMap silentTiem = (JSONObject) JSONValue.parse(msg);
        TimeSlot timeslot = new TimeSlot();
        timeslot.startHour = (String) silentTiem.get("starthour");
        timeslot.startMinute = (String) silentTiem.get("startmin");
        timeslot.endHour = (String) silentTiem.get("endhour");
        timeslot.endMinute = (String) silentTiem.get("endmin");
        timeslot.onOff = (String) silentTiem.get("onoff");
        timeslot.timestampId = (String) silentTiem.get("timeid");
        // The list order is fixed as start hour, start minute, end hour, end minute, on/off and
        // time id. Whatever reads the saved slots depends on this order.
        ArrayList<String> list = new ArrayList<String>();
        list.add(timeslot.startHour);
        list.add(timeslot.startMinute);
        list.add(timeslot.endHour);
        list.add(timeslot.endMinute);
        list.add(timeslot.onOff);
        list.add(timeslot.timestampId);
        app.saveTimeSlots(deviceId + ApnConstants.SILENT_TIME_SUFFIX, list);
    }

    protected void showNotification(int code, WatchInfo member, int type, String content) {
        if (app.getNotifyMode() == 0) {
            StringBuilder top = new StringBuilder();
            StringBuilder bottum = new StringBuilder();
            // Truncating the current millisecond time to int gives a notification id that is very
            // likely to differ from the ids of earlier notifications.
            int id = (int) System.currentTimeMillis();
            switch (type) {
                case 1:
                case 2:
                case 3:
                    top.append(getString(R.string.voice_message));
                    bottum.append(getString(R.string.voice_message_info, member.getDisplayName()));
                    break;
                case 4:
                    top.append(getString(R.string.member_message));
                    bottum.append(content);
                    break;
                case 8:
                    top.append(getString(R.string.security_warnning_title));
                    bottum.append(member.getDisplayName() + content);
                    break;
                case 10:
                    top.append(getString(R.string.sms_message));
                    // An SMS payload must contain a newline, and the text before it is inserted
                    // into the message. Without a newline, indexOf returns -1 and substring
                    // throws.
                    bottum.append(getString(R.string.sms_message_info, content.substring(0, content.indexOf("\n")), member.getDisplayName()));
                    break;
                case 11:
                    top.append(getString(R.string.battery_message));
                    bottum.append(getString(R.string.battery_message_info, member.getDisplayName(), content + "%"));
                    break;
                case 12:
                    top.append(getString(R.string.steps_message));
                    //step
                    int totalStep = Integer.parseInt(content.substring(0, content.indexOf("_")));
                    //设置
                    int goal = 8000;
                    String stepGoal = content.substring(content.indexOf("_") + 1);
                    if (stepGoal == null || stepGoal.equals("")) {
                        String recentlySteps = app.getPref(member.getDeviceId() + "steps_target_level", "0");
                        if (recentlySteps != null && (!recentlySteps.equals("0"))) {
                            goal = Integer.valueOf(recentlySteps);
                        }
                    } else {
                        goal = Integer.valueOf(stepGoal);
                    }
                    // Reaching the goal exactly counts as reaching it and selects the second
                    // message.
                    if (totalStep < goal) {
                        bottum.append(getString(R.string.step_message_info_1, member.getDisplayName(), content.substring(0, content.indexOf("_"))));
                    } else {
                        bottum.append(getString(R.string.step_message_info_2, member.getDisplayName(), content.substring(0, content.indexOf("_"))));
                    }
                    break;
                case 13:
                    top.append(getString(R.string.number_change));
                    HashMap content_str = (JSONObject) JSONValue.parse(content);
                    if (content_str.get("SimNo") == null || content_str.get("SimNo").toString().length() <= 0) {
                        bottum.append(getString(R.string.number_change_info_2, member.getDisplayName()));
                    } else {
                        bottum.append(getString(R.string.number_change_info_1, member.getDisplayName(), content_str.get("SimNo").toString()));
                    }
                    break;
                default:
                    top.append(member.getDisplayName());
                    bottum.append(getString(R.string.send_some_message, code + ""));
                    break;
            }
            app.sendNotification(member.getDeviceId(), top.toString(), bottum.toString(), id, null, Historicalrecord.class, false);

        } else if (app.getNotifyMode() == 1) {
            // The pattern alternates off and on times in milliseconds starting with a delay, and
            // -1 plays it once without repeating.
            long[] pattern = {100, 600, 200, 600};
            Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vb.vibrate(pattern, -1);
        }
    }



    public void connect() {
        if (isRunning()) return;
        // The retry counter is bumped only once a settings store exists. When checkFailures
        // reports false, the attempt is dropped.
        if (this.config!=null) {
            incrementRetryCount();
            if (!checkFailures()) return;
        }
        try {
        // 尚无连接地址时先解析域名，解析完成后再启动连接
        if (getWsUrl() == null && app.getPrefInt("dev_server_flag", 0) == 0) {
            resolveDomain("node.backend.example", new Callback2() {
                @Override
                public void onComplete() {
                    try {
                        startWebsocketClient();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else if(getWsUrl() == null && app.getPrefInt("dev_server_flag", 0)>0) {
            resolveDomain("nodetest.backend.example", new Callback2() {
                @Override
                public void onComplete() {
                    try {
                        startWebsocketClient();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }  else {
            // When a URL is already known, the connection starts synchronously on the calling
            // thread. In the other branches it starts later from the resolver thread.
            startWebsocketClient();
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
