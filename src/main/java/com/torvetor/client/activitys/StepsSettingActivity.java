/*
 * Shows and changes two per-watch step-counting settings, an on/off switch and a daily target, and
 * keeps a local copy under keys prefixed by the focus watch eid. A tap on the switch, or a result
 * from StepsTargetActivity, sends a setDeviceSetting request and shows a loading dialog. It also
 * stores the request's serial number in packetMap together with the setting name. onResponse
 * matches a CID 60032 reply back to that name through its SN, dismisses the dialog, and only then
 * updates the local state and view. CID 60022 replies carry a switch value to apply directly.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;

import net.minidev.json.JSONObject;

import app.network.ResponseListener;
import app.dialog.HistoryTraceDialog;
import app.dialog.HistoryTraceDialog.ConfirmListener;
import app.util.JsonMessages;
import app.util.ToastHelper;

public class StepsSettingActivity extends NormalActivity implements OnClickListener, ResponseListener, ConfirmListener {

    private ImageView backButton;
    private HistoryTraceDialog loadingDialog;
    private TextView titleView;
    private TextView targetView;
    private TextView infoView;

    private RelativeLayout stepsInfoLayer;
    private RelativeLayout targetLayer;
    private ImageView switchView;

    /**
     * The focus watch eid taken in onCreate. It prefixes the switch key that loadSettings reads
     * and is sent with each setting request.
     */
    private String userId;
    /**
     * The target chosen in StepsTargetActivity; 0 until one arrives.
     */
    private int targetSteps = 0;

    /**
     * Local switch state. A tap sends its opposite, and the state itself changes only when the
     * reply arrives.
     */
    private boolean switchOn = false;

    /**
     * Maps a request serial number, as a string, to the name of the setting it changed, so a reply
     * can be matched; each entry is removed once its reply is handled.
     */
    private HashMap<String, String> packetMap = new HashMap<String, String>();

    private void loadSettings() {
        // Defaults to "1", so a watch with nothing stored shows the switch on. A value other than
        // "0" or "1" leaves switchOn and the image untouched.
        String stepsSetting = app.getStringValue(userId + "setps_setting", "1");

        if (stepsSetting == null || stepsSetting.equals("0")) {
            switchOn = false;
            switchView.setImageResource(R.drawable.switch_off);
        } else if (stepsSetting.equals("1")) {
            switchOn = true;
            switchView.setImageResource(R.drawable.switch_on);
        }
        refreshTargetLevel();

    }

    private void refreshTargetLevel() {
        // A stored "0", or nothing stored, means no target has been set, and 8000 is shown
        // instead.
        String targetLevel = app.getStringValue(app.getCurUser().getFocusWatch().getEid() + "steps_target_level", "0");
        if (targetLevel == null || targetLevel.equals("0")) {
            targetView.setText(getResources().getString(R.string.step_setting_title2, "8000"));
        } else {
            targetView.setText(getResources().getString(R.string.step_setting_title2, targetLevel));
        }
        targetView.invalidate();
    }

    private void initViews() {
        targetView = (TextView) this.findViewById(R.id.steps_target);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(this.getResources().getString(R.string.step_setting_title1));
        backButton = (ImageView) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

        stepsInfoLayer = (RelativeLayout) findViewById(R.id.layer_steps_info);
        stepsInfoLayer.setOnClickListener(this);
        targetLayer = (RelativeLayout) findViewById(R.id.layer_target_steps);
        targetLayer.setOnClickListener(this);
        switchView = (ImageView) findViewById(R.id.switch_steps_offon);
        switchView.setOnClickListener(this);
        infoView = (TextView) this.findViewById(R.id.test_offon_info);


    }


    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        // The raw reply text is written to infoView before any other handling.
        infoView.setText(response.toString());
        infoView.invalidate();
        // The CID tells which request type the reply answers, and the result code tells success
        // from the specific error.
        int cid = (Integer) response.get("CID");
        int result = JsonMessages.getResultCode(response);
        switch (cid) {
            case 60022: {
                if (result == 1) {
                    JSONObject pl = (JSONObject) response.get("PL");
                    // The server's value is applied and saved; for example, "0" turns the switch
                    // off and stores "0" locally. Any other value changes nothing.
                    String settingValue = (String) pl.get("setps_setting");
                    if (settingValue.equals("0")) {
                        // the switch is off
                        switchOn = false;
                        switchView.setImageResource(R.drawable.switch_off);
                        this.saveSetting("setps_setting", "0");
                    } else if (settingValue.equals("1")) {
                        switchOn = true;
                        switchView.setImageResource(R.drawable.switch_on);
                        this.saveSetting("setps_setting", "1");
                    }
                }
            }
            break;
            case 60032:
                // The reply's SN is turned back into the string key that was used when the request
                // was sent.
                int sn = (Integer) response.get("SN");
                String originSn = String.valueOf(sn);
                String value = packetMap.get(originSn);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (result > 0) {
                    if (value.equals("setps_setting")) {
                        // The reply is not read for the new value. The state is flipped instead,
                        // which matches the request because onClick sent the opposite of switchOn.
                        if (!switchOn) {
                            switchOn = true;
                            switchView.setImageResource(R.drawable.switch_on);
                            this.saveSetting("setps_setting", "1");
                        } else {
                            switchOn = false;
                            switchView.setImageResource(R.drawable.switch_off);
                            this.saveSetting("setps_setting", "0");
                        }
                    } else if (value.equals("steps_target_level")) {
                        // A reply that arrives before any target was chosen saves and shows 8000.
                        if (targetSteps == 0)
                            targetSteps = 8000;
                        this.saveSetting("steps_target_level", String.valueOf(targetSteps));
                        targetView.setText(getResources().getString(R.string.step_setting_title2, String.valueOf(targetSteps)));
                        targetView.invalidate();
                    }
                } else if (result == -200) {

                    // -200 shows the timeout message, -201 and -202 a network error, and -12 a
                    // setting error. Other non-positive results show nothing.
                    ToastHelper.showMultilineToast(this, getString(R.string.phone_set_timeout), Toast.LENGTH_SHORT);
                } else if (result == -201 || result == -202) {

                    ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
                } else if (result == -12) {

                    ToastHelper.showMultilineToast(this, getString(R.string.set_error), Toast.LENGTH_SHORT);
                }
                // Removed for every reply of this CID, success or not, so each serial number is
                // matched only once.
                packetMap.remove(originSn);
                break;

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        LogUtil.error(requestCode + ":" + resultCode + ":" + data);
        // Only result code 1 is handled. The choice is read from the targetsteps extra, with 8000
        // when it is absent.
        if (resultCode == 1) {
            super.onActivityResult(requestCode, resultCode, data);
            targetSteps = data.getIntExtra("targetsteps", 8000);
            infoView.setText(Integer.toString(targetSteps));

            // The dialog is shown only if it is not already up; the matching reply in onResponse
            // dismisses it.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTouchOutsideCancelable(false);
                loadingDialog.showState(1, getResources().getString(
                        R.string.synch_szone_message));
                loadingDialog.show();
            }

            // Without a network service no request is sent and nothing is recorded in packetMap.
            if (app.getNetService() != null) {
                int sn = app.getNetService().setDeviceSetting(
                        userId,
                        app.getCurUser().getFocusWatch().getGid(),
                        "steps_target_level",
                        Integer.toString(targetSteps), StepsSettingActivity.this);
                packetMap.put(String.valueOf(sn), "steps_target_level");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.layer_steps_info:
                startActivity(new Intent(StepsSettingActivity.this, MemberDetailActivity.class));
                break;
            case R.id.layer_target_steps:
                // The chosen target comes back through onActivityResult.
                startActivityForResult(new Intent(StepsSettingActivity.this, StepsTargetActivity.class), 1);

                break;
            case R.id.switch_steps_offon:
                if ((loadingDialog != null) && (!loadingDialog.isShowing())) {
                    loadingDialog.setTouchOutsideCancelable(false);
                    loadingDialog.showState(
                            1,
                            getResources().getString(
                                    R.string.synch_szone_message));
                    loadingDialog.show();
                }
                // Sends the opposite of the current state: 1 to turn on when off, and 0 to turn
                // off when on.
                if (!switchOn) {

                    MiStatInterface.recordCountEvent("ButtonClick", "运动计步开启");
                    if (app.getNetService() != null) {
                        int sn = app.getNetService().setDeviceSetting(
                                userId,
                                app.getCurUser().getFocusWatch().getGid(),
                                "setps_setting",
                                Integer.toString(1), StepsSettingActivity.this);
                        packetMap.put(String.valueOf(sn), "setps_setting");
                    }
                } else {
                    MiStatInterface.recordCountEvent("ButtonClick", "运动计步关闭");
                    if (app.getNetService() != null) {
                        int sn = app.getNetService().setDeviceSetting(
                                userId,
                                app.getCurUser().getFocusWatch().getGid(),
                                "setps_setting",
                                Integer.toString(0), StepsSettingActivity.this);
                        packetMap.put(String.valueOf(sn), "setps_setting");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_steps_setting);

        initViews();
        // Created after initViews and before loadSettings. Passing this as the confirm listener
        // routes confirmations to the empty onConfirm.
        loadingDialog = new HistoryTraceDialog(StepsSettingActivity.this, R.style.Theme_DataSheet, StepsSettingActivity.this);
        // Must be set before loadSettings, which builds its key from it.
        userId = app.getCurUser().getFocusWatch().getEid();
        loadSettings();

    }


    private void saveSetting(String key, String value) {
        // The key is prefixed with the focus watch eid, which equals userId as long as the focus
        // watch has not changed since onCreate.
        app.setStringValue(app.getCurUser().getFocusWatch().getEid() + key, value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored target each time the screen comes back to the front.
        this.refreshTargetLevel();
    }

    @Override
    public void onConfirm() {

    }


}
