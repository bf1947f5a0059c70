/*
 * Shows a second page of sixteen relation choices for the watch whose EID FirstSetActivity passes
 * in. List row p maps to relation index 8 + p in app.getRelations(), so selectedIndex covers 8–23
 * and stays -1 until a row is tapped; OtherRelationAdapter reads it to draw the radio marks. The
 * next button stores that relation's label under the EID, uploads the custom store through the
 * same request and retry path as FirstSetActivity, and moves on to the next setup screen before
 * finishing. The back button just closes the screen.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.FamilyGroup;
import app.model.IntPair;
import app.model.LabeledItem;
import app.model.RequestState;
import app.model.WatchInfo;

import app.chat.UserRelationDao;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

import app.util.JsonMessages;
import app.util.TimeUtil;

public class FirstSetOtherRelationshipSet extends NormalActivity implements
		View.OnClickListener, ResponseListener {
	private View backButton;
	private Button nextButton;
	/**
	 * Holds the relation index (list row + 8), or -1 before any choice; next does nothing while it
	 * is -1.
	 */
	private int selectedIndex = -1;
	private OtherRelationAdapter relationAdapter;
	/**
	 * Relation indexes, already offset by 8, whose rows are covered and refuse taps except
	 * attriIndex; onCreate leaves the list empty.
	 */
	private ArrayList<Integer> lockedPositions;
	private int attriIndex = -1; // index that stays selectable even when locked
	ArrayList<HashMap<String, Object>> relationItems;
	private ListView relationList;
	private TextView titleView;
	private String nickname;
	private String eid;
	/**
	 * Shared by every upload from this screen; failed replies reschedule the upload until the
	 * count reaches 3.
	 */
	private int retryCount = 0;
	/**
	 * An EID that matches no watch counts as still needing a phone number.
	 */
	private boolean needsPhoneNumber(){
		WatchInfo info = app.getCurrentUser().findWatch(
				eid);
		if(info != null){
			return info.needsPhoneNumber();
		}
		return true;
	}
	
	/**
	 * Copies the user's custom store into each family-group member entry that is the user, and
	 * records the relation locally with the user's id, name and icon.
	 */
	private void syncRelations() {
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
	 * Uploads the whole custom store and updates local relation records at once, without waiting
	 * for the reply.
	 */
	private void uploadCustomInfo() {
		RequestState state = new RequestState();
		state.setCallback(this);
		HashMap<String, Object> m = new JSONObject();
		m.put("Custom", getApp().getCurrentUser().getStore().getCustom());
		state.setResponse(app.buildRequest(10051, m));
		app.getNetService().enqueueFirst(state);
		syncRelations();
	}

	private void sendSetRelation(String eid, String gid) {
		RequestState state = new RequestState();
		state.setCallback(this);
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 211);
		pl.put("EID", eid);
		// The timestamp is narrowed to an int with Long.intValue, which keeps its low 32 bits.
		state.setResponse(JsonMessages.buildGroupRequest(30031, Long
				.valueOf(TimeUtil.getTimestamp()).intValue(), app.getSid(), null, gid, pl));
		app.getNetService().enqueueFirst(state);
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);

		nextButton = (Button) findViewById(R.id.next_step);
		nextButton.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.first_set_title);


		HashMap<String, Object> map;
		// Slot i describes list row i, which is relation index 8 + i. Rows 0–11 alternate between
		// two drawables and rows 12–15 between two others.
		int[] avatars = new int[16];
		String[] details = new String[16];
		// initialize 16 types of relationship image information
		avatars[0] = R.drawable.relation_6;
		avatars[1] = R.drawable.relation_7;
		avatars[2] = R.drawable.relation_6;
		avatars[3] = R.drawable.relation_7;
		avatars[4] = R.drawable.relation_6;
		avatars[5] = R.drawable.relation_7;
		avatars[6] = R.drawable.relation_6;
		avatars[7] = R.drawable.relation_7;
		
		avatars[8] = R.drawable.relation_6;
		avatars[9] = R.drawable.relation_7;
		avatars[10] = R.drawable.relation_6;
		avatars[11] = R.drawable.relation_7;
		avatars[12] = R.drawable.relation_8;
		avatars[13] = R.drawable.relation_9;
		avatars[14] = R.drawable.relation_8;
		avatars[15] = R.drawable.relation_9;
		
		// initialize 16 types of relationship words information
		details[0] = "伯伯";
		details[1] = "伯母";
		details[2] = "叔叔";
		details[3] = "婶婶";
		details[4] = "姑父";
		details[5] = "姑妈";
		details[6] = "姨夫";
		details[7] = "姨妈";
		
		details[8] = "舅舅";
		details[9] = "舅妈";
		details[10] = "干爸";
		details[11] = "干妈";
		details[12] = "哥哥";
		details[13] = "姐姐";
		details[14] = "弟弟";
		details[15] = "妹妹";

		// relationAdapter must already exist; onCreate ensures this by calling initViews last.
		for (int i = 0; i <= 15; i++) {
			map = new HashMap<String, Object>();
			map.put("imgHead", avatars[i]);
			map.put("relationDetail", details[i]);
			map.put("selected", R.drawable.radio_bt_0);
			relationItems.add(map);
			relationAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onResponse(JSONObject request, JSONObject response) {
		int cid = JsonMessages.getCid(response);
		int rc = JsonMessages.getResultCode(response);
		// Results 1 and -103 count as success. The relation request targets the group whose first
		// watch has this EID and puts the user's key in the EID field; groups without watches are
		// skipped, and the last match wins.
		if(cid == 10052){
			if(rc == 1 || rc == -103)
			{
				if(nickname != null && nickname.length() > 0){
				// get the EID relative group id to automatic set up relationship between this EID and user account
				String gid = null;
				
				for(FamilyGroup family : app.getCurrentUser().getFamilyGroups()){
					if (!family.getWatches().isEmpty()
							&& ((WatchInfo) family.getWatches().get(0)).getEid()
							.equals(eid)) {
						gid = family.getGid();
					}
				}
				if(gid != null){
					sendSetRelation(app.getCurrentUser().getKey(), gid);
				}
				}
			}else if(++retryCount < 3){
				// Other results retry the upload after one second while retryCount stays below 3.
				nextButton.postDelayed(new Runnable(){

					@Override
					public void run() {
						uploadCustomInfo();
					}
					
				}, 1000);
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		if(data == null)
			return;
		// A request-1 reply with code 1 is passed to the caller with result code 2, the code
		// FirstSetActivity reads, and this screen then closes.
		if (requestCode == 1
				&& resultCode == 1) {
			// Passes the chosen index back as an int extra under "attri" with result code 2.
			data.putExtra("attri", selectedIndex);
			setResult(2, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	};

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			finish();
		} else if (nextButton == v ) {
			// -1 means no row has been chosen yet.
			if(selectedIndex == -1){
				return;
			}
			// For example, tapping row 3 gives index 11: key "11" is removed and the label of
			// getRelations().get(11) is stored under the EID.
			getApp().getCurrentUser().removeStoreKey(Integer.valueOf(selectedIndex).toString());
			nickname = getText(((IntPair) app.getRelations().get(selectedIndex)).second).toString();
			getApp().getCurrentUser().putStoreValue(eid, nickname);
			getApp().getCurrentUser().getStore()
					.updateWatches(getApp().getCurrentUser().getWatches());
			uploadCustomInfo();
			// The true branch leads to the security-zone screen, or to MainActivity if main is not
			// yet started. The false branch opens SetPhonenumActivity with the EID and index, and
			// the screen finishes in either case.
			if(needsPhoneNumber()){
			finish();
			Intent i;
			if(app.needsSecurityZone()){
				i = new Intent(FirstSetOtherRelationshipSet.this, SecurityZoneActivity.class);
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
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_set_other_relationship_set);
		app = (TorvetorApp) getApplication();
		// getExtras() is read directly, so the starting intent must carry extras with the EID, as
		// FirstSetActivity's does.
		eid = getIntent().getExtras().getString("EID");

		lockedPositions = new ArrayList<Integer>();
		Intent i = getIntent();
		selectedIndex = -1;
		attriIndex = -1;
		lockedPositions = new ArrayList<Integer>();
		relationItems = new ArrayList<HashMap<String, Object>>();
		relationAdapter = new OtherRelationAdapter(
				this,
				relationItems,
				R.layout.relationship_list_item,
				new String[] { "imgHead", "relationDetail", "selected" },
				new int[] { R.id.relaiton_avatar, R.id.relaiton_name,
						R.id.iv_selected });
		relationList = (ListView) findViewById(R.id.relation_list);
		relationList.setAdapter(relationAdapter);
		relationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tapped row becomes a relation index by adding 8, and a locked index other than
				// attriIndex is ignored. For example, tapping row 0 selects index 8.
				if (lockedPositions.contains(8 + position)
						&& !(position + 8 == attriIndex))
					return;

				selectedIndex = 8 + position;
				// Redraws the rows so the adapter marks the new choice.
				relationAdapter.notifyDataSetChanged();

			}
		});
		// initViews runs after the adapter exists, because it notifies the adapter while adding
		// rows.
		initViews();
	}

	private class OtherRelationAdapter extends SimpleAdapter {

		public OtherRelationAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// Rows are compared with selectedIndex using the same +8 offset as on tap. Both
			// branches set the state, because recycled rows keep old marks.
			if (selectedIndex == 8 + position) {
				v.findViewById(R.id.iv_selected).setBackgroundResource(
						R.drawable.radio_bt_1);
			} else {
				v.findViewById(R.id.iv_selected).setBackgroundResource(
						R.drawable.radio_bt_0);
			}

			if (lockedPositions.contains(8 + position)
					&& !(position + 8 == attriIndex)) {
				v.findViewById(R.id.cover).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
			}
			return v;
		}
	}
}
