/*
 * Shows one safety alert on a map: the alert position from the launching intent, the fence the
 * alert refers to as a colored point and circle, and the alert's title, address and time in the
 * bottom panel. onCreate sets up the map, reads the intent extras, sends a fence-list request and
 * then draws. showZone parses the fence from the efid extra, or looks it up among the app's stored
 * fences, and closes the screen with a toast when none is found. After the map loads, onMapLoaded
 * fits both points into view, and a delayed message through ZoomHandler may zoom further out based
 * on their distance and the fence radius. The fence-list reply is stored per watch in onResponse
 * and does not redraw this screen.
 */
package com.torvetor.client.activitys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.Map;

import app.network.ResponseListener;

import app.model.GeoFence;
import app.model.RequestState;
import app.model.WatchInfo;

import net.minidev.json.JSONObject;

import app.util.ImageLoader;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

public class SecurityWarnningActivity extends NormalActivity implements View.OnClickListener, AMap.OnMapLoadedListener, ResponseListener {
	private MapView mapView = null;
	private AMap map = null;
	/**
	 * Reused: drawChildMarker puts the child marker here, then showZone replaces it with the fence
	 * marker.
	 */
	private MarkerOptions marker = null;
	/**
	 * Batch passed to addMarkers; initMap creates and empties it, and drawChildMarker empties it
	 * again before adding the child marker.
	 */
	private ArrayList<MarkerOptions> markers = null;

	// UI的视图元素
	private ImageButton backButton;
	private ImageView headImage;
	private TextView bottomTitle;
	private TextView bottomTime;
	private TextView bottomAddress;
	/**
	 * Raw position text from the security_latlng extra, parsed in drawChildMarker.
	 */
	private String childLatLngText;
	/**
	 * Raw fence text from the security_efid extra, parsed in showZone.
	 */
	private String zoneEfid;
	/**
	 * Both points are set by showZone and drawChildMarker, and ZoomHandler measures the distance
	 * between them.
	 */
	private LatLng zoneLatLng;
	private LatLng childLatLng;
	private WatchInfo user;
	private ZoomHandler distanceHandler;
	/**
	 * Kept after drawing so adjustZoom can read the fence radius.
	 */
	CircleOptions zoneCircle;

	/**
	 * Must run before showZone, which reads zoneEfid, childLatLngText and the title text set here.
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		ImageButton btnZoomOut = (ImageButton) findViewById(R.id.zoomout);
		btnZoomOut.setOnClickListener(this);
		ImageButton btnZoomIn = (ImageButton) findViewById(R.id.zoomin);
		btnZoomIn.setOnClickListener(this);

		bottomAddress = (TextView) findViewById(R.id.tv_bottom_address);
		bottomTime = (TextView) findViewById(R.id.tv_bottom_time);
		bottomTitle = (TextView) findViewById(R.id.tv_bottom_title);

		bottomTitle.setText(getIntent().getStringExtra("security_content"));
		// Removes the surrounding whitespace and every inner space from the description before it
		// is shown.
		bottomAddress.setText(getIntent().getStringExtra("security_desc").trim().replace(" ", ""));
		bottomTime.setText(TimeUtil.formatTime(this, getIntent().getStringExtra("security_time")));
		childLatLngText = getIntent().getStringExtra("security_latlng");
		zoneEfid = getIntent().getStringExtra("security_efid");
		headImage = (ImageView) findViewById(R.id.iv_secutity_warnning_head);
	}

	private void drawChildMarker() {
		markers.clear();
		// 读入宝贝的位置
		double lat = Double.parseDouble(childLatLngText.substring(childLatLngText.indexOf(",") + 1, childLatLngText.indexOf(")")));
		double lng = Double.parseDouble(childLatLngText.substring(childLatLngText.indexOf("(") + 1, childLatLngText.indexOf(",")));

		childLatLng = new LatLng(lat, lng);
		// An anchor near the bottom center puts the tip of the pin icon on the position.
		marker = new MarkerOptions().position(childLatLng).anchor(0.5f, 0.95f).setFlat(true);
		BitmapDrawable dogImage = (BitmapDrawable) app.getHeadDrawable(getResources(), user.getHeadPath(), user.getEid(), R.drawable.default_dog);
		Bitmap bitmapChild = BitmapFactory.decodeResource(getResources(), R.drawable.small_head_portrait);
		Bitmap bitmapChildBottom = BitmapFactory.decodeResource(getResources(), R.drawable.small_coordinate_icon);
		// The watch's head image is framed in the portrait bitmap, then centered on the coordinate
		// pin by mergeBitmaps.
		Bitmap bitmapChildHead = ImageLoader.createHeadBitmap(bitmapChild, dogImage);
		marker.icon(BitmapDescriptorFactory.fromBitmap(mergeBitmaps(bitmapChildBottom, bitmapChildHead)));
		markers.add(marker);
		map.addMarkers(markers, true);
	}

	/**
	 * UI初始化，主要是地图的初始化
	 */
	private void initMap() {
		// UI的初始化
		if (map == null) {
			// The null check means the map, its load listener and its UI settings are set up only
			// once per instance.
			map = mapView.getMap();
			map.setOnMapLoadedListener(this);

			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setRotateGesturesEnabled(false);
			map.getUiSettings().setTiltGesturesEnabled(false);
			map.setMyLocationType(1);
			map.clear();
		}
		// The list is created on first use and emptied on every call, so showZone starts from an
		// empty batch.
		if (markers == null) {
			markers = new ArrayList<MarkerOptions>();
		}
		markers.clear();
	}

	/**
	 * Expects zoneEfid as id(lat,lon)radius; "EFID1(39.9,116.4)300" gives efid EFID1, latitude
	 * 39.9, longitude 116.4 and radius 300. The parsed fence is used directly only when both
	 * coordinates are present; otherwise it is looked up by efid.
	 */
	private void showZone() {
		GeoFence zone = new GeoFence();
		boolean isIncludeAll = false;
		// 经纬度
		if (zoneEfid != null && zoneEfid.length() > 0) {
			try {
				zone.efid = zoneEfid.substring(0, zoneEfid.indexOf("("));
				String lat = zoneEfid.substring(zoneEfid.indexOf("(") + 1, zoneEfid.indexOf(","));
				String lon = zoneEfid.substring(zoneEfid.indexOf(",") + 1, zoneEfid.indexOf(")"));
				String radi = zoneEfid.substring(zoneEfid.indexOf(")") + 1, zoneEfid.length());
				if (lat != null && lat.length() > 0 && lon != null && lon.length() > 0) {
					zone.latitude = Double.valueOf(lat);
					zone.longitude = Double.valueOf(lon);
					zone.radius = Integer.valueOf(radi);
					isIncludeAll = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On a parse failure the first five characters become the id, for example "EFID2"
				// from "EFID2(bad"; findZone below then decides whether the fence exists.
				zone.efid = zoneEfid.substring(0, 5);
			}
		}
		if (!isIncludeAll) {
			zone = findZone(zone.efid);
		}
		// When no fence is found, nothing is drawn and zoneLatLng stays null.
		if (zone == null) {
			ToastHelper.showTextToast(this, this.getString(R.string.security_zone_not_exist));
			finish();
			return;
		}
		// The child marker is drawn first, and only once a fence exists, because drawChildMarker
		// empties the markers batch.
		drawChildMarker();
		zoneLatLng = new LatLng(zone.latitude, zone.longitude);
		marker = new MarkerOptions().position(zoneLatLng);
		// A title containing the leave string selects the red point here and the red circle below;
		// any other title gets the green point and the other circle colors.
		if (bottomTitle.getText().toString().contains(getString(R.string.leave))) {
			marker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.red_point_0)));
		} else {
			marker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_point_0)));
		}
		marker.anchor(0.5f, 0.5f);
		markers.add(marker);
		// The fence marker is added on its own, after the child marker is already on the map.
		map.addMarker(marker);

		zoneCircle = new CircleOptions();
		zoneCircle.center(zoneLatLng);
		zoneCircle.radius(zone.radius);
		if (bottomTitle.getText().toString().contains(getString(R.string.leave))) {
			zoneCircle.fillColor(getResources().getColor(R.color.color_red_10));
			zoneCircle.strokeColor(getResources().getColor(R.color.color_red_50));
		} else {
			zoneCircle.fillColor(0x1A12A7E5);
			zoneCircle.strokeColor(0x8012A7E5);
		}
		zoneCircle.strokeWidth(2);
		zoneCircle.visible(true);
		zoneCircle.zIndex(3);
		map.addCircle(zoneCircle);
	}

	/**
	 * Acts only on the fence-list reply, CID 51012 with result code 1. Each PL entry is keyed by
	 * fence id and becomes one ZoneInfo; the list is then saved and the app is told to refresh its
	 * fences.
	 */
	@Override
	public void onResponse(JSONObject o, JSONObject r) {
		int CID = (Integer) r.get("CID");
		int resultCode = JsonMessages.getResultCode(r);
		if (CID == 51012 && resultCode == 1) {
			JSONObject pl = null;
			pl = (JSONObject) r.get("PL");
			if (pl != null && pl.size() > 0) {
				ArrayList<ZoneInfo> infos = new ArrayList<ZoneInfo>();
				for (Map.Entry<String, Object> entry2 : pl.entrySet()) {
					String random = (String) entry2.getKey();
					JSONObject info = (JSONObject) entry2.getValue();
					ZoneInfo zone = new ZoneInfo();
					// EFID1 and EFID2 get the localized home and school names; every other fence
					// keeps the Name sent by the server.
					if (random.equals("EFID1")) {
						zone.name = getString(R.string.security_zone_home);
					} else if (random.equals("EFID2")) {
						zone.name = getString(R.string.security_zone_school);
					} else {
						zone.name = (String) info.get("Name");
					}
					zone.radius = Integer.toString((Integer) info.get("Radius"));
					int radius = Integer.valueOf(zone.radius).intValue();
					// The radius is capped at 500, so 800 becomes "500" and 300 stays "300".
					if (radius >= 500) {
						zone.radius = "500";
					}
					zone.type = "1";// 安全边界区域
					zone.efid = random;
					zone.desc = (String) info.get("Desc");// 位置描述
					Double lat = (Double) info.get("Lat");
					Double lon = (Double) info.get("Lng");
					// The center is stored as the string form of LatLng.
					zone.center = new LatLng(lat.doubleValue(), lon.doubleValue()).toString();
					zone.deleteFlag = "";// ""为原有围栏
					infos.add(zone);
				}
				saveZones(infos);
				app.refreshGeoFences();
			} else if (pl != null) {// 电子围栏列表长度为0
				pl.size();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_back:
			this.finish();
			break;
		case R.id.zoomin:
			// Each zoom step animates over 250 ms.
			map.animateCamera(CameraUpdateFactory.zoomOut(), 250, null);
			break;
		case R.id.zoomout:
			map.animateCamera(CameraUpdateFactory.zoomIn(), 250, null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_warnning);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.security_warnning_title);
		distanceHandler = new ZoomHandler();
		MapsInitializer.sdcardDir = TorvetorApp.getAppStorageDir().getPath();
		user = app.getUserData().getFocusWatch();

		mapView = (MapView) findViewById(R.id.amap);
		// MapView needs each activity lifecycle call forwarded to it; onPause, onResume, onDestroy
		// and onSaveInstanceState below do the same.
		mapView.onCreate(savedInstanceState);

		// Order matters: initMap creates the map and the markers list, initViews reads the extras,
		// and showZone needs both as well as user. showZone does not wait for the reply to
		// requestZoneList.
		initMap();
		initViews();
		requestZoneList();
		showZone();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();

	}

	@Override
	public void onMapLoaded() {
		// Both points are null when showZone closed the screen early. The 300-pixel padding keeps the
		// markers away from the edges.
		if (zoneLatLng == null) {
			return;
		}
		// The bounds are fitted first, so the zoom check 200 ms later reads the resulting camera
		// position.
		LatLngBounds bounds = new LatLngBounds.Builder().include(childLatLng).include(zoneLatLng).build();
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 300));
		// 设置zoom值
		distanceHandler.sendMessageDelayed(distanceHandler.obtainMessage(0), 200);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 保存地图的状态，为下次显示接近最近一个显示的地图
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Created in onCreate, so it runs on that thread's looper. Message 0 measures the
	 * straight-line distance in meters between the two points and passes it to adjustZoom.
	 */
	private class ZoomHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (zoneLatLng != null) {
					double distance = AMapUtils.calculateLineDistance(childLatLng, zoneLatLng);
					adjustZoom(distance);
				}
				break;
			}

		}
	}

	/**
	 * newZoom is 16.4 minus 0.15 for each whole 250 m of distance and each whole 150 m of radius.
	 * A distance of 1000 m and a radius of 300 m give 4 + 2 = 6 steps, so 16.4 - 0.9 = 15.5. The
	 * new zoom only ever zooms out, and never to 11 or below.
	 */
	private void adjustZoom(double distance) {
		float currentZoom;
		if (map.getCameraPosition() != null) {
			currentZoom = map.getCameraPosition().zoom;
		} else {
			// Without a camera position the current zoom counts as 16.4, so any lowered zoom is
			// applied.
			currentZoom = 16.4F;
		}
		// 设置zoom值
		float newZoom = (float) (16.4 - ((int) distance / 250 + (int) zoneCircle.getRadius() / 150) * 0.15);
		if (currentZoom > newZoom && newZoom > 11.0F) {
			map.moveCamera(CameraUpdateFactory.zoomTo(newZoom));
		}
	}

	/**
	 * Flattens each zone into seven strings in this fixed order: name, center, radius, type, efid,
	 * desc and delete flag. The list is stored under a key built from the watch id, so a reader
	 * has to walk it in steps of seven.
	 */
	private void saveZones(ArrayList<ZoneInfo> infos) {
		ArrayList<String> ps = new ArrayList<String>();
		for (ZoneInfo v : infos) {
			ps.add(v.name);
			ps.add(v.center);
			ps.add(v.radius);
			ps.add(v.type);
			ps.add(v.efid);
			ps.add(v.desc);
			ps.add(v.deleteFlag);
		}

		app.saveStringList(user.getEid() + "security_zone_keyword", ps);
	}

	private class ZoneInfo {
		public String name; // 地点名称
		public String radius; // 围栏范围
		public String center; // center(经纬度)
		public String type; // 类型
		public String efid; // 编号
		public String desc; // 描述
		public String deleteFlag; // 删除标记
	}

	// 图像合并函数
	private Bitmap mergeBitmaps(Bitmap overBitmap, Bitmap childBitmap) {
		// Returns null when there is no base bitmap.
		if (overBitmap == null) {
			return null;
		}
		int w = overBitmap.getWidth();
		int h = overBitmap.getHeight();
		int ww = childBitmap.getWidth();
		int wh = childBitmap.getHeight();
		// The output has the base bitmap's size with the child centered on it; a 60x80 pin and a
		// 40x40 head put the head at (10,20).
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
		Canvas cv = new Canvas(newb);
		// draw src into
		cv.drawBitmap(overBitmap, 0, 0, null);// 在 0，0坐标开始画入src
		// draw childWatchBitmap into
		cv.drawBitmap(childBitmap, (w - ww) / 2, (h - wh) / 2, null);// 在src的中心画入图片
		// save all clip
		cv.save();
		// store
		cv.restore();
		return newb;
	}

	/**
	 * Linear search through the stored fences of the focused watch; returns null when the watch
	 * has no list or no id matches.
	 */
	private GeoFence findZone(String efid) {
		if (app.getGeoFenceMap().get(user.getEid()) == null) {
			return null;
		}

		for (GeoFence zone : (ArrayList<GeoFence>) app.getGeoFenceMap().get(user.getEid())) {
			if (efid.equals(zone.efid)) {
				return zone;
			}
		}
		return null;
	}

	/**
	 * Sends command 51011 with the watch id, and the reply arrives in onResponse. The sequence
	 * number is the timestamp cut to an int. Without a net service, nothing is sent and no reply
	 * comes.
	 */
	private void requestZoneList() {
		RequestState rs = new RequestState();
		rs.setCallback(this);
		// 构造请求
		JSONObject pl = new JSONObject();
		pl.put("EID", user.getEid());
		int SN = Long.valueOf(TimeUtil.getTimestamp()).intValue();
		rs.setResponse(JsonMessages.buildRequest(51011, SN, app.getSessionId(), pl));
		if (app.getNetService() != null) {
			app.getNetService().sendRequest(rs);
		}
	}

}
