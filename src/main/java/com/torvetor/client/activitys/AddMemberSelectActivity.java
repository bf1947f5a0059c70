/*
 * Lets the user choose between adding a group member, which opens the watch's QR code screen, and
 * adding a call member. Adding a call member opens AddCallMemberActivity unless the call-member
 * limit is reached. onCreate reads the watch_id and call_member_count extras, looks up the watch,
 * and loads its stored contacts. It also registers a receiver that closes this screen when the
 * add-callmember action is broadcast; onDestroy unregisters it.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import java.util.ArrayList;

import app.model.DeviceInfo;
import app.model.WatchInfo;

import app.util.JsonMessages;
import app.util.ToastHelper;

public class AddMemberSelectActivity extends NormalActivity implements View.OnClickListener {

	private WatchInfo watch;
	private String watchId;
	private ArrayList<DeviceInfo> contacts;
	private int callMemberNum = 0;

	private ImageButton backButton;
	private RelativeLayout groupMemberLayout;
	private RelativeLayout callMemberLayout;
	private BroadcastReceiver callMemberReceiver;

	/**
	 * The stored JSON is read under the watch id followed by "device_contact", with null as the
	 * default when nothing is stored.
	 */
	private void loadContacts() {
		String contactsString = app.getStringValue(watch.getId() + "device_contact",
				null);
		contacts = JsonMessages.parseSortedContacts(contactsString);
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.tv_title);
		textView.setText(getText(R.string.add_group_member));
		groupMemberLayout = (RelativeLayout) findViewById(R.id.layout_group_member);
		groupMemberLayout.setOnClickListener(this);
		callMemberLayout = (RelativeLayout) findViewById(R.id.layout_call_member);
		callMemberLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			finish();
		} else if (groupMemberLayout == v) {
			Intent intent = new Intent(AddMemberSelectActivity.this, DeviceQrActivity.class);
			intent.putExtra("watch_qr_code", watch.getQrCode());
			intent.putExtra("title",
					getResources().getString(R.string.member_select_add));
			startActivity(intent);
		} else if (callMemberLayout == v) {
			// && binds tighter than ||, so the limit is 40 for T26 watches and 10 for all others.
			// With 10 members, a non-T26 watch gets the toast, while a T26 watch continues.
			if(!app.isWatchType(watch, true, "T26") && callMemberNum >= 10 ||
			  app.isWatchType(watch, true, "T26") && callMemberNum >= 40 ) {
				ToastHelper.showMultilineToast(AddMemberSelectActivity.this,
						getText(R.string.max_contact_prompt_msg).toString(),
						Toast.LENGTH_SHORT);
			} else {
				Intent intent = new Intent(AddMemberSelectActivity.this,
						AddCallMemberActivity.class);
				// Only the id string is passed on, not the WatchInfo object.
				intent.putExtra("watch_id", watchId);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member_select);

		// The starting intent must carry extras, because getExtras() is dereferenced directly.
		watchId = getIntent().getExtras().getString(
				"watch_id");
		// The watch is looked up before loadContacts and the click handler, both of which
		// dereference it.
		watch = app.getCurrentUser().getWatchById(watchId);
		callMemberNum = getIntent().getExtras().getInt("call_member_count", 0);

		loadContacts();
		initViews();

		// When the add-callmember action is broadcast, this selector finishes too.
		callMemberReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.torvetor.client.action.add.callmember")) {
					finish();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torvetor.client.action.add.callmember");
		registerReceiver(callMemberReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is swallowed, so onDestroy always completes.
		try {
			unregisterReceiver(callMemberReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
