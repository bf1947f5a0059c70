/*
 * Shows the settings hub for one watch, chosen by the "watch_id" intent extra. It displays the
 * watch's head image, nickname, SIM number, outgoing main number and two status marks, and opens
 * the sub-screens for steps, device settings, safe zone, members, QR code, device info, help and
 * more settings. Data comes from the app's stored user data, and onResume re-reads the watch and
 * redraws. A refresh broadcast and a delayed network query also trigger redraws, and the query's
 * reply updates the stored watch first. onDestroy unregisters the receiver and releases the watch
 * object.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.client.R;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;

import app.model.DeviceInfo;
import app.model.FamilyGroup;
import app.model.WatchInfo;

import app.chat.ContactDao;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

import config.ApnConstants;
import app.dialog.HistoryTraceDialog;
import app.util.FileUtil;
import app.util.ImageLoader;
import app.util.JsonMessages;

public class DeviceDetailActivity extends NormalActivity implements View.OnClickListener, ResponseListener, HistoryTraceDialog.ConfirmListener {

    private ImageButton backButton;
    
    private RelativeLayout layerSteps;
    private RelativeLayout layerDeviceSetting;
    private RelativeLayout layerSecurityZone;
    private RelativeLayout layerGroupManager;
    private RelativeLayout layoutInstructions;
    private RelativeLayout layerMore;
    private RelativeLayout layoutDeviceInfo;
    
    private ImageView deviceHeadImage;
    private TextView deviceNameView;
    private TextView deviceNumView;
    
    private TextView outgoingNumView;
    private ImageView qrCodeView;
    
    private ImageView haveUpdateIcon;
    private ImageView noSecurityIcon;

    /**
     * This is re-read from user data on every resume, and the object held at destroy time is the
     * one released.
     */
    private WatchInfo device;
    private String watchId;
    /**
     * Taken from the device in onCreate and passed to the member screen as "family_id".
     */
    private String familyId;

    private HistoryTraceDialog sheetDialog;
    
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver3 = null;
    
    /**
     * 页面初始化
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.setting));

        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        
        layoutDeviceInfo = (RelativeLayout)findViewById(R.id.layout_device_info);
        layoutDeviceInfo.setOnClickListener(this);
        
        deviceHeadImage = (ImageView) findViewById(R.id.iv_device_head_info);
        // device must already be loaded, since this reads its head path and id; onCreate looks it
        // up before calling initViews.
        ImageLoader.load(deviceHeadImage, R.drawable.mask, app.getHeadImage(this.getResources(), device.getHeadPath(), device.getWatchId(), R.drawable.default_dog));
        
        deviceNameView = (TextView) findViewById(R.id.tv_device_name);
        deviceNameView.setText(device.getNickname());
        
        deviceNumView = (TextView) findViewById(R.id.tv_device_num);
        // refreshViews, which onResume runs right after, rewrites this text and shows the not-set
        // label when the number is null or empty.
        deviceNumView.setText(getString(R.string.input_device_number) + "：" + FileUtil.formatNumber(device.getSimNumber()));
        
        // Left blank here; refreshOutgoingNumber fills it.
        outgoingNumView = (TextView)findViewById(R.id.tv_device_out_going_num);
        
        qrCodeView = (ImageView)findViewById(R.id.iv_device_qr_code);
        qrCodeView.setOnClickListener(this);
        
        layerSteps = (RelativeLayout) findViewById(R.id.layer_steps_setting);
        layerSteps.setOnClickListener(this);
        
        layerDeviceSetting = (RelativeLayout) findViewById(R.id.layer_device_setting);
        layerDeviceSetting.setOnClickListener(this);
        
        layerSecurityZone = (RelativeLayout) findViewById(R.id.layer_security_zone);
        layerSecurityZone.setOnClickListener(this);
        
        layerGroupManager = (RelativeLayout) findViewById(R.id.layer_group_manager);
        layerGroupManager.setOnClickListener(this);
        
        layoutInstructions = (RelativeLayout) findViewById(R.id.layout_setting_Instructions);
        layoutInstructions.setOnClickListener(this);
        
        layerMore = (RelativeLayout) findViewById(R.id.layer_more);
        layerMore.setOnClickListener(this);
        
        haveUpdateIcon = (ImageView) findViewById(R.id.iv_have_update);
        noSecurityIcon = (ImageView) findViewById(R.id.iv_no_security);
    }

    /**
     * 刷新页面显示
     */
    private void refreshViews() {
        // Called from onResume, the refresh broadcast and a successful watch info reply, it
        // redraws from whatever the device field holds at that moment.
        ImageLoader.load(deviceHeadImage, R.drawable.mask, app.getHeadImage(this.getResources(), device.getHeadPath(), device.getWatchId(), R.drawable.default_dog));
        deviceNameView.setText(device.getNickname());
        
        if (device.getSimNumber() != null && device.getSimNumber().length() > 0) {
            deviceNumView.setText(getString(R.string.input_device_number) + "：" + FileUtil.formatNumber(device.getSimNumber()));
        } else {
            deviceNumView.setText(getString(R.string.input_device_number) + "：" + getString(R.string.not_setting));
        }
        refreshOutgoingNumber();
    }

    /**
     * 刷新 外发主号码
     */
    private void refreshOutgoingNumber() {
        /* 设置外发主号码 */
        ArrayList<String> phoneNumOld = app.getStringList(watchId + "phone_book_number");

        // The stored list is read as triples starting at index 0, where the first entry of each
        // triple is a number, optionally followed by "_" and a serial. It is parsed only when it
        // has at least three entries and its second entry is one or two characters long; otherwise
        // the not-set label is shown. Any exception leaves the text as it was.
        try {
            DeviceInfo deviceInfo = new DeviceInfo();
            if (phoneNumOld != null && phoneNumOld.size() != 0 && phoneNumOld.size() >= 3
                    && (phoneNumOld.get(1).length() == 1 || phoneNumOld.get(1).length() == 2)) {
                // Each triple overwrites the previous one, so the last one that parses wins, and a
                // serial from an earlier triple survives when a later triple has none. Example:
                // ["13800_1","1","a","13900","2","b"] gives number "13900" with serial "1".
                // Entries that split into more than two parts are skipped.
                for (int i = 0; i < phoneNumOld.size(); i = i + 3) {
                    String name = phoneNumOld.get(i);
                    String[] values = name.split("_");

                    if (values.length == 1) {
                        deviceInfo.number = values[0];
                    } else if (values.length == 2) {
                        deviceInfo.number = values[0];
                        deviceInfo.serial = values[1];
                    }
                }
            }
            if (deviceInfo.number != null && deviceInfo.number.length() > 0) {
                outgoingNumView.setText(getString(R.string.set_out_going_number) + "：" + deviceInfo.number);
            } else {
                outgoingNumView.setText(getString(R.string.set_out_going_number) + "：" + getString(R.string.not_setting));
            }
        } catch (Exception e) {
        }
    }

    /**
     * 检查是否有更新
     */
    private boolean isUpdateAvailable() {
        // The device check runs only when this app check returns zero or less; any positive result
        // from either check counts as an update.
        int ret = app.checkAppUpdate(this, true, true, false);
        if (ret > 0) {
            return true;
        }

        ret = app.checkDeviceUpdate(this, true, false);
        if (ret > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onResponse(final JSONObject req, final JSONObject resp) {
        int result = JsonMessages.getResultCode(resp);
        int cmd_id = JsonMessages.getCid(resp);

        switch (cmd_id) {
        // On result 1 the payload is merged into device, the family group's file path is
        // recomputed, the contact store gets the updated watch and the views are redrawn. Any
        // other result leaves everything as it was.
        case 10262:
            if (result == 1) {
                JSONObject payload = JsonMessages.getPayload(resp);
                app.updateWatchInfo(device, payload);
                // If the family group is missing, the path step is skipped and the rest of the
                // update still runs.
                FamilyGroup group = app.getUserData().getFamilyGroup(familyId);
                if (group != null) {
                    String filePath = FileUtil.getGroupFilePath(group, this.getApplicationContext());
                    group.setFilePath(filePath);
                }

                /*
                 * 更新本地映射
                 */
                ContactDao.getInstance(this.getApplicationContext())
                        .updateWatch(device);
                refreshViews();
            }
            break;

        case 60022:
            if (result == 1) {
                @SuppressWarnings("unused")
                JSONObject payload = (JSONObject) resp.get("PL");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Each branch compares the clicked view with a field from initViews by reference, then opens
     * the matching screen, logging a count event for most of them. The watch screens get
     * "watch_id", the member screen gets "family_id" and the QR screen gets the code string
     * itself.
     */
    @Override
    public void onClick(View v) {
        /** 返回 */
        if (v == backButton) {
            this.finish();
        }/** 运动计步 */
        else if (v == layerSteps) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击运动计步");
            Intent intent = new Intent(DeviceDetailActivity.this, StepsActivity.class);
            intent.putExtra("watch_id", watchId);
            this.startActivity(intent);
        }/** 定位电话 */
        else if (v == layerDeviceSetting) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击定位电话操作");
            Intent intent = new Intent(DeviceDetailActivity.this, DeviceManagerActivity.class);
            intent.putExtra("watch_id", watchId);
            this.startActivity(intent);
        }/** 安全区域 */
        else if (v == layerSecurityZone) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击安全区域");
            Intent intent = new Intent(DeviceDetailActivity.this, SecurityZoneActivity.class);
            intent.putExtra("watch_id", watchId);
            this.startActivity(intent);
        }/** 成员管理 */
        else if (v == layerGroupManager) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击成员管理");
            Intent intent = new Intent(DeviceDetailActivity.this, FamilyMemberActivity.class);
            intent.putExtra("family_id", familyId);
            this.startActivity(intent);
        }
        /** 二维码 */
        else if (v == qrCodeView) {
            Intent intent = new Intent(this, DeviceQrActivity.class);
            intent.putExtra("watch_qr_code", device.getQrCode());
            startActivity(intent);
        }
        /** 手表信息 */
        else if (v == layoutDeviceInfo)
        {
        	Intent intent = new Intent(this, DeviceEditActivity.class);
            intent.putExtra("watch_id", watchId);
            startActivity(intent);
        }
        /** 使用指南 */
        else if (v == layoutInstructions)
        {
        	MiStatInterface.recordCountEvent("ButtonClick", "点击使用指南");
            startActivity(new Intent(DeviceDetailActivity.this, HelpWebActivity.class));
        }/**更多设置*/
        else if (v == layerMore)
        {
        	MiStatInterface.recordCountEvent("ButtonClick", "点击更多");
        	startActivity(new Intent(DeviceDetailActivity.this, UserSettingActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_detail);

        watchId = this.getIntent().getStringExtra("watch_id");
        // The watch comes from stored user data at first; the delayed query below refreshes it
        // from the server.
        device = app.getUserData().getWatch(watchId);
        
        if(!app.isLoggedIn())
    	{
    		// finish() only asks for the activity to close, so the rest of onCreate still runs,
    		// including the lookups below.
    		this.finish();
    	}
        
        familyId = device.getFamilyId();

        sheetDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, this);
        sheetDialog.hideReloadView();

        initViews();
        
        // Registered after initViews because the receiver calls refreshViews, which writes to
        // those views.
        registerRefreshReceiver();
        
        // Posting on a view runs the task on the UI thread 500 ms later. With no network service
        // nothing is queried and the stored data stays on screen; the reply comes back through
        // onResponse.
        deviceHeadImage.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				//手表信息从服务器刷新
		        if(app.getNetService() != null)
		        {
		        	app.getNetService().queryWatchInfo(watchId, DeviceDetailActivity.this);
		        }
			}
		}, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver that onCreate registered. The watch released afterwards is the
        // object onResume last loaded, or the one from onCreate if no resume happened.
        unregisterRefreshReceiver();
        /* 释放手表信息对象 */
        app.getUserData().releaseWatch(device);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //取出本地保存的手表信息
        device = app.getUserData().getWatch(watchId);

        // The device is re-read before redrawing so the screen shows the stored watch as it is
        // now, not the object from onCreate.
        refreshViews();
        
        MiStatInterface.recordCountEvent("inputpage", "设置页");
        
        // The update mark is shown when either an update is available or the
        // ApnConstants.KEY_MAP_HAVE_UPDATE flag is set.
        if (haveUpdateIcon != null)
        {
            haveUpdateIcon.setVisibility((isUpdateAvailable()||isFeatureEnabled())?View.VISIBLE : View.INVISIBLE);
        }
        // The security mark is visible unless the stored flag for the focus watch is "1"; see
        // hasNoSecurity.
        if (noSecurityIcon != null)
        {
        	noSecurityIcon.setVisibility(hasNoSecurity() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Nothing is done when the dialog confirms.
     */
    @Override
    public void onConfirm() {

    }
    
    /**
     * 接受其他界面对手表数据的修改
     * */
    void registerRefreshReceiver() {

        // The receiver redraws from the current device field without re-reading user data, and it
        // swallows any exception from refreshViews.
        receiver3 = new BroadcastReceiver() {
           
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only this action is added to the filter, so every broadcast that reaches this
                // receiver matches.
                if (action.equals("com.torvetor.client.action.refresh.allgroups")) {
                    try {
                        refreshViews();
                    } catch (Exception e) {

                    }

                }

            }

        };

        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("com.torvetor.client.action.refresh.allgroups");
        registerReceiver(receiver3, intentFilter3);

    }
    
    /**
     * 根据 保存的信息 判断 是否 没有安全开关
     * */
    private boolean hasNoSecurity() {
        // The method returns false only when the stored value is exactly "1". A missing entry
        // defaults to "0" and gives true, which shows the mark.
        boolean isHave = true ; //默认正常工作状态
    
        // The key uses the focus watch's id, not the watchId taken from the intent.
        String authorizedUsername = app.getUserData().getFocusWatch().getWatchId();
        String value = app.getStringValue(authorizedUsername + "efid_IS_HAVE", "0");

        if (value.equals("1"))/* 有安全开关 */
        {
            isHave = false;
        } else
            isHave = true;

        return isHave;
    }
    
    private void unregisterRefreshReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that and any other exception is ignored here.
        try {
            unregisterReceiver(receiver3);
        } catch (Exception e) {

        }

    }
    
    private boolean isFeatureEnabled() {
        // This is a single app-wide flag, not tied to watchId, and it reads as false when absent.
        return app.getBooleanValue(ApnConstants.KEY_MAP_HAVE_UPDATE, false);
    }
}
