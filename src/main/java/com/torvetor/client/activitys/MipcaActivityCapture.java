/*
 * Runs a QR scanning screen that takes either a live camera preview or an image picked from the
 * gallery. The camera opens only once onResume has run and the preview surface exists, which
 * surfaceReady tracks. onPause stops the decode handler and closes the camera, so the next resume
 * builds both again. A picked image is decoded on a worker thread with ZXing's QRCodeReader. Both
 * paths hand the decoded text to the caller as a "result" extra with RESULT_OK and finish, and a
 * bind-end broadcast also closes the screen.
 */
package com.torvetor.client.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torvetor.client.R;
import com.mining.app.zxing.camera.CameraManager;
import com.mining.app.zxing.camera.RGBLuminanceSource;
import com.mining.app.zxing.decoding.CaptureActivityHandler;
import com.mining.app.zxing.decoding.InactivityTimer;
import com.mining.app.zxing.view.ViewfinderView;

import util.ContactGroup;
import app.util.ToastHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 二维码扫描类
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {

	/**
	 * Created by initCamera only while null and dropped in onPause, so getHandler returns null
	 * whenever the camera is closed.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; it lets onResume open the camera at once
	 * and keeps surfaceCreated from opening it a second time.
	 */
	private boolean surfaceReady;
	/**
	 * Both values go unchanged into the CaptureActivityHandler constructor; onResume sets both to
	 * null.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	/**
	 * Stays null when the beep is off or its raw resource failed to load; playBeepAndVibrate
	 * checks for that before starting it.
	 */
	private MediaPlayer beepPlayer;
	private boolean playBeep;
	private boolean vibrateOnScan;
	private BroadcastReceiver bindEndReceiver;
	private Button selectImageButton;
	/**
	 * Holds the picked image's path only until the worker thread starts decoding, then is reset to
	 * null so the next pick is resolved afresh.
	 */
	private String photoPath;
	private Bitmap scanBitmap;

	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Rewinds after each playback so the next start() plays the beep from the beginning.
			mp.seekTo(0);
		}
	};

	private void initBeepSound() {
		// The player is built at most once; later onResume calls reuse it.
		if (playBeep && beepPlayer == null) {
			// The hardware volume keys on this screen then control the music stream that the beep
			// uses.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepCompletionListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				beepPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// Plays at a tenth of full volume on both channels.
				beepPlayer.setVolume(0.10f, 0.10f);
				beepPlayer.prepare();
			} catch (IOException e) {
				// A failed load leaves no player, so scans go on silently instead of failing.
				beepPlayer = null;
			}
		}
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// An IOException and any RuntimeException (reported as a missing permission) both return
		// before the handler is created, so no decoding starts.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			ToastHelper.showMultilineToast(this,
					getString(R.string.camera_start_error), Toast.LENGTH_LONG);
			return;
		} catch (RuntimeException e) {
			ToastHelper.showMultilineToast(this,
					getString(R.string.camera_not_have_permission),
					Toast.LENGTH_LONG);
			return;
		}
		// Kept across surface callbacks; only onPause clears it.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	private void registerBindEndReceiver() {
		bindEndReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Finishes the scanner when this action arrives; the receiver is removed again in
				// onDestroy.
				if (action.equals("com.torvetor.client.action.receive.bindend")) {
					finish();
				}
			}
		};
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("com.torvetor.client.action.receive.bindend");
		registerReceiver(bindEndReceiver, ifilter);
	}

	private void playBeepAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrateOnScan) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// A single 200 ms pulse.
			vibrator.vibrate(200L);
		}
	}

	/**
	 * Re-reads text whose characters all fit ISO-8859-1 as GB2312: the string is turned back into
	 * its single-byte values and those bytes are decoded again, so two Latin-1 characters that
	 * carry one two-byte GB2312 character become that character. Text with any character outside
	 * ISO-8859-1 is returned as it is, and an encoding error returns an empty string.
	 */
	private String decodeString(String s) {
		String rs = "";

		try {
			if (Charset.forName("ISO-8859-1").newEncoder()
					.canEncode(s)) {
				rs = new String(s.getBytes("ISO-8859-1"), "GB2312");
				Log.i("1234      ISO8859-1", rs);
				return rs;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return rs;
		}
		Log.i("1234      stringExtra", s);
		return s;
	}

	/**
	 * Takes a decoded frame, resets the inactivity timer, then beeps and vibrates. Non-empty text
	 * goes into the "result" extra with RESULT_OK. The screen finishes in both cases, so empty
	 * text closes it with only a toast and no result set.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String resultString = result.getText();
		if (resultString.equals("")) {
			ToastHelper.showMultilineToast(this, "Scan failed!",
					Toast.LENGTH_SHORT);
		} else {
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", resultString);
			resultIntent.putExtras(bundle);
			setResult(RESULT_OK, resultIntent);
		}
		MipcaActivityCapture.this.finish();
	}

	/**
	 * 扫描二维码图片的方法
	 */
	protected Result decodeImageFile(String path) {
		// An empty or null path yields null, which onActivityResult reports as a wrong image
		// format.
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); // 设置二维码内容的编码
		// 先获取原大小
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options and decodes no pixels.
		options.inJustDecodeBounds = true;
		scanBitmap = BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false; // 获取新的大小

		// Scales the image down to about 400 px tall. A 1200 px image gives 3, which the decoder
		// rounds down to the power of two 2. Anything under 400 px gives 0, which is raised to 1
		// for full size.
		int sampleSize = (int) (options.outHeight / (float) 400);

		if (sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;
		scanBitmap = BitmapFactory.decodeFile(path, options);
		// A file that BitmapFactory cannot read gives null here.
		if (scanBitmap == null) {
			return null;
		}
		RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap);
		BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
		QRCodeReader reader = new QRCodeReader();
		try {
			return reader.decode(bitmap1, hints);

		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (ChecksumException e) {
			e.printStackTrace();
		} catch (FormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}

		// Every decode failure ends here with null: no code found, a bad checksum, a bad format or
		// any other exception.
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 100 belongs to the image chooser started by the select button in
			// onCreate.
			case 100:
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, proj, null,
						null, null);
				// Asks the media store for the file path column; a null cursor or empty result
				// leaves photoPath unset for the fallback below.
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					photoPath = cursor.getString(columnIndex);
					cursor.close();
				}

				// Falls back to ContactGroup.getPath when the media store query gave no path.
				if (photoPath == null) {
					photoPath = ContactGroup.getPath(
							this.getApplicationContext(), data.getData());
					Log.i("123path  Utils", photoPath);
				}

				Log.i("123path", photoPath);
				// Bitmap decoding and QR reading run on a new thread, away from the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Result result = decodeImageFile(photoPath);
						// Cleared right after use so the null check above applies to the next
						// pick.
						photoPath = null;
						if (result == null) {
							// This worker thread has no Looper of its own, and showing a toast
							// needs one, so the toast is shown on the UI thread and this thread ends.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastHelper.showTextToast(
											getApplicationContext(),
											getString(R.string.image_format_wrong));
								}
							});
						} else {
							Log.i("123result", result.toString());
							// Text from a picked image passes through decodeString before it is
							// returned; camera results in handleDecode do not.
							String stringExtra = decodeString(result
									.toString());
							Intent resultIntent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("result", stringExtra);
							resultIntent.putExtras(bundle);
							MipcaActivityCapture.this.setResult(RESULT_OK,
									resultIntent);
							MipcaActivityCapture.this.finish();
						}
					}
				}).start();
				break;

			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_capture);
		// Initialized here, before any onResume or surfaceCreated path reaches
		// CameraManager.get().
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		selectImageButton = (Button) findViewById(R.id.btn_sel_doc);

		selectImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();

				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				/* 设置文件类型 */
				intent.setType("image/*");

				Intent wrapperIntent = Intent
						.createChooser(intent, "选择二维码图片");
				// The picked image comes back through onActivityResult under request code 100.
				startActivityForResult(wrapperIntent, 100);

			}
		});

		surfaceReady = false;
		inactivityTimer = new InactivityTimer(this);
		registerBindEndReceiver();
	}

	@Override
	protected void onDestroy() {
		// Stops the inactivity timer and removes the bind-end receiver registered in onCreate.
		inactivityTimer.shutdown();
		unregisterBindEndReceiver();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops decoding and clears the handler before the camera closes, so the next initCamera
		// builds a fresh handler.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// On the first resume the surface does not exist yet, so the callback is registered and
		// surfaceCreated opens the camera. After a pause in which the surface was kept, the camera
		// opens here.
		if (surfaceReady) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push-buffer type is required for camera preview on older Android releases and
			// ignored on newer ones.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes turn the beep off; vibration stays on in every mode.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrateOnScan = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only on the change from not ready to ready.
		if (!surfaceReady) {
			surfaceReady = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated instead of opening the camera itself.
		surfaceReady = false;
	}

	private void unregisterBindEndReceiver() {
		try {
			// Any failure, such as a receiver that is no longer registered, is ignored.
			unregisterReceiver(bindEndReceiver);
		} catch (Exception e) {
		}
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	public Handler getHandler() {
		return handler;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

}
