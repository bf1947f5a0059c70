/*
 * Edits the phone number of the watch named by the EID extra. onCreate reads that extra and the
 * optional "enter" extra, loads the watch from the watch store and pre-fills the field. Pressing
 * next only checks that the field is not empty, stores the number on `device`, sends it as the
 * "SimNo" setting and navigates at once, without waiting for a reply. onResponse handles only CID
 * 10252: status 1 refreshes the group name and saves the device; a network error status shows a
 * prompt, writes the device back and resets the form. Any other status passes without notice.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import app.chat.ContactDao;
import app.model.FamilyGroup;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.FileUtil;
import app.util.JsonMessages;
import app.util.ToastHelper;

import net.minidev.json.JSONObject;

/**
 * Sets the watch's phone number; when opened with enter=first_set it continues to
 * SecurityZoneActivity, otherwise it opens MainActivity if no watch is bound yet and else closes.
 */
public class WatchPhonenumSetActivity extends NormalActivity implements
		View.OnClickListener, ResponseListener {
	private ImageButton backButton;
	Button nextButton;
	EditText phoneInput;

	String phoneNum;

	/**
	 * Replaced in onCreate by the watch-store entry for the EID extra, before initViews reads it.
	 */
	WatchInfo device = new WatchInfo();
	/**
	 * Read from the "EID" extra and passed on to SecurityZoneActivity in the first-set flow.
	 */
	private String eid;
	/**
	 * True only when the "enter" extra equals "first_set"; it decides where the next button leads.
	 */
	boolean fromFirstSet = false;

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.GONE);

		nextButton = (Button) findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(this);

		phoneInput = (EditText) findViewById(R.id.edit_phonenum);

		if ((device.getPhoneNumber() != null)
				&& (device.getPhoneNumber().length() >= 1)) {
			// The stored number is shown as stored, and the cursor goes to its end.
			phoneInput.setText(device.getPhoneNumber());
			phoneInput.setSelection(device.getPhoneNumber().length());
		}
	}

	@Override
	public void onResponse(JSONObject requestData, final JSONObject response) {
		int status = JsonMessages.getResultCode(response);
		int cid = JsonMessages.getCid(response);
		switch (cid) {
		case 10252:
			// Success rebuilds the group name when the group exists, then saves the device.
			if (status == 1) {
				FamilyGroup group = app.getWatchStore().getGroup(device.getTgid());
				if (group != null) {
					String groupName = FileUtil.buildGroupName(group,
							getApplicationContext());
					group.setName(groupName);
				}
				ContactDao.getInstance(getApplicationContext()).save(device);
			} else if (status == -201 || status == -202) {
				ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
				ContactDao.getInstance(getApplicationContext()).update(device);
				initViews();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
		} else if (v == nextButton) {
			phoneNum = phoneInput.getText().toString();
			// The only check is that the field is not empty; the number is sent exactly as typed.
			if (phoneNum.length() < 1) {
				ToastHelper.showMultilineToast(this, getText(R.string.wrong_phonenum)
						.toString(), Toast.LENGTH_SHORT);
				return;
			}
			// The number is set on `device` before the setting is sent, so the local copy changes
			// whatever the reply is.
			device.setPhoneNumber(phoneNum);
			app.getNetService().sendSetting(device.getEid(), "SimNo",
					phoneNum, this);

			if (fromFirstSet) {
				Intent intent = new Intent(WatchPhonenumSetActivity.this,
						SecurityZoneActivity.class);
				intent.putExtra("enter", "first_set");
				intent.putExtra("EID", eid);
				startActivity(intent);
			} else {
				// Without a bound watch, MainActivity is opened and the pending-setup flag is
				// cleared; otherwise the screen closes.
				if (!getApp().hasBoundWatch()) {
					startActivity(new Intent(this, MainActivity.class));
					app.setPendingSetup(false);
				} else {
					finish();
				}
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_phonenum_set);
		eid = getIntent().getExtras().getString("EID");
		// containsKey is checked before getString, so equals is not called on a missing "enter"
		// value.
		if (getIntent().getExtras().containsKey("enter")) {
			if ((getIntent().getExtras().getString("enter"))
					.equals("first_set")) {
				fromFirstSet = true;
			}
		}
		// The launching intent must carry extras; `device` comes from the watch store by EID
		// before initViews uses it.
		device = app.getWatchStore().getWatch(eid);
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getText(R.string.set_device_phonenum));
		initViews();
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

}
