package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.torvetor.client.R;

import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.JsonMessages;

import display.ScreenHelper;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Updates: the app's version, the firmware version of each watch, and a check that asks the focus
 * watch to look for a firmware update (command 30011, sub_action 300). Extras: CheckUpdate 1 starts
 * the check at once; SystemUpdateType and type ("device") name the caller and change nothing here.
 * The watch's answers come as the broadcasts firmware.update.check (an announced version, kept as
 * "&lt;eid&gt;firmware_new_version" for the update badges) and watch.ota.result (the version it now runs).
 */
public class SystemUpdateActivity extends NormalActivity implements OnClickListener, ResponseListener {

    /** Sub-action of the firmware update check, the one the watch's notice carries back. */
    private static final int SUB_ACTION_FIRMWARE_CHECK = 300;

    private TextView watchVersionsView;
    private TextView statusView;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject pl = payloadOf(intent.getStringExtra("json_msg"));
            String eid = pl == null ? null : (String) pl.get("EID");
            Object version = pl == null ? null : pl.get("Version");
            WatchInfo watch = eid == null ? null : app.getCurrentUser().findWatch(eid);
            if ("com.torvetor.client.action.firmware.update.check".equals(intent.getAction())) {
                if (watch != null && version != null) {
                    app.setStringValue(eid + "firmware_new_version", String.valueOf(version));
                }
                statusView.setText(R.string.system_update_found);
            } else {
                if (watch != null && version != null) {
                    watch.setVersion(String.valueOf(version));
                }
                statusView.setText(R.string.system_update_ota_result);
            }
            showWatchVersions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_update);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.system_update_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        findViewById(R.id.btn_update_check).setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_update_app_version)).setText(getString(R.string.system_update_app_version,
                ScreenHelper.getInstance(getApplicationContext()).getVersionName()));
        watchVersionsView = (TextView) findViewById(R.id.tv_update_watch_versions);
        statusView = (TextView) findViewById(R.id.tv_update_status);
        showWatchVersions();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.firmware.update.check");
        filter.addAction("com.torvetor.client.action.watch.ota.result");
        registerReceiver(updateReceiver, filter);

        if (getIntent().getIntExtra("CheckUpdate", 0) == 1) {
            checkUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    private static JSONObject payloadOf(String json) {
        Object msg = json == null ? null : JSONValue.parse(json);
        if (msg instanceof JSONObject && ((JSONObject) msg).get("PL") instanceof JSONObject) {
            return (JSONObject) ((JSONObject) msg).get("PL");
        }
        return null;
    }

    private void showWatchVersions() {
        StringBuilder text = new StringBuilder();
        for (WatchInfo watch : app.getCurrentUser().getWatchList()) {
            String version = watch.getVersion();
            if (version == null || version.length() == 0) {
                version = getString(R.string.system_update_unknown_version);
            }
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(R.string.system_update_watch_version, watch.getNickname(), version));
        }
        watchVersionsView.setText(text);
    }

    private void checkUpdate() {
        WatchInfo watch = app.getCurrentUser().getFocusWatch();
        if (watch == null) {
            statusView.setText(R.string.system_update_no_watch);
            return;
        }
        statusView.setText(R.string.system_update_checking);
        if (app.getNetService() != null) {
            app.getNetService().sendSms(watch.getEid(), SUB_ACTION_FIRMWARE_CHECK, 30 * 1000, false, this);
        } else {
            statusView.setText(R.string.system_update_check_failed);
        }
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        if (JsonMessages.getResultCode(response) == 1) {
            statusView.setText(R.string.system_update_check_sent);
        } else {
            statusView.setText(R.string.system_update_check_failed);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.btn_update_check:
                checkUpdate();
                break;
            default:
                break;
        }
    }
}
