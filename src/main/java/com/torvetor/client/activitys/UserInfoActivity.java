/*
 * Lets the signed-in user view and edit their own nickname and head image, or shows another member
 * read-only when the launching intent carries a "nickname" extra. A nickname edit is applied
 * locally first, then sent to the server; onResponse either copies it into the user's entries in
 * every family group or rolls it back from those entries. A head change runs as a chain of
 * activity results (gallery or camera, then crop) ending in onCropResult. That method caches the
 * image under its hash, updates the head key everywhere and uploads it. A matching upload reply
 * then triggers sendCustomInfo.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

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
import app.util.FileUtil;
import app.util.HashUtil;
import app.util.ImageLoader;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

/**
 * @description 个人信息管理页面
 */
public class UserInfoActivity extends NormalActivity implements View.OnClickListener,
        ResponseListener {
    /**
     * Tapping it only finishes the activity.
     */
    private ImageButton backButton;

    /**
     * Hidden in member-viewing mode; on confirmation it calls app.logout.
     */
    private Button logoutButton;

    /**
     * Panels that onClick only ever hides (cancelEditButton hides headLayer, cancelButton hides
     * nicknameLayer).
     */
    View headLayer;
    View nicknameLayer;

    /**
     * The two choices in the head-edit panel: selectView1 opens the camera and selectView2 the
     * gallery, each first marked by highlightSelection.
     */
    View selectView1, selectView2;

    Button confirmButton, cancelButton;
    Button cancelEditButton;
    private View waitingLayer;

    /**
     * Source of the nickname when confirmButton is pressed; only usernameText is updated from it.
     */
    EditText nameInput;
    ImageView headImage;
    private ImageView usernameIcon;
    TextView usernameText;
    private View usernameLine;
    /**
     * Id of the last head upload, compared with the serial number of 40112 replies so that only
     * the newest upload leads to sendCustomInfo.
     */
    private int uploadRequestId;
    /**
     * Set by openCamera before the camera starts; read back in onActivityResult, since the camera
     * writes to this file instead of returning data.
     */
    private File cameraFile = null;
    /**
     * Always the fixed tempcrop.jpg set by startCrop; onCropResult reads the cropped picture from
     * it.
     */
    private File cropFile = null;
    /**
     * Holds the viewed member's name in member mode, otherwise the last name typed in a dialog or
     * in nameInput.
     */
    String nickname = null;
    String headPath = null;
    private boolean headUploading = false;
    /**
     * Set once in onCreate before initViews, which uses it to lock every editing control.
     */
    boolean viewingMember = false;
    /**
     * Bytes of the last cropped JPEG; they become both the cache file content and the upload
     * payload.
     */
    byte[] headBytes = null;


    /**
     * Sends the nickname already stored on the current user, not the dialog text, so callers must
     * call setNickname first.
     */
    private void sendNickname() {
        RequestState state = new RequestState();
        state.setCallback(this);

        JSONObject data = new JSONObject();
        data.put("NickName", app.getCurrentUser().getNickname());

        // The reply is handled in onResponse under cid 10052, where success or failure decides
        // whether the new name is kept.
        JSONObject request = app.newRequest(10051, data);
        state.setResponse(request);

        app.getNetService().send(state);
    }


    /**
     * Runs after the crop activity, whether or not it returned an Intent, because the crop output
     * is read from cropFile rather than from data.
     */
    private void onCropResult(Intent data) {
        // 处理结果
        Bitmap photo = null;
        try {
            photo = MediaStore.Images.Media.getBitmap(getContentResolver(),
                    Uri.fromFile(cropFile));
            // Re-decodes the crop file at a 240 by 240 target and writes it back as JPEG at
            // quality 70, so the hash and upload below use this re-encoded file.
            photo = BitmapUtil.decodeSampled(cropFile.getPath(), 240, 240);
            FileOutputStream out = new FileOutputStream(cropFile);
            photo.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        BitmapDrawable drawable = new BitmapDrawable(getApplicationContext()
                .getResources(), photo);
        // 更换缓存数据
        try {
            // The cache name comes from the hash of the bytes: hash H gives
            // TorvetorApp.getImageDir()/H.jpg, and H also becomes the head key.
            byte[] bs = FileUtil.readBytes(cropFile);
            String fileKey = HashUtil.hash(bs);

            headBytes = bs;

            File cacheFile = new File(TorvetorApp.getImageDir(), fileKey
                    + ".jpg");
            // The bytes were read before the rename, and they are written again to the hashed
            // file, so its content is headBytes either way.
            this.cropFile.renameTo(cacheFile);

            OutputStream output = new FileOutputStream(cacheFile);
            try {
                output.write(bs);
                output.flush();
            } finally {
                output.close();
            }

            // The new key is stored on the current user and on that user's entry in each family
            // group. Other screens that read member heads then show the same image.
            app.getCurrentUser().setHeadKey(fileKey);

            for (FamilyGroup g : app.getCurrentUser().getFamilies()) {
                Iterator<LabeledItem> it = g.getMembers().iterator();
                while (it.hasNext()) {
                    LabeledItem i = it.next();
                    if (i.getUserKey().equals(app.getCurrentUser().getUserKey())) {
                        i.setHeadKey(fileKey);
                        // Stops after the first matching member in a group, then goes on to the
                        // next group.
                        break;
                    }
                }
            }


            ImageLoader.display(headImage, R.drawable.head_2, drawable);

            // Keeping the returned id in uploadRequestId is what lets the 40112 reply be tied to
            // this upload.
            if (headBytes != null) {
                uploadRequestId = uploadHeadImage(app.getCurrentUser()
                        .getUserKey(), headBytes);
            }
        } catch (FileNotFoundException e) {
            LogUtil.d("保存裁剪之后的图片数据失败：", e);
        } catch (Exception e) {
            LogUtil.d("保存裁剪之后的图片数据失败：", e);
            ToastHelper.showMultilineToast(UserInfoActivity.this, "修改失败", Toast.LENGTH_SHORT);
        }

    }

    /**
     * Makes a new file named by the current milliseconds, for example 1700000000000.jpg, in the
     * image directory. The camera is told to write there, and the result arrives as request code
     * 2.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File cameraFile = new File(TorvetorApp.getImageDir(), System
                .currentTimeMillis() + ".jpg");
        if (cameraFile.exists()) {
            cameraFile.delete();
        }
        this.cameraFile = cameraFile;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, 2);
    }

    /**
     * The picked image's Uri comes back in the result Intent under request code 1.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(intent, 1);
    }


    /**
     * Resets both options to hidden marks and dark_grey text, then marks only the requested one.
     * An index other than 1 or 2 leaves both unmarked.
     */
    private void highlightSelection(int index) {
        findViewById(R.id.iv_selectimg1).setVisibility(View.GONE);
        findViewById(R.id.iv_selectimg2).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.iv_selecttext1)).setTextColor(getResources().getColor(R.color.dark_grey));
        ((TextView) findViewById(R.id.iv_selecttext2)).setTextColor(getResources().getColor(R.color.dark_grey));
        if (index == 1) {
            findViewById(R.id.iv_selectimg1).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.iv_selecttext1)).setTextColor(0xFFDF5600);
        } else if (index == 2) {
            findViewById(R.id.iv_selectimg2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.iv_selecttext2)).setTextColor(0xFFDF5600);
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Finds and wires every control, then fills head and name either from intent data (member
        // mode) or from the current user. It is also called again from onResponse to redraw the
        // old nickname after a failed change.
        waitingLayer = findViewById(R.id.layer_waiting);

        logoutButton = (Button) findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(this);

        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

        headLayer = findViewById(R.id.layer_edit_head);
        nicknameLayer = findViewById(R.id.layer_edit_nickname);
        selectView1 = findViewById(R.id.linear_select_view1);
        selectView1.setOnClickListener(this);
        selectView2 = findViewById(R.id.linear_select_view2);
        selectView2.setOnClickListener(this);

        nameInput = (EditText) findViewById(R.id.mark_name_input);
        confirmButton = (Button) findViewById(R.id.mark_confirm_btn);
        confirmButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.mark_cancel_btn);
        cancelButton.setOnClickListener(this);

        cancelEditButton = (Button) findViewById(R.id.btn_cancel);
        cancelEditButton.setOnClickListener(this);

        headImage = (ImageView) findViewById(R.id.iv_head);
        headImage.setOnClickListener(this);
        usernameText = (TextView) findViewById(R.id.tv_username);
        usernameText.setOnClickListener(this);

        usernameLine = findViewById(R.id.line_username);

        usernameLine.setOnClickListener(this);
        usernameIcon = (ImageView) findViewById(R.id.iv_username);
        usernameIcon.setOnClickListener(this);

        // The head-edit panel always starts with the first option (camera) marked.
        highlightSelection(1);

        // In member mode every edit entry point is made unclickable or hidden, so no edit or
        // upload can start from this screen.
        if (viewingMember) {
            usernameText.setClickable(false);
            usernameLine.setClickable(false);
            usernameIcon.setClickable(false);
            usernameIcon.setVisibility(View.GONE);
            headImage.setClickable(false);
            logoutButton.setVisibility(View.GONE);
            // Member mode draws the head from the passed headpath and falls back to
            // relation_other; own mode uses the user's head key and default_head.
            ImageLoader.display(headImage, R.drawable.head_2, getApp()
                    .getHeadDrawable(getResources(), headPath,
                            app.getCurrentUser().getUserKey(),
                            R.drawable.relation_other));
            usernameText.setText(nickname);
            ((TextView) findViewById(R.id.tv_title)).setText("成员信息");
        } else {
            ImageLoader.display(headImage, R.drawable.head_2, getApp()
                    .getHeadDrawable(getResources(),
                            app.getCurrentUser().getHeadKey(),
                            app.getCurrentUser().getUserKey(),
                            R.drawable.default_head));
            usernameText.setText(app.getCurrentUser().getNickname());
        }

    }

    /**
     * Builds the upload message: the image is Base64-encoded with NO_WRAP so the text has no line
     * breaks. It sits under the key "head_image_date", inside an object keyed by "GP/" + userkey +
     * "/HEAD/" (user key abc gives "GP/abc/HEAD/").
     */
    private int uploadHeadImage(String userkey, byte[] image) {
        RequestState r = new RequestState();
        r.setCallback(this);
        JSONObject data = new JSONObject();
        JSONObject storeValues = new JSONObject();
        storeValues.put("head_image_date", Base64.encodeToString(image,
                Base64.NO_WRAP));
        data.put("GP/" + userkey + "/HEAD/", storeValues);
        // The timestamp is turned into a long and narrowed with intValue, which keeps only its low
        // 32 bits, so the id may be negative. The same value is sent as the request serial and
        // returned for matching.
        int requestId = Long.valueOf(TimeUtil.getTimestamp())
                .intValue();
        JSONObject request = JsonMessages.buildRequest(40111, requestId, app.getSessionId(), data);
        r.setResponse(request);

        getApp().getNetService().send(r);

        return requestId;

    }

    /**
     * Sends the store id of the given item under "Custom"; onResponse calls it only after a
     * matching upload succeeds.
     */
    private void sendCustomInfo(BaseItem user) {
        RequestState state = new RequestState();
        state.setCallback(this);

        JSONObject data = new JSONObject();
        data.put("Custom", user.getStore().getId());

        JSONObject request = app.newRequest(10051, data);
        state.setResponse(request);

        app.getNetService().send(state);
    }

    /**
     * Deletes any earlier tempcrop.jpg so the crop starts on a fresh file. The request asks for a
     * square 1:1 crop of 240 by 240 pixels, written as JPEG to cropFile and not returned in the
     * Intent. The result comes back as request code 3.
     */
    public void startCrop(Uri uri) {
        File cropImg = new File(TorvetorApp.getImageDir(), "tempcrop.jpg");
        if (cropImg.exists()) {
            cropImg.delete();
        }
        // cropFile must be set before the crop activity starts, because onCropResult reads this
        // field when the result arrives.
        this.cropFile = cropImg;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        // Replies are routed by cid: 10052 carries the nickname outcome and 40112 the head upload
        // outcome. Any other cid is ignored.
        int result = JsonMessages.getResultCode(response);
        int cid = JsonMessages.getCid(response);

        switch (cid) {
            case 10052:
                // Result 1 keeps the new name. Every family entry for the current user gets it and
                // is saved through UserRelationDao, together with the first watch of that group
                // and the entry's store id.
                if (result == 1) {
                    ToastHelper.showMultilineToast(UserInfoActivity.this, "修改成功", Toast.LENGTH_SHORT);
                    for (FamilyGroup g : app.getCurrentUser().getFamilies()) {
                        Iterator<LabeledItem> it = g.getMembers().iterator();
                        while (it.hasNext()) {
                            LabeledItem i = it.next();
                            if (i.getUserKey().equals(app.getCurrentUser().getUserKey())) {
                                i.setNickname(app.getCurrentUser().getNickname());
                                // Takes the watch at index 0, so each group with a matching member
                                // must hold at least one watch.
                                WatchInfo watch = (WatchInfo) g.getWatches().get(0);
                                UserRelationDao.getInstance(getApplicationContext()).addUserRelation2(
                                        i, watch.getWatchKey(),
                                        watch.getWatchName(), watch.getWatchCode(),
                                        i.getStore().getId());
                            }
                        }
                    }

                } else if (result == -201 || result == -202) {
                    ToastHelper.showMultilineToast(UserInfoActivity.this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
                    for (FamilyGroup g : app.getCurrentUser().getFamilies()) {
                        Iterator<LabeledItem> it = g.getMembers().iterator();
                        while (it.hasNext()) {
                            LabeledItem i = it.next();
                            if (i.getUserKey().equals(app.getCurrentUser().getUserKey())) {
                                app.getCurrentUser().setNickname(i.getNickname());
                                break;
                            }
                        }
                    }
                    initViews();
                } else {
                    ToastHelper.showMultilineToast(UserInfoActivity.this, "修改失败", Toast.LENGTH_SHORT);
                    for (FamilyGroup g : app.getCurrentUser().getFamilies()) {
                        Iterator<LabeledItem> it = g.getMembers().iterator();
                        while (it.hasNext()) {
                            LabeledItem i = it.next();
                            if (i.getUserKey().equals(app.getCurrentUser().getUserKey())) {
                                app.getCurrentUser().setNickname(i.getNickname());
                                break;
                            }
                        }
                    }
                    initViews();
                }
                break;
            case 40112: // upload image. cid

                if (result == 1) {
                    // success
                    int serialNumber = JsonMessages.getSerialNumber(response);
                    // A reply whose serial differs from the newest upload id is ignored, so an
                    // older upload's success does not trigger sendCustomInfo.
                    if (serialNumber == uploadRequestId) {
                        sendCustomInfo(app.getCurrentUser());
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 1 is the gallery pick, 2 the camera capture and 3 the crop. The first two
        // both lead into startCrop, so every image is cropped before use.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        startCrop(uri);
                    } catch (Exception e) {
                        LogUtil.d("从相册获取图片失败:", e);
                    }
                }
                break;
            case 2:
                // Needs the file named in openCamera to exist. insertImage adds it to the media
                // store, and the returned content Uri string is parsed and handed to the crop.
                if (cameraFile != null && cameraFile.exists()) {
                    try {
                        Uri uri = Uri.parse(MediaStore.Images.Media
                                .insertImage(getContentResolver(),
                                        cameraFile.getAbsolutePath(), null,
                                        null));
                        startCrop(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                if (data != null) {
                    app.logInfo("startPhotoZoom crop data ==" + data);
                } else {
                    app.logInfo("startPhotoZoom crop data == null");
                }
                onCropResult(data);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == usernameText || v == usernameIcon || v == usernameLine) {
            DialogFactory.createDefaultInputDialog(UserInfoActivity.this, 0, getText(R.string.edit_nickname).toString(),
                    app.getCurrentUser().getNickname(), null, new DialogFactory.InputListener() {

                        @Override
                        public void onInput(View dialogView, String data) {

                        }
                    }, getText(R.string.cancel).toString(), new DialogFactory.InputListener() {
                        @Override
                        public void onInput(View dialogView, String data) {
                            // An empty entry is rejected with a toast. Otherwise the name is shown
                            // and set on the user before sendNickname, which reads it from there.
                            nickname = data;
                            if (nickname.length() < 1) {
                                ToastHelper.showMultilineToast(UserInfoActivity.this, getText(R.string.wrong_relation).toString(), Toast.LENGTH_SHORT);
                            } else {
                                usernameText.setText(nickname);
                                app.getCurrentUser().setNickname(nickname);
                                sendNickname();
                            }
                        }
                    }, getText(R.string.confirm).toString()).show();

        } else if (v == headImage) {
            // 头像可以编辑
            ArrayList<String> items = new ArrayList<String>();
            items.add(getText(R.string.head_edit_camera).toString());
            items.add(getText(R.string.head_edit_pics).toString());

            DialogFactory.createTitledItemSelectDialog(UserInfoActivity.this, getText(R.string.edit_head).toString(),
                    items, new DialogFactory.IndexListener() {
                        @Override
                        public void onIndexSelected(
                                View dialogView, int index) {
                            // Index 1 opens the camera; any other index, including 0, opens the
                            // gallery.
                            if (index == 1) {
                                openCamera();
                            } else {
                                openGallery();
                            }
                        }
                    }, -1, new DialogFactory.InputListener() {
                        @Override
                        public void onInput(View dialogView, String data) {

                        }
                    }, getText(R.string.cancel).toString()).show();
        } else if (v == selectView1) {
            highlightSelection(1);
            openCamera();
        } else if (v == selectView2) {
            highlightSelection(2);
            openGallery();
        } else if (v == confirmButton) {
            // Validates and shows the name typed in nameInput, but sends nothing to the server and
            // does not change the current user.
            nickname = nameInput.getText().toString();
            if (nickname.length() < 1) {
                ToastHelper.showMultilineToast(UserInfoActivity.this, getText(R.string.wrong_relation).toString(), Toast.LENGTH_SHORT);
            } else {
                usernameText.setText(nickname);
            }
        } else if (v == cancelButton) {
            nicknameLayer.setVisibility(View.GONE);
        } else if (v == cancelEditButton) {
            headLayer.setVisibility(View.GONE);
        } else if (v == logoutButton) {
            // The first listener, paired with the cancel label, does nothing. The second, paired
            // with the confirm label, logs out.
            DialogUtil.createConfirmDialog(
                    UserInfoActivity.this, "提示",
                    "确认退出登录吗？",
                    new DialogUtil.DialogButtonListener() {
                        @Override
                        public void onClick(View dialogView) {
                        }
                    },
                    getText(R.string.cancel).toString(),
                    new DialogUtil.DialogButtonListener() {
                        @Override
                        public void onClick(View dialogView) {
                            app.logout("normal do logout");
                        }
                    },
                    getText(R.string.confirm).toString()).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_userinfo);


        // A "nickname" extra turns on read-only member mode and takes "headpath" with it. Without
        // it, the title is set to the user-info string.
        if (getIntent().getStringExtra("nickname") != null) {
            viewingMember = true;
            nickname = getIntent().getStringExtra("nickname");
            headPath = getIntent().getStringExtra("headpath");
        } else {
            ((TextView) findViewById(R.id.tv_title)).setText(getText(R.string.setting_user_info));
        }
        // Must run after viewingMember, nickname and headPath are set, because initViews decides
        // what to show and lock from them.
        initViews();
    }

    @Override
    protected void onResume() {
        // The lifecycle overrides add nothing beyond the superclass.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
