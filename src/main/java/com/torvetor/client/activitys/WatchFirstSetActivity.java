/*
 * Walks the user through the first setup of a watch: a nickname, an optional phone number, a theme
 * picked from a grid, which is required, and an optional head picture. Pressing next first sends
 * the theme as a group setting. It then either sends a phone request, whose successful reply
 * (60152) triggers the nickname request, or sends the nickname request directly. A nickname reply
 * (10252) whose serial matches saves the watch, opens SecurityZoneActivity, broadcasts the new
 * contact and finishes. The head picture comes from the camera or the gallery, goes through the
 * system cropper, and is scaled, stored under a hash name and uploaded. Its reply is handled under
 * 40112. Every step reads and writes the shared `device`, which onCreate loads from the watch
 * store by the EID extra.
 */
package com.torvetor.client.activitys;

import android.Manifest;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.ContactDao;
import app.dialog.HistoryTraceDialog;
import app.model.FamilyGroup;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.BitmapUtil;
import app.util.DialogFactory;
import app.util.DialogUtil;
import app.util.FileUtil;
import app.util.HashUtil;
import app.util.ImageLoader;
import app.util.JsonMessages;
import app.util.PermissionUtil;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONObject;

/**
 * Every reply to the requests sent here arrives in onResponse, because each RequestState gets this
 * activity as its callback.
 */
public class WatchFirstSetActivity extends NormalActivity implements
		View.OnClickListener, ResponseListener, HistoryTraceDialog.ConfirmListener {
	private ImageButton backButton;
	Button nextButton;
	EditText nicknameInput;
	EditText phoneNumInput;
	private ImageView headImage;

	/**
	 * Created in onCreate after initViews. It is shown while a head picture uploads and dismissed
	 * on any 10252 reply or on a failed 40112 reply for the current upload.
	 */
	private HistoryTraceDialog progressDialog;

	private ImageButton deleteNicknameButton;
	private ImageButton deletePhoneButton;

	private GridView themeGrid;
	private SimpleAdapter themeAdapter;
	private List<Map<String, Object>> themeItems;
	/**
	 * Stays null until a grid item is tapped; the next button refuses to continue while it is null
	 * or empty.
	 */
	private String theme;

	String nickname;
	String phoneNum;
	/**
	 * Replaced in onCreate by the watch-store entry for the EID extra, before initViews reads it.
	 */
	WatchInfo device = new WatchInfo();
	/**
	 * Serial of the latest nickname request. Only a 10252 reply carrying this serial moves on to
	 * SecurityZoneActivity.
	 */
	private int nicknameRequestId;
	/**
	 * Read from the "EID" extra in onCreate and passed on unchanged to SecurityZoneActivity.
	 */
	private String eid;

	/**
	 * Set by openCamera to the file the camera writes to; onActivityResult checks it for existence
	 * before cropping.
	 */
	private File cameraFile = null;
	/**
	 * Set by startCrop. It receives the cropper output and is then rewritten as the scaled JPEG by
	 * saveCroppedHead.
	 */
	private File cropFile = null;

	/**
	 * Pairs per theme: even index is the normal image, odd index the selected image. Theme n uses
	 * indexes 2n and 2n+1, so the 16 entries give 8 themes, matched by position to the 8
	 * themeNames.
	 */
	private int[] themeImages = { R.drawable.oldman_0, R.drawable.oldman_1,
			R.drawable.child_0, R.drawable.child_1, R.drawable.pet_0,
			R.drawable.pet_1, R.drawable.car_0, R.drawable.car_1,
			R.drawable.bike_0, R.drawable.bike_1, R.drawable.precious_0,
			R.drawable.precious_1, R.drawable.backup_0, R.drawable.backup_1,
			R.drawable.other_0, R.drawable.other_1 };
	/**
	 * Indexed by grid position; the chosen value is sent as the "theme" group setting.
	 */
	private String[] themeNames = { "old", "child", "pet", "car", "bike",
			"valuables", "backup", "other" };

	/**
	 * Binds views and listeners and fills the form from `device`. onResponse calls it again after
	 * failed replies. Each call installs fresh listeners and a fresh adapter showing only normal
	 * images, while the `theme` field keeps its last value.
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		// Hidden, and onBackPressed does nothing, so the screen offers no way back.
		backButton.setVisibility(View.GONE);

		nextButton = (Button) findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(this);
		headImage = (ImageView) findViewById(R.id.iv_head);
		headImage.setOnClickListener(this);
		// The mask drawable is passed along with the head drawable the app builds from the watch's
		// head URL and EID, with R.drawable.default_dog as the fallback argument.
		ImageLoader.display(headImage, R.drawable.mask,
				getApp().getHeadDrawable(getResources(), device.getHeadUrl(), device.getEid(),R.drawable.default_dog));

		deleteNicknameButton = (ImageButton) findViewById(R.id.delete_keyword_nickname);
		deleteNicknameButton.setOnClickListener(this);

		deletePhoneButton = (ImageButton) findViewById(R.id.delete_keyword_phone);
		deletePhoneButton.setOnClickListener(this);

		nicknameInput = (EditText) findViewById(R.id.edit_nickname);
		nicknameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// soft keyboard actions may arrive without a key event
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Enter moves focus to the phone field and consumes the event; any other
					// action returns false and keeps default handling.
					phoneNumInput.requestFocus();
					return true;
				}
				return false;
			}
		});
		nicknameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button shows only while there is text. INVISIBLE keeps its layout
				// space so the field does not shift.
				if (!s.toString().equals("")) {
					deleteNicknameButton.setVisibility(View.VISIBLE);
				} else {
					deleteNicknameButton.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		phoneNumInput = (EditText) findViewById(R.id.edit_phonenum);
		phoneNumInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!s.toString().equals("")) {
					deletePhoneButton.setVisibility(View.VISIBLE);
				} else {
					deletePhoneButton.setVisibility(View.INVISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Pre-fills a stored number in formatted form and puts the cursor at its end.
		if ((device.getPhoneNumber() != null)
				&& (device.getPhoneNumber().length() >= 1)) {
			String phones = FileUtil.formatPhone(device.getPhoneNumber());
			phoneNumInput.setText(phones);
			phoneNumInput.setSelection(phones.length());
		}

		// 主题列表
		themeGrid = (GridView) findViewById(R.id.gridview_theme);
		themeItems = new ArrayList<Map<String, Object>>();
		// Steps by 2 so each theme contributes one grid item, its unselected image at the even
		// index.
		for (int i = 0; i < themeImages.length; i += 2) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", themeImages[i]);
			themeItems.add(map);
		}
		String[] from = { "image" };
		int[] to = { R.id.image };
		themeAdapter = new SimpleAdapter(this, themeItems,
				R.layout.device_theme_item, from, to);

		themeGrid.setAdapter(themeAdapter);
		themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				// Rebuilds every item so only the tapped one shows its selected image. Example:
				// position 2 gives i = 4, so themeImages[5] (pet_1) is shown and theme becomes
				// themeNames[2], "pet".
				themeItems.clear();
				for (int i = 0; i < themeImages.length; i += 2) {
					Map<String, Object> map = new HashMap<String, Object>();
					if (i / 2 == position) {
						map.put("image", themeImages[i + 1]);
					} else {
						map.put("image", themeImages[i]);
					}
					themeItems.add(map);
				}

				themeAdapter.notifyDataSetChanged();
				theme = themeNames[position];
			}
		});
		themeGrid.setFocusable(false);
	}

	/**
	 * Sends request 10251 with the nickname and EID currently on `device`. Callers store the
	 * returned serial in nicknameRequestId so the 10252 reply can be matched.
	 */
	private int sendNicknameRequest() {
		RequestState requestState = new RequestState();
		requestState.setCallback(this);

		JSONObject params = new JSONObject();
		params.put("NickName", device.getNickname());
		params.put("EID", device.getEid());

		// intValue keeps the low 32 bits of the serial; this truncated value is returned and later
		// compared with the reply's serial.
		int serial = Long.valueOf(TimeUtil.currentSerial()).intValue();
		requestState.setResponse(JsonMessages.buildRequest(
				10251, serial, app.getAccountId(), params));
		app.getNetService().sendRequest(requestState);

		return serial;
	}

	/**
	 * Sends the number held in the phoneNum field, so onClick must set and format phoneNum before
	 * calling. When the 60152 reply has status 1, onResponse copies phoneNum into `device` and
	 * continues with the nickname request.
	 */
	private int sendPhoneRequest() {
		RequestState requestState = new RequestState();
		requestState.setCallback(this);

		JSONObject data = new JSONObject();
		data.put("TGID", device.getTgid());
		data.put("sub_action", 180);
		data.put("SimNo", phoneNum); // 新的号码
		data.put("EID", device.getEid());
		data.put("RemoveOld", 0);

		int serial = Long.valueOf(TimeUtil.currentSerial()).intValue();
		requestState.setResponse(JsonMessages.buildRequest(
				60151, serial,
				app.getAccountId(), data));
		app.getNetService().sendRequest(requestState);

		return serial;
	}

	/**
	 * Serial of the latest head upload; 40112 replies with any other serial are ignored.
	 */
	private int headUploadRequestId;

	@SuppressWarnings("unchecked")
	private int uploadHead(String eid, byte[] imageBytes) {
		RequestState state = new RequestState();
		state.setCallback(this);

		JSONObject paramValues = new JSONObject();
		JSONObject data = new JSONObject();
		String headImageData = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
		data.put("head_image_date", headImageData);
		paramValues.put("GP/" + eid + "/HEAD/", data);

		int serial = Long.valueOf(TimeUtil.currentSerial()).intValue();
		state.setResponse(JsonMessages.buildRequest(
				40111, serial,
				app.getAccountId(), paramValues));
		getApp().getNetService().sendRequest(state);
		return serial;
	}

	/**
	 * Bytes of the last saved crop, kept after the upload request is sent.
	 */
	byte[] headImageBytes = null;

	/**
	 * Works only from cropFile; the intent argument is not read, so a null intent from the cropper
	 * is fine. Any failure while reading, scaling or rewriting the file returns before anything is
	 * stored or uploaded.
	 */
	private void saveCroppedHead(Intent data) {
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
					Uri.fromFile(cropFile));
			// Only a side over 160 triggers a second decode through BitmapUtil with 160 by 160
			// limits. A 160 by 160 crop, the size startCrop asks for, is kept as decoded.
			if (bitmap.getWidth() > 160 || bitmap.getHeight() > 160) {
				bitmap = BitmapUtil.decodeScaledBitmap(cropFile.getPath(), 160,
						160);
			}
			// The picture is recompressed over cropFile as JPEG at quality 70, so the bytes hashed
			// next are the compressed ones.
			FileOutputStream fOut = new FileOutputStream(cropFile);
			;
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		BitmapDrawable bd = new BitmapDrawable(getApplicationContext()
				.getResources(), bitmap);

		try {
			byte[] data2 = FileUtil.readBytes(cropFile);
			// The hash of the bytes names the stored file, so the same picture always gets the
			// same name; that name is recorded on `device` as its head name.
			String name = HashUtil.hashBytes(data2);
			;
			headImageBytes = data2;
			File savedFile = new File(TorvetorApp.getImageDir(), name + ".jpg");
			cropFile.renameTo(savedFile);
			// The bytes are written to savedFile explicitly, so it holds the picture whether or
			// not the rename before it succeeded.
			OutputStream os = new FileOutputStream(savedFile);
			os.write(data2);
			os.flush();
			os.close();
			device.setHeadName(name);
			if (headImageBytes != null) {
				headUploadRequestId = uploadHead(device.getEid(),
						headImageBytes);
			}
			ImageLoader.display(headImage, R.drawable.mask, bd);
			// Shows the uploading state only if the dialog is not already open, so repeated
			// uploads do not stack a second show.
			if (!progressDialog.isShowing()) {
				String hint = getResources().getString(R.string.head_uploading);
				progressDialog.showState(1, hint);
				progressDialog.show();
			}
		} catch (FileNotFoundException e) {
			LogUtil.d("保存裁剪之后的图片数据失败：", e);
		} catch (Exception e) {
		}

	}

	/**
	 * Writes to a new file named by the current time in milliseconds. From Android N on, a
	 * FileProvider content URI is passed instead of a file URI, since file URIs may not be shared
	 * with another app there. The result comes back with request code 2.
	 */
	private void openCamera() {
		// 打开照相功能
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		File file = new File(TorvetorApp.getImageDir(), System
				.currentTimeMillis() + ".jpg");
		if (file.exists()) {
			file.delete();
		}
		cameraFile = file;
		Uri uri = Uri.fromFile(file);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(getBaseContext(), "com.torvetor.client.fileprovider", cameraFile);
		}
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(getImageByCamera, 2);
	}

	/**
	 * Gallery pick; the chosen image's URI returns in the result intent under request code 1.
	 */
	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, 1);
	}

	/**
	 * Deletes the fixed temp file first so an old crop cannot be read back. It asks the cropper
	 * for a square 160 by 160 JPEG written to cropFile. With return-data false the image arrives
	 * through the file, and the result comes back under request code 3.
	 */
	public void startCrop(Uri uri) {
		File file = new File(TorvetorApp.getImageDir(), "tempcrop" + ".jpg");
		if (file.exists()) {
			file.delete();
		}
		cropFile = file;
		// 启动系统的图片裁切工具
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);

		 intent.putExtra("noFaceDetection",true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
				.toString());
		intent.putExtra("noFaceDetection", true);
		 intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(cropFile));
		 intent.putExtra("return-data", false);

		startActivityForResult(intent, 3);
	}

	/**
	 * Dispatches on the reply's CID. 60152, 10252 and 40112 are handled; any other CID is ignored.
	 */
	@Override
	public void onResponse(JSONObject requestData, final JSONObject response) {
		int status = JsonMessages.getResultCode(response);
		int cid = JsonMessages.getCid(response);
		switch (cid) {
		case 60152:// 设置设备参数返回结果
			// Success stores the new number on `device` and chains the nickname request; any other
			// status only shows a toast.
			if (status == 1) {
				device.setPhoneNumber(phoneNum);
				nicknameRequestId = sendNicknameRequest();
			} else {
				ToastHelper.showMultilineToast(this, "号码设置失败", Toast.LENGTH_SHORT);
			}
			break;
		case 10252:
			// Dismissed for every status, including replies whose serial does not match
			// nicknameRequestId.
			progressDialog.dismiss();
			if (status == 1) {
				FamilyGroup group = app.getWatchStore()
						.getGroup(device.getTgid());
				if (group != null) {
					String groupName = FileUtil.buildGroupName(group,
							getApplicationContext());
					group.setName(groupName);
				}
				ContactDao.getInstance(getApplicationContext()).save(device);

				// The group name is rebuilt and the device saved for every successful 10252 reply.
				// Only the reply to the latest nickname request leaves the screen.
				if (JsonMessages.getSerialNumber(response) == nicknameRequestId) {
					Intent intent = new Intent(WatchFirstSetActivity.this,
							SecurityZoneActivity.class);
					intent.putExtra("enter", "first_set");
					intent.putExtra("EID", eid);
					startActivity(intent);


                    Intent intent0 = new Intent("com.torvetor.client.action.add.watch.contact");
                    intent0.putExtra("eid", device.getEid());
                    sendBroadcast(intent0);
					finish();
				}

			} else if (status == -201 || status == -202) {
				ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
				ContactDao.getInstance(getApplicationContext()).update(device);
				initViews();
			} else {
				ToastHelper.showMultilineToast(this, "设置失败", Toast.LENGTH_SHORT);
			}
			break;
		case 40112:// 头像设置返回结果

			if (status == 1) {
				// The upload success leads to a "Custom" setting carrying the device's custom
				// setting value. The progress dialog stays open until a 10252 reply arrives.
				if (JsonMessages.getSerialNumber(response) == headUploadRequestId) {
					app.getNetService().sendSetting(device.getEid(), "Custom", device.getCustomSetting().getValue(), this);
				}
			} else if (JsonMessages.getSerialNumber(response) == headUploadRequestId) {
				// A failure for the current upload clears the head name on `device`, writes it
				// back and resets the form; failures with other serials are ignored.
				if (status == -201 || status == -202) {
					ToastHelper.showMultilineToast(WatchFirstSetActivity.this,
							getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
				} else {
					ToastHelper.showMultilineToast(WatchFirstSetActivity.this,
							"设置失败", Toast.LENGTH_SHORT);
				}
				progressDialog.dismiss();
				device.setHeadName(null);
				ContactDao.getInstance(getApplicationContext()).update(device);
				initViews();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: // 上传相册
			if (data != null) {
				try {
					startCrop(data.getData());
				} catch (Exception e) {
					LogUtil.d("从相册获取图片失败:", e);
				}
			}
			break;

		case 2:// 上传相机
			if (cameraFile != null && cameraFile.exists()) {

				try {
					// The camera file is first inserted into the MediaStore, and the returned
					// content URI string is parsed and handed to the cropper. Any exception is
					// only printed.
					startCrop(Uri.parse(MediaStore.Images.Media.insertImage(
							this.getContentResolver(),
							cameraFile.getAbsolutePath(), null, null)));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;

		case 3: // 返回结果
			if (data != null) {
				app
						.logMessage("startPhotoZoom crop data ==" + data);

			} else {
				app.logMessage("startPhotoZoom crop data == null");
			}
			// Runs even when data is null, because saveCroppedHead reads cropFile rather than the
			// intent.
			saveCroppedHead(data);
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
		} else if (v == headImage) {
			ArrayList<String> items = new ArrayList<String>();
			items.add(getText(R.string.head_edit_camera).toString());
			items.add(getText(R.string.head_edit_pics).toString());
			DialogFactory.createTitledItemSelectDialog(this,
					getText(R.string.edit_head).toString(), items,
					new DialogFactory.IndexListener() {
						@Override
						public void onIndexSelected(View view, int index) {
							// Index 1 opens the camera, first requesting CAMERA with code 204 if
							// it is missing; any other index opens the gallery.
							if (index == 1) {
								if (PermissionUtil.hasPermission(WatchFirstSetActivity.this, Manifest.permission.CAMERA)) {
									openCamera();
								} else {
									ActivityCompat.requestPermissions(WatchFirstSetActivity.this,
											new String[]{Manifest.permission.CAMERA}, 204);
								}
							} else {
								openGallery();
							}

						}
					}, -1, new DialogFactory.InputListener() {

						@Override
						public void onInput(View view, String value2) {

						}
					}, getText(R.string.cancel).toString()).show();
		} else if (v == nextButton) {
			// Checks run in order: nickname not empty, then a theme chosen. The nickname is stored
			// on `device` before the theme check, so it persists even when the theme check fails.
			nickname = nicknameInput.getText().toString();
			if (nickname.length() < 1) {
				ToastHelper.showMultilineToast(this, getText(R.string.wrong_nickname).toString(),
						Toast.LENGTH_SHORT);
				return;
			}
			device.setNickname(nickname);

			phoneNum = phoneNumInput.getText().toString();

			if (theme == null || theme.length() == 0) {
				ToastHelper.showMultilineToast(this, getText(R.string.device_theme_error)
						.toString(), Toast.LENGTH_SHORT);
				return;
			}
			// The theme setting is sent before the phone number is checked, so it goes out even
			// when the phone check later stops the flow.
			if(app.getNetService() != null) {
				app.getNetService().sendGroupSetting(device.getEid(), device.getTgid(),
						"theme", theme, this);
			}

			if (phoneNum == null || phoneNum.length() == 0) {

				// With no number, the first button sends the nickname request and the second does
				// nothing, leaving the user on the form.
				DialogUtil.showConfirmDialog(this,
						"提示", "没有填写号码，继续设置或者稍后在定位电话资料界面修改",
						new DialogUtil.DialogButtonListener() {

							@Override
							public void onClick(View v) {
								nicknameRequestId = sendNicknameRequest();
							}
						}, "稍后再说", new DialogUtil.DialogButtonListener() {

							@Override
							public void onClick(View v) {
							}
						}, "继续设置").show();
				return;
			}

			// The number must pass FileUtil.isValidPhone with mode 2 before any request that uses
			// it.
			if (!FileUtil.isValidPhone(phoneNum, 2)) {
				ToastHelper.showMultilineToast(this, getText(R.string.format_error)
						.toString(), Toast.LENGTH_SHORT);
				return;
			}

			// An unchanged number skips the phone request. A new one is formatted and sent, and
			// the nickname request follows from its 60152 reply.
			if (device.getPhoneNumber() != null
					&& device.getPhoneNumber().equals(phoneNum)) {
				nicknameRequestId = sendNicknameRequest();
			} else {
				phoneNum = FileUtil.formatPhone(phoneNum);
				sendPhoneRequest();
			}

		} else if (v == deletePhoneButton) {
			// setText("") fires the watcher, which sets INVISIBLE; GONE is then applied over it.
			// The next typed character makes the button visible again.
			phoneNumInput.setText("");
			deletePhoneButton.setVisibility(View.GONE);
		} else if (v == deleteNicknameButton) {
			nicknameInput.setText("");
			deleteNicknameButton.setVisibility(View.GONE);

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_first_set);
		// The launching intent must carry extras with an "EID" entry; the watch looked up by it
		// must exist before initViews reads it.
		eid = getIntent().getExtras().getString("EID");
		device = app.getWatchStore().getWatch(eid);
		// Nicknames over 8 characters are cut to 8 on `device`; for example "abcdefghij" becomes
		// "abcdefgh".
		if (device.getNickname() != null && device.getNickname().length() > 8) {
			device.setNickname(device.getNickname().substring(0, 8));
		}
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getText(R.string.set_device_info));

		initViews();

		// Built after initViews; only later callbacks (saveCroppedHead, onResponse) use it.
		progressDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet,
				this);
		progressDialog.hideReloadView();
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfirm() {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,grantResults);
		// Handles only request code 204 with at least one result. Granting opens the camera;
		// denial shows a long toast.
		if (requestCode == 204
				&& grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				ToastHelper.showMultilineToast(this, getString(R.string.camera_not_have_permission), Toast.LENGTH_LONG);
			}
		}
	}

}
