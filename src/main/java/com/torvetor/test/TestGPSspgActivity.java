/*
 * Shows, for one device id and one day, the positions reported by four locating methods on an AMap
 * map, and passes the points that match a tapped marker to a detail screen. Pressing search clears
 * the map and all lists, then fetchTrace downloads a JSON report on a worker thread. Back on the
 * UI thread, parseLocations fills four timestamp-sorted point lists and drawTrace draws the normal
 * points as markers joined by a line. A marker tap finds that marker's timestamp, highlights the
 * points with the same timestamp in the other lists, gathers them into selectedPoints and starts
 * GPSSpgDetailActivity with them. selectedPoints is emptied when that activity returns.
 */
package com.torvetor.test;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.NormalActivity;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.utils.TracePointInf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.util.PathPoint;
import app.util.ToastHelper;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestGPSspgActivity extends NormalActivity implements View.OnClickListener,
        CalendarView.OnDateChangeListener, AMap.OnMarkerClickListener {
    private final String host = "http://report.example/";
    private final String directory = "loctest/";
    private final String command = "down";
    /**
     * fetchTrace appends the eid and date as query parameters to this address.
     */
    private final String reportUrl = host + directory + command;

    private TorvetorApp app;

    private EditText eidInput, dayInput;
    private Button searchButton;
    private LinearLayout calendarLayout;
    private CalendarView calendarView;

    // 地图 Marker PathPoint List
    private ArrayList<PathPoint> normalPoints = new ArrayList<PathPoint>();
    /**
     * Each category keeps its parsed points and the markers drawn for them; drawTrace fills
     * normalMarkers only, while onMarkerClick searches all four marker lists.
     */
    private ArrayList<Marker> normalMarkers = new ArrayList<Marker>();
    private ArrayList<PathPoint> baseStationPoints = new ArrayList<PathPoint>();
    private ArrayList<Marker> baseStationMarkers = new ArrayList<Marker>();
    private ArrayList<PathPoint> singleSpgPoints = new ArrayList<PathPoint>();
    private ArrayList<Marker> singleSpgMarkers = new ArrayList<Marker>();
    private ArrayList<PathPoint> multiSpgPoints = new ArrayList<PathPoint>();
    private ArrayList<Marker> multiSpgMarkers = new ArrayList<Marker>();

    private TextView infoText;
    /**
     * Set in onCreate and used by parseLocations to sort each point list.
     */
    private Comparator<PathPoint> traceComparator;

    /**
     * One highlight marker per category, created on first use by selectPoint and reset to null by
     * clearPoints, since aMap.clear() removes them from the map.
     */
    private Marker startMarker, baseStationMarker, singleSpgMarker, multiSpgMarker;

    /**
     * Does its work once, after mapView.onCreate; later calls do nothing because aMap is already
     * set. Zoom buttons, rotation and tilt are switched off, and this activity receives marker
     * taps.
     */
    private void setupMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            aMap.getUiSettings().setTiltGesturesEnabled(false);
            aMap.setOnMarkerClickListener(this);
        }
    }

    /**
     * Must run after app is set in onCreate, because the eid field is filled from the current
     * user's focused device. The date field starts as today in yyyyMMdd form, the same form
     * onSelectedDayChange writes.
     */
    private void initViews() {
        eidInput = (EditText) findViewById(R.id.eidtxt);
        eidInput.setText(app.getCurrentUser().getFocusDevice().getEid());

        dayInput = (EditText) findViewById(R.id.daytxt);
        dayInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // calendarLayout is assigned further down, but this listener runs only on a later
                // long press, by which time the field is set.
                calendarLayout.setVisibility(View.VISIBLE);
                return true;
            }
        });
        final Calendar calendar = Calendar.getInstance();
        SimpleDateFormat yMd = new SimpleDateFormat("yyyyMMdd");
        dayInput.setText(yMd.format(calendar.getTime()));

        calendarLayout = (LinearLayout) findViewById(R.id.calendarly);
        calendarView = (CalendarView) findViewById(R.id.calendar);
        calendarView.setOnDateChangeListener(this);

        searchButton = (Button) findViewById(R.id.searchbtn);
        searchButton.setOnClickListener(this);

        infoText = (TextView) findViewById(R.id.inftxt);
    }

    // 标记点击时，在各类打点中选中同一key的点并在地图上标注
    private void selectPoint(int type, String key) {
        // Each category is handled in turn. Its highlight marker is created if absent. In every
        // category except the tapped one (1 normal, 2 base station, 3 single SPG, 4 multi SPG),
        // that marker moves to the first point whose timestamp equals key. The tapped category
        // gets no highlight because updateHistoryMarker already marks that spot. The first match
        // in each category is appended to selectedPoints, so one call adds up to four points. With
        // type 0, every category is treated as not tapped.
        if (startMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_5));
            options.setFlat(true);
            options.anchor(0.5f, 0.5f);
            startMarker = aMap.addMarker(options);
        }
        // 正常打点点击时
        if (type != 1) {
            for (int idx = 0; idx < normalPoints.size(); idx++) {
                if (key.equals(normalPoints.get(idx).timestamp)) {
                    startMarker.setPosition(normalPoints.get(idx).position);
                    // selectedPoints keeps growing across taps until onActivityResult clears it.
                    selectedPoints.add(normalPoints.get(idx));
                    break;
                }
            }
        } else {
            for (int idx = 0; idx < normalPoints.size(); idx++) {
                if (key.equals(normalPoints.get(idx).timestamp)) {
                    selectedPoints.add(normalPoints.get(idx));
                    break;
                }
            }
        }
        // 基站点击时
        if (baseStationMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_5));
            options.setFlat(true);
            options.anchor(0.5f, 0.5f);
            baseStationMarker = aMap.addMarker(options);
        }
        if (type != 2) {
            for (int idx = 0; idx < baseStationPoints.size(); idx++) {
                if (key.equals(baseStationPoints.get(idx).timestamp)) {
                    baseStationMarker.setPosition(baseStationPoints.get(idx).position);
                    selectedPoints.add(baseStationPoints.get(idx));
                    break;
                }
            }
        } else {
            for (int idx = 0; idx < baseStationPoints.size(); idx++) {
                if (key.equals(baseStationPoints.get(idx).timestamp)) {
                    selectedPoints.add(baseStationPoints.get(idx));
                    break;
                }
            }
        }
        // SPG单基站点击时
        if (singleSpgMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_5));
            options.setFlat(true);
            options.anchor(0.5f, 0.5f);
            singleSpgMarker = aMap.addMarker(options);
        }
        if (type != 3) {
            for (int idx = 0; idx < singleSpgPoints.size(); idx++) {
                if (key.equals(singleSpgPoints.get(idx).timestamp)) {
                    singleSpgMarker.setPosition(singleSpgPoints.get(idx).position);
                    selectedPoints.add(singleSpgPoints.get(idx));
                    break;
                }
            }
        } else {
            for (int idx = 0; idx < singleSpgPoints.size(); idx++) {
                if (key.equals(singleSpgPoints.get(idx).timestamp)) {
                    selectedPoints.add(singleSpgPoints.get(idx));
                    break;
                }
            }
        }
        // SPG多基站点击时
        if (multiSpgMarker == null) {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_5));
            options.setFlat(true);
            options.anchor(0.5f, 0.5f);
            multiSpgMarker = aMap.addMarker(options);
        }
        if (type != 4) {
            for (int idx = 0; idx < multiSpgPoints.size(); idx++) {
                if (key.equals(multiSpgPoints.get(idx).timestamp)) {
                    multiSpgMarker.setPosition(multiSpgPoints.get(idx).position);
                    selectedPoints.add(multiSpgPoints.get(idx));
                    break;
                }
            }
        } else {
            for (int idx = 0; idx < multiSpgPoints.size(); idx++) {
                if (key.equals(multiSpgPoints.get(idx).timestamp)) {
                    selectedPoints.add(multiSpgPoints.get(idx));
                    break;
                }
            }
        }
    }

    private Marker historyMarker;

    /**
     * One marker follows the latest tapped position; z-index 99 draws it above markers with a
     * lower z-index.
     */
    private void updateHistoryMarker(LatLng latLng) {
        if (historyMarker == null) {
            //如果当前已有标记点，不再增加
            MarkerOptions baseMarker = new MarkerOptions();
            baseMarker.setFlat(true);
            baseMarker.anchor(0.5f, 0.5f);
            // 设置Marker点的图片，同自定义Marker
            baseMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.history_track_device));
            // 设置Marker标记的位置
            baseMarker.position(latLng);

            historyMarker = aMap.addMarker(baseMarker);
            historyMarker.setZIndex(99);
        } else {
            // After the first tap the same marker is moved, so repeated taps do not stack markers.
            historyMarker.setPosition(latLng);
        }
    }

    private MapView mapView = null;
    private AMap aMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在activity执行onCreate时执行mapView.onCreate(savedInstanceState)，创建地图
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_gpsspg);

        mapView = (MapView) findViewById(R.id.amap);
        // The MapView must receive onCreate before setupMap calls getMap on it.
        mapView.onCreate(savedInstanceState);

        // app has to be set before initViews, which reads the current user from it.
        app = (TorvetorApp) getApplication();
        setupMap();
        initViews();

        // Orders points by their timestamp keys compared as strings, so the order is
        // lexicographic.
        traceComparator = new Comparator<PathPoint>() {
            @Override
            public int compare(PathPoint l, PathPoint r) {
                return l.timestamp != r.timestamp ? l.timestamp.compareTo(r.timestamp) : -100;
            }
        };
    }

    /**
     * Expects an object keyed by timestamp. Each value holds loctype300 to loctype303 entries, and
     * each entry with status "1" adds a point to normalPoints, baseStationPoints, singleSpgPoints
     * or multiSpgPoints, with the key as its timestamp. A top-level "error" key shows its message
     * as a toast, and nothing is added.
     */
    private void parseLocations(JSONObject jary) {
        if (jary.containsKey("error")) {
            ToastHelper.showMultilineToast(this, (String) jary.get("error"), 1);
            return;
        }
        for (String key : jary.keySet()) {
            JSONObject jobj = (JSONObject) jary.get(key);
            // 正常打点信息
            JSONObject loc300 = (JSONObject) jobj.get("loctype300");
            // An entry whose status is anything other than the string "1" is skipped for this
            // category only.
            if (loc300.get("status").equals("1")) {
                JSONObject res300 = (JSONObject) loc300.get("result");
                PathPoint pathPoint = new PathPoint();
                StringBuilder allStr = new StringBuilder((String) res300.get("location"));
                // The location string is split at its first comma. The part before goes into
                // latitude and the part after into longtitude. LatLng receives longtitude first,
                // so for "116.4,39.9" the point's latitude is 39.9 and its longitude 116.4.
                int commaPos = allStr.indexOf(",");
                double latitude = Double.valueOf(allStr.substring(0, commaPos));
                double longtitude = Double.valueOf(allStr.substring(commaPos + 1));
                // The second number must lie within ±90 and the first within ±180. Otherwise the
                // method returns at once, leaving the remaining keys unread and no list sorted.
                if (Math.abs(longtitude) > 90 || Math.abs(latitude) > 180) {
                    return;
                }
                pathPoint.position = new LatLng(longtitude, latitude);
                if (res300.get("desc") != null) {
                    // A desc that is not a String makes the cast throw; the exception is caught
                    // and the unknown-location text is used instead.
                    try {
                        pathPoint.addressDesc = (String) res300.get("desc");
                    } catch (Exception e) {
                        pathPoint.addressDesc = "未知位置";
                    }
                } else {
                    pathPoint.addressDesc = "未知位置";
                }
                // radius arrives as a string and is parsed to an int; when absent it defaults to
                // 10.
                if (res300.get("radius") != null) {
                    pathPoint.radius = Integer.valueOf((String) res300.get("radius"));
                } else {
                    pathPoint.radius = 10;
                }
                pathPoint.timestamp = key;
                pathPoint.type = "高德打点";
                normalPoints.add(pathPoint);
            }
            // 基站打点信息
            JSONObject loc301 = (JSONObject) jobj.get("loctype301");
            // Same parsing as the normal entry; only the target list and type label differ.
            if (loc301.get("status").equals("1")) {
                JSONObject res301 = (JSONObject) loc301.get("result");
                PathPoint pathPoint = new PathPoint();
                StringBuilder allStr = new StringBuilder((String) res301.get("location"));
                int commaPos = allStr.indexOf(",");
                double latitude = Double.valueOf(allStr.substring(0, commaPos));
                double longtitude = Double.valueOf(allStr.substring(commaPos + 1));
                if (Math.abs(longtitude) > 90 || Math.abs(latitude) > 180) {
                    return;
                }
                pathPoint.position = new LatLng(longtitude, latitude);
                if (res301.get("desc") != null) {
                    try {
                        pathPoint.addressDesc = (String) res301.get("desc");
                    } catch (Exception e) {
                        pathPoint.addressDesc = "未知位置";
                    }
                } else {
                    pathPoint.addressDesc = "未知位置";
                }
                if (res301.get("radius") != null) {
                    pathPoint.radius = Integer.valueOf((String) res301.get("radius"));
                } else {
                    pathPoint.radius = 10;
                }
                pathPoint.timestamp = key;
                pathPoint.type = "高德基站打点";
                baseStationPoints.add(pathPoint);
            }
            // SPG单基站打点信息
            JSONObject loc302 = (JSONObject) jobj.get("loctype302");
            if (loc302.get("status").equals("1")) {
                JSONObject res302 = (JSONObject) loc302.get("result");
                PathPoint pathPoint = new PathPoint();
                StringBuilder allStr = new StringBuilder((String) res302.get("location"));
                int commaPos = allStr.indexOf(",");
                double latitude = Double.valueOf(allStr.substring(0, commaPos));
                double longtitude = Double.valueOf(allStr.substring(commaPos + 1));
                if (Math.abs(longtitude) > 90 || Math.abs(latitude) > 180) {
                    return;
                }
                pathPoint.position = new LatLng(longtitude, latitude);
                if (res302.get("desc") != null) {
                    try {
                        pathPoint.addressDesc = (String) res302.get("desc");
                    } catch (Exception e) {
                        pathPoint.addressDesc = "未知位置";
                    }
                } else {
                    pathPoint.addressDesc = "未知位置";
                }
                if (res302.get("radius") != null) {
                    pathPoint.radius = Integer.valueOf((String) res302.get("radius"));
                } else {
                    pathPoint.radius = 10;
                }
                pathPoint.timestamp = key;
                pathPoint.type = "GPSspg单基站打点";
                singleSpgPoints.add(pathPoint);
            }
            // SPG多基站打点信息
            JSONObject loc303 = (JSONObject) jobj.get("loctype303");
            if (loc303.get("status").equals("1")) {
                JSONObject res303 = (JSONObject) loc303.get("result");
                PathPoint pathPoint = new PathPoint();
                StringBuilder allStr = new StringBuilder((String) res303.get("location"));
                int commaPos = allStr.indexOf(",");
                double latitude = Double.valueOf(allStr.substring(0, commaPos));
                double longtitude = Double.valueOf(allStr.substring(commaPos + 1));
                if (Math.abs(longtitude) > 90 || Math.abs(latitude) > 180) {
                    return;
                }
                pathPoint.position = new LatLng(longtitude, latitude);
                if (res303.get("desc") != null) {
                    try {
                        pathPoint.addressDesc = (String) res303.get("desc");
                    } catch (Exception e) {
                        pathPoint.addressDesc = "未知位置";
                    }
                } else {
                    pathPoint.addressDesc = "未知位置";
                }
                if (res303.get("radius") != null) {
                    pathPoint.radius = Integer.valueOf((String) res303.get("radius"));
                } else {
                    pathPoint.radius = 10;
                }
                pathPoint.timestamp = key;
                pathPoint.type = "GPSspg多基站打点";
                multiSpgPoints.add(pathPoint);
            }
        }
        // Sorting after every key is read puts each list in timestamp order, which is the order
        // drawTrace joins its line in; keySet order is not relied on.
        Collections.sort(normalPoints, traceComparator);
        Collections.sort(baseStationPoints, traceComparator);
        Collections.sort(singleSpgPoints, traceComparator);
        Collections.sort(multiSpgPoints, traceComparator);
    }

    /**
     * Shows timestamp, address, radius and category name for the first point in the tapped
     * category whose timestamp is key. Type 0, or no match, leaves the text as it was.
     */
    private void showPointInfo(int type, String key) {
        if (type == 1) {
            for (int idx = 0; idx < normalPoints.size(); idx++) {
                if (key.equals(normalPoints.get(idx).timestamp)) {
                    infoText.setText(normalPoints.get(idx).timestamp + " | " + normalPoints.get(idx).addressDesc + " | " + normalPoints.get(idx).radius + " | 正常打点");
                    return;
                }
            }
        } else if (type == 2) {
            for (int idx = 0; idx < baseStationPoints.size(); idx++) {
                if (key.equals(baseStationPoints.get(idx).timestamp)) {
                    infoText.setText(baseStationPoints.get(idx).timestamp + " | " + baseStationPoints.get(idx).addressDesc + " | " + baseStationPoints.get(idx).radius + " | 基站打点");
                    return;
                }
            }
        } else if (type == 3) {
            for (int idx = 0; idx < singleSpgPoints.size(); idx++) {
                if (key.equals(singleSpgPoints.get(idx).timestamp)) {
                    infoText.setText(singleSpgPoints.get(idx).timestamp + " | " + singleSpgPoints.get(idx).addressDesc + " | " + singleSpgPoints.get(idx).radius + " | 单基站SPG");
                    return;
                }
            }
        } else if (type == 4) {
            for (int idx = 0; idx < multiSpgPoints.size(); idx++) {
                if (key.equals(multiSpgPoints.get(idx).timestamp)) {
                    infoText.setText(multiSpgPoints.get(idx).timestamp + " | " + multiSpgPoints.get(idx).addressDesc + " | " + multiSpgPoints.get(idx).radius + " | 多基站SPG");
                    return;
                }
            }
        }
    }

    /**
     * 对地图进行缩放以显示所有的Marker
     */
    private void zoomToBounds() {
        // Gathers the positions of every marker in the four marker lists into one bounds box.
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        if (normalMarkers.size() > 0) {
            for (int idx = 0; idx < normalMarkers.size(); idx++) {
                b.include(normalMarkers.get(idx).getPosition());
            }
        }
        if (baseStationMarkers.size() > 0) {
            for (int idx = 0; idx < baseStationMarkers.size(); idx++) {
                b.include(baseStationMarkers.get(idx).getPosition());
            }
        }
        if (singleSpgMarkers.size() > 0) {
            for (int idx = 0; idx < singleSpgMarkers.size(); idx++) {
                b.include(singleSpgMarkers.get(idx).getPosition());
            }
        }
        if (multiSpgMarkers.size() > 0) {
            for (int idx = 0; idx < multiSpgMarkers.size(); idx++) {
                b.include(multiSpgMarkers.get(idx).getPosition());
            }
        }
        // Animates over 500 ms to fit the box with a padding of 18. drawTrace calls this only when
        // normalPoints is non-empty, so the builder holds at least one position.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 18), 500, null);
    }

    // 刷新列表与markers
    private void clearPoints() {
        // Called right after aMap.clear() in onClick, so the lists match the now-empty map before
        // the new fetch starts.
        normalPoints.clear();
        normalMarkers.clear();
        baseStationPoints.clear();
        baseStationMarkers.clear();
        singleSpgPoints.clear();
        singleSpgMarkers.clear();
        multiSpgPoints.clear();
        multiSpgMarkers.clear();
        // The map was cleared with them, so these are made again on the next click.
        startMarker = baseStationMarker = singleSpgMarker = multiSpgMarker = historyMarker = null;
    }

    // 目前仅实现正常打点的绘制
    private void drawTrace() {
        // One MarkerOptions is reused, with its position and icon set again before each addMarker.
        MarkerOptions options = new MarkerOptions();
        options.setFlat(true);
        options.anchor(0.5f, 0.5f);
        PolylineOptions polyline = new PolylineOptions().width(16).color(Color.RED);
        for (int idx = 0; idx < normalPoints.size(); idx++) {
            options.position(normalPoints.get(idx).position);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_1));
            Marker drawMarker = aMap.addMarker(options);
            // The timestamp stored on the marker is the key that onMarkerClick reads back to find
            // the matching points in every list.
            drawMarker.setObject(normalPoints.get(idx).timestamp);
            normalMarkers.add(drawMarker);
            // The red line, 16 wide, joins the points in sorted timestamp order.
            polyline.add(normalPoints.get(idx).position);
        }
        aMap.addPolyline(polyline);
        // With no points there is nothing to fit, so the camera stays where it is.
        if (normalPoints.size() > 0) {
            zoomToBounds();
        }
    }

    // 网络获取打点信息
    private void fetchTrace() {
        // Runs on the worker thread started by onClick. The eid and date field text is appended
        // exactly as typed.
        String requestStr = reportUrl + "?eid=" + eidInput.getText() + "&date=" + dayInput.getText();
        InputStream in = null;
        try {
            HttpGet method = new HttpGet(requestStr);
            HttpClient client = new DefaultHttpClient();
            in = client.execute(method).getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Lines are joined without their line breaks, then parsed as one JSON text.
            String value = "", tempContentStr;
            while ((tempContentStr = reader.readLine()) != null) {
                value = value + tempContentStr;
            }
            final Object result = JSONValue.parse(value);
            // The toast and the map are touched on the UI thread only; a body that is not a JSON
            // object draws nothing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result instanceof JSONObject) {
                        parseLocations((JSONObject) result);
                        drawTrace();
                    }
                }
            });
        } catch (MalformedURLException e) {
            // Network and read failures only print a stack trace, so the map stays empty after the
            // clear done in onClick.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView receives each lifecycle event from the activity, as the map SDK requires.
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open calendar, and finishes the activity only when the calendar is
        // hidden.
        if (calendarLayout.getVisibility() == View.VISIBLE) {
            calendarLayout.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.searchbtn) {
            // The map and lists are emptied on the UI thread before the download starts, so
            // markers from an earlier search are gone while the new one loads.
            if (eidInput.getText() != null && eidInput.getText().length() > 0) {
                aMap.clear();
                clearPoints();
                // The download runs off the UI thread, and fetchTrace posts the drawing back to
                // it.
                new Thread() {
                    @Override
                    public void run() {
                        fetchTrace();
                    }
                }.start();
            } else {
                ToastHelper.showMultilineToast(this, "eid error", 1);
            }
        }
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int i, int i1, int i2) {
        LogUtil.error("i = " + i + " i1 = " + i1 + " i2 = " + i2);
        // i is the year, i1 the zero-based month and i2 the day of month. Month and day are
        // zero-padded to two digits, so i1 = 0 and i2 = 7 give "01" and "07".
        String year = String.valueOf(i), month = String.valueOf(i1 + 1), day = String.valueOf(i2);
        month = i1 + 1 < 10 ? "0" + month : month;
        day = i2 < 10 ? "0" + day : day;
        // The calendar closes only when the chosen day differs from the field, so picking the day
        // already shown leaves it open.
        if (!dayInput.getText().toString().equals(year + month + day)) {
            dayInput.setText(year + month + day);
            calendarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The tapped spot is marked first. The four marker lists are then searched in order for a
        // marker at the same position; the first hit sets type 1 to 4 and takes its stored
        // timestamp as key. A tap whose position matches no list marker leaves type 0 and an empty
        // key.
        updateHistoryMarker(marker.getPosition());
        int select = 0;
        String key = "";
        for (int idx = 0; idx < normalMarkers.size(); idx++) {
            if (normalMarkers.get(idx).getPosition().equals(marker.getPosition())) {
                select = 1;
                key = (String) normalMarkers.get(idx).getObject();
                break;
            }
        }
        if (select == 0) {
            for (int idx = 0; idx < baseStationMarkers.size(); idx++) {
                if (baseStationMarkers.get(idx).getPosition().equals(marker.getPosition())) {
                    select = 2;
                    key = (String) baseStationMarkers.get(idx).getObject();
                    break;
                }
            }
        }
        if (select == 0) {
            for (int idx = 0; idx < singleSpgMarkers.size(); idx++) {
                if (singleSpgMarkers.get(idx).getPosition().equals(marker.getPosition())) {
                    select = 3;
                    key = (String) singleSpgMarkers.get(idx).getObject();
                    break;
                }
            }
        }
        if (select == 0) {
            for (int idx = 0; idx < multiSpgMarkers.size(); idx++) {
                if (multiSpgMarkers.get(idx).getPosition().equals(marker.getPosition())) {
                    select = 4;
                    key = (String) multiSpgMarkers.get(idx).getObject();
                    break;
                }
            }
        }
        // selectPoint must run before the intent is built, because it is what fills
        // selectedPoints.
        selectPoint(select, key);
        showPointInfo(select, key);

        Intent intent = new Intent(TestGPSspgActivity.this, GPSSpgDetailActivity.class);
        ArrayList<TracePointInf> putExtra = new ArrayList<TracePointInf>();
        // Each selected point is copied field by field into a TracePointInf so it can travel in
        // the intent under "list".
        for (PathPoint pathPoint : selectedPoints) {
            TracePointInf inf = new TracePointInf();
            inf.latitude = pathPoint.position.latitude;
            inf.longitude = pathPoint.position.longitude;
            inf.address = pathPoint.addressDesc;
            inf.timestamp = pathPoint.timestamp;
            inf.kind = pathPoint.kind;
            inf.sequence = pathPoint.sequence;
            inf.radius = pathPoint.radius;
            inf.type = pathPoint.type;
            inf.tag = pathPoint.tag;
            inf.extraL = pathPoint.extraL;
            inf.extraK = pathPoint.extraK;
            inf.extraM = pathPoint.extraM;
            putExtra.add(inf);
        }
        intent.putParcelableArrayListExtra("list", putExtra);
        // Request code 0 is the value onActivityResult checks before clearing selectedPoints.
        startActivityForResult(intent, 0);
        // Returning true marks the tap as handled by this listener.
        return true;
    }

    /**
     * Points gathered by selectPoint for the detail screen; they accumulate over taps until the
     * detail activity returns.
     */
    private ArrayList<PathPoint> selectedPoints = new ArrayList<PathPoint>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code clears the selection, so the next tap starts from an empty list.
        if (requestCode == 0) {
            selectedPoints.clear();
        }
    }
}
