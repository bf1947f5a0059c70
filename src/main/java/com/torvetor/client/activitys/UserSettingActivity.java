/*
 * Shows the signed-in user's settings screen and handles its edits: nickname, head image, logout,
 * cache clearing and links to other screens. A head image change runs as a chain of activity
 * results. Camera capture (code 2) or gallery pick (code 1) feeds a crop (code 3), whose file is
 * scaled, hashed, stored and uploaded with request 40111. Nickname edits and the later user push
 * go out as request 10051. Replies arrive in onResponse, which matches them by CID and, for
 * uploads, by the serial kept in pendingRequestId. Every path reads and updates the current user
 * held by the app object.
 */
package com.torvetor.client.activitys;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import config.ApnConstants;

import app.model.BaseItem;
import app.model.FamilyGroup;
import app.model.LabeledItem;
import app.model.RequestState;
import app.model.WatchInfo;

import app.chat.UserRelationDao;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

import app.util.BitmapUtil;
import app.util.DialogFactory;
import app.util.DialogUtil;
import app.util.FileUriUtil;
import app.util.FileUtil;
import app.util.HashUtil;
import app.util.ImageLoader;
import app.util.JsonMessages;
import app.util.PermissionUtil;
import app.util.TimeUtil;
import app.util.ToastHelper;

/**
 * Acts as listener both for view clicks and for network replies; every request built here
 * registers this activity as its listener except logout.
 */
public class UserSettingActivity extends NormalActivity implements View.OnClickListener, ResponseListener {

    private View settingInstructions;
    private View settingApnConfig;
    private View settingAppAbout;
    private View removeMapCache;
    private Button btnLogout;

    private TextView tvUsername;
    private TextView tvAccountType;

    private ImageView ivHead;
    private ImageView ivUsername;

    private RelativeLayout layerFirmwareUpdate;
    private ImageView ivHaveUpdate;
    private ImageView ivMapHaveUpdate;

    private ImageButton ivTitleBack;
    private TextView tvTitle;

    private View offlineMap;

    private View settingDevelopMode;

    private final String tag = "UserSettingActivity";

    /**
     * Set in onCreate before initViews; initViews, onResume and showAccountType read the user
     * through it, while the other methods go through app and getApp().
     */
    private TorvetorApp torvetorApp = null;

    private View lineUsername;


    /**
     * Binds every view and click handler and copies the user's code into tvUsername and nickname.
     * onResponse calls it again after a failed rename so the restored code is shown and nickname
     * matches it.
     */
    private void initViews() {
        //个人信息
        tvUsername = (TextView) findViewById(R.id.tv_username);
        // With no code, the name text and nickname are left as they are, so the nickname dialog
        // then opens empty.
        if (torvetorApp.getCurUser().getCode() != null) {
            tvUsername.setText(torvetorApp.getCurUser().getCode());
            nickname = torvetorApp.getCurUser().getCode();
        }
        ivHead = (ImageView) findViewById(R.id.iv_head);

        // The head is drawn only when a head image path exists for the user's key; otherwise the
        // layout's own image stays.
        if (torvetorApp.getCurUser().getHeadImagePath(torvetorApp.getCurUser().getKey()) != null) {
            ImageLoader.showMaskedImage(ivHead, R.drawable.head_2, getApp().getHeadDrawable(getResources(), app.getCurUser().getHeadImageKey(), app.getCurUser().getKey(), R.drawable.user_default_head));
        }
        ivHead.setOnClickListener(this);

        tvAccountType = (TextView) findViewById(R.id.tv_account_type);

        lineUsername = findViewById(R.id.line_username);
        ivUsername = (ImageView) findViewById(R.id.iv_username);
        ivUsername.setVisibility(View.GONE);
        //固件更新
        layerFirmwareUpdate = (RelativeLayout) findViewById(R.id.layer_firmware_update);
        layerFirmwareUpdate.setOnClickListener(this);
        ivHaveUpdate = (ImageView) findViewById(R.id.iv_have_update);

        //离线地图
        offlineMap = findViewById(R.id.offline_map);
        offlineMap.setOnClickListener(this);
        ivMapHaveUpdate = (ImageView) findViewById(R.id.iv_map_have_update);
        //帮助
        settingInstructions = findViewById(R.id.setting_Instructions);
        settingInstructions.setOnClickListener(this);

        //APN设置
        settingApnConfig = findViewById(R.id.setting_apnconfig);
        settingApnConfig.setOnClickListener(this);

        //APP介绍
        settingAppAbout = findViewById(R.id.setting_appabout);
        settingAppAbout.setOnClickListener(this);

        //清除地图缓存
        removeMapCache = findViewById(R.id.remove_map_cache);
        removeMapCache.setOnClickListener(this);

        //登出
        btnLogout = (Button) findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(this);
        //标题栏
        ivTitleBack = (ImageButton) findViewById(R.id.iv_title_back);
        ivTitleBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.setting_more));
        settingDevelopMode = findViewById(R.id.setting_develop_mode);
        settingDevelopMode.setOnClickListener(this);
        settingDevelopMode.setVisibility(View.GONE);

        //添加icp备案
        TextView icpView = (TextView) findViewById(R.id.tv_icp);
        // Opens the ICP record page in WebViewActivity, passing the page address and a localized
        // title as extras.
        icpView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserSettingActivity.this, WebViewActivity.class);
                intent.putExtra("key.webview.url", "https://beian.miit.gov.cn/ ");
                intent.putExtra("key.webview.title", getString(R.string.icp_title));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; an id with no case does nothing.
        switch (v.getId()) {
            case R.id.iv_head:
                ArrayList<String> labels = new ArrayList<String>();
                labels.add(getText(R.string.head_edit_camera).toString());
                labels.add(getText(R.string.head_edit_pics).toString());
                // Two-item chooser with the camera label first and the gallery label second. Index
                // 1 takes the camera path behind the CAMERA permission, and every other index goes
                // to pickImage.
                Dialog dialog = DialogFactory.createTitledItemSelectDialog(this, getText(R.string.edit_head).toString(),
                        labels, new DialogFactory.IndexListener() {
                            @Override
                            public void onIndexSelected(View v, int index) {
                                if (index == 1) {
                                    if (PermissionUtil.hasPermission(UserSettingActivity.this, Manifest.permission.CAMERA)) {
                                        startCamera();
                                    } else {
                                        // Without the permission it asks for it under request code
                                        // 204, and onRequestPermissionsResult starts the camera if
                                        // it is granted.
                                        ActivityCompat.requestPermissions(UserSettingActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                204);
                                    }
                                } else {
                                    pickImage();
                                }
                            }
                        }, -1, new DialogFactory.InputListener() {
                            @Override
                            public void onInput(View v, String content) {

                            }
                        }, getText(R.string.cancel).toString());
                dialog.show();
                break;
            case R.id.tv_username:
            case R.id.line_username:
            case R.id.iv_username:
                String editNickName = this.nickname;
                // Only a stored nickname of 1 to 6 characters is prefilled, matching the dialog's
                // 6-character limit; for example, a 7-character name opens an empty field.
                if (editNickName == null || editNickName.length() <= 0 || nickname.length() > 6) {
                    editNickName = null;
                }
                Dialog editNicknameDialog = DialogFactory.createLimitedInputDialog(this, 6, 0, getText(R.string.edit_nickname).toString(), editNickName, null,
                        new DialogFactory.InputListener() {
                            @Override
                            public void onInput(View v, String content) {

                            }
                        }, getText(R.string.cancel).toString(), new DialogFactory.InputListener() {

                            @Override
                            public void onInput(View v, String content) {
                                boolean isCodeValid = true;

                                // nickname takes the entry before it is checked, so an empty entry
                                // also makes the next dialog open empty.
                                nickname = content;

                                // An empty entry is refused with a toast and nothing is sent.
                                if (content.length() < 1) {
                                    isCodeValid = false;
                                }

                                if (isCodeValid) {
                                    // The code is changed locally before the server confirms it.
                                    // If the 10052 reply fails, onResponse puts back the code from
                                    // the user's family member record.
                                    app.getCurUser().setCode(nickname);
                                    updateNickname();
                                } else {
                                    ToastHelper.showMultilineToast(UserSettingActivity.this, getText(R.string.wrong_relation).toString(), Toast.LENGTH_SHORT);
                                }
                            }
                        }, getText(R.string.confirm).toString());
                editNicknameDialog.show();
                break;

            case R.id.btn_logout:
                DialogUtil.createConfirmDialog(this, getString(R.string.prompt),
                        getString(R.string.logout_confirm),
                        new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, getText(R.string.cancel).toString(), new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                // The logout request is built from the current SID and the
                                // unsetUserAccount call gets the user key, both before doLogout runs.
                                logout();
                                com.xiaomi.mipush.sdk.MiPushClient.unsetUserAccount(getApplicationContext(), app.getCurUser().getKey(), null);
                                app.doLogout("normal do logout");
                            }
                        }, getText(R.string.confirm).toString()).show();
                break;
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.layer_firmware_update:
                MiStatInterface.recordCountEvent("ButtonClick", "点击检查更新");

                Intent updateIntent = new Intent(UserSettingActivity.this, SystemUpdateActivity.class);
                updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                updateIntent.putExtra("SystemUpdateType", -1);
                updateIntent.putExtra("CheckUpdate", 1);
                updateIntent.putExtra("type", "device");
                startActivity(updateIntent);
                break;
            case R.id.remove_map_cache:
                DialogUtil.createConfirmDialog(this, getResources().getString(R.string.clear_map_cache),
                        getResources().getString(R.string.clear_cache_map_content),
                        new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }, getText(R.string.cancel).toString(), new DialogUtil.DialogButtonListener() {

                            @Override
                            public void onClick(View v) {
                                // 清除地图缓存
                                File cacheFile1 = new File(TorvetorApp.getStorageDir().getPath() + "/data/mapcache");
                                FileUriUtil.deleteDir(cacheFile1);

                                // 清除html5缓存
                                File cacheFile2 = new File(TorvetorApp.getStorageDir().getPath() + "/data/cache");
                                FileUriUtil.deleteDir(cacheFile2);

                                ToastHelper.showTextToast(UserSettingActivity.this, getString(R.string.map_cache_clear_success));
                            }
                        }, getText(R.string.confirm).toString()).show();
                break;
            case R.id.offline_map:
                Intent intent = new Intent(UserSettingActivity.this, OffLineMapMainActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_Instructions:
                MiStatInterface.recordCountEvent("ButtonClick", "点击使用指南");
                Intent intent1 = new Intent(UserSettingActivity.this, HelpWebActivity.class);
                startActivity(intent1);

                break;
            case R.id.setting_apnconfig:
                MiStatInterface.recordCountEvent("ButtonClick", "点击apn配置");
                Intent intent2 = new Intent(UserSettingActivity.this, APNConfigActivity.class);
                startActivity(intent2);
                break;
            case R.id.setting_appabout:
                Intent intent3 = new Intent(UserSettingActivity.this, AppAboutActivity.class);
                startActivity(intent3);
                break;
            case R.id.setting_develop_mode:
                Intent intent4 = new Intent(UserSettingActivity.this, DevOptActivity.class);
                startActivity(intent4);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: torvetorApp must be set before initViews reads the user through it, and
        // initViews must find tvAccountType before showAccountType writes into it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        torvetorApp = (TorvetorApp) getApplication();
        initViews();

        showAccountType();
    }

    // serial number of the last head image upload request
    private int pendingRequestId = 0;

    /**
     * Set by startCamera and read when the camera result (code 2) returns; null means no capture
     * was started.
     */
    private File cameraFile = null;
    /**
     * Set by startPhotoZoom to the fixed tempcrop.jpg and read by handleCropResult, which later
     * renames that file to the hashed name.
     */
    private File cropFile = null;

    /**
     * Last nickname loaded or entered; it prefills the edit dialog.
     */
    String nickname = null;

    /**
     * Bytes of the last processed crop file, handed to uploadHead.
     */
    byte[] headBytes = null;

    /**
     * Sends request 40111 with the image Base64-encoded without line breaks under head_image_date,
     * keyed by the path GP/<childId>/HEAD/. The time-based serial is cast to int both in the
     * request and in the return value, so the id the caller keeps matches what onResponse reads
     * from the 40112 reply.
     */
    private int uploadHead(String childId, byte[] headImgData) {
        RequestState response = new RequestState();

        response.setListener(this);

        HashMap<String, Object> headPath = new JSONObject();
        HashMap<String, Object> items = new JSONObject();
        items.put("head_image_date", Base64.encodeToString(headImgData, Base64.NO_WRAP));

        headPath.put("GP/" + childId + "/HEAD/", items);

        long sn = TimeUtil.getTimeSn();
        JSONObject request = JsonMessages.buildRequest(40111, (int) sn, app.getSid(), headPath);

        response.setRequest(request);

        getApp().getNetService().sendRequest(response);

        return (int) sn;
    }

    /**
     * Sends the user's whole store as the Custom field of request 10051. It is called only after
     * the 40112 reply to the latest upload succeeds.
     */
    private void pushUserInfo(BaseItem item) {
        RequestState response = new RequestState();

        response.setListener(this);

        HashMap<String, Object> custom = new JSONObject();
        JSONObject content = item.getStore().toJsonObject();

        custom.put("Custom", content);

        JSONObject msgJson = app.buildRequestJson(10051, custom);
        response.setRequest(msgJson);

        app.getNetService().sendRequest(response);
    }

    /**
     * No listener is set, so any reply is not handled. SID is added only when present, and SN is
     * the time serial cast to int.
     */
    private void logout() {
        RequestState response = new RequestState();
        response.setListener(null);

        long sn = TimeUtil.getTimeSn();

        JSONObject request = new JSONObject();
        request.put("CID", 10021);
        if (app.getSid() != null) {
            request.put("SID", app.getSid());
        }
        request.put("SN", (int) sn);

        response.setRequest(request);
        app.getNetService().sendRequest(response);
    }

    /**
     * Sends the user's current code as NickName in request 10051, so the caller must set the code
     * first.
     */
    private void updateNickname() {
        RequestState response = new RequestState();
        response.setListener(this);

        HashMap<String, Object> custom = new JSONObject();
        custom.put("NickName", app.getCurUser().getCode());

        JSONObject msgJson = app.buildRequestJson(10051, custom);
        response.setRequest(msgJson);

        app.getNetService().sendRequest(response);
    }

    /**
     * Sends group request 30031 with sub_action 211 and eid as EID to the group given by
     * memmberKey. Nothing is sent when there is no network service.
     */
    private void sendDeviceUpdate(String eid, String memmberKey) {
        RequestState response = new RequestState();
        response.setListener(this);

        JSONObject content = new JSONObject();

        content.put("sub_action", 211);
        content.put("EID", eid);

        int sn = (int) TimeUtil.getTimeSn();

        JSONObject request = JsonMessages.buildGroupRequest(30031, sn, app.getSid(), null,
                memmberKey, content);

        response.setRequest(request);

        if (app.getNetService() != null) {
            app.getNetService().sendRequest(response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are 1 for gallery pick, 2 for camera capture and 3 for crop. Both capture
        // paths end in startPhotoZoom, so every head change goes through the same crop step.
        switch (requestCode) {
            case 2:
                if (cameraFile != null && cameraFile.exists()) {
                    try {
                        // Inserts the captured file into the media store to get a URI for the crop
                        // activity. If the insert fails, the exception is caught here and the
                        // chain stops.
                        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), cameraFile.getAbsolutePath(), null, null));
                        startPhotoZoom(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                // A pick that returns no intent skips the crop.
                if (data != null) {
                    try {
                        startPhotoZoom(data.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                if (data != null) {
                    app.writeLog("startPhotoZoom crop data ==" + data);
                } else {
                    app.writeLog("startPhotoZoom crop data == null");
                }
                // Called even when data is null, because the crop writes its output to cropFile
                // instead of returning it in the intent.
                handleCropResult(data);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns the crop file into the new head image. It scales and recompresses the file, names it
     * by the hash of its bytes, clears the stale store entries, shows the image and starts the
     * upload.
     */
    private void handleCropResult(Intent data) {
        // 处理头像信息
        Bitmap head = null;
        try {
            head = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(cropFile));
            // Scales down only when a side exceeds 160 pixels. For example, a 320x200 crop is
            // decoded again within 160x160, while a 160x160 crop is kept as is.
            if (head.getWidth() > 160 || head.getHeight() > 160) {
                head = BitmapUtil.decodeScaledBitmap(cropFile.getPath(), 160, 160);
            }
            FileOutputStream out = new FileOutputStream(cropFile);
            // Re-encodes as JPEG at quality 70 over cropFile, so the bytes read below are the
            // compressed ones.
            head.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        BitmapDrawable headDrawable = new BitmapDrawable(getApplicationContext().getResources(), head);

        try {
            byte[] headImageData = FileUtil.readFileBytes(cropFile);
            // The hash of the final bytes becomes both the image key and the file name.
            String headImageKey = HashUtil.getHash(headImageData);

            headBytes = headImageData;

            File headRename = new File(TorvetorApp.getImageDir(), headImageKey + ".jpg");
            // The crop file is moved to <key>.jpg in the image dir, and the same bytes are then
            // written to that file again.
            cropFile.renameTo(headRename);

            OutputStream fOut = null;
            fOut = new FileOutputStream(headRename);

            fOut.write(headImageData);
            fOut.flush();
            fOut.close();
            // Drops the store entry for this key from the user and from the user's own member
            // record in each family, stopping at the first match per family.
            app.getCurUser().removeStoreKey(headImageKey);
            for (final FamilyGroup familys : app.getCurUser().getFamilies()) {
                for (LabeledItem member : familys.getMembers()) {
                    final BaseItem item = member;
                    if (item.getKey().equals(app.getCurUser().getKey())) {
                        item.removeStoreKey(headImageKey);
                        break;
                    } // end if
                } // end for
            } // end for

            // Shows the new head right away, before the upload is confirmed.
            ImageLoader.showMaskedImage(ivHead, R.drawable.head_2, headDrawable);

            if (headBytes != null) {
                // Keeps the serial so that onResponse acts only on the reply to this latest
                // upload.
                pendingRequestId = uploadHead(app.getCurUser().getKey(), headBytes);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 204:
                // Only the first result is checked, since CAMERA is the only permission asked for
                // under code 204. -1 is the denied value.
                if (null != grantResults && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCamera();
                    } else if (grantResults[0] == -1) {        //权限不可用
                        ToastHelper.showMultilineToast(UserSettingActivity.this,
                                getString(R.string.camera_not_have_permission),
                                Toast.LENGTH_LONG);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the login type by prefix to one of three labels; for example, a type starting with qq
     * shows account_type_qq. Null or any other prefix leaves the label empty.
     */
    private void showAccountType() {
        // 账号类型
        String accountType = torvetorApp.getLoginType();

        if (accountType == null) {
            tvAccountType.setText("");
        } else if (accountType.startsWith("xiaomi")) {
            tvAccountType.setText(getString(R.string.account_type_xiaomi));
        } else if (accountType.startsWith("weixin")) {
            tvAccountType.setText(getString(R.string.account_type_weixin));
        } else if (accountType.startsWith("qq")) {
            tvAccountType.setText(getString(R.string.account_type_qq));
        } else {
            tvAccountType.setText("");
        }
    }

    private void startCamera() {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The timestamped name gives each capture its own file, and an existing file with that
        // name is deleted first.
        File cameraFile = new File(TorvetorApp.getImageDir(), System.currentTimeMillis() + ".jpg");
        if (cameraFile.exists()) {
            cameraFile.delete();
        }
        // Stored in the field because the camera result carries only the request code, not the
        // file.
        UserSettingActivity.this.cameraFile = cameraFile;
        Uri outUri = Uri.fromFile(cameraFile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outUri = FileProvider.getUriForFile(getBaseContext(), "com.torvetor.client.fileprovider", cameraFile);
        }
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        startActivityForResult(intentCamera, 2);
    }

    /**
     * Opens an image picker; the chosen image's URI comes back as the intent data of request code
     * 1.
     */
    private void pickImage() {
        Intent intentImage = new Intent(Intent.ACTION_PICK, null);
        intentImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        startActivityForResult(intentImage, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (torvetorApp.getCurUser().getCode() != null) {
            tvUsername.setText(torvetorApp.getCurUser().getCode());
        }
        if (torvetorApp.getCurUser().getHeadImagePath(torvetorApp.getCurUser().getKey()) != null) {
            ImageLoader.showMaskedImage(ivHead, R.drawable.head_2, getApp().getHeadDrawable(getResources(), app.getCurUser().getHeadImageKey(), app.getCurUser().getKey(), R.drawable.user_default_head));
        }

        // Badges are only touched when their views were found.
        if (ivHaveUpdate != null) {
            int watchUp = app.checkWatchUpdate(this, true, true, false);

            int visibility = View.INVISIBLE;
            // the app update is only checked when there is no watch update
            if (watchUp > 0 || app.checkAppUpdate(this, true, false) > 0) {
                visibility = View.VISIBLE;
            }

            ivHaveUpdate.setVisibility(visibility);
        }

        if (ivMapHaveUpdate != null) {

            int visibility = View.INVISIBLE;

            if (isMapUpdateAvailable()) {
                visibility = View.VISIBLE;
            }

            ivMapHaveUpdate.setVisibility(visibility);
        }
    }

    /**
     * Reads the flag stored under KEY_MAP_HAVE_UPDATE, with false when it is unset.
     */
    private boolean isMapUpdateAvailable() {
        return app.getBoolValue(ApnConstants.KEY_MAP_HAVE_UPDATE, false);
    }

    /**
     * Starts the system crop action with a square 160x160 JPEG output written to tempcrop.jpg.
     * With return-data false the result goes to that file, not into the intent. An old temp file
     * is deleted first so its image can't be read as a new crop.
     */
    public void startPhotoZoom(Uri uri) {
        File cropFile = new File(TorvetorApp.getImageDir(), "tempcrop.jpg");
        if (cropFile.exists()) {
            cropFile.delete();
        }
        UserSettingActivity.this.cropFile = cropFile;


        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 160);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(UserSettingActivity.this.cropFile));
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        int resultCode = JsonMessages.getResultCode(response);
        int cid = JsonMessages.getCid(response);

        if (cid == 10052) {
            // On success, the new code is copied into the user's member record in every family.
            // That record is saved with the family's first watch through UserRelationDao, and the
            // current watch's group is then notified.
            if (resultCode == 1) {
                ToastHelper.showMultilineToast(this, getString(R.string.modify_success), 0);
                for (final FamilyGroup familyGroup : app.getCurUser().getFamilies()) {
                    for (BaseItem info : familyGroup.getMembers()) {
                        if (info.getKey().equals(app.getCurUser().getKey())) {

                            info.setCode(app.getCurUser().getCode());

                            // Expects every family containing the user to have at least one watch;
                            // get(0) on an empty list throws.
                            WatchInfo detail = familyGroup.getWatches().get(0);// 获取该组监护手表的信息
                            UserRelationDao dao = UserRelationDao.getInstance(getApplicationContext());
                            dao.addUserRelation2(info, detail.getGroupKey(), detail.getDeviceNumber(), detail.getName(), info.getStore().toJsonObject());
                        }
                    }
                }

                sendDeviceUpdate(app.getCurUser().getKey(), app.getCurUser().getCurWatch().getGroupKey());

            } else if (resultCode == -201 || resultCode == -202) {
                ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);

                for (final FamilyGroup groupNeedRemove : app.getCurUser().getFamilies()) {
                    for (final BaseItem childNeedRemove : groupNeedRemove.getMembers()) {
                        if (childNeedRemove.getKey().equals(app.getCurUser().getKey())) {
                            app.getCurUser().setCode(childNeedRemove.getCode());
                            break;
                        }
                    }
                }
                initViews();
            } else {
                ToastHelper.showMultilineToast(this, getString(R.string.modify_failed), Toast.LENGTH_SHORT);

                for (final FamilyGroup groupNeedRemove : app.getCurUser().getFamilies()) {
                    for (final BaseItem childNeedRemove : groupNeedRemove.getMembers()) {
                        if (childNeedRemove.getKey().equals(app.getCurUser().getKey())) {
                            app.getCurUser().setCode(childNeedRemove.getCode());
                            break;
                        }
                    }
                }
                initViews();
            }
        } else if (cid == 40112) {
            if (resultCode == 1) {
                int serialNumber = JsonMessages.getSerialNumber(response);
                // A reply to an older upload carries a different serial and is dropped, so only
                // the latest head leads to pushUserInfo.
                if (serialNumber == pendingRequestId) {
                    pushUserInfo(app.getCurUser());
                }
            }
        }

    }
}
