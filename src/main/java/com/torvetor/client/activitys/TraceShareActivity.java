/*
 * Shows a captured trace map with the chosen day range highlighted, and shares an image of that
 * layout through WeChat, QQ, QQ Zone or the system share chooser. onCreate takes the map from
 * ApnConstants.traceBitmap, or decodes the path passed as the mapimg extra. It then reads the
 * title and days extras, sets up the WeChat API and builds the views. After 1000 ms it renders
 * imageLayout into a share file and keeps that path in mapImagePath. Each share button first
 * checks that the target app is installed. WeChat shares build an image message straight from the
 * layout's drawing cache. QQ shares pass a Bundle to TencentShareApi, which reports back through
 * ShareCallbackListener.
 */
package com.torvetor.client.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.views.ImageViewCustom;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.FileUriUtil;
import app.util.ImageLoader;
import app.util.TimeUtil;
import app.util.ToastHelper;

import org.json.JSONObject;

import thread.MainThreadHandler;
import config.ApnConstants;
import share.ShareCallback;
import share.ShareError;
import share.TencentShareApi;

public class TraceShareActivity extends NormalActivity implements View.OnClickListener {
    private final static String[] SHARE_CHANNELS = { "wechat", "friends", "qzone", "weibo" };
    private final static String[] SHARE_LABELS = { "share_weixin", "share_pengyouquan",
            "share_qzone", "share_weibo" };
    private TextView titleText;
    private ImageButton backButton;
    private LinearLayout shareLayout;
    private ImageViewCustom mapImage;
    private RelativeLayout imageLayout;
    private String title;
    private String mapImagePath;
    /**
     * The map shown in mapImage. It is null when neither the shared bitmap nor the file yields an
     * image, and onCancel then tries loading it again.
     */
    private Bitmap mapBitmap;
    private String imagePath;
    /**
     * Intent extra that picks the highlighted range label: 2 marks the five-day text, 1 the
     * three-day text, and anything else (the default is 0) the one-day text.
     */
    private int days;
    private TextView oneDayText, threeDayText, fiveDayText;
    private ImageView weiboButton, qqButton, miliaoButton, weixinButton, pengyouquanButton,
            qzoneButton;
    private IWXAPI wxApi = null;
    private TencentShareApi shareHelper;
    /**
     * Shared listener for Qzone shares and for handleResultData in onActivityResult. QQ friend
     * shares create their own instance instead.
     */
    private ShareCallbackListener callback = new ShareCallbackListener();

    /**
     * Encodes the bitmap as PNG, whose lossless format ignores the quality value of 100, and
     * returns the bytes. With recycle true the bitmap is unusable afterwards, so callers must pass
     * one they no longer need; the WeChat shares pass their thumbnails.
     */
    public static byte[] bitmapToBytes(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (recycle) {
            bmp.recycle();
        }
        byte[] result = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes every file in the image cache directory whose name contains share, which covers the
     * files saveShareImage writes. Screenshots from saveScreenshot lack that word and are kept. A
     * missing directory or an empty listing leaves nothing to do.
     */
    private void deleteOldShareFiles() {
        File dir = TorvetorApp.getImageCacheDir();
        if (!dir.isDirectory()) {
            return;
        }
        File[] oldFiles = dir.listFiles();
        String oldFileName;
        if (oldFiles != null && oldFiles.length > 0) {
            for (File oldFile : oldFiles) {
                oldFileName = oldFile.getName();
                if (oldFileName.indexOf("share") != -1) {
                    oldFile.delete();
                }
            }
        }
    }

    /**
     * Renders imageLayout through its drawing cache into a timestamped file. Despite the .jpg name
     * the data is PNG. On an I/O error null is returned.
     */
    private String saveScreenshot() {
        String savePath = TorvetorApp.getImageCacheDir() + "/"
                + TimeUtil.currentTimeString() + ".jpg";
        // The drawing cache is switched on only around the capture and switched off again after an
        // I/O failure as well as after a successful write.
        imageLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = imageLayout.getDrawingCache();
        File file = new File(savePath);
        FileOutputStream outputStream;
        boolean saved = false;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageLayout.setDrawingCacheEnabled(false);
        return saved ? file.getAbsolutePath() : null;
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText(title);
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        mapImage = (ImageViewCustom) findViewById(R.id.map_img);
        mapImage.setImageBitmap(mapBitmap);
        oneDayText = (TextView) findViewById(R.id.onedays);
        threeDayText = (TextView) findViewById(R.id.threedays);
        fiveDayText = (TextView) findViewById(R.id.fivedays);
        if (days == 2) {
            fiveDayText.setTextColor(getResources().getColor(
                    R.color.txt_blue));
        } else if (days == 1) {
            threeDayText.setTextColor(getResources().getColor(
                    R.color.txt_blue));
        } else {
            oneDayText.setTextColor(getResources().getColor(
                    R.color.txt_blue));
        }
        shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        imageLayout = (RelativeLayout) findViewById(R.id.img_ly);
        weiboButton = (ImageView) findViewById(R.id.iv_weibo_share);
        weiboButton.setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        qqButton = (ImageView) findViewById(R.id.iv_qq_share);
        qqButton.setOnClickListener(this);
        miliaoButton = (ImageView) findViewById(R.id.iv_miliao_share);
        miliaoButton.setOnClickListener(this);
        weixinButton = (ImageView) findViewById(R.id.iv_weixin_share);
        weixinButton.setOnClickListener(this);
        pengyouquanButton = (ImageView) findViewById(R.id.iv_pengyouquan_share);
        pengyouquanButton.setOnClickListener(this);
        // wxApi must already exist, so initViews runs after createWXAPI in onCreate. A missing app
        // only greys out its icons here; onClick checks again before sharing.
        if (!wxApi.isWXAppInstalled()) {
            weixinButton.setImageResource(R.drawable.share_weixin_uninstall);
            pengyouquanButton.setImageResource(R.drawable.share_pengyouquan_uninstall);
        }
        qzoneButton = (ImageView) findViewById(R.id.iv_qzone_share);
        qzoneButton.setOnClickListener(this);
        // QQ and QQ Zone both depend on this one check of the QQ mobile package.
        if (!isAppInstalled(this,"com.tencent.mobileqq")) {
        	qqButton.setImageResource(R.drawable.share_qq_uninstall);
            qzoneButton.setImageResource(R.drawable.share_qzone_uninstall);
        }
    }

    /**
     * Falls back to a text-only send when the path is null, empty or not an existing regular file,
     * so a failed saveShareImage still opens the chooser. FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context start the chooser.
     */
    private void shareToOthers(Context context, String title, String content, String imgPath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // 文字分享
        if (imgPath == null || imgPath.equals("")) {
            shareIntent.setType("text/plain"); // 纯文本
        } else {
            // 图片分享
            File f = new File(imgPath);
            if (f.exists() && f.isFile()) {
                shareIntent.setType("image/png");
                Uri u = FileUriUtil.getFileUri(this, f);
                shareIntent.putExtra(Intent.EXTRA_STREAM, u);
            } else {
                shareIntent.setType("text/plain");
            }
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    // 分享至QQ好友
    private void shareToQQ() {
        final Bundle params = new Bundle();
        // Writes a fresh screenshot rather than reusing mapImagePath. If the write fails, the
        // failure toast is shown and nothing is sent.
        String imagePath = saveScreenshot();
        if (imagePath == null) {
            ToastHelper.showTextToast(this, getResources().getString(R.string.toast_send_fail));
            return;
        }
        params.putString("imageLocalUrl", imagePath);
        params.putString("appName", "定位电话");
        params.putInt("req_type", 5);
        app.tencentShareApi.share(this,
                params, new ShareCallbackListener());
    }

    // 分享至QQ空间
    private void shareToQzone(String imagePath) {
        // imagePath arrives from onClick as mapImagePath, the file written by the delayed save in
        // onCreate.
        Bundle params = new Bundle();
        params.putString("summary", "");
        params.putString("title", "星宝定位电话");
        params.putString("targetUrl", "http://www.trackerphone.example/product_all.html");
        params.putString("imageLocalUrl", imagePath);
        params.putInt("req_type", 1);
        params.putInt("cflag", 1);
        shareHelper.share(this, params, callback);
    }

    // 分享至微信好友
    private void shareToWeixin() {
        // Both the WXImageObject and the 60x100 thumbnail are built from bitmap before it is
        // recycled; the thumbnail is encoded by bitmapToBytes and recycled there. Moving recycle()
        // earlier would hand a recycled bitmap to those calls.
        imageLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = ImageLoader.convertBitmap(Bitmap
                .createBitmap(imageLayout.getDrawingCache()));
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 60, 100, true);
        bitmap.recycle();
        msg.thumbData = bitmapToBytes(thumbBmp, true);
        imageLayout.setDrawingCacheEnabled(false);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = generateTransactionId("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession; // 会话
        wxApi.sendReq(req);
    }

    // 分享至微信朋友圈
    private void shareToMoments() {
        // Same steps as shareToWeixin, except that the timeline scene is used and the drawing
        // cache is switched off only after sendReq.
        imageLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = ImageLoader.convertBitmap(Bitmap
                .createBitmap(imageLayout.getDrawingCache()));
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 60, 100, true);
        bitmap.recycle();
        msg.thumbData = bitmapToBytes(thumbBmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = generateTransactionId("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
        wxApi.sendReq(req);
        imageLayout.setDrawingCacheEnabled(false);
    }
    
    /**
     * Clears the earlier "share" files first, then writes a timestamped PNG whose name ends in
     * share.jpg. null is returned when the write failed.
     */
    private String saveShareImage() {
        deleteOldShareFiles();
        String savePath = TorvetorApp.getImageCacheDir()
                + "/" + TimeUtil.currentTimeString() + "share.jpg";
        imageLayout.setDrawingCacheEnabled(true);
        Bitmap bitmap = imageLayout.getDrawingCache();
        File file = new File(savePath);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outputStream;
        boolean saved = false;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageLayout.setDrawingCacheEnabled(false);
        return saved ? savePath : null;
    }
    
    /**
     * Asks PackageManager for the package's ApplicationInfo, and NameNotFoundException means it is
     * not installed. A null or empty package name returns false without any lookup.
     */
    public boolean isAppInstalled(Context context, String uri) {  
        if (uri==null||uri.length()==0) return false;
        try {
        	context.getPackageManager().getApplicationInfo(uri,  
                    PackageManager.GET_UNINSTALLED_PACKAGES);  
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;  
        }    
    }  

    @Override
    public void onClick(View v) {
        if (v == weiboButton) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹分享更多页");
            // The weibo button opens the system chooser with a newly saved share image and empty
            // text.
            shareToOthers(this, "分享到...", "",
                    saveShareImage());
        } else if (v == qqButton) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹分享页QQ");
            // Checked again at click time because the app may have been installed or removed since
            // initViews set the icons.
            if (isAppInstalled(this,"com.tencent.mobileqq")) {
            	 ToastHelper.showTextToast(this,
                         "正在准备数据，请稍后......");
                 shareToQQ();
			}
            else {
            	ToastHelper.showTextToast(this,
                        "未安装应用，不能分享");
			}
           
        } else if (v == qzoneButton) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹分享页QQ空间");
            if (isAppInstalled(this,"com.tencent.mobileqq")) {
           	 ToastHelper.showTextToast(this,
                        "正在准备数据，请稍后......");
                // mapImagePath is null until the delayed save in onCreate has run, and also when
                // that save failed.
                shareToQzone(mapImagePath);
			}
            else {
           	ToastHelper.showTextToast(this,
                       "未安装应用，不能分享");
			}
        } else if (v == weixinButton) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹分享页微信");
            if (wxApi.isWXAppInstalled()) {
                ToastHelper.showTextToast(this,
                        "正在准备数据，请稍后......");
                shareToWeixin();
            } else {
                ToastHelper.showTextToast(this,
                        "未安装应用，不能分享");
            }
        } else if (v == pengyouquanButton) {
            MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹分享页朋友圈");
            if (wxApi.isWXAppInstalled()) {
                ToastHelper.showTextToast(this,
                        "正在准备数据，请稍后......");
                shareToMoments();
            } else {
                ToastHelper.showTextToast(this,
                        "未安装应用，不能分享");
            }
        } else if (v == backButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_share);
        // The path is kept even when the shared bitmap is used, since onCancel decodes it later if
        // mapBitmap is still null.
        imagePath = getIntent().getStringExtra("mapimg");
        Bitmap image = ApnConstants.traceBitmap;
        if (image != null) {
            mapBitmap = image;
        } else {
            mapBitmap = BitmapFactory.decodeFile(imagePath);
        }
        if (getIntent().getStringExtra("title") == null) {
            finish();
        }
        title = getIntent().getStringExtra("title");
        days = getIntent().getIntExtra("days", 0);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",
                true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // The application's TencentShareApi, the same instance shareToQZ uses through app.
        shareHelper = app.tencentShareApi;
        initViews();
        // The capture waits 1000 ms on the main-thread handler, so imageLayout has normally been
        // measured and drawn by then. Until it runs, mapImagePath stays null.
        MainThreadHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapImagePath = saveShareImage();
            }
        }, 1000);
    }

    /**
     * Returns the prefix followed by the current time in milliseconds, or only the milliseconds
     * when prefix is null. Two calls within the same millisecond return the same id.
     */
    private String generateTransactionId(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis())
                : prefix + System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 10103 is forwarded to TencentShareApi, which reports
        // to callback; all other results are ignored here.
        if (requestCode == 10103
                && resultCode == Activity.RESULT_OK) {
            TencentShareApi.handleResultData(requestCode, resultCode, data,
                    callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Turns Tencent share results into toasts. onCancel also reloads the map if mapBitmap is null,
     * first from ApnConstants.traceBitmap and then by decoding imagePath.
     */
    private class ShareCallbackListener implements ShareCallback {

        @Override
        public void onError(ShareError error) {
            ToastHelper.showTextToast(TraceShareActivity.this,
                    "分享失败，请稍后重试！");
        }

        @Override
        public void onCancel() {
            if (mapBitmap == null) {
                if (ApnConstants.traceBitmap != null) {
                    mapBitmap = ApnConstants.traceBitmap;
                    mapImage.setImageBitmap(mapBitmap);
                    mapImage.invalidate();
                } else {
                    mapBitmap = BitmapFactory.decodeFile(imagePath);
                    mapImage.setImageBitmap(mapBitmap);
                    mapImage.invalidate();
                }
            }
            ToastHelper.showTextToast(TraceShareActivity.this,
                    "分享取消！");
        }

        @Override
        public void onComplete(Object response) {
            // The response is cast to JSONObject and only logged; any other type would throw
            // ClassCastException here.
            JSONObject jsonObject = (JSONObject) response;
            Log.d("xxxxxx", "jsonObject: " + jsonObject);
            ToastHelper.showTextToast(TraceShareActivity.this,
                    "发送成功");
        }

    }
}
