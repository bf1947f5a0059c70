/*
 * Drives the rows of the offline map download list. Type-2 tasks render as section headers, and
 * type-1 tasks render as city rows whose buttons, progress and labels follow the city's state as
 * reported by the offline map manager. getView looks each city up by name in the manager's city
 * list and binds its state through bindDownloadState. It also wires clicks that pass through
 * handleDownloadClick, which checks the network type before startDownload picks a province or city
 * download. A long press leads to confirmDelete, which removes the download, updates the city
 * store and edits the shared task list in place.
 */
package chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.OffLineDownloadCityManage;
import com.torvetor.client.activitys.OffLineMapMainActivity;
import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model.DownloadTask;

import app.chat.CityDao;

import app.util.DialogUtil;
import app.util.DialogUtil.DialogButtonListener;
import app.util.ToastHelper;

public class DownloadCityAdapter extends BaseAdapter{
	/**
	 * Shared with the caller: every download, pause, restart and removal, and every state lookup,
	 * goes through this manager.
	 */
	private OfflineMapManager offlineMapManager;
	/**
	 * Stored as the caller's list, and confirmDelete removes entries from it directly, so the
	 * caller sees those removals.
	 */
	private List<DownloadTask> cities;
	/**
	 * The constructor casts the given Activity to this type, so any other Activity type fails with
	 * a ClassCastException. Its network type, currentCity and resources are used throughout.
	 */
	private final OffLineMapMainActivity activity;
	private LayoutInflater inflater;
	private final OffLineDownloadCityManage cityManageActivity;
	/**
	 * Read in confirmDelete for the city name of the last location.
	 */
	private TorvetorApp app;
	public DownloadCityAdapter(Activity activity,OffLineDownloadCityManage cityManageActivity,List<DownloadTask> cities,OfflineMapManager offlineMapManager){
		this.cities=cities;
		this.activity=(OffLineMapMainActivity) activity;
		this.cityManageActivity=cityManageActivity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.offlineMapManager=offlineMapManager;
		app=(TorvetorApp) activity.getApplication();
		
	}

	/**
	 * A name equal to the offline_all_city string or to one of the four city_ string resources
	 * checked here goes to downloadByProvinceName, and any other name goes to downloadByCityName.
	 * An AMapException is printed and its error message is shown as a toast instead of being
	 * thrown.
	 */
	private void startDownload(String city) {
		//0：省份；1：城市
	int type =(city.equals(activity.getResources().getString(R.string.offline_all_city))
			||city.equals(activity.getResources().getString(R.string.city_beijing2))
			||city.equals(activity.getResources().getString(R.string.city_shanghai))
			||city.equals(activity.getResources().getString(R.string.city_tianjin))
			||city.equals(activity.getResources().getString(R.string.city_chongqin)))?0:1;
		try {
			if (type == 0) {
					offlineMapManager.downloadByProvinceName(city);
			} else {
					offlineMapManager.downloadByCityName(city);
			}
		} catch (AMapException e) {
				e.printStackTrace();
				ToastHelper.showTextToast(activity, e.getErrorMessage());
		}
	}
	
	/** 
	 * 根据网络状态处理下载：无网络时提示检查网络，状态为1时弹窗确认是否继续下载，状态为2、3时直接下载
	 * @param holder
	 * @param cityTemp 下载的城市或省份  
	 * @param size 下载大小（字节）
	 */
	private void handleDownloadClick(DownloadItemHolder holder, final String cityTemp,final long size){
		// A value of -1, or any value outside 0 to 3, falls through with no action and no message.
		int netState=activity.getNetworkType();
		switch (netState){
			case -1:
				break;
			case 0:
				//当前无网络
				ToastHelper.showMultilineToast(activity,activity.getResources().getString(R.string.offlinemap_check_network), Toast.LENGTH_SHORT);
				break;
			case 1:
				// The dialog text joins the name, the size in MB truncated to one decimal
				// (52,428,800 bytes gives 50.0) and the recommend string. Only the continue button
				// goes on to startDownload.
				DialogUtil.createConfirmDialog(activity, cityTemp+activity.getResources().getString(R.string.offlinemap_size_is)+ (int)(size / 1024.0 / 1024.0 * 10)/10.0+ activity.getResources().getString(R.string.offlinemap_download_recommend),null, new DialogButtonListener() {
					@Override
					public void onClick(View v) {
						//取消，停留在当前界面
					}
				}, activity.getResources().getString(R.string.cancel), new DialogButtonListener() {
					@Override
					public void onClick(View v) {
						//确认继续下载
						startDownload(cityTemp);
					}
				},
				activity.getResources().getString(R.string.offlinemap_download_continue)).show();

				break;
			case 2: 
			case 3:
				startDownload(cityTemp);
				break;
		}
	}
	
	/**
	 * Runs on a long press. It first picks a reference name: the last located city name when
	 * present, else the activity's currentCity, else the city_beijing string. The dialog appears
	 * only for type-1 tasks whose manager state is not 0, 1 or 6; in every other case the long
	 * press does nothing.
	 */
	private void confirmDelete(final DownloadTask task) {
		String provinces="";
		if(app.getDataCache().getLocationData().getLastLocation()!=null&&app.getDataCache().getLocationData().getLastLocation().getCityName()!=null){
			provinces=app.getDataCache().getLocationData().getLastLocation().getCityName();
		}else{
				provinces = activity.currentCity;
			if(provinces == null){
				provinces=activity.getResources().getString(R.string.city_beijing);
			}
		}
		final String proTemp=provinces;
		String city=task.getCity().getCity();
		// The state is read from the entry found here, so the task's city name is expected to
		// appear in the manager's city list.
		OfflineMapCity mapCity = findOfflineCity(city);
		int cityState = mapCity.getState();
		//仅对满足状态条件的城市任务弹出删除确认
		if(task.getType()==1&&cityState!=6&&cityState!=1&&cityState!=0){
			DialogUtil.createConfirmDialog(activity, activity.getResources().getString(R.string.offlinemap_delete_confirm),
					null, new DialogButtonListener() {
						@Override
						public void onClick(View v) {
							//取消则停留在当前页面
						}
					}, activity.getResources().getString(R.string.cancel), new DialogButtonListener() {
						@Override
						public void onClick(View v) {
							//confirm 删除下载队列中的任务
							if(task.getCity()!=null){
								// Every confirmed task is removed from the manager first, and then
								// the remove-begin action is broadcast.
								offlineMapManager.remove(task.getCity().getCity());
								Intent removeIntent = new Intent("com.torvetor.client.action.remove.begin.notify");
								activity.sendBroadcast(removeIntent);
								String provinceTemp=proTemp;
								// The store entry and the list row are dropped only when the city
								// differs from the reference name, so a row for the reference city
								// stays in the list.
								if(!task.getCity().getCity().equals(provinceTemp)){
									CityDao.getInstance(activity).deleteCity(task.getCity().getCity());
									cities.remove(task);
								}
								// The loop then finds the header whose file name is the
								// offlinemap_city_download string (the last matching index if
								// there are several) and counts the rows whose city equals the
								// reference name. When the store's city count equals that count,
								// the header is removed. Example: the store holds 1 city and the
								// list has one reference-city row, so 1 equals 1 and the header
								// goes.
								ArrayList<DownloadTask> completeCities=CityDao.getInstance(activity).getCities();
								int cityNum=0;
								int ali=-1;
								for(int i=0;i<cities.size();i++){
									DownloadTask temp = cities.get(i);
									if(temp.getType()==2&&temp.getFileName()!=null&&temp.getFileName().equals(activity.getResources().getString(R.string.offlinemap_city_download))){
										ali=i;
									}else{
										if(temp.getCity()!=null){
											String cityTemp=temp.getCity().getCity();
											if(cityTemp!=null&&cityTemp.equals(provinceTemp)){
												cityNum++;
											}
										}
									}
								}
								if(completeCities.size()==cityNum){
									if(ali!=-1){
										cities.remove(ali);
									}
								}			
							}
						}
					}, activity.getResources().getString(R.string.confirm)).show();
		}
	}
	
	/**
	 * Sets the row widgets for one manager state. Every branch sets the visibility of both
	 * buttons, the divider, the schedule and the download text, so a row recycled from a header,
	 * where these were GONE, is fully reset.
	 */
	private void bindDownloadState(DownloadItemHolder holder, String city,int completeCode,int state){
		switch (state){
			// The stop drawable shown here matches the stop listener in getView, which answers
			// state 0 with pause and then restart.
			case 0:
				holder.downloadText.setVisibility(View.INVISIBLE);
				holder.stopBtn.setVisibility(View.VISIBLE);
				holder.stopBtn.setBackgroundResource(R.drawable.btn_small_stop_selector);
				holder.schedule.setText(completeCode + "%");
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.decollator.setVisibility(View.VISIBLE);
				holder.schedule.setVisibility(View.VISIBLE);
				break;
			case 1:
				holder.downloadText.setText(activity.getResources().getString(R.string.offlinemap_download_unzip));
				holder.schedule.setText(completeCode + "%");
				holder.downloadText.setVisibility(View.VISIBLE);
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.stopBtn.setVisibility(View.INVISIBLE);
				holder.decollator.setVisibility(View.VISIBLE);
				holder.schedule.setVisibility(View.VISIBLE);
				break;
			// States 3 and 1002 use the same layout as the error states: progress plus the
			// download drawable on stopBtn, whose click goes back through handleDownloadClick.
			case 3:
				holder.downloadText.setVisibility(View.INVISIBLE);
				holder.stopBtn.setVisibility(View.VISIBLE);
				holder.stopBtn.setBackgroundResource(R.drawable.btn_small_download_selector);
				holder.schedule.setText(completeCode + "%");
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.decollator.setVisibility(View.VISIBLE);
				holder.schedule.setVisibility(View.VISIBLE);
				break;
			// The waiting state (2) and the installed state (4) show only a text label, with
			// progress and both buttons hidden.
			case 2:
				holder.downloadText.setText(activity.getResources().getString(R.string.offlinemap_download_waiting));
				holder.downloadText.setVisibility(View.VISIBLE);
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.stopBtn.setVisibility(View.INVISIBLE);
				holder.decollator.setVisibility(View.INVISIBLE);
				holder.schedule.setVisibility(View.INVISIBLE);
				break;
			case 1002:
				holder.schedule.setText(completeCode + "%");
				holder.downloadText.setVisibility(View.INVISIBLE);
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.stopBtn.setVisibility(View.VISIBLE);
				holder.stopBtn.setBackgroundResource(R.drawable.btn_small_download_selector);
				holder.decollator.setVisibility(View.VISIBLE);
				holder.schedule.setVisibility(View.VISIBLE);
				break;
			case 4:
				holder.downloadText.setText(activity.getResources().getString(R.string.offlinemap_installed));
				holder.downloadText.setVisibility(View.VISIBLE);
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.stopBtn.setVisibility(View.INVISIBLE);
				holder.decollator.setVisibility(View.INVISIBLE);
				holder.schedule.setVisibility(View.INVISIBLE);
				break;
			case -1:
			case 101:
			case 102:
			case 103:
				//出错或异常
				holder.downloadText.setVisibility(View.INVISIBLE);
				holder.stopBtn.setVisibility(View.VISIBLE);
				holder.stopBtn.setBackgroundResource(R.drawable.btn_small_download_selector);
				holder.schedule.setText(completeCode + "%");
				holder.downloadBtn.setVisibility(View.INVISIBLE);
				holder.decollator.setVisibility(View.VISIBLE);
				holder.schedule.setVisibility(View.VISIBLE);
				break;
			// Default sits before case 7, but a switch matches labels by value, so 7 still reaches
			// its own branch. Default covers every other state, including 6, and shows only the
			// download button.
			default:
				holder.downloadText.setVisibility(View.INVISIBLE);
				holder.downloadBtn.setVisibility(View.VISIBLE);
				holder.stopBtn.setVisibility(View.INVISIBLE);
				holder.decollator.setVisibility(View.INVISIBLE);
				holder.schedule.setVisibility(View.INVISIBLE);
				holder.downloadBtn.setBackgroundResource(R.drawable.btn_small_download_selector);
				break;
			case 7:
				//可更新状态
				holder.downloadText.setVisibility(View.INVISIBLE);
				holder.stopBtn.setVisibility(View.INVISIBLE);
				holder.decollator.setVisibility(View.INVISIBLE);
				holder.schedule.setVisibility(View.INVISIBLE);
				holder.downloadBtn.setVisibility(View.VISIBLE);
				holder.downloadBtn.setBackgroundResource(R.drawable.btn_small_mapupdate_selector);
				// This overwrites the name that getView set just before the call, appending the
				// update label in grey. Because getView resets the name on each bind, a recycled
				// row loses the suffix once its state is no longer 7.
				holder.cityName.setText(Html.fromHtml(city + "<font color='#b5b5b4'>"+ activity.getResources().getString(R.string.offline_city_update) + "</font>"));
				break;
		}
	}
	/**
	 * Linear search by exact name through the manager's city list. It returns null when nothing
	 * matches.
	 */
	private OfflineMapCity findOfflineCity(String city){
		Iterator<OfflineMapCity> it = offlineMapManager.getOfflineMapCityList().iterator();
		while (it.hasNext()) {
			OfflineMapCity c = it.next();
			if (c.getCity().equals(city)) {
				return c;
			}
		}
		return null;
	}
	@Override
	public int getCount() {
		return cities.size();
	}
	@Override
	public Object getItem(int arg0) {
		return cities.get(arg0);
	}
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	/**
	 * The holder comes from the view tag when a row is recycled, so each field a row type needs
	 * must be set on every call. Rows of any type other than 1 or 2 get no binding at all.
	 */
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		DownloadItemHolder holder;
		if(arg1==null){
			arg1 = inflater.inflate(R.layout.offlinemap_item, null);
			holder = new DownloadItemHolder();
			holder.cityType = (TextView)arg1.findViewById(R.id.type_text);;
			holder.cityName = (TextView)arg1.findViewById(R.id.city_name);
			holder.citySize = (TextView)arg1.findViewById(R.id.city_size);
			holder.decollator = (TextView)arg1.findViewById(R.id.view_decollator);
			holder.schedule = (TextView)arg1.findViewById(R.id.view_schedule);
			holder.downloadText = (TextView)arg1.findViewById(R.id.city_download_text);
			holder.cityLayout = (RelativeLayout)arg1.findViewById(R.id.city_layout);
			holder.downloadBtn = (ImageButton)arg1.findViewById(R.id.city_download_btn);
			holder.stopBtn = (ImageButton)arg1.findViewById(R.id.city_stop_btn);
			arg1.setTag(holder);
		}else{
			holder = (DownloadItemHolder)arg1.getTag();
		}
		final DownloadTask task = cities.get(arg0);
		// Header rows hide everything except the type label, which shows the task's file name.
		if(task.getType()==2){//标题行
			holder.cityType.setVisibility(View.VISIBLE);
			holder.downloadText.setVisibility(View.GONE);
			holder.downloadBtn.setVisibility(View.GONE);
			holder.stopBtn.setVisibility(View.GONE);
			holder.decollator.setVisibility(View.GONE);
			holder.schedule.setVisibility(View.GONE);
			holder.cityName.setVisibility(View.GONE);
			holder.citySize.setVisibility(View.GONE);
			holder.cityType.setText(task.getFileName());
		}else if(task.getType()==1){
			//取消标题
			holder.cityType.setVisibility(View.GONE);
			holder.downloadText.setVisibility(View.VISIBLE);
			holder.cityName.setVisibility(View.VISIBLE);
			holder.citySize.setVisibility(View.VISIBLE);
			final OfflineMapCity city = findOfflineCity(task.getCity().getCity());
			holder.cityName.setText(task.getCity().getCity());
			holder.citySize.setText((int)(task.getCity().getSize()/1024.0/1024.0*10)/10.0+"MB");
			// The state is captured when the row is bound, so the stop click acts on that value
			// until the row is bound again. The completion code comes from a second lookup by the
			// same name.
			final int state=city.getState();
			int cityState = city.getState();
			int cityCompleteCode=findOfflineCity(city.getCity()).getcompleteCode();
			final DownloadItemHolder itemHolder=holder;
			holder.downloadBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//转到下载界面
					handleDownloadClick(itemHolder, task.getCity().getCity(),task.getCity().getSize());
				}
			});
			holder.stopBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//在界面进行暂停下载和重新下载操作
					LogUtil.info("stopClickEvent:netstate::"+activity.getNetworkType()+":state>>:"+task.getCity().getCity()+":downloadingsize:"+offlineMapManager.getDownloadingCityList().size());
					// Paused, error and 1002 states resume through the network check, state 0
					// calls pause and then restart on the manager, and any other state ignores the
					// click.
					if(state==3||state==-1||state==101||state==102||state==103||state==1002){
						handleDownloadClick(itemHolder,task.getCity().getCity(),task.getCity().getSize());
					}else if(state==0){
						offlineMapManager.pause();
						offlineMapManager.restart();
					}
				}
			});
			holder.cityLayout.setLongClickable(true);
			// Returns false, so the long click is reported as not consumed.
			holder.cityLayout.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					confirmDelete(task);
					return false;
				}
			});
			// Called after the name is set, so that state 7 can replace the name with the update
			// label.
			bindDownloadState(holder,city.getCity(),cityCompleteCode,cityState);
		}
		return arg1;
	}
	
	
	/**
	 * Caches a row's child views in its view tag, so findViewById runs only when the row is first
	 * inflated.
	 */
	class DownloadItemHolder{
		TextView cityName;
		TextView citySize;
		TextView schedule;
		TextView decollator;
		TextView downloadText;
		TextView cityType;
		RelativeLayout cityLayout;
		ImageButton stopBtn;
		ImageButton downloadBtn;
	}
}
