/*
 * Lets the user pick the current watch's operation mode (power saving, normal, performance or
 * offline) and pushes the choice to the device through the network service. onCreate first shows
 * the mode cached under the device id, then asks the device for its real value. onClick sets
 * selectedMode and sends a set request when the tapped mode differs from savedMode; power saving
 * and offline ask for confirmation in a dialog first. onResponse takes both replies, updates
 * savedMode and the device model, and redraws the selection marks.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.HistoryTraceDialog;
import app.model.WatchInfo;
import app.util.DialogUtil;
import app.util.JsonMessages;
import app.util.ToastHelper;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

public class OperationMode extends NormalActivity implements View.OnClickListener, ResponseListener, HistoryTraceDialog.ConfirmListener {
    /**
     * Each mode has an image and a row view, and both are routed to onClick; the offline image
     * gets no listener of its own here, so offline taps arrive through offlineView.
     */
    private View backButton;
    private ImageView powerSavingImage;
    private ImageView normalImage;
    private ImageView performanceImage;
    private ImageView offlineImage;

    private View powerSavingView;
    private View normalView;
    private View performanceView;
    private View offlineView;
    private View normalDivider;

    /**
     * The current watch from the user data, used both for the preference key and for every request
     * sent to the device.
     */
    private WatchInfo device;
    // mode values: 4 power saving, 3 normal, 5 performance, 1 offline
    private int selectedMode = 3;
    /**
     * The last mode the device is known to hold. A tap on this mode sends no request.
     */
    private int savedMode;

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getText(R.string.operation_mode_setting));
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        powerSavingImage = (ImageView) findViewById(R.id.select_power_saving_mode);

        powerSavingImage.setOnClickListener(this);
        normalImage = (ImageView) findViewById(R.id.select_normal_mode);
        normalImage.setOnClickListener(this);
        performanceImage = (ImageView) findViewById(R.id.select_performance_mode);
        performanceImage.setOnClickListener(this);
        offlineImage = (ImageView) findViewById(R.id.select_offline_mode);

        powerSavingView = findViewById(R.id.power_saving_mode_view);
        powerSavingView.setOnClickListener(this);
        normalView = findViewById(R.id.normal_mode_view);
        normalView.setOnClickListener(this);
        normalDivider = findViewById(R.id.normal_mode_divide);
        performanceView = findViewById(R.id.performance_mode_view);
        performanceView.setOnClickListener(this);
        offlineView = findViewById(R.id.offline_mode_view);
        offlineView.setOnClickListener(this);

        // The offline row and its divider are shown only when the app reports the feature as
        // supported for this device; otherwise both are GONE, so the offline branch of onClick
        // cannot be reached through the row.
        if (app.isFeatureSupported(device, false, "T27")) {
            offlineView.setVisibility(View.VISIBLE);
            findViewById(R.id.offline_mode_divide).setVisibility(View.VISIBLE);
        } else {
            offlineView.setVisibility(View.GONE);
            findViewById(R.id.offline_mode_divide).setVisibility(View.GONE);
        }

        // The marks are drawn from the cached value, which may be replaced once the get reply
        // arrives.
        updateModeSelection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation_mode);

        device = ((TorvetorApp) (getApplication())).getUserData().getCurrentWatch();
        // The key is the device id joined to "operation_mode_value", so each watch keeps its own
        // cached mode; 3 (normal) is used when nothing is stored yet.
        selectedMode = app.getIntValue(device.getId() + "operation_mode_value", 3);
        savedMode = selectedMode;
        initViews();

        // Without a network service the screen shows only the cached value and is never refreshed
        // from the device.
        if (app.getNetService() != null) {
            String[] keys = {"operation_mode_value"};
            app.getNetService().getDeviceParams(device.getId(), keys, this);
        }
    }

    /**
     * Exactly one image gets select_0 and the other three get select_item_2. A value other than 4,
     * 3, 5 or 1 leaves all images unchanged.
     */
    private void updateModeSelection() {
        if (selectedMode == 4) {
            powerSavingImage.setImageResource(R.drawable.select_0);
            normalImage.setImageResource(R.drawable.select_item_2);
            performanceImage.setImageResource(R.drawable.select_item_2);
            offlineImage.setImageResource(R.drawable.select_item_2);
        } else if (selectedMode == 3) {
            powerSavingImage.setImageResource(R.drawable.select_item_2);
            normalImage.setImageResource(R.drawable.select_0);
            performanceImage.setImageResource(R.drawable.select_item_2);
            offlineImage.setImageResource(R.drawable.select_item_2);
        } else if (selectedMode == 5) {
            powerSavingImage.setImageResource(R.drawable.select_item_2);
            normalImage.setImageResource(R.drawable.select_item_2);
            performanceImage.setImageResource(R.drawable.select_0);
            offlineImage.setImageResource(R.drawable.select_item_2);
        } else if (selectedMode == 1) {
            powerSavingImage.setImageResource(R.drawable.select_item_2);
            normalImage.setImageResource(R.drawable.select_item_2);
            performanceImage.setImageResource(R.drawable.select_item_2);
            offlineImage.setImageResource(R.drawable.select_0);
        }

        // Each redraw also persists selectedMode, so whatever value is on screen becomes the
        // cached value for the next onCreate.
        app.setIntValue(device.getId() + "operation_mode_value", selectedMode);

    }

    @Override
    public void onResponse(JSONObject req, JSONObject resp) {
        int CID = ((Integer) resp.get("CID"));
        JSONObject PL = (JSONObject) resp.get("PL");
        // The request payload is kept so a set reply can recover the mode that was actually sent.
        JSONObject reqPL = (JSONObject) req.get("PL");

        switch (CID) {
            // set device parameter response
            case 60032: {
                int result = JsonMessages.getResultCode(resp);

                // Example: savedMode 3, the user taps performance, and "5" is sent. On success
                // confirmedMode is 5, so savedMode becomes 5, the device model is updated, and 5
                // is drawn and stored.
                if (result > 0) {
                    int confirmedMode = Integer.parseInt((String) reqPL.get("operation_mode_value"));
                    device.setOperationMode(confirmedMode);
                    savedMode = confirmedMode;
                    // selectedMode is swapped to confirmedMode just for the redraw, so the marks
                    // and the stored value show what the device accepted. The user's latest pick
                    // is then restored, because a later tap may already have changed it.
                    int pickedMode = selectedMode;
                    selectedMode = confirmedMode;
                    updateModeSelection();
                    selectedMode = pickedMode;
                } else {
                    // Only these codes produce a toast; any other failure code is silent and
                    // leaves savedMode unchanged.
                    if (result == -200) {
                        ToastHelper.showMultilineToast(this, getString(R.string.phone_set_timeout), Toast.LENGTH_SHORT);
                    } else if (result == -201 || result == -202) {
                        ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
                    } else if (result == -12) {
                        ToastHelper.showMultilineToast(this, getString(R.string.set_error), Toast.LENGTH_SHORT);
                    }
                }
                break;
            }
            // get device parameter response
            case 60052: {
                int result = JsonMessages.getResultCode(resp);
                if (result == 1) {
                    String temp = (String) (((JSONObject) resp.get("PL"))).get("operation_mode_value");
                    // An absent or empty value leaves the cached mode in place.
                    if (temp != null && temp.length() > 0) {
                        // The device's value replaces both the pick and the saved mode, so the
                        // next tap on this mode sends no request.
                        selectedMode = savedMode = Integer.parseInt(temp);
                        device.setOperationMode(selectedMode);

                        updateModeSelection();
                    }
                } else {
                    // Any result other than 1 counts as a failed fetch.
                    ToastHelper.showMultilineToast(OperationMode.this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
                }
            }
            // The get case has no break of its own and falls through to here, which only breaks.
            default: {
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        } else if (powerSavingImage == v || powerSavingView == v) {
            MiStatInterface.recordCountEvent("ButtonClick", "\u5f00\u542f\u7701\u7535\u6a21\u5f0f");

            // Only selectedMode changes now. The marks are redrawn only when the device confirms,
            // so a cancelled or failed change keeps the old mark visible.
            selectedMode = 4;

            if (savedMode != 4) {
                // A dialog is shown only when the device is not already in power saving. The first
                // listener belongs to the cancel button and the second to the confirm button.
                DialogUtil.createTwoButtonDialog(this,
                        getString(R.string.start_powerSaving_mode_setting), getString(R.string.start_powerSaving_mode_setting_desc),
                        new DialogUtil.DialogButtonListener() {
                            // Cancel sends nothing and leaves savedMode as it was; selectedMode
                            // keeps the tapped value.
                            @Override
                            public void onClick(View v) {
                            }
                        },
                        getString(R.string.cancel),
                        new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                if (app.getNetService() != null) {
                                    app.getNetService().setDeviceParam(device.getId(), device.getGroupId(), "operation_mode_value",
                                            Integer.toString(selectedMode), OperationMode.this);
                                }

                            }
                        },
                        getString(R.string.confirm)).show();
            }
        } else if (normalImage == v || normalView == v) {
            MiStatInterface.recordCountEvent("ButtonClick", "\u5f00\u542f\u666e\u901a\u6a21\u5f0f");

            selectedMode = 3;

            // Normal and performance are sent right away with no dialog, but only when they differ
            // from savedMode and a network service exists.
            if (savedMode != 3 && app.getNetService() != null) {
                app.getNetService().setDeviceParam(device.getId(), device.getGroupId(), "operation_mode_value",
                        Integer.toString(selectedMode), this);
            }

        } else if (performanceImage == v || performanceView == v) {
            MiStatInterface.recordCountEvent("ButtonClick", "\u5f00\u542f\u6027\u80fd\u6a21\u5f0f");

            selectedMode = 5;

            if (savedMode != 5 && app.getNetService() != null) {
                app.getNetService().setDeviceParam(device.getId(), device.getGroupId(), "operation_mode_value",
                        Integer.toString(selectedMode), this);
            }
        } else if (offlineImage == v || offlineView == v) {
            MiStatInterface.recordCountEvent("ButtonClick", "\u5f00\u542f\u79bb\u7ebf\u6a21\u5f0f");

            selectedMode = 1;

            // Offline works the same way as power saving: a confirmation dialog appears only when
            // the device is not already offline.
            if (savedMode != 1) {
                DialogUtil.createTwoButtonDialog(this,
                        getString(R.string.start_offline_mode_setting), getString(R.string.start_offline_mode_setting_desc),
                        new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        },
                        getString(R.string.cancel),
                        new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming does nothing when there is no network service, and no
                                // message is shown in that case.
                                if (app.getNetService() != null) {
                                    app.getNetService().setDeviceParam(device.getId(), device.getGroupId(), "operation_mode_value",
                                            Integer.toString(selectedMode), OperationMode.this);
                                }
                            }
                        },
                        getString(R.string.confirm)).show();
            }
        }
    }

    /**
     * Needed because the class implements HistoryTraceDialog.ConfirmListener; this screen takes no
     * action on it.
     */
    @Override
    public void onConfirm() {
    }
}
