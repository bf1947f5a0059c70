/*
 * Shows a step-count summary card for one watch and shares a snapshot of it to Weibo via the
 * system chooser, to QQ and Qzone, or to Weixin chats and Timeline. onCreate loads the watch,
 * creates the Weixin API and then calls initViews, which fills the card from intent extras and
 * computes distance with updateDistance. Each share path turns the app-info strip visible,
 * captures stepsInfoLayout through its drawing cache and then hides the strip again. The captured
 * image is either saved to the image cache directory or sent as bytes. QQ results come back
 * through onActivityResult and end in ShareCallback toasts.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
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
import java.io.OutputStream;

import app.model.WatchInfo;

import app.util.FileUriUtil;
import app.util.TimeUtil;
import app.util.ToastHelper;
import app.util.ImageLoader;

import share.ShareError;
import share.TencentShareApi;

import org.json.JSONObject;

public class ShareStepsActivity extends NormalActivity implements View.OnClickListener {

	private TencentShareApi tencentShareApi;
	
	private LinearLayout appInfoLayout;

	ImageView weiboShareButton,miliaoShareButton,weixinShareButton,friendsCircleShareButton;
	ImageView qqShareButton,qzoneShareButton;

	View stepsInfoLayout;
	ImageButton backButton;
	TextView userNameText;
	ImageView headImage;
	TextView stepsNumberText;
	TextView distanceDetailText;
	TextView consumptionDetailText;
	TextView dateText;
	TextView unitView;
	private IWXAPI wxApi = null;
	private WatchInfo watch;

	private String distanceValue;
	private String distanceUnit;
	private TorvetorApp app;
	private String watchId;

	private String imagePath;
	private ShareCallback shareCallback = new ShareCallback();

	/**
	 * Turns QQ share outcomes into toasts; onComplete expects a JSONObject, because it casts the
	 * result for the log line.
	 */
	private class ShareCallback implements share.ShareCallback {

		@Override
		public void onComplete(Object jsonObject) {
			Log.d("stepshare", "jsonObject: " + (JSONObject) jsonObject);
			ToastHelper.showTextToast(ShareStepsActivity.this, getResources().getString(R.string.toast_send_sucess));
		}

		@Override
		public void onError(ShareError e) {
			ToastHelper.showTextToast(ShareStepsActivity.this, getResources().getString(R.string.toast_send_fail));

		}

		@Override
		public void onCancel() {
			ToastHelper.showTextToast(ShareStepsActivity.this, getResources().getString(R.string.share_wx_cancle));
		}

	}

	/**
	 * Must run after onCreate has set app, watch, watchId and wxApi, since it reads all four. If
	 * Weixin or QQ is missing, the buttons only get greyed icons and keep their listeners; onClick
	 * checks again and shows the not-installed toast.
	 */
	private void initViews(){

		weiboShareButton=(ImageView) findViewById(R.id.iv_weibo_share);
		weiboShareButton.setOnClickListener(this);
		appInfoLayout = (LinearLayout) findViewById(R.id.layout_app_info);

		qqShareButton=(ImageView) findViewById(R.id.iv_qq_share);
		qqShareButton.setOnClickListener(this);
		
		miliaoShareButton=(ImageView) findViewById(R.id.iv_miliao_share);
		miliaoShareButton.setOnClickListener(this);
		
		weixinShareButton=(ImageView) findViewById(R.id.iv_weixin_share);
		weixinShareButton.setOnClickListener(this);
		
		friendsCircleShareButton=(ImageView) findViewById(R.id.iv_pengyouquan_share);
		friendsCircleShareButton.setOnClickListener(this);

		if(!wxApi.isWXAppInstalled()){
			weixinShareButton.setImageResource(R.drawable.share_weixin_uninstall);
			friendsCircleShareButton.setImageResource(R.drawable.share_pengyouquan_uninstall);
		}

		qzoneShareButton=(ImageView) findViewById(R.id.iv_qzone_share);
		qzoneShareButton.setOnClickListener(this);

		if(!isAppInstalled(this,"com.tencent.mobileqq")){
			qqShareButton.setImageResource(R.drawable.share_qq_uninstall);
			qzoneShareButton.setImageResource(R.drawable.share_qzone_uninstall);
		}


		stepsInfoLayout = findViewById(R.id.layout_steps_info);
		backButton = (ImageButton)findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);

		userNameText = (TextView)findViewById(R.id.tv_steps_user_name);
		userNameText.setText(watch.getNickname());
		headImage = (ImageView)findViewById(R.id.iv_steps_user_head);
		ImageLoader.setMaskedImage(headImage,
				R.drawable.share_head_portrait_mask,
				app.getHeadBitmap(this.getResources(),watch.getHeadPath(),watchId,R.drawable.share_head_portrait));

		// A missing or empty steps_number extra becomes "0", so updateDistance always gets a digit
		// string in that case.
		String stepsText;
		if(getIntent().getStringExtra("steps_number") !=null && !(getIntent().getStringExtra("steps_number").equals(""))){
			stepsText = getIntent().getStringExtra("steps_number");
		}else {
			stepsText = "0";
		}

		stepsNumberText = (TextView)findViewById(R.id.tv_steps_number);
		stepsNumberText.setText(stepsText);
		// Sets distanceValue and distanceUnit, which the distance and unit views read just below,
		// so it must come before them.
		updateDistance(stepsText);

		distanceDetailText = (TextView)findViewById(R.id.tv_steps_distance_detail);
		distanceDetailText.setText(distanceValue);
		consumptionDetailText = (TextView)findViewById(R.id.tv_steps_consumption_detail);
		dateText = (TextView)findViewById(R.id.tv_steps_date);
		dateText.setText(getIntent().getStringExtra("steps_date"));
		unitView = (TextView)findViewById(R.id.tv_steps_unit);
		unitView.setText(distanceUnit);
	}

	/**
	 * Attaches the image as a content URI with type image/png only if filePath names an existing
	 * regular file. Null or empty paths send text/plain. The subject doubles as the chooser title.
	 */
	private void shareViaIntent(Context context, String subject,
			String body, String filePath) {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		if (filePath != null && !filePath.equals("")) {
			File file = new File(filePath);
			// When the path is set but the file is missing, no stream is attached and only the
			// subject and text are sent, as text/plain.
			if (file.exists() && file.isFile()) {
				shareIntent.setType("image/png");
				shareIntent.putExtra(
						Intent.EXTRA_STREAM, FileUriUtil.getUriForFile(this, file));
			} else {
				shareIntent.setType("text/plain");
			}
		} else {
			shareIntent.setType("text/plain");
		}

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		// NEW_TASK lets the chooser start even when the given context is not an activity.
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(shareIntent, subject));
	}

	/**
	 * Saves a fresh snapshot and hands its absolute path to the QQ API. A failed save shows the
	 * failure toast and sends nothing.
	 */
	private void shareImageToQq(){
		String path = saveStepsImage();
		if (path == null) {
			ToastHelper.showTextToast(this, getResources().getString(R.string.toast_send_fail));
			return;
		}
		final Bundle params = new Bundle();
		params.putString("imageLocalUrl", path);
		params.putString("appName", getResources().getString(R.string.app_name));
		// 5: image-only share
		params.putInt("req_type", 5);
		tencentShareApi.shareToQQ(this, params, new ShareCallback());
	}

	/**
	 * Uses req_type 1 with a title, target URL and local image, which is unlike the image-only
	 * request sent to QQ chats.
	 */
	private void shareToQzone(String imgPath) {
		final Bundle params = new Bundle();
		params.putString("summary", "");
		params.putString("title", getResources().getString(R.string.app_name));
		params.putString("targetUrl", "http://www.watchmaker.example/product_all.html");
		params.putString("imageLocalUrl", imgPath);
		params.putString("appName", getResources().getString(R.string.app_name));
		params.putInt("req_type", 1);
		// opens the Qzone dialog directly
		params.putInt("cflag", 1);
		tencentShareApi.shareToQQ(this, params, shareCallback);
	}

	/**
	 * The strip is shown before the capture so that it appears in the image. The full bitmap is
	 * recycled once the 60x100 thumbnail is made, and bitmapToPngBytes recycles the thumbnail
	 * after encoding it. Sends to a chat session (WXSceneSession).
	 */
	private void shareImageToWeixin(){
		appInfoLayout.setVisibility(View.VISIBLE);
		stepsInfoLayout.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(stepsInfoLayout.getDrawingCache());
		WXImageObject imageObject = new WXImageObject(bitmap);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObject;
		Bitmap bitmapThumb = Bitmap.createScaledBitmap(bitmap, 60, 100, true);
		bitmap.recycle();
		msg.thumbData = bitmapToPngBytes(bitmapThumb, true);
		stepsInfoLayout.setDrawingCacheEnabled(false);
		appInfoLayout.setVisibility(View.INVISIBLE);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransactionId("img");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	/**
	 * Same capture and message building as shareImageToWeixin, but with the Timeline scene; here
	 * the cache and strip are restored only after sendReq.
	 */
	private void shareImageToTimeline(){

		appInfoLayout.setVisibility(View.VISIBLE);
		stepsInfoLayout.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(stepsInfoLayout.getDrawingCache());
		WXImageObject imageObject = new WXImageObject(bitmap);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObject;
		Bitmap bitmapThumb = Bitmap.createScaledBitmap(bitmap, 60, 100, true);
		bitmap.recycle();
		msg.thumbData = bitmapToPngBytes(bitmapThumb, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransactionId("img");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
		stepsInfoLayout.setDrawingCacheEnabled(false);
		appInfoLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clears every cached file whose name contains "share", then writes the card as a JPEG at
	 * quality 90 named timestamp + "share.jpg". Because the new name also contains "share", each
	 * call removes the image from the call before. Returns the path, or null when writing failed.
	 */
	private String saveShareImage(){
		deleteOldShareImages();
		appInfoLayout.setVisibility(View.VISIBLE);
		String fileName = TorvetorApp.getImageCacheDir() + "/" + TimeUtil.getTimeStamp() + "share.jpg";
		stepsInfoLayout.setDrawingCacheEnabled(true);
		OutputStream os = null;
		// getDrawingCache is read only after the cache was enabled just above; the cache is
		// disabled again after the write.
		Bitmap bitmap = stepsInfoLayout.getDrawingCache();

		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
		boolean saved = false;
		try {
			os = new FileOutputStream(file);
			// Write failures are logged and null is returned instead of the file name.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.flush();
			os.close();
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Runs on both success and failure, so the strip is hidden and the cache released either
		// way.
		stepsInfoLayout.setDrawingCacheEnabled(false);
		appInfoLayout.setVisibility(View.INVISIBLE);
		return saved ? fileName : null;
	}

	/**
	 * Encodes the bitmap as PNG; quality 100 has no effect for PNG. With needRecycle the caller's
	 * bitmap can't be used after this returns. A close failure is only logged, and the bytes are
	 * still returned.
	 */
	public static byte[] bitmapToPngBytes(Bitmap bt, boolean needRecycle) {
		byte[] bytes = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bt.compress(Bitmap.CompressFormat.PNG, 100, baos);
		if (needRecycle) {
			bt.recycle();
		}
		bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Estimates walking distance from the step count. The height comes from the watch manager's
	 * current watch, not the watch looked up by watch_id. Example: 10000 steps at 170 cm gives
	 * 10000 × 170 × 0.45 × 0.01 = 7650 m, shown as "7.7" with the kilo unit. 1000 steps at 50 cm
	 * uses 110 cm and gives 495 m, shown as "495" with the metre unit. Text that is not an integer
	 * makes parseInt throw NumberFormatException.
	 */
	private void updateDistance(String stepsText) {
		double distanceDouble;
		if(stepsText !=null && stepsText.length()>0){
			distanceDouble = Integer.parseInt(stepsText);
		}else{
			distanceDouble = 0;
		}
		// heights below 60 cm fall back to 110 cm
		double height = app.getWatchManager().getCurrentWatch().getHeight() < 60.0
				? 110.0 : app.getWatchManager().getCurrentWatch().getHeight();
		// step length is 45% of the height in cm, result in metres
		distanceDouble = distanceDouble * height * 0.45 * 0.01;
		// Exactly 1000 m stays in metres as "1000"; only larger values switch to kilometres with
		// one decimal.
		if(distanceDouble>1000){
			distanceValue = String.format("%.1f", distanceDouble/1000);
			distanceUnit = getResources().getString(R.string.devices_kilo);
		}else{
			distanceValue = String.format("%.0f", distanceDouble);
			distanceUnit = getResources().getString(R.string.mi);
		}
	}

	/**
	 * Returns early if the cache directory is missing or empty. The match is a substring test on
	 * the file name, so any name containing "share" is deleted.
	 */
	private void deleteOldShareImages() {
		File rootDir = TorvetorApp.getImageCacheDir();
		if (!rootDir.isDirectory()) {
			return;
		}
		File[] childs = rootDir.listFiles();
		if (childs == null || childs.length <= 0) {
			return;
		}

		for (File child : childs) {
			if (child.getName().indexOf("share") != -1) {
				child.delete();
			}
		}
	}

	/**
	 * Unlike saveShareImage, it deletes nothing and catches only I/O errors. It writes PNG data
	 * under a timestamp + ".jpg" name, and PNG ignores the quality of 90. Returns the absolute
	 * path, or null on failure.
	 */
	private String saveStepsImage(){
		appInfoLayout.setVisibility(View.VISIBLE);
		String fileName = TorvetorApp.getImageCacheDir() + "/" + TimeUtil.getTimeStamp() + ".jpg";
		stepsInfoLayout.setDrawingCacheEnabled(true);
		OutputStream os = null;
		Bitmap bitmap = stepsInfoLayout.getDrawingCache();
		File file = new File(fileName);
		boolean saved = false;
		try {
			os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.flush();
			os.close();
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		stepsInfoLayout.setDrawingCacheEnabled(false);
		appInfoLayout.setVisibility(View.INVISIBLE);
		return saved ? file.getAbsolutePath() : null;
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by reference, against the fields set in initViews.
		if(v==backButton){
			finish();
		}else if(v == weiboShareButton){
			// Weibo has no SDK path here; the saved image goes through the system share chooser
			// with an empty body.
			String sharePath = saveShareImage();
			if(sharePath == null){
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_send_fail));
				return;
			}
			shareViaIntent(ShareStepsActivity.this,
					getResources().getString(R.string.step_share_towhere), "", sharePath);
		}else if(v==qqShareButton){
			// Each branch other than the back button and Weibo records a button-click count event
			// first, then checks the target app before sharing.
			MiStatInterface.recordCountEvent("ButtonClick", "点击计步分享页QQ");
			if(isAppInstalled(this,"com.tencent.mobileqq")){
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_step_share_loading));
				shareImageToQq();
			}else{
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_step_share_noinstall));
			}
		}else if(v==qzoneShareButton){
			MiStatInterface.recordCountEvent("ButtonClick", "点击计步分享页QQ空间");
			// Hides the strip before saving, although saveShareImage shows it again for the
			// capture and hides it afterwards.
			appInfoLayout.setVisibility(View.INVISIBLE);
			if(isAppInstalled(this,"com.tencent.mobileqq") ){
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_step_share_loading));
				// The path is kept in imagePath, but only shareToQzone reads it here.
				imagePath = saveShareImage();
				if(imagePath == null){
					ToastHelper.showTextToast(this, getResources().getString(R.string.toast_send_fail));
					return;
				}
				shareToQzone(imagePath);
			}else{
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_step_share_noinstall));
			}
		}else if(v==weixinShareButton){
			MiStatInterface.recordCountEvent("ButtonClick", "点击计步分享页微信");
			if(wxApi.isWXAppInstalled()){
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_step_share_loading));
				shareImageToWeixin();
			}else{
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_step_share_noinstall));
			}
		}else if(v==friendsCircleShareButton){
			MiStatInterface.recordCountEvent("ButtonClick", "点击计步分享页朋友圈");
			if(wxApi.isWXAppInstalled()){
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_step_share_loading));
				shareImageToTimeline();
			}else{
				ToastHelper.showTextToast(this, getResources().getString(R.string.toast_step_share_noinstall));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_steps_share);
		app = (TorvetorApp) getApplication();
		watchId = getIntent().getStringExtra("watch_id");
		watch = app.getWatchManager().getWatchById(watchId);
		// Must run before initViews, which calls isWXAppInstalled on this object.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",true);
		wxApi.registerApp("YOUR_WX_APP_ID");
		// The QQ API object is shared from the application rather than created per activity.
		tencentShareApi = app.tencentShareApi;
		this.initViews();
	}

	/**
	 * An empty or null package name returns false without asking the package manager. The
	 * GET_UNINSTALLED_PACKAGES flag also matches packages that were uninstalled but kept their
	 * data.
	 */
	public boolean isAppInstalled(Context context, String uri) {
		if (uri == null || uri.length() == 0) {
			return false;
		}

		try {
			context.getPackageManager().getApplicationInfo(uri,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Builds a request id from the type and the current time in milliseconds, e.g. "img" followed
	 * by the millisecond count. Two calls within the same millisecond get the same id.
	 */
	private String buildTransactionId(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10103: result of a QQ share request
		if (requestCode == 10103) {
			// -1 is RESULT_OK, so cancelled or failed QQ results never reach handleResultData and
			// no toast appears for them.
			if (resultCode == -1) {
				TencentShareApi.handleResultData(requestCode, resultCode, data, shareCallback);
			}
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

}
