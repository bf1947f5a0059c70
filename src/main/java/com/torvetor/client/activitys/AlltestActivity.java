/*
 * Test screen for two settings, LED light and buzzer alert, on a watch chosen from a spinner. The
 * spinner lists the session's watches by name. Choosing one stores its eid and group id and asks
 * the API for both settings. Each switch sends its new state as "1" or "0" through setDeviceValue.
 * onResponse shows toasts for failed sets and sets the switches from the returned values. Every
 * request is skipped when app.getApi() returns null.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.List;

import app.model.WatchInfo;

import net.minidev.json.JSONObject;

import app.network.ResponseListener;

import app.util.JsonMessages;
import app.util.ToastHelper;

public class AlltestActivity extends NormalActivity implements ResponseListener, View.OnClickListener {

    private Spinner watchSpinner;
    private Switch ledLightSwitch;
    private Switch buzzAlartSwitch;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Names are added in session order, so a spinner position indexes the same watch in
     * getWatches().
     */
    private List<String> watchNames = new ArrayList<String>();
    /**
     * Eid of the chosen watch; null until the spinner reports a selection.
     */
    private String selectedWatch = null;
    /**
     * Group id of the chosen watch, sent along with each setDeviceValue call.
     */
    private String selectedFamily = null;

    /**
     * app must already be set, which onCreate does before calling this.
     */
    private void initViews() {
        watchSpinner = (Spinner) findViewById(R.id.watchchoose);
        for (WatchInfo info : app.getSession().getWatches()) {
            watchNames.add(info.getName());
        }
        // 将可选内容与ArrayAdapter连接起来
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                watchNames);

        // 设置下拉列表的风格
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到spinner中
        watchSpinner.setAdapter(spinnerAdapter);

        // 添加事件Spinner事件监听
        watchSpinner.setSelection(0);
        watchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into getWatches() because watchNames was built from
                // that list in order. For example, position 2 is the third watch.
                selectedWatch = app.getSession().getWatches().get(position).getEid();
                selectedFamily = app.getSession().getWatches().get(position).getGroupId();
                watchSpinner.setSelection(position);

                // 发送请求
                if (app.getApi() != null) {
                    // Both keys are requested in one call, and the reply is handled in onResponse
                    // under CID 60052.
                    String[] settingName = {"led_light", "buzz_alart"};
                    app.getApi().requestSettings(selectedWatch, settingName, AlltestActivity.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ledLightSwitch = (Switch) findViewById(R.id.led_light);
        ledLightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (app.getApi() != null) {
                    // The switch state is sent as a string: checked sends "1", unchecked sends
                    // "0".
                    app.getApi().setDeviceValue(selectedWatch,
                            selectedFamily, "led_light",
                            Integer.toString(isChecked ? 1 : 0), AlltestActivity.this);
                }
            }
        });

        buzzAlartSwitch = (Switch) findViewById(R.id.buzz_alart);
        buzzAlartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (app.getApi() != null) {
                    app.getApi().setDeviceValue(selectedWatch,
                            selectedFamily, "buzz_alart",
                            Integer.toString(isChecked ? 1 : 0), AlltestActivity.this);
                }
            }
        });
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        JSONObject payload = (JSONObject) response.get("PL");
        // The CID field picks the branch below, so it must be present as an Integer.
        int cid = (Integer) response.get("CID");
        switch (cid) {
            case 60032:
                // Under CID 60032, a result of zero or below is handled as an error. -200, -201 or
                // -202, and -12 each show their own toast, and other values are ignored.
                int result = JsonMessages.getResultCode(response);
                if (result <= 0) {
                    switch (result) {
                        // 手机设置信息超时
                        case -200:
                            ToastHelper.showTextToast(this, getString(R.string.phone_set_timeout),
                                    Toast.LENGTH_SHORT);
                            break;
                        case -201:
                        case -202:
                            ToastHelper.showTextToast(this,
                                    getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
                            break;
                        case -12:
                            ToastHelper.showTextToast(this, getString(R.string.set_error),
                                    Toast.LENGTH_SHORT);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 60052:
                int r = JsonMessages.getResultCode(response);
                // The payload is read only when the result is 1, and its PL object holds each
                // setting as a string.
                if (r == 1) {
                    JSONObject sets = (JSONObject) response.get("PL");

                    if (sets.containsKey("led_light")) {
                        String l = (String) sets.get("led_light");
                        // Values other than "0" and "1" leave the switch as it is.
                        if (l.equals("0")) {
                            // When setChecked changes the state, it also runs the listener set in
                            // initViews, which sends that value through setDeviceValue.
                            ledLightSwitch.setChecked(false);
                        } else if (l.equals("1")) {
                            ledLightSwitch.setChecked(true);
                        }
                    }

                    if (sets.containsKey("buzz_alart")) {
                        String b = (String) sets.get("buzz_alart");
                        if (b.equals("0")) {
                            buzzAlartSwitch.setChecked(false);
                        } else if (b.equals("1")) {
                            buzzAlartSwitch.setChecked(true);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alltest);
        // app must be set before initViews, which reads the session and the API through it.
        app = (TorvetorApp) getApplication();
        initViews();
    }


    @Override
    public void onClick(View arg0) {
    }
}
