package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvetor.client.R;

import app.chat.LocationDao;
import app.model.LocationInfo;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.TimeUtil;

import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The home screen of the logged-in user: the watch in focus, and the way into its chat. Started
 * from many places without flags, so there is one instance (singleTask) and an "eid" extra moves
 * the focus, a "json_msg" extra (a pushed server message) opens the chat of the watch it is about.
 * From here: the watch switcher (the map of all watches or the plain list, as last chosen there,
 * pref "alldevices_mode" 1 or 0), the settings list of watches, and binding a watch when none is left.
 */
public class MainActivity extends NormalActivity implements View.OnClickListener, ResponseListener {
    private static final String[] STATE_KEYS = {"battery_level", "signal_level", "watch_status"};
    private TextView watchName;
    private TextView watchState;
    private TextView watchLocation;
    /** What the server and the watches report about a watch: shown again for the focus watch. */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        watchName = (TextView) findViewById(R.id.main_watch_name);
        watchState = (TextView) findViewById(R.id.main_watch_state);
        watchLocation = (TextView) findViewById(R.id.main_watch_location);
        findViewById(R.id.btn_main_chat).setOnClickListener(this);
        findViewById(R.id.btn_main_devices).setOnClickListener(this);
        findViewById(R.id.btn_main_settings).setOnClickListener(this);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"referesh.watchtitle", "battery.change", "cloud.bridge.signal.change",
                "receive.watch.state.change", "watch.status.close.to.open", "watch.status.open.to.close",
                "receive.new.location.notify", "location.resp"}) {
            filter.addAction("com.torvetor.client.action." + action);
        }
        registerReceiver(stateReceiver, filter);
        focus(getIntent());
    }

    /** Back on the main screen (also after a new focus watch, e.g. at the end of a first set): its state is asked again. */
    @Override
    protected void onResume() {
        super.onResume();
        show();
        requestState();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        focus(intent);
    }

    private void focus(Intent intent) {
        String eid = intent.getStringExtra("eid");
        WatchInfo watch = eid == null ? null : app.getCurrentUser().getWatch(eid);
        if (watch != null) {
            app.setFocusWatch(watch);
        }
        show();
        openPushedWatch(intent.getStringExtra("json_msg"));
        intent.removeExtra("json_msg");
    }

    /** A pushed message names its watch in PL.EID (or PL.Eid): that watch takes the focus and its chat opens. */
    private void openPushedWatch(String jsonMsg) {
        Object msg = jsonMsg == null ? null : JSONValue.parse(jsonMsg);
        Object pl = msg instanceof JSONObject ? ((JSONObject) msg).get("PL") : null;
        if (!(pl instanceof JSONObject)) {
            return;
        }
        Object eid = ((JSONObject) pl).get("EID") != null ? ((JSONObject) pl).get("EID") : ((JSONObject) pl).get("Eid");
        WatchInfo watch = eid == null ? null : app.getCurrentUser().getWatch(eid.toString());
        if (watch != null) {
            app.setFocusWatch(watch);
            show();
            openChat(watch);
        }
    }

    private void openChat(WatchInfo watch) {
        Intent intent = new Intent(this, Historicalrecord.class);
        intent.putExtra("EID", watch.getEid());
        intent.putExtra("familyid", watch.getGid());
        intent.putExtra("statusContent", app.getWatchTitles().get(watch.getEid()));
        startActivity(intent);
    }

    /**
     * Asks the server for the focus watch's battery, signal and state (60051), and for each watch's
     * last position (50031, as the watch switcher asks); the replies are stored and shown.
     */
    private void requestState() {
        WatchInfo watch = app.getCurrentUser().getFocusWatch();
        if (watch != null && app.getNetService() != null) {
            app.getNetService().requestKeys(watch.getEid(), STATE_KEYS, this);
            for (WatchInfo w : app.getCurrentUser().getWatchList()) {
                JSONObject pl = new JSONObject();
                pl.put("EID", w.getEid());
                pl.put("Key", TimeUtil.timeToKey("21000101010101001"));
                pl.put("Size", 1);
                RequestState rs = new RequestState();
                rs.setCallback(this);
                rs.setResponse(app.buildRequest(50031, pl));
                app.getNetService().enqueueFirst(rs);
            }
        }
    }

    /**
     * 50032 {List: {timestamp: position}}: stored where the server's positions are stored.
     * 60052 {battery_level, signal_level, watch_status}: each "&lt;timestamp&gt;_&lt;value&gt;"; a watch that is
     * switched off is asked for its device_power_on_time, as the service asks at state 2, and that is stored.
     */
    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        Object pl = response == null ? null : response.get("PL");
        Object reqPl = request == null ? null : request.get("PL");
        if (!(pl instanceof JSONObject) || !(reqPl instanceof JSONObject)) {
            return;
        }
        if (((JSONObject) pl).get("List") instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) ((JSONObject) pl).get("List")).entrySet()) {
                ((JSONObject) e.getValue()).put("timestamp", e.getKey());
                app.getNetService().handleLocationResult((JSONObject) e.getValue(), 1);
            }
            show();
            return;
        }
        String eid = (String) ((JSONObject) reqPl).get("EID");
        WatchInfo watch = app.getCurrentUser().getWatch(eid);
        if (watch == null) {
            return;
        }
        String battery = value((JSONObject) pl, "battery_level");
        if (battery != null) {
            app.setWatchBattery(watch, Integer.parseInt(battery));
        }
        if (((JSONObject) pl).get("signal_level") != null) {
            app.setStringValue(eid + "signal_level", (String) ((JSONObject) pl).get("signal_level"));
        }
        String status = value((JSONObject) pl, "watch_status");
        if (status != null) {
            app.setWatchState(eid, Integer.parseInt(status));
            if (Integer.parseInt(status) == 2) {
                app.getNetService().requestKeys(eid, new String[] {"device_power_on_time"}, this);
            }
        }
        if (((JSONObject) pl).get("device_power_on_time") != null) {
            app.saveString(eid + "device_power_on_time", (String) ((JSONObject) pl).get("device_power_on_time"));
        }
        show();
    }

    private static String value(JSONObject pl, String key) {
        Object v = pl.get(key);
        return v == null ? null : v.toString().substring(v.toString().lastIndexOf('_') + 1);
    }

    private void show() {
        WatchInfo watch = app.getCurrentUser().getFocusWatch();
        watchName.setText(watch == null ? getString(R.string.main_no_watch) : watch.getNickname());
        watchState.setText(watch == null ? "" : stateText(watch));
        LocationInfo location = watch == null ? null : watch.getLocation();
        if (watch != null && location == null) {
            location = LocationDao.getInstance(this).findLocation(watch.getEid());
        }
        watchLocation.setText(watch == null ? "" : location == null || location.getName() == null
                ? getString(R.string.null_location) : location.getName());
    }

    /** States: 1, 8 on; 2 off; 7 off for low power; 3 flight; 4 unknown (as the watch switcher shows them). */
    private String stateText(WatchInfo watch) {
        Integer s = app.getWatchStateMap().get(watch.getEid());
        String battery = getString(R.string.watchs_info_battery, watch.getBatteryLevel()) + "%";
        if (s == null || s == 1 || s == 8) {
            return battery;
        } else if (s == 2) {
            return getString(R.string.watch_poweroff_prompt);
        } else if (s == 7) {
            return getString(R.string.watch_state_low_power_off);
        } else if (s == 3) {
            return battery + ", " + getString(R.string.watch_state_flight);
        } else if (s == 4) {
            return getString(R.string.watch_state_unknown);
        }
        return battery;
    }

    /** The focus watch was reset: the first watch left takes the focus. */
    @Override
    protected void onResetWatchUnbound() {
        WatchInfo watch = app.getCurrentUser().getFocusWatch();
        if (watch == null || app.getCurrentUser().getWatch(watch.getEid()) == null) {
            app.setFocusWatch(app.getCurrentUser().getWatchList().isEmpty() ? null : app.getCurrentUser().getWatchList().get(0));
        }
        if (app.getCurrentUser().getFocusWatch() == null) {
            startActivity(new Intent(this, BindNewActivity.class));
        }
        show();
    }

    @Override
    protected void onOtherWatchUnbound(String familyId) {
        onResetWatchUnbound();
    }

    @Override
    public void onClick(View v) {
        WatchInfo watch = app.getCurrentUser().getFocusWatch();
        if (watch == null && v.getId() != R.id.btn_main_settings) {
            startActivity(new Intent(this, BindNewActivity.class));
        } else if (v.getId() == R.id.btn_main_chat) {
            openChat(watch);
        } else if (v.getId() == R.id.btn_main_devices) {
            boolean map = app.getIntValue("alldevices_mode", 1) == 1;
            startActivity(new Intent(this, map ? AllDevicesActivity.class : DevicesListActivity.class));
        } else if (v.getId() == R.id.btn_main_settings) {
            startActivity(new Intent(this, UserSettingDeviceListActivity.class));
        }
    }
}
