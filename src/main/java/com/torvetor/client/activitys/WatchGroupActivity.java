/*
 * Shows the members of the current watch's group and lets the user delete one. When the watch is
 * active in the watch store, tapping a row opens a confirmation. Confirming sends a delete request
 * carrying the member's id, removes that member from the local list at once and refreshes the
 * adapter, without waiting for a reply. Only a 20062 reply is handled, with a toast on any status
 * other than 1.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import adapter.GroupAdapter;
import model.GroupMember;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.DialogUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONObject;

public class WatchGroupActivity extends NormalActivity implements
		View.OnClickListener, ResponseListener {

	private ImageButton backButton;

	private WatchInfo device;

	ListView groupList;
	private GroupAdapter adapter;

	/**
	 * index and member are captured together. The confirm button removes by index, so the member
	 * list must still match the adapter positions when it is pressed.
	 */
	private void confirmDelete(final int index, final GroupMember member) {
		// The cancel button only closes the dialog.
		DialogUtil.DialogButtonListener left = new DialogUtil.DialogButtonListener() {

			@Override
			public void onClick(View v) {
			}
		};

		DialogUtil.DialogButtonListener right = new DialogUtil.DialogButtonListener() {

			@Override
			public void onClick(View v) {
				sendDeleteGroupRequest(member.getId());
				device.getMembers().remove(index);
				adapter.notifyDataSetInvalidated();
			}
		};

		StringBuffer content = new StringBuffer();
		content.append("确定删除").append(member.getName()).append("吗？");
		DialogUtil.showConfirmDialog(this, "提示",
				content.toString(), left, getText(R.string.cancel).toString(),right,
				getText(R.string.confirm).toString()).show();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getText(R.string.setting_child_group));

		groupList = (ListView) findViewById(R.id.watch_group_list);
		adapter = new GroupAdapter(device,this);
		groupList.setAdapter(adapter);

		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int index, long id) {
				// Taps are ignored while the watch store does not report the watch as active.
				if(!getApp().getWatchStore().isActive(device)) {
					return;
				}
				confirmDelete(index, (GroupMember) device.getMembers().get(index));
			}
		});

		groupList.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	/**
	 * Sends request 20021 with the member id as GID and returns the serial built from the current
	 * time.
	 */
	private int sendDeleteGroupRequest(String gid) {
		RequestState requestState = new RequestState();
		requestState.setCallback(this);

		JSONObject data = new JSONObject();
		data.put("GID", gid);
		int serial = Long.valueOf(TimeUtil.currentSerial()).intValue();
		requestState.setResponse(JsonMessages.buildRequest(
				20021, serial, getApp().getAccountId(), data));
		getApp().getNetService().sendRequest(requestState);
		return serial;
	}

	@Override
	public void onResponse(JSONObject requestData, final JSONObject response) {
		// The CID is cast straight to Integer, so the reply must carry an integer "CID".
		int cid = (Integer) response.get("CID");
		int status = JsonMessages.getResultCode(response);
		switch (cid) {
		case 20062:
			// Success does nothing; every other status shows the set_error toast.
			if (status == 1) {

			} else if(status != 1){
				ToastHelper.showMultilineToast(this, getString(R.string.set_error), Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_group);
		// app is assigned before the watch store is read, so the current watch can be looked up.
		app = ((TorvetorApp) this.getApplication());
		device = app.getWatchStore().getCurrentWatch();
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
		// Invalidates on every return to the screen so the list redraws from the device's current
		// member list.
		adapter.notifyDataSetInvalidated();
	}

}
