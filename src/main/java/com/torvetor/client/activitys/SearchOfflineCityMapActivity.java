/*
 * Filters the app's offline map cities by the typed text and lets the user queue a download for
 * one of the matches. The full city list, the search results and the download record list all live
 * on TorvetorApp, so changes made here are seen by other screens. Choosing a city adds a
 * DownloadTask to the record list, unless that city name is already there. The back button and a
 * result tap both send the same broadcast action, and this activity's own receiver finishes it on
 * that action. For a newly added task, the broadcast's "index" extra gives the task's position.
 */
package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.Iterator;

import app.model.DownloadTask;

import app.chat.CityDao;

import chat.CityListAdapter;

/**
 * 搜索城市
 *
 */
public class SearchOfflineCityMapActivity extends NormalActivity implements View.OnClickListener{
	
	/** 一些控件 */
	private ImageButton backButton;
	private ImageButton clearButton;
	private EditText keywordInput;
	private ListView cityListView;
	/**城市列表和ImiBean应用程序对象 */
	private CityListAdapter cityAdapter;
	private TorvetorApp app;
	/**
	 * This stays null until onCreate registers it, and onDestroy unregisters it.
	 */
	private BroadcastReceiver finishReceiver = null;
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.iv_title_back:
			//返回键
			Intent intent = new Intent("com.torvetor.client.action.select.offline");
			// The activity closes through the broadcast rather than finish, because its own
			// receiver calls finish when the action arrives.
			sendBroadcast(intent);
			break;
		case R.id.delete_keyword:
			// Clearing the text fires onTextChanged with an empty string, which hides the button
			// and the list.
			keywordInput.setText("");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_offlinemap);
		app = (TorvetorApp) getApplication();
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		clearButton = (ImageButton) findViewById(R.id.delete_keyword);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(this);
		cityListView = (ListView) findViewById(R.id.city_list);
		cityListView.setVisibility(View.INVISIBLE);
		keywordInput = (EditText) findViewById(R.id.keyWord);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.offline_city_search);
		keywordInput.addTextChangedListener(new TextWatcher() {
		
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The shared result list is rebuilt on every change. A city matches when its name
				// contains the typed text, which is case-sensitive.
				app.getSearchCityList().clear();
    			if(!s.toString().equals("")) {

    				clearButton.setVisibility(View.VISIBLE);
    				Iterator<OfflineMapCity> iterator = app.getOfflineCityList().iterator();
    				while (iterator.hasNext()) {
    					OfflineMapCity city =  iterator.next();
    					if (city.getCity().contains(s)) {
							app.getSearchCityList().add(city);
						}
    				}
    				cityListView.setVisibility(View.VISIBLE);
    				// A new adapter and a new click listener are attached on each change. The
    				// clicked position indexes the shared search list.
    				cityAdapter = new CityListAdapter(SearchOfflineCityMapActivity.this, app.getSearchCityList());
    				cityListView.setAdapter(cityAdapter);
    				cityListView.setEmptyView(findViewById(R.id.city_list_empty));
    				cityListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

    					@Override
    					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					
    						DownloadTask task = new DownloadTask();
    					
    						//设置文字下载状态
    						task.setSize(1);
    						task.setCity(app.getSearchCityList().get(position));
    						//实时更新下载完成程度
    						task.setProgress(0);
    						int tempindex = -1;
    						//判断是否有历史纪录
    						boolean haveHistory = false;
    						// Cities are compared by name. When a record already exists, no task
    						// is added and the broadcast carries no index.
    						for (DownloadTask download : app.getOfflineMapRecord()) {    							
    							if (download.getCity() != null && download.getCity().getCity().equals(task.getCity().getCity())) {
    								//城市已存在
									haveHistory = true;
									break;
								}
							}      						
    						if (!haveHistory) {
        						//如果没有历史记录
    							//添加新纪录
    							CityDao.getInstance(app).updateCity(task);
        						//添加新的历史记录
        						int len = app.getOfflineMapRecord().size();
        						//添加在开头
            					for (int i = 0; i < len ; i++) {
            					
            						// The new task goes just before the first record whose file
            						// name equals the header marker, at that record's index.
            						if (app.getOfflineMapRecord().get(i).getFileName() != null &&
    										app.getOfflineMapRecord().get(i).getFileName().equals("城市下载")) {
            							app.getOfflineMapRecord().add(i, task);
    									tempindex = i;
    									break;
            						}
            						
            					}
            					
    							// When no marker exists, one is inserted at 0 and the task is then
    							// inserted at 0 in front of it. The task ends up at index 0 and
    							// the marker at index 1.
    							if (tempindex == -1) {
    								
        							//添加新的纪录与表头和底部
                					DownloadTask bottomTask = new DownloadTask();
                					bottomTask.setSize(2);
                					bottomTask.setFileName("城市下载");
                					
                					app.getOfflineMapRecord().add(0, bottomTask);
                					//添加新的纪录到列表表头下
                					app.getOfflineMapRecord().add(0, task);
                					
                					tempindex = 0;
								}
    						
	    						//本文中搜索列表点击成功后跳转到下载列表，并通知下载列表把所要下载的item置顶
	    						Intent intent = new Intent("com.torvetor.client.action.select.offline");
	    						// Gives the receiver the new task's position.
	    						intent.putExtra("index", tempindex);
	    						sendBroadcast(intent);
	    						return;
							}
    						
    						//已有历史记录，直接返回下载列表
	    					Intent intent = new Intent("com.torvetor.client.action.select.offline");
	    					sendBroadcast(intent);
    					
    					}
    				});
					
				} else {
					clearButton.setVisibility(View.INVISIBLE);
					cityListView.setVisibility(View.INVISIBLE);
					// The empty view is shown separately from the list, so hiding the list alone
					// would leave it on screen.
					findViewById(R.id.city_list_empty).setVisibility(View.GONE);
  				}
    			
			}
		
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
		
			public void afterTextChanged(Editable editable) {

			}
		});

		//设置广播接收器
		finishReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Both the back button and a result tap end up here.
				if (intent.getAction().equals("com.torvetor.client.action.select.offline")) {
					finish();
				}
			}
		};
		//创建意图过滤器
		IntentFilter filter = new IntentFilter();
		//添加操作
		filter.addAction("com.torvetor.client.action.select.offline");
		//注册广播
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(finishReceiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			
			// The exception is caught and printed, so a failed unregister does not stop the
			// activity from being destroyed.
			unregisterReceiver(finishReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
