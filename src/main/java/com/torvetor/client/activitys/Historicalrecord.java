/*
 * Runs the contact screen for the current watch: holding a button records a voice message, which
 * is saved to the chat database, encrypted and queued on the NetService, while other buttons dial
 * the watch, start a monitor call or a force record. Every request uses this activity as its
 * ResponseListener, so handleResponse receives send results, retries, force-record and monitor
 * outcomes and watch status reports. It matches them to in-flight messages by sn through
 * sendingRecords. Per-watch flags and chat caches live on app and are shared with other screens
 * through broadcasts. netService stays null until the binding made in onCreate connects.
 */
package com.torvetor.client.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.services.NetService;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.views.TimeoutButton;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import app.model.ChatMessage;
import app.model.RequestState;
import app.model.WatchInfo;

import app.chat.ChatDatabase;
import app.network.ResponseListener;
import app.util.CipherUtil;
import app.util.DialogFactory;
import app.util.DialogUtil;
import app.util.FileUtil;
import app.util.JsonMessages;
import app.util.MediaPlayerManager;
import app.util.PermissionUtil;
import app.util.PopupPositioner;
import app.util.TimeUtil;
import app.util.ToastHelper;
import util.VoiceRecorder;
import app.util.BackgroundTask;
import chat.MessageListAdapter;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Implements the click, list-item, network-response and sensor callbacks itself, so one instance
 * listens to its buttons, to every request it enqueues and to the proximity sensor.
 */
public class Historicalrecord extends NormalActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener, ResponseListener, SensorEventListener {

	/**
	 * Static, so every instance shares it. startForceRecord sets it true and posts
	 * sendSuccessRunnable one second later. Any force-record failure that handleResponse receives
	 * first clears it, and the success toast is then skipped.
	 */
	private static boolean sendSuccessTipsEnabled = true;
	/**
	 * The one permission checkCallPermission needs before dialing. Request code 221 links the
	 * runtime request to onRequestPermissionsResult.
	 */
	static final String[] callPermissions = new String[] { Manifest.permission.CALL_PHONE };
	private NetService netService = null;
	private ImageButton backButton;
	private TextView dialButton;
	private ImageButton monitorButton;
	private TimeoutButton recordButton;
	private TextView titleNameText;
	private TextView networkStateText;
	private TextView otherText;
	private ListView chatListView;
	private MessageListAdapter chatAdapter;
	private ArrayList<ChatMessage> pendingRecords;
	/**
	 * Voice messages still waiting for a result, keyed by request sn. sendVoiceRecord and
	 * sendVoiceKeyed add entries; handleResponse removes them once the result is final or the
	 * message has been resent under a new sn.
	 */
	private HashMap<Integer, ChatMessage> sendingRecords;
	/**
	 * Set on ACTION_DOWN; the ACTION_UP path subtracts it from recordEndTime to get whole seconds
	 * of recording.
	 */
	private long recordStartTime;
	private long recordEndTime;
	private int recordDuration;
	private File recordFile;
	private String familyId;
	private String statusContent = null;
	private ImageView recordingAnimView;
	private RelativeLayout recordingLayout;
	private RelativeLayout recordingIndicatorLayout;
	/**
	 * Handles chat, title, audio-mode and monitor broadcasts. It is registered at the end of
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver7;
	private RelativeLayout noChatLayout;
	private RelativeLayout guideControlLayout, chatLayout;
	private FrameLayout guideRecordLayout, guideListenLayout, guideGroupLayout, guideCheckLayout;
	private AudioManager audioManager = null;
	private SensorManager sensorManager = null;
	private Sensor proximitySensor = null;
	public enum State {
		NEAR, FAR
	}
	private ImageButton tingtingButton;
	private ProgressBar forceRecordProgress;
	private BackgroundTask forceTask = null;
	private Boolean networkIndicatorVisible = true;
	private ImageButton familyDataButton;
	private ImageButton historyButton;
	/**
	 * Created with the activity, so refreshTitleTask and sendSuccessRunnable run on the main
	 * thread and can touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Scheduled for 30 minutes after a charging flag is seen. The refresh broadcast posts the full
	 * delay; onResume posts the time still remaining.
	 */
	private Runnable refreshTitleTask = new Runnable() {

		@Override
		public void run() {
			String eid = app.getSession().getCurrentWatch().getEid();

			if (eid != null) {
				Long ltime = (Long) app.getLastRefreshTimes().get(eid);
				if (ltime != null && ltime != 0) {
					// 30 * 60 * 1000 = 1,800,000 ms. A refresh 20 minutes ago (1,200,000 ms)
					// changes nothing. At 30 minutes or more the battery flag drops to 0, so
					// buildBatteryText stops adding the charging suffix, and the title is redrawn.
					if ((System.currentTimeMillis() - ltime) >= (30 * 60 * 1000)) {

						app.setBatteryFlag(eid, 0);

						refreshWatchTitle(eid);
					}
				}

			} else {
				LogUtil.error("Historicalrecord  watch eid is null.");
			}

			handler.removeCallbacks(this);

		}
	};

	/**
	 * Starts at FAR. onSensorChanged reroutes audio only when the computed state differs, so a
	 * first FAR reading does nothing and a first NEAR reading switches the route.
	 */
	private State proximityState = State.FAR;

	Runnable sendSuccessRunnable = new Runnable() {

		@Override
		public void run() {
			if (sendSuccessTipsEnabled) {
				ToastHelper.showTextToast(Historicalrecord.this, getString(R.string.record_send_success));
			}
			handler.removeCallbacks(this);
		}
	};

	/**
	 * Dials the current watch's number through ACTION_CALL. CALL_PHONE must already be granted,
	 * which checkCallPermission ensures. Any RuntimeException from startActivity (a missing dialer
	 * or a security error) becomes a failure toast instead of a crash.
	 */
	private void callPhone() {
		try {
			app.logEvent("TelephoneCall: App made a phone call to watch(childNumber)");
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + app.getSession().getCurrentWatch().getPhone()));
			startActivity(intent);
		} catch (RuntimeException e) {
			ToastHelper.showMultilineToast(this,
					getString(R.string.call_fail_tips), 0);
		}
	}

	/**
	 * Calls at once when the permission is held. Otherwise it asks for it, and
	 * onRequestPermissionsResult finishes the call or shows the failure toast.
	 */
	private void checkCallPermission() {
		final String[] perms = callPermissions;
		if (PermissionUtil.hasPermissions(this, perms)) {
			callPhone();
		} else {
			ActivityCompat.requestPermissions(this, perms, 221);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case 221:
			// An empty result array changes nothing. Only the first entry is read because
			// callPermissions holds a single permission.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callPhone();
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					ToastHelper.showMultilineToast(this,
							getString(R.string.call_fail_tips), 0);

				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The receiver registered in onCreate also handles this action, so this screen refreshes its
	 * own list and scrolls to the bottom too.
	 */
	private void notifyChatChanged() {
		// 通知消息界面更新
		Intent intent = new Intent("com.torvetor.client.action.adpater.data.change");
		sendBroadcast(intent);
	}

	@SuppressWarnings("unchecked")
	private void sendVoiceRecord(ChatMessage chatMessage) {
		RequestState request = new RequestState();
		request.setTimeout(60 * 1000);
		request.setDefaultTimeout(60 * 1000);
		request.setFinished(true);
		request.setCallback(this);
		JSONObject pl = new JSONObject();
		pl.put("TGID", chatMessage.getWatchId());

		StringBuilder key = new StringBuilder();
		key.append("GP");
		key.append("/");
		key.append(chatMessage.getWatchId());
		key.append("/MSG/");
		// "#TIME#" is a placeholder in the key. On success the 70092 branch reads the part of the
		// returned Key after "/MSG/" as the message's time.
		key.append("#TIME#");

		pl.put("Key", key.toString());

		JSONObject value = new JSONObject();
		value.put("Type", "voice");
		value.put("EID", chatMessage.getEid());
		value.put("Duration", chatMessage.getDuration());
		// If reading or encoding the file fails, the error is only printed and Content is left
		// out; the request is still sent.
		try {
			String base64 = FileUtil.encodeFileToBase64(chatMessage.getFilePath());
			value.put("Content", base64);
		} catch (Exception e) {
			e.printStackTrace();
		}

		pl.put("Value", value);

		// The current time in milliseconds is parsed as a long and narrowed with intValue, which
		// keeps its low 32 bits. This one value is both the request's SN and the sendingRecords
		// key that handleResponse reads back from the request's "SN".
		int sn = Long.valueOf(TimeUtil.getNowMillisString()).intValue();

		String watchId = chatMessage.getWatchId();
		StringBuffer smsBuffer = new StringBuffer();
		// Example: sn 123 and watch id "abc" give "<123,abc,G105,1@GP/abc/MSG/#TIME#>".
		smsBuffer.append("<" + sn + "," + watchId + ",G105,1@GP/" + watchId + "/MSG/#TIME#>");
		pl.put("SMS", smsBuffer.toString());
		LogUtil.debug("Sms = " + smsBuffer.toString());

		// reportVoiceStats later subtracts this time from the current time to bucket how long the
		// send took.
		chatMessage.setSendTime(System.currentTimeMillis());

		// The entry is stored before the request is queued, so the response handler can always
		// find it by sn.
		sendingRecords.put(sn, chatMessage);

		JSONObject jsonMessage = JsonMessages.buildRequest(70091, sn,
				app.getSessionId(), pl);

		request.setResponse(jsonMessage);
		netService.enqueueFirst(request);
	}

	@SuppressWarnings("unchecked")
	private String sendVoiceKeyed(ChatMessage chatMessage) {
		RequestState request = new RequestState();
		request.setTimeout(60 * 1000);

		request.setCallback(this);
		JSONObject pl = new JSONObject();

		StringBuilder key = new StringBuilder("GP/");
		key.append(chatMessage.getWatchId());
		key.append("/MSG/");
		key.append("#TIME#");

		JSONObject value = new JSONObject();
		value.put("Type", "voice");
		value.put("EID", chatMessage.getEid());
		value.put("Duration", chatMessage.getDuration());
		try {
			String base64 = FileUtil.encodeFileToBase64(chatMessage.getFilePath());
			value.put("Content", base64);
		} catch (Exception e) {
			e.printStackTrace();
		}

		pl.put(key.toString(), value);

		int sn = Long.valueOf(TimeUtil.getNowMillisString()).intValue();

		chatMessage.setSendTime(System.currentTimeMillis());

		sendingRecords.put(sn, chatMessage);

		JSONObject jsonMessage = JsonMessages.buildRequest(40111, sn,
				app.getSessionId(), pl);

		request.setResponse(jsonMessage);

		netService.enqueueFirst(request);

		return key.toString();
	}

	@SuppressWarnings("unchecked")
	private void startForceRecord(final String eid){
		
		// 103 is the sub_action value that the 30012 branch of handleResponse treats as the
		// force-record result. The 100000 timeout matches the watchdog's sleep.
		netService.sendSms(eid, 103, 100000,false,this);
		
		Historicalrecord.sendSuccessTipsEnabled = true;
		handler.postDelayed(sendSuccessRunnable, 1000);
		
		// The flag lives on app, so onResume, the receiver and handleResponse see it even after
		// this screen is recreated.
		app.getForceRecordFlags().put(eid, true);
		tingtingButton.setBackgroundResource(R.drawable.listen_for_2);
		forceRecordProgress.setVisibility(View.VISIBLE);
		
		// Only one watchdog may run per watch, so the previous task for this eid is cancelled
		// before a new one is stored.
		if (app.getForceTasks().get(eid) != null) {
			((BackgroundTask) app.getForceTasks().get(eid)).cancel(true);
		}
		
		BackgroundTask<String, Integer, String> new_task = new BackgroundTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (eid.equals(app.getSession().getCurrentWatch().getEid())) {
					forceRecordProgress.setVisibility(View.INVISIBLE);
					tingtingButton.setBackgroundResource(R.drawable.btn_chat_selector);
				}

			}

			// Sleeps 100,000 ms and returns the eid. If nothing cancels the task first,
			// onPostExecute treats the force record as failed.
			@Override
			protected String doInBackground(String... params) {

				try {
					Thread.sleep(100000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return eid;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// no result arrived in time: reset the button and report the failure

				if (result.equals(app.getSession().getCurrentWatch().getEid())) {
					forceRecordProgress.setVisibility(View.INVISIBLE);
					ToastHelper.showMultilineToast(app,
							getString(R.string.force_record_fail_tips), 1);
					tingtingButton.setBackgroundResource(R.drawable.btn_chat_selector);
				}
				app.getForceRecordFlags().put(result, false);

			}

			@Override
			protected void onProgressUpdate(Integer... values) {

			}
		};

		// Stored in app's map so that handleResponse and onDestroy can reach the task and cancel
		// it.
		app.getForceTasks().put(eid, new_task);
		((BackgroundTask) app.getForceTasks().get(eid)).execute(eid);
	}
	
	@SuppressWarnings("unchecked")
	private void sendChatAck(String chatKey, int result) {
		RequestState request = new RequestState();
		request.setCallback(this);
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 105);
		pl.put("Num", result);
		pl.put("Key", chatKey);

		// Takes the watch id between "GP/" and "/MSG/". For "GP/abc/MSG/T" this is "abc", and with
		// sn 77 and result 1 the SMS reads "<77,abc,G105,1@GP/abc/MSG/T>". A key missing either
		// marker makes substring throw.
		String watchId = chatKey.substring(chatKey.indexOf("GP/") + 3,
				chatKey.indexOf("/MSG/"));
		StringBuffer smsBuffer = new StringBuffer();
		int sn = Long.valueOf(TimeUtil.getNowMillisString()).intValue();
		smsBuffer.append("<" + sn + "," + watchId + ",G105," + result+ "@" + chatKey + ">");
		pl.put("SMS", smsBuffer.toString());
		LogUtil.debug("Sms = " + smsBuffer.toString());

		JSONObject jsonMessage = JsonMessages.buildGroupRequest(30031, sn,
				app.getSessionId(), null, watchId, pl);
		request.setResponse(jsonMessage);

		netService.enqueueFirst(request);

	}

	/**
	 * Battery and status reports come as "<time>_<value>". This returns the parsed time part;
	 * input without "_" gives 0.
	 */
	private long parseTimestampPrefix(String input) {
		// the time before the first "_", parsed to milliseconds; 0 when there is none
		int pos = input.indexOf("_");
		return (pos == -1) ? 0 : TimeUtil.parseTimestamp(input.substring(0, pos));
	}

	/**
	 * For "<time>_42" this returns "42". Status and battery text without a time prefix passes
	 * through unchanged.
	 */
	private String stripPrefixBeforeUnderscore(String input) {
		// the part after the first "_", or the whole input when there is none

		int pos = input.indexOf("_");
		if (pos == -1){
			return input;
		} else {
			return input.substring(pos + 1);
		}
	}

	/**
	 * A reading is FAR when it is at least 5.0 or at least the sensor's maximum range. With a
	 * maximum range of 5, a reading of 5.0 is FAR and 0.0 is NEAR.
	 */
	private State proximityStateOf(float distance) {
		if ((distance >= 5.0f) || (distance >= proximitySensor.getMaximumRange())) {
			return State.FAR;
		} else {
			return State.NEAR;
		}
	}

	/**
	 * Decorate the battery information with prefix and suffix
	 *
	 * @return battery info with prefix and suffix
	 */
	private String buildBatteryText(String eid) {

		// A missing status code takes the same path as codes 1 and 8 and shows the plain battery
		// level. Codes 2, 3, 4 and 7 replace or extend that text. Unknown eids return a single
		// space.
		Integer watch_status_code = (Integer) app.getWatchStatusMap().get(eid);
		if (app.getSession().getWatchById(eid) == null){
			return " ";
		}
		int batteryLeft = app.getSession().getWatchById(eid).getBattery();
		Integer flag = (Integer) app.getBatteryFlags().get(eid);
		// A missing flag is written back as 0, so later code that unboxes the flag finds a value.
		if (flag == null) {
			flag = 0; // default flag
			app.setBatteryFlag(eid, 0);
		}
		String batteryStr = getString(R.string.device_battery) + batteryLeft + "%";
		if (watch_status_code == null
				|| watch_status_code == 1 || watch_status_code == 8) {
			// Example with status 1 and flag 0: level 0 shows the low-power-off text; 12 shows the
			// level plus the low-power text; 3 shows the level plus the shutdown tip; 40 shows
			// "40%". A low level while charging (flag 1) skips the warnings and shows the
			// percentage.
			if (batteryLeft == 0) {
				batteryStr = getString(R.string.watch_state_low_power_off);
			} else if (batteryLeft > 0 && batteryLeft <= 15 && flag == 0) {
				batteryStr = getString(R.string.device_battery) + batteryLeft
						+ getString(R.string.watchs_info_low_power);
				if (batteryLeft <= 5) {
					batteryStr = getString(R.string.device_battery) + batteryLeft
							+ getString(R.string.low_battery_shutdown_tips);
				}
			} else {
				batteryStr = getString(R.string.device_battery) + batteryLeft + "%";
			}
		} else if (watch_status_code == 2) {
			batteryStr = getString(R.string.watch_poweroff_prompt);
		} else if (watch_status_code == 7) {
			batteryStr = getString(R.string.watch_state_low_power_off);
		} else if (watch_status_code == 3) {
			// Even in sleep mode, if it is in the flight mode, show both battery level
			// and flight mode.
			if (app.isInFlightMode()) {
				batteryStr = getString(R.string.device_battery) + batteryLeft + "%，"
				+ getString(R.string.watch_state_flight);
			}
		} else if (watch_status_code == 4) {
			batteryStr = getString(R.string.watch_state_unknown);
		}

		// The charging suffix is added after any of the texts above, including the status texts.
		if (flag==1){ //charging
			batteryStr = batteryStr + " " +
					getString(R.string.charge_status_str);
		}

		return batteryStr;
	}
	
	/**
	 * Parses a battery report for eid and records its time. It updates the level of the matching
	 * watch and redraws the title. Empty or null arguments are ignored.
	 */
	private void handleBatteryReport(String eid, String battery) {
		if (eid == null || battery == null|| eid.length() == 0 || battery.length() == 0) {
			return;
		}
		
		LogUtil.debug("hep  eid: "+eid + ",battery: "+battery);
		
		long recvtime = parseTimestampPrefix(battery);
		// The report time is kept so refreshWatchTitle can switch to "unknown" when no report has
		// arrived for 24 hours.
		if (app.getBatteryReportTimes()!=null){
			app.setBatteryReportTime(eid, recvtime);
		}

		app.logEvent("map get battery: battery=" + battery + "  eid:" + eid);

		String barray = stripPrefixBeforeUnderscore(battery);

		for (WatchInfo watch : app.getSession().getWatchList()) {
			if (eid.equals(watch.getEid())) {
				Long ltime = (Long) app.getLowBatteryTimes().get(eid);
				// A level that is not a number throws NumberFormatException here. Level 5 starts a
				// low-battery timer stamped with the report time; any other level resets the timer
				// to 0.
				if (Integer.valueOf(barray) == 5) {
					if (ltime != null && ltime != 0) {
						// 8 * 3600 * 1000 = 28,800,000 ms. If level 5 has been reported since a
						// time at least 8 hours ago, the watch is stored with level 0.
						if (ltime <= (System.currentTimeMillis() - (8 * 3600 * 1000))) {
							barray = "0";
						}
					} else {
						app.getLowBatteryTimes().put(eid, recvtime);
					}

				} else {
					app.getLowBatteryTimes().put(eid, 0L);
				}

				app.updateWatchBattery(watch, Integer.valueOf(barray));
				
			}
		}

		// Runs even when no listed watch matched, so the title of the current watch is always
		// redrawn from the stored values.
		refreshWatchTitle(eid);
	}

	/**
	 * Stores the numeric operation mode on the first watch whose eid matches and stops there. A
	 * value that is not numeric throws NumberFormatException; null or empty input is ignored.
	 */
	private void handleOperationMode(String eid, String opMode) {
		if (eid == null || opMode == null|| eid.length() == 0 || opMode.length() == 0) {
			return;
		}
		
		LogUtil.debug("hep  eid: "+eid + ",mode: "+opMode);
		
		int mode = Integer.parseInt(opMode);
		for (WatchInfo watch : app.getSession().getWatchList()) {
			if (eid.equals(watch.getEid())) {
				watch.setOperationMode(mode);
				return;
			}
		}
	}
	
	/**
	 * Splits "<time>_<code>" into a time string and a numeric status code and passes them to
	 * updateWatchStatus. Without "_", the whole input is the code and the current time is used.
	 */
	private void handleWatchStatus(String eid, String Stateflag) {
		if (eid == null || Stateflag == null|| eid.length() == 0 || Stateflag.length() == 0) {
			return;
		}
		
		LogUtil.debug("hep  eid: "+eid + ",Stateflag: "+Stateflag);
		
		String waccurtime = null;
		String watchStatus = null;
		int watch_st = 0;
		int pos = Stateflag.indexOf("_");
		if (pos == -1) {
			// There is no time value: use the current time as watch_status_time
			waccurtime = TimeUtil.getNowTimeString();

			watchStatus = Stateflag;
			watch_st = Integer.valueOf(watchStatus);
		} else {
			waccurtime = Stateflag.substring(0, pos);
			watchStatus = Stateflag.substring(pos + 1);

			watch_st = Integer.valueOf(watchStatus);
		}

		// Only the first 12 characters of the time are passed on, so a shorter time part makes
		// substring throw.
		updateWatchStatus(eid, waccurtime.substring(0, 12), watch_st);

		refreshWatchTitle(eid);
		
	}

	/**
	 * Binds NetService with BIND_AUTO_CREATE; netService stays null until onServiceConnected runs.
	 * Once the websocket is ready, it pings and asks for battery_level, watch_status and
	 * operation_mode_value for every watch. The replies reach handleResponse's 60052 branch.
	 */
	private void bindNetService() {
		Intent intent = new Intent(this, NetService.class);
		netServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				netService = ((NetService.LocalBinder) service).getService();
				if (netService != null) {
					if (netService.isWebsocketReady()) {
						app.logEvent("manualping Historicalrecord initservice");
						netService.sendManualPing();

						// One single-element array is reused for every watch; only its first
						// element is read for each request.
						String eids[] = new String[1];
						for (WatchInfo watch : app.getAllWatches()) {
							eids[0] = watch.getEid();

		                    String keys[] = new String[3];
		                    keys[0] = "battery_level";
		                    keys[1] = "watch_status";
		                    keys[2] = "operation_mode_value";
		                    netService.requestKeys(eids[0], keys, Historicalrecord.this);
						}
					}
				}
				// Runs whether or not the service is ready, so the title shows "connecting" or
				// "disconnected" as soon as the binding completes.
				refreshNetworkState();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
		};

		bindService(intent, netServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Looks up every view and attaches listeners, including the press-to-record touch handler. It
	 * reads the saved guide step. onCreate calls it before building the adapter, which uses
	 * chatListView.
	 */
	private void initViews() {
		titleNameText = (TextView) findViewById(R.id.title_nice_name);
		networkStateText = (TextView) findViewById(R.id.title_network_state);
		otherText = (TextView) findViewById(R.id.title_other_text);

		backButton = (ImageButton) findViewById(R.id.title_back);
		backButton.setOnClickListener(this);

		familyDataButton = (ImageButton) findViewById(R.id.family_data);
		familyDataButton.setOnClickListener(this);

		historyButton = (ImageButton) findViewById(R.id.btn_history_record);
		historyButton.setOnClickListener(this);

		dialButton = (TextView) findViewById(R.id.dial);
		dialButton.setOnClickListener(this);

		monitorButton = (ImageButton) findViewById(R.id.monitor);
		monitorButton.setOnClickListener(this);

		tingtingButton = (ImageButton) findViewById(R.id.tingting);
		forceRecordProgress = (ProgressBar) findViewById(R.id.round_progressbar_1);

		tingtingButton.setOnClickListener(this);

		recordingLayout = (RelativeLayout) findViewById(R.id.luying);
		recordingAnimView = (ImageView) findViewById(R.id.view2);
		recordingIndicatorLayout = (RelativeLayout) findViewById(R.id.recording_ly);
		noChatLayout = (RelativeLayout) findViewById(R.id.no_chat_ly);

		recordButton = (TimeoutButton) findViewById(R.id.record_button);
		recordButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Without the external storage directory the touch is ignored and no recording
				// starts.
				if (!Environment.getExternalStorageDirectory().exists()) {
					return false;
				}
				// On press: playback is released and any playing voices stop before the recorder
				// switches to recording mode. A failure to start recording is only printed, so the
				// overlay still shows.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					MediaPlayerManager.getInstance().releasePlayerAudio(app);
					chatAdapter.stopAllVoices();
					MediaPlayerManager.getInstance().setRecordingMode(app);

					recordStartTime = System.currentTimeMillis();
					try {// 处理录音冲突
						VoiceRecorder.getInstance().startRecording(app);
					} catch (Exception e) {
						e.printStackTrace();
					}

					recordingLayout.setVisibility(View.VISIBLE);

					AnimationDrawable recordAnim = (AnimationDrawable) recordingAnimView
							.getBackground();
					recordAnim.start();

					LogUtil.debug("janedoe MotionEvent.ACTION_DOWN");
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					LogUtil.debug("janedoe MotionEvent.ACTION_UP");

					recordingLayout.setVisibility(View.GONE);

					MediaPlayerManager.getInstance().restorePlaybackMode(app);
					// Cancel flag 2 cancels the recording and sets the flag to 3. Values 1 and -1
					// send it. Any other value only hides the overlay and restores playback mode.
					if (recordButton.getmCancelFlag() == 2) {// 取消录制
						recordButton.setmCancelFlag(3);
						VoiceRecorder.getInstance().cancelRecording();
						ToastHelper.showMultilineToast(app, "取消发送",
								0);
					} else if (recordButton.getmCancelFlag() == 1
							|| recordButton.getmCancelFlag() == -1) {// 正常发送

						// 累计15秒

						if (recordButton.getmTimeFlag()) {

							noChatLayout.setVisibility(View.GONE);
							chatListView.setVisibility(View.VISIBLE);

							recordButton.setmTimeFlag(false);
							recordButton.setmRepeatAction(true);

							recordDuration = 15;

							recordFile = VoiceRecorder.getInstance().stopRecording();

							if (recordFile != null) {
								ChatMessage chatMsg = new ChatMessage();

								chatMsg.setSenderId(app.getSession().getCurrentWatch().getTag());
								chatMsg.setFilePath(recordFile.getPath());
								chatMsg.setDuration(recordDuration);
								chatMsg.setUserId(app.getSession().getUserId());
								chatMsg.setTimestamp(TimeUtil.getNowTimeString());

								chatMsg.setFlagged(false);
								chatMsg.setFamilyId(app.getSession().getCurrentWatch()
										.getFamilyId());
								chatMsg.setState(0);
								chatMsg.setType(1);
								chatMsg.setRetryCount(1);
								LogUtil.debug("janedoe:sendtime=" + chatMsg.getMsgKey());
								app.getChatMessages(app.getSession().getCurrentWatch().getFamilyId())
										.add(chatMsg);
								chatAdapter.notifyDataSetChanged();
								// 发送后，滚动条滚动到最底部
								chatListView.setSelection(chatListView.getCount() - 1);
								// 更新数据库
								ChatDatabase.getInstance(getApplicationContext())
										.addChatMsg2(app.getSession().getCurrentWatch()
												.getFamilyId(), chatMsg);

								// 对录音文件加密
								CipherUtil.initCipher();
								// The file is encrypted before sendVoiceRecord reads it from disk
								// and base64-encodes it, so the uploaded content is the encrypted
								// file.
								CipherUtil.encryptFile(recordFile);

								sendVoiceRecord(chatMsg);

							} else {
								ToastHelper.showMultilineToast(app,
										getString(R.string.record_fail_tips),
										1);
							}

						} else {// 未到达15秒，但是点击了完成按钮。
							// A release after a 15-second send has already gone out is dropped
							// here.
							if (recordButton.getmRepeatAction()) {// 如果是大于15秒了，再次触发了的话，不做处理
								return false;
							}

							recordEndTime = System.currentTimeMillis();
							// The cast applies to the millisecond difference before dividing, so
							// 2,700 ms becomes 2 seconds and 800 ms becomes 0.
							recordDuration = (int) (recordEndTime -
									recordStartTime) / 1000;
							
							// Under one whole second the recording is discarded with a "too short"
							// toast and nothing is stored or sent.
							if (recordDuration < 1) {
								// 语音时长小于1秒，停止发送。
								VoiceRecorder.getInstance().cancelRecording();
								ToastHelper.showMultilineToast(app,
										getString(R.string.record_too_short),1);
								return false;
								
							} 

							noChatLayout.setVisibility(View.GONE);
							chatListView.setVisibility(View.VISIBLE);
							recordFile = VoiceRecorder.getInstance().stopRecording();

							if (recordFile != null) {
								ChatMessage chatMsg = new ChatMessage();

								chatMsg.setSenderId(app.getSession().getCurrentWatch().getTag());
								chatMsg.setFilePath(recordFile.getPath());
								chatMsg.setDuration(recordDuration);
								chatMsg.setUserId(app.getSession().getUserId());
								chatMsg.setTimestamp(TimeUtil.getNowTimeString());

								chatMsg.setFlagged(false);
								chatMsg.setFamilyId(app.getSession().getCurrentWatch()
										.getFamilyId());
								chatMsg.setState(0);
								chatMsg.setType(1);
								chatMsg.setRetryCount(1);
								LogUtil.debug("janedoe:sendtime=" + chatMsg.getMsgKey());
								app.getChatMessages(app.getSession().getCurrentWatch().getFamilyId())
										.add(chatMsg);
								chatAdapter.notifyDataSetChanged();
								// 发送后，滚动条滚动到最底部
								chatListView.setSelection(chatListView.getCount() - 1);
								// 更新数据库
								ChatDatabase.getInstance(getApplicationContext())
										.addChatMsg2(app.getSession().getCurrentWatch()
												.getFamilyId(), chatMsg);

								// 对录音文件加密
								CipherUtil.initCipher();
								CipherUtil.encryptFile(recordFile);

								sendVoiceRecord(chatMsg);

							} else {
								ToastHelper.showMultilineToast(app,
										getString(R.string.record_fail_tips),1);
							}
						}
					}

				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					recordingLayout.setVisibility(View.GONE);
					VoiceRecorder.getInstance().cancelRecording();
				}

				// Always returns false so the TimeoutButton's own touch handling still runs after
				// this listener.
				return false;
			}
		});

		chatListView = (ListView) findViewById(R.id.chat_list);
		chatListView.setOnItemClickListener(this);

		guideControlLayout = (RelativeLayout) findViewById(R.id.guide_control);
		guideControlLayout.setOnClickListener(this);
		guideRecordLayout = (FrameLayout) findViewById(R.id.guideHisrecord);
		guideListenLayout = (FrameLayout) findViewById(R.id.guideHisrecListen);
		guideGroupLayout = (FrameLayout) findViewById(R.id.guideHisrecGroup);
		guideCheckLayout = (FrameLayout) findViewById(R.id.guideCheck);

		chatLayout = (RelativeLayout) findViewById(R.id.chat);

		// The saved step decides which guide bubble onWindowFocusChanged shows. 65535 is the
		// default for a first visit.
		guideStep = app.getIntPref("first_in_hisrec", 65535);

	}

	/**
	 * Routes each button. Dial validates the number first, monitor opens the number dialog, and
	 * the recording button either hides the indicator or confirms a force record. The guide
	 * overlay advances one step per tap.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.dial:
			MiStatInterface.recordCountEvent("ButtonClick", "点击打电话");
			String phoneNum = app.getSession().getCurrentWatch().getPhone();
			// A missing number, or one rejected by isValidPhoneNumber, sends the user to
			// SetDeviceNumberActivity when the session says the watch needs a number; otherwise a
			// toast is shown.
			if (phoneNum == null || !isValidPhoneNumber(phoneNum)) {
				if (app.getSession().needsDeviceNumber(app.getSession().getCurrentWatch())) {
					Intent intent = new Intent(Historicalrecord.this, SetDeviceNumberActivity.class);
					intent.putExtra("watch_id",app.getSession().getCurrentWatch().getEid());
					startActivity(intent);
				} else {
					ToastHelper.showMultilineToast(app,
							getString(R.string.do_not_set_device_number),
							0);
				}
			} else {
				checkCallPermission();
			}
			break;

		case R.id.monitor:
			MiStatInterface.recordCountEvent("ButtonClick", "点击监听");
			
			// The last monitor number used for this watch is stored under "<eid>monitor_number"
			// and pre-fills the dialog.
			String monitorNumber = app.getStringPref(
				app.getSession().getCurrentWatch().getEid() + "monitor_number", "");
			showMonitorDialog(monitorNumber);
			break;
			
		case R.id.tingting:
			MiStatInterface.recordCountEvent("ButtonClick", "点击电话录音");
			app.logEvent("onClick tingting");
			
			 // While a force record is flagged for the current watch, a tap only starts
			 // hideRecordingIndicator and no new request is sent.
			 if (app.getForceRecordFlags().get(app.getSession().getCurrentWatch().getEid()) != null
						&& (Boolean) app.getForceRecordFlags().get(app.getSession().getCurrentWatch().getEid())) {
				 // a force record is already in progress: only hide the recording indicator
				 hideRecordingIndicator();
			 }
			 else {
				// open a confirmation dialog 
					app.logEvent("onClick e2eForceRecord");	
					// The first listener, labelled cancel, does nothing. The second, labelled
					// confirm, starts the force record for the watch that is current when it is
					// tapped.
					DialogUtil
					.createConfirmDialog(
							Historicalrecord.this,
							getText(R.string.tingting_confirm_title).toString(),
							getText(R.string.tingting_confirm_msg).toString(),
							new DialogUtil.DialogButtonListener() {
								@Override
								public void onClick(View view) {
								}
							},
							getText(R.string.cancel).toString(),
							new DialogUtil.DialogButtonListener() {
								@Override
								public void onClick(View view) {
									startForceRecord(app.getSession().getCurrentWatch().getEid());
								}
							}, 
							getText(R.string.confirm).toString()).show();
			 }
			break;
			
		case R.id.family_data:
			MiStatInterface.recordCountEvent("ButtonClick", "点击联系页通话记录");
			Intent intent1 = new Intent(this, CallLogActivity.class);
			
			intent1.putExtra("watch_id", app.getSession().getCurrentWatch().getEid());
			startActivity(intent1);
			break;
			
		case R.id.btn_history_record:
			Intent history = new Intent(this, HistoryTraceActivity.class);
			startActivity(history);
			break;
			
		case R.id.guide_control:
			// advance the guide to its next step
			switch (guideStep) {
			// Each tap hides the current bubble, shows the next and moves to the next step: 65535,
			// 65521, 65297, 61713, then 4369, which hides the whole overlay. Any other value
			// leaves the guide unchanged.
			case 65535:
				guideRecordLayout.setVisibility(View.GONE);
				guideListenLayout.setVisibility(View.VISIBLE);
				guideStep = 65521;
				break;
			case 65521:
				guideListenLayout.setVisibility(View.GONE);
				guideGroupLayout.setVisibility(View.VISIBLE);
				guideStep = 65297;
				break;
			case 65297:
				guideGroupLayout.setVisibility(View.GONE);
				guideCheckLayout.setVisibility(View.VISIBLE);
				guideStep = 61713;
				break;
			case 61713:
				guideCheckLayout.setVisibility(View.GONE);
				guideControlLayout.setVisibility(View.GONE);
				guideStep = 4369;
				break;
			default:
				break;
			}
			// Saved on every tap, so a user who leaves midway resumes at the same bubble on the
			// next visit.
			app.putIntPref("first_in_hisrec", guideStep);
			break;
			
		case R.id.title_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Accepts numbers of 1 to 17 characters; there is no check on the characters themselves.
	 */
	private boolean isValidPhoneNumber(String phoneNum) {
		if (phoneNum.length() >= 18) {
			return false;
		}
		if (phoneNum.length() == 0) {
			return false;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Consumes every touch that no child view handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Picks the current watch and family from the intent extras and falls back to the session's
	 * current watch. It fills the chat caches from the database on first use, then binds the
	 * service, builds the views and adapter, gets the proximity sensor and registers the broadcast
	 * receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historicalrecord);
		setTintColor(getResources().getColor(R.color.bg_color_orange));
		app = (TorvetorApp) getApplication();

		Intent intent = getIntent();
		String eid = intent.getStringExtra("EID");
		// An "EID" extra switches the current watch before anything else reads it; everything
		// below works on that watch.
		if (eid != null) {
			app.setCurrentWatch(app.getSession().getWatchById(eid));
		}

		familyId = intent.getStringExtra("familyid");
		statusContent = intent.getStringExtra("statusContent");
		// Without a "statusContent" extra, the title text cached by refreshWatchTitle for the
		// current watch is used.
		if (statusContent == null){
			statusContent = (String) app.getWatchTitles().get(app.getSession().getCurrentWatch().getEid());
		}

		if (familyId == null) {
			familyId = app.getSession().getCurrentWatch().getFamilyId();
		}

		if (pendingRecords == null) {
			pendingRecords = new ArrayList<ChatMessage>();
		}
		if (sendingRecords == null) {
			sendingRecords = new HashMap<Integer, ChatMessage>();
		}

		// The database is read only once per family; later visits use app's chat cache.
		if (app.getChatCache().get(app.getSession().getCurrentWatch().getFamilyId()) == null) {
			ArrayList<ChatMessage> chatMsgList = new ArrayList<ChatMessage>();
			ArrayList<ChatMessage> recentMsgList = new ArrayList<ChatMessage>();
			ChatDatabase.getInstance(getApplicationContext())
					.readAllChatMsg2(app.getSession().getCurrentWatch().getFamilyId(), chatMsgList,
							recentMsgList);

			app.getChatCache().put(app.getSession().getCurrentWatch().getFamilyId(),
					chatMsgList);

			// Only the newest entries are kept in the recent cache. With 40 messages, i = 0..30
			// copies indexes 9 through 39, which is 31 entries; 30 or fewer are stored as they
			// are.
			if (recentMsgList.size() > 30) {
				ArrayList<ChatMessage> recentMsgList1 = new ArrayList<ChatMessage>();
				int count = recentMsgList.size();
				for (int i = 0; i <= 30; i++) {
					recentMsgList1.add(recentMsgList.get(count - 1 - 30 + i));
				}
				app.getRecentChatCache().put(
						app.getSession().getCurrentWatch().getFamilyId(), recentMsgList1);

			} else {
				app.getRecentChatCache().put(
						app.getSession().getCurrentWatch().getFamilyId(), recentMsgList);
			}
		}

		// The binding is asynchronous, so netService may still be null while the views below are
		// set up.
		bindNetService();
		initViews();

		LayoutInflater inflater = getLayoutInflater();

		// The adapter wraps app's live message list for the family, so messages added to that
		// list appear after notifyDataSetChanged.
		chatAdapter = new MessageListAdapter(this, inflater,
				app.getChatMessages(app.getSession().getCurrentWatch().getFamilyId()));

		chatListView.setAdapter(chatAdapter);

		chatListView.setSelection(chatListView.getCount() - 1);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		sensorManager = (SensorManager) (getSystemService(Activity.SENSOR_SERVICE));
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		receiver7 = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent received) {

				// Shows the list and scrolls to the newest row. The recording button is restored
				// only when the force-record flag for the current watch is present and false.
				if (received.getAction().equals("com.torvetor.client.action.processed.notify")) {
					noChatLayout.setVisibility(View.GONE);
					chatListView.setVisibility(View.VISIBLE);
					chatAdapter.notifyDataSetChanged();
					chatListView.setSelection(chatListView.getCount() - 1);

					if (app.getForceRecordFlags()
							.get(app.getSession().getCurrentWatch().getEid()) != null
							&& !(Boolean) app.getForceRecordFlags()
									.get(app.getSession().getCurrentWatch().getEid())) {
						tingtingButton.setBackgroundResource(R.drawable.btn_chat_selector);
						forceRecordProgress.setVisibility(View.INVISIBLE);

					}

				} else if (received.getAction().equals("com.torvetor.client.action.resend.chat")) {
					// Resends the message at the given position only if the index is in range and
					// the app is active. State 3 is stored in the database before the new send
					// goes out.
					int position = received.getIntExtra("position", -1);
					if (position >= 0 && position < app.getChatMessages(app.getSession().getCurrentWatch()
							.getFamilyId()).size()) {
						if (app.isAppActive()) {
							ChatMessage resendMsg = (ChatMessage) app.getChatMessages(app.getSession().getCurrentWatch()
											.getFamilyId()).get(position);
							resendMsg.setState(3);
							chatAdapter.notifyDataSetChanged();
							// 发送后，滚动条滚动到最底部
							chatListView.setSelection(chatListView.getCount() - 1);
							// 更新数据库
							ChatDatabase.getInstance(getApplicationContext())
									.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
											resendMsg, resendMsg.getMsgKey());
							sendVoiceRecord(resendMsg);
						}
					}

				} else if (received.getAction().equals("com.torvetor.client.action.change.audio.mode")) {
					// Keeps the title in step with call mode, using the same text that onResume
					// sets.
					if (app.isCallMode()) {
						titleNameText.setText(getString(R.string.contact) + "  |  "
								+ getString(R.string.call_mode));
					} else {
						titleNameText.setText(getString(R.string.contact));
					}
				} else if (received.getAction().equals("com.torvetor.client.action.adpater.data.change")) {
					chatAdapter.notifyDataSetChanged();
					chatListView.setSelection(chatListView.getCount() - 1);
				} else if (received.getAction().equals("com.torvetor.client.action.cloud.bridge.state.change")) {
					refreshNetworkState();
				} else if (received.getAction().equals("com.torvetor.client.action.play.record.completion")) {
					// Passes the message at that position to the adapter's toggleVoice. Bad
					// indexes and an inactive app are ignored.
					int position = received.getIntExtra("position", -1);
					if (position >= 0 && position < app.getChatMessages(app.getSession().getCurrentWatch()
							.getFamilyId()).size()) {
						if (app.isAppActive()) {
							ChatMessage resendMsg = (ChatMessage) app.getChatMessages(app.getSession().getCurrentWatch()
											.getFamilyId()).get(position);
							if (resendMsg != null) {
								chatAdapter.toggleVoice(resendMsg);
							}
						}
					}
				} else if (received.getAction().equals("com.torvetor.client.action.referesh.watchtitle")) {

					String eid = received.getStringExtra("watch_id");
					received.getStringExtra("battery_level");
					
					// refreshWatchTitle itself ignores watches other than the current one.
					refreshWatchTitle( eid);
					
					if (eid.equals(app.getSession().getCurrentWatch().getEid())) {
						// Battery flag 1 is the state buildBatteryText marks as charging. Its time
						// is saved and refreshTitleTask is moved to 30 minutes from now, so the
						// charging mark is cleared unless another refresh comes first.
						if ((Integer) app.getBatteryFlags().get(eid) == 1) {
							app.setLastRefreshTime(eid, System.currentTimeMillis());
							
							if (handler != null) {
								handler.removeCallbacks(refreshTitleTask);
								handler.postDelayed(refreshTitleTask, 30 * 60 * 1000);
							}
							
						}
					}
					
				}

				else if (received.getAction().equals("com.torvetor.client.action.downlaod.headimg.ok")) {
					chatAdapter.notifyDataSetChanged();
					chatListView.setSelection(chatListView.getCount() - 1);
				}else if(received.getAction().equals("com.imibaby.com.callback.stop")){
					// Sent by the monitor branch of handleResponse; it makes the monitor button
					// usable again after a monitor attempt ends.
					monitorButton.setBackgroundResource(R.drawable.btn_monitor_selector);
					monitorButton.setClickable(true);
				}

			}
		};

		// Every action the receiver checks must be added here, or that broadcast never reaches it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torvetor.client.action.processed.notify");
		intentFilter.addAction("com.torvetor.client.action.resend.chat");
		intentFilter.addAction("com.torvetor.client.action.change.audio.mode");
		intentFilter.addAction("com.torvetor.client.action.adpater.data.change");
		intentFilter.addAction("com.torvetor.client.action.cloud.bridge.state.change");
		intentFilter.addAction("com.torvetor.client.action.play.record.completion");
		intentFilter.addAction("com.torvetor.client.action.referesh.watchtitle");
		intentFilter.addAction("com.torvetor.client.action.downlaod.headimg.ok");
		intentFilter.addAction("com.imibaby.com.callback.stop");
		registerReceiver(receiver7, intentFilter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (app.getForceTasks().get(app.getSession().getCurrentWatch().getEid()) != null) {
			((BackgroundTask) app.getForceTasks().get(app.getSession().getCurrentWatch().getEid())).cancel(
					true);
		}
		unregisterChatReceiver();
		// Pairs with bindService in bindNetService.
		unbindService(netServiceConnection);

		handler.removeCallbacks(refreshTitleTask);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String eid = intent.getStringExtra("EID");
		if (eid != null) {
			app.setCurrentWatch(app.getSession().getWatchById(eid));
		}
		familyId = intent.getStringExtra("familyid");

		if (familyId == null) {
			familyId = app.getSession().getCurrentWatch().getFamilyId();
		}

		if (app.getChatCache().get(app.getSession().getCurrentWatch().getFamilyId()) == null) {
			ArrayList<ChatMessage> chatMsgList = new ArrayList<ChatMessage>();
			ArrayList<ChatMessage> recentMsgList = new ArrayList<ChatMessage>();
			ChatDatabase.getInstance(getApplicationContext())
					.readAllChatMsg2(app.getSession().getCurrentWatch().getFamilyId(), chatMsgList,
							recentMsgList);
			app.getChatCache().put(app.getSession().getCurrentWatch().getFamilyId(),
					chatMsgList);

			if (recentMsgList.size() > 30) {
				ArrayList<ChatMessage> recentMsgList1 = new ArrayList<ChatMessage>();
				int count = recentMsgList.size();
				for (int i = 0; i <= 30; i++) {
					recentMsgList1.add(recentMsgList.get(count - 1 - 30 + i));
				}
				app.getRecentChatCache().put(
						app.getSession().getCurrentWatch().getFamilyId(), recentMsgList1);

			} else {
				app.getRecentChatCache().put(
						app.getSession().getCurrentWatch().getFamilyId(), recentMsgList);
			}
		}

		LayoutInflater inflater = getLayoutInflater();

		chatAdapter = new MessageListAdapter(this, inflater,
				app.getChatMessages(app.getSession().getCurrentWatch().getFamilyId()));

		chatListView.setAdapter(chatAdapter);

		chatListView.setSelection(chatListView.getCount() - 1);

	}

	@Override
	protected void onPause() {
		app.setPageVisible(false);
		MediaPlayerManager.getInstance().releasePlayerAudio(app);
		
		app.getSilentFlags().put(app.getSession().getCurrentWatch().getFamilyId(), 0);
		sensorManager.unregisterListener(this);
		super.onPause();

	}

	@Override
	protected void onResume() {

		MiStatInterface.recordCountEvent("inputpage", "联系界面");
		
		updateMonitorButtons();
		app.setPageVisible(true);
		if (app.isCallMode()) {
			titleNameText.setText(getString(R.string.contact) + "  |  "
					+ getString(R.string.call_mode));
		} else {
			titleNameText.setText(getString(R.string.contact));
		}
		if (statusContent != null) {
			otherText.setText(statusContent);
		}

		// The busy look of the recording button is restored only for a watch that is available and
		// flagged as force recording.
		if (!app.isWatchUnavailable(app.getSession().getCurrentWatch().getEid())) {
			if (app.getForceRecordFlags().get(app.getSession().getCurrentWatch().getEid()) != null
					&& (Boolean) app.getForceRecordFlags().get(app.getSession().getCurrentWatch().getEid())) {
				tingtingButton.setBackgroundResource(R.drawable.listen_for_2);
				forceRecordProgress.setVisibility(View.VISIBLE);
			}

		}

	
		if (!app.isWatchUnavailable(app.getSession().getCurrentWatch().getEid())) {
			if (app.getMonitorFlags().get(app.getSession().getCurrentWatch().getEid()) != null
					&& (Boolean) app.getMonitorFlags().get(app.getSession().getCurrentWatch().getEid())) {
				monitorButton.setBackgroundResource(R.drawable.animation_monitor_ing);
				AnimationDrawable animationDrawable = (AnimationDrawable) monitorButton.getBackground();
				animationDrawable.start();
				monitorButton.setClickable(false);
			} else {
				monitorButton.setBackgroundResource(R.drawable.btn_monitor_selector);
				monitorButton.setClickable(true);
			}
		}

		// The placeholder is shown only when the family has no messages at all.
		if (app.getChatMessages(app.getSession().getCurrentWatch().getFamilyId()).size() == 0) {
			noChatLayout.setVisibility(View.VISIBLE);

		} else {
			noChatLayout.setVisibility(View.GONE);
		}

		// Clears battery flags older than 30 minutes. Otherwise it posts refreshTitleTask for the
		// remaining time: a refresh 10 minutes ago gives 1,800,000 - 600,000 = 1,200,000 ms.
		for (WatchInfo watch : app.getAllWatches()) {
			if (app.getBatteryFlags().get(watch.getEid()) == null) {
				app.setBatteryFlag(watch.getEid(), 0);
			}

			Long ltime = (Long) app.getLastRefreshTimes().get(watch.getEid());
			if (ltime != null && ltime != 0) {
				if ((System.currentTimeMillis() - ltime) >= (30 * 60 * 1000)) {
					app.setBatteryFlag(watch.getEid(), 0);
					continue;
				}
				if(handler!=null){
					handler.postDelayed(refreshTitleTask,
							30 * 60 * 1000 - (System.currentTimeMillis() - ltime));//将余下的时间执行
				}
			}

		}

		// Pairs with the unregisterListener call in onPause, so the sensor is only read while the
		// screen is in front.
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		Intent intent = new Intent("com.torvetor.client.action.new.chat.had.read");
		intent.putExtra("familyid", app.getSession().getCurrentWatch().getFamilyId());
		sendBroadcast(intent);

		SharedPreferences settings = getSharedPreferences(DevOptActivity.PREFS_NAME, 0);
		String currentEnv = settings.getString(DevOptActivity.PREFS_KEY, "");
		currentEnv.equalsIgnoreCase("true");

		refreshNetworkState();
		super.onResume();
	}

	/**
	 * Redraws the status text for eid only when it is the current watch or no current eid is
	 * known. The text is cached in app's watch titles, which onCreate falls back to.
	 */
	private void refreshWatchTitle(String eid) {
		
		String mainWatchId = app.getSession().getCurrentWatch().getEid();
		
		if (mainWatchId != null && !mainWatchId.equals(eid)){
			return;
		}

		String s1 = buildBatteryText(eid);
		otherText.setText(s1);
		
		app.getWatchTitles().put(eid, s1);
		// Show battery-level as "unknown" if the charger doesn't report the status in a full day
		Long reportTime = (Long) app.getBatteryReportTimes().get(eid);
		// 24 * 60 * 60 * 1000 = 86,400,000 ms. If the last battery report is at least that old,
		// the status code becomes 4 and the text becomes "unknown", which matches
		// buildBatteryText's handling of code 4.
		if (app.getBatteryReportTimes() != null && reportTime != null &&
				reportTime != 0 &&
				System.currentTimeMillis() - reportTime >= 24 * 60 * 60 * 1000) {  // 24 hrs without report
			app.setWatchStatusCode(eid, 4);
			otherText.setText(getResources().getText(R.string.watch_state_unknown));
		}
	}

	/**
	 * Three cases. Websocket ready and network up hides the indicator. Network up without the
	 * websocket shows permission_denied when the service reports ready, else "connecting". No
	 * network or no service shows "disconnected".
	 */
	private void refreshNetworkState() {
		if (netService != null && netService.isWebsocketReady() && netService.checkNetworkConnected()) {
			networkStateText.setVisibility(View.GONE);
		} else if (netService != null && netService.checkNetworkConnected()) {
			if (netService.isPermissionDenied()) {
				// Invalid credential
				networkStateText.setText(getResources().getText(R.string.permission_denied));
			} else {
				networkStateText.setText(getResources().getText(R.string.connecting));
			}
			if (networkIndicatorVisible)
				networkStateText.setVisibility(View.VISIBLE);
			else
				networkStateText.setVisibility(View.GONE);
		} else {
			// Update the UI when the internet is disconnected
			networkStateText
					.setText(getResources().getText(R.string.disconnect));
			if (networkIndicatorVisible)
				networkStateText.setVisibility(View.VISIBLE);
			else
				networkStateText.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores a new status code for eid unless one of three cases applies. The watch was seen in
	 * the last 20,000 ms and the code is not 2. The code has not changed, with a missing stored
	 * code counted as 0. Or the watch is not in the session.
	 */
	private void updateWatchStatus(String eid, String modifyTime, int stateflag) {
		if ((stateflag != 2) && (app.lastSeenTimes != null) &&
				(app.lastSeenTimes.get(eid) != null)) {
			// Skip the update when the watch was seen within the last 20 seconds,
			// unless it reports power off.
			long lastSeen = app.lastSeenTimes.get(eid);
			if ((System.currentTimeMillis() - lastSeen) <= 20*1000) {
				return;
			}
		}

		Integer status_code = (Integer) app.getWatchStatusMap().get(eid);
		if (status_code == null) {
			status_code = 0;
		}

		if (status_code.intValue() == stateflag) {
            return;
        }
		if (app.getSession().getWatchById(eid) == null){
			return;
		}
		int batteryLeft = app.getSession().getWatchById(eid).getBattery();
		String watchName = app.getSession().getWatchById(eid).getName();

		app.setWatchStatusCode(eid, stateflag);

	}

	/**
	 * unregisterReceiver throws when the receiver is not registered; that exception is ignored so
	 * onDestroy can go on.
	 */
	private void unregisterChatReceiver() {
		try {
			unregisterReceiver(receiver7);
		} catch (Exception e) {
			// the receiver was not registered
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Handles every response for requests sent with this activity as callback. The cid picks the
	 * branch, rc is the result code and sn is read back from the request's "SN". Unhandled cids
	 * are ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(JSONObject requestJsonRes, JSONObject responseJsonRes) {
		int cid = JsonMessages.getCid(responseJsonRes);
		int rc = JsonMessages.getResultCode(responseJsonRes);
		int sn = (Integer) requestJsonRes.get("SN");

		switch (cid) {
		case 30012: {
			// 30012 carries force-record (sub_action 103) and monitor (sub_action 303) results.
			// The target watch is the first entry of the request's "TEID".
			int subAction = (Integer) ((JSONObject) requestJsonRes.get("PL")).get("sub_action");
			if (103 == subAction) {
				// force record result
				String eid = ((String[]) requestJsonRes.get("TEID"))[0];
				// Timeout (-200): the watchdog is cancelled and the button reset. A failure toast
				// is shown only if the force record was still flagged, then the flag is cleared
				// and the delayed success toast is blocked.
				if (-200 == rc) {
					tingtingButton.setBackgroundResource(R.drawable.btn_chat_selector);
					((BackgroundTask) app.getForceTasks().get(eid)).cancel(true);
					forceRecordProgress.setVisibility(View.INVISIBLE);
					if ((Boolean) app.getForceRecordFlags().get(eid)) {
						ToastHelper.showMultilineToast(app,
								getString(R.string.force_record_fail_tips),
								1);
					}
					app.getForceRecordFlags().put(eid, false);
					// disable the send success toast
					sendSuccessTipsEnabled =  false;
				} else if (-201 == rc || -202 == rc) {
					// -201 and -202 end the force record with a network error toast in place of
					// the generic failure text.
					tingtingButton.setBackgroundResource(R.drawable.btn_chat_selector);
					((BackgroundTask) app.getForceTasks().get(eid)).cancel(true);
					forceRecordProgress.setVisibility(View.INVISIBLE);
					ToastHelper.showMultilineToast(app,
							getString(R.string.phone_network_error_prompt),
							1);
					app.getForceRecordFlags().put(eid, false);
					// disable the send success toast
					sendSuccessTipsEnabled =  false;
				
				} else if (rc < 0) {
					// Any other negative rc ends the force record. Watch status 3 gets the
					// sleep-time failure text; other statuses get the generic one.
					tingtingButton.setBackgroundResource(R.drawable.btn_chat_selector);
					((BackgroundTask) app.getForceTasks().get(eid)).cancel(true);
					forceRecordProgress.setVisibility(View.INVISIBLE);
					app.getForceRecordFlags().put(eid, false);
					int status = (Integer) app.getWatchStatusMap().get(eid);
					if(status == 3){
						ToastHelper.showMultilineToast(app,
								getString(R.string.force_record_fail_by_sleep_time),
								1);
					}else{
						ToastHelper.showMultilineToast(app,
								getString(R.string.force_record_fail_tips),
								1);
					}
					
					// disable the send success toast
					sendSuccessTipsEnabled =  false;
				}
			} else if (303 == subAction) {
				// monitor result
				String eid = ((String[]) requestJsonRes.get("TEID"))[0];
				// The monitor result code is read from the response payload: 1 success, -1
				// rejected, anything else a timeout. rc is consulted only when the payload is
				// missing.
				JSONObject responsevalues = (JSONObject) responseJsonRes.get("PL");
				if (responsevalues != null) {
					int ret = (Integer) responsevalues.get("RC");
					if (ret == 1) {
						ToastHelper.showMultilineToast(this,
								getString(R.string.monitor_success_tips),
								1);
					} else if (ret == -1) {
						ToastHelper.showMultilineToast(this,
								getString(R.string.monitor_reject_tips),
								1);
					} else {
						ToastHelper.showMultilineToast(this,
								getString(R.string.monitor_timeout),
								1);
					}
				} else if (rc == -160) {
					// With no payload, rc -160 gives the sleep-time text for status 3 and
					// set_error7 otherwise. -200 and other codes give the timeout text; -201 and
					// -202 give the network error text.
					int status = (Integer) app.getWatchStatusMap().get(eid);
					if(status == 3){
						ToastHelper.showMultilineToast(app,
								getString(R.string.monitor_fail_by_sleep_time),
								1);
					}else{
						ToastHelper.showMultilineToast(this, getString(R.string.set_error7),
								1);
					}
				} else if (-200 == rc) {
					ToastHelper.showMultilineToast(this,
							getString(R.string.monitor_timeout), 1);
				} else if (rc != -201 && rc != -202) {
					ToastHelper.showMultilineToast(this,
							getString(R.string.monitor_timeout), 1);
				} else {
					ToastHelper.showMultilineToast(this,
							getString(R.string.phone_network_error_prompt),
							0);
				}
				// Every monitor result, success or not, clears the current watch's monitor flag.
				// The broadcast reaches this activity's receiver, which re-enables the monitor
				// button.
				app.getMonitorFlags().put(app.getSession().getCurrentWatch().getEid(), false);
				sendBroadcast(new Intent("com.imibaby.com.callback.stop"));
			}
		}
			break;

		case 30032: {

			JSONObject requestvalues = (JSONObject) requestJsonRes.get("PL");

			int acttype = JsonMessages.getCid(responseJsonRes);
			if (30031 == acttype) {
				if (103 == ((Integer) requestvalues.get("sub_action")).intValue()) {
					String eid = ((String[]) requestJsonRes.get("TEID"))[0];
					tingtingButton.setBackgroundResource(R.drawable.btn_chat_selector);
					((BackgroundTask) app.getForceTasks().get(eid)).cancel(true);
					forceRecordProgress.setVisibility(View.INVISIBLE);
					app.getForceRecordFlags().put(eid, false);
				}

				if (0 == rc) {

					JSONObject responsevalues = (JSONObject) responseJsonRes.get("PL");
					if (responsevalues != null
							&& ((Integer) responsevalues.get("sub_action")).intValue() == 105) {
						Intent intent = new Intent("com.torvetor.client.action.receive.chatmsg");
						intent.putExtra("json_msg", responseJsonRes.toJSONString());
						sendBroadcast(intent);
					}
				}
			}
		}
			break;

		// Result of a sendVoiceKeyed retry. rc 1 finalizes the message. -201 fails it at once.
		// Every other code, including -202 and -203, resends it until the retry limit is passed.
		case 40112: {
			if (1 == rc) {
				if (netService != null) {
					netService.resetCounter();
				}

				// On success the payload is an array whose first element is the stored chat key;
				// it is acknowledged with sendChatAck(chatId, 1).
				JSONArray response = (JSONArray) responseJsonRes.get("PL");

				String chatId = response.get(0).toString();
				
				sendChatAck(chatId,1);

				ChatMessage chatMsg = sendingRecords.get(sn);

				chatMsg.setState(1);

				// The old key is taken before setTimestamp so the database row can be found and
				// rewritten with the server's time.
				String oldkey = chatMsg.getMsgKey();

				int pos = chatId.indexOf("/MSG/");
				String timeValue = chatId.substring(pos + 5);
				// The text after "/MSG/" in the returned key becomes the message timestamp through
				// TimeUtil.keyTimeToTimestamp.
				chatMsg.setTimestamp(TimeUtil.keyTimeToTimestamp(timeValue));

				ChatDatabase.getInstance(getApplicationContext())
						.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(), chatMsg,
								oldkey);

				app.logEvent("janedoe send num:" + chatMsg.getRetryCount());

				// SEND stat report
				reportVoiceStats(sn, true);

				// reportVoiceStats reads the message through sendingRecords.get(sn), so the entry
				// may only be removed after that call.
				sendingRecords.remove(sn);
				notifyChatChanged();

			} else if (-201 == rc) {
				// -201 ends the attempt at once with state 2 and retry count 0, and no statistics
				// are reported.
				ChatMessage pendingMsg = sendingRecords.get(sn);
				pendingMsg.setRetryCount(0);
				pendingMsg.setState(2);
				ChatDatabase.getInstance(getApplicationContext())
						.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
								pendingMsg, pendingMsg.getMsgKey());
				sendingRecords.remove(sn);

				notifyChatChanged();

			} else if (-203 != rc && -202 != rc) {
				// A timeout also raises the service's counter, which a success resets.
				if (-200 == rc) {
					// request timed out: resend until the retry limit is reached
					ChatMessage chatMsg = sendingRecords.get(sn);

					if (netService != null) {
						netService.incrementCounter();
					}

					// Recording sets the retry count to 1 and each resend adds one. Once the count
					// exceeds ChatMessage.MAX_RETRY_COUNT the message is stored with state 2,
					// reported as failed and removed.
					if (chatMsg.getRetryCount() > ChatMessage.MAX_RETRY_COUNT) {
						// SEND stat report
						reportVoiceStats(sn, false);

						app.logEvent("janedoe 1111 send num:" + chatMsg.getRetryCount());
						chatMsg.setState(2);
						chatMsg.setRetryCount(0);
						ChatDatabase.getInstance(getApplicationContext())
								.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
										chatMsg, chatMsg.getMsgKey());
						sendingRecords.remove(sn);

						notifyChatChanged();

					} else {
						int count = chatMsg.getRetryCount() + 1;
						chatMsg.setRetryCount(count);
						app.logEvent("janedoe 2222 send num:" + chatMsg.getRetryCount());
						// The resend registers the message under a new sn before the old sn is
						// removed, so the message is never missing from sendingRecords.
						sendVoiceKeyed(chatMsg);
						sendingRecords.remove(sn);
					}
				} else {
					ChatMessage chatMsg = sendingRecords.get(sn);

					if (chatMsg.getRetryCount() > ChatMessage.MAX_RETRY_COUNT) {
						// SEND stat report
						reportVoiceStats(sn, false);

						app.logEvent("janedoe 111 send num:" + chatMsg.getRetryCount());
						chatMsg.setState(2);
						chatMsg.setRetryCount(0);
						ChatDatabase.getInstance(getApplicationContext())
								.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
										chatMsg, chatMsg.getMsgKey());
						sendingRecords.remove(sn);

						notifyChatChanged();

					} else {
						int count = chatMsg.getRetryCount() + 1;
						chatMsg.setRetryCount(count);
						app.logEvent("janedoe 222 send num:" + chatMsg.getRetryCount());
						sendVoiceKeyed(chatMsg);
						sendingRecords.remove(sn);
					}
				}

			} else {
				// Unlike the 70092 branch, -203 and -202 here still resend until the retry limit
				// is passed.
				ChatMessage chatMsg = sendingRecords.get(sn);

				if (chatMsg.getRetryCount() > ChatMessage.MAX_RETRY_COUNT) {
					// SEND stat report
					reportVoiceStats(sn, false);

					app.logEvent("janedoe 333 send num:" + chatMsg.getRetryCount());
					chatMsg.setState(2);
					chatMsg.setRetryCount(0);
					ChatDatabase.getInstance(getApplicationContext())
							.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
									chatMsg, chatMsg.getMsgKey());
					sendingRecords.remove(sn);

					notifyChatChanged();

				} else {
					int count = chatMsg.getRetryCount() + 1;
					chatMsg.setRetryCount(count);
					app.logEvent("janedoe 444 send num:" + chatMsg.getRetryCount());
					sendVoiceKeyed(chatMsg);
					sendingRecords.remove(sn);
				}

			}

		}
			break;

		// Reply to the key request made after binding. It applies battery, status and operation
		// mode for the request's EID. Each handler ignores null or empty values, and an rc other
		// than 1 is only logged.
		case 60052: {
			JSONObject requestvalues = (JSONObject) requestJsonRes.get("PL");
			JSONObject responsevalues = (JSONObject) responseJsonRes.get("PL");

			if (1 == rc) {
				if (requestvalues != null && responsevalues != null) {
					String eid = (String) requestvalues.get("EID");
					String battery = (String) responsevalues.get("battery_level");
					String StateFlag = (String) responsevalues.get("watch_status");
					String op_value = (String) responsevalues.get("operation_mode_value");

					handleBatteryReport(eid, battery);
					handleWatchStatus(eid, StateFlag);
					handleOperationMode(eid, op_value);
				}
			} else {
				LogUtil.error("mapmget error rc = " + rc);
			}
		}
			break;

		// Result of sendVoiceRecord, handled like 40112. Differences: the key is read from a "Key"
		// field, success sends no acknowledgement, a timeout also pings the websocket, and resends
		// go through sendVoiceRecord.
		case 70092: {
			if (1 == rc) {
				if (netService != null) {
					netService.resetCounter();
				}

				JSONObject response = (JSONObject) responseJsonRes.get("PL");

				String chatId = (String) response.get("Key");
				ChatMessage chatMsg = sendingRecords.get(sn);

				chatMsg.setState(1);

				String oldkey = chatMsg.getMsgKey();

				int pos = chatId.indexOf("/MSG/");
				String timeValue = chatId.substring(pos + 5);
				chatMsg.setTimestamp(TimeUtil.keyTimeToTimestamp(timeValue));

				ChatDatabase.getInstance(getApplicationContext())
						.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(), chatMsg,
								oldkey);

				app.logEvent("janedoe send num:" + chatMsg.getRetryCount());
				// SEND stat report
				reportVoiceStats(sn, true);

				sendingRecords.remove(sn);
				notifyChatChanged();

			} else if (-201 == rc) {
				ChatMessage pendingMsg = sendingRecords.get(sn);
				pendingMsg.setRetryCount(0);
				pendingMsg.setState(2);
				ChatDatabase.getInstance(getApplicationContext())
						.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
								pendingMsg, pendingMsg.getMsgKey());
				sendingRecords.remove(sn);

				notifyChatChanged();

			} else if (-203 != rc && -202 != rc) {
				if (-200 == rc) {
					// request timed out: resend until the retry limit is reached
					ChatMessage chatMsg = sendingRecords.get(sn);
					if (netService != null) {
						netService.incrementCounter();
					}
					// A timeout sends a manual ping when the websocket still reports ready.
					if (netService != null && netService.isWebsocketReady()) {
						app.logEvent("manualping Historicalrecord docallback");
						netService.sendManualPing();
					}

					if (chatMsg.getRetryCount() > ChatMessage.MAX_RETRY_COUNT) {

						// SEND stat report
						reportVoiceStats(sn, false);

						app.logEvent("janedoe 1111 send num:" + chatMsg.getRetryCount());
						chatMsg.setState(2);
						chatMsg.setRetryCount(0);
						ChatDatabase.getInstance(getApplicationContext())
								.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
										chatMsg, chatMsg.getMsgKey());
						sendingRecords.remove(sn);

						notifyChatChanged();

					} else {
						int count = chatMsg.getRetryCount() + 1;
						chatMsg.setRetryCount(count);
						app.logEvent("janedoe 2222 send num:" + chatMsg.getRetryCount());
						sendVoiceRecord(chatMsg);
						sendingRecords.remove(sn);
					}
				} else {
					ChatMessage chatMsg = sendingRecords.get(sn);

					if (chatMsg.getRetryCount() > ChatMessage.MAX_RETRY_COUNT) {
						// SEND stat report
						reportVoiceStats(sn, false);

						app.logEvent("janedoe 111 send num:" + chatMsg.getRetryCount());
						chatMsg.setState(2);
						chatMsg.setRetryCount(0);
						ChatDatabase.getInstance(getApplicationContext())
								.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
										chatMsg, chatMsg.getMsgKey());
						sendingRecords.remove(sn);

						notifyChatChanged();

					} else {
						int count = chatMsg.getRetryCount() + 1;
						chatMsg.setRetryCount(count);
						app.logEvent("janedoe 222 send num:" + chatMsg.getRetryCount());
						sendVoiceRecord(chatMsg);
						sendingRecords.remove(sn);
					}
				}

			} else {
				// no retry for these result codes
				ChatMessage chatMsg = sendingRecords.get(sn);

				// SEND stat report
				reportVoiceStats(sn, false);

				// The message is reported as failed, stored with state 2 and retry count 0, and
				// removed.
				app.logEvent("janedoe 333 send num:" + chatMsg.getRetryCount());
				chatMsg.setState(2);
				chatMsg.setRetryCount(0);
				ChatDatabase.getInstance(getApplicationContext())
						.updateChatMsg2(app.getSession().getCurrentWatch().getFamilyId(),
								chatMsg, chatMsg.getMsgKey());
				sendingRecords.remove(sn);

				notifyChatChanged();
			}

		}
			break;

		default:
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Ignores empty events and all readings while in call mode. Otherwise it routes audio again
	 * only when the proximity state changes, passing true for NEAR and false for FAR.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.values == null) {
			return;
		}
		if (event.values.length == 0) {
			return;
		}
		if (!app.isCallMode()) {
			State newProximityState = proximityStateOf(event.values[0]);
			if (newProximityState == proximityState) {
				return;
			}
			proximityState = newProximityState;
			if (proximityState == State.FAR) {
				MediaPlayerManager.getInstance().setAudioRoute(app.audioStreamType, app,
						false);
			} else {
				MediaPlayerManager.getInstance().setAudioRoute(app.audioStreamType, app,
						true);
			}
		}

	}

	/**
	 * Places each guide bubble next to the button it explains, then shows the bubble for the saved
	 * step. Measured sizes are only known once the window is laid out, which is why this runs on
	 * focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean has) {
		super.onWindowFocusChanged(has);

		int[] location = new int[2];
		dialButton.getLocationOnScreen(location);
		// The record bubble's left edge sits 2/5 of the way across the dial button and its bottom
		// edge at the button's top. A button at x 100 that is 50 wide puts the bubble at x 120.
		PopupPositioner.positionAt(guideRecordLayout,location[0] + dialButton.getMeasuredWidth() * 2 / 5,
				location[1] - guideRecordLayout.getMeasuredHeight());
		monitorButton.getLocationOnScreen(location);
		PopupPositioner.positionAt(guideListenLayout,location[0] + monitorButton.getMeasuredWidth() * 3 / 4, location[1]
				- guideListenLayout.getMeasuredHeight() * 4 / 5);
		tingtingButton.getLocationOnScreen(location);
		PopupPositioner.positionAt(guideGroupLayout,location[0] - guideGroupLayout.getMeasuredWidth(), location[1]
				- guideGroupLayout.getMeasuredHeight() * 4 / 5);
		familyDataButton.getLocationOnScreen(location);
		PopupPositioner.positionAt(guideCheckLayout,location[0] - guideCheckLayout.getMeasuredWidth() * 9 / 10, location[1]
				+ guideCheckLayout.getMeasuredHeight()/ 2);
		switch (guideStep) {
		case 65535:
			guideRecordLayout.setVisibility(View.VISIBLE);
			break;
		case 65521:
			guideListenLayout.setVisibility(View.VISIBLE);
			break;
		case 65297:
			guideGroupLayout.setVisibility(View.VISIBLE);
			break;
		case 61713:
			guideCheckLayout.setVisibility(View.VISIBLE);
			break;
		// The final step hides the whole guide overlay on later visits.
		case 4369:
			guideControlLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Current guide step. It is loaded from the "first_in_hisrec" pref in initViews and saved
	 * after every tap on the overlay.
	 */
	private int guideStep;

	/**
	 * Only one hide task is kept; starting another cancels the previous one.
	 */
	private BackgroundTask<String, Long, String> recordingHideTask;

	/**
	 * Set in bindNetService and passed to unbindService in onDestroy.
	 */
	private ServiceConnection netServiceConnection;

	/**
	 * Hides the recording indicator at once through the progress update. It hides it again after a
	 * 2,000 ms sleep, with any earlier hide task cancelled first.
	 */
	private void hideRecordingIndicator() {
		if (recordingHideTask != null) {
			recordingHideTask.cancel(true);
		}

		recordingHideTask = new BackgroundTask<String, Long, String>() {
			@Override
			protected String doInBackground(String... params) {
				String rc = params[0];
				publishProgress(2000L);

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return rc;
			}

			@Override
			protected void onPostExecute(String rc) {
				super.onPostExecute(rc);
				recordingIndicatorLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Long... times) {
				recordingIndicatorLayout.setVisibility(View.INVISIBLE);
			}
		};
		recordingHideTask.execute("eewewerewr234");

	}

	/**
	 * An unavailable watch gets both monitor and recording buttons disabled with their inactive
	 * images. An available one gets both enabled with their normal selectors.
	 */
	private void updateMonitorButtons() {
		if (app.isWatchUnavailable(app.getSession().getCurrentWatch().getEid())) {
			monitorButton.setClickable(false);
			monitorButton.setBackgroundResource(R.drawable.listen_to_1);

			tingtingButton.setClickable(false);
			tingtingButton.setBackgroundResource(R.drawable.listen_for_1);
		} else {
			monitorButton.setClickable(true);
			monitorButton.setBackgroundResource(R.drawable.btn_monitor_selector);

			tingtingButton.setClickable(true);
			tingtingButton.setBackgroundResource(R.drawable.btn_chat_selector);
		}
	}

	/**
	 * Builds the monitor prompt from five colored HTML fragments, two of them naming the current
	 * watch, and opens an input dialog pre-filled with localMonitorNumber. The extra button opens
	 * SetMonitorNumberActivity; its result comes back through onActivityResult.
	 */
	private void showMonitorDialog(final String localMonitorNumber) {

		String notice1 = "<font color=\"#a3a3a3\">"
				+ this.getString(R.string.send_number) + "</font>";
		String notice2 = "<font color=\"#a3a3a3\">\""
				+ app.getSession().getCurrentWatch().getName() + "\"</font>";
		String notice3 = "<font color=\"#a3a3a3\">"
				+ this.getString(R.string.send_number_tips_0) + "</font>";
		String notice4 = "<font color=\"#12a7e5\">\""
				+ app.getSession().getCurrentWatch().getName() + "\""
				+ this.getString(R.string.send_number_tips_1) + "</font>";
		String notice5 = "<font color=\"#a3a3a3\">" 
				+ this.getString(R.string.send_number_tips_end) + "</font>";
		
		String msg = notice1 + notice2 + notice3 + notice4 + notice5;
		
		
		DialogFactory.createSelectInputDialog(this, 18, 0,
				this.getString(R.string.send_monitor_request), Html.fromHtml(msg), localMonitorNumber,
				getString(R.string.input_number), new DialogFactory.InputListener() {

					@Override
					public void onInput(View view, String input) {
					}
				}, getText(R.string.cancel).toString(), new DialogFactory.InputListener() {

					@Override
					public void onInput(View view, String input) {
						// A non-empty number is saved for this watch and the request is sent. The
						// monitor flag is then set and the button animated and disabled until the
						// monitor branch of handleResponse broadcasts the stop action.
						if (input != null && input.length() > 0) {
							// store the input value
							app.putStringPref(app.getSession().getCurrentWatch().getEid()
											+ "monitor_number", input);
							sendMonitorRequest(input);
							
							app.getMonitorFlags().put(app.getSession().getCurrentWatch().getEid(), true);
							monitorButton.setBackgroundResource(R.drawable.animation_monitor_ing);
							AnimationDrawable animationDrawable = (AnimationDrawable) monitorButton.getBackground();
							animationDrawable.start();
							monitorButton.setClickable(false);
							
						} else {
							ToastHelper.showTextToast(Historicalrecord.this,
									Historicalrecord.this.getString(R.string.number_can_not_be_null));
						}
					}
				}, getText(R.string.confirm).toString(), getResources().getDrawable(
					R.drawable.btn_pick_contact_selector), new DialogFactory.InputListener() {

					@Override
					public void onInput(View view, String input) {
						Intent intent = new Intent(Historicalrecord.this,
								SetMonitorNumberActivity.class);
						intent.putExtra("watch_id", app.getSession().getCurrentWatch().getEid());
						startActivityForResult(intent, 0);
					}
				}).show();
	}

	@SuppressWarnings("unchecked")
	private void sendMonitorRequest(String number) {
		RequestState request = new RequestState();
		request.setCallback(this);
		String monitorEids[] = new String[1];
		
		String mEid = app.getSession().getCurrentWatch().getEid();
		monitorEids[0] = mEid;
		
		String now = TimeUtil.getNowMillisString();
		JSONObject pl = new JSONObject();
		pl.put("sub_action", 303);
		pl.put("phone_num", number);
		pl.put("EID", monitorEids);
		pl.put("timestamp", now);

		JSONObject jsonMessage = JsonMessages.buildEidRequest(30011,
				Long.valueOf(TimeUtil.getNowMillisString()).intValue(), app.getSessionId(), null,
				monitorEids, pl);

		request.setResponse(jsonMessage);

		getApp().getNetService().enqueueFirst(request);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the pick-contact screen. The dialog reopens with the returned number
		// or, if none came back, the saved one.
		if (requestCode == 0) {
			String number = null;
			if (data!=null) number = data.getStringExtra("number");
			if (number == null || number.length()== 0){
				number = app.getStringPref(
					app.getSession().getCurrentWatch().getEid() + "monitor_number", "");
			}
			showMonitorDialog(number);
		} 
	}
	/**
	 * Counters for one send, or for one merged stored entry. The fields follow the 13
	 * comma-separated values kept in "voice_send", in this order.
	 */
	class VoiceSendStats {
		public int totalCount;
		public int connectedCount;
		public int failedCount;
		public int under5sCount; 
		public int under5sSeconds;
		public int under10sCount;
		public int under10sSeconds;
		public int under20sCount;
		public int under20sSeconds;
		public int under40sCount;
		public int under40sSeconds;
		public int under60sCount;
		public int under60sSeconds;
	}

	
	@SuppressWarnings("unchecked")
	private void reportVoiceStats(int sn, boolean success){
		VoiceSendStats stats = new VoiceSendStats();
			
		 Date date = new Date();
		 DateFormat mdf = new SimpleDateFormat("yyyyMMddHH");
		 DateFormat mmdf = new SimpleDateFormat("yyyyMMdd");
		 String watchId = "";
		 ChatMessage chatMsg = sendingRecords.get(sn);

			// Statistics are keyed by the first watch of the message's group. If the group is not
			// in the session, nothing is recorded.
			if(app.getSession().getGroupById(chatMsg.getWatchId()) != null){
				watchId = ((WatchInfo) app.getSession().getGroupById(chatMsg.getWatchId()).getWatches().get(0)).getEid();
			} else {
				return;
			}

			
			Boolean updateSuccess = false;
			
			long recordTime = chatMsg.getSendTime();
			long elapsedTime = (System.currentTimeMillis() - recordTime);
			
			// Characters 8 and 9 of the formatted send time name the hour-based event, for example
			// "Chat_to_server_14".
			String hour = TimeUtil.formatDateTime(chatMsg.getSendTime()).substring(8, 10);
			String hourBasedEvent = "Chat_to_server_" + hour;
			
			
			stats.totalCount = 1;
			String resultKey = "5";
			
			// A success is sorted by elapsed time. For 7,300 ms: connectedCount 1, under10sCount
			// 1, under10sSeconds 7 and resultKey "10". From 60,000 ms on, even a success is
			// counted as failed.
			if (!success){
				stats.failedCount = 1;
			} else if (elapsedTime  < 5*1000) { // 0~ 5s
				stats.connectedCount = 1;
				stats.under5sCount = 1;
				stats.under5sSeconds = (int)(elapsedTime/1000);
			}else if (elapsedTime  < 10*1000) { // 5~ 10s
				stats.connectedCount = 1;
				stats.under10sCount = 1;
				stats.under10sSeconds = (int)(elapsedTime/1000);
				resultKey = "10";
			}else if (elapsedTime  < 20*1000) { // 10~ 20s
				stats.connectedCount = 1;
				stats.under20sCount = 1;
				stats.under20sSeconds = (int)(elapsedTime/1000);
				resultKey = "20";
			}else if (elapsedTime  < 30*1000) { // 20~ 30s
				stats.connectedCount = 1;
				stats.under40sCount = 1;
				stats.under40sSeconds = (int)(elapsedTime/1000);
				resultKey = "30";
			} else if (elapsedTime  < 40*1000) { // 30~ 40s
				stats.connectedCount = 1;
				stats.under40sCount = 1;
				stats.under40sSeconds = (int)(elapsedTime/1000);
				resultKey = "40";
			} else if (elapsedTime  < 60*1000) { // 40~ 60s
				stats.connectedCount = 1;
				stats.under60sCount = 1;
				stats.under60sSeconds = (int)(elapsedTime/1000);
				resultKey = "60";
			} else {
				stats.failedCount = 1;
				resultKey = "fail";
			}
			
			
			
			MiStatInterface.recordCalculateEvent("Chat_to_server", "ok_"+resultKey, (long)(elapsedTime/1000));
			MiStatInterface.recordCalculateEvent(hourBasedEvent, "ok_"+resultKey, (long)(elapsedTime/1000));
			
			
			String statListStr=app.getStringPref("cloudbridge_stat"+ app.getSession().getUserId(), null);
			
			JSONArray statList = null;
			if (statListStr == null){
				statList = new JSONArray();
			} else {
				statList =(JSONArray) JSONValue.parse(statListStr);
				// The first stored entry decides the day of the whole list. When its yyyyMMdd
				// differs from today, the list is emptied before today's data is added.
				String old_stat_time = ((JSONObject)statList.get(0)).get("timestamp").toString().substring(0,8);
				if (!old_stat_time.equals(mmdf.format(date).toString())){
					
					// keep the previous day's statistics once
					String statyesListStr=app.getStringPref("cloudbridge_yestoday_stat"+ app.getSession().getUserId(), "**********");
					if (statyesListStr.equals("**********")){
						app.putStringPref("cloudbridge_yestoday_stat"+ app.getSession().getUserId(),statListStr);
					}
					
					statList.clear();
					
				}
				
			}
			Iterator<Object> itr= statList.iterator();
			JSONObject perStat;
			while(itr.hasNext())
			{
				perStat = (JSONObject) itr.next();
				
				// Only an entry with the same watch and the same yyyyMMddHH hour is merged into;
				// other entries are kept as they are.
				if ((((String)perStat.get("EID")).equals(watchId))&&((((String)perStat.get("timestamp")).equals(mdf.format(date).toString())))) 
				{
					
					// Each of the 13 numbers is cut off at the next comma and added to the
					// counters. Stored "3,2,1,2,4,0,0,0,0,0,0,0,0" plus a 3-second success becomes
					// "4,3,1,3,7,0,0,0,0,0,0,0,0".
					String statStr = (String)perStat.get("voice_send");
					int pos1 = statStr.indexOf(",");
					String statStr1 = statStr.substring(pos1+1);
					
					//=============total count=============
					stats.totalCount += Integer.valueOf(statStr.substring(0, pos1));
					
					int pos2 = statStr1.indexOf(",");
					String statStr2 = statStr1.substring(pos2+1);
		
					//=============connected count=============
					stats.connectedCount += Integer.valueOf(statStr1.substring(0, pos2));
					
					int pos3 = statStr2.indexOf(",");
					String statStr3 = statStr2.substring(pos3+1);
				
					//=============failed count=============
					stats.failedCount += Integer.valueOf(statStr2.substring(0, pos3));
			
					int pos4 = statStr3.indexOf(",");
					String statStr4 = statStr3.substring(pos4+1);
				
					//=============0~5s count=============
					stats.under5sCount += Integer.valueOf(statStr3.substring(0, pos4));
					
					int pos5 = statStr4.indexOf(",");
					String statStr5 = statStr4.substring(pos5+1);
					
					//=============0~5s connected seconds=============
					stats.under5sSeconds += Integer.valueOf(statStr4.substring(0, pos5));
					
					
					int pos6 = statStr5.indexOf(",");
					String statStr6 = statStr5.substring(pos6+1);
				
					//=============5~10s count=============
					stats.under10sCount += Integer.valueOf(statStr5.substring(0, pos6));
		
					int pos7 = statStr6.indexOf(",");
					String statStr7 = statStr6.substring(pos7+1);
		
					//=============5~10s connected seconds=============
					stats.under10sSeconds += Integer.valueOf(statStr6.substring(0, pos7));
					
					int pos8 = statStr7.indexOf(",");
					String statStr8 = statStr7.substring(pos8+1);
				
					//=============10~20s count=============
					stats.under20sCount += Integer.valueOf(statStr7.substring(0, pos8));
		
					int pos9 = statStr8.indexOf(",");
					String statStr9 = statStr8.substring(pos9+1);
		
					//=============10~20s connected seconds=============
					stats.under20sSeconds += Integer.valueOf(statStr8.substring(0, pos9));
					
					
					int pos10 = statStr9.indexOf(",");
					String statStr10 = statStr9.substring(pos10+1);
				
					//=============20~40s count=============
					stats.under40sCount += Integer.valueOf(statStr9.substring(0, pos10));
		
					
					int pos11 = statStr10.indexOf(",");
					String statStr11 = statStr10.substring(pos11+1);
		
					//=============20~40s connected seconds=============
					stats.under40sSeconds +=Integer.valueOf(statStr10.substring(0, pos11));
					
					int pos12 = statStr11.indexOf(",");
					String statStr12 = statStr11.substring(pos12+1);
				
					//=============40~60s count=============
					stats.under60sCount += Integer.valueOf(statStr11.substring(0, pos12));

					//=============40~60s connected seconds=============
					stats.under60sSeconds += Integer.valueOf(statStr12);
					
		
					String tmpStr1 = stats.totalCount +","+
							stats.connectedCount+","+
							stats.failedCount+","+
							stats.under5sCount+","+
							stats.under5sSeconds+","+
							stats.under10sCount+","+
							stats.under10sSeconds+","+
							stats.under20sCount+","+
							stats.under20sSeconds+","+
							stats.under40sCount+","+
							stats.under40sSeconds+","+
							stats.under60sCount+","+
							stats.under60sSeconds;
					
					perStat.put("voice_send", tmpStr1);
					
					updateSuccess = true;
				}
			}
			
			// With no entry for this watch and hour, a new one is added with zeroed voice_recv and
			// location fields and this send's counts.
			if (!updateSuccess){
				JSONObject valueObj1 = new JSONObject();
				valueObj1.put("EID", watchId);
				valueObj1.put("timestamp",mdf.format(date).toString());
				
				valueObj1.put("voice_recv", "0,0");
				valueObj1.put("location", "0,0,0,0,0,0,0,0,0,0,0,0,0");
				String str2 = stats.totalCount +","+
									stats.connectedCount+","+
									stats.failedCount+","+
									stats.under5sCount+","+
									stats.under5sSeconds+","+
									stats.under10sCount+","+
									stats.under10sSeconds+","+
									stats.under20sCount+","+
									stats.under20sSeconds+","+
									stats.under40sCount+","+
									stats.under40sSeconds+","+
									stats.under60sCount+","+
									stats.under60sSeconds;
				valueObj1.put("voice_send",str2);
				
				
				statList.add(valueObj1);
				
			}
			
			// The whole list is written back on every call, replacing the stored JSON.
			app.putStringPref("cloudbridge_stat"+ app.getSession().getUserId(),statList.toString());
			
		
 }
}
