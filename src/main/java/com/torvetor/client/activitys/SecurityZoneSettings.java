/*
 * Lets the user place a circular safety zone for a watch device on an AMap map, choose its radius,
 * save a map preview image and return the zone to the calling activity. onCreate reads the
 * optional "inzone" bundle to pick the mode, then runs loadZones, initMap, initViews and
 * drawCircle in that order. The shared circleOptions object holds the current center and radius;
 * map clicks, search results, location fixes and the seek bar all update it through moveZoneTo.
 * Pressing Next checks the address and overlap, requests a map screenshot, and onMapScreenShot
 * saves the image, then either returns the result directly or asks for a name first.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.dialog.HistoryTraceDialog;
import app.model.WatchInfo;

import app.util.CipherUtil;
import app.util.DialogFactory;
import app.util.ToastHelper;

/**
 * 安全区域（电子围栏）设置页面
 */
public class SecurityZoneSettings extends NormalActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AMap.OnMapClickListener,
        AMap.OnMarkerClickListener, GeocodeSearch.OnGeocodeSearchListener, AMap.OnMapScreenShotListener, HistoryTraceDialog.ConfirmListener,
        LocationSource, AMapLocationListener {

    // 最小圆半径（米）
    private int baseRadius = 50;

    // 头部控件
    private ImageButton backButton;//返回按钮
    private ImageButton menuButton;//右上角按钮
    private Button nextButton;// 下一步按钮

    // 脚部控件
    private SeekBar radiusSeekBar;//调节半径

    // 地址和半径栏
    private TextView addressText;//地址显示处
    private TextView radiusText;//半径处
    private TextView radiusTitleText;//拖动条title上显示的半径显示处

    // 地图相关对象
    private MapView mapView = null;
    private AMap aMap = null;

    // 标记用对象
    private MarkerOptions markerOptions = null;
    private ArrayList<MarkerOptions> markerList = null;

    // 圆用对象
    CircleOptions circleOptions;

    // 其它
    private GeocodeSearch geocodeSearch;
    private WatchInfo deviceInfo;

    private HistoryTraceDialog progressDialog;

    /**
     * Zones already stored for this device, filled by loadZones and read only by noZoneOverlap.
     */
    ArrayList<Entry> zones;

    // 传入值
    private String zoneName;
    private String zoneInfo;
    private String zoneRadius;
    private String zoneCenter;
    private String zoneOnOff;
    private String efid;
    /**
     * Starts as the "zone_preview" value of the incoming bundle and is replaced by the saved
     * screenshot path, or set to null when saving fails.
     */
    private String previewPath;
    // 模式
    // 1:修改已有电子围栏 2:新建电子围栏或默认电子围栏
    private int mode = 0;

    private  final String logTag = "securityzonesettings";

    /**
     * Set only for an incoming zone whose efid is "EFID1"; such zones keep their name and skip the
     * name dialog after the screenshot.
     */
    private boolean isEfidZone = false;

    /**
     * One stored zone, rebuilt from seven consecutive strings of the device's
     * "security_zone_keyword" list; every field stays a string and is parsed where it is used.
     */
    private class Entry {
        public String name;
        public String category;
        public String center;
        public String radius;
        public String info;
        public String efid;
        public String code;
    }

    // 获取安全围栏信息
    private void loadZones() {
        // The list is flat: name, center, radius, info, efid, code and category repeat for each
        // zone, so a list of 14 strings yields two entries.
        zones = new ArrayList<Entry>();
        ArrayList<String> list = new ArrayList<String>();
        list = app.getStringList(deviceInfo.getKeyPrefix() + "security_zone_keyword");
        if (list != null) {
            // 每个围栏在列表中占7项
            for (int i = 0; i < list.size(); ++i) {
                Entry entry = new Entry();
                entry.name = list.get(i);
                entry.center = list.get(i+1);
                entry.radius = list.get(i+2);
                // A stored radius of 1000 or more is kept as "1000"; the string must hold an
                // integer or Integer.valueOf throws.
                if(Integer.valueOf(entry.radius) >= 1000){
                    entry.radius = "1000";
                }
                entry.info = list.get(i+3);
                entry.efid = list.get(i+4);
                entry.code = list.get(i+5);
                entry.category = list.get(i+6);
                // Together with the loop's ++i this advances i by 7, to the name of the next zone.
                i += 6;
                zones.add(entry);
            }
        }
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // The map settings and listeners are applied only on the first call, while aMap is still
        // null.
        if (aMap == null) {
            aMap = mapView.getMap();

            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            aMap.getUiSettings().setTiltGesturesEnabled(false);
            aMap.setOnMarkerClickListener(this);
            aMap.setOnMapClickListener(this);
            aMap.clear();
        }

        if (markerList == null) {
            markerList = new ArrayList<MarkerOptions>();
        }
        // The list is cleared on every call so that only the single marker added below is passed
        // to addMarkers.
        markerList.clear();

        // 如果是修改已有电子围栏，则先显示要修改的电子围栏中心
        if (mode == 0x01) {
            // 往marker里添加单个MarkOptions对象
            drawMarker(new LatLng(Double.parseDouble(zoneCenter.substring(zoneCenter.indexOf("(") + 1, zoneCenter.indexOf(","))),
                    Double.parseDouble(zoneCenter.substring(zoneCenter.indexOf(",") + 1, zoneCenter.indexOf(")")))));
            // zoneCenter is split at "(", "," and ")", so a center such as "lat/lng: (22.5,113.9)"
            // yields latitude 22.5 and longitude 113.9; the 0.5 anchor centers the icon on that
            // point.
            markerOptions.anchor(0.5f, 0.5f);
            markerList.add(markerOptions);
            aMap.addMarkers(markerList, true);
        }
        // 如果是新建电子围栏，并且最后位置不为空，则以最后位置为对象
        else if (deviceInfo.getLastLocation() != null) {
            drawMarker(deviceInfo.getLastLocation().getLatLng());
            // 设置所有maker显示在View中
            markerOptions.anchor(0.5f, 0.5f);
            markerList.add(markerOptions);
            aMap.addMarkers(markerList, true);
        }
        // 如果是新建电子围栏，并且最后位置为空，则以当前位置为对象
        else {
            // With no stored location the map gets this activity as its location source; activate
            // then starts a single fix, and onLocationChanged places the marker and circle.
            aMap.setLocationSource(this);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(true);
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        }
        try {
            // geocodeSearch is created here because initViews may start a reverse geocode with it
            // straight away, so initMap has to run first.
            geocodeSearch = new GeocodeSearch(this);
        } catch (AMapException e) {
            throw new RuntimeException(e);
        }
        geocodeSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * 画圆
     */
    private void drawCircle() {
        // Picks the center the same way initMap does: the edited zone's center, else the device's
        // last location, else the current fix; when none is known yet, no center is set.
        circleOptions = new CircleOptions();
        if (mode == 0x01) {
            circleOptions.center(new LatLng(Double.parseDouble(zoneCenter.substring(zoneCenter.indexOf("(") + 1, zoneCenter.indexOf(","))),
                    Double.parseDouble(zoneCenter.substring(zoneCenter.indexOf(",") + 1, zoneCenter.indexOf(")")))));
        } else if (deviceInfo.getLastLocation() != null) {
            circleOptions.center(deviceInfo.getLastLocation().getLatLng());
        } else if(currentLatLng != null){
            circleOptions.center(currentLatLng);
        }

        if (mode == 0x01) {
            // Editing uses the stored radius as it is; otherwise the radius follows the seek bar,
            // for example progress 3 gives 3 * 50 + 50 = 200 m.
            circleOptions.radius(Integer.parseInt(zoneRadius));
        } else {
            circleOptions.radius(radiusSeekBar.getProgress() * 50 + baseRadius);
        }

        // All four branches assign the same fill and stroke colors, so efid does not change the
        // look of the circle.
        if (efid == null) {
            circleOptions.fillColor(0x1A12A7E5);
            circleOptions.strokeColor(0x8012A7E5);
        } else if (efid.equals("EFID1")) {
            circleOptions.fillColor(0x1A12A7E5);
            circleOptions.strokeColor(0x8012A7E5);
        } else if (efid.equals("EFID2")) {
            circleOptions.fillColor(0x1A12A7E5);
            circleOptions.strokeColor(0x8012A7E5);
        } else {
            circleOptions.fillColor(0x1A12A7E5);
            circleOptions.strokeColor(0x8012A7E5);
        }

        circleOptions.strokeWidth(3);
        circleOptions.visible(true);
        circleOptions.zIndex(3);

        aMap.addCircle(circleOptions);
        // The camera zooms to level 15 but is not moved, so the view is centered by the earlier
        // addMarkers call.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
    }

    /**
     * 检查是否与已有围栏重叠
     */
    private boolean noZoneOverlap() {
        // Two circles overlap when the distance between their centers is less than the sum of
        // their radii.
        for (int i = 0; i < zones.size(); ++i) {
            Entry entry = zones.get(i);
            // 如果是修改已有电子围栏，则自己跟自己不比较
            if (efid != null && entry.efid.equals(efid))
                continue;
            // 排除默认电子围栏，默认电子围栏始终可以与其它电子围栏重叠
            if (entry.category.equals("默认"))
                continue;
            LatLng tempLatLng = new LatLng(Double.parseDouble(entry.center.substring(entry.center.indexOf("(") + 1, entry.center.indexOf(","))),
                    Double.parseDouble(entry.center.substring(entry.center.indexOf(",") + 1, entry.center.indexOf(")"))));
            // For example, a stored zone of radius 200 whose center is 300 m from the new center,
            // with a new radius of 150, gives 300 < 350, so the method returns false.
            int distance = (int) AMapUtils.calculateLineDistance(tempLatLng, circleOptions.getCenter());
            if (distance < (Integer.parseInt(entry.radius) + (int) circleOptions.getRadius())) {
                return false;
            }
        }
        // Also returned when zones is empty or every zone was skipped.
        return true;
    }

    // 截短位置中的经纬度数值，每个最多保留12个字符。
    private String formatLatLng(String strLatLng) {
        // For "lat/lng: (22.543099989999,113.93950160000001)" the longitude part has 18 characters
        // and is cut to "113.93950160", while a part of 12 characters or fewer is kept unchanged.
        String strResult = strLatLng;
        String strInit = strLatLng.toString();
        String latDeciBefore = strInit.substring(strInit.indexOf("(") + 1, strInit.indexOf(","));
        String lngDeciBefore = strInit.substring(strInit.indexOf(",") + 1, strInit.indexOf(")"));
        String latDeciBack = latDeciBefore;
        String lngDeciBack = lngDeciBefore;
        if (latDeciBefore.length() > 12) {
            latDeciBack = latDeciBefore.substring(0, 12);
        }
        if (lngDeciBefore.length() > 12) {
            lngDeciBack = lngDeciBefore.substring(0, 12);
        }
        // Everything up to and including "(" is kept as written, so the result still has the
        // "lat/lng: (" prefix followed by the trimmed numbers.
        String strInitBefore = strInit.substring(0, strInit.indexOf("(") + 1);
        strResult = strInitBefore + latDeciBack + "," + lngDeciBack + ")";
        LogUtil.debug("formatLatLng:" + strInit + ":" + strResult);
        return strResult;
    }

    /**
     * 获取指定文件大小
     * @param filePath 文件路径
     * @return kB
     * @throws IOException
     */
    private double fileSizeKb(String filePath) throws IOException {
        // The size comes from FileInputStream.available(), read right after the file is opened; a
        // missing file only logs an error and gives 0.
        long size = 0;
        File file = new File(filePath);
        if (file.exists()) {
            try (FileInputStream is = new FileInputStream(file)) {
                size = is.available();
            }
        } else {
            LogUtil.error("获取文件大小  文件不存在!");
        }
        // Bytes are divided by 1024.0, so 46080 bytes give 45.0 kB.
        double daxiao = size / 1024.0;
        LogUtil.debug("文件大小  daxiao :" + daxiao);
        return daxiao;

    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // With a maximum of 9, the radius range is 50 to 500 m in 50 m steps.
        radiusSeekBar = (SeekBar) findViewById(R.id.seek_radius_level);
        radiusSeekBar.setOnSeekBarChangeListener(this);
        radiusSeekBar.setMax(9);
        if (mode == 0x01) {
            // The stored radius is rounded down to a step, for example 275 m gives (275 - 50) / 50
            // = 4, which shows 250 m; a radius under 50 m sets progress 0.
            int value = Integer.parseInt(zoneRadius) - baseRadius;
            if (value < 0) {
                radiusSeekBar.setProgress(0);
            } else {
                radiusSeekBar.setProgress(value / 50);
            }
        } else {
            // New zones start at progress 3, which is 200 m.
            radiusSeekBar.setProgress(3);
        }
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

        // The title menu button is reused as a search button and opens SecurityZoneSearch, whose
        // result comes back through onActivityResult.
        menuButton = (ImageButton) findViewById(R.id.iv_title_menu);
        menuButton.setBackgroundResource(R.drawable.btn_menu_search_selector);
        menuButton.setOnClickListener(this);
        menuButton.setVisibility(View.VISIBLE);

        ((ImageButton) findViewById(R.id.zoomout)).setOnClickListener(this);//放大
        ((ImageButton) findViewById(R.id.zoomin)).setOnClickListener(this);//缩小

        nextButton = (Button) findViewById(R.id.security_zone_next);
        nextButton.setOnClickListener(this);

        addressText = (TextView) findViewById(R.id.bottom_address_name);
        radiusText = (TextView) findViewById(R.id.bottom_address_radios);
        radiusTitleText = (TextView) findViewById(R.id.radius_title_text);
        // When editing, the stored address and radius are shown as they are; otherwise the radius
        // text follows the seek bar and the address is filled in later by the reverse geocode.
        if (mode == 0x01) {
            addressText.setText(zoneInfo);
            radiusText.setText(getResources().getString(R.string.security_zone_radius) +
                    zoneRadius + getResources().getString(R.string.mi));
            radiusTitleText.setText(getResources().getString(R.string.security_zone_sliding_radius) +
                    zoneRadius + getResources().getString(R.string.mi));
        } else {
            radiusText.setText(getResources().getString(R.string.security_zone_radius) +
                    Integer.toString((radiusSeekBar.getProgress() * 50 + baseRadius)) +
                    getResources().getString(R.string.mi));
            radiusTitleText.setText(getResources().getString(R.string.security_zone_sliding_radius) +
                    Integer.toString((radiusSeekBar.getProgress() * 50 + baseRadius)) +
                    getResources().getString(R.string.mi));
            if (deviceInfo.getLastLocation() != null) {
                // 拿到最后一次位置的附近，来设置Marker触发搜索
                LatLonPoint latLonPoint = new LatLonPoint(
                        deviceInfo.getLastLocation().getLatitude(),
                        deviceInfo.getLastLocation().getLongitude());
                // A reverse geocode within 200 m of the last location; its answer comes back in
                // onRegeocodeSearched and sets addressText.
                RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200.0f,
                        GeocodeSearch.AMAP);
                geocodeSearch.getFromLocationAsyn(query);
            }
        }
    }

    // 地图
    @Override
    public void onMapClick(LatLng latLng) {
        // The zone keeps its current radius and moves to the tapped point without moving the
        // camera.
        moveZoneTo(latLng, (int) circleOptions.getRadius(), false);

        LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200.0f, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);

        // The placeholder address stays until the reverse geocode answers, and the Next button
        // refuses to save while it is shown.
        addressText.setText(getResources().getString(R.string.security_zone_address));
        radiusText.setText(getResources().getString(R.string.security_zone_radius) +
                (int) circleOptions.getRadius() + getResources().getString(R.string.mi));
        radiusTitleText.setText(getResources().getString(R.string.security_zone_sliding_radius) +
                (int) circleOptions.getRadius() + getResources().getString(R.string.mi));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map apply its default marker-click behaviour.
        return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_title_back: {
                finish();
                break;
            }
            case R.id.iv_title_menu: {
                Intent intent = new Intent(this, SecurityZoneSearch.class);

                // The device's last known city takes priority over the city taken from a location
                // fix in onLocationChanged.
                if (deviceInfo != null && deviceInfo.getLastLocation() != null) {
                    cityName = deviceInfo.getLastLocation().getCity();
                }
                if (cityName != null) {
                    intent.putExtra("CityName", cityName);
                }
                // Request code 6 is the one onActivityResult treats as a search result.
                startActivityForResult(intent, 6);
                break;
            }
            case R.id.zoomout: {
                // The view with id zoomout zooms the camera in, and zoomin zooms it out, each over
                // 250 ms.
                aMap.animateCamera(CameraUpdateFactory.zoomIn(), 250, null);
                break;
            }
            case R.id.zoomin: {
                aMap.animateCamera(CameraUpdateFactory.zoomOut(), 250, null);
                break;
            }
            case R.id.security_zone_next: {
                // Saving is blocked until a real address has arrived and the circle has a center.
                if (addressText.getText().equals(getResources().getString(R.string.security_zone_address)) || addressText.getText().equals("") || circleOptions.getCenter() == null) {
                    ToastHelper.showMultilineToast(this, getString(R.string.wait_for_address), Toast.LENGTH_SHORT);
                    return;
                }

                if ((noZoneOverlap() == false)) {
                    ToastHelper.showMultilineToast(this, getString(R.string.security_zone_overlay), Toast.LENGTH_SHORT);
                    return;
                }

                // Zoom steps are chosen from the seek bar radius: 450 or 500 m gives 14.7, 400
                // gives 14.8, 350 gives 14.9, 300 gives 15.0, and 250 m or less gives 15.1.
                int radius = radiusSeekBar.getProgress() * 50 + baseRadius;
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(circleOptions.getCenter()));
                if (radius > 400) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(14.7f));
                } else if (radius == 400) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(14.8f));
                } else if (radius == 350) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(14.9f));
                } else if (radius == 300) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
                } else {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(15.1f));
                }

                // The dialog is shown only if it exists and is not already visible;
                // onMapScreenShot dismisses it.
                if (progressDialog != null && progressDialog.isShowing() == false) {
                    progressDialog.setTouchOutsideCancelable(false);
                    progressDialog.showState(1, getResources().getString(R.string.save_szone_message));
                    progressDialog.show();
                }
                try {
                    // The calling thread waits 500 ms after the camera moves before the screenshot
                    // is requested.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The screenshot is delivered to onMapScreenShot(Bitmap), which continues the
                // save.
                aMap.getMapScreenShot(this);
                break;
            }
        }
    }

    // 回调
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // Only result code 1000 is handled; any other code leaves the zone where it is.
        if (rCode == 1000) {
            if (result != null && result.getGeocodeAddressList() != null
                    && result.getGeocodeAddressList().size() > 0) {
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                // The first geocoded address becomes the new center, with the seek bar radius, and
                // the camera follows it.
                moveZoneTo(new LatLng(address.getLatLonPoint().getLatitude(),
                        address.getLatLonPoint().getLongitude()), radiusSeekBar.getProgress() * 50 + baseRadius, true);
            }
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only result code 1000 with a formatted address updates the text; any other result leaves
        // the placeholder, which keeps Next blocked.
        if (rCode == 1000) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = result.getRegeocodeAddress().getFormatAddress();
                addressText.setText(addressName);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code, such as setProgress in initViews, are ignored; only user drags
        // redraw the circle and the labels.
        if (fromUser) {
            LatLng latLng = circleOptions.getCenter();
            if (latLng != null) {
                // The zone is redrawn only once a center exists, but the radius labels update in
                // either case.
                moveZoneTo(latLng, progress * 50 + baseRadius, false);
            }
            radiusText.setText(getResources().getString(R.string.security_zone_radius) +
                    Integer.toString(progress * 50 + baseRadius) + getResources().getString(R.string.mi));
            radiusTitleText.setText(getResources().getString(R.string.security_zone_sliding_radius) +
                    Integer.toString(progress * 50 + baseRadius) + getResources().getString(R.string.mi));
        }
    }

    private void moveZoneTo(LatLng latlng, double radius, boolean isClick) {
        // The map is cleared on every move, so only one marker and one circle are ever shown.
        aMap.clear();
        markerList.clear();

        drawMarker(latlng);
        markerOptions.anchor(0.5f, 0.5f);
        markerList.add(markerOptions);
        // isClick is also passed to addMarkers, so the markers are brought into view only when
        // isClick is true.
        aMap.addMarkers(markerList, isClick);

        // circleOptions is updated in place, and this is the center and radius that onClick,
        // onProgressChanged and onMapScreenShot read later.
        circleOptions.center(latlng);
        circleOptions.radius(radius);

        if (efid == null) {
            circleOptions.fillColor(0x1A12A7E5);
            circleOptions.strokeColor(0x8012A7E5);
        } else if (efid.equals("EFID1")) {
            circleOptions.fillColor(0x1A12A7E5);
            circleOptions.strokeColor(0x8012A7E5);
        } else if (efid.equals("EFID2")) {
            circleOptions.fillColor(0x1A12A7E5);
            circleOptions.strokeColor(0x8012A7E5);
        } else {
            circleOptions.fillColor(0x1A12A7E5);
            circleOptions.strokeColor(0x8012A7E5);
        }
        circleOptions.zIndex(3);
        aMap.addCircle(circleOptions);

        // When isClick is false the camera stays where it is, so dragging the seek bar or tapping
        // the map does not recenter the view.
        if (isClick) {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(latlng));
        }
    }


    @Override
    public void onMapScreenShot(Bitmap screenshot) {
        // A null screenshot ends the save here, and the progress dialog stays open.
        if (screenshot == null) {
            return;
        }
        long weight = screenshot.getWidth();
        long height = screenshot.getHeight();

        // The file name is built from the center's digits with all punctuation removed, so
        // "lat/lng: (22.5,113.9)" becomes "2251139".
        String centerInfo = circleOptions.getCenter().toString().replace("lat/lng:", "").replace(" ", "").replace("(", "").replace(")", "")
                .replace(".", "").replace(",", "");

        Bitmap bmp = null;
        // Only the middle half of the screenshot is kept: for a height of 1600 the crop starts at
        // y = 400 and is 800 pixels high, at full width.
        bmp = Bitmap.createBitmap(screenshot, 0, (int) (height / 4), (int) weight, (int) (height / 2));
        String filePath = TorvetorApp.getStorageDir() + "/" + deviceInfo.getKeyPrefix() + centerInfo + ".jpg";
        try {
            // The image is first saved at quality 25; if the file is over 45 kB it is saved again
            // at 12, and if the current file is under 20 kB it is saved again at 70, overwriting
            // the same path each time.
            String path = saveBitmap(filePath, bmp, 25);
            previewPath = path;
            double preKb = fileSizeKb(previewPath);
            if (preKb > 45) {
                path = saveBitmap(filePath, bmp, 12);
                previewPath = path;
                fileSizeKb(previewPath);
            }
            double pragKb = fileSizeKb(previewPath);
            if (pragKb < 20) {
                path = saveBitmap(filePath, bmp, 70);
                previewPath = path;
                fileSizeKb(previewPath);
            }
            // Only the final version of the file is passed to CipherUtil.encryptFile.
            File aesFile = new File(path);
            CipherUtil.encryptFile(aesFile);

        } catch (Exception e) {
            // When saveBitmap returns null, the next fileSizeKb call throws on the null path and
            // execution ends up here, so previewPath is cleared.
            e.printStackTrace();
            LogUtil.error("获取文件大小  获取失败!");
            previewPath = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // EFID1 zones keep their incoming name; the result code is 1 when editing and 3 for the
        // default zone.
        if (isEfidZone) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("zone_name", zoneName);
            bundle.putString("zone_radius", Integer.toString(radiusSeekBar.getProgress() * 50 + baseRadius));
            bundle.putString("zone_center", formatLatLng(circleOptions.getCenter().toString()));
            bundle.putString("zone_info", addressText.getText().toString());
            bundle.putString("zone_preview", previewPath);
            intent.putExtra("outzone", bundle);
            bundle.putString("zone_onoff", zoneOnOff);
            bundle.putString("zone_efid", efid);
            if (mode == 0x01) {
                setResult(1, intent);
            } else if (mode == 0x02) {
                setResult(3, intent);
            }
            finish();
        } else {
            // Other zones ask for a name: the first listener, for cancel, does nothing, and
            // confirm checks the name before finishWithResult.
            DialogFactory.createInputDialog(this, getText(R.string.device_alarm_input_name).toString(),
                    new DialogFactory.InputListener() {
                        @Override
                        public void onInput(View v, String content) {
                            // nop
                        }
                    }, getText(R.string.cancel).toString(),
                    new DialogFactory.InputListener() {
                        @Override
                        public void onInput(View v, String content) {
                            zoneName = content;
                            if (zoneName == null || zoneName.length() < 1) {
                                ToastHelper.showMultilineToast(SecurityZoneSettings.this, getText(R.string.security_zone_error1).toString(), Toast.LENGTH_SHORT);
                            } else if (zoneName.equals(getString(R.string.security_zone_home))){
                                ToastHelper.showMultilineToast(SecurityZoneSettings.this, zoneName + getString(R.string.security_name_exist_txt), Toast.LENGTH_SHORT);
                            } else {
                                finishWithResult();
                            }
                        }
                    }, getText(R.string.confirm).toString()).show();
        }

    }


    @Override
    public void onMapScreenShot(Bitmap bitmap, int status) {

    }

    private String saveBitmap(String filePath, Bitmap pic, int quality) {
        // Returns filePath only when JPEG compression succeeds; if the file cannot be opened or
        // compression fails it returns null.
        String path = null;
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            // The stream is flushed and closed whatever compress returns, and errors from either
            // call are only printed.
            boolean b = pic.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (b) {
                LogUtil.debug("截屏成功");
                path = filePath;//成功才写地址
            } else {
                LogUtil.debug("截屏失败");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return path;
    }

    // 返回结果并结束activity
    private void finishWithResult() {

        // This repeats the empty-name check of the dialog callback, because zoneName is a field
        // that may also be empty at this point.
        if (zoneName == null || zoneName.length() < 1) {
            ToastHelper.showMultilineToast(this, getString(R.string.security_zone_error1), Toast.LENGTH_SHORT);
            return;
        }
        if (mode == 0x02 || mode == 0x01) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("zone_name", zoneName);
            bundle.putString("zone_radius", Integer.toString(radiusSeekBar.getProgress() * 50 + baseRadius));
            bundle.putString("zone_center", formatLatLng(circleOptions.getCenter().toString()));
            bundle.putString("zone_info", addressText.getText().toString());
            bundle.putString("zone_preview", previewPath);
            intent.putExtra("outzone", bundle);

            // A new or default zone returns code 2 without onoff or efid; an edited zone returns
            // code 1 and also carries zone_onoff and zone_efid.
            if (mode == 0x02) {
                setResult(2, intent);
            }
            else if (mode == 0x01) {
                bundle.putString("zone_onoff", zoneOnOff);
                bundle.putString("zone_efid", efid);
                // isResultAllowed always returns true, so this early finish never runs.
                if (isResultAllowed() == false) {
                    finish();
                    return;
                }
                setResult(1, intent);
            }
        }
        finish();
    }

    private boolean isResultAllowed() {
        return true;
    }

    private String cityName = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent, for example after the child activity is cancelled, is ignored and leaves
        // this screen open.
        if (data == null)
            return;

        String name = "";
        // The search result is matched by either request code or result code 6; it moves the zone
        // there and keeps this screen open.
        if (requestCode == 6 || resultCode == 6) {// 搜索结果
            Bundle bundle = data.getBundleExtra("outname");//获取搜索结果
            String address = bundle.getString("zone_title");
            bundle.getString("zone_info");
            bundle.getString("zone_code");
            String latlan = bundle.getString("zone_center");

            //处理获取结果
            String deleteStr = address.replace("(","");
            address = deleteStr.replace(")", "");
            // zone_center here has no parentheses, for example "22.5,113.9"; the text before the
            // comma is the latitude and the rest is the longitude.
            moveZoneTo(new LatLng(Double.parseDouble(latlan.substring(0, latlan.indexOf(","))),
                    Double.parseDouble(latlan.substring(latlan.indexOf(",") + 1, latlan.length()))),
                    radiusSeekBar.getProgress() * 50 + baseRadius, true);
            addressText.setText(address);
            return;
        }
        // A name result needs code 5 and a non-empty zone_name; any other result leaves name empty
        // and returns at the next check.
        if (requestCode == 5 || resultCode == 5) {
            Bundle bundle = data.getBundleExtra("outname");
            name = bundle.getString("zone_name");
            if (name.length() < 1)
                return;
        }
        if (name.length() < 1)
            return;

        // 用户确定
        if (mode == 0x02 || mode == 0x01) {
            // Builds the same result as finishWithResult, but with the name from the returned
            // bundle instead of zoneName.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("zone_name", name);
            bundle.putString("zone_radius", Integer.toString(radiusSeekBar.getProgress() * 50 + baseRadius));
            bundle.putString("zone_center", formatLatLng(circleOptions.getCenter().toString()));
            bundle.putString("zone_info", this.addressText.getText().toString());
            bundle.putString("zone_preview", previewPath);
            intent.putExtra("outzone", bundle);

            if (mode == 0x02) {
                setResult(2, intent);
            }
            else if (mode == 0x01) {
                bundle.putString("zone_onoff", zoneOnOff);
                bundle.putString("zone_efid", efid);
                if (isResultAllowed() == false) {
                    finish();
                    return;
                }
                setResult(1, intent);
            }
        }
        finish();
        // The superclass is called only on this path, after finish; every earlier return skips it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //执行定位，通过Marker在地图上显示出来
    private LatLng currentLatLng = null;

    private LocationSource.OnLocationChangedListener locationListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The listener is saved on every call, but a client is created and started only when none
        // exists.
        locationListener = listener;
        if (locationClient == null) {
            try {
                locationClient = new AMapLocationClient(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationOption.setOnceLocation(true);
            // With single-shot mode, startLocation delivers one fix to onLocationChanged.
            locationClient.setLocationOption(locationOption);
            // 启动定位
            locationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Called from onPause as well, so a location request stops whenever the screen leaves the
        // foreground.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * 定位回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A fix arriving after deactivate, or a null location, shows the failure toast instead of
        // drawing.
        if (locationListener != null && amapLocation != null) {
            aMap.clear();
            markerList.clear();

            currentLatLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
            cityName = amapLocation.getCity();
            drawMarker(currentLatLng);
            markerOptions.anchor(0.5f, 0.5f);
            markerList.add(markerOptions);
            aMap.addMarkers(markerList, true);

            addressText.setText(amapLocation.getAddress());
            // drawCircle builds a new circleOptions whose center now falls back to currentLatLng.
            drawCircle();
        } else {
            ToastHelper.showMultilineToast(this, "定位失败......", 1500);//定位失败提示
        }
    }

    //定位时地理标记
    private void drawMarker(LatLng latlng) {
        // Every branch uses the same icon; the result is stored in the markerOptions field, which
        // callers read right after the call.
        if (efid == null) {
            markerOptions = new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(this.getResources(), R.drawable.green_point_0)));
        } else if (efid.equals("EFID1")) {
            markerOptions = new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(this.getResources(), R.drawable.green_point_0)));
        } else if (efid.equals("EFID2")) {
            markerOptions = new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(this.getResources(), R.drawable.green_point_0)));
        } else {
            markerOptions = new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(this.getResources(), R.drawable.green_point_0)));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_zone_settings);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.security_zone_settings);

        // 设置地图缓存目录
        MapsInitializer.sdcardDir = TorvetorApp.getStorage().getPath();

        // 获取当前设备
        String eid = getIntent().getStringExtra("EID");
        // The "EID" extra is expected in the intent; an empty string selects the user's current
        // device.
        if (!eid.equals("")) {
            deviceInfo = app.getCurrentUser().findDevice(eid);
        } else {
            deviceInfo = app.getCurrentUser().getCurrentDevice();
        }

        // 保存时显示的进度对话框
        progressDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, this);

        mapView = (MapView) findViewById(R.id.amap);
        // MapView needs each lifecycle call passed on, here onCreate and below onDestroy, onPause,
        // onResume and onSaveInstanceState.
        mapView.onCreate(savedInstanceState);

        if (getSharedPreferences(DevOptActivity.PREFS_NAME, MODE_PRIVATE).getString(DevOptActivity.KEY_DEV_OPT, "false").equalsIgnoreCase("true")) {
            baseRadius = 50;
        } else {
            baseRadius = 50;
        }


        Intent intent = getIntent();
        // No incoming bundle means a new zone (mode 2); an EFID1 zone whose preview is "默认" is the
        // default zone (also mode 2); every other zone is edited (mode 1).
        Bundle iszone = intent.getBundleExtra("inzone");
        if (iszone != null) {
            Bundle zinfo = intent.getBundleExtra("inzone");
            zoneName = zinfo.getString("zone_name");
            zoneRadius = zinfo.getString("zone_radius");
            zoneCenter = zinfo.getString("zone_center");
            zoneOnOff = zinfo.getString("zone_onoff");
            efid = zinfo.getString("zone_efid");
            zoneInfo = zinfo.getString("zone_info");
            previewPath = zinfo.getString("zone_preview");
            if (efid.equals("EFID1")) {
                isEfidZone = true;

                if (previewPath.equals("默认")) {
                    mode = 0x02; // 默认电子围栏
                } else {
                    mode = 0x01;
                }
            } else {
                mode = 0x01;
            }
        } else {
            mode = 0x02; // 新建电子围栏
        }
        LogUtil.debug(logTag + "  " + mode);

        // The order matters: zones feed the overlap check, initMap needs mode and creates
        // geocodeSearch, initViews needs geocodeSearch, and drawCircle reads the seek bar set up
        // by initViews.
        loadZones();
        initMap();
        initViews();
        drawCircle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location client is destroyed here as well, in case deactivate was not called first.
        mapView.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops any location request, so the single fix can be lost if the screen is paused before
        // it arrives.
        deactivate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's state is saved into the same bundle that onCreate later passes to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * The progress dialog's confirm callback does nothing on this screen.
     */
    @Override
    public void onConfirm() {
    }
}
