/*
 * Drives a location-point test screen: the user picks a location mode, a repeat flag and an
 * interval, and Begin sends a 30011 request with sub_action 301 for the focus watch or for every
 * watch. Watch location data comes back either as a 30012 response or as an
 * "action.testpoint.watchdata" broadcast, and is forwarded to the server as a 50011 request. The
 * 50012 answer is parsed into a LocationInfo, stored per EID, drawn as a map marker, shown as text
 * with a red span, and appended to a per-mode log file. A single PointRecord collects the watch
 * JSON and then the server JSON for that log entry. sendTime and requestDate are the timing
 * baseline, and each new request resets them.
 */
package com.torvetor.test;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.NormalActivity;
import com.torvetor.client.services.NetService;

import app.dialog.HistoryTraceDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.model.WatchInfo;
import app.model.LocationInfo;
import app.model.RequestState;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.util.TimeUtil;
import app.util.JsonMessages;
import app.util.ToastHelper;

/**
 * Receives every network reply through onResponse, and uses marker clicks to redisplay the stored
 * server result for one watch.
 */
public class TestPointActivityActivity extends NormalActivity implements
		ResponseListener, HistoryTraceDialog.ConfirmListener,
		AMap.OnMarkerClickListener {

	MapView mapView = null;
	AMap aMap = null;

	private TorvetorApp app = null;
	private NetService netService = null;

	private ServiceConnection serviceConnection;
	private final String logTag = "TestPointActivityActivity";

	CheckBox testModeBox;
	CheckBox showAllBox;

	Spinner modeSpinner;
	private List<String> modeNames = new ArrayList<String>();
	private ArrayAdapter<String> modeAdapter;

	Button beginButton;
	Button endButton;

	/**
	 * One log file per location mode: GPS for mode 1, BS for mode 2, CW for mode 3.
	 */
	private final String baseDir = Environment.getExternalStorageDirectory()
			+ "/TESTPOINT";
	private final String gpsLogPath = baseDir + "/GPS.log";
	private final String bsLogPath = baseDir + "/BS.log";
	private final String cwLogPath = baseDir + "/CW.log";

	/**
	 * Labels the watch half and the server half of each record that appendLog writes.
	 */
	public final String watchPrefix = "Data From Watch // ";
	public final String servicePrefix = "Data From Service // ";

	/**
	 * Keys of the 30011 payload; requestPoints stores their values as strings.
	 */
	public final String locationTypeKey = "location_type";
	public final String regularKey = "regular";
	public final String timeIntervalKey = "time_interval";

	/**
	 * Tags the outgoing 30011 request, and onResponse forwards a 30012 payload only when it
	 * carries the same value.
	 */
	private final int pointSubAction = 301;
	/**
	 * 60 s; sendServiceRequest uses it as is, while requestPoints uses ten times it (600,000 ms).
	 */
	private final int requestTimeout = 60 * 1000;

	private EditText delayEdit;

	private ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
	private Marker currentMarker;

	private TextView watchContentView;
	private TextView serviceContentView;

	/**
	 * Last 50012 result per watch, kept so onMarkerClick can rebuild the text without a new
	 * request.
	 */
	private class ReceivedPoint {

		public LocationInfo location;
		public String timeDiff;
		public long receivedTime;
	}

	/**
	 * locationMode is 1..3 (spinner order), pointMode is 0/1 and is sent as "regular", and
	 * showAllMode 0/1 chooses the focus watch or all watches; all three persist in the "pointtest"
	 * preferences.
	 */
	private int locationMode = 0;
	private int pointMode = 0;
	private int showAllMode = 0;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * EID to parsed location; parseLocation adds only results with coordinates, and these entries
	 * are the source of the markers.
	 */
	private HashMap<String, LocationInfo> locationResults = new HashMap<String, LocationInfo>();

	private HistoryTraceDialog progressDialog;

	private HashMap<String, ReceivedPoint> receivedPoints = new HashMap<String, ReceivedPoint>();

	/* 请求的本地时间戳 */
	long sendTime = 0;
	/* 请求的本地时间 */
	Date requestDate;

	/**
	 * Sends one 30011 request for the given EIDs. An empty interval field becomes "5", and "0"
	 * means stop, which shows a toast instead of the waiting dialog. With showAllMode set, Begin
	 * calls this once per watch, so later responses are timed against the last call.
	 */
	private void requestPoints(String[] eids) {
		RequestState requestState = new RequestState();
		requestState.setListener(this);
		requestState.setTimeout(requestTimeout * 10);

		// 发送Request请求
		JSONObject data = new JSONObject();
		data.put("sub_action", pointSubAction);
		// The serial is narrowed to an int, which keeps only its low 32 bits.
		int TS = Long.valueOf(TimeUtil.getSerial()).intValue();
		data.put(locationTypeKey, String.valueOf(locationMode));
		data.put(regularKey, String.valueOf(pointMode));
		String delayTime = delayEdit.getText().toString();
		if (delayTime.equals("")) {
			delayTime = "5";
		}

		// Baseline for the phone-side timestamps and for the seconds difference computed in
		// onResponse.
		sendTime = Long.valueOf(TimeUtil.getTimestamp());
		requestDate = new Date();

		data.put(timeIntervalKey, delayTime);
		requestState.setRequest(JsonMessages.buildMessage(30011, TS,
				app.getToken(), null, eids, data));
		// netService is set only in onServiceConnected, so this needs the binding started in
		// onCreate to have finished.
		netService.sendRequest(requestState);
		if (!delayTime.equals("0")) {
			progressDialog.showState(1, "waiting");
			progressDialog.show();
		} else {
			ToastHelper.show(getApplication(), "结束定时打点测试.", Toast.LENGTH_LONG);
		}
	}

	/* 初始化记录文件 */
	private void ensureLogFiles() {
		// Creates the folder and the three empty log files when they are missing. IOExceptions are
		// only printed. appendLog calls this before every write, so deleted files come back.
		File file = new File(baseDir);
		if (!file.exists()) {
			file.mkdirs();
		}

		File gpsLog = new File(gpsLogPath);
		if (!gpsLog.exists()) {
			try {
				gpsLog.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File bsLog = new File(bsLogPath);
		if (!bsLog.exists()) {
			try {
				bsLog.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File cwLog = new File(cwLogPath);
		if (!cwLog.exists()) {
			try {
				cwLog.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/* 注册手表数据广播接收 */
	private void registerWatchReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.testpoint.watchdata");
		// From API 33 the receiver is registered as not exported, so it does not receive
		// broadcasts from other apps.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) registerReceiver(watchReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(watchReceiver, filter);
	}

	/* 初始化地图 */
	private void setupMap() {
		// Only the first call fetches and configures the map, but every call resets the zoom to
		// 16.
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.getUiSettings().setZoomControlsEnabled(false);
			aMap.getUiSettings().setRotateGesturesEnabled(false);
			aMap.setOnMarkerClickListener(this);
		}
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
	}

	private void initViews() {
		modeSpinner = (Spinner) findViewById(R.id.test_content);
		modeNames.add("GPS定位");
		modeNames.add("基站定位");
		modeNames.add("基站wifi定位");
		modeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, modeNames);
		modeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(modeAdapter);
		// Maps the stored mode 1..3 to spinner positions 0..2, which relies on modeNames being
		// added in mode order; the default of 1 selects GPS.
		modeSpinner.setSelection(locationMode - 1);
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (modeAdapter.getItem(position).equals("GPS定位")) {
					locationMode = 1;
				} else if (modeAdapter.getItem(position).equals("基站定位")) {
					locationMode = 2;
				} else if (modeAdapter.getItem(position).equals("基站wifi定位")) {
					locationMode = 3;
				}
				// The only place that changes pointRecord.mode, which appendLog uses to pick the
				// file. pointRecord is created in onCreate only after initViews, so this callback
				// has to arrive after that.
				pointRecord.mode = locationMode;
				prefsEditor.putInt("locationMode", locationMode);
				prefsEditor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Unlike onItemSelected, this neither persists the mode nor updates pointRecord.
				locationMode = 1;
			}
		});

		testModeBox = (CheckBox) findViewById(R.id.test_mode);
		// The box is checked before its listener is attached, so restoring the saved state writes
		// nothing back.
		if (pointMode == 0) {
			testModeBox.setChecked(false);
		} else {
			testModeBox.setChecked(true);
		}
		testModeBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							pointMode = 1;
						} else {
							pointMode = 0;
						}
						prefsEditor.putInt("pointMode", pointMode);
						prefsEditor.commit();
					}
				});
		showAllBox = (CheckBox) findViewById(R.id.show_all);
		if (showAllMode == 0) {
			showAllBox.setChecked(false);
		} else {
			showAllBox.setChecked(true);
		}
		showAllBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							showAllMode = 1;
						} else {
							showAllMode = 0;
						}
						prefsEditor.putInt("showallMode", showAllMode);
						prefsEditor.commit();
					}
				});

		beginButton = (Button) findViewById(R.id.test_begin);
		beginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One-element array. In show-all mode the loop overwrites its slot with each
				// watch's EID and sends one request per watch.
				String[] eids = { app.getUserData().getFocusWatch()
						.getEid() };

				if (showAllMode == 0) {
					requestPoints(eids);
				} else {
					for (WatchInfo w : app.getUserData()
							.getWatchList()) {
						eids[0] = w.getEid();
						requestPoints(eids);
					}
				}
			}
		});

		endButton = (Button) findViewById(R.id.test_end);
		endButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] eids = { app.getUserData().getFocusWatch()
						.getEid() };
				// Interval "0" makes requestPoints send a stop. The field keeps "0" afterwards, so
				// a later Begin also sends 0 until the user types a new interval.
				delayEdit.setText("0");

				if (showAllMode == 0) {
					requestPoints(eids);
				} else {
					for (WatchInfo w : app.getUserData()
							.getWatchList()) {
						eids[0] = w.getEid();
						requestPoints(eids);
					}
				}
			}
		});

		delayEdit = (EditText) findViewById(R.id.test_delaytime);

		watchContentView = (TextView) findViewById(R.id.point_content_watch);
		watchContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
		serviceContentView = (TextView) findViewById(R.id.point_content_service);
		serviceContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	private void bindNetService() {
		app.printLog(logTag + " initservice ");
		Intent intent = new Intent(this, NetService.class);
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				app.printLog(logTag + " onServiceConnected ");
				TestPointActivityActivity.this.netService = ((NetService.LocalBinder) binder)
						.getService();
			}
		};

		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Preferences are read before initViews because it sets widget states from them. pointRecord
	 * and progressDialog are created before any click can call requestPoints.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.test_point_activity);
		app = (TorvetorApp) getApplication();

		mapView = (MapView) findViewById(R.id.amap);
		// MapView needs the activity lifecycle forwarded, starting here.
		mapView.onCreate(arg0);

		prefs = getSharedPreferences("pointtest", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		locationMode = prefs.getInt("locationMode", 1);
		pointMode = prefs.getInt("pointMode", 0);
		showAllMode = prefs.getInt("showallMode", 0);

		initViews();
		setupMap();
		ensureLogFiles();

		bindNetService();

		registerWatchReceiver();
		pointRecord = new PointRecord(0, "", "");
		progressDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet,
				this);

	}

	/**
	 * Undoes the setup in onCreate: unbinds the service, unregisters the receiver and drops the
	 * dialog, and also clears the app's test mode.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		app.setTestMode(false);

		app.resetState();
		unbindService(serviceConnection);
		unregisterReceiver(watchReceiver);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;

	}

	/**
	 * Dispatches on CID, which must be an Integer. A 30012 is the watch's reply and is forwarded
	 * to the server; a 50012 is the server's resolved location; any other CID only closes the
	 * dialog.
	 */
	@Override
	public void onResponse(JSONObject requestJSON, JSONObject responseJSON) {
		int actionId = (Integer) responseJSON.get("CID");
		int errorCode;
		JSONObject data;

		switch (actionId) {
		case 50012:
			errorCode = JsonMessages.getResultCode(responseJSON);
			data = (JSONObject) responseJSON.get("PL");
			if (errorCode == 1 && data != null) {
				String eid = (String) data.get("EID");
				LocationInfo lInfo = parseLocation(data);
				ReceivedPoint temp = new ReceivedPoint();
				long receivedTime = Long.valueOf(TimeUtil.getTimestamp());
				// Seconds since requestDate as a float string; for example, 2500 ms gives "2.5".
				String diff = Float.toString((new Date().getTime() - requestDate
						.getTime()) / 1000.0f);

				temp.location = lInfo;

				temp.timeDiff = diff;
				temp.receivedTime = receivedTime;
				receivedPoints.put(eid, temp);

				// watchData was filled earlier by the 30012 branch or by the broadcast, so the log
				// entry pairs it with this server result.
				pointRecord.serviceData = data.toJSONString();

				String content = app.getUserData()
						.getWatchByEid(eid).getName()
						+ "       服务器数据:\n服务器事件戳："
						+ lInfo.getTimestamp()
						+ "\n城市："
						+ lInfo.getCity()
						+ "\n道路："
						+ lInfo.getRoad()
						+ "\n手机发送时间戳："
						+ sendTime
						+ "\n手机接收时间戳："
						+ receivedTime
						+ "\n时间差："
						+ diff
						+ "\n详细地址："
						+ lInfo.getDescription()
						+ "\n精度："
						+ lInfo.getAccuracy()
						+ "\n经度："
						+ lInfo.getLongitude()
						+ "\n纬度："
						+ lInfo.getLatitude()
						+ "\npoi:"
						+ lInfo.getPoi()
						+ "\nEID:"
						+ data.get("EID");

				/* 红色标出时间差到精度的部分 */
				int spaceIndex = 50;
				// startIndex is 50 plus the lengths of the non-null timestamp, city and road and
				// of both phone timestamps. endIndex adds 14 plus the lengths of the diff, the
				// non-null description and the accuracy. Example: lengths 14, 3 and 4 with two
				// 13-digit stamps give start 97; then diff "2.5", a 10-char description and
				// accuracy "30" give end 97+14+3+10+2=126.
				int startIndex;
				int endIndex;
				if (lInfo.getTimestamp() != null) {
					spaceIndex += lInfo.getTimestamp().length();
				}
				if (lInfo.getCity() != null) {
					spaceIndex += lInfo.getCity().length();
				}
				if (lInfo.getRoad() != null) {
					spaceIndex += lInfo.getRoad().length();
				}
				spaceIndex += Long.toString(sendTime).length();
				spaceIndex += Long.toString(receivedTime).length();
				startIndex = spaceIndex;
				spaceIndex += 14 + diff.length();
				if (lInfo.getDescription() != null) {
					spaceIndex += lInfo.getDescription().length();
				}
				spaceIndex += Integer.toString(lInfo.getAccuracy()).length();

				endIndex = spaceIndex;
				SpannableStringBuilder builder = new SpannableStringBuilder(
						content);
				ForegroundColorSpan 红色 = new ForegroundColorSpan(Color.RED);
				builder.setSpan(红色, startIndex, endIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				serviceContentView.setText(builder);

				/* 记录表 */
				try {
					// Write failures are only printed; the text view above has already been
					// updated.
					appendLog(pointRecord);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closed whether or not the result was usable.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		case 30012:
			errorCode = JsonMessages.getResultCode(responseJSON);
			data = (JSONObject) responseJSON.get("PL");
			if (errorCode == 1) {
				if (data != null) {
					// Payloads with another sub_action are not forwarded, but their watchData is
					// still recorded below.
					if (((Integer) data.get("sub_action")) == pointSubAction) {
						/* 这里要把data转发出去 */
						String gpsStatus = (String) data
								.get("gps");
						if (gpsStatus != null) {
							if (gpsStatus.equals("fail")) {
								watchContentView.setText("GPS location failed!");
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} else {
								// sub_action is stripped before forwarding, so neither the 50011
								// payload nor the recorded watchData contains it.
								data.remove("sub_action");
								sendServiceRequest(data);
							}
						} else {
							data.remove("sub_action");
							sendServiceRequest(data);
						}
					}
					pointRecord.watchData = data.toJSONString();
				}

			} else {
				ToastHelper.show(getApplication(), "接收设备定位失败.",
						Toast.LENGTH_LONG);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			break;
		default:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		}
	}

	/**
	 * Does the same forwarding as the 30012 branch, but for data pushed by broadcast. It does not
	 * check sub_action, and it does not close the waiting dialog.
	 */
	private BroadcastReceiver watchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.testpoint.watchdata")) {
				String anotherContent = intent.getStringExtra("watchdata");
				int errorCode = JsonMessages
						.getResultCode((JSONObject) JSONValue.parse(anotherContent));
				JSONObject data = JsonMessages
						.getPayload((JSONObject) JSONValue.parse(anotherContent));
				if (data != null) {
					if (errorCode == 1) {
						ToastHelper.show(getApplication(), "接收设备定位.",
								Toast.LENGTH_LONG);
						String gpsStatus = (String) data
								.get("gps");
						if (gpsStatus != null) {
							if (gpsStatus.equals("fail")) {
								watchContentView.setText("GPS location failed!");

							} else {
								data.remove("sub_action");
								sendServiceRequest(data);
							}
						} else {
							data.remove("sub_action");
							sendServiceRequest(data);
						}
						/* 需要记录data，然后通过网络发出去 */
						pointRecord.watchData = data.toJSONString();
						// Shown on every success path, including after a gps "fail" message set
						// just above.
						watchContentView.setText("设备信息接收正确。");
					} else {
						ToastHelper.show(getApplication(), "接收设备定位失败.",
								Toast.LENGTH_LONG);
					}
				}
			}
		}
	};

	/**
	 * Always copies the timestamp; the remaining fields are filled only when status is "1" and
	 * result.type is not "0". An empty city falls back to the province, and radius is used for
	 * both radius and accuracy.
	 */
	private LocationInfo parseLocation(JSONObject data) {
		LocationInfo info = new LocationInfo();
		info.setTimestamp(data.get("timestamp").toString());
		JSONObject result = (JSONObject) data.get("result");
		if (result != null) {
			if (data.get("status").equals("1")
					&& !result.get("type").equals("0")) {
				info.setType((Integer.valueOf((String) result.get("type"))));
				String city = (String) result.get("city");
				if (city.equals("")) {
					city = (String) result.get("province");
				}
				info.setCity(city);
				info.setDescription((String) result.get("desc"));
				info.setPoi((String) result.get("poi"));
				info.setRadius(Integer.valueOf((String) result
						.get("radius")));
				info.setAccuracy((int) Integer.valueOf((String) result
						.get("radius")));
				info.setRoad((String) result.get("road"));
				StringBuilder strLocation = new StringBuilder(
						(String) result.get("location"));
				// location is "longitude,latitude"; for example, "116.3,39.9" splits at index 5
				// into 116.3 and 39.9, and LatLng takes them in the order latitude, longitude.
				int index = strLocation.indexOf(",");
				double longitude = Double.valueOf(strLocation.substring(0,
						index));
				double latitude = Double.valueOf(strLocation
						.substring(index + 1));
				info.setLatLng(new LatLng(latitude, longitude));
				info.setLatitude(latitude);
				info.setLongitude(longitude);
				if (info.getLatLng() != null) {
					// Stored before the caller updates receivedPoints, and the markers are redrawn
					// at once.
					locationResults.put((String) data.get("EID"),
							info);
					refreshMarkers();
				}

			}
		}

		return info;
	}

	/**
	 * Clears the map and rebuilds one marker for each watch in the watch list that has a stored
	 * location. The marker title is the watch name, which onMarkerClick uses to find the watch
	 * again.
	 */
	private void refreshMarkers() {
		/* 刷新Markers */
		aMap.clear();
		if (currentMarker != null) {
			currentMarker.destroy();
		}
		markerOptions.clear();

		WatchInfo watchInfo;
		MarkerOptions markerOption;
		Iterator<WatchInfo> iterator = app.getUserData()
				.getWatchList().iterator();
		while (iterator.hasNext()) {
			watchInfo = iterator.next();
			if (locationResults.get(watchInfo.getEid()) != null) {
				markerOption = new MarkerOptions()
						.position(
								locationResults.get(watchInfo
										.getEid()).getLatLng())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.child_coordinates_0))
						.anchor(0.5f, 0.5f)

						.title(watchInfo.getName()).setFlat(true);
				markerOptions.add(markerOption);
			}

		}
		aMap.addMarkers(markerOptions, true);
	}

	private PointRecord pointRecord;

	/**
	 * A single instance is reused: watchData and serviceData are overwritten by each new message,
	 * so appendLog writes whatever pair is current.
	 */
	private class PointRecord {

		public int mode;
		public String watchData;
		public String serviceData;

		public PointRecord(int mode, String watchData, String serviceData) {
			this.mode = mode;
			this.watchData = watchData;
			this.serviceData = serviceData;
		}
	}

	private void appendLog(PointRecord pointRecord) throws IOException {
		String logPath = "";
		String header = "";
		// Any other mode, such as the initial 0, leaves logPath empty, so opening the stream fails
		// with an IOException that the caller prints.
		if (pointRecord.mode == 1) {
			logPath = gpsLogPath;
			header = "GPS Location: ";
		} else if (pointRecord.mode == 2) {
			logPath = bsLogPath;
			header = "BS Location: ";
		} else if (pointRecord.mode == 3) {
			logPath = cwLogPath;
			header = "CW Location: ";
		}
		ensureLogFiles();
		String record = "============begin=============\n"
				+ watchPrefix
				+ header
				+ pointRecord.watchData
				+ "\n"
				+ servicePrefix
				+ header
				+ pointRecord.serviceData
				+ "\n===============end=============\n";
		File file = new File(logPath);
		// Opened in append mode, so records build up across runs.
		FileOutputStream fos = new FileOutputStream(file, true);
		fos.write(record.getBytes());
		fos.flush();
		fos.close();
	}

	/**
	 * Forwards watch data as a 50011 request with the focus watch's GID added; the server answer
	 * arrives in onResponse as CID 50012.
	 */
	private void sendServiceRequest(JSONObject data) {

		RequestState requestState = new RequestState();
		requestState.setTimeout(requestTimeout);
		requestState.setListener(this);
		data.put("GID", app.getUserData().getFocusWatch()
				.getGid());
		requestState.setRequest(app.buildRequest(50011, data));
		netService.sendRequest(requestState);
	}

	@Override
	public void onConfirm() {

	}

	@Override
	public boolean onMarkerClick(Marker arg0) {

		// Looks the watch up by the marker title, so the first watch whose name matches wins.
		String label = arg0.getTitle();
		ReceivedPoint you = null;
		String content;

		Iterator<WatchInfo> iterator = app.getUserData()
				.getWatchList().iterator();
		while (iterator.hasNext()) {
			WatchInfo watch = iterator.next();
			if (watch.getName().equals(label)) {
				you = receivedPoints.get(watch.getEid());
				// Every marker comes from locationResults, and the 50012 handler fills
				// receivedPoints for the same EID right after parseLocation, so a point is
				// expected here.
				LocationInfo info = you.location;

				content = watch.getName() + "       服务器数据:\n服务器事件戳："
						+ info.getTimestamp() + "\n城市：" + info.getCity() + "\n道路："
						+ info.getRoad() + "\n手机发送时间戳：" + sendTime + "\n手机接收时间戳："
						+ you.receivedTime + "\n时间差：" + you.timeDiff + "\n详细地址："
						+ info.getDescription() + "\n精度：" + info.getAccuracy() + "\n经度：" + info.getLongitude()
						+ "\n纬度：" + info.getLatitude() + "\npoi:" + info.getPoi() + "\nEID:"
						+ watch.getEid();
				// Same span arithmetic as in onResponse. The diff and receive time are the stored
				// ones, but sendTime is the current field, so it reflects the latest request.
				int spaceIndex = 50;
				int startIndex;
				int endIndex;
				if (info.getTimestamp() != null) {
					spaceIndex += info.getTimestamp().length();
				}
				if (info.getCity() != null) {
					spaceIndex += info.getCity().length();
				}
				if (info.getRoad() != null) {
					spaceIndex += info.getRoad().length();
				}
				spaceIndex += Long.toString(sendTime).length();
				spaceIndex += Long.toString(you.receivedTime).length();
				startIndex = spaceIndex;
				spaceIndex += 14 + you.timeDiff.length();
				if (info.getDescription() != null) {
					spaceIndex += info.getDescription().length();
				}
				spaceIndex += Integer.toString(info.getAccuracy()).length();

				endIndex = spaceIndex;
				SpannableStringBuilder builder = new SpannableStringBuilder(
						content);
				ForegroundColorSpan 红色 = new ForegroundColorSpan(Color.RED);
				builder.setSpan(红色, startIndex, endIndex,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				serviceContentView.setText(builder);
				break;
			}
		}

		// Returning false lets the map's default marker handling run as well.
		return false;
	}
}
