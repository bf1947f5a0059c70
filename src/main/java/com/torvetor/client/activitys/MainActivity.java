package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvetor.client.R;

import app.model.WatchInfo;

/**
 * The home screen of the logged-in user: the watch in focus, and the way into its chat. Started
 * from many places without flags, so there is one instance (singleTask) and an "eid" extra moves
 * the focus.
 */
public class MainActivity extends NormalActivity implements View.OnClickListener {
    private TextView watchName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        watchName = (TextView) findViewById(R.id.main_watch_name);
        findViewById(R.id.btn_main_chat).setOnClickListener(this);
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
        show();
    }

    @Override
    protected void onOtherWatchUnbound(String familyId) {
        onResetWatchUnbound();
    }

    @Override
    public void onClick(View v) {
        WatchInfo watch = app.getCurrentUser().getFocusWatch();
        if (v.getId() == R.id.btn_main_chat && watch != null) {
            Intent intent = new Intent(this, Historicalrecord.class);
            intent.putExtra("EID", watch.getEid());
            intent.putExtra("familyid", watch.getGid());
            intent.putExtra("statusContent", app.getWatchTitles().get(watch.getEid()));
            startActivity(intent);
        }
    }
}
