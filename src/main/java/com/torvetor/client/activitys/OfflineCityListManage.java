/*
 * Shows the offline map downloads as a fragment: two header rows for the current city and the
 * all-city entry, followed by an expandable list of province groups with their cities as children.
 * onCreate takes the offline map manager and its province list from the hosting activity.
 * onCreateView then binds the header, regroups the provinces into list groups and fills the header
 * rows, and later steps depend on that order. Taps start, resume or pause downloads through the
 * manager, and long presses offer deletion. Confirmed child-row downloads and the all-city header
 * download are also recorded as tasks on the application object and announced by broadcast.
 * refreshCityState and onOfflineMapUpdate redraw the rows from the states the manager reports.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.DownloadTask;

import app.chat.CityDao;

import app.util.ToastHelper;

import app.util.DialogUtil;

public class OfflineCityListManage extends Fragment implements View.OnClickListener{
	private OffLineMapMainActivity activity;
	/**
	 * Entries shown in the two header rows; both are looked up by name in the manager's city list,
	 * so they are null when neither the name nor the Beijing fallback is found.
	 */
	private OfflineMapCity currentCity, allCity;
	/**
	 * One flag per group position, sized in initCityList and flipped by the expand and collapse
	 * listeners; getGroupView reads it to pick the arrow image.
	 */
	private boolean[] groupExpanded;
	private CityViewHolder currentCityHolder, allCityHolder;
	private TorvetorApp app;

	/**
	 * Group rows of the list; after initCityList it holds the municipality group first, then the
	 * provinces with more than one city, then the Hong Kong and Macao group last.
	 */
	private List<OfflineMapProvince> provinces = new ArrayList<OfflineMapProvince>();
	/**
	 * Child rows keyed by group position as boxed Integer, because the adapter looks them up with
	 * autoboxed int positions; a key of any other boxed type would never match.
	 */
	private HashMap<Object, List<OfflineMapCity>> cityGroups = new HashMap<Object, List<OfflineMapCity>>();

	private OfflineMapManager mapManager = null;
	ExpandableListView listView;
	
	/**
	 * 下载城市或省份
	 * 
	 * @param name
	 */

	private void downloadCity(String name) {
 		// Names equal to the all-city string or one of the four listed municipalities are
 		// downloaded as provinces; every other name is downloaded as a city.
 		boolean byProvince = false;
 		if(name.equals(getString(R.string.offline_all_city))
 				|| name.equals(getString(R.string.city_beijing2))
 				|| name.equals(getString(R.string.city_shanghai))
 				|| name.equals(getString(R.string.city_tianjin))
 				|| name.equals(getString(R.string.city_chongqin))){
 			byProvince = true;
 		}
		// A failed download request is only printed, and the list below is still refreshed, so the
		// rows simply keep showing the manager's unchanged state.
		try {
			if (byProvince) {
				mapManager.downloadByProvinceName(name);
			} else {
				mapManager.downloadByCityName(name);
			}
		} catch (AMapException e) {
			e.printStackTrace();
		}
		
		((BaseExpandableListAdapter) adapter).notifyDataSetChanged();

	}

	private void addCityToList(final String cityname) {
		int isInList = 0; 	//0表示在正在下载列表中没有该城市
		int index = 0;  	//插入位置在正在下载栏目
		boolean found = false;
		// The new task entry carries size 1, a city and progress 0; label entries made further
		// down carry size 2 and a file name instead of a city.
		DownloadTask dTask = new DownloadTask();
		dTask.setSize(1);
		dTask.setCity(findCityByName(cityname));
		dTask.setDownloaded(1);
		dTask.setProgress(0);
		// Tasks are matched by city name, and entries without a city, such as the label entry, are
		// skipped, so a city already listed is not added or persisted again.
		for (DownloadTask download : app.getDownloadTasks()) {
			if (download.getCity() != null && download.getCity().getCity().equals(dTask.getCity().getCity())) {
				isInList = 1;
				break;
			}
		}
		// Only a new city is persisted through CityDao and inserted into the shared task list on
		// the application object.
		if(isInList==0){
			CityDao.getInstance(app).updateCity(dTask);
			// The task goes in just before the label entry: with tasks [X, label, Y] the label is
			// found at 1, the task is inserted at 1, and the list becomes [X, task, label, Y].
			int listLen = app.getDownloadTasks().size();
			for(int i=0; i<listLen; i++){  //搜索正在下载栏目，若搜到下载栏目，获取正在下载栏目下标
				if(app.getDownloadTasks().get(i).getFileName()!=null && app.getDownloadTasks().get(i).getFileName().equals(getString(R.string.offlinemap_city_download))){
					index = i;
					found = true;
					app.getDownloadTasks().add(i, dTask);
					break;
				}
			}// if no downloading item,insert downloading item at first
			// With no label entry, the new task and a fresh label entry are pushed onto the
			// front, shifting the existing entries, so the task sits at 0 and the label at 1.
			if(!found){ 
				DownloadTask headitem = new DownloadTask();
				headitem.setSize(2);
				headitem.setFileName(getString(R.string.offlinemap_city_download));
				app.getDownloadTasks().add(0, headitem);
				app.getDownloadTasks().add(0, dTask);
			}
			LogUtil.info("searchOfflineCityMap  index:" + index);
			// The same broadcast action is sent after a deletion, so whatever listens for it
			// rebuilds its view of the task list.
			Intent locIntent = new Intent("com.torvetor.client.action.select.offline");
			activity.sendBroadcast(locIntent);
		}
	}
	
	/**
	 * Sets which of the status text, download button, stop button, divider and percentage are
	 * visible for one row from the manager's state code; codes not listed in any branch fall
	 * through to the plain download layout.
	 */
	private void updateCityView(final CityViewHolder holder, String cityname, int status, int completecode, long size) {

		if (status == 4) { // have installed
			holder.statusText.setText(getString(R.string.offlinemap_installed));
			holder.statusText.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.stopButton.setVisibility(View.INVISIBLE);
			holder.divider.setVisibility(View.INVISIBLE);
			holder.scheduleText.setVisibility(View.INVISIBLE);
			// Bytes become megabytes truncated to one decimal: 10,000,000 bytes gives 9.5367,
			// times 10 is 95.367, cast to 95, divided by 10 is 9.5, shown as "9.5MB".
			holder.sizeText.setText((int)(size/1024.0/1024.0*10)/10.0 + "MB");

		} else if (status == 7) { // new version available
			holder.statusText.setVisibility(View.INVISIBLE);
			holder.stopButton.setVisibility(View.INVISIBLE);
			holder.divider.setVisibility(View.INVISIBLE);
			holder.scheduleText.setVisibility(View.INVISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.downloadButton
					.setBackgroundResource(R.drawable.btn_small_mapupdate_selector);
			holder.sizeText.setText((int)(size/1024.0/1024.0*10)/10.0 + "MB");
			// Only this branch writes the name text, appending the new-version note in grey; every
			// other branch leaves the name as the caller set it.
			holder.nameText.setText(Html.fromHtml(cityname+"<font color='#b5b5b4'>("+getString(R.string.offlinemap_has_new)+")</font>"));

		} else if (status == 0) { // downloading
			// The stop button is shown here with the stop image; the paused or failed branch
			// reuses the same button with the download image, so its click handler decides the
			// action from the state.
			holder.scheduleText.setText(completecode + "%");
			holder.statusText.setVisibility(View.INVISIBLE);
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.stopButton.setVisibility(View.VISIBLE);
			holder.stopButton
					.setBackgroundResource(R.drawable.btn_small_stop_selector);
			holder.divider.setVisibility(View.VISIBLE);
			holder.scheduleText.setVisibility(View.VISIBLE);
			holder.sizeText.setText((int)(size/1024.0/1024.0*10)/10.0 + "MB");
		} else if (status == 2) { // waiting download
			holder.statusText.setText(getString(R.string.offlinemap_download_waiting));
			holder.statusText.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.stopButton.setVisibility(View.INVISIBLE);
			holder.divider.setVisibility(View.INVISIBLE);
			holder.scheduleText.setVisibility(View.INVISIBLE);
			holder.sizeText.setText((int)(size/1024.0/1024.0*10)/10.0 + "MB");
		} else if (status == 1) { // unzip
			holder.statusText.setText(getString(R.string.offlinemap_download_unzip));
			holder.scheduleText.setText(completecode + "%");
			holder.statusText.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.stopButton.setVisibility(View.INVISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
			holder.scheduleText.setVisibility(View.VISIBLE);
			holder.sizeText.setText((int)(size/1024.0/1024.0*10)/10.0 + "MB");
		} else if (status == 3 
				|| status == -1
				|| status == 102
				|| status == 101
				|| status == 103) { // paused or failed
			holder.statusText.setVisibility(View.INVISIBLE);
			holder.stopButton.setVisibility(View.VISIBLE);
			holder.stopButton.setBackgroundResource(R.drawable.btn_small_download_selector);
			holder.scheduleText.setText(completecode + "%");
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
			holder.scheduleText.setVisibility(View.VISIBLE);
			holder.sizeText.setText((int)(size/1024.0/1024.0*10)/10.0 + "MB");
		} else { // download
			// This is the layout for any code not matched above, including states never
			// downloaded.
			holder.statusText.setVisibility(View.INVISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.stopButton.setVisibility(View.INVISIBLE);
			holder.divider.setVisibility(View.INVISIBLE);
			holder.scheduleText.setVisibility(View.INVISIBLE);
			holder.downloadButton.setBackgroundResource(R.drawable.btn_small_download_selector);
			holder.sizeText.setText((int)(size/1024.0/1024.0*10)/10.0 + "MB");
		}
	}

	/**
	 * Linear search of the manager's city list by exact name; the first match wins.
	 */
	private OfflineMapCity findCityByName(String cityName) {
		ArrayList<OfflineMapCity> cityList = this.mapManager
				.getOfflineMapCityList();
		OfflineMapCity city = null;
		for (OfflineMapCity city2 : cityList) { // search in cities
			if (city2.getCity().equals(cityName)) {
				city = city2;
				break;
			}
		}
		if (city == null) { // fall back to Beijing
			// A miss is written to the application log before the fallback search runs.
			app.writeLog("getOfflineCityByName: " + cityName);
			for (OfflineMapCity city2 : cityList) {
				if (city2.getCity().equals(getString(R.string.city_beijing))) {
					city = city2;
					break;
				}
			}
		}

		// Null when neither the requested name nor the Beijing string matches a city; callers
		// dereference the result directly.
		return city;
	}

	/**
	 * Splits the manager's provinces into list groups: provinces whose city list does not have
	 * exactly one city keep their own group, and single-city provinces are gathered into a new
	 * first group. It also resolves the header cities and sizes groupExpanded.
	 */
	private void initCityList() {
		// current & all
		resolveDefaultCities();
		
		// provinces
		List<OfflineMapProvince> temp = new ArrayList<OfflineMapProvince>(); // 2个以下城市的直辖市List
		List<OfflineMapCity> chinazhixia = new ArrayList<OfflineMapCity>(); // 直辖市列表
		List<OfflineMapCity> chinagang = new ArrayList<OfflineMapCity>(); // 港澳台列表
		List<OfflineMapCity> allcity = new ArrayList<OfflineMapCity>(); // 全国列表
		
		// Trace: provinces [A with 3 cities, B with 1, C with 5] give keys 1 to A and 2 to C, and
		// B goes to the municipality list; after the inserts and removals below the groups are
		// [municipalities, A, C, Hong Kong and Macao] at keys 0 to 3.
		int len_provinces = this.provinces.size();
		// Starts at 1 because key 0 is kept for the municipality group.
		int groupIndex = 1;
		for (int i = 0; i < len_provinces; i++) {
			OfflineMapProvince province = this.provinces.get(i);
			List<OfflineMapCity> childAry = new ArrayList<OfflineMapCity>();
			OfflineMapCity city = provinceToCity(province);

			if (province.getCityList().size() != 1) {
				
				childAry.addAll(province.getCityList());
				cityGroups.put(groupIndex++, childAry);
			} else {
				chinazhixia.add(city);
				// temp holds the single-city provinces, which are removed from the group list
				// below and then checked again for Hong Kong, Macao and the all-city entry.
				temp.add(province);// 添加到移除列表
			}
		}
		// 城市总数加1，存放直辖市城市列表
		OfflineMapProvince chinaProvince = new OfflineMapProvince();
		chinaProvince.setProvinceName(getString(R.string.city_zhixia));
		// The new group goes first, so a province at loop index i now sits at position i + 1. After
		// removeAll, the remaining provinces line up with the cityGroups keys.
		provinces.add(0, chinaProvince);
		// 移除只有2个以下城市的城市和全国项
		provinces.removeAll(temp);

		// 添加其它项
		OfflineMapProvince otherProvince = new OfflineMapProvince();
		otherProvince.setProvinceName(getString(R.string.city_gangao));
		// Appended after removeAll, so its position is provinces.size() - 1, the same key under
		// which the Hong Kong and Macao cities are stored.
		provinces.add(provinces.size(), otherProvince);

		// 处理temp，添加到chinagang列表
		for (OfflineMapProvince province : temp) {
			// Matching uses contains on the province name, so any name including the Hong Kong or
			// Macao string goes to the last group; those entries also stay in the municipality
			// list built above.
			if (province.getProvinceName().contains(getString(R.string.city_hong_kong))
					|| province.getProvinceName().contains(getString(R.string.city_macao))) {
				chinagang.add(provinceToCity(province));
				continue;
			} else if (province.getProvinceName().contains(getString(R.string.offline_all_city))) {
				allcity.add(provinceToCity(province));
				continue;
			}

		}
		try {
			// Each remove shifts later entries left, so three calls at index 4 drop the entries
			// first at 4, 5 and 6; with five or six entries the later calls throw, the throw is
			// printed, and the removals already done stay.
			chinazhixia.remove(4); // 移除直辖市列表中第5项起的三项
			chinazhixia.remove(4);
			chinazhixia.remove(4);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
		// 添加直辖市城市列表到列表cityGroups中
		cityGroups.put(0, chinazhixia);
		// 插入 港澳台城市列表到最后一项
		cityGroups.put(provinces.size() - 1, chinagang);

		// Sized only after the last group is added, so it has one flag per group row including the
		// Hong Kong and Macao group.
		groupExpanded = new boolean[provinces.size()];
	}
	
	/**
	 * Fills the two header rows and wires the group and long-press listeners; it needs the holders
	 * from bindHeaderViews and groupExpanded from initCityList, which is why onCreateView calls it
	 * last.
	 */
	private void refreshHeader(){
		if (this.currentCity == null) {
			this.currentCity = this
					.findCityByName(getString(R.string.city_beijing));
		}
		
		if (this.allCity == null) {
			this.allCity = this.findCityByName(getString(R.string.offline_all_city));
		}
		
		this.currentCityHolder.nameText.setText(this.currentCity.getCity());
		
		this.currentCityHolder.sizeText.setText((int)(currentCity.getSize()/1024.0/1024.0*10)/10.0 + "MB");
		this.allCityHolder.nameText.setText(this.allCity.getCity());
		this.allCityHolder.sizeText.setText((int)(allCity.getSize()/1024.0/1024.0*10)/10.0 + "MB");
		
		this.updateCityView(this.currentCityHolder, this.currentCity.getCity(),
				this.currentCity.getState(), this.currentCity
						.getcompleteCode(), this.currentCity.getSize());
		this.updateCityView(this.allCityHolder, this.allCity.getCity(),
				this.allCity.getState(), this.allCity.getcompleteCode(), this.allCity.getSize());
		
		// group expand state
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Indexed by group position, the same index space as provinces, so groupExpanded
				// must already match the group count when a group expands.
				groupExpanded[groupPosition] = false;
			}
		});
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				groupExpanded[groupPosition] = true;
			}
		});

		// Returning false leaves the long press unconsumed; the dialog is still shown by
		// confirmDelete.
		this.currentCityHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				confirmDelete(currentCity.getCity());
				return false;
			}
		});
		this.allCityHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				confirmDelete(allCity.getCity());
				return false;
			}
		});
	}
	
	/**
	 * Binds the two header rows from the inflated header layout; the second row uses ids ending in
	 * 1, and onClick tells the rows apart by these ids.
	 */
	private void bindHeaderViews (View view){
		
		
		currentCityHolder = new CityViewHolder();
		currentCityHolder.nameText = (TextView) view
				.findViewById(R.id.city_name);
		currentCityHolder.sizeText = (TextView) view
				.findViewById(R.id.city_size);
		currentCityHolder.statusText = (TextView) view
				.findViewById(R.id.city_download_text);
		currentCityHolder.downloadButton = (ImageButton) view
				.findViewById(R.id.city_download_btn);
		currentCityHolder.stopButton = (ImageButton) view
				.findViewById(R.id.city_stop_btn);
		currentCityHolder.divider = (TextView) view
				.findViewById(R.id.view_decollator);
		currentCityHolder.scheduleText = (TextView) view
				.findViewById(R.id.view_schedule);
		currentCityHolder.layout = (RelativeLayout) view
				.findViewById(R.id.city_layout);

		currentCityHolder.downloadButton.setOnClickListener(this);
		currentCityHolder.stopButton.setOnClickListener(this);
		// The header row layouts are made long-clickable here, while their long-press listeners
		// are only set in refreshHeader.
		currentCityHolder.layout.setLongClickable(true);

		allCityHolder = new CityViewHolder();

		allCityHolder.nameText = (TextView) view
				.findViewById(R.id.city_name1);
		allCityHolder.sizeText = (TextView) view
				.findViewById(R.id.city_size1);
		allCityHolder.statusText = (TextView) view
				.findViewById(R.id.city_download_text1);
		allCityHolder.downloadButton = (ImageButton) view
				.findViewById(R.id.city_download_btn1);
		allCityHolder.stopButton = (ImageButton) view
				.findViewById(R.id.city_stop_btn1);
		allCityHolder.divider = (TextView) view
				.findViewById(R.id.view_decollator1);
		allCityHolder.scheduleText = (TextView) view
				.findViewById(R.id.view_schedule1);
		allCityHolder.layout = (RelativeLayout) view
				.findViewById(R.id.city_layout1);

		allCityHolder.downloadButton.setOnClickListener(this);
		allCityHolder.stopButton.setOnClickListener(this);
		allCityHolder.layout.setLongClickable(true);
	}
	
	/**
	 * Picks the current city from the saved location's city name, then from the activity's current
	 * city name, then from the Beijing string; each goes through findCityByName, so an unknown
	 * name still lands on Beijing.
	 */
	private void resolveDefaultCities(){
		// 初始化当前城市与全国
				this.currentCity = new OfflineMapCity();
				if (app.getAppData().getLocation().getCityInfo() != null
						&& app.getAppData().getLocation().getCityInfo().getCityName() != null) {
					this.currentCity = this.findCityByName(app.getAppData().getLocation().getCityInfo()
							.getCityName());
				} else if(activity.currentCity != null){
					this.currentCity = this
							.findCityByName(activity.currentCity);
				}else{
					this.currentCity = this
							.findCityByName(getString(R.string.city_beijing));
				}
				// The fresh object is replaced on the next line by the manager's entry found by
				// the all-city name.
				this.allCity = new OfflineMapCity();
				this.allCity = this.findCityByName(getString(R.string.offline_all_city));
	}
	
	/**
	 * Inflates the header and puts it above the groups; the adapter is attached before
	 * initCityList builds the groups, so the groups must be ready before the list first lays out.
	 */
	private void setupListView(View view){
		
		View headerView = RelativeLayout.inflate(activity, R.layout.offlinemap_group_headerview, null);
		bindHeaderViews(headerView);
		
		// main list
		listView = (ExpandableListView) view
				.findViewById(R.id.list);
		listView.setGroupIndicator(null);
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
	}
	
	/**
	 * The status argument is a caller flag, not a manager state: only 1 also redraws the
	 * current-city header and records the city as a download task. The header's current-city
	 * button passes 0, while the all-city button and child rows pass 1.
	 */
	private void startDownload(final String cityname, long size, final int status){
		int type = this.activity.getNetworkType();
		switch (type) {
		case 2:
		case 3:
			downloadCity(cityname);
			// The header is redrawn only when the downloaded name equals the current city's name.
			if (status == 1) {
				if (cityname.equals(currentCity.getCity())) {
					updateCityView(currentCityHolder, currentCity.getCity(),
							currentCity.getState(), currentCity
									.getcompleteCode(), currentCity
									.getSize());
				}
				addCityToList(cityname);
			}

			break;
		case 1: // ask before downloading
			DialogUtil.createDialog(
					activity,
					cityname
							+ getString(R.string.offlinemap_size_is)
							+ ((int) (size / 1024.0 / 1024.0 * 10)) / 10.0
							+ getString(R.string.offlinemap_download_recommend),
				null,
				new DialogUtil.DialogButtonListener() {
					
					// Cancel button of the dialog; it leaves the download unstarted.
					@Override
					public void onClick(View v) {
						
					}
				}, getString(R.string.cancel),
				new DialogUtil.DialogButtonListener() {

					// The continue button runs the same steps as the direct download case above.
					@Override
					public void onClick(View v) {
						downloadCity(cityname);
						if (status == 1) {
							if (cityname.equals(currentCity.getCity())) {
								updateCityView(currentCityHolder, currentCity.getCity(),
										currentCity.getState(), currentCity
												.getcompleteCode(),
										currentCity.getSize());
							}
							addCityToList(cityname);
						}

					}
				}, getString(R.string.offlinemap_download_continue)).show();
			break;
		case 0: // no network
			ToastHelper.showMultilineToast(activity, getString(R.string.offlinemap_check_network),
					Toast.LENGTH_SHORT);
			break;
		}
	}
	
	/**
	 * The arguments are not read; both header rows and all child rows are redrawn from the states
	 * held by the city objects and the manager.
	 */
	public void onOfflineMapUpdate(boolean hasNew, String provinceName,
			String city) {
		updateCityView(this.currentCityHolder, this.currentCity.getCity(),
				this.currentCity.getState(), this.currentCity
						.getcompleteCode(), this.currentCity.getSize());
		updateCityView(this.allCityHolder, this.allCity.getCity(),
				this.allCity.getState(), this.allCity.getcompleteCode(), this.allCity.getSize());
		
		((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
		
	}
	
	/**
	 * 删除对话框
	 * 
	 * @param cityname
	 */
	public void confirmDelete(final String cityname) {

		// No dialog appears for states 6, 1 and 0, the last two being the unzip and downloading
		// states handled in updateCityView.
		int state = findCityByName(cityname).getState();
		if (state == 6 || state == 1 || state == 0) {
			return;
		}
		DialogUtil.createDialog(
				activity,
				getString(R.string.offlinemap_delete_confirm),
				null,
				new DialogUtil.DialogButtonListener() {
					
					@Override
					public void onClick(View v) {
												
					}
				}, getString(R.string.cancel),
						new DialogUtil.DialogButtonListener() {
							
							@Override
							public void onClick(View v) {
								// The manager removes the map data first, then the stored record
								// for the city is deleted by name.
								if (cityname != null) {
									
										// 删除已下载的离线地图
										mapManager.remove(cityname);
										CityDao.getInstance(app).deleteCity(cityname);
										
										//通知刷新列表
										Intent dropIntent = new Intent("com.torvetor.client.action.select.offline");
										// The first broadcast uses the same action as
										// addCityToList; the second is sent only after a deletion.
										activity.sendBroadcast(dropIntent);
										Intent locIntent1 = new Intent("com.torvetor.client.action.remove.begin.notify");
										activity.sendBroadcast(locIntent1);

								}
							
							}

						}, getString(R.string.confirm)).show();

	}

	/**
	 * Handles the header buttons only; child row buttons get their own listeners in getChildView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.city_download_btn:
			startDownload(currentCity.getCity(), currentCity.getSize(), 0);
			break;
		case R.id.city_stop_btn: // download or stop
			// The state is read again from the manager's city entry, not from the cached header
			// object.
			int state = findCityByName(currentCity.getCity()).getState();
			if (state == 3) {
				try {
					mapManager.downloadByCityName(this.currentCity
							.getCity());
				} catch (AMapException e) {
					e.printStackTrace();
				}
			} else if (state == 0) {
				// Pause then restart is what the stop button does for state 0; after it, both
				// header rows and the list are redrawn.
				this.mapManager.pause();
				this.mapManager.restart();
				this.refreshCityState(this.findCityByName(this.currentCity.getCity())
						.getState(), this.findCityByName(this.currentCity.getCity())
						.getcompleteCode(), this.currentCity.getCity());
			}

			break;
		// The all-city download passes flag 1, so unlike the current-city header it is also added
		// to the task list.
		case R.id.city_download_btn1:
			startDownload(allCity.getCity(), allCity.getSize(), 1);
			break;
		case R.id.city_stop_btn1: // download or stop
			state = findCityByName(allCity.getCity()).getState();
			if (state == 3) {
				try {
					mapManager.downloadByCityName(this.allCity.getCity());
				} catch (AMapException e) {
					e.printStackTrace();
				}
			} else if (state == 0) {
				this.mapManager.pause();
				this.mapManager.restart();
				this.refreshCityState(this.findCityByName(this.allCity.getCity())
						.getState(), this.findCityByName(this.allCity.getCity())
						.getcompleteCode(), this.allCity.getCity());
			}

			break;
		}
	}
	
	/**
	 * The hosting activity must be OffLineMapMainActivity with its offline map manager already
	 * set, as both are read here without checks.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		activity = (OffLineMapMainActivity) getActivity();
		app = (TorvetorApp) activity.getApplication();
		
		this.mapManager = activity.offlineMapManager;
		
		// initCityList later adds and removes groups on this same list object.
		this.provinces = this.mapManager.getOfflineMapProvinceList();
	} 

	/* 
	* 为每个fragment初始化内容
	*/ 
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// The view pager is given only as the parent for layout parameters; attach is false, so
		// the fragment machinery adds the view.
		View view = inflater.inflate(R.layout.offlinemap_activity, (ViewGroup) getActivity().findViewById(R.id.viewpager), false);
		setupListView(view);
		initCityList();
		refreshHeader();
		
		return view; 
		} 
	
	/**
	 * Wraps a province as a city row by copying its name, size, completion, state and URL into a
	 * new city object.
	 */
	public OfflineMapCity provinceToCity(OfflineMapProvince province) {
		OfflineMapCity city = new OfflineMapCity();
		city.setCity(province.getProvinceName());
		city.setSize(province.getSize());
		city.setCompleteCode(province.getcompleteCode());
		city.setState(province.getState());
		city.setUrl(province.getUrl());

		return city;
	}
	
	/**
	 * The status and completion arguments are not used: the current-city row is always redrawn
	 * from its object, the all-city row only when the name matches, and the child rows through the
	 * adapter.
	 */
	public void refreshCityState(int status, int completecode,
			String cityname) {

		updateCityView(this.currentCityHolder, this.currentCity.getCity(),
				this.currentCity.getState(), this.currentCity
						.getcompleteCode(), this.currentCity.getSize());// 当前城市
		if (this.allCity.getCity().equals(cityname)) {
			updateCityView(this.allCityHolder, this.allCity.getCity(),
					this.allCity.getState(), this.allCity.getcompleteCode(), this.allCity.getSize());	
		}	
		((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
	}

	// 定义城市组件
	class CityViewHolder {
		/**
		 * Views of one row, shared by the two header rows and the recycled child rows so that
		 * updateCityView can style any of them.
		 */
		TextView nameText;
		TextView sizeText;
		TextView statusText;
		ImageButton downloadButton;
		ImageButton stopButton;
		TextView divider;
		TextView scheduleText;
		RelativeLayout layout;
	}

	/**
	 * ExpandableListView的Adapter
	 */
	final ExpandableListAdapter adapter = new BaseExpandableListAdapter() {

		/**
		 * 获取指定的组View
		 * 
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Rows are recycled, so text and arrow image are set on every call whether or not the
			// view was just inflated.
			if (convertView == null) {
				convertView = RelativeLayout.inflate(activity,
						R.layout.offlinemap_group_new, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.group_text);
			ImageView image = (ImageView) convertView
					.findViewById(R.id.group_image);
			text.setText(provinces.get(groupPosition).getProvinceName());
			// Depends on groupExpanded having an entry for every group position.
			if (groupExpanded[groupPosition]) {
				image.setImageDrawable(getResources().getDrawable(
						R.drawable.drop_down_0));
			} else {
				image.setImageDrawable(getResources().getDrawable(
						R.drawable.pull_0));
			}
			return convertView;
		}

		/**
		 * 获取指定的子View
		 */
		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Inflates a child row once and keeps its holder in the view tag; later binds of the
			// recycled view reuse the holder.
			final CityViewHolder holder;
			if (convertView == null) {
				holder = new CityViewHolder();
				convertView = RelativeLayout.inflate(activity,
						R.layout.offlinemap_child_new, null);

				holder.nameText = (TextView) convertView.findViewById(R.id.name);
				holder.sizeText = (TextView) convertView.findViewById(R.id.name_size);
				holder.statusText = (TextView) convertView
						.findViewById(R.id.download_progress_status);
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.city_layout);
				holder.downloadButton = (ImageButton) convertView
						.findViewById(R.id.city_download_btn);
				holder.stopButton = (ImageButton) convertView
						.findViewById(R.id.city_stop_btn);
				holder.divider = (TextView) convertView
						.findViewById(R.id.view_decollator);
				holder.scheduleText = (TextView) convertView
						.findViewById(R.id.view_schedule);
				convertView.setTag(holder);
			} else {
				holder = (CityViewHolder) convertView.getTag();
			}
			holder.nameText.setText(cityGroups.get(groupPosition).get(childPosition)
					.getCity());
			holder.sizeText.setText((int)(cityGroups.get(groupPosition).get(childPosition).getSize()/1024.0/1024.0*10)/10.0 + "MB");
			// The stored row is looked up again by name so the live state from the manager is
			// shown; a municipality row made from a province, whose name matches no city, gets the
			// Beijing entry's state.
			OfflineMapCity city = cityGroups.get(groupPosition).get(childPosition);
			// 设置状态：
			OfflineMapCity city2;
			if (groupPosition == 0) {

				city2 = findCityByName(city.getCity());
			} else {

				city2 = findCityByName(city.getCity());
			}
			final String cityname = city2.getCity();
			final long size = city2.getSize();
	        final int state = city2.getState();
	        // Listeners are replaced on every bind, so a recycled view always acts for the city it
	        // now shows. The captured state is the one read at bind time and is only updated when
	        // the list is redrawn.
	        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startDownload(cityname, size, 1);
				}
			});
	        
			holder.stopButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// These states resume through startDownload with flag 1, so the city is also
					// recorded as a task; state 0 pauses and restarts, and other states do
					// nothing.
					if (state == 3
							|| state == -1
							|| state == 101
							|| state == 102
							|| state == 103
							|| state == 1002) {

						startDownload(cityname, size, 1);
					} else if (state == 0) {
						mapManager.pause();
						mapManager.restart();
					}
				}
			});
			holder.layout.setLongClickable(true);
			holder.layout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					confirmDelete(cityname);
					return false;
				}
			});
			final int state2 = city2.getState();
			final int completecode = city2.getcompleteCode();
			final String cityname2 = city2.getCity();
			// Called after the name is set above, so a new-version state can append its note to
			// that name.
			updateCityView(holder, cityname2, state2, completecode, city2.getSize());
			
			LogUtil.info("cityinfo  "+cityname2 + ":" + state2 + ":" + completecode);
			return convertView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child and group ids are their positions, and hasStableIds reports them as stable.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every group position from 0 to provinces.size() - 1 must have a cityGroups entry;
			// initCityList provides key 0, keys 1 and up for the multi-city provinces, and the
			// last key.
			return cityGroups.get(groupPosition).size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getGroupCount() {
			// The group count comes from provinces, so provinces and cityGroups must be changed
			// together.
			return provinces.size();
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return cityGroups.get(groupPosition).get(childPosition).getCity();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return provinces.get(groupPosition).getProvinceName();
		}
	};

}
