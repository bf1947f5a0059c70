/*
 * Shows and edits one watch's head image, nickname and number for the current user; the watch is
 * looked up from the "watch_id" intent extra. Admin clicks on the layouts open a nickname input
 * dialog, a camera or gallery choice, or SetDeviceNumberActivity, and non-admins get a toast
 * instead. A new head image goes through request code 1 (gallery) or 2 (camera), then 3 (crop), in
 * onActivityResult before it is shrunk, hashed and uploaded. Server replies reach onResponse by
 * action id and update the cached watch, the contact store and the views. A broadcast receiver and
 * onResume also redraw the views.
 */
package com.torvetor.client.activitys;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import app.chat.ContactDao;
import app.dialog.HistoryTraceDialog;
import app.model.FamilyGroup;
import app.model.DeviceInfo;
import app.model.RequestState;
import app.model.WatchInfo;
import app.util.BitmapUtil;
import app.util.DialogFactory;
import app.util.FileUtil;
import app.util.HashUtil;
import app.util.ImageLoader;
import app.util.JsonMessages;
import app.util.PermissionUtil;
import app.util.TimeUtil;
import app.util.ToastHelper;

import app.network.ResponseListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Passes itself as the callback on every network request it builds, so all replies come back
 * through onResponse; the ConfirmListener role exists because the progress dialog built in
 * onCreate takes a listener.
 */
public class DeviceEditActivity extends NormalActivity implements View.OnClickListener,
        ResponseListener, HistoryTraceDialog.ConfirmListener
{

    static final String[] PERMISSIONS = new String[] { Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS };

    private String watchId;

    /**
     * Cached watch taken from the current user in onCreate. Edits are written into it before the
     * server confirms, so on failure onResponse calls restoreWatch on it. It is handed back
     * through releaseWatch in onDestroy.
     */
    private WatchInfo device;

    private ImageButton backButton;

    private ImageView headImage;

    private TextView nicknameText;

    private TextView numberText;

    private RelativeLayout qrLayout;

    private RelativeLayout headLayout;

    private RelativeLayout nicknameLayout;

    private RelativeLayout numberLayout;

    private String deviceKey;

    private BroadcastReceiver refreshReceiver = null;

    /**
     * Becomes true once a nickname change has been sent. From then on, 10262 replies in onResponse
     * are ignored, so a late device-info reply cannot overwrite the nickname the user just typed.
     */
    private boolean nicknameEdited = false;

    /**
     * Target file handed to the camera app. onActivityResult case 2 checks that it exists before
     * using it.
     */
    private File cameraFile = null;

    /**
     * Fixed "tempcrop.jpg" file that the crop activity writes into. handleCropResult rereads it,
     * compresses it and renames it.
     */
    private File cropFile = null;

    byte[] headBytes = null;

    /**
     * Serial of the last head upload. onResponse compares 40112 reply serials with it to tell an
     * upload reply from other 40112 replies.
     */
    private int headRequestId;

    private HistoryTraceDialog progressDialog;

    /**
     * Builds an angle-bracket SMS text from the request id, the current user's eid, the fixed tag
     * G202, the op type, the device id and the number. For example, id 123, eid E, op 2, device D
     * and number N give "<123,E,G202,2@D@N>".
     */
    private String buildSmsCommand(int opType, int requestId, String deviceKey,
            String deviceId, String deviceNumber)
    {
       String smsCommand = "<" + Integer.valueOf(requestId).toString() + "," + getApp().getCurUser().getEid()
               + ",G202," + Integer.valueOf(opType).toString() + "@" + deviceId
               + "@" + deviceNumber + ">";

        return smsCommand;
    }

    private void loadPhoneBookNumber()
    {
        // Reads the list stored under the key watchId + "phone_book_number". It is parsed only if
        // it has at least 3 entries and its second entry is 1 or 2 characters long.
        ArrayList<String> numList = app.getStringList(watchId + "phone_book_number");
        try
        {
            DeviceInfo item = new DeviceInfo();
            if (numList != null && numList.size() != 0 && numList.size() >= 3
                    && (numList.get(1).length() == 1 || numList.get(1).length() == 2))
            {
                // Steps by 3, treating every third entry as a number string. The string is split
                // on "_", where "N" gives only a number and "N_S" gives a number and a serial.
                for (int j = 0; j < numList.size(); j += 3)
                {
                    String num = numList.get(j);
                    String[] argArray = num.split("_");
                    if (argArray.length == 1)
                    {
                        item.number = argArray[0];
                    }
                    else if (argArray.length == 2)
                    {
                        item.number = argArray[0];
                        item.serial = argArray[1];
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A malformed entry, such as a non-string list element or an index past the end, is
            // only logged here, so refreshViews continues.
            e.printStackTrace();
        }
    }    

    private void registerRefreshReceiver()
    {
        // Redraws the views whenever the app broadcasts a refresh of all groups. Exceptions from
        // refreshViews are swallowed, so a refresh that arrives while the views are unusable does
        // not crash the app.
        refreshReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals("com.torvetor.client.action.refresh.allgroups"))
                {
                    try
                    {
                        refreshViews();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.refresh.allgroups");
        // Paired with unregisterRefreshReceiver in onDestroy.
        registerReceiver(refreshReceiver, filter);
    }

    private void initViews()
    {
        ((TextView)findViewById(R.id.tv_title)).setText(getString(R.string.device_info));
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

        headLayout = (RelativeLayout) findViewById(R.id.layout_device_head);
        headLayout.setOnClickListener(this);
        nicknameLayout = (RelativeLayout) findViewById(R.id.layout_device_nickname);
        nicknameLayout.setOnClickListener(this);

        numberLayout = (RelativeLayout) findViewById(R.id.layout_device_number);
        numberLayout.setOnClickListener(this);

        qrLayout = (RelativeLayout) findViewById(R.id.layout_device_qr_code);
        qrLayout.setOnClickListener(this);

        headImage = (ImageView) findViewById(R.id.iv_device_head);        
        // Needs device to be set already, so onCreate must resolve the watch before calling
        // initViews. If the head path gives nothing, the drawable falls back to default_dog.
        ImageLoader.setMaskedImage(headImage, R.drawable.mask, app.getHeadDrawable(getResources(), device.getHeadPath(), device.getEid(),  
                R.drawable.default_dog));

        nicknameText = (TextView) findViewById(R.id.tv_device_nickname);
        nicknameText.setText(device.getNickName());
        
        numberText = (TextView) findViewById(R.id.tv_device_number);
        numberText.setText(FileUtil.formatNumber(device.getCellNum()));

    }  

    /**
     * Turns a server reply into a group request. It takes the first value of the reply's "PL"
     * object and clones it, then adds sub_action 202, the phone number as "Key" and an SMS
     * command. The result is sent as action 30031. If PL is empty, nothing is sent.
     */
    private void sendDeleteMember(JSONObject replyMessasge, String phoneNumber)
    {
        RequestState netRequest = new RequestState();
        netRequest.setCallback(this);
        JSONObject pl = (JSONObject) replyMessasge.get("PL");

        Iterator<Map.Entry<String, Object>> iterator = pl.entrySet().iterator();
        JSONObject pp = null;
        if (iterator.hasNext())
        {
            Map.Entry<String, Object> element = iterator.next();
            pp = (JSONObject) ((JSONObject) element.getValue()).clone();
        }
        if (pp != null)
        {
            pp.put("sub_action", 202);
            pp.put("Key", phoneNumber);
            // The timestamp cast to int keeps only its low 32 bits. The same value serves as both
            // the message serial and the SMS request id.
            int smsId = Long.valueOf(TimeUtil.getTimestamp()).intValue();
            // Op type 2 is passed here, and the current time string takes the number slot of the
            // SMS text.
            String smsCommand = buildSmsCommand(2, smsId, getApp().getCurUser().getEid(),
                    deviceKey, TimeUtil.getTimeString());
            pp.put("SMS", smsCommand);
            JSONObject pt = JsonMessages.buildGroupMessage(30031, smsId,
                    getApp().getToken(), null, deviceKey, pp);
            netRequest.setResponse(pt);
            getApp().getNetService().sendRequest(netRequest);
        }
    }

    private int uploadHeadImage(String selfGroupId, byte[] headByte)
    {
        RequestState netRequest = new RequestState();
        netRequest.setCallback(this);

        JSONObject data = new JSONObject();
        JSONObject headdata = new JSONObject();
        // NO_WRAP keeps the Base64 text on one line, with no inserted line breaks, inside the JSON
        // field.
        String headstring = Base64.encodeToString(headByte, Base64.NO_WRAP);
        headdata.put("head_image_date", headstring);
        data.put("GP/" + selfGroupId + "/HEAD/", headdata);

        // Returned so that the caller can store it in headRequestId, which is how onResponse
        // matches the 40112 reply to this upload.
        int headRequestId = Long.valueOf(TimeUtil.getTimestamp()).intValue();
        JSONObject response = JsonMessages.buildMessage(40111, headRequestId,
                app.getToken(), data);
        netRequest.setResponse(response);
        getApp().getNetService().sendRequest(netRequest);
        return headRequestId;
    }

    /**
     * Runs after the crop activity has written cropFile; the data intent is not read. Any failure
     * while loading or compressing returns early, leaving the head image and headMd5 unchanged.
     */
    private void handleCropResult(Intent data){
        // 在onActivityResult中对头像图片进行处理
        Bitmap headBitmap = null;
        try{
            headBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(cropFile));

            int width = headBitmap.getWidth();
            int height = headBitmap.getHeight();
            // A bitmap larger than 160 on either side is decoded again with scaling toward 160x160
            // before it is written back.
            if (width > 160 || height > 160)
            {
                headBitmap = BitmapUtil.decodeScaledBitmap(cropFile.getPath(), 160, 160);
            }

            FileOutputStream fos = new FileOutputStream(cropFile);
            try
            {
                // Writes the possibly scaled bitmap back over cropFile as JPEG at quality 70, so
                // the bytes read next are the ones that get hashed and uploaded.
                headBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            }
            finally
            {
                fos.close();
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        BitmapDrawable bd = new BitmapDrawable(this.getApplicationContext().getResources(),
                headBitmap);
        try
        {
            // The MD5 of the final JPEG bytes names the cached icon file, so the same image always
            // maps to the same "<md5>.jpg" in the icon cache directory.
            byte[] byteArray = FileUtil.readFileBytes(cropFile);
            String md5 = HashUtil.md5Hex(byteArray);
            headBytes = byteArray;
            File destFile = new File(TorvetorApp.getIconCacheDir(), md5 + ".jpg");
            cropFile.renameTo(destFile);
            // The bytes are written to destFile whether or not renameTo succeeded, so the cached
            // icon holds the cropped image either way.
            OutputStream outStream = new FileOutputStream(destFile);

            try
            {
                outStream.write(byteArray);
                outStream.flush();
            }
            finally
            {
                outStream.close();
            }
            device.setHeadMd5(md5);

            // 上传头像
            if (headBytes != null)
            {
                headRequestId = uploadHeadImage(watchId, headBytes);
            }
            // 设置 本地头像
            ImageLoader.setMaskedImage(headImage, R.drawable.head_2, bd);
            // Shows the uploading state unless the dialog is already up. The dialog is dismissed
            // in onResponse when the 40112 upload reply fails or when the 10252 reply arrives.
            if (!progressDialog.isShowing())
            {
                progressDialog.showState(1,
                        getResources().getString(R.string.head_uploading));
                progressDialog.show();
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    private void openCamera(){
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond timestamp gives each capture its own file name in the icon cache
        // directory.
        File photoFile = new File(TorvetorApp.getIconCacheDir(), System.currentTimeMillis() + ".jpg");
        if (photoFile.exists())
        {
            photoFile.delete();
        }
        cameraFile = photoFile;
        if (Build.VERSION.SDK_INT > 23) {
            camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                    "com.torvetor.client.fileprovider", photoFile));
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            camera.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Request code 2 is handled in onActivityResult.
            startActivityForResult(camera, 2);
        } else {
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(camera, 2);
        }
    }

    private void openGallery(){
        Intent gallery = new Intent(Intent.ACTION_PICK, null);
        gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        // Request code 1 is handled in onActivityResult, which passes the picked URI to
        // startPhotoCrop.
        startActivityForResult(gallery, 1);
    }
    private void refreshViews()
    {
        ImageLoader.setMaskedImage(headImage, R.drawable.mask, app.getHeadDrawable(getResources(), device.getHeadPath(), device.getEid(), 
                R.drawable.default_dog));
        nicknameText.setText(device.getNickName());
        // An empty or null cell number shows the "not set" text instead of a formatted number.
        if (device.getCellNum() != null && device.getCellNum().length() > 0)
        {
            numberText.setText(FileUtil.formatNumber(device.getCellNum()));
        }
        else
        {
            numberText.setText(getString(R.string.not_setting));
        }

        // 加载电话号码
        loadPhoneBookNumber();
    }
    
    public void startPhotoCrop(Uri uri)
    {
        // Any earlier crop output is deleted first, so handleCropResult reads only what this crop
        // produces.
        File tempFile = new File(TorvetorApp.getIconCacheDir(), "tempcrop.jpg");
        if (tempFile.exists())
        {
            tempFile.delete();
        }
        cropFile = tempFile;

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect with 160x160 output matches the 160-pixel limit that handleCropResult
        // applies.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 160);
        intent.putExtra("noFaceDetection", true); 
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        // return-data false tells the crop activity to write to EXTRA_OUTPUT rather than return a
        // bitmap in the intent, so the result is read from cropFile.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 3); // 启动系统自带的裁剪图片
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response)
    {
        // Replies are routed by action id; the result code is 1 on success.
        int state = JsonMessages.getResultCode(response);
        int actionId = JsonMessages.getActionId(response);
        switch (actionId)
        {
        case 10262:
            // Copies the payload into the cached watch, rebuilds the group name for this device
            // key, saves the watch to the contact store and redraws the views.
            if (state == 1 && !nicknameEdited)
            {
                JSONObject pl = JsonMessages.getPayload(response);
                app.updateWatchFromJson(device, pl);

                FamilyGroup group = app.getCurUser().getGroupByKey(deviceKey);
                if (group != null)
                {
                    group.setGroupName(FileUtil.buildGroupName(group, this.getApplicationContext()));
                }
                ContactDao.getInstance(getApplicationContext()).saveWatch(device);
                refreshViews();
            }
            break;
        // Reply to a setDeviceData call, such as the nickname or the Custom request after a head
        // upload. On success it saves the watch, asks for fresh group info and broadcasts this
        // watch's eid so its contacts are refreshed. On failure it restores the stored watch and
        // redraws, undoing the edits made before sending.
        case 10252:
            progressDialog.dismiss();
            if (state == 1)
            {
                ToastHelper.showToast(DeviceEditActivity.this,
                        getString(R.string.modify_success), Toast.LENGTH_SHORT);

                FamilyGroup group = app.getCurUser().getGroupByKey(deviceKey);
                if (group != null)
                {
                    group.setGroupName(FileUtil.buildGroupName(group, this.getApplicationContext()));
                }
                ContactDao.getInstance(getApplicationContext()).saveWatch(device);

                // 更新组信息
                app.getNetService().requestGroupInfo(watchId, deviceKey, this);

                // 通知手表联系人更新
                Intent intent = new Intent("com.torvetor.client.action.add.watch.contact");
                intent.putExtra("eid", watchId);
                this.sendBroadcast(intent);

            }
            else
            {
                // Result codes -201 and -202 get the network-error toast, and every other failure
                // gets the generic one.
                if (state == -201 || state == -202)
                {
                    ToastHelper.showToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
                }
                else
                {
                    ToastHelper.showToast(DeviceEditActivity.this,
                            getString(R.string.modify_failed), Toast.LENGTH_SHORT);
                }

                ContactDao.getInstance(getApplicationContext()).restoreWatch(device);
                refreshViews();
            }
            break;
        case 40112:
            if (state == 1)
            {
                int responesId = JsonMessages.getSn(response);
                // A match means this is the head upload reply, so a Custom setDeviceData request
                // follows and its 10252 reply finishes the flow. Any other 40112 success takes the
                // first element of the "PL" array as a phone number and passes it with the
                // original request to sendDeleteMember.
                if (responesId == headRequestId)
                {
                    // 上传成功， 再请求一次，获取 md5
                    app.getNetService().setDeviceData(watchId, "Custom", device.getCustomInfo().getContent(), this);
                }
                else
                {
                    // 删除成员
                    sendDeleteMember(request, ((JSONArray) response.get("PL")).get(0)
                            .toString());

                    // 自己被删除
                    if (app.getCurUser().getGroupList().size() <= 0)
                    {
                        app.printLog("MEMBERDETAIL CID_E2C_DOWN self remove group");
                    }
                }

            }
            else
            {
                // Failures are acted on only for the head upload. Other failed 40112 replies are
                // ignored.
                int responesId = JsonMessages.getSn(response);
                if (responesId == headRequestId)
                {
                    // 当网络不可用的时候，或者是服务器连接正在重连的时候
                    if (state == -201 || state == -202)
                    {
                        ToastHelper.showToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
                    }
                    else
                    {
                        ToastHelper.showToast(DeviceEditActivity.this, getString(R.string.modify_failed),
                                Toast.LENGTH_SHORT);
                    }

                    progressDialog.dismiss();
                    ContactDao.getInstance(getApplicationContext()).restoreWatch(device);
                    refreshViews();
                }
            }
            break;
        case 60022:
            if (JsonMessages.getResultCode(response) == 1)
            {
                JSONObject pl = (JSONObject) response.get("PL");
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // 如果是直接从相册获取
        switch (requestCode)
        {
        case 1:
            if (data != null)
            {
                try {
                    Uri uri = data.getData();
                    startPhotoCrop(uri);
                } catch (Exception e) {e.printStackTrace();}
            }
            break;
        case 2:
            // 如果是调用相机拍照时
            if (cameraFile == null || !cameraFile.exists())
            {
                break;
            }
            try{
                // Inserts the captured file into MediaStore and crops through the content URI
                // returned for it, rather than using cameraFile directly.
                Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), cameraFile.getAbsolutePath(), null, null));
                startPhotoCrop(imageUri);
            }catch (Exception e){ e.printStackTrace();}
            break;
        // 取得裁剪后的图片
        case 3:{
            if (data != null)
            {
                app.printDebugLog("startPhotoZoom crop data ==" + data);
            }
            else
            {
                app.printDebugLog("startPhotoZoom crop data == null");
            }
            handleCropResult(data);
            break;
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view == backButton)
        {
            finish();
        }
        else if (view == nicknameLayout)
        {
            // Only admins of the watch may rename it. An empty input shows an error toast, and any
            // other input is set locally at once and then sent as "NickName".
            if(app.getCurUser().isAdmin(device))
            DialogFactory.createInputDialog(DeviceEditActivity.this, 6, 0,
                            getText(R.string.edit_nickname).toString(),
                            device.getNickName(), null, new DialogFactory.InputListener()
                            {

                                @Override
                                public void onInput(View view, String input)
                                {
                                }

                            }, getText(R.string.cancel).toString(), new DialogFactory.InputListener()
                            {

                                @Override
                                public void onInput(View view, String input)
                                {
                                    if (input.length() < 1)
                                    {
                                        ToastHelper.showToast(DeviceEditActivity.this, getText(
                                                R.string.wrong_nickname).toString(), Toast.LENGTH_SHORT);
                                    }
                                    else
                                    {

                                        device.setNickName(input);
                                        nicknameText.setText(device.getNickName());

                                        app.getNetService().setDeviceData(watchId, "NickName", device.getNickName(),
                                                DeviceEditActivity.this);
                                        nicknameEdited = true;
                                    }
                                }
                            }, getText(R.string.confirm).toString()).show();
            else{
                ToastHelper.showToast(this, getText(
                        R.string.admin_alert).toString(), Toast.LENGTH_SHORT);
            }

        }
        else if (view == headLayout)
        {
            // Only admins may change the head. Index 1 of the list dialog leads to the camera, or
            // to a request for the camera permission with code 204, and any other index opens the
            // gallery.
            if(app.getCurUser().isAdmin(device)) {
                ArrayList<String> picTypeList = new ArrayList<String>();
                picTypeList.add(getText(R.string.head_edit_camera).toString());
                picTypeList.add(getText(R.string.head_edit_pics).toString());
                DialogFactory.createListDialog(DeviceEditActivity.this,
                        getText(R.string.edit_head).toString(), picTypeList,
                        new DialogFactory.IndexListener() {
                            @Override
                            public void onIndexSelected(View view, int index) {
                                // The dialog counts entries from 1, so index 1 is the first entry
                                // (camera label) and opens the camera; index 2 opens the gallery.
                                if (index == 1) {
                                    if (PermissionUtil.hasPermission(DeviceEditActivity.this,
                                            Manifest.permission.CAMERA)) {
                                        openCamera();
                                    } else {
                                        ActivityCompat
                                                .requestPermissions(DeviceEditActivity.this,
                                                        new String[]{Manifest.permission.CAMERA},
                                                        204);
                                    }
                                } else {
                                    openGallery();
                                }

                            }
                        }, -1, new DialogFactory.InputListener() {

                    @Override
                    public void onInput(View view, String input) {

                    }

                }, getText(R.string.cancel).toString()).show();
            }else{
                ToastHelper.showToast(this, getText(
                        R.string.admin_alert).toString(), Toast.LENGTH_SHORT);
            }

        }
        else if (view == numberLayout)
        {
            if(app.getCurUser().isAdmin(device)) {
                Intent intent = new Intent(this, SetDeviceNumberActivity.class);
                intent.putExtra("watch_id", watchId);
                startActivity(intent);
            }
            else
            {
                ToastHelper.showToast(this, getText(R.string.admin_alert).toString(),
                        Toast.LENGTH_SHORT);
            }
        }
        else if (view == qrLayout)
        {
            Intent intent = new Intent(this, DeviceQrActivity.class);
            // Passes the watch's QR code to DeviceQrActivity, which draws it as an image.
            intent.putExtra("watch_qr_code" , this.device.getQrCode());
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_edit);

        // Uses the watch looked up from the extra to derive deviceKey. Every later step, including
        // initViews, depends on device being set here.
        watchId = getIntent().getStringExtra("watch_id");
        device = app.getCurUser().getWatchById(watchId);
        deviceKey = device.getDeviceKey();

        // Built before initViews and kept for the whole activity, because handleCropResult and
        // onResponse show and dismiss it.
        progressDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, this);
        progressDialog.hideReloadView();
        initViews();
        registerRefreshReceiver();

        // The device info request is posted 500 ms later and is skipped if the network service is
        // not available yet. Its reply lands in onResponse.
        headImage.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (app.getNetService() != null) {
                    app.getNetService().requestDeviceInfo(watchId, DeviceEditActivity.this);
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterRefreshReceiver();
        // Hands back the cached watch taken in onCreate.
        app.getCurUser().releaseWatch(device);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            // Code 204 matches the camera permission request in onClick. If it is granted, the
            // camera opens straight away.
            case 204:
            {
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        openCamera();
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                    {
                        // Permission Denied
                        ToastHelper.showToast(this, getString(R.string.camera_not_have_permission),
                                Toast.LENGTH_LONG);
                    }
                }
            }
            break;

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Redraws on every resume, so changes made in SetDeviceNumberActivity show up when
        // returning to this screen.
        refreshViews();
    }

    private void unregisterRefreshReceiver()
    {
        try
        {
            // Exceptions are swallowed, so a receiver that was never registered or was already
            // removed does not crash onDestroy.
            unregisterReceiver(refreshReceiver);
        }
        catch (Exception e)
        {

        }
    }


    @Override
    public void onConfirm() {
    }
}
