/*
 * Shows the offline map city list, made of a recent-downloads section and one recommended city,
 * and lets the user start a city download. refreshCityData rebuilds the app-wide item list from
 * the map manager's city lists and the CityDao records. DownloadCityAdapter shows that same list,
 * so rebuilding it in place and notifying the adapter redraws the view. onCreate builds the list
 * before onCreateView creates the adapter. A broadcast receiver registered on the host activity
 * either downloads the item at a given index or just rebuilds the list.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;

import app.chat.CityDao;
import app.model.DownloadTask;
import app.util.DialogUtil;
import chat.DownloadCityAdapter;

public class OffLineDownloadCityManage extends Fragment{
	OffLineMapMainActivity mainActivity; 
	private TorvetorApp app;
	private ListView listView;
	private DownloadCityAdapter adapter;
	private OfflineMapManager 	mapManager = null;
	private boolean hasLoaded = false;
	
	/**
	 * Looks for an exact name match in the offline city list. If none matches, it logs the name
	 * and falls back to the Beijing entry, and it returns null only if that is missing too.
	 */
	private OfflineMapCity findCityByName(String name) {
		ArrayList<OfflineMapCity> mapCities = mapManager.getOfflineMapCityList();
		OfflineMapCity result = null;
		for (OfflineMapCity city : mapCities) {
			if (city.getCity().equals(name)) {
				result = city;
				break;
			}
		}
		if (result == null) {
			app.writeLog("getOfflineCityByName: " + name);
			for (OfflineMapCity city : mapCities) {
				if (city.getCity().equals(getString(R.string.city_beijing))) {
					result = city;
					break;
				}
			}
		}
		return result;
	}
	
	private void initListView(View view) {

		listView = (ListView)view.findViewById(R.id.list);
		
		// The adapter holds the app's shared item list, so later rebuilds of that list need only
		// notifyDataSetChanged.
		adapter = new DownloadCityAdapter(mainActivity,this,app.getOfflineCityItems(),mapManager);
		listView.setAdapter(adapter);
	}

	//rebuild the model of the listview
	private void refreshCityData() {
		// 当前已存在的所有城市
		app.getOfflineCities().clear();
		// Refills the app's cache of every known offline city.
		app.getOfflineCities().addAll(mapManager.getOfflineMapCityList());
		//my city and executing city's data
		
		app.getOfflineCityItems().clear();
		//Recommended city item
		DownloadTask cTask = new DownloadTask();
		// Rows built here use size 1 for a city row and 2 for a section header.
		cTask.setSize(1);
		String nCityName = null;
		// The recommended city is the device location's city if there is one, else the activity's
		// current city, else Beijing.
		if(app.getAccountData().getCurrentDevice().getLocation()==null||app.getAccountData().getCurrentDevice().getLocation().getCity()==null){
      		nCityName = mainActivity.currentCity;
      		
      		if(nCityName!=null){
          		cTask.setCity(findCityByName(nCityName));
      		}else{
      			//Can't locate,use default data
      			cTask.setCity(findCityByName(nCityName=getString(R.string.city_beijing)));
      		}
      		
		}else{
			nCityName = app.getAccountData().getCurrentDevice().getLocation().getCity();
			cTask.setCity(findCityByName(nCityName));
		}
		
		final String cityName = nCityName;

		//Downloaded cities without a local record are stored as complete
		boolean hit = false;
		
		ArrayList<DownloadTask> tasks = CityDao.getInstance(app).getCities();
		ArrayList<OfflineMapCity> downloads = mapManager.getDownloadOfflineMapCityList();

		// A downloaded city with no record whose file name matches gets a new record at progress
		// 100. The tasks list fetched above does not see these inserts until it is read again.
		for (OfflineMapCity m : downloads) {
			int i = 0;
			for (; i < tasks.size(); i++) {
				if (tasks.get(i).getFileName()
						.equals(m.getCity())) {
					break;
				}
			}
			if(i==tasks.size()){
					DownloadTask newTask = new DownloadTask();
					newTask.setSize(1);
					newTask.setCity(m);
					newTask.setProgress(100);
					CityDao.getInstance(app).updateCity(newTask);
			}
		}

		//Remove stored cities that are no longer in the offline city list
		ArrayList<OfflineMapCity> cCity = mapManager.getOfflineMapCityList();
		// Deletes records whose file name is no longer an offline city, except the all-cities
		// entry.
		for(int i = 0;i<tasks.size();i++){
			DownloadTask storedTask = tasks.get(i);
			boolean found = false;
			for (OfflineMapCity city : cCity) {
				if (city.getCity().equals(storedTask.getFileName())) {
					found = true;
					break;
				}
			}
			if(!found&& ! storedTask.getFileName().equals(getString(R.string.offline_all_city))){
				CityDao.getInstance(app).deleteCity(storedTask.getFileName());
			}
		}
		// Reads the records again so the inserts and deletes above are reflected.
		tasks = CityDao.getInstance(app).getCities();
		// A value of 1 means the downloads header has not been added yet. It is added once, before
		// the first record that is not the recommended city, so there is no header if that city is
		// the only record.
		int index =1;
		if (tasks.size() > 0) {
			for (DownloadTask task : tasks) {
				if (!task.getFileName().equals(cityName)) {
					if(index==1){
						index = 0;
						// //近期下载:
						DownloadTask header = new DownloadTask();
						header.setSize(2);
						header.setFileName(getString(R.string.offlinemap_city_download));
						app.getOfflineCityItems().add(header);
					}
					DownloadTask item = new DownloadTask();
					item.setSize(1);
					item.setCity(findCityByName(task.getFileName()));
					item.setDownloaded(task.getProgress());
					app.getOfflineCityItems().add(item);
				}else{
					// The recommended city's own record is not listed twice; its progress moves
					// onto cTask instead.
					hit = true;
					cTask.setDownloaded(task.getProgress());
				}
			}
		}
		//推荐城市:
		if(!hit){
			// Stores the recommended city when it has no record. Example: records for Shanghai and
			// Beijing with Beijing recommended give the items downloads header, Shanghai,
			// recommend header, Beijing with its stored progress.
			CityDao.getInstance(app).updateCity(cTask);
		}
		DownloadTask recommendHeader = new DownloadTask();
		recommendHeader.setSize(2);
		recommendHeader.setFileName(getString(R.string.offlinemap_city_recommend));
		app.getOfflineCityItems().add(recommendHeader);
		app.getOfflineCityItems().add(cTask);
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be OffLineMapMainActivity and must have its offlineMapManager set before
		// this runs, because refreshCityData uses it at once.
		mainActivity = (OffLineMapMainActivity)getActivity();
		app = (TorvetorApp)mainActivity.getApplication();
		mapManager = mainActivity.offlineMapManager;
		refreshCityData();
	}
	
	
	public void onDownloadEvent(int eachType, int statusCode, String name) {
		//download status
		LogUtil.info("downLoad by offcity:  " + eachType + ":"
				+ statusCode + ":" + name + ":");
		// Only redraws, and the adapter exists only after onCreateView.
		adapter.notifyDataSetChanged();
	}
	
	
	private BroadcastReceiver receiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view pager is passed for layout parameters only; the pager attaches the view itself.
		View view = inflater.inflate(R.layout.activity_offlinemap,(ViewGroup) getActivity().findViewById(R.id.viewpager),false);
		initListView(view);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.torvetor.client.action.select.offline")) {
					mainActivity.setSearchOpened(false);
					// A missing index gives -1, which means rebuild the list without downloading.
					int index = intent.getIntExtra("index", -1);
					if(index!=-1){
						downloadSelectedCity(context,index);
					}else{
						refreshCityData();
						adapter.notifyDataSetChanged();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torvetor.client.action.select.offline");
		// Registered on the activity, which means onDestroyView has to unregister it there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) mainActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else mainActivity.registerReceiver(receiver, filter);
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (receiver != null) {
			try{
				// Exceptions are ignored, so unregistering a receiver that is not registered does
				// nothing.
				mainActivity.unregisterReceiver(receiver);
			}catch(Exception e){
				
			}
			receiver = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Exceptions here are ignored as well.
			mainActivity.unregisterReceiver(receiver);
		}catch(Exception e){
			
		}
	}
	
	private void downloadSelectedCity(final Context context,final int index){
		// An out-of-range index returns before any rebuild.
		if (index < 0 || index >= app.getOfflineCityItems().size()) {
			return;
		}
		// The task is read before refreshCityData clears and refills the list, so it keeps the
		// entry the user picked.
		final  DownloadTask task = app.getOfflineCityItems().get(index);
		refreshCityData();
		adapter.notifyDataSetChanged();
		if (task == null || task.getCity() == null) {
			return;
		}
		// When the network type is 1, a dialog first shows the size in MB cut to one decimal.
		// Example: 16,000,000 bytes is 15.258 MB, times 10 is 152.58, cut to 152, giving 15.2.
		// Only the continue button's listener starts the download.
		if(mainActivity.getNetworkType()==1){
			DialogUtil.createDialog(context, 
					task.getCity().getCity()+getString(R.string.offlinemap_size_is)+
					(int)((task.getCity().getSize()/1024.0/1024.0)*10)/10.0+
					getString(R.string.offlinemap_download_recommend), null, 
					new DialogUtil.DialogButtonListener() {
				
				@Override
				public void onClick(View view) {
					//do nothing
				}
			}, getString(R.string.cancel), new DialogUtil.DialogButtonListener() {
				
				@Override
				public void onClick(View view) {
					try {
						mapManager.downloadByCityName(task.getCity().getCity());
					} catch (AMapException e) {
						e.printStackTrace();
						Toast.makeText(context, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}, getString(R.string.offlinemap_download_continue)).show();
		}else{
			// Otherwise the download starts at once, and an AMapException is shown as a toast.
			try {
				mapManager.downloadByCityName(task.getCity().getCity());
			} catch (AMapException e) {
				e.printStackTrace();
				Toast.makeText(context, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Redraws without rebuilding the item list.
	 */
	public void refreshAdapter(){
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
}
