/*
 * Lets the user view and change the SIM phone number of one watch. onCreate looks up the watch by
 * the "watch_id" extra and fills the form through initViews. The next button checks the input, and
 * only when it differs from the stored number does it write the number into the watch object and
 * send a modify request. onResponse then either saves the watch and announces the change by
 * broadcast, or rolls the watch back through ContactDao and rebuilds the form. The watch, watchId
 * and groupId fields are set in onCreate before any other method uses them.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import app.chat.ContactDao;
import app.model.FamilyGroup;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.FileUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONObject;

/**
 * 设备电话号码设置
 */
public class SetDeviceNumberActivity extends NormalActivity implements View.OnClickListener, ResponseListener {
	private TextView descText;
	private TextView inputHintText;
	private EditText phoneNumberInput;
	private ImageButton backButton;
	private Button nextButton;
	private ImageButton deleteButton;
	/**
	 * Holds the number being edited: the formatted stored number after initViews, then the raw
	 * input once next is pressed, and finally the formatted value that gets sent.
	 */
	private String simNumber;
	private String watchId;
	private String groupId;
	private WatchInfo watch;

	/**
	 * Binds the views and prefills the input from the watch, so watch must already be set; it is
	 * called again after a failed request to show the restored number.
	 */
	private void initViews () {
		this.phoneNumberInput = (EditText) this.findViewById(R.id.et_phone_number);
		this.phoneNumberInput.setHint(R.string.set_device_phonenum_guide);

		this.inputHintText = (TextView) this.findViewById(R.id.tv_input_phone_number);
		this.inputHintText.setText(getString(R.string.input_device_number));

		this.descText = (TextView) this.findViewById(R.id.tv_phone_number_desc);
		this.descText.setText(getString(R.string.device_number_desc));

		this.deleteButton = (ImageButton) this.findViewById(R.id.delete_keyword);
		this.deleteButton.setOnClickListener(this);

		phoneNumberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Shows the clear button only while the field has text; an empty field hides it
				// but keeps its space.
				if (!arg0.toString().equals("")) {
					deleteButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		this.simNumber = this.watch.getSimNumber();
		if (this.simNumber != null && this.simNumber.length() > 0) {
			this.simNumber = FileUtil.formatPhoneNumber(this.simNumber);
			this.phoneNumberInput.setText(this.simNumber);
			// Puts the cursor after the prefilled number so typing appends to it.
			this.phoneNumberInput.setSelection(this.simNumber.length());
		}

		this.nextButton = (Button) findViewById(R.id.btn_next_step);
		this.nextButton.setOnClickListener(this);
		this.backButton = (ImageButton) this.findViewById(R.id.iv_title_back);
		this.backButton.setOnClickListener(this);

	}

	/**
	 * Sends the new SIM number together with the watch's group id and device id; callers in this
	 * class ignore the returned transaction id.
	 */
	private int sendModifyRequest () {
		RequestState requestState = new RequestState();
		requestState.setCallback(this);
		JSONObject jo = new JSONObject();
		jo.put("TGID", this.watch.getGroupId());
		jo.put("sub_action", 180); // 功能码 0xB4
		jo.put("SimNo", this.simNumber);
		jo.put("EID", this.watch.getEid());
		jo.put("RemoveOld", 0);

		// Narrowing the timestamp to int keeps only its low 32 bits.
		int transaction = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		JSONObject msg = JsonMessages.buildRequest(60151, transaction, app.getSessionId(), jo);
		requestState.setResponse(msg);
		app.getNetService().sendRequest(requestState);
		return transaction;
	}

	@Override
	public void onResponse (JSONObject paramJsonObject, JSONObject paramResp) {
		int msgId = JsonMessages.getCid(paramResp);
		int retCode = JsonMessages.getResultCode(paramResp);

		if (msgId == 10252 || msgId == 60152) {
			if (retCode == 1) { // 设置成功
				ToastHelper.showMultilineToast(this, getString(R.string.modify_success), Toast.LENGTH_SHORT);
				FamilyGroup group = app.getGroupManager().getGroup(this.groupId);
				// 更新家庭组业务缓存
				if (group != null) {
					String cachePath = FileUtil.getGroupCachePath(group, getApplicationContext());
					group.setCachePath(cachePath);
				}
				ContactDao contactDao = ContactDao.getInstance(getApplicationContext());
				contactDao.saveWatch(this.watch);
				app.getNetService().requestDeviceInfo(this.watchId, this.groupId, this);
				// 广播通知记录添加成功
				Intent intent = new Intent("com.torvetor.client.action.add.watch.contact");
				intent.putExtra("eid", watchId);
				sendBroadcast(intent);
				finish();
			} else if (retCode == -201 || retCode == -202) {
				ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
				ContactDao contactDao = ContactDao.getInstance(this.getApplicationContext());
				contactDao.restoreWatch(this.watch);
				this.initViews();
			} else {
				ToastHelper.showMultilineToast(this, getString(R.string.modify_failed), Toast.LENGTH_SHORT);
				ContactDao contactDao = ContactDao.getInstance(this.getApplicationContext());
				contactDao.restoreWatch(this.watch);
				this.initViews();
			}
		}
	}

	@Override
	public void onClick (View v) {
		if (v == this.nextButton) {
			// The raw text is checked first; formatting happens only after it passes and differs
			// from the stored number.
			this.simNumber = this.phoneNumberInput.getText().toString();
			// 做基本的电话号码格式检查
			if (!FileUtil.matchesFormat(this.simNumber, 2)) {
				ToastHelper.showMultilineToast(this, getText(R.string.format_error).toString(), Toast.LENGTH_SHORT);
				return;
			}

			if (this.simNumber != null && this.simNumber.length() > 0) {
				// An unchanged number sends no request, yet the screen still reports success and
				// sends the same broadcast as a real update.
				if (!(this.simNumber.equals(this.watch.getSimNumber()))) {
					this.simNumber = FileUtil.formatPhoneNumber(this.simNumber);
					// The watch changes before the reply arrives, which is why the failure paths
					// in onResponse call restoreWatch.
					this.watch.setSimNumber(this.simNumber);
					this.sendModifyRequest();
				} else {
					ToastHelper.showMultilineToast(this, getString(R.string.modify_success), Toast.LENGTH_SHORT);
					Intent intent = new Intent("com.torvetor.client.action.add.watch.contact");
					intent.putExtra("eid", watchId);
					sendBroadcast(intent);
					finish();
				}
			} else {
				ToastHelper.showMultilineToast(this, getText(R.string.format_error).toString(), Toast.LENGTH_SHORT);
			}
		} else if (v == this.backButton) {
			finish();
		} else if (v == deleteButton) {
			phoneNumberInput.setText("");
			// setText above already fires the watcher, which sets INVISIBLE; this line then leaves
			// the button GONE.
			deleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_set_phone_number);
		TextView mTextView_title = (TextView) findViewById(R.id.tv_title);
		mTextView_title.setText(getString(R.string.set_device_number_title));

		// Expects a "watch_id" extra naming a watch the group manager knows; groupId is taken from
		// that watch and used on success.
		Bundle args = this.getIntent().getExtras();
		this.watchId = args.getString("watch_id");
		this.watch = app.getGroupManager().getWatch(this.watchId);
		this.groupId = this.watch.getGroupId();
		this.initViews();
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
	}

	@Override
	protected void onPause () {
		super.onPause();
	}
}
