package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvetor.client.R;

import app.model.WatchInfo;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The home screen of the logged-in user: the watch in focus, and the way into its chat. Started
 * from many places without flags, so there is one instance (singleTask) and an "eid" extra moves
 * the focus, a "json_msg" extra (a pushed server message) opens the chat of the watch it is about.
 * From here: the watch switcher (the map of all watches or the plain list, as last chosen there,
 * pref "alldevices_mode" 1 or 0), the settings list of watches, and binding a watch when none is left.
 */
public class MainActivity extends NormalActivity implements View.OnClickListener {
    private TextView watchName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        watchName = (TextView) findViewById(R.id.main_watch_name);
        findViewById(R.id.btn_main_chat).setOnClickListener(this);
        findViewById(R.id.btn_main_devices).setOnClickListener(this);
        findViewById(R.id.btn_main_settings).setOnClickListener(this);
        focus(getIntent());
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

    private void show() {
        WatchInfo watch = app.getCurrentUser().getFocusWatch();
        watchName.setText(watch == null ? getString(R.string.main_no_watch) : watch.getNickname());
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
