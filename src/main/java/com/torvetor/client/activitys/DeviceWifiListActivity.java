/*
 * Shows the Wi-Fi networks saved on the user's focused watch and lets the user pick one, change
 * its password or delete it. On creation the list is first filled from a copy stored locally under
 * the watch EID, then a query (cmd_id 0) goes out through the app's network service. Password
 * edits and deletes send the same sub_action 508 request with cmd_id 1 or 2. Replies reach
 * onResponse, which hands the payload to the handler by cmd_id, where the list is rebuilt and
 * re-saved or a toast is shown. Tapping an entry returns its SSID and profile id to the caller,
 * unless the watch is on that network now.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import app.model.RequestState;
import app.model.WatchInfo;
import model.WifiInfo;

import app.util.DialogFactory;
import app.util.DialogUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import app.network.ResponseListener;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Acts as its own ResponseListener, so every request built here sends its reply to onResponse on
 * this instance.
 */
public class DeviceWifiListActivity extends NormalActivity implements ResponseListener {

  private ImageButton backButton;
  private TextView titleView;
  private ListView wifiListView;
  private WifiListAdapter adapter;
  /**
   * Set to this in bindViews; the adapter and the dialogs read it, so it is null until bindViews
   * has run.
   */
  private Context context;
  /**
   * Shared with the adapter by reference: clearing or refilling it and then calling
   * notifyDataSetChanged is how the screen is updated.
   */
  private ArrayList<WifiInfo> wifiList;
  /**
   * Focused watch of the current user, read once in onCreate; its EID addresses every request and
   * keys the local copy, and its Wi-Fi state blocks actions on the network it is on.
   */
  private WatchInfo wifiState;
  /**
   * Set when the delete dialog opens and read when the delete reply arrives, since that reply
   * names no profile; cleared after removal.
   */
  WifiInfo selectedWifi = null;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_wifi_list);
    // Must come before initAdapter, which already sends a query that reads the watch EID.
    wifiState = ((TorvetorApp) this.getApplication()).getCurrentUser().getFocusWatch();
    // bindViews sets context and wifiListView, which initAdapter needs; setListeners comes last
    // because its handlers read wifiList created by initAdapter.
    bindViews();
    initAdapter();
    setListeners();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops any queued messages and callbacks so none run after destroy.
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Shows only the SSID of each entry.
   */
  class WifiListAdapter extends BaseAdapter {

    private Context context;
    private List<WifiInfo> wifiList;

    public WifiListAdapter(Context context, List<WifiInfo> wifiList) {
      this.context = context;
      this.wifiList = wifiList;
    }

    @Override
    public int getCount() {
      return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
      return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, since entries carry no stable key here.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Inflates and caches the child views only for a fresh row; recycled rows reuse the holder
      // stored in their tag.
      if (convertView == null) {
        convertView = View.inflate(context, R.layout.item_device_wifi, null);
        holder = new ViewHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_wifi_name);
        holder.freeIcon = (ImageView) convertView.findViewById(R.id.iv_device_wifi_free);
        holder.strengthIcon = (ImageView) convertView.findViewById(R.id.iv_device_wifi_strength);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      String ssid = wifiList.get(position).ssid;
      holder.nameView.setText(ssid);
      // Hidden on every call, not only on inflate, so a recycled row never shows these icons.
      holder.freeIcon.setVisibility(View.GONE);
      holder.strengthIcon.setVisibility(View.GONE);
      return convertView;
    }
  }

  /**
   * Caches a row's child views so getView skips findViewById on recycled rows.
   */
  class ViewHolder {

    public TextView nameView;
    public ImageView freeIcon;
    public ImageView strengthIcon;
  }

  private void initAdapter() {
    wifiList = new ArrayList<WifiInfo>();
    adapter = new WifiListAdapter(context, wifiList);
    wifiListView.setAdapter(adapter);
    // The cached list shows first, and the query reply later replaces it through onResponse.
    loadSavedWifi();
    queryWifiList();
  }

  private void setListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The position maps straight into wifiList because the adapter is backed by the same list.
        WifiInfo wifi = wifiList.get(position);
        // An entry whose SSID equals the watch's current SSID is refused only while the watch
        // reports Wi-Fi connected.
        if (wifiState.isWifiConnected() && wifiState.getWifiSsid().equals(wifi.ssid)) {
          ToastHelper.showMultilineToast(context,
              getString(R.string.cannot_connect_connected_wifi),
              Toast.LENGTH_LONG);
        } else {
          Intent intent = new Intent();
          // The caller receives the choice as the extras ssid and prof_id, with RESULT_OK.
          intent.putExtra("ssid", wifi.ssid);
          intent.putExtra("prof_id", wifi.profId);
          setResult(RESULT_OK, intent);
          finish();
        }

      }
    });

    wifiListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        final WifiInfo wifi = wifiList.get(position);
        if (wifiState.isWifiConnected() && wifiState.getWifiSsid().equals(wifi.ssid)) {
          ToastHelper.showMultilineToast(context,
              getString(R.string.cannot_edit_connected_wifi),
              Toast.LENGTH_LONG);
        } else {
          ArrayList<String> listData = new ArrayList<String>();
          listData.add(getString(R.string.edit_wifi_pwd));
          listData.add(getString(R.string.delete_saved_wifi));
          // Options are added in order: edit password, then delete. The listener maps index 1 to
          // edit and 2 to delete; any other index does nothing.
          DialogFactory.createItemSelectDialog(
              context,
              listData,
              new DialogFactory.IndexListener() {

                @Override
                public void onIndexSelected(View view, int index) {
                  LogUtil.debug("KLM position:" + index);
                  if (index == 1) {
                    showEditPasswordDialog(wifi);
                  } else if (index == 2) {
                    showDeleteDialog(wifi);
                  }

                }
              }, 1).show();
        }
        // Returning true consumes the long press so the item click does not fire as well.
        return true;
      }
    });
  }

  private void showDeleteDialog(final WifiInfo wifi) {
    // Kept for handler case 2, which removes this entry once the device confirms the delete.
    this.selectedWifi= wifi;
    // Only the confirm button sends the delete; the cancel listener is empty, so the dialog just
    // closes.
    DialogUtil.createConfirmDialog(context,
        getString(R.string.kindly_reminder),
        getString(R.string.delete_wifi_remound),
        new DialogUtil.DialogButtonListener() {

          @Override
          public void onClick(View v) {
            deleteWifi(wifi);
          }
        },
        getString(R.string.confirm),
        new DialogUtil.DialogButtonListener() {

          @Override
          public void onClick(View v) {
          }
        },
        getString(R.string.cancel)).show();
  }

  private void bindViews() {
    context = this;
    backButton = (ImageButton) this.findViewById(R.id.iv_title_back);
    titleView = (TextView) this.findViewById(R.id.tv_title);
    titleView.setText(getString(R.string.saved_wifi_list));
    wifiListView = (ListView) this.findViewById(R.id.device_wifi_list);
  }

  /**
   * The first listener, on the cancel button, ignores the input; only the confirm listener passes
   * the typed text to modifyPassword.
   */
  private void showEditPasswordDialog(final WifiInfo wifi) {
    DialogUtil.createInputDialog(context, getString(R.string.edit_password_alert),
        getString(R.string.wifi_name) + wifi.ssid,
        new DialogUtil.InputListener() {
          @Override
          public void onInput(String result, View v) {

          }
        },

        getString(R.string.cancel),

        new DialogUtil.InputListener() {
          @Override
          public void onInput(String result, View v) {
            modifyPassword(wifi, result);
          }
        }, getString(R.string.confirm)).show();

  }

  /**
   * Sends cmd_id 1 with the profile id and new password; the confirmed reply only shows a success
   * toast and leaves the list unchanged.
   */
  private void modifyPassword(WifiInfo wifi, String password) {
    RequestState request = new RequestState();
    request.setCallback(this);
    // Same 120000 timeout as the query and delete requests.
    request.setTimeout(120 * 1000);
    JSONObject plJson = new JSONObject();
    plJson.put("sub_action", 508);
    plJson.put("cmd_id", 1);
    plJson.put("prof_id", wifi.profId);
    plJson.put("password", password);
    // The one-element array carries the watch EID to buildEidRequest, addressing the request to
    // that watch.
    String[] random = new String[] { wifiState.getEid() };
    // The long timestamp is narrowed with intValue, which keeps its low 32 bits; the same int goes
    // into the SMS text and the request.
    int timeStamp = Long.valueOf(TimeUtil.getTimestamp()).intValue();
    // With timestamp 100, user EID U1, profile 3 and password abc the text is
    // <100,U1,E508,3,abc,>.
    String sms = "<" + timeStamp + "," + getApp().getCurrentUser().getEid()
        + ",E508,"
        + wifi.profId + "," + password
        + ",>";
    plJson.put("SMS", sms + "");
    // Requests go out with CID 30011; onResponse handles replies with CID 30012 or 40122.
    request.setResponse(JsonMessages.buildEidRequest(30011,
        timeStamp, app.getSessionId(), null, random, plJson));
    // With no network service the request is dropped and no callback follows.
    if (app.getNetService() != null) {
      app.getNetService().sendNetMsg(request);
    }
  }

  /**
   * Sends cmd_id 0 to fetch the saved list; with timestamp 100 and user EID U1 the SMS text is
   * <100,U1,E508,0>.
   */
  private void queryWifiList() {
    RequestState request = new RequestState();
    request.setCallback(this);
    request.setTimeout(120 * 1000);
    JSONObject plJson = new JSONObject();
    plJson.put("sub_action", 508);
    plJson.put("cmd_id", 0);
    String[] random = new String[] { wifiState.getEid() };
    int timeStamp = Long.valueOf(TimeUtil.getTimestamp()).intValue();
    String sms = "<" + timeStamp + "," + getApp().getCurrentUser().getEid() + ",E508,0>";
    plJson.put("SMS", sms + "");
    request.setResponse(JsonMessages.buildEidRequest(30011,
        timeStamp, app.getSessionId(), null, random, plJson));
    if (app.getNetService() != null) {
      app.getNetService().sendNetMsg(request);
    }
  }

  private void loadSavedWifi() {
    wifiList.clear();
    // Stored per watch under its EID followed by device_wifi_list, as a flat list of four strings
    // per network in the order saveWifiList writes them.
    ArrayList<String> list = app.getStringList(wifiState.getEid() + "device_wifi_list");
    // Fewer than four strings means nothing is loaded and the adapter is not refreshed. For
    // example, the eight strings home,false,3,0,cafe,true,5,0 give two entries: home with profile
    // 3 and open cafe with profile 5.
    if (list.size() >= 4) {
      for (int i = 0; i < list.size(); i = i + 4) {
        WifiInfo wifi = new WifiInfo();
        wifi.ssid = list.get(i);
        wifi.open = Boolean.parseBoolean(list.get(i + 1));
        wifi.profId = Integer.parseInt(list.get(i + 2));
        wifi.signal = Integer.parseInt(list.get(i + 3));
        wifiList.add(wifi);
      }
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Rebuilds the list from the ssid_list array of a cmd_id 0 reply, then refreshes the view and
   * overwrites the stored copy.
   */
  private void parseWifiList(JSONObject pl) {
    wifiList.clear();
    JSONArray wifiArray = (JSONArray) pl.get("ssid_list");
    int count = wifiArray.size();
    for (int i = 0; i < count; i++) {
      JSONObject json = (JSONObject) wifiArray.get(i);
      WifiInfo wifi = new WifiInfo();
      wifi.ssid = (String) json.get("ssid");
      // open is the inverse of need_auth, so need_auth true gives a secured entry.
      wifi.open = !(Boolean) json.get("need_auth");
      // signal is not read from the reply, so it is saved with whatever value a new WifiInfo
      // holds.
      wifi.profId = (Integer) json.get("prof_id");
      wifiList.add(wifi);
    }
    // An empty reply still clears the screen and, through saveWifiList, the stored copy.
    if (wifiList.size() == 0) {
      ToastHelper.showTextToast(context, getString(R.string.no_saved_wifi));
    }
    adapter.notifyDataSetChanged();
    saveWifiList(wifiList);
  }

  /**
   * Writes four strings per entry (ssid, open, profId, signal); loadSavedWifi reads them back with
   * the same order and stride of four.
   */
  private void saveWifiList(ArrayList<WifiInfo> list) {
    ArrayList<String> arr = new ArrayList<String>();
    for (int i = 0; i < list.size(); i++) {
      WifiInfo wifi = list.get(i);
      arr.add(wifi.ssid);
      arr.add(Boolean.toString(wifi.open));
      arr.add(Integer.toString(wifi.profId));
      arr.add(Integer.toString(wifi.signal));
    }
    app.putStringList(wifiState.getEid() + "device_wifi_list", arr);
  }

  @Override
  public void onResponse(JSONObject reqMsgJson, JSONObject respMsgJson) {
    LogUtil.debug("KLM reqMsg:" + reqMsgJson);
    LogUtil.debug("KLM respMsg:" + respMsgJson);
    // Dispatch is by the reply's CID; any other CID is ignored.
    int cid = (Integer) respMsgJson.get("CID");
    if (cid == 30012) {
      JSONObject json = (JSONObject) respMsgJson.get("PL");
      // A reply without PL carries only a result code: each known negative code gets its own
      // message, other negative codes a generic failure, and zero or positive codes show nothing.
      if (json == null) {
        int resultCode = JsonMessages.getResultCode(respMsgJson);
        if (resultCode == -201) {
          ToastHelper.showMultilineToast(this,
              getText(R.string.phone_network_error_prompt).toString(), Toast.LENGTH_LONG);
        } else if (resultCode == -160) {
          ToastHelper.showMultilineToast(this,
              getText(R.string.set_error7).toString(), Toast.LENGTH_LONG);
        } else if (resultCode == -200) {
          ToastHelper.showMultilineToast(this,
              getText(R.string.phone_set_timeout).toString(), Toast.LENGTH_LONG);
        } else if (resultCode < 0) {
          ToastHelper.showMultilineToast(this,
              getText(R.string.find_or_shutdown_device_failed).toString(), Toast.LENGTH_LONG);
        }
      } else {
        int rspCode = JsonMessages.getResultCode(respMsgJson);
        if (rspCode == 1) {
          boolean isGet = false;
          // Only sub_action 508 replies are dispatched; cmd_id echoes the request: 0 query, 1
          // password change, 2 delete.
          Integer sub = (Integer) json.get("sub_action");
          if (sub == 508) {
            isGet = true;
          }
          if (isGet) {
            int cmdId = (Integer) json.get("cmd_id");
            if (cmdId == 0) {
              // handleMessage is called directly, so the handler's work runs at once on the thread
              // that delivered the response rather than through the message queue.
              Message msg = Message.obtain();
              msg.what = 0;
              msg.obj = json;
              handler.handleMessage(msg);
            } else if (cmdId == 1) {
              Message msg = Message.obtain();
              msg.what = 1;
              handler.handleMessage(msg);
            } else if (cmdId == 2) {
              Message msg = Message.obtain();
              msg.what = 2;
              handler.handleMessage(msg);
            }
          }
        } else if (rspCode < 0) {
          ToastHelper.showMultilineToast(this,
              getText(R.string.set_error).toString(), Toast.LENGTH_SHORT);
        }
      }
    } else if (cid == 40122) {
      JSONObject json = (JSONObject) respMsgJson.get("PL");
      if (json == null) {
        int resultCode = JsonMessages.getResultCode(respMsgJson);
        if (resultCode == -201) {
          ToastHelper.showMultilineToast(this,
              getText(R.string.phone_network_error_prompt).toString(), Toast.LENGTH_LONG);
        } else if (resultCode == -200) {
          ToastHelper.showMultilineToast(this,
              getText(R.string.phone_set_timeout).toString(), Toast.LENGTH_LONG);
        } else if (resultCode < 0 && resultCode != -200) {
          ToastHelper.showMultilineToast(this,
              getText(R.string.phone_network_error_prompt).toString(), Toast.LENGTH_LONG);
        }
      } else if (JsonMessages.getResultCode(respMsgJson) == 1) {
        int cmdId = (Integer) json.get("cmd_id");
        if (cmdId == 0) {
          Message msg = Message.obtain();
          msg.what = 0;
          msg.obj = json;
          handler.handleMessage(msg);
        } else if (cmdId == 1) {
          Message msg = Message.obtain();
          msg.what = 1;
          handler.handleMessage(msg);
        } else if (cmdId == 2) {
          Message msg = Message.obtain();
          msg.what = 2;
          handler.handleMessage(msg);
        }
      }
    }
  }

  /**
   * Acts on confirmed replies: 0 rebuilds the list from the payload, 1 only confirms the password
   * change, 2 removes the entry held in selectedWifi.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          JSONObject json = (JSONObject) msg.obj;
          parseWifiList(json);
          break;
        case 1:
          ToastHelper.showMultilineToast(context, getString(R.string.modify_success),
              Toast.LENGTH_SHORT);
          break;
        case 2:
          ToastHelper.showMultilineToast(context, getString(R.string.delete_success),
              Toast.LENGTH_SHORT);
          // Removal uses the object stored by showDeleteDialog; if selectedWifi is null nothing is
          // removed, but the toast still shows and the list is re-saved.
          wifiList.remove(selectedWifi);
          saveWifiList(wifiList);
          selectedWifi = null;
          adapter.notifyDataSetChanged();
          break;
        default:
          break;
      }
    }
  };

  /**
   * Sends cmd_id 2 for the chosen profile; with timestamp 100, user EID U1 and profile 3 the SMS
   * text is <100,U1,E508,3,>. The entry leaves the list only when the confirmed reply reaches
   * handler case 2.
   */
  private void deleteWifi(WifiInfo wifi) {
    RequestState request = new RequestState();
    request.setCallback(this);
    request.setTimeout(120 * 1000);
    JSONObject plJson = new JSONObject();
    plJson.put("sub_action", 508);
    plJson.put("cmd_id", 2);
    plJson.put("prof_id", wifi.profId);
    String[] random = new String[] { wifiState.getEid() };
    int timeStamp = Long.valueOf(TimeUtil.getTimestamp()).intValue();

    String sms = "<" + timeStamp + "," + getApp().getCurrentUser().getEid()
        + ",E508,"
        + wifi.profId + ",>";
    plJson.put("SMS", sms + "");
    request.setResponse(JsonMessages.buildEidRequest(30011,
        timeStamp, app.getSessionId(), null, random, plJson));
    if (app.getNetService() != null) {
      app.getNetService().sendNetMsg(request);
    }

  }
}
