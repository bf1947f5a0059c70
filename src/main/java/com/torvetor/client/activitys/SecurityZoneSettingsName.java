/*
 * Lets the user pick a fence name and returns it with result code 5, in an outname bundle under
 * zone_name. The home and school cases use the preset strings, the custom case opens an input
 * dialog, and back returns an empty name with the same code. finishWithName is the path that
 * finishes with a chosen name, and it refuses an empty one with a toast.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import app.model.WatchInfo;

import app.util.DialogFactory;
import app.util.ToastHelper;

public class SecurityZoneSettingsName extends NormalActivity implements View.OnClickListener {

	/**
	 * Holds the chosen name until finishWithName sends it; an empty value means no name has been
	 * chosen.
	 */
	private String zoneName = "";
	private WatchInfo user;
	private View customButton;
	private ImageButton backButton;

	private void finishWithName() {
		if (zoneName != null && zoneName.length() > 0) {
			Intent intent = new Intent();
			Bundle outname = new Bundle();
			outname.putString("zone_name", zoneName);
			intent.putExtra("outname", outname);
			setResult(5, intent);
			finish();
		} else {
			ToastHelper.showMultilineToast(this, getString(R.string.security_zone_error1), Toast.LENGTH_SHORT);
		}
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		customButton = findViewById(R.id.iv_btn_customer);
		customButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_back:
			// Back also sets result 5, so an empty zone_name is what signals that no name was
			// chosen.
			Intent intent = new Intent();
			Bundle outname = new Bundle();
			outname.putString("zone_name", "");
			intent.putExtra("outname", outname);
			setResult(5, intent);
			finish();
			break;
		case R.id.iv_btn_home:
			zoneName = getText(R.string.security_zone_home).toString();
			finishWithName();
			break;
		case R.id.iv_btn_school:
			zoneName = getText(R.string.security_zone_school).toString();
			finishWithName();
			break;
		case R.id.iv_btn_customer:
			// Cleared first, so a cancelled dialog leaves no earlier choice behind.
			zoneName = "";
			DialogFactory.createInputDialog(//
					this, getText(R.string.device_alarm_input_name).toString(), //
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View v, String data) {
						}// 取消按钮不做任何动作
					}, getText(R.string.cancel).toString(), //
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View v, String data) {
							zoneName = data;
							if (zoneName != null && zoneName.length() > 0) {
								// Custom names equal to the home or school preset are rejected, so
								// those names come only from their own buttons.
								if (!zoneName.equals(getString(R.string.security_zone_home)) //
										&& !zoneName.equals(getString(R.string.security_zone_school))) {
									finishWithName();
								} else {
									ToastHelper.showMultilineToast(SecurityZoneSettingsName.this, zoneName + "已经存在，请填写其他名称。", //
											Toast.LENGTH_SHORT);
								}
							} else {
								ToastHelper.showMultilineToast(SecurityZoneSettingsName.this, getText(R.string.security_zone_error1).toString(), //
										Toast.LENGTH_SHORT);
							}
						}
					}, getText(R.string.confirm).toString()).show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_zone_name);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.security_zone_settings_name);
		// 读入宝贝信息
		user = app.getUserData().getFocusWatch();
		initViews();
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

}
