/*
 * Entry screen of the binding flow. The next button launches MipcaActivityCapture for a scan
 * result when camera permission is granted; otherwise it requests the permission, and
 * onRequestPermissionsResult launches the scanner once it is granted. The scanned text comes back
 * in onActivityResult, where a serial is cut from a fixed URL prefix and BindResultActivity opens
 * with a bound, request-sent or wrong-code outcome. Other controls open BindInputImsiActivity for
 * typed entry or a help page. Leaving while the current user has no watches logs out, and a
 * bind-end broadcast closes the screen.
 */
package com.torvetor.client.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torvetor.client.R;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class BindNewActivity extends NormalActivity {
	private Button nextButton;
	private View missQrCodeLine;
	private View backButton, menuButton;
	
	private BroadcastReceiver bindEndReceiver;
	
	/**
	 * Returns the text after the 30-character prefix, or null when the content is shorter than 20
	 * characters or lacks the prefix; for example, the prefix followed by "ABC123" gives "ABC123",
	 * and the bare prefix gives an empty string.
	 */
	private String extractSerialNo(String content) {
		if(content.length() < 20){
			return null;
		}
		if (content.startsWith("http://scancode.example/qr?sn=")) {
			return content.substring(30);
		} else {
			return null;
		}
	}

	private void registerBindEndReceiver() {
		bindEndReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.torvetor.client.action.receive.bindend")) {
					finish();
				}
			}
		};
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction("com.torvetor.client.action.receive.bindend");
		registerReceiver(bindEndReceiver, intFilter);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches both scanner launches. Any result other than RESULT_OK, such as a
		// cancelled scan, is ignored.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			// Null or unrecognised scan text leaves scanResult null, which leads to the wrong-code
			// result in the else branch below.
			scanResult = scanResult == null ? null : extractSerialNo(scanResult);
			if (scanResult != null) {
				// The serial extracted from the scan text is what gets checked and sent as "SerialNo".
				if (getApp().getCurUser().isSerialNoBound(scanResult)) {
					Intent intent = new Intent();
					intent.setClass(BindNewActivity.this, BindResultActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("result_code", 0);	
					intent.putExtra("msg_content", getText(R.string.bind_result_binded));				
					startActivity(intent);	
				} else {
					Intent intent = new Intent();
					intent.setClass(BindNewActivity.this, BindResultActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("result_code", 1);
					intent.putExtra("SerialNo", scanResult);
					// The cast selects the String overload of putExtra; a bare null literal would
					// match several overloads and not compile.
					intent.putExtra("sn_type", (String) null);
					intent.putExtra("msg_content", getText(R.string.bind_result_req_send));					
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(BindNewActivity.this, BindResultActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("result_code", 0);	
				intent.putExtra("msg_content", getText(R.string.bind_result_wrong));				
				startActivity(intent);					
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first; if the user's watch list is null or empty, the app
		// then also logs out.
		super.onBackPressed();
		if (app.getCurUser().getWatchList() == null || app.getCurUser().getWatchList().size() == 0) {
			app.logout("bind not end quit login");
		}	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bind_guide);
		setTintColor(this.getResources().getColor(R.color.welcome_bg_color));
		registerBindEndReceiver();
		nextButton = (Button) findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The scanner starts directly only when CAMERA is already granted; otherwise the
				// permission is requested with code 1 and the launch happens in
				// onRequestPermissionsResult.
				if (ContextCompat.checkSelfPermission(BindNewActivity.this,
						Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_GRANTED){
					Intent intent = new Intent();
					intent.setClass(BindNewActivity.this, MipcaActivityCapture.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 1);
				}else {
					ActivityCompat.requestPermissions(BindNewActivity.this,
							new String[]{Manifest.permission.CAMERA}, 1);
			}

			}
		});

		// Marks the app as showing the bind page from the moment this screen is created.
		app.setInBindPage(true);

		missQrCodeLine = findViewById(R.id.line_miss_qr_code);
		missQrCodeLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(BindNewActivity.this, BindInputImsiActivity.class);
				startActivity(intent);
			}
		});
		
		backButton = findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same empty-watch rule as onBackPressed, but here the logout replaces finish
				// instead of following it.
				if (app.getCurUser().getWatchList() == null || app.getCurUser().getWatchList().size() == 0) {
					app.logout("bind not end quit login");
				} else {
					finish();
				}
			}
		});
		
		menuButton = findViewById(R.id.iv_title_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MiStatInterface.recordCountEvent("ButtonClick", "点击绑定帮助");
				Intent intent = new Intent(BindNewActivity.this, HelpWebActivity.class);
				intent.putExtra("page", app.getHelpPage(6));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		unregisterBindEndReceiver();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults can be empty when the request is interrupted, so only a single-result
		// answer to request 1 is acted on.
		if (1 ==requestCode && grantResults.length == 1) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

Intent intent = new Intent();
				intent.setClass(this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1);
			} else {
				// Permission Denied
				Toast.makeText(this, getString(R.string.camera_premission_tips), Toast.LENGTH_SHORT).show();
			}
		}

	}
	private void unregisterBindEndReceiver() {
		try {
			unregisterReceiver(bindEndReceiver);
		} catch (Exception e) {}
	}
}
