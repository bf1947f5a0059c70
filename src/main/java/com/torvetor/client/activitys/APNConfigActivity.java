/*
 * Collects a phone number, IMEI, APN type and port from a form and validates them. After a
 * confirmation dialog, it sends them as one comma-separated text message to the entered number.
 * onCreate binds the views and then attaches the listeners, so every click handler can read the
 * fields. The confirm button sends the typed APN type and port. The default button sends
 * ApnConstants.DEFAULT_APN with port "80". Both go through showConfirmDialog, whose type argument
 * only chooses the dialog texts.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvetor.client.R;

import config.ApnConstants;

import app.util.DialogUtil;
import app.util.FileUtil;
import app.util.HashUtil;
import app.util.MessageSender;
import app.util.TimeUtil;
import app.util.ToastHelper;

public class APNConfigActivity extends NormalActivity {
	/**
	 * Set to this activity in onCreate and used as the context for toasts and MessageSender.
	 */
	private Context mContext;

	private TextView titleView;
	private EditText phoneNumberInput;
	private EditText imeiInput;
	private EditText apnTypeInput;
	private EditText portInput;
	private ImageButton backButton;
	private Button confirmButton;
	private Button defaultButton;

	/**
	 * Must run after setContentView, because findViewById searches the layout set there.
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getString(R.string.setting_apnconfig));
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		phoneNumberInput = (EditText) findViewById(R.id.et_apn_phonenumber);
		imeiInput = (EditText) findViewById(R.id.et_apn_imei);
		apnTypeInput = (EditText) findViewById(R.id.et_apn_type);
		portInput = (EditText) findViewById(R.id.et_apn_port);
		confirmButton = (Button) findViewById(R.id.btn_apn_confirm);
		defaultButton = (Button) findViewById(R.id.btn_apn_default);
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming and then removing every space turns input such as " 12 34 " into "1234"
				// before validation; the other three fields are cleaned the same way.
				String phoneNumber = phoneNumberInput.getText().toString()
						.trim().replace(" ", "");
				String imei = imeiInput.getText().toString().trim()
						.replace(" ", "");
				String apnType = apnTypeInput.getText().toString().trim()
						.replace(" ", "");
				String port = portInput.getText().toString().trim()
						.replace(" ", "");
				// Checks run in the order number, IMEI, APN type, port. The first failure shows
				// its toast and returns, so one tap shows at most one error. APN type and port are
				// only checked for being non-empty.
				if (!FileUtil.isValidNumber(phoneNumber, 2)) {
					ToastHelper.showTextToast(mContext,
							getString(R.string.format_error));
					return;
				}
				if (!FileUtil.isValidImei(imei)) {
					ToastHelper.showTextToast(mContext, getString(R.string.apnconfig_imei_error));
					return;
				}
				if(TextUtils.isEmpty(apnType)) {
					ToastHelper.showTextToast(mContext, getString(R.string.apnconfig_type_erroe));
					return;
				}
				
				if(TextUtils.isEmpty(port)) {
					ToastHelper.showTextToast(mContext, getString(R.string.apnconfig_port_error));
					return ;
				}
				// Type 0 selects the confirm title and description.
				showConfirmDialog(imei, apnType, port, phoneNumber, 0);
			}
		});

		defaultButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNumber = phoneNumberInput.getText().toString()
						.trim().replace(" ", "");
				String imei = imeiInput.getText().toString().trim()
						.replace(" ", "");
				// Only the number and IMEI are checked here, because the APN type and port are
				// fixed below.
				if (!FileUtil.isValidNumber(phoneNumber, 2)) {
					ToastHelper.showTextToast(mContext,
							getString(R.string.format_error));
					return;
				}
				if (!FileUtil.isValidImei(imei)) {
					ToastHelper.showTextToast(mContext, getString(R.string.apnconfig_imei_error));
					return;
				}
				// Type 1 selects the default-settings texts; the port is always the string "80".
				showConfirmDialog(imei, ApnConstants.DEFAULT_APN,
						"80", phoneNumber, 1);
			}
		});
	}

	private void showConfirmDialog(final String imei, final String apnType,
			final String port, final String phoneNumber, int type) {
		// For a type other than 0 or 1, the title and description stay empty strings.
		String title = "", description = "";
		if (type == 0) {
			title = getString(R.string.apnconfig_confirm);
			description = getString(R.string.apnconfig_confirm_desc);
		} else if (type == 1) {
			title = getString(R.string.apnconfig_default);
			description = getString(R.string.apnconfig_default_desc);
		}
		// The empty listener is passed before the cancel label, and the sending listener before
		// the confirm label, so nothing is sent unless the second button's listener runs.
		DialogUtil.createDialog(this, title, description, new DialogUtil.DialogButtonListener() {
			@Override
			public void onClick(View view) {}
		}, getString(R.string.cancel), new DialogUtil.DialogButtonListener() {
			@Override
			public void onClick(View view) {
				// Sends the APN settings as a message to the entered number
				StringBuffer content = new StringBuffer();
				// The message is HASH_PREFIX plus the digest of the IMEI joined with HASH_SALT,
				// then APN_PREFIX plus the type, PORT_PREFIX plus the port, TIME_PREFIX plus the
				// six characters at indices 8 to 13 of the timestamp, then END_MARK. Each part is
				// followed by a comma, so the text ends with one. The raw IMEI is not included,
				// only its salted digest.
				content.append(ApnConstants.HASH_PREFIX + HashUtil.digest(imei + ApnConstants.HASH_SALT) + ",")
						.append(ApnConstants.APN_PREFIX + apnType + ",")
						.append(ApnConstants.PORT_PREFIX + port + ",")
						.append(ApnConstants.TIME_PREFIX + TimeUtil.getTimeStamp().substring(8, 14) + ",")
						.append(ApnConstants.END_MARK + ",");
				MessageSender.send(mContext, phoneNumber, content.toString());
			}
		}, getString(R.string.confirm)).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apn_config);
		// Assigned before setListeners, so the handlers never see a null context.
		mContext = this;
		initViews();
		setListeners();
	}
}
