package com.torvetor.client.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Base64;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import app.model.ChatMessage;
import app.model.FamilyGroup;
import app.model.GeoFence;
import app.model.RequestState;
import app.model.WatchInfo;

import app.chat.ChatDatabase;

import listener.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import app.util.BackgroundTask;
import app.util.CipherUtil;
import app.util.FileUtil;
import app.util.TimeUtil;

import spam.SpamFilter;

/**
 * Service that exchanges messages with the server.
 */
public class NetService extends Service implements ResponseListener {
  private static final int ERROR_SESSION_INVALID = -201;
  private static final int ERROR_SOCKET_INVALID = -202;
  private static final int ERROR_CANNOT_PERSISTENT = -203;
  private static final int TIMEOUT_REQUEST = 60 * 1000;
  private static final int MSG_ERROR = 8192;
  private static final int MSG_TIMEOUT_ACTIVE = 20480;
  private ResponseListener callback;
  private TorvetorApp app;
  private String serverHost;
  private Handler handler = null;
  private int counterZ = 0;

  /**
   * Retrieve raw contact's id by phone number.
   * @param mobileNo the mobile number
   * @return  raw contact id
   */
  private long findRawContactIdByNumber(String mobileNo) {
    // Zero is returned for an empty number, no match, or a match with no usable raw contact id.
    long rawContactId = 0;
    if (mobileNo != null && mobileNo.trim().length() > 0) {
      Cursor c = getContentResolver().query(
              ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
      while (c.moveToNext()) {
        String mobile = c.getString(c.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (mobile != null && mobile.length() > 0) {
          // Dashes and spaces are removed before comparing, and a suffix match lets stored numbers
          // with a country or trunk prefix still match.
          mobile = mobile.replaceAll("-", "").replaceAll(" ", "");
          if (mobile.endsWith(mobileNo)) {
            try {
              rawContactId = c.getLong(c.getColumnIndex(
                      ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
            } catch (Exception e) {
              e.printStackTrace();
            }
            // The first matching row with a positive id wins; rows whose id read fails keep the
            // scan going.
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
    int errorCode = ERROR_SESSION_INVALID;
    // Without a network connection the error stays ERROR_SESSION_INVALID; with one, a closed
    // websocket or a missing persistent link set their own codes.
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
    request.getResponse().put("Version", "00000000");
    // SID is only overwritten when the request already carries one, so requests built without a
    // session id stay without it.
    if (request.getResponse().get("SID") != null) {
      request.getResponse().put("SID", app.getSessionId());
    }

    if (success) {
      // The request is added to the pending set on both paths, so a failed send is still matched
      // by the error or timeout reply posted below.
      addPending(request);
      LogUtil.error("sendmsg = " + request.response.toJSONString());
      app.appendLog("sdmsg cid=" + (Integer) request.response.get("CID") + ",sn="
              + request.response.get("SN") + " ,msglength" + request.response.toJSONString().length());
      return sendWebsocketEndpointMsg(request.response.toJSONString());
    } else {
      addPending(request);
      JSONObject errorObj = new JSONObject();
      errorObj.put("SN", request.response.get("SN"));
      // The synthetic reply uses the request CID plus one, for example 70071 becomes 70072, so it
      // is handled like a response to that command.
      errorObj.put("CID", 1+(int) request.response.get("CID"));
      errorObj.put("RC", errorCode);
      Message timeOutMsg;
      // An unfinished request gets the error at once; a finished one gets a timeout message after
      // 30 seconds.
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
    app.appendLog("NetService sendNetMsg error_code=" + errorCode);
    // Failed sends always return false after logging the error code.
    return false;
  }

  /**
   * Get bitmap of watch
   *
   * @param watch watch object
   * @return Bitmap
   */
  private Bitmap loadAvatarBitmap(WatchInfo watch) {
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
      final ChatMessage msg = new ChatMessage();
      String tmpStr = topic.substring(3);
      // The topic is expected as three prefix characters, then the group id, then '/', four more
      // characters, then the time text; any other shape makes these substring calls throw.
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
            // Messages whose EID is this user are skipped, so the later branch that sets category
            // 1 for own messages is never reached from here.
            if (!json.get("EID").equals(app.getSession().getUserId())) {

              if (json.get("Type").equals("voice")) {
                msg.setType(1);
              } else if (json.get("Type").equals("sos")) {
                msg.setType(2);
                msg.setState(2);
                app.appendLog("sos receive record time=" + TimeUtil.currentTimeText() + "line=" + LogUtil.getCallerLineNumber());
                // Receiving an sos or record stops the pending timer for that sender and clears
                // its silent flag, so no later timer action runs against a sender that has already
                // answered.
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
              msg.setTime(TimeUtil.parseTime(tmpStr));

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

              // A message already present in the group list under the same id is dropped; the list
              // is only scanned, so the cost grows with the group's history.
              for (ChatMessage chatMsg : app.getChatMessages(group.getId())) {
                if (chatMsg.getMsgId().equals(msg.getMsgId())) {
                  exists = true;
                }
              }
              if (!exists) {
                try {
                  boolean isSpamSMS = false;
                  String sms = null;
                  if (json.get("Type").equals("sms")) {
                    String encodedData = (String) json.get("Content");
                    byte[] decodedData = Base64.decode(encodedData, Base64.NO_WRAP);
                    sms = FileUtil.decodeText(decodedData, 0, decodedData.length);
                    msg.setContent(sms);
                    // The decoded SMS text is expected to hold the sender number before the first
                    // space and the body after the first newline; text without a space makes
                    // substring throw, and the catch below discards the message.
                    String phone = sms.substring(0, sms.indexOf(" "));
                    String text = sms.substring(sms.indexOf("\n") + 1);
                    SpamFilter spamFilter = new SpamFilter();
                    isSpamSMS = spamFilter.isSpam(phone, text);
                    if (isSpamSMS) {
                      // mark as spam
                      msg.setCategory(5);
                    }
                  } else if (json.get("Type").equals("securityArea")) {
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
                        content.append(TimeUtil.formatTimestamp(timestamp));
                      }
                    }
                    if (eFenceJobj != null) {
                      fence.fenceId = (String) eFenceJobj.get("EFID");
                      fence.radius = (Integer) eFenceJobj.get("Radius");
                      fence.lat = (Double) eFenceJobj.get("Lat");
                      fence.lng = (Double) eFenceJobj.get("Lng");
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
                    // When no Location object arrives, the name is stored as "(null)".
                    msg.setLocationName("(" + locationName + ")");
                    // Fence info is stored as id(lat,lng)radius, for example "f1(31.2,121.5)200";
                    // absent fence fields appear as null.
                    String fenceInfo = fence.fenceId + "(" + fence.lat + "," + fence.lng + ")" + fence.radius;
                    msg.setFenceInfo(fenceInfo);
                    msg.setLocationDesc(locationDesc);
                  }
                  else if (json.get("Type").equals("battery")) {
                    msg.setContent((String) json.get("Content"));
                  } else if (json.get("Type").equals("steps")) {
                    msg.setContent((String) json.get("Content"));
                  } else {
                    String encodedData = (String) json.get("Content");
                    byte[] decodedData = Base64.decode(encodedData, Base64.NO_WRAP);
                    // Voice and record payloads are Base64 text of encrypted bytes; they are
                    // decrypted and written to a new file in the media directory, and only the
                    // path is kept in the message.
                    File mediaFile = new File(app.getMediaDir().getPath(), TorvetorApp.generateFileName());
                    FileOutputStream outputStream = new FileOutputStream(mediaFile);
                    CipherUtil.init();
                    decodedData = CipherUtil.decrypt(decodedData);
                    outputStream.write(decodedData);
                    outputStream.close();
                    msg.setFilePath(mediaFile.getPath());
                  }

                  // A result of -1 from the database leaves the message out of memory, the last
                  // message time and the notification.
                  if (ChatDatabase.getInstance(getApplicationContext()).addChatMsg2(group.getId(), msg) == -1) {
                    return;
                  }
                  app.saveLastMessageTime(group, TimeUtil.formatTime(TimeUtil.parseTime(tmpStr)));
                  // Spam SMS is stored and flagged but never added to the in-memory list, counted
                  // as unread or shown as a notification.
                  if (isSpamSMS) {
                    app.saveFlag("has_new_spam_sms" + group.getId(), true);
                    Intent intent = new Intent("com.torvetor.client.action.receive.spam.sms.notice");
                    sendBroadcast(intent);
                    return;
                  }
                  app.getChatMessages(group.getId()).add(msg);

                  // Sorting happens before the index is read, so the broadcast index is the
                  // message's position in the sorted list.
                  Collections.sort(app.getChatMessages(group.getId()));
                  Intent processedIntent = new Intent();
                  processedIntent.putExtra("index", app.getChatMessages(group.getId()).indexOf(msg));
                  processedIntent.setAction("com.torvetor.client.action.processed.notify");
                  sendBroadcast(processedIntent);
                  // update the unread count of the group
                  if (!group.getId().equals(app.getSession().getCurrentGroup().getGroupId())) {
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
                  // A notification is shown whenever the group's unread count is positive, using
                  // the first watch of the group for the avatar.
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


  private void sendWatchMarkerRefresh(String groupId) {
    Intent intent = new Intent("com.torvetor.client.action.referesh.watchmarker");
    intent.putExtra("family_id", groupId);
    sendBroadcast(intent);
  }

  private String getWssUrl() {
    app.saveInt("dev_server_flag", 0);
    // Hosts of eight characters or fewer are treated as unset and give a null URL.
    if (serverHost != null && serverHost.length()>8){
      return "wss://" + serverHost + ":8555/svc/pipe";
    }
    return null;
  }

  private String getWsUrl() {
    if (serverHost != null && serverHost.length()>8){
      return "ws://" + serverHost + ":8080/svc/pipe";
    }
    return null;
  }
  private void sendArrayRequest(JSONArray cmd) {
    RequestState request = new RequestState();
    request.setCallback(callback);
    request.setTimeout(TIMEOUT_REQUEST);
    JSONObject baseMsg = app.buildRequest(70071, cmd);
    request.setResponse(baseMsg);
    // Array commands go to the front of the queue rather than the back.
    enqueueFirst(request);
  }

}
