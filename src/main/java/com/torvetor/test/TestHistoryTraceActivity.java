/*
 * Shows the current device's location history for a chosen day or range on a map, with playback
 * along the track. Day replies are parsed into points, sorted by time, optionally thinned by
 * geometric filters, and copied into base, source and draw lists; drawTrace renders drawPoints,
 * and refreshDisplay rebuilds the interpolated positions and the progress line used by the seek
 * bar and step buttons. When road correction is on, buildTraceLists cuts the moving stretches of
 * drawPoints into segments sent to the trace client, and onSegmentFetched merges the replies back
 * once every segment has answered. Most state lives in shared lists that these steps clear and
 * refill in a fixed order, and segments and traceLists must stay index-aligned.
 */
package com.torvetor.test;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.torvetor.calendar.CustomDate;
import com.torvetor.calendar.calendarView;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.DevOptActivity;
import com.torvetor.client.activitys.HistoryTraceListActivity;
import com.torvetor.client.activitys.NormalActivity;
import com.torvetor.client.activitys.TraceShareActivity;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.utils.TracePointInf;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import app.chat.StepStore;
import app.chat.TraceCacheStore;
import app.dialog.DailySteps;
import app.dialog.HistoryTraceDialog;
import app.model.RequestState;
import app.model.WatchInfo;
import app.network.ResponseListener;
import config.ApnConstants;
import stats.TraceStatsReporter;
import app.util.JsonMessages;
import app.util.PathPoint;
import app.util.PopupPositioner;
import app.model.GeoFence;
import app.util.TimeUtil;
import app.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Activity for one device's trace history; it is also the listener for map, marker, seek bar,
 * calendar, dialog, network, screenshot and trace-correction callbacks, so all of them read and
 * write the same fields.
 */
@SuppressLint("NewApi")
public class TestHistoryTraceActivity extends NormalActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener, ResponseListener,
        calendarView.DateSelectListener, HistoryTraceDialog.ConfirmListener, AMap.OnMapScreenShotListener, TraceListener,
        AMap.OnCameraChangeListener, AMap.OnMapTouchListener {
    /**
     * Message states of the bottom panel; setBottomStatus maps each one to its text and decides
     * whether the refresh button is shown.
     */
    enum BottomStatus {
        NO_DATA, GETTING_DATA, NETWORK_ERR, NO_NET
    }

    private static String TAG = "HistoryTraceActivity";
    /**
     * Used in metres by filterNearbyPoints to merge close neighbours, and by isOutlierAt to count
     * removed points lying near a tested point.
     */
    private static int distanceThreshold = 30;//轨迹距离过滤阈值，30米
    /**
     * Compared in isOutlierAt with the time gap in whole minutes, so it bounds how far apart in
     * time a removed point may be and still count.
     */
    private static int timeThreshold = 10;//轨迹时间过滤阈值，10分钟内
    /**
     * Used by isOutlierAtIndex as the multiple of the local average gap that the distance to the
     * previous point must reach for an outlier.
     */
    private static int outlierFactor = 7;//轨迹奇异点过滤参数，N倍于平均间距
    /**
     * isOutlierAtIndex averages over filterWindow / 2 = 4 gaps on each side of the tested point,
     * fewer near the ends of the list.
     */
    private static int filterWindow = 8;//轨迹滤点窗口
    /**
     * In metres; filterCellDetours only treats two neighbours as near when they are closer than
     * this and at most five minutes apart.
     */
    private static float cellTripDistance = 5000;//判断行程中是否有基站点阈值
    /**
     * Base padding for zoomToFit; updateZoomPadding sets it to 60 or 20 and zoomToFit multiplies
     * it by screenScale before use.
     */
    private static int zoomPadding = 20;//缩放border
    /**
     * Device taken from the session in onCreate; initMap centres on its last location and onCreate
     * uses its id for step records.
     */
    private WatchInfo watch;
    private Bitmap iconBitmap = null;
    private Bitmap tempBitmap = null;
    private MapView mapView = null;
    private AMap aMap = null;
    private MarkerOptions markerOptions = null;
    private Marker currentMarker;
    private boolean showStopMarkers = false;
    /**
     * Every marker drawn for the trace, including stop markers and endpoint markers; drawTrace
     * empties it before redrawing.
     */
    private ArrayList<Marker> traceMarkers = null;
    private ArrayList<Marker> stopMarkers = null;// 停留点标注
    /**
     * Options for the main trace polyline; drawTrace and resetMap rebuild them so each draw starts
     * with a fresh point list.
     */
    private PolylineOptions traceLineOptions;
    /**
     * Transparent per-point markers collected by addPreviewMarker; drawTrace hands them to the map
     * in one batch and then clears the map.
     */
    private ArrayList<MarkerOptions> previewMarkerOptions = null;
    private Polyline traceLine;// 轨迹绘制
    /**
     * Display positions with interpolated steps; refreshDisplay puts a null before each non-moving
     * source point, so entries can be null and indexes do not line up with drawPoints.
     */
    private ArrayList<LatLng> subdividedPoints = new ArrayList<LatLng>();// 轨迹细分列表
    /**
     * Working list that every filter edits in place; after parsing it is sorted by timestamp, so
     * neighbouring indexes are neighbouring positions in time.
     */
    private ArrayList<PathPoint> points = new ArrayList<PathPoint>();// 包含停留点的点列表
    /**
     * Snapshot of points taken when the distance-filter button is pressed; the density tests in
     * filterAngleOutliers and isDriftSegment count against it.
     */
    private ArrayList<PathPoint> unfilteredPoints = new ArrayList<PathPoint>(); // 距离过滤前的点列表
    private ImageButton backButton;
    private ImageButton shareButton;
    private LinearLayout backLayout;
    private TextView titleText;
    private LinearLayout titleLayout;
    private ImageView calendarSign;
    private RelativeLayout bottomTitle;
    private ImageView bottomImage;
    private TextView bottomErrorText;
    private TextView bottomTitleText;
    private TextView bottomTipsText;
    private ImageButton zoomOutButton;
    private ImageButton zoomInButton;
    private LinearLayout normalBottomText;
    private Button refreshButton;
    private TextView oneDayText;
    private TextView threeDaysText;
    private TextView fiveDaysText;
    private ImageButton traceListButton;// 列表按钮
    private ImageButton graspButton;// 轨迹抓取按钮
    private SeekBar seekBar;
    private ImageButton lastPointButton;
    private ImageButton nextPointButton;
    private ImageView scaleLine;// 标尺图标
    private TextView scaleText;// 标尺文字
    private ImageButton distanceFilterButton;// 距离过滤按钮
    private ImageButton angleFilterButton;// 角度过滤按钮
    private Drawable normalLocationDrawable = null;
    private Drawable fenceLocationDrawable = null;
    private Drawable sosLocationDrawable = null;
    private calendarView calendarPopup;
    private RelativeLayout guideControl;// 引导层
    private FrameLayout guideLayer;
    private boolean showGuide;// 引导层是否显示
    private Canvas canvas;
    /**
     * Reset to the parsed point count in onResponse and lowered by filterNearbyPoints for each
     * point it removes.
     */
    private int pointCount = 0;// 历史数据点数量
    /**
     * Day currently shown, as yyyyMMdd; refresh, onConfirm and the one-day range query all request
     * it again.
     */
    private String queryDay = ""; // 当前查询日期
    private boolean debugShowAllDots = false;
    private boolean debugTraceStatistics = false;
    private boolean cellFilterEnabled = false;
    private TorvetorApp app;
    private int gpsCount;// GPS点数
    private int cellCount;// 基站点数
    private int wifiCount;// WIFI点数
    private int mixCount;// 各项混合的点数
    private int failCount;// 上传轨迹请求失败的点数
    private int totalCount;// 历史数据总点数
    private int otherCount;// 其他点数
    private int graspCount;// 类型50的点数
    /**
     * Total removed by the distance-filter button pipeline, shown in the debug text of the first
     * point.
     */
    private int filteredCount;
    /**
     * Measured in millionths of a degree, the unit interpolatePoints works in, so 800 means 0.0008
     * degrees.
     */
    private long subdivideStep = 800;// 细分打点距离
    /**
     * Ratio of the screen to a 1080×1920 reference, computed in computeScale; it multiplies line
     * widths and the zoom padding.
     */
    private float screenScale = 0f;// 屏幕分辨率scale
    /**
     * Index last set from a marker tap (into sourcePoints) or a list pick (into points); the list
     * button reads points at this index for the ptime extra.
     */
    private int listPointIndex = 0;// 列表点索引缓存
    /**
     * Zoom of the last finished camera move; addStartMarkers reads it to pick the icon for newly
     * added stop markers.
     */
    private float zoomLevel = 0f;// 地图缩放级别
    private boolean graspEnabled = false;// 轨迹抓取按钮状态
    private String eid = "";// 腕表编号
    private Date queryDate;// 查询时间点，用于24小时、3天、5天内请求数据
    /**
     * Orders points by timestamp string and is created in onCreate; the strings sort in time order
     * because they share one fixed-width digit layout.
     */
    Comparator<PathPoint> timeComparator;
    /**
     * Loading dialog shown while a day's trace is requested; handler message 2 and the day-reply
     * path both dismiss it.
     */
    private HistoryTraceDialog loadingDialog;
    /**
     * Counts of points removed by each stage of the distance-filter button, derived by subtracting
     * list sizes; the filter_show setting puts them in the info text.
     */
    private int firstDistanceFiltered = 0;
    private int secondDistanceFiltered = 0;
    private int cellFiltered = 0;
    private int angleFiltered = 0;
    private int cellAngleFiltered = 0;
    private int thirdDistanceFiltered = 0;
    private int speedFiltered = 0;
    /**
     * Ninety-two yyyyMMdd strings, yesterday first, filled by requestLastDays for the per-day
     * counter request.
     */
    private String[] lastDays = new String[92];
    /**
     * Index into drawPoints that playback has reached; it equals the seek bar position and bounds
     * the points held in progressPoints.
     */
    private int progressIndex = 0;
    /**
     * Positions of drawPoints that drawTrace hands to the trace polyline.
     */
    private ArrayList<LatLng> linePoints = new ArrayList<LatLng>();
    /**
     * Main-thread messages: 0 shows the zoom buttons and then posts 1, 1 fits the camera to all
     * points, 2 closes the loading dialog, and 3 redraws after a correction timeout with a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    zoomOutButton.setVisibility(View.VISIBLE);
                    zoomInButton.setVisibility(View.VISIBLE);
                    // Chains into message 1, so posting 0 both reveals the buttons and, 300 ms
                    // later, fits the view to the trace.
                    sendEmptyMessageDelayed(1, 300);
                    break;
                case 1:
                    zoomToFit();
                    break;
                case 2:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 3:
                    ToastHelper.show(TestHistoryTraceActivity.this, "纠偏失败。", 1);
                    refreshDisplay();
                    // onFinished can queue several copies of message 3; removing the rest here
                    // makes the toast and redraw run once for that batch.
                    removeMessages(3);
                    break;
            }
        }
    };
    private Bitmap startBitmap = null;// 常规起点
    private Bitmap fenceStartBitmap = null;// 围栏点
    private Bitmap sosStartBitmap = null;// sos报警
    private Bitmap endBitmap = null;// 常规终点
    private Bitmap fenceEndBitmap = null;// 围栏终点
    private Bitmap sosEndBitmap = null;// sos终点
    private Bitmap fadeStartBitmap = null;// 地图层级大于17的起点图标
    /**
     * loadBitmaps decodes this and the fence and SOS device icons from one drawable, so the
     * playback marker looks the same for every point kind.
     */
    private Bitmap deviceBitmap = null;// 点当前时间轨迹图标
    private Bitmap fenceDeviceBitmap = null;// 围栏点当前时间轨迹图标
    private Bitmap sosDeviceBitmap = null;// sos报警点轨迹图标
    private Bitmap trackStartBitmap = null;// 起点图标
    private Bitmap trackEndBitmap = null;// 终点图标

    /**
     * Drawn at z-index 9 above the main line at 3; initProgressLine creates it, and the map clear
     * inside drawTrace removes it.
     */
    private Polyline progressLine;// 进度操作条使用的面层polyline

    private int downloadCount = 0;
    /**
     * Consecutive cell points gathered by collectCellChain; it is emptied whenever the chain is
     * removed from points.
     */
    private ArrayList<PathPoint> cellChain = new ArrayList<PathPoint>();
    // 距离过滤掉的点
    private ArrayList<PathPoint> removedPoints = new ArrayList<PathPoint>();
    /**
     * 0, 1 or 2 for one, three or five days; queryByRange maps it to the day count and the share
     * screen receives it as days.
     */
    private int queryRange = 0;// 历史查询时间范围选项

    /**
     * Fences met in parsed points, one per centre; parseFence keeps the larger radius when a
     * centre repeats, and drawFences draws each as a circle.
     */
    private ArrayList<GeoFence> fences = new ArrayList<GeoFence>(); // 围栏列表

    /**
     * Appended to by every road reply through parseRoadPoints and drawn as one red polyline by
     * drawRoadPolyline.
     */
    private ArrayList<LatLng> roadPoints = new ArrayList<LatLng>();// 存放轨迹道路坐标点

    /**
     * Serial numbers of road requests; a road reply whose SN equals the last stored one triggers
     * drawRoadPolyline.
     */
    private ArrayList<Integer> roadQueryIds = new ArrayList<Integer>();// 轨迹道路查询ID

    /**
     * Snapshot of points after parsing or after a filter button; refreshDisplay draws it whenever
     * correction is off or no segment lists exist.
     */
    private ArrayList<PathPoint> basePoints = new ArrayList<PathPoint>();// 初始轨迹点 只有一级过滤
    /**
     * Filled by rebuildFromSegments once all segments reply; it is emptied whenever a new base
     * list is taken, so turning correction on re-queries only when it is empty.
     */
    private ArrayList<PathPoint> graspedPoints = new ArrayList<PathPoint>();// 纠偏后的轨迹点
    /**
     * List actually drawn; segments store indexes into it, so it must not be replaced between
     * buildTraceLists and rebuildFromSegments.
     */
    private ArrayList<PathPoint> drawPoints = new ArrayList<PathPoint>();// 绘制轨迹
    private ArrayList<PathPoint> stopPoints = new ArrayList<PathPoint>();// 对应绘制轨迹停留点
    /**
     * Marker taps search it by timestamp; after splitStopPoints it holds drawn points followed by
     * stop points.
     */
    private ArrayList<PathPoint> sourcePoints = new ArrayList<PathPoint>();// 原始轨迹数据 用于坐标点 信息查询
    /**
     * Points whose drop value is not -1000, moved out of points by moveDropPoints and drawn only
     * when the drop_display setting is 1.
     */
    private ArrayList<PathPoint> dropPoints = new ArrayList<PathPoint>();// 掉电点
    private ArrayList<Marker> dropMarkers = new ArrayList<Marker>();// 掉电点标注
    /**
     * Segment i is queried with id firstTraceId + i, and the correction callbacks match replies
     * back to segments by that id.
     */
    private int firstTraceId = 1000; // 第一个轨迹抓取id
    /**
     * Passed unchanged to every queryProcessedTrace call.
     */
    private int coordinateType = 1;  // 纠偏请求的坐标类型
    /**
     * One list of trace locations per segment, index-aligned with segments; every step that splits
     * or removes a segment must edit both lists together.
     */
    private List<List<TraceLocation>> traceLists = new ArrayList<List<TraceLocation>>();

    /**
     * Runs of drawPoints sent for correction; each one's startIndex and endIndex are indexes into
     * drawPoints.
     */
    private ArrayList<TraceSegment> segments = new ArrayList<TraceSegment>();

    /**
     * Recomputed by onSegmentFetched after each reply; the callbacks read it to decide whether to
     * post or cancel message 3.
     */
    private boolean allSegmentsReceived = false; // 是否接收完纠偏数据

    /**
     * Scratch list that rebuildFromSegments fills before copying it into drawPoints and
     * graspedPoints.
     */
    private ArrayList<PathPoint> correctedPoints = new ArrayList<PathPoint>(); // 纠偏后的所有数据

    /**
     * Positions the progress line has passed, from the first drawn point up to progressIndex;
     * stepping and seeking add or remove the points between the old and new index.
     */
    private ArrayList<LatLng> progressPoints = new ArrayList<LatLng>(); // 进度线已走过的点

    /**
     * A tap on bare map closes the calendar popup.
     */
    @Override
    public void onMapClick(LatLng arg0) {
        calendarPopup.dismiss();
    }

    /**
     * Fills the bottom panel for the entry of points whose position is this very LatLng object;
     * the match is by reference, so callers pass a position read from a stored point, and any
     * other object shows the first point.
     */
    private void showPointInfo(LatLng point) {
        String contactName = app.session().getCurrentWatch().getNickname();
        if (contactName == null) {
            contactName = "定位电话";
        }
        bottomErrorText.setVisibility(View.GONE);
        bottomTitleText.setVisibility(View.VISIBLE);
        traceListButton.setVisibility(View.INVISIBLE);
        bottomTipsText.setVisibility(View.VISIBLE);
        int index = 0;
        for (int i1 = 0; i1 < points.size(); i1++) {
            if (point == points.get(i1).position) {
                index = i1;
                break;
            }
        }
        // index starts at 0, so this only fails when points is empty, and the panel is then left
        // as it was.
        if (index < points.size()) {
            String weiLan = "";
            // Fence types 1 and 2 use different tip strings; both append the radius of the known
            // fence that has the same name, if any.
            if (points.get(index).efenceType == 1) {
                if (points.get(index).efenceName != null) {
                    weiLan = getResources().getString(R.string.trace_bottom_tips1,
                            contactName)
                            + points.get(index).efenceName;
                    for (int ti = 0; ti < fences.size(); ti++) {
                        if (fences.get(ti).name.equals(points.get(index).efenceName)) {
                            weiLan = weiLan + " 半径" + fences.get(ti).radius;
                            break;
                        }
                    }
                }
            }

            if (points.get(index).efenceType == 2) {
                if (points.get(index).efenceName != null) {
                    weiLan = getResources().getString(R.string.trace_bottom_tips3,
                            contactName)
                            + points.get(index).efenceName;
                    for (int ti = 0; ti < fences.size(); ti++) {
                        if (fences.get(ti).name.equals(points.get(index).efenceName)) {
                            weiLan = weiLan + " 半径" + fences.get(ti).radius;
                            break;
                        }
                    }
                }
            }

            // An SOS point replaces any fence text built above with the SOS tip.
            if (points.get(index).sosType == 1) {
                weiLan = getResources().getString(R.string.trace_bottom_tips2,
                        contactName);
            }
            // A point that is neither fence nor SOS but still carries a fence name gets the plain
            // tip followed by that name.
            if ((points.get(index).efenceType != 1) && (points.get(index).efenceType != 2) && (points.get(index).sosType != 1) && (points.get(index).efenceName != null)) {
                weiLan = getResources().getString(R.string.trace_bottom_tips0,
                        contactName) + points.get(index).efenceName;
            }

            String info3 = "";

            // In debug mode the first point shows the whole day's counts by type instead of an
            // address, and other points add their type letter and radius.
            if (debugShowAllDots) {
                if (index == 0) {
                    info3 = "  Total:" + totalCount + ",G:" + gpsCount + ",W:" + wifiCount + ",C:"
                            + cellCount + ",H:" + mixCount + ",O:" + otherCount + ",Fail:" + failCount + ",G0:" + graspCount + ",Filter:" + filteredCount;
                } else {
                    info3 = points.get(index).addressDesc + " | " + points.get(index).type + points.get(index).radius;
                }
            } else {
                info3 = points.get(index).addressDesc;
            }
            // The filter_show setting overrides both texts with the per-stage counts set by the
            // distance-filter button.
            if (app.getIntValue("filter_show", 0) == 1) {
                info3 = points.get(index).addressDesc + " dis1:" + firstDistanceFiltered + " cell:" + cellFiltered + " ang:" + angleFiltered + " dis2:" + secondDistanceFiltered + " speedf:" + speedFiltered;
            }
            // All spaces are removed, including the ones the texts above place between labels.
            info3 = info3.replace(" ", "");
            info3.length();
            bottomTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) getResources().getDimensionPixelSize(R.dimen.MyTextSize2));
            bottomTipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) getResources().getDimensionPixelSize(R.dimen.MyTextSize3));
            bottomTitleText.setText(info3);

            // formatTimeLabel gives a relative day word plus HH:mm for today and the two days
            // before, and a full date otherwise.
            String info1 = formatTimeLabel(points.get(index).timestamp);
            String hour = points.get(index).timestamp.substring(8, 10);
            String minute = points.get(index).timestamp.substring(10, 12);

            String info4 = "";
            // Only type G is labelled as GPS; every other code, including G0 and O, is shown as
            // network positioning.
            if (points.get(index).type.equals("G")) {
                info4 = " GPS定位";
            } else {
                info4 = " 网络定位";
            }

            if (weiLan.equals("")) {
                bottomTipsText.setText(info1 + info4);
            } else {
                bottomTipsText.setText(info1 + " | " + weiLan + info4);
            }
        }
    }

    /**
     * Groups consecutive drawPoints with locType 1 into segments with matching TraceLocation
     * lists, refines them and sends them for road correction; with no such points it simply
     * redraws.
     */
    private void buildTraceLists() {
        for (int i = 0; i < traceLists.size(); i++) {
            traceLists.get(i).clear();
            segments.get(i).latLngs.clear();
        }
        traceLists.clear();
        segments.clear();
        boolean begin = false;
        // A run opens at a locType 1 point after any other point. A point of another type closes
        // it with endIndex set to its own index, one past the run; a run reaching the list end
        // closes on its last point. Example: locTypes 1, 1, 0 give startIndex 0, endIndex 2 and a
        // list of two locations.
        for (int i1 = 0; i1 < drawPoints.size(); i1++) {
            if (drawPoints.get(i1).locType == 1) {
                TraceLocation tp = new TraceLocation();
                tp.setLatitude(drawPoints.get(i1).position.latitude);
                tp.setLongitude(drawPoints.get(i1).position.longitude);
                tp.setSpeed(drawPoints.get(i1).speed.floatValue());
                // Times reach the correction client as milliseconds from TimeUtil.toMillis.
                tp.setTime(parseTime(drawPoints.get(i1).timestamp));
                tp.setBearing(drawPoints.get(i1).direction.floatValue());
                if (!begin) {
                    begin = true;
                    List<TraceLocation> _list = new ArrayList<TraceLocation>();
                    traceLists.add(_list);
                    TraceSegment _ts = new TraceSegment();
                    _ts.startIndex = i1;
                    segments.add(_ts);
                }
                if (i1 == drawPoints.size() - 1) {
                    begin = false;
                    segments.get(segments.size() - 1).endIndex = i1;
                }
                traceLists.get(traceLists.size() - 1).add(tp);
            } else {
                if (begin) {
                    begin = false;
                    segments.get(segments.size() - 1).endIndex = i1;
                }
            }
        }
        // Order matters: speed classification first cuts segments into moving runs and rebuilds
        // the lists, then long gaps split them further, and only then are they queried.
        if (traceLists.size() > 0) {
            LogUtil.debug("1mTraceLists.size = " + traceLists.size());
            classifySpeedLevels();
            LogUtil.debug("2mTraceLists.size = " + traceLists.size());
            splitLongGaps();
            LogUtil.debug("3mTraceLists.size = " + traceLists.size());
            queryTraces();
        } else {
            refreshDisplay();
        }

    }

    /**
     * Switches the bottom panel to single-message mode; only the two network states reveal the
     * refresh button, and only a day reply that has points hides it again.
     */
    private void setBottomStatus(BottomStatus status) {
        bottomErrorText.setVisibility(View.VISIBLE);
        bottomTitleText.setVisibility(View.GONE);
        traceListButton.setVisibility(View.GONE);
        bottomTipsText.setVisibility(View.GONE);
        bottomTipsText.setText("");
        if (status == BottomStatus.NO_DATA) {
            bottomErrorText.setText(getResources().getString(
                    R.string.trace_bottom_no_data));
            bottomTipsText.setText("");
        } else if (status == BottomStatus.GETTING_DATA) {
            bottomErrorText.setText(getResources().getString(
                    R.string.trace_bottom_data_getting));
            bottomTipsText.setText("");
        } else if (status == BottomStatus.NETWORK_ERR) {
            bottomErrorText.setText(getResources().getString(
                    R.string.trace_bottom_network_err));
            bottomTipsText.setText(getResources().getString(
                    R.string.trace_retry_prompt_msg));
            refreshButton.setVisibility(View.VISIBLE);
        } else if (status == BottomStatus.NO_NET) {
            bottomErrorText.setText(getResources().getString(
                    R.string.trace_bottom_network_err));
            refreshButton.setVisibility(View.VISIBLE);
            bottomTipsText.setText("");
        }
    }

    /**
     * Stores one segment's correction reply by id; a null result, from a failed request, falls
     * back to the segment's own uncorrected positions so the merge can still go ahead. Once every
     * segment is marked received, the segments are merged into drawPoints and drawn.
     */
    private void onSegmentFetched(int id, List<LatLng> processed) {
        if (processed == null) {
            for (int i1 = 0; i1 < segments.size(); i1++) {
                if (segments.get(i1).traceId == id) {
                    for (int j = 0; j < traceLists.get(i1).size(); j++) {
                        LatLng ll = new LatLng(traceLists.get(i1).get(j).getLatitude(), traceLists.get(i1).get(j).getLongitude());
                        segments.get(i1).latLngs.add(ll);
                    }
                    segments.get(i1).received = true;
                    break;
                }
            }
        } else {
            for (int i1 = 0; i1 < segments.size(); i1++) {
                if (segments.get(i1).traceId == id) {
                    segments.get(i1).latLngs.addAll(processed);
                    segments.get(i1).received = true;
                    break;
                }
            }
        }
        // allSegmentsReceived ends true only if no segment is still unmarked; with no segments at
        // all it keeps its previous value.
        for (int i = 0; i < segments.size(); i++) {
            if (!segments.get(i).received) {
                allSegmentsReceived = false;
                break;
            }
            allSegmentsReceived = true;
        }
        if (allSegmentsReceived) {
            LogUtil.debug("insdead list :" + id);
            rebuildFromSegments();
            LogUtil.debug("linepoints size :" + drawPoints.size());
            refreshDisplay();
            // Shows the first merged point, which refreshDisplay has just placed at the front of
            // drawPoints.
            showPointInfo(drawPoints.get(0).position);
        }
    }

    /**
     * Pans to the target only once it leaves the visible region, keeping the current zoom, so
     * stepping along the track moves the camera only when needed.
     */
    private void ensureVisible(LatLng target) {
        LatLngBounds bounds = aMap.getProjection().getVisibleRegion().latLngBounds;
        if (!bounds.contains(target)) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, aMap.getCameraPosition().zoom));
        }
    }

    /**
     * Rebuilds every trace location list from the current segments' start-to-end index ranges,
     * after splitTraceSegments has replaced the segments.
     */
    private void rebuildTraceLists() {
        traceLists.clear();
        for (int i = 0; i < segments.size(); i++) {
            List<TraceLocation> _list = new ArrayList<TraceLocation>();
            for (int i1 = segments.get(i).startIndex; i1 <= segments.get(i).endIndex; i1++) {
                TraceLocation tp = new TraceLocation();
                tp.setLatitude(drawPoints.get(i1).position.latitude);
                tp.setLongitude(drawPoints.get(i1).position.longitude);
                tp.setSpeed(drawPoints.get(i1).speed.floatValue());
                tp.setTime(parseTime(drawPoints.get(i1).timestamp));
                tp.setBearing(drawPoints.get(i1).direction.floatValue());
                _list.add(tp);
            }
            traceLists.add(_list);
        }
    }

    /**
     * Decides whether the inner entries of subList, whose first and last entries are the anchors
     * before and after a cell run, form an out-and-back excursion. It needs at least three entries
     * because it averages the size − 2 inner points.
     */
    private boolean isDriftSegment(ArrayList<PathPoint> subList) {
        double _x = 0;
        double _y = 0;
        for (int i = 1; i < subList.size() - 1; i++) {
            // A fence or SOS inner point keeps the whole run, whatever its shape.
            if (subList.get(i).efenceType == 1 || subList.get(i).efenceType == 2 || subList.get(i).sosType == 1) {
                return false;
            }
            _x += subList.get(i).position.latitude;
            _y += subList.get(i).position.longitude;
        }
        _x = _x / (subList.size() - 2);
        _y = _y / (subList.size() - 2);
        // The inner points are reduced to their mean position, which stands for the whole run
        // below.
        LatLng center = new LatLng(_x, _y);
        PathPoint cp = new PathPoint();
        cp.position = center;
        cp.angle = calcBearing(cp.position, subList.get(subList.size() - 1).position);
        double pre1 = calcBearing(subList.get(0).position, cp.position);
        double pre2 = cp.angle.doubleValue();
        // A difference of 150–210° between the bearings into and out of the centre means the path
        // reverses there; for example, in at -90° and out at 90° gives 180°.
        double ang1 = Math.abs(pre1 - pre2);
        double ang2 = Math.abs(cp.angle - subList.get(subList.size() - 1).angle);
        if (ang1 > 150 && ang1 < 210) {
            // If the centre-to-last bearing also differs by more than 35° from the last anchor's
            // stored bearing to its own successor, the run counts as drift.
            if (ang2 > 35) {
                return true;
            } else {
                // Otherwise density decides: the radius is a quarter of the centre-to-last-anchor
                // distance, capped at 300 m (800 m gives 200 m, 2000 m gives 300 m), and two or
                // fewer unfiltered points inside it also mean drift.
                int rad_ = (int) AMapUtils.calculateLineDistance(subList.get(subList.size() - 1).position, cp.position) / 4;
                rad_ = rad_ > 300 ? 300 : rad_;  //判断点密度
                int bt_rad = 0;
                for (PathPoint it : unfilteredPoints) {
                    if ((int) AMapUtils.calculateLineDistance(it.position,
                            cp.position) < rad_) {
                        bt_rad++;
                    }
                }
                if (bt_rad <= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each crosspoint string is read as longitude then latitude, comma separated, and appended to
     * roadPoints.
     */
    private void parseRoadPoints(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject j = (JSONObject) jsonArray.get(i);
            String tst = (String) j.get("crosspoint");

            String[] tp = tst.split(",");
            double lng = Double.valueOf(tp[0]);
            double lat = Double.valueOf(tp[1]);
            LatLng _t2 = new LatLng(lat, lng);
            roadPoints.add(_t2);
        }
        Log.e("xxxxx", "roadlatlng size = " + roadPoints.size());
    }

    /**
     * Scans points for short runs of cell points that are close in time and space to their
     * neighbours and removes a run when isDriftSegment finds an out-and-back excursion. After a
     * removal the bearing of the point before the gap is recomputed and the scan resumes from that
     * index, so the new neighbours are tested again.
     */
    private void filterCellDetours() {
        boolean hascell = false;
        ArrayList<PathPoint> subList = new ArrayList<PathPoint>();

        // The first point and the last two are never the scan position, so each run has anchors on
        // both sides.
        for (int i1 = 1; i1 < points.size() - 2; ++i1) {
            boolean near = false;
            long dt = TimeUtil.toMillis(points.get(i1 + 1).timestamp) - TimeUtil.toMillis(points.get(i1).timestamp);
            float dis = AMapUtils.calculateLineDistance(points.get(i1).position, points.get(i1 + 1).position);
            // near means the next point is at most five minutes (300000 ms) later and under
            // cellTripDistance away; hascell records that at least one such pair was seen.
            if (dt <= 300000 && dis < cellTripDistance) {
                near = true;
                hascell = true;
            }

            // Two cell points in a row: the run is tested once it holds three points, with the
            // point before the run and the point after it as anchors.
            if (points.get(i1).type.equals("C") && points.get(i1 + 1).type.equals("C") && near) {
                subList.add(points.get(i1));
                int len = subList.size();
                if (len == 3) {
                    // first is the anchor before the run: three points ending at i1 occupy i1 − 2
                    // to i1, so first is i1 − 3.
                    int first = i1 - len;
                    subList.add(0, points.get(first));
                    subList.add(points.get(i1 + 1));
                    if (isDriftSegment(subList)) {
                        subList.remove(0);
                        subList.remove(subList.size() - 1);
                        points.removeAll(subList);
                        points.get(first).angle = calcBearing(points.get(first).position, points.get(first + 1).position);
                        i1 = first;
                    }
                    subList.clear();
                }
            } else {
                // A near cell point followed by another type closes the run, and runs of two or
                // more points are tested.
                if (points.get(i1).type.equals("C") && near) {
                    subList.add(points.get(i1));
                    int len = subList.size();
                    if (len > 1) {
                        int first = i1 - len;
                        subList.add(0, points.get(first));
                        subList.add(points.get(i1 + 1));
                        if (isDriftSegment(subList)) {
                            subList.remove(0);
                            subList.remove(subList.size() - 1);
                            points.removeAll(subList);
                            points.get(first).angle = calcBearing(points.get(first).position, points.get(first + 1).position);
                            i1 = first;
                        }
                    }
                } else {
                    // Any other point ends an open run; here the run ended at i1 − 1, so first is
                    // its first index and the anchors are first − 1 and i1.
                    int len = subList.size();
                    if (len > 1) {
                        int first = i1 - len;
                        subList.add(0, points.get(first - 1));
                        subList.add(points.get(i1));
                        if (isDriftSegment(subList)) {
                            subList.remove(0);
                            subList.remove(subList.size() - 1);
                            points.removeAll(subList);
                            points.get(first).angle = calcBearing(points.get(first).position, points.get(first + 1).position);
                            i1 = first;
                        }
                    }
                }
                subList.clear();
            }
        }
        // A run still open after the loop is closed against the last points of the list, using the
        // same anchor rules.
        if (subList.size() > 0) {
            int last = points.size() - 2;
            if (points.get(last).type.equals("C") && hascell) {
                subList.add(points.get(last));
                int len = subList.size();
                if (len > 1) {
                    int first = last - len;
                    subList.add(0, points.get(first));
                    subList.add(points.get(last + 1));
                    if (isDriftSegment(subList)) {
                        subList.remove(0);
                        subList.remove(subList.size() - 1);
                        points.removeAll(subList);
                        points.get(first).angle = calcBearing(points.get(first).position, points.get(first + 1).position);
                    }
                }
            } else {
                int len = subList.size();
                if (len > 1) {
                    int first = last - len;
                    subList.add(0, points.get(first - 1));
                    subList.add(points.get(last));
                    if (isDriftSegment(subList)) {
                        subList.remove(0);
                        subList.remove(subList.size() - 1);
                        points.removeAll(subList);
                        points.get(first).angle = calcBearing(points.get(first).position, points.get(first + 1).position);
                    }
                }
            }
        }
    }

    /**
     * Shows the date popup anchored to the top of the root view.
     */
    private void showCalendar() {
        calendarPopup.showAtLocation(findViewById(android.R.id.content).getRootView(), Gravity.TOP, 0, 0);
        calendarPopup.show();
    }

    /**
     * Drops a single cell point sandwiched between two non-cell points when it is within five
     * minutes of either neighbour, unless it is a fence or SOS point; the first and last points
     * are kept.
     */
    private void filterIsolatedCellPoints() {
        if (points.size() > 1 && !debugShowAllDots) {
            int cellPointFilter = 0;
            for (int i1 = 1; i1 < points.size() - 1; i1++) {
                if (points.get(i1).type.equals("C")) {
                    boolean gtt1 = false;
                    boolean gtt2 = false;
                    long t1 = TimeUtil.toMillis(points.get(i1).timestamp) - TimeUtil.toMillis(points.get(i1 - 1).timestamp);
                    long t2 = TimeUtil.toMillis(points.get(i1 + 1).timestamp) - TimeUtil.toMillis(points.get(i1).timestamp);
                    if (t1 <= 300000) {
                        gtt1 = true;
                    }
                    if (t2 <= 300000) {
                        gtt2 = true;
                    }
                    if (!points.get(i1 - 1).type.equals("C") && !points.get(i1 + 1).type.equals("C")
                            && points.get(i1).efenceType != 1 && points.get(i1).efenceType != 2
                            && points.get(i1).sosType != 1 && (gtt1 || gtt2)) {
                        points.remove(i1);
                        cellPointFilter++;
                    }
                }
            }
            LogUtil.debug(TAG + "cellPointFilter num : " + cellPointFilter);
        }
    }

    /**
     * Sets progressIndex to the first subdividedPoints entry equal to the given position; with no
     * match progressIndex stays as it was.
     */
    private void findPointIndex(LatLng currLatLng) {
        for (int k = 0; k < subdividedPoints.size(); k++) {
            if (currLatLng.equals(subdividedPoints.get(k))) {
                progressIndex = k;
                break;
            }
        }
    }

    /**
     * Replaces each segment with the runs of consecutive points whose smoothFlag is 1 and removes
     * segments that have none, so only moving stretches are corrected. i tracks the segment's
     * current index while the list is edited: it advances by the number of runs inserted and stays
     * put after a removal.
     */
    private void splitTraceSegments() {
        int i = 0;
        for (int i1 = 0; i1 < traceLists.size(); i1++) {
            int label = drawPoints.get(segments.get(i).startIndex).smoothFlag;
            ArrayList<TraceSegment> _s = new ArrayList<TraceSegment>();
            for (int ti = 0; ti < traceLists.get(i1).size(); ti++) {
                // A change from 0 to 1 opens a run, a change from 1 to 0 closes it at the previous
                // point, and a run still open at the segment's last point closes there.
                if (drawPoints.get(segments.get(i).startIndex + ti).smoothFlag == 1 && label == 0) {
                    label = 1;
                    TraceSegment _ts = new TraceSegment();
                    _ts.startIndex = segments.get(i).startIndex + ti;
                    _s.add(_ts);
                } else if (drawPoints.get(segments.get(i).startIndex + ti).smoothFlag == 1 && label == 1) {
                    if (ti == traceLists.get(i1).size() - 1) {
                        _s.get(_s.size() - 1).endIndex = segments.get(i).startIndex + ti;
                        break;
                    }
                    // When the segment already starts moving, label begins at 1, so the run is
                    // opened here by the empty-list check.
                    if (_s.size() == 0) {
                        TraceSegment _ts = new TraceSegment();
                        _ts.startIndex = segments.get(i).startIndex + ti;
                        _s.add(_ts);
                    }
                } else if (drawPoints.get(segments.get(i).startIndex + ti).smoothFlag == 0 && label == 1) {
                    label = 0;
                    _s.get(_s.size() - 1).endIndex = segments.get(i).startIndex + ti - 1;
                }
            }
            if (_s.size() != 0) {
                segments.remove(i);
                segments.addAll(i, _s);
                i += _s.size();
            } else {
                segments.remove(i);
            }
        }
    }

    /**
     * Picks a round distance for the current zoom and sizes the scale bar to that distance divided
     * by getScalePerPixel, the map's metres per pixel. Example: zoom 16.5 chooses 100 m, and at
     * 0.5 m per pixel the bar is 200 px wide. At zoom 1.0 or below no branch matches and the bar
     * keeps its width.
     */
    private void updateScaleBar() {
        CameraPosition cp = aMap.getCameraPosition();
        if (cp == null) {
            return;
        }

        float mPixelForLatLng = aMap.getScalePerPixel();
        ViewGroup.LayoutParams linearParams = scaleLine.getLayoutParams(); // 取控件当前的布局参数
        if (cp.zoom > 19.1) {
            scaleText.setText("10米");
            linearParams.width = (int) (10 / mPixelForLatLng);
        } else if (cp.zoom > 18.1) {
            scaleText.setText("25米");
            linearParams.width = (int) (25 / mPixelForLatLng);
        } else if (cp.zoom > 17.1) {
            scaleText.setText("50米");
            linearParams.width = (int) (50 / mPixelForLatLng);
        } else if (cp.zoom > 16.1) {
            scaleText.setText("100米");
            linearParams.width = (int) (100 / mPixelForLatLng);
        } else if (cp.zoom > 15.1) {
            scaleText.setText("200米");
            linearParams.width = (int) (200 / mPixelForLatLng);
        } else if (cp.zoom > 14.1) {
            scaleText.setText("500米");
            linearParams.width = (int) (500 / mPixelForLatLng);
        } else if (cp.zoom > 13.1) {
            scaleText.setText("1公里");
            linearParams.width = (int) (1000 / mPixelForLatLng);
        } else if (cp.zoom > 12.1) {
            scaleText.setText("2公里");
            linearParams.width = (int) (2000 / mPixelForLatLng);
        } else if (cp.zoom > 11.1) {
            scaleText.setText("5公里");
            linearParams.width = (int) (5000 / mPixelForLatLng);
        } else if (cp.zoom > 10.1) {
            scaleText.setText("10公里");
            linearParams.width = (int) (10000 / mPixelForLatLng);
        } else if (cp.zoom > 9.1) {
            scaleText.setText("20公里");
            linearParams.width = (int) (20000 / mPixelForLatLng);
        } else if (cp.zoom > 8.1) {
            scaleText.setText("30公里");
            linearParams.width = (int) (30000 / mPixelForLatLng);
        } else if (cp.zoom > 7.1) {
            scaleText.setText("50公里");
            linearParams.width = (int) (50000 / mPixelForLatLng);
        } else if (cp.zoom > 6.1) {
            scaleText.setText("100公里");
            linearParams.width = (int) (100000 / mPixelForLatLng);
        } else if (cp.zoom > 5.1) {
            scaleText.setText("200公里");
            linearParams.width = (int) (200000 / mPixelForLatLng);
        } else if (cp.zoom > 4.1) {
            scaleText.setText("500公里");
            linearParams.width = (int) (500000 / mPixelForLatLng);
        } else if (cp.zoom > 3.1) {
            scaleText.setText("1000公里");
            linearParams.width = (int) (1000000 / mPixelForLatLng);
        } else if (cp.zoom > 1.0) {
            scaleText.setText("1500公里");
            linearParams.width = (int) (1500000 / mPixelForLatLng);
        }
        scaleLine.setLayoutParams(linearParams);// 使设置好的布局参数应用到控件
    }

    /**
     * Splits a trace list wherever two consecutive locations are more than 1000 m apart, moving
     * the tail into a new list and segment inserted right after it. Each pass stops at the first
     * split, and the outer loop then reaches the inserted tail, so a list with several gaps is
     * split at all of them.
     */
    private void splitLongGaps() {
        for (int i = 0; i < traceLists.size(); i++) {
            for (int i1 = 0; i1 < traceLists.get(i).size() - 1; i1++) {
                LatLng start = new LatLng(traceLists.get(i).get(i1).getLatitude(), traceLists.get(i).get(i1).getLongitude());
                LatLng end = new LatLng(traceLists.get(i).get(i1 + 1).getLatitude(), traceLists.get(i).get(i1 + 1).getLongitude());
                if (AMapUtils.calculateLineDistance(start, end) > 1000) {
                    List<TraceLocation> _list = new ArrayList<TraceLocation>();
                    _list.addAll(traceLists.get(i).subList(i1 + 1, traceLists.get(i).size()));
                    TraceSegment _ts = new TraceSegment();
                    // The new segment's startIndex is taken at i1 + 1, the point after the gap. The
                    // old segment's endIndex is set one below that.
                    _ts.startIndex = segments.get(i).startIndex + i1 + 1;
                    _ts.endIndex = segments.get(i).endIndex;
                    segments.get(i).endIndex = _ts.startIndex - 1;
                    segments.add(i + 1, _ts);
                    // Clearing the subList view removes the tail from the old list after it was
                    // copied into the new one.
                    traceLists.get(i).subList(i1 + 1, traceLists.get(i).size()).clear();
                    traceLists.add(i + 1, _list);
                    break;
                }
            }
        }

    }

    /**
     * Turns one reply entry into a PathPoint appended to points; entries without status "1" and a
     * location are skipped and lower pointCount.
     */
    private void parseTracePoint(JSONObject jsonObject, String srcKey) //获取轨迹服务返回数据解析
    {

        PathPoint pt = new PathPoint();

        // An entry without its own timestamp takes the reply key as its timestamp.
        if (jsonObject.get("timestamp") == null) {
            jsonObject.put("timestamp", srcKey);
        }
        pt.timestamp = (String) (jsonObject.get("timestamp"));
        JSONObject efence = (JSONObject) jsonObject.get("EFence");
        HashMap result = (JSONObject) jsonObject.get("result");

        if (jsonObject.get("status").equals("1") && result.get("location") != null) {
            if (result.get("desc") != null) {
                try {
                    pt.addressDesc = (String) result.get("desc");
                } catch (Exception e) {
                    pt.addressDesc = "未知位置";
                }
            } else {
                pt.addressDesc = "未知位置";
            }

            // A missing radius defaults to 10.
            if (result.get("radius") != null) {
                pt.radius = Integer.valueOf((String) result.get("radius"));
            } else {
                pt.radius = 10;
            }

            // location holds longitude, a comma and latitude, optionally followed by a | and
            // further text that is ignored.
            StringBuilder location = new StringBuilder();
            location.append((String) result.get("location"));

            int len = location.indexOf(",");
            int lenEnd = location.indexOf("|");

            try {
                double lng = Double.valueOf(location.substring(0, len)).doubleValue();
                double lat;
                if (lenEnd > 0) {
                    lat = Double.valueOf(location.substring(len + 1, lenEnd)).doubleValue();
                } else {
                    lat = Double.valueOf(location.substring(len + 1)).doubleValue();
                }
                // Coordinates out of range drop the point without adding it.
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                    return;
                }
                pt.position = new LatLng(lat, lng);

            } catch (NumberFormatException e) {
                LogUtil.info("get location error,status=" + jsonObject.get("status") + " info=" + jsonObject.get("info"));
                --pointCount;
                e.printStackTrace();
                return;
            }

            // Fence data sets the point's fence type and name and registers the fence; a sec_zone
            // entry is registered the same way and replaces the point's securityZone.
            if (efence != null) {
                pt.efenceType = (Integer) efence.get("Type");
                pt.efenceName = (String) efence.get("Name");
                parseFence(efence, pt.timestamp, pt);
            }
            if (jsonObject.containsKey("in_zone")) {
                pt.inZone = (String) jsonObject.get("in_zone");
            }
            if (jsonObject.containsKey("sec_zone")) {
                parseFence((JSONObject) jsonObject.get("sec_zone"), pt.timestamp, pt);
            }

            if (jsonObject.get("SOS") != null) {
                pt.sosType = (Integer) jsonObject.get("SOS");
            }

            if (jsonObject.get("loctype") != null) {
                pt.locType = (Integer) jsonObject.get("loctype");
            }

            // GPS speed and heading arrive as strings and are parsed into doubles.
            if (jsonObject.get("gps_data") != null) {
                HashMap gpsData = (JSONObject) jsonObject.get("gps_data");
                pt.speed = Double.valueOf((String) gpsData.get("ground_speed"));
                pt.direction = Double.valueOf((String) gpsData.get("trace_degree"));
            }

            int type = 0;

            if (result.get("type") != null) {
                type = Integer.valueOf((String) result.get("type")).intValue();
            }

            // The numeric result type maps to one-letter codes that the filters compare; unknown
            // values become N.
            switch (type) {
                case 0:
                    pt.type = "N";
                    break;
                case 1:
                    pt.type = "G";
                    break;
                case 2:
                    pt.type = "W";
                    break;
                case 3:
                    pt.type = "H";
                    break;
                case 4:
                    pt.type = "C";
                    break;
                case 5:
                    pt.type = "O";
                    break;
                case 50:
                    pt.type = "G0";
                    break;
                default:
                    pt.type = "N";
                    break;
            }
            points.add(pt);
            return;
        }
        LogUtil.info("get location error,status=" + jsonObject.get("status") + " info=" + jsonObject.get("info"));
        --pointCount;
    }

    /**
     * Removes every overlay from the map and empties the preview list before a new day is loaded;
     * the line options are recreated because the old line is gone.
     */
    private void resetMap() {
        showStopMarkers = true;
        traceLineOptions = new PolylineOptions().width(16 * screenScale).color(0x9912E5BB);
        aMap.clear();
        previewMarkerOptions.clear();
    }

    /**
     * Removes spikes where the path turns back by 150–210° at a point, using each point's bearing
     * to its successor. It recomputes all bearings, checks the point before the last, then scans
     * triples; after a removal the previous bearing is recomputed and the scan steps back one so
     * the new triple is checked.
     */
    private void filterAngleOutliers() {
        for (int i1 = 0; i1 < points.size() - 1; i1++) {
            points.get(i1).angle = calcBearing(points.get(i1).position, points.get(i1 + 1).position);
        }
        if (points.size() > 2) {
            // The point before the last is removed when its incoming and outgoing bearings differ
            // by a reversal; no fence or SOS check applies here.
            Double _t1 = Math.abs(points.get(points.size() - 3).angle - points.get(points.size() - 2).angle);
            if (_t1 > 150 && _t1 < 210) {
                points.remove(points.size() - 2);
                points.get(points.size() - 2).angle = calcBearing(points.get(points.size() - 2).position, points.get(points.size() - 1).position);
            }
        }
        for (int ti = 0; ti < points.size() - 3; ti++) {
            Double _t1 = Math.abs(points.get(ti).angle - points.get(ti + 1).angle);
            Double _t2 = Math.abs(points.get(ti + 1).angle - points.get(ti + 2).angle);
            // Fence and SOS points are never removed by this scan.
            if (_t1 > 150 && _t1 < 210 && (points.get(ti + 1).efenceType != 1) && (points.get(ti + 1).efenceType != 2) && (points.get(ti + 1).sosType != 1)) {
                // A sharp turn at the next point (over 35°) or a cell point in the middle sends
                // the decision to isOutlierAt; otherwise a density test decides.
                if ((_t2 > 35) || (points.get(ti + 1).type.equals("C"))) {
                    if (!isOutlierAt(points.get(ti + 1), ti + 1)) {
                        continue;
                    }
                    points.remove(ti + 1);
                    points.get(ti).angle = calcBearing(points.get(ti).position, points.get(ti + 1).position);
                    ti = ti - 1;
                } else {
                    // Density radius is a quarter of the distance from the previous point, capped
                    // at 300 m; a point with more than two unfiltered points inside it is kept.
                    int rad_ = (int) AMapUtils.calculateLineDistance(points.get(ti).position, points.get(ti + 1).position) / 4;
                    rad_ = rad_ > 300 ? 300 : rad_;
                    int bt_rad = 0;
                    for (PathPoint it : unfilteredPoints) {
                        if ((int) AMapUtils.calculateLineDistance(it.position, points.get(ti + 1).position) < rad_) {
                            bt_rad++;
                        }
                    }
                    if (bt_rad > 2) {
                        continue;
                    }
                    points.remove(ti + 1);
                    points.get(ti).angle = calcBearing(points.get(ti).position, points.get(ti + 1).position);
                    ti = ti - 1;
                }
            }
        }
        // Interpolated positions no longer match the edited list, so they are dropped.
        subdividedPoints.clear();
    }

    /**
     * Ranks two type codes: G and O score 4, H 3, W 2, C 1, and S or any other code 0. Returns 0
     * for equal scores, 1 when the first scores higher, 2 when the second does, and 3 when both
     * score 4 but differ, such as G against O. Example: W against C is 2 against 1, so 1.
     */
    private int comparePointType(String _t1, String _t2) {
        int i1 = 0, score1 = 0, score2 = 0;

        if (_t1.equals("G") || _t1.equals("O")) {
            score1 = 4;
        } else if (_t1.equals("H")) {
            score1 = 3;
        } else if (_t1.equals("W")) {
            score1 = 2;
        } else if (_t1.equals("C")) {
            score1 = 1;
        } else if (_t1.equals("S")) {
            score1 = 0;
        }

        if (_t2.equals("G") || _t2.equals("O")) {
            score2 = 4;
        } else if (_t2.equals("H")) {
            score2 = 3;
        } else if (_t2.equals("W")) {
            score2 = 2;
        } else if (_t2.equals("C")) {
            score2 = 1;
        } else if (_t2.equals("S")) {
            score2 = 0;
        }
        if (score1 == score2) {
            if (score1 == 4) {
                if (_t1.equals(_t2)) {
                    i1 = 0;
                } else {
                    i1 = 3;//特殊分数，两点都是GPS类点但类型不同
                }
            } else {
                i1 = 0;
            }
        } else if (score1 > score2) {
            i1 = 1;
        } else {
            i1 = 2;
        }
        return i1;
    }

    /**
     * Labels a timestamp whose characters 8–11 hold hour and minute as today, yesterday or the day
     * before plus HH:mm when it falls in the current month; other dates use characters 5–16 of
     * TimeUtil.formatDisplay after triple spaces are collapsed.
     */
    private String formatTimeLabel(String srcDate) {
        String _t1 = srcDate.substring(8, 10) + ":" + srcDate.substring(10, 12);
        Calendar srcCal = Calendar.getInstance();
        srcCal.setTime(TimeUtil.parseDate(srcDate));

        Calendar compareCal = Calendar.getInstance();
        int todayMonth = compareCal.get(Calendar.MONTH);
        int todayDay = compareCal.get(Calendar.DAY_OF_MONTH);
        compareCal.add(Calendar.DATE, -1);
        int yesterdayDay = compareCal.get(Calendar.DAY_OF_MONTH);
        compareCal.add(Calendar.DATE, -1);
        int beforeYesterdayDay = compareCal.get(Calendar.DAY_OF_MONTH);
        if (srcCal.get(Calendar.MONTH) != todayMonth) {
            String _srcDate = TimeUtil.formatDisplay(srcDate).replace("   ", " ");
            return _srcDate.substring(5, 17);
        } else {
            int srcDay = srcCal.get(Calendar.DAY_OF_MONTH);
            if (srcDay == todayDay) {
                return "今天 " + _t1;
            } else if (srcDay == yesterdayDay) {
                return "昨天 " + _t1;
            } else if (srcDay == beforeYesterdayDay) {
                return "前天 " + _t1;
            } else {
                String _srcDate = TimeUtil.formatDisplay(srcDate).replace("   ", " ");
                return _srcDate.substring(5, 17);
            }
        }
    }

    /**
     * A point counts as an outlier outright when no point removed by filterNearbyPoints lies
     * within distanceThreshold metres and timeThreshold minutes of it; when such a removed point
     * exists, isOutlierAtIndex decides from the surrounding gaps.
     */
    private boolean isOutlierAt(PathPoint pt0, int i) {
        boolean isOut = false;

        int num = 0;
        for (int i2 = 0; i2 < removedPoints.size(); i2++) {
            long t1 = Math.abs(TimeUtil.toMillis(pt0.timestamp) - TimeUtil.toMillis(removedPoints.get(i2).timestamp));
            // Minutes come from integer division, so a gap of 10 min 59 s still counts as 10.
            if (AMapUtils.calculateLineDistance(pt0.position, removedPoints.get(i2).position) <= distanceThreshold && t1 / 1000 / 60 <= timeThreshold) {
                ++num;
            }
        }
        if (num < 1) {
            isOut = true;
        }
        return !isOut ? isOutlierAtIndex(i) : isOut;
    }

    /**
     * Starts one correction request per segment, each with its own client and the id firstTraceId
     * + i, and shows the loading text; replies come back through onFinished or onRequestFailed.
     */
    private void queryTraces() {
        if (traceLists.size() == 0 || traceLists == null) {
            LogUtil.debug("Trace grasp list is empty!");
            app.writeLog("Trace grasp list is empty!");
            refreshDisplay();
            return;
        }
        if (segments.size() > 1) {
            for (int i = 0; i < traceLists.size(); i++) {
                LBSTraceClient mTraceClient = null;
                try {
                    mTraceClient = new LBSTraceClient(getApplicationContext());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                segments.get(i).traceId = firstTraceId + i;
                mTraceClient.queryProcessedTrace(segments.get(i).traceId, traceLists.get(i),
                        coordinateType, this);
                LogUtil.debug("queryProcessedTrace id =" + segments.get(i).traceId + " list size = " + traceLists.get(i).size());
                app.writeLog(traceLists.get(i).toString());
            }
        } else {
            LBSTraceClient mTraceClient = null;
            try {
                mTraceClient = new LBSTraceClient(getApplicationContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            mTraceClient.queryProcessedTrace(firstTraceId, traceLists.get(0),
                    coordinateType, this);
            segments.get(0).traceId = firstTraceId;
            LogUtil.debug("grasp listsrc size = " + traceLists.get(0).size());
        }
        setBottomStatus(BottomStatus.GETTING_DATA);
    }

    /**
     * Shown for corrected points, which carry no address or type, in place of showPointInfo.
     */
    private void showGraspHint() {
        bottomTitleText.setText(getResources().getString(R.string.trace_grasp_bottom_txt));
        bottomTipsText.setText("");
    }

    /**
     * Builds the 92 previous days, yesterday first and the oldest last, and asks for their per-day
     * counters.
     */
    private void requestLastDays() {
        Calendar myCal = Calendar.getInstance();
        String pTime = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        for (int ti = 0; ti < lastDays.length; ti++) {
            myCal.add(Calendar.DATE, -1);
            pTime = sdf.format(myCal.getTime());
            lastDays[ti] = pTime;
        }
        requestCounterByDay(lastDays);
    }

    /**
     * First drops inner cell points whose radius is 3000 m or more, then walks the remaining inner
     * cell points and lets collectCellChain decide on each chain of consecutive cell points.
     */
    private void collectCellPoints() {
        for (int cellstart = 1; cellstart < points.size() - 1; cellstart++) {
            if (points.get(cellstart).type.equals("C")) {
                if (points.get(cellstart).radius >= 3000) {
                    points.remove(cellstart);
                    cellstart--;
                }
            }
        }
        for (int cellstart = 1; cellstart < points.size() - 1; cellstart++) {
            if (points.get(cellstart).type.equals("C")) {
                cellChain.add(points.get(cellstart));
                collectCellChain(points.get(cellstart), cellstart + 1);
            }
        }
    }

    /**
     * Compares the two gaps around point i1 with the mean gap over up to four neighbouring gaps on
     * each side. Example: a mean of 50 m needs both gaps to be at least 350 m, so gaps of 400 m
     * and 380 m mark an outlier.
     */
    private boolean isOutlierAtIndex(int i1) {
        float l1, l2, avgDis;
        int sigNum1 = 0;
        int sigNum2 = 0;
        l1 = 0;
        l2 = 0;
        // Near the start fewer than four gaps exist before the previous point, so all i1 − 1 of
        // them are used.
        if (i1 - 1 < filterWindow / 2) {
            for (int i2 = 0; i2 < i1 - 1; i2++) {
                l1 += AMapUtils.calculateLineDistance(points.get(i2).position, points.get(i2 + 1).position);
            }
            sigNum1 = i1 - 1;
        } else {
            for (int i2 = 0; i2 < filterWindow / 2; i2++) {
                l1 += AMapUtils.calculateLineDistance(points.get(i1 - 1 - i2).position, points.get(i1 - 1 - i2 - 1).position);
            }
            sigNum1 = filterWindow / 2;
        }
        // The same shortening applies near the end of the list.
        if (points.size() - 1 - i1 - 1 < filterWindow / 2) {
            for (int i2 = 0; i2 < points.size() - 1 - i1 - 1; i2++) {
                l2 += AMapUtils.calculateLineDistance(points.get(i1 + 1 + i2).position, points.get(i1 + 1 + i2 + 1).position);
            }
            sigNum2 = points.size() - 1 - i1 - 1;
        } else {
            for (int i2 = 0; i2 < filterWindow / 2; i2++) {
                l2 += AMapUtils.calculateLineDistance(points.get(i1 + 1 + i2).position, points.get(i1 + 1 + i2 + 1).position);
            }
            sigNum2 = filterWindow / 2;
        }
        avgDis = (l1 + l2) / (sigNum1 + sigNum2);
        float l3 = AMapUtils.calculateLineDistance(points.get(i1).position, points.get(i1 - 1).position);
        float l4 = AMapUtils.calculateLineDistance(points.get(i1).position, points.get(i1 + 1).position);

        if (outlierFactor * avgDis <= l3 && avgDis * 7 <= l4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves playback to a point of drawPoints: positions between the old and new index are
     * appended to or removed from the progress line, then the marker moves. The caller must pass a
     * point contained in drawPoints.
     */
    private void seekToPoint(PathPoint pt) {
        int position = drawPoints.indexOf(pt);

        List<LatLng> strand = new ArrayList<LatLng>();

        if (position >= progressIndex) {
            for (int i = progressIndex + 1; i <= position; i++) {
                strand.add(drawPoints.get(i).position);
            }
            progressPoints.addAll(strand);
        } else {
            for (int i = position + 1; i <= progressIndex; i++) {
                strand.add(drawPoints.get(i).position);
            }
            progressPoints.removeAll(strand);
        }
        progressLine.setPoints(progressPoints);
        // 操作条跟随
        currentMarker.setToTop();
        currentMarker.setPosition(drawPoints.get(position).position);

        progressIndex = position;
        // A setProgress call from code reports fromUser as false, which onProgressChanged ignores,
        // so the line is updated here instead.
        seekBar.setProgress(progressIndex);
    }

    /**
     * Extends cellChain with the point at pos while it is a cell point less than 3000 m from every
     * chain member, recursing one position at a time. A non-cell point or a far cell point ends
     * the chain, and every chain member is then removed from points. Recursion depth equals the
     * chain length.
     */
    private boolean collectCellChain(PathPoint src, int pos) {
        if (pos >= points.size() && src.type.equals("C")) {
            return true;
        }
        boolean bb = true;
        if (points.get(pos).type.equals("C")) {
            bb = false;
            for (int opi = 0; opi < cellChain.size(); opi++) {
                if (AMapUtils.calculateLineDistance(cellChain.get(opi).position, points.get(pos).position) >= 3000) {
                    bb = true;
                    break;
                }
            }
        }
        if (bb) {
            for (int opi = 0; opi < cellChain.size(); opi++)// 删除基站点链
            {
                points.remove(cellChain.get(opi));
            }
            cellChain.clear();
        } else {// 继续收集相邻的基站点
            cellChain.add(points.get(pos));
            collectCellChain(points.get(pos), pos + 1);
        }
        return bb;
    }

    /**
     * Splits points into drawPoints and stopPoints: fence points, points whose inZone is a single
     * space and points followed by a fence point are drawn, the rest become stop points. The last
     * point is always drawn, and sourcePoints receives both lists so marker taps can find either
     * kind.
     */
    private void splitStopPoints() {
        // 清空所有列表重来
        drawPoints.clear();
        stopPoints.clear();
        sourcePoints.clear();
        for (int i1 = 0; i1 < points.size() - 1; i1++) {
            if (points.get(i1).efenceType == 1 || points.get(i1).efenceType == 2) //围栏状态
            {
                drawPoints.add(points.get(i1));
            } else if (points.get(i1).inZone.equals(" ") || points.get(i1 + 1).efenceType == 2 || points.get(i1 + 1).efenceType == 1) {
                drawPoints.add(points.get(i1));
            } else {
                stopPoints.add(points.get(i1));
            }
        }
        drawPoints.add(points.get(points.size() - 1));
        sourcePoints.addAll(drawPoints);
        sourcePoints.addAll(stopPoints);
    }

    /**
     * Merges neighbours closer than distanceThreshold while keeping fence and SOS points; each
     * removal is added to removedPoints for isOutlierAt and steps i1 back so the new pair is
     * compared.
     */
    private void filterNearbyPoints() {
        int nearbyPointFiler = 0;
        if (points.size() > 1 && !debugShowAllDots) {
            for (int i1 = 1; i1 < points.size() - 1; i1++) {
                if (points.get(i1).efenceType == 1 || points.get(i1).efenceType == 2 || points.get(i1).sosType == 1) {
                    // A fence or SOS point removes its close predecessor; this path neither counts
                    // the removal nor steps back.
                    if ((int) AMapUtils.calculateLineDistance(points.get(i1).position, points.get(i1 - 1).position) < distanceThreshold) {
                        points.remove(i1 - 1);
                    }
                } else if ((int) AMapUtils.calculateLineDistance(points.get(i1).position, points.get(i1 - 1).position) < distanceThreshold) {
                    String _t1 = points.get(i1).type;
                    String _t2 = points.get(i1 - 1).type;
                    // An O point whose radius is not 30 is scored as S, the lowest rank.
                    if (points.get(i1).type.equals("O") && points.get(i1).radius != 30) {
                        _t1 = "S";
                    }
                    if (points.get(i1 - 1).type.equals("O") && points.get(i1 - 1).radius != 30) {
                        _t2 = "S";
                    }
                    int pType = comparePointType(_t1, _t2);
                    switch (pType) {
                        // Equal rank: if the current radius is larger the current point goes,
                        // otherwise the previous one goes unless it is a fence or SOS point.
                        case 0:
                            if (points.get(i1).radius > points.get(i1 - 1).radius) {
                                removedPoints.add(points.get(i1));
                                points.remove(i1);
                                i1--;
                                --pointCount;
                            } else {
                                if (points.get(i1 - 1).efenceType == 1 || points.get(i1 - 1).efenceType == 2 || points.get(i1 - 1).sosType == 1) {
                                    continue;
                                }
                                removedPoints.add(points.get(i1 - 1));
                                points.remove(i1 - 1);
                                i1--;
                                --pointCount;
                            }
                            break;
                        // Result 1 removes the current point, result 2 removes the previous one
                        // unless it is a fence or SOS point, and result 3 keeps both.
                        case 1:
                            removedPoints.add(points.get(i1));
                            points.remove(i1);
                            i1--;
                            --pointCount;
                            break;
                        case 2:
                            if (points.get(i1 - 1).efenceType == 1 || points.get(i1 - 1).efenceType == 2 || points.get(i1 - 1).sosType == 1) {
                                continue;
                            }
                            removedPoints.add(points.get(i1 - 1));
                            points.remove(i1 - 1);
                            i1--;
                            --pointCount;
                            break;
                        default:
                            continue;
                    }
                    nearbyPointFiler++;
                }
            }
        }
        LogUtil.debug(TAG + "  distance filtered num: " + nearbyPointFiler);
    }

    /**
     * Moves every point after the first whose drop value differs from -1000 into dropPoints,
     * stepping back after each removal so no point is skipped.
     */
    private void moveDropPoints() {
        dropPoints.clear();
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i).drop != -1000) {
                dropPoints.add(points.get(i));
                points.remove(i);
                i--;
            }
        }
    }

    /**
     * Redraws the whole map from drawPoints, stopPoints, dropPoints and fences, then asks the
     * handler to fit the camera 200 ms later.
     */
    private void drawTrace() {
        traceMarkers.clear();
        previewMarkerOptions.clear();
        stopMarkers.clear();
        linePoints.clear();
        progressPoints.clear();

        traceLineOptions = new PolylineOptions().width(16 * screenScale).color(0x9912E5BB);

        traceLineOptions.visible(true);
        if (points.size() > 0) {
            for (int ti = 0; ti < points.size(); ti++) {
                addPreviewMarker(points.get(ti));
            }
            // The transparent preview markers go to the map in one batch and are then wiped with
            // every earlier overlay by aMap.clear(), so the steps below draw onto an empty map.
            aMap.addMarkers(previewMarkerOptions, true);
            aMap.clear();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each drawn point gets a marker rotated toward its successor; the last gets the end
            // icon through a null target.
            for (int ti = 0; ti < drawPoints.size() - 1; ti++) {
                addTraceMarker(drawPoints.get(ti), drawPoints.get(ti + 1));
            }
            if (drawPoints.size() > 0) {
                addTraceMarker(drawPoints.get(drawPoints.size() - 1), null);
            }

            // Corrected points are not visible, so a corrected first or last point gets its own
            // start or end marker here.
            if (drawPoints.size() > 1 && (!drawPoints.get(0).visible)) {
                addEndpointMarker(drawPoints.get(0), drawPoints.get(1));
            }

            if (drawPoints.size() > 0 && (!drawPoints.get(drawPoints.size() - 1).visible)) {
                addEndpointMarker(drawPoints.get(drawPoints.size() - 1), null);
            }

            if (stopPoints.size() > 0) {
                addStartMarkers();
            }

            if (app.getIntValue("drop_display", 0) == 1) {
                drawDropPoints();
            }

            for (int i1 = 0; i1 < drawPoints.size(); i1++) {
                linePoints.add(drawPoints.get(i1).position);
            }
            traceLineOptions.setPoints(linePoints);
            if (drawPoints.size() > 0) {
                // The playback marker starts at the first drawn point, or at the first of points
                // if nothing is drawn.
                showCurrentMarker(drawPoints.get(0));
            } else {
                showCurrentMarker(points.get(0));
            }
        }
        drawFences();
        traceLine = aMap.addPolyline(traceLineOptions);
        traceLine.setZIndex(3);
        if (null != handler) {
            handler.sendEmptyMessageDelayed(1, 200);
        }
    }

    /**
     * Each drop marker stores its timestamp, which onMarkerClick matches against dropPoints.
     */
    private void drawDropPoints() {
        for (int i1 = 0; i1 < dropPoints.size(); i1++) {
            MarkerOptions mc = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_point_0))
                    .position(dropPoints.get(i1).position).setFlat(true)
                    .anchor(0.5f, 0.5f).zIndex(3);
            Marker mm = aMap.addMarker(mc);
            mm.setObject(dropPoints.get(i1).timestamp);
            dropMarkers.add(mm);
        }
    }

    /**
     * Stop points get flat markers whose icon depends on the zoom at draw time: the faded start
     * icon at 17 or more, else a transparent one. onCameraChangeFinish swaps them later.
     */
    private void addStartMarkers() {
        for (int i1 = 0; i1 < stopPoints.size(); i1++) {
            MarkerOptions options = new MarkerOptions();
            options.setFlat(true);
            options.anchor(0.5f, 0.5f);
            options.zIndex(3);
            options.position(stopPoints.get(i1).position);
            if (zoomLevel >= 17) {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.starting_point_1_fade));
            } else {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent));
            }
            Marker marker = aMap.addMarker(options);
            marker.setObject(stopPoints.get(i1).timestamp);
            stopMarkers.add(marker);
            traceMarkers.add(marker);
        }
    }

    /**
     * Adds one circle per fence at its centre and radius.
     */
    private void drawFences() {
        for (int i1 = 0; i1 < fences.size(); i1++) {
            CircleOptions co = new CircleOptions();
            co.center(new LatLng(fences.get(i1).latitude, fences.get(i1).longitude));
            co.radius(fences.get(i1).radius);
            co.fillColor(0x1AFCC634);
            co.strokeColor(0xFFFCC634);
            co.strokeWidth(2);
            co.zIndex(3);
            co.visible(true);
            aMap.addCircle(co);
        }
    }

    /**
     * Takes the corrected list when correction is on and segment lists exist, else the base list,
     * draws it, and rebuilds subdividedPoints and the progress line.
     */
    private void refreshDisplay() {
        drawPoints.clear();
        if (graspEnabled && traceLists.size() != 0) {
            drawPoints.addAll(graspedPoints);
        } else {
            drawPoints.addAll(basePoints);
        }
        // With no parsed points the map is left untouched.
        if (points.size() == 0) {
            return;
        }
        if (points.size() > 0) {
            drawTrace();
        }
        subdividedPoints.clear();
        if (drawPoints.size() > 0) {
            // A point whose smoothFlag is not 1 is preceded by a null entry and followed by
            // interpolated steps toward the next point; moving points are added alone.
            for (int i1 = 0; i1 < drawPoints.size() - 1; i1++) {
                if (drawPoints.get(i1).smoothFlag != 1) {
                    subdividedPoints.add(null);
                    subdividedPoints.add(drawPoints.get(i1).position);
                    interpolatePoints(drawPoints.get(i1).position, drawPoints.get(i1 + 1).position);

                } else {
                    subdividedPoints.add(drawPoints.get(i1).position);
                }
            }
            subdividedPoints.add(null);
            subdividedPoints.add(drawPoints.get(drawPoints.size() - 1).position);

            // initProgressLine must run after drawTrace, which empties progressPoints and clears
            // the map that held the old progress line.
            initProgressLine();
        }
    }

    /**
     * Shows the address and time of a drop point, tagged as DROP.
     */
    private void showDropInfo(int select) {

        String srcPtInfo = "";

        srcPtInfo = dropPoints.get(select).addressDesc;

        bottomTitleText.setText(srcPtInfo);

        String info1 = formatTimeLabel(dropPoints.get(select).timestamp);
        String info3 = "  DROP";

        bottomTipsText.setText(info1 + info3);
    }

    /**
     * Returns the direction from p1 to p2 in degrees with north 0, east -90, west 90 and south
     * 180, treating latitude and longitude degrees as equal units. Example: p2 due east gives
     * slope 0 and 0 − 90 = −90; p2 to the north-east at slope 1 gives 45 − 90 = −45.
     */
    private double calcBearing(LatLng p1, LatLng p2)// 两者都是地理坐标点
    {
        double slope = calcSlope(p1, p2);
        if (slope == Double.MAX_VALUE) {
            if (p2.latitude > p1.latitude) {
                return 0;
            }
            return 180;
        }
        // When the longitude decreases the heading needs the extra half turn.
        float offset = p2.longitude < p1.longitude ? 180.0F : 0.0F;// 角度在第三四象限，+180°
        return Math.atan(slope) / Math.PI * 180 + offset - 90;
    }

    private long parseTime(String time) {
        return TimeUtil.toMillis(time);
    }

    /**
     * Maps a speed to a score: above 60 is 3, over 20 up to 60 is 2, over 5 up to 20 is 1, over 3
     * up to 5 is −1, over 1 up to 3 is −2, 0 to 1 is −3, and negative speeds are 0.
     */
    private int speedLevel(double speed) {
        int sl;
        if (speed <= 5.0 && speed > 3.0) {
            sl = -1;
        } else if (speed <= 3.0 && speed > 1.0) {
            sl = -2;
        } else if (speed <= 1.0 && speed >= 0) {
            sl = -3;
        } else if (speed <= 20.0 && speed > 5.0) {
            sl = 1;
        } else if (speed <= 60.0 && speed > 20.0) {
            sl = 2;
        } else if (speed > 60.0) {
            sl = 3;
        } else {
            sl = 0;
        }
        return sl;
    }

    // 按速度给点打标签：1为行进中，0为静止/慢速
    private void classifySpeedLevels() {
        // Walks each segment with a running score that starts at 5; slow points pull it down and
        // fast ones push it up. A point is marked 0 once the score falls to 0 or below and 1 once
        // it reaches 10, and points seen while it was undecided take the same mark. Example:
        // speeds 2 and 0.5 give 3 then 0, so both become 0; three speeds of 30 give 7, 9, 11, so
        // all three become 1.
        for (int i = 0; i < segments.size(); i++) {
            int level = 5;
            ArrayList<Integer> pending = new ArrayList<Integer>();
            for (int idx = segments.get(i).startIndex; idx < segments.get(i).endIndex; idx++) {
                // The branch split is at 10, not at the speedLevel bands, so a speed of 8 still
                // adds +1 inside the slow branch.
                if (drawPoints.get(idx).speed < 10.0) {
                    // At −3 or below, further slow points are marked 0 without changing the score;
                    // likewise at 13 or above fast points are marked 1, which bounds how long a
                    // change of state takes.
                    if (level > -3) {
                        level += speedLevel(drawPoints.get(idx).speed);
                        if (level <= 0) {
                            drawPoints.get(idx).smoothFlag = 0;
                            for (int pi = 0; pi < pending.size(); pi++) {
                                drawPoints.get(pending.get(pi)).smoothFlag = 0;
                            }
                            pending.clear();
                        } else {
                            pending.add(Integer.valueOf(idx));
                        }
                    } else {
                        drawPoints.get(idx).smoothFlag = 0;
                    }
                } else if (level < 13) {
                    level += speedLevel(drawPoints.get(idx).speed);
                    if (level >= 10) {
                        drawPoints.get(idx).smoothFlag = 1;
                        for (int pi = 0; pi < pending.size(); pi++) {
                            drawPoints.get(pending.get(pi)).smoothFlag = 1;
                        }
                        pending.clear();
                    } else {
                        pending.add(Integer.valueOf(idx));
                    }
                } else {
                    drawPoints.get(idx).smoothFlag = 1;
                }
                // The last visited index, endIndex − 1, copies the mark of the point before it.
                if (idx == segments.get(i).endIndex - 1) {
                    if (idx != 0) {
                        drawPoints.get(idx).smoothFlag = drawPoints.get(idx - 1).smoothFlag;
                    } else {
                        drawPoints.get(idx).smoothFlag = 0;
                    }
                }
            }
        }
        // Segments are then cut into moving runs and their lists rebuilt to match.
        splitTraceSegments();
        rebuildTraceLists();
    }

    /**
     * Requests one, three or five days ending at queryDate, newest first; a single day uses
     * queryDay directly.
     */
    private void queryByRange() {
        int dayCount = queryRange == 1 ? 3 : (queryRange == 2 ? 5 : 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Calendar myCal = Calendar.getInstance();
        String pTime = "";
        myCal.setTime(queryDate);
        String[] Days = new String[dayCount];
        switch (queryRange) {
            case 1: {
                for (int ti = 0; ti < 3; ti++) {
                    pTime = sdf.format(myCal.getTime()).toString();
                    Days[ti] = pTime.substring(0, 8);
                    myCal.add(Calendar.DATE, -1);
                }
                break;
            }
            case 2: {
                for (int ti = 0; ti < 5; ti++) {
                    pTime = sdf.format(myCal.getTime()).toString();
                    Days[ti] = pTime.substring(0, 8);
                    myCal.add(Calendar.DATE, -1);
                }
                break;
            }
            default: {
                Days[0] = queryDay;
                break;
            }
        }
        requestTraceByDay(Days);
    }

    /**
     * Scale relative to a 1080×1920 reference, keeping the smaller axis ratio; for example
     * 720×1280 gives 0.667 and 1440×2560 gives 1.333.
     */
    private void computeScale() {
        WindowManager mWM = getWindowManager();
        int deviceWidth = mWM.getDefaultDisplay().getWidth();// 设备屏幕宽度
        int deviceHeight = mWM.getDefaultDisplay().getHeight();// 设备屏幕高度
        float widthScale = ((float) deviceWidth) / 1080;
        float heightScale = ((float) deviceHeight) / 1920;
        screenScale = widthScale <= heightScale ? widthScale : heightScale;// 保留小的scale
    }

    /**
     * Sends the trace request for the given yyyyMMdd days with a 20 s timeout and reports to
     * onResponse; the serial is TimeUtil.now() narrowed to int. Nothing is sent and no dialog is
     * shown when the app has no network service.
     */
    private void requestTraceByDay(String[] Days) {
        LogUtil.info(TAG + "  getHistoryTraceDataByDay begin");
        RequestState st = new RequestState();
        st.setTimeout(20000);
        st.setListener(this);

        HashMap<String, Object> params = new JSONObject();
        params.put("EID", eid);
        params.put("Date", Days);

        st.setRequest(JsonMessages.buildRequest(
                50051,
                Long.valueOf(TimeUtil.now()).intValue(),
                app.getToken(), params));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(st);
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTouchOutsideCancelable(false);
                loadingDialog.showState(1,
                        getResources().getString(R.string.upload_data_by_now));
                loadingDialog.show();
            }
        }

    }

    /**
     * Latitude change over longitude change; Double.MAX_VALUE stands for a vertical line, which
     * calcBearing checks for.
     */
    private double calcSlope(LatLng p1, LatLng p2)// 两者都是地理坐标点
    {
        if (p2.longitude == p1.longitude) {
            return Double.MAX_VALUE;
        } else {
            return (p2.latitude - p1.latitude)
                    / (p2.longitude - p1.longitude);
        }
    }

    /**
     * Appends evenly spaced positions from startP toward endP to subdividedPoints, working in
     * millionths of a degree. Example: a span of 4000 units gives five steps of 800, the last
     * landing on endP; a zero-length span gives 0 steps, so the division by s2 never runs.
     */
    private void interpolatePoints(LatLng startP, LatLng endP) {
        long x2 = (long) (startP.latitude * 1000000);
        long y2 = (long) (startP.longitude * 1000000);
        long x1 = (long) (endP.latitude * 1000000);
        long y1 = (long) (endP.longitude * 1000000);
        long d1 = x1 - x2;
        long d2 = y1 - y2;
        long s2 = (long) Math.sqrt(d1 * d1 + d2 * d2);
        long ip = s2 / subdivideStep;
        // Caps the count near 10 by multiplying the step by k. Example: ip = 25 gives k = 2, so ip
        // becomes 12 and the step becomes 1600. The enlarged step applies to this span only.
        long step = subdivideStep;
        if (ip > 10) {
            int k = (int) (ip / 10);
            ip = ip / k;
            step = step * k;
        }
        for (int i1 = 1; i1 <= ip; i1++) {
            x1 = x2 + step * i1 * d1 / s2;
            y1 = y2 + step * i1 * d2 / s2;
            LatLng interpoPoint = new LatLng(x1 / 1E06, y1 / 1E06);
            subdividedPoints.add(interpoPoint);
        }
    }

    /**
     * Same request shape as requestTraceByDay but under the Days key and without the dialog; the
     * reply fills DailySteps and the calendar cards.
     */
    private void requestCounterByDay(String[] Days) {
        LogUtil.info(TAG + "  getTraceCounterGroupByDay begin");
        RequestState st = new RequestState();
        st.setTimeout(20000);
        st.setListener(this);

        HashMap<String, Object> params = new JSONObject();
        params.put("EID", eid);
        params.put("Days", Days);

        st.setRequest(JsonMessages.buildRequest(
                50041,
                Long.valueOf(TimeUtil.now()).intValue(),
                app.getToken(), params));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(st);

        }
    }

    /**
     * Raw padding is 60 on screens of at least 1440×2560 and 20 elsewhere; zoomToFit then scales
     * it, so 1440×2560 gives 60 × 1.333 = 80 px.
     */
    private void updateZoomPadding() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (width >= 1440 && height >= 2560) {
            zoomPadding = 60;
        } else {
            zoomPadding = 20;
        }
    }

    /**
     * Reads a fence object, attaches it to the point as securityZone, and adds it to fences unless
     * one with the same centre exists, whose radius is then raised to the larger value. Radius
     * must be an Integer and Lat and Lng Doubles for the casts to succeed.
     */
    private void parseFence(JSONObject json, String time, PathPoint pt) {
        int rad = (Integer) (json.get("Radius"));
        String name = (String) (json.get("Name"));
        String efid = (String) (json.get("EFID"));

        Double Lat = (Double) (json.get("Lat"));
        Double Lng = (Double) (json.get("Lng"));
        String Desc = (String) (json.get("Desc"));
        LatLng _t1 = new LatLng(Lat.doubleValue(), Lng.doubleValue());
        boolean hBe = false;
        for (int i1 = 0; i1 < fences.size(); i1++) {
            LatLng _t2 = new LatLng(fences.get(i1).latitude, fences.get(i1).longitude);
            if (!_t2.equals(_t1)) {
                continue;
            } else {
                if (fences.get(i1).radius < rad) {
                    fences.get(i1).radius = rad;
                }
                hBe = true;
                break;
            }
        }
        GeoFence sz = new GeoFence();
        sz.efid = efid;
        sz.latitude = Lat;
        sz.longitude = Lng;
        sz.name = name;
        sz.radius = rad;
        sz.desc = Desc;
        sz.timestamp = time;
        pt.securityZone = sz;
        if (!hBe) {
            fences.add(sz);// 按坐标判断是否已经包含
        }
    }

    /**
     * Stores in each drawn point its bearing to the next one; the last point keeps its old angle.
     */
    private void updateBearings() {

        for (int i = 0; i < drawPoints.size() - 1; i++) {
            drawPoints.get(i).angle = calcBearing(drawPoints.get(i).position, drawPoints.get(i + 1).position);
        }
    }

    /**
     * Decodes each marker drawable and draws it onto a fresh bitmap of the same size and config
     * through a canvas; markers later receive immutable copies of these.
     */
    private void loadBitmaps() {
        Paint biPaint = new Paint();
        biPaint.setColor(Color.BLACK);
        Matrix mMatrix = new Matrix();
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.starting_point_1);
        startBitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), bitmap1.getConfig());
        canvas = new Canvas(startBitmap);
        canvas.drawBitmap(bitmap1, mMatrix, biPaint);

        Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.starting_point_2);
        fenceStartBitmap = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), bitmap2.getConfig());
        canvas = new Canvas(fenceStartBitmap);
        canvas.drawBitmap(bitmap2, mMatrix, biPaint);

        Bitmap bitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.starting_point_3);
        sosStartBitmap = Bitmap.createBitmap(bitmap3.getWidth(), bitmap3.getHeight(), bitmap3.getConfig());
        canvas = new Canvas(sosStartBitmap);
        canvas.drawBitmap(bitmap3, mMatrix, biPaint);

        Bitmap bitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.starting_point_4);
        endBitmap = Bitmap.createBitmap(bitmap4.getWidth(), bitmap4.getHeight(), bitmap4.getConfig());
        canvas = new Canvas(endBitmap);
        canvas.drawBitmap(bitmap4, mMatrix, biPaint);

        Bitmap bitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.starting_point_5);
        fenceEndBitmap = Bitmap.createBitmap(bitmap5.getWidth(), bitmap5.getHeight(), bitmap5.getConfig());
        canvas = new Canvas(fenceEndBitmap);
        canvas.drawBitmap(bitmap5, mMatrix, biPaint);

        Bitmap bitmap6 = BitmapFactory.decodeResource(getResources(), R.drawable.starting_point_6);
        sosEndBitmap = Bitmap.createBitmap(bitmap6.getWidth(), bitmap6.getHeight(), bitmap6.getConfig());
        canvas = new Canvas(sosEndBitmap);
        canvas.drawBitmap(bitmap6, mMatrix, biPaint);

        Bitmap bitmap8 = BitmapFactory.decodeResource(getResources(), R.drawable.track_point);
        trackStartBitmap = Bitmap.createBitmap(bitmap8.getWidth(), bitmap8.getHeight(), bitmap8.getConfig());
        canvas = new Canvas(trackStartBitmap);
        canvas.drawBitmap(bitmap8, mMatrix, biPaint);

        Bitmap bitmap9 = BitmapFactory.decodeResource(getResources(), R.drawable.track_end_point);
        trackEndBitmap = Bitmap.createBitmap(bitmap9.getWidth(), bitmap9.getHeight(), bitmap9.getConfig());
        canvas = new Canvas(trackEndBitmap);
        canvas.drawBitmap(bitmap9, mMatrix, biPaint);

        Bitmap bitmap7 = BitmapFactory.decodeResource(getResources(), R.drawable.history_track_device);
        deviceBitmap = Bitmap.createBitmap(bitmap7.getWidth(), bitmap7.getHeight(), bitmap7.getConfig());
        canvas = new Canvas(deviceBitmap);
        canvas.drawBitmap(bitmap7, mMatrix, biPaint);

        Bitmap bitmap10 = BitmapFactory.decodeResource(getResources(), R.drawable.history_track_device);
        fenceDeviceBitmap = Bitmap.createBitmap(bitmap10.getWidth(), bitmap10.getHeight(), bitmap10.getConfig());
        canvas = new Canvas(fenceDeviceBitmap);
        canvas.drawBitmap(bitmap10, mMatrix, biPaint);

        Bitmap bitmap11 = BitmapFactory.decodeResource(getResources(), R.drawable.history_track_device);
        sosDeviceBitmap = Bitmap.createBitmap(bitmap11.getWidth(), bitmap11.getHeight(), bitmap11.getConfig());
        canvas = new Canvas(sosDeviceBitmap);
        canvas.drawBitmap(bitmap11, mMatrix, biPaint);

        Bitmap bitmap12 = BitmapFactory.decodeResource(getResources(), R.drawable.starting_point_1_fade);
        fadeStartBitmap = Bitmap.createBitmap(bitmap12.getWidth(), bitmap12.getHeight(), bitmap12.getConfig());
        canvas = new Canvas(fadeStartBitmap);
        canvas.drawBitmap(bitmap12, mMatrix, biPaint);

    }

    /**
     * Gets the map and registers listeners only the first time; the marker lists are created if
     * missing and emptied, and the camera starts at the device's last location, if known, at zoom
     * 16.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);// 禁用地图放大缩小控件
            aMap.getUiSettings().setRotateGesturesEnabled(false);// 禁用地图旋转手势
            aMap.getUiSettings().setTiltGesturesEnabled(false);// 禁用地图上下倾斜手势
            aMap.setOnMarkerClickListener(this);
            aMap.setOnMapClickListener(this);
            aMap.setOnCameraChangeListener(this);
        }
        LogUtil.info(TAG + "  AMap ver: " + AMap.getVersion());
        if (previewMarkerOptions == null) {
            previewMarkerOptions = new ArrayList<>();
        }
        previewMarkerOptions.clear();

        if (traceMarkers == null) {
            traceMarkers = new ArrayList<>();
        }
        if (stopMarkers == null) {
            stopMarkers = new ArrayList<>();
        }
        traceMarkers.clear();
        if (watch.getLocation() != null && watch.getLocation().getLatLng() != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(watch.getLocation().getLatLng()));
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
    }

    /**
     * Restarts playback at the first drawn point with a seek range of 0 to drawPoints.size() − 1
     * and a new progress polyline holding only that point; it needs at least one drawn point.
     */
    private void initProgressLine() {
        progressIndex = 0;

        seekBar.setMax(drawPoints.size() - 1);
        seekBar.setProgress(0);
        PolylineOptions uOp = new PolylineOptions()
                .color(getResources().getColor(R.color.color_14)).width(
                        16 * screenScale);

        progressLine = aMap.addPolyline(uOp);
        progressPoints.add(drawPoints.get(0).position);
        progressLine.setPoints(progressPoints);
        progressLine.setZIndex(9);
    }

    /**
     * Fills zero speeds with kilometres per hour from the previous drawn point: metres / 1000 over
     * the time gap in hours, the gap taken modulo one day. Example: 1500 m over 6 minutes is 1.5
     * km over 0.1 h, giving 15.
     */
    private void fillMissingSpeeds() {
        for (int i = 1; i < drawPoints.size(); i++) {
            if (drawPoints.get(i).speed == 0) {
                LatLng p1 = drawPoints.get(i).position;
                LatLng p2 = drawPoints.get(i - 1).position;
                float l = AMapUtils.calculateLineDistance(p1, p2);
                Date date1 = TimeUtil.parseDate(drawPoints.get(i).timestamp);
                Date date2 = TimeUtil.parseDate(drawPoints.get(i - 1).timestamp);
                double hours = (date1.getTime() - date2.getTime()) / 1000.0 % 86400.0 / 3600.0;
                drawPoints.get(i).speed = l / 1000.0 / hours;
            }
        }
    }

    /**
     * Zeroes the type counters and filter counters before a new day's reply is parsed.
     */
    private void resetStatistics() {
        gpsCount = 0;
        cellCount = 0;
        wifiCount = 0;
        mixCount = 0;
        failCount = 0;
        otherCount = 0;
        totalCount = 0;
        filteredCount = 0;
        firstDistanceFiltered = 0;
        cellFiltered = 0;
        angleFiltered = 0;
        secondDistanceFiltered = 0;
        speedFiltered = 0;
    }

    //获取界面资源，设置监听器等
    private void bindViews() {

        // Views are looked up and wired here; onCreate calls this after initMap, and
        // initCalendarPopup below also creates the loading dialog.
        titleLayout = (LinearLayout) findViewById(R.id.tv_title_layout);
        titleLayout.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("  " + getText(R.string.history_today) + "  ");
        calendarSign = (ImageView) findViewById(R.id.calendar_sign);
        calendarSign.setImageDrawable(getResources().getDrawable(R.drawable.open));
        bottomTitle = (RelativeLayout) findViewById(R.id.buttomtitle);
        normalBottomText = (LinearLayout) findViewById(R.id.nomalBottomText);
        bottomImage = (ImageView) findViewById(R.id.iv_buttomimg);
        bottomTitleText = (TextView) findViewById(R.id.iv_buttomtitle);
        bottomTipsText = (TextView) findViewById(R.id.iv_buttomtips);
        refreshButton = (Button) findViewById(R.id.refreshbutton);
        refreshButton.setOnClickListener(this);
        bottomErrorText = (TextView) findViewById(R.id.iv_buttomtitle_err);
        backLayout = (LinearLayout) findViewById(R.id.iv_title_back_layout);
        backLayout.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        traceListButton = (ImageButton) findViewById(R.id.trace_list);
        traceListButton.setOnClickListener(this);
        zoomOutButton = (ImageButton) findViewById(R.id.zoomout);
        zoomOutButton.setOnClickListener(this);
        zoomInButton = (ImageButton) findViewById(R.id.zoomin);
        zoomInButton.setOnClickListener(this);
        shareButton = (ImageButton) findViewById(R.id.setting_button);
        shareButton.setOnClickListener(this);

        oneDayText = (TextView) findViewById(R.id.onedays);
        oneDayText.setTextColor(getResources().getColor(R.color.txt_blue));
        oneDayText.setOnClickListener(this);
        threeDaysText = (TextView) findViewById(R.id.threedays);
        threeDaysText.setOnClickListener(this);
        fiveDaysText = (TextView) findViewById(R.id.fivedays);
        fiveDaysText.setOnClickListener(this);

        guideControl = (RelativeLayout) findViewById(R.id.guide_control);// 引导层
        guideControl.setOnClickListener(this);
        guideLayer = (FrameLayout) findViewById(R.id.guideht);
        // The guide overlay shows until it is first dismissed, tracked by the first_in_histra
        // setting.
        showGuide = app.getBoolValue("first_in_histra", true);

        graspButton = (ImageButton) findViewById(R.id.grasp_button); // 路网轨迹抓取按钮
        graspButton.setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        lastPointButton = (ImageButton) findViewById(R.id.last_point); // 上一点击
        lastPointButton.setOnClickListener(this);

        nextPointButton = (ImageButton) findViewById(R.id.next_point); // 下一点击
        nextPointButton.setOnClickListener(this);

        scaleLine = (ImageView) findViewById(R.id.scale_line);// 标尺
        scaleText = (TextView) findViewById(R.id.scale_text);// 标尺文字
        initCalendarPopup();

        distanceFilterButton = (ImageButton) findViewById(R.id.his_dis_filter); // 距离过滤
        distanceFilterButton.setOnClickListener(this);
        angleFilterButton = (ImageButton) findViewById(R.id.his_angle_filter); // 角度过滤
        angleFilterButton.setOnClickListener(this);
    }

    /**
     * Creates the date popup, whose dismissal restores the title arrow, and the loading dialog,
     * whose confirm action re-requests queryDay through onConfirm.
     */
    private void initCalendarPopup() {
        calendarPopup = new calendarView(this, this);
        calendarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                calendarSign.setImageDrawable(getResources().getDrawable(
                        R.drawable.open));
            }
        });

        loadingDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, this);
    }

    /**
     * Merges corrected segments into one list: drawPoints outside segments are copied as they are,
     * and each segment is replaced by new points built from its returned positions. New points are
     * invisible and moving, and only the first and last of each segment receive timestamps. The
     * result replaces drawPoints, is appended to graspedPoints and gets fresh bearings.
     */
    private void rebuildFromSegments() {
        correctedPoints.clear();
        for (int i = 0; i < segments.size(); i++) {
            if (i == 0) {
                if (segments.get(0).startIndex == 0) {

                    for (int i1 = 0; i1 < segments.get(0).latLngs.size(); i1++) {
                        PathPoint _pt = new PathPoint();
                        _pt.position = new LatLng(segments.get(0).latLngs.get(i1).latitude, segments.get(0).latLngs.get(i1).longitude);
                        _pt.visible = false;
                        _pt.smoothFlag = 1;
                        if (i1 == 0) {
                            _pt.timestamp = drawPoints.get(segments.get(i).startIndex).timestamp;
                        }
                        if (i1 == segments.get(0).latLngs.size() - 1) {
                            _pt.timestamp = drawPoints.get(segments.get(i).endIndex).timestamp;
                        }
                        correctedPoints.add(_pt);
                    }
                    if (i == segments.size() - 1) {
                        for (int i1 = segments.get(i).endIndex + 1; i1 < drawPoints.size(); i1++) {
                            correctedPoints.add(drawPoints.get(i1));
                        }
                    }

                } else {
                    // Points before the first segment are copied first, unchanged.
                    for (int i1 = 0; i1 < segments.get(i).startIndex; i1++) {
                        correctedPoints.add(drawPoints.get(i1));
                    }
                    for (int i1 = 0; i1 < segments.get(i).latLngs.size(); i1++) {
                        PathPoint _pt = new PathPoint();
                        _pt.position = new LatLng(segments.get(i).latLngs.get(i1).latitude, segments.get(i).latLngs.get(i1).longitude);
                        _pt.visible = false;
                        _pt.smoothFlag = 1;
                        if (i1 == 0) {
                            _pt.timestamp = drawPoints.get(segments.get(i).startIndex).timestamp;
                        }
                        if (i1 == segments.get(0).latLngs.size() - 1) {
                            _pt.timestamp = drawPoints.get(segments.get(i).endIndex).timestamp;
                        }
                        correctedPoints.add(_pt);
                    }
                    if (i == segments.size() - 1) {
                        for (int i1 = segments.get(i).endIndex + 1; i1 < drawPoints.size(); i1++) {
                            correctedPoints.add(drawPoints.get(i1));
                        }
                    }
                }
            } else {
                // Points between the previous segment's end and this segment's start are copied
                // unchanged.
                for (int i1 = segments.get(i - 1).endIndex + 1; i1 < segments.get(i).startIndex; i1++) {
                    correctedPoints.add(drawPoints.get(i1));
                }
                for (int i1 = 0; i1 < segments.get(i).latLngs.size(); i1++) {
                    PathPoint _pt = new PathPoint();
                    _pt.position = new LatLng(segments.get(i).latLngs.get(i1).latitude, segments.get(i).latLngs.get(i1).longitude);
                    _pt.visible = false;
                    _pt.smoothFlag = 1;
                    if (i1 == 0) {
                        _pt.timestamp = drawPoints.get(segments.get(i).startIndex).timestamp;
                    }
                    if (i1 == segments.get(i).latLngs.size() - 1) {
                        _pt.timestamp = drawPoints.get(segments.get(i).endIndex).timestamp;
                    }
                    correctedPoints.add(_pt);
                }

                // After the last segment the rest of drawPoints is appended.
                if (i == segments.size() - 1) {
                    for (int i1 = segments.get(i).endIndex + 1; i1 < drawPoints.size(); i1++) {
                        correctedPoints.add(drawPoints.get(i1));
                    }
                }
            }
        }
        drawPoints.clear();
        drawPoints.addAll(correctedPoints);
        graspedPoints.addAll(correctedPoints);
        updateBearings();
    }

    /**
     * One correction request: the drawPoints range it came from, the id its reply arrives with,
     * the returned positions, and whether a reply or failure has been recorded.
     */
    private class TraceSegment {
        public int traceId = 0;
        public int startIndex = 0;
        public int endIndex = 0;
        public List<LatLng> latLngs = new ArrayList<LatLng>();
        public boolean received = false;
    }

    /**
     * Loading dialog confirm: requests queryDay again as a single day.
     */
    @Override
    public void onConfirm() {
        requestTraceByDay(new String[]{queryDay});
    }

    /**
     * Places the guide overlay with its right edge at the title's left edge, just below the title,
     * once layout sizes are known.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)// 引导层显示控制
    {
        super.onWindowFocusChanged(hasFocus);
        int[] mClearTwoLpLoc = new int[2];
        if (showGuide) {
            guideControl.setVisibility(View.VISIBLE);
            titleLayout.getLocationOnScreen(mClearTwoLpLoc);
            PopupPositioner.setPosition(guideLayer, mClearTwoLpLoc[0] - guideLayer.getMeasuredWidth(), mClearTwoLpLoc[1] + titleLayout.getMeasuredHeight());
            guideLayer.setVisibility(View.VISIBLE);
        } else {
            guideControl.setVisibility(View.GONE);
            guideLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the previous day's map and data, resets the range to one day, titles the page as
     * today or the chosen date, and requests that day.
     */
    @Override
    public void onDaySelected(CustomDate date, int pos) {
        fences.clear();
        resetMap();

        subdividedPoints.clear();
        points.clear();
        unfilteredPoints.clear();

        downloadCount = 0;
        queryRange = 0;
        oneDayText.setTextColor(getResources().getColor(R.color.txt_blue));
        threeDaysText.setTextColor(getResources().getColor(R.color.color_7));
        fiveDaysText.setTextColor(getResources().getColor(R.color.color_7));
        // CustomDate's month is treated as 1-based and converted for the Date constructor, which
        // takes year − 1900 and a 0-based month.
        Date tmp = new Date(date.getYear() - 1900, date.getMonth() - 1, date.getDay());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日",
                Locale.CHINA);

        Calendar myCal = Calendar.getInstance();
        int currentYear = myCal.get(Calendar.YEAR);
        int currentMonth = myCal.get(Calendar.MONTH);
        int currentDay = myCal.get(Calendar.DAY_OF_MONTH);

        int srcYear = tmp.getYear() + 1900;
        int srcMonth = tmp.getMonth();
        int srcDay = tmp.getDate();

        if (currentYear == srcYear && currentMonth == srcMonth
                && currentDay == srcDay) {
            titleText.setText("今天");
        } else {
            titleText.setText("  " + sdf.format(tmp) + "  ");
        }

        calendarPopup.hide();
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        queryDay = sdf2.format(tmp);
        queryDate = tmp;
        setBottomStatus(BottomStatus.GETTING_DATA);
        requestTraceByDay(new String[]{queryDay});
        oneDayText.setTextColor(getResources().getColor(R.color.txt_blue));
        threeDaysText.setTextColor(getResources().getColor(R.color.color_7));
        fiveDaysText.setTextColor(getResources().getColor(R.color.color_7));
    }

    /**
     * Dispatches replies by CID: 50072 road points, 50052 a day's trace, 50042 per-day counters.
     * Failures set the bottom panel by result code and close the loading dialog 2 s later.
     */
    @Override
    public void onResponse(JSONObject jsonObject, JSONObject response) {
        int code = JsonMessages.getResultCode(response);
        boolean res = code != 1 ? false : true;
        int type = (Integer) response.get("CID");
        Log.e("xxxxx", "cid = " + type);
        if (true == res) {
            // Road replies accumulate; the polyline is drawn when the reply carrying the last
            // stored serial arrives.
            if (type == 50072) {
                JSONObject jObject = (JSONObject) response.get("PL");
                JSONArray jsonArray = (JSONArray) jObject.get("roads");
                parseRoadPoints(jsonArray);
                int ind = (Integer) response.get("SN");
                if (ind == roadQueryIds.get(roadQueryIds.size() - 1)) {
                    drawRoadPolyline();
                }
            } else if (type == 50052) {//按天获取轨迹点的请求返回
                // Day reply: entries are counted by result type, parsed into points, sorted by
                // timestamp, split and stored in the base lists, then drawn or sent for
                // correction.
                HashMap payload = (JSONObject) response.get("PL");
                JSONObject dayList = (JSONObject) payload.get("List");
                LogUtil.info(TAG + "  getHistoryTraceDataByDay end");
                subdividedPoints.clear();
                points.clear();
                resetStatistics();

                // totalCount is the number of entries in the reply payload.
                totalCount = payload.size();
                LogUtil.info(TAG + "  list.size(): " + totalCount);
                for (Map.Entry item : (java.util.Set<Map.Entry>) payload.entrySet()) {
                    String srcKey = (String) item.getKey();
                    String hour = srcKey.substring(0, 8);
                    HashMap entryObj = (JSONObject) item.getValue();
                    JSONObject resultObj = (JSONObject) entryObj.get("result");
                    String mType = (String) resultObj.get("type");
                    // Counters only include entries with status "1"; every entry still reaches
                    // parseTracePoint, which applies its own checks.
                    if (entryObj.get("status").equals("1") && mType != null) {
                        if (mType.equals("0")) {
                            ++failCount;
                            LogUtil.info(TAG + "  Fail time:" + srcKey.substring(0, 12));

                        } else if (mType.equals("1")) {
                            ++gpsCount;
                        } else if (mType.equals("2")) {
                            ++wifiCount;
                        } else if (mType.equals("3")) {
                            ++mixCount;
                        } else if (mType.equals("4")) {
                            ++cellCount;
                        } else if (mType.equals("5")) {
                            ++otherCount;
                        } else if (mType.equals("50")) {
                            ++graspCount;
                        }
                    }
                    parseTracePoint((JSONObject) item.getValue(), srcKey);
                }
                LogUtil.info(TAG + "  " + queryDay + "  Total:" + totalCount + ",GPS:" + gpsCount + ",Wifi:" + wifiCount + ",Cell:" + cellCount + ",Mix:" + mixCount + ",Other:" + otherCount + ",Fail:" + failCount);
                app.writeLog(queryDay + "  Total:" + totalCount + ",GPS:" + gpsCount + ",Wifi:" + wifiCount + ",Cell:" + cellCount + ",Mix:" + mixCount + ",Other:" + otherCount + ",Fail:" + failCount);
                if (debugTraceStatistics) {
                    TraceStatsReporter.report(queryDay, app.session().getCurrentWatch().getEid(), points, app.session().getCurrentWatch().getNickname());
                }
                if (points.size() > 1) {
                    Collections.sort(points, timeComparator);
                }
                JSONObject request = (JSONObject) jsonObject.get("PL");
                String[] _s2 = (String[]) request.get("Date");
                updateBearings();
                // 掉电点移入单独列表
                moveDropPoints();

                // pointCount restarts from the parsed size after drop points have been moved out.
                pointCount = points.size();
                if (cellFilterEnabled) {
                    collectCellPoints();
                    LogUtil.info(TAG + "  Filter after cellFilter: " + points.size());
                }

                // basePoints and sourcePoints both start as this parsed list, and graspedPoints is
                // emptied so correction is redone for the new day.
                basePoints.clear();
                basePoints.addAll(points);
                graspedPoints.clear();
                sourcePoints.clear();

                sourcePoints.addAll(points);
                stopPoints.clear();
                // With correction on, the base list goes into buildTraceLists, which queries and
                // draws when replies arrive; otherwise it is drawn now.
                if (graspEnabled) {
                    drawPoints.clear();
                    drawPoints.addAll(basePoints);
                    fillMissingSpeeds();
                    buildTraceLists();
                } else {
                    refreshDisplay();
                }

                LogUtil.info(TAG + "  drawTraceItem end");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd",
                        Locale.CHINA);
                Calendar myCal = Calendar.getInstance();
                String nowTime = sdf2.format(myCal.getTime());

                // On both paths drawPoints now holds the base list, so the first point's info can
                // be shown before any correction reply.
                if (drawPoints.size() > 0) {
                    if (refreshButton.getVisibility() == View.VISIBLE) {
                        refreshButton.setVisibility(View.GONE);
                    }
                    showPointInfo(drawPoints.get(0).position);
                } else {
                    setBottomStatus(BottomStatus.NO_DATA);
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } else if (type == 50042) {
                LogUtil.info(TAG + "  getTraceCounterGroupByDay end");
                JSONObject counters = (JSONObject) response.get("PL");
                // An empty counter reply only zeroes pointCount; otherwise the counters are
                // stored, shown on the calendar and saved for the device.
                if (counters.size() == 0) {
                    pointCount = 0;
                } else {
                    DailySteps.load(counters);
                    calendarPopup.refreshCards();
                    DailySteps.save(
                            getApplicationContext(),
                            watch.getEid());
                }
            }
        } else {
            // -200 shows the network error with retry, -201 and -202 the no-network text, and -12
            // no data; for a road reply -12 still draws the polyline on the last serial.
            if (code == -200) {
                if (type == 50052) {
                    LogUtil.info(TAG + "  getHistoryTraceDataByDay fail: "
                            + code);
                    setBottomStatus(BottomStatus.NETWORK_ERR);
                    if (null != handler) {
                        handler.sendEmptyMessageDelayed(2, 2000);
                    }
                }

            } else if (code == -201 || code == -202) {
                if (type == 50052) {
                    LogUtil.info(TAG + "  getHistoryTraceDataByDay fail: "
                            + code);
                    setBottomStatus(BottomStatus.NO_NET);
                    if (null != handler) {
                        handler.sendEmptyMessageDelayed(2, 2000);
                    }
                }

            } else if (code == -12) {
                if (type == 50052) {
                    LogUtil.info(TAG + "  getHistoryTraceDataByDay fail: "
                            + code);
                    setBottomStatus(BottomStatus.NO_DATA);
                    if (null != handler) {
                        handler.sendEmptyMessageDelayed(2, 2000);
                    }
                } else if (type == 50072) {
                    int ind = (Integer) response.get("SN");
                    if (ind == roadQueryIds.get(roadQueryIds.size() - 1)) {
                        drawRoadPolyline();
                    }
                }

            } else {
                if (type == 50042) {
                    LogUtil.info(TAG + "  getTraceCounterGroupByDay fail: "
                            + code);
                } else if (type == 50052) {
                    LogUtil.info(TAG + "  getHistoryTraceDataByDay fail: "
                            + code);
                    setBottomStatus(BottomStatus.NETWORK_ERR);
                    if (null != handler) {
                        handler.sendEmptyMessageDelayed(2, 2000);
                    }
                }
            }
        }
    }

    /**
     * Draws every collected road point as one polyline.
     */
    private void drawRoadPolyline() {
        PolylineOptions polylineOpt = new PolylineOptions().width(16 * screenScale)
                .color(0xffff0000);
        for (int ti = 0; ti < roadPoints.size(); ti++) {
            polylineOpt.add(roadPoints.get(ti));
        }
        aMap.addPolyline(polylineOpt);
    }

    /**
     * Replaces the playback marker with one at pt, choosing the fence, SOS or normal device icon
     * with SOS winning over fence. Its object is the LatLng, unlike the timestamps of other
     * markers, which is why onMarkerClick returns before reading it.
     */
    private void showCurrentMarker(PathPoint pt) {
        if (currentMarker != null) {
            currentMarker.destroy();
        }
        MarkerOptions options = new MarkerOptions();
        options.setFlat(true);
        options.anchor(0.5f, 0.5f);
        if (pt.efenceType == 1 || pt.efenceType == 2) {
            options.icon(BitmapDescriptorFactory.fromBitmap(fenceDeviceBitmap.copy(fenceDeviceBitmap.getConfig(), false)));
        }
        if (pt.sosType == 1) {
            options.icon(BitmapDescriptorFactory.fromBitmap(sosDeviceBitmap.copy(sosDeviceBitmap.getConfig(), false)));
        }
        if (!((pt.efenceType == 1 || pt.efenceType == 2) || pt.sosType == 1)) {
            options.icon(BitmapDescriptorFactory.fromBitmap(deviceBitmap.copy(deviceBitmap.getConfig(), false)));
        }
        options.position(pt.position).title(pt.position.toString());
        currentMarker = aMap.addMarker(options);
        currentMarker.setObject(pt.position);
        currentMarker.setZIndex(4);
    }

    /**
     * Same icon choice as showCurrentMarker but applied to the existing marker, so
     * showCurrentMarker must have run first.
     */
    private void updateCurrentMarker(PathPoint pt) {
        if (pt.efenceType == 1 || pt.efenceType == 2) {
            currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(fenceDeviceBitmap.copy(fenceDeviceBitmap.getConfig(), false)));
        }
        if (pt.sosType == 1) {
            currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(sosDeviceBitmap.copy(sosDeviceBitmap.getConfig(), false)));
        }
        if (!((pt.efenceType == 1 || pt.efenceType == 2) || pt.sosType == 1)) {
            currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(deviceBitmap.copy(deviceBitmap.getConfig(), false)));
        }
        currentMarker.setPosition(pt.position);
        currentMarker.setZIndex(4);
    }

    /**
     * Fits the camera to every entry of points, which still includes stop points, with padding
     * zoomPadding × screenScale.
     */
    private void zoomToFit() {
        if (points == null || points.size() == 0) {
            return;
        }

        LatLngBounds.Builder latlngBoundsBuilder = new LatLngBounds.Builder();
        for (int i1 = 0; i1 < points.size(); i1++) {
            latlngBoundsBuilder.include(points.get(i1).position);
        }
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latlngBoundsBuilder.build(), (int) (zoomPadding * screenScale)));
    }

    /**
     * Adds a start marker rotated toward to, or an end marker when to is null; used for corrected
     * endpoints whose own trace marker is transparent, and no timestamp is attached.
     */
    private void addEndpointMarker(PathPoint pt, PathPoint to) {
        MarkerOptions options = new MarkerOptions();
        options.setFlat(true);
        options.anchor(0.5f, 0.5f);
        options.zIndex(3);
        if (to != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(trackStartBitmap.copy(trackStartBitmap.getConfig(), false)));
        } else {
            options.icon(BitmapDescriptorFactory.fromBitmap(trackEndBitmap.copy(trackEndBitmap.getConfig(), false)));
        }
        Marker om = aMap.addMarker(options);
        om.setVisible(true);
        traceMarkers.add(om);
        traceMarkers.get(traceMarkers.size() - 1).setPosition(pt.position);
        if (to != null) {
            traceMarkers.get(traceMarkers.size() - 1).setRotateAngle((float) this.calcBearing(pt.position, to.position));
        }
    }

    /**
     * Queues a transparent marker titled with its position for the batch add in drawTrace.
     */
    private void addPreviewMarker(PathPoint pt) {
        MarkerOptions options = new MarkerOptions();
        options.setFlat(true);
        options.anchor(0.5f, 0.5f);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent));
        options.position(pt.position).title(pt.position.toString());
        previewMarkerOptions.add(options);
    }

    /**
     * Only the finished camera event is used.
     */
    @Override
    public void onCameraChange(CameraPosition arg0) {
    }

    /**
     * Picks the icon for a drawn point: for visible points fence, then SOS, then by locType when a
     * successor exists; invisible points get a transparent, hidden option. A last point is then
     * given the matching end icon. The timestamp object lets onMarkerClick find the point, and the
     * marker is rotated toward its successor.
     */
    private void addTraceMarker(PathPoint pt, PathPoint to) {
        MarkerOptions options = new MarkerOptions();
        options.setFlat(true);
        options.anchor(0.5f, 0.5f);
        options.zIndex(3);
        if (pt.visible) {
            if (pt.efenceType == 1 || pt.efenceType == 2) {
                options.icon(BitmapDescriptorFactory.fromBitmap(fenceStartBitmap.copy(fenceStartBitmap.getConfig(), false)));
            }
            if (pt.sosType == 1) {
                options.icon(BitmapDescriptorFactory.fromBitmap(sosStartBitmap.copy(sosStartBitmap.getConfig(), false)));
            }
            if (!((pt.efenceType == 1 || pt.efenceType == 2) || pt.sosType == 1) && to != null) {
                if (pt.locType == 1) {
                    options.icon(BitmapDescriptorFactory.fromBitmap(trackStartBitmap.copy(trackStartBitmap.getConfig(), false)));
                } else {
                    options.icon(BitmapDescriptorFactory.fromBitmap(startBitmap.copy(startBitmap.getConfig(), false)));
                }

            }
        } else {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent));
            options.visible(false);
        }
        if (to == null) {
            if (pt.efenceType == 1 || pt.efenceType == 2) {
                options.icon(BitmapDescriptorFactory.fromBitmap(fenceEndBitmap.copy(fenceEndBitmap.getConfig(), false)));
            }
            if (pt.sosType == 1) {
                options.icon(BitmapDescriptorFactory.fromBitmap(sosEndBitmap.copy(sosEndBitmap.getConfig(), false)));
            }
            if (!((pt.efenceType == 1 || pt.efenceType == 2) || pt.sosType == 1)) {
                if (pt.locType == 1) {
                    options.icon(BitmapDescriptorFactory.fromBitmap(trackEndBitmap.copy(trackEndBitmap.getConfig(), false)));
                } else {
                    options.icon(BitmapDescriptorFactory.fromBitmap(endBitmap.copy(endBitmap.getConfig(), false)));
                }
            }
        }
        Marker om = aMap.addMarker(options);
        if (pt.timestamp != null) {
            om.setObject(pt.timestamp);
        }
        om.setVisible(true);
        traceMarkers.add(om);
        traceMarkers.get(traceMarkers.size() - 1).setPosition(pt.position);
        if (to != null) {
            traceMarkers.get(traceMarkers.size() - 1).setRotateAngle
                    ((float) this.calcBearing(pt.position, to.position));
        }
    }

    /**
     * Startup order matters: the map cache dir is set before the map view is created, bitmaps and
     * screen scale come before drawing, and bindViews creates the calendar popup refreshed below.
     * Today's trace is requested at once, and per-day counters are fetched when the newest stored
     * step record is more than a day old or lies in the future.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (TorvetorApp) getApplication();
        MapsInitializer.sdcardDir = TorvetorApp.getMapCacheDir().getPath();
        watch = app.session().getCurrentWatch();
        eid = getIntent().getStringExtra("eid");
        setContentView(R.layout.activity_test_history_trace);
        mapView = (MapView) findViewById(R.id.amap);// 获取地图控件引用
        mapView.onCreate(savedInstanceState);// 创建地图
        SharedPreferences cfgPer = getSharedPreferences(DevOptActivity.PREFS_NAME, 0);
        if (cfgPer.getString(DevOptActivity.KEY_SHOW_ALL_DOTS, "").equalsIgnoreCase("true")) {
            debugShowAllDots = true; //开启所有轨迹点显示
        } else {
            debugShowAllDots = true; //default to show all
        }

        LogUtil.info(TAG + "  mDebugShowAllDots: " + debugShowAllDots);

        if (cfgPer.getString(DevOptActivity.KEY_CELL_FILTER, "").equalsIgnoreCase("true")) {
            cellFilterEnabled = true;

        } else {
            cellFilterEnabled = true; //默认开启
        }
        if (cfgPer.getString(DevOptActivity.KEY_TRACE_STATISTICS, "").equalsIgnoreCase("true")) {
            debugTraceStatistics = true;
        } else {
            debugTraceStatistics = false; //default to hide
        }

        LogUtil.info(TAG + "  mDebugTraceStatistics: "
                + debugTraceStatistics);
        loadBitmaps();

        normalLocationDrawable = getResources().getDrawable(R.drawable.location_0);
        fenceLocationDrawable = getResources().getDrawable(R.drawable.location_0);
        sosLocationDrawable = getResources().getDrawable(R.drawable.location_0);

        computeScale();
        initMap();
        bindViews();

        updateZoomPadding();

        // Timestamp strings compare in time order because they share one fixed-width digit layout.
        timeComparator = new Comparator<PathPoint>() {
            @Override
            public int compare(PathPoint o1, PathPoint o2) {
                if (o1.timestamp != o2.timestamp) {
                    return o1.timestamp.compareTo(o2.timestamp);
                } else {
                    return -100;
                }
            }
        };
        setTintColor(getResources().getColor(R.color.bg_color_orange));

        if (debugTraceStatistics) {
            TraceStatsReporter.start();
        }

        // Today's day string is the first eight characters of TimeUtil.currentTimeString().
        String _s = TimeUtil.currentTimeString().substring(0, 8);
        String[] Days = {_s};

        Log.e("xxxxx", "getHistoryTraceDataByDay 1");

        requestTraceByDay(Days);
        queryDay = TimeUtil.currentTimeString().substring(0, 8);
        queryDate = Calendar.getInstance().getTime();

        DailySteps.history.clear();
        StepStore.getInstance(getApplicationContext()).open();
        if (StepStore.getInstance(getApplicationContext()).loadRecords(watch.getEid()) > 0) {
            Date latDate = DailySteps.history.get(DailySteps.history.size() - 1).getDate();
            Calendar now = Calendar.getInstance();
            long tn = now.getTime().getTime();
            long tl = latDate.getTime();
            // td is whole days between now and the newest record: 36 hours gives 1, so stored data
            // is reused, while 50 hours gives 2 and triggers a new counter request.
            long td = (tn - tl) / 86400000;
            if (tn > tl) {
                if (Math.abs(td) > 1) {
                    requestLastDays();
                } else {
                    DailySteps.refresh();
                    calendarPopup.refreshCards();
                }
            } else {
                requestLastDays();
            }
        } else {
            requestLastDays();
        }

        // One-time cleanup: while the stored isNeedDeleteDB value is below 4 the trace cache is
        // emptied, then the value is set to 4 so this does not run again.
        if (app.getIntValue("isNeedDeleteDB", -1001) < 4) {
            TraceCacheStore traceCache = TraceCacheStore.getInstance(this);
            int size = traceCache.count(watch.getEid());
            if (size > 0) {
                traceCache.clear();
            }
            app.setIntValue("isNeedDeleteDB", 4);
        }
        // The correction toggle is restored from the traceGrasp setting that the grasp button
        // saves.
        graspEnabled = app.getBoolValue("traceGrasp", false);
    }

    /**
     * The handler is nulled after its queue is emptied; onFinished and onRequestFailed check for
     * null, so late correction replies do nothing once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.debug(TAG + "  historytrace ondestroy.");
        mapView.onDestroy();

        progressIndex = 0;

        handler.removeCallbacksAndMessages(null);
        handler = null;

        // Resets static DailySteps fields, which outlive this activity.
        DailySteps.gridVersion = 2;
        DailySteps.minDate.setDay(1);
        DailySteps.minDate.setMonth(1);
        DailySteps.minDate.setYear(1900);

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;

    }

    /**
     * Handles user drags only, and only once a trace line exists: the progress line is extended or
     * trimmed between the old and new index, the marker moves, the point's info or the correction
     * hint is shown, and the camera pans if needed.
     */
    @Override
    public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

        if (!arg2 || traceLine == null) {
            return;
        }

        List<LatLng> strand = new ArrayList<LatLng>();

        if (progressIndex < arg1) {
            for (int i = progressIndex + 1; i <= arg1; i++) {
                strand.add(drawPoints.get(i).position);
            }
            progressPoints.addAll(strand);
        } else if (progressIndex > arg1) {
            for (int i = arg1 + 1; i <= progressIndex; i++) {
                strand.add(drawPoints.get(i).position);
            }
            progressPoints.removeAll(strand);
        } else {
            return;
        }
        progressLine.setPoints(progressPoints);
        // 操作条跟随
        currentMarker.setToTop();
        currentMarker.setPosition(drawPoints.get(arg1).position);
        progressIndex = arg1;
        // 显示当前点
        if (!drawPoints.get(arg1).visible) {
            showGraspHint();
        } else {
            showPointInfo(drawPoints.get(arg1).position);
        }
        ensureVisible(drawPoints.get(arg1).position);
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
    }

    /**
     * Every key is reported as handled after the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * Finds the tapped marker's point in sourcePoints by timestamp, seeks playback to it if it is
     * drawn, and shows its info; drop markers are matched against dropPoints. It always returns
     * true, consuming the tap.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(currentMarker)) {
            return true;
        }
        String currMarkerTime = (String) marker.getObject();// 获取标注时间
        boolean hasFound = false;
        int position = 0;

        for (PathPoint it : sourcePoints) {
            if (it.timestamp.equals(currMarkerTime)) {
                hasFound = true;
                if (drawPoints.contains(it)) {
                    seekToPoint(it);
                }
                break;
            }
            position++;
        }

        if (hasFound) {
            showPointInfo(sourcePoints.get(position).position);
            updateCurrentMarker(sourcePoints.get(position));
            // listPointIndex here is an index into sourcePoints.
            listPointIndex = position;
        }

        for (int i1 = 0; i1 < dropPoints.size(); i1++) {
            if (dropPoints.get(i1).timestamp.equals(currMarkerTime)) {
                updateCurrentMarker(dropPoints.get(i1));
                showDropInfo(i1);
                break;
            }
        }
        return true;

    }


    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Forwards the map view lifecycle and counts a page visit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        MiStatInterface.recordCountEvent("inputpage", "历史轨迹页");
        app.getBoolValue("trace_history_state_" + watch.getEid(), false);
    }

    /**
     * Title opens the calendar, refresh repeats queryDay, share takes a map screenshot handled by
     * onMapScreenShot, the range texts pick 1, 3 or 5 days, and the two filter buttons run the
     * point pipelines.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_layout:
                calendarSign.setImageDrawable(getResources().getDrawable(R.drawable.close));
                showCalendar();
                break;

            case R.id.refreshbutton:
                String[] Days = new String[1];
                Days[0] = queryDay;
                requestTraceByDay(Days);
                break;
            case R.id.iv_title_back_layout:// 返回
                showStopMarkers = true;
                finish();
                break;
            case R.id.setting_button:
                MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹页面分享");
                if (aMap != null) {
                    aMap.getMapScreenShot(this);
                }
                break;
            // The zoomout id zooms the camera in and the zoomin id zooms it out.
            case R.id.zoomout:
                aMap.animateCamera(CameraUpdateFactory.zoomIn(), 500, null);
                break;
            case R.id.zoomin:
                aMap.animateCamera(CameraUpdateFactory.zoomOut(), 500, null);
                break;
            case R.id.trace_list:
                // The list screen gets a parcel copy of points and the timestamp at
                // listPointIndex; its result returns through onActivityResult with request code 0.
                if (points != null && points.size() > 0) {
                    ArrayList<TracePointInf> list = new ArrayList<TracePointInf>();
                    for (PathPoint p : points) {
                        TracePointInf pf = new TracePointInf();
                        pf.latitude = p.position.latitude;
                        pf.longitude = p.position.longitude;
                        pf.address = p.addressDesc;
                        pf.timestamp = p.timestamp;
                        pf.sosType = p.sosType;
                        pf.efenceType = p.efenceType;
                        pf.radius = p.radius;
                        pf.type = p.type;
                        pf.efenceName = p.efenceName;
                        pf.tag = p.tag;
                        pf.locType = p.locType;//轨迹点定位类型
                        pf.angle = p.angle;
                        list.add(pf);
                    }
                    MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹目录");
                    Intent intent = new Intent(this, HistoryTraceListActivity.class);
                    intent.putParcelableArrayListExtra("list", list);
                    intent.putExtra("ptime", points.get(listPointIndex).timestamp);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.onedays:
                MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹页面1天内");
                queryRange = 0;
                oneDayText.setTextColor(getResources().getColor(R.color.txt_blue));
                threeDaysText.setTextColor(getResources().getColor(R.color.color_7));
                fiveDaysText.setTextColor(getResources().getColor(R.color.color_7));
                queryByRange();
                break;
            case R.id.threedays:
                MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹页面3天内");
                queryRange = 1;
                oneDayText.setTextColor(getResources().getColor(R.color.color_7));
                threeDaysText.setTextColor(getResources().getColor(R.color.txt_blue));
                fiveDaysText.setTextColor(getResources().getColor(R.color.color_7));
                queryByRange();
                break;
            case R.id.fivedays:
                MiStatInterface.recordCountEvent("ButtonClick", "点击轨迹页面5天内");
                queryRange = 2;
                oneDayText.setTextColor(getResources().getColor(R.color.color_7));
                threeDaysText.setTextColor(getResources().getColor(R.color.color_7));
                fiveDaysText.setTextColor(getResources().getColor(R.color.txt_blue));
                queryByRange();
                break;
            case R.id.guide_control:
                if (showGuide) {
                    guideLayer.setVisibility(View.GONE);
                    guideControl.setVisibility(View.GONE);
                    app.setBooleanValue("first_in_histra", false);
                    showGuide = false;
                }
                break;
            case R.id.last_point:
                stepBackward();
                break;
            case R.id.next_point:
                stepForward();
                break;
            case R.id.his_dis_filter:
                // The snapshot comes first because the density tests inside the filters count
                // against unfilteredPoints.
                unfilteredPoints.addAll(points);
                // Each stage's count is the size drop not already assigned to earlier stages.
                // Example: 100 points falling to 80, 75, 72 and 70 give 20, 5, 3 and 2.
                int distance_filter1 = points.size();
                filterNearbyPoints();
                firstDistanceFiltered = distance_filter1 - points.size();
                LogUtil.debug("first dis filter :" + firstDistanceFiltered);
                filterIsolatedCellPoints();
                cellFiltered = distance_filter1 - firstDistanceFiltered - points.size();
                LogUtil.debug("cell filter :" + cellFiltered);
                filterAngleOutliers();
                angleFiltered = distance_filter1 - firstDistanceFiltered - cellFiltered - points.size();
                LogUtil.debug("ang filter :" + angleFiltered);
                filterNearbyPoints();
                secondDistanceFiltered = distance_filter1 - firstDistanceFiltered - cellFiltered - angleFiltered - points.size();
                LogUtil.debug("second dis filter :" + secondDistanceFiltered);
                filterCellDetours();
                cellAngleFiltered = distance_filter1 - firstDistanceFiltered - cellFiltered - angleFiltered - secondDistanceFiltered - points.size();
                LogUtil.debug("cellang filter :" + cellAngleFiltered);
                filterNearbyPoints();
                thirdDistanceFiltered = distance_filter1 - firstDistanceFiltered - cellFiltered - angleFiltered - secondDistanceFiltered - cellAngleFiltered - points.size();
                LogUtil.debug("third dis filter :" + thirdDistanceFiltered);
                filteredCount = distance_filter1 - points.size();
                // The filtered list becomes the new base, and graspedPoints is emptied so a later
                // correction starts from it.
                basePoints.clear();
                basePoints.addAll(points);
                graspedPoints.clear();
                sourcePoints.clear();
                sourcePoints.addAll(points);
                refreshDisplay();
                break;
            case R.id.grasp_button:
                // Turning correction on queries only when no corrected list is kept; otherwise the
                // kept list is redrawn. The new state is saved.
                if (graspEnabled) {
                    graspEnabled = false;
                    refreshDisplay();
                } else {
                    graspEnabled = true;
                    if (graspedPoints.size() == 0) {
                        fillMissingSpeeds();
                        buildTraceLists();
                    } else {
                        refreshDisplay();
                    }
                }
                app.setBooleanValue("traceGrasp", graspEnabled);
                break;
            case R.id.his_angle_filter:
                // splitStopPoints writes drawPoints, which then becomes the base list; stop points
                // are drawn separately as stop markers.
                splitStopPoints();
                basePoints.clear();
                basePoints.addAll(drawPoints);
                graspedPoints.clear();
                refreshDisplay();
                break;
            default:
                break;
        }
    }

    /**
     * Steps playback one point back and drops the last progress-line point; the seek bar update
     * from code is ignored by onProgressChanged.
     */
    private void stepBackward() {
        if (progressIndex > 0) {
            --progressIndex;
            seekBar.setProgress(progressIndex);
            progressPoints.remove(progressPoints.size() - 1);
            progressLine.setPoints(progressPoints);
            currentMarker.setToTop();
            currentMarker.setPosition(drawPoints.get(progressIndex).position);
            // 显示
            showPointInfo(drawPoints.get(progressIndex).position);
            ensureVisible(drawPoints.get(progressIndex).position);
        }
    }

    /**
     * Steps playback one point forward and appends it to the progress line; it stops at the last
     * drawn point.
     */
    private void stepForward() {
        if (progressIndex < drawPoints.size() - 1) {
            int position = ++progressIndex;
            seekBar.setProgress(position);

            progressPoints.add(drawPoints.get(progressIndex).position);

            progressLine.setPoints(progressPoints);
            // 操作条跟随
            currentMarker.setToTop();
            currentMarker.setPosition(drawPoints.get(progressIndex).position);
            // 显示当前点
            showPointInfo(drawPoints.get(progressIndex).position);
            ensureVisible(drawPoints.get(progressIndex).position);
        }
    }

    /**
     * Reads the cur_point timestamp from the list screen, then moves the marker, info and camera
     * to the matching point and stores its index in points.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {
            String ptime = data.getStringExtra("cur_point");
            int index = 0;
            if (ptime != null) {
                for (PathPoint p : points) {
                    if (p.timestamp.equals(ptime)) {
                        findPointIndex(p.position);
                        showPointInfo(p.position);
                        updateCurrentMarker(p);
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(p.position));
                        listPointIndex = index;
                        break;
                    }
                    index++;
                }
            }
        }
    }


    /**
     * Stop markers switch to the faded start icon at zoom 17 or more and to a transparent icon
     * below it; the scale bar follows the new zoom.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        zoomLevel = cameraPosition.zoom;
        if (zoomLevel >= 17) {
            for (int ti = 0; ti < stopMarkers.size(); ti++) {
                stopMarkers.get(ti).setIcon(BitmapDescriptorFactory.fromBitmap(fadeStartBitmap.copy(fadeStartBitmap.getConfig(), false)));
            }
        } else {
            for (int ti = 0; ti < stopMarkers.size(); ti++) {
                stopMarkers.get(ti).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.transparent));
            }
        }
        updateScaleBar();
    }

    /**
     * Progress reports are only logged.
     */
    @Override
    public void onTraceProcessing(int arg0, int arg1, List<LatLng> arg2) {
        LogUtil.debug("onTraceProcessing id = " + arg0 + " ,index " + arg1);
    }

    /**
     * The scale bar also refreshes on each map touch.
     */
    @Override
    public void onTouch(MotionEvent ev) {
        updateScaleBar();
    }

    /**
     * A segment's corrected positions arrive here; while segments are outstanding message 3 is
     * posted 2 s out, and it is removed once the last one arrives.
     */
    @Override
    public void onFinished(int arg0, List<LatLng> arg1, int arg2, int arg3) {
        LogUtil.debug("onFinished id = " + arg0 + " list size = " + arg1.size());
        if (handler == null) {
            return;
        }
        onSegmentFetched(arg0, arg1);
        if (!(allSegmentsReceived)) {
            handler.sendEmptyMessageDelayed(3, 2000);
        } else {
            handler.removeMessages(3);
        }
    }

    /**
     * A failed segment is recorded with its raw positions; message 3 is posted only if none is
     * already pending.
     */
    @Override
    public void onRequestFailed(int arg0, String arg1) {
        LogUtil.debug("trace grasp faild id = " + arg0 + " ,because " + arg1);
        if (handler == null) {
            return;
        }
        onSegmentFetched(arg0, null);
        if (!(allSegmentsReceived)) {
            if (!(handler.hasMessages(3))) {
                handler.sendEmptyMessageDelayed(3, 2000);
            }
        } else {
            handler.removeMessages(3);
        }
    }

    /**
     * The map view keeps its own saved state alongside the activity's.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Only the two-argument screenshot callback is used.
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap) {
    }

    /**
     * Writes the screenshot as JPEG at quality 30 to trace.jpg in the image dir, replacing any
     * earlier file, keeps a bitmap copy in ApnConstants.traceBitmap, and opens the share screen
     * with the path, title and range.
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap, int code) {
        Intent intent = new Intent(this, TraceShareActivity.class);
        String mapimg = TorvetorApp.getImageDir().getAbsolutePath()
                + "/trace.jpg";
        File file = new File(mapimg);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out);
            ApnConstants.traceBitmap = Bitmap.createBitmap(bitmap);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.putExtra("mapimg", mapimg);
        intent.putExtra("title", titleText.getText());
        intent.putExtra("days", queryRange);
        startActivity(intent);
    }
}
