/*
 * Sends a fixed Battery_map table to the current watch and shows the exchange as text. The watch
 * is captured once in onCreate. The send button passes the table through setDeviceValue with this
 * activity as listener, and onResponse prints the whole reply when its CID is 60032.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvetor.client.R;

import app.model.WatchInfo;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

public class VoltageTransFormActivity extends NormalActivity implements View.OnClickListener, ResponseListener {

    private Button sendButton;
    private View ivTitleBack;
    private WatchInfo device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voltage_trans_form);
        // Captured once, so a watch switched later is not picked up until the screen is created
        // again.
        this.device = app.getCurUser().getCurWatch();

        initViews();
    }

    private void initViews() {
        ivTitleBack = findViewById(R.id.iv_title_back);
        ivTitleBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("电量电压转换表");

        this.sendButton = (Button) this.findViewById(R.id.sendToTransformData);
        this.sendButton.setOnClickListener(this);
        this.transInfoView = (TextView) this.findViewById(R.id.transInfo);
    }

    private TextView transInfoView;

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        Integer cid = (Integer) response.get("CID");
        // Only CID 60032 replies are shown; others are ignored.
        if (cid == 60032) {
            String value = response.toString();
            this.transInfoView.setText("数据接收成功" + value);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_title_back: {
                finish();
                break;
            }
            case R.id.sendToTransformData: {
                // Without a network service nothing is sent and the text stays as it was.
                if (app.getNetService() != null) {
                    String deviceId = device.getWatchId();
                    String key = device.getGroupKey();
                    // Twenty ascending integers, sent as one JSON array string.
                    String levels = "[3350,3680,3720,3740,3760,3780,3800,3820,3840,3870,3900,3950,4000,4050,4100,4130,4170,4200,4230,4300]";
                    app.getNetService().setDeviceValue(deviceId, key,
                            "Battery_map", levels, this);
                    // The sent message is shown right after the call, before any reply arrives.
                    String log = "数据发送成功" + levels;
                    this.transInfoView.setText(log);
                }
            }
        }
    }
}
