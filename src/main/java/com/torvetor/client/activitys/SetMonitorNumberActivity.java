/*
 * Shows the contacts stored for one watch so the user can pick one of their numbers, and returns
 * the choice to the calling screen. onCreate first fills the list from the JSON cached under the
 * watch id plus "device_contact", then asks the server for a fresh copy; a successful reply
 * replaces that cache and redraws the list. refreshList turns each contact into up to two rows,
 * one for the main number and one for the sub number. It writes them into displayItems, the same
 * list the adapter reads, so it clears and refills that list before notifying the adapter.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.LabeledItem;
import app.model.DeviceInfo;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.ImageLoader;
import app.util.JsonMessages;
import app.util.TimeUtil;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class SetMonitorNumberActivity extends NormalActivity implements ResponseListener {
	private String watchId;
	private ArrayList<DeviceInfo> memberList;
	private MemberNumberAdapter memberAdapter;
	/**
	 * Row data shared with memberAdapter: imgHead, memberName and phoneNumber feed the row views,
	 * and numberObject keeps the DeviceInfo behind each row.
	 */
	ArrayList<HashMap<String, Object>> displayItems;
	private WatchInfo watch;
	private ImageButton backButton;
	private ListView memberListView;

	/**
	 * On top of SimpleAdapter's binding, it adds a selection mark, hides empty text views, and
	 * masks the head image.
	 */
	private class MemberNumberAdapter extends SimpleAdapter {
		/**
		 * Fixed when the adapter is built from the saved monitor number, so picking a row on this
		 * screen does not move the mark.
		 */
		private String selectedNumber;

		public MemberNumberAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, String selectedNumber) {
			super(context, data, resource, from, to);
			this.selectedNumber = selectedNumber;
		}

		@Override
		public View getView (int position, View v, ViewGroup parent) {
			View row = super.getView(position, v, parent);

			DeviceInfo contactItem = (DeviceInfo) displayItems.get(position).get("numberObject");
			if (contactItem != null && contactItem.number != null) {
				// Only main-number rows can show the selected mark, since sub-number rows carry a
				// null number.
				if (contactItem.number.equals(this.selectedNumber)) {
					row.findViewById(R.id.iv_member_next).setBackgroundResource(R.drawable.select_0);
				} else { // 不匹配就默认是未选中
					row.findViewById(R.id.iv_member_next).setBackgroundResource(R.drawable.select_item_2);
				}
			} else {
				row.findViewById(R.id.iv_member_next).setBackgroundResource(R.drawable.select_item_2);
			}

			String name = (String) displayItems.get(position).get("memberName");
			if (name != null && name.length() > 0) {
				row.findViewById(R.id.tv_member_name).setVisibility(View.VISIBLE);
			} else {
				row.findViewById(R.id.tv_member_name).setVisibility(View.GONE);
			}
			String phoneNum = (String) displayItems.get(position).get("phoneNumber");
			if (phoneNum != null && phoneNum.length() > 0) {
				row.findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
			} else {
				row.findViewById(R.id.tv_info).setVisibility(View.GONE);
			}
			Drawable head = (Drawable) displayItems.get(position).get("imgHead");
			ImageView headView = (ImageView) row.findViewById(R.id.iv_member_head);
			ImageLoader.setMaskedImage(headView, R.drawable.mask, head);
			return row;
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_set_monitor_number);
		TextView mTextView_title = (TextView) this.findViewById(R.id.tv_title);
		mTextView_title.setText(this.getText(R.string.monitor_member_num));

		this.backButton = (ImageButton) this.findViewById(R.id.iv_title_back);
		Intent intent = this.getIntent();
		this.watchId = intent.getStringExtra("watch_id");
		this.watch = app.getGroupManager().getWatch(this.watchId);
		// With no known watch the screen closes at once, before any list or request is set up.
		if (this.watch == null) {
			finish();
			return;
		}
		this.memberList = new ArrayList<DeviceInfo>();
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				finish();
			}
		});

		this.displayItems = new ArrayList<HashMap<String, Object>>();
		// The number to mark is read from the value saved under the watch id plus
		// "monitor_number"; the asterisk string is the fallback when none is saved.
		String selectNumber = app.getStringValue(this.watchId + "monitor_number", "**********");
		this.memberAdapter = new MemberNumberAdapter(this, this.displayItems, R.layout.phone_white_list_item, new String[] { "imgHead", "memberName", "phoneNumber" }, new int[] {
				R.id.iv_member_head, R.id.tv_member_name, R.id.tv_info }, selectNumber);

		this.memberListView = (ListView) this.findViewById(R.id.phone_white_listview);
		this.memberListView.setAdapter(this.memberAdapter);

		this.memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
				// A main-number row returns its number and a sub-number row its serial, both under
				// the same "number" key, along with the nickname; a row without a DeviceInfo
				// closes with no result set.
				DeviceInfo contactItem = (DeviceInfo) displayItems.get(position).get("numberObject");
				if (contactItem != null) {
					Intent intent = new Intent();
					if (contactItem.number != null) {
						intent.putExtra("number", contactItem.number);
					} else if (contactItem.serial != null) {
						intent.putExtra("number", contactItem.serial);
					}
					intent.putExtra("name", contactItem.nickname);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		this.loadMembers();
		this.refreshList();
		this.requestMemberSync();
	}

	/**
	 * Each row gets a fresh DeviceInfo with only one of number or serial set, which is how
	 * addMemberItem and the adapter tell the two kinds apart. Example: a contact with a number and
	 * a non-empty serial yields two rows, main first. An empty serial yields only the main row,
	 * and a null number only the sub row.
	 */
	private void refreshList () {
		this.displayItems.clear();
		int memberCount = this.memberList.size();
		for (int i = 0; i < memberCount; i++) {
			DeviceInfo item = this.memberList.get(i);
			if (item.number != null) {
				DeviceInfo contactItem = new DeviceInfo();
				contactItem.number = item.number;
				contactItem.attribute = item.attribute;
				contactItem.nickname = item.nickname;
				contactItem.userEid = item.userEid;
				addMemberItem(contactItem);
			}
			if (item.serial != null && item.serial.length() != 0) {
				DeviceInfo contactItem = new DeviceInfo();
				contactItem.serial = item.serial;
				contactItem.attribute = item.attribute;
				contactItem.nickname = item.nickname;
				contactItem.userEid = item.userEid;
				addMemberItem(contactItem);
			}
		}

		this.memberAdapter.notifyDataSetChanged();
	}

	private void addMemberItem (DeviceInfo item) {
		HashMap<String, Object> dashBoardMap = new HashMap<String, Object>();
		dashBoardMap.put("imgHead", this.loadMemberHead(item));
		dashBoardMap.put("memberName", item.nickname);
		// A null serial marks a main-number row, so the main tag goes before the number; otherwise
		// the sub tag goes before the serial.
		if (item.serial == null) {
			dashBoardMap.put("phoneNumber", SetMonitorNumberActivity.this.getText(R.string.main_num_tag) + item.number);
		} else {
			dashBoardMap.put("phoneNumber", SetMonitorNumberActivity.this.getText(R.string.sub_num_tag) + item.serial);
		}
		dashBoardMap.put("numberObject", item);
		this.displayItems.add(dashBoardMap);
	}

	private void loadMembers () {
		String memberArray = app.getStringValue(this.watchId + "device_contact", null);
		this.memberList = JsonMessages.parseSortedContacts(memberArray);
	}

	// 获取成员头像
	private Drawable loadMemberHead (DeviceInfo item) {
		// Looks the contact up among the watch group's members by user id. With no match it shows
		// the generic call head; otherwise it shows the member's own head, with the default user
		// head as fallback.
		LabeledItem contact = this.findMatchingContact(item, app.getGroupManager().getGroupMembers(this.watch.getGroupId()));
		if (contact == null) {
			return this.getResources().getDrawable(R.drawable.call_member_head);
		} else {
			return app.getHeadDrawable(this.getResources(), contact.getHeadImage(), contact.getUserId(), R.drawable.user_default_head);
		}
	}

	/**
	 * Returns the first entry whose user id equals the item's userEid, or null when none does or
	 * either id is null.
	 */
	private LabeledItem findMatchingContact (DeviceInfo item, ArrayList<LabeledItem> contactList) {
		for (LabeledItem entry : contactList) {
			if (item.userEid != null && entry.getUserId() != null) {
				if (item.userEid.equals(entry.getUserId())) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Asks the server for the watch's contact list; when no network service exists the request is
	 * skipped, but a transaction id is still returned.
	 */
	private int requestMemberSync () {
		RequestState requestState = new RequestState();
		requestState.setCallback(this);
		JSONObject jo = new JSONObject();
		jo.put("EID", this.watchId);

		int transaction = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		JSONObject msg = JsonMessages.buildRequest(70141, transaction, app.getSessionId(), jo);
		requestState.setResponse(msg);
		if (app.getNetService() != null) {
			app.getNetService().sendRequest(requestState);
		}
		return transaction;
	}

	@Override
	public void onResponse (JSONObject paramJsonObject, JSONObject paramResp) {
		int msgId = (Integer) paramResp.get("CID");
		int retCode = JsonMessages.getResultCode(paramResp);

		// Only reply 70142 with result 1 is handled. Its sync_array replaces the member list, is
		// cached under the watch id plus "device_contact" for the next launch, and the rows are
		// rebuilt.
		if (msgId == 70142) {
			if (retCode == 1) {
				JSONObject payload = (JSONObject) paramResp.get("PL");
				String contactList = ((JSONArray) payload.get("sync_array")).toString();
				this.memberList = JsonMessages.parseSortedContacts(contactList);
				app.setStringValue(this.watchId + "device_contact", contactList);
				this.refreshList();
			}
		}
	}
}
