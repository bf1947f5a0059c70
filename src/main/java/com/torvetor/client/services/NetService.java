/*
 * Keeps one encrypted WebSocket link to the backend open and turns server traffic into app state,
 * database rows, notifications and broadcasts. Requests are RequestState objects sent by
 * sendNetMsg and held in pendingRequests until a reply arrives with the same SN and a CID one
 * higher. Replies and synthetic error replies go through MessageHandler to dispatchResponse, which
 * calls the request's listener, the shared one from initResponseListener, or onResponse. Many
 * pushes are rebroadcast and come back through the receivers of registerMessageReceiver and
 * registerActionReceiver, which also run the 20-second loop alarm and the heartbeat. onCreate must
 * run first, since it assigns app and handler.
 */
package com.torvetor.client.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.util.Base64;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.content.ContentUris;
import android.text.Html;
import android.widget.Toast;
import android.os.IBinder;
import android.os.Vibrator;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.R;
import com.torvetor.client.activitys.Historicalrecord;
import com.torvetor.client.activitys.MainActivity;
import com.torvetor.client.activitys.SetDeviceNumberActivity;
import com.torvetor.client.activitys.WelcomeActivity;
import com.amap.api.maps.model.LatLng;

import config.ApnConstants;
import app.chat.LocationDao;
import app.network.ResponseListener;
import app.model.DeviceInfo;
import app.model.FamilyGroup;
import app.model.LocationInfo;
import app.model.RequestState;
import app.model.OfflineMapData;
import app.model.TimeRule;
import app.model.WatchInfo;
import app.util.BackgroundTask;
import util.DeviceUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.endpoint.WebSocketEndpoint;
import app.endpoint.EndpointListener;
import app.model.ChatMessage;
import app.model.GeoFence;
import app.chat.ChatDatabase;
import app.util.CipherUtil;
import app.util.FileUtil;
import spam.SpamFilter;
import app.model.CityEntry;
import app.model.SenderInfo;
import app.chat.ConversationStore;
import util.RsaUtil;
import security.ssl.LocalTlsContext;
import app.util.DialogUtil;
import app.util.ToastHelper;
import app.push.PushConfig;
import app.util.HashUtil;
import dx.client.api.EndpointFactory;
import app.model.TraceTimes;
import app.util.FileUriUtil;
import app.chat.ContactDao;
import app.chat.UserRelationDao;
import app.model.TimeSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.security.SecureRandom;
import java.util.Iterator;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;


/**
 * Runs as a bound service (through LocalBinder) and as a sticky started service. As a
 * ResponseListener it receives its own login, group-query and resume replies, plus any message
 * that dispatchResponse cannot match to a pending request.
 */
public class NetService extends Service implements ResponseListener {

	private static String TAG = "NetService";
	private TorvetorApp app;
	/**
	 * Session AES key of 16 characters, used by CipherUtil as both key and IV.
	 * sendWebsocketEndpointMsg creates it for handshake messages and saves it as aes_key, onCreate
	 * reloads it from that preference, and both receive paths decrypt with it.
	 */
	private String aesKey = null;
	/**
	 * Static, so it is shared by every instance of the service. runQueueLoop reconnects once it
	 * exceeds MAX_NO_PONG; isHeartbeatStale and resetCounter zero it, and incrementCounter raises
	 * it.
	 */
	private static int counter;

	/**
	 * Base64 text of the built-in RSA public key. getServerPublicKey uses it when the
	 * server_public_key preference is blank, and the chosen key encrypts each new AES session key
	 * into the PT1 field.
	 */
	private static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHlQ1eMFOWFHAF0d278lqmQvskvIjnOgk9QpMoeddV0ZsEyEe/8EjNpp+xzLa6ScftZLBJy1KIPUku1gqacAv1Cr91vS5GPrPGSEowH34ErGHCmJ6v+TV0CX+GA5l+cXsIB6qjsqeDwsuL9qy69v4bgDxwwb4BTqj4yrtC6iIhIwIDAQAB";
	/**
	 * With this value of 2, runQueueLoop forces a reconnect once counter reaches 3 or more, even
	 * while wsConnected is still true.
	 */
	private static int MAX_NO_PONG = 2;

	/**
	 * Target for what-4096 messages, which MessageHandler copies across together with their data;
	 * while it is null those messages are dropped.
	 */
	private Handler mainHandler = null;

	private Handler backgroundHandler = null;

	private Handler timerHandler = null;

	/**
	 * The MessageHandler created in onCreate. Replies, error replies and timeouts are posted to it
	 * from socket and background threads, so dispatching runs on the looper of the thread that ran
	 * onCreate.
	 */
	private Handler handler = null;

	/**
	 * Requests that were sent, or refused, and are still waiting for a reply. sendNetMsg adds to
	 * it; dispatchResponse removes an entry once a reply matches it (same SN, reply CID = request
	 * CID + 1). Most readers lock the service object first.
	 */
	private List<RequestState> pendingRequests = new ArrayList<RequestState>();


	/**
	 * Extra ping rounds left after scheduleRetry sets this to 10. While it is above zero, each
	 * pong takes one off, broadcasts the round-trip time and sends the next ping two seconds
	 * later; at zero a pong resets the heartbeat instead.
	 */
	private int retryCount = 0;

	private LocalBinder binder = new LocalBinder();

	/**
	 * Scratch reference to the user's family list, set while onResponse removes a group the user
	 * was taken out of.
	 */
	private ArrayList<FamilyGroup> groups;

	/**
	 * Shared reply listener built by initResponseListener and attached to most requests made here.
	 * It stays null until initResponseListener runs in onCreate. A request whose listener is null
	 * has its reply handled by onResponse.
	 */
	private ResponseListener callback;

	/**
	 * Holds the result of the last checkNetworkConnected call.
	 */
	private boolean reconnecting = false;

	private String defaultServerIp = "203.0.113.10";
	private int serverPort = 3014;
	/**
	 * Static wall-clock time of the last resetHeartbeat. isHeartbeatTimeout measures from it, and
	 * while it is still 0 no heartbeat timeout is reported.
	 */
	public static long lastHeartbeatTime;
	/**
	 * This receiver gets the system and service-control actions (registerActionReceiver);
	 * networkReceiver gets the rebroadcast server pushes (registerMessageReceiver).
	 * unregisterReceivers removes both.
	 */
	private BroadcastReceiver receiver;
	private BroadcastReceiver networkReceiver;
	private boolean loggingIn = false;
	private int connectAttempts = 0;
	private boolean stopRequested = false;
	private int reconnectAttempts = 0;
	/**
	 * Time at which sendPing last pinged; pong handling subtracts it from the current time to
	 * report latency in the ACTION_PING_RESULT broadcast.
	 */
	private long lastHeartbeat;
	/**
	 * Number of milliseconds the last successful open took, stored by setTimeout from onOpen.
	 */
	private long lastConnectTime;
	/**
	 * Delay until the next heartbeat alarm: 4 * 60 * 1000 + 30000 = 270000 ms. After each
	 * heartbeat alarm it drops to 20000, so a missing pong is checked again 20 s later;
	 * resetHeartbeat sets it back to 270000.
	 */
	private int heartbeatInterval = 4 * 60 * 1000 + 30000;

	private String httpIp;
	/**
	 * Host used to build the socket URLs. getWsUrl fills it from the websocket_ip_addr preference
	 * when it is null, resolveDomain sets it after a lookup, and countNoPong clears it so that the
	 * next connect resolves the domain again.
	 */
	private String serverHost;

	private DeviceInfo deviceInfo = new DeviceInfo();

	/**
	 * Counts closes with code -1 and open timeouts; on the third one countNoPong clears the server
	 * host.
	 */
	private int failCount = 0;
	/**
	 * Number of login requests sendLogin has built; isRelogin compares it with 1 to tell a
	 * reconnect login from the first one.
	 */
	private int loginCount = 0;
	/**
	 * Uptime at which the current connect attempt began. onOpen subtracts it from connectedTime to
	 * get the open duration, and both onClose and onOpen restart it.
	 */
	private long connectStartTime;
	private long connectedTime;

	/**
	 * One-shot completion for resolveDomain. It runs on the lookup's background thread, and only
	 * when the lookup yields an address.
	 */
	public static interface Callback2 {
		void onComplete();
	}

	/**
	 * Shared working list of TimeRule entries. loadWatchList and appendWatchList add to it,
	 * saveWatchList writes it out, and updateSilentTimes clears it before refilling it. It is
	 * package-private and not synchronized.
	 */
	List<TimeRule> events = new ArrayList<TimeRule>();

	private boolean initialized = false;
	private boolean released = false;

	/**
	 * Handed out by onBind so that components in the same process can get this service object
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public NetService getService() {
			return NetService.this;
		}
	}
  /**
   * RC values that sendNetMsg puts into a synthetic error reply: -201 no network, -202 socket not
   * open, -203 logged-in link required but the session is not logged in. expirePending uses -200
   * for timeouts.
   */
  private static final int ERROR_SESSION_INVALID = -201;
  private static final int ERROR_SOCKET_INVALID = -202;
  private static final int ERROR_CANNOT_PERSISTENT = -203;
  /**
   * Reply wait in milliseconds given to a few requests; expirePending counts it down by 20000 on
   * each loop tick.
   */
  private static final int TIMEOUT_REQUEST = 60 * 1000;
  /**
   * Message what for a reply or error reply to dispatch at once. Its value is 8192, the same value
   * handleReceived and expirePending use.
   */
  private static final int MSG_ERROR = 8192;
  /**
   * Message what for an error reply sent with a delay. MessageHandler dispatches it only if a
   * request with the same SN is still pending.
   */
  private static final int MSG_TIMEOUT_ACTIVE = 20480;
  /**
   * Connect attempts made while an endpoint object already exists. checkFailures forces a close on
   * the third; resetRetryCount zeros it after each teardown.
   */
  private int counterZ = 0;
	/**
	 * While this is true, an open timeout does nothing.
	 */
	private boolean reconnecting2 = false;
	// EID+GID of the join request whose dialog is showing, so it is not shown twice
	private String lastError = null;
   
    /**
     * Posted 35 seconds after an open starts and removed by onOpen and onClose. If it fires while
     * the socket is not connected, the failure is counted and the socket is torn down, which
     * reconnects when the network is up.
     */
    private static final int MSG_OPEN_WSS_URL_TIMEOUT = 24576;

    /**
     * Delayed-error message used by resendPendingMessages; it has the same value as
     * MSG_TIMEOUT_ACTIVE.
     */
    private static final int MSG_RESEND_TIMEOUT = MSG_TIMEOUT_ACTIVE;
    private static final int MSG_RESPONSE = MSG_ERROR;
    private static final String ACTION_QUERYGROUP = "com.torvetor.client.action.query.groups";
    private static final String ACTION_RECREATE_APP = "com.torvetor.client.action.reset.app";
    private static final String ACTION_NETWORK_STATE_CHANGED = "com.torvetor.client.action.cloud.bridge.state.change";
	private static final String ACTION_SEND_HEART = "com.torvetor.client.send.heart.beat";
	
	private static final String ACTION_ADD_WATCH_CONTACT = "com.torvetor.client.action.add.watch.contact";
	private static final String ACTION_LOOP_ALARM = "com.torvetor.client.loopalarm";

    /**
     * Broadcast after each pong during a scheduleRetry run, with the round-trip time in
     * milliseconds as the long extra ping.
     */
    public static final String ACTION_PING_RESULT = "com.torvetor.client.action.ping.result";
    /**
     * Set when the server closes with a reason containing Permission denied; cleared by the next
     * successful open.
     */
    private boolean permissionDenied = false;
    private boolean lastNetState = false;
    /**
     * Current endpoint; null means there is no socket. startWebsocketClient returns early while it
     * is set, so a teardown must null it before a new connection can start.
     */
    private WebSocketEndpoint wsEndpoint = null;
    private boolean wsConnected = false;
	/**
	 * isHeartbeatTimeout adds one for each late alarm and resetHeartbeat zeroes it;
	 * isHeartbeatStale treats a value above 1 as a dead link.
	 */
	private int heartbeatCount = 0;		//heartbeat(ACTION_SEND_HEART)  count
	/**
	 * Cleared by sendManualPing before its ping and set by onPong; checked when the manual wait
	 * ends.
	 */
	private boolean pongReceived = false;
    /**
     * Keeps sendManualPing from starting a second run while one is still waiting.
     */
    private boolean pingInProgress = false;
    private int errorCount = 0;
    /**
     * Becomes true once a login (10012) or session resume (70012) reply succeeds; RC -14 and a
     * kick from this same client clear it. enqueueFirst refuses to send while it is false.
     */
    private boolean persistent = false;
    /**
     * While this is true, connect returns at once.
     */
    private boolean running = false;


	/**
	 * Stores a watch's enter state when it changes and logs the transition. A watch missing from
	 * the map is first stored with 0, even when the account does not know the watch; in that case
	 * nothing else happens.
	 */
	private void updateWatchState(String l_Watch_ID, int nParam) {
		Integer mStatus = app.getWatchEnterStateMap().get(l_Watch_ID);
		if (mStatus == null) {
			mStatus = 0;
			app.setWatchEnterState(l_Watch_ID, 0);
		}
		if (app.getUserAccount().getWatch(l_Watch_ID) == null) {
			return;
		}

		String sWatch = app.getUserAccount().getWatch(l_Watch_ID).getName();
		app.writeLog("watchEnterState: " + sWatch + " " + mStatus + "--->" + nParam);
		LogUtil.debug(TAG + "  watchEnterState: " + sWatch + " " + mStatus + "--->" + nParam);

		if (nParam == mStatus) {
			return;
		} else {
			app.setWatchEnterState(l_Watch_ID, nParam);
		}
	}

	/**
	 * Asks for all entries between two keys (request 40141 with KeyBegin, KeyEnd and Type all). It
	 * goes through enqueueFirst, so it needs a logged-in link. The 40142 reply runs in the shared
	 * listener, which pages through the range in chunks of 15.
	 */
	private void requestKeyRange(String strKeyStart, String strKeyEnd) {
		RequestState  rs = new RequestState();
		rs.setCallback(callback);

		JSONObject msg = new JSONObject();
		msg.put("KeyBegin", strKeyStart);
		msg.put("KeyEnd", strKeyEnd);
		msg.put("Type", "all");

		JSONObject loginRequest = app.buildRequest(40141, msg);
		rs.setRequest(loginRequest);
		this.enqueueFirst(rs);
	}

	/**
	 * Caches the resolved address and persists it under http_ip_addr.
	 */
	private void setHttpIp(String httpIp) {
		this.httpIp = httpIp;
		app.setStringValue("http_ip_addr", httpIp);
	}

	/**
	 * Routes one reply or push by comparing its SN and CID with each pending request. On a match
	 * (equal SN, reply CID = request CID + 1) the message goes to that request's listener, or to
	 * onResponse when the listener is null, and the request leaves the queue. Anything else goes
	 * to onResponse with a null request. The method is synchronized, so listeners run while
	 * holding the service lock.
	 */
	private synchronized void dispatchResponse(JSONObject msg) {
		List<RequestState> completed = new ArrayList<RequestState>();
		boolean matched = false;
		Integer requestSn = null;
		int requestCid = 0;
		try {
			requestSn = (Integer) msg.get("SN");
			requestCid = (Integer) msg.get("CID");
		} catch (Exception e) {
			// A message without an integer SN or CID matches no request and reaches onResponse
			// once below, after the watch-alive and signal checks.
			requestCid = 0;
		}

		// In all three branches, the watch-alive and signal checks run on the same copy the
		// listener receives, before the listener is called.
		if (pendingRequests.size() > 0) {
			for (RequestState rs : pendingRequests) {
				// rs.response is the JSON that was sent out; its SN may be null.
				Integer sn = (Integer) rs.response.get("SN");
				int cid = (Integer) rs.response.get("CID");
				// Example: a request with SN 1234 and CID 10011 matches a reply with SN 1234 and
				// CID 10012; a reply with CID 10011 does not.
				if (sn != null && requestSn != null && requestSn.compareTo(sn) == 0 && requestCid == cid + 1) {
					// A clone, so the checks and the listener work on their own top-level map.
					JSONObject body = (JSONObject) msg.clone();
					checkWatchAlive(body);
					checkSignalLevel(body);
					ResponseListener cb = rs.callback;
					if (cb != null) {
						cb.onResponse(rs.response, body);
					} else {
						this.onResponse(rs.response, body);
					}
					completed.add(rs);
					matched = true;
					// Only the first matching request is served.
					break;
				}
			}
			if (!matched) {
				JSONObject body = (JSONObject) msg.clone();
				checkWatchAlive(body);
				checkSignalLevel(body);
				this.onResponse(null, body);
			}
			// Matched requests are removed after the loop, because removing them inside the
			// for-each would break the iteration.
			pendingRequests.removeAll(completed);
		} else {
			JSONObject body2 = (JSONObject) msg.clone();
			checkWatchAlive(body2);
			checkSignalLevel(body2);
			this.onResponse(null, body2);
		}
	}

	/**
	 * Serializes the rules through toJsonTimeRule into one JSON array string, stored under flagKey
	 * + ApnConstants.SUFFIX, which is the key loadWatchList reads.
	 */
	private void saveWatchList(String flagKey, List<TimeRule> events) {
		JSONArray objTimeArray = new JSONArray();
		for (int i = 0; i < events.size(); i++) {
			JSONObject t = new JSONObject();
			t = toJsonTimeRule(t, events.get(i));
			objTimeArray.add(t);
		}
		app.setStringValue(flagKey + ApnConstants.SUFFIX, objTimeArray.toJSONString());
	}

	/**
	 * Counts every pending request down by ttl. A request whose remaining timeout is already below
	 * ttl gets a synthetic RC -200 reply posted as what 8192; dispatchResponse then matches that
	 * reply by SN and CID + 1 and removes the request. runQueueLoop calls this with 20000 on each
	 * 20-second tick.
	 */
	private synchronized void expirePending(int ttl) {
		if (pendingRequests.size() > 0) {
			for (RequestState s : pendingRequests) {
				// Example with ttl 20000 and a timeout of 60000: the ticks leave 40000, 20000 and
				// then 0, and the fourth tick posts the error because 0 is below 20000.
				if (s.timeout < ttl) {
					JSONObject json = new JSONObject();
					json.put("SN", s.response.get("SN"));
					// CID + 1 makes the error look like the reply to this request, so the matching
					// rule in dispatchResponse pairs them.
					json.put("CID", (Integer) s.response.get("CID") + 1);
					json.put("RC", -200);
					Message message = handler.obtainMessage(8192);
					message.getData().putString("json_object", json.toJSONString());
					message.sendToTarget();
				} else {
					s.timeout -= ttl;
				}
			}
		}
	}

	/**
	 * Attaches a complete location (position, name and id all set) to every cached watch with this
	 * id and saves it through LocationDao; incomplete locations are ignored.
	 */
	private void updateWatchInfo(LocationInfo location, String watchId, int type) {
		if (location == null || location.getPosition() == null || location.getName() == null
				|| location.getId() == null) {
			return;
		}

		List<WatchInfo> fgs = app.getWatchList();
		for (WatchInfo watch : fgs) {
			if (watchId.equals(watch.getWatchId())) {
				watch.setLocation(location);
				LocationDao.getInstance(app).saveLocation(watchId, location);
			}
		}
	}

	/**
	 * Detects that the focus watch is alive from a notice with a SEID (CID 30012, 30032, 50112 or
	 * 50122) and then broadcasts a watch state change with status 8. It returns false for notices
	 * reporting battery 0, a 154 notice, or status 2 or 3 in a 166 notice. It also returns false
	 * when the focus watch's state changed less than 20 s ago, or when that state is not 2, 7, 3
	 * or 4.
	 */
	private boolean checkWatchAlive(JSONObject notify) {
		if (notify == null) {
			return false;
		}
		int cid = JsonMessages.getCid(notify);
		String l_Watch_ID = (String) notify.get("SEID");
		if (cid == 30032 || cid == 30012 || cid == 50112 || cid == 50122) {
			if (l_Watch_ID == null) {
				return false;
			} else {
				JSONObject pl = (JSONObject) notify.get("PL");
				// Location replies (50112, 50122) skip the sub_action checks; a 30012 or 30032
				// payload without sub_action is logged and reported as true, with no broadcast.
				if (pl != null && cid != 50112 && cid != 50122) {
					if (!pl.containsKey("sub_action")) {
						app.writeLog("WatchState msg= " + notify.toString());
						return true;
					}
					int nSubAction = (Integer) pl.get("sub_action");
					// Sub-action 165 carries battery_level as text; a missing, empty or zero value
					// means the notice is not taken as proof of life.
					if (nSubAction == 165) {
						String sPower = (String) pl.get("battery_level");
						if (sPower == null) {
							return false;
						} else if (sPower.isEmpty()) {
							app.writeLog("WatchState msg= " + notify.toString());
							return false;
						} else if (Integer.valueOf(sPower) == 0) {
							return false;
						}
					} else if (nSubAction == 154) {
						return false;
					} else if (nSubAction == 166) {
						String sWatchStatus = (String) pl.get("watch_status");
						if (sWatchStatus.isEmpty()) {
							return false;
						} else {
							int watch_status = Integer.valueOf(sWatchStatus);
							if (watch_status == 3 || watch_status == 2) {
								return false;
							}
						}
					}
				}

				// From here on, a missing account, focus watch, watch id, status map or status
				// entry for the sender ends the check with false.
				OfflineMapData fgs = app.getUserAccount();
				if (fgs == null) {
					return false;
				} else {
					WatchInfo watch = fgs.getFocusWatch();
					if (watch == null) {
						return false;
					} else {
						String l_Default_Watch_ID = watch.getWatchId();
						if (l_Default_Watch_ID == null) {
							return false;
						} else {
							HashMap<String, Integer> watchrunStatusArray = app.getWatchRunStatusMap();
							if (watchrunStatusArray == null) {
								return false;
							} else {
								if (watchrunStatusArray.get(l_Watch_ID) == null) {
									return false;
								}
								HashMap<String, Long> lastTs = app.watchStateChangeTimes;
								if (lastTs != null && lastTs.get(l_Default_Watch_ID) != null) {
									long lastRun = app.watchStateChangeTimes.get(l_Default_Watch_ID);
									// Debounce: within 20000 ms of the focus watch's last recorded
									// state change, nothing is broadcast.
									if (System.currentTimeMillis() - lastRun <= 20000L) {
										return false;
									}
								}
								// Only notices sent by the focus watch itself count.
								if (l_Default_Watch_ID.equals(l_Watch_ID)) {
									if (watchrunStatusArray.get(l_Watch_ID) != null && (watchrunStatusArray
											.get(l_Watch_ID) == 2 || watchrunStatusArray.get(l_Watch_ID) == 7
											|| watchrunStatusArray.get(l_Watch_ID) == 3
											|| watchrunStatusArray.get(l_Watch_ID) == 4)) {
										LogUtil.debug("WatchState  Detect watch alive");
										// State 3 stores the current time as the alive time;
										// states 2, 7 and 4 store 0.
										if (watchrunStatusArray.get(l_Watch_ID) == 3) {
											app.watchAliveTimes.put(l_Default_Watch_ID, System.currentTimeMillis());
										} else {
											app.watchAliveTimes.put(l_Default_Watch_ID, 0L);
										}
										Intent i = new Intent("com.torvetor.client.action.receive.watch.state.change");
										i.putExtra("watch_id", l_Watch_ID);
										i.putExtra("watch_status", 8);
										// The timestamp is cut to its first 12 characters.
										i.putExtra("timestamp", TimeUtil.getTimeStamp().substring(0, 12));
										sendBroadcast(i);
										return true;

									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Caches the socket host and persists it as websocket_ip_addr. Passing null clears the cached
	 * host, so getWssUrl returns null until a host is loaded or resolved.
	 */
	private void setWebsocketIp(String websocketIp) {
		this.serverHost = websocketIp;
		app.setStringValue("websocket_ip_addr", websocketIp);
	}

	/**
	 * Keeps a watch's shown signal level in step with its online state, using two preference
	 * values per id: signal_level, the shown level, and signal_level_flag, which holds the saved
	 * level plus _1 while the device is offline, or 0. It handles CID 30012, 50112, 50122, and
	 * 30032 with sub_action 105. The return value tells whether such a message got past the early
	 * exits.
	 */
	private boolean checkSignalLevel(JSONObject notify) {
		if (notify == null) {
			return false;
		}
		int cid = JsonMessages.getCid(notify);
		if (cid == 30012 || cid == 50112 || cid == 50122 || cid == 30032) {
			if (cid == 30032) {
				JSONObject pl = (JSONObject) notify.get("PL");
				if (pl == null || pl.get("sub_action") == null) {
					return false;
				}
				int nSubAction = (Integer) pl.get("sub_action");
				if (nSubAction != 105) {
					return false;
				}
			}
			int result = JsonMessages.getResultCode(notify);
			// RC -160 reports a device as offline. The id comes from the Offline field, the bridge
			// status becomes 2 (set before the null check), and the shown level is replaced by the
			// current time with level 10.
			if (result == -160) {
				String l_Cloud_Bridge_ID = (String) notify.get("Offline");
				String l_Time = TimeUtil.getTimeStamp();
				String l_Signal_Level = l_Time + "_10";
				app.setCloudBridgeStatus(l_Cloud_Bridge_ID, 2);
				if (l_Cloud_Bridge_ID == null) {
					return false;
				} else {
					String sSignalLevel = app.getStringValue(l_Cloud_Bridge_ID + "signal_level", "0");
					// Example: a saved level T_3 becomes the flag T_3_1, so that it can be
					// restored later.
					sSignalLevel = sSignalLevel + "_1";
					app.setStringValue(l_Cloud_Bridge_ID + "signal_level_flag", sSignalLevel);
					app.setStringValue(l_Cloud_Bridge_ID + "signal_level", l_Signal_Level);
					Intent i = new Intent("com.torvetor.client.action.cloud.bridge.signal.change");
					i.putExtra("watch_id", l_Cloud_Bridge_ID);
					i.putExtra("signal_level", l_Signal_Level);
					sendBroadcast(i);
					return true;
				}
			} else {

				// Any other message from a known session restores a saved level when the flag
				// holds one.
				String watchId = JsonMessages.getSessionId(notify);
				if (watchId == null) {
					return false;
				} else {
					if (cid == 30012) {
						JSONObject pl = (JSONObject) notify.get("PL");
						if (pl == null) {
							return false;
						} else if (pl.get("sub_action") == null) {
							return false;
						}
						int nSubAction = (Integer) pl.get("sub_action");
						// A 501 status bundle that carries its own signal_level clears the flag
						// instead; onResponse stores that fresh level itself.
						if (nSubAction == 501) {
							String l_Signal_Level = (String) pl.get("signal_level");
							if (l_Signal_Level != null) {
								app.setStringValue(watchId + "signal_level_flag", "0");
								return false;
							}
						}
					}
					String sSignalLevelFlag;
					try {
						sSignalLevelFlag = app.getStringValue(watchId + "signal_level_flag", "0");
					} catch (Exception e) {
						app.setStringValue(watchId + "signal_level_flag", "0");
						return false;
					}
					if (sSignalLevelFlag == null || sSignalLevelFlag.equals("0")) {
						return false;
					}
					// Continuing the example: the flag T_3_1 splits into T, 3 and 1, so T_3 is
					// written back and broadcast and the flag returns to 0.
					String fs[] = sSignalLevelFlag.split("_");
					if (fs.length > 2 && fs[2].equals("1")) {
						String l_Signal_Level_new = fs[0] + "_" + fs[1];
						app.setStringValue(watchId + "signal_level", l_Signal_Level_new);
						app.setStringValue(watchId + "signal_level_flag", "0");
						Intent i = new Intent("com.torvetor.client.action.cloud.bridge.signal.change");
						i.putExtra("watch_id", watchId);
						i.putExtra("signal_level", l_Signal_Level_new);
						sendBroadcast(i);
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Answers a join request. It copies the request payload, sets sub_action 200 and RC to
	 * resultCode (0 or 1 from the dialog buttons), and sends the result as 30011 to the one watch
	 * id. requestCid carries the join request's SN. It goes through enqueueFirst, so it needs a
	 * logged-in link.
	 */
	private void sendWatchCommand(int resultCode, int requestCid, String watchId, JSONObject par) {
		String l_Watch_IDs[] = new String[] { watchId };

		RequestState rs = new RequestState();
		rs.setCallback(callback);

		JSONObject par2 = new JSONObject(par);
		par2.put("sub_action", 200);
		par2.put("RC", resultCode);

		JSONObject wcl = JsonMessages.buildMessage(30011, requestCid, app.getToken(), null,
				l_Watch_IDs, par2);
		rs.setRequest(wcl);

		this.enqueueFirst(rs);
	}

	/**
	 * Builds the automatic login (10011) from the stored name and password, Type 102, the ads
	 * value and the region. It is sent with enqueue, which does not need a logged-in link.
	 * sendWebsocketEndpointMsg gives every 10011 a fresh AES key, and because this service is the
	 * callback the 10012 reply arrives in onResponse.
	 */
	private void sendLogin() {
		RequestState rs = new RequestState();
		rs.setCallback(this);

		JSONObject msg = new JSONObject();
		msg.put("Name", app.getLoginName());
		msg.put("Password", app.getLoginPassword());

		// Build the message and insert it into the queue
		loginCount++;
		String region = DeviceUtil.getRegion(this);
		msg.put("Type", 102);
		msg.put("ads", DeviceUtil.getAds(getApplicationContext()));
		msg.put("region", region);
		JSONObject loginRequest = app.buildRequest(10011, msg);
		rs.setRequest(loginRequest);

		this.enqueue(rs);
	}

	/**
	 * Removes both receivers. connectServer calls this before onCreate has registered them and
	 * onDestroy calls it again, so exceptions are ignored.
	 */
	private void unregisterReceivers() {
		try {
			unregisterReceiver(receiver);
			unregisterReceiver(networkReceiver);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Broadcasts a watch opening (stored status 2, new status 1) or closing (stored 1, new 2). Any
	 * other transition, no change, or an unknown watch does nothing. A watch missing from the
	 * status map counts as 0. Nothing is stored here; in the 501 handler setWatchState runs right
	 * after this.
	 */
	private void notifyWatchStatusChange(String l_Watch_ID, int nParam) {
		Integer mStatus = app.getWatchRunStatusMap().get(l_Watch_ID);
		if (mStatus == null) {
			mStatus = 0;
		}
		int preStatus = mStatus.intValue();
		if (preStatus == nParam) {
			return;
		} else if (app.getUserAccount().getWatch(l_Watch_ID) == null) {
			return;
		} else if (preStatus == 2 && nParam == 1) {
			Intent i = new Intent("com.torvetor.client.action.watch.status.close.to.open");
			i.putExtra("watch_id", l_Watch_ID);
			sendBroadcast(i);
			return;
		} else {
			if (preStatus != 1 || nParam != 2) {
				return;
			} else {
				Intent i = new Intent("com.torvetor.client.action.watch.status.open.to.close");
				i.putExtra("watch_id", l_Watch_ID);
				sendBroadcast(i);
				return;
			}
		}
	}

	/**
	 * Tears the socket down and starts over. It closes the endpoint, swaps in a listener that only
	 * logs so late callbacks from the old socket change nothing, and clears the connection state.
	 * It then fails every pending request through message 8193, broadcasts the state change, and
	 * reconnects when the network is up.
	 */
	private void closeWebSocket() {
		app.writeLog("manual close the websocket: websocketEndpoint = " + this.wsEndpoint);
		try {
			if (this.wsEndpoint != null) {
				this.wsEndpoint.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The swap happens after close, so events from the old socket no longer reach the real
		// listener, whose onClose would call this method again.
		if (this.wsEndpoint != null)
			this.wsEndpoint.setListener(new EndpointListener() {
				@Override
				public void onError(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this OnError is error, time=" + TimeUtil.getTimeStamp() + " port= " + connect_type);
				}

				@Override
				public void onClose(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this onClose is error, time=" + TimeUtil.getTimeStamp() + " port= " + connect_type);
				}

				@Override
				public void onMessage(String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this onReceive is error");
				}

				@Override
				public void onOpen(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this onOpen is error");
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});

		this.wsEndpoint = null;
		this.wsConnected = false;
		app.webSocketState = 0;
		// Lets connect try again without the checkFailures count left over from the old socket.
		this.resetRetryCount();
		// What 8193 runs resendPendingMessages, which answers every pending request with RC -201.
		handler.sendMessage(handler.obtainMessage(8193));
		Intent i = new Intent("com.torvetor.client.action.cloud.bridge.state.change");
		sendBroadcast(i);

		// connect returns early while isRunning is true.
		if (checkNetworkConnected()) {
			app.writeLog("NetService closeWebSocket ---->" + "restartCloudBridgeClient");
			connect();
		}
	}

	/**
	 * Same teardown as closeWebSocket, but without failing pending requests, broadcasting or
	 * reconnecting. It is used before a fresh connect, on a Permission denied close and on
	 * destroy.
	 */
	private void closeWebSocketLogout() {
		app.writeLog("manual close the closeWebSocketLogout");
		try {
			if (this.wsEndpoint != null) {
				this.wsEndpoint.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.wsEndpoint != null)
			this.wsEndpoint.setListener(new EndpointListener() {
				@Override
				public void onError(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this OnError is error, time=" + TimeUtil.getTimeStamp() + " port= " + connect_type);
				}

				@Override
				public void onClose(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this onClose is error, time=" + TimeUtil.getTimeStamp() + " port= " + connect_type);
				}

				@Override
				public void onMessage(String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this onReceive is error");
				}

				@Override
				public void onOpen(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this onOpen is error");
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		this.wsEndpoint = null;
		this.wsConnected = false;
		app.webSocketState = 0;
		this.resetRetryCount();
	}

	/**
	 * Appends the rules stored under key + ApnConstants.SUFFIX to events, keeping only entries
	 * whose state is 0. An empty value or [] adds nothing, and the list is not cleared first.
	 */
	private void loadWatchList(String key, int nType) {
		String value = app.getStringValue(key + ApnConstants.SUFFIX, "");
		if (value.equals("") || value.equals("[]")) {
			return;
		} else {
			JSONArray objArray = (JSONArray) JSONValue.parse(value);

			for (int i = 0; i < objArray.size(); i++) {
				JSONObject obj = (JSONObject) objArray.get(i);
				TimeRule e = new TimeRule();
				e = parseTimeRule(e, obj);
				if (e.state.equals("0")) {
					events.add(e);
				}
			}
		}
	}

	/**
	 * Parses every element of the array into a TimeRule and appends it to events, whatever its
	 * state.
	 */
	private void appendWatchList(String key, JSONArray objArray) {
		for (int j = 0; j < objArray.size(); j++) {
			JSONObject eObj = (JSONObject) objArray.get(j);
			TimeRule rule = new TimeRule();
			rule = parseTimeRule(rule, eObj);
			events.add(rule);
		}
	}

	/**
	 * Counts a failed connection. On the third call (failCount goes past 2) it resets the count
	 * and clears the server host. Example: calls one and two leave 1 and 2; the third makes 3,
	 * which resets to 0 and forces the next connect to resolve the domain.
	 */
	private void countNoPong() {
		failCount++;
		if (failCount > 2) {
			failCount = 0;
			setWebsocketIp(null);
		}
	}

	/**
	 * Called when two heartbeat alarms in a row found no reset: it tears down and reconnects, then
	 * tells the app that the link went offline.
	 */
	private void handleNoPongTimeout() {
		app.writeLog("NetService websocketEndpoint doNoPongTimeout,time=" + TimeUtil.getTimeStamp());
		closeWebSocket();
		Intent intent = new Intent("com.torvetor.client.action.pong.offline");
		sendBroadcast(intent);
	}

	/**
	 * Pings on a background task when the session is logged in; a logged-out link sends nothing.
	 * After the ping it uploads yesterday's voice statistics as a 70071 request, if
	 * recordVoiceStat parked any; the shared listener's 70072 branch then resets them. It returns
	 * false in every case.
	 */
	private boolean sendHeartbeat() {
		if (isPersistent()) {
			new BackgroundTask<String, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					try {
						app.writeLog("NetService websocketEndpoint sendHeartbeat,time=" + TimeUtil.getTimeStamp());

						wsEndpoint.ping();

						// Ten asterisks is the stored default, meaning no statistics are waiting.
						String l_Cloud_String = app.getStringValue("cloudbridge_yestoday_stat" + app.getUserAccount().getUserId(), "**********");
						if (!l_Cloud_String.equals("**********")) {
							JSONArray objArray = (JSONArray) JSONValue.parse(l_Cloud_String);
							if (objArray != null) {
								sendArrayRequest(objArray);
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}

					return true;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(final Boolean success) {
					super.onPostExecute(success);
				}
			}.execute();
		}
		return false;
	}

	/**
	 * One tick of the 20-second loop alarm. It ages pending requests by 20000 ms, then reconnects
	 * when the network is up and either no socket is open or counter has passed MAX_NO_PONG. Each
	 * step catches its own exceptions, so the receiver can still re-arm the alarm.
	 */
	private void runQueueLoop() {
		try {
			expirePending(20 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (!wsConnected) {
				app.writeLog("isNetworkOK=" + checkNetworkConnected());
			}

			if (checkNetworkConnected()) {
				if (!wsConnected || counter > MAX_NO_PONG) {
					app.writeLog("restartCloudBridgeClient");
					connect();
				}
			}
		} catch (Exception e) {
			app.writeLog("NetService--->" + "doQueueLoop . error:" + e.getMessage());
		}
	}

	/**
	 * Asks for nLength entries starting at strKey (request 40131 with Key and Size). The 40132
	 * reply runs in the shared listener, which fetches any listed message that is missing locally.
	 */
	private void requestKeySize(int nLength, String strKey) {
		RequestState rs = new RequestState();
		rs.setCallback(callback);

		JSONObject msg = new JSONObject();
		msg.put("Key", strKey);
		msg.put("Size", nLength);

		JSONObject loginRequest = app.buildRequest(40131, msg);
		rs.setRequest(loginRequest);
		this.enqueueFirst(rs);
	}

	/**
	 * Reads the time prefix of an underscore-joined value, such as T in T_85; a value with no
	 * underscore gives 0.
	 */
	private long parseTimeFromId(String ts) {
		int i = ts.indexOf("_");
		if (i == -1)
			return 0;
		return TimeUtil.parseTimestamp(ts.substring(0, i));
	}

	/**
	 * Drops the time prefix: T_85 gives 85, and a value without an underscore comes back whole.
	 */
	private String stripTimePrefix(String ts) {
		int i = ts.indexOf("_");
		if (i == -1)
			return ts;
		return ts.substring(i + 1);
	}

  /**
   * Retrieve raw contact's id by phone number.
   * @param mobileNo the mobile number
   * @return  raw contact id
   */
  private long findRawContactIdByNumber(String mobileNo) {
    // A result of 0 means no matching contact was found.
    long rawContactId = 0;
    if (mobileNo != null && mobileNo.trim().length() > 0) {
      // Reads every phone row with no selection, so the cost grows with the size of the address
      // book.
      Cursor c = getContentResolver().query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
      while (c.moveToNext()) {
        String mobile = c.getString(c.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (mobile != null && mobile.length() > 0) {
          // Dashes and spaces are removed before comparing.
          mobile = mobile.replaceAll("-", "").replaceAll(" ", "");
          // This is a suffix match: a stored 0123-456 789 becomes 0123456789 and matches mobileNo
          // 456789.
          if (mobile.endsWith(mobileNo)) {
            try {
              rawContactId = c.getLong(c.getColumnIndex(
                      ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
            } catch (Exception e) {
              e.printStackTrace();
            }
            // The first row with a positive raw contact id wins; a failed column read leaves the
            // id at its previous value.
            if (rawContactId > 0) {
              break;
            }
          }
        }
      }
      c.close();
    }
    return rawContactId;
  }

  /**
   * Send message to server.Fail if invalid session, socket closed or haven't persistent connection.
   * @param request the request to send
   * @param persistent	whether persistent socket required.
   * @return	true if sent success.
   */
  private boolean sendNetMsg(RequestState request, boolean persistent) {
    // The starting code -201 stands for no network; the checks below replace it.
    int errorCode = ERROR_SESSION_INVALID;
    // The checks run in order: network first, then an open socket, then a logged-in link when
    // persistent is requested. Example: enqueueFirst with the socket open but before login fails
    // with -203.
    boolean success = checkNetworkConnected();
    if (success) {
      success = false;
      if (!isWebsocketReady()) {
        errorCode = ERROR_SOCKET_INVALID;
      } else if (persistent && !isPersistent()) {
        errorCode = ERROR_CANNOT_PERSISTENT;
      } else {
        success = true;
      }
    }
    // Every message is stamped with Version 00000000 before it is sent.
    request.getResponse().put("Version", "00000000");
    // Only requests that already carry a SID get the current session id, so a request built before
    // a re-login goes out with the new one.
    if (request.getResponse().get("SID") != null) {
      request.getResponse().put("SID", app.getSessionId());
    }

    if (success) {
      // The request is queued before sending, so a reply that arrives quickly still finds it.
      addPending(request);
      LogUtil.error("sendmsg = " + request.response.toJSONString());
      app.appendLog("sdmsg cid=" + (Integer) request.response.get("CID") + ",sn="
              + request.response.get("SN") + " ,msglength" + request.response.toJSONString().length());
      return sendWebsocketEndpointMsg(request.response.toJSONString());
    } else {
      // Requests are queued on failure too, because the synthetic error reply below needs the
      // request in the queue to be matched and removed.
      addPending(request);
      JSONObject errorObj = new JSONObject();
      errorObj.put("SN", request.response.get("SN"));
      errorObj.put("CID", 1+(int) request.response.get("CID"));
      errorObj.put("RC", errorCode);
      Message timeOutMsg;
      // A request not marked finished fails at once. A finished one gets its error 30 s later as
      // what 20480, which is dropped if no pending request with that SN remains.
      if (!request.isFinished()) {
        timeOutMsg = handler.obtainMessage(MSG_ERROR);
        timeOutMsg.getData().putString("json_object", errorObj.toJSONString());
        timeOutMsg.sendToTarget();
      } else {
        timeOutMsg = handler.obtainMessage(MSG_TIMEOUT_ACTIVE);
        timeOutMsg.getData().putString("json_object", errorObj.toJSONString());
          handler.sendMessageDelayed(timeOutMsg, 30000);
      }
    }
    // Reached only on the failure path; the success path returns the send result above.
    app.appendLog("NetService sendNetMsg error_code=" + errorCode);
    return false;
  }

  /**
   * Get bitmap of watch
   *
   * @param watch watch object
   * @return Bitmap
   */
  private Bitmap loadAvatarBitmap(WatchInfo watch) {
    // Loads the watch avatar by URL and id, with the default drawable as fallback; the result is
    // cast to BitmapDrawable.
    BitmapDrawable drawable = (BitmapDrawable) app.loadAvatarDrawable(getResources(),
            watch.getAvatarUrl(), watch.getAvatarId(),
            R.drawable.default_dog);
    return drawable.getBitmap();
  }



    /**
     * Handle incoming forwarded chat message and alarm.
     * @param topic 	message topic
     * @param json  message object forwarded to client
     */
    private void handleIncomingMessage(String topic, JSONObject json) {
      // Stores one pushed chat item for a family group. Items of type voice, sos, record, sms,
      // securityArea, steps and battery from other users become a ChatMessage, which is saved,
      // added to the in-memory list and announced by broadcast, unread count and notification.
      final ChatMessage msg = new ChatMessage();
      // The topic layout is GP/<group>/MSG/<time key>. substring(3) drops GP/, and skipping 5
      // characters past the slash drops /MSG/. Example: GP/g1/MSG/K gives time key K and group g1.
      String tmpStr = topic.substring(3);
      tmpStr = tmpStr.substring(tmpStr.indexOf('/') + 5);
      String groupId = topic.substring(3);
      groupId = groupId.substring(0, groupId.indexOf('/'));
      for (FamilyGroup group : app.getSession().getFamilyGroups()) {
        if (groupId.equals(group.getId())) {

          if (json.get("Type").equals("voice") ||
                  json.get("Type").equals("sos") ||
                  json.get("Type").equals("record") ||
                  json.get("Type").equals("sms") ||
                  json.get("Type").equals("securityArea") ||
                  json.get("Type").equals("steps") ||
                json.get("Type").equals("battery")) {
            // The current user's own messages are skipped.
            if (!json.get("EID").equals(app.getSession().getUserId())) {

              if (json.get("Type").equals("voice")) {
                msg.setType(1);
              } else if (json.get("Type").equals("sos")) {
                msg.setType(2);
                msg.setState(2);
                app.appendLog("sos receive record time=" + TimeUtil.currentTimeText() + "line=" + LogUtil.getCallerLineNumber());
                // An sos or record push stops the sender's running timer task and clears the
                // sender's silent flag.
                if (app.getTimerMap().get((String) json.get("EID")) != null) {
                  ((BackgroundTask) app.getTimerMap().get((String) json.get("EID"))).setStopped(true);
                }
                app.getSilentMap().put((String) json.get("EID"), false);
              } else if (json.get("Type").equals("record")) {
                msg.setType(3);
                msg.setState(2);
                app.appendLog("handleC2eResp receive force record " + LogUtil.getCallerLineNumber());
                if (app.getTimerMap().get((String) json.get("EID")) != null) {
                  ((BackgroundTask) app.getTimerMap().get((String) json.get("EID"))).setStopped(true);
                }
                app.getSilentMap().put((String) json.get("EID"), false);
              } else if (json.get("Type").equals("sms")) {
                msg.setType(10);
              } else if (json.get("Type").equals("securityArea")) {
                msg.setType(8);
              }
              else if (json.get("Type").equals("battery")) {
                msg.setType(11);
              } else if (json.get("Type").equals("steps")) {
                msg.setType(12);
              }
              // The time comes from the topic key, not from the payload.
              msg.setTime(TimeUtil.formatTime(TimeUtil.parseTime(tmpStr)));

              if (json.get("Duration") != null) {
                msg.setDuration((int) json.get("Duration"));
              }
              msg.setEid((String) json.get("EID"));
              if (!msg.getEid().equals(app.getSession().getUserId())) {
                msg.setUnread(true);
              } else {
                msg.setUnread(false);
                msg.setCategory(1);
              }
              msg.setDeleted(false);
              msg.setGroupId(group.getId());
              boolean exists = false;

              // Duplicate check by message id against the group's in-memory list.
              for (ChatMessage chatMsg : app.getChatMessages(group.getId())) {
                if (chatMsg.getMsgId().equals(msg.getMsgId())) {
                  exists = true;
                }
              }
              if (!exists) {
                try {
                  boolean isSpamSMS = false;
                  String sms = null;
                  // SMS content is Base64 text. The sender number is the text before the first
                  // space and the body is the text after the first newline; SpamFilter decides
                  // spam, which is marked as category 5.
                  if (json.get("Type").equals("sms")) {
                    String encodedData = (String) json.get("Content");
                    byte[] decodedData = Base64.decode(encodedData, Base64.NO_WRAP);
                    sms = FileUtil.decodeText(decodedData, 0, decodedData.length);
                    msg.setContent(sms);
                    String phone = sms.substring(0, sms.indexOf(" "));
                    String text = sms.substring(sms.indexOf("\n") + 1);
                    SpamFilter spamFilter = new SpamFilter();
                    isSpamSMS = spamFilter.isSpam(phone, text);
                    if (isSpamSMS) {
                      // mark as spam
                      msg.setCategory(5);
                    }
                  } else if (json.get("Type").equals("securityArea")) {
                    // A fence alert builds its text from the formatted time, arrive or leave, and
                    // the fence name; the fence details are kept as efid(lat,lng)radius.
                    JSONObject jobj2 = (JSONObject) json.get("Content");
                    JSONObject eFenceJobj = (JSONObject) jobj2.get("EFence");
                    JSONObject locationJobj = (JSONObject) jobj2.get("Location");
                    GeoFence fence = new GeoFence();
                    StringBuffer content = new StringBuffer();
                    String locationName = null;
                    String locationDesc = null;
                    if (locationJobj != null) {
                      locationName = (String) locationJobj.get("location");
                      locationDesc = (String) locationJobj.get("desc");
                      String timestamp = (String) locationJobj.get("timestamp");
                      if (timestamp != null) {
                        content.append(TimeUtil.formatTime(timestamp));
                      }
                    }
                    if (eFenceJobj != null) {
                      fence.efid = (String) eFenceJobj.get("EFID");
                      fence.radius = (Integer) eFenceJobj.get("Radius");
                      fence.latitude = (Double) eFenceJobj.get("Lat");
                      fence.longitude = (Double) eFenceJobj.get("Lng");
                      fence.name = (String) eFenceJobj.get("Name");
                      fence.desc = (String) eFenceJobj.get("Desc");
                      int type = (int) eFenceJobj.get("Type");
                      if (type == 1) {
                        content.append(getString(R.string.arrive));
                      } else if (type == 2) {
                        content.append(getString(R.string.leave));
                      }
                      content.append(fence.name);
                    }
                    msg.setContent(content.toString());
                    msg.setLocationName("(" + locationName + ")");
                    // Example: fence f1 at 1.5, 2.5 with radius 200 gives f1(1.5,2.5)200.
                    String fenceInfo = fence.efid + "(" + fence.latitude + "," + fence.longitude + ")" + fence.radius;
                    msg.setFenceInfo(fenceInfo);
                    msg.setLocationDesc(locationDesc);
                  }
                  else if (json.get("Type").equals("battery")) {
                    msg.setContent((String) json.get("Content"));
                  } else if (json.get("Type").equals("steps")) {
                    msg.setContent((String) json.get("Content"));
                  } else {
                    // The remaining types (voice, sos, record) carry Base64 audio, which is
                    // decrypted with CipherUtil and written to a new file in the media directory.
                    // The stream is closed even if decryption fails.
                    String encodedData = (String) json.get("Content");
                    byte[] decodedData = Base64.decode(encodedData, Base64.NO_WRAP);
                    File mediaFile = new File(app.getMediaDir().getPath(), TorvetorApp.generateFileName());
                    FileOutputStream outputStream = new FileOutputStream(mediaFile);
                    try {
                      CipherUtil.init();
                      decodedData = CipherUtil.decrypt(decodedData);
                      outputStream.write(decodedData);
                    } finally {
                      outputStream.close();
                    }
                    msg.setFilePath(mediaFile.getPath());
                  }

                  // An insert result of -1 ends the handling with no list, broadcast or
                  // notification change.
                  if (ChatDatabase.getInstance(getApplicationContext()).addChatMsg2(group.getId(), msg) == -1) {
                    return;
                  }
                  app.saveLastMessageTime(group, TimeUtil.formatTime(TimeUtil.parseTime(tmpStr)));
                  // Spam is stored and flagged for the spam notice, but it is not added to the
                  // chat list or counted as unread.
                  if (isSpamSMS) {
                    app.saveFlag("has_new_spam_sms" + group.getId(), true);
                    Intent intent = new Intent("com.torvetor.client.action.receive.spam.sms.notice");
                    sendBroadcast(intent);
                    return;
                  }
                  // The message is added and the list sorted; the broadcast carries the message's
                  // index in the sorted list.
                  app.getChatMessages(group.getId()).add(msg);

                  Collections.sort(app.getChatMessages(group.getId()));
                  Intent processedIntent = new Intent();
                  processedIntent.putExtra("index", app.getChatMessages(group.getId()).indexOf(msg));
                  processedIntent.setAction("com.torvetor.client.action.processed.notify");
                  sendBroadcast(processedIntent);
                  // update the unread count of the group
                  if (!group.getId().equals(app.getSession().getCurrentGroup().getGroupId())) {
                    // Unread rises for groups other than the current one, and for the current
                    // group while the app is in the background.
                    if (app.getUnreadCounts().get(group.getId()) != null) {
                      app.getUnreadCounts().put(group.getId(), ((Integer) app.getUnreadCounts().get(group.getId())) + 1);
                    } else {
                      app.getUnreadCounts().put(group.getId(), 1);
                    }
                    sendWatchMarkerRefresh(group.getId());
                  } else {
                    if (!app.isForeground()) {
                      if (app.getUnreadCounts().get(group.getId()) != null) {
                        app.getUnreadCounts().put(group.getId(), ((Integer) app.getUnreadCounts().get(group.getId())) + 1);
                      } else {
                        app.getUnreadCounts().put(group.getId(), 1);
                      }
                      String currentGroupId = app.getSession().getCurrentGroup().getGroupId();
                      sendWatchMarkerRefresh(currentGroupId);
                    }
                  }
                  // The notification uses the group's first watch as sender.
                  if (app.getUnreadCounts().get(group.getId()) != null && ((Integer) app.getUnreadCounts().get(group.getId())) > 0) {
                    showNotification((Integer) app.getUnreadCounts().get(group.getId()), (WatchInfo) group.getWatches().get(0),
                            msg.getType(), msg.getContent());
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

            }
          }
        }

      }

    }


  /**
   * Asks the map screens to refresh the marker of one family; the id goes in the family_id extra.
   */
  private void sendWatchMarkerRefresh(String groupId) {
    Intent intent = new Intent("com.torvetor.client.action.referesh.watchmarker");
    intent.putExtra("family_id", groupId);
    sendBroadcast(intent);
  }

  /**
   * Builds the secure socket URL from serverHost: scheme wss, port 8555 unless the host already
   * contains a colon, path /svc/pipe. A null host, or one of 8 characters or fewer, gives null,
   * and openWebsocket then skips the open.
   */
  private String getWssUrl() {
    // Side effect: every call resets dev_server_flag to 0, so later connects resolve the
    // production host name.
    app.saveInt("dev_server_flag", 0);
    if (serverHost != null && serverHost.length()>8){
      return "wss://" + serverHost + (serverHost.contains(":") ? "" : ":8555") + "/svc/pipe";
    }
    return null;
  }

  /**
   * Builds the plain ws URL (port 8080, path /svc/pipe), loading serverHost from websocket_ip_addr
   * when it is null; the same length rule applies. connect and connectServer only test its result
   * for null, but the load it performs is what lets getWssUrl see a stored host.
   */
  private String getWsUrl() {
    if (serverHost == null) serverHost = app.getStringValue("websocket_ip_addr", null);
    if (serverHost != null && serverHost.length()>8){
      return "ws://" + serverHost + ":8080/svc/pipe";
    }
    return null;
  }
  /**
   * Sends the array as request 70071 with a 60000 ms timeout, through enqueueFirst, so it needs a
   * logged-in link.
   */
  private void sendArrayRequest(JSONArray cmd) {
    RequestState request = new RequestState();
    request.setCallback(callback);
    request.setTimeout(TIMEOUT_REQUEST);
    JSONObject baseMsg = app.makeRequest(70071, cmd);
    request.setResponse(baseMsg);
    enqueueFirst(request);
  }


    /**
     * 根据类型和群组ID处理收到的消息列表。
     * 此方法负责处理和存储不同类型（如语音、SOS等）的消息，
     * 并且根据这些消息的键和群组ID更新相关状态。
     * 它还处理文件存储、消息保存及通知等功能。
     *
     * @param msgType 消息的类型（1: 普通消息，2: 群组消息，3: 警告消息）
     * @param grpID   群组的ID
     * @param dr      包含消息数据的JSONObject对象
     */
    private void dispatchMessages(int msgType, String grpID, JSONObject dr) {

        // mk1 collects the key for the next chunk request; mk2 tracks the smallest Key seen.
        StringBuffer mk1 = new StringBuffer();
        // Seventeen nines compare greater than any other all-digit key of at most 17 characters,
        // so the first such key replaces it.
        StringBuffer mk2 = new StringBuffer("99999999999999999");
        JSONArray array = (JSONArray)dr.get("List");
        // Nothing is done without a group id or when the account has no family groups.
        if(grpID == null) {
            return ;
        }

        if (app.getAccount().getFamilyGroups() == null || app.getAccount().getFamilyGroups().size() <= 0){
            return;
        }
        JSONArray array2 = null;
        JSONObject obj = null;
        for (FamilyGroup group : app.getAccount().getFamilyGroups()) {
            if (grpID.equals(group.getGroupId())){
                // msgType 1 is /MSG/ chat, 2 is /GPMSG/ group notices and 3 is /WARNING/ warnings,
                // as chosen by the 40122 branch of the shared listener.
                switch (msgType){
                    case 1:
                        array2 = (JSONArray) dr.get("List");
                        for (int i = 0; i < array2.size(); i++){
                            obj = (JSONObject)array2.get(i);

                            // An entry equal to the group's last stored key is skipped, and only
                            // the listed types are kept.
                            if (!((String) app.getLastMessageKeys().get(group.getGroupId())).equals((String)obj.get("Key")) && (obj.get("Type").equals("voice") || obj.get("Type").equals("sos") || obj.get("Type").equals("record") || obj.get("Type").equals("sms") || obj.get("Type").equals("battery") || obj.get("Type").equals("groupBody") || obj.get("Type").equals("steps") || obj.get("Type").equals("simChange") || obj.get("Type").equals("securityArea"))){
                                // The string comparison keeps the smallest key, whose time becomes
                                // the group's message start key.
                                if (mk2.toString().compareTo((String)(obj.get("Key"))) > 0){
                                    mk2.delete(0,mk2.length());
                                    mk2.append((String)(obj.get("Key")));
                                    app.getMessageStartKeys().put(grpID,TimeUtil.keyToTime(mk2.toString()));
                                }

                                // 自己发出的消息不再处理
                                if (obj.get("EID") != null){
                                    if (obj.get("EID").equals(app.getAccount().getEid())){
                                        continue;
                                    }
                                }
                                ChatMessage cm = new ChatMessage();
                                // Type codes shared with showNotification: voice 1, sos 2, record
                                // 3, groupBody 4, securityArea 8, sms 10, battery 11, steps 12,
                                // simChange 13.
                                if (obj.get("Type").equals("voice")){
                                    cm.setMsgType(1);   //语音消息
                                } else if(obj.get("Type").equals("sos")){
                                    cm.setMsgType(2);
                                    cm.setSubType(2);
                                    app.writeLog("handleC2eResp receive force record " + LogUtil.getTimeTag());
                                    if (app.getRecordTasks().get((String) obj.get("EID")) != null){
                                        ((BackgroundTask) app.getRecordTasks().get((String) obj.get("EID"))).setStopped(true);
                                    }
                                    app.getRecordStates().put((String) obj.get("EID"), false);
                                } else if (obj.get("Type").equals("record")) {
                                    cm.setMsgType(3);
                                    cm.setSubType(2);
                                    app.writeLog("handleC2eResp receive force record " + LogUtil.getTimeTag());
                                    if (app.getRecordTasks().get((String) obj.get("EID")) != null){
                                        ((BackgroundTask) app.getRecordTasks().get((String) obj.get("EID"))).setStopped(true);
                                    }
                                    app.getRecordStates().put((String) obj.get("EID"), false);
                                } else if (obj.get("Type").equals("sms")){
                                    cm.setMsgType(10);   //短信消息
                                } else if (obj.get("Type").equals("securityArea")) {
                                    cm.setMsgType(8);   //安全区域：电子围栏
                                } else if (obj.get("Type").equals("battery")) {
                                    cm.setMsgType(11);   //电池消息类型
                                } else if (obj.get("Type").equals("groupBody")){
                                    cm.setMsgType(4);
                                } else if (obj.get("Type").equals("steps")) {
                                    cm.setMsgType(12);
                                } else if (obj.get("Type").equals("simChange")) {
                                    cm.setMsgType(13);
                                }

                                // Member-change notices carry their own timestamp; other types
                                // take their time from the key.
                                if (obj.get("Type").equals("groupBody")){
                                    cm.setTimestamp((String)((JSONObject) obj.get("Content")).get("timestamp"));
                                }else {
                                    cm.setTimestamp(TimeUtil.keyToTime((String)obj.get("Key")));
                                }

                                if (obj.get("Duration") != null){
                                    cm.setDuration((Integer) obj.get("Duration"));   //消息持续时间
                                }


                                cm.setSenderEid((String)obj.get("EID"));
                                if (!cm.getSenderEid().equals(app.getAccount().getEid())){
                                    cm.setReceived(true);
                                } else {
                                    cm.setReceived(false);
                                    cm.setStatus(1);
                                }

                                cm.setPlayed(false);
                                cm.setGroupId(group.getGroupId());
                                // Duplicate check by timestamp against the in-memory list.
                                boolean needReAdd = false;

                                // 检查是否已存在
                                for (ChatMessage mp : app.getChatMessages(group.getGroupId())){
                                    if (mp.getTimestamp().equals(cm.getTimestamp()))
                                        needReAdd = true;
                                }
                                if (!needReAdd){
                                    try {
                                        boolean isSpam = false;
                                        // Same SMS parsing as handleIncomingMessage; spam is
                                        // marked with status 5 here.
                                        if (obj.get("Type").equals("sms")){
                                            byte[] str64decode = Base64.decode((String) obj.get("Content"), Base64.NO_WRAP);
                                            String str64decodeStr = FileUtil.bytesToString(str64decode, 0, str64decode.length);
                                            cm.setContent(str64decodeStr);

                                            String sendNumberStr = str64decodeStr.substring(0, str64decodeStr.indexOf(" "));
                                            String smsStr = str64decodeStr.substring(str64decodeStr.indexOf("\n") + 1);

                                            SpamFilter lf = new SpamFilter();
                                            isSpam = lf.isSpam(sendNumberStr, smsStr);
                                            if (isSpam)
                                            {
                                                cm.setStatus(5); // 设置为 spam 类型
                                            }
                                        } else if (obj.get("Type").equals("securityArea")) {
                                            JSONObject zobj = (JSONObject) ((JSONObject) obj.get("Content")).get("EFence");
                                            JSONObject lobj = (JSONObject) ((JSONObject) obj.get("Content")).get("Location");

                                            String address = null;
                                            String datetime = null;
                                            GeoFence zf = new GeoFence();
                                            StringBuffer str = new StringBuffer();
                                            if (lobj != null) {
                                                address = (String) lobj.get("location");
                                                datetime = (String) lobj.get("desc");
                                                String dts = (String) lobj.get("timestamp");
                                                if (dts != null){
                                                    str.append(TimeUtil.formatTime(dts));
                                                }
                                            }
                                            if (zobj != null) {
                                                zf.efid = (String) zobj.get("EFID");
                                                zf.radius = (Integer) zobj.get("Radius");
                                                zf.latitude = (Double) zobj.get("Lat");
                                                zf.longitude = (Double) zobj.get("Lng");
                                                zf.name = (String) zobj.get("Name");
                                                zf.desc = (String) zobj.get("Desc");
                                                int typeData = (int) zobj.get("Type");
                                                if (typeData == 1) {
                                                    str.append(getString(R.string.arrive));
                                                } else if (typeData == 2) {
                                                    str.append(getString(R.string.leave));
                                                }
                                                str.append(zf.name);
                                            }
                                            cm.setContent(str.toString());
                                            cm.setAddress("(" + address + ")");
                                            cm.setFenceInfo(zf.efid + "(" + zf.latitude + "," + zf.longitude + ")" + zf.radius);
                                            cm.setLocationDesc(datetime);
                                        } else if (obj.get("Type").equals("battery")) {
                                            cm.setContent((String) obj.get("Content"));
                                        } else if (obj.get("Type").equals("groupBody")) {
                                            JSONObject bobj = (JSONObject) obj.get("Content");
                                            cm.setExtra((String) bobj.get("NickName"));
                                            // Sub-type 1 is join, 2 is quit and 4 is became admin;
                                            // any other value leaves the text empty.
                                            cm.setSubType(Integer.valueOf((String) bobj.get("Type")));
                                            StringBuilder sb = new StringBuilder();
                                            switch (cm.getSubType()) {
                                                case 1:
                                                    sb.append(cm.getExtra())
                                                            .append(getString(R.string.join_group))
                                                            .append(group.getName());
                                                    break;
                                                case 2:
                                                    sb.append(cm.getExtra())
                                                            .append(getString(R.string.quit_group))
                                                            .append(group.getName());
                                                    break;
                                                case 4:
                                                    sb.append(cm.getExtra())
                                                            .append(getString(R.string.become))
                                                            .append(group.getName())
                                                            .append(getString(R.string.admin));
                                                    break;
                                            }
                                            cm.setContent(sb.toString());
                                        } else if (obj.get("Type").equals("steps")) {
                                            cm.setContent((String) obj.get("Content"));
                                        } else if (obj.get("Type").equals("simChange")) {
                                            cm.setContent(obj.get("Content").toString());
                                        } else {
                                            // Audio types are decrypted and written into the voice
                                            // directory, and the file path goes into extra.
                                            byte[] str64decode = Base64.decode((String) obj.get("Content"), Base64.NO_WRAP);
                                            File f = new File(app.getVoiceDir().getPath(), TorvetorApp.newVoiceFileName());
                                            FileOutputStream fos = new
                                                    FileOutputStream(f);
                                            try {
                                                //解密语音
                                                CipherUtil.init();
                                                fos.write(CipherUtil.decrypt(str64decode));
                                            } finally {
                                                fos.close();
                                            }
                                            cm.setExtra(f.getPath());
                                        }

                                        // 保存到数据库
                                        long id = ChatDatabase.getInstance(getApplicationContext()).addChatMsg2(group.getGroupId(), cm);
                                        // An insert result of -1 means the database refused the
                                        // row, so no list, count or notification change follows.
                                        if (id != -1) {
                                            if (isSpam)
                                            {
                                                // 收到新的垃圾短信
                                                app.saveBoolean("has_new_spam_sms" + group.getGroupId(), true);
                                                Intent intent = new Intent("com.torvetor.client.action.receive.spam.sms.notice");
                                                sendBroadcast(intent);
                                            }
                                            else
                                            {
                                                app.getChatMessages(group.getGroupId()).add(cm);

                                                // Unread rises for groups other than the focus
                                                // watch's group, and for that group while the chat
                                                // screen is not visible.
                                                if (!group.getGroupId().equals(app.getAccount().getFocusWatch().getGroupId())) {
                                                    if (app.getUnreadCounts().get(group.getGroupId()) != null) {
                                                        app.getUnreadCounts().put(group.getGroupId(), ((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() + 1);
                                                    } else {
                                                        app.getUnreadCounts().put(group.getGroupId(), 1);
                                                    }
                                                    sendWatchMarkerRefresh(group.getGroupId());

                                                } else {
                                                    if (!app.isChatVisible()){
                                                        if (app.getUnreadCounts().get(group.getGroupId()) != null) {
                                                            app.getUnreadCounts().put(group.getGroupId(), ((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() + 1);
                                                        } else {
                                                            app.getUnreadCounts().put(group.getGroupId(), 1);

                                                        }
                                                        sendWatchMarkerRefresh(app.getAccount().getFocusWatch().getGroupId());
                                                    }

                                                }

                                                // 有新消息提示(用于更新信息列表)
                                                Intent intent = new Intent();
                                                intent.setAction("com.torvetor.client.action.processed.notify");
                                                sendBroadcast(intent);

                                                if (app.getUnreadCounts().get(group.getGroupId())!=null && ((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() > 0){
                                                    showNotification((Integer) app.getUnreadCounts().get(group.getGroupId()),(WatchInfo) group.getWatches().get(0),cm.getMsgType(),cm.getContent());
                                                }
                                            }

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // obj still holds the last entry of the list, so the next chunk starts at
                        // its key.
                        if (array2.size() > 0){
                            String t = TimeUtil.keyToTime((String) obj.get("Key"));
                            mk1.append("GP/" + group.getGroupId() + "/MSG/" + TimeUtil.timeToKey(TimeUtil.parseTime(t)));
                            Collections.sort(app.getChatMessages(group.getGroupId()));
                            // Paging with the stored message count. A count of 0 requests messages
                            // from the shifted start key; more than 15 requests 15 and lowers the
                            // count by 15; otherwise the rest is requested and the count set to 0.
                            // Example: 40 gives 15 (25 left), then 15 (10 left), then 10 (0 left).
                            if (((Integer) app.getMessageCounts().get(group.getGroupId())).intValue() == 0){
                                if (app.getMessageStartKeys().get(group.getGroupId()) != null){
                                    app.requestMessages(group,TimeUtil.shiftTime((String) app.getMessageStartKeys().get(group.getGroupId())));
                                }
                            } else if (((Integer) app.getMessageCounts().get(group.getGroupId())).intValue() > 15) {
                                // 获取块
                                requestFileChunk(15, mk1.toString());
                                app.getMessageCounts().put(group.getGroupId(), ((Integer) app.getMessageCounts().get(group.getGroupId())).intValue() - 15);
                            }
                            else {
                                requestFileChunk((Integer) app.getMessageCounts().get(group.getGroupId()), mk1.toString());
                                app.getMessageCounts().put(group.getGroupId(), 0);

                            }
                        }
                        break;
                    case 2:
                        array2 = (JSONArray) dr.get("List");
                        for (int i = 0; i < array2.size(); i++) {
                            obj = (JSONObject) array2.get(i);
                            // Group notices go to the group's CityEntry list and to
                            // ConversationStore, with the same smallest-key tracking.
                            if (!((String) app.getLastGroupMsgKeys().get(group.getGroupId())).equals((String) obj.get("Key"))) {
                                SenderInfo sender = new SenderInfo();
                                sender.setEid((String) obj.get("EID"));
                                sender.setGid((String) obj.get("GID"));
                                sender.setNickName((String) obj.get("NickName"));
                                sender.setTimestamp((String) obj.get("timestamp"));
                                sender.setType(Integer.valueOf((String) obj.get("Type")));
                                CityEntry ce = new CityEntry();
                                ce.setType(3);
                                ce.setTimestamp((String) obj.get("timestamp"));
                                ce.setSender(sender);
                                ((ArrayList) app.getGroupMsgLists().get(grpID)).add(ce);

                                ConversationStore.getInstance(getApplication()).addEntry(grpID, ce);
                                if (mk2.toString().compareTo((String) (obj.get("Key"))) > 0) {
                                    mk2.delete(0, mk2.length());
                                    mk2.append((String) (obj.get("Key")));
                                    app.getGroupMsgStartKeys().put(grpID, TimeUtil.keyToTime(mk2.toString()));
                                }
                            }
                        }
                        if ((array2.size() > 0)){
                            // The next chunk key uses /GPMSG/ and the last entry's raw key,
                            // whereas case 1 rebuilds its key from the time.
                            mk1.append("GP/" + group.getGroupId() + "/GPMSG/" + (String)obj.get("Key"));
                            Collections.sort((List) app.getGroupMsgLists().get(grpID));
                            // Same 15-per-chunk paging as case 1, using the group notice counts.
                            if (((Integer) app.getGroupMsgCounts().get(grpID)).intValue() == 0){
                                if (app.getGroupMsgStartKeys().get(group.getGroupId()) != null){
                                    app.requestGroupMsgs(group,(String) app.getGroupMsgStartKeys().get(group.getGroupId()));
                                }
                            } else if (((Integer) app.getGroupMsgCounts().get(group.getGroupId())).intValue() > 15) {
                                // 获取块
                                requestFileChunk(15, mk1.toString());

                                app.getGroupMsgCounts().put(group.getGroupId(), ((Integer) app.getGroupMsgCounts().get(group.getGroupId())).intValue() - 15);
                            } else {
                                requestFileChunk((Integer) app.getGroupMsgCounts().get(group.getGroupId()), mk1.toString());
                                app.getGroupMsgCounts().put(group.getGroupId(), 0);
                            }
                            Intent intent = new Intent();
                            intent.setAction("com.torvetor.client.action.receive.family.change.ok");
                            sendBroadcast(intent);
                            if (!group.getGroupId().equals(app.getAccount().getFocusWatch().getGroupId())){
                                if (app.getUnreadCounts().get(group.getGroupId()) != null){
                                    app.getUnreadCounts().put(group.getGroupId(),((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() + 1);
                                } else {
                                    app.getUnreadCounts().put(group.getGroupId(),1);
                                }
                                sendWatchMarkerRefresh(group.getGroupId());
                            } else {
                                if (!app.isChatVisible()){
                                    if (app.getUnreadCounts().get(group.getGroupId()) != null){
                                        app.getUnreadCounts().put(group.getGroupId(),((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() + 1);
                                    } else {
                                        app.getUnreadCounts().put(group.getGroupId(),1);
                                    }
                                    sendWatchMarkerRefresh(app.getAccount().getFocusWatch().getGroupId());
                                }

                            }
                            if (app.getUnreadCounts().get(group.getGroupId())!=null && ((Integer) app.getUnreadCounts().get(group.getGroupId())).intValue() > 0){
                                // Type 0 falls through to the default text of showNotification.
                                showNotification((Integer) app.getUnreadCounts().get(group.getGroupId()),(WatchInfo) group.getWatches().get(0),0,null);
                            }
                        }
                        break;
                    case 3:
                        // 不用存库
                        array2 = (JSONArray) dr.get("List");
                        for (int i = 0; i < array2.size(); i++) {
                            obj = (JSONObject)array2.get(i);
                            CityEntry w = new CityEntry();
                            // Warnings are neither stored nor shown here; only the start key and
                            // the paging advance.
                            if (!((String) app.getLastWarningKeys().get(group.getGroupId())).equals((String)obj.get("Key"))){
                                if (obj.get("Type").equals("WarningTypePower")){
                                } else if (obj.get("Type").equals("sos")){
                                }

                                // 取逆时间戳最小的键，转换为原始时间戳
                                if (mk2.toString().compareTo((String)(obj.get("Key"))) > 0){
                                    mk2.delete(0,mk2.length());
                                    mk2.append((String)(obj.get("Key")));
                                    app.getWarningStartKeys().put(grpID,TimeUtil.keyToTime(mk2.toString()));
                                }
                            }
                        }
                        if ((array2.size() > 0)){
                            mk1.append("GP/" + group.getGroupId() + "/WARNING/" + (String) obj.get("Key"));
                            if (((Integer) app.getWarningCounts().get(grpID)).intValue() == 0){
                                // 以本次取得的键对应的时间戳作为读取开始值
                                if (app.getWarningStartKeys().get(group.getGroupId()) != null){
                                    app.requestWarnings(group,(String) app.getWarningStartKeys().get(group.getGroupId()));
                                }
                            } else if (((Integer) app.getWarningCounts().get(group.getGroupId())).intValue() > 15) {
                                // 获取块
                                requestFileChunk(15, mk1.toString());

                                app.getWarningCounts().put(group.getGroupId(), ((Integer) app.getWarningCounts().get(group.getGroupId())).intValue() - 15);
                            } else {
                                requestFileChunk((Integer) app.getWarningCounts().get(group.getGroupId()), mk1.toString());

                                app.getWarningCounts().put(group.getGroupId(), 0);
                            }
                        }
                        break;
                    default:
                        LogUtil.log("e2c 消息类型不正确");
                        break;
                }

            }

        }

    }


    /**
     * 发送WebSocket端点消息
     *
     * @param validData 要发送的有效数据
     * @return 如果消息发送成功则返回true，否则返回false
     */
    private boolean sendWebsocketEndpointMsg(String validData) {
        // Encrypts and sends one request. Handshake types go out as text: a JSON object whose PT1
        // holds the Base64 of the AES key encrypted with the server's RSA key, and whose PT2 holds
        // the Base64 of the request encrypted with that AES key, which also serves as IV. Every
        // other request goes out as binary, AES-encrypted with the current key. Any exception
        // closes the socket and returns false.
        try {
            JSONObject jobj = (JSONObject) JSONValue.parse(validData);
            // The CID is read back from the serialized request.
            if (JsonMessages.getCid(jobj) == 10081) {
                // 10081 and 70011 reuse an existing key and create one only when none is set.
                if (aesKey==null || aesKey.equals("")){
                    byte[] bs = new byte[16];
                    SecureRandom r = new SecureRandom();
                    r.nextBytes(bs);
                    // 16 random bytes encode to 24 Base64 characters; the first 16 of them form a
                    // 16-byte AES-128 key, saved as aes_key.
                    aesKey = Base64.encodeToString(bs, Base64.DEFAULT).substring(0,16);
                    app.saveString("aes_key", aesKey);
                }
                JSONObject retObj = new JSONObject();
                byte[] enc = RsaUtil.encrypt(aesKey.getBytes(), getServerPublicKey());
                retObj.put("PT1", (Base64.encodeToString(enc, Base64.DEFAULT)));
                byte[] iv = CipherUtil.encrypt(validData, aesKey, aesKey);
                retObj.put("PT2", (Base64.encodeToString(iv, Base64.DEFAULT)));
                wsEndpoint.sendText(retObj.toJSONString());
            } else if(JsonMessages.getCid(jobj) == 70011) {
                if (aesKey==null || aesKey.equals("")){
                    byte[] bs = new byte[16];
                    SecureRandom r = new SecureRandom();
                    r.nextBytes(bs);
                    aesKey = Base64.encodeToString(bs, Base64.DEFAULT).substring(0,16);
                    app.saveString("aes_key", aesKey);
                }
                JSONObject retObj = new JSONObject();
                byte[] enc = RsaUtil.encrypt(aesKey.getBytes(), getServerPublicKey());
                retObj.put("PT1", (Base64.encodeToString(enc, Base64.DEFAULT)));
                byte[] iv = CipherUtil.encrypt(validData, aesKey, aesKey);
                retObj.put("PT2", (Base64.encodeToString(iv, Base64.DEFAULT)));
                wsEndpoint.sendText(retObj.toJSONString());
            } else if (JsonMessages.getCid(jobj) == 10011 || JsonMessages.getCid(jobj) == 10191) {
                // 生成aes 密码
                byte[] bs = new byte[16];
                // 10011 and 10191 get a fresh key every time, so each login starts with a new
                // session key.
                SecureRandom r = new SecureRandom();
                r.nextBytes(bs);
                aesKey = Base64.encodeToString(bs, Base64.DEFAULT).substring(0,16);
                app.saveString("aes_key", aesKey);
                JSONObject retObj = new JSONObject();
                byte[] enc = RsaUtil.encrypt(aesKey.getBytes(), getServerPublicKey());
                retObj.put("PT1", (Base64.encodeToString(enc, Base64.DEFAULT)));
                byte[] iv = CipherUtil.encrypt(validData, aesKey, aesKey);
                retObj.put("PT2", (Base64.encodeToString(iv, Base64.DEFAULT)));
                wsEndpoint.sendText(retObj.toJSONString());
            }
            else {
                // A null key throws here and ends in the catch, which closes the socket.
                if (aesKey.length() == 16)
                {
                    wsEndpoint.sendBytes(CipherUtil.encrypt(validData, aesKey, aesKey));
                }
                else
                {
                    // 密码长度不是16实际上不会发生这种情况。
                    app.writeLog("AES_KEY length =" + aesKey.length() + ",it is not happen");
                }
            }
            return  true;
        } catch (Exception ex) {
            ex.printStackTrace();
            app.writeLog("sendWebsocketEndpointMsg error:" + ex.getMessage());
            closeWebSocket();
        }
        return false;
    }



    /**
     * 保存设备的开机时间
     *
     * @param key 用于保存数据的键
     * @param dataKey 开机时间
     */
    private void savePowerOnTime(String key, String dataKey) {
        // Ignores null or empty input; otherwise stores the power-on time under key +
        // device_power_on_time.
        if (key == null || dataKey == null || key.length() == 0 || dataKey.length() == 0){
            return;
        }
        app.saveString(key + "device_power_on_time", dataKey);

    }


	private void handleGroupChange(JSONObject json){
		 
	    	
	    	// Turns a member-change notice into a type-4 chat message, stores it, and updates
	    	// unread counts and the notification as for other chat messages.
	    	ChatMessage  msg = new ChatMessage();
	    	msg.setEid((String)json.get("EID"));
	    	msg.setGid((String)json.get("GID"));
	    	msg.setNickName((String)json.get("NickName"));
	    	msg.setTimestamp((String)json.get("timestamp"));
	    	msg.setMsgType(4);
	    	// Type arrives as text: 1 join, 2 quit, 4 became admin; any other value gives an empty
	    	// message.
	    	msg.setOptType(Integer.valueOf((String)json.get("Type")));
	    	
	    	StringBuilder t = new StringBuilder();
	    	
	    	FamilyGroup group = app.getCurUser().getGroup(msg.getGid());
	    	switch (msg.getOptType()) {
	 
				case 1: 
					t.append(msg.getNickName())
					.append(getString(R.string.join_group))
					.append(group.getName());

			 		break;
				case 2:
					
					t.append(msg.getNickName())
					.append(getString(R.string.quit_group))
				 	.append(group.getName());
			 		
			 		break;
				case 4: 
					t.append(msg.getNickName())
					.append(getString(R.string.become))
				 	.append(group.getName())
				 	.append(getString(R.string.admin));
			 		
			 		break;
	    	}
	    	
	    	msg.setContent(t.toString());
	    	
	    	// Without a focus watch, the message is built but not stored.
	    	if(app.getCurUser().getFocusWatch() == null)
	    		return ;
	    	
	        app.getChatMsgList(msg.getGid());
	        // An insert result of -1 stops the handling here.
	        long id = ChatDatabase.getInstance(getApplicationContext()).addMessage(msg.getGid(), msg);
	        if(id == -1)
	        	return;
	    	app.getChatMsgList(msg.getGid()).add(msg);
	    	
	    	Collections.sort(app.getChatMsgList(msg.getGid()));
			Intent intent = new Intent();
			intent.setAction("com.torvetor.client.action.processed.notify");
			sendBroadcast(intent);
	    	
			// Unread rises when the message's group is not the focus watch's group, and while the
			// chat screen is hidden.
			if(!msg.getGid().equals(app.getCurUser().getFocusWatch().getGid())){
				if(app.getUnreadCountMap().get(msg.getGid()) != null)	
					app.getUnreadCountMap().put(msg.getGid(), app.getUnreadCountMap().get(msg.getGid()) + 1);
				else
					app.getUnreadCountMap().put(msg.getGid(), 1);
				sendWatchMarkerRefresh(msg.getGid());
					 
			}else{
				
				if(!app.isChatVisible()){
					if(app.getUnreadCountMap().get(msg.getGid()) != null)
						app.getUnreadCountMap().put(msg.getGid(), app.getUnreadCountMap().get(msg.getGid()) + 1);
					else
						app.getUnreadCountMap().put(msg.getGid(), 1);
					sendWatchMarkerRefresh(app.getCurUser().getFocusWatch().getGid());
					
				}
				 
			}
			
		 	// The notification is skipped if the group cannot be found.
		 	if( app.getUnreadCountMap().get(msg.getGid()) != null && app.getUnreadCountMap().get(msg.getGid()) > 0 ){
		 		if(app.getCurUser().getGroup(msg.getGid()) != null)
		 			showNotification(app.getUnreadCountMap().get(msg.getGid()),app.getCurUser().getGroup(msg.getGid()).getWatches().get(0),msg.getMsgType(),msg.getContent());
		 	}
	 	
	}
	
	
	
	
	private void registerMessageReceiver() {
		// Receives the intents that onResponse rebroadcasts for server pushes: chat messages,
		// member changes, fence alerts, battery changes, join requests and the offline chat fetch.
		networkReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.torvetor.client.action.receive.chatmsg")){
					
					String msg = intent.getStringExtra("json_msg");
					if (msg != null) {
						
						JSONObject json = (JSONObject) JSONValue.parse(msg);
						@SuppressWarnings("unchecked")
						HashMap<String,Object> result = JsonMessages.getParams(json);
						// Value holds the message itself. When it is missing only the key came, so
						// the item is fetched with requestKey (40151).
						JSONObject chatmsg = (JSONObject)result.get("Value");
						String key = (String) result.get("Key");
						if(chatmsg == null)
						{
							requestKey(key);
						}else
							handleIncomingMessage(key,chatmsg);
						
						// Each chat push counts toward the hourly voice statistics.
						recordVoiceStat(key);
						
						
						// The group id lies between GP/ (3 characters) and /MSG/.
						int startPos = 3;
						int endpos = key.indexOf("/MSG/");
						String namePart = key.substring(startPos, endpos);
						int size = app.getChatMsgList(namePart).size();
						// When the group already has cached messages, asks for the list around
						// this key: size + 1, capped at 10. Example: 4 cached gives 5 and 12
						// cached gives 10; an empty cache asks for nothing.
						if(size != 0){
							if(size < 10){
								requestKeySize(size+1,key);
							}else{
								requestKeySize(10,key);		
							}
						}
					}
				}else if(intent.getAction().equals("com.torvetor.client.action.receive.groupchange")){
				    	String msg = intent.getStringExtra("json_msg");
				    	if (msg != null) {
				    		
				    		JSONObject json = (JSONObject) JSONValue.parse(msg);
				    		@SuppressWarnings("unchecked")
				    		JSONObject chatmsg = JsonMessages.getParams(json);
				    		if(chatmsg != null){
				  
				    			// The params object is the member change itself.
				    			handleGroupChange(chatmsg);
				    		} 
				    	}
				    	 
				}else if(intent.getAction().equals("com.torvetor.client.action.warnning.safearea")){
				    			String msg = intent.getStringExtra("json_msg");
				    			if (msg != null) {
				    				app.writeLog("safearea="+msg);
				    				
				    				JSONObject json = (JSONObject) JSONValue.parse(msg);
				    				
				    				@SuppressWarnings("unchecked")
				    				HashMap<String, Object> safearea = JsonMessages.getParams(json);
				    				if(safearea != null){
				    					
				    					int Type = (Integer) safearea.get("Type");//1, 2 : 进入、离开
				    				    String EID = (String) safearea.get("EID"); //报警的手表id
				    				    String EFID = (String) safearea.get("EFID");
				    				    
				    					String Timestamp = (String) safearea.get("Timestamp"); 
				    					String key = (String) safearea.get("Key"); 
				    					
				    					JSONObject Location =(JSONObject) safearea.get("Location");
				    					JSONObject EFence = (JSONObject) safearea.get("EFence"); 
										StringBuffer msgtemp = new StringBuffer();
				    					StringBuilder temp = new StringBuilder();
										
				    					String locationstr = null;
				    					String typestr = null;
				    					String descstr = null ;
				    					
				    					// Alerts for watches the user does not have are only
				    					// logged.
				    					if(app.getCurUser().getWatch(EID) != null){
				    					
				    						GeoFence geoFence = new GeoFence();
					    					
					    					
					    					if(Location != null){
					    						locationstr = (String) Location.get("location");
					    						 
					    						// The location type code is parsed from text and
					    						// names the source: 4 cell, 1 GPS, anything else
					    						// network.
					    						typestr = getLocationTypeName(Integer.valueOf((String) Location.get("type")) );
					    						descstr = (String) Location.get("desc")  + "\n"+ typestr;
					    						String timestamp = (String) Location.get("timestamp"); 
					    						if(timestamp != null)
					    						 	temp.append(TimeUtil.formatTime(timestamp)); 
											}
					    					
					    					msgtemp.append(app.getCurUser().getWatch(EID).getNickName()+"\u5df2");
					    					if(Type == 1){
					    						msgtemp.append(getString(R.string.arrive) );
					    						temp.append(getString(R.string.arrive));
					    					}else if(Type == 2){
					    						msgtemp.append(getString(R.string.leave) );
					    						temp.append(getString(R.string.leave));
					    					}
					    					
					    					if(EFence != null){
					    						
												geoFence.efid = (String) EFence.get("EFID");
												geoFence.radius = (Integer) EFence.get("Radius") ;
												geoFence.latitude = (Double) EFence.get("Lat");
												geoFence.longitude = (Double) EFence.get("Lng"); 
												geoFence.name = (String) EFence.get("Name");
												geoFence.desc = (String) EFence.get("Desc") + "\n"+typestr;
												 
							    				msgtemp.append(geoFence.name);
							    				temp.append(geoFence.name);
							    				
							    				// The alert is stored only when a fence is present;
							    				// without one, the notification text ends with the
							    				// security zone string instead.
							    				app.addSafeAreaMsg(app.getCurUser().getWatch(EID), temp.toString(), "("+locationstr+")", geoFence.efid + "(" + geoFence.latitude + "," +
							    		            geoFence.longitude + ")" + geoFence.radius, descstr, 8, TimeUtil.parseKeyTime(key));
							    				
							    				// Starts at seventeen nines, so an all-digit key
							    				// replaces it, and that key's time becomes the
							    				// group's last record time.
							    				StringBuffer highkey = new StringBuffer("99999999999999999");
							    				if( highkey.toString().compareTo(key) > 0){
							    					highkey.delete(0,highkey.length());
							    					highkey.append(key);
							    					app.getLastRecordTimeMap().put(app.getCurUser().getWatch(EID).getGid(), TimeUtil.parseKeyTime(highkey.toString())); 
							    				}
					    						
					    						
							    				//设置未读标志
							    				FamilyGroup group = app.getCurUser().getGroup(app.getCurUser().getWatch(EID).getGid());					    				
							    				 
					    						if(!group.getGid().equals(app.getCurUser().getFocusWatch().getGid()) ){
					    							
					    							if(app.getUnreadCountMap().get(group.getGid()) != null)	
						    							app.getUnreadCountMap().put(group.getGid(), app.getUnreadCountMap().get(group.getGid()) + 1);
						    						else
						    							app.getUnreadCountMap().put(group.getGid(), 1);
					    							sendWatchMarkerRefresh(group.getGid());
					    							
					    						}else{
					    							if(!app.isChatVisible()){
					    								if(app.getUnreadCountMap().get(group.getGid()) != null)
						    								app.getUnreadCountMap().put(group.getGid(), app.getUnreadCountMap().get(group.getGid()) + 1);
						    							else
						    								app.getUnreadCountMap().put(group.getGid(), 1);
					    								sendWatchMarkerRefresh(app.getCurUser().getFocusWatch().getGid());
					    							}
					    							
					    						}
												if(app.getUnreadCountMap().get(group.getGid()) != null)
													app.getUnreadCountMap().get(group.getGid());
												// The group date is set to the start of the alert's
												// day, and the group order to the current time.
												long l = TimeUtil.getDayStart(TimeUtil.parseKeyTime(key));
												app.updateGroupDate(group, l);
											  
												app.updateGroupOrder(group, TimeUtil.now()); 
					    						
					    					}else {
					    						msgtemp.append(getString(R.string.security_zone));	
					    					}
					    					
					    					// Both alert types send the same notification, opening
					    					// the history screen, with the current time in
					    					// milliseconds cut to int as its id.
					    					if(Type == 1){
					    						int notId = (int) System.currentTimeMillis();
												app.notifyWatchEvent(EID, getString(R.string.security_warnning_title), msgtemp.toString(), notId,null,Historicalrecord.class, false);

					    					}else{
					    						int notId = (int) System.currentTimeMillis();
												app.notifyWatchEvent(EID, getString(R.string.security_warnning_title),msgtemp.toString(), notId,null,Historicalrecord.class, false);

					    					}
					    					
					    					
								}else{
									app.writeLog("safearea not find eid:"+EID);		
								}
				    					
				    			}
				    		}
				    }else if(intent.getAction().equals("com.torvetor.client.action.receive.batterychange")){
				    	String msg = intent.getStringExtra("json_msg");
						if (msg != null) {
							
							JSONObject json = (JSONObject) JSONValue.parse(msg);
							
							@SuppressWarnings("unchecked")
							HashMap<String, Object> basemsg = (json != null && json.get("PL") instanceof JSONObject) ? (JSONObject) json.get("PL") : (JSONObject)json;
							// The payload is the PL object when present, else the whole message;
							// the watch id may be under Eid or EID.
							if(basemsg != null){
								String eid = (String) basemsg.get("Eid");
								if(eid == null)
									eid = (String) basemsg.get("EID");
								String status = (String) basemsg.get("status");
								
								String battery_level = (String)basemsg.get("battery_level");
								// format: <timestamp>_<level>; a 165 notice's PL carries the plain level
								String[] bd = battery_level.indexOf('_') < 0 ? new String[]{TimeUtil.getTimeStamp(), battery_level} : battery_level.split("_");
								// Example: T_12 gives level 12 and timestamp T; a plain 12 from a
								// 165 notice is paired with the current time.
								int bdyu = Integer.valueOf(bd[1]);
								String timestamp = bd[0];
								// Slot 0 of the trace times is the battery update time, which
								// updateWatchState then uses to age the watch state.
								recordTrace(eid,0,TimeUtil.parseTimestamp(timestamp) );
								updateWatchState(eid);
								
								timestamp = timestamp.substring(0,12);
								if(app.getCurUser() != null && app.getCurUser().getWatchList() != null){
									if(app.getCurUser().getWatchList().size() > 0){
										for(WatchInfo watch : app.getCurUser().getWatchList()){
											
											if(eid.equals(watch.getEid())){
												 
												int battery = Integer.valueOf(bdyu);
												app.writeLog("Battery change="+timestamp+"  "+ battery+"  eid:"+eid);
												// Low battery: a level of 15 or less with status 0
												// and silent mode off raises a notification, and
												// level 0 uses the flat-battery text.
												if(battery <= 15 && status.equals("0")){
													if(app.getSilentMode() == 0){
														StringBuilder temp = new StringBuilder();
														StringBuilder msgtemp = new StringBuilder();
														if(battery == 0){
															temp.append(getString(R.string.battery_warnning_1,watch.getNickName()));
														}else{
															temp.append(getString(R.string.battery_warnning_2,watch.getNickName(),battery+"%"));

														}
														msgtemp.append(getString(R.string.battery_warnning_info));
														int notId = (int) System.currentTimeMillis();
														app.sendNotification(temp.toString(), msgtemp.toString(), notId, MainActivity.class, true);
													}
												}
												// Level 5 records when it was seen; any other level
												// clears that time.
												if(battery == 5){
													app.getLowBatteryTimeMap().put(eid, TimeUtil.parseTimestamp(timestamp));
												}else{
													app.getLowBatteryTimeMap().put(eid, (long)0);	
												}
												app.updateWatchBattery(watch, battery);
												
											}
												 
										}
										
										
										// Level 0 marks the watch with state 7.
										if(Integer.valueOf(bdyu) == 0){
											setWatchState(eid,timestamp,7);
										}
										
									}
								} 
								
							} 
						}
				    	
				    }else if(intent.getAction().equals("com.torvetor.client.action.receive.reqjoingroup")){
				    	
				    	final String msg = intent.getStringExtra("json_msg");
				    	JSONObject json = (JSONObject) JSONValue.parse(msg);
				    	
				    	if (msg != null) {
				    		@SuppressWarnings("unchecked")
				    		final JSONObject chatmsg = JsonMessages.getParams(json);

				    		// The join request's SN is reused when answering it.
				    		final int code = JsonMessages.getSn(json);
							final String nickName = (String) chatmsg.get("NickName");
							final String EID = (String) chatmsg.get("EID");
							final String timestamp = (String) chatmsg.get("timestamp");
							final String GID = (String) chatmsg.get("GID");
							
							
							StringBuilder t = new StringBuilder();
							t.append(nickName);
				    		t.append(getString(R.string.request_to_join));
				    		// Join requests for groups the user does not have are ignored.
				    		FamilyGroup group = app.getCurUser().getGroup(GID);
				    		if(group == null)
				    			return;
							t.append(group.getName());
							t.append("   ");
							t.append(TimeUtil.formatDisplayTime(timestamp));
				    		
							final long startTime = System.currentTimeMillis();
							// The same EID and GID pair is ignored while its dialog is still open;
							// either button clears the mark.
							if(lastError != null && lastError.equals(EID+GID))
								return;
							lastError = EID+GID;
				    		DialogUtil.showDialog(getApplicationContext(),
				    		getString(R.string.new_member_request_to_join), t.toString(), new DialogUtil.DialogButtonListener(){
								@Override
								public void onClick(View v) {
									// A button pressed more than 50 s after the request arrived
									// only shows a timeout toast.
									if((System.currentTimeMillis() -  startTime) < 50*1000)
								 		sendWatchCommand(0, code, EID, chatmsg);
								 	else
								 		ToastHelper.show(app,getString(R.string.request_timeout),1);
								 	lastError = null;
								}
				    			
				    		},getText(R.string.bind_ask_ignore).toString(), new DialogUtil.DialogButtonListener(){
								@Override
								public void onClick(View v) {
									if((System.currentTimeMillis() -  startTime) < 50*1000)
										sendWatchCommand(1, code, EID, chatmsg);
									else
										ToastHelper.show(app,getString(R.string.request_timeout),1);
									lastError = null;
									}
				    		},getText(R.string.bind_ask_accept).toString());
				    		
				    		//发送通知
				    		int notId = (int) System.currentTimeMillis();
							// A notification is posted as well as the dialog.
							app.sendNotification(getString(R.string.new_member_request_to_join), t.toString(), notId, MainActivity.class, true);

				    	} 
				    }else if(intent.getAction().equals("com.torvetor.client.action.get.offline.chat.msg")){
				    	
				    	// For each group with a stored next_key, asks for the chat range from a
				    	// fixed start value down to that key (request 40141) and remembers the key
				    	// in the offline key map.
				    	for(FamilyGroup group:app.getCurUser().getGroupList()){
				    		StringBuilder endKey = new StringBuilder();
				    		StringBuilder startKey = new StringBuilder();
				    		// Ten asterisks is the default, meaning no next key is stored.
				    		String str = app.getStringValue("next_key"+group.getGid(), "**********");
				    		if(str.equals("**********")){
				    			continue;
				    		}else{
					    		endKey.append("GP/");
					    		endKey.append(group.getGid()+"/MSG/");
					    		if(group.getNextKey() == null){
						    		
					    			String temp = app.getStringValue("next_key"+group.getGid(), "**********");
					    			if(temp.equals("**********")){
					    				return;
					    			}else{
					    				group.setNextKey(temp);
									}
					    		}
					    		endKey.append(TimeUtil.toKeyString(group.getNextKey()));
					    		
					    		startKey.append("GP/");
					    		startKey.append(group.getGid()+"/MSG/");
					    		startKey.append(TimeUtil.toKeyString("21000101010101001"));
					    		
				    			requestKeyRange(startKey.toString(),endKey.toString());
				    			if(app.getOfflineKeyMap() == null){
				    				app.setOfflineKeyMap(new HashMap<String, String>());
				    			}
				    			app.writeLog("devuser:find chat startkey:"+startKey.toString()+"endkey:"+endKey);
				    			app.getOfflineKeyMap().put(group.getGid(), TimeUtil.toKeyString( group.getNextKey()));
				    		}
				    	}
				    	
				    }
			}
				
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.torvetor.client.action.receive.chatmsg");
		intentFilter.addAction("com.torvetor.client.action.warnning.safearea");
		intentFilter.addAction("com.torvetor.client.action.receive.batterychange");
		intentFilter.addAction("com.torvetor.client.action.receive.groupchange");
		intentFilter.addAction("com.torvetor.client.action.receive.reqjoingroup");
		intentFilter.addAction("com.torvetor.client.action.get.offline.chat.msg");
		// From API 33 (TIRAMISU) a dynamic receiver must state whether it is exported; these app
		// actions are registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(networkReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(networkReceiver, intentFilter);
		}
	}
	

	/**
	 * Connects from scratch: quiet teardown, heartbeat alarm, removal of old receivers and TLS
	 * setup, then the socket client. When no socket host is known, the server host name is
	 * resolved first.
	 */
	private void connectServer() {
		closeWebSocketLogout();
		scheduleHeartbeatAlarm();
		
		unregisterReceivers();
		// Catches Error rather than Exception; a failed TLS init is logged and connecting goes on.
		try { LocalTlsContext.init(getResources()); } catch (Error e) { app.writeLog("LocalTlsContext init error:" + e.getMessage()); }
		
		// resolve the server address first when no url is known yet
		try {
			// dev_server_flag 0 resolves the production host name and a value above 0 the test
			// host name; with a known host the client starts at once. The lookup callback starts
			// the client on the lookup's thread.
			if(getWsUrl() == null && app.getIntValue("dev_server_flag", 0) == 0  )
				resolveDomain("node.server.example", new Callback2() {
					
					@Override
					public void onComplete() {
						try {
							startWebsocketClient();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			else if(getWsUrl() == null && app.getIntValue("dev_server_flag", 0) > 0 )
				resolveDomain("nodetest.server.example", new Callback2() {
					
					@Override
					public void onComplete() {
						try {
							startWebsocketClient();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			else
				startWebsocketClient();
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Handles service-control and system actions: group query, network changes, finished
     * downloads, app recreation, the 20-second loop alarm, the heartbeat alarm, contact export,
     * socket checks and marking a chat as read.
     */
    private void registerActionReceiver() {
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                String action = intent.getAction();
                // The get_offline_chat extra (default 0) becomes the flag of the 20091 request.
                if (action.equals(ACTION_QUERYGROUP)) {
                    int mode = 0;
                    if (intent.getExtras() != null) {
                        mode = intent.getExtras().getInt("get_offline_chat", 0);
                    }
                    requestOfflineChat(mode);
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // On a connectivity change the state is broadcast, a connect starts if the
                    // network is up and no socket is open, and push registration and push token
                    // upload are retried.
                    boolean nextNetState = false;
                    NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        nextNetState = true;
                    }
                    Intent stateIntent = new Intent(ACTION_NETWORK_STATE_CHANGED);
                    sendBroadcast(stateIntent);
                    app.writeLog("action CONNECTIVITY_ACTION nextNetState: " + nextNetState + " lastNetState: "
                            + lastNetState);
                    if (nextNetState && !wsConnected) {
                        connect();
                    }
                    lastNetState = nextNetState;
                    if (nextNetState && app.isMiPushEnabled() && !app.isPushRegistered()) {
                        PushConfig pushConfig = new PushConfig();
                        pushConfig.setPrimaryChannelEnabled(true);
                        pushConfig.setSecondaryChannelEnabled(true);
                        com.xiaomi.mipush.sdk.MiPushClient.registerPush(app.getApplicationContext(), "YOUR_MIPUSH_APP_ID",
                                "YOUR_MIPUSH_APP_KEY", pushConfig);
                    }
                    if (nextNetState && app.isPushRegistered() && !app.isPushTokenUploaded() && app.getPushInfo() != null
                            && app.getPushInfo().getToken() != null && app.getPushInfo().getToken().length() > 0) {
                        app.uploadPushToken();
                    }
                } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    //如果是安装包下载完毕,则经行安装操作//
                    long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    // Only the download the app itself started is installed; the file opens as an
                    // Android package in a new task.
                    if (completeDownloadId == app.getDownloadId()) {
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        Uri uri = dm.getUriForDownloadedFile(completeDownloadId);

                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");

                        startActivity(installIntent);
                    }
                }else if (action.equals(ACTION_RECREATE_APP)) {
                        // Reattaches this service to a recreated application object.
                        app = (TorvetorApp) getApplication();
                        app.setNetService(NetService.this);
                        app.writeLog("NetService---------->>ACTION_RECREATE_APP");
                }else if(action.equals(ACTION_LOOP_ALARM)){
                	// Runs one loop tick, then re-arms the 20-second alarm; the alarm chain
                	// depends on this receiver.
                	runQueueLoop();
                	scheduleLoopAlarm();
				}else if(action.equals(ACTION_SEND_HEART)){
					// Example: a reset at time 0 arms the alarm for 270 s. At 270 s the gap
					// exceeds 240000 ms, the count becomes 1, and a logged-in link sends a ping;
					// the next alarm is 20 s later. A reset clears everything; without one, at 290
					// s the count becomes 2, isHeartbeatStale holds and the link is torn down.
					if(isHeartbeatTimeout()){
						if(wsConnected){
							app.writeLog("doQueueLoop,heartbeatCount="+heartbeatCount);
							if(isHeartbeatStale()){ 
								handleNoPongTimeout();
							}else{
								sendHeartbeat();
							}
						}
					}
					// Every heartbeat alarm re-arms in 20 s; only resetHeartbeat (on open, pong or
					// an awaited reply) restores 270 s.
					heartbeatInterval = 20000;
					scheduleHeartbeatAlarm();
				}else if(intent.getAction().equals(ACTION_ADD_WATCH_CONTACT)){
					// Adds the watch with this eid, or every watch when eid is empty, to the
					// phone's contacts.
					String eid = intent.getStringExtra("eid");
					sendAvatars(eid);
				}else if (action.equals("action.check.websocket.state")) {
					if(checkNetworkConnected()){
						if(!wsConnected){
							connect();
						}
					}
				}else if (action.equals("com.torvetor.client.action.new.chat.had.read")) {
					// Clears the unread count of one family and refreshes its marker.
					String familyId = intent.getStringExtra("familyid");
					app.getUnreadCounts().put(familyId, 0);
					sendWatchMarkerRefresh(familyId);
				}
            }
        };

        // System broadcasts are registered without an export flag, while the app actions below use
        // RECEIVER_NOT_EXPORTED from API 33. The same receiver object is registered twice, once
        // per filter.
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        systemFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(this.receiver, systemFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_QUERYGROUP);
        filter.addAction(ACTION_RECREATE_APP);
        filter.addAction(ACTION_LOOP_ALARM);
        filter.addAction(ACTION_ADD_WATCH_CONTACT);
        filter.addAction(ACTION_SEND_HEART);
        filter.addAction("action.check.websocket.state");
        filter.addAction("com.torvetor.client.action.new.chat.had.read");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, filter);
        }
    }
    
    /**
     * Returns true, and counts one missed beat, when more than 240000 ms have passed since the
     * last reset. It returns false before any reset, while lastHeartbeatTime is 0.
     */
    private boolean isHeartbeatTimeout() {
		long curTime = System.currentTimeMillis();
		if((curTime - lastHeartbeatTime) > 240000&&lastHeartbeatTime>0){
			heartbeatCount += 1;
			return true;
		}
		return false;
	}
    
    /**
     * Creates the endpoint, attaches the listener and opens the secure URL on a background task.
     * It is synchronized and does nothing while an endpoint exists, so overlapping connect paths
     * start only one socket.
     */
    private synchronized void startWebsocketClient() throws Exception {
        if (wsEndpoint != null) {
            return;
        }

        wsEndpoint = EndpointFactory.INSTANCE.createEndpoint(6);
        app.writeLog("NetService websocketEndpoint startCloudBridgeClient:"+wsEndpoint);
        wsEndpoint.setListener(new EndpointListener() {
            @Override
            public void onError(int errorcode, String reason,int port) {
                app.writeLog("NetService websocketEndpoint onError errorcode="+errorcode+", reason="+reason+", port = "+port+"mApp.lastPort: "+app.lastPort);
                LogUtil.debug("errorcode=" + errorcode + ", reason=" + reason + "");
                // Error -1 without a reason is ignored. Any other error drops the endpoint without
                // closing it, and the next loop tick or network change reconnects because
                // wsConnected is false.
                if(errorcode==-1&&reason==null){
                	return;
                }
                wsConnected = false;
                wsEndpoint = null;
            }
            
            
            @Override
            public void onClose(int errorcode, String reason,int port) {
            	app.writeLog("NetService websocketEndpoint close status=" + errorcode + ", reason=" + reason
                        + ", port = "+port+" mApp.lastPort: "+app.lastPort);
                LogUtil.debug("connection closed status=" + errorcode + ", reason=" + reason);
                 handler.removeMessages(MSG_OPEN_WSS_URL_TIMEOUT);
                // Permission denied stops the client: the flag is set and the socket torn down
                // quietly, with no reconnect.
                if (reason.contains("Permission denied")) {
                    permissionDenied = true;
                    closeWebSocketLogout();
                    return;
                }

                // A close from a socket other than the last one opened is ignored.
                if (app.lastPort != 0 && port !=  app.lastPort) {
                    return;
                }
                // Code -1 counts toward countNoPong clearing the host.
                if(errorcode==-1){
                	countNoPong();
                }
                
                connectStartTime = SystemClock.uptimeMillis();
                wsConnected = false;
                // closeWebSocket fails the pending requests and reconnects when the network is up.
                closeWebSocket();
            }
            
            @Override
            public void onMessage(String data,int port) {

                LogUtil.error("Rx:" + data);
                app.writeLog("Rx: length:"+data.length()+",port"+port+",lastport"+app.lastPort+",content:"+data);
                // Messages from an older socket are dropped.
                if (port != app.lastPort) {
                    return;
                }
                JSONObject obj = null;
                try {
                    // Plain JSON is used as is; text that does not parse is treated as Base64 of
                    // AES ciphertext and decrypted with the session key.
                    obj = (JSONObject) JSONValue.parseWithException(data);
                } catch (Exception e) {
                    obj = null;
                }

                if (obj == null) {
                    byte[] decodedByteArray = CipherUtil.decrypt(Base64.decode(data, Base64.NO_WRAP), aesKey, aesKey);
                    String result = new String(decodedByteArray);
                    obj = (JSONObject) JSONValue.parse(result);
                    LogUtil.error("Rx string:" + result);
                    app.writeLog("Rx string:" + result);
                    if (obj != null) {
                        handleReceived(obj);
                    } else {
                        // Undecodable data tears the connection down.
                        closeWebSocket();
                        app.writeLog("onReceive, Received data is error! it isn't happen !");
                    }
                } else {
                    LogUtil.error("Rx:" + data);
                    app.writeLog("Rx: length:"+data.length()+",content:"+data);
                    handleReceived(obj);
                }
            }

            @Override
            public void onOpen(int errorcode, String reason,int port) {
                app.writeLog("NetService websocketEndpoint open status=" + errorcode + ", reason=" + reason + ",port="+port);
                LogUtil.debug("The client example opened!");
                // lastPort marks this socket as the current one for the port checks in onClose and
                // onMessage.
                app.lastPort = port;

                handler.removeMessages(MSG_OPEN_WSS_URL_TIMEOUT);
                connectedTime = SystemClock.uptimeMillis();
                // Stores how long the open took and restarts the timer.
                setTimeout(connectedTime - connectStartTime);
                connectStartTime = SystemClock.uptimeMillis();
                wsConnected = true;
                permissionDenied = false;
                Intent broadcastIntent = new Intent(ACTION_NETWORK_STATE_CHANGED);
                sendBroadcast(broadcastIntent);
                
                resetHeartbeat();
                // With no logged-in user and no login record it waits. With a stored session id it
                // resumes the session (70011); without one it logs in again (10011).
                if (!app.isLoggedIn() && !app.hasLoginRecord()) {
                    app.writeLog("NetService websocketEndpoint wait  user login");
                } else {
                    if (app.getSessionId() != null && app.getSessionId().length() != 0) {
                        app.writeLog("NetService websocketEndpoint sendSessionPing");
                        uploadDeviceInfo();
                    } else {
                        app.writeLog("NetService websocketEndpoint auto login");
                        sendLogin();
                    }
                }
            }

            @Override
            public void onMessage(byte[] data) {
            	LogUtil.error("Rx onReceive(byte[] data)");
                // Binary frames are treated as AES ciphertext under the session key.
                byte[] decodedByteArray = CipherUtil.decrypt(data, aesKey, aesKey);
                String result = new String(decodedByteArray);
                JSONObject obj = (JSONObject) JSONValue.parse(result);
                LogUtil.error("Rx string:" + result);
                app.writeLog("Rx onReceive(byte[] data):" + result);

                if (obj != null) {
                    handleReceived(obj);
                } else {
                    closeWebSocket();
                    app.writeLog("onReceive, Received data is error! it isn't happen !");
                }
            }

            @Override
            public void onPong() {
                super.onPong();
                LogUtil.debug("Rx:pong");
                app.writeLog("NetService websocketEndpoint receiveHeartbeat,time="+TimeUtil.now());
                pongReceived = true;

                // Pongs during a scheduleRetry run report latency and chain another ping after 2
                // s; otherwise a pong resets the heartbeat.
                if (retryCount > 0) {
                    retryCount--;
                    long diff = System.currentTimeMillis() - lastHeartbeat;
                    Intent showIntent = new Intent(ACTION_PING_RESULT);
                    showIntent.putExtra("ping", diff);
                    sendBroadcast(showIntent);

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            sendPing();
                        }
                    }, 2000);
                } else {
                    resetHeartbeat();
                }
            }
        });

        sendBroadcast(new Intent(ACTION_NETWORK_STATE_CHANGED));
        // Opens with the wss URL; in the connect paths getWsUrl has already loaded serverHost.
        openWebsocket(wsEndpoint, getWssUrl());
    }
    /**
     * Arms the heartbeat broadcast heartbeatInterval ms from now on the elapsed-realtime clock,
     * waking the device. Request code 0 with FLAG_UPDATE_CURRENT makes the new alarm replace any
     * earlier one for the same action. isAvailable returns true, so setExact is used. Exceptions
     * are printed and ignored.
     */
    private void scheduleHeartbeatAlarm() {
		AlarmManager alarm = (AlarmManager) getSystemService(android.content.Context.ALARM_SERVICE);
		Intent i = new Intent("com.torvetor.client.send.heart.beat");
		PendingIntent pending = PendingIntent.getBroadcast(NetService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			if (NetService.isAvailable()) {
				alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + heartbeatInterval, pending);
			} else {
				alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + heartbeatInterval, pending);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Arms the loop broadcast 20 s ahead without waking the device, replacing any earlier one; the
     * receiver re-arms it after each tick.
     */
    private void scheduleLoopAlarm() {
    	AlarmManager alarm = (AlarmManager) getSystemService(android.content.Context.ALARM_SERVICE);
		Intent i = new Intent("com.torvetor.client.loopalarm");
		PendingIntent pending = PendingIntent.getBroadcast(NetService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			if (NetService.isAvailable()) {
				alarm.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 20000, pending);
			} else {
				alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 20000, pending);
			}
		} catch (Exception e) {
		}
	}
    /**
     * Returns true once two late heartbeat alarms have passed without a reset, and then also
     * zeroes the static counter.
     */
    private boolean isHeartbeatStale(){
		if(heartbeatCount>1){
			counter = 0;
			return true;
		}
		return false;
	}
    
    /**
     * From API 26 (O), puts the service in the foreground with notification id 1 on channel
     * AppRunning; tapping the notification sends the move-to-front broadcast. Earlier versions do
     * nothing, and exceptions are printed.
     */
    public static void startForegroundNotification(final NetService context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent intent = new Intent("com.torvetor.client.action.move.task.To.front");
				PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Notification notification = new Notification.Builder(context,"AppRunning")
						.setSmallIcon(R.drawable.ic_launcher)
						.setTicker(context.getString(R.string.app_name))
						.setWhen(System.currentTimeMillis())
						.setContentTitle(context.getString(R.string.app_intelligent_guard, context.getString(R.string.app_name)))
						.setContentText(context.getString(R.string.xun_purpose))
						.setContentIntent(pending)//点击的意图
						.setAutoCancel(true)
						.build();
				context.startForeground(1, notification);
			}  
		} catch (Exception e) {
			e.printStackTrace();
		} 
    }
    
    /**
     * Uses the same matching rule as dispatchResponse (equal SN, CID one higher) but removes
     * nothing. handleReceived uses it to treat any awaited reply as proof that the link works.
     */
    private synchronized boolean hasPendingMessage(JSONObject resp) {
        boolean found = false;
        try {
            Integer sn = (Integer) resp.get("SN");
            int expectCID = (Integer) resp.get("CID");

            if (pendingRequests.size() > 0) {
                Iterator<RequestState> it = pendingRequests.iterator();

                while (it.hasNext()) {
                    RequestState req = it.next();
                    Integer reqSn = (Integer) req.response.get("SN");
                    int reqCID = (Integer) req.response.get("CID");
                    if (reqSn != null && sn != null && sn.compareTo(reqSn) == 0) {
                        if (expectCID == reqCID + 1) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }


    /**
     * Copies the rule fields from JSON, padding single-digit time parts with a leading zero, so 7
     * becomes 07. advanceop and silence_call_in_onoff default to 0 when absent.
     */
    private TimeRule parseTimeRule(TimeRule r, JSONObject obj) {
        r.startHour = (String) obj.get("starthour");
        if (r.startHour.length() == 1) {
            r.startHour = "0" + r.startHour;
        }
        r.startMin = (String) obj.get("startmin");
        if (r.startMin.length() == 1) {
            r.startMin = "0" + r.startMin;
        }
        r.endHour = (String) obj.get("endhour");
        if (r.endHour.length() == 1) {
            r.endHour = "0" + r.endHour;
        }
        r.endMin = (String) obj.get("endmin");
        if (r.endMin.length() == 1) {
            r.endMin = "0" + r.endMin;
        }
        r.days = (String) obj.get("days");
        r.onOff = (String) obj.get("onoff");
        r.timeId = (String) obj.get("timeid");
        if (obj.containsKey("advanceop")) {
            r.advanceOp = (Integer) obj.get("advanceop");
        } else {
            r.advanceOp = 0;
        }

        if (obj.containsKey("silence_call_in_onoff")) {
            r.callInOnOff = (Integer) obj.get("silence_call_in_onoff");
        } else {
            r.callInOnOff = 0;
        }

        return r;
    }

    /**
     * Code 4 gives the cell name, 1 the GPS name, and anything else the network name.
     */
    private String getLocationTypeName(int type) {
        String name = getResources().getString(R.string.location_type_string_NET);

        if (type == 4) {
            name = getResources().getString(R.string.location_type_string_CELL);
        } else if (type == 1) {
            name = getResources().getString(R.string.location_type_string_GPS);
        }

        return name;
    }

    /**
     * Writes the fields under the same names parseTimeRule reads, so a rule round-trips.
     */
    private JSONObject toJsonTimeRule(JSONObject obj, TimeRule r) {
        obj.put("starthour", r.startHour);
        obj.put("startmin", r.startMin);
        obj.put("endhour", r.endHour);
        obj.put("endmin", r.endMin);
        obj.put("days", r.days);
        obj.put("onoff", r.onOff);
        obj.put("timeid", r.timeId);
        obj.put("advanceop", r.advanceOp);
        obj.put("silence_call_in_onoff", r.callInOnOff);
        return obj;
    }

    //接收到的联系人头像能否发给到通讯录
    private void notifyIfNew(String peerId, String nickname, Bitmap bm, String avatar) {
        // Skips an empty number, a number already in the contacts, and a name and number pair
        // already offered. The offered mark is stored before the contact is added, so a failed
        // insert is not tried again.
        if (peerId == null || peerId.length() == 0) {
            return;
        }

        if (findRawContactIdByNumber(peerId) > 0) {
            return;
        }

        // The preference key is a hash of the nickname plus the number.
        String key = HashUtil.hash(nickname + peerId);
        Boolean exist = Boolean.valueOf(app.getBooleanPref(key, false));
        if (exist) {
            return;
        }

        app.putBooleanPref(key, true);
        addContact(bm, nickname, peerId, avatar);
    }


   
    private void sendPing() {
        try {
            // Records the time first so that the pong handler can compute latency; exceptions,
            // such as one from a missing endpoint, are printed.
            lastHeartbeat = System.currentTimeMillis();
            wsEndpoint.ping();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Inserts a structured-name data row with the given name for the raw contact.
     */
    private void insertContactName(long rawContactId, String name) {
        ContentValues contactName = new ContentValues();
        contactName.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(rawContactId));
        contactName.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        contactName.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contactName);
    }

    /**
     * 为队列中每个请求发出超时响应
     */
    private synchronized void resendPendingMessages() {
        // Answers every pending request with RC -201 after a teardown. Requests marked finished
        // get their error 30 s later (10 * 3000 ms) as what 20480, which is dropped once no
        // request with that SN is pending; the others fail at once.
        if (pendingRequests.size() > 0) {
            for (RequestState requestState : pendingRequests) {
                JSONObject respObj = new JSONObject();
                respObj.put("SN", requestState.response.get("SN"));
                respObj.put("CID", ((Integer) requestState.response.get("CID")).intValue() + 1);
                respObj.put("RC", -201);
                if (requestState.isFinished()) {
                    Message completeMsg = handler.obtainMessage(MSG_RESEND_TIMEOUT);
                    Bundle data1 = completeMsg.getData();

                    data1.putString("json_object", respObj.toJSONString());
                    handler.sendMessageDelayed(completeMsg, 10L * 3000L);
                } else {
                    Message responseMsg = handler.obtainMessage(MSG_RESPONSE);
                    Bundle data = responseMsg.getData();

                    data.putString("json_object", respObj.toJSONString());
                    responseMsg.sendToTarget();
                }
            }
        }
    }
    

    /**
     * Inserts a note data row for the raw contact.
     */
    private void insertContactNote(long rawContactId, String note) {
        ContentValues contactNote = new ContentValues();
        contactNote.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(rawContactId));
        contactNote.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        contactNote.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contactNote);
    }
    
    /**
     * Opens the socket on a background task after arming the 35-second open timeout. It uses the
     * wsEndpoint field rather than the ws argument, and a null URL skips the open, so the timeout
     * later tears down and counts a failure. An exception while opening cancels the timeout and
     * tears down at once.
     */
    private void openWebsocket(final WebSocketEndpoint ws, final String url) {

        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    handler.removeMessages(MSG_OPEN_WSS_URL_TIMEOUT);
                    Message timeoutMsg = handler.obtainMessage(MSG_OPEN_WSS_URL_TIMEOUT);
                    handler.sendMessageDelayed(timeoutMsg, 35000);
                    app.writeLog("NetService websocketEndpoint try open");
                    if (wsEndpoint != null && url != null) {
                        wsEndpoint.open(url);
                    }
                } catch (Exception e) {
                    app.writeLog("NetService websocketEndpoint try open error:"+e.getMessage());
                    e.printStackTrace();
                    handler.removeMessages(MSG_OPEN_WSS_URL_TIMEOUT);
                    closeWebSocket();
                }

                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        }.execute(new String[0]);
    }
    

    //向联系人里添加一条电话
    private void addPhoneNumber(long rawContactId, String phone){
        // Inserts a mobile-type phone row for the raw contact.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    //向联系人中添加一张图片
    private void addPhoto(long rawContactId, Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytes = baos.toByteArray();
            baos.close();
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bytes);
            // Marks this as the primary photo.
            values.put(ContactsContract.Data.IS_PRIMARY, 1);
            getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one decoded message on the socket thread. RC -14 drops the logged-in flag, CID 2 is
     * treated as a pong, and a reply to a pending request resets the heartbeat. Every message is
     * then posted as what 8192 so that dispatchResponse handles it on the handler thread.
     */
    private void handleReceived(JSONObject message){

        if(message.get("RC") != null){
            LogUtil.debug(message.get("RC").toString());
            if(JsonMessages.getResultCode(message) == -14){
                setPersistent(false);
            }
        }
        int messageId = JsonMessages.getCid(message);
        app.appendLog("rxmsg cid=" + message.get("CID") + ",sn=" + message.get("SN"));
        // A kick is only logged here; onResponse handles 79002.
        if(messageId == 79002){
            app.appendLog("NetService websocketEndpoint CID_KICK_DOWN");
        }else if(messageId == 2){
            LogUtil.debug("Rx:pong");
            app.appendLog("NetService websocketEndpoint receiveHeartbeat,time=" + TimeUtil.getTimeString());
            // Same pong handling as onPong.
            if(retryCount > 0){
                retryCount--;
                long pingTime = System.currentTimeMillis() - lastHeartbeat;
                Intent intent = new Intent("com.torvetor.client.action.ping.result");
                intent.putExtra("ping", pingTime);
                sendBroadcast(intent);
                //2秒后再次发送心跳包
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendPing();
                    }
                }, 2000);
            }else{
                resetHeartbeat();
            }
        }

        boolean pending = hasPendingMessage(message);
        if(pending){
            resetHeartbeat();
        }

        Message msg = handler.obtainMessage(8192);
        msg.getData().putString("json_object", message.toString());
        msg.sendToTarget();
    }

    /**
     * Ages a watch's state from its last updates. While checks are on and the battery is not 0, a
     * watch with no state, or a state other than 2 and 7, is set to 3 when lastStateTimes holds no
     * time for it or one at least 10 minutes old; the method ends there either way. Otherwise the
     * most recent of the three trace times decides, and no record at all means state 1.
     */
    private void updateWatchState(String eid){
        if(app.getCurUser().getWatchByEid(eid) == null)
            return;
        Integer watchState = (Integer) app.getWatchStateMap().get(eid);
        int battery = app.getCurUser().getWatchByEid(eid).getBattery();

        if(watchState == null && battery != 0 && app.isStateCheckEnabled()){
            long time1 = 0;
            if(app.lastStateTimes.get(eid) != null)
                time1 = app.lastStateTimes.get(eid);

            if((time1 == 0 || System.currentTimeMillis() - time1 >= 10*60*1000) && app.isStateCheckEnabled())
                setWatchState(eid,TimeUtil.getTimeString().substring(0,12),3);

            return;
        }
        else if(watchState != null && watchState != 2 && watchState != 7 && battery != 0 && app.isStateCheckEnabled()){
            long time1 = 0;
            if(app.lastStateTimes.get(eid) != null)
                time1 = app.lastStateTimes.get(eid);
            if((time1 == 0 || System.currentTimeMillis() - time1 >= 10*60*1000) && app.isStateCheckEnabled())
                setWatchState(eid,TimeUtil.getTimeString().substring(0,12),3);

            return;
        }
        //判断设备状态老化

        TraceTimes traceTimes = (TraceTimes) app.getTraceTimesMap().get(eid);
        if(traceTimes == null){//没有更新时间记录，将手表状态置为离线
            setWatchState(eid,TimeUtil.getTimeString().substring(0,12),1);
            return;
        }

        // Picks the latest of slot 0 (battery), slot 1 (state) and slot 2 (trace); ties keep the
        // lower slot. Example: times 1000, 500 and 800 pick slot 0.
        int t = 0;
        for(int i=1; i<3; i++){
            if(traceTimes.times[i] > traceTimes.times[t]){
                t = i;
            }
        }

        long time = traceTimes.times[t];
        long timeLong = System.currentTimeMillis() - time;
        String timeStr = TimeUtil.formatTime(time);
        String name = app.getCurUser().getWatchByEid(eid).getNickname();
        //根据距当前时间最近的那次更新判断
        Integer newState;
        switch(t){
            case 0:
                LogUtil.debug(TAG + "  Battery update at: " + timeStr);
                // A battery of 5 or less with the last battery update more than 8 hours old gives
                // state 7. Otherwise states 2, 7, 3 and 0 become 1 and other states stay.
                if(battery <= 5 && timeLong > 8 * 60 * 60 * 1000) {
                    newState = 7;
                }else {
                    if (watchState != null && (watchState == 2 || watchState == 7 || watchState == 3 || watchState == 0))
                        newState =1 ; //离线
                    else
                        newState = watchState;
                }
                break;
            case 1:
                LogUtil.debug(TAG + "  State update at: " + timeStr);
                // A recent state update keeps the current state.
                newState = watchState;
                break;
            case 2:
                LogUtil.debug(TAG + "  Trace update at: " + timeStr);
                if (watchState != null && (watchState == 2 || watchState == 7 || watchState == 3 || watchState == 0))
                    newState = 1;
                else
                    newState = watchState;
                break;
            default:
                newState = watchState;
        }

        // The new state is applied only when a current state exists and differs from it; a null
        // result falls back to 1.
        if(watchState != null && watchState != newState){
            LogUtil.debug(TAG + "  calWatchStateByParamTime " + name + ": " + watchState + "--->" + newState);
            app.appendLog("calWatchStateByParamTime " + name + ": " + watchState + "--->" + newState);
            if(newState == null)
                newState = 1;//离线
            setWatchState(eid, TimeUtil.getTimeString().substring(0,12), newState);
        }
    }

    /**
     * Synchronized on the service, the same lock that dispatchResponse and expirePending hold.
     */
    private synchronized void addPending(RequestState request){
        pendingRequests.add(request);
    }

    //统计收到的语音条数和时长
    private void recordVoiceStat(String ret){
        // Adds one received voice message to today's statistics for the group's first watch. The
        // statistics are a JSON array under cloudbridge_stat plus the user's id, with one entry
        // per watch and hour.
        JSONArray jsonArray = null;
        Date mDate = new Date();
        // Entries are keyed by hour (yyyyMMddHH); the day check uses the first 8 characters.
        DateFormat df = new SimpleDateFormat("yyyyMMddHH");
        DateFormat df2 = new SimpleDateFormat("yyyyMMdd");
        Boolean isUpdate = false;

        // Same key layout as in handleIncomingMessage: the group id follows GP/ and the time key
        // follows /MSG/.
        String eidmmid = ret.substring(3);
        String tempStr = eidmmid.substring(0,eidmmid.indexOf("/"));
        String eid = ((WatchInfo) app.getCurUser().getGroupByGid(tempStr).getWatches().get(0)).getEid();
        String tempStr2 = eidmmid.substring(eidmmid.indexOf("/")+5);
        long time = TimeUtil.toMillis(TimeUtil.parseTime(tempStr2));
        // Delay between sending and now, in milliseconds.
        long useTime = System.currentTimeMillis() - time;
        String old_json = app.getStringValue("cloudbridge_stat" +  app.getCurUser().getEid(), null);
        if(old_json == null){
            jsonArray = new JSONArray();
        }else{
            jsonArray = (JSONArray) JSONValue.parse(old_json);
            JSONObject temp = (JSONObject)jsonArray.get(0);
            String timeStr = ((String)temp.get("timestamp")).substring(0,8);
            String dbStr = df2.format(mDate).toString();
            // On a new day the old array moves to the yesterday key. If a yesterday copy is still
            // waiting for upload, the old entries stay in today's array instead.
            if(!timeStr.equals(dbStr)){
                String yest_json = app.getStringValue("cloudbridge_yestoday_stat" +  app.getCurUser().getEid(), "**********");
                if(yest_json.equals("**********")) {
                    app.setValue("cloudbridge_yestoday_stat" +  app.getCurUser().getEid(), old_json);
                    jsonArray.clear();

                }
            }
        }

        Iterator<Object> it = jsonArray.iterator();
        while (it.hasNext()) {
            net.minidev.json.JSONObject temp = (net.minidev.json.JSONObject)it.next();
            if(((String)temp.get("EID")).equals(eid) && ((String)temp.get("timestamp")).equals(df.format(mDate).toString())){
                String voiceStr = (String)temp.get("voice_recv");
                // voice_recv holds count,seconds. Example: 3,40 with a delay of 12500 ms becomes
                // 4,52; a negative delay adds no seconds.
                int cnt = Integer.valueOf(voiceStr.substring(0,voiceStr.indexOf(",")));
                cnt += 1;
                String useTimeStr = voiceStr.substring(voiceStr.indexOf(",")+1);
                int sTime = 0;
                if(useTimeStr.indexOf(",") == -1) {
                    sTime = Integer.valueOf(useTimeStr.substring(0));
                }else{
                    sTime = Integer.valueOf(useTimeStr.substring(0,useTimeStr.indexOf(",")));
                }
                if(useTime > 0){
                    sTime += (int)(useTime/1000);
                }
                String newVoiceStr = cnt+","+sTime;
                temp.put("voice_recv",newVoiceStr);
                isUpdate = true;
            }
        }
        if(!isUpdate){
            net.minidev.json.JSONObject temp =new net.minidev.json.JSONObject();
            temp.put("EID",eid);
            temp.put("timestamp",df.format(mDate).toString());
            // A new entry starts with count 1 and the delay in whole seconds, plus zeroed location
            // and voice_send fields.
            temp.put("voice_recv","1,"+(int)(useTime/1000));
            temp.put("location","0,0,0,0,0,0,0,0,0,0,0,0,0");
            temp.put("voice_send","0,0,0,0,0,0,0,0,0,0,0,0,0");
            jsonArray.add(temp);
        }
        String storeString = jsonArray.toString();
        app.setValue("cloudbridge_stat" + app.getCurUser().getEid(), storeString);
    }

    /**
     * Stores an update time in the watch's TraceTimes slot, creating the record on first use; the
     * battery receiver uses slot 0.
     */
    private void recordTrace(String eid, int type, long time){
        TraceTimes traceTimes = (TraceTimes) app.getTraceTimesMap().get(eid);
        if(traceTimes == null){
            traceTimes = new TraceTimes();
            traceTimes.setTime(type, time);
        }else{
            traceTimes.setTime(type, time);
        }
        app.getTraceTimesMap().put(eid, traceTimes);
    }

    //向联系人中接入一个联系人和电话，包括姓名，图片，号码
    private void addContact(Bitmap photo, String name, String phone, String suffix) {
        // Creates an empty raw contact first, then attaches the photo, name, number and a note of
        // the app name plus suffix to its id.
        ContentValues values = new ContentValues();
        Uri rawContactdUri = getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactdUri);

        addPhoto(rawContactId, photo);
        insertContactName(rawContactId, name);
        addPhoneNumber(rawContactId, phone);
        insertContactNote(rawContactId, getResources().getString(R.string.app_name) + suffix);
    }

    /**
     * Stores a new state for a known watch and logs the change; an unchanged state or an unknown
     * watch does nothing. A missing entry counts as 0.
     */
    private void setWatchState(String eid, String time, int state){
        Integer oldState = (Integer) app.getWatchStateMap().get(eid);
        if(oldState == null){
            oldState = 0;
        }
        if(oldState == state){
            return;
        }
        if(app.getCurUser().getWatchByEid(eid) == null)
            return;
        int battery = app.getCurUser().getWatchByEid(eid).getBattery();
        String name = app.getCurUser().getWatchByEid(eid).getNickname();
        app.appendLog("watchEnterState: " + name + " " + oldState + "--->" + state + ",time: " + time + ",battery: " + battery);
        LogUtil.debug(TAG + "  watchEnterState: " + name + " " + oldState + "--->" + state + ",time: " + time + ",battery: " + battery);
        app.setWatchState(eid, state);
    }

    /**
     * Runs on a background task because it loads bitmaps and queries the contacts provider.
     */
    private void sendAvatars(final String eid) {
        //启动异步后台下载
        new BackgroundTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // A null or empty eid processes every watch. Otherwise only the matching one is
                // processed. In both cases only watches not yet saved as contacts and with a
                // non-empty SIM number are handled.
                String eid = params[0];
                if(eid == null || eid.length() <= 0){
                    //处理所有手表
                    List<WatchInfo> watches = app.getCurUser().getWatchList();
                    for(WatchInfo watch : watches){
                        if(!watch.isContactSaved() && watch.getSimNo() != null && watch.getSimNo().length() > 0){
                            Bitmap avatar = loadAvatarBitmap(watch);
                            notifyIfNew(watch.getSimNo(), watch.getNickname(), avatar , "");
                        }
                    }
                }else{
                    //处理指定手表
                    List<WatchInfo> watches = app.getCurUser().getWatchList();
                    for(WatchInfo watch : watches){
                        if(watch.getEid().equals(eid) && !watch.isContactSaved() && watch.getSimNo() != null && watch.getSimNo().length() > 0){
                            Bitmap avatar = loadAvatarBitmap(watch);
                            notifyIfNew(watch.getSimNo(), watch.getNickname(), avatar ,"");
                        }
                    }
                }
                return null;
            }
        }.execute(eid);
    }

    /**
     * Re-sends each request marked finished over the current socket, after resetting its timeout
     * and flag and updating its SID. removeMessages cancels every delayed what-20480 error still
     * queued, not only the one for this request.
     */
    private void resendPending(){
        if(pendingRequests.size() > 0){
            for(RequestState request : pendingRequests){
                if(request.isFinished()){
                    handler.removeMessages(20480);
                    request.resetTimeout();
                    request.setFinished(false);

                    //更新SID
                    if(request.getResponse().get("SID") != null)
                        request.getResponse().put("SID", app.getSid());

                    app.appendLog("Resend message: " + request.response.toString());

                    sendWebsocketEndpointMsg(request.response.toJSONString());
                }
            }
        }
    }

    /**
     * Fetches one stored item by key (40151) with a 60000 ms timeout; the 40152 reply in the
     * shared listener stores it.
     */
    private void requestKey(String newKey){
        RequestState request = new RequestState();
        request.setTimeout(60 * 1000);
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("Key", newKey);
        request.setResponse(app.makeRequest(40151, data));

        enqueueFirst(request);
    }

    /**
     * Marks the link alive: stores the time, zeroes the missed beats, cancels the pending
     * heartbeat alarm and arms a new one (int)(4.5 * 60 * 1000) = 270000 ms from now.
     */
    private void resetHeartbeat(){
        lastHeartbeatTime = System.currentTimeMillis();
        heartbeatCount = 0;
        heartbeatInterval = (int) (4.5 * 60 * 1000);
        cancelHeartbeatAlarm();
        scheduleHeartbeatAlarm();
    }

    /**
     * Asks for up to type entries from key url (40121, Type all); the parameter named type is the
     * chunk size. The 40122 reply in the shared listener goes to dispatchMessages.
     */
    public void requestFileChunk(int type, String url){
        RequestState request = new RequestState();
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("Key", url);
        data.put("Size", type);
        data.put("Type", "all");
        request.setResponse(app.makeRequest(40121, data));

        enqueueFirst(request);
    }

    /**
     * The PendingIntent must match the one scheduleHeartbeatAlarm used (same action, request code
     * 0) for cancel to find the alarm.
     */
    private void cancelHeartbeatAlarm() {
        Intent intent = new Intent("com.torvetor.client.send.heart.beat");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(pi);
    }


    /**
     * Lets connect go ahead only on the third attempt while an endpoint exists. Example: attempts
     * one and two raise counterZ to 1 and 2 and return false; the third reaches 3, resets it and
     * tears down, and closeWebSocket itself reconnects when the network is up.
     */
    public boolean checkFailures(){
        if(counterZ < 3)
            return false;
        counterZ = 0;
        closeWebSocket();
        return true;
    }

    /** Asks for the ads the server lists under "AD/" (40121); the reply fills the app's ad list. */
    public void requestAdList() {
        RequestState request = new RequestState();
        request.setCallback(new ResponseListener() {
            @Override
            public void onResponse(JSONObject req, JSONObject resp) {
                if (JsonMessages.getResultCode(resp) == 1) {
                    app.setAdList((JSONArray) JsonMessages.getPayload(resp).get("List"));
                }
            }
        });
        HashMap data = new JSONObject();
        data.put("Key", "AD/~");
        data.put("Size", 15);
        data.put("Type", "all");
        request.setResponse(app.makeRequest(40121, data));
        enqueueFirst(request);
    }

    /**
     * Asks for one watch's info (10261 with EID).
     */
    public void requestWatchInfo(String eid, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("EID", eid);
        request.setResponse(app.makeRequest(10261, data));

        enqueueFirst(request);
    }

    /**
     * Sets one value on a watch (10251). The EID entry is written last, so a key named EID would
     * be replaced.
     */
    public void sendSetting(String eid, String key, Object value, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put(key, value);
        data.put("EID", eid);
        request.setResponse(app.makeRequest(10251, data));

        enqueueFirst(request);
    }

    /**
     * Sends a group command (30031, sub_action 210) with a serial number from TimeUtil.getSerial
     * cut to int; Long.intValue keeps the low 32 bits.
     */
    public void sendCommand(String eid, String command, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);

        JSONObject para = new JSONObject();
        para.put("sub_action", 210);
        para.put("EID", eid);

        request.setResponse(JsonMessages.buildGroupRequest(30031, Long.valueOf(TimeUtil.getSerial()).intValue(), app.getSid(), null, command, para));

        enqueueFirst(request);

    }

    /**
     * Sends an SMS-style command to one watch (30011) and returns its SN so callers can match the
     * watch's answer. timeout sets both the current and the default wait. allowIsSending sets the
     * finished flag, which makes a refused send fail after 30 s instead of at once.
     */
    public int sendSms(String eid, int subAction, int timeout, boolean allowIsSending, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);
        request.setTimeout(timeout);
        request.setDefaultTimeout(timeout);
        request.setFinished(allowIsSending);

        JSONObject para = new JSONObject();
        para.put("sub_action", subAction);

        String[] eidList = new String[] {eid};
        StringBuffer sb = new StringBuffer();

        //新建远程命令指令序列
        int sn = Long.valueOf(TimeUtil.getSerial()).intValue();
        // Example: sn 123, user u1 and subAction 7 give <123,u1,E7,>.
        sb.append("<" + sn + "," + app.getCurUser().getEid() + ",E" + Integer.toString(subAction) + ",>");
        para.put("SMS", sb.toString());
        LogUtil.debug("Sms = " + sb.toString());

        request.setResponse(JsonMessages.buildEidRequest(30011, sn, app.getSid(), null, eidList, para));
        enqueueFirst(request);
        return sn;
    }

    /**
     * Reads one key of a watch (60021) and returns the SN used.
     */
    public int requestKeyValue(String eid, String key, ResponseListener callback) {
        RequestState request = new RequestState();
        request.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("EID", eid);
        data.put("Key", key);
        int serialNumber = Long.valueOf(TimeUtil.getSerial()).intValue();
        request.setResponse(JsonMessages.buildRequest(60021, serialNumber, app.getSid(), data));

        enqueueFirst(request);
        return serialNumber;
    }

    /**
     * Loads the key from the aes_key preference when it is unset; the result may still be empty.
     */
    public String getAesKey(){
        if(this.aesKey == null || this.aesKey.length() == 0){
            this.aesKey = app.getStringValue("aes_key", "");
        }
        return this.aesKey;
    }

    /**
     * Reads several keys of a watch at once (60051), leaving out null and empty keys. When the
     * caller passes the shared listener, its 60052 branch stores the battery level and power-on
     * time.
     */
    public void requestKeys(String eid, String keys[], ResponseListener callback) {
        RequestState request = new RequestState();
        request.setCallback(callback);

        JSONArray array = new JSONArray();
        for(String key : keys){
            if(!"".equals(key) && key != null)
                array.add(key);
        }

        HashMap data = new JSONObject();
        data.put("EID", eid);
        data.put("Keys", array);
        request.setResponse(app.makeRequest(60051, data));

        enqueueFirst(request);
    }

    /**
     * Sends a setting to another group or watch (60031). command names the field that holds para,
     * TEID and TGID carry from and to, and SMS holds <sn,user,E501>. Returns the SN. A command
     * with the same name as one of the fixed fields is overwritten by that field.
     */
    public int sendGroupCommand(String from, String to, String command,  String para, ResponseListener callback){
        RequestState request = new RequestState();
        request.setCallback(callback);

        JSONObject para_data = new JSONObject();
        int serialNumber = Long.valueOf(TimeUtil.getSerial()).intValue();
        para_data.put(command, para);
        para_data.put("TEID",from);
        para_data.put("settype","true");
        para_data.put("TGID",to);
        StringBuffer sb = new StringBuffer();
        sb.append("<" + serialNumber + "," + app.getCurUser().getEid() + ",E501>");
        para_data.put("SMS", sb.toString());
        request.setResponse(JsonMessages.buildBasicRequest(60031, serialNumber, app.getSid(), para_data));

        enqueueFirst(request);
        return serialNumber;
    }

    /**
     * Queries the user's groups (20091) with enqueue, so it can be sent before login completes.
     * The get_offline_chat flag is added only for type 1; onResponse's 20092 branch reads it back
     * from the request's PARAM to decide whether to fetch offline chat.
     */
    public void requestOfflineChat(int type){
        RequestState req = new RequestState();
        req.setCallback(this);

        JSONObject object2 = new JSONObject();
        if(type == 1) {
            object2.put("get_offline_chat", type);
        }
        req.setResponse(app.makeTargetRequest(20091, null, object2));
        enqueue(req);
    }

    /**
     * Resumes a session (70011) with ads and region on the stored session id. There is no
     * callback, so the 70012 reply goes to onResponse. sendWebsocketEndpointMsg wraps 70011 in the
     * RSA envelope and reuses the session key.
     */
    public void uploadDeviceInfo(){
        RequestState request = new RequestState();
        request.setCallback(null);
        String region = FileUriUtil.getRegion(this);
        int serialNumber = Long.valueOf(TimeUtil.getSerial()).intValue();
        HashMap data = new JSONObject();
        data.put("ads",FileUriUtil.getAds(getApplicationContext()));
        data.put("region",region);

        request.setResponse(JsonMessages.buildRequest(70011, serialNumber, app.getSid(), data));
        enqueue(request);

    }

    /**
     * Binds a third-party account (10191). Like login, it gets a fresh AES key and does not need a
     * logged-in link.
     */
    public void bindAccount(String token, String openid, String uuid,int type, ResponseListener callback){
        RequestState req = new RequestState();
        req.setCallback(callback);

        HashMap data = new JSONObject();
        data.put("token", token);
        data.put("openid", openid);
        data.put("uuid", uuid);
        data.put("type",type);
        data.put("ads", FileUriUtil.getAds(getApplicationContext()));

        req.setResponse(app.makeRequest(10191,data));
        enqueue(req);
    }

    /**
     * Stores a battery value of the form time_level for a watch. Level 5 is special: the first
     * report stores its time, and a 5 reported while that stored time is more than 8 hours old is
     * saved as 0. Any other level clears the stored time.
     */
    public void updateBattery(String eid, String value) {
        if (eid == null || value == null || eid.length() == 0 || value.length() == 0) return;
        LogUtil.debug("hep  eid: " + eid + ",battery: " + value);

        long updateTime = parseTimeFromId(value);
        if(app.getWatchBatteryTimes() != null){
            app.setWatchBatteryTime(eid, updateTime);
        }

        // The time prefix is persisted as eid + battery_timestamp; without an underscore, the
        // whole value is stored there and also used as the level.
        String pre = value.split("_")[0];
        app.setValue(eid + "battery_timestamp", pre);
        app.appendLog("map get battery: battery=" + value + "  eid:" + eid);
        value = stripTimePrefix(value);

        // 设置到手表模块
        List<WatchInfo> watchInfos =app.getCurUser().getWatchList();
        for(WatchInfo watchInfo : watchInfos) {
            if(eid.equals(watchInfo.getEid())){
                //  如果为5则需检测是否超过八个小时，特殊处理
                Long batteryTime = (Long) app.getLowBatteryTimes().get(eid);
                if (Integer.valueOf(value) == 5) {
                    if(batteryTime == null || batteryTime == 0){
                        app.getLowBatteryTimes().put(eid, updateTime);
                    }else if (batteryTime <= (System.currentTimeMillis() - 8 * 60 * 60 * 1000)){
                        value = "0";
                    }
                } else {
                    app.getLowBatteryTimes().put(eid, 0L);
                }
                app.setWatchBattery(watchInfo, Integer.valueOf(value));
            }
        }
    }


    /**
     * Handles this service's own replies and every unmatched message: login and resume results,
     * the group query, kicks, location results, and the 30012 and 30032 pushes, most of which are
     * rebroadcast as app intents.
     */
    @Override
    public void onResponse(JSONObject req, JSONObject resp) {
        int cid = JsonMessages.getCid(resp);
        JsonMessages.getSerialNumber(resp);
        int rc = 0;
        if (resp.containsKey("RC")) {
            rc = JsonMessages.getResultCode(resp);
        }
        if (rc < 0) {
            JsonMessages.getResultMessage(resp);
        }

        // CID 2 (pong) needs nothing here; other CIDs below 1000 are only logged.
        if (cid == 2) {
            return;
        }
        if (cid < 1000) {
            LogUtil.error("msg cid:" + cid);
            ((JSONObject) resp.get("PL")).get("ss");
            return;
        }

        switch (cid) {
            case 10012: {
                rc = JsonMessages.getResultCode(resp);
                // A successful login stores SID and EID. A repeat login fetches offline chat at
                // once. The first login queries groups with the offline flag and, when the splash
                // flag is set and the app is not certified, runs the first-login hook.
                if (rc == 1) {
                    String sid = (String) resp.get("SID");
                    app.setSessionId(sid);

                    String eid = (String) JsonMessages.getPayload(resp).get("EID");
                    app.getCurrentUser().setEid(eid);
                    app.setStringValue("login_eid", eid);
                    if (isRelogin()) {
                        sendBroadcast(new Intent("com.torvetor.client.action.get.offline.chat.msg"));
                    } else {
                        Intent intent = new Intent("com.torvetor.client.action.query.groups");
                        intent.putExtra("get_offline_chat", 1);
                        sendBroadcast(intent);
                        if (app.isShowSplash() && !app.isCertified()) { // only first time
                            app.onFirstLogin();
                        }
                    }

                    app.setLoginState(259);
                    setLoggedIn(true);
                    errorCount = 0;
                    break;
                }
                // -200, -201 and -202 are transport errors produced by this service (timeout, no
                // network, no socket), so the socket is reset and the login retried; any other
                // failure logs out.
                if (rc != -200 && rc != -201 && rc != -202) {
                    app.logout("login resp fail");
                    break;
                }
                closeWebSocket();
                break;
            }
            case 20092: {
                if (rc == -14) {
                    break;
                }
                if (rc == 1) {
                    // When groups are accepted and the user still has families and watches, -1
                    // from updateGroups sends the reset-watch broadcast and any other value a full
                    // refresh.
                    int list = app.updateGroups(JsonMessages.getPayloadArray(resp));
                    if (app.getCurrentUser().getFamilyCount() != 0
                            && app.getCurrentUser().getWatchList() != null
                            && app.getCurrentUser().getWatchList().size() != 0) {
                        if (list == -1) {
                            app.getBroadcastManager().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
                        } else {
                            sendBroadcast(new Intent("com.torvetor.client.action.refresh.allgroups"));
                        }
                        int offlineChatFlag = 0;
                        try {
                            // The flag is read back from the request; a request without it, or a
                            // null request, leaves 0.
                            JSONObject param = (JSONObject) req.get("PARAM");
                            offlineChatFlag = (Integer) param.get("get_offline_chat");
                        } catch (Exception e) {
                        }

                        if (offlineChatFlag == 1) {
                            sendBroadcast(new Intent("com.torvetor.client.action.get.offline.chat.msg"));
                        }
                        break;
                    }
                    // With no group or watch left, a dialog explains this while the app is in the
                    // foreground, and confirming logs out.
                    if (app.isAppForeground()) {
                        DialogUtil.showDialog(getApplicationContext()
                                , getString(R.string.prompt), getString(R.string.not_in_group_info)
                                , null, null, new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                app.logout("CID_QUERY_MYGROUPS_RESP no group be out");
                            }
                        }, getText(R.string.confirm).toString());
                    }
                    break;
                }
                if (rc != -200 && rc != -201) {
                    LogUtil.error("resp rc error:" + rc);
                    LogUtil.error("resp error rn" + JsonMessages.getResultMessage(resp));
                }
                break;
            }
            // The answer to a join-watch request is forwarded as is.
            case 20172: {
                Intent intent = new Intent("com.torvetor.client.action.receive.join.watch.resp");
                intent.putExtra("json_msg", resp.toJSONString());
                sendBroadcast(intent);
                break;
            }
            case 30012: {
                JSONObject pl = (JSONObject) resp.get("PL");
                if (pl == null) {
                    break;
                }
                // A payload with EFID is a fence alert for the safe-area receiver.
                if (pl.containsKey("EFID")) {
                    Intent intent = new Intent("com.torvetor.client.action.warnning.safearea");
                    intent.putExtra("json_msg", resp.toJSONString());
                    sendBroadcast(intent);
                    break;
                }
                // Replies (RC present) matter only for sub_action 301 with RC 1, which is
                // forwarded as test data.
                if (resp.containsKey("RC")) {
                    if (rc == 1) {
                        String seid = (String) resp.get("SEID");
                        if (pl.get("sub_action") == null) {
                            app.writeLog("e2g server notice respMsg content= " + resp.toString());
                            break;
                        }
                        int subAction = (Integer) pl.get("sub_action");
                        if (subAction != 301) {
                            break;
                        }
                        Intent intent = new Intent("action.testpoint.watchdata");
                        intent.putExtra("watchdata", resp.toJSONString());
                        sendBroadcast(intent);
                    }
                    break;
                }

                if (pl.get("sub_action") == null) {
                    app.writeLog("e2g server notice respMsg content= " + resp.toString());
                    break;
                }

                // Pushes without RC are forwarded as broadcasts by sub_action; the receivers in
                // registerMessageReceiver and elsewhere do the work.
                switch ((Integer) pl.get("sub_action")) {
                    case 100: {
                        Intent intent = new Intent("com.torvetor.client.action.location.resp");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 102:
                    case 105: {
                        Intent intent = new Intent("com.torvetor.client.action.receive.chatmsg");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 106: {
                        Intent intent = new Intent("com.torvetor.client.action.select.trace.to.mode");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 154: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.shutdown.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 164: {
                        Intent intent = new Intent("com.torvetor.client.action.warnning.power");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 171: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.slience_time.set.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 172: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.slience_time.changed.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 173: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.slience_time.delete.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 175: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.alarm.setting.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 176: {
                        Intent intent = new Intent("com.torvetor.client.action.watch.alarm.delete.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 200: {
                        // A 200 carrying RC is an answer to a join request; one without RC is a
                        // new request.
                        if (pl.containsKey("RC")) {
                            Intent intent = new Intent("com.torvetor.client.action.receive.resojoingroup");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        Intent intent = new Intent("com.torvetor.client.action.receive.reqjoingroup");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    // A member change triggers a group refresh and is also passed on as a
                    // group-change notice.
                    case 202: {
                        String groupId = (String) pl.get("GID");
                        String watchId = (String) pl.get("EID");
                        sendBroadcast(new Intent("com.torvetor.client.action.query.groups"));
                        Intent groupChangeIntent = new Intent("com.torvetor.client.action.receive.groupchange");
                        groupChangeIntent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(groupChangeIntent);
                        break;
                    }
                    case 205: {
                        sendBroadcast(new Intent("com.torvetor.client.action.contact.change"));
                        break;
                    }
                    // Removal from a group, ignored when it names another user. Otherwise the
                    // family and its first watch are removed from memory and from the database,
                    // and focus moves to the first remaining watch; with no watch left the user is
                    // logged out.
                    case 220: {
                        String gid = (String) pl.get("GID");
                        String eid = (String) pl.get("EID");
                        // 只有自己的消息才会处理
                        if (eid != null && eid.length() != 0 && !eid.equalsIgnoreCase(app.getCurrentUser().getEid())) {
                            break;
                        }

                        WatchInfo remove = null;
                        for (FamilyGroup group : (groups = app.getCurrentUser().getFamilyList())) {
                            if (gid.equals(group.getFamilyId())) {
                                remove = (WatchInfo) group.getWatches().get(0);
                                // The loop breaks right after the removal, so the list is not
                                // iterated again after it changed.
                                groups.remove(group);

                                UserRelationDao dao = UserRelationDao.getInstance(getApplicationContext());
                                dao.deleteFamily(gid);

                                app.getCurrentUser().getWatchList().remove(remove);

                                if (app.getCurrentUser().getWatchList().size() > 0) {
                                    if (remove.equals(app.getCurrentUser().getFocusWatch())) {
                                        app.setFocusWatch(app.getCurrentUser().getWatchList().get(0));
                                        app.getBroadcastManager().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
                                    } else {
                                        Intent intent = new Intent("com.torvetor.client.action.unbind.otherwatch");
                                        intent.putExtra("family_id", remove.getFamilyId());
                                        app.getBroadcastManager().sendBroadcast(intent);
                                    }
                                } else {
                                    app.logout("e2e be remove by admin");
                                }
                                break;
                            }
                        }
                        if (remove != null) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(remove.getNickname());
                            builder.append(getText(R.string.family_suffix));
                            ToastHelper.showMultilineToast(NetService.this, getString(R.string.remove_by_admin) + builder.toString(), Toast.LENGTH_SHORT);
                        }
                        break;
                    }
                    case 300: {
                        Intent intent = new Intent("com.torvetor.client.action.firmware.update.check");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    case 304: {
                        Intent intent = new Intent("com.torvetor.client.action.receive.voltage.curve.notice");
                        intent.putExtra("json_msg", resp.toJSONString());
                        sendBroadcast(intent);
                        break;
                    }
                    // Status bundle from one watch. Its values are underscore-joined with a time
                    // prefix, such as T_2 for watch_status and T_85 for battery_level.
                    case 501: {
                        LogUtil.info(pl.toString());
                        String watch_id = (String) pl.get("EID");
                        //时间戳+手表状态
                        String watch_status = (String) pl.get("watch_status");
                        //更新电量
                        String watch_battery = (String) pl.get("battery_level");
                        String watch_state = (String) pl.get("status");
                        //时间戳+信号等级
                        String signal_level = (String) pl.get("signal_level");
                        //时间戳+实时步数
                        String cur_steps = (String) pl.get("cur_steps");

                        saveSilentTime(watch_id, (String) pl.get("SleepList"));

                        if (watch_status != null) {
                            // Example: watch_status T_2 gives status 2, with the first 12
                            // characters as the time. notifyWatchStatusChange runs before
                            // setWatchState stores the new state.
                            int status = Integer.valueOf(watch_status.split("_")[1]);
                            String preTimeStamp = watch_status.substring(0, 12);
                            notifyWatchStatusChange(watch_id, status);
                            setWatchState(watch_id, preTimeStamp, status);
                        }

                        if (watch_state != null) {
                            updateWatchState(watch_id, Integer.valueOf(watch_state));
                        }

                        if (watch_battery != null) {
                            String ts[] = watch_battery.split("_");
                            // The battery level is the part after the underscore; its time prefix
                            // is stored as battery_timestamp.
                            int b = Integer.valueOf(ts[1]);

                            for (WatchInfo wa : app.getCurrentUser().getWatchList()) {
                                if (watch_id.equals(wa.getEid())) {
                                    app.setWatchBattery(wa, b);
                                    app.setStringValue(watch_id + "battery_timestamp", ts[0]);
                                    sendBroadcast(new Intent("com.torvetor.client.action.battery.change"));
                                    break;
                                }
                            }
                        }

                        if (app.getCurrentUser().getFocusWatch() != null) {
                            app.getCurrentUser().getFocusWatch().getEid();
                            Intent intent = new Intent("com.torvetor.client.action.referesh.watchtitle");
                            intent.putExtra("watch_id", watch_id);
                            if (watch_battery != null) {
                                intent.putExtra("battery_level", watch_battery);
                            }
                            sendBroadcast(intent);
                        }

                        // health_info is a JSON string, forwarded as is together with the watch
                        // id.
                        String health_data = (String) pl.get("health_info");
                        if (health_data != null && health_data.length() > 0) {
                            JSONObject jsonData = (JSONObject) JSONValue.parse(health_data);
                            String cur_step = (String) jsonData.get("steps");
                            String timestamp = (String) jsonData.get("timestamp");

                            Intent intent = new Intent("com.torvetor.client.action.watch.health_data.notice");
                            intent.putExtra("json_msg", health_data);
                            intent.putExtra("watch_id", watch_id);
                            sendBroadcast(intent);
                        }

                        if (signal_level != null) {
                            app.setStringValue(watch_id + "signal_level", signal_level);
                            Intent intent = new Intent("com.torvetor.client.action.cloud.bridge.signal.change");
                            intent.putExtra("watch_id", watch_id);
                            intent.putExtra("signal_level", signal_level);
                            sendBroadcast(intent);
                        }

                        if (cur_steps != null) {
                            LogUtil.info("发送广播！" + cur_steps);
                            app.setStringValue(watch_id + "cur_steps", cur_steps);
                            Intent intent = new Intent("com.torvetor.client.action.cloud.bridge.steps.change");
                            intent.putExtra("watch_id", watch_id);
                            intent.putExtra("cur_steps", cur_steps);
                            sendBroadcast(intent);
                        }

                        // The auto-upgrade setting is saved for a known watch under eid +
                        // watch_auto_upgrade.
                        String autoUpgrade = (String) pl.get("watch_auto_upgrade");
                        if (autoUpgrade != null) {
                            WatchInfo wa = app.getCurrentUser().findWatch(watch_id);
                            if (wa != null) {
                                wa.setAutoUpgrade(Integer.valueOf(autoUpgrade));
                                app.setIntValue(wa.getEid() + "watch_auto_upgrade", wa.getAutoUpgrade());
                            }
                        }

                        if (pl.containsKey("SilenceList")) {
                            updateSilentTimes(watch_id, (String) pl.get("SilenceList"));
                        }

                        // A non-empty operation mode is saved as an int, and the screens are told
                        // to update.
                        if (pl.containsKey("operation_mode_value")) {
                            String value = (String) pl.get("operation_mode_value");
                            if (value != null && value.length() > 0) {
                                app.setIntValue(watch_id + "operation_mode_value", Integer.parseInt(value));
                                Intent intent = new Intent("com.torvetor.client.action.operationmode.update");
                                sendBroadcast(intent);
                            }
                        }

                        // A power-on time is saved and reported as watch status 2 with the current
                        // time.
                        if (pl.containsKey("device_power_on_time")) {
                            savePowerOnTime(watch_id, (String) pl.get("device_power_on_time"));
                            Intent intent = new Intent("com.torvetor.client.action.receive.watch.state.change");
                            intent.putExtra("watch_id", watch_id);
                            intent.putExtra("watch_status", 2);
                            intent.putExtra("timestamp", TimeUtil.getCurrentTime().substring(0, 12));
                            sendBroadcast(intent);
                        }

                        break;
                    }
                    // Ad switches arrive as the text 0 or 1; other values leave the setting
                    // unchanged.
                    case 721: // 广告开关
                        if (pl.get("GLOBAL:splashOnOff:SW203") != null) {
                            Integer onOff = Integer.parseInt((String) pl.get("GLOBAL:splashOnOff:SW203"));
                            if (onOff == 0) {
                                app.setSplashAdEnabled(false);
                                app.setIntValue("share_pref_ad_splash_onoff", 0);
                            } else if (onOff == 1) {
                                app.setSplashAdEnabled(true);
                                app.setIntValue("share_pref_ad_splash_onoff", 1);
                            }
                        }
                        if (pl.get("GLOBAL:mainADOnOff:SW203") != null) {
                            Integer onOff = Integer.parseInt((String) pl.get("GLOBAL:mainADOnOff:SW203"));
                            if (onOff == 0) {
                                app.setMainAdEnabled(false);
                                app.setIntValue("share_pref_ad_mainpage_onoff", 0);
                            } else if (onOff == 1) {
                                app.setMainAdEnabled(true);
                                app.setIntValue("share_pref_ad_mainpage_onoff", 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 30032: {
                JSONObject jsonObject = (JSONObject) resp.get("PL");
                String seid = (String) resp.get("SEID");
                // sourceType is optional. Without it, a notice from the current user is ignored,
                // as is any failure while reading the user id.
                Integer sourceType = jsonObject != null && jsonObject.get("sourceType") != null
                        ? (Integer) jsonObject.get("sourceType") : null;
                if (seid != null) {
                    // 自己发出的消息不处理
                    if (sourceType == null) {
                        try {
                            if (app.getCurrentUser().getEid().equals(seid)) {
                                break;
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                    if (jsonObject.get("sub_action") == null) {
                        app.writeLog("e2g server notice respMsg content= " + resp.toString());
                        break;
                    }

                    int subAction = (Integer) jsonObject.get("sub_action");
                    switch (subAction) {
                        case 100: {
                            Intent userLocIntent = new Intent("com.torvetor.client.action.location.resp");
                            userLocIntent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(userLocIntent);
                            break;
                        }
                        case 102:
                        case 105: {
                            Intent chatIntent = new Intent("com.torvetor.client.action.receive.chatmsg");
                            chatIntent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(chatIntent);
                            break;
                        }
                        case 178: {
                            Intent intent = new Intent("com.torvetor.client.action.watch.ota.result");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        // SIM change report. The number is decoded, and when the number or ICCID
                        // is missing or differs from the cached values, the watch gets a type-13
                        // chat message, updated contact data and a dialog.
                        case 180: {
                            String newIccid = (String) jsonObject.get("Iccid");
                            String simInfo = (String) jsonObject.get("SimNo");
                            String watch_id = (String) jsonObject.get("Eid");
                            if (watch_id == null) {
                                watch_id = (String) jsonObject.get("EID");
                            }

                            for (int i = 0; i < app.getAllWatches().size(); i++) {
                                final WatchInfo watchInfo = (WatchInfo) app.getAllWatches().get(i);
                                if (watchInfo.getEid().equals(watch_id)) {
                                    if (simInfo != null) {
                                        simInfo = FileUtil.decodeNumber(simInfo);
                                    }
                                    // 检查SIM是否不一致
                                    if (watchInfo.getSimNo() == null || simInfo == null || !watchInfo.getSimNo().equals(simInfo)
                                            || newIccid == null || watchInfo.getIccid() == null || !watchInfo.getIccid().equals(newIccid)) {
                                        //信息没有匹配，更新信息，进行提醒
                                        ChatMessage msg = new ChatMessage();
                                        msg.setEid(watchInfo.getEid());
                                        msg.setFamilyId(watchInfo.getFamilyId());
                                        msg.setOwnerId(watchInfo.getOwnerId());
                                        JSONObject content = new JSONObject();
                                        content.put("Iccid", newIccid);
                                        content.put("SimNo", simInfo);
                                        msg.setContent(content.toString());
                                        String timeStr = (String) jsonObject.get("Key");
                                        msg.setTimestamp(TimeUtil.keyToTime(timeStr));
                                        msg.setType(13);
                                        msg.setIsNew(Boolean.TRUE);
                                        app.getChatMessages(msg.getFamilyId());
                                        // An insert result of -1 ends the whole onResponse call.
                                        if (ChatDatabase.getInstance(getApplicationContext()).addChatMsg2(msg.getFamilyId(), msg) == -1L) {
                                            return;
                                        }
                                        app.getChatMessages(msg.getFamilyId()).add(msg);
                                        Collections.sort(app.getChatMessages(msg.getFamilyId()));
                                        Intent intent = new Intent();
                                        int index = app.getChatMessages(msg.getFamilyId()).indexOf(msg);
                                        intent.putExtra("index", index);
                                        intent.setAction("com.torvetor.client.action.processed.notify");
                                        sendBroadcast(intent);

                                        // Seventeen nines compare greater than an all-digit key,
                                        // so that key's time becomes the family's last message
                                        // key.
                                        StringBuffer newmsg = new StringBuffer("99999999999999999");
                                        if (newmsg.toString().compareTo(timeStr) > 0) {
                                            newmsg.delete(0, newmsg.length());
                                            newmsg = newmsg.append(timeStr);
                                            app.getLastMsgKeys().put(watchInfo.getFamilyId(), TimeUtil.keyToTime(newmsg.toString()));
                                        }

                                        FamilyGroup group = app.getCurrentUser().findFamily(watchInfo.getFamilyId());
                                        app.setNextKey(group, TimeUtil.timeToKey(TimeUtil.keyToTime(timeStr)));

                                        watchInfo.setIccid(newIccid);
                                        watchInfo.setSimNo(simInfo);
                                        ContactDao.getInstance(getApplicationContext()).updateContact(watchInfo);

                                        // Resets the watch's sms_number preference to the fixed
                                        // value 101.
                                        app.setStringValue(watchInfo.getEid() + "sms_number", "101");

                                        //弹出对话框提醒
                                        String activity = "<font color=\"#a3a3a3\">"
                                                + getString(R.string.sim_change_info_1)
                                                + "</font>"
                                                + "<font color=\"#12a7e5\">"
                                                + "\"" + watchInfo.getNickname() + "\""
                                                + "</font>"
                                                + "<font color=\"#a3a3a3\">"
                                                + getString(R.string.sim_change_info_2)
                                                + "</font>";

                                        if (watchInfo.getSimNo() == null || watchInfo.getSimNo().length() <= 0) {
                                            activity += "<font color=\"#a3a3a3\">"
                                                    + getString(R.string.sim_change_info_5)
                                                    + "</font>";
                                        } else {
                                            activity += "<font color=\"#a3a3a3\">" + getString(R.string.sim_change_info_3) + "</font>";
                                            activity += "<font color=\"#12a7e5\">"
                                                    + watchInfo.getSimNo()
                                                    + "</font>";
                                            activity += "<font color=\"#a3a3a3\">" + getString(R.string.sim_change_info_4) + "</font>";
                                        }

                                        DialogUtil.showHtmlDialog(getApplicationContext()
                                                , getString(R.string.sim_number_change)
                                                , Html.fromHtml(activity)
                                                , null
                                                , null
                                                , new DialogUtil.DialogButtonListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Admins go to the number-setting screen; others add
                                                // the watch to their contacts when it has a number.
                                                if (app.getCurrentUser().isAdmin(watchInfo)) {
                                                    Intent intent = new Intent(getApplicationContext(), SetDeviceNumberActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra("watch_id", watchInfo.getEid());
                                                    startActivity(intent);
                                                } else if (watchInfo.getSimNo() != null && watchInfo.getSimNo().length() > 0) {
                                                    Intent intent = new Intent("com.torvetor.client.action.add.watch.contact");
                                                    intent.putExtra("eid", watchInfo.getEid());
                                                    sendBroadcast(intent);
                                                }
                                            }
                                        }, getText(R.string.confirm).toString());
                                    }
                                }
                            }
                            break;
                        }
                        case 200: {
                            Intent intent = new Intent("com.torvetor.client.action.receive.reqjoingroup");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        case 202: {
                            String gid = (String) jsonObject.get("GID");
                            String eid = (String) jsonObject.get("EID");
                            // Only the current user's own removal (Type 2) is applied locally;
                            // anything else refreshes the groups and is rebroadcast as a member
                            // change.
                            String type = (String) jsonObject.get("Type");
                            // 只有自己的消息才会处理
                            if (!eid.equals(app.getCurrentUser().getEid()) || !type.equals("2")) {
                                sendBroadcast(new Intent("com.torvetor.client.action.query.groups"));
                                Intent groupChangeIntent = new Intent("com.torvetor.client.action.receive.groupchange");
                                groupChangeIntent.putExtra("json_msg", resp.toJSONString());
                                sendBroadcast(groupChangeIntent);
                                break;
                            }
                            FamilyGroup removedGroup = null;
                            for (FamilyGroup group : (groups = app.getCurrentUser().getFamilyList())) {
                                if (gid.equals(group.getFamilyId())) {
                                    removedGroup = group;
                                    break;
                                }
                            }
                            if (removedGroup == null) {
                                break;
                            }
                            WatchInfo remove = (WatchInfo) removedGroup.getWatches().get(0);
                            groups.remove(removedGroup);

                            UserRelationDao dao = UserRelationDao.getInstance(getApplicationContext());
                            dao.deleteFamily(gid);

                            app.getCurrentUser().getWatchList().remove(remove);

                            if (app.getCurrentUser().getWatchList().size() > 0) {
                                if (remove.equals(app.getCurrentUser().getFocusWatch())) {
                                    app.setFocusWatch(app.getCurrentUser().getWatchList().get(0));
                                    app.getBroadcastManager().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
                                } else {
                                    // Both branches send the reset-watch broadcast here; the
                                    // second one adds the family id.
                                    Intent intent = new Intent("com.torvetor.client.action.unbind.resetwatch");
                                    intent.putExtra("family_id", remove.getFamilyId());
                                    app.getBroadcastManager().sendBroadcast(intent);
                                }
                            } else {
                                app.logout("CID_E2G_DOWN be remove out");
                            }
                            StringBuilder builder = new StringBuilder();
                            builder.append(remove.getNickname());
                            builder.append(getText(R.string.family_suffix));
                            ToastHelper.showMultilineToast(NetService.this, getString(R.string.remove_by_admin) + builder.toString(), Toast.LENGTH_SHORT);
                            break;
                        }
                        case 220: {
                            String gid = (String) jsonObject.get("GID");
                            // Unbinding a whole group: the same local removal as case 220 of
                            // 30012, with the unbind text in the toast.
                            if (gid != null && gid.length() > 0) {
                                WatchInfo remove = null;
                                for (FamilyGroup group : (groups = app.getCurrentUser().getFamilyList())) {
                                    if (gid.equals(group.getFamilyId())) {
                                        remove = (WatchInfo) group.getWatches().get(0);
                                        groups.remove(group);

                                        UserRelationDao dao = UserRelationDao.getInstance(getApplicationContext());
                                        dao.deleteFamily(gid);

                                        app.getCurrentUser().getWatchList().remove(remove);

                                        if (app.getCurrentUser().getWatchList().size() > 0) {
                                            if (remove.equals(app.getCurrentUser().getFocusWatch())) {
                                                app.setFocusWatch(app.getCurrentUser().getWatchList().get(0));
                                                app.getBroadcastManager().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
                                            } else {
                                                Intent intent = new Intent("com.torvetor.client.action.unbind.otherwatch");
                                                intent.putExtra("family_id", remove.getFamilyId());
                                                app.getBroadcastManager().sendBroadcast(intent);
                                            }
                                        } else {
                                            app.logout("CID_E2G_DOWN  group be remove  by admin");
                                        }
                                        break;
                                    }
                                }
                                if (remove != null) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(remove.getNickname());
                                    builder.append(getText(R.string.family_suffix));
                                    ToastHelper.showMultilineToast(NetService.this, builder.toString() + getString(R.string.unbind_by_admin), Toast.LENGTH_SHORT);
                                }
                            }
                            break;
                        }
                        // A watch change is passed on with its EID and GID as extras.
                        case 210: {
                            String gid = (String) jsonObject.get("GID");
                            String eid = (String) jsonObject.get("EID");
                            Intent intent = new Intent("com.torvetor.client.action.watch.change");
                            intent.putExtra("EID", eid);
                            intent.putExtra("GID", gid);
                            sendBroadcast(intent);
                            break;
                        }
                        // Asks for the group list again.
                        case 211: {
                            sendBroadcast(new Intent("com.torvetor.client.action.query.groups"));
                            break;
                        }
                        case 163: {
                            Intent intent = new Intent("com.torvetor.client.action.warnning.safearea");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        case 164: {
                            Intent intent = new Intent("com.torvetor.client.action.warnning.power");
                            intent.putExtra("json_msg", resp.toJSONString());
                            sendBroadcast(intent);
                            break;
                        }
                        // Watch state notices. A 165 with a non-zero battery goes to the battery
                        // receiver and ends the call; a battery of 0 means status 7. For 166 and
                        // 400 the status is watch_status, or the part after the underscore of
                        // timestamp when watch_status is empty.
                        case 165:
                        case 166:
                        case 400: {
                            app.writeLog("WatchState msg= " + resp.toString());

                            boolean batteryZero;
                            if (subAction == 165) {
                                if (Integer.valueOf((String) jsonObject.get("battery_level")).intValue() != 0) {
                                    Intent intent = new Intent("com.torvetor.client.action.receive.batterychange");
                                    intent.putExtra("json_msg", resp.toJSONString());
                                    sendBroadcast(intent);
                                    return;
                                }
                                batteryZero = true;
                            } else {
                                batteryZero = false;
                            }

                            if (!batteryZero && subAction == 165) {
                                break;
                            }

                            String timestamp = (String) jsonObject.get("timestamp");
                            String eid = (String) jsonObject.get("Eid");
                            if (eid == null) {
                                eid = (String) jsonObject.get("EID");
                            }

                            int status;

                            if (batteryZero) {
                                status = 7;
                            } else {
                                String watch_status = (String) jsonObject.get("watch_status");
                                if (watch_status.isEmpty()) {
                                    // Example: timestamp T_3 with an empty watch_status gives
                                    // status 3; a timestamp without an underscore ends the call.
                                    int index = timestamp.indexOf("_");
                                    if (index == -1) {
                                        return;
                                    }
                                    status = Integer.valueOf(timestamp.substring(index + 1));
                                } else {
                                    status = Integer.valueOf(watch_status);
                                }
                            }

                            LogUtil.debug("WatchState  Recv subaction: " + subAction);

                            Intent intent = new Intent("com.torvetor.client.action.receive.watch.state.change");
                            intent.putExtra("watch_id", eid);
                            intent.putExtra("watch_status", status);
                            intent.putExtra("timestamp", timestamp);
                            sendBroadcast(intent);

                            // A watch coming online (status 2) has its power-on time fetched with
                            // the shared listener, whose 60052 branch saves it.
                            if (status == 2) {
                                // 手表上线后查询开机时间
                                String[] keys = {"device_power_on_time"};
                                requestKeys(eid, keys, callback);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 50112:
            case 50122: {
                app.writeLog(resp.toString());
                // Location result: stored when RC is 1 and broadcast in every case.
                if (rc == 1) {
                    handleLocationResult((JSONObject) resp.get("PL"), 1);
                }
                Intent intent = new Intent("com.torvetor.client.action.receive.new.location.notify");
                intent.putExtra("json_msg", resp.toJSONString());
                sendBroadcast(intent);
                break;
            }
            case 70012: {
                // The session is no longer valid, so the session id and token are cleared. On the
                // welcome screen the tip is kept and a dialog shown instead of logging out;
                // elsewhere the app is logged out by force.
                if (rc == -14) {
                    String message = getString(R.string.session_invalid_info, getString(R.string.app_name));
                    app.setSessionId(null);
                    app.setStringValue("login_token", null);
                    if (app.getTopActivityName().equals(WelcomeActivity.class.getName())) {
                        app.setPendingTip(message);
                        DialogUtil.showDialog(getApplicationContext(), getString(R.string.prompt), message, null, null,
                                new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, getText(R.string.confirm).toString());
                        break;
                    }
                    setSessionInvalid(true);
                    app.forceLogout(message);
                    break;
                }
                if (rc == 1) {
                    app.setLoginState(259);
                    // Restores the user id from login_eid when the account has none.
                    if (app.getCurrentUser().getEid() == null || app.getCurrentUser().getEid().length() == 0) {
                        String eid = app.getStringValue("login_eid", "");
                        if (eid != null) {
                            app.getCurrentUser().setEid(eid);
                        }
                    }
                    setLoggedIn(true);
                    if (app.isShowSplash()) {
                        app.onFirstLogin();
                    }
                    // afterLogin asks for the server time (70021); the group query with the
                    // offline flag follows.
                    afterLogin();
                    Intent intent = new Intent("com.torvetor.client.action.query.groups");
                    intent.putExtra("get_offline_chat", 1);
                    sendBroadcast(intent);
                }
                break;
            }
            case 70022: {
                rc = JsonMessages.getResultCode(resp);
                if (1 == rc) {
                    // With the server time, families whose next-key preferences still hold the
                    // ten-asterisk default get that time as their starting keys; existing keys are
                    // kept.
                    String gmtTime = TimeUtil.formatGmt((String) ((JSONObject) resp.get("PL")).get("GMT"));
                    for (FamilyGroup group : app.getCurrentUser().getFamilyList()) {
                        String default_keys = "**********";
                        if (app.getStringValue("next_key" + group.getFamilyId(), default_keys).equals(default_keys)) {
                            app.setNextKey(group, gmtTime);
                        }
                        if (app.getStringValue("family_change_key" + group.getFamilyId(), default_keys).equals(default_keys)) {
                            app.setFamilyChangeKey(group, gmtTime);
                        }
                        if (app.getStringValue("next_warning_key" + group.getFamilyId(), default_keys).equals(default_keys)) {
                            app.setNextWarningKey(group, gmtTime);
                        }
                        if (app.getStringValue("next_security_warnning_key" + group.getFamilyId(), default_keys).equals(default_keys)) {
                            app.setNextSecurityWarningKey(group, gmtTime);
                        }
                    }
                    break;
                }
                if (-12 == rc) {
                    LogUtil.error("error rc = " + rc);
                    break;
                }
                if (-200 == rc) {
                    LogUtil.error("error rc = " + rc);
                }
                break;
            }
            case 79002: {
                String cp = (String) resp.get("CP");
                // kicked off by this same client
                if (cp != null && cp.startsWith(DeviceUtil.getClientPrefix(getApplicationContext()))) {
                    // A kick from a login with this client's own prefix ends the local session
                    // without a dialog.
                    setLoggedIn(false);
                    closeWebSocket();
                    app.setSessionId(null);
                    app.setStringValue("login_token", null);
                    return;
                }
                String message = getString(R.string.kick_off_info);
                if (cp != null && cp.length() > 0) {
                    // CP parts are underscore-separated. The device name is part 3, or the last
                    // part when the first part is the one client prefix the code tests for.
                    // Example: with that prefix, parts a, b, c and Dev give Dev.
                    String[] parts = cp.split("_");
                    String device = parts[3];
                    if (parts[0].equals("iOS")) {
                        device = parts[parts.length - 1];
                    }
                    // The login type text depends on the prefix of the stored login type, with a
                    // resource string as the default.
                    String loginType = getString(R.string.xiaomi);
                    if (!app.getLoginType().startsWith("qq") && !app.getLoginType().startsWith("QQ")) {
                        if (app.getLoginType().startsWith("weixin")) {
                            loginType = getString(R.string.weixin);
                        }
                    } else {
                        loginType = "QQ";
                    }
                    message = getString(R.string.kick_down_info, getString(R.string.app_name),
                            TimeUtil.formatTime(this, TimeUtil.getCurrentTime()), device, loginType, loginType, loginType);
                }
                setSessionInvalid(true);
                app.forceLogout(message);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Turns a location result into a LocationInfo for the watch and refreshes the map markers. A
     * result with status 1 and a non-zero type is stored; otherwise, or when there is no result,
     * the markers refresh only when a last location exists. position 0 marks a requested location
     * and 1 a pushed one; it only changes the logging.
     */
    public void handleLocationResult(JSONObject jsonobject, int position) {

        LocationInfo locInfo = new LocationInfo();
        locInfo.setId((String) jsonobject.get("timestamp"));
        HashMap jsonResult = (JSONObject) jsonobject.get("result");
        if (position == 0) {
            LogUtil.debug("devuser service location:" + TimeUtil.now());
        } else if (position == 1) {
            LogUtil.debug("devuser retrieve:" + TimeUtil.now());
        }
        if (jsonResult != null) {
            if ((jsonobject.get("status").equals("1")) && !(jsonResult.get("type").equals("0"))) {

                locInfo.setRank(Integer.valueOf((String) jsonResult.get("type")));
                String city = (String) jsonResult.get("city");
                String province = (String) jsonResult.get("province");
                // An empty city falls back to the province, and a missing city becomes empty text.
                if (city != null) {
                    if ((city.equals("") && province != null)) {
                        city = province;
                    }
                } else {
                    city = "";
                }
                locInfo.setAddress(city);
                locInfo.setName((String) jsonResult.get("desc"));
                locInfo.setProvince((String) jsonResult.get("poi"));
                // The radius text fills both the type and the score.
                locInfo.setType(Integer.valueOf((String) jsonResult.get("radius")));
                locInfo.setScore(Integer.valueOf((String) jsonResult.get("radius")).intValue());
                locInfo.setDistrict((String) jsonResult.get("road"));
                String locationStr = (String) jsonResult.get("location");
                // location 格式为 "经度,纬度"
                StringBuilder sb = new StringBuilder(locationStr);
                // Example: location 10.25,20.5 gives longitude 10.25 and latitude 20.5; LatLng
                // takes latitude first.
                int index = sb.indexOf(",");
                double lng = Double.valueOf(sb.substring(0, index));
                double lat = Double.valueOf(sb.substring(index + 1));
                locInfo.setPosition(new LatLng(lat, lng));

                locInfo.setLat(lat);
                locInfo.setLng(lng);

                updateWatchInfo(locInfo, (String) jsonobject.get("EID"), position);
                sendWatchMarkerRefresh(app.getDataStore().getLocationStore().getLocationKey());

            } else {
                if (app.getDataStore().getLocationStore().getLastLocation() != null) {
                    sendWatchMarkerRefresh(app.getDataStore().getLocationStore().getLocationKey());
                }
            }
        } else {
            LogUtil.debug("get location error,status=" + jsonobject.get("status") + " info=" + jsonobject.get("info"));
            if (app.getDataStore().getLocationStore().getLastLocation() != null) {
                sendWatchMarkerRefresh(app.getDataStore().getLocationStore().getLocationKey());
            }
        }
    }

    /**
     * Ready means an endpoint exists and onOpen has run since the last teardown.
     */
    public boolean isWebsocketReady(){
        return wsEndpoint!=null && this.wsConnected;
    }

    /**
     * Starts a latency test: the first ping now and up to 10 more, each sent 2 s after the
     * previous pong.
     */
    public void scheduleRetry(){
        this.retryCount = 10;
        sendPing();
    }

    /**
     * Returns true only for an active network in the CONNECTED state; exceptions give false. The
     * result is also stored in reconnecting.
     */
    public boolean checkNetworkConnected() {
        boolean nextNetState = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();

            if (networkinfo != null && networkinfo.getState() == NetworkInfo.State.CONNECTED) {

                nextNetState = true;
            }
            app.log("nextNetState:" + nextNetState + "networkinfo;" + networkinfo);
        } catch (Exception e) {
            LogUtil.error("FlashMemoryApp.checkConectionToUpdate() Exp:" + e.getMessage());
        }
        reconnecting = nextNetState;
        return nextNetState;
    }


    @Override
    public IBinder onBind(Intent intent) {
        app.log("NetService---------->>onBind:" + intent.toString());
        return binder;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (TorvetorApp) getApplication();
        handler = new MessageHandler();
        app.log("NetService---------->>onCreate");
        aesKey = app.getPref("aes_key", "");
        connectServer();
        registerActionReceiver();
        app.registerService(this);
        registerMessageReceiver();
        initResponseListener();
        startForegroundNotification(this);
        scheduleLoopAlarm();
    }

    @Override
    public void onDestroy() {
        app.log("NetService---------->>onDestroy");
        super.onDestroy();
        scheduleReconnect();
        unregisterReceivers();


    }



    @Override
    public void onRebind(Intent intent) {
        app.log("NetService---------->>onRebind:" + intent.toString());
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.debug("NetService---------->>onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Manual link check: pings, waits 10 s on a background task, then tears down if no pong
     * arrived. While a run is in progress, further calls return at once.
     */
    public void sendManualPing() {
        if (pingInProgress) return;
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pingInProgress = false;
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                try {
                    pongReceived = false;
                    pingInProgress = true;
                    app.log("NetService websocketEndpoint manualPing,time=" + TimeUtil.now());
                    wsEndpoint.ping();
                    // The wait runs on the background thread; onPostExecute then reads
                    // pongReceived on the main thread.
                    Thread.sleep(10000L);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                try {
                    // 等待期间未收到 pong 则关闭连接
                    if (!pongReceived) {
                        closeWebSocket();
                    }
                } catch (Exception e) {

                }
                pingInProgress = false;
            }
        }.execute();
    }

    public void updateSilentTimes(String deviceId, String data) {
        if (data != null && data.length() > 0) {
            // The shared events list is cleared first, then filled from the parsed array (the
            // whole list the watch holds), and finally saved. Calls running at the same time
            // would interleave in this list. A payload that is not a JSON array fails the cast.
            events.clear();
            JSONArray silenceTimes = (JSONArray) JSONValue.parse(data);
            appendWatchList(deviceId, silenceTimes);
            saveWatchList(deviceId, events);
            // Tells the settings screens that the silence list changed.
            sendBroadcast(new Intent("com.torvetor.client.action.silenecetime.update"));
        }
    }

    /**
     * Resolves a host name on a background task. On success the first address becomes both the
     * HTTP and the socket host, and the callback runs on that thread. On failure the hosts stay as
     * they were and there is no callback, so a later loop tick retries.
     */
    public void resolveDomain(final String domain, final Callback2 callback) {
        app.log("parseDomain start at:" + System.currentTimeMillis());
        new BackgroundTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String ip = null;
                try {
                    InetAddress address = InetAddress.getByName(domain);
                    // All addresses are looked up only for logging; the first one, from getByName,
                    // is used.
                    InetAddress[] ias = InetAddress.getAllByName(domain);
                    for (InetAddress item : ias) {
                        app.log("parseDomain ip: " + item.getHostAddress());
                    }
                    ip = address.getHostAddress();
                } catch (UnknownHostException uhe) {
                    app.log("parseDomain error:" + uhe.getMessage());
                    uhe.printStackTrace();
                }

                if (ip != null) {
                    setHttpIp(ip);
                    setWebsocketIp(ip);
                    callback.onComplete();
                }
                app.log("parseDomain end ip:" + ip);
                return ip;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Stores one silent period as six strings in the order start hour, start minute, end hour, end
     * minute, on/off and time id, under deviceId + SILENT_TIME_SUFFIX. Null, empty or {} input is
     * ignored.
     */
    public void saveSilentTime(String deviceId, String msg) {
        if (msg == null || msg.equals("") || msg.equals("{}")) return;
        HashMap silentTiem = (JSONObject) JSONValue.parse(msg);
        TimeSlot timeslot = new TimeSlot();
        timeslot.startHour = (String) silentTiem.get("starthour");
        timeslot.startMinute = (String) silentTiem.get("startmin");
        timeslot.endHour = (String) silentTiem.get("endhour");
        timeslot.endMinute = (String) silentTiem.get("endmin");
        timeslot.onOff = (String) silentTiem.get("onoff");
        timeslot.timestampId = (String) silentTiem.get("timeid");
        ArrayList<String> list = new ArrayList<String>();
        list.add(timeslot.startHour);
        list.add(timeslot.startMinute);
        list.add(timeslot.endHour);
        list.add(timeslot.endMinute);
        list.add(timeslot.onOff);
        list.add(timeslot.timestampId);
        app.saveTimeSlots(deviceId + ApnConstants.SILENT_TIME_SUFFIX, list);
    }

    /**
     * Notifies about a new chat item. Mode 0 posts a notification whose texts depend on the item
     * type, mode 1 vibrates once, and other modes do nothing. code is the unread count used by the
     * default text.
     */
    protected void showNotification(int code, WatchInfo member, int type, String content) {
        if (app.getNotifyMode() == 0) {
            StringBuilder top = new StringBuilder();
            StringBuilder bottum = new StringBuilder();
            // The current time in milliseconds, cut to int, serves as a fresh notification id.
            int id = (int) System.currentTimeMillis();
            switch (type) {
                case 1:
                case 2:
                case 3:
                    top.append(getString(R.string.voice_message));
                    bottum.append(getString(R.string.voice_message_info, member.getDisplayName()));
                    break;
                case 4:
                    top.append(getString(R.string.member_message));
                    bottum.append(content);
                    break;
                case 8:
                    top.append(getString(R.string.security_warnning_title));
                    bottum.append(member.getDisplayName() + content);
                    break;
                case 10:
                    top.append(getString(R.string.sms_message));
                    // The first line of the SMS content is shown together with the watch name.
                    bottum.append(getString(R.string.sms_message_info, content.substring(0, content.indexOf("\n")), member.getDisplayName()));
                    break;
                case 11:
                    top.append(getString(R.string.battery_message));
                    bottum.append(getString(R.string.battery_message_info, member.getDisplayName(), content + "%"));
                    break;
                case 12:
                    top.append(getString(R.string.steps_message));
                    //step
                    int totalStep = Integer.parseInt(content.substring(0, content.indexOf("_")));
                    //设置
                    int goal = 8000;
                    // Steps content has the form total_goal. Example: 6500_8000 is below the goal;
                    // 9000_ takes the goal from steps_target_level, or 8000 when that is 0.
                    String stepGoal = content.substring(content.indexOf("_") + 1);
                    if (stepGoal == null || stepGoal.equals("")) {
                        String recentlySteps = app.getPref(member.getDeviceId() + "steps_target_level", "0");
                        if (recentlySteps != null && (!recentlySteps.equals("0"))) {
                            goal = Integer.valueOf(recentlySteps);
                        }
                    } else {
                        goal = Integer.valueOf(stepGoal);
                    }
                    if (totalStep < goal) {
                        bottum.append(getString(R.string.step_message_info_1, member.getDisplayName(), content.substring(0, content.indexOf("_"))));
                    } else {
                        bottum.append(getString(R.string.step_message_info_2, member.getDisplayName(), content.substring(0, content.indexOf("_"))));
                    }
                    break;
                case 13:
                    top.append(getString(R.string.number_change));
                    // SIM change content is the JSON built in onResponse; a missing or empty SimNo
                    // uses the no-number text.
                    HashMap content_str = (JSONObject) JSONValue.parse(content);
                    if (content_str.get("SimNo") == null || content_str.get("SimNo").toString().length() <= 0) {
                        bottum.append(getString(R.string.number_change_info_2, member.getDisplayName()));
                    } else {
                        bottum.append(getString(R.string.number_change_info_1, member.getDisplayName(), content_str.get("SimNo").toString()));
                    }
                    break;
                default:
                    top.append(member.getDisplayName());
                    bottum.append(getString(R.string.send_some_message, code + ""));
                    break;
            }
            app.sendNotification(member.getDeviceId(), top.toString(), bottum.toString(), id, null, Historicalrecord.class, false);

        } else if (app.getNotifyMode() == 1) {
            // Vibrator patterns alternate off and on: wait 100, buzz 600, wait 200, buzz 600 ms;
            // -1 means no repeat.
            long[] pattern = {100, 600, 200, 600};
            Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vb.vibrate(pattern, -1);
        }
    }



    /**
     * Starts a connection unless one is running. With an endpoint already present, only every
     * third call goes on: checkFailures tears down, closeWebSocket reconnects from inside, and the
     * startWebsocketClient call below then returns early once an endpoint exists again.
     */
    public void connect() {
        if (isRunning()) return;
        // The retry counter is bumped only once an endpoint exists. When checkFailures
        // reports false, the attempt is dropped.
        if (this.wsEndpoint!=null) {
            incrementRetryCount();
            if (!checkFailures()) return;
        }
        try {
        // 尚无连接地址时先解析域名，解析完成后再启动连接
        if (getWsUrl() == null && app.getPrefInt("dev_server_flag", 0) == 0) {
            // Same host choice as connectServer, reading the flag through getPrefInt.
            resolveDomain("node.backend.example", new Callback2() {
                @Override
                public void onComplete() {
                    try {
                        startWebsocketClient();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else if(getWsUrl() == null && app.getPrefInt("dev_server_flag", 0)>0) {
            resolveDomain("nodetest.backend.example", new Callback2() {
                @Override
                public void onComplete() {
                    try {
                        startWebsocketClient();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }  else {
            startWebsocketClient();
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the shared reply listener for message lists, message chunks, single messages,
     * locations, watch values and statistics uploads. dispatchResponse calls it with the matched
     * request, so request is set there.
     */
    private void initResponseListener() {
        callback = new ResponseListener() {
            @Override
            public void onResponse(JSONObject request, JSONObject response) {

                int cid = ((Integer)response.get("CID")).intValue();

                Date st = new Date();

                switch (cid) {
                    // Message list (reply to 40131). The last 10 in-memory messages and the last
                    // 10 cached ones are compared with the listed keys, and any listed key newer
                    // than the local message it meets is fetched with requestKey.
                    case 40132: //消息列表
                        if (JsonMessages.getResultCode(response) ==  1) {
                            HashMap r = JsonMessages.getPayload(request);

                            // The request key is GP/<gid>/MSG/<k1>; k1 is the key the list was
                            // asked around, and it is skipped below.
                            String k = (String) r.get("Key");
                            String k1 = k.substring(k.indexOf("/MSG/") + 5);
                            String GID = k.substring(3, k.indexOf("/MSG/"));

                            ArrayList<ChatMessage> msgs = new ArrayList<>();
                            ArrayList<ChatMessage> msgHistory = app.getChatMessages(GID);
                            int msgHistoryCount = msgHistory.size();
                            for (int i = 0; i < 10; i++) {
                                if (i < msgHistoryCount) {
                                    msgs.add(msgHistory.get(msgHistoryCount - 1 - i));
                                }
                            }

                            msgHistory = app.getCachedMessages().get(GID);
                            if (msgHistory != null) {
                                msgHistoryCount = msgHistory.size();
                                for (int i = 0; i < 10; i++) {
                                    if (i < msgHistoryCount) {
                                        msgs.add(msgHistory.get(msgHistoryCount - 1 - i));
                                    }
                                }
                            }

                            Collections.sort(msgs);



                            Iterator k2 = ((JSONArray) JsonMessages.getPayload(response).get("List")).iterator();

                            String k3;
                            String k4;

                            String st2;
                            int msgs_size = msgs.size();
                            // The group's message key list is created if needed and then emptied.
                            if (app.getMessageKeyLists().get(GID) == null) {
                                app.getMessageKeyLists().put(GID, new ArrayList<>());
                            }

                            (app.getMessageKeyLists().get(GID)).clear();

                            while (k2.hasNext()) {
                                // Each listed key loses GP/ and then, past its slash, /MSG/,
                                // leaving the time key.
                                k3 = k2.next().toString().substring(3);
                                k4 = k3.substring(k3.indexOf('/') + 5);
                                LogUtil.debug("johndoe:listkey=" + TimeUtil.keyToTime(k4));
                                if (k4.equals(k1)) {
                                    continue;
                                }

                                st2 = TimeUtil.keyToTime(k4);

                                // Walks from the end of the sorted list. An equal time means the
                                // message is known, a newer listed time triggers a fetch, and an
                                // older one moves on to the next local message.
                                for (int i = 0; i < msgs_size; i++) {
                                    String st1 = msgs.get(msgs_size - i - 1).getTime();
                                    LogUtil.debug("johndoe:st=" + st2 + "   :chattime=" + st1);
                                    if (st2.compareTo(st1) == 0) {
                                        //表示当前已存在的消息
                                        LogUtil.debug("johndoe:find chat key");
                                        break;
                                    } else if (st2.compareTo(st1) > 0) {
                                        //表示不存在的消息
                                        LogUtil.debug("johndoe:no find chat key");
                                        requestKey("GP/" + GID + "/MSG/" + TimeUtil.timeToKey(st2));
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    // Chunk of entries (reply to 40121). The key path picks msgType 1, 2 or 3 for
                    // dispatchMessages; EP/ keys are not handled.
                    case 40122: //消息推送
                        final int rcode = (int) JsonMessages.getResultCode(response);
                        if (1 == rcode) {
                            JSONObject pl = (JSONObject) request.get("PL");
                            String k = (String) pl.get("Key");
                            String subs = k.substring(3);
                            String GID = subs.substring(0, subs.indexOf("/"));

                            if (k.substring(0, 3).equals("GP/")) {

                                int msgType = 0;
                                if (k.indexOf("/MSG/") != -1) {
                                    msgType = 1;
                                } else if (k.indexOf("/GPMSG/") != -1) {
                                    msgType = 2;
                                } else if (k.indexOf("/WARNING/") != -1) {
                                    msgType = 3;
                                }
                                dispatchMessages(msgType, GID, (JSONObject) response.get("PL"));
                            } else if (k.substring(0, 3).equals("EP/")) {

                            }
                        }
                        else if(-12 == rcode) {
                            LogUtil.error("error rc = " + rcode);
                        } else if ((-200 == rcode)) {
                            LogUtil.error("error rc = " + rcode);
                        }
                        break;
                    // Range size (reply to 40141). 1 to 200 entries are fetched in chunks of 15
                    // with the remainder saved; -1 fetches 15 and saves 0xb9 (185) as remaining.
                    // Example: Size 40 asks for 15 and stores 25.
                    case 40142: //消息内容
                        int rc = JsonMessages.getResultCode(response);
                        if (rc ==  1) {
                            HashMap r = (JSONObject) request.get("PL");
                            StringBuilder keyBegin = new StringBuilder((String) r.get("KeyBegin"));

                            String type = keyBegin.substring(0, 3);
                            if (type.equals("GP/")) {
                                String k = "";
                                if (keyBegin.indexOf("/MSG/") != -1) {

                                    String GID = keyBegin.substring(3, keyBegin.indexOf("/MSG/"));
                                    k = keyBegin.substring(keyBegin.indexOf("/MSG/") + 5);

                                    StringBuilder keyEnd = new StringBuilder((String) r.get("KeyEnd"));

                                    HashMap rpl = (JSONObject) response.get("PL");
                                    Integer s = (Integer) rpl.get("Size");
                                    if (s <= 200 && s > 0) {
                                        if (s > 15) {
                                            requestFileChunk(15, keyBegin.toString());

                                            app.getRemainingChatCounts().put(GID, (s - 15));
                                        } else {
                                            requestFileChunk(s, keyBegin.toString());
                                            app.getRemainingChatCounts().put(GID, 0);
                                        }
                                    } else if (s == -1) {
                                        requestFileChunk(15, keyBegin.toString());
                                        app.getRemainingChatCounts().put(GID, 0xb9);
                                    } else if (s == -2) {
                                    }
                                } else if (keyBegin.indexOf("/GPMSG/") != -1) {

                                    String GID = keyBegin.substring(3, keyBegin.indexOf("/GPMSG/"));

                                    StringBuilder keyEnd = new StringBuilder((String) r.get("KeyEnd"));

                                    HashMap rpl = (JSONObject) response.get("PL");
                                    Integer s = (Integer) rpl.get("Size");
                                    if (s <= 200 && s > 0) {
                                        if (s > 15) {
                                            requestFileChunk(15, keyBegin.toString());
                                            app.getRemainingGroupMsgCounts().put(GID, (s - 15));
                                        } else {
                                            requestFileChunk(s, keyBegin.toString());
                                            app.getRemainingGroupMsgCounts().put(GID, 0);
                                        }
                                    } else if (s == -1) {
                                        requestFileChunk(15, keyBegin.toString());
                                        app.getRemainingGroupMsgCounts().put(GID, 0xb9);
                                    } else if (s == -2) {
                                    }
                                } else if (keyBegin.indexOf("/WARNING/") != -1) {
                                    String GID = keyBegin.substring(3, keyBegin.indexOf("/WARNING/"));

                                    StringBuilder keyEnd = new StringBuilder((String) r.get("KeyEnd"));

                                    HashMap rpl = (JSONObject) response.get("PL");
                                    Integer s = (Integer) rpl.get("Size");
                                    if (s <= 200 && s > 0) {
                                        if (s > 15) {
                                            requestFileChunk(15, keyBegin.toString());
                                            app.getRemainingWarningCounts().put(GID, (s - 15));
                                        } else {
                                            requestFileChunk(s, keyBegin.toString());
                                            app.getRemainingWarningCounts().put(GID, 0);
                                        }
                                    } else if (s == -1) {
                                        requestFileChunk(15, keyBegin.toString());
                                        app.getRemainingWarningCounts().put(GID, 0xb9);
                                    } else if (s == -2) {
                                    }
                                }
                            } else if (type.equals("EP/")) {

                            }

                        } else if(-12 == rc) {
                            LogUtil.error("error rc = " + rc);
                        } else if ((-200 == rc)) {
                            LogUtil.error("error rc = " + rc);
                        }
                        break;
                    // Single item (reply to 40151), parsed and stored like a pushed item, with
                    // audio written into the record directory.
                    case 40152: //消息内容
                        int rc1 = JsonMessages.getResultCode(response);

                        if (rc1 ==  1) {
                            HashMap r = (JSONObject) request.get("PL");

                            ChatMessage cm = new ChatMessage();

                            String k = (String) r.get("Key");
                            String type = k.substring(0, 3);
                            if (type.equals("GP/")) {
                                String k1 = k.substring(3);
                                String key = k1.substring(k1.indexOf('/') + 5);
                                String GID = k1.substring(0, k1.indexOf('/'));

                                FamilyGroup group = null;

                                boolean g_finded = false;
                                for (FamilyGroup gg : app.getCurrentUser().getGroups()) {
                                    if (GID.equals(gg.getGid())) {
                                        group = gg;
                                        g_finded = true;
                                        break;
                                    }
                                }

                                // Items for unknown groups are dropped.
                                if (!g_finded) {
                                    return;
                                }

                                final HashMap pl = (JSONObject) response.get("PL");

                                if (pl.get("Type").equals("voice") || pl.get("Type").equals("sos") || pl.get("Type").equals("record")
                                        || pl.get("Type").equals("sms") || pl.get("Type").equals("steps") || pl.get("Type").equals("battery")
                                        || pl.get("Type").equals("groupBody") || pl.get("Type").equals("simChange") || pl.get("Type").equals("securityArea")) {

                                    if (!pl.get("EID").equals(app.getCurrentUser().getEid())) {
                                        if (pl.get("Type").equals("voice")) {
                                            cm.setType(1);
                                        } else if (pl.get("Type").equals("sos")) {
                                            cm.setType(2);
                                            cm.setSubType(2);

                                            String ss = TimeUtil.currentTime();
                                            app.writeLog("sos receive record time=" + ss + "line=" + LogUtil.getCallerLineNumber());

                                            if (app.getRecordTasks().get((String) pl.get("EID")) != null) {
                                                BackgroundTask b = (BackgroundTask) app.getRecordTasks().get((String) pl.get("EID"));
                                                b.setCancelled(true);
                                            }

                                            app.getRecordingStates().put((String) pl.get("EID"), false);

                                        } else if (pl.get("Type").equals("record")) {
                                            cm.setType(3);

                                            cm.setSubType(2);

                                            app.writeLog("handleC2eResp receive force record " + LogUtil.getCallerLineNumber());

                                            if (app.getRecordTasks().get((String) pl.get("EID")) != null) {
                                                BackgroundTask b = (BackgroundTask) app.getRecordTasks().get((String) pl.get("EID"));
                                                b.setCancelled(true);
                                            }

                                            app.getRecordingStates().put((String) pl.get("EID"), false);
                                        } else if (pl.get("Type").equals("sms")) {
                                            cm.setType(10);
                                        } else if (pl.get("Type").equals("securityArea")) {
                                            cm.setType(8);
                                        } else if (pl.get("Type").equals("battery")) {
                                            cm.setType(11);
                                        } else if (pl.get("Type").equals("groupBody")) {
                                            cm.setType(4);
                                        } else if (pl.get("Type").equals("steps")) {
                                            cm.setType(12);
                                        } else if (pl.get("Type").equals("simChange")) {
                                            cm.setType(13);
                                        }

                                        if (pl.get("Type").equals("groupBody")) {
                                            Map body = (JSONObject) pl.get("Content");
                                            String time = (String) body.get("timestamp");
                                            cm.setTime(time);
                                        } else {
                                            String stime = TimeUtil.keyToTime(key);
                                            cm.setTime(stime);
                                        }

                                        if (pl.get("Duration") != null) {
                                            cm.setDuration((int) pl.get("Duration"));
                                        }

                                        cm.setEid((String) pl.get("EID"));

                                        if (!cm.getEid().equals(app.getCurrentUser().getEid())) {
                                            cm.setReceived(true);
                                        } else {
                                            cm.setReceived(false);
                                            cm.setStatus(1);
                                        }

                                        cm.setRead(false);

                                        cm.setGroupId(group.getGid());

                                        // Duplicate check by time against the in-memory list.
                                        boolean isDuplicate = false;
                                        for (ChatMessage cd : app.getChatMessages(group.getGid())) {
                                            if (cd.getTime().equals(cm.getTime())) {
                                                isDuplicate = true;
                                                break;
                                            }
                                        }

                                        if (!isDuplicate) {
                                            try {
                                                boolean spam_sms = false;
                                                if (pl.get("Type").equals("sms")) {
                                                    byte[] b = Base64.decode((String) pl.get("Content"), Base64.NO_WRAP);
                                                    String sms_message = FileUtil.bytesToString(b, 0, b.length);
                                                    cm.setContent(sms_message);

                                                    String sender = sms_message.substring(0, sms_message.indexOf(" "));
                                                    String content = sms_message.substring(sms_message.indexOf("\n") + 1);

                                                    spam_sms = new SpamFilter().isSpam(sender, content);
                                                    if (spam_sms) {
                                                        cm.setStatus(5);
                                                    }

                                                } else if (pl.get("Type").equals("securityArea")) {
                                                    Map warn = (JSONObject) pl.get("Content");
                                                    Map efence = (JSONObject) warn.get("EFence");
                                                    Map loc = (JSONObject) warn.get("Location");

                                                    GeoFence geofence = new GeoFence();
                                                    String address = null;
                                                    String addressDesc = null;
                                                    StringBuffer warn_message = new StringBuffer();
                                                    if (loc != null) {
                                                        address = (String) loc.get("location");
                                                        addressDesc = (String) loc.get("desc");
                                                        String addressTime = (String) loc.get("timestamp");

                                                        if (addressTime != null) {
                                                            String warn_time = TimeUtil.formatTime(addressTime);
                                                            warn_message.append(warn_time);
                                                        }
                                                    }


                                                    if (efence != null) {
                                                        geofence.efid = (String) efence.get("EFID");
                                                        geofence.radius = (Integer) efence.get("Radius");
                                                        geofence.latitude = (Double) efence.get("Lat");
                                                        geofence.longitude = (Double) efence.get("Lng");
                                                        geofence.name = (String) efence.get("Name");
                                                        geofence.desc = (String) efence.get("Desc");
                                                        int ttype = (int) efence.get("Type");

                                                        if (ttype == 1) {
                                                            warn_message.append(getString(R.string.arrive));
                                                        } else if (ttype == 2) {
                                                            warn_message.append(getString(R.string.leave));
                                                        }
                                                        warn_message.append(geofence.name);
                                                    }

                                                    cm.setContent(warn_message.toString());
                                                    cm.setAddress("(" + address + ")");
                                                    cm.setFenceInfo(geofence.efid + "(" + geofence.latitude + "," + geofence.longitude + ")" + geofence.radius);
                                                    cm.setAddressDesc(addressDesc);
                                                } else if (pl.get("Type").equals("battery")) {
                                                    cm.setContent((String) pl.get("Content"));
                                                } else if (pl.get("Type").equals("groupBody")) {
                                                    Map body = (JSONObject) pl.get("Content");
                                                    String NickName = (String) body.get("NickName");
                                                    cm.setExtra(NickName);

                                                    String type1 = (String) body.get("Type");

                                                    cm.setSubType(Integer.valueOf(type1));

                                                    StringBuilder message = new StringBuilder();

                                                    switch (cm.getSubType()) {
                                                        case 1:
                                                            message.append(cm.getExtra());
                                                            message.append(getString(R.string.join_group));
                                                            message.append(group.getName());
                                                            break;
                                                        case 2:
                                                            message.append(cm.getExtra());
                                                            message.append(getString(R.string.quit_group));
                                                            message.append(group.getName());
                                                            break;
                                                        case 3:
                                                            break;
                                                        case 4:
                                                            message.append(cm.getExtra());
                                                            message.append(getString(R.string.become));
                                                            message.append(group.getName());
                                                            message.append(getString(R.string.admin));
                                                            break;
                                                    }

                                                    cm.setContent(message.toString());
                                                } else if (pl.get("Type").equals("steps")) {
                                                    cm.setContent((String) pl.get("Content"));
                                                } else if (pl.get("Type").equals("simChange")) {
                                                    cm.setContent(pl.get("Content").toString());
                                                } else {
                                                    // Voice and the other recording types carry Base64
                                                    // data. It is decrypted once the cipher is set up
                                                    // and written to a new file in the record directory.
                                                    // The message keeps that file's path as its audio path.
                                                    byte[] b = Base64.decode((String) pl.get("Content"), Base64.NO_WRAP);
                                                    File file = new File(app.getRecordDir().getPath(), TorvetorApp.newRecordFileName());
                                                    FileOutputStream outStream = new FileOutputStream(file);
                                                    try {
                                                        CipherUtil.init();

                                                        outStream.write(CipherUtil.decrypt(b));
                                                    } finally {
                                                        outStream.close();
                                                    }

                                                    cm.setAudioPath(file.getPath());
                                                }

                                                // An insert result of -1 means the row was refused,
                                                // and nothing more happens.
                                                if (ChatDatabase.getInstance(getApplicationContext()).insertMessage(group.getGid(), cm) != -1) {

                                                    app.updateGroupTime(group, TimeUtil.parseTime(TimeUtil.keyToTime(key)));

                                                    // Spam is stored and flagged, but not listed,
                                                    // counted or notified.
                                                    if (spam_sms) {
                                                        app.putBoolean("has_new_spam_sms" + group.getGid(), true);
                                                        Intent intent = new Intent("com.torvetor.client.action.receive.spam.sms.notice");
                                                        NetService.this.sendBroadcast(intent);
                                                    } else {
                                                        app.getChatMessages(group.getGid()).add(cm);

                                                        Collections.sort(app.getChatMessages(group.getGid()));

                                                        Intent i = new Intent();
                                                        i.putExtra("index", app.getChatMessages(group.getGid()).indexOf(cm));
                                                        i.setAction("com.torvetor.client.action.processed.notify");
                                                        sendBroadcast(i);

                                                        // Unread rises for groups other than the current
                                                        // watch's, and for that group while the chat screen
                                                        // is not in the foreground.
                                                        if (!group.getGid().equals(app.getCurrentUser().getCurrentWatch().getGroupId())) {
                                                            if (app.getUnreadCounts().get(group.getGid()) != null) {
                                                                app.getUnreadCounts().put(group.getGid(), app.getUnreadCounts().get(group.getGid()) + 1);
                                                            } else {
                                                                app.getUnreadCounts().put(group.getGid(), 1);
                                                            }

                                                            sendWatchMarkerRefresh(group.getGid());
                                                        } else if (!app.isChatForeground()) {
                                                            if (app.getUnreadCounts().get(group.getGid()) != null) {
                                                                app.getUnreadCounts().put(group.getGid(), app.getUnreadCounts().get(group.getGid()) + 1);
                                                            } else {
                                                                app.getUnreadCounts().put(group.getGid(), 1);
                                                            }
                                                            sendWatchMarkerRefresh(app.getCurrentUser().getCurrentWatch().getGroupId());
                                                        }

                                                        if (app.getUnreadCounts().get(group.getGid()) != null && app.getUnreadCounts().get(group.getGid()) > 0) {

                                                            showNotification(app.getUnreadCounts().get(group.getGid()), group.getWatches().get(0), cm.getType(), cm.getContent());
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } else if (type.equals("EP/")) {

                            }
                        } else if(-12 == rc1) {
                            LogUtil.error("error rc = " + rc1);
                        } else if ((-200 == rc1)) {
                            LogUtil.error("error rc = " + rc1);
                        }
                        break;
                    // Requested location (reply to 50012); position 0 marks it as requested.
                    case 50012:
                        final int rc2 = JsonMessages.getResultCode(response);
                        final HashMap r50012 = (JSONObject) request.get("PL");

                        if (1 == rc2) {
                            final JSONObject pl2 = (JSONObject) response.get("PL");
                            if (pl2 != null) {
                                handleLocationResult(pl2, 0);
                                app.writeLog("get location=" + pl2.toString());
                            }
                        } else if (-12 == rc2) {
                            LogUtil.error("error rc = " + rc2);
                        } else if ((-200 == rc2)) {
                            LogUtil.error("error rc = " + rc2);
                        } else {
                            LogUtil.error("error rc = " + rc2);
                        }

                        break;

                    // Watch values (reply to 60051): the battery level goes through updateBattery
                    // and the power-on time through savePowerOnTime.
                    case 60052:
                        //mapmget
                        final int rc4 = JsonMessages.getResultCode(response);
                        final HashMap r60052 = (JSONObject) request.get("PL");
                        final HashMap pl3 = (JSONObject) response.get("PL");

                        if (1 == rc4) {
                            if (r60052 != null && pl3 != null) {
                                String r = (String) r60052.get("EID");
                                String b = (String) pl3.get("battery_level");

                                updateBattery(r, b);

                                String pt = (String) pl3.get("device_power_on_time");

                                savePowerOnTime(r, pt);
                            }
                        } else {
                            LogUtil.error("mapmget error rc = " + rc4);
                        }

                        break;

                    // Yesterday's statistics were accepted (reply to 70071), so the stored copy is
                    // reset to the ten-asterisk default.
                    case 70072: {
                        final int rc16 = JsonMessages.getResultCode(response);
                        if (1 == rc16) {
                            app.putString("cloudbridge_yestoday_stat" + app.getCurrentUser().getEid(), "**********");
                        }
                        break;
                    }
                }
            }
        };
    }


    /**
     * Returns true, so the alarm helpers call setExact.
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Quiet teardown only; no new socket is opened here.
     */
    private void reconnectNow() {
        closeWebSocketLogout();
    }

    /**
     * Same as reconnectNow.
     */
    private void scheduleReconnect() {
        reconnectNow();
    }

    /**
     * Handles the what codes this service posts, on the looper of the thread that created the
     * handler: 24576 open timeout, 20480 delayed error, 12288 and 8192 immediate dispatch, 8193
     * fail all pending requests, 4096 forward to mainHandler.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 24576:
                    // Only when neither reconnecting nor connected
                    if (!reconnecting2) {
                        if (!wsConnected) {
                            // A timed-out open counts as a failure before the teardown.
                            countNoPong();

                            closeWebSocket();
                        }
                    }

                    break;

                // The delayed error is used only if a request with its SN is still pending, so a
                // request answered in the meantime is not failed; resendPending cancels these
                // messages when it re-sends.
                case 20480:
                    JSONObject responseAM = (JSONObject) JSONValue.parse(msg.peekData().getString("json_object"));

                    Integer responseSNAM = (Integer) responseAM.get("SN");

                    // Dispatch only if a pending request carries the same SN.
                    boolean foundAM = false;
                    // The loop runs under the service lock that addPending also takes, so other
                    // code that changes the list must lock the same object. A null SN on either
                    // side never counts as a match.
                    synchronized (NetService.this) {
                        if (pendingRequests.size() > 0) {
                            for (RequestState netRequest : pendingRequests) {
                                Integer sn2 = (Integer) netRequest.response.get("SN");

                                if ((responseSNAM != null) && (sn2 != null) && (responseSNAM.compareTo(sn2) == 0)) {
                                    foundAM = true;
                                }
                            }
                        }
                    }

                    if (foundAM) {
                        dispatchResponse(responseAM);
                    }

                    break;

                case 12288:
                    JSONObject responseIAM = (JSONObject) JSONValue.parse(msg.peekData().getString("json_object"));

                    dispatchResponse(responseIAM);

                    break;

                case 8192:
                    JSONObject responseObject = (JSONObject) JSONValue.parse(msg.peekData().getString("json_object"));

                    dispatchResponse(responseObject);

                    break;

                case 8193:
                    resendPendingMessages();

                    break;

                case 4096:
                    // Forward the message data to the client handler.
                    if (mainHandler != null) {
                        Message messageI = mainHandler.obtainMessage(4096);

                        // Copies the data into the new message's own Bundle.
                        messageI.getData().putAll(msg.peekData());

                        messageI.sendToTarget();
                    }
                    break;

                default:
                    break;
            }
        }
    }



    /**
     * Sends at once through sendNetMsg without requiring a logged-in link; used for login, session
     * resume, account binding and the group query.
     */
    public boolean enqueue(RequestState e) {
        return sendNetMsg(e, false);
    }
    /**
     * Sends at once through sendNetMsg and requires a logged-in link, failing with -203 otherwise.
     */
    public boolean enqueueFirst(RequestState e) {
        return sendNetMsg(e, true);
    }
    /**
     * connect returns early while running is true.
     */
    public void setRunning(boolean p) {
        running = p;
    }
    public void setPersistent(boolean p) {
        persistent = p;
    }
    /**
     * Stores the last open duration in lastConnectTime.
     */
    public void setTimeout(long p) {
        lastConnectTime = p;
    }
    public boolean isRunning() {
        return running;
    }
    public boolean isPersistent() {
        return persistent;
    }
    /** Whether the server refused this client (closed with "Permission denied"). */
    public boolean isPermissionDenied() {
        return permissionDenied;
    }
    /**
     * Changes the static counter that runQueueLoop checks against MAX_NO_PONG.
     */
    public void incrementCounter() {
        counter++;
    }
    public void resetCounter() {
        counter = 0;
    }

    /**
     * Called by both teardowns, so checkFailures counts from zero for the next endpoint.
     */
    private void resetRetryCount() {
        counterZ = 0;
    }

    public void incrementRetryCount() {
        counterZ++;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Sticky: if the system kills the service it may recreate it and call onStartCommand with
        // a null intent.
        return START_STICKY;
    }

    // ---- members that other code calls but no piece defined ----

    /** NetService's own login and session-resume replies mark the link as logged in (persistent) or not. */
    private void setLoggedIn(boolean loggedIn) {
        setPersistent(loggedIn);
    }

    private boolean sessionInvalid = false;

    private void setSessionInvalid(boolean invalid) {
        sessionInvalid = invalid;
    }

    /** True when the automatic login being answered is not the first one this service sent (a reconnect). */
    private boolean isRelogin() {
        // Example: the first login makes loginCount 1, giving false; a second one after a
        // reconnect gives true.
        return loginCount > 1;
    }

    /** After a session resume: asks the server for its time (70021); the 70022 reply seeds the message keys. */
    private void afterLogin() {
        RequestState rs = new RequestState();
        rs.setCallback(null);
        // Built without a payload and sent with enqueueFirst, so it needs the logged-in flag,
        // which is set just before this is called.
        rs.setResponse(app.makeRequest(70021, null));
        enqueueFirst(rs);
    }

    /** The server's RSA public key: pref server_public_key when set, else the built-in PUBLIC_KEY. */
    private String getServerPublicKey() {
        String key = app.getStringValue("server_public_key", "");
        // A preference containing only spaces counts as unset.
        return (key == null || key.trim().length() == 0) ? PUBLIC_KEY : key.trim();
    }

    // ---- names other files call the request API by ----

    public boolean sendNetMsg(RequestState request) { return enqueueFirst(request); }

    /**
     * These aliases all go through enqueueFirst and need a logged-in link.
     */
    public boolean sendRequest(RequestState request) { return enqueueFirst(request); }

    public boolean sendNetRequest(RequestState request) { return enqueueFirst(request); }

    public boolean send(RequestState request) { return enqueueFirst(request); }

    /**
     * Sets one watch value through sendSetting (10251).
     */
    public void setDeviceData(String eid, String key, Object value, ResponseListener callback) { sendSetting(eid, key, value, callback); }

    /**
     * These setters all map to sendGroupCommand (60031), with key as the field name and eid and
     * gid as from and to.
     */
    public int setValue(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    public int setConfig(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    public int setDeviceParam(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    public int setWatchConfig(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    public int setDeviceSetting(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    public int setDeviceValue(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    public int sendWatchSetting(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    public int sendGroupSetting(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    public int sendSleepListRequest(String eid, String gid, String key, String value, ResponseListener callback) { return sendGroupCommand(eid, gid, key, value, callback); }

    /**
     * These readers all map to requestKeys (60051).
     */
    public void requestValues(String eid, String[] keys, ResponseListener callback) { requestKeys(eid, keys, callback); }

    public void requestSettings(String eid, String[] keys, ResponseListener callback) { requestKeys(eid, keys, callback); }

    public void queryConfig(String eid, String[] keys, ResponseListener callback) { requestKeys(eid, keys, callback); }

    public void getDeviceParams(String eid, String[] keys, ResponseListener callback) { requestKeys(eid, keys, callback); }

    public void requestWatchSetting(String eid, String key, ResponseListener callback) { requestKeys(eid, new String[] { key }, callback); }

    /**
     * These all read one key through requestKeyValue (60021) and return its SN.
     */
    public int requestValue(String eid, String key, ResponseListener callback) { return requestKeyValue(eid, key, callback); }

    public int getWatchConfig(String eid, String key, ResponseListener callback) { return requestKeyValue(eid, key, callback); }

    public int registerSleepListListener(String eid, String key, ResponseListener callback) { return requestKeyValue(eid, key, callback); }

    public int requestGroupInfo(String eid, String key, ResponseListener callback) { return requestKeyValue(eid, key, callback); }

    public void queryWatchInfo(String eid, ResponseListener callback) { requestWatchInfo(eid, callback); }

    public void requestDeviceInfo(String eid, ResponseListener callback) { requestWatchInfo(eid, callback); }

    /**
     * gid is not used; the request carries only eid.
     */
    public void requestDeviceInfo(String eid, String gid, ResponseListener callback) { requestWatchInfo(eid, callback); }

    /**
     * Replaces the stored silence list with the given JSON array.
     */
    public void saveSilenceList(String eid, String value) { updateSilentTimes(eid, value); }

    /**
     * Stores one silent period through saveSilentTime.
     */
    public void saveSleepList(String eid, String value) { saveSilentTime(eid, value); }

    /**
     * Stores a time_level battery value through updateBattery.
     */
    public void saveBatteryLevel(String eid, String value) { updateBattery(eid, value); }
}
