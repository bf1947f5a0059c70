/*
 * Runs an offline-map screen with two pages, a download manager and a city list, backed by
 * OfflineMapService. On the first resume it shows a blocking spinner and, on a worker thread,
 * starts and binds the service. That thread then polls until a broadcast sets mapReady, and
 * message 1 brings control back to the main thread. There it takes the service's
 * OfflineMapManager, builds the pager and starts a download watchdog. One receiver handles
 * connectivity changes and the service's download, ready and removal broadcasts, and it forwards
 * download status to both pages. A location client stores the current city, and onDestroy stops
 * the service only when no download is active.
 */
package com.torvetor.client.activitys;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.services.OfflineMapService;
import com.torvetor.client.utils.LogUtil;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

import app.dialog.HistoryTraceDialog;
import app.util.DelayedTask;
import util.TintManager;
import app.util.ToastHelper;

/**
 * 离线地图
 */
public class OffLineMapMainActivity extends FragmentActivity implements OnClickListener,
        HistoryTraceDialog.ConfirmListener, AMapLocationListener {

    /**
     * Class simple name, used as the prefix of the service connection's debug logs.
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * Set by the receiver when the manager-finish action arrives and polled by bindMapService on
     * the loader thread; nothing resets it.
     */
    private boolean mapReady = false;

    /**
     * Click handler for a title tab that moves the pager to the index it was built with: 0 for the
     * download page, 1 for the city list, matching the order initViewPager adds them.
     */
    public class TabClickListener implements OnClickListener {
        private int tabIndex = 0;

        public TabClickListener( int index ) {
            tabIndex = index;
        }

        @Override
        public void onClick( View v ) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    /**
     * Assigned in onCreate, so user info and the shared offline city list are read through it from
     * then on.
     */
    public TorvetorApp app;
    public ConnectivityManager connectivityManager;
    private ProgressDialog progressDialog;
    /**
     * Both pager fragments stay null until initViewPager runs after loading, which is why
     * onDownloadStatus checks them before use.
     */
    OffLineDownloadCityManage downloadCityManage;
    OfflineCityListManage cityListManage;
    private HistoryTraceDialog dataSheetDialog;
    private MapView mapView;
    /**
     * Set only through serviceConnection; initOfflineMapIfReady finishes the screen if it is still
     * null once loading ends.
     */
    private OfflineMapService mapService;

    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;

    /**
     * Created on the main thread, so message 1 posted by the loader thread runs
     * initOfflineMapIfReady and the dialog dismissal on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            super.handleMessage(msg);
            switch( msg.what ) {
            case 1:
                initOfflineMapIfReady();
                if( progressDialog != null ) {
                    progressDialog.dismiss();
                }
                break;
            }

        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            LogUtil.debug(tag + "  in onServiceConnected");

            // The binder is cast to OfflineMapService.LocalBinder to reach the service object
            // directly.
            mapService = ( ( OfflineMapService.LocalBinder ) service ).getService();
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            LogUtil.debug(tag + "  in onServiceDisconnected");
            // Clearing it makes a lost service look unbound to initOfflineMapIfReady.
            mapService = null;
        }
    };

    /** 绑定地图服务 */
    private void bindMapService() {
        // Runs on the loader thread started by showLoadingAndInit and blocks it until the manager
        // is ready or the screen is destroyed.
        mapView = new MapView(this);
        // Starting as well as binding keeps the service running after unbindService in onDestroy;
        // only the stopService there ends it.
        startService(new Intent(OffLineMapMainActivity.this, OfflineMapService.class));
        bindService(new Intent(OffLineMapMainActivity.this, OfflineMapService.class), serviceConnection,
            Context.BIND_AUTO_CREATE);
        try {
            // This fixed pause does not depend on mapReady, so loading always takes at least 3000
            // ms.
            Thread.sleep(3000);
        } catch( InterruptedException e ) {
            e.printStackTrace();
        }
        // 等待服务广播地图管理器已就绪
        // A destroyed screen has unregistered its receiver and will hear no broadcast, so it stops waiting.
        while( !mapReady && !isDestroyed() ) {
            try {
                // Example: a ready broadcast 4.25 s after binding ends the loop on the next 100 ms
                // tick, about 4.3 s in.
                Thread.sleep(100);
            } catch( InterruptedException e ) {
                e.printStackTrace();
            }
        }

    }

    /** 初始化离线地图管理类 */
    private void initOfflineMapIfReady() {
        // Leaves the screen when it is destroyed, the service is not bound, it has no manager yet, or
        // there is no user or current device. Every later step assumes offlineMapManager is non-null.
        if( isDestroyed() || mapService == null || mapService.getOfflineMapManager() == null || app.getUserInfo() == null
                || app.getUserInfo().getCurrentDevice() == null ) {
            finish();
            return;
        }
        offlineMapManager = mapService.getOfflineMapManager();

        // Reassigns the same application object already set in onCreate.
        app = ( TorvetorApp ) getApplication();
        // The pager and watchdog start only after offlineMapManager is set; the watchdog
        // dereferences it on each final check.
        initViewPager();

        startDownloadWatchdog();
    }

    /** 显示加载进度框 */
    private void showLoadingAndInit() {

        // The dialog is not cancelable, so the user waits until message 1 dismisses it; its
        // non-null value also stops onResume from starting a second load.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.offlinemap_load_citylist));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // bindMapService blocks for at least 3 s, so it runs on a new thread, and the empty
        // message 1 hands control back to the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                bindMapService();
                handler.sendEmptyMessage(1);

            }
        }).start();
    }

    /** 配置定位参数 */
    private void configureLocationOption() {
        // GPS is not preferred and a single fix is requested; onLocationChanged stores the city
        // from that result.
        locationOption.setGpsFirst(false);
        locationOption.setOnceLocation(true);
        // 设置定位间隔(毫秒)
        locationOption.setInterval(15000);
    }

    /**
     * Wires the title bar: the two titles switch pages, back finishes the screen, and the now
     * visible menu button opens the city search through onClick.
     */
    private void initViews() {

        titleTab1 = ( TextView ) findViewById(R.id.tv_title1);
        titleTab1.setText(R.string.offlinemap_down_manage);

        titleTab2 = ( TextView ) findViewById(R.id.tv_title2);
        titleTab2.setText(R.string.offlinemap_city_list);

        back_btn = ( ImageButton ) findViewById(R.id.iv_title_back);
        back_btn.setOnClickListener(this);

        menu_btn = ( ImageButton ) findViewById(R.id.iv_title_menu);
        menu_btn.setVisibility(View.VISIBLE);
        menu_btn.setBackgroundResource(R.drawable.btn_search_city_selector);
        menu_btn.setOnClickListener(this);

        titleTab1.setOnClickListener(new TabClickListener(0));
        titleTab2.setOnClickListener(new TabClickListener(1));
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS on the window attributes; onCreate passes true before
     * the TintManager colors the area behind the status bar.
     */
    private void setStatusBarTranslucent( boolean makeTranslucent ) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if( makeTranslucent ) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * countdown starts at 90 and each run lowers it by one and reschedules, so the stall check
     * runs only on every 90th run. Example: the run that takes countdown from 1 to 0 falls through
     * to the check, which then resets it to 90.
     */
    private void startDownloadWatchdog() {
        countdown = 90;
        downloadTimer = new DelayedTask(1000, new Runnable() {

            @Override
            public void run() {
                // stopDownloadWatchdog nulls the field, so a run already queued at destruction
                // returns without rescheduling.
                if( downloadTimer == null ) {
                    return;
                }
                countdown--;
                if( countdown > 0 ) {
                    downloadTimer.forceSchedule();
                    return;
                }

                // Looks further only when the downloading list is not empty but no city in it is
                // in state 0 or 1.
                if( offlineMapManager.getDownloadingCityList().size() > 0 && false == hasActiveDownload() ) {
                    // 最后再检查一次，避免检查过程中的延迟导致误判
                    try {
                        Thread.sleep(2000);
                    } catch( Exception e1 ) {
                        e1.printStackTrace();
                    }

                    // Stops downloads only if the recheck still finds none active and at least one
                    // city is in state 2; any other mix just waits for the next cycle.
                    if( false == hasActiveDownload() && true == hasFailedDownload() ) {
                        ToastHelper
                                .showMultilineToast(OffLineMapMainActivity.this,
                                    getString(R.string.network_error), Toast.LENGTH_SHORT);
                        // The manager is the service's own instance, so stopping it halts the
                        // service's downloads, not only this screen's view of them.
                        offlineMapManager.stop();
                    }
                }

                // Reset after every check, whatever its outcome, so checks keep recurring until
                // stopDownloadWatchdog.
                countdown = 90;
                downloadTimer.forceSchedule();
            }
        });
        downloadTimer.schedule();
    }

    /** 启动定位 */
    private void startLocating() {
        // onCreate creates locationClient before the first call; it is null only after onDestroy.
        if( locationClient != null ) {
            configureLocationOption();
            locationClient.setLocationOption(locationOption);
            // 开始定位
            locationClient.startLocation();
        }
    }

    private void stopDownloadWatchdog() {
        // Cancelling and nulling go together: the null is what makes a callback that is already
        // running return early.
        if( downloadTimer != null ) {
            downloadTimer.cancel();
            downloadTimer = null;
        }
    }

    /**
     * 下载状态广播接收处理
     * 
     * @param state : 状态
     * @param code : 完成码
     * @param cityName : 城市名
     */
    public void onDownloadStatus( int state, int code, String cityName ) {
        // Called by the receiver with each notify broadcast's extras; events that arrive before
        // the fragments exist are dropped, not queued.
        if( downloadCityManage != null ) {
            downloadCityManage.onDownloadEvent(state, code, cityName);
        }

        if( cityListManage != null ) {
            cityListManage.refreshCityState(state, code, cityName);
        }
    }

    /**
     * 地图删除结果
     * 
     * @param suc : 是否成功
     * @param cityName : 城市名
     * @param describe : 描述
     */
    public void onCityRemoved( boolean suc, String cityName, String describe ) {
        // On success the city's complete code is reset to 0 on the manager's item before both
        // pages refresh, so they read the reset value; on failure only the download page is
        // redrawn. It requires the pager to exist and the name to be known to the manager.
        if( suc ) {
            offlineMapManager.getItemByCityName(cityName).setCompleteCode(0);
            cityListManage.onOfflineMapUpdate(suc, cityName, describe);
            downloadCityManage.refreshAdapter();
        } else {
            downloadCityManage.refreshAdapter();
        }

    }

    /**
     * Null until initOfflineMapIfReady; onResume uses that null to decide whether to load, and
     * hasActiveDownload treats it as no download.
     */
    public OfflineMapManager offlineMapManager = null;
    private TextView titleTab1;
    private TextView titleTab2;
    private ViewPager viewPager;
    private ImageButton back_btn;
    public ImageButton menu_btn;
    private ArrayList<Fragment> fragments;
    /**
     * Last position reported by MyOnPageChangeListener.
     */
    private int currentPage;
    /**
     * Shows the selected tab's title in full white and dims the other; moving to the city list
     * also refreshes its expandable adapter each time.
     */
    public class MyOnPageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageSelected( int position ) {

            currentPage = position;
            if( currentPage == 0 ) {
                titleTab1.setTextColor(getResources().getColor(R.color.title_white_color));
                titleTab2.setTextColor(getResources().getColor(R.color.color_white_50));
            } else {
                ( ( BaseExpandableListAdapter ) cityListManage.adapter ).notifyDataSetChanged();
                titleTab1.setTextColor(getResources().getColor(R.color.color_white_50));
                titleTab2.setTextColor(getResources().getColor(R.color.title_white_color));
            }
            switch( currentPage ) {
            case 1:
                break;
            }
        }

        @Override
        public void onPageScrolled( int arg0, float arg1, int arg2 ) {

        }

        @Override
        public void onPageScrollStateChanged( int arg0 ) {

        }
    }

    /**
     * Null whenever the watchdog is stopped; the callback checks it to end the cycle.
     */
    private DelayedTask downloadTimer = null;
    /**
     * startDownloadWatchdog overwrites the initial 30 with 90 before any run.
     */
    private int countdown = 30;

    /**
     * Set from a successful location fix; it stays null if locating fails or has not finished.
     */
    public String currentCity = null;

    /**
     * Called once, from initOfflineMapIfReady; page 0 is the download manager and page 1 the city
     * list, the indices TabClickListener uses.
     */
    public void initViewPager() {
        viewPager = ( ViewPager ) findViewById(R.id.viewpager);
        if( fragments == null ) {
            fragments = new ArrayList<Fragment>();
        }
        if( downloadCityManage == null ) {
            downloadCityManage = new OffLineDownloadCityManage();
        }
        if( cityListManage == null ) {
            cityListManage = new OfflineCityListManage();
        }
        fragments.add(downloadCityManage);
        fragments.add(cityListManage);

        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

    }

    @Override
    public void onClick( View v ) {
        // The menu branch clears the app-wide city list before copying the manager's full list
        // into it, so repeated opens add no duplicates; it dereferences offlineMapManager, which
        // loading sets.
        switch( v.getId() ) {
        case R.id.iv_title_back:
            finish();
            break;
        case R.id.iv_title_menu:
            searchOpened = true;
            app.getOfflineCityList().clear();
            app.getOfflineCityList().addAll(offlineMapManager.getOfflineMapCityList());
            Intent intentData = new Intent(this, SearchOfflineCityMapActivity.class);
            startActivity(intentData);
            break;
        }
    }

    /**
     * Logs each downloading city and returns true at the first one in state 2; an empty list gives
     * false. It needs offlineMapManager set, which holds because only the watchdog calls it.
     */
    public boolean hasFailedDownload() {
        List< OfflineMapCity > downloadingCityList = offlineMapManager.getDownloadingCityList();
        for( OfflineMapCity city : downloadingCityList ) {
            LogUtil.info("city:" + city.getCity() + "state:" + city.getState());
            if( city.getState() == 2 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any downloading city is in state 0 or 1. A null manager counts as no activity, so
     * onDestroy stops the service when the screen closes before loading ends.
     */
    public boolean hasActiveDownload() {
        if( offlineMapManager == null ) {
            return false;
        }
        List< OfflineMapCity > downloadingCityList = offlineMapManager.getDownloadingCityList();
        for( OfflineMapCity city : downloadingCityList ) {
            LogUtil.info("city:" + city.getCity() + "state:" + city.getState());
            if( city.getState() == 0
                    || city.getState() == 1 ) {
                return true;
            }
        }
        return false;
    }

    /** 界面是否处在搜索结果 */
    private boolean searchOpened = false;
    /** 网络连接类型，0为无链接，1为TYPE_MOBILE，2为TYPE_WIFI，3为以太网 */
    private int networkType = 0;

    /**
     * Registered in onCreate for connectivity and four service actions, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver networkReceiver = null;

    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
    	// Passing null instead of the saved state keeps the framework from restoring old
    	// fragments; when the screen is recreated from saved state, the service is also stopped so
    	// loading starts from a fresh service.
    	super.onCreate(null);
    	if (null!=savedInstanceState) {
			LogUtil.info("savedInstanceState"+savedInstanceState.toString());
	    	Intent stopIntent = new Intent(this, OfflineMapService.class);
			stopService(stopIntent);
			
		}

        setContentView(R.layout.activity_off_line_map_view_pager);

        // 透明状态栏
        OffLineMapMainActivity.this.setStatusBarTranslucent(true);
        // 自定义做的状态栏颜色跟随顶部view颜色不一致的类
        TintManager tintManager = new TintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        int color = getResources().getColor(R.color.bg_color_orange);
        tintManager.setStatusBarTintColor(color);
        tintManager.applyTo(true,this);

        app = ( TorvetorApp ) getApplication();

        connectivityManager = ( ConnectivityManager ) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Mobile wins over Wi-Fi; a connected Bluetooth network then overrides this with 1 and
        // Ethernet with 3, so Wi-Fi plus Ethernet gives 3.
        NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if( gprs != null && gprs.isConnected() ) {
            setNetworkType(1);
        } else if( wifi != null && wifi.isConnected() ) {
            setNetworkType(2);
        } else {
            setNetworkType(0);
        }

        try {
            // getNetworkInfo returns null for an unsupported type; the catch turns the resulting
            // exception into a log line and keeps the earlier value.
            NetworkInfo btNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH); // 蓝牙
            NetworkInfo.State state_bt = btNwInfo.getState();
            if( NetworkInfo.State.CONNECTED == state_bt ) {
                setNetworkType(1);
            }
        } catch( Exception e ) {
            LogUtil.error("Do not support TYPE_BLUETOOTH Exp:" + e.getMessage());
        }

        try {
            NetworkInfo ethernetNwInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET); // 以太网
            NetworkInfo.State state_ethernet = ethernetNwInfo.getState();
            if( NetworkInfo.State.CONNECTED == state_ethernet ) {
                setNetworkType(3);
            }
        } catch( Exception e ) {
            LogUtil.error("Do not support Ethernet Exp:" + e.getMessage());
        }

        dataSheetDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, this);
        // Sets the map SDK's cache directory before the loader thread creates a MapView.
        MapsInitializer.sdcardDir = TorvetorApp.getMapCacheDir().getPath();

        initViews();

        // A construction failure is rethrown unchecked, so the screen fails to start instead of
        // running without location.
        try {
            locationClient = new AMapLocationClient(this);
        } catch( Exception e1 ) {
            throw new RuntimeException(e1);
        }
        locationOption = new AMapLocationClientOption();
        locationClient.setLocationListener(this);
        // High-accuracy mode is set once here; configureLocationOption adds the other settings
        // before each startLocation.
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        startLocating();

        // Runs on the main thread. The connectivity branch repeats the detection from onCreate,
        // and the service actions drive status updates, readiness and the removal dialog.
        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive( Context context, Intent intent ) {
                if( intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
                    connectivityManager = ( ConnectivityManager ) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if( gprs != null && gprs.isConnected() ) {
                        setNetworkType(1);
                    } else if( wifi != null && wifi.isConnected() ) {
                        setNetworkType(2);
                    } else {
                        setNetworkType(0);
                    }

                    try {
                        NetworkInfo btNwInfo = connectivityManager
                                .getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH); // 蓝牙
                        NetworkInfo.State state_bt = btNwInfo.getState();
                        if( NetworkInfo.State.CONNECTED == state_bt ) {
                            setNetworkType(1);
                        }
                    } catch( Exception e ) {
                        LogUtil.error("Do not support bluetooth Exp:" + e.getMessage());
                    }

                    try {
                        NetworkInfo ethernetNwInfo = connectivityManager
                                .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET); // 以太网
                        NetworkInfo.State state_ethernet = ethernetNwInfo.getState();
                        if( NetworkInfo.State.CONNECTED == state_ethernet ) {
                            setNetworkType(3);
                        }
                    } catch( Exception e ) {
                        LogUtil.error("Do not support Ethernet Exp:" + e.getMessage());
                    }
                } else if( intent.getAction().equals("com.torvetor.client.action.offlinemap.notify") ) {
                    // Status -1 gets an error toast and is still forwarded, so the pages see it
                    // too.
                    if( intent.getIntExtra("status", 0) == -1 ) {
                        ToastHelper.showMultilineToast(OffLineMapMainActivity.this,
                            getString(R.string.offlinemap_download_error), Toast.LENGTH_SHORT);
                    }
                    onDownloadStatus(intent.getIntExtra("status", 0), intent.getIntExtra("completecode", 0),
                        intent.getStringExtra("downname"));
                } else if( intent.getAction().equals("com.torvetor.client.action.mapmanager.finish.notify") ) {
                    // This is what ends the polling loop in bindMapService.
                    mapReady = true;
                } else if( intent.getAction().equals("com.torvetor.client.action.remove.finish.notify") ) {
                    // The removal dialog opened by the begin action is closed after the result is
                    // applied.
                    onCityRemoved(intent.getBooleanExtra("success", false), intent.getStringExtra("name"),
                        intent.getStringExtra("describe"));
                    if( null != dataSheetDialog && dataSheetDialog.isShowing() ) {
                        dataSheetDialog.dismiss();
                    }
                } else if( intent.getAction().equals("com.torvetor.client.action.remove.begin.notify") ) {
                    // Outside touches are disabled so the dialog stays up until the finish action;
                    // a begin that arrives while it is showing is ignored.
                    if( null != dataSheetDialog ) {
                        if( !dataSheetDialog.isShowing() ) {
                            dataSheetDialog.setTouchOutsideCancelable(false);
                            dataSheetDialog.showState(1,
                                OffLineMapMainActivity.this.getResources().getString(
                                    R.string.offline_remove_city));
                            dataSheetDialog.show();
                        }
                    }
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.offlinemap.notify");
        filter.addAction("com.torvetor.client.action.mapmanager.finish.notify");
        filter.addAction("com.torvetor.client.action.remove.finish.notify");
        filter.addAction("com.torvetor.client.action.remove.begin.notify");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 an export flag is accepted; RECEIVER_NOT_EXPORTED admits app broadcasts
        // only from this app, while system broadcasts such as the connectivity action still
        // arrive.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, filter);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding alone does not stop a started service; the stopService below decides that.
        unbindService(serviceConnection);
        stopDownloadWatchdog();

        if( null != dataSheetDialog ) {
            dataSheetDialog.dismiss();
            dataSheetDialog = null;
        }
        if( null != progressDialog ) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Active downloads keep the service alive after the screen closes.
        if( false == hasActiveDownload() ) {
        	Intent stopIntent = new Intent(this, OfflineMapService.class);
			stopService(stopIntent);
        }

        if( mapView != null )
            mapView.onDestroy();

        // Exceptions from unregistering are swallowed so the rest of teardown still runs.
        try {
            if( networkReceiver != null ) {
                unregisterReceiver(networkReceiver);
            }
        } catch( Exception e ) {
        }

        if( null != locationClient ) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的， 在Activity的onDestroy中一定要执行AMapLocationClient的
             * onDestroy
             */
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        // Drops any queued message 1; one sent later still reaches initOfflineMapIfReady, whose
        // isDestroyed check then finishes the screen.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only a non-null result with error code 0 updates currentCity; a failed fix only logs and
     * leaves the previous value.
     */
    @Override
    public void onLocationChanged( AMapLocation aMapLocation ) {
        if( aMapLocation != null ) {
            if( aMapLocation.getErrorCode() == 0 ) {
                // 定位成功，记录当前城市
                currentCity = aMapLocation.getCity();
                LogUtil.info("maplocation" + aMapLocation.getCity());

            } else {
                // 记录错误信息
                LogUtil.error("phone locate error !" + aMapLocation.getErrorInfo());
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Nothing restarts locating in onResume, so no new fix is requested after the first pause.
        if( null != locationClient ) {
            locationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
        }
    }

    @Override
    protected void onResume() {

        // Records a page-visit count event and sets the app's page index to 0 before the load
        // check below.
        MiStatInterface.recordCountEvent("inputpage", "离线地图页面");
        app.setPageIndex(0);
        super.onResume();
        // Loading runs on the first resume, once; a resume while it is still loading (its dialog
        // made) or after the manager has been obtained does nothing more here.
        if( offlineMapManager == null && progressDialog == null ) {
            showLoadingAndInit();
        }
    }

    /**
     * Confirm callback from HistoryTraceDialog; this screen does nothing with it.
     */
    @Override
    public void onConfirm() {
    }

    /**
     * Setter for the flag that onClick sets when the search screen opens.
     */
    public void setSearchOpened( boolean searchOpened ) {
        this.searchOpened = searchOpened;
    }

    /**
     * Stores the code from the detection chains: 0 none, 1 mobile or Bluetooth, 2 Wi-Fi, 3
     * Ethernet.
     */
    public void setNetworkType( int networkType ) {
        this.networkType = networkType;
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves default state; a non-null bundle later makes onCreate stop the service on recreation.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the last stored code, which is refreshed on each connectivity broadcast.
     */
    public int getNetworkType() {
        return networkType;
    }

    /**
     * 构建 FragmentPagerAdapter 适配器
     * 
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * The same list instance passed in from initViewPager, not a copy.
         */
        ArrayList<Fragment> fragments;

        public MyFragmentPagerAdapter( FragmentManager fm, ArrayList<Fragment> fragments ) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {

            // Page count follows the shared list, which holds two entries after initViewPager.
            return fragments.size();
        }

        @Override
        public Fragment getItem( int pos ) {

            // Returns the prebuilt fragment at that position.
            return fragments.get(pos);
        }
    }
}
