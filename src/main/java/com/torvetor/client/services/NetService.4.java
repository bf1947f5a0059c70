package com.torvetor.client.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.Historicalrecord;
import com.torvetor.client.activitys.MainActivity;
import app.chat.ChatDatabase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import listener.ResponseListener;
import app.model.ChatMessage;
import model.ContactGroup;
import app.model.GeoFence;
import app.model.RequestState;
import app.model.WatchInfo;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import security.ssl.LocalTlsContext;
import app.util.DialogUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

public class NetService extends Service implements ResponseListener{

	private ArrayList<ContactGroup> groups;
	private String aesKey = null;

	private Handler mainHandler = null;
	
	private TorvetorApp app;
	private Handler handlerC = null;
	private Handler timerHandler = null;
	private Handler handler = null;

	private List<RequestState> pendingRequests = new ArrayList<RequestState>();
	
	private boolean connected = false;
	private int retryCount = 0;
	private boolean reconnecting = false;
	
	private String serverHost2 = "203.0.113.10";
	
	private int serverPort = 3014;
	private boolean reconnecting2 = false;
	
	/**
	 * 270000 ms is 4.5 minutes between heartbeats.
	 */
	private int heartbeatInterval = 270000; // 4.5分钟
	private long connectedTime;
	private long lastHeartbeat;
	private long connectStartTime;
	// EID+GID of the join request whose dialog is showing, so it is not shown twice
	private String lastError = null;
	
	private BroadcastReceiver receiver;
	
	private BroadcastReceiver networkReceiver;

	
	public interface Callback2 {
		public void onComplete();
	}


	private void handleGroupChange(JSONObject json){
		 
	    	
	    	ChatMessage  msg = new ChatMessage();
	    	msg.setEid((String)json.get("EID"));
	    	msg.setGid((String)json.get("GID"));
	    	msg.setNickName((String)json.get("NickName"));
	    	msg.setTimestamp((String)json.get("timestamp"));
	    	msg.setMsgType(4);
	    	msg.setOptType(Integer.valueOf((String)json.get("Type")));
	    	
	    	StringBuilder t = new StringBuilder();
	    	
	    	ContactGroup group = app.getCurUser().getGroup(msg.getGid());
	    	// Only types 1, 2 and 4 produce text. Any other type stores a message with empty
	    	// content.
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
	    	
	    	// With no focus watch the message is neither stored nor counted.
	    	if(app.getCurUser().getFocusWatch() == null)
	    		return ;
	    	
	        long id = ChatDatabase.getInstance(getApplicationContext()).addMessage(msg.getGid(), msg);
	        // A -1 id means the database did not add the row, so the in-memory list and unread
	        // count stay unchanged.
	        if(id == -1)
	        	return;
	    	app.getChatMsgList(msg.getGid()).add(msg);
	    	
	    	// The list is re-sorted after every add so a message arriving out of order still lands
	    	// in place.
	    	Collections.sort(app.getChatMsgList(msg.getGid()));
			Intent intent = new Intent();
			intent.setAction("com.torvetor.client.action.processed.notify");
			sendBroadcast(intent);
	    	
			// A message for a group other than the focused one always counts as unread. For the
			// focused group it counts only while the chat screen is not visible.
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
			
		 	if( app.getUnreadCountMap().get(msg.getGid()) != null && app.getUnreadCountMap().get(msg.getGid()) > 0 ){
		 		// The notification is tied to the group's first watch.
		 		if(app.getCurUser().getGroup(msg.getGid()) != null)
		 			showNotification(app.getUnreadCountMap().get(msg.getGid()),app.getCurUser().getGroup(msg.getGid()).getWatches().get(0),msg.getMsgType(),msg.getContent());
		 	}
	 	
	}
	
	
	
	
	private void registerMessageReceiver() {
		networkReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.torvetor.client.action.receive.chatmsg")){
					
					String msg = intent.getStringExtra("json_msg");
					if (msg != null) {
						
						JSONObject json = (JSONObject) JSONValue.parse(msg);
						@SuppressWarnings("unchecked")
						HashMap<String,Object> result = JsonMessages.getParams(json);
						JSONObject chatmsg = (JSONObject)result.get("Value");
						String key = (String) result.get("Key");
						if(chatmsg == null)
						{
							// A missing Value means the push carried only the key, so the message
							// body is fetched by key instead.
							requestKey(key);
						}else
							handleIncomingMessage(key,chatmsg);
						
						recordVoiceStat(key);
						
						
						// The key has the form "GP/<gid>/MSG/<time>", so the text from index 3 up
						// to "/MSG/" is the group id; "GP/g1/MSG/k" gives "g1". If "/MSG/" is
						// absent, indexOf returns -1 and substring throws.
						int startPos = 3;
						int endpos = key.indexOf("/MSG/");
						String namePart = key.substring(startPos, endpos);
						int size = app.getChatMsgList(namePart).size();
						// Nothing is requested while the group's list is empty. Otherwise it
						// fetches one more than the cached count, capped at 10: 3 cached gives 4,
						// and 12 cached gives 10.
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
				    					
				    					// Alerts for an EID that is not among the user's watches
				    					// are only logged.
				    					if(app.getCurUser().getWatch(EID) != null){
				    					
				    						GeoFence geoFence = new GeoFence();
					    					
					    					
					    					if(Location != null){
					    						locationstr = (String) Location.get("location");
					    						 
					    						// Location type arrives as a string and is parsed to
					    						// an int before the name lookup. typestr stays null
					    						// when Location is absent.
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
												geoFence.lat = (Double) EFence.get("Lat");
												geoFence.lng = (Double) EFence.get("Lng"); 
												geoFence.name = (String) EFence.get("Name");
												geoFence.desc = (String) EFence.get("Desc") + "\n"+typestr;
												 
							    				msgtemp.append(geoFence.name);
							    				temp.append(geoFence.name);
							    				
							    				app.addSafeAreaMsg(app.getCurUser().getWatch(EID), temp.toString(), "("+locationstr+")", geoFence.efid + "(" + geoFence.lat + "," +
							    		            geoFence.lng + ")" + geoFence.radius, descstr, 8, TimeUtil.parseKeyTime(key));
							    				
							    				// Keys are compared as strings against seventeen 9s.
							    				// Only a key ordering below that bound updates the
							    				// group's last record time.
							    				StringBuffer highkey = new StringBuffer("99999999999999999");
							    				if( highkey.toString().compareTo(key) > 0){
							    					highkey.delete(0,highkey.length());
							    					highkey.append(key);
							    					app.getLastRecordTimeMap().put(app.getCurUser().getWatch(EID).getGid(), TimeUtil.parseKeyTime(highkey.toString())); 
							    				}
					    						
					    						
							    				//设置未读标志
							    				ContactGroup group = app.getCurUser().getGroup(app.getCurUser().getWatch(EID).getGid());					    				
							    				 
					    						// The unread rule here matches the chat path:
					    						// another group always counts, the focused group
					    						// counts only while chat is hidden.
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
												// The group date is the start of the day of the
												// key's time, not the exact time, while the order
												// uses the current time.
												long l = TimeUtil.getDayStart(TimeUtil.parseKeyTime(key));
												app.updateGroupDate(group, l);
											  
												app.updateGroupOrder(group, TimeUtil.now()); 
					    						
					    					}else {
					    						msgtemp.append(getString(R.string.security_zone));	
					    					}
					    					
					    					if(Type == 1){
					    						// The notification id is the current time in
					    						// milliseconds cast to int. It is truncated, but it
					    						// differs between alerts fired at different moments.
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
							HashMap<String, Object> basemsg = (JSONObject)json;
							if(basemsg != null){
								String eid = (String) basemsg.get("Eid");
								if(eid == null)
									eid = (String) basemsg.get("EID");
								String status = (String) basemsg.get("status");
								
								String battery_level = (String)basemsg.get("battery_level");
								// format: <timestamp>_<level>
								String[] bd = battery_level.split("_");
								int bdyu = Integer.valueOf(bd[1]);
								String timestamp = bd[0];
								recordTrace(eid,0,TimeUtil.parseTimestamp(timestamp) );
								updateWatchState(eid);
								
								// Only the first 12 characters of the timestamp are kept for the
								// low-battery time and the watch state.
								timestamp = timestamp.substring(0,12);
								if(app.getCurUser() != null && app.getCurUser().getWatchList() != null){
									if(app.getCurUser().getWatchList().size() > 0){
										for(WatchInfo watch : app.getCurUser().getWatchList()){
											
											if(eid.equals(watch.getEid())){
												 
												int battery = Integer.valueOf(bdyu);
												app.writeLog("Battery change="+timestamp+"  "+ battery+"  eid:"+eid);
												// The warning fires only at 15% or lower while
												// status is "0", and only when silent mode is 0.
												// Level 0 uses the shorter message without a
												// percentage.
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
												// Only a level of exactly 5 stores a low-battery
												// time. Every other level resets it to 0.
												if(battery == 5){
													app.getLowBatteryTimeMap().put(eid, TimeUtil.parseTimestamp(timestamp));
												}else{
													app.getLowBatteryTimeMap().put(eid, (long)0);	
												}
												app.updateWatchBattery(watch, battery);
												
											}
												 
										}
										
										
										// A level of 0 sets the watch state to 7 with the
										// truncated timestamp. This happens only when the current
										// user has a non-empty watch list.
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

				    		// The request's sequence number is echoed back in sendWatchCommand so
				    		// the answer matches this request.
				    		final int code = JsonMessages.getSn(json);
							final String nickName = (String) chatmsg.get("NickName");
							final String EID = (String) chatmsg.get("EID");
							final String timestamp = (String) chatmsg.get("timestamp");
							final String GID = (String) chatmsg.get("GID");
							
							
							StringBuilder t = new StringBuilder();
							t.append(nickName);
				    		t.append(getString(R.string.request_to_join));
				    		ContactGroup group = app.getCurUser().getGroup(GID);
				    		// A request for a group the user does not have is dropped with no
				    		// dialog or notification.
				    		if(group == null)
				    			return;
							t.append(group.getName());
							t.append("   ");
							t.append(TimeUtil.formatDisplayTime(timestamp));
				    		
							final long startTime = System.currentTimeMillis();
							// Only one join dialog per EID+GID pair at a time. Either button
							// clears lastError, so the same request can prompt again after it is
							// answered.
							if(lastError != null && lastError.equals(EID+GID))
								return;
							lastError = EID+GID;
				    		DialogUtil.showDialog(getApplicationContext(),
				    		getString(R.string.new_member_request_to_join), t.toString(), new DialogUtil.DialogButtonListener(){
								@Override
								public void onClick(View v) {
									// A tap within 50 seconds of the dialog appearing sends the
									// answer (0 for the first button, 1 for the second). A later
									// tap only shows a timeout toast, and the server request code
									// is not used.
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
							app.sendNotification(getString(R.string.new_member_request_to_join), t.toString(), notId, MainActivity.class, true);

				    	} 
				    }else if(intent.getAction().equals("com.torvetor.client.action.get.offline.chat.msg")){
				    	
				    	// Each group with a stored next key gets its own range request.
				    	for(ContactGroup group:app.getCurUser().getGroupList()){
				    		StringBuilder endKey = new StringBuilder();
				    		StringBuilder startKey = new StringBuilder();
				    		// The "**********" default means no next key is stored for the group,
				    		// so that group is skipped.
				    		String str = app.getStringValue("next_key"+group.getGid(), "**********");
				    		if(str.equals("**********")){
				    			continue;
				    		}else{
					    		endKey.append("GP/");
					    		endKey.append(group.getGid()+"/MSG/");
					    		if(group.getNextKey() == null){
						    		
					    			String temp = app.getStringValue("next_key"+group.getGid(), "**********");
					    			if(temp.equals("**********")){
					    				// Returning here ends the whole loop, so later groups are
					    				// not requested.
					    				return;
					    			}else{
					    				group.setNextKey(temp);
									}
					    		}
					    		endKey.append(TimeUtil.toKeyString(group.getNextKey()));
					    		
					    		startKey.append("GP/");
					    		startKey.append(group.getGid()+"/MSG/");
					    		// The start key is a far-future time, so the range runs from that
					    		// bound down to the group's next key.
					    		startKey.append(TimeUtil.toKeyString("21000101010101001"));
					    		
				    			requestKeyRange(startKey.toString(),endKey.toString());
				    			if(app.getOfflineKeyMap() == null){
				    				app.setOfflineKeyMap(new HashMap<String, String>());
				    			}
				    			app.writeLog("devuser:find chat startkey:"+startKey.toString()+"endkey:"+endKey);
				    			// The next key is remembered per group so the range reply can be
				    			// matched to the request.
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
		// On Android 13 and later a runtime receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED limits these actions to senders within this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(networkReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(networkReceiver, intentFilter);
		}
	}
	

	private void connectServer() {
		// The old socket is closed, the heartbeat alarm rescheduled and the receivers dropped
		// before the TLS context is set up. Only then is a new client started.
		closeWebSocketLogout();
		scheduleHeartbeatAlarm();
		
		unregisterReceivers();
		LocalTlsContext.init(getResources());
		
		// resolve the server address first when no url is known yet
		try {
			// The domain is resolved only when no websocket url is known. A dev_server_flag above
			// 0 selects the test host, and either way the client starts in the callback.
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
}
