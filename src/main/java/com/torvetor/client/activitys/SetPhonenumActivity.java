/*
 * Collects a phone number, an optional second number and an all-Chinese nickname for the current
 * user on a watch, then saves them through a chain of requests. A Next tap sends a ring request
 * (70151). Its reply saves the returned Base64 audio to a file, refreshes the user's relations and
 * queries the watch contact list (70141). Every contact already owned by this user is then removed
 * (70131, optype 2) before the new contact is written (70131, optype 0 or 1). The final reply
 * dismisses the saving dialog and moves on. All replies arrive in onResponse, and the fields
 * written there carry state from one step to the next.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import app.dialog.HistoryTraceDialog;
import app.model.BaseItem;
import app.model.DeviceInfo;
import app.model.FamilyGroup;
import app.model.LabeledItem;
import app.model.RequestState;
import app.model.WatchInfo;

import app.chat.UserRelationDao;

import app.network.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import app.util.FileUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

/**
 * 设置手机号码
 * 
 *
 */

public class SetPhonenumActivity extends NormalActivity implements
		View.OnClickListener, ResponseListener {
    /**
     * Closes this screen when the relation-end action is broadcast. It is registered in onCreate
     * and removed in onDestroy.
     */
    private void registerResultReceiver()
    {

        resultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("com.torvetor.client.action.set.relation.end")) {
                    finish();
                }

            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.set.relation.end");
        registerReceiver(resultReceiver, filter);
    }
	BroadcastReceiver resultReceiver;
	private Button nextButton;
	private ImageButton backButton;
	private EditText nicknameInput;
	private EditText phoneInput;
	private EditText subPhoneInput;
	private String nickname;
	private String phoneNumber;
	private String subPhoneNumber;
	private String eid;

	private JSONArray contactArray;
	/**
	 * Builds a 70131 request with optype 2 for one contact id and returns its sequence number. Its
	 * reply comes back as 70132, the same code as the set-phone reply.
	 */
	private int sendRemoveContact(String eid, String gid, String id) {
		RequestState state = new RequestState();
		state.setCallback(this);
		JSONObject pl = new JSONObject();
		pl.put("GID", gid);
		pl.put("EID", eid);
		pl.put("id", id);
		pl.put("optype", 2);
		pl.put("sub_action", 205);
		// The long sequence value is truncated to an int by intValue.
		int ssn = Long.valueOf(TimeUtil.nextSequence()).intValue();
		state.setResponse(JsonMessages.buildRequest(
				70131, ssn, app.getToken(), pl));
		getApp().getNetService().send(state);
		return ssn;
	}

	/**
	 * Writes the user's contact entry to the watch, with the ring key taken from the 70152 reply.
	 * It returns the request's sequence number.
	 */
	private int sendSetPhone(String gid, String eid) {
		RequestState state = new RequestState();
		state.setCallback(this);
		JSONObject pl = new JSONObject();
		int optype;
		// The first call creates a new id and sends optype 0. Because contactId is kept in the
		// field, a later call, for example after a second Next tap, reuses that id with optype 1.
		if (contactId == null) {
			optype = 0;
			contactId = TimeUtil.newId();
		} else {
			optype = 1;
		}
		pl.put("GID", gid);
		pl.put("EID", eid);
		pl.put("id", contactId);
		pl.put("user_eid", app.getCurrentUser().getEid());
		pl.put("number", phoneNumber);
		if(subPhoneNumber!=null)
		pl.put("sub_number", subPhoneNumber);
		pl.put("name", nickname);
		pl.put("ring", voiceKey);
		pl.put("contact_weight", 0);
		pl.put("optype", optype);
		pl.put("sub_action", 205);
		int ssn = Long.valueOf(TimeUtil.nextSequence()).intValue();
		state.setResponse(JsonMessages.buildRequest(
				70131, ssn, app.getToken(), pl));
		getApp().getNetService().send(state);
		return ssn;
	}

	/**
	 * Asks for the watch's contact list by EID. It is sent only if the network service exists, but
	 * the sequence number is returned either way.
	 */
	private int sendContactQuery() {
		RequestState state = new RequestState();
		state.setCallback(this);
		JSONObject pl = new JSONObject();
		pl.put("EID", eid);
		int ssn = Long.valueOf(TimeUtil.nextSequence()).intValue();
		state.setResponse(JsonMessages.buildRequest(
				70141, ssn, app.getToken(), pl));
		if (app.getNetService() != null) {
			app.getNetService().send(state);
		}
		return ssn;
	}

	
	
	/**
	 * The nickname passed by onClick goes in the "voice" field. The Key embeds the EID and the
	 * number, and "#TIME#" is sent literally.
	 */
	private int sendVoiceSet(String eid, String number, String theme) {
		RequestState state = new RequestState();
		state.setCallback(this);
		JSONObject pl = new JSONObject();
		String key = "EP/" + eid + "/PHONELIST/" + number + "/RING/#TIME#";
		pl.put("Key", key);
		pl.put("voice", theme);
		pl.put("theme", "1");
		int ssn = Long.valueOf(TimeUtil.nextSequence()).intValue();
		state.setResponse(JsonMessages.buildRequest(
				70151, ssn, app.getToken(), pl));
		getApp().getNetService().send(state);
		return ssn;
	}

	private String voiceFilePath = null;
	private String voiceKey = null;
	/**
	 * Stays null until sendSetPhone first runs; from then on it decides create versus update.
	 */
	private String contactId = null;
	/**
	 * Counts removal replies still expected, so that 70132 replies can be told apart from the
	 * final set-phone reply.
	 */
	private int pendingRemovals = 0;


	private String gid;

	private HistoryTraceDialog dialog;
	
	private ArrayList<DeviceInfo> contactItems;
    private ImageButton deletePhoneButton,deleteNicknameButton,deleteSubPhoneButton;
	
	/**
	 * Each case code is one above the request code that produced it: 70151→70152, 70131→70132,
	 * 70141→70142, 10051→10052.
	 */
	@Override
	public void onResponse(JSONObject req, JSONObject rsp) {
		int cid = JsonMessages.getCid(rsp);
		int rc = JsonMessages.getResultCode(rsp);
		JSONObject pl = null;

		switch (cid) {
		
		// On success, voiceKey is set before the file is written, so the ring key is kept even if
		// decoding or writing fails. Those exceptions are only printed.
		case 70152:
			if (rc == 1) {
				pl = (JSONObject) rsp.get("PL");
				voiceKey = (String) pl.get("Key");
				pl = (JSONObject) pl.get("data");
				String format = (String) pl.get("format");
				// The file name is the Key with every "/" turned into "_", as the call member screen
				// looks it up. For example, Key "EP/1/RING" gives "EP_1_RING" in the save directory.
				voiceFilePath = getVoiceFilePath(voiceKey);
				try {
					byte[] audioData = Base64.decode(
							(String) pl.get("Content"), Base64.NO_WRAP);
					File f = new File(voiceFilePath);
					FileOutputStream fos = new FileOutputStream(f);
					try {
						fos.write(audioData);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The phone must be stored first, because updateRelations reads it back from the
				// current user.
				getApp().getCurrentUser().setPhone(phoneNumber);
				updateRelations();
				sendContactQuery();
			}else {
			
				// Every failure dismisses the saving dialog. Only -15 also closes the screen.
				if (rc == -13) {
					ToastHelper.showTextToast(this, getString(R.string.toast_sound_title));
				} else if (rc == -201
						|| rc == -202) {
					ToastHelper.showMultilineToast(SetPhonenumActivity.this,
							getString(R.string.phone_network_error_prompt),
							Toast.LENGTH_SHORT);
				} else if (rc == -200) {
					ToastHelper.showMultilineToast(SetPhonenumActivity.this,
							getString(R.string.phone_set_timeout),
							Toast.LENGTH_SHORT);
				} else if (rc == -15) {
					ToastHelper.showMultilineToast(SetPhonenumActivity.this,
							getString(R.string.wrong_right_error),
							Toast.LENGTH_SHORT);
					finish();
				} else {
					ToastHelper.showTextToast(
							SetPhonenumActivity.this,
							 getString(R.string.set_error) + " rc:"
									+ rc);
					
				}
				dialog.dismiss();
			}
			break;
		// With two stale contacts, the counter goes 2→1→0. The second reply triggers syncContacts,
		// and that request's own reply arrives with the counter at 0, so it takes the navigation
		// path below.
		case 70132:
			if (pendingRemovals > 0) {
				if (--pendingRemovals == 0)
					syncContacts();
				break;
			}
			dialog.dismiss();
			if (rc == 1) {
				navigateNext();
			} else if (rc == -201
					|| rc == -202) {
				ToastHelper.showMultilineToast(SetPhonenumActivity.this,
						getString(R.string.phone_network_error_prompt),
						Toast.LENGTH_SHORT);
			} else if (rc == -13
					|| rc == -121) {
				navigateNext();
			}
			break;
		// Removal requests are sent while counting, so every removal is in flight before its reply
		// is tallied.
		case 70142:
			if (rc == 1) {
				pl = (JSONObject) rsp.get("PL");
				JSONArray rsa = (JSONArray) pl.get("sync_array");
				contactItems = JsonMessages
						.parseSortedContacts(rsa.toString());
                if(contactItems!=null&&contactItems.size()>0){
                    for(DeviceInfo deviceInfo:contactItems){
                        if(deviceInfo.userEid!=null&&deviceInfo.userEid.equals(app.getCurrentUser().getEid())) {
                            sendRemoveContact(eid, gid, deviceInfo.id);
                            pendingRemovals++;
                        }
                    }
                }
			    // If the user owns no stale entries, the contact is written at once.
			    if (pendingRemovals == 0)
			        syncContacts();
			} else if (rc == -13) {
				// On -13 the list is skipped and the contact is written directly.
				syncContacts();
			}
			break;
		case 10052:
			break;

		}
	}


	/**
	 * Sends the final contact write. During first setup it also fills a contact object, but only
	 * when the number is non-empty.
	 */
	private void syncContacts() {
		sendSetPhone(gid, eid);
		if (app.isFirstSetup()) {
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.number = phoneNumber;
			deviceInfo.serial = subPhoneNumber;
			deviceInfo.attribute = (int) Math.random() * 24;
			deviceInfo.timestampId = TimeUtil.newId();
			JSONArray list = new JSONArray();
			list.clear();
			JSONObject contact = new JSONObject();
			if (deviceInfo.number != null && deviceInfo.number.length() > 0) {
				contact.put("number", deviceInfo.number);
				if (deviceInfo.serial != null){
					contact.put("sub_number", deviceInfo.serial);
				}
				contact.put("attri", deviceInfo.attribute);
				contact.put("timeStampId", deviceInfo.timestampId);
				list.add(contact);
			}
		}
	}


	private String getVoiceFilePath(String key) {
		key = key.replace("/", "_");
		return new File(TorvetorApp.getSaveDir(), key).getAbsolutePath();
	}

	/**
	 * Checks run in order: main number, then the optional second number only if typed, then a
	 * non-empty nickname, then an all-Chinese nickname. Any failure shows a toast and returns
	 * before any request is sent.
	 */
	@Override
	public void onClick(View v) {
		if (v == nextButton) {

			phoneNumber = phoneInput.getText().toString();
			if (!FileUtil.isValid( phoneNumber,2)) {
				ToastHelper.showMultilineToast(
						SetPhonenumActivity.this,
						getText(R.string.format_error).toString(),
						Toast.LENGTH_SHORT);
				return;
			}
			subPhoneNumber = subPhoneInput.getText().toString();
			if(subPhoneNumber!=null&&subPhoneNumber.length()>0){
				if (!FileUtil.isValid( subPhoneNumber,2)) {
					ToastHelper.showMultilineToast(
							SetPhonenumActivity.this,
							getText(R.string.format_error1).toString(),
							Toast.LENGTH_SHORT);
					return;
				}
			}

			nickname = nicknameInput.getText().toString();
			if (nickname == null || nickname.length() < 1) {
				ToastHelper.showMultilineToast(
						SetPhonenumActivity.this,
						getText(R.string.wrong_nickname).toString(),
						Toast.LENGTH_SHORT);
				return;
			}
			if (!isChineseOnly(nickname)) {//判断输入的是否是汉字
				ToastHelper.showTextToast(
						SetPhonenumActivity.this,
						getText(R.string.relation_custom_check_alert).toString());
				return;
			}
			// The dialog is shown only if it is not already up. A repeated tap still sends another
			// ring request.
			if(!dialog.isShowing()){
				dialog.showState(1, getResources().getString(R.string.statue_saving));
				dialog.show();
			}
			sendVoiceSet(eid,phoneNumber, nickname);
		} else if(v == backButton){
			// the title back button is hidden on this screen
		} else if(v == deletePhoneButton){
			phoneInput.setText("");
			deletePhoneButton.setVisibility(View.GONE);
		} else if(v ==deleteSubPhoneButton){
			subPhoneInput.setText("");
			deleteSubPhoneButton.setVisibility(View.GONE);
		} else if(v == deleteNicknameButton){
			nicknameInput.setText("");
			deleteNicknameButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Accepts only characters from U+4E00 to U+9FA5. For example, "张三" passes and "Ann" fails.
	 * Because of the *, an empty string also passes, which is why onClick checks the length first.
	 */
	public boolean isChineseOnly(String str) { // 判断是否都是汉字
		Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]*");
		return pattern.matcher(str).matches();
	}
	/**
	 * During first setup this opens the first-set screen and leaves this one open. Otherwise it
	 * broadcasts the new watch contact and finishes.
	 */
	void navigateNext() {
		if (app.isFirstSetup()) {
			Intent i = new Intent(this, WatchFirstSetActivity.class);
			i.putExtra("enter", "first_set");
			i.putExtra("EID", eid);
			startActivity(i);
		} else {
			Intent in = new Intent("com.torvetor.client.action.add.watch.contact");
			in.putExtra("eid", eid);
			sendBroadcast(in);
			// MainActivity is started, and the pending flag cleared, only when setup is not yet
			// done.
			if(!getApp().isSetupDone()){
				startActivity(new Intent(this,MainActivity.class));
				app.setFirstSetupPending(false);
			}
			finish();
		}
	}
	/**
	 * Expects extras holding EID. Fields start from the current user's stored phone and nickname.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_phonenum);
		((TextView)findViewById(R.id.tv_title)).setText(R.string.title_activity_set_phonenum);
		findViewById(R.id.iv_title_back).setVisibility(View.INVISIBLE);
		// This requires extras holding EID; GID defaults to the group of that watch.
		eid = getIntent().getExtras().getString("EID");
		// The default argument is evaluated before the call, so findWatch(eid) runs even when GID
		// is supplied.
		gid = getIntent().getExtras().getString("GID", app.getCurrentUser().findWatch(eid).getTgid());
		contactItems = new ArrayList<DeviceInfo>();
		contactArray = new JSONArray();
		phoneInput = (EditText) findViewById(R.id.edit_phonenum);
		subPhoneInput = (EditText) findViewById(R.id.edit_sub_phonenum);

		deletePhoneButton = (ImageButton)findViewById(R.id.delete_keyword);
		deletePhoneButton.setOnClickListener(this);

        deleteSubPhoneButton = (ImageButton)findViewById(R.id.sub_delete_keyword);
		deleteSubPhoneButton.setOnClickListener(this);

		// Each clear button appears while its field has text and becomes INVISIBLE when it is
		// emptied. A tap on a clear button uses GONE instead.
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    if(!s.toString().equals("")) deletePhoneButton.setVisibility(View.VISIBLE);
			    else deletePhoneButton.setVisibility(View.INVISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
        subPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals("")) deleteSubPhoneButton.setVisibility(View.VISIBLE);
                else deleteSubPhoneButton.setVisibility(View.INVISIBLE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

		nicknameInput = (EditText) findViewById(R.id.edit_nickname);

		deleteNicknameButton = (ImageButton)findViewById(R.id.delete_keyword_nickname);
		deleteNicknameButton.setOnClickListener(this);

		nicknameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    if(!s.toString().equals("")) deleteNicknameButton.setVisibility(View.VISIBLE);
			    else deleteNicknameButton.setVisibility(View.INVISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		phoneNumber = app.getCurrentUser().getPhone();
		// The stored phone is filled in only if it is 1 to 11 characters. The nickname is filled
		// in only if it is 1 to 6 characters and all Chinese.
		if(phoneNumber!=null&&phoneNumber.length()>0&&phoneNumber.length()<=11){
			phoneInput.setText(phoneNumber);
			phoneInput.setSelection(phoneNumber.length());
		}
		nickname = app.getCurrentUser().getNickname();
		if(nickname!=null&&nickname.length()>0&&nickname.length()<=6){
			if(isChineseOnly(nickname)){
				nicknameInput.setText(nickname);
				nicknameInput.setSelection(nickname.length());
			}

		}
		nextButton = (Button) findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(this);
		backButton = (ImageButton)findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
        registerResultReceiver();
		dialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, new HistoryTraceDialog.ConfirmListener(){
			@Override
			public void onConfirm() {}
		});
		dialog.hideReloadView();
	}
	/**
	 * Drops the watch with this EID from the user's list and broadcasts the reset action, but only
	 * while the list is non-empty.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterResultReceiver();
		if(app.getCurrentUser().getWatches() != null){
			if(app.getCurrentUser().getWatches().size() > 0){
				for (WatchInfo watchInfo : app.getCurrentUser().getWatches()) {
					if(eid.equals(watchInfo.getEid())){
						app.removeWatch(watchInfo);
					}
				}
				Intent in = new Intent("com.torvetor.client.action.unbind.resetwatch");
				app.getContext().sendBroadcast(in);
			}
		}

		
	}
	/**
	 * Exceptions are swallowed, so an unregister that fails cannot crash onDestroy.
	 */
	private void unregisterResultReceiver()
    {
        try
        {
            unregisterReceiver(resultReceiver);
        }
        catch(Exception e){}
    }

	/**
	 * The back key is ignored, so the screen is left only through navigation, the broadcast or the
	 * -15 error.
	 */
	@Override
	public void onBackPressed() {
	    return;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Closes the screen when the unbound id equals this screen's GID.
	 */
	@Override
	protected void onOtherWatchUnbound(String eid) {
		super.onOtherWatchUnbound(eid);
		if(eid.equals(gid))finish();
	}
	/**
	 * Sends the user's phone as CellPhone (10051); its 10052 reply is ignored. For each group item
	 * keyed by the user's EID, the phone becomes its alias and a relation is stored with the
	 * current watch's EID, serial, name and the item's store id.
	 */
	private void updateRelations() {
		RequestState state = new RequestState();
		state.setCallback(this);
		JSONObject pl = new JSONObject();
		String user_name = getApp().getCurrentUser().getPhone();
		pl.put("CellPhone", user_name);
		state.setResponse(app.createRequest(
				10051, pl));
		app.getNetService().send(state);
		for (FamilyGroup fg : app.getCurrentUser().getGroups()) {
			for (LabeledItem li : fg.getItems()) {
				BaseItem item = li;
				if (item.getKey().equals(app.getCurrentUser().getEid())) {
					item.setAlias(app.getCurrentUser().getPhone());
					UserRelationDao.getInstance(getApplicationContext())
					.addUserRelation2(
							item,
							app.getCurrentUser().getWatch().getEid(),
							app.getCurrentUser().getWatch().getSerial(),
							app.getCurrentUser().getWatch().getName(),
							item.getStore().getId());
				}
			}
		}
	}
}
