package com.torvetor.client.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.utils.LogUtil;

import constants.ApnConstants;
import app.chat.LocationDao;
import listener.ResponseListener;
import app.model.DeviceInfo;
import app.model.FamilyGroup;
import app.model.LocationInfo;
import app.model.RequestState;
import model.UserAccount;
import model.WatchEntry;
import app.model.WatchInfo;
import app.util.BackgroundTask;
import util.DeviceUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import websocket.WebSocketEndpoint;
import websocket.WebSocketListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class NetService extends Service implements ResponseListener {

	private static String TAG = "NetService";
	private TorvetorApp app;
	private String aesKey = null;
	private static int counter;

	private static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHlQ1eMFOWFHAF0d278lqmQvskvIjnOgk9QpMoeddV0ZsEyEe/8EjNpp+xzLa6ScftZLBJy1KIPUku1gqacAv1Cr91vS5GPrPGSEowH34ErGHCmJ6v+TV0CX+GA5l+cXsIB6qjsqeDwsuL9qy69v4bgDxwwb4BTqj4yrtC6iIhIwIDAQAB";
	private static int MAX_NO_PONG = 2;

	private Handler mainHandler = null;

	private Handler backgroundHandler = null;

	private Handler timerHandler = null;

	private Handler handler = null;

	private List<RequestState> pendingRequests = new ArrayList<RequestState>();

	private boolean connected = false;

	private int retryCount = 0;

	private LocalBinder binder = new LocalBinder();

	private ArrayList<FamilyGroup> groups;

	private ResponseListener callback;

	private boolean reconnecting = false;
	private boolean cloudBridgeConnected = false;

	private String defaultServerIp = "203.0.113.10";
	private int serverPort = 3014;
	public static long lastHeartbeatTime;
	private WebSocketEndpoint websocketEndpoint = null;
	private BroadcastReceiver receiver;
	private BroadcastReceiver networkReceiver;
	private boolean loggingIn = false;
	private int connectAttempts = 0;
	private boolean stopRequested = false;
	private int reconnectAttempts = 0;
	private long lastHeartbeat;
	private long lastConnectTime;
	private int heartbeatInterval = 4 * 60 * 1000 + 30000;

	private String httpIp;
	private String serverHost;

	private DeviceInfo deviceInfo = new DeviceInfo();

	private int failCount = 0;
	private int loginCount = 0;
	private long connectStartTime;
	private long connectedTime;
	private String lastError = null;

	public static interface Callback2 {
		void onComplete();
	}

	List<WatchEntry> events = new ArrayList<WatchEntry>();

	private boolean initialized = false;
	private boolean released = false;

	public class LocalBinder extends Binder {
		public NetService getService() {
			return NetService.this;
		}
	}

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

	private void setHttpIp(String httpIp) {
		this.httpIp = httpIp;
		app.setStringValue("http_ip_addr", httpIp);
	}

	private synchronized void dispatchResponse(JSONObject msg) {
		List<RequestState> completed = new ArrayList<RequestState>();
		boolean matched = false;
		Integer requestSn = null;
		int requestCid = 0;
		try {
			requestSn = (Integer) msg.get("SN");
			requestCid = (Integer) msg.get("CID");
		} catch (Exception e) {
			// A message without an integer SN or CID still reaches handleResponse with no request,
			// and then falls through to matching with requestCid 0, so it can be delivered a
			// second time below.
			handleResponse(null, (JSONObject) msg.clone());
			requestCid = 0;
		}

		if (pendingRequests.size() > 0) {
			for (RequestState rs : pendingRequests) {
				Integer sn = (Integer) rs.request.get("SN");
				int cid = (Integer) rs.request.get("CID");
				// A reply matches a pending request only when its SN equals the request's SN and
				// its CID is the request's CID plus one; e.g. a request with CID 10011 is answered
				// by CID 10012.
				if (sn != null && requestSn != null && requestSn.compareTo(sn) == 0 && requestCid == cid + 1) {
					JSONObject body = (JSONObject) msg.clone();
					checkWatchAlive(body);
					checkSignalLevel(body);
					ResponseListener cb = rs.callback;
					if (cb != null) {
						cb.handleResponse(rs.request, body);
					} else {
						this.handleResponse(rs.request, body);
					}
					completed.add(rs);
					matched = true;
					// At most one pending request is completed per incoming message, even if
					// several share the same SN and CID.
					break;
				}
			}
			// Replies with no matching request still go through the watch-alive and signal checks
			// before being handled here with a null request.
			if (!matched) {
				JSONObject body = (JSONObject) msg.clone();
				checkWatchAlive(body);
				checkSignalLevel(body);
				this.handleResponse(null, body);
			}
			// Completed requests are removed after the loop, because removing inside the for-each
			// would throw ConcurrentModificationException.
			pendingRequests.removeAll(completed);
		} else {
			JSONObject body2 = (JSONObject) msg.clone();
			checkWatchAlive(body2);
			checkSignalLevel(body2);
			this.handleResponse(null, body2);
		}
	}

	private void saveWatchList(String flagKey, List<WatchEntry> events) {
		JSONArray objTimeArray = new JSONArray();
		for (int i = 0; i < events.size(); i++) {
			JSONObject t = new JSONObject();
			t = toJsonTimeRule(t, events.get(i));
			objTimeArray.add(t);
		}
		app.setStringValue(flagKey + ApnConstants.SUFFIX, objTimeArray.toJSONString());
	}

	/**
	 * Requests whose remaining timeout is below ttl get a synthetic reply with RC -200 and CID
	 * plus one, so they match in dispatchResponse and are completed there; the others have ttl
	 * subtracted. Example: a timeout of 50000 with ttl 20000 becomes 30000, then 10000, then
	 * expires on the next pass.
	 */
	private synchronized void expirePending(int ttl) {
		if (pendingRequests.size() > 0) {
			for (RequestState s : pendingRequests) {
				// Expired entries are not removed here; removal happens only when the synthetic
				// reply is dispatched and matched, so each loop before that posts another -200
				// message.
				if (s.timeout < ttl) {
					JSONObject json = new JSONObject();
					json.put("SN", s.request.get("SN"));
					json.put("CID", (Integer) s.request.get("CID") + 1);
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
	 * Returns true and broadcasts status 8 only for the focused watch, when its run status is 2,
	 * 3, 4 or 7 and no state change was recorded for it in the last 20 seconds.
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
				// The sub_action filters apply only to CIDs 30032 and 30012; for 50112 and 50122
				// the payload is not inspected.
				if (pl != null && cid != 50112 && cid != 50122) {
					// A payload without sub_action returns true right away and skips the
					// focus-watch checks below.
					if (!pl.containsKey("sub_action")) {
						app.writeLog("WatchState msg= " + notify.toString());
						return true;
					}
					int nSubAction = (Integer) pl.get("sub_action");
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

				UserAccount fgs = app.getUserAccount();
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
									// Suppresses alive detection for 20000 ms after the last
									// recorded state change of the focused watch.
									if (System.currentTimeMillis() - lastRun <= 20000L) {
										return false;
									}
								}
								if (l_Default_Watch_ID.equals(l_Watch_ID)) {
									if (watchrunStatusArray.get(l_Watch_ID) != null && (watchrunStatusArray
											.get(l_Watch_ID) == 2 || watchrunStatusArray.get(l_Watch_ID) == 7
											|| watchrunStatusArray.get(l_Watch_ID) == 3
											|| watchrunStatusArray.get(l_Watch_ID) == 4)) {
										LogUtil.debug("WatchState  Detect watch alive");
										// Only status 3 stores the current time; the other alive
										// statuses reset the alive time to 0.
										if (watchrunStatusArray.get(l_Watch_ID) == 3) {
											app.watchAliveTimes.put(l_Default_Watch_ID, System.currentTimeMillis());
										} else {
											app.watchAliveTimes.put(l_Default_Watch_ID, 0L);
										}
										Intent i = new Intent("com.torvetor.client.action.receive.watch.state.change");
										i.putExtra("watch_id", l_Watch_ID);
										i.putExtra("watch_status", 8);
										// The first 12 characters of the timestamp are sent.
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

	private void setWebsocketIp(String websocketIp) {
		this.serverHost = websocketIp;
		app.setStringValue("websocket_ip_addr", websocketIp);
	}

	/**
	 * Signal flags are stored per id as "time_level_1"; a trailing "_1" marks a level that must be
	 * restored once the id reports again.
	 */
	private boolean checkSignalLevel(JSONObject notify) {
		if (notify == null) {
			return false;
		}
		int cid = JsonMessages.getCid(notify);
		if (cid == 30012 || cid == 50112 || cid == 50122 || cid == 30032) {
			if (cid == 30032) {
				if (notify.get("sub_action") == null) {
					return false;
				}
				int nSubAction = (Integer) notify.get("sub_action");
				if (nSubAction != 105) {
					return false;
				}
			}
			int result = JsonMessages.getResultCode(notify);
			// RC -160 marks the bridge offline: the previous level is saved with "_1" appended as
			// the flag, and the level is set to the current time plus "_10".
			if (result == -160) {
				String l_Cloud_Bridge_ID = (String) notify.get("Offline");
				String l_Time = TimeUtil.getTimeStamp();
				String l_Signal_Level = l_Time + "_10";
				// The bridge status is set before the null check, so a null id is also passed to
				// setCloudBridgeStatus.
				app.setCloudBridgeStatus(l_Cloud_Bridge_ID, 2);
				if (l_Cloud_Bridge_ID == null) {
					return false;
				} else {
					String sSignalLevel = app.getStringValue(l_Cloud_Bridge_ID + "signal_level", "0");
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
						// A sub_action 501 report that carries its own signal_level clears the
						// pending flag without restoring the saved level.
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
					String fs[] = sSignalLevelFlag.split("_");
					// Needs at least three parts with the third equal to "1"; e.g. "20240101_3_1"
					// restores "20240101_3" and clears the flag.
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

			// Every CID in the handled set returns true here, even when no flag was restored.
			return true;
		}

		return false;
	}

	private void sendWatchCommand(int resultCode, int requestCid, String watchId, JSONObject par) {
		String l_Watch_IDs[] = new String[] { watchId };

		RequestState rs = new RequestState();
		rs.setCallback(callback);

		// The payload is copied so the caller's object keeps no sub_action or RC.
		JSONObject par2 = new JSONObject(par);
		par2.put("sub_action", 200);
		par2.put("RC", resultCode);

		JSONObject wcl = JsonMessages.buildMessage(30011, requestCid, app.getToken(), null,
				l_Watch_IDs, par2);
		rs.setRequest(wcl);

		this.enqueueFirst(rs);
	}

	private void sendLogin() {
		RequestState rs = new RequestState();
		// The login reply is handled by this service itself, not by the shared callback.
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

		// Login is appended to the end of the queue, while the key and watch requests are put at
		// the front.
		this.enqueue(rs);
	}

	private void unregisterReceivers() {
		// If unregistering receiver throws, networkReceiver is not unregistered.
		try {
			unregisterReceiver(receiver);
			unregisterReceiver(networkReceiver);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Only the transitions 2 to 1 and 1 to 2 broadcast; every other change, or an unknown watch,
	 * does nothing. An unknown previous status counts as 0.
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

	private void closeWebSocket() {
		app.writeLog("manual close the websocket: websocketEndpoint = " + this.websocketEndpoint);
		try {
			if (this.websocketEndpoint != null) {
				this.websocketEndpoint.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A listener that only logs replaces the old one, so late callbacks from the closed
		// endpoint cannot act on this service.
		if (this.websocketEndpoint != null)
			this.websocketEndpoint.setListener(new WebSocketListener() {
				@Override
				public void onError(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this OnError is error, time=" + TimeUtil.getTimeStamp() + " port= " + connect_type);
				}

				@Override
				public void onClose(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this onClose is error, time=" + TimeUtil.getTimeStamp() + " port= " + connect_type);
				}

				@Override
				public void onReceive(String reason, int connect_type) {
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

		this.websocketEndpoint = null;
		this.cloudBridgeConnected = false;
		app.webSocketState = 0;
		this.resetRetryCount();
		// Message 8193 is posted and the state-change broadcast sent before reconnecting, so
		// listeners see the disconnect first.
		handler.sendMessage(handler.obtainMessage(8193));
		Intent i = new Intent("com.torvetor.client.action.cloud.bridge.state.change");
		sendBroadcast(i);

		// Unlike closeWebSocketLogout, this close reconnects immediately whenever the network is
		// up.
		if (checkNetworkConnected()) {
			app.writeLog("NetService closeWebSocket ---->" + "restartCloudBridgeClient");
			connect();
		}
	}

	/**
	 * Same teardown as closeWebSocket but with no message, broadcast or reconnect.
	 */
	private void closeWebSocketLogout() {
		app.writeLog("manual close the closeWebSocketLogout");
		try {
			if (this.websocketEndpoint != null) {
				this.websocketEndpoint.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.websocketEndpoint != null)
			this.websocketEndpoint.setListener(new WebSocketListener() {
				@Override
				public void onError(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this OnError is error, time=" + TimeUtil.getTimeStamp() + " port= " + connect_type);
				}

				@Override
				public void onClose(int i, String reason, int connect_type) {
					app.writeLog("websocketEndpoint had null,this onClose is error, time=" + TimeUtil.getTimeStamp() + " port= " + connect_type);
				}

				@Override
				public void onReceive(String reason, int connect_type) {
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
		this.websocketEndpoint = null;
		this.cloudBridgeConnected = false;
		app.webSocketState = 0;
		this.resetRetryCount();
	}

	private void loadWatchList(String key, int nType) {
		String value = app.getStringValue(key + ApnConstants.SUFFIX, "");
		// An empty or "[]" stored value leaves events unchanged.
		if (value.equals("") || value.equals("[]")) {
			return;
		} else {
			JSONArray objArray = (JSONArray) JSONValue.parse(value);

			for (int i = 0; i < objArray.size(); i++) {
				JSONObject obj = (JSONObject) objArray.get(i);
				WatchEntry e = new WatchEntry();
				e = parseTimeRule(e, obj);
				// Only stored entries with state "0" are loaded; appendWatchList adds every entry
				// regardless of state.
				if (e.state.equals("0")) {
					events.add(e);
				}
			}
		}
	}

	private void appendWatchList(String key, JSONArray objArray) {
		for (int j = 0; j < objArray.size(); j++) {
			JSONObject eObj = (JSONObject) objArray.get(j);
			WatchEntry rule = new WatchEntry();
			rule = parseTimeRule(rule, eObj);
			events.add(rule);
		}
	}

	private void countNoPong() {
		failCount++;
		// On the third miss the count resets and the stored websocket host is cleared.
		if (failCount > 2) {
			failCount = 0;
			setWebsocketIp(null);
		}
	}

	private void handleNoPongTimeout() {
		app.writeLog("NetService websocketEndpoint doNoPongTimeout,time=" + TimeUtil.getTimeStamp());
		closeWebSocket();
		Intent intent = new Intent("com.torvetor.client.action.pong.offline");
		sendBroadcast(intent);
	}

	private boolean sendHeartbeat() {
		if (isPersistent()) {
			new BackgroundTask<String, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					try {
						app.writeLog("NetService websocketEndpoint sendHeartbeat,time=" + TimeUtil.getTimeStamp());

						websocketEndpoint.ping();

						// The run of asterisks is the default meaning no stored statistics;
						// otherwise the stored array is sent along with the ping.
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
		// Always returns false; the ping runs in the background and its result is not passed back.
		return false;
	}

	private void runQueueLoop() {
		try {
			// Called with 20 seconds, so each request's timeout is reduced in 20000 ms steps.
			expirePending(20 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (!cloudBridgeConnected) {
				app.writeLog("isNetworkOK=" + checkNetworkConnected());
			}

			if (checkNetworkConnected()) {
				// Reconnects when the bridge is down or when more than MAX_NO_PONG heartbeats went
				// unanswered, as counted by counter.
				if (!cloudBridgeConnected || counter > MAX_NO_PONG) {
					app.writeLog("restartCloudBridgeClient");
					connect();
				}
			}
		} catch (Exception e) {
			app.writeLog("NetService--->" + "doQueueLoop . error:" + e.getMessage());
		}
	}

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
	 * Returns 0 when the id has no underscore; otherwise parses the part before the first
	 * underscore.
	 */
	private long parseTimeFromId(String ts) {
		int i = ts.indexOf("_");
		if (i == -1)
			return 0;
		return TimeUtil.parseTime(ts.substring(0, i));
	}

	/**
	 * Returns the text after the first underscore, or the whole string when there is none.
	 */
	private String stripTimePrefix(String ts) {
		int i = ts.indexOf("_");
		if (i == -1)
			return ts;
		return ts.substring(i + 1);
	}
}
