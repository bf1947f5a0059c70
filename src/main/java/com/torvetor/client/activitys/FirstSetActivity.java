/*
 * Runs the first setup screen, where the user picks their relationship to the watch named by an
 * EID. onCreate resolves that EID, lists nine relation rows, asks the network service for the
 * watch's phone whitelist, and registers a receiver that closes the screen when setup ends.
 * Tapping a row sets selectedIndex, which RelationAdapter reads to draw the radio marks; row 8
 * hands off to FirstSetOtherRelationshipSet, and that screen's result overwrites selectedIndex.
 * The next button stores the chosen relation label under the EID, uploads the user's custom store,
 * mirrors it into local relation records and moves on to the next setup screen. onResponse retries
 * failed uploads and, on success, sends a group relation request.
 */
package com.torvetor.client.activitys;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.DeviceInfo;
import app.model.FamilyGroup;
import app.model.IntPair;
import app.model.LabeledItem;
import app.model.RequestState;
import app.model.WatchInfo;

import app.chat.UserRelationDao;

import app.network.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.util.DialogFactory;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

public class FirstSetActivity extends NormalActivity implements View.OnClickListener, ResponseListener, AdapterView.OnItemClickListener{
	
	private Button nextButton;
	private ArrayList<DeviceInfo> contacts;
	private BaseAdapter adapter;
	private View waitingView;
	private String nickname;
	private boolean nicknameEdited = false;
	/**
	 * Index into app.getRelations() and, for values 0–8, the highlighted list row. onCreate sets
	 * it to 0, so next works without a tap; values from 8 upward arrive from the second screen.
	 */
	private int selectedIndex = -1;
	private RelationAdapter relationAdapter;
	/**
	 * Rows listed here are covered and ignore taps unless they equal attri or are row 8; onCreate
	 * leaves the list empty.
	 */
	private ArrayList<Integer> lockedPositions;
	/**
	 * The row exempt from locking; onCreate sets it to 0, and it is also passed to the second
	 * screen.
	 */
	private int attri = -1;
	ArrayList<HashMap<String, Object>> relationItems;
	private ListView relationList;
	BroadcastReceiver setEndReceiver;
	String eid;
	/**
	 * Counts failed upload replies over the activity's life; onResponse stops rescheduling once it
	 * reaches 3, so at most two retries follow in total.
	 */
	private int retryCount = 0;
	/**
	 * Registered in onCreate and removed in onDestroy, so the screen closes itself whenever the
	 * set-relation-end action is broadcast while it exists.
	 */
	private void registerSetEndReceiver(){
		setEndReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.torvetor.client.action.set.relation.end")){
					finish();
				}
			}
			
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torvetor.client.action.set.relation.end");
		registerReceiver(setEndReceiver, filter);
	}
	/**
	 * Init relationship information, which load 9 types of relationships into
	 * UI
	 * 
	 */
	private void initRelations() {
		HashMap<String, Object> map;
		// Index i in both arrays describes list row i. Slots 6 and 7 reuse the drawables of 4 and
		// 5 but keep their own labels, and slot 8 is the row that RelationAdapter draws with an
		// arrow.
		int[] avatars = new int[9];
		String[] details = new String[9];
		// initialize 9 types of relationship image information
		avatars[0] = R.drawable.relation_0;
		avatars[1] = R.drawable.relation_1;
		avatars[2] = R.drawable.relation_2;
		avatars[3] = R.drawable.relation_3;
		avatars[4] = R.drawable.relation_4;
		avatars[5] = R.drawable.relation_5;
		avatars[6] = R.drawable.relation_4;
		avatars[7] = R.drawable.relation_5;
		avatars[8] = R.drawable.relation_other;

		// initialize 9 types of relationship words information
		details[0] = getText(R.string.relation_0).toString();
		details[1] = getText(R.string.relation_1).toString();
		details[2] = getText(R.string.relation_2).toString();
		details[3] = getText(R.string.relation_3).toString();
		details[4] = getText(R.string.relation_4).toString();
		details[5] = getText(R.string.relation_5).toString();
		details[6] = getText(R.string.relation_6).toString();
		details[7] = getText(R.string.relation_7).toString();
		details[8] = getText(R.string.relation_other).toString();

		// Each row map uses the three keys the adapter built in onCreate binds to the avatar, name
		// and radio views, so relationAdapter must exist before this runs.
		for (int i = 0; i <= 8; i++) {
			map = new HashMap<String, Object>();
			map.put("imgHead", avatars[i]);
			map.put("relationDetail", details[i]);
			map.put("selected", R.drawable.radio_bt_0);
			relationItems.add(map);
			relationAdapter.notifyDataSetChanged();
		}

	}
	/***
	 * 
	 * is need phone number
	 * @return whether a phone number still has to be set; true when the watch is unknown
	 */
	private boolean needsPhoneNumber(){
		// The watch is looked up by EID; if it is not found, a phone number is treated as still
		// needed.
		WatchInfo info = app.getCurrentUser().findWatch(eid);
		if(info != null){
			return info.needsPhoneNumber();
		}
		return true;
	}
	/**
	 * make sure relation information in user database is updated
	 * 
	 */
	private void syncRelations() {
		// Walks every family group and touches only the member entries whose key matches the
		// current user. It copies the user's custom store into them and writes a local relation
		// record with the user's id, name and icon.
		for (FamilyGroup group : app.getCurrentUser().getFamilyGroups()) {
			for (LabeledItem item : group.getMembers()) {
				if (item.getKey().equals(app.getCurrentUser().getKey())) {
					// To reset user info
					item.getStore().setCustom(app.getCurrentUser().getStore().getCustom());
					// Update user relation
					UserRelationDao.getInstance(getApplicationContext())
							.addUserRelation2(
									item,
									app.getCurrentUser().getUserInfo().getUserId(),
									app.getCurrentUser().getUserInfo().getUserName(),
									app.getCurrentUser().getUserInfo().getUserIcon(),
									item.getStore().getCustom());
				}
			}
		}
	}
	
	/**
	 * upload the user's relationship information to server
	 * 
	 */
	private void uploadCustomInfo() {
		RequestState state = new RequestState();
		state.setCallback(this);
		// The payload carries the whole custom store, which the callers have just updated with the
		// EID-to-nickname entry.
		HashMap<String, Object> m = new JSONObject();
		m.put("Custom", getApp().getCurrentUser().getStore().getCustom());
		state.setResponse(app.buildRequest(10051, m));
		// syncRelations runs right after enqueueing, so local records change before the server
		// replies; a failed reply triggers a retry from onResponse.
		app.getNetService().enqueueFirst(state);
		syncRelations();
	}

	// set relationship between user and EID, send auto creation message to
	// server
	private void sendSetRelation(String eid, String gid) {
		RequestState state = new RequestState();
		state.setCallback(this);
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 211);
		pl.put("EID", eid);
		// The current timestamp is narrowed with Long.intValue, which keeps only its low 32 bits.
		state.setResponse(JsonMessages.buildGroupRequest(30031,
				Long.valueOf(TimeUtil.getTimestamp()).intValue(), app.getSid(),
				null, gid, pl));
		app.getNetService().enqueueFirst(state);
	}
	
	@Override
	public void onResponse(JSONObject request, JSONObject response) {
		int cid = JsonMessages.getCid(response);
		int rc = JsonMessages.getResultCode(response);
		// A cid of 10052 with result 1 or -103 counts as success. The next button is re-enabled
		// and, once a nickname exists, a relation request goes out for this watch's group.
		if(cid == 10052){
			if(rc == 1 || rc == -103){
				nextButton.setEnabled(true);
				nextButton.setTextColor(getResources().getColor(R.color.black));
				if(nickname != null && nickname.length() > 0){
					// get the EID relative group id to automatic set up relationship between this EID and user account
					String gid = null;
					
					// Only the first watch of each group is compared, and groups with no watches
					// are skipped. The last match wins.
					for(FamilyGroup family : app.getCurrentUser().getFamilyGroups()){
						if (!family.getWatches().isEmpty()
								&& ((WatchInfo) family.getWatches().get(0)).getEid()
								.equals(eid)) {
							gid = family.getGid();
						}
					}
					if(gid != null){
						// The current user's key, not the watch EID, goes into the payload's EID
						// field.
						sendSetRelation(app.getCurrentUser().getKey(), gid);
					}
				}
			}else if(++retryCount < 3){
				// Any other result reschedules the upload one second later through the button's
				// handler, until retryCount reaches 3.
				nextButton.postDelayed(new Runnable(){

					@Override
					public void run() {
						uploadCustomInfo();
					}
					
				}, 1000);
			}
		}else if(cid == 60022 && JsonMessages.getResultCode(response) == 1){
			// The whitelist reply's PL.phone_white_list holds a JSON array string of entries with
			// number, optional sub_number, attri and timeStampId. The loaded flag is set even when
			// the string is empty.
			JSONObject kvs = (JSONObject) response.get("PL");
			String phone_white_list = (String) kvs.get("phone_white_list");
			app.setWhiteListLoaded(true);
			if(phone_white_list != null && phone_white_list.length() > 0) {
				// contacts is the same list that onCreate installed as the app's whitelist, so
				// clearing and refilling it updates the app state; an empty string leaves the list
				// as it was.
				contacts.clear();
				JSONArray recentNums = (JSONArray)JSONValue.parse(phone_white_list);
				int len = recentNums.size();
				for(int i = 0; i< len; i++){
					HashMap<String, Object> map = (JSONObject) recentNums.get(i);
					DeviceInfo info = new DeviceInfo();
					info.number = (String) map.get("number");
					if(map.get("sub_number") != null)
						info.serial = (String) map.get("sub_number");
					info.attribute = (Integer) map.get("attri");
					info.timestampId = (String) map.get("timeStampId");
					contacts.add(info);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		
		if(v == nextButton){
			// Removes any store entry keyed by the index as text, then stores the label of
			// relation selectedIndex under the EID. For example, index 2 removes key "2" and
			// stores the text of the string resource getRelations().get(2).second.
			getApp().getCurrentUser().removeStoreKey(Integer.valueOf(selectedIndex).toString());
			nickname = getText(((IntPair) app.getRelations().get(selectedIndex)).second).toString();
			getApp().getCurrentUser().putStoreValue(eid, nickname);
			getApp().getCurrentUser().getStore()
					.updateWatches(getApp().getCurrentUser().getWatches());
			uploadCustomInfo();
			// A true result finishes this screen and opens the security-zone screen, or
			// MainActivity if main is not yet started. Otherwise SetPhonenumActivity gets the EID
			// and the index, and this screen stays open.
			if(needsPhoneNumber()){
				finish();
			Intent i;
			if(app.needsSecurityZone()){
				i = new Intent(FirstSetActivity.this, SecurityZoneActivity.class);
				i.putExtra("enter", "first_set");
				i.putExtra("EID", eid);
				startActivity(i);
			}else{
				if(!getApp().isMainStarted()){
					startActivity(new Intent(this, MainActivity.class));
					app.setFirstSet(false);
				}
			}
			}else{
				 Intent i = new Intent(this, SetPhonenumActivity.class);
				 i.putExtra("EID", eid);
				 i.putExtra("index", selectedIndex);
				 startActivity(i);
			}
		}
		
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_set);
		findViewById(R.id.iv_title_back).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tv_title)).setText(R.string.first_set_title);
		// The EID must be non-null after this block, because the whitelist request and onDestroy
		// both use it.
		eid = getIntent().getStringExtra("EID");
		if (eid == null) {
			// the login screen passes no EID: the watch in focus, the one just bound
			eid = app.getCurrentUser().getFocusWatch().getEid();
		}
		// A fresh empty whitelist replaces any earlier one and contacts aliases it, so the
		// whitelist reply fills the app's list directly.
		app.setWhiteList(new ArrayList<DeviceInfo>());
		contacts = app.getWhiteList();
		nextButton = (Button)findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(this);
		// The whitelist request waits 200 ms and is skipped if the network service is not
		// available yet; the reply arrives in onResponse.
		nextButton.postDelayed(new Runnable(){

			@Override
			public void run() {
				if(app.getNetService() != null){
					app.getNetService().requestKeyValue(eid, "phone_white_list", FirstSetActivity.this);
				}
			}
			
		}, 200);
		waitingView = findViewById(R.id.layer_waiting);

		lockedPositions = new ArrayList<Integer>();
		Intent i = getIntent();
		selectedIndex = 0;
		attri = 0;
		lockedPositions = new ArrayList<Integer>();
		relationItems = new ArrayList<HashMap<String, Object>>();
		relationAdapter = new RelationAdapter(
				this,
				relationItems,
				R.layout.relationship_list_item,
				new String[] { "imgHead", "relationDetail", "selected" },
				new int[] { R.id.relaiton_avatar, R.id.relaiton_name,
						R.id.iv_selected });
		relationList = (ListView) findViewById(R.id.relation_list);
		relationList.setAdapter(relationAdapter);
		// Row taps are handled by this listener, not by the activity's own onItemClick.
		relationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Locked rows ignore taps unless they are the attri row or row 8.
				if (lockedPositions.contains(position)
						&& !(position == attri) && !(position == 8))
					return;

				if (position == 8) {// jump to another group set in activity
					Intent i = new Intent(FirstSetActivity.this,
							FirstSetOtherRelationshipSet.class);
					i.putExtra("EID", eid);
					i.putExtra("attri", attri);
					// Request code 1 is matched in onActivityResult, which takes the chosen index
					// from the "attri" extra of a result with code 2.
					startActivityForResult(i, 1);
					return;

				}

				selectedIndex = position;
				nextButton.setEnabled(true);
				nextButton.setVisibility(View.VISIBLE);
				nextButton.invalidate();
				// Redraws the rows so RelationAdapter moves the radio mark to the new
				// selectedIndex.
				relationAdapter.notifyDataSetChanged();

			}
		});
		// Runs only after the adapter and list exist, because initRelations notifies the adapter.
		initRelations();
		registerSetEndReceiver();
		Intent add = new Intent("com.torvetor.client.action.add.watch.contact");
		add.putExtra("eid", eid);
		sendBroadcast(add);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterSetEndReceiver();
		// eid is non-null here because onCreate filled it. If several watches carry this EID, the
		// last one becomes the unbind watch.
		if(app.getCurrentUser().getWatches() != null && app.getCurrentUser().getWatches().size() > 0){
			// hand over the watch of this setup and reset the unbind timer
			for(WatchInfo info : app.getCurrentUser().getWatches()){
				if(eid.equals(info.getEid())){
					app.setUnbindWatch(info);
				}
			}
			Intent i = new Intent("com.torvetor.client.action.unbind.resetwatch");
			app.getAppContext().sendBroadcast(i);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions above 6 are ignored. A position at or past the last relation index opens an
		// edit dialog prefilled with that relation's label; any other position stores its label
		// directly, as the next button does.
		if(6 < position)
			return;
		selectedIndex = position;
		getApp().getCurrentUser().removeStoreKey(Integer.valueOf(selectedIndex).toString());
		adapter.notifyDataSetInvalidated();
		if(!(app.getRelations().size()-1 > position)){
			Dialog d = DialogFactory.createLimitedInputDialog(FirstSetActivity.this, 12, 0, 
					getText(R.string.edit_relation).toString(),
					getText(((IntPair) app.getRelations().get(position)).second).toString(),
					null,
					new DialogFactory.InputListener() {

						@Override
						public void onInput(View v, String name) {
							
						}
					},
					getText(R.string.cancel).toString(),
					new DialogFactory.InputListener() {
						
						@Override
						public void onInput(View v, String name) {
							// An empty name only shows a toast and keeps the stored value; a
							// non-empty one is saved under the EID, enables next and is uploaded.
							nickname = name;
							if(nickname.length() < 1)
								ToastHelper.showMultilineToast(FirstSetActivity.this,
										getText(R.string.wrong_nickname).toString(), Toast.LENGTH_SHORT);
							else{
								nicknameEdited = true;
								getApp().getCurrentUser().putStoreValue(eid, nickname);
								nextButton.setEnabled(true);
								getApp().getCurrentUser().getStore().updateWatches(getApp().getCurrentUser().getWatches());
								uploadCustomInfo();
							}
						}
					}, getText(R.string.confirm).toString());
			d.show();
			return;
		}
		nextButton.setEnabled(true);
		nextButton.setTextColor(getResources().getColor(R.color.black));
		nickname = getText(((IntPair) app.getRelations().get(position)).second).toString();
		getApp().getCurrentUser().putStoreValue(eid, nickname);
		getApp().getCurrentUser().getStore().updateWatches(getApp().getCurrentUser().getWatches());
		uploadCustomInfo();
	}
	
	private void unregisterSetEndReceiver() {
		// Exceptions from unregisterReceiver, for example when the receiver is not registered, are
		// ignored so onDestroy always completes.
		try{
		unregisterReceiver(setEndReceiver);
		}catch(Exception e){
			
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		if(data == null)
			return;
		// Only result code 2 for request 1 carries a choice. Its "attri" value, 8 or more from the
		// second screen's rows, becomes selectedIndex, so rows 0–7 lose the radio mark and row 8's
		// mark is hidden anyway.
		if (requestCode == 1
				&& resultCode == 2) {
			int selected = data.getExtras().getInt(
					"attri");

			selectedIndex = Integer.valueOf(selected);
		}
	}
	
	/**
	 * Because super is not called, the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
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
	 * Adds per-row state on top of SimpleAdapter's binding. Every branch sets its views
	 * explicitly, because recycled rows would otherwise keep the marks of an earlier position.
	 */
	private class RelationAdapter extends SimpleAdapter {

		public RelationAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (selectedIndex == position) {
				v.findViewById(R.id.iv_selected).setBackgroundResource(
						R.drawable.radio_bt_1);
			} else {
				v.findViewById(R.id.iv_selected).setBackgroundResource(
						R.drawable.radio_bt_0);
			}

			// A locked row gets the cover overlay unless it is the attri row, which matches the
			// tap check in onCreate.
			if (lockedPositions.contains(position) && !(position == attri)) {
				v.findViewById(R.id.cover).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
			}
			// Row 8 swaps the radio mark for a forward arrow, since tapping it opens another
			// screen instead of selecting.
			if (position == 8) {
				v.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.iv_member_next).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
				v.findViewById(R.id.iv_member_next).setVisibility(View.INVISIBLE);
			}
			return v;
		}
	}
}
