package com.torvetor.client.services;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Base64;

import app.endpoint.EndpointListener;
import app.endpoint.WebSocketEndpoint;
import app.model.RequestState;
import app.model.TimeRule;
import app.protocol.ResponseListener;
import app.push.PushConfig;
import app.util.BackgroundTask;
import app.util.CipherUtil;
import app.util.HashUtil;
import app.util.TimeUtil;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import dx.client.api.EndpointFactory;

import java.util.ArrayList;
import java.util.Iterator;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class NetService extends Service implements ResponseListener
{
    
   
    private static final int MSG_OPEN_WSS_URL_TIMEOUT = 24576;

    private static final int MSG_RESEND_TIMEOUT = 20480;
    private static final int MSG_RESPONSE = 8192;
    private static final String ACTION_QUERYGROUP = "com.torvetor.client.action.query.groups";
    private static final String ACTION_RECREATE_APP = "com.torvetor.client.action.reset.app";
    private static final String ACTION_NETWORK_STATE_CHANGED = "com.torvetor.client.action.cloud.bridge.state.change";
	private static final String ACTION_SEND_HEART = "com.torvetor.client.send.heart.beat";
	
	private static final String ACTION_ADD_WATCH_CONTACT = "com.torvetor.client.action.add.watch.contact";
	private static final String ACTION_LOOP_ALARM = "com.torvetor.client.loopalarm";

    public static final String ACTION_PING_RESULT = "com.torvetor.client.action.ping.result";

    private TorvetorApp app;

    private String aesKey = null;

    private Handler mainHandler = null;
    private Handler backgroundHandler = null;
    private Handler timerHandler = null;
    private Handler handler = null;

    private ResponseListener callback;

    private java.util.List<RequestState> pendingRequests = new ArrayList<RequestState>();

    private boolean permissionDenied = false;

    private int retryCount = 0;
    private long lastHeartbeat;

    private boolean lastNetState = false;
    private long connectedTime;
    private long connectStartTime;
    private WebSocketEndpoint wsEndpoint = null;
    private boolean wsConnected = false;
	private int heartbeatCount = 0;		//heartbeat(ACTION_SEND_HEART)  count
	private int heartbeatInterval = 270000;			//heartbeat interval in millisecond
	private static int counter = 0;
	private boolean pongReceived = false;
	private boolean serviceStopped = false;
	private BroadcastReceiver receiver;
	private BroadcastReceiver networkReceiver;
	public static long lastHeartbeatTime = 0;
    private void registerActionReceiver() {
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                String action = intent.getAction();
                if (action.equals(ACTION_QUERYGROUP)) {
                    int mode = 0;
                    if (intent.getExtras() != null) {
                        mode = intent.getExtras().getInt("get_offline_chat", 0);
                    }
                    requestOfflineChat(mode);
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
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
                        com.xiaomi.mipush.sdk.c_2.K(app.getApplicationContext(), "YOUR_MIPUSH_APP_ID",
                                "YOUR_MIPUSH_APP_KEY", pushConfig);
                    }
                    if (nextNetState && app.isPushRegistered() && !app.isPushTokenUploaded() && app.getPushInfo() != null
                            && app.getPushInfo().getToken() != null && app.getPushInfo().getToken().length() > 0) {
                        app.uploadPushToken();
                    }
                } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    //如果是安装包下载完毕,则经行安装操作//
                    long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    if (completeDownloadId == app.getDownloadId()) {
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        Uri uri = dm.getUriForDownloadedFile(completeDownloadId);

                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");

                        startActivity(installIntent);
                    }
                }else if (action.equals(ACTION_RECREATE_APP)) {
                        app = (TorvetorApp) getApplication();
                        app.setNetService(NetService.this);
                        app.writeLog("NetService---------->>ACTION_RECREATE_APP");
                }else if(action.equals(ACTION_LOOP_ALARM)){
                	runQueueLoop();
                	scheduleLoopAlarm();
				}else if(action.equals(ACTION_SEND_HEART)){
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
					heartbeatInterval = 20000;
					scheduleHeartbeatAlarm();
				}else if(intent.getAction().equals(ACTION_ADD_WATCH_CONTACT)){
					String eid = intent.getStringExtra("eid");
					sendAvatars(eid);
				}else if (action.equals("action.check.websocket.state")) {
					if(checkNetworkConnected()){
						if(!wsConnected){
							connect();
						}
					}
				}
            }
        };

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, filter);
        }
    }
    
    private boolean isHeartbeatTimeout() {
		long curTime = System.currentTimeMillis();
		if((curTime - lastHeartbeatTime) > 240000&&lastHeartbeatTime>0){
			heartbeatCount += 1;
			return true;
		}
		return false;
	}
    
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
                if (reason.contains("Permission denied")) {
                    permissionDenied = true;
                    closeWebSocketLogout();
                    return;
                }

                if (app.lastPort != 0 && port !=  app.lastPort) {
                    return;
                }
                if(errorcode==-1){
                	countNoPong();
                }
                
                connectStartTime = SystemClock.uptimeMillis();
                wsConnected = false;
                closeWebSocket();
            }
            
            @Override
            public void onMessage(String data,int port) {

                LogUtil.error("Rx:" + data);
                app.writeLog("Rx: length:"+data.length()+",port"+port+",lastport"+app.lastPort+",content:"+data);
                if (port != app.lastPort) {
                    return;
                }
                JSONObject obj = null;
                try {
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
                app.lastPort = port;

                handler.removeMessages(MSG_OPEN_WSS_URL_TIMEOUT);
                connectedTime = SystemClock.uptimeMillis();
                setTimeout(connectedTime - connectStartTime);
                connectStartTime = SystemClock.uptimeMillis();
                wsConnected = true;
                permissionDenied = false;
                Intent broadcastIntent = new Intent(ACTION_NETWORK_STATE_CHANGED);
                sendBroadcast(broadcastIntent);
                
                resetHeartbeat();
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
        openWebsocket(wsEndpoint, getWssUrl());
    }
    private void scheduleHeartbeatAlarm() {
		AlarmManager alarm = (AlarmManager) getSystemService(android.content.Context.ALARM_SERVICE);
		Intent i = new Intent("com.torvetor.client.send.heart.beat");
		PendingIntent pending = PendingIntent.getBroadcast(NetService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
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
    private void scheduleLoopAlarm() {
    	AlarmManager alarm = (AlarmManager) getSystemService(android.content.Context.ALARM_SERVICE);
		Intent i = new Intent("com.torvetor.client.loopalarm");
		PendingIntent pending = PendingIntent.getBroadcast(NetService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			if (NetService.isAvailable()) {
				alarm.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 20000, pending);
			} else {
				alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 20000, pending);
			}
		} catch (Exception e) {
		}
	}
    private boolean isHeartbeatStale(){
		if(heartbeatCount>1){
			counter = 0;
			return true;
		}
		return false;
	}
    
    public static void startForegroundNotification(final NetService context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent intent = new Intent("com.torvetor.client.action.move.task.To.front");
				PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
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
            r.silenceCallInOnOff = (Integer) obj.get("silence_call_in_onoff");
        } else {
            r.silenceCallInOnOff = 0;
        }

        return r;
    }

    private String getLocationTypeName(int type) {
        String name = getResources().getString(R.string.location_type_string_NET);

        if (type == 4) {
            name = getResources().getString(R.string.location_type_string_CELL);
        } else if (type == 1) {
            name = getResources().getString(R.string.location_type_string_GPS);
        }

        return name;
    }

    private JSONObject toJsonTimeRule(JSONObject obj, TimeRule r) {
        obj.put("starthour", r.startHour);
        obj.put("startmin", r.startMin);
        obj.put("endhour", r.endHour);
        obj.put("endmin", r.endMin);
        obj.put("days", r.days);
        obj.put("onoff", r.onOff);
        obj.put("timeid", r.timeId);
        obj.put("advanceop", r.advanceOp);
        obj.put("silence_call_in_onoff", r.silenceCallInOnOff);
        return obj;
    }

    //接收到的联系人头像能否发给到通讯录
    private void notifyIfNew(String peerId, String nickname, Bitmap bm, String avatar) {
        if (peerId == null || peerId.length() == 0) {
            return;
        }

        if (findRawContactIdByNumber(peerId) > 0) {
            return;
        }

        String key = HashUtil.hash(nickname + peerId);
        Boolean exist = Boolean.valueOf(app.getBooleanPref(key, false));
        if (exist) {
            return;
        }

        app.putBooleanPref(key, true);
        addContact(bm, nickname, peerId, avatar);
    }

    public interface CompleteCallback {
    	void onComplete();
    }

   
    private void sendPing() {
        try {
            lastHeartbeat = System.currentTimeMillis();
            wsEndpoint.ping();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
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
    

    private void insertContactNote(long rawContactId, String note) {
        ContentValues contactNote = new ContentValues();
        contactNote.put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(rawContactId));
        contactNote.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        contactNote.put(ContactsContract.CommonDataKinds.Note.NOTE, note);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contactNote);
    }
    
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
    
}
