/*
 * Lets the user bind by typing a number instead of scanning a code. initViews wires the input,
 * clear, next and back controls. Pressing next checks the text and opens BindResultActivity,
 * either with an already-bound message or with a request-sent message plus the raw input. A
 * broadcast receiver registered in onCreate and removed in onDestroy closes this screen when a
 * bind-end broadcast arrives, so the flow can be ended from elsewhere.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvetor.client.R;

import app.util.ToastHelper;

public class BindInputImsiActivity extends NormalActivity implements View.OnClickListener {

	private ImageButton deleteButton;
	private EditText imsiInput;
	private Button nextButton;
	private ImageButton backButton;

	private String imsi;
	
	/**
	 * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver bindEndReceiver;
	private void registerBindEndReceiver() {
		bindEndReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter already limits delivery to this action, so this check only guards
				// against any other action reaching the receiver.
				if (intent.getAction().equals("com.torvetor.client.action.receive.bindend")) {
					finish();
				}
			}
		};
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction("com.torvetor.client.action.receive.bindend");
		registerReceiver(bindEndReceiver, intFilter);
	}
	
	private void initViews() {
		deleteButton = (ImageButton) findViewById(R.id.delete_keyword);
		deleteButton.setOnClickListener(this);
		imsiInput = (EditText) findViewById(R.id.edit_imsi);
		imsiInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the clear button whenever the field holds any text and hides it while
				// keeping its space when empty; for example, typing one digit makes it visible.
				if (!s.toString().equals("")) {
					deleteButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		nextButton = (Button) findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(this);
		
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(R.string.bind_watch);
	}

	@Override
	public void onClick(View v) {
		if (v == nextButton) {
			// getText().toString() never returns null, so the length test is what rejects input:
			// fewer than 6 characters, such as "12345", only shows a toast and stays on this
			// screen.
			imsi = imsiInput.getText().toString();
			if (imsi == null || imsi.length() < 6) {
				ToastHelper.showMultilineToast(this, getText(R.string.bind_verifycode_length_error).toString(), 0);
			} else {
				// The bound check uses the input with "460" in front, so "123456" is checked as
				// "460123456", while the unbound branch puts the raw input, without that prefix,
				// in the "imsi" extra.
				if (getApp().getCurUser().isImsiBound("460" + imsi)) {
					Intent intent = new Intent();
					intent.setClass(BindInputImsiActivity.this, BindResultActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Result code 0 with the already-bound message; no number is passed on in this
					// case.
					intent.putExtra("result_code", 0);	
					intent.putExtra("msg_content", getText(R.string.bind_result_binded));				
					startActivity(intent);	
				} else {
					Intent intent = new Intent();
					intent.setClass(BindInputImsiActivity.this, BindResultActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("result_code", 1);
					intent.putExtra("imsi", imsi);
					intent.putExtra("msg_content", getText(R.string.bind_result_req_send));					
					startActivity(intent);
				}
			}
		} else if (v == backButton) {
			finish();
		} else if (v == deleteButton) {
			// Clearing fires onTextChanged with empty text, which sets the button to INVISIBLE;
			// the next line then overrides that with GONE.
			imsiInput.setText("");
			deleteButton.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_input_imsi);
		initViews();	
		registerBindEndReceiver();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();	
		unregisterBindEndReceiver();
	}
	
	private void unregisterBindEndReceiver() {
		// Any exception from unregistering is swallowed so onDestroy still runs to the end.
		try {
			unregisterReceiver(bindEndReceiver);
		} catch (Exception e) {}
	}
}
