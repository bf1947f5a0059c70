/*
 * Lets the user manage Wi-Fi on the watch the current user is focused on. The screen can list
 * nearby networks the watch reports, connect to one with or without a password, connect to a saved
 * profile, and disconnect. Each action builds a payload with a numeric sub_action (506 list, 505
 * connect, 509 disconnect) and an SMS-style text copy. It wraps that in a 30011 request to the
 * watch's EID and sends it through the app's network service. Every reply comes back through
 * onResponse, which routes by sub_action to the list, connect or disconnect handlers. Those
 * handlers update the shared wifiList and the connected-network row, then re-enable the scan
 * button.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.List;

import app.model.RequestState;
import app.model.WatchInfo;
import model.WifiNetwork;

import app.util.DialogUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import app.network.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class DeviceWifiActivity extends NormalActivity implements ResponseListener {

	/**
	 * Assigned in findViews, so it is null until onCreate has called that method.
	 */
	private Context context;
	/**
	 * Incremented after each list result; onWifiListResult decides from it whether to post a
	 * delayed re-request and otherwise resets it to zero.
	 */
	private int refreshCount = 0;
	private DeviceWifiAdapter adapter;
	/**
	 * The same list object is passed to the adapter, so handlers that change it only need
	 * notifyDataSetChanged to refresh the ListView.
	 */
	private List<WifiNetwork> wifiList;
	/**
	 * Message 100 triggers a fresh list request on the main thread; onDestroy removes any pending
	 * 100 so no request is sent after the screen is gone.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				requestWifiList();
			}
		}
	};
	/**
	 * The focused watch taken from the current user in onCreate; it supplies the target EID and is
	 * updated in place when a connect or disconnect succeeds.
	 */
	private WatchInfo deviceWifiInfo;
	private ImageButton backButton;
	private TextView titleView;
	private LinearLayout connectedLayout;
	private TextView connectedNameView;
	private ImageView freeIcon;
	private ImageView strengthIcon;
	private RelativeLayout nearLayout;
	private ListView wifiListView;
	private Button scanButton;
	private Button saveButton;

	private void setButtonState(Button button, String text, boolean clickable) {
		button.setText(text);
		button.setClickable(clickable);
	}

	/**
	 * Disables the scan button while the request is in flight; onDisconnectResult or an error
	 * branch of onResponse re-enables it.
	 */
	private void disconnectWifi() {
		setButtonState(scanButton, getString(R.string.wifi_is_disconnecting)
				+ "……", false);

		RequestState requestState = new RequestState();
		requestState.setCallback(this);
		requestState.setTimeout(2 * 60 * 1000);
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 509);
		String[] toEids = new String[] { deviceWifiInfo.getEid() };
		// Takes the low 32 bits of the timestamp. The same value is used as the request's message
		// id and inside the SMS text, so both copies carry one id.
		int msgId = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		String sms = "<" + msgId + "," + getApp().getCurUser().getEid() + ","
				+ "E509" + ",>";
		pl.put("SMS", "" + sms);
		JSONObject request = JsonMessages.buildEidRequest(
				30011, msgId, app.getToken(), null, toEids,
				pl);
		requestState.setResponse(request);
		if (app.getNetService() != null) {
			app.getNetService().sendNetRequest(requestState);
		}
	}

	/**
	 * Needs findViews to have run first, because it writes to the connected-row views and attaches
	 * the adapter. It ends by sending the first list request, which is why the scan button starts
	 * disabled.
	 */
	private void initData() {
		if (deviceWifiInfo.isWifiConnected()) {
			connectedLayout.setVisibility(View.VISIBLE);
			connectedNameView.setText(deviceWifiInfo.getWifiSsid());
		}
		wifiList = new ArrayList<WifiNetwork>();
		adapter = new DeviceWifiAdapter(context, wifiList);
		wifiListView.setAdapter(adapter);
		requestWifiList();
	}

	/**
	 * All handlers capture wifiList and deviceWifiInfo by reference, so they act on the state
	 * current at click time rather than at registration.
	 */
	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final WifiNetwork wifi = wifiList.get(position);
				// Tapping the network the watch already uses only shows a toast; no request is
				// sent.
				if (deviceWifiInfo.isWifiConnected()
						&& deviceWifiInfo.getWifiSsid().equals(wifi.ssid)) {
					ToastHelper.showMultilineToast(context,
							getString(R.string.cannot_connect_connected_wifi),
							Toast.LENGTH_LONG);
				} else {
					// Open networks connect immediately with an empty password. Secured ones ask
					// for a password first, and only the listener paired with the confirm label
					// sends connectWifi; the cancel listener does nothing.
					if (wifi.open) {
						connectWifi(0, wifi.ssid, "", 0);
					} else {
						DialogUtil
								.showEditDialog(
										context,
										getString(R.string.edit_password_alert),
										getString(R.string.wifi_name)
												+ wifi.ssid, new DialogUtil.InputListener() {
											@Override
											public void onInput(String s,
													View layout) {
											}
										}, getString(R.string.cancel),
										new DialogUtil.InputListener() {
											@Override
											public void onInput(String s,
													View layout) {
												connectWifi(0, wifi.ssid, s, 0);
											}
										}, getString(R.string.confirm))
								.show();
					}
				}
			}
		});
		// A long press on the connected row asks for confirmation before sending the 509
		// disconnect request.
		connectedLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DialogUtil.showConfirmDialog(context,
						getString(R.string.kindly_reminder),
						getString(R.string.really_disconnect_wifi),
						new DialogUtil.DialogButtonListener() {
							@Override
							public void onClick(View view) {
								disconnectWifi();
							}
						}, getString(R.string.confirm),
						new DialogUtil.DialogButtonListener() {
							@Override
							public void onClick(View view) {
							}
						}, getString(R.string.cancel)).show();
				// Returning true consumes the long press so no ordinary click is also delivered.
				return true;
			}
		});
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setButtonState(scanButton,
						getString(R.string.is_request_wifilist), false);
				requestWifiList();
			}
		});
		// Opens the saved-profile screen with request code 108; the chosen profile comes back
		// through onActivityResult.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent saveIntent = new Intent(DeviceWifiActivity.this,
						DeviceWifiListActivity.class);
				startActivityForResult(saveIntent, 108);
			}
		});
	}

	private void findViews() {
		context = this;
		backButton = (ImageButton) this.findViewById(R.id.iv_title_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getString(R.string.title_connect_wifilist));
		connectedLayout = (LinearLayout) findViewById(R.id.ll_connect_device_wifi);
		connectedNameView = (TextView) findViewById(R.id.tv_connect_device_wifi_name);
		freeIcon = (ImageView) findViewById(R.id.iv_connect_device_wifi_free);
		strengthIcon = (ImageView) findViewById(R.id.iv_connect_device_wifi_strength);
		nearLayout = (RelativeLayout) findViewById(R.id.rl_near_device_wifi);
		wifiListView = (ListView) findViewById(R.id.device_wifi_list);
		scanButton = (Button) findViewById(R.id.btn_scan_wifi);
		// The button starts disabled with the requesting label because initData sends a list
		// request straight away.
		setButtonState(scanButton, getString(R.string.is_request_wifilist),
				false);
		saveButton = (Button) findViewById(R.id.btn_device_save_wifi);
	}

	/**
	 * The SSID comes from the original request's payload, passed in by onResponse. Result 0 means
	 * connected, 1 carries a cause code, and anything else shows the generic error.
	 */
	private void onConnectResult(String wifiSSID, JSONObject response) {
		int result = (Integer) response.get("result");
		if (result == 0) {
			connectedLayout.setVisibility(View.VISIBLE);
			connectedNameView.setText(wifiSSID);
			WifiNetwork wifi = new WifiNetwork();
			// Looks up the connected SSID in the last scanned list to show its strength and lock
			// icons. With no match, the icons use a newly created WifiNetwork's default level and
			// open flag.
			for (WifiNetwork n : wifiList) {
				if (wifiSSID.equals(n.ssid)) {
					wifi = n;
					break;
				}
			}
			setStrengthIcon(strengthIcon, wifi.level);
			setFreeIcon(freeIcon, wifi.open);
			// Updating the shared WatchInfo keeps later taps and list refreshes aware of the new
			// connection.
			deviceWifiInfo.setWifiSsid(wifiSSID);
			deviceWifiInfo.setWifiConnected(true);
			// Notifies other components of the new connection through a broadcast carrying the
			// SSID under device_connect_wifi.
			Intent intent = new Intent();
			intent.putExtra("device_connect_wifi", wifiSSID);
			intent.setAction("action.receive.device.wifistate");
			sendBroadcast(intent);
		} else if (result == 1) {
			// Cause 4 shows the password error and cause 8 the signal error. Causes 0 and 3 show
			// the generic failure, and every other value shows the unknown-error text.
			int errCode = (Integer) response.get("cause");
			switch (errCode) {
			case 0:
				ToastHelper.showMultilineToast(this,
						getString(R.string.connect_wifi_fail), Toast.LENGTH_SHORT);
				break;
			case 1:
				ToastHelper
						.showMultilineToast(this, getString(R.string.connect_wifi_error_unkown),
								Toast.LENGTH_SHORT);
				break;
			case 2:
				ToastHelper
						.showMultilineToast(this, getString(R.string.connect_wifi_error_unkown),
								Toast.LENGTH_SHORT);
				break;
			case 3:
				ToastHelper.showMultilineToast(this,
						getString(R.string.connect_wifi_fail), Toast.LENGTH_SHORT);
				break;
			case 4:
				ToastHelper.showMultilineToast(this,
						getString(R.string.connect_wifi_error_pwd),
						Toast.LENGTH_SHORT);
				break;
			case 5:
				ToastHelper
						.showMultilineToast(this, getString(R.string.connect_wifi_error_unkown),
								Toast.LENGTH_SHORT);
				break;
			case 6:
				ToastHelper
						.showMultilineToast(this, getString(R.string.connect_wifi_error_unkown),
								Toast.LENGTH_SHORT);
				break;
			case 7:
				ToastHelper
						.showMultilineToast(this, getString(R.string.connect_wifi_error_unkown),
								Toast.LENGTH_SHORT);
				break;
			case 8:
				ToastHelper.showMultilineToast(this,
						getString(R.string.connect_wifi_error_signal),
						Toast.LENGTH_SHORT);
				break;
			case 9:
				ToastHelper.showMultilineToast(this,
						getString(R.string.connect_wifi_error_unkown),
						Toast.LENGTH_SHORT);
				break;
			default:
				ToastHelper.showMultilineToast(this, getString(R.string.connect_wifi_error_unkown),
						Toast.LENGTH_SHORT);
				break;
			}

		} else {
			ToastHelper.showMultilineToast(this,
					getString(R.string.connect_wifi_error_unkown), Toast.LENGTH_SHORT);
		}
		// Runs for every outcome, so the button is always usable again after a connect reply.
		setButtonState(scanButton, getString(R.string.refresh_wifi_list), true);
	}

	private void onDisconnectResult(JSONObject response) {
		int result = (Integer) response.get("result");
		if (result == 0) {
			ToastHelper.showMultilineToast(
					this,
					getString(R.string.disconnect_wifi_success), Toast.LENGTH_SHORT);
			connectedLayout.setVisibility(View.GONE);
			// Clearing the SSID along with the flag keeps the connected checks elsewhere false, so
			// they never compare against a stale name.
			deviceWifiInfo.setWifiSsid(null);
			deviceWifiInfo.setWifiConnected(false);
			Intent intent = new Intent();
			// An empty extra in the same broadcast action signals that the watch is no longer
			// connected.
			intent.putExtra("device_connect_wifi", "");
			intent.setAction("action.receive.device.wifistate");
			sendBroadcast(intent);
		} else {
			ToastHelper.showMultilineToast(
					this,
					getString(R.string.disconnect_wifi_fail), Toast.LENGTH_SHORT);
		}
		setButtonState(scanButton, getString(R.string.refresh_wifi_list), true);
	}

	/**
	 * Rebuilds wifiList in place from the ssid_list array. Each entry needs ssid, need_auth and
	 * rssi; need_auth is inverted to give the open flag.
	 */
	private void onWifiListResult(JSONObject response) {
		wifiList.clear();
		JSONArray array = (JSONArray) response.get("ssid_list");
		int arraySize = array.size();
		WifiNetwork wifi = null;
		for (int i = 0; i < arraySize; ++i) {
			JSONObject object = (JSONObject) array.get(i);
			wifi = new WifiNetwork();
			wifi.ssid = (String) object.get("ssid");
			wifi.open = !(Boolean) object.get("need_auth");
			Integer rssi = (Integer) object.get("rssi");
			int strength = 0;
			// Maps RSSI to levels 1 to 5 with strict greater-than tests. For example, -65 fails
			// the -40 and -60 tests but passes -70, giving level 3, while exactly -40 falls
			// through to level 4.
			if (rssi > -40) { // 5. -40
				strength = 5;
			} else if (rssi > -60) { // 4. -59
				strength = 4;
			} else if (rssi > -70) { // 3. -69
				strength = 3;
			} else if (rssi > -80) { // 2. -79
				strength = 2;
			} else { // 1. -80
				strength = 1;
			}
			wifi.level = strength;
			wifi.profId = 0;
			wifi.visible = true;
			if (wifi.visible) {
				wifiList.add(wifi);
			}
		}
		// On an empty result the adapter is notified and a toast is shown as well.
		if (wifiList.size() == 0) {
			ToastHelper.showTextToast(context, getString(R.string.no_wifilist));
			adapter.notifyDataSetChanged();
		} else {
			adapter.notifyDataSetChanged();
		}
		setButtonState(scanButton, getString(R.string.refresh_wifi_list), true);
		// Refreshes the connected row's icons from the new scan. The loop has no break, so if the
		// SSID appears twice the last entry wins.
		if (deviceWifiInfo.isWifiConnected()) {
			WifiNetwork wifi1 = new WifiNetwork();
			for (WifiNetwork n : wifiList) {
				if (deviceWifiInfo.getWifiSsid().equals(n.ssid)) {
					wifi1 = n;
				}
			}
			setStrengthIcon(strengthIcon, wifi1.level);
			setFreeIcon(freeIcon, wifi1.open);
		}
		// Because the counter starts at zero, the first increment makes it 1, so this branch
		// resets it rather than scheduling message 100.
		if (++refreshCount <= 0) {
			handler.sendEmptyMessageDelayed(100, 2000);
		} else {
			refreshCount = 0;
		}
	}

	/**
	 * Caches an item view's children in its tag so getView avoids repeated findViewById calls on
	 * recycled rows.
	 */
	class WifiItemHolder {
		public TextView nameView;
		public ImageView freeIcon;
		public ImageView strengthIcon;
	}

	/**
	 * Reads directly from the list reference it is given and keeps no copy of its own.
	 */
	class DeviceWifiAdapter extends BaseAdapter {
		private List<WifiNetwork> items;
		private Context context;

		public DeviceWifiAdapter(Context context, List<WifiNetwork> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WifiItemHolder holder;
			// Inflates and tags a new row only when the ListView has none to recycle; otherwise it
			// reuses the cached holder.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_device_wifi,
						null);
				holder = new WifiItemHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_device_wifi_name);
				holder.freeIcon = (ImageView) convertView
						.findViewById(R.id.iv_device_wifi_free);
				holder.strengthIcon = (ImageView) convertView
						.findViewById(R.id.iv_device_wifi_strength);
				convertView.setTag(holder);
			} else {
				holder = (WifiItemHolder) convertView.getTag();
			}
			String name = items.get(position).ssid;
			holder.nameView.setText(name);
			boolean isFree = items.get(position).open;
			setFreeIcon(holder.freeIcon, isFree);
			int strength = items.get(position).level;
			setStrengthIcon(holder.strengthIcon, strength);
			return convertView;
		}
	}

	/**
	 * Sends sub_action 506 with the SMS form "<msgId,userEid,E506,>". The reply goes to
	 * onWifiListResult through onResponse. If the network service is null, nothing is sent and the
	 * button stays disabled.
	 */
	private void requestWifiList() {
		RequestState requestState = new RequestState();
		requestState.setCallback(this);
		requestState.setTimeout(2 * 60 * 1000);
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 506);
		String[] toEids = new String[] { deviceWifiInfo.getEid() };
		int msgId = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		String sms = "<" + msgId + "," + getApp().getCurUser().getEid() + ","
				+ "E506" + ",>";
		pl.put("SMS", "" + sms);
		JSONObject request = JsonMessages.buildEidRequest(
				30011, msgId, app.getToken(), null, toEids,
				pl);
		requestState.setResponse(request);
		if (app.getNetService() != null) {
			app.getNetService().sendNetRequest(requestState);
		}
	}

	/**
	 * cmdId 0 is used from the list with a typed password, and 1 with a saved profile id and empty
	 * password. The SMS joins all fields, so cmdId 0, SSID Home, password abc and profId 0 give
	 * "<msgId,userEid,E505,0,Home,abc,0,>".
	 */
	private void connectWifi(int cmdId, String ssid, String pwd, int profId) {
		scanButton.setText(getString(R.string.wifi_is_connecting) + ssid + "……");
		scanButton.setClickable(false);
		RequestState requestState = new RequestState();
		requestState.setCallback(this);
		requestState.setTimeout(2 * 60 * 1000);
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 505);
		pl.put("cmd_id", cmdId);
		pl.put("ssid", ssid);
		pl.put("wifipassword", pwd);
		pl.put("prof_id", profId);
		String[] toEids = new String[] { deviceWifiInfo.getEid() };
		int msgId = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		String sms = "<" + msgId + "," + getApp().getCurUser().getEid() + ","
				+ "E505" + "," + cmdId + "," + ssid + "," + pwd
				+ "," + profId + ",>";
		pl.put("SMS", "" + sms);
		JSONObject request = JsonMessages.buildEidRequest(
				30011, msgId, app.getToken(), null, toEids,
				pl);
		requestState.setResponse(request);
		if (app.getNetService() != null) {
			app.getNetService().sendNetRequest(requestState);
		}
	}

	/**
	 * The icon is shown only for networks that need a password.
	 */
	private void setFreeIcon(ImageView freeIcon, boolean isFree) {
		if (isFree) {
			freeIcon.setVisibility(View.GONE);
		} else {
			freeIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Level 0 picks signal_1 and levels 1 to 4 pick signal_2 to signal_5. Level 5 and anything
	 * higher fall to the default, signal_5, so a level-3 network shows signal_4.
	 */
	private void setStrengthIcon(ImageView strengthIcon, int strength) {
		switch (strength) {
		case 0:
			strengthIcon.setImageResource(R.drawable.signal_1);
			break;
		case 1:
			strengthIcon.setImageResource(R.drawable.signal_2);
			break;
		case 2:
			strengthIcon.setImageResource(R.drawable.signal_3);
			break;
		case 3:
			strengthIcon.setImageResource(R.drawable.signal_4);
			break;
		case 4:
			strengthIcon.setImageResource(R.drawable.signal_5);
			break;
		default:
			strengthIcon.setImageResource(R.drawable.signal_5);
			break;
		}
	}

	@Override
	public void onResponse(JSONObject req, JSONObject rsp) {
		int CID = (Integer) rsp.get("CID");
		// Only replies with CID 30012 are handled; any other CID is ignored, and the button keeps
		// whatever state it has.
		if (CID == 30012) {
			JSONObject response = (JSONObject) rsp.get("PL");
			// With no PL, the result code picks the toast: -201 network, -160 and -200 their own
			// texts, and any other negative the generic failure. Non-negative codes show nothing,
			// but the button is still re-enabled.
			if (response == null) {
				int result = JsonMessages.getResultCode(rsp);
				if (result == -201) {
					ToastHelper.showMultilineToast(this,
							getText(R.string.phone_network_error_prompt)
									.toString(), Toast.LENGTH_LONG);
				} else if (result == -160) {
					ToastHelper.showMultilineToast(this,
							getText(R.string.set_error7).toString(),
							Toast.LENGTH_LONG);
				} else if (result == -200) {
					ToastHelper.showMultilineToast(this,
							getText(R.string.phone_set_timeout).toString(),
							Toast.LENGTH_LONG);
				} else if (result != -160 && result < 0 && result != -200) {
					ToastHelper.showMultilineToast(this,
							getText(R.string.find_or_shutdown_device_failed)
									.toString(), Toast.LENGTH_LONG);
				}
				setButtonState(scanButton,
						getString(R.string.refresh_wifi_list), true);
			} else {
				int result = JsonMessages.getResultCode(rsp);
				// Only result 1 is dispatched by sub_action. Negative results show an error and
				// re-enable the button; other values do nothing.
				if (result == 1) {
					int subAction = (Integer) response
							.get("sub_action");
					if (subAction == 506) {
						onWifiListResult(response);
					} else if (subAction == 505) {
						// The connect reply is matched to its request here so the SSID can be read
						// from the request's own payload.
						JSONObject subReq = (JSONObject) req.get("PL");
						onConnectResult((String) subReq.get("ssid"),
								response);
					} else if (subAction == 509) {
						onDisconnectResult(response);
					}
				} else if (result < 0) {
					ToastHelper.showMultilineToast(this,
							getText(R.string.set_error).toString(), Toast.LENGTH_SHORT);
					setButtonState(scanButton,
							getString(R.string.refresh_wifi_list), true);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on request 108 returning RESULT_OK. A missing prof_id defaults to 0 before the
		// profile connect is sent.
		if (requestCode == 108 && resultCode == RESULT_OK) {
			int profId1 = data.getIntExtra("prof_id", 0);
			String ssid = data.getStringExtra("ssid");
			connectWifi(1, ssid, "", profId1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_wifi);
		TorvetorApp app = (TorvetorApp) getApplication();
		deviceWifiInfo = app.getCurUser().getFocusWatch();
		// Order matters: deviceWifiInfo and the views must exist before initData reads them and
		// sends the first request, and listeners are attached last.
		findViews();
		initData();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(100);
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
