/*
 * Shows each watch held by the watch manager both as a name-sorted list and as clustered markers
 * on an AMap map, and keeps both current as data arrives. onCreate builds the list rows and the
 * map and binds NetService. When the service connects, and again in onResume under a two-minute
 * throttle, each watch is asked for a fresh fix, its latest stored location, and its battery and
 * signal keys. Replies arrive through onResponse and through a broadcast receiver, which update
 * the row maps, the per-watch MarkerOptions and the marker icons. Most map redraws go through
 * uiHandler messages that recluster markers and move the camera, and the phone's own position can
 * be added as one more marker when the persisted toggle is on.
 */
package com.torvetor.client.activitys;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.beans.HoriScrollviewCustom;
import com.torvetor.client.services.NetService;
import com.torvetor.client.utils.LogUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.model.LocationInfo;
import app.model.RequestState;
import app.model.WatchInfo;
import app.chat.LocationDao;
import app.util.BackgroundTask;
import app.util.DialogUtil;
import app.util.ImageLoader;
import app.util.JsonMessages;
import app.util.MarkerCluster;
import app.util.PermissionUtil;
import app.util.TimeUtil;
import app.util.ToastHelper;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Acts as the click handler for the toolbar views and as the callback for every request it queues
 * on NetService. It is also the listener for marker clicks, phone location fixes and map touches.
 * All of these callbacks share the fields below.
 */
public class AllDevicesActivity extends NormalActivity implements View.OnClickListener,
        ResponseListener, AMap.OnMarkerClickListener, AMapLocationListener, AMap.OnMapTouchListener {
    private TextView switchLeftView;
    private TextView switchRightView;
    private RelativeLayout listPage;
    private ListView deviceList;
    private MapView mapView = null;
    private AMap aMap = null;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Cluster dialog threshold. When a cluster holds more than 4 watches, the right scroll arrow
     * is shown and horizontal drags start the scroller task. With 4 or fewer, the arrows keep
     * their layout defaults.
     */
    private static final int MAX_HORISCROLL_COUNT = 4;

    // view
    private ImageButton settingButton;
    private ImageButton zoomOutButton;
    private ImageButton zoomInButton;
    private ImageButton locationButton;
    private ImageButton changeLocationButton;
    private ImageView scaleLine;
    private TextView scaleText;
    private ImageButton groupButton;
    private TextView alarmAddButton;

    private NetService netService = null;
    private ServiceConnection serviceConnection;
    private boolean listMode = true;
    /**
     * True until the user first switches to the map page. initMap hides mapView, and that first
     * switch makes it visible and clears this flag, so later switches leave the map's visibility
     * alone.
     */
    private boolean mapInitialized = true;
    /**
     * Maps a request id, as a string, to the time requestLocationOnce sent it. The entry is
     * removed when that request's 10-minute wait ends.
     */
    private HashMap<String, Long> lastRequestTimes = new HashMap<String, Long>();
    /**
     * Markers currently drawn for single watches or clusters, each tagged through setObject with
     * the value MarkerCluster.getEid returned. It stays null until refreshMarkers first runs. It
     * is cleared in onPause and in refreshClusters, and searched by moveCameraToMarkers and
     * updateBattery.
     */
    private ArrayList<Marker> markers = null;
    /**
     * Options for the phone's own marker. refreshClusters and moveCameraToMarkers include the
     * phone only when this is non-null and myLocationState is 1. Turning the toggle off sets it
     * back to null.
     */
    private MarkerOptions myLocationOptions = null;
    /**
     * The phone marker currently on the map. It is kept so updateMyLocationMarker can remove it
     * before adding a replacement.
     */
    private Marker myLocationMarker = null;
    private ArrayList<Marker> markerList = new ArrayList<>();
    //手机内部定位开关 默认是关闭的  0为关 1为开
    private int myLocationState = -1;
    //提示开关 0显示 1不显示
    private int locationTipsState = 0;
    /**
     * Last zoom seen by the camera-finish listener. Reclustering and the scale bar update run only
     * when a finished camera move lands on a different zoom than this.
     */
    private float currentZoom = 0;
    private Dialog clusterDialog = null;

    /**
     * Runs map work on the thread that created the activity. Code 0 fits the camera to
     * markerOptions. Code 1 moves the option whose snippet equals the bundled eid to the bundled
     * latitude and longitude, then reclusters. Code 2 reclusters and moves the camera to the drawn
     * markers. Code 3 only reclusters. onPause drops pending messages, and onDestroy drops them
     * and nulls this field.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                if (markerOptions.size() > 1) {
                    fitCameraToMarkers();
                } else {
                    fitCameraToMarkers();
                }
            } else if (msg.what == 1) {
                Bundle data = msg.getData();
                String eid = data.getString("eid");
                Double lat = data.getDouble("latitude");
                Double lng = data.getDouble("longitude");
                LatLng currentLocation = new LatLng(lat, lng);
                // Options are matched by snippet because refreshMarkers stores each watch's eid
                // there. Only the first match moves.
                for (MarkerOptions m : markerOptions) {
                    if (m.getSnippet().equals(eid)) {
                        m.position(currentLocation);
                        break;
                    }
                }
                refreshClusters();
            } else if (msg.what == 2) {
                refreshClusters();
                moveCameraToMarkers();
            } else if (msg.what == 3) {
                refreshClusters();
            }
        }

    };

    /**
     * Redraws the scale bar whether an animated camera move ends normally or is interrupted, so
     * the bar always matches the zoom the map actually stopped at.
     */
    private AMap.CancelableCallback cameraCallback = new AMap.CancelableCallback() {

        @Override
        public void onFinish() {
            updateScaleBar();
        }

        @Override
        public void onCancel() {
            updateScaleBar();
        }
    };

    /**
     * Does nothing before initMap creates the client. The option is reconfigured and applied on
     * every start, so a stop-then-start pair, as onClick uses, always runs with the current
     * interval and GPS setting.
     */
    private void startLocating() {
        if (locationClient != null) {
            configureLocationOption();
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    private void stopLocating() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of bmp1, with bmp2 drawn centred on top. For
     * example, an 80x100 base with a 60x60 overlay places the overlay at (10, 20). A null bmp1
     * yields null, while bmp2 must be non-null because its size is read. Integer division rounds
     * odd margins down.
     */
    private Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
        if (bmp1 == null) {
            return null;
        }

        int bmp1Width = bmp1.getWidth();
        int bmp1Height = bmp1.getHeight();
        int bmp2Width = bmp2.getWidth();
        int bmp2Height = bmp2.getHeight();

        Bitmap overlayBitmap = Bitmap.createBitmap(bmp1Width, bmp1Height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, (bmp1Width - bmp2Width) / 2, (bmp1Height - bmp2Height) / 2, null);
        canvas.save();
        canvas.restore();
        return overlayBitmap;
    }

    private ArrayList<MarkerOptions> markerOptionsList = new ArrayList<>();
    /**
     * Rebuilt from scratch on each refreshClusters call. A MarkerCluster lives only until the next
     * recluster.
     */
    private ArrayList<MarkerCluster> clusterList = new ArrayList<>();
    /**
     * One option per watch that has a stored location, with the watch's eid as its snippet. It is
     * the source for clustering and for fitCameraToMarkers. Its positions are moved in place as
     * new fixes arrive, ahead of any redraw.
     */
    private ArrayList<MarkerOptions> markerOptions = new ArrayList<>();

    /**
     * Finds the first row whose eid matches and overwrites only the fields supplied: -1 for signal
     * and null for the strings mean "leave as is". Battery text containing the close-down or sleep
     * string forces signal to -1, which hides the icon in getView. The adapter is notified only
     * when a row matched.
     */
    private void updateDeviceItem(String eid, int signalIcon, String battery, String msg, LocationInfo locationInfo) {
        for (HashMap<String, Object> item : deviceItems) {
            if (item.get("eid").equals(eid)) {
                if (signalIcon != -1) {
                    item.put("signal", signalIcon);
                }
                if (battery != null) {
                    item.put("battery", battery);
                    if (battery.length() > 0) {
                        if (battery.contains(getResources().getString(R.string.watch_close_down)) || battery.contains(getResources().getString(R.string.watch_sleep_time))) {
                            item.put("signal", -1);
                        }
                    }
                }
                if (locationInfo != null) {
                    item.put("address", locationInfo.getName());
                    // The location id is a timestamp string, and its characters 8–9 and 10–11
                    // become HH:mm: an id with "0930" from index 8 shows "09:30". Unlike
                    // loadDeviceList, this path always shows the short form, whatever the day. An
                    // id shorter than 12 characters throws.
                    String time = locationInfo.getId().substring(8, 10) + ":" + locationInfo.getId().substring(10, 12);
                    item.put("content", getResources().getString(R.string.battery_level_str_time) + time);
                }
                if (msg != null) {
                    item.put("msg", msg);
                }
                deviceAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Frames the markers already drawn, not markerOptions, plus the phone position when its toggle
     * is on. With more than one point that do not all share the first watch marker's position, it
     * animates to their bounds with 18 px padding. Otherwise it centres on the last point taken,
     * keeping the current zoom.
     */
    private void moveCameraToMarkers() {
        Log.e("xxxx", "allMarkersShowInScreen.");

        if (markers == null || markers.size() == 0) {
            return;
        } else {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            LatLng latLngItem = null;
            int markerSize = 0;
            boolean sameTag = true;
            if (markers != null && markers.size() > 0) {
                for (int i = 0; i < markers.size(); i++) {
                    boundsBuilder.include(markers.get(i).getPosition());
                    markerSize++;
                    latLngItem = markers.get(i).getPosition();
                    // sameTag compares watch markers only. With two watches on one spot plus the
                    // phone, markerSize is 3 but sameTag stays true, so the camera centres on the
                    // phone position, the last one assigned to latLngItem.
                    if (markers.get(i).getPosition().equals(markers.get(0).getPosition())) {
                    } else {
                        if (sameTag) {
                            sameTag = false;
                        }
                    }
                }
            }
            if (myLocationState == 1 && myLocationOptions != null) {
                boundsBuilder.include(myLocationOptions.getPosition());
                markerSize++;
                latLngItem = myLocationOptions.getPosition();
            }

            if (markerSize > 1 && !sameTag) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 18), 500, cameraCallback);
            } else {
                aMap.animateCamera(CameraUpdateFactory.newLatLng(latLngItem), 500, cameraCallback);
            }
        }
    }

    /**
     * Sends one direct request to eids[0] only, and stamps the returned request id with the send
     * time in both the app-wide map and lastRequestTimes. A background task then waits 10 minutes.
     * If the app-wide map still holds the id after that wait, it schedules a retry with 600 for
     * that watch and removes the entry. The local entry is removed either way.
     */
    private void requestLocationOnce(final String[] eids) {
        int requestId = netService.sendSms(eids[0], 100, 1000 * 60, true, this);
        app.getRequestTimes().put(String.valueOf(requestId), System.currentTimeMillis());

        lastRequestTimes.put(String.valueOf(requestId), System.currentTimeMillis());

        new BackgroundTask<String, Long, String>() {

            @Override
            protected String doInBackground(String... params) {
                String request = params[0];
                try {
                    Thread.sleep(1000 * 60 * 10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return request;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // remove timeout operation
                lastRequestTimes.remove(result);
                if (app.getRequestTimes().get(result) != null) {
                    // The retry is scheduled with 10 * 60, which matches the wait above when read
                    // as seconds.
                    app.scheduleWatchRetry(10 * 60, eids[0]);
                    app.getRequestTimes().remove(result);

                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

        }.execute(new String[]{String.valueOf(requestId)});
    }

    /**
     * Asks every watch for the battery_level and signal_level keys. onResponse's 60052 branch
     * reads these same two names from its reply. The single keys array is refilled before each
     * call.
     */
    private void requestSignalAll() {
        String[] keys = new String[2];
        for (WatchInfo info : app.getWatchManager().getWatches()) {// 给所有手表发请求
            String eid = info.getEid();
            keys[0] = "battery_level";
            keys[1] = "signal_level";
            netService.requestKeys(eid, keys, this);
        }
    }

    /**
     * For each watch, a direct fix is requested only when that watch is not already locating. The
     * stored-location fetch with size 1 is queued every time.
     */
    private void requestAllLocations() {
        for (WatchInfo watchInfo : app.getWatchManager().getWatches()) {
            String[] eids = new String[1];
            eids[0] = watchInfo.getEid();
            if (!app.isLocating(eids[0])) {
                requestLocationOnce(eids);
            }
            sendLocationRequest(eids[0], TimeUtil.timeToKey("21000101010101001"), 1);
        }
    }

    /**
     * Builds the battery line shown in a row. It returns " " for unknown watches and the "unknown"
     * state once the watch was last seen 24 hours ago or more. Otherwise it starts from the level,
     * reworks the text by device type, and appends the charging suffix when the stored flag is 1.
     * A missing flag is stored as 0 first. For example, type 1 at level 12 with flag 1 gives the
     * watchs_info_battery text for 12, then "%", then the watchs_info_power_add suffix.
     */
    private String getBatteryText(String eid) {
        Integer deviceType = -1;

        deviceType = app.getWatchTypes().get(eid);

        if (app.getWatchManager().findWatch(eid) == null) {
            return " ";
        }
        int batteryLevel = app.getWatchManager().findWatch(eid).getBattery();

        String batteryText = getResources().getString(R.string.watchs_info_battery, batteryLevel) + "%";

        Integer flag = app.getWatchFlags().get(eid);
        if (flag == null) {
            flag = 0;
            app.setWatchFlag(eid, 0);
        }

        Long lastSeenTime = app.getLastSeenMap().get(eid);
        // A last-seen time of 0 counts as "never reported" and skips this check. A watch that goes
        // stale is also given state 4 here as a side effect.
        if (app.getLastSeenMap() != null && lastSeenTime != null && lastSeenTime.longValue() != 0L && (System.currentTimeMillis() - lastSeenTime >= 24 * 3600 * 1000)) {
            app.setWatchState(eid, 4);
            batteryText = getString(R.string.watch_state_unknown);
            return batteryText;
        }

        // Generic text used by types that the chain below leaves untouched, such as 3 outside
        // flight mode. Level 0 reads as powered off, and levels 1–15 get the low-power suffix.
        if (batteryLevel == 0) {
            batteryText = getString(R.string.watch_state_low_power_off);
        } else if (batteryLevel <= 15) {
            batteryText = getResources().getString(R.string.watchs_info_battery, batteryLevel) + getResources().getString(R.string.watchs_info_low_power);
        }

        // No known type, type 1 and type 8 recompute the text. Here a charging flag of 1
        // suppresses the low-power suffix, so the charging suffix below is not paired with a
        // low-power warning.
        if (deviceType == null || deviceType == 1 || deviceType == 8) {
            if (batteryLevel == 0) {
                batteryText = getString(R.string.watch_state_low_power_off);
            } else if (batteryLevel > 0 && batteryLevel <= 15) {
                if (flag == 1) {
                    batteryText = getResources().getString(R.string.watchs_info_battery, batteryLevel) + "%";
                } else {
                    batteryText = getResources().getString(R.string.watchs_info_battery, batteryLevel) + getResources().getString(R.string.watchs_info_low_power);
                }
            } else {
                batteryText = getResources().getString(R.string.watchs_info_battery, batteryLevel) + "%";
            }
        } else if ((deviceType != null) && (deviceType == 2)) {
            // Type 2 shows a power-off prompt. When a stored power-on time lies before now, it
            // instead gives the time since then, formatted by TimeUtil.formatDuration.
            String lastBatteryTime = getString(R.string.watch_poweroff_prompt);

            String watchs_info_power_offtime = app.getString(eid + "device_power_on_time", "0");

            if (watchs_info_power_offtime != null && watchs_info_power_offtime.length() > 0 && (TimeUtil.timeDifference(TimeUtil.currentTimeString(), watchs_info_power_offtime) > 0)) {
                lastBatteryTime = getResources().getString(R.string.watchs_info_close_power, TimeUtil.formatDuration(AllDevicesActivity.this, watchs_info_power_offtime));
            }
            // 重置充电标记
            flag = 0;
            batteryText = lastBatteryTime;
        } else if ((deviceType != null) && (deviceType == 7)) {
            batteryText = getString(R.string.watch_state_low_power_off);
            flag = 0;
        } else if ((deviceType != null) && (deviceType == 3) && app.isFlightMode(eid)) {
            batteryText = getResources().getString(R.string.watchs_info_battery, batteryLevel) + "%" + "，" + getString(R.string.watch_state_flight);
        } else if ((deviceType != null) && (deviceType == 4)) {
            batteryText = getString(R.string.watch_state_unknown);
            flag = 0;
        }

        // A full battery clears the charging flag both in storage and locally, so the suffix never
        // appears at 100.
        if (batteryLevel == 100) {// 100 的时候重置掉
            app.setWatchFlag(eid, 0);
            flag = 0;
        }
        if (flag == 1) {
            batteryText = batteryText + getResources().getString(R.string.watchs_info_power_add);
        }

        return batteryText;
    }

    /**
     * Takes the text before the first underscore as a timestamp. It is called with battery strings
     * shaped "<time>_<level>", and returns 0 when there is no underscore.
     */
    private long parseTimeFromEid(String eid) {
        int index = eid.indexOf("_");
        if (index == -1) {
            return 0;
        }
        String timeStr = eid.substring(0, index);
        return TimeUtil.parseTimestamp(timeStr);
    }

    /**
     * Returns what follows the first underscore, so "T_55" gives "55". Text without an underscore
     * is returned unchanged, and a trailing underscore leaves an empty string.
     */
    private String stripEidPrefix(String eid) {
        int index = eid.indexOf("_");
        if (index == -1) {
            return eid;
        }
        int prefixLen = index + "_".length();
        return eid.substring(prefixLen);
    }

    /**
     * Row data shared by reference with deviceAdapter. Each map holds name, signal (a drawable id
     * or -1), battery, content, address, img, eid and msg ("1" shows the red dot). Rows are
     * changed in place and then followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> deviceItems = new ArrayList<HashMap<String, Object>>();
    private DeviceListAdapter deviceAdapter;

    /**
     * Binds rows from deviceItems using a view holder kept in each view's tag. Because views are
     * recycled, visibility set for one watch must be set again for the next. That is why the
     * offline-mode block re-derives signal, battery and offline visibility on every call.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<HashMap<String, Object>> items;
        private Context context;

        public DeviceListAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceItemHolder itemHolder = null;

            if (convertView == null) {
                itemHolder = new DeviceItemHolder();
                convertView = inflater.inflate(R.layout.deivces_list_item, null);
                itemHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                itemHolder.signalView = (ImageView) convertView.findViewById(R.id.signal);
                itemHolder.batteryView = (TextView) convertView.findViewById(R.id.battery);
                itemHolder.contentView = (TextView) convertView.findViewById(R.id.content);
                itemHolder.addressView = (TextView) convertView.findViewById(R.id.address);
                itemHolder.headView = (ImageView) convertView.findViewById(R.id.head);
                itemHolder.redPointView = (ImageView) convertView.findViewById(R.id.red_point);
                itemHolder.offlineView = (TextView) convertView.findViewById(R.id.offline_state);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (DeviceItemHolder) convertView.getTag();
            }
            String eid = (String) items.get(position).get("eid");
            // The current watch's name gets the focus colour. This throws if the watch manager has
            // no current watch.
            if (eid.equals(app.getWatchManager().getCurrent().getEid())) {
                itemHolder.nameView.setTextColor(getResources().getColor(R.color.device_list_focus_name));
            } else {
                itemHolder.nameView.setTextColor(getResources().getColor(R.color.black));
            }
            itemHolder.nameView.setText((String) items.get(position).get("name"));
            if (((Integer) items.get(position).get("signal")).intValue() != -1) {
                itemHolder.signalView.setBackgroundResource(((Integer) items.get(position).get("signal")).intValue());
            } else {
                itemHolder.signalView.setVisibility(View.GONE);
            }
            itemHolder.batteryView.setText((String) items.get(position).get("battery"));
            itemHolder.contentView.setText((String) items.get(position).get("content"));
            // Spaces are removed from the address, not only trimmed from its ends.
            itemHolder.addressView.setText(((String) items.get(position).get("address")).trim().replace(" ", ""));
            String imgUrl = (String) items.get(position).get("img");
            BitmapDrawable bmp = (BitmapDrawable) getApp().loadAvatar(getResources(), imgUrl, eid, R.drawable.default_dog);
            Bitmap maskBmp = BitmapFactory.decodeResource(getResources(), R.drawable.mask_head_list);
            Bitmap avatarBitmap = null;
            if (bmp != null && maskBmp != null) {
                // The masked avatar is used only while both storage permissions are granted.
                // Otherwise the row shows the default portrait background.
                if (PermissionUtil.hasPermissions(context, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    avatarBitmap = ImageLoader.applyAvatarMask(maskBmp, bmp);
                } else {
                    avatarBitmap = null;
                }
            }
            if (avatarBitmap == null) {
                itemHolder.headView.setBackgroundResource(R.drawable.dog_head_portrait);
            } else {
                itemHolder.headView.setImageBitmap(avatarBitmap);
            }
            String strMsg = (String) items.get(position).get("msg");
            if (strMsg != null) {
                if (strMsg.equals("1")) {
                    itemHolder.redPointView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.redPointView.setVisibility(View.INVISIBLE);
                }
            }

            // 处于离线操作模式
            if (app.getInt(eid + "operation_mode_value", 3) == 1) {
                itemHolder.signalView.setVisibility(View.GONE);
                itemHolder.batteryView.setVisibility(View.GONE);
                itemHolder.offlineView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.signalView.setVisibility(((Integer) items.get(position).get("signal")).intValue() != -1 ? View.VISIBLE : View.GONE);
                itemHolder.batteryView.setVisibility(View.VISIBLE);
                itemHolder.offlineView.setVisibility(View.GONE);
            }
            return convertView;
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

    }

    /**
     * Cached child views of one list row, stored as the row view's tag.
     */
    private class DeviceItemHolder {
        public ImageView signalView;
        public TextView nameView;
        public TextView batteryView;
        public ImageView headView;
        public TextView contentView;
        public TextView addressView;
        public ImageView redPointView;
        private TextView offlineView;
    }

    /**
     * Parses a yyyyMMddHHmmssSSS id and returns whole seconds elapsed since then. A future time
     * gives a negative result, and a null or unparseable id gives 0.
     */
    private long elapsedSeconds(String intstr) {
        if (intstr == null) {
            return 0;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        long elapsedSeconds = 0;
        try {
            Date date = sdf.parse(intstr);
            long intervalMilli = new Date().getTime() - date.getTime();
            elapsedSeconds = intervalMilli / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return elapsedSeconds;
    }

    /**
     * Builds the avatar shown in the cluster dialog. The watch's avatar, or the default image when
     * the eid is unknown, is masked with cluster_mask.
     */
    private Bitmap getAvatarBitmap(String eid) {
        BitmapDrawable bmp = null;
        for (WatchInfo info : app.getWatchManager().getWatches()) {
            if (info.getEid().equals(eid)) {
                bmp = (BitmapDrawable) getApp().loadAvatar(getResources(), info.getAvatarPath(), info.getEid(), R.drawable.default_dog);
                break;
            }
        }
        if (bmp == null) {
            bmp = (BitmapDrawable) getResources().getDrawable(R.drawable.default_dog);
        }

        Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), R.drawable.cluster_mask);
        Bitmap bmp2 = null;
        bmp2 = ImageLoader.applyAvatarMask(iconBmp, bmp);
        return bmp2;
    }

    /**
     * Looks up the watch's name and keeps at most 4 characters plus "...", so a 7-letter name
     * shows its first 4 letters followed by the dots. A 5-letter name is kept whole, and an
     * unknown eid gives " ".
     */
    private String shortName(String eid) {
        String name = " ";
        for (WatchInfo info : app.getWatchManager().getWatches()) {
            if (info.getEid().equals(eid)) {
                name = info.getName();
                break;
            }
        }

        if (name.length() > 5) {
            name = name.substring(0, 4) + "...";
        }

        return name;
    }

    /**
     * Reads the stored signal_level value, shaped "<time>_<level>" or "<level>", with "0" when
     * missing. When the time part parses and lies 24 hours or more from now in either direction,
     * it returns -1 and the icon is hidden. Otherwise the level picks one of five icons in steps
     * of 20: for example, 65 falls in 60–79 and gives electricity_4, and a missing level counts as
     * 0.
     */
    private int getSignalIcon(String eid) {
        int retValue = R.drawable.electricity_1;
        String o = app.getString(eid + "signal_level", "0");
        String devTime = extractSignalEid(o);
        if (null != devTime) {
            Date dev = TimeUtil.parseDate(devTime);
            long diff = System.currentTimeMillis() - dev.getTime();
            if (Math.abs(diff) >= (24 * 3600 * 1000)) {
                return -1;
            }
        }
        String v = extractBatteryToken(o);
        int i = 0;
        if (v != null && !v.equals("null")) {
            i = Integer.parseInt(v);
        }
        if (i < 20) {
            return R.drawable.electricity_1;
        } else if (i >= 20 && i < 40) {
            return R.drawable.electricity_2;
        } else if (i >= 40 && i < 60) {
            return R.drawable.electricity_3;
        } else if (i >= 60 && i < 80) {
            return R.drawable.electricity_4;
        } else if (i >= 80) {
            return R.drawable.electricity_5;
        }
        return retValue;
    }

    /**
     * Returns the part before the underscore only when the value splits into exactly two parts.
     * Values with no underscore or with several give null, so the age check in getSignalIcon is
     * skipped.
     */
    private String extractSignalEid(String content) {
        String eid = null;
        if (StringUtils.isBlank(content) || content.equals("null")) {
            return null;
        }
        String splits[] = content.split("_");
        if (splits.length == 1) {
            return null;
        } else if (splits.length == 2) {
            eid = splits[0];
        } else {
            eid = null;
        }
        return eid;
    }

    /**
     * Takes a battery string "<time>_<level>". It records the time and updates the matching
     * watch's level, then redraws that watch's marker if one is on the map. A level of 5 starts a
     * timer: the first report stores its time, and once a later report arrives 8 hours or more
     * after that, the level is saved as 0. Any other level resets the timer to 0.
     */
    private void updateBattery(String eid, String battery) {
        if (eid == null || battery == null || eid.length() == 0 || battery.length() == 0) {
            return;
        }

        LogUtil.debug("hep  eid: " + eid + ",battery: " + battery);

        // Parsed before the prefix is stripped below, because stripping removes the time. A string
        // with no underscore gives time 0.
        long time = parseTimeFromEid(battery);
        if (app.getLastSeenMap() != null) {
            app.setLastBatteryTime(eid, time);
        }
        app.logInfo("map get battery: battery=" + battery + "  eid:" + eid);
        battery = stripEidPrefix(battery);
        if (battery == null || battery.length() == 0) {
            return;
        }

        for (WatchInfo w : app.getWatchManager().getWatches()) {
            if (eid.equals(w.getEid())) {
                Long time0 = app.getBatteryTimeMap().get(eid);
                // Example: level 5 first seen at time T stores T. A level-5 report 9 hours later
                // turns battery into "0", so the watch is saved as 0 and its marker gets the
                // low-power icon.
                if (Integer.valueOf(battery).intValue() == 5) {
                    if (time0 == null || time0.longValue() == 0) {
                        app.getBatteryTimeMap().put(eid, time);
                    } else if (time0 <= System.currentTimeMillis() - (1000 * 3600 * 8)) {
                        battery = "0";
                    }
                } else {
                    app.getBatteryTimeMap().put(eid, 0L);
                }
                app.updateWatchBattery(w, Integer.valueOf(battery));
                break;
            }
        }

        Marker marker = null;
        for (int i = 0; i < markers.size(); i++) {
            if (eid.equals(markers.get(i).getObject())) {
                marker = markers.get(i);
                break;
            }
        }

        //更新watch_id中当前位置marker数据
        if (marker != null) {
            // The marker icon switches to low power at 15 or below. setMarkerIcon uses 20 or
            // below, so a level of 18 gets the low-power icon after a recluster but the normal one
            // from this method.
            if (Integer.valueOf(battery).intValue() <= 15) {
                Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), R.drawable.small_coordinate_icon);
                Bitmap iconBmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.small_no_power_head);
                Bitmap iconBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.small_head_portrait);
                BitmapDrawable bmpDrawable = null;
                for (WatchInfo w : app.getWatchManager().getWatches()) {
                    if (w.getEid().equals(eid)) {
                        bmpDrawable = (BitmapDrawable) getApp().loadAvatar(getResources(), w.getAvatarPath(), w.getEid(), R.drawable.default_dog);
                        app.logInfo("AlldeviceActivity handleMapMGetBattery low icon :" + bmpDrawable);
                        break;
                    }
                }
                if (bmpDrawable == null) {
                    bmpDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.default_dog);
                }
                // Layering: the avatar is masked into the head shape, the no-power badge is
                // centred over it, and the result is centred on the pin image.
                Bitmap useIconBmp2 = ImageLoader.applyAvatarMask(iconBmp2, bmpDrawable);
                useIconBmp2 = overlayBitmap(useIconBmp2, iconBmp1);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(overlayBitmap(iconBmp, useIconBmp2)));
            } else {
                BitmapDrawable bmpDrawable = null;
                for (WatchInfo w : app.getWatchManager().getWatches()) {
                    if (w.getEid().equals(eid)) {
                        bmpDrawable = (BitmapDrawable) getApp().loadAvatar(getResources(), w.getAvatarPath(), w.getEid(), R.drawable.default_dog);
                        app.logInfo("AlldeviceActivity handleMapMGetBattery icon :" + bmpDrawable);
                        break;
                    }
                }
                if (bmpDrawable == null) {
                    bmpDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.default_dog);
                }
                Bitmap iconBmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.small_coordinate_icon);
                Bitmap iconBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.small_head_portrait);
                Bitmap useIconBmp2 = ImageLoader.applyAvatarMask(iconBmp2, bmpDrawable);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(overlayBitmap(iconBmp1, useIconBmp2)));
            }
        }
    }

    /**
     * Handles four app actions. A new-location notice updates the stored fix, the marker position
     * and the row. A watch-marker refresh turns on the red dot for the first watch with the given
     * family id. A title refresh updates battery text and icon, and a signal change recomputes the
     * signal icon from the stored value.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.torvetor.client.action.receive.new.location.notify")) {
                String jsonMsg = intent.getStringExtra("json_msg");
                net.minidev.json.JSONObject resultJson = (net.minidev.json.JSONObject) JSONValue.parse(jsonMsg);
                net.minidev.json.JSONObject pl = (net.minidev.json.JSONObject) resultJson.get("PL");
                String eid = (String) pl.get("EID");
                int rc = JsonMessages.getResultCode(resultJson);
                if (rc == 1) {
                    net.minidev.json.JSONObject result1 = (net.minidev.json.JSONObject) pl.get("result");
                    // Only a successful reply with status "1" and a result whose type is not "0"
                    // is applied. Other successful replies are ignored without notice, and a
                    // failed result code shows a toast naming the eid.
                    if (result1 != null && pl.get("status").equals("1")) {
                        if (!result1.get("type").equals("0")) {
                            LocationInfo info = new LocationInfo();
                            info.setId((String) pl.get("timestamp"));
                            info.setRank(Integer.valueOf((String) result1.get("type")));
                            // 城市为空时使用省份
                            String cityStr = (String) result1.get("city");
                            info.setAddress((cityStr == null ||
                                    cityStr.equals("")) ? (String) result1.get("province") : cityStr);
                            info.setName((String) result1.get("desc"));
                            info.setProvince((String) result1.get("poi"));
                            info.setType(Integer.valueOf((String) result1.get("radius")));
                            info.setScore(Integer.valueOf((String) result1.get("radius")).intValue());
                            info.setRoad((String) result1.get("road"));
                            // location holds "lng,lat" with longitude first: "116.4,39.9" gives
                            // lng 116.4 and lat 39.9. A value with no comma makes indexOf return
                            // -1, and the substring call throws.
                            StringBuilder sb = new StringBuilder((String) result1.get("location"));
                            int commaIndex = sb.indexOf(",");
                            double lng = Double.valueOf(sb.substring(0, commaIndex));
                            double lat = Double.valueOf(sb.substring(commaIndex + 1));
                            LatLng latlng = new LatLng(lat, lng);
                            info.setPosition(latlng);
                            info.setLat(lat);
                            info.setLng(lng);

                            // Saving the fix lets refreshMarkers and loadDeviceList place this
                            // watch from storage next time.
                            LocationDao.getInstance(app).saveLocation(eid, info);

                            for (MarkerOptions m : markerOptions) {
                                if (m.getSnippet().equals(eid)) {
                                    m.position(latlng);
                                    break;
                                }
                            }

                            if (uiHandler != null) {
                                // Message 0 only animates the camera to markerOptions. It does not
                                // rebuild clusters, so markers already drawn keep their old
                                // positions until the next recluster.
                                uiHandler.sendEmptyMessageDelayed(0, 200);
                            }
                            updateDeviceItem(eid, -1, null, null, info);
                        }
                    }
                } else {
                    ToastHelper.showMultilineToast(context, getResources().getString(R.string.watch_location_fail, eid), Toast.LENGTH_LONG);
                }
            } else if (action.equals("com.torvetor.client.action.referesh.watchmarker")) {
                String eid = intent.getStringExtra("family_id");
                for (WatchInfo watchInfo : app.getWatchManager().getWatches()) {
                    if (watchInfo.getFamilyId().equals(eid)) {
                        updateDeviceItem(watchInfo.getEid(), -1, null, "1", null);
                        break;
                    }
                }
            } else if (action.equals("com.torvetor.client.action.referesh.watchtitle")) {
                String battery = intent.getStringExtra("battery_level");
                String eid = intent.getStringExtra("watch_id");
                updateBattery(eid, battery);
                battery = getBatteryText(eid);
                updateDeviceItem(eid, -1, battery, null, null);
            } else if (action.equals("com.torvetor.client.action.cloud.bridge.signal.change")) {
                String eid = intent.getStringExtra("watch_id");
                int signalId = getSignalIcon(eid);
                updateDeviceItem(eid, signalId, null, null, null);
            }
        }
    };

    /**
     * Order matters here. MapsInitializer.sdcardDir is set before the MapView is inflated, and
     * mapView.onCreate must receive the saved state before getMap is used in initMap. initViews
     * needs app for loadDeviceList. bindService returns at once, so NetService is only available
     * later in onServiceConnected. On API 33 and above, the receiver is registered as not
     * exported, so it does not receive broadcasts from other apps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_devices);
        app = (TorvetorApp) getApplication();
        MapsInitializer.sdcardDir = TorvetorApp.getStorageDir().getPath();
        mapView = (MapView) findViewById(R.id.amap);
        mapView.onCreate(savedInstanceState);

        app.logInfo("AllDevicesActivity onCreate.");

        initViews();
        initMap();
        initService();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvetor.client.action.receive.new.location.notify");
        intentFilter.addAction("com.torvetor.client.action.referesh.watchmarker");
        intentFilter.addAction("com.torvetor.client.action.referesh.watchtitle");
        intentFilter.addAction("com.torvetor.client.action.cloud.bridge.signal.change");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(locationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(locationReceiver, intentFilter);
        }
    }

    /**
     * Releases what onCreate and initMap set up: the service binding, the map view, the receiver
     * and the location client. uiHandler is nulled after its pending messages are removed, which
     * is why the receiver and onResponse check it for null before posting.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindService(serviceConnection);
        mapView.onDestroy();

        unregisterReceiver(locationReceiver);
        if (myLocationOptions != null) {
            myLocationOptions = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        deviceItems.clear();

    }

    /**
     * Finds and wires the controls, then builds the rows once through loadDeviceList before
     * attaching the adapter. Tapping a row makes that watch current, opens MainActivity with its
     * eid, and finishes this activity.
     */
    private void initViews() {
        settingButton = (ImageButton) findViewById(R.id.setting_button);
        settingButton.setOnClickListener(this);
        groupButton = (ImageButton) findViewById(R.id.groupbtn);
        groupButton.setOnClickListener(this);
        scaleLine = (ImageView) findViewById(R.id.scale_line);
        scaleText = (TextView) findViewById(R.id.scale_text);
        zoomOutButton = (ImageButton) findViewById(R.id.zoomout);
        zoomOutButton.setOnClickListener(this);
        zoomInButton = (ImageButton) findViewById(R.id.zoomin);
        zoomInButton.setOnClickListener(this);
        locationButton = (ImageButton) findViewById(R.id.location);
        locationButton.setOnClickListener(this);
        changeLocationButton = (ImageButton) findViewById(R.id.change_my_location);
        changeLocationButton.setOnClickListener(this);
        alarmAddButton = (TextView) findViewById(R.id.iv_alarm_add_btn);
        alarmAddButton.setOnClickListener(this);

        switchLeftView = (TextView) findViewById(R.id.switch_left);
        switchLeftView.setOnClickListener(this);
        switchRightView = (TextView) findViewById(R.id.switch_right);
        switchRightView.setOnClickListener(this);
        listPage = (RelativeLayout) findViewById(R.id.list_page);
        deviceList = (ListView) findViewById(R.id.deviceslist);

        loadDeviceList();
        deviceAdapter = new DeviceListAdapter(this, deviceItems);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String eid = (String) deviceItems.get(position).get("eid");
                app.setCurrentWatch(app.getWatchManager().findWatch(eid));
                Intent intent = new Intent(AllDevicesActivity.this, MainActivity.class);
                intent.putExtra("eid", eid);
                startActivity(intent);
                overridePendingTransition(0, R.anim.activity_slide_out_right);
                finish();
            }
        });

    }

    /**
     * Checks only whether the GPS provider is enabled. Network location is not considered.
     */
    private Boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Compares year, month and day using the default calendar and time zone.
     */
    private static boolean isSameDay(Date a, Date b) {
        Calendar a1 = Calendar.getInstance();
        a1.setTime(a);
        Calendar b1 = Calendar.getInstance();
        b1.setTime(b);
        return a1.get(Calendar.YEAR) == b1.get(Calendar.YEAR) && a1.get(Calendar.MONTH) == b1.get(Calendar.MONTH) &&
                a1.get(Calendar.DAY_OF_MONTH) == b1.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when Wi-Fi is switched on, whether or not it is connected.
     */
    private Boolean isWifiEnabled2() {
        boolean wifiState = false;                //wifi当前状态
        WifiManager wifiManager = (WifiManager) (getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        wifiState = wifiManager.isWifiEnabled();
        return wifiState;
    }

    /**
     * Builds, but does not show, a bottom sheet listing the watches whose eids are joined by
     * underscores in the cluster marker's object. Each item shows the masked avatar and short
     * name. Tapping one dismisses the dialog, opens MainActivity for that eid, makes it current
     * and finishes this activity.
     */
    private Dialog showClusterDialog(String eids) {
        final Dialog dialog = new Dialog(AllDevicesActivity.this, R.style.Theme_DataSheetTransparent);
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.cluster_bottom_layout, null);
        final HoriScrollviewCustom custom = (HoriScrollviewCustom) view.findViewById(R.id.horiscroll);
        final LinearLayout itemContainer = (LinearLayout) view.findViewById(R.id.item_container);
        final ImageView leftSign = (ImageView) view.findViewById(R.id.left_sign);
        final ImageView rightSign = (ImageView) view.findViewById(R.id.right_sign);

        final String[] eidArray = eids.split("_");
        for (int i = 0; i< eidArray.length; i++) {
            View childView = layoutInflater.inflate(R.layout.cluster_item_layout, itemContainer, false);
            ImageView itemImage = (ImageView) childView.findViewById(R.id.item_img);
            itemImage.setImageBitmap(getAvatarBitmap(eidArray[i]));
            TextView itemName = (TextView) childView.findViewById(R.id.item_name);
            itemName.setText(shortName(eidArray[i]));
            LinearLayout itemTouch = (LinearLayout) childView.findViewById(R.id.item_touch);
            final String eid = eidArray[i];
            itemTouch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    Intent intent = new Intent(AllDevicesActivity.this, MainActivity.class);
                    intent.putExtra("eid", eid);
                    startActivity(intent);

                    for (WatchInfo w : app.getWatchManager().getWatches()) {
                        if (w.getEid().equals(eid)) {
                            app.getWatchManager().setCurrent(w);
                            break;
                        }
                    }
                    overridePendingTransition(0, R.anim.activity_slide_out_right);
                    AllDevicesActivity.this.finish();
                }
            });
            itemContainer.addView(childView);
        }
        if (eidArray.length > MAX_HORISCROLL_COUNT) {
            leftSign.setVisibility(View.INVISIBLE);
            rightSign.setVisibility(View.VISIBLE);
        }
        custom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.e("xxxxx", "childcount = " + custom.getChildCount());
                // Only clusters larger than MAX_HORISCROLL_COUNT react to drags. The custom view's
                // scroll listener then swaps which arrow is visible at either edge.
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && eidArray.length > MAX_HORISCROLL_COUNT) {
                    custom.startScrollerTask();
                }
                return false;
            }
        });
        custom.setOnScrollStopListner(new HoriScrollviewCustom.OnScrollStopListener() {
            @Override
            public void onScrollEnd() {
                Log.e("xxxxxx", "onScrollToRightEdge");
                leftSign.setVisibility(View.VISIBLE);
                rightSign.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onScrollStart() {
                Log.e("xxxxxx", "onScrollToLeftEdge");
                leftSign.setVisibility(View.INVISIBLE);
                rightSign.setVisibility(View.VISIBLE);
            }
            @Override
            public void onScrollIdle() {
                Log.e("xxxxxx", "onScrollStoped");
            }
            @Override
            public void onScrollMiddle() {
                Log.e("xxxxxx", "onScrollToMiddle");
            }

        });

        //获得dialog的window窗口
        Window window = dialog.getWindow();
        // Zero decor padding plus bottom gravity and MATCH_PARENT width make the sheet span the
        // screen's full width at the bottom. The y value shifts its vertical offset.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = -1000;
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Picks a round distance for the current zoom band and sizes the line to that distance divided
     * by the map's per-pixel scale. For example, at zoom 16.5 the label is "100" plus the mi
     * string; with a scale of 1.2 the line is (int)(100 / 1.2) = 83 px wide. At zoom 1.0 or below,
     * none of the branches match, so the previous label and width stay.
     */
    private void updateScaleBar() {
        CameraPosition current = aMap.getCameraPosition();
        if (current == null) {
            return;
        }
        float scalePerPixel = aMap.getScalePerPixel();
        ViewGroup.LayoutParams params = scaleLine.getLayoutParams();
        float zoom = current.zoom;
        if (zoom > 19.1) {
            scaleText.setText("10" + getResources().getString(R.string.mi));
            params.width = (int) (10 / scalePerPixel);
        } else if (zoom > 18.1) {
            scaleText.setText("25" + getResources().getString(R.string.mi));
            params.width = (int) (25 / scalePerPixel);
        } else if (zoom > 17.1) {
            scaleText.setText("50" + getResources().getString(R.string.mi));
            params.width = (int) (50 / scalePerPixel);
        } else if (zoom > 16.1) {
            scaleText.setText("100" + getResources().getString(R.string.mi));
            params.width = (int) (100 / scalePerPixel);
        } else if (zoom > 15.1) {
            scaleText.setText("200" + getResources().getString(R.string.mi));
            params.width = (int) (200 / scalePerPixel);
        } else if (zoom > 14.1) {
            scaleText.setText("500" + getResources().getString(R.string.mi));
            params.width = (int) (500 / scalePerPixel);
        } else if (zoom > 13.1) {
            scaleText.setText("1" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (1000 / scalePerPixel);
        } else if (zoom > 12.1) {
            scaleText.setText("2" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (2000 / scalePerPixel);
        } else if (zoom > 11.1) {
            scaleText.setText("5" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (5000 / scalePerPixel);
        } else if (zoom > 10.1) {
            scaleText.setText("10" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (10000 / scalePerPixel);
        } else if (zoom > 9.1) {
            scaleText.setText("20" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (20000 / scalePerPixel);
        } else if (zoom > 8.1) {
            scaleText.setText("30" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (30000 / scalePerPixel);
        } else if (zoom > 7.1) {
            scaleText.setText("50" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (50000 / scalePerPixel);
        } else if (zoom > 6.1) {
            scaleText.setText("100" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (100000 / scalePerPixel);
        } else if (zoom > 5.1) {
            scaleText.setText("200" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (200000 / scalePerPixel);
        } else if (zoom > 4.1) {
            scaleText.setText("500" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (500000 / scalePerPixel);
        } else if (zoom > 3.1) {
            scaleText.setText("1000" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (1000000 / scalePerPixel);
        } else if (zoom > 1.0) {
            scaleText.setText("1500" + getResources().getString(R.string.devices_kilo));
            params.width = (int) (1500000 / scalePerPixel);
        }

        scaleLine.setLayoutParams(params);
    }

    /**
     * Sets up the map only once per activity. Zoom controls, rotation and tilt are turned off.
     * Marker click, touch and camera-finish listeners are attached, and the location client is
     * created in high-accuracy mode. The map view is hidden afterwards on every call, until the
     * user first switches to the map page.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();

            // 隐藏缩放按钮，禁止旋转和倾斜手势
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            aMap.getUiSettings().setTiltGesturesEnabled(false);

            aMap.setOnMarkerClickListener(this);
            aMap.setOnMapTouchListener(this);
            aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    if (cameraPosition == null) {
                        return;
                    }
                    // Cluster bounds come from the screen projection, so they change with zoom.
                    // Pans at the same zoom are skipped, while a zoom change both rescales the bar
                    // and posts code 3 to recluster.
                    if (cameraPosition.zoom != currentZoom) {
                        currentZoom = cameraPosition.zoom;

                        // 1.地图的比例尺更新
                        updateScaleBar();

                        // 2.计算marker聚合
                        uiHandler.sendEmptyMessage(3);
                    }
                }

                @Override
                public void onCameraChange(CameraPosition arg0) {
                }
            });
            try {
                locationClient = new AMapLocationClient(AllDevicesActivity.this);
            } catch (Exception e) {
                // A failure to create the location client is rethrown unchecked, which fails
                // onCreate instead of leaving locationClient null.
                throw new RuntimeException(e);
            }
            locationOption = new AMapLocationClientOption();
            // 设置定位回调监听
            locationClient.setLocationListener(this);
            // 设置定位模式为高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位蓝点
            aMap.setMyLocationType(1);
        }
        mapView.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds NetService. The connection callback arrives later on the main thread, so on first
     * launch onResume still sees netService as null, and this callback makes the initial requests.
     * For each watch, it queues a keys request, a signal request and a stored-location fetch. A
     * direct fix is requested only under the conditions below.
     */
    private void initService() {
        app.logInfo("AllDevicesActivity initservice ");

        Intent serviceIntent = new Intent(this, NetService.class);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                app.logInfo("AllDevicesActivity onServiceConnected ");

                NetService.LocalBinder binder = (NetService.LocalBinder) service;
                netService = binder.getService();

                if (netService != null && netService.isWebsocketReady()) {
                    for (WatchInfo watchInfo : app.getWatchList()) {
                        String eids[] = new String[1];
                        eids[0] = watchInfo.getEid();
                        // A fix is requested when the last one is missing, more than 600 seconds
                        // old, or more than 600 seconds in the future (600 + elapsed < 0). No
                        // other watch may be locating, and this watch must not be either. Because
                        // the first request sets its flag, each pass of this loop starts at most
                        // one direct fix.
                        if (((watchInfo.getLastLocation() == null)
                                ||
                                (elapsedSeconds(watchInfo.getLastLocation().getId()) > 10 * 60) ||
                                (600 + (elapsedSeconds(watchInfo.getLastLocation().getId())) < 0))
                                &&
                                (!app.isAnyLocating())
                                &&
                                (!app.isLocating(eids[0]))) {// 可以发送并且没有正在被请求的
                            // 加一个超时操作,如果2分钟还没有返回则超时,

                            app.getLocatingFlags().put(eids[0], Boolean.TRUE);

                            new BackgroundTask<String, Long, String>() {

                                @Override
                                protected String doInBackground(String... params) {
                                    String request = params[0];
                                    try {
                                        // The locating flag set above is cleared after this
                                        // 2-minute wait if it is still true. This timer runs apart
                                        // from requestLocationOnce's 10-minute retry window.
                                        Thread.sleep((1000 * 60 * 2));
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return request;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    // remove timeout operation
                                    if ((Boolean) app.getLocatingFlags().get(result)) {
                                        app.getLocatingFlags().put(result, Boolean.FALSE);
                                    }
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                }
                            }.execute(new String[]{eids[0]});
                            app.logInfo("devtrace 1 Backhome eid:" + eids[0] + " flag:" + app.getLocatingFlags().get(eids[0]));
                            requestLocationOnce(eids);
                        }
                        String[] keys = new String[]{"battery_level", "signal_level"};
                        netService.requestKeys(eids[0], keys, AllDevicesActivity.this);
                        sendSignalRequest(503, eids[0]);
                        sendLocationRequest(eids[0], TimeUtil.timeToKey("21000101010101001"), 1);

                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Queues a request, ahead of the rest, that carries the sub-action, the signal_level key and
     * an SMS text. The text is "<timestamp,currentEid,E<subaction>,>"; with timestamp 12345,
     * current eid X and 503 it reads "<12345,X,E503,>". The timestamp is cut to an int, so a value
     * outside int range wraps. Nothing is sent when the app has no NetService.
     */
    private void sendSignalRequest(final int subaction, String eid) {
        RequestState requestState = new RequestState();
        requestState.setCallback(this);
        JSONObject kPayload = new JSONObject();
        kPayload.put("sub_action", subaction);
        kPayload.put("Key", "signal_level");

        String eids[] = new String[1];
        eids[0] = eid;// 发送给指定的人

        StringBuffer sb = new StringBuffer();
        int timestamp = Long.valueOf(TimeUtil.getTimestampString()).intValue();
        sb.append("<").append(timestamp).append(",").append(getApp().getWatchManager().getCurrentEid()).append(",")
                .append("E").append(subaction).append(",").append(">");
        kPayload.put("SMS", sb.toString());

        requestState.setResponse(JsonMessages.buildEidRequest(30011, timestamp, app.getSessionId(), null,
                eids, kPayload));
        if ((app.getNetService() != null)) {
            app.getNetService().enqueueFirst(requestState);
        }

    }

    /**
     * Queues a request with command id 50031 at the front of the queue, asking for size stored
     * locations for eid starting from the given key. Unlike sendSignalRequest, it uses the bound
     * netService field directly, so it must run only after the connection.
     */
    private void sendLocationRequest(String eid, String timestamp, int size) {
        RequestState requestState = new RequestState();
        requestState.setCallback(this);
        net.minidev.json.JSONObject payload = new net.minidev.json.JSONObject();
        payload.put("EID", eid);
        payload.put("Key", timestamp);
        payload.put("Size", Integer.valueOf(size));
        requestState.setResponse(app.buildRequest(50031, payload));
        netService.enqueueFirst(requestState);
    }

    /**
     * Composes the single-watch pin icon: the masked avatar, with the no-power badge over it at
     * battery 20 or below, centred on the pin image. An eid with no matching watch uses the
     * default avatar and battery 0, so it gets the badge.
     */
    private void setMarkerIcon(MarkerOptions markerOptions1, String eid) {
        BitmapDrawable bmpDrawable = null;
        int battery = 0;
        for (WatchInfo w : app.getWatchManager().getWatches()) {
            if (w.getEid().equals(eid)) {
                bmpDrawable = (BitmapDrawable) getApp().loadAvatar(getResources(), w.getAvatarPath(), w.getEid(), R.drawable.default_dog);
                battery = w.getBattery();
                break;
            }
        }
        if (bmpDrawable == null) {
            bmpDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.default_dog);
        }
        Bitmap iconBmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.small_coordinate_icon);
        Bitmap iconBmp2 = BitmapFactory.decodeResource(getResources(), R.drawable.small_head_portrait);
        Bitmap useIconBmp2 = null;
        if (battery <= 20) {
            Bitmap bmp = ImageLoader.applyAvatarMask(iconBmp2, bmpDrawable);
            useIconBmp2 = overlayBitmap(bmp,
                    BitmapFactory.decodeResource(getResources(), R.drawable.small_no_power_head));
        } else {
            useIconBmp2 = ImageLoader.applyAvatarMask(iconBmp2, bmpDrawable);
        }
        markerOptions1.icon(BitmapDescriptorFactory.fromBitmap(overlayBitmap(iconBmp1, useIconBmp2)));
    }

    /**
     * Rebuilds markerOptions from the stored location of each watch, skipping watches with none.
     * It empties markers but leaves the map as is; the map is cleared and redrawn by
     * refreshClusters, reached through code 2 after 200 ms. When no watch has a location, nothing
     * is posted and the map is not redrawn.
     */
    private void refreshMarkers() {
        markerOptions.clear();
        if (markers == null) {
            markers = new ArrayList<>();
        } else {
            markers.clear();
        }
        for (WatchInfo info : app.getWatchManager().getWatches()) {

            LocationInfo lastLocation = LocationDao.getInstance(app).findLocation(info.getEid());

            if (lastLocation == null || lastLocation.getPosition() == null) {
                continue;
            }


            MarkerOptions markerOption = new MarkerOptions();
            markerOption.setFlat(true);
            // An anchor of (0.5, 0.95) places the point near the bottom centre of the icon, the
            // pin's tip, on the watch position.
            markerOption.anchor((float) 0.5, (float) 0.95);
            setMarkerIcon(markerOption, info.getEid());
            markerOption.position(lastLocation.getPosition());
            markerOption.snippet(info.getEid());// eid
            markerOptions.add(markerOption);

        }
        if (markerOptions.size() > 0) {
            uiHandler.sendEmptyMessageDelayed(2, 200);
        }
    }

    /**
     * Copies a phone fix into the watch manager's my-location record, creating it on first use,
     * and saves it through LocationDao under the current eid. Accuracy is copied only when the fix
     * reports one, so otherwise the previous score stays.
     */
    void saveMyLocation(AMapLocation location){
        if (app.getWatchManager().getMyLocation() == null) {
            app.getWatchManager().setMyLocation(new LocationInfo());
        }
        if (location.hasAccuracy()) {
            app.getWatchManager().getMyLocation().setScore(location.getAccuracy());
        }

        app.getWatchManager().getMyLocation().setName(location.getAddress());
        app.getWatchManager().getMyLocation().setAddress(location.getCity());
        app.getWatchManager().getMyLocation().setLat(location.getLatitude());
        app.getWatchManager().getMyLocation().setLng(location.getLongitude());
        app.getWatchManager().getMyLocation().setDistrict(location.getDistrict());
        LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
        app.getWatchManager().getMyLocation().setPosition(latLng);

        LocationDao.getInstance(app).saveLocation(app.getWatchManager().getCurrentEid(), app.getWatchManager().getMyLocation());
    }

    private void updateMyLocationMarker(LatLng latLng){
        if (myLocationOptions == null) {
            myLocationOptions = new MarkerOptions();
            myLocationOptions.setFlat(true);
            // A z-index of 100 keeps the phone marker above watch and cluster markers added with
            // the default z-index.
            myLocationOptions.zIndex(100);
            myLocationOptions.icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.mine)));
            myLocationOptions.position(latLng);
        } else {
            myLocationOptions.position(latLng);
            myLocationOptions.icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.mine)));

        }
        // This replaces the previous phone marker on each update. refreshClusters later clears
        // the map and re-adds a single one.
        if (myLocationMarker != null) {
            myLocationMarker.remove();
        }
        myLocationMarker = aMap.addMarker(myLocationOptions);
    }

    /**
     * Groups markerOptions in list order. Each option joins the first cluster whose bounds contain
     * it, or starts a new cluster with projection and 60, so earlier options decide where clusters
     * sit. It then clears the whole map and re-adds the phone marker when enabled, followed by one
     * marker per cluster. The projection is read once, so this must run after the map has been
     * laid out.
     */
    private void refreshClusters() {
        Projection projection = aMap.getProjection();
        clusterList.clear();
        for (MarkerOptions currentOption : markerOptions) {
            boolean existInCluster = false;
            if (clusterList.size() == 0) {
                MarkerCluster currentCluster = new MarkerCluster(this, currentOption, projection, 60);
                clusterList.add(currentCluster);
                existInCluster = true;
            } else {
                for (MarkerCluster cluster : clusterList) {
                    if (cluster.getBounds().contains(currentOption.getPosition())) {
                        cluster.addOption(currentOption);
                        existInCluster = true;
                        break;
                    }
                }
                if (!existInCluster) {
                    MarkerCluster newCluster = new MarkerCluster(this, currentOption, projection, 60);
                    clusterList.add(newCluster);
                }
            }
        }
        // aMap.clear removes every marker, the phone marker included. That is why the phone marker
        // is added again just below and why markers is emptied to match.
        aMap.clear();
        markers.clear();

        if (myLocationState == 1 && myLocationOptions != null) {
            myLocationOptions.icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.mine)));
            myLocationMarker = aMap.addMarker(myLocationOptions);
        }
        for (MarkerCluster cluster : clusterList) {
            cluster.refresh();
        }

        for (MarkerCluster cluster : clusterList) {
            // A multi-watch cluster uses the options built by the cluster itself. A single-watch
            // cluster gets the watch's pin icon set again, so a lone watch never shows cluster
            // styling. Either way the marker's object is cluster.getEid(), which onMarkerClick
            // inspects.
            if (cluster.getCount() > 1) {
                Marker marker = aMap.addMarker(cluster.getOptions());
                marker.setObject(cluster.getEid());
                markers.add(marker);
            } else {
                setMarkerIcon(cluster.getOptions(), cluster.getEid());
                Marker marker = aMap.addMarker(cluster.getOptions());
                marker.setObject(cluster.getEid());
                markers.add(marker);
            }
        }
        Log.e("xxxx", "init markerlist size = " + markers.size());
        Log.e("xxxx", "screen marker size = " + aMap.getMapScreenMarkers().size());
    }

    private void configureLocationOption() {
        //设置是否优先返回GPS定位结果
        locationOption.setGpsFirst(false);
        //设置发送定位请求的时间间隔
        locationOption.setInterval(Long.valueOf(15000));
    }

    /**
     * Works like moveCameraToMarkers but over markerOptions, whose positions are updated before
     * any redraw, and leaves out the phone. Distinct positions are framed with 20 px padding. A
     * single position, or all positions equal, is centred at zoom 20.
     */
    private void fitCameraToMarkers() {
        if (markerOptions == null || markerOptions.size() == 0) {
            return;
        } else {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            LatLng latLngItem = null;
            int markerSize = 0;
            boolean sameTag = true;
            for (int i = 0; i < markerOptions.size(); i++) {
                boundsBuilder.include(markerOptions.get(i).getPosition());
                markerSize++;
                latLngItem = markerOptions.get(i).getPosition();
                if (markerOptions.get(i).getPosition().equals(markerOptions.get(0).getPosition())) {
                } else {
                    if (sameTag) {
                        sameTag = false;
                    }
                }
            }
            if (markerSize > 1 && !sameTag) {
                aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 20), 500, cameraCallback);
            } else {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngItem, 20), 500, cameraCallback);
            }
        }
    }

    /**
     * Returns the level part: "55" gives "55" and "T_55" gives "55". A value with more than one
     * underscore, or a blank or "null" one, gives null, which getSignalIcon treats as level 0.
     */
    private String extractBatteryToken(String content) {
        String value = null;
        if (StringUtils.isBlank(content) || content.equals("null")) {
            return null;
        }
        String splits[] = content.split("_");
        if (splits.length == 1) {
            value = splits[0];
        } else if (splits.length == 2) {
            value = splits[1];
        }
        return value;
    }

    /**
     * Builds one row per watch and sorts the rows by name. This runs only once, from initViews;
     * afterwards rows change only through updateDeviceItem, so watches added later are not listed
     * here.
     */
    private void loadDeviceList() {
        LocationInfo lastLocation = LocationDao.getInstance(this).findLocation(
                app.getWatchManager().getCurrentEid());
        if (app.getWatchManager().getWatches() != null) {
            for (int i = 0; i < app.getWatchManager().getWatches().size(); i++) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", app.getWatchManager().getWatches().get(i).getName());
                int signalId = getSignalIcon(app.getWatchManager().getWatches().get(i).getEid());
                map.put("signal", signalId);
                String battery = getBatteryText(app.getWatchManager().getWatches().get(i).getEid());
                map.put("battery", battery);
                if (battery != null && battery.length() > 0) {
                    // Battery text that mentions close-down or sleep hides the signal icon for
                    // that row, the same rule updateDeviceItem applies.
                    if (battery.contains(getResources().getString(R.string.watch_close_down)) || battery.contains(getResources().getString(R.string.watch_sleep_time))) {
                        map.put("signal", -1);
                    }
                }
                LocationInfo locationInfo = LocationDao.getInstance(this).findLocation(app.getWatchManager().getWatches().get(i).getEid());
                if (locationInfo != null) {
                    map.put("address", locationInfo.getName());

                    String time = locationInfo.getId().substring(8, 10) + ":"
                            + locationInfo.getId().substring(10, 12);
                    Date date = TimeUtil.parseDate(locationInfo.getId());
                    boolean isToday = isSameDay(date, new Date(System.currentTimeMillis()));
                    // Fixes from today show only HH:mm. Older ones show "yyyy-M-dd HH:mm", with an
                    // unpadded month and a zero-padded day.
                    if (isToday) {

                        map.put("content", getResources().getString(
                                R.string.battery_level_str_time)
                                + time);
                    } else {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-dd HH:mm");

                        String time1 = simpleDateFormat.format(date);

                        map.put("content", getResources().getString(
                                R.string.battery_level_str_time)
                                + time1);
                    }
                } else {
                    map.put("address", getResources().getString(R.string.null_location));
                    map.put("content", getResources().getString(R.string.null_location_other));
                }
                map.put("img", app.getWatchManager().getWatches().get(i).getAvatarPath());
                map.put("eid", app.getWatchManager().getWatches().get(i).getEid());

                String familyId = app.getWatchManager().getWatches().get(i).getFamilyId();
                // The red dot shows when the watch's family has a non-zero unread count. Watches
                // with no family id, or with no count entry, show no dot.
                if (familyId != null && app.getUnreadCounts().get(familyId) != null && app.getUnreadCounts().get(familyId) != 0) {
                    map.put("msg", "1");
                } else {
                    map.put("msg", "0");
                }
                deviceItems.add(map);
            }

            Comparator comparator = new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> first, HashMap<String, Object> second) {
                    return first.get("name").toString().compareTo(second.get("name").toString());
                }

            };
            // String.compareTo sorts by UTF-16 code units, so upper-case names sort before
            // lower-case ones, and the order does not follow any locale.
            Collections.sort(deviceItems, comparator);
        }

    }

    /**
     * Forwards the pause to the map and stops phone locating. Pending handler messages are
     * dropped, so delayed reclusters or camera moves do not run while paused. markers is emptied
     * but the drawn markers stay until the next refreshClusters.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        if (markers != null) {
            markers.clear();
        }
        stopLocating();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Rebuilds the markers first; the recluster runs 200 ms later, so it already sees the
     * myLocationState read just after. Any state other than 0 or 1 hides the phone toggle. When
     * the service is bound, watches flagged by needsRefresh are refreshed at once. A full refresh
     * of every watch runs only if none was recorded, or the last was 120000 ms (two minutes) ago
     * or more: after 100 s it is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        MiStatInterface.recordCountEvent("inputpage", "设备列表界面");
        refreshMarkers();

        myLocationState = app.getInt("my.location.visibale.state", 0);
        if (myLocationState == 0) {
            changeLocationButton.setBackgroundResource(R.drawable.btn_add_my_location_selector);
        } else if (1 == myLocationState) {//手机的地图标识设为亮，并开启服务
            changeLocationButton.setBackgroundResource(R.drawable.btn_dec_my_location_selector);
            startLocating();
        } else {
            changeLocationButton.setVisibility(View.GONE);
        }


        if (netService != null) {
            String keys[] = new String[1];
            for (WatchInfo watchInfo : app.getWatchList()) {
                if (watchInfo.needsRefresh()) {
                    keys[0] = watchInfo.getEid();
                    sendLocationRequest(keys[0], TimeUtil.timeToKey("21000101010101001"), 1);
                    String[] keys1 = new String[]{"battery_level", "signal_level"};
                    netService.requestKeys(keys[0], keys1, this);
                }
            }
            String lastTime = app.getString("alldevices_loc_time", "");
            long currentTime = System.currentTimeMillis();
            if (lastTime.equals("")) {
                requestAllLocations();
                requestSignalAll();
                app.putString("alldevices_loc_time", String.valueOf(currentTime));
            } else {
                if (currentTime - Long.valueOf(lastTime) >= 120000) {
                    requestAllLocations();
                    requestSignalAll();
                    app.putString("alldevices_loc_time", String.valueOf(currentTime));
                }
            }

        }
    }

    /**
     * MapView needs the save call forwarded so it can restore its own state in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);

    }

    /**
     * Dispatches on the response's CID; other CIDs are ignored. 50032 carries a List keyed by
     * timestamp: each entry's "lng,lat" moves the matching option and posts a camera fit, but the
     * fix is not saved to LocationDao here. 60052 takes the eid from the request and the values
     * from the reply.
     */
    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        int rc;
        int cid = (Integer) response.get("CID");
        switch (cid) {
            case 50032:
                rc = JsonMessages.getResultCode(response);
                if (1 == rc) {
                    JSONObject payload = (JSONObject) response.get("PL");
                    if (payload != null) {
                        JSONObject result = (JSONObject) payload.get("List");
                        if (result != null) {
                            Set set = result.entrySet();
                            Iterator iterator = set.iterator();
                            while (iterator.hasNext()) {
                                Map.Entry mapEntry = (Map.Entry) iterator.next();
                                JSONObject locationJson = (JSONObject) mapEntry.getValue();
                                // The timestamp exists only as the map key, so it is copied into
                                // the entry to keep it with the location data.
                                locationJson.put("timestamp", mapEntry.getKey());
                                String eid = (String) locationJson.get("EID");
                                WatchInfo mWatch = app.getWatchManager().findWatch(eid);
                                if (mWatch != null) {
                                    app.logInfo("devtrace retrieve response:" + TimeUtil.currentTimeString());
                                    JSONObject locationInfo = (JSONObject) locationJson.get("result");
                                    StringBuilder sbLocation = new StringBuilder((String) locationInfo.get("location"));
                                    int sixIndex = sbLocation.indexOf(",");
                                    double lng = Double.valueOf(sbLocation.substring(0, sixIndex));
                                    double lat = Double.valueOf(sbLocation.substring(sixIndex + 1));
                                    LatLng latlng = new LatLng(lat, lng);
                                    for (MarkerOptions m : markerOptions) {
                                        if (m.getSnippet().equals(eid)) {
                                            m.position(latlng);
                                            break;
                                        }
                                    }
                                    if (uiHandler != null) {
                                        uiHandler.sendEmptyMessageDelayed(0, 200);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 60052:
                rc = JsonMessages.getResultCode(response);
                JSONObject payload = (JSONObject) request.get("PL");
                JSONObject result = (JSONObject) response.get("PL");
                if (1 == rc) {
                    if (payload != null && result != null) {
                        String eid = (String) payload.get("EID");
                        String battery = (String) result.get("battery_level");
                        if (battery != null) {
                            updateBattery(eid, battery);
                            battery = getBatteryText(eid);
                            updateDeviceItem(eid, -1, battery, null, null);
                        }
                        String signal = (String) result.get("signal_level");
                        if (signal != null) {
                            // The icon is computed from the stored signal_level value, not from
                            // the signal string in this reply.
                            int signalId = getSignalIcon(eid);
                            updateDeviceItem(eid, signalId, null, null, null);
                        }
                    }
                } else {
                    LogUtil.error("mapmget error rc = " + rc);
                }
                break;
        }
    }

    /**
     * Returns to MainActivity for the current watch, not to whichever screen came before, and
     * finishes this activity.
     */
    @Override
    public void onBackPressed() {//返回设置上一页设备页面选中为最后一次选中的设备
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("eid", app.getWatchManager().getCurrent().getEid());
        startActivity(intent);
        overridePendingTransition(0, R.anim.activity_slide_out_right);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.zoomin:
                // The zoomin view triggers zoomOut and the zoomout view triggers zoomIn. Both
                // animate over 500 ms, and the camera callback then redraws the scale bar.
                aMap.animateCamera(CameraUpdateFactory.zoomOut(), 500, cameraCallback);
                break;
            case R.id.zoomout:
                aMap.animateCamera(CameraUpdateFactory.zoomIn(), 500, cameraCallback);
                break;
            case R.id.location:
                MiStatInterface.recordCountEvent("ButtonClick", "点击设备页定位");
                // Shares the alldevices_loc_time throttle with onResume: a location refresh is
                // sent only if none was recorded or two minutes have passed. Unlike onResume, it
                // skips requestSignalAll. The camera move below runs whether or not anything was
                // sent.
                String lastTime = app.getString("alldevices_loc_time", "");
                long currentTime = System.currentTimeMillis();
                if (netService == null) {
                    // nothing can be sent until the service is bound
                } else if (lastTime.equals("")) {
                    requestAllLocations();
                    app.putString("alldevices_loc_time", String.valueOf(currentTime));
                } else {
                    if (currentTime - Long.valueOf(lastTime) >= 120000) {
                        requestAllLocations();
                        app.putString("alldevices_loc_time", String.valueOf(currentTime));
                    }
                }
                moveCameraToMarkers();
                break;
            case R.id.setting_button:
                app.putInt("alldevices_mode", 0);
                Intent settingIntent = new Intent(this, DevicesListActivity.class);
                startActivity(settingIntent);
                break;
            case R.id.groupbtn:
                if (!TorvetorApp.isInGroupMode()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("eid", app.getWatchManager().getCurrent().getEid());
                    startActivity(intent);
                    overridePendingTransition(0, R.anim.activity_slide_out_right);
                    finish();
                }
                break;

            case R.id.change_my_location:
                // Turning the phone marker on warns when Wi-Fi, GPS or both are off, unless the
                // tips setting is 1. Confirming in the dialog, or skipping it, persists state 1,
                // swaps the button image, and restarts locating. Stopping first means
                // startLocating applies the option to a fresh start.
                if (myLocationState == 0) {//表示关  去开起
                    if (locationTipsState == 0) {//提示是开启得状态
                        if (!isWifiEnabled2() && !isGpsEnabled()) {//wifi gps 都没有开启
                            DialogUtil.showConfirmDialog(AllDevicesActivity.this, getString(R.string.open_mylocation_title), getString(R.string.open_mylocation_content_gps_wifi),
                                    new DialogUtil.DialogButtonListener() {

                                        @Override
                                        public void onClick(View dialog) {
                                            // do nothing
                                        }
                                    }, getResources().getString(R.string.cancel), new DialogUtil.DialogButtonListener() {

                                        @Override
                                        public void onClick(View dialog) {
                                            myLocationState = 1;
                                            app.putInt("my.location.visibale.state", myLocationState);
                                            changeLocationButton.setBackgroundResource(R.drawable.btn_dec_my_location_selector);
                                            stopLocating();
                                            startLocating();
                                            MiStatInterface.recordCountEvent("ButtonClick", "设备页手机位置开启");
                                        }
                                    }, getResources().getString(R.string.contrim_open), new DialogUtil.DialogBooleanClickListener() {

                                        // The third listener flips the tips setting between 0
                                        // (show) and 1 (hide), persists it, and returns true after
                                        // hiding and false after showing.
                                        @Override
                                        public Boolean onClick(View dialog) {
                                            if (locationTipsState == 0) {
                                                //不显示提示
                                                locationTipsState = 1;
                                                app.putInt("my.location.change.tips", locationTipsState);
                                                return true;
                                            } else {
                                                //显示提示
                                                locationTipsState = 0;
                                                app.putInt("my.location.change.tips", locationTipsState);
                                                return false;
                                            }
                                        }

                                    }).show();
                        } else if (isWifiEnabled2() && !isGpsEnabled()) {//wifi开启 gps 关闭
                            DialogUtil.showConfirmDialog(AllDevicesActivity.this, getString(R.string.open_mylocation_title), getString(R.string.open_mylocation_content_gps),//弹框提示开启gps
                                    new DialogUtil.DialogButtonListener() {

                                        @Override
                                        public void onClick(View dialog) {
                                            // do nothing
                                        }
                                    }, getResources().getString(R.string.cancel), new DialogUtil.DialogButtonListener() {

                                        @Override
                                        public void onClick(View dialog) {
                                            myLocationState = 1;
                                            app.putInt("my.location.visibale.state", myLocationState);
                                            changeLocationButton.setBackgroundResource(R.drawable.btn_dec_my_location_selector);
                                            stopLocating();
                                            startLocating();
                                            MiStatInterface.recordCountEvent("ButtonClick", "设备页手机位置开启");

                                        }
                                    }, getResources().getString(R.string.contrim_open), new DialogUtil.DialogBooleanClickListener() {

                                        @Override
                                        public Boolean onClick(View dialog) {
                                            if (locationTipsState == 0) {
                                                //不显示提示
                                                locationTipsState = 1;
                                                app.putInt("my.location.change.tips", locationTipsState);
                                                return true;
                                            } else {
                                                //显示提示
                                                locationTipsState = 0;
                                                app.putInt("my.location.change.tips", locationTipsState);
                                                return false;
                                            }
                                        }

                                    }).show();
                        } else if ((!isWifiEnabled2()) && isGpsEnabled()) {//wifi没有开启
                            DialogUtil.showConfirmDialog(AllDevicesActivity.this, getString(R.string.open_mylocation_title), getString(R.string.open_mylocation_content_wifi),//弹框提示开启wifi
                                    new DialogUtil.DialogButtonListener() {

                                        @Override
                                        public void onClick(View dialog) {
                                            // do nothing
                                        }
                                    }, getResources().getString(R.string.cancel), new DialogUtil.DialogButtonListener() {

                                        @Override
                                        public void onClick(View dialog) {
                                            myLocationState = 1;    //开
                                            app.putInt("my.location.visibale.state", myLocationState);
                                            changeLocationButton.setBackgroundResource(R.drawable.btn_dec_my_location_selector);
                                            MiStatInterface.recordCountEvent("ButtonClick", "设备页手机位置开启");
                                            stopLocating();
                                            startLocating();
                                        }
                                    }, getResources().getString(R.string.contrim_open), new DialogUtil.DialogBooleanClickListener() {

                                        @Override
                                        public Boolean onClick(View dialog) {
                                            if (locationTipsState == 0) {
                                                //不显示提示
                                                locationTipsState = 1;
                                                app.putInt("my.location.change.tips", locationTipsState);
                                                return true;
                                            } else {
                                                //显示提示
                                                locationTipsState = 0;
                                                app.putInt("my.location.change.tips", locationTipsState);
                                                return false;
                                            }
                                        }

                                    }).show();
                        } else {
                            myLocationState = 1;    //开
                            app.putInt("my.location.visibale.state", myLocationState);
                            changeLocationButton.setBackgroundResource(R.drawable.btn_dec_my_location_selector);
                            stopLocating();
                            MiStatInterface.recordCountEvent("ButtonClick", "设备页手机位置开启");
                            startLocating();
                        }
                    } else {//提示设置为不显示
                        myLocationState = 1;    //开
                        app.putInt("my.location.visibale.state", myLocationState);
                        changeLocationButton.setBackgroundResource(R.drawable.btn_dec_my_location_selector);
                        stopLocating();
                        MiStatInterface.recordCountEvent("ButtonClick", "设备页手机位置开启");
                        startLocating();
                    }
                } else if (1 == myLocationState) {//表示开着去关闭
                    // Turning the phone marker off clears its options and posts code 2. The
                    // recluster then clears the map without re-adding the phone, and the camera
                    // moves back to the watches alone.
                    myLocationState = 0;    //关
                    app.putInt("my.location.visibale.state", myLocationState);
                    changeLocationButton.setBackgroundResource(R.drawable.btn_add_my_location_selector);
                    stopLocating();
                    myLocationOptions = null;
                    uiHandler.sendEmptyMessageDelayed(2, 200);
                    MiStatInterface.recordCountEvent("ButtonClick", "设备页手机位置关闭");
                }
                break;
            case R.id.switch_left:
                //列表显示列表
                MiStatInterface.recordCountEvent("ButtonClick", "点击设备列表");
                switchLeftView.setTextColor(getResources().getColor(R.color.bg_color_orange));
                switchLeftView.setBackground(getResources().getDrawable(R.drawable.switch_left_select));
                switchRightView.setTextColor(getResources().getColor(R.color.white));
                switchRightView.setBackground(getResources().getDrawable(R.drawable.switch_right));
                listPage.setVisibility(View.VISIBLE);
                listMode = true;
                break;
            case R.id.switch_right:
                //地图显示列表
                MiStatInterface.recordCountEvent("ButtonClick", "点击设备地图");
                switchRightView.setTextColor(getResources().getColor(R.color.bg_color_orange));
                switchRightView.setBackground(getResources().getDrawable(R.drawable.switch_right_select));
                switchLeftView.setTextColor(getResources().getColor(R.color.white));
                switchLeftView.setBackground(getResources().getDrawable(R.drawable.switch_left));
                // Only the list page is hidden. The map sits beneath it and is made visible the
                // first time through the mapInitialized flag.
                listPage.setVisibility(View.GONE);
                if (mapInitialized) {
                    mapView.setVisibility(View.VISIBLE);
                    mapInitialized = false;
                }
                listMode = false;
                break;
            case R.id.iv_alarm_add_btn:
                MiStatInterface.recordCountEvent("ButtonClick", "点击设备页添加");
                // The watch count is capped at 10. At 10 or more, a toast is shown instead of
                // opening the bind screen.
                if (app.getWatchManager().getWatches().size() >= 10) {
                    ToastHelper.showTextToast(AllDevicesActivity.this, getResources()
                            .getString(R.string.member_add_watch_limit, 10));
                } else {
                    startActivity(new Intent(AllDevicesActivity.this, BindNewActivity.class));
                }
                break;
            default:
                break;
        }

    }

    /**
     * A fix with error code 0 is saved, then read back from LocationDao under the current eid, and
     * the phone marker and camera are updated from that stored position. Any other code logs the
     * error and shows a toast.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                saveMyLocation(aMapLocation);
                // The phone fix is saved under the user's own eid and then read back to place
                // the phone marker.
                if (LocationDao.getInstance(app).findLocation(
                        app.getWatchManager().getCurrentEid()).getPosition() != null) {
                    updateMyLocationMarker(LocationDao.getInstance(app).findLocation(
                            app.getWatchManager().getCurrentEid()).getPosition());
                    moveCameraToMarkers();
                }
            } else {
                LogUtil.error("phone locate error !" + aMapLocation.getErrorInfo());
                ToastHelper.showMultilineToast(AllDevicesActivity.this, getResources().getString(R.string.watch_location_net_fail),
                        Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * A marker object containing an underscore is a cluster and opens the picker dialog. A single
     * watch other than the current one opens MainActivity for that watch, makes it current and
     * finishes. Tapping the current watch's own marker does nothing here.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        String eid = (String) marker.getObject();
        if (eid.contains("_")) {
            clusterDialog = showClusterDialog(eid);
            clusterDialog.show();
        } else {
            if (!eid.equals(app.getWatchManager().getCurrentEid())) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("eid", eid);
                startActivity(intent);
                for (WatchInfo w : app.getWatchManager().getWatches()) {
                    if (w.getEid().equals(eid)) {
                        app.getWatchManager().setCurrent(w);
                        break;
                    }
                }
                overridePendingTransition(0, R.anim.activity_slide_out_right);
                finish();
            }
        }
        return false;
    }

    /**
     * Required by AMap.OnMapTouchListener. Map touches need no handling in this activity.
     */
    @Override
    public void onTouch(MotionEvent arg0) {

    }
}
