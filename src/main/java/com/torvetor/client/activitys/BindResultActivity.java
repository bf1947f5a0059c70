package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvetor.client.R;

import app.model.RequestState;
import app.util.JsonMessages;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * 绑定结果
 *
 * Shows the message the bind screens pass in "msg_content". With "result_code" 1 it also sends
 * the bind request (20171) for the scanned "SerialNo" or the typed "imsi" (sent with "460" in
 * front). The reply comes back through NetService as the join.watch.resp broadcast: on success
 * the groups are queried again and, once the new watch is in the list, its first set opens; on
 * failure BindFailActivity opens. Either way the bind screens are closed with receive.bindend.
 */
public class BindResultActivity extends NormalActivity {

    private ImageButton backButton;
    private TextView titleView;
    private TextView resultView;
    private ProgressBar waitingView;
    private Button okButton;

    private BroadcastReceiver resultReceiver;
    /** EID of the watch the server bound; set once the reply arrives. */
    private String boundEid;

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        resultView = (TextView) findViewById(R.id.tv_bind_result);
        waitingView = (ProgressBar) findViewById(R.id.pb_bind_waiting);
        okButton = (Button) findViewById(R.id.btn_next_step);
    }

    private void sendBindRequest(String serialNo, String imsi, String snType) {
        JSONObject pl = new JSONObject();
        if (serialNo != null) {
            pl.put("SerialNo", serialNo);
        } else {
            pl.put("IMSI", "460" + imsi);
        }
        if (snType != null) {
            pl.put("sn_type", snType);
        }
        // No callback: the reply goes to NetService, which broadcasts it as join.watch.resp.
        RequestState state = new RequestState();
        state.setResponse(app.buildRequest(20171, pl));
        app.getNetService().enqueueFirst(state);
    }

    private void registerResultReceiver() {
        resultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.torvetor.client.action.receive.join.watch.resp")) {
                    JSONObject resp = (JSONObject) JSONValue.parse(intent.getStringExtra("json_msg"));
                    onBindResponse(resp);
                } else if (action.equals("com.torvetor.client.action.refresh.allgroups")) {
                    if (boundEid != null && app.getCurrentUser().findWatch(boundEid) != null) {
                        openFirstSet();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.receive.join.watch.resp");
        filter.addAction("com.torvetor.client.action.refresh.allgroups");
        registerReceiver(resultReceiver, filter);
    }

    private void onBindResponse(JSONObject resp) {
        sendBroadcast(new Intent("com.torvetor.client.action.receive.bindend"));
        JSONObject pl = JsonMessages.getPayload(resp);
        if (JsonMessages.getResultCode(resp) == 1 && pl != null && pl.get("EID") != null) {
            boundEid = (String) pl.get("EID");
            resultView.setText(R.string.bind_result_ok);
            sendBroadcast(new Intent("com.torvetor.client.action.query.groups"));
        } else {
            startActivity(new Intent(this, BindFailActivity.class));
            finish();
        }
    }

    private void openFirstSet() {
        app.setFirstSet(true);
        // the new watch takes the focus: the main screen shows it when the first set ends
        app.setFocusWatch(app.getCurrentUser().findWatch(boundEid));
        Intent intent = new Intent(this, FirstSetActivity.class);
        intent.putExtra("EID", boundEid);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_result);
        initViews();
        titleView.setText(R.string.bind_result_title);
        resultView.setText(getIntent().getCharSequenceExtra("msg_content"));

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        backButton.setOnClickListener(close);
        okButton.setOnClickListener(close);

        if (getIntent().getIntExtra("result_code", 0) == 1) {
            registerResultReceiver();
            if (app.getNetService() == null) {
                onBindResponse(new JSONObject());
                return;
            }
            waitingView.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
            sendBindRequest(getIntent().getStringExtra("SerialNo"),
                    getIntent().getStringExtra("imsi"), getIntent().getStringExtra("sn_type"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(resultReceiver);
        } catch (Exception e) {
        }
    }
}
