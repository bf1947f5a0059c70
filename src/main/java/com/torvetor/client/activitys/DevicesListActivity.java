/*
 * Shows the current user's watches as a list, each row with nickname, signal icon, battery or
 * state text, last known address and head image; tapping a row opens the main screen for that
 * watch. onCreate binds NetService, and once it is connected with a ready websocket, each watch
 * gets a battery/signal key request and a queued request. Watches with a stale or missing location
 * are also flagged for refresh, and a background task clears that flag two minutes later. onResume
 * rebuilds the rows from app state and the local location store, and onPause clears them so the
 * next rebuild starts empty.
 */
package com.torvetor.client.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.services.NetService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import app.chat.LocationDao;
import app.model.LocationInfo;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.BackgroundTask;
import app.util.ImageLoader;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONObject;

public class DevicesListActivity extends NormalActivity implements ResponseListener {

	private final String TAG = DevicesListActivity.class.getSimpleName();

	private TextView titleView;
	private ImageButton backButton;
	private TextView addButton;
	private ImageButton menuButton;
	private ListView deviceList;
	private DeviceListAdapter adapter;
	private TorvetorApp app = null;
	/**
	 * One map per watch row, filled by loadDevices under the keys name, signal, battery, address,
	 * content, img and eid; the adapter holds this same list, so clearing it here also empties the
	 * list view's data.
	 */
	private ArrayList<HashMap<String, Object>> deviceItems = new ArrayList<HashMap<String, Object>>();
	private ServiceConnection serviceConnection;
	private NetService netService = null;
	
	/**
	 * Parses the argument as a yyyyMMddHHmmssSSS timestamp and returns whole seconds from then
	 * until now, e.g. a stamp 15 minutes old gives 900. A future stamp gives a negative value, and
	 * null or an unparsable string gives 0.
	 */
	private long secondsSince(String eid) {
		long seconds = 0;
		if(eid == null) {
			return 0;
		}
		Date last = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		try {
			last = dateFormat.parse(eid);
			seconds = ((new Date()).getTime() - last.getTime()) / 1000;
		} catch(Exception e) {
			e.printStackTrace();
		}

		return seconds;
	}

	private void bindNetService() {
		app.writeLog("AllDevicesActivity initservice ");
		this.serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				app.writeLog("AllDevicesActivity onServiceConnected ");
				// The binder is cast to NetService.LocalBinder; any other binder type would throw
				// ClassCastException here.
				DevicesListActivity.this.netService = ((NetService.LocalBinder) service).getService();
				if (DevicesListActivity.this.netService != null) {
					// All per-watch requests below are skipped if the websocket is not ready at
					// the moment of connection.
					if(DevicesListActivity.this.netService.isWebsocketReady()) {
						String eid = null;
						for(WatchInfo watch: app.getWatchInfoList()) {
							eid = watch.getEid();
							
							// A refresh is started when there is no stored location, or its id
							// stamp is more than 600 s old or more than 600 s ahead, and flight
							// mode is off. E.g. 11 minutes old gives 660 > 600 and qualifies,
							// while 5 minutes old gives 300 and does not; an unparsable id gives 0
							// and never qualifies.
							if((watch.getLocation() == null || (DevicesListActivity.this.secondsSince(watch.getLocation().getId()) > 10 * 60)
									|| (DevicesListActivity.this.secondsSince(watch.getLocation().getId()) + (10*60) < 0))
									&& !app.isFlightModeEnabled()){
								// Marks this watch as awaiting a location refresh; the task below
								// resets the flag after its wait.
								app.getLocationRefreshFlags().put(eid, true);
								
								new BackgroundTask<String, Long, String>() {

									@Override
									protected String doInBackground(
											String... eid) {
										String e = eid[0];
										try {
											// Waits 120000 ms (two minutes) before passing the eid
											// on to onPostExecute; an interrupt ends the wait
											// early, but the eid is still returned.
											Thread.sleep(2 * 60 * 1000);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
										return e;	
									}

									@Override
									protected void onPostExecute(String result) {
										super.onPostExecute(result);
										// Unboxing needs a non-null entry for this eid; the put
										// above stores one before the task starts.
										if ((Boolean) app.getLocationRefreshFlags().get(result)) {
											app.getLocationRefreshFlags().put(result, false);
										}

									}

									@Override
									protected void onPreExecute() {
										super.onPreExecute();

									}

								}.execute(eid);

							}
							// Battery and signal levels are requested for every watch, whether or
							// not its location was stale, with this activity as the response
							// listener.
							String[] keys = {"battery_level", "signal_level"};
							DevicesListActivity.this.netService.requestKeys(eid, keys, DevicesListActivity.this);
							// Queues request code 50031 for this watch, with a fixed key built by
							// TimeUtil.timeToKey and a size of 1.
							sendRequest(eid, TimeUtil.timeToKey("21000101010101" + "001"), 1);
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {

			}
		};
		// BIND_AUTO_CREATE starts NetService if needed; onServiceConnected runs later,
		// asynchronously, after this call returns.
		this.bindService(new Intent(this, NetService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Appends one row map per watch in the current user's watch list; it never clears deviceItems,
	 * so callers must empty the list first or the rows repeat.
	 */
	private void loadDevices(){
		LocationDao dao = LocationDao.getInstance(DevicesListActivity.this);
		dao.readLocation(app.getCurUser().getEid());
		LocationInfo li;
		for (int i = 0; i < app.getCurUser().getWatchList().size(); i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", app.getCurUser().getWatchList().get(i).getNickname());
			item.put("signal", getSignalIconRes(app.getCurUser().getWatchList().get(i).getEid()));
			String battery = getBatteryText(app.getCurUser().getWatchList().get(i).getEid());
			item.put("battery", battery);
			// Battery text containing the power-off marker sets signal to -1, which makes the
			// adapter hide the signal icon.
			if (battery != null && battery.length() > 0) {
				if (battery.contains("关机")) {
					item.put("signal", -1);
				}
			}

			li=LocationDao.getInstance(DevicesListActivity.this).readLocation(app.getCurUser().getWatchList().get(i).getEid());
			if (li != null)
			{
				item.put("address", li.getName());
				// Location ids are timestamps whose characters 8 to 11 are HHmm, so an id with
				// 0930 there shows as 09:30.
				String temp=li.getId().substring(8, 10)+":"+li.getId().substring(10, 12);

				Date day = TimeUtil.parseTime(li.getId()) ;
				// An update from today shows only the time; an older one shows the full date and
				// time in yyyy-M-dd HH:mm form.
				if(isSameDay(day, new Date(System.currentTimeMillis() ))) {
					item.put("content", "更新于"+temp);
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm");
					item.put("content", "更新于" + sdf.format(day));
				}
			} else
			{
				//if no GPS info available
				item.put("address", getResources().getString(R.string.null_location));
				item.put("content", getResources().getString(R.string.null_location_other));
			}

			item.put("img", app.getCurUser().getWatchList().get(i).getHeadUrl());
			item.put("eid", app.getCurUser().getWatchList().get(i).getEid());
			deviceItems.add(item);
		}
	}
	
	/**
	 * Runs on every onResume: it rewires all views and listeners, reloads the rows and sets a new
	 * adapter over the refilled deviceItems.
	 */
	private void setupViews(){
		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(getString(R.string.devices_list) + "(" + String.valueOf(app.getCurUser().getWatchList().size())  + ")");

		backButton = (ImageButton)findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(DevicesListActivity.this,MainActivity.class);
				// Needs a focused watch; if getFocusWatch returns null, this click would throw.
				intent.putExtra("eid",app.getCurUser().getFocusWatch().getEid());
				startActivity(intent);
				overridePendingTransition(0, R.anim.activity_slide_out_right);
			}
			
		});
		menuButton=(ImageButton)findViewById(R.id.iv_title_menu);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setBackground(getResources().getDrawable(R.drawable.map_show_selector));
		menuButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				app.setIntValue("alldevices_mode", 1);
				Intent intent=new Intent(DevicesListActivity.this,AllDevicesActivity.class);
				startActivity(intent);
			}
			
		});
		addButton = (TextView)findViewById(R.id.iv_alarm_add_btn);

		addButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// At most 10 watches: with 10 bound, 10 + 1 > 10 shows the limit toast; with 9
				// bound, the bind screen opens.
				if(app.getCurUser().getWatchList().size() +1 > 10) {
					ToastHelper.showTextToast(DevicesListActivity.this, "您最多只能添加10个定位电话");
				} else {
					Intent intent=new Intent(DevicesListActivity.this,BindNewActivity.class);
					startActivity(intent);
				}

			}
			
		});
		deviceList =  (ListView)findViewById(R.id.deviceslist);
		loadDevices();
		adapter = new DeviceListAdapter(this,deviceItems);
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3){
				// position indexes deviceItems directly, which matches the adapter's rows because
				// both use the same list.
				String key=(String) deviceItems.get(position).get("eid");
				app.setFocusWatch(app.getCurUser().getWatchByEid(key));

				Intent intent=new Intent(DevicesListActivity.this,MainActivity.class);
		        intent.putExtra("eid",key);
		        startActivity(intent);
		        finish();
			}
			
		});
	}

	/**
	 * Compares calendar year, month and day of month in the default time zone, ignoring the time
	 * of day.
	 */
	private static boolean isSameDay(Date d1, Date d2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);

		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);

		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.DATE) == c2.get(Calendar.DATE);
	}
	
	/**
	 * Adapter over the shared deviceItems list; a row's position also serves as its item id.
	 */
	private class DeviceListAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private Context context;
		private ArrayList<HashMap<String, Object>> items;

		public DeviceListAdapter(Context context, ArrayList<HashMap<String, Object>> items){
			this.context = context;
			this.items = items;
			this.inflater = LayoutInflater.from(context);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// Child views are looked up once per new row and cached in a ViewHolder tag, so reused
			// rows skip findViewById.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.deivces_list_item, null);
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.signalIcon = (ImageView)convertView.findViewById(R.id.signal);
				holder.batteryView = (TextView)convertView.findViewById(R.id.battery);
				holder.contentView = (TextView)convertView.findViewById(R.id.content);
				holder.addressView = (TextView)convertView.findViewById(R.id.address);
				holder.headView = (ImageView)convertView.findViewById(R.id.head);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.nameView.setText((String)items.get(position).get("name"));
			// signal holds either a drawable resource id or -1, which hides the icon.
			if((Integer)items.get(position).get("signal") != -1){
				holder.signalIcon.setBackgroundResource((Integer) items.get(position).get("signal"));
			} else {
				holder.signalIcon.setVisibility(View.GONE);
			}
			holder.batteryView.setText((String) items.get(position).get("battery"));
			holder.contentView.setText((String)items.get(position).get("content"));
			holder.addressView.setText((String)items.get(position).get("address"));
			
			String imgUrl = (String)items.get(position).get("img");
			final String eid = (String)items.get(position).get("eid");
			
			// Gets the head image from the app, passing default_dog, and masks it with
			// mask_head_list; if the masked bitmap is null, dog_head_portrait is set as the
			// background instead.
			BitmapDrawable progress = (BitmapDrawable) getApp().getHeadDrawable(
					DevicesListActivity.this.getResources(), imgUrl, eid, R.drawable.default_dog);
			Bitmap bitmap = ImageLoader.maskBitmap(
					BitmapFactory.decodeResource(DevicesListActivity.this.getResources(), R.drawable.mask_head_list), progress);

			if(bitmap == null) {
				//用默认的图片
				holder.headView.setBackgroundResource(R.drawable.dog_head_portrait);
			} else {
				holder.headView.setImageBitmap(bitmap);
			}
			return convertView;
		}
	}

	private class ViewHolder{
		public TextView nameView;
		public ImageView signalIcon;
		public TextView batteryView;
		public TextView contentView;
		public TextView addressView;
		public ImageView headView;
	}

	/**
	 * Stored values under eid + "signal_level" are either "level" or "stamp_level"; a stamp 24 h
	 * or more away from now returns -1, which hides the icon. Otherwise the level maps to five
	 * icons in 20-point bands: 45 gives electricity_3 and 80 or more gives electricity_5. A
	 * missing entry defaults to "0" and gives electricity_1, while a non-numeric level makes
	 * Integer.parseInt throw.
	 */
	private int getSignalIconRes(String eid) {

		String value_ = app.getStringValue(eid + "signal_level", "0");

		String prefix = extractPrefix(value_);

		if(prefix != null) {
			Date ts = TimeUtil.parseTime(prefix);
			if(Math.abs(System.currentTimeMillis() - ts.getTime()) >=  24 * 60 * 60 * 1000) {
				//only valid for 24 hours
				return -1;
			}
		}

		String value = extractValue(value_);
		int signalLevel = value == null ? 0 : Integer.parseInt(value);
		if(signalLevel < 20) {
			return R.drawable.electricity_1;
		}
		if(signalLevel >= 20 && signalLevel < 40) {
			return R.drawable.electricity_2;
		}
		if(signalLevel >=40 && signalLevel < 60) {
			return R.drawable.electricity_3;
		}
		if(signalLevel >=60 && signalLevel < 80) {
			return R.drawable.electricity_4;
		}
		if(signalLevel >=80 ) {
			return R.drawable.electricity_5;
		}
		return R.drawable.electricity_1;
	}
	@Override
	public void onResponse(JSONObject key, JSONObject response) {
	}

	/**
	 * Wraps EID, Key and Size into request code 50031 and puts it at the head of NetService's
	 * queue; netService must already be bound, or this throws NullPointerException.
	 */
	private void sendRequest(String eid, String timeStamp, int size) {
		RequestState rs = new RequestState();
		rs.setCallback(this);
		JSONObject j = new JSONObject();
		j.put("EID", eid);
		j.put("Key", timeStamp);
		j.put("Size", size);
		rs.setResponse(app.obtainRequestMessage(50031, j));
		this.netService.enqueueFirst(rs);
	}

	/**
	 * Splits on underscore: "85" gives "85" and "s_85" gives "85", while blank input, the literal
	 * "null" or three or more parts give null.
	 */
	private String extractValue(String value) {
		if (StringUtils.isBlank(value) || value.equals("null") ) {
			return null;
		} else {
			String[] splited = value.split("_");
			switch (splited.length) {
				case 1:
					return splited[0];
				case 2:
					return splited[1];
				default:
					return null;
			}
		}
	}

	/**
	 * Counterpart of extractValue: only a two-part value returns something, its first part, e.g.
	 * "s_85" gives "s".
	 */
	private String extractPrefix(String value) {
		if(StringUtils.isBlank(value) || value.equals("null")) {
			return null;
		} else {
			String[] splited = value.split("_");
			switch(splited.length) {
				case 1:
					return null;
				case 2:
					return splited[0];
				default:
					return null;
			}
		}
	}

	/**
	 * Returns a single space for an unknown watch. If the last state time is 24 h or more old, it
	 * records state 4 and returns the unknown text; otherwise the text is chosen from the state
	 * code and battery level.
	 */
	private String getBatteryText(String eid) {
		Integer s = app.getWatchStateMap().get(eid);

		if (app.getCurUser().getWatchByEid(eid) == null)
			return " ";
		int bLevel=app.getCurUser().getWatchByEid(eid).getBatteryLevel();
		String batteryStr= "电量" + bLevel + "%";

		Long ts = app.getWatchStateTimeMap().get(eid);
		if (app.getWatchStateTimeMap() != null && ts != null && ts != 0 && System.currentTimeMillis() - ts >= 24 * 60 * 60 * 1000) {
			app.setWatchState(eid, 4);
			return getString(R.string.watch_state_unknown);
		}
		// states: 1, 8 on; 2 off; 7 off for low power; 3 flight; 4 unknown
		if(s == null || s == 1 || s == 8){
			if(bLevel==0)
				return getString(R.string.watch_state_low_power_off);
			else if(bLevel>0 && bLevel<=15){
				batteryStr = "电量" + bLevel + "%，请及时充电";
				if(bLevel<=5)
					batteryStr = "电量" + bLevel + "%，可能会自动关机，请及时充电";
				return batteryStr;
			} else {
				return "电量" + bLevel + "%";
			}
		}else if(s == 2){
			return getString(R.string.watch_poweroff_prompt); //关机
		} else if(s == 7){
			return getString(R.string.watch_state_low_power_off);//电量不足关机
		} else if (s == 3 && app.isFlightModeEnabled()) {
			batteryStr = "电量" + bLevel + "%，" + getString(R.string.watch_state_flight);
			return batteryStr;
		} else if(s == 4){
			return getString(R.string.watch_state_unknown);//未知
		} else {
			return "电量" + bLevel + "%";
		}

}

@Override
public void onBackPressed() {
	// Opens MainActivity for the focused watch in place of the default back behaviour; this
	// activity is not finished here.
	Intent intent=new Intent(this,MainActivity.class);
	intent.putExtra("eid",app.getCurUser().getFocusWatch().getEid());
	startActivity(intent);
	overridePendingTransition(0, R.anim.activity_slide_out_right);
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_devices_list);
	this.app = (TorvetorApp)getApplication();
	// No rows are built here; onResume, which follows onCreate, calls setupViews.
	bindNetService();
}

@Override
public
boolean onKeyDown(int keyCode, KeyEvent event) {

    // The back key finishes the activity with the slide-out animation; returning false reports the
    // key as not handled.
    super.onKeyDown(keyCode, event);
    if (keyCode == KeyEvent.KEYCODE_BACK) {
    	finish();
    	overridePendingTransition(0, R.anim.activity_slide_out_right);
	}
	return false;
}
	@Override
protected void onPause() {
	super.onPause();
	// Empties the shared row list, so setupViews in the next onResume does not append duplicate
	// rows.
	deviceItems.clear();
}

@Override
protected void onResume() {
	super.onResume();
	setupViews();
}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
