/*
 * Lets the user set the focused watch's main, ring and alarm volume and its LED light, keeping a
 * local copy of each value in the app's int store under the device id plus the setting name.
 * onCreate loads the stored values, builds the views and asks the net service for the device's
 * current config. That reply (CID 60052) and each set reply (CID 60032) come back through
 * onResponse. Seek bar drags write a pending level and post a delayed handler message, so only the
 * last drag in a 500 ms window is sent. A successful set reply commits the pending levels and the
 * LED target, and a failed one rolls them back to the last committed values.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;
import com.torvetor.client.views.CustomSeekBar;

import app.network.ResponseListener;
import listener.ResponseOnTouch;
import app.model.WatchInfo;
import app.util.JsonMessages;
import app.util.ToastHelper;

import net.minidev.json.JSONObject;

public class VolumeActivity extends NormalActivity implements OnClickListener, ResponseListener, ResponseOnTouch {

    private ImageButton backButton;
    /**
     * Focused watch, set in onCreate before any view is built; its id prefixes every stored key
     * and is sent with each request.
     */
    WatchInfo device;
    private CustomSeekBar volumeSeekBar;
    private CustomSeekBar ringVolumeSeekBar;
    private CustomSeekBar alarmVolumeSeekBar;
    private ImageButton lightSwitch;
    /**
     * Last LED state confirmed by the device or loaded from storage, 0 for off; ledLightTarget
     * holds the state last requested and is copied here only on a successful set reply.
     */
    private int ledLightState;
    private int ledLightTarget;
    /**
     * Each level works as a committed/pending pair: the pending field holds the stored 1..6 scale,
     * while after applyVolumeLevels the plain field holds the seek bar step, so 6 becomes 3.
     */
    private int volumeLevel = 6;
    private int pendingVolumeLevel = 6;
    private int ringLevel = 6;
    private int pendingRingLevel = 6;
    private int alarmLevel = 6;
    private int pendingAlarmLevel = 6;
    /**
     * Message what 1, 2 and 3 stand for main, ring and alarm volume.
     */
    private Handler handler = null;

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        // The handler must exist before the seek bar listeners below can post to it.
        initHandler();
        volumeSeekBar = (CustomSeekBar) findViewById(R.id.myCustomSeekBar);
        volumeSeekBar.setResponseOnTouch(this);
        ringVolumeSeekBar = (CustomSeekBar) findViewById(R.id.call_volume_seekbar);
        ringVolumeSeekBar.setResponseOnTouch(new ResponseOnTouch() {

            @Override
            public void onTouchResponse(int value) {
                // Bar steps map to even stored levels, so steps 1, 2 and 3 become 2, 4 and 6.
                // Removing the queued message 2 restarts the 500 ms wait, so a quick run of drags
                // sends only the last value.
                pendingRingLevel = value * 2;
                handler.removeMessages(2);
                Message msg = handler.obtainMessage(2);
                handler.sendMessageDelayed(msg, 500);
            }
        });

        alarmVolumeSeekBar = (CustomSeekBar) findViewById(R.id.alarm_volume_seekbar);
        alarmVolumeSeekBar.setResponseOnTouch(new ResponseOnTouch() {

            @Override
            public void onTouchResponse(int value) {
                // Same debounce as the ring bar, on message 3.
                pendingAlarmLevel = value * 2;
                handler.removeMessages(3);
                Message msg = handler.obtainMessage(3);
                handler.sendMessageDelayed(msg, 500);
            }
        });
        // Shows the levels loaded in onCreate and writes the same values back to storage.
        applyVolumeLevels();

        lightSwitch = (ImageButton) findViewById(R.id.device_light_switch);
        lightSwitch.setOnClickListener(this);
        updateLightSwitch();

    }

    /**
     * Any nonzero state draws the switch as on; this replaces the wait drawable set in onClick.
     */
    private void updateLightSwitch() {
        if (ledLightState == 0) {
            lightSwitch.setBackgroundResource(R.drawable.switch_off);
        } else {
            lightSwitch.setBackgroundResource(R.drawable.switch_on);
        }
    }

    /**
     * Commits all three pending levels at once: each is stored under its key, then turned into a
     * bar step. Main volume levels outside 1..6 match no branch and keep their value.
     */
    private void applyVolumeLevels() {
        volumeLevel = pendingVolumeLevel;
        app.setIntValue(device.getDeviceId() + "volume_level", volumeLevel);
        // the stored level (1..6) is shown on a three-step seek bar
        if (volumeLevel == 5 || volumeLevel == 6) {
            volumeLevel = 3;
        } else if (volumeLevel == 3 || volumeLevel == 4) {
            volumeLevel = 2;
        } else if (volumeLevel == 1 || volumeLevel == 2) {
            volumeLevel = 1;
        }
        volumeSeekBar.setProgress(volumeLevel);
        ringLevel = pendingRingLevel;
        app.setIntValue(device.getDeviceId() + "ring_volume_level", ringLevel);
        // Rounds half up onto the three-step bar: 6 and 5 give 3, 4 gives 2, 1 gives 1, 0 stays 0.
        ringLevel = (ringLevel + 1) / 2;
        ringVolumeSeekBar.setProgress(ringLevel);
        alarmLevel = pendingAlarmLevel;
        app.setIntValue(device.getDeviceId() + "alarm_volume_level", alarmLevel);
        alarmLevel = (alarmLevel + 1) / 2;
        alarmVolumeSeekBar.setProgress(alarmLevel);
    }

    @Override
    public void onTouchResponse(int value) {
        // Main volume bar; same doubling and 500 ms debounce as the ring bar, on message 1.
        pendingVolumeLevel = value * 2;
        handler.removeMessages(1);
        Message msg = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg, 500);
    }

    @Override
    public void onResponse(JSONObject requestObject, JSONObject responseObject) {
        // 60032 answers a set request and 60052 answers the config query.
        int cid = (int) responseObject.get("CID");
        if (cid == 60032) {
            // Every set reply, whether for a volume or the LED, unlocks the switch and is handled
            // the same way, so one success commits all pending levels and the LED target together.
            lightSwitch.setClickable(true);
            int resultCode = JsonMessages.getResultCode(responseObject);
            if (resultCode > 0) {
                applyVolumeLevels();
                ledLightState = ledLightTarget;
                updateLightSwitch();
                app.setIntValue(device.getDeviceId() + "Led_light", ledLightState);
            } else {
                // Negative codes not listed here show no toast but still roll back below.
                if (resultCode == -200) {
                    ToastHelper.showMultilineToast(this, getString(R.string.phone_set_timeout),Toast.LENGTH_SHORT);
                } else if (resultCode == -201) {
                    ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt),Toast.LENGTH_SHORT);
                    updateLightSwitch();
                } else if (resultCode == -202) {
                    ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt),Toast.LENGTH_SHORT);
                    updateLightSwitch();
                } else if (resultCode == -12) {
                    ToastHelper.showMultilineToast(this, getString(R.string.set_error),Toast.LENGTH_SHORT);
                }
                // The levels now hold bar steps, so doubling them rebuilds the last confirmed
                // stored levels (step 2 gives 4). This discards the rejected pending values before
                // reapplying. Values still waiting on their debounce are kept so they are sent.
                int unsentVolume = pendingVolumeLevel;
                int unsentRing = pendingRingLevel;
                int unsentAlarm = pendingAlarmLevel;
                // An odd stored level does not survive the rollback: a confirmed 5 shows as step 3
                // and comes back as 6.
                pendingVolumeLevel = volumeLevel * 2;
                pendingRingLevel = ringLevel * 2;
                pendingAlarmLevel = alarmLevel * 2;
                applyVolumeLevels();
                // The rolled-back level is already stored and shown, so the bar shows the
                // confirmed step until the queued send gets its reply.
                if (handler.hasMessages(1)) {
                    pendingVolumeLevel = unsentVolume;
                }
                if (handler.hasMessages(2)) {
                    pendingRingLevel = unsentRing;
                }
                if (handler.hasMessages(3)) {
                    pendingAlarmLevel = unsentAlarm;
                }
                // Resetting the target keeps a later successful reply from switching the LED to
                // the rejected state.
                ledLightTarget = ledLightState;
                updateLightSwitch();
            }
        } else if (cid == 60052) {
            int resultCode = JsonMessages.getResultCode(responseObject);
            // Only resultCode 1 is used; any other reply to the query leaves the current values in
            // place.
            if (resultCode == 1) {// success
                JSONObject pl = (JSONObject) responseObject.get("PL");
                String volumeLevelStr = (String) pl.get("volume_level");
                // A missing, empty or literal "null" value keeps the current pending level, which
                // is either the stored one or an unsent drag.
                if (volumeLevelStr != null && volumeLevelStr.length() > 0
                        && !volumeLevelStr.equals("") && !volumeLevelStr.equals("null")) {
                    pendingVolumeLevel = Integer.parseInt(volumeLevelStr);
                }
                String ringVolumeLevelStr = (String) pl.get("ring_volume_level");
                if (ringVolumeLevelStr != null && ringVolumeLevelStr.length() > 0
                        && !ringVolumeLevelStr.equals("") && !ringVolumeLevelStr.equals("null")) {
                    pendingRingLevel = Integer.parseInt(ringVolumeLevelStr);
                }
                String alarmVolumeLevelStr = (String) pl.get("alarm_volume_level");
                if (alarmVolumeLevelStr != null && alarmVolumeLevelStr.length() > 0
                        && !alarmVolumeLevelStr.equals("") && !alarmVolumeLevelStr.equals("null")) {
                    pendingAlarmLevel = Integer.parseInt(alarmVolumeLevelStr);
                }
                // Commits the queried levels as if confirmed, so they are stored and shown without
                // a set request.
                applyVolumeLevels();
                String stateStr = (String) pl.get("Led_light");
                if (stateStr != null && stateStr.length() > 0 && !stateStr.equals("")
                        && !stateStr.equals("null")) {
                    ledLightState = Integer.parseInt(stateStr);
                    ledLightTarget = ledLightState;
                    updateLightSwitch();
                } else {
                    // With no LED value on the device, it is asked to turn the light on; the state
                    // and the switch drawing change only when a 60032 reply succeeds.
                    ledLightTarget = 1;
                    if (app.getNetService() != null) {
                        app.getNetService().setConfig(device.getDeviceId(), device.getGroupId(), "Led_light", Integer.toString(ledLightTarget), VolumeActivity.this);
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        } else if (lightSwitch == v) {
            // Stays unclickable until a 60032 reply arrives, so only one LED request is in flight.
            // The tap is ignored while the net service is null, since no reply could come.
            if (app.getNetService() == null) {
                return;
            }
            lightSwitch.setClickable(false);
            // The target is the opposite of the confirmed state, and the wait drawable marks the
            // request as pending.
            if (ledLightState == 0) {
                ledLightTarget = 1;
                lightSwitch.setBackgroundResource(R.drawable.switch_on_wait);
                if (app.getNetService() != null) {
                    app.getNetService().setConfig(device.getDeviceId(), device.getGroupId(), "Led_light", Integer.toString(ledLightTarget), VolumeActivity.this);
                }
            } else {
                ledLightTarget = 0;
                lightSwitch.setBackgroundResource(R.drawable.switch_off_wait);
                if (app.getNetService() != null) {
                    app.getNetService().setConfig(device.getDeviceId(), device.getGroupId(), "Led_light", Integer.toString(ledLightTarget), VolumeActivity.this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = this.app.getCurUser().getFocusWatch();
        // Levels default to 6 and the LED to 1 (on) when nothing is stored for this device yet.
        volumeLevel = pendingVolumeLevel = app.getIntValue(device.getDeviceId() + "volume_level", 6);
        ringLevel = pendingRingLevel = app.getIntValue(device.getDeviceId() + "ring_volume_level", 6);
        alarmLevel = pendingAlarmLevel = app.getIntValue(device.getDeviceId() + "alarm_volume_level", 6);
        ledLightState = ledLightTarget = app.getIntValue(device.getDeviceId() + "Led_light", 1);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_volume);
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(R.string.notice_effect);
        initViews();
        // The query runs after the views exist, since its 60052 reply redraws the bars and the
        // switch.
        String[] keys = new String[]{"volume_level", "ring_volume_level", "alarm_volume_level", "Led_light"};
        if (app.getNetService() != null) {
            app.getNetService().queryConfig(device.getDeviceId(), keys, VolumeActivity.this);
        }
    }

    private void initHandler() {
        // A Handler built without a Looper runs on the thread that creates it, here the UI thread
        // from onCreate, so handleMessage sees the pending fields the listeners write.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1://volume_level
                        if (app.getNetService() != null) {
                            // Reads the pending level when the message fires, so the value sent is
                            // the last one set during the wait.
                            app.getNetService().setConfig(device.getDeviceId(), device.getGroupId(), "volume_level", Integer.toString(pendingVolumeLevel), VolumeActivity.this);
                        }
                        break;
                    case 2://ring_volume_level
                        if (app.getNetService() != null) {
                            app.getNetService().setConfig(device.getDeviceId(), device.getGroupId(), "ring_volume_level", Integer.toString(pendingRingLevel), VolumeActivity.this);
                        }
                        break;
                    case 3://alarm_volume_level
                        if (app.getNetService() != null) {
                            app.getNetService().setConfig(device.getDeviceId(), device.getGroupId(), "alarm_volume_level", Integer.toString(pendingAlarmLevel), VolumeActivity.this);
                        }
                        break;
                }
            }
        };
    }
}
