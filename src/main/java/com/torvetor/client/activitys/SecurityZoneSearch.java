/*
 * Searches AMap points of interest as the user types and returns the chosen place to the caller.
 * Each text change clears the list and starts a new asynchronous search, and onPoiSearched fills
 * the list only from the response to the latest query. The city comes from the CityName extra,
 * else from the focused watch's location, else it is left empty. Tapping a row returns its title,
 * address text, area code and coordinate string in an outname bundle with result code 6.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.WatchInfo;

import app.util.ToastHelper;

public class SecurityZoneSearch extends NormalActivity implements View.OnClickListener, PoiSearch.OnPoiSearchListener {

	private ImageButton backButton;
	private ImageButton deleteButton;
	private PoiResult poiResult;
	private WatchInfo user;
	private ResultAdapter adapter;
	private PoiSearch poiSearch;
	private PoiSearch.Query query;
	private View waitingLayer;
	private String cityName = null;
	private EditText searchInput;
	// 添加适配器
	ArrayList<HashMap<String, Object>> results;
	private ListView listView;

	private void initList() {
		// 添加listItem
		results = new ArrayList<HashMap<String, Object>>();
		adapter = new ResultAdapter(this, results, R.layout.address_adapter_item, new String[] { "title", "info" }, //
				new int[] { R.id.title, R.id.info });
		listView = (ListView) findViewById(R.id.address_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				@SuppressWarnings("unchecked")
				final HashMap<String, Object> resultMap = (HashMap<String, Object>) results.get(position);
				results.clear();
				adapter.notifyDataSetChanged();

				Intent intent = new Intent();
				Bundle outname = new Bundle();
				outname.putString("zone_title", (String) resultMap.get("title"));
				outname.putString("zone_info", (String) resultMap.get("info"));
				outname.putString("zone_code", (String) resultMap.get("code"));
				outname.putString("zone_center", (String) resultMap.get("latlon"));
				intent.putExtra("outname", outname);
				// Result code 6 tells the caller that this screen returned a place.
				setResult(6, intent);
				finish();

			}
		});
	}

	private class ResultAdapter extends SimpleAdapter {

		public ResultAdapter(Context context, List<? extends Map<String, ?>> data, int resource, //
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		deleteButton = (ImageButton) findViewById(R.id.delete_keyword);
		deleteButton.setOnClickListener(this);
		// The clear button starts hidden and is shown only while the input has text.
		deleteButton.setVisibility(View.INVISIBLE);
		searchInput = (EditText) findViewById(R.id.iv_search_bar_input);
		// 读入正在加载视图
		waitingLayer = findViewById(R.id.layer_waiting);
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!s.toString().equals("")) {
					deleteButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.INVISIBLE);
				}
				// Every keystroke starts a search; replies to earlier keywords are dropped in
				// onPoiSearched.
				searchPois();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Handler handler = new Handler();
		// 200 ms after setup, the soft keyboard is toggled for the search field.
		handler.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputMethodManager = //
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 200);
	}

	private void searchPois() {
		// Empty input only clears the list, so deleting the text also removes the old results.
		if (TextUtils.isEmpty(searchInput.getText())) {
			results.clear();
			adapter.notifyDataSetChanged();
			return;
		}
		// onPoiSearched hides the loading layer again, whatever the outcome.
		waitingLayer.setVisibility(View.VISIBLE);
		results.clear();
		adapter.notifyDataSetChanged();
		// 不允许搜索关键字为空
		String searchKey = searchInput.getText().toString();
		if (searchKey.length() > 0) {
			// City priority: the CityName extra, then the watch location's city, then an empty
			// city.
			if (cityName != null) {
				startPoiSearch(searchKey, cityName);
			} else if (user != null) {
				if (user.getLocation() != null) {
					startPoiSearch(searchKey, user.getLocation().getCity());
				} else {
					startPoiSearch(searchKey, "");
				}
			} else {
				startPoiSearch(searchKey, "");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_back:
			this.finish();
			break;
		case R.id.delete_keyword:
			// Setting empty text fires the watcher, which hides this button and clears the list.
			searchInput.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_zone_search);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.security_zone_settings);
		// 读入宝贝信息
		user = app.getUserData().getFocusWatch();
		// 获取城市名称
		Intent intent = getIntent();
		// May be null, in which case searchPois falls back to the watch's city.
		cityName = intent.getStringExtra("CityName");
		// 注册监听器
		initViews();
		initList();
	}

	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		waitingLayer.setVisibility(View.INVISIBLE);
		// 1000 is treated as success; 27 shows the network error, 32 shows the key error, and any
		// other code shows a generic toast.
		if (rCode == 1000) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// query is replaced on every search, so a reply to an earlier keyword fails this
				// check and is ignored.
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					List<PoiItem> poiItems = poiResult.getPois();// 取得搜索到的poiitems有分页，上面得到的就只是当前页的了
					@SuppressWarnings("unused")
					List<SuggestionCity> suggestionCities = poiResult.getSearchSuggestionCitys();// 如果搜索关键字明显为误写，则有suggestion
					if (poiItems != null && poiItems.size() > 0) {
						for (int i = 0; i < poiItems.size(); i++) {
							// Items with an empty snippet are skipped; info joins the city, the
							// area name and the snippet with no separator.
							if (!"".equals(poiItems.get(i).getSnippet())) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("title", poiItems.get(i).getTitle());
								map.put("info", poiItems.get(i).getCityName() + //
										poiItems.get(i).getAdName() + //
										poiItems.get(i).getSnippet());
								map.put("code", poiItems.get(i).getAdCode());
								map.put("latlon", poiItems.get(i).getLatLonPoint().toString());
								results.add(map);
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						// An empty result is only logged; the list stays as searchPois cleared it.
						LogUtil.info("toast  " + getString(R.string.no_result));
					}
				}
			} else {
				LogUtil.info("toast  " + getString(R.string.no_result));
			}
		} else if (rCode == 27) {
			ToastHelper.showResourceToast(this, R.string.error_network);
		} else if (rCode == 32) {
			ToastHelper.showResourceToast(this, R.string.error_key);
		} else {
			ToastHelper.showTextToast(this, getString(R.string.error_other));
		}
	}

	/**
	 * Requests only the first page of up to 30 results. A new PoiSearch is built on each call, and
	 * its checked AMapException is rethrown unchecked.
	 */
	protected void startPoiSearch(String searchKey, String city) {
		query = new PoiSearch.Query(searchKey, "", city);// 第一个参数表示搜索关键字，第二个表示分类，第三个表示城市
		query.setPageSize(30);// 设置一页搜索多少条结果
		query.setPageNum(0);// 设置搜索页码
		try {
			poiSearch = new PoiSearch(this, query);
		} catch (AMapException e) {
			throw new RuntimeException(e);
		}
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();// 异步搜索
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
