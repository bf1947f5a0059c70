/*
 * Shows a watch's location history for one or more days on an AMap map and lets the user play it
 * back point by point. Trace points come either from the network response to command 50051
 * (handled as CID 50052) or from a per-day local cache. They are parsed into PathPoint objects in
 * tracePoints, sorted by timestamp and run through a fixed chain of in-place filters: speed
 * outliers, close duplicates, isolated cell fixes, angle reversals and drift clusters. The
 * survivors are split into displayPoints and stayPoints. In grasp mode, runs of locType 1 points
 * are sent to LBSTraceClient for road correction, and the listener callbacks merge the corrected
 * segments back before drawing. Drawing adds markers, the trace polyline, zone circles and a
 * playback polyline whose progress is shared by the seek bar, the step buttons and marker clicks
 * through playbackIndex and playedPoints.
 */
package com.torvetor.client.activitys;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.amap.api.maps.CameraUpdate;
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
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.utils.TracePointInf;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.chat.StepStore;
import app.chat.TraceCacheStore;
import app.dialog.DailySteps;
import app.dialog.HistoryTraceDialog;
import app.network.ResponseListener;
import app.model.RequestState;
import app.model.WatchInfo;
import config.ApnConstants;
import stats.TraceStatsReporter;
import app.util.JsonMessages;
import app.util.PathPoint;
import app.util.PopupPositioner;
import app.model.GeoFence;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

@SuppressLint("NewApi")
public class HistoryTraceActivity extends NormalActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener, ResponseListener,
        com.torvetor.calendar.calendarView.DateSelectListener, HistoryTraceDialog.ConfirmListener, AMap.OnMapScreenShotListener,
        TraceListener, AMap.OnCameraChangeListener, AMap.OnMapTouchListener {

    /**
     * Camera padding in base pixels, multiplied by screenScale in fitCameraToTrace. It is static,
     * so updateMapPadding's choice of 60 or 20 is shared by every instance of this activity.
     */
    private static int cameraPadding = 20;
    private static String logTag = "HistoryTraceActivity";
    /**
     * Used twice: filterCloseDistance treats consecutive points closer than 30 m as duplicates,
     * and isNoisyPoint counts filtered points within 30 m as neighbours.
     */
    private static int distance_t = 30;// Too near distance in meters
    /**
     * Time window in whole minutes for isNoisyPoint. A removed point counts as a neighbour only if
     * its timestamp is at most 10 minutes away after integer division of the millisecond gap.
     */
    private static int nearTimeMinutes = 10;
    /**
     * Ratio used by isLocalSpeedOutlier: a point is an outlier when its distances to both
     * neighbours are at least this many times the average hop length around it.
     */
    private static int nearFactor = 7;
    /**
     * Size of the neighbour window in isLocalSpeedOutlier; half of it (4) is the most hops summed
     * on each side of the tested point.
     */
    private static int speedCount = 8;
    /**
     * Limit in meters per hour, because filterSpeedOutliers divides meters by hours; 500000 m/h is
     * 500 km/h.
     */
    private static float maxSpeed = 500000.0F;
    /**
     * Distance in meters under which filterDriftPoints treats two consecutive points as the same
     * place, together with a gap of at most 300000 ms.
     */
    private static float sameLocDistance = 5000.0F;

    private Polyline tracePolyline;// The trace line
    private Polyline playbackPolyline;// The played line
    /**
     * Rebuilt with width screenScale * 16 by both resetTraceView and drawTrace, so each drawing
     * pass starts with an empty line.
     */
    private PolylineOptions polylineOptions;// The trace line option
    private LinearLayout titleLayout;
    private TextView titleText;
    private ImageView calendarSign;
    private LinearLayout backLayout;
    private ImageButton backButton;
    private TorvetorApp app;
    private WatchInfo account;
    private ImageButton zoomOutButton;
    private ImageButton zoomInButton;
    private LinearLayout normalBottomLayout;
    private RelativeLayout bottomTitleLayout;
    private HistoryTraceDialog loadingDialog;// Loading Dialog
    private ImageView bottomImage;
    /**
     * Created in onCreate before the first request is sent, so it already exists when onResponse
     * sorts tracePoints. Timestamps are fixed-width digit strings (date in characters 0 to 7, hour
     * in 8 to 9, minute in 10 to 11), so string order is time order.
     */
    Comparator<PathPoint> pointTimeComparator;
    private TextView bottomTitleText;
    private TextView bottomTipsText;
    /**
     * The single device marker. showCurrentMarker destroys and recreates it, and playback only
     * moves it. Its object is a LatLng, which is why onMarkerClick returns before reading it as a
     * String.
     */
    private Marker currentMarker;
    /**
     * Per-source-type counts. They are filled from raw type codes in onResponse or by
     * countSourceType on the cache path, and are shown in the debug bottom title of the first
     * point.
     */
    private int totalCount, gpsCount, cellCount, wifiCount, mixCount, failCount, otherCount, specialTypeCount,
            filteredCount;
    /**
     * Points removed by each filter stage. Each is computed as the drop in tracePoints size minus
     * the earlier stages' counts, so it is only correct while the stages run in the order shown in
     * onResponse and loadCachedTrace.
     */
    private int cellFiltered, angleFiltered, secondDistanceFiltered, speedFiltered, firstDistanceFiltered,
            cellAngleFiltered, thirdDistanceFiltered;

    private Button refreshButton;
    private TextView bottomErrorText;
    /**
     * Set to tracePoints.size() after drop points are collected. It is decremented when
     * parseTracePoint rejects a point and when filterCloseDistance removes one.
     */
    private int pendingPointCount = 0;
    /**
     * yyyyMMdd key of the selected day. The refresh button, loading-dialog retry and one-day range
     * request use it.
     */
    private String selectedDateKey = "";
    /**
     * Developer switches read from DevOptActivity preferences in onCreate. debugShowAllDots skips
     * the whole filter chain and adds counters to the bottom title.
     */
    private boolean debugShowAllDots = false;
    private boolean debugTraceStatistics = false;
    private boolean debugCellFilter = false;
    private TextView oneDayTab;
    private TextView threeDaysTab;
    private TextView fiveDaysTab;
    /**
     * Filled by requestTraceCounters with 92 yyyyMMdd keys, starting at yesterday and going back
     * one day per slot.
     */
    private String[] dayKeys = new String[92];
    private ImageButton traceListButton;
    private ImageButton graspButton;
    private ImageButton lastPointButton;
    private ImageButton nextPointButton;
    private SeekBar seekBar;
    private RelativeLayout guideControl;// Guide mask
    private FrameLayout guideFrame;// Guide mask
    private boolean firstInHistory; // True if first enter history page
    private ImageView scaleLine;
    private TextView scaleText;
    private ImageButton settingButton;
    private Canvas drawCanvas;
    private Date selectedDate;// Selected date for date picker
    /**
     * Persisted? No; it only lives here, and onMapScreenShot passes it to the share screen as
     * "days".
     */
    private int dayRange = 0;// 0-one day;1-three day;2-five day
    private int dayRange1 = 0;
    private Bitmap sourceBitmap = null;
    private Bitmap targetBitmap = null;
    private MapView mapView = null;
    private AMap aMap = null;
    private MarkerOptions markerOption = null;
    private boolean finishing = false;
    private ArrayList<Marker> markers = null;
    private ArrayList<Marker> stayMarkers = null;// 驻留点
    private ArrayList<MarkerOptions> markerOptionsList = null;
    /**
     * Points of the playback path: display positions, null separators before each uncorrected
     * point, and interpolated micro-degree steps. It is rebuilt by rebuildPlaybackPoints and
     * searched by findPlaybackIndex.
     */
    private ArrayList<LatLng> linePoints = new ArrayList<LatLng>();// Playback line points
    /**
     * Working list that every filter edits in place. Its order is time order once onResponse sorts
     * it or the sorted cache is read back.
     */
    private ArrayList<PathPoint> tracePoints = new ArrayList<PathPoint>();// Trace point containers
    /**
     * Copy of tracePoints taken just before filtering. isDriftCluster and correctAngleJumps count
     * raw points near a suspect point in it, so removals in tracePoints do not lower the density.
     */
    private ArrayList<PathPoint> rawTracePoints = new ArrayList<PathPoint>();// Trace point containers
    private Drawable locationDrawable = null;
    private Drawable locationDrawableSecond = null;
    private Drawable locationDrawableThird = null;
    private calendarView calendarPopup;
    /**
     * Interpolation step in micro-degrees (degrees times 10^6), not meters. interpolatePoints may
     * enlarge it locally.
     */
    private long interpolateStep = 800L;
    /**
     * Smaller of width/1080 and height/1920, so line widths and padding scale with the narrower
     * dimension.
     */
    private float screenScale = 0.0F;
    /**
     * Index of the highlighted point. It is sent as "ptime" through tracePoints.get(selectedIndex)
     * when the list screen opens.
     */
    private int selectedIndex = 0;
    /**
     * Last zoom reported by onCameraChangeFinish. addStayMarkers uses it so new stay markers match
     * the icon rule applied on camera changes.
     */
    private float selectedZoom = 0.0F;
    /**
     * Loaded from the "traceGrasp" preference at the end of onCreate and saved on each toggle of
     * the grasp button.
     */
    private boolean graspMode = false;
    /**
     * Index into displayPoints of the current playback position. The seek bar's progress mirrors
     * it, and playedPoints holds displayPoints 0 through this index.
     */
    private int playbackIndex = 0;
    private ArrayList<LatLng> polylinePoints = new ArrayList<LatLng>();// Polyline points

    // Bitmaps
    private Bitmap startPoint1Bitmap = null;
    private Bitmap startPoint2Bitmap = null;
    private Bitmap startPoint3Bitmap = null;
    private Bitmap startPoint4Bitmap = null;
    private Bitmap startPoint5Bitmap = null;
    private Bitmap startPoint6Bitmap = null;
    private Bitmap fadeStartPointBitmap = null;
    private Bitmap deviceBitmap = null;
    private Bitmap selectedDeviceBitmap = null;
    private Bitmap playbackDeviceBitmap = null;
    private Bitmap trackPointBitmap = null;
    private Bitmap trackEndPointBitmap = null;

    /**
     * Accumulates one run of adjacent cell points during collectNearbyCellPoints' recursion; it is
     * cleared when the run ends.
     */
    private ArrayList<PathPoint> cellPoints = new ArrayList<PathPoint>();
    /**
     * Points dropped by filterCloseDistance in this pass. isNoisyPoint uses them as evidence that
     * a location was really visited, and collectDropPoints clears them at the start of a pass.
     */
    private ArrayList<PathPoint> distanceFilteredPoints = new ArrayList<PathPoint>();
    private ArrayList<GeoFence> securityZones = new ArrayList<GeoFence>();
    /**
     * Filled by parseRoadPoints from CID 50072 responses and drawn as one red line.
     */
    private ArrayList<LatLng> roadPoints = new ArrayList<LatLng>();// 探路点
    /**
     * Request serial numbers; onResponse draws the road line only when a response's SN equals the
     * last entry.
     */
    private ArrayList<Integer> serialNumbers = new ArrayList<Integer>();// 序列号
    /**
     * The uncorrected display list, kept so grasp mode can be switched off without refiltering.
     */
    private ArrayList<PathPoint> normalTracePoints = new ArrayList<PathPoint>();
    /**
     * Corrected display list built by rebuildPointsFromSegments; when empty, rebuildPlaybackPoints
     * falls back to normalTracePoints.
     */
    private ArrayList<PathPoint> graspTracePoints = new ArrayList<PathPoint>();
    /**
     * The list that markers, the trace line, the seek bar and playback all index into. It is
     * either the filtered points or the corrected points.
     */
    private ArrayList<PathPoint> displayPoints = new ArrayList<PathPoint>();
    /**
     * Points split out by splitNormalPoints because they carry an in-zone value. They get their
     * own fading markers instead of trace markers.
     */
    private ArrayList<PathPoint> stayPoints = new ArrayList<PathPoint>();// 驻留点
    /**
     * displayPoints followed by stayPoints. onMarkerClick searches it by timestamp, so it is not
     * in time order.
     */
    private ArrayList<PathPoint> allPoints = new ArrayList<PathPoint>();// 所有轨迹点
    private ArrayList<PathPoint> dropPoints = new ArrayList<PathPoint>();// Drop point containers
    private ArrayList<Marker> dropMarkers = new ArrayList<Marker>();// Drop makers
    /**
     * Base id for correction requests. With several segments, segment i is sent as 1000 + i, and
     * markSegmentDone matches results by that id.
     */
    private int traceServiceId = 1000;
    /**
     * Passed as the third argument of each LBSTraceClient.queryProcessedTrace call.
     */
    private int traceCorrectionMode = 1;
    /**
     * Parallel to segmentRanges: entry i of each describes the same run of displayPoints, and
     * several methods rely on the two staying the same length.
     */
    private List<List<TraceLocation>> traceSegments = new ArrayList<List<TraceLocation>>();
    /**
     * Index ranges into displayPoints for each correction segment, plus the returned points and
     * request state.
     */
    private ArrayList<TraceSegment> segmentRanges = new ArrayList<TraceSegment>();
    /**
     * Recomputed by markSegmentDone after every correction callback. onFinished and
     * onRequestFailed read it to cancel or schedule the timeout message.
     */
    private boolean allSegmentsReceived = false;
    /**
     * Scratch list that rebuildPointsFromSegments fills before it replaces displayPoints.
     */
    private ArrayList<PathPoint> rebuiltPoints = new ArrayList<PathPoint>();
    /**
     * Points of playbackPolyline. stepForward, stepBackward, seekToPoint and onProgressChanged add
     * or remove positions so it always runs from the first display point to the current one.
     */
    private ArrayList<LatLng> playedPoints = new ArrayList<LatLng>();

    /**
     * Created on the main thread, so every message runs on the UI thread. It is set to null in
     * onDestroy, and the network and trace callbacks check for null to stop after the activity is
     * gone.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                zoomOutButton.setVisibility(View.VISIBLE);
                zoomInButton.setVisibility(View.VISIBLE);
                // Shows the zoom buttons first and fits the camera 300 ms later through message 1.
                sendEmptyMessageDelayed(1, 300);
                break;
            case 1:
                // Message 1 is also sent 200 ms after each drawTrace call, after the new markers
                // and lines are on the map.
                fitCameraToTrace();
                break;
            case 2:
                // Message 2 is queued 2 s after a failed trace request, so the error text stays
                // readable before the dialog closes.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                break;
            case 3:
                // Trace correction did not finish in time, show the uncorrected trace.
                ToastHelper.show(HistoryTraceActivity.this,
                        getString(R.string.history_trace_rectify_failed), 1);
                // graspTracePoints is still empty here unless all segments returned, so
                // rebuildPlaybackPoints draws the uncorrected normalTracePoints.
                rebuildPlaybackPoints();
                // onFinished queues a new message 3 on every callback that is not the last, so
                // this clears any copies still waiting.
                removeMessages(3);
                break;
            default:
                break;
            }
        }
    };

    // Bottom status enumeration
    enum BottomStatus {
        /**
         * Each value selects the error text in showBottomStatus; NETWORK_ERR also adds a retry
         * tip, and both network states show the refresh button.
         */
        NO_DATA,
        GETTING_DATA,
        NETWORK_ERR,
        NO_NET // No network
    }


    /**
     * Steps playback back one display point. Dropping the last playedPoints entry works because
     * playedPoints holds exactly displayPoints 0 to playbackIndex. setProgress from code does not
     * reach onProgressChanged's user branch, so the state is updated here.
     */
    private void stepBackward() {
        if (playbackIndex > 0) {
            playbackIndex--;
            seekBar.setProgress(playbackIndex);
            playedPoints.remove(playedPoints.size() - 1);
            playbackPolyline.setPoints(playedPoints);
            currentMarker.setToTop();
            // setToTop keeps the device marker drawn above the trace markers it now overlaps.
            currentMarker.setPosition(displayPoints.get(playbackIndex).position);
            updateBottomInfo(displayPoints.get(playbackIndex).position);
            // Pans only when the new point has left the visible area, keeping the user's zoom.
            moveCameraIfNeeded(displayPoints.get(playbackIndex).position);
        }
    }


    /**
     * Mirror of stepBackward: appends the next display position to playedPoints. It does nothing
     * at the last point.
     */
    private void stepForward() {
        if (playbackIndex < displayPoints.size() - 1) {
            playbackIndex++;
            seekBar.setProgress(playbackIndex);
            playedPoints.add(displayPoints.get(playbackIndex).position);
            playbackPolyline.setPoints(playedPoints);
            currentMarker.setToTop();
            currentMarker.setPosition(displayPoints.get(playbackIndex).position);
            updateBottomInfo(displayPoints.get(playbackIndex).position);
            moveCameraIfNeeded(displayPoints.get(playbackIndex).position);
        }
    }


    /**
     * Builds an invisible marker option for one trace point. drawTrace adds all of these at once
     * so the map can frame the whole trace, then clears them away.
     */
    private void addTransparentMarkerOption(PathPoint tracePoint) {
        MarkerOptions option = new MarkerOptions();
        option.setFlat(true);
        option.anchor((float) 0.5, (float) 0.5);
        option.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent));
        option.position(tracePoint.position).title(tracePoint.position.toString());
        markerOptionsList.add(option);
    }


    /**
     * Fits the camera to the bounding box of every trace point. For example, padding 20 with
     * screenScale 0.5 leaves a 10 px margin. It does nothing when there are no points.
     */
    private void fitCameraToTrace() {
        if (tracePoints == null || tracePoints.size() == 0) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < tracePoints.size(); i++) {
            builder.include(tracePoints.get(i).position);
        }
        LatLngBounds bounds = builder.build();
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, (int) (cameraPadding * screenScale));
        aMap.animateCamera(update);
    }


    /**
     * Adds one trace marker for tracePoint1, pointed toward tracePoint2. Icons are set in
     * sequence, and later branches override earlier ones: zone icon, then SOS icon, then an
     * ordinary dot only for points that are neither and have a successor. A null tracePoint2 marks
     * the last point and replaces the icon with the end-point variants.
     */
    private void addTraceMarker(PathPoint tracePoint1, PathPoint tracePoint2) {
        MarkerOptions option = new MarkerOptions();
        option.setFlat(true);
        option.anchor((float) 0.5, (float) 0.5);
        // Z-index 3 matches the trace polyline; the device marker uses 4 so it stays on top.
        option.zIndex(3);
        if (tracePoint1.visible) {
            // efenceType 1 is the inside-a-zone event and 2 the outside event, as
            // updateBottomInfo's texts show.
            if (tracePoint1.efenceType == 1 || tracePoint1.efenceType == 2) {
                option.icon(BitmapDescriptorFactory.fromBitmap(
                        startPoint2Bitmap.copy(startPoint2Bitmap.getConfig(), false)));
            }
            if (tracePoint1.sosType == 1) {
                option.icon(BitmapDescriptorFactory.fromBitmap(
                        startPoint3Bitmap.copy(startPoint3Bitmap.getConfig(), false)));
            }
            // The ordinary icon depends on locType: 1 (the type eligible for road correction) gets
            // the track-point arrow, anything else the default start dot.
            if (tracePoint1.efenceType != 1 && tracePoint1.efenceType != 2 && tracePoint1.sosType != 1
                    && tracePoint2 != null) {
                if (tracePoint1.locType == 1) {
                    option.icon(BitmapDescriptorFactory
                            .fromBitmap(trackPointBitmap.copy(trackPointBitmap.getConfig(), false)));
                } else {
                    option.icon(BitmapDescriptorFactory
                            .fromBitmap(startPoint1Bitmap.copy(startPoint1Bitmap.getConfig(), false)));
                }

            }
        } else {
            option.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent));
            option.visible(false);
        }
        // The end-point check runs even for invisible points, so the final display point always
        // gets an end icon.
        if (tracePoint2 == null) {
            // End point
            if (tracePoint1.efenceType == 1 || tracePoint1.efenceType == 2) {
                option.icon(BitmapDescriptorFactory.fromBitmap(
                        startPoint5Bitmap.copy(startPoint5Bitmap.getConfig(), false)));
            }
            if (tracePoint1.sosType == 1) {
                option.icon(BitmapDescriptorFactory.fromBitmap(
                        startPoint6Bitmap.copy(startPoint6Bitmap.getConfig(), false)));
            }
            if (tracePoint1.efenceType != 1 && tracePoint1.efenceType != 2 && tracePoint1.sosType != 1) {
                if (tracePoint1.locType == 1) {
                    option.icon(BitmapDescriptorFactory
                            .fromBitmap(trackEndPointBitmap.copy(trackEndPointBitmap.getConfig(), false)));
                } else {
                    option.icon(BitmapDescriptorFactory
                            .fromBitmap(startPoint4Bitmap.copy(startPoint4Bitmap.getConfig(), false)));
                }

            }
        }
        // Each bitmap is copied before use, so every marker gets its own descriptor source.
        Marker mPointMarker = aMap.addMarker(option);
        // The timestamp is the key onMarkerClick uses to find the point again. Corrected points
        // from rebuildPointsFromSegments may have a null timestamp and then carry no object, which
        // makes clicks on them do nothing.
        if (tracePoint1.timestamp != null) {
            mPointMarker.setObject(tracePoint1.timestamp);
        }
        mPointMarker.setVisible(true);
        markers.add(mPointMarker);
        markers.get(markers.size() - 1).setPosition(tracePoint1.position);
        if (tracePoint2 != null) {
            // bearingBetween gives degrees counter-clockwise from north, used directly as the
            // marker's rotation.
            markers.get(markers.size() - 1).setRotateAngle((float) bearingBetween(tracePoint1.position, tracePoint2.position));
        }

    }


    /**
     * Fills the bottom panel for the trace point at the given position. The match uses reference
     * equality (==) on the LatLng object, so only positions taken from a tracePoints entry match.
     * Any other position leaves pointPos at 0 and shows the first point's info.
     */
    private void updateBottomInfo(LatLng position) {
        String account_nick = app.session().getCurrentWatch().getNickname();
        if (account_nick == null) {
            account_nick = getString(R.string.app_name);
        }
        bottomErrorText.setVisibility(View.GONE);
        bottomTitleText.setVisibility(View.VISIBLE);
        traceListButton.setVisibility(View.VISIBLE);
        bottomTipsText.setVisibility(View.VISIBLE);

        int pointPos = 0;
        for (int i = 0; i < tracePoints.size(); i++) {
            // Reference comparison on the LatLng, not equals(): corrected points built as new
            // LatLng objects never match.
            if (position == tracePoints.get(i).position) {
                pointPos = i;
                break;
            }
        }

        // pointPos starts at 0, so this is false only for an empty tracePoints list, and then the
        // panel is left as it was.
        if (pointPos < tracePoints.size()) {

            String bottomTips1 = "";
            // Inside the security zones
            if (tracePoints.get(pointPos).efenceType == 1 && tracePoints.get(pointPos).efenceName != null) {
                // The tip texts are applied in sequence: zone entry or exit first, then SOS
                // replaces them, and the generic text applies only when the point has a zone name
                // but no zone or SOS type.
                bottomTips1 = getResources().getString(R.string.trace_bottom_tips1, account_nick)
                        + tracePoints.get(pointPos).efenceName;
                // Debug mode appends the radius of the first securityZones entry with the same
                // name.
                if (debugShowAllDots) {
                    for (int k = 0; k < securityZones.size(); k++) {
                        if (securityZones.get(k).name.equals(tracePoints.get(pointPos).efenceName)) {
                            bottomTips1 = bottomTips1 + " \u534a\u5f84" + securityZones.get(k).radius;
                            break;
                        }
                    }
                }
            }

            // Outside the security zones
            if (tracePoints.get(pointPos).efenceType == 2 && tracePoints.get(pointPos).efenceName != null) {
                bottomTips1 = getResources().getString(R.string.trace_bottom_tips3, account_nick)
                        + tracePoints.get(pointPos).efenceName;
                if (debugShowAllDots) {
                    for (int k = 0; k < securityZones.size(); k++) {
                        if (securityZones.get(k).name.equals(tracePoints.get(pointPos).efenceName)) {
                            bottomTips1 = bottomTips1 + " \u534a\u5f84" + securityZones.get(k).radius;
                            break;
                        }
                    }
                }
            }

            // Sos
            if (tracePoints.get(pointPos).sosType == 1) {
                bottomTips1 = getResources().getString(R.string.trace_bottom_tips2, account_nick);
            }

            // Other
            if (tracePoints.get(pointPos).efenceType != 1 && tracePoints.get(pointPos).efenceType != 2
                    && tracePoints.get(pointPos).sosType != 1 && tracePoints.get(pointPos).efenceName != null) {
                bottomTips1 = getResources().getString(R.string.trace_bottom_tips0, account_nick)
                        + tracePoints.get(pointPos).efenceName;

            }
            // Display debug info
            String bottomTitleText = tracePoints.get(pointPos).addressDesc;
            // In debug mode the first point shows the load and filter counters instead of an
            // address, and other points show type code and radius after the address.
            if (debugShowAllDots) {
                if (pointPos == 0) {
                    bottomTitleText = "  Total:" + totalCount + ",G:" + gpsCount + ",W:" + wifiCount + ",C:" + cellCount
                            + ",H:" + mixCount + ",O:" + otherCount + ",Fail:" + failCount + ",G0:" + specialTypeCount
                            + ",Filter:" + filteredCount;
                } else {
                    bottomTitleText = tracePoints.get(pointPos).addressDesc + " | " + tracePoints.get(pointPos).type
                            + tracePoints.get(pointPos).radius;
                }
            }
            // The "filter_show" preference replaces the title with per-stage filter counts,
            // overriding the debug text.
            if (app.getIntValue("filter_show", 0) == 1) {
                bottomTitleText = tracePoints.get(pointPos).addressDesc + " dis1:" + firstDistanceFiltered
                        + " cell:" + cellFiltered + " ang:" + angleFiltered + " dis2:" + secondDistanceFiltered
                        + " speedf:" + speedFiltered;
            }
            // Display final text
            bottomTitleText = bottomTitleText.replace(" ", "");
            // Reset font size
            this.bottomTitleText.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.MyTextSize2));
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel sizes returned by
            // getDimensionPixelSize.
            bottomTipsText.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.MyTextSize3));
            this.bottomTitleText.setText(bottomTitleText);
            // Display bottom tips
            String bottomTips2 = formatTraceTime(tracePoints.get(pointPos).timestamp);
            String dateType = tracePoints.get(pointPos).timestamp.substring(8, 10);
            String timeType = tracePoints.get(pointPos).timestamp.substring(10, 12);
            String bottomType = null;
            // Only "G" is labelled GPS; every other code, including "G0" and "O", gets the network
            // label.
            if (tracePoints.get(pointPos).type.equals("G")) {
                bottomType = getString(R.string.location_type_string_GPS);
            } else {
                bottomType = getString(R.string.location_type_string_NET);
            }
            // With no zone or SOS tip, the line is just time plus source label; otherwise the tip
            // sits between them after a separator.
            if (bottomTips1.equals("")) {
                bottomTips2 = bottomTips2 + bottomType;
            } else {

                bottomTips2 = bottomTips2 + " | " + bottomTips1 + bottomType;
            }
            bottomTipsText.setText(bottomTips2);
        }

    }


    /**
     * Draws every collected road point as one red polyline 16 * screenScale wide. roadPoints is
     * never cleared here, so repeated responses extend the same list.
     */
    private void drawRoadPolyline() {
        PolylineOptions roadPolylineOptions = new PolylineOptions().width(screenScale * 16).color(Color.RED);
        for (int i = 0; i < roadPoints.size(); i++) {
            roadPolylineOptions.add(roadPoints.get(i));
        }
        aMap.addPolyline(roadPolylineOptions);
    }


    /**
     * Switches the panel to its error layout. Only the two network states show the refresh button,
     * and nothing here hides it again; the data handlers hide it once points are shown.
     */
    private void showBottomStatus(BottomStatus status) {
        bottomErrorText.setVisibility(View.VISIBLE);
        bottomTitleText.setVisibility(View.GONE);
        traceListButton.setVisibility(View.GONE);
        bottomTipsText.setVisibility(View.GONE);
        bottomTipsText.setText("");
        if (status == BottomStatus.NO_DATA) {
            bottomErrorText.setText(getResources().getString(R.string.trace_bottom_no_data));
            bottomTipsText.setText("");
        } else if (status == BottomStatus.GETTING_DATA) {
            bottomErrorText.setText(getResources().getString(R.string.trace_bottom_data_getting));
            bottomTipsText.setText("");
        } else if (status == BottomStatus.NETWORK_ERR) {
            bottomErrorText.setText(getResources().getString(R.string.trace_bottom_network_err));
            bottomTipsText.setText(getResources().getString(R.string.trace_retry_prompt_msg));
            refreshButton.setVisibility(View.VISIBLE);
        } else if (status == BottomStatus.NO_NET) {
            bottomErrorText.setText(getResources().getString(R.string.trace_bottom_network_err));
            refreshButton.setVisibility(View.VISIBLE);
            bottomTipsText.setText("");
        }
    }


    /**
     * Replaces the device marker at the given point, choosing the icon by the same zone and SOS
     * rules as updateCurrentMarker.
     */
    private void showCurrentMarker(PathPoint tracePoint) {
        if (currentMarker != null) {
            currentMarker.destroy();// Reset current marker
        }

        MarkerOptions option = new MarkerOptions();
        option.setFlat(true);
        option.anchor((float) 0.5, (float) 0.5);
        if (tracePoint.efenceType == 1 || tracePoint.efenceType == 2) {
            option.icon(BitmapDescriptorFactory
                    .fromBitmap(selectedDeviceBitmap.copy(selectedDeviceBitmap.getConfig(), false)));
        }
        if (tracePoint.sosType == 1) {
            option.icon(BitmapDescriptorFactory
                    .fromBitmap(playbackDeviceBitmap.copy(playbackDeviceBitmap.getConfig(), false)));
        }
        if (tracePoint.efenceType != 1 && tracePoint.sosType != 1 && tracePoint.efenceType != 2) {
            option.icon(BitmapDescriptorFactory
                    .fromBitmap(deviceBitmap.copy(deviceBitmap.getConfig(), false)));
        }

        option.position(tracePoint.position).title(tracePoint.position.toString());
        currentMarker = aMap.addMarker(option);
        // The object is a LatLng rather than a timestamp String; onMarkerClick checks for this
        // marker before it casts the object.
        currentMarker.setObject(tracePoint.position);
        // Z-index 4 puts it above the trace markers and circles, which use 3.
        currentMarker.setZIndex(4);
    }


    /**
     * Keeps the current zoom and recenters only when the point is outside the visible bounds, so
     * stepping through nearby points does not shake the map.
     */
    private void moveCameraIfNeeded(LatLng position) {
        if (!aMap.getProjection().getVisibleRegion().latLngBounds.contains(position)) {
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, aMap.getCameraPosition().zoom));
        }
    }


    /**
     * Moves the existing device marker and updates its icon in place instead of recreating it. It
     * assumes showCurrentMarker has already created currentMarker.
     */
    private void updateCurrentMarker(PathPoint tracePoint) {
        if (tracePoint.efenceType == 1 || tracePoint.efenceType == 2) {
            currentMarker.setIcon(BitmapDescriptorFactory
                    .fromBitmap(selectedDeviceBitmap.copy(selectedDeviceBitmap.getConfig(), false)));
        }
        if (tracePoint.sosType == 1) {
            currentMarker.setIcon(BitmapDescriptorFactory
                    .fromBitmap(playbackDeviceBitmap.copy(playbackDeviceBitmap.getConfig(), false)));
        }
        if (tracePoint.efenceType != 1 && tracePoint.sosType != 1 && tracePoint.efenceType != 2) {
            currentMarker.setIcon(
                    BitmapDescriptorFactory.fromBitmap(deviceBitmap.copy(deviceBitmap.getConfig(), false)));
        }
        currentMarker.setPosition(tracePoint.position);
        currentMarker.setZIndex(4);
    }

    /**
     * Decides whether the interior of tp (all but its first and last entries) is a drift cluster.
     * The first and last entries are anchor points around a run of cell fixes. Any zone or SOS
     * point inside the run rules it out. Otherwise the run's mean position is tested: a near
     * reversal between arriving and leaving, followed either by a sharp turn or by an area with
     * few raw points, means drift.
     */
    private boolean isDriftCluster(ArrayList<PathPoint> tp) {
        double latsum = 0;// 纬度和
        double lngsum = 0;// 经度和
        // The bounds skip the two anchors, so only the run itself is averaged and checked.
        for (int q = 1; q < tp.size() - 1; q++) {
            if (tp.get(q).efenceType == 1 || tp.get(q).efenceType == 2 || tp.get(q).sosType == 1) {
                return false;
            }
            latsum = latsum + tp.get(q).position.latitude;
            lngsum = lngsum + tp.get(q).position.longitude;
        }
        // 聚点位置为list中除了首点和末点外所有点的平均值
        double count = tp.size() - 2;
        // Callers always add two anchors to a run of at least two points, so count is at least 2.
        LatLng driftPoint = new LatLng(latsum / count, lngsum / count);
        PathPoint point1 = new PathPoint();
        point1.position = driftPoint;
        // point1.angle is the bearing from the cluster center to the last anchor, that is, the
        // direction of leaving the cluster.
        point1.angle = bearingBetween(driftPoint, tp.get(tp.size() - 1).position);
        // Arriving bearing minus leaving bearing. For example, 30 in and 210 out gives 180, which
        // is inside the 150 to 210 reversal band.
        double angle2 = Math.abs(bearingBetween(tp.get(0).position, point1.position) - point1.angle);
        // Difference between leaving the cluster and the last anchor's own stored heading; over 35
        // degrees counts as a second sharp turn.
        double angle3 = Math.abs(point1.angle - tp.get(tp.size() - 1).angle);

        // Only a near U-turn through the cluster center can make it drift; any other geometry
        // returns false.
        if (angle2 > 150 && angle2 < 210) {
            if (angle3 > 35) {
                return true;
            }
            // 通过判断漂移点附近直径内点的数量来判断是否为漂移点
            int forCnt = (int) AMapUtils.calculateLineDistance(tp.get(tp.size() - 1).position, point1.position) / 4;
            // The search radius is a quarter of the center-to-last-anchor distance in whole
            // meters, capped at 300. For example, 800 m gives 200 m, and 2000 m gives 500, capped
            // to 300.
            if (forCnt > 300) {
                forCnt = 300;
            }
            // Counts raw, unfiltered points strictly inside the radius. Two or fewer mean the
            // place was rarely reported, so the cluster is treated as drift.
            int num = 0;
            for (PathPoint rawPoint : rawTracePoints) {
                if ((int) AMapUtils.calculateLineDistance(rawPoint.position, point1.position) < forCnt) {
                    num = num + 1;
                }
            }
            if (num <= 2) {
                return true;
            }
        }
        return false;
    }


    /**
     * Adds a plain dot at a display end point whose own marker is invisible. Corrected points are
     * invisible, so a corrected start or end still shows a visible dot. It stores no marker
     * object, so clicks on it are ignored.
     */
    private void addEndpointMarker(PathPoint tracePoint1, PathPoint tracePoint2) {
        MarkerOptions option = new MarkerOptions();
        option.setFlat(true);
        option.anchor((float) 0.5, (float) 0.5);
        option.zIndex(3);
        if (tracePoint2 != null) {
            option.icon(BitmapDescriptorFactory
                    .fromBitmap(trackPointBitmap.copy(trackPointBitmap.getConfig(), false)));
        } else {
            // Display dot in end point
            option.icon(BitmapDescriptorFactory
                    .fromBitmap(trackEndPointBitmap.copy(trackEndPointBitmap.getConfig(), false)));
        }

        Marker mPointMarker = aMap.addMarker(option);
        mPointMarker.setVisible(true);
        markers.add(mPointMarker);
        markers.get(markers.size() - 1).setPosition(tracePoint1.position);
        if (tracePoint2 != null) {
            markers.get(markers.size() - 1).setRotateAngle((float) bearingBetween(tracePoint1.position, tracePoint2.position));
        }
    }


    /**
     * Removes clusters of cell fixes ("C") that jump away and back. tp collects a run of cell
     * points that each sit within 5000 m and 300 s of the next point. When the run is long enough,
     * the point before and the point after are added as anchors and isDriftCluster is asked. On
     * drift, the run is removed from tracePoints, the anchor's angle is recomputed and i is
     * rewound to the anchor so scanning resumes after it.
     */
    private void filterDriftPoints() {
        ArrayList<PathPoint> tp = new ArrayList<PathPoint>();
        // Becomes true once any pair in the scan qualified as the same place; the tail handling
        // after the loop uses it.
        boolean anySameLoc = false;
        // The scan stops at size - 3, so i + 1 never reaches the last point; a run still open at
        // the end is handled after the loop.
        for (int i = 1; i < tracePoints.size() - 2; i++) {
            long secDiff = TimeUtil.toMillis(tracePoints.get(i + 1).timestamp)
                    - TimeUtil.toMillis(tracePoints.get(i).timestamp);
            float distance = AMapUtils.calculateLineDistance(tracePoints.get(i).position,
                    tracePoints.get(i + 1).position);
            boolean isSameLoc;
            // 300000 ms is 5 minutes; both the time and the distance limit must hold.
            if (secDiff <= 300000L && distance < sameLocDistance) {
                anySameLoc = true;
                isSameLoc = true;
            } else {
                isSameLoc = false;
            }
            // Two consecutive cell points at the same place: the run grows, and at three points it
            // is tested with anchors tracePoints[i - 3] and tracePoints[i + 1].
            if (tracePoints.get(i).type.equals("C") && tracePoints.get(i + 1).type.equals("C") && isSameLoc) {
                tp.add(tracePoints.get(i));
                int size = tp.size();
                if (size == 3) {
                    // After adding point i the run covers i - size + 1 to i, so i - size is the
                    // point just before it.
                    int start = i - size;
                    tp.add(0, tracePoints.get(start));
                    tp.add(tracePoints.get(i + 1));
                    // The run is tested and then emptied, whether or not it was drift.
                    if (isDriftCluster(tp)) {
                        tp.remove(0);
                        tp.remove(tp.size() - 1);
                        tracePoints.removeAll(tp);
                        // After removeAll the first point after the cluster has moved to start +
                        // 1, so the anchor's heading now points at it.
                        tracePoints.get(start).angle = bearingBetween(tracePoints.get(start).position,
                                tracePoints.get(start + 1).position);
                        // Reset index
                        i = start;
                    }
                    tp.clear();
                }
            } else {
                // The run's last cell point, followed by a non-cell point at the same place: the
                // run closes with that next point as the closing anchor and is tested if it has at
                // least two points.
                if (tracePoints.get(i).type.equals("C") && isSameLoc) {
                    tp.add(tracePoints.get(i));
                    int size = tp.size();
                    if (size > 1) {
                        int start = i - size;
                        tp.add(0, tracePoints.get(start));
                        tp.add(tracePoints.get(i + 1));
                        if (isDriftCluster(tp)) {
                            tp.remove(0);
                            tp.remove(tp.size() - 1);
                            tracePoints.removeAll(tp);
                            tracePoints.get(start).angle = bearingBetween(tracePoints.get(start).position,
                                    tracePoints.get(start + 1).position);
                            // Reset index
                            i = start;
                        }
                    }
                } else {
                    // The pair does not qualify. The run collected so far covers i - size to i -
                    // 1, so start - 1 is the point before it and point i closes it.
                    int size = tp.size();
                    if (size > 1) {
                        int start = i - size;
                        // The run collected so far covers start to i - 1, so start - 1 is the
                        // opening anchor.
                        tp.add(0, tracePoints.get(start - 1));
                        tp.add(tracePoints.get(i));
                        if (isDriftCluster(tp)) {
                            tp.remove(0);
                            tp.remove(tp.size() - 1);
                            tracePoints.removeAll(tp);
                            tracePoints.get(start - 1).angle = bearingBetween(tracePoints.get(start - 1).position,
                                    tracePoints.get(start).position);
                            // Reset index
                            i = start - 1;
                        }
                    }
                }
                tp.clear();
            }
        }
        // A run still open after the scan is tested against the last two points; num is the
        // second-to-last index.
        if (tp.size() > 0) {
            int num = tracePoints.size() - 2;
            // If that point is also a cell fix at a same-place distance, it joins the run and the
            // last point becomes the closing anchor.
            if (tracePoints.get(num).type.equals("C") && anySameLoc) {
                tp.add(tracePoints.get(num));
                int size = tp.size();
                if (size > 1) {
                    int start = num - size;
                    tp.add(0, tracePoints.get(start));
                    tp.add(tracePoints.get(num + 1));
                    if (isDriftCluster(tp)) {
                        tp.remove(0);
                        tp.remove(tp.size() - 1);
                        tracePoints.removeAll(tp);
                        tracePoints.get(start).angle = bearingBetween(tracePoints.get(start).position,
                                tracePoints.get(start + 1).position);
                    }
                }
            } else {
                int size = tp.size();
                if (size > 1) {
                    int start = num - size;
                    tp.add(0, tracePoints.get(start - 1));
                    tp.add(tracePoints.get(num));
                    if (isDriftCluster(tp)) {
                        tp.remove(0);
                        tp.remove(tp.size() - 1);
                        tracePoints.removeAll(tp);
                        tracePoints.get(start).angle = bearingBetween(tracePoints.get(start).position,
                                tracePoints.get(start + 1).position);
                    }
                }
            }
        }
    }


    /**
     * Groups each run of consecutive displayPoints with locType 1 into one TraceLocation list,
     * recording its start and end index. The runs are then re-scored, split and sent for
     * correction. With no runs, the uncorrected points are drawn directly.
     */
    private void prepareTraceSegments() {
        // 以防止重复添加list
        for (int i = 0; i < traceSegments.size(); i++) {
            // The inner lists are emptied before the outer lists are cleared, so no stale
            // TraceLocation or LatLng entries remain reachable through an old reference.
            traceSegments.get(i).clear();
            segmentRanges.get(i).points.clear();
        }

        traceSegments.clear();
        segmentRanges.clear();
        // True while the loop is inside a run of locType 1 points.
        boolean isStart = false;
        for (int i = 0; i < displayPoints.size(); i++) {
            // 一串相邻曲线纠偏点只分为一个集合

            if (displayPoints.get(i).locType == 1) {
                // 开始初始化SDK提供的轨迹点类
                TraceLocation traceL = new TraceLocation();
                // 纬度
                traceL.setLatitude(displayPoints.get(i).position.latitude);
                // 经度
                traceL.setLongitude(displayPoints.get(i).position.longitude);
                // 速度
                float speed = displayPoints.get(i).speed.floatValue();
                traceL.setSpeed(speed);
                // 时间，精度到毫秒
                long time = parseTimeMillis(displayPoints.get(i).timestamp);
                traceL.setTime(time);
                traceL.setBearing(displayPoints.get(i).direction.floatValue());
                // The first locType 1 point after a gap opens a new TraceLocation list and a range
                // starting at i, keeping the two lists parallel.
                if (!isStart) {
                    List<TraceLocation> listSrc = new ArrayList<TraceLocation>();
                    traceSegments.add(listSrc);
                    TraceSegment segment = new TraceSegment();
                    segment.startIndex = i;
                    segmentRanges.add(segment);
                    isStart = true;
                }
                // A run that reaches the last display point ends at that index.
                if (i == displayPoints.size() - 1) {
                    segmentRanges.get(segmentRanges.size() - 1).endIndex = i;
                    isStart = false;
                }
                traceSegments.get(traceSegments.size() - 1).add(traceL);
            } else {
                if (isStart) {
                    // A run ended by a non-locType-1 point gets endIndex i, the index of that
                    // point.
                    segmentRanges.get(segmentRanges.size() - 1).endIndex = i;
                    isStart = false;
                }
            }


        }
        if (traceSegments.size() > 0) {
            LogUtil.debug("1mTraceLists.size = " + traceSegments.size());
            // The order matters: speed smoothing splits ranges by smoothFlag and rebuilds
            // traceSegments from them, distance splitting then works on those lists, and only then
            // are the requests sent.
            smoothSegmentSpeeds();

            LogUtil.debug("2mTraceLists.size = " + traceSegments.size());
            splitSegmentsByDistance();

            LogUtil.debug("3mTraceLists.size = " + traceSegments.size());
            queryTraceSegments();
        } else {
            // 找不到点
            rebuildPlaybackPoints();
        }
    }



    /**
     * Removes an interior cell fix when both neighbours are non-cell fixes and at least one of
     * them is within 5 minutes (300000 ms), unless the point is a zone or SOS event. Skipped in
     * show-all-dots debug mode.
     */
    private void filterCellPoints() {
        // 无基站原始点在基站点前后5分钟内，则不需要基站点。

        if (tracePoints.size() > 1 && !debugShowAllDots) {
            int n = 0;
            for (int i = 1; i < tracePoints.size() - 1; i++) {
                if (tracePoints.get(i).type.equals("C")) {
                    long isBeforeNear = TimeUtil.toMillis(tracePoints.get(i).timestamp)
                            - TimeUtil.toMillis(tracePoints.get(i - 1).timestamp);
                    long isLastNear = TimeUtil.toMillis(tracePoints.get(i + 1).timestamp)
                            - TimeUtil.toMillis(tracePoints.get(i).timestamp);
                    boolean isBeforeNear2 = false;
                    boolean isLastNear2 = false;

                    if (isBeforeNear <= 300000) {
                        isBeforeNear2 = true;
                    }
                    if (isLastNear <= 300000) {
                        isLastNear2 = true;
                    }
                    if (!tracePoints.get(i - 1).type.equals("C")
                            && !tracePoints.get(i + 1).type.equals("C")
                            && tracePoints.get(i).efenceType != 1 && tracePoints.get(i).efenceType != 2
                            && tracePoints.get(i).sosType != 1) {
                        if (isBeforeNear2 || isLastNear2) {
                            tracePoints.remove(i);
                            n = n + 1;
                        }
                    }
                }
            }
            LogUtil.debug(logTag + "cellPointFilter num : " + n);
        }
    }


    /**
     * Records the result of one correction request. It finds the segment by request id and stores
     * either the corrected points or, when linePoints is null, the segment's own uncorrected
     * coordinates, then marks it received. Once every segment is in, it rebuilds displayPoints
     * from the segments, redraws and shows the first point.
     */
    private void markSegmentDone(int requestId, List<LatLng> linePoints) {
        if (linePoints == null) {
            // Request failed, fall back to the original points
            for (int i = 0; i < segmentRanges.size(); i++) {
                // A failed segment falls back to its own input coordinates, so the merged trace
                // keeps that stretch rather than leaving a hole.
                if (segmentRanges.get(i).traceId == requestId) {
                    for (int j = 0; j < traceSegments.get(i).size(); j++) {
                        LatLng latLng = new LatLng(traceSegments.get(i).get(j).getLatitude(),
                                traceSegments.get(i).get(j).getLongitude());
                        segmentRanges.get(i).points.add(latLng);
                    }
                    segmentRanges.get(i).received = true;
                    break;
                }
            }
        } else {
            for (int i = 0; i < segmentRanges.size(); i++) {
                if (segmentRanges.get(i).traceId == requestId) {
                    segmentRanges.get(i).points.addAll(linePoints);
                    segmentRanges.get(i).received = true;
                    break;
                }
            }
        }


        // Leaves the flag false at the first unreceived segment, and true only if every segment
        // has been received. With no segments the loop does not run and the flag keeps its
        // previous value.
        for (int i = 0; i < segmentRanges.size(); i++) {
            if (!segmentRanges.get(i).received) {
                allSegmentsReceived = false;
                break;
            }
            allSegmentsReceived = true;
        }

        if (allSegmentsReceived) {
            // 所有线段已经返回
            LogUtil.debug("insdead list :" + requestId);
            // Must run before rebuildPlaybackPoints, which reads graspTracePoints to decide
            // whether grasp mode has anything to show.
            rebuildPointsFromSegments();
            LogUtil.debug("linepoints size :" + displayPoints.size());
            rebuildPlaybackPoints();
            // Indexing 0 assumes the rebuilt list is not empty, which holds because a segment
            // exists.
            updateBottomInfo(displayPoints.get(0).position);
        }
    }


    /**
     * Narrows each range to its stretches of smoothFlag 1. A 0-to-1 change opens a sub-range, a
     * 1-to-0 change closes it at the previous index, and a 1 on the segment's last point closes it
     * there. Each original range is replaced by its sub-ranges, or removed if it has none. For
     * example, a range starting at 10 with flags 0,1,1,0 becomes the range 11 to 12.
     */
    private void splitSegmentsByFlag() {
        // 保存不经过纠偏的原轨迹点，只保留smoothFlag为1的点作为纠偏段
        int segId = 0;
        // traceSegments still holds the original per-range lists here and is only used for their
        // lengths; rebuildSegmentsFromPoints regenerates it afterwards.
        for (int i = 0; i < traceSegments.size(); i++) {
            // nowflag starts from the segment's first point, so a segment that starts fast opens
            // its sub-range through the branch below instead of the 0-to-1 branch.
            int nowflag = displayPoints.get(segmentRanges.get(segId).startIndex).smoothFlag;
            List<TraceSegment> segmentAppends = new ArrayList<TraceSegment>();
            for (int j = 0; j < traceSegments.get(i).size(); j++) {

                if (displayPoints.get(segmentRanges.get(segId).startIndex + j).smoothFlag == 1 && nowflag == 0) {
                    // 标志点改变，起点
                    TraceSegment segment = new TraceSegment();
                    segment.startIndex = segmentRanges.get(segId).startIndex + j;
                    segmentAppends.add(segment);
                    nowflag = 1;
                } else if (displayPoints.get(segmentRanges.get(segId).startIndex + j).smoothFlag == 1
                        && nowflag == 1) {
                    // A 1 on the last point of the segment closes the open sub-range there.
                    if (j == traceSegments.get(i).size() - 1) {
                        // 最后的点为纠偏点
                        segmentAppends.get(segmentAppends.size() - 1).endIndex = segmentRanges.get(segId).startIndex
                                + j;
                        break;
                    }
                    // Covers a segment whose first point already had flag 1: no 0-to-1 change
                    // happened, so the sub-range opens here.
                    if (segmentAppends.size() == 0) {
                        TraceSegment segment = new TraceSegment();
                        segment.startIndex = segmentRanges.get(segId).startIndex + j;
                        segmentAppends.add(segment);
                    }
                } else if (displayPoints.get(segmentRanges.get(segId).startIndex + j).smoothFlag == 0
                        && nowflag == 1) {
                    // 标志位相反，终点
                    segmentAppends.get(segmentAppends.size() - 1).endIndex = segmentRanges.get(segId).startIndex + j
                            - 1;
                    nowflag = 0;
                }

            }

            // segId skips past the inserted sub-ranges so the next outer pass reads the next
            // original range.
            if (segmentAppends.size() != 0) {
                segmentRanges.remove(segId);
                // 增加元素到对应的索引
                segmentRanges.addAll(segId, segmentAppends);
                // 从新的位置计算segid
                segId = segId + segmentAppends.size();
            } else {
                // Removing without advancing shifts the next original range into position segId.
                segmentRanges.remove(segId);
            }

        }
    }


    /**
     * Rebuilds traceSegments from displayPoints over each range's inclusive start and end, so the
     * lists sent for correction match the ranges after they were split or narrowed.
     */
    private void rebuildSegmentsFromPoints() {
        traceSegments.clear();
        for (int i = 0; i < segmentRanges.size(); i++) {
            List<TraceLocation> listSrc = new ArrayList<TraceLocation>();
            for (int j = segmentRanges.get(i).startIndex; j <= segmentRanges.get(i).endIndex; j++) {
                // 开始初始化SDK提供的轨迹点类
                TraceLocation traceL = new TraceLocation();
                // 纬度
                traceL.setLatitude(displayPoints.get(j).position.latitude);
                // 经度
                traceL.setLongitude(displayPoints.get(j).position.longitude);
                // 速度
                float speed = displayPoints.get(j).speed.floatValue();
                traceL.setSpeed(speed);
                // 时间，精度到毫秒
                long time = parseTimeMillis(displayPoints.get(j).timestamp);
                traceL.setTime(time);
                traceL.setBearing(displayPoints.get(j).direction.floatValue());
                listSrc.add(traceL);
            }
            traceSegments.add(listSrc);
        }
    }

    /**
     * 相邻两点距离超过1000就拆分
     */
    private void splitSegmentsByDistance() {

        // The outer loop reads traceSegments.size() on each pass, so a tail inserted at i + 1 is
        // visited next and split again if it has another gap.
        for (int i = 0; i < traceSegments.size(); i++) {

            // 最后的点不需要判断了
            for (int j = 0; j < traceSegments.get(i).size() - 1; j++) {
                LatLng startPoint = new LatLng(traceSegments.get(i).get(j).getLatitude(),
                        traceSegments.get(i).get(j).getLongitude());
                LatLng endPoint = new LatLng(traceSegments.get(i).get(j + 1).getLatitude(),
                        traceSegments.get(i).get(j + 1).getLongitude());
                float distance = AMapUtils.calculateLineDistance(startPoint, endPoint);
                // The limit is 1000 meters between two consecutive locations in the same segment.
                if (distance > 1000) {
                    List<TraceLocation> listSrcPart = new ArrayList<TraceLocation>();
                    // The tail is copied first because the subList view is cleared below, and
                    // clearing a view removes those elements from the backing list.
                    listSrcPart.addAll(traceSegments.get(i).subList(j + 1, traceSegments.get(i).size()));
                    TraceSegment segment = new TraceSegment();
                    // The new range begins at startIndex + j + 1, where the list tail starts, and
                    // the old one ends one before it, so the index ranges match the list contents.
                    segment.startIndex = segmentRanges.get(i).startIndex + j + 1;
                    segment.endIndex = segmentRanges.get(i).endIndex;
                    segmentRanges.get(i).endIndex = segment.startIndex - 1;
                    segmentRanges.add(i + 1, segment);
                    traceSegments.get(i).subList(j + 1, traceSegments.get(i).size()).clear();
                    traceSegments.add(i + 1, listSrcPart);
                    // Only the first gap is split in this pass; any later gap is now in the
                    // inserted tail.
                    break;

                }
            }
        }


    }


    /**
     * Each crosspoint string holds longitude first, then latitude, separated by a comma; the
     * LatLng is built in the reverse order.
     */
    private void parseRoadPoints(JSONArray pl) {
        for (int i = 0; i < pl.size(); i++) {
            JSONObject tmpPosition = (JSONObject) pl.get(i);
            String crosspoint = (String) tmpPosition.get("crosspoint");
            String[] latlng = crosspoint.split(",");
            double lng = Double.valueOf(latlng[0]);
            double lat = Double.valueOf(latlng[1]);
            LatLng latLng = new LatLng(lat, lng);
            roadPoints.add(latLng);
        }
        LogUtil.debug("roadlatlng size = " + roadPoints.size());

    }

    /**
     * Clears every map overlay and the pending marker options before a different day is loaded.
     */
    private void resetTraceView() {
        finishing = true;
        polylineOptions = new PolylineOptions().width(screenScale * 16).color(0x9912E5BB);
        aMap.clear();
        markerOptionsList.clear();
    }


    /**
     * Writes one cache entry per requested day, skipping today's date, so only past days are
     * cached. The entry for the day is deleted and rewritten. Empty days are not stored, and once
     * more than 6 days are cached the oldest is removed.
     */
    private void cacheTraceByDay(String[] day) {
        // If the day is today no need to cache.
        Calendar cala = Calendar.getInstance();
        // Today's key in yyyyMMdd form; today is skipped because its trace is still growing.
        String dateKey = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(cala.getTime());

        // 只缓存到前一天
        for (int i = 0; i < day.length; i++) {
            if (dateKey.equals(day[i])) {
                continue;
            }
            // The day entry holds the day key and a list of point objects; days without any points
            // are not inserted, although any older entry has already been deleted.
            JSONObject json = new JSONObject();
            json.put("time", day[i]);
            JSONArray array = new JSONArray();
            json.put("list", array);

            // A point belongs to the day when the first 8 characters of its timestamp equal the
            // day key.
            for (int j = 0; j < tracePoints.size(); j++) {
                if (tracePoints.get(j).timestamp.substring(0, 8).equals(day[i])) {
                    // These key names, including "inteval", must match the reads in
                    // loadCachedTrace exactly, or cached points lose fields.
                    JSONObject tracePoint = new JSONObject();
                    tracePoint.put("mLat", tracePoints.get(j).position.latitude);
                    tracePoint.put("mLng", tracePoints.get(j).position.longitude);
                    tracePoint.put("angle", tracePoints.get(j).angle);
                    tracePoint.put("direction", tracePoints.get(j).direction);
                    tracePoint.put("efenceName", tracePoints.get(j).efenceName);
                    tracePoint.put("iEFIDType", tracePoints.get(j).efenceType);
                    tracePoint.put("inteval", tracePoints.get(j).interval);
                    tracePoint.put("iSosType", tracePoints.get(j).sosType);
                    tracePoint.put("loctype", tracePoints.get(j).locType);
                    tracePoint.put("mAddressDesc", tracePoints.get(j).addressDesc);
                    tracePoint.put("mTimeStamp", tracePoints.get(j).timestamp);
                    tracePoint.put("radius", tracePoints.get(j).radius);
                    tracePoint.put("speed", tracePoints.get(j).speed);
                    tracePoint.put("type", tracePoints.get(j).type);
                    tracePoint.put("visible", tracePoints.get(j).visible);
                    tracePoint.put("drop", tracePoints.get(j).drop);
                    tracePoint.put("in_zone", tracePoints.get(j).inZone);
                    if (tracePoints.get(j).securityZone != null) {
                        JSONObject secObj = new JSONObject();
                        secObj.put("secInf_lat", tracePoints.get(j).securityZone.latitude);
                        secObj.put("secInf_lng", tracePoints.get(j).securityZone.longitude);
                        secObj.put("secInf_radius", tracePoints.get(j).securityZone.radius);
                        secObj.put("secInf_id", tracePoints.get(j).securityZone.efid);
                        secObj.put("secInf_name", tracePoints.get(j).securityZone.name);
                        secObj.put("secInf_desc", tracePoints.get(j).securityZone.desc);
                        secObj.put("secInf_timestamp", tracePoints.get(j).securityZone.timestamp);
                        tracePoint.put("secInf", secObj);
                    }
                    array.add(tracePoint);
                }
            }

            TraceCacheStore traceCache = TraceCacheStore.getInstance(this);
            String beforeTwodaysTime = null;

            // Delete the old cache of this day
            beforeTwodaysTime = traceCache.query(account.getEid(), day[i]);
            // Any older entry for the same day is deleted before the fresh one is written.
            if (beforeTwodaysTime != null && !beforeTwodaysTime.equals(""))
                traceCache.delete(account.getEid(), day[i]);

            beforeTwodaysTime = null;
            // The second query is only used for logging.
            beforeTwodaysTime = traceCache.query(account.getEid(), day[i]);
            if (beforeTwodaysTime != null && !beforeTwodaysTime.equals(""))
                LogUtil.debug(beforeTwodaysTime);

            // More than six cached days, delete the oldest.
            if (traceCache.count(account.getEid()) > 6) {
                // The oldest-day check runs before the insert, so the store can hold one more day
                // than the limit right after it.
                traceCache.deleteOldest(account.getEid());
            }

            // Added data
            if (array.size() > 0)
                TraceCacheStore.getInstance(this).insert(account.getEid(),
                        day[i], json.toJSONString());
        }
    }

    // 0表示相等，1表示大于,2表示小于,3表示同级但类型不同
    private int compareSourceTypes(String preType, String nextType) {
        // Ranks location sources: G and O are 4, H 3, W 2, C 1, and S or any unrecognised code 0.
        // It returns 1 when the first argument ranks higher and 2 when it ranks lower. Among equal
        // ranks only rank 4 separates codes: G against O returns 3, while, for example, N against
        // G0 returns 0.
        int preValue = 0;
        int nextValue = 0;

        if (preType.equals("G") || preType.equals("O")) {
            preValue = 4;
        } else if (preType.equals("H")) {
            preValue = 3;
        } else if (preType.equals("W")) {
            preValue = 2;
        } else if (preType.equals("C")) {
            preValue = 1;
        } else if (preType.equals("S")) {
            preValue = 0;
        }

        if (nextType.equals("G") || nextType.equals("O")) {
            nextValue = 4;
        } else if (nextType.equals("H")) {
            nextValue = 3;
        } else if (nextType.equals("W")) {
            nextValue = 2;
        } else if (nextType.equals("C")) {
            nextValue = 1;
        } else if (nextType.equals("S")) {
            nextValue = 0;
        }

        if (preValue == nextValue) {
            // Within rank 4, the same code returns 0 and G against O returns 3, which makes
            // filterCloseDistance keep both points.
            return preValue == 4 ? (preType.equals(nextType) ? 0 : 3) : 0;
        } else if (preValue > nextValue) {
            return 1;
        } else {
            return 2;
        }
    }


    /**
     * Shows the calendar popup at the top of the root view; the dismiss listener in initCalendar
     * swaps the arrow icon back.
     */
    private void showCalendarPopup() {
        calendarPopup.showAtLocation(findViewById(android.R.id.content).getRootView(),
                Gravity.TOP, 0, 0);
        calendarPopup.show();
    }


    /**
     * Decides whether point tp at index is noise. It counts points removed by filterCloseDistance
     * that lie within 30 m and 10 minutes of tp. With none, tp is noise. Otherwise the local
     * spacing test in isLocalSpeedOutlier decides.
     */
    private boolean isNoisyPoint(PathPoint tp, int index) {
        boolean abnormal = false;
        int nearPoint = 0;
        for (int i = 0; i < distanceFilteredPoints.size(); i++) {
            long isTimeNear = Math
                    .abs(TimeUtil.toMillis(tp.timestamp)
                            - TimeUtil.toMillis(distanceFilteredPoints.get(i).timestamp));


            // isTimeNear / 1000 / 60 uses integer division, so a gap of 10 min 59 s still counts
            // as 10 minutes.
            if (AMapUtils.calculateLineDistance(tp.position,
                    distanceFilteredPoints.get(i).position) <= distance_t
                    && isTimeNear / 1000 / 60 <= nearTimeMinutes) {
                nearPoint = nearPoint + 1;
            }
        }
        if (nearPoint < 1) {
            abnormal = true;
        }
        if (!abnormal) {
            // 逃过时间和空间误差点还需要判断附近距离是否异常
            return isLocalSpeedOutlier(index);
        }
        return abnormal;
    }


    /**
     * Sets playbackIndex to the first linePoints index whose LatLng equals position; the null
     * separators never match. If nothing matches, playbackIndex is left unchanged.
     */
    private void findPlaybackIndex(LatLng position) {
        for (int i = 0; i < linePoints.size(); i++) {
            if (position.equals(linePoints.get(i))) {
                playbackIndex = i;
                break;
            }
        }
    }


    /**
     * Picks a round distance for the current zoom band and sizes the scale line to it with
     * getScalePerPixel, which gives meters per pixel. For example, zoom 16.5 selects 100 m, and at
     * 0.5 m per pixel the line is 200 px wide. At zoom 1 or below the width is left unchanged.
     */
    private void updateScaleBar() {
        // 更新比例尺
        CameraPosition position = aMap.getCameraPosition();
        if (position == null) {
            return;
        }
        float scal = aMap.getScalePerPixel();
        ViewGroup.LayoutParams vgl = scaleLine.getLayoutParams();
        if (position.zoom > 19.1) {
            scaleText.setText("10" + getString(R.string.mi));
            vgl.width = (int) (10 / scal);
        } else if (position.zoom > 18.1) {
            scaleText.setText("25" + getString(R.string.mi));
            vgl.width = (int) (25 / scal);
        } else if (position.zoom > 17.1) {
            scaleText.setText("50" + getString(R.string.mi));
            vgl.width = (int) (50 / scal);
        } else if (position.zoom > 16.1) {
            scaleText.setText("100" + getString(R.string.mi));
            vgl.width = (int) (100 / scal);
        } else if (position.zoom > 15.1) {
            scaleText.setText("200" + getString(R.string.mi));
            vgl.width = (int) (200 / scal);
        } else if (position.zoom > 14.1) {
            scaleText.setText("500" + getString(R.string.mi));
            vgl.width = (int) (500 / scal);
        } else if (position.zoom > 13.1) {
            scaleText.setText("1" + getString(R.string.devices_kilo));
            vgl.width = (int) (1000 / scal);
        } else if (position.zoom > 12.1) {
            scaleText.setText("2" + getString(R.string.devices_kilo));
            vgl.width = (int) (2000 / scal);
        } else if (position.zoom > 11.1) {
            scaleText.setText("5" + getString(R.string.devices_kilo));
            vgl.width = (int) (5000 / scal);
        } else if (position.zoom > 10.1) {
            scaleText.setText("10" + getString(R.string.devices_kilo));
            vgl.width = (int) (10000 / scal);
        } else if (position.zoom > 9.1) {
            scaleText.setText("20" + getString(R.string.devices_kilo));
            vgl.width = (int) (20000 / scal);
        } else if (position.zoom > 8.1) {
            scaleText.setText("30" + getString(R.string.devices_kilo));
            vgl.width = (int) (30000 / scal);
        } else if (position.zoom > 7.1) {
            scaleText.setText("50" + getString(R.string.devices_kilo));
            vgl.width = (int) (50000 / scal);
        } else if (position.zoom > 6.1) {
            scaleText.setText("100" + getString(R.string.devices_kilo));
            vgl.width = (int) (100000 / scal);
        } else if (position.zoom > 5.1) {
            scaleText.setText("200" + getString(R.string.devices_kilo));
            vgl.width = (int) (200000 / scal);
        } else if (position.zoom > 4.1) {
            scaleText.setText("500" + getString(R.string.devices_kilo));
            vgl.width = (int) (500000 / scal);
        } else if (position.zoom > 3.1) {
            scaleText.setText("1000" + getString(R.string.devices_kilo));
            vgl.width = (int) (1000000 / scal);
        } else if (position.zoom > 1) {
            scaleText.setText("1500" + getString(R.string.devices_kilo));
            vgl.width = (int) (1500000 / scal);
        }
        scaleLine.setLayoutParams(vgl);
    }


    /**
     * The date moves back before the first format call, so dayKeys[0] is yesterday and today is
     * never requested here.
     */
    private void requestTraceCounters() {
        Calendar calendar = Calendar.getInstance();// today
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Collect the past days, starting with yesterday
        for (int i = 0; i < dayKeys.length; i++) {
            calendar.add(Calendar.DATE, -1);// Back to the front one day
            Date date = calendar.getTime();
            dayKeys[i] = sdf.format(date);
        }
        requestTraceCountByDay(dayKeys);
    }


    /**
     * Draws each collected zone as a filled circle with its stored radius in meters, at z-index 3
     * like the trace.
     */
    private void addSecurityCircles() {
        // 添加圆形区域
        for (int i = 0; i < securityZones.size(); i++) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions
                    .center(new LatLng(securityZones.get(i).latitude, securityZones.get(i).longitude));
            circleOptions.radius(securityZones.get(i).radius);
            circleOptions.fillColor(0x1AFCC634);
            circleOptions.strokeColor(0xFFFCC634);
            circleOptions.strokeWidth(2);
            circleOptions.zIndex(3);
            circleOptions.visible(true);
            aMap.addCircle(circleOptions);
        }
    }

    // Parse trace point
    private void parseTracePoint(JSONObject jsonTrance, String key) {
        // Trace point
        PathPoint tracePoint = new PathPoint();
        // Timestamp
        if (jsonTrance.get("timestamp") == null) {
            // A point without its own timestamp takes its response key, which onResponse passes
            // in.
            jsonTrance.put("timestamp", key);
        }
        tracePoint.timestamp = (String) jsonTrance.get("timestamp");
        // EFence info
        JSONObject efenceJSONObject = (JSONObject) jsonTrance.get("EFence");
        // Location detail info
        JSONObject result = (JSONObject) jsonTrance.get("result");
        // Location address description
        if (jsonTrance.get("status").equals("1") && result.get("location") != null) {
            if (result.get("desc") != null) {
                try {
                    tracePoint.addressDesc = (String) result.get("desc");
                } catch (Exception e) {
                    tracePoint.addressDesc = getString(R.string.history_trace_no_location);
                }
            } else {
                tracePoint.addressDesc = getString(R.string.history_trace_no_location);
            }
            if (result.get("radius") != null) {
                // The radius arrives as a string and is parsed; a non-numeric value throws from
                // Integer.valueOf.
                tracePoint.radius = Integer.valueOf((String) result.get("radius"));
            } else {
                tracePoint.radius = 10;
            }

            // Location
            StringBuilder query = new StringBuilder((String) result.get("location"));
            int longPos = query.indexOf(",");
            // The "|" part, if present, is cut off before parsing the latitude.
            int latPos = query.indexOf("|");
            double longLat;
            double latLong;
            try {
                longLat = Double.valueOf(query.substring(0, longPos));
                if (latPos > 0) {
                    latLong = Double.valueOf(query.substring(longPos + 1, latPos));
                } else {
                    latLong = Double.valueOf(query.substring(longPos + 1));
                }
                // Coordinates outside the valid latitude and longitude ranges drop the point
                // without decrementing pendingPointCount, unlike the parse-failure path below.
                if (Math.abs(latLong) > 90 || Math.abs(longLat) > 180) {
                    return;
                }
                LatLng position = new LatLng(latLong, longLat);
                tracePoint.position = position;// Trace point position
            } catch (NumberFormatException e) {
                LogUtil.info("get location error,status=" + jsonTrance.get("status") + " info=" + jsonTrance.get("info"));
                pendingPointCount--;
                e.printStackTrace();
                return;
            }

            // Security zone
            if (efenceJSONObject != null) {
                // EFence gives the event type and name. A sec_zone object, if present, is parsed
                // afterwards and replaces the point's securityZone.
                tracePoint.efenceType = (Integer) efenceJSONObject.get("Type");
                tracePoint.efenceName = (String) efenceJSONObject.get("Name");
                parseSecurityZone(efenceJSONObject, tracePoint.timestamp, tracePoint);
            }
            if (jsonTrance.containsKey("in_zone")) {
                tracePoint.inZone = (String) jsonTrance.get("in_zone");
            }

            if (jsonTrance.containsKey("sec_zone")) {
                parseSecurityZone((JSONObject) jsonTrance.get("sec_zone"), tracePoint.timestamp,
                        tracePoint);
            }
            // SOS info
            if (jsonTrance.get("SOS") != null) {
                tracePoint.sosType = (Integer) jsonTrance.get("SOS");
            }
            // Loctype
            if (jsonTrance.get("loctype") != null) {
                tracePoint.locType = (Integer) jsonTrance.get("loctype");
            }
            // Gps data
            if (jsonTrance.get("gps_data") != null) {
                JSONObject gpsData = (JSONObject) jsonTrance.get("gps_data");
                // GPS speed and heading arrive as strings. Points without gps_data keep
                // PathPoint's defaults, which estimateSpeeds later replaces when they are 0.
                tracePoint.speed = Double.valueOf((String) gpsData.get("ground_speed"));
                tracePoint.direction = Double.valueOf((String) gpsData.get("trace_degree"));
            }

            // Source type
            int type = 0;// Not set
            if (result.get("type") != null) {
                type = Integer.valueOf((String) result.get("type"));
            }

            // Server source codes map to one-letter codes: 1 G, 2 W, 3 H, 4 C, 5 O, 50 G0.
            // Anything else, including 0, becomes N.
            switch (type) {
                case 1:
                    // Gps
                    tracePoint.type = "G";
                    break;
                case 2:
                    // Wifi
                    tracePoint.type = "W";
                    break;
                case 3:
                    // Hybrid
                    tracePoint.type = "H";
                    break;
                case 4:
                    // Cell
                    tracePoint.type = "C";
                    break;
                case 5:
                    // Other
                    tracePoint.type = "O";
                    break;
                case 50:
                    tracePoint.type = "G0";
                    break;
                case 0:
                    // Fail
                default:
                    // No set
                    tracePoint.type = "N";
                    break;
            }

            tracePoints.add(tracePoint);// Add point to trace list
        } else {
            LogUtil.info("get location error,status=" + jsonTrance.get("status") + " info=" + jsonTrance.get("info"));
            pendingPointCount--;
        }
    }


    /**
     * Counts the one-letter codes read back from the cache, matching what onResponse counts from
     * raw codes.
     */
    private void countSourceType(String type) {
        if (type.equals("G")) {
            gpsCount++;
        } else if (type.equals("W")) {
            wifiCount++;
        } else if (type.equals("H")) {
            mixCount++;
        } else if (type.equals("C")) {
            cellCount++;
        } else if (type.equals("N")) {
            failCount++;
        } else if (type.equals("O")) {
            otherCount++;
        } else if (type.equals("G0")) {
            specialTypeCount++;
        }
    }


    /**
     * Drops the later point of any pair whose implied speed is at least maxSpeed. After a removal
     * i steps back, so the same earlier point is compared with its new successor.
     */
    private void filterSpeedOutliers() {

        if (tracePoints.size() < 2) {
            LogUtil.debug("speedFilter not enough points.");
            return;
        }
        // 如果推算速度大于500km/h视为过滤
        for (int i = 0; i < tracePoints.size() - 1; i++) {
            float distance = AMapUtils.calculateLineDistance(tracePoints.get(i).position,
                    tracePoints.get(i + 1).position);
            Date date1 = TimeUtil.parseDate(tracePoints.get(i + 1).timestamp);
            Date date2 = TimeUtil.parseDate(tracePoints.get(i).timestamp);
            // 3.6E06 is the number of milliseconds in an hour, so speed is meters per hour. For
            // example, 10000 m in 60000 ms gives 600000 and the later point is removed, while 5000
            // m gives 300000 and it stays.
            float hours = (date1.getTime() - date2.getTime()) / 3.6E06F;

            // A zero time gap gives Infinity for any distance and removes the point, while zero
            // distance over zero time gives NaN, which fails the test and keeps it.
            float speed = distance / hours;
            if (speed >= maxSpeed) {
                tracePoints.remove(i + 1);
                i--;
            }
        }

    }


    private boolean isLocalSpeedOutlier(int pointIndex) {

        // Compares the distances from the point at pointIndex to its neighbours with the average
        // hop length in up to 4 hops on each side. It returns true only when both distances are at
        // least 7 times that average. isNoisyPoint calls it with an index of at least 1.
        float speedForward = 0;
        float speedBackward = 0;
        int nearCountOut = 0;
        int nearCountIn = 0;

        // 判断索引附近speedCount个点的平均距离，如果中间点距离比平均距离大nearFactor倍则过滤
        if ((pointIndex - 1) < (speedCount / 2)) {
            // Near the start, fewer than 4 earlier hops exist. For example, pointIndex 2 sums only
            // the hop from point 0 to 1 and counts 1.
            for (int i = 0; i < pointIndex - 1; i++) {
                speedBackward = speedBackward + AMapUtils.calculateLineDistance(tracePoints.get(i).position,
                        tracePoints.get(i + 1).position);
            }
            nearCountOut = pointIndex - 1;
        } else {
            for (int i = 0; i < speedCount / 2; i++) {
                speedBackward = speedBackward + AMapUtils.calculateLineDistance(tracePoints.get(pointIndex - 1 - i).position,
                        tracePoints.get(pointIndex - 2 - i).position);
            }
            nearCountOut = speedCount / 2 - 1;
        }

        int forwardCount;
        if ((tracePoints.size() - 1 - pointIndex - 1) < (speedCount / 2)) {
            forwardCount = tracePoints.size() - 1 - pointIndex - 1;
            nearCountIn = forwardCount;
        } else {
            forwardCount = speedCount / 2;
            nearCountIn = speedCount / 2 - 1;
        }
        for (int i = 0; i < forwardCount; i++) {
            speedForward = speedForward + AMapUtils.calculateLineDistance(tracePoints.get(pointIndex + 1 + i).position,
                    tracePoints.get(pointIndex + 2 + i).position);
        }

        // The summed lengths are divided by nearCountOut + nearCountIn, the counts set above.
        float speedAvr = (speedBackward + speedForward) / ((float) (nearCountOut + nearCountIn));
        float speedToPre = AMapUtils.calculateLineDistance(tracePoints.get(pointIndex).position,
                tracePoints.get(pointIndex - 1).position);
        float speedToNext = AMapUtils.calculateLineDistance(tracePoints.get(pointIndex).position,
                tracePoints.get(pointIndex + 1).position);

        // The second test uses the literal 7, the same value as nearFactor.
        return nearFactor * speedAvr <= speedToPre && speedAvr * 7 <= speedToNext;
    }


    /**
     * First sets each point's angle to its bearing toward the next point. Then it removes the
     * second-to-last point if the track reverses there. The main loop then looks for a reversal at
     * point i + 1 and removes that point when it is a sparse drift or a noisy fix. The closing
     * clear of linePoints forces a rebuild from the edited list.
     */
    private void correctAngleJumps() {
        for (int i = 0; i < tracePoints.size() - 1; i++) {
            tracePoints.get(i).angle = bearingBetween(tracePoints.get(i).position, tracePoints.get(i + 1).position);
        }

        // Tail check: the third- and second-to-last headings are compared, and a reversal between
        // 150 and 210 degrees removes the second-to-last point and re-aims the point before it at
        // the last point.
        if (tracePoints.size() > 2) {
            double angle_tmp_pre = tracePoints.get(tracePoints.size() - 3).angle;
            Double angle_cur = Math.abs(angle_tmp_pre - tracePoints.get(tracePoints.size() - 2).angle.doubleValue());
            // For example, headings of 10 and 190 differ by 180, which counts as a reversal.
            if (angle_cur > 150 && angle_cur < 210) {
                tracePoints.remove(tracePoints.size() - 2);
                tracePoints.get(tracePoints.size() - 2).angle = bearingBetween(
                        tracePoints.get(tracePoints.size() - 2).position,
                        tracePoints.get(tracePoints.size() - 1).position);
            }
        }


        // 角度推导点异常过滤
        for (int i = 0; i < tracePoints.size() - 3; i++) {
            // Stops at size - 3 so i + 2 is always valid for the following heading.
            double angle_tmp_pre = tracePoints.get(i).angle;
            Double angle_cur = Math.abs(angle_tmp_pre - tracePoints.get(i + 1).angle.doubleValue());
            double nextangle_tmp_pre = tracePoints.get(i + 1).angle;
            Double nextangle_cur = Math.abs(nextangle_tmp_pre - tracePoints.get(i + 2).angle.doubleValue());
            // Reversals at SOS points or inside-zone events (efenceType 1) are never removed.
            if (angle_cur > 150 && angle_cur < 210 && tracePoints.get(i + 1).sosType != 1
                    && tracePoints.get(i + 1).efenceType != 1) {
                // A mild next turn (35 degrees or less) at a non-cell point leads to the density
                // test used by isDriftCluster; a sharp next turn or a cell point goes to
                // isNoisyPoint instead.
                if (!(nextangle_cur > 35) && !tracePoints.get(i + 1).type.equals("C")) {
                    // 通过判断漂移点附近直径内点的数量来判断是否为漂移点
                    int forCnt = (int) AMapUtils.calculateLineDistance(tracePoints.get(i).position,
                            tracePoints.get(i + 1).position) / 4;
                    // The radius is a quarter of the hop length in meters, capped at 300; more
                    // than two raw points nearby keep the point as a real visit.
                    if (forCnt > 300) {
                        forCnt = 300;
                    }
                    int num = 0;
                    for (PathPoint rawPoint : rawTracePoints) {
                        if ((int) AMapUtils.calculateLineDistance(rawPoint.position,
                                tracePoints.get(i + 1).position) < forCnt) {
                            num = num + 1;
                        }
                    }
                    if (num > 2) {
                        continue;
                    }

                    tracePoints.remove(i + 1);
                    // 仅更新主要路线点
                    tracePoints.get(i).angle = bearingBetween(tracePoints.get(i).position,
                            tracePoints.get(i + 1).position);
                } else {
                    // A point that isNoisyPoint does not flag is kept, and the loop moves on
                    // without stepping back.
                    if (!isNoisyPoint(tracePoints.get(i + 1), i + 1)) {
                        continue;
                    }
                    // An outside event directly followed by an inside event is removed as a pair,
                    // so a removed exit does not leave a lone entry behind.
                    boolean isRemoveTwo = tracePoints.get(i + 1).efenceType == 2
                            && tracePoints.get(i + 2).efenceType == 1;
                    tracePoints.remove(i + 1);
                    if (isRemoveTwo) {
                        tracePoints.remove(i + 1);
                    }
                    // 仅更新主要路线点
                    tracePoints.get(i).angle = bearingBetween(tracePoints.get(i).position,
                            tracePoints.get(i + 1).position);
                }
                // Steps back so the same point i is rechecked against its new neighbour after the
                // removal.
                i--;
            }
        }

        // Cleared so later playback uses only points rebuilt from the filtered list.
        linePoints.clear();
    }


    /**
     * Merges consecutive points that are less than 30 m apart. For ordinary points,
     * compareSourceTypes picks which one to drop, and the dropped point is saved for isNoisyPoint.
     * A zone or SOS point instead drops its predecessor outright. Skipped in show-all-dots debug
     * mode.
     */
    private void filterCloseDistance() {
        int distanceFilterNum = 0;
        // Requires at least two points; the loop starts at 1 so each point has a predecessor.
        if (tracePoints.size() > 1 && !debugShowAllDots) {
            for (int i = 1; i < tracePoints.size() - 1; i++) {
                if (tracePoints.get(i).efenceType != 1 && tracePoints.get(i).efenceType != 2
                        && tracePoints.get(i).sosType != 1) {
                    int disTmp = (int) AMapUtils.calculateLineDistance(tracePoints.get(i).position,
                            tracePoints.get(i - 1).position);
                    if (disTmp < distance_t) {
                        // Priority of different type.
                        String nowTemp = tracePoints.get(i).type;
                        String preTemp = tracePoints.get(i - 1).type;
                        // An O fix whose radius is not exactly 30 is demoted to S, the lowest
                        // rank, before comparing.
                        if (nowTemp.equals("O") && tracePoints.get(i).radius != 30) {
                            nowTemp = "S";
                        }
                        if (preTemp.equals("O") && tracePoints.get(i - 1).radius != 30) {
                            preTemp = "S";
                        }

                        boolean removeCurrent;
                        // Current is compared against previous. For example, a current C fix
                        // within 20 m of a previous W fix returns 2, so the previous W point is
                        // dropped unless it is a zone or SOS event.
                        int type = compareSourceTypes(nowTemp, preTemp);
                        switch (type) {
                            case 0: // Equal, remove the one with larger radius
                                // With equal rank the point with the larger radius goes; on a tie
                                // the previous point is removed. For example, current W radius 40
                                // against previous W radius 25 removes the current point.
                                removeCurrent = tracePoints.get(i).radius > tracePoints.get(i - 1).radius;
                                break;
                            case 1:
                                removeCurrent = true;
                                break;
                            case 2:
                                removeCurrent = false;
                                break;
                            default: // Same level, but different type.
                                continue;
                        }

                        // Result 1 means the current point ranks higher, and then the current
                        // point is removed.
                        if (removeCurrent) {
                            distanceFilteredPoints.add(tracePoints.get(i)); // save for truncating.
                            tracePoints.remove(i);
                        } else {
                            // A zone or SOS predecessor is never removed; both points stay and the
                            // loop moves on.
                            if (tracePoints.get(i - 1).efenceType == 1 || tracePoints.get(i - 1).efenceType == 2
                                    || tracePoints.get(i - 1).sosType == 1) {
                                continue;
                            }
                            distanceFilteredPoints.add(tracePoints.get(i - 1)); // save for truncating.
                            tracePoints.remove(i - 1);
                        }
                        // Steps back so the point now at index i is compared with its new
                        // predecessor.
                        i--;
                        pendingPointCount--;
                        distanceFilterNum++;
                    }
                } else {
                    // A zone or SOS point wins over any predecessor within 30 m; the loop does not
                    // step back here.
                    int disTmp = (int) AMapUtils.calculateLineDistance(tracePoints.get(i).position,
                            tracePoints.get(i - 1).position);
                    if (disTmp < distance_t) {
                        tracePoints.remove(i - 1);// Remove previous point
                    }
                }
            }
        }
        LogUtil.debug(logTag + "  distance filtered num: " + distanceFilterNum);
    }

    // Get current bottom time format
    private String formatTraceTime(String mTimeStamp) {
        // Builds "HH:mm" from timestamp characters 8 to 11. For the current month, today,
        // yesterday and the day before get a word prefix. Other dates use characters 5 to 16 of
        // TimeUtil.formatDisplay's text after triple spaces become single ones.
        StringBuilder builder = new StringBuilder();
        builder.append(mTimeStamp.substring(8, 10));// Hour
        builder.append(":");
        builder.append(mTimeStamp.substring(10, 12));// Minute
        String timeStr = builder.toString();
        // Only the month number is compared, not the year.
        Calendar selectDate = Calendar.getInstance();
        selectDate.setTime(TimeUtil.parseDate(mTimeStamp));
        Calendar nowTime = Calendar.getInstance();
        if (selectDate.get(Calendar.MONTH) != nowTime.get(Calendar.MONTH)) {
            timeStr = (TimeUtil.formatDisplay(mTimeStamp)).replace("   ", " ")
                    .substring(5, 17);
        } else {
            // Yesterday and the day before are found by stepping the calendar back, so their
            // day-of-month values are correct across month starts.
            int today = nowTime.get(Calendar.DAY_OF_MONTH);
            nowTime.add(Calendar.DAY_OF_MONTH, -1);
            int yesterday = nowTime.get(Calendar.DAY_OF_MONTH);
            nowTime.add(Calendar.DAY_OF_MONTH, -1);
            int ysyesterday = nowTime.get(Calendar.DAY_OF_MONTH);
            if (selectDate.get(Calendar.DAY_OF_MONTH) == today) {// today
                builder.insert(0, getString(R.string.history_today));
                timeStr = builder.toString();
            } else if (selectDate.get(Calendar.DAY_OF_MONTH) == yesterday) {// yesterday
                builder.insert(0, getString(R.string.history_yesterday));
                timeStr = builder.toString();
            } else if (selectDate.get(Calendar.DAY_OF_MONTH) == ysyesterday) {// The day before yesterday
                builder.insert(0, getString(R.string.history_the_day_before_yesterday));
                timeStr = builder.toString();
            } else {
                timeStr = (TimeUtil.formatDisplay(mTimeStamp)).replace("   ", " ").substring(5, 17);
            }
        }
        return timeStr;
    }


    /**
     * Moves points whose drop field is not -1000 into dropPoints, skipping the first point. After
     * a removal, i steps back, so the point that shifts into i is checked too.
     */
    private void collectDropPoints() {
        // distanceFilteredPoints is emptied here so isNoisyPoint only sees removals from the
        // current filter pass.
        dropPoints.clear();
        distanceFilteredPoints.clear();
        for (int i = 1; i < tracePoints.size(); i++) {
            if (tracePoints.get(i).drop != -1000) {
                dropPoints.add(tracePoints.get(i));
                tracePoints.remove(i);
                i--;
            }
        }
    }


    private void queryTraceSegments() {
        // Falls back to drawing the uncorrected points when there is nothing to correct.
        if (traceSegments.size() == 0 || traceSegments == null) {
            LogUtil.debug("Trace grasp list is empty!");
            app.writeTraceLog("Trace grasp list is empty!");
            rebuildPlaybackPoints();
            return;
        }

        // Each segment gets its own client and a distinct id (1000 + i), so markSegmentDone can
        // tell the asynchronous results apart.
        if (segmentRanges.size() > 1) {
            for (int i = 0; i < traceSegments.size(); i++) {
                LBSTraceClient traceClient;
                try {
                    // Construction failures are rethrown unchecked and stop the flow.
                    traceClient = new LBSTraceClient(getApplicationContext());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // 每段使用不同的id
                segmentRanges.get(i).traceId = traceServiceId + i;
                // The traceId is stored before the request is sent, so a fast callback already
                // finds its segment.
                traceClient.queryProcessedTrace(segmentRanges.get(i).traceId,
                        traceSegments.get(i), traceCorrectionMode, HistoryTraceActivity.this);
                LogUtil.debug("queryProcessedTrace id =" + segmentRanges.get(i).traceId + " list size = "
                        + traceSegments.get(i).size());
                app.writeTraceLog(traceSegments.get(i).toString());
            }
        } else {
            LBSTraceClient traceClient;
            try {
                traceClient = new LBSTraceClient(getApplicationContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A single segment uses the base id 1000 directly.
            traceClient.queryProcessedTrace(traceServiceId, traceSegments.get(0),
                    traceCorrectionMode, HistoryTraceActivity.this);
            segmentRanges.get(0).traceId = traceServiceId;
            LogUtil.debug("grasp listsrc size = " + traceSegments.get(0).size());
        }

        // The bottom panel shows the loading state until markSegmentDone redraws.
        showBottomStatus(BottomStatus.GETTING_DATA);
    }

    // 绘制轨迹和坐标信息
    private void drawTrace() {
        // Resets the marker and playback collections that this drawing pass fills again.
        markers.clear();
        markerOptionsList.clear();
        stayMarkers.clear();
        polylinePoints.clear();
        playedPoints.clear();
        // The trace polyline style is 16 * screenScale wide with a translucent fill color.
        polylineOptions = new PolylineOptions().width(screenScale * 16).color(0x9912E5BB);
        polylineOptions.visible(true);
        // With no trace points, only zone circles and an empty polyline are added.
        if (tracePoints.size() > 0) {
            for (int i = 0; i < tracePoints.size(); i++) {
                addTransparentMarkerOption(tracePoints.get(i));
            }
            // The true argument of addMarkers moves the camera to fit all markers, then
            // aMap.clear() removes them again, so only the camera change remains.
            aMap.addMarkers(markerOptionsList, true);
            // clear() removes every overlay, so all lines, markers and circles below are added
            // anew.
            aMap.clear();
            try {
                // Pauses the calling thread for 500 ms between framing and drawing.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Trace line
            for (int i = 0; i < displayPoints.size() - 1; i++) {
                // Every display point except the last gets a marker aimed at its successor; the
                // last gets the end-point treatment.
                addTraceMarker(displayPoints.get(i), displayPoints.get(i + 1));
            }
            if (displayPoints.size() > 0) {
                addTraceMarker(displayPoints.get(displayPoints.size() - 1), null);
            }
            // Corrected points are invisible, so a corrected first or last point gets an extra
            // visible dot from addEndpointMarker.
            if (displayPoints.size() > 1 && !displayPoints.get(0).visible) {
                addEndpointMarker(displayPoints.get(0), displayPoints.get(1));
            }
            if (displayPoints.size() > 0 && !displayPoints.get(displayPoints.size() - 1).visible) {
                addEndpointMarker(displayPoints.get(displayPoints.size() - 1), null);
            }

            if (stayPoints.size() > 0) {
                addStayMarkers();
            }
            // Drop markers are drawn only when the "drop_display" preference is 1.
            if (app.getIntValue("drop_display", 0) == 1) {
                addDropMarkers();
            }

            // The trace line is built from displayPoints, so in grasp mode it follows the
            // corrected points.
            for (int i = 0; i < displayPoints.size(); i++) {
                polylinePoints.add(displayPoints.get(i).position);
            }
            polylineOptions.setPoints(polylinePoints);

            // Without display points the device marker falls back to the first trace point.
            if (displayPoints.size() > 0) {
                showCurrentMarker(displayPoints.get(0));
            } else {
                // 没有可以显示内容的最初展示位置
                showCurrentMarker(tracePoints.get(0));
            }
        }
        addSecurityCircles();
        // The line's z-index 3 keeps it level with the markers and under the playback line, which
        // uses 9.
        tracePolyline = aMap.addPolyline(polylineOptions);
        tracePolyline.setZIndex(3);

        // Fits the camera to the new trace 200 ms later through message 1.
        if (uiHandler != null) {
            uiHandler.sendEmptyMessageDelayed(1, 200);
        }
    }


    /**
     * Shown for corrected points, which carry no address or type of their own.
     */
    private void showGraspingHint() {
        bottomTitleText.setText(getResources().getString(R.string.trace_grasp_bottom_txt));
        bottomTipsText.setText("");
    }


    /**
     * Each drop marker carries its timestamp, which onMarkerClick matches against dropPoints.
     */
    private void addDropMarkers() {
        for (int i = 0; i < dropPoints.size(); i++) {
            MarkerOptions option = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_point_0))
                    .position(dropPoints.get(i).position).setFlat(true)
                    .anchor((float) 0.5, (float) 0.5).zIndex(3);

            Marker dropMarker = aMap.addMarker(option);
            dropMarker.setObject(dropPoints.get(i).timestamp);
            dropMarkers.add(dropMarker);
        }
    }


    /**
     * Debug-only cell filter. It first removes interior cell fixes with a radius of 3000 m or
     * more, then lets collectNearbyCellPoints remove runs of neighbouring cell fixes.
     */
    private void filterCellTowerPoints() {
        // Filter the cell tower points with too large radius.
        for (int i = 1; i < tracePoints.size() - 1; i++) {
            if (tracePoints.get(i).type.equals("C") && tracePoints.get(i).radius >= 3000) {
                tracePoints.remove(i);
                i--;// Reset loop index.
            }
        }

        // Filter cell tower points adjacent to each other.
        for (int i = 1; i < tracePoints.size() - 1; i++) {
            if (tracePoints.get(i).type.equals("C")) {
                cellPoints.add(tracePoints.get(i));
                collectNearbyCellPoints(tracePoints.get(i), i + 1);
            }
        }
    }


    /**
     * Adds one marker per stay point, visible only at zoom 17 or above. onCameraChangeFinish swaps
     * the icon as the zoom changes, and the timestamp object lets onMarkerClick find the point.
     */
    private void addStayMarkers() {
        for (int i = 0; i < stayPoints.size(); i++) {
            MarkerOptions option = new MarkerOptions();
            option.setFlat(true);
            option.anchor((float) 0.5, (float) 0.5);
            option.zIndex(3);
            option.position(stayPoints.get(i).position);

            if (selectedZoom >= 17) {
                option.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.starting_point_1_fade));
            } else {
                option.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.transparent));
            }

            Marker marker = aMap.addMarker(option);
            marker.setObject(stayPoints.get(i).timestamp);
            stayMarkers.add(marker);
            markers.add(marker);
        }
    }


    /**
     * Moves playback straight to tp, which must be in displayPoints. Going forward appends the
     * positions after playbackIndex up to tp. Going back removes the positions from tp + 1 to
     * playbackIndex from playedPoints.
     */
    private void seekToPoint(PathPoint tp) {
        int position = displayPoints.indexOf(tp);
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        if (position >= playbackIndex) {
            for (int i = playbackIndex + 1; i <= position; i++) {
                points.add(displayPoints.get(i).position);
            }
            playedPoints.addAll(points);
        } else {
            for (int i = position + 1; i <= playbackIndex; i++) {
                points.add(displayPoints.get(i).position);
            }
            // removeAll drops every entry equal to one of those positions.
            playedPoints.removeAll(points);
        }
        playbackPolyline.setPoints(playedPoints);
        currentMarker.setToTop();
        currentMarker.setPosition(displayPoints.get(position).position);
        playbackIndex = position;
        // Updated last; setProgress from code is not a user change, so onProgressChanged does not
        // redo the move.
        seekBar.setProgress(position);
    }

    /**
     * Chooses which list to show, redraws the map from it and rebuilds the playback path.
     */
    private void rebuildPlaybackPoints() {

        displayPoints.clear();
        // The corrected list is used only in grasp mode and only after a complete correction has
        // filled graspTracePoints.
        if (!graspMode || traceSegments.size() == 0 || graspTracePoints.size() == 0) {
            // 不纠偏
            displayPoints.addAll(normalTracePoints);
        } else {
            displayPoints.addAll(graspTracePoints);
        }

        // With no trace points nothing is drawn, and the seek bar and playback line keep their old
        // state.
        if (tracePoints.size() == 0) {
            return;
        }

        if (tracePoints.size() > 0) {
            drawTrace();
        }

        linePoints.clear();
        if (displayPoints.size() > 0) {
            // Uncorrected points get a null separator, their position and interpolated points
            // toward the next point; corrected points (smoothFlag 1) are dense already and are
            // added as they are.
            for (int i = 0; i < displayPoints.size() - 1; i++) {
                if (displayPoints.get(i).smoothFlag != 1) {
                    // add null point to fix dump line.
                    linePoints.add(null);
                    linePoints.add(displayPoints.get(i).position);
                    // Interpolate among original points.
                    interpolatePoints(displayPoints.get(i).position,
                            displayPoints.get(i + 1).position);
                } else {
                    linePoints.add(displayPoints.get(i).position);
                }
            }
            // The last display point always closes the path after a separator.
            linePoints.add(null);
            linePoints.add(displayPoints.get(displayPoints.size() - 1).position);
            // addPlaybackLine resets the seek bar to the new displayPoints length, so the bar and
            // the list stay in step.
            addPlaybackLine();
        }
    }


    /**
     * Shows a drop point's address and time with a DROP label instead of the trace-point tips.
     */
    private void showDropPoint(int num) {
        String tmp = dropPoints.get(num).addressDesc;
        bottomTitleText.setText(tmp);
        tmp = formatTraceTime(dropPoints.get(num).timestamp);
        tmp = tmp + "  " + "DROP";
        bottomTipsText.setText(tmp);
    }


    /**
     * Returns the heading from latLng1 to latLng2 in degrees, growing counter-clockwise from
     * north. North is 0, west 90, south 180 and east -90. For example, equal northward and
     * eastward steps give atan(1) = 45, plus 0, minus 90, so -45.
     */
    private double bearingBetween(LatLng latLng1, LatLng latLng2) {
        double temp = slopeBetween(latLng1, latLng2);
        // A vertical line has no finite slope, so it is handled separately: up is 0 and down is
        // 180.
        if (temp == Double.MAX_VALUE) {
            if (latLng2.latitude > latLng1.latitude) {
                return 0;
            } else {
                return 180;
            }
        } else {
            float factor;
            // When the longitude decreases, 180 is added, which moves the result into the
            // opposite half-turn.
            if (latLng2.longitude < latLng1.longitude) {
                factor = 180;
            } else {
                factor = 0;
            }
            // The arctangent alone covers only -90 to 90; adding 180 for westward moves covers the
            // other half.
            return Math.atan(temp) / Math.PI * 180 + factor - 90;
        }
    }


    /**
     * Builds the day list for the selected range from selectedDate backwards, including that day:
     * range 1 gives 3 keys and range 2 gives 5. Any other range requests only selectedDateKey.
     */
    private void requestRecentDays() {
        DateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        String[] days = null;
        if (dayRange == 1) { // Request three days back
            days = new String[3];
            for (int i = 0; i < 3; i++) {
                String timeStr = format1.format(calendar.getTime()).toString();
                days[i] = timeStr.substring(0, 8);

                calendar.add(Calendar.DATE, -1);// Back to the front one day
            }
        } else if (dayRange == 2) { // Request five days back
            days = new String[5];
            for (int i = 0; i < 5; i++) {
                String timeStr = format1.format(calendar.getTime()).toString();
                days[i] = timeStr.substring(0, 8);

                calendar.add(Calendar.DATE, -1);// Back to the front one day
            }
        } else {
            // Range 0 uses selectedDateKey, which is set together with selectedDate.
            days = new String[1];
            days[0] = selectedDateKey;
        }
        requestTraceDataByDay(days);
    }


    private void computeScreenScale() {
        int h = getWindowManager().getDefaultDisplay().getWidth();
        int v = getWindowManager().getDefaultDisplay().getHeight();
        float n1 = h / 1080.0f;
        float n2 = v / 1920.0f;
        if (n1 <= n2) {
            screenScale = n1;
        } else {
            screenScale = n2;
        }
    }


    /**
     * Sends command 50051 for the given day keys; the answer arrives in onResponse as CID 50052.
     */
    private void requestTraceDataByDay(String[] day) {
        LogUtil.info(logTag + "  getHistoryTraceDataByDay begin");
        RequestState state = new RequestState();
        // Requests time out after 20 seconds.
        state.setTimeout(20 * 1000);
        state.setCallback(this);
        JSONObject json = new JSONObject();
        json.put("EID", account.getEid());
        json.put("Date", day);
        // The serial number is TimeUtil.now() truncated to an int, so only its low 32 bits are
        // kept.
        int SN = Long.valueOf(TimeUtil.now()).intValue();
        state.setResponse(JsonMessages.buildRequest(50051, SN, app.getSessionId(), json));
        // Nothing is sent, and no dialog is shown, while the network service is null.
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(state);
            // The loading dialog cannot be dismissed by touching outside it; onResponse, the
            // delayed message 2 or onDestroy closes it.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTouchOutsideCancelable(false);
                loadingDialog.showState(1, getResources().getString(R.string.upload_data_by_now));
                loadingDialog.show();// Show loading dlg
            }
        }
    }


    /**
     * Loads a past day from the local cache and runs the same pipeline as onResponse. No cache
     * entry, or an empty list, falls back to a network request for that day. The cache was written
     * from sorted points, so no sort is needed.
     */
    private void loadCachedTrace(String date) {
        // Clear the container firstly.
        tracePoints.clear();
        // The cached string is the JSON written by cacheTraceByDay, with a "time" key and a "list"
        // array.
        String cachedTrance = TraceCacheStore.getInstance(this).query(account.getEid(), date);
        if (cachedTrance != null && !cachedTrance.equals("")) {
            resetCounters();

            JSONArray list = (JSONArray) ((JSONObject) JSONValue.parse(cachedTrance)).get("list");
            for (int i = 0; i < list.size(); i++) {
                PathPoint point = new PathPoint();
                JSONObject cacheJSON = (JSONObject) list.get(i);
                // direction
                point.direction = (Double) cacheJSON.get("direction");
                // Timestamp
                point.timestamp = (String) cacheJSON.get("mTimeStamp");
                // Security zone type
                point.efenceType = (Integer) cacheJSON.get("iEFIDType");
                // Location type
                point.locType = (Integer) cacheJSON.get("loctype");
                // Angle
                point.angle = (Double) cacheJSON.get("angle");
                // Security zone name
                point.efenceName = (String) cacheJSON.get("efenceName");
                // Interval
                point.interval = (Integer) cacheJSON.get("inteval");
                // SOS type
                point.sosType = (Integer) cacheJSON.get("iSosType");
                // Address description
                point.addressDesc = (String) cacheJSON.get("mAddressDesc");
                // Location
                point.position = new LatLng(((Double) cacheJSON.get("mLat")).doubleValue(),
                        ((Double) cacheJSON.get("mLng")).doubleValue());
                // Radius
                point.radius = (Integer) cacheJSON.get("radius");
                // Speed
                point.speed = (Double) cacheJSON.get("speed");
                // Type
                point.type = (String) cacheJSON.get("type");
                // Visible
                point.visible = (Boolean) cacheJSON.get("visible");
                // drop
                if (cacheJSON.containsKey("drop")) {
                    // drop is read only when the key is present; otherwise the point keeps
                    // PathPoint's default.
                    point.drop = (Integer) cacheJSON.get("drop");
                }
                // inZone
                point.inZone = (String) cacheJSON.get("in_zone");
                // Security zone parse
                if (cacheJSON.containsKey("secInf")) {
                    JSONObject secInf = (JSONObject) cacheJSON.get("secInf");
                    GeoFence securityZone = new GeoFence();
                    securityZone.desc = (String) secInf.get("secInf_desc");
                    securityZone.efid = (String) secInf.get("secInf_id");
                    securityZone.latitude = (Double) secInf.get("secInf_lat");
                    securityZone.longitude = (Double) secInf.get("secInf_lng");
                    securityZone.name = (String) secInf.get("secInf_name");
                    securityZone.radius = (Integer) secInf.get("secInf_radius");
                    securityZone.timestamp = (String) secInf.get("secInf_timestamp");
                    point.securityZone = securityZone;
                    // Cached zones go through addSecurityZone, so they still get circles on the
                    // map.
                    addSecurityZone(securityZone);
                }
                tracePoints.add(point);
                countSourceType(point.type);
            }

            // Check the trace data.
            if (list.size() == 0) {
                // An empty cached day is treated like a missing one and fetched from the server.
                showBottomStatus(BottomStatus.GETTING_DATA);
                requestTraceDataByDay(new String[] {date});
                return;
            }
            // totalCount here is the number of cached points, not the size of a server response.
            totalCount = tracePoints.size();
            computeBearings();
            collectDropPoints();
            // Reset after drop points are removed, matching onResponse.
            pendingPointCount = tracePoints.size();
            // plot Cell Filter
            if (debugCellFilter) {
                filterCellTowerPoints();
            }

            // Filter bad data.
            if (!debugShowAllDots) {
                // The raw snapshot and the filter order below must match onResponse so the stage
                // counters mean the same thing.
                rawTracePoints.addAll(tracePoints);
                int firstForCnt = tracePoints.size();
                // Each counter is the size drop of one stage. For example, 100 points becoming 98
                // after the speed filter and 90 after the distance filter give speedFiltered 2 and
                // firstDistanceFiltered 8.
                filterSpeedOutliers();
                speedFiltered = firstForCnt - tracePoints.size();
                filterCloseDistance();
                firstDistanceFiltered = firstForCnt - speedFiltered - tracePoints.size();
                LogUtil.debug("first dis filter :" + firstDistanceFiltered);

                filterCellPoints();
                cellFiltered = firstForCnt - speedFiltered - firstDistanceFiltered - tracePoints.size();
                LogUtil.debug("cell filter :" + cellFiltered);
                correctAngleJumps();
                angleFiltered = firstForCnt - speedFiltered - firstDistanceFiltered - cellFiltered - tracePoints.size();
                LogUtil.debug("ang filter :" + angleFiltered);
                filterCloseDistance();
                secondDistanceFiltered = firstForCnt - speedFiltered - firstDistanceFiltered - cellFiltered
                        - angleFiltered - tracePoints.size();
                LogUtil.debug("second dis filter :" + secondDistanceFiltered);

                // filter drift
                filterDriftPoints();
                cellAngleFiltered = firstForCnt - speedFiltered - firstDistanceFiltered - cellFiltered - angleFiltered
                        - secondDistanceFiltered - tracePoints.size();
                LogUtil.debug("cellang filter :" + cellAngleFiltered);

                filterCloseDistance();
                thirdDistanceFiltered = firstForCnt - speedFiltered - firstDistanceFiltered - cellFiltered
                        - angleFiltered - secondDistanceFiltered - cellAngleFiltered - tracePoints.size();
                LogUtil.debug("third dis filter :" + thirdDistanceFiltered);

                filteredCount = firstForCnt - tracePoints.size();
            }
            // Needs at least one point left, since it always adds the last trace point.
            splitNormalPoints();
            normalTracePoints.clear();
            normalTracePoints.addAll(displayPoints);
            graspTracePoints.clear();

            LogUtil.debug("linepoints before prepare :" + displayPoints.size());
            // In grasp mode drawing waits for the correction callbacks; otherwise it is posted to
            // the UI thread.
            if (graspMode) {
                estimateSpeeds();
                prepareTraceSegments();
            } else {

                // Posting runs the drawing on the handler's thread after the current work returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Prepare the map canvas.
                        rebuildPlaybackPoints();
                        if (displayPoints.size() > 0) {
                            if (refreshButton.getVisibility() == View.VISIBLE)
                                refreshButton.setVisibility(View.GONE);
                            updateBottomInfo(displayPoints.get(0).position);// 底部标签更新
                        } else {
                            // show no data tips.
                            showBottomStatus(BottomStatus.NO_DATA);
                        }
                    }
                });
            }
        } else {
            // No cache entry at all: the day is requested from the server.
            showBottomStatus(BottomStatus.GETTING_DATA);// Show loading status.
            requestTraceDataByDay(new String[] {date});
        }
    }

    /**
     * Returns the latitude change per longitude change, or Double.MAX_VALUE as a marker for a
     * vertical line.
     */
    private double slopeBetween(LatLng latLng1, LatLng latLng2) {
        if (latLng2.longitude == latLng1.longitude) {
            return Double.MAX_VALUE;
        }
        return (latLng2.latitude - latLng1.latitude) / (latLng2.longitude - latLng1.longitude);
    }


    /**
     * Works in integer micro-degrees, so latitude and longitude are multiplied by 10^6 and the
     * distance and step are in millionths of a degree, not meters. With the default step of 800, a
     * gap of 24000 gives pointNum 30. That is above 10, so factor is 3, pointNum drops to 10 and
     * the step becomes 2400 for this call only; the field keeps its value for later calls.
     */
    private void interpolatePoints(LatLng point1, LatLng point2) {
        // The longitude and latitude multiply 1000000(10^6) to judge.
        long point1X, point1Y, point2X, point2Y;
        // Truncating to long keeps six decimal places of each coordinate.
        point1X = (long) (point1.latitude * 1000000);
        point1Y = (long) (point1.longitude * 1000000);
        point2X = (long) (point2.latitude * 1000000);
        point2Y = (long) (point2.longitude * 1000000);
        long lineLength = 0;
        long dirX = point2X - point1X;// The direction X
        long dirY = point2Y - point1Y;
        // Squared micro-degree differences stay below about 1.3e17, well inside the long range.
        lineLength = (long) Math.sqrt(dirX * dirX + dirY * dirY); // Line distance
        long step = interpolateStep;
        long pointNum = lineLength / step;
        // Gaps of ten steps or fewer are unchanged; for example, 5000 micro-degrees gives 6 points
        // at 800, 1600 through 4800.
        if (pointNum > 10) {
            // Keep at most about ten points, enlarge the step
            long factor = (int) (pointNum / 10);
            pointNum /= factor;
            step = step * factor;
        }
        // Identical endpoints give lineLength 0 and pointNum 0, so the loop and its division never
        // run.
        for (long i = 1; i <= pointNum; i++) {
            // Integer arithmetic truncates each new coordinate toward point1.
            long x = point1X + step * i * dirX / lineLength;// New X.
            long y = point1Y + step * i * dirY / lineLength;// New Y.
            LatLng point3 = new LatLng((double) x / 1000000, (double) y / 1000000);
            linePoints.add(point3);
        }
    }


    /**
     * Sends command 50041 for the given day keys; the answer arrives in onResponse as CID 50042.
     */
    private void requestTraceCountByDay(String[] days) {
        LogUtil.info(logTag + "  getTraceCounterGroupByDay begin");
        RequestState state = new RequestState();
        state.setTimeout(20 * 1000);
        state.setCallback(this);
        JSONObject json = new JSONObject();
        json.put("EID", account.getEid());
        json.put("Days", days);
        int SN = Long.valueOf(TimeUtil.now()).intValue();
        state.setResponse(JsonMessages.buildRequest(50041, SN, app.getSessionId(), json));
        if (app.getNetService() != null)
            app.getNetService().sendRequest(state);
    }


    /**
     * Screens at least 1440 by 2560 pixels get a padding base of 60 instead of 20.
     */
    private void updateMapPadding() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (width >= 1440 && height >= 2560) {
            cameraPadding = 60;
        } else {
            cameraPadding = 20;
        }
    }


    /**
     * Builds the point's own GeoFence from a zone JSON object and adds it to securityZones unless
     * a zone with the exact same center exists. In that case the stored zone keeps the larger
     * radius. The point always keeps its own radius.
     */
    private void parseSecurityZone(JSONObject efenceJSONObject, String timestamp,
            PathPoint tracePoint) {
        // Security zone parse
        int radius = (Integer) efenceJSONObject.get("Radius");
        String name = (String) efenceJSONObject.get("Name");
        String efId = (String) efenceJSONObject.get("EFID");
        Double lat = (Double) efenceJSONObject.get("Lat");
        Double lng = (Double) efenceJSONObject.get("Lng");
        String desc = (String) efenceJSONObject.get("Desc");
        LatLng pos = new LatLng(lat.doubleValue(), lng.doubleValue());
        boolean isDuplicate = false;
        for (int j = 0; j < securityZones.size(); j++) {
            LatLng sec = new LatLng(securityZones.get(j).latitude.doubleValue(),
                    securityZones.get(j).longitude.doubleValue());
            if (sec.equals(pos)) {
                isDuplicate = true;
                // Keep the larger radius
                if (securityZones.get(j).radius < radius) {
                    securityZones.get(j).radius = radius;
                }
                break;
            }
        }
        GeoFence securityZone = new GeoFence();
        securityZone.efid = efId;
        securityZone.latitude = lat;
        securityZone.longitude = lng;
        securityZone.name = name;
        securityZone.radius = radius;
        securityZone.desc = desc;
        securityZone.timestamp = timestamp;
        tracePoint.securityZone = securityZone;
        if (!isDuplicate) {
            securityZones.add(securityZone);
        }
    }


    /**
     * Used on the cache path. Only the first stored zone is checked for a duplicate center, and on
     * a match it keeps the smaller radius, the opposite of parseSecurityZone.
     */
    private void addSecurityZone(GeoFence securityZone) {
        LatLng pos = new LatLng(securityZone.latitude.doubleValue(), securityZone.longitude.doubleValue());
        boolean isDuplicate = false;
        // Only the first zone is compared
        if (securityZones.size() > 0 && pos.equals(new LatLng(securityZones.get(0).latitude.doubleValue(),
                securityZones.get(0).longitude.doubleValue()))) {
            // Minimum radius
            if (securityZones.get(0).radius > securityZone.radius) {
                securityZones.get(0).radius = securityZone.radius;
            }
            isDuplicate = true;
        }
        if (!isDuplicate) {
            securityZones.add(securityZone);
        }
    }


    /**
     * Aims each display point but the last at its successor; the last keeps its previous angle.
     */
    private void computeBearings() {
        for (int i = 0; i < displayPoints.size() - 1; i++) {
            displayPoints.get(i).angle = bearingBetween(displayPoints.get(i).position,
                    displayPoints.get(i + 1).position);
        }
    }


    /**
     * Decodes each icon resource and draws it onto a new bitmap of the same size and config,
     * giving mutable copies that later calls copy again for each marker. The three device bitmaps
     * come from the same drawable.
     */
    private void loadStartBitmaps() {
        Paint toBeFilledPaint = new Paint();
        toBeFilledPaint.setColor(Color.BLACK);
        Matrix matrix = new Matrix();

        Bitmap inputBitmap1 = BitmapFactory.decodeResource(getResources(),
                R.drawable.starting_point_1);
        startPoint1Bitmap = Bitmap.createBitmap(inputBitmap1.getWidth(),
                inputBitmap1.getHeight(), inputBitmap1.getConfig());
        // Create the new bitmap object
        drawCanvas = new Canvas(startPoint1Bitmap);
        drawCanvas.drawBitmap(inputBitmap1, matrix, toBeFilledPaint);

        Bitmap inputBitmap2 = BitmapFactory.decodeResource(getResources(),
                R.drawable.starting_point_2);
        startPoint2Bitmap = Bitmap.createBitmap(inputBitmap2.getWidth(),
                inputBitmap2.getHeight(), inputBitmap2.getConfig());
        drawCanvas = new Canvas(startPoint2Bitmap);
        drawCanvas.drawBitmap(inputBitmap2, matrix, toBeFilledPaint);

        Bitmap inputBitmap3 = BitmapFactory.decodeResource(getResources(),
                R.drawable.starting_point_3);
        startPoint3Bitmap = Bitmap.createBitmap(inputBitmap3.getWidth(),
                inputBitmap3.getHeight(), inputBitmap3.getConfig());
        drawCanvas = new Canvas(startPoint3Bitmap);
        drawCanvas.drawBitmap(inputBitmap3, matrix, toBeFilledPaint);

        Bitmap inputBitmap4 = BitmapFactory.decodeResource(getResources(),
                R.drawable.starting_point_4);
        startPoint4Bitmap = Bitmap.createBitmap(inputBitmap4.getWidth(),
                inputBitmap4.getHeight(), inputBitmap4.getConfig());
        drawCanvas = new Canvas(startPoint4Bitmap);
        drawCanvas.drawBitmap(inputBitmap4, matrix, toBeFilledPaint);

        Bitmap inputBitmap5 = BitmapFactory.decodeResource(getResources(),
                R.drawable.starting_point_5);
        startPoint5Bitmap = Bitmap.createBitmap(inputBitmap5.getWidth(),
                inputBitmap5.getHeight(), inputBitmap5.getConfig());
        drawCanvas = new Canvas(startPoint5Bitmap);
        drawCanvas.drawBitmap(inputBitmap5, matrix, toBeFilledPaint);

        Bitmap inputBitmap6 = BitmapFactory.decodeResource(getResources(),
                R.drawable.starting_point_6);
        startPoint6Bitmap = Bitmap.createBitmap(inputBitmap6.getWidth(),
                inputBitmap6.getHeight(), inputBitmap6.getConfig());
        drawCanvas = new Canvas(startPoint6Bitmap);
        drawCanvas.drawBitmap(inputBitmap6, matrix, toBeFilledPaint);
        Bitmap inputBitmap7 = BitmapFactory.decodeResource(getResources(),
                R.drawable.track_point);
        trackPointBitmap = Bitmap.createBitmap(inputBitmap7.getWidth(),
                inputBitmap7.getHeight(), inputBitmap7.getConfig());
        drawCanvas = new Canvas(trackPointBitmap);
        drawCanvas.drawBitmap(inputBitmap7, matrix, toBeFilledPaint);
        Bitmap inputBitmap8 = BitmapFactory.decodeResource(getResources(),
                R.drawable.track_end_point);
        trackEndPointBitmap = Bitmap.createBitmap(inputBitmap8.getWidth(),
                inputBitmap8.getHeight(), inputBitmap8.getConfig());
        drawCanvas = new Canvas(trackEndPointBitmap);
        drawCanvas.drawBitmap(inputBitmap8, matrix, toBeFilledPaint);
        Bitmap inputBitmap9 = BitmapFactory.decodeResource(getResources(),
                R.drawable.history_track_device);
        deviceBitmap = Bitmap.createBitmap(inputBitmap9.getWidth(), inputBitmap9.getHeight(),
                inputBitmap9.getConfig());
        drawCanvas = new Canvas(deviceBitmap);
        drawCanvas.drawBitmap(inputBitmap9, matrix, toBeFilledPaint);

        Bitmap inputBitmap10 = BitmapFactory.decodeResource(getResources(),
                R.drawable.history_track_device);
        selectedDeviceBitmap = Bitmap.createBitmap(inputBitmap10.getWidth(),
                inputBitmap10.getHeight(), inputBitmap10.getConfig());
        drawCanvas = new Canvas(selectedDeviceBitmap);
        drawCanvas.drawBitmap(inputBitmap10, matrix, toBeFilledPaint);

        Bitmap inputBitmap11 = BitmapFactory.decodeResource(getResources(),
                R.drawable.history_track_device);
        playbackDeviceBitmap = Bitmap.createBitmap(inputBitmap11.getWidth(),
                inputBitmap11.getHeight(), inputBitmap11.getConfig());
        drawCanvas = new Canvas(playbackDeviceBitmap);
        drawCanvas.drawBitmap(inputBitmap11, matrix, toBeFilledPaint);

        // fade
        Bitmap inputBitmap12 = BitmapFactory.decodeResource(getResources(),
                R.drawable.starting_point_1_fade);
        fadeStartPointBitmap = Bitmap.createBitmap(inputBitmap12.getWidth(),
                inputBitmap12.getHeight(), inputBitmap12.getConfig());
        drawCanvas = new Canvas(fadeStartPointBitmap);
        drawCanvas.drawBitmap(inputBitmap12, matrix, toBeFilledPaint);

    }


    /**
     * Gets the map once, turns off zoom controls, rotation and tilt, and registers the marker,
     * click and camera listeners. It empties the marker lists and centers on the watch's last
     * known location, if any, at zoom 16.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            aMap.getUiSettings().setTiltGesturesEnabled(false);
            aMap.setOnMarkerClickListener(this);// 添加点击marker监听事件
            aMap.setOnMapClickListener(this);// 对amap添加单击地图事件监听器
            aMap.setOnCameraChangeListener(this);

        }
        LogUtil.info(logTag + "  AMap ver: " + AMap.getVersion());
        if (markerOptionsList == null)
            markerOptionsList = new ArrayList<MarkerOptions>();
        markerOptionsList.clear();
        if (markers == null)
            markers = new ArrayList<Marker>();
        if (stayMarkers == null) {
            stayMarkers = new ArrayList<Marker>();
        }
        markers.clear();
        if (account.getLocation() != null && account.getLocation().getLatLng() != null) {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(account.getLocation().getLatLng()));
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));// The default zoom
    }


    /**
     * Starts a fresh playback line at the first display point and sets the seek bar to one step
     * per display point. With no display points the bar is disabled instead.
     */
    private void addPlaybackLine() {
        if (displayPoints.size() == 0) {
            seekBar.setEnabled(false);
            return;
        }
        playedPoints.clear();
        playbackIndex = 0;
        seekBar.setMax(displayPoints.size() - 1);
        seekBar.setProgress(0);
        PolylineOptions polylineOptions = new PolylineOptions()
                .color(getResources().getColor(R.color.color_14)).width(screenScale * 16);
        // Its z-index 9 is higher than the trace line's 3, so the played part is drawn over it.
        playbackPolyline = aMap.addPolyline(polylineOptions);
        playedPoints.add(displayPoints.get(0).position);
        playbackPolyline.setPoints(playedPoints);
        playbackPolyline.setZIndex(9);
    }


    private long parseTimeMillis(String date) {
        return TimeUtil.toMillis(date);
    }


    /**
     * Fills zero speeds with the speed from the previous point in km/h. The modulo keeps the gap
     * within one day. For example, 500 m in 60 s is 0.5 km over 1/60 h, so 30 km/h, and a 25 h gap
     * counts as 1 h.
     */
    private void estimateSpeeds() {
        for (int i = 1; i < displayPoints.size(); i++) {
            // speed must be non-null here, since it is unboxed; a zero time gap gives Infinity.
            if (displayPoints.get(i).speed.doubleValue() == 0.0) {
                float distance = AMapUtils.calculateLineDistance(displayPoints.get(i).position,
                        displayPoints.get(i - 1).position);
                Date date1 = TimeUtil.parseDate(displayPoints.get(i).timestamp);
                Date date2 = TimeUtil.parseDate(displayPoints.get(i - 1).timestamp);
                double hour = (date1.getTime() - date2.getTime()) / 1000.0 % 86400.0 / 3600.0;
                displayPoints.get(i).speed = distance / 1000.0 / hour;
            }
        }
    }


    /**
     * Score step for smoothSegmentSpeeds by speed in km/h: 0 to 1 gives -3, over 1 to 3 gives -2,
     * over 3 to 5 gives -1, over 5 to 20 gives +1, over 20 to 60 gives +2 and above 60 gives +3.
     * Negative speeds give 0.
     */
    private int speedWeight(double speed) {
        int weight = 0;
        if (speed > 5 && speed <= 20) {
            weight = 1;
        } else if (speed > 3 && speed <= 5) {
            weight = -1;
        } else if (speed > 1 && speed <= 3) {
            weight = -2;
        } else if (speed >= 0 && speed <= 1) {
            weight = -3;
        } else if (speed > 20 && speed <= 60) {
            weight = 2;
        } else if (speed > 60) {
            weight = 3;
        }
        return weight;
    }


    /**
     * Zeroes the counters shown in debug text before a new day is counted.
     */
    private void resetCounters() {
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


    /**
     * Binds the views and click listeners and creates the calendar popup and loading dialog. It
     * must run before any request, because the response handlers use these views.
     */
    private void bindViews() {

        titleLayout = (LinearLayout) findViewById(R.id.tv_title_layout);
        titleLayout.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_title);// Location
        // The title starts with the today label, which onDaySelected compares with to pick network
        // or cache.
        titleText.setText("  " + getText(R.string.history_today) + "  ");
        calendarSign = (ImageView) findViewById(R.id.calendar_sign);// Location calendar
        calendarSign.setImageDrawable(getResources().getDrawable(R.drawable.open));

        // Bottom view
        bottomTitleLayout = (RelativeLayout) findViewById(R.id.buttomtitle);
        normalBottomLayout = (LinearLayout) findViewById(R.id.nomalBottomText);
        bottomImage = (ImageView) findViewById(R.id.iv_buttomimg);
        bottomTitleText = (TextView) findViewById(R.id.iv_buttomtitle);
        bottomTipsText = (TextView) findViewById(R.id.iv_buttomtips);

        refreshButton = (Button) findViewById(R.id.refreshbutton);
        refreshButton.setOnClickListener(this);
        bottomErrorText = (TextView) findViewById(R.id.iv_buttomtitle_err);
        backLayout = (LinearLayout) findViewById(R.id.iv_title_back_layout);// Back
        backLayout.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.iv_title_back);

        traceListButton = (ImageButton) findViewById(R.id.trace_list);
        traceListButton.setOnClickListener(this);
        // zoom in and out
        zoomOutButton = (ImageButton) findViewById(R.id.zoomout);
        zoomOutButton.setOnClickListener(this);// The button bind event

        zoomInButton = (ImageButton) findViewById(R.id.zoomin);
        zoomInButton.setOnClickListener(this);
        settingButton = (ImageButton) findViewById(R.id.setting_button);
        settingButton.setOnClickListener(this);

        // onedays
        oneDayTab = (TextView) findViewById(R.id.onedays);
        oneDayTab.setTextColor(getResources().getColor(R.color.txt_blue));
        oneDayTab.setOnClickListener(this);
        threeDaysTab = (TextView) findViewById(R.id.threedays);
        threeDaysTab.setOnClickListener(this);
        fiveDaysTab = (TextView) findViewById(R.id.fivedays);
        fiveDaysTab.setOnClickListener(this);

        guideControl = (RelativeLayout) findViewById(R.id.guide_control);
        guideControl.setOnClickListener(this);
        guideFrame = (FrameLayout) findViewById(R.id.guideht);
        // The guide overlay shows until the user taps it, which stores false under
        // "first_in_histra".
        firstInHistory = app.getBooleanValue("first_in_histra", true);

        graspButton = (ImageButton) findViewById(R.id.grasp_button);
        graspButton.setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        lastPointButton = (ImageButton) findViewById(R.id.last_point);
        lastPointButton.setOnClickListener(this);
        nextPointButton = (ImageButton) findViewById(R.id.next_point);
        nextPointButton.setOnClickListener(this);
        // zoom control
        scaleLine = (ImageView) findViewById(R.id.scale_line);
        scaleText = (TextView) findViewById(R.id.scale_text);

        initCalendar();
    }


    /**
     * The calendar's dismiss listener resets the title arrow. The loading dialog reports its
     * confirm action back through onConfirm.
     */
    private void initCalendar() {
        calendarPopup = new calendarView(this, this);
        calendarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                calendarSign.setImageDrawable(getResources().getDrawable(R.drawable.open));
            }

        });
        loadingDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, this);
    }


    /**
     * Rebuilds displayPoints as a mix: uncorrected points outside the ranges are copied, and each
     * range is replaced by its returned LatLngs as new invisible PathPoints with smoothFlag 1.
     * Only the first and last of those carry timestamps, from the range's ends. For example, with
     * 10 points and ranges 2 to 4 and 7 to 8, the result is points 0 and 1, corrected run A,
     * points 5 and 6, corrected run B, then point 9.
     */
    private void rebuildPointsFromSegments() {
        rebuiltPoints.clear();
        for (int i = 0; i < segmentRanges.size(); i++) {
            if (i == 0) {
                // A first range that starts at 0 has no leading uncorrected points to copy.
                if (segmentRanges.get(0).startIndex == 0) {
                    for (int j = 0; j < segmentRanges.get(0).points.size(); j++) {
                        PathPoint point = new PathPoint();
                        point.position = new LatLng(segmentRanges.get(0).points.get(j).latitude,
                                segmentRanges.get(0).points.get(j).longitude);
                        point.visible = false;
                        point.smoothFlag = 1;

                        if (j == 0) {
                            point.timestamp = displayPoints.get(segmentRanges.get(i).startIndex).timestamp;
                        }

                        if (j == segmentRanges.get(0).points.size() - 1) {
                            point.timestamp = displayPoints.get(segmentRanges.get(i).endIndex).timestamp;
                        }
                        rebuiltPoints.add(point);
                    }
                    if (i == segmentRanges.size() - 1) {
                        for (int k = segmentRanges.get(i).endIndex + 1; k < displayPoints.size(); k++) {
                            rebuiltPoints.add(displayPoints.get(k));
                        }
                    }
                } else {
                    for (int j = 0; j < segmentRanges.get(i).startIndex; j++) {
                        rebuiltPoints.add(displayPoints.get(j));
                    }
                    for (int j = 0; j < segmentRanges.get(i).points.size(); j++) {
                        PathPoint point = new PathPoint();
                        point.position = new LatLng(segmentRanges.get(i).points.get(j).latitude,
                                segmentRanges.get(i).points.get(j).longitude);
                        point.visible = false;
                        point.smoothFlag = 1;
                        if (j == 0) {
                            point.timestamp = displayPoints.get(segmentRanges.get(i).startIndex).timestamp;
                        }

                        if (j == segmentRanges.get(0).points.size() - 1) {
                            point.timestamp = displayPoints.get(segmentRanges.get(i).endIndex).timestamp;
                        }
                        rebuiltPoints.add(point);
                    }
                    if (i == segmentRanges.size() - 1) {
                        for (int k = segmentRanges.get(i).endIndex + 1; k < displayPoints.size(); k++) {
                            rebuiltPoints.add(displayPoints.get(k));
                        }
                    }
                }
            } else {
                // Copies the uncorrected points between the previous range's end and this range's
                // start.
                for (int j = segmentRanges.get(i - 1).endIndex + 1; j < segmentRanges.get(i).startIndex; j++) {
                    rebuiltPoints.add(displayPoints.get(j));
                }
                for (int j = 0; j < segmentRanges.get(i).points.size(); j++) {
                    PathPoint point = new PathPoint();
                    point.position = new LatLng(segmentRanges.get(i).points.get(j).latitude,
                            segmentRanges.get(i).points.get(j).longitude);
                    point.visible = false;
                    point.smoothFlag = 1;
                    if (j == 0) {
                        point.timestamp = displayPoints.get(segmentRanges.get(i).startIndex).timestamp;
                    }

                    if (j == segmentRanges.get(i).points.size() - 1) {
                        point.timestamp = displayPoints.get(segmentRanges.get(i).endIndex).timestamp;
                    }
                    rebuiltPoints.add(point);
                }
                // After the last range, the remaining uncorrected points are appended.
                if (i == segmentRanges.size() - 1) {
                    for (int k = segmentRanges.get(i).endIndex + 1; k < displayPoints.size(); k++) {
                        rebuiltPoints.add(displayPoints.get(k));
                    }
                }
            }
        }
        displayPoints.clear();
        displayPoints.addAll(rebuiltPoints);
        // Appended, not replaced; callers clear graspTracePoints before a new correction pass.
        graspTracePoints.addAll(rebuiltPoints);
        computeBearings();
    }


    /**
     * Grows a run of neighbouring cell fixes from next onward. A cell fix joins only while it is
     * within 3000 m of every fix already in cellPoints. When a non-cell fix or a far cell fix ends
     * the run, every collected fix, including the starting one, is removed from tracePoints.
     * Recursion depth equals the run length.
     */
    private boolean collectNearbyCellPoints(PathPoint point, int next) {
        if (next >= tracePoints.size() && point.type.equals("C")) {
            return true;
        }
        // The run of adjacent cell tower points ends when the next point is not a close cell tower point
        boolean runEnded = true;
        if (tracePoints.get(next).type.equals("C")) {
            runEnded = false;
            for (int i = 0; i < cellPoints.size(); i++) {
                if (AMapUtils.calculateLineDistance(cellPoints.get(i).position,
                        tracePoints.get(next).position) >= 3000) {
                    runEnded = true;
                    break;
                }
            }
        }
        if (runEnded) {
            // 删掉相邻的基站点
            for (int i = 0; i < cellPoints.size(); i++) {
                tracePoints.remove(cellPoints.get(i));
            }
            cellPoints.clear();
        } else {
            // 加入到基站点列表中
            cellPoints.add(tracePoints.get(next));
            // The recursion moves one index forward, and cellPoints keeps the fixes already
            // collected.
            collectNearbyCellPoints(tracePoints.get(next), next + 1);
        }
        return runEnded;
    }


    /**
     * Splits tracePoints: zone events always go to displayPoints, and a point whose inZone is not
     * a single space goes to stayPoints unless the next point is a zone event. The last point
     * always goes to displayPoints. It expects at least one trace point and a non-null inZone on
     * every point but the last.
     */
    private void splitNormalPoints() {
        displayPoints.clear();
        stayPoints.clear();
        allPoints.clear();
        for (int i = 0; i < tracePoints.size() - 1; i++) {
            if (tracePoints.get(i).efenceType == 1 || tracePoints.get(i).efenceType == 2) {
                displayPoints.add(tracePoints.get(i));
            } else if (!tracePoints.get(i).inZone.equals(" ")
                    && tracePoints.get(i + 1).efenceType != 2
                    && tracePoints.get(i + 1).efenceType != 1) {
                stayPoints.add(tracePoints.get(i));
            } else {
                displayPoints.add(tracePoints.get(i));
            }

        }

        displayPoints.add(tracePoints.get(tracePoints.size() - 1));
        // allPoints lists display points first, then stay points, for onMarkerClick's timestamp
        // search.
        allPoints.addAll(displayPoints);
        allPoints.addAll(stayPoints);
    }

    /**
     * Marks which points in each correction range move fast enough to match to roads. A score
     * starts at 5 for each range. Slower points (under 10 km/h) add their speedWeight and are
     * locked to flag 0 once the score is -3 or lower. Faster points add theirs and are locked to
     * flag 1 once it is 13 or higher. Undecided points wait in actList until the score reaches 0
     * or 10, which settles them all.
     */
    private void smoothSegmentSpeeds() {

        for (int i = 0; i < segmentRanges.size(); i++) {
            int threshold = 5;
            List<Integer> actList = new ArrayList<Integer>();
            // The loop stops before endIndex, so the range's end point keeps its previous
            // smoothFlag.
            for (int j = segmentRanges.get(i).startIndex; j < segmentRanges.get(i).endIndex; j++) {
                // Speeds from over 5 to under 10 km/h still add +1 in this branch, since
                // speedWeight returns +1 for them.
                if (displayPoints.get(j).speed < 10) {
                    if (threshold <= -3) {
                        displayPoints.get(j).smoothFlag = 0;
                    } else {
                        // For example, from 5, a 2 km/h point gives 3 and waits, then a 0.5 km/h
                        // point gives 0, which sets flag 0 on both.
                        threshold += speedWeight(displayPoints.get(j).speed);
                        if (threshold <= 0) {
                            displayPoints.get(j).smoothFlag = 0;
                            // 清除原来激活点
                            for (int k = 0; k < actList.size(); k++) {
                                displayPoints.get(actList.get(k)).smoothFlag = 0;
                            }
                            actList.clear();
                        } else {
                            actList.add(j);
                        }
                    }
                } else {
                    if (threshold >= 13) {
                        displayPoints.get(j).smoothFlag = 1;
                    } else {
                        // For example, from 5, a 45 km/h point gives 7 and waits, then a 70 km/h
                        // point gives 10, which sets flag 1 on both.
                        threshold += speedWeight(displayPoints.get(j).speed);
                        if (threshold >= 10) {
                            displayPoints.get(j).smoothFlag = 1;
                            // 清除原来激活点
                            for (int k = 0; k < actList.size(); k++) {
                                displayPoints.get(actList.get(k)).smoothFlag = 1;
                            }
                            actList.clear();
                        } else {
                            actList.add(j);
                        }
                    }
                }
                // The last scored point copies the flag of the point before it, or 0 at index 0.
                if (j == segmentRanges.get(i).endIndex - 1) {
                    if (j != 0) {
                        displayPoints.get(j).smoothFlag = displayPoints.get(j - 1).smoothFlag;
                    } else {
                        displayPoints.get(j).smoothFlag = 0;
                    }
                }
            }
        }
        // 拆分segmentrange之后重新生成纠偏点集合
        splitSegmentsByFlag();
        // Must follow the split so traceSegments matches the narrowed ranges again.
        rebuildSegmentsFromPoints();
    }

    // Listeners


    @Override
    public void onDaySelected(CustomDate date, int position) {
        securityZones.clear();
        resetTraceView();// Reset the map view
        linePoints.clear();// Clear container points, released before the memory
        tracePoints.clear();// Displays the point of reset
        rawTracePoints.clear();
        displayPoints.clear();
        dayRange1 = 0;
        dayRange = 0;// Reset the scope of time
        oneDayTab.setTextColor(getResources().getColor(R.color.txt_blue));
        threeDaysTab.setTextColor(getResources().getColor(R.color.color_7));
        fiveDaysTab.setTextColor(getResources().getColor(R.color.color_7));
        // CustomDate's month is 1-based, so it is shifted to the 0-based month the Date
        // constructor expects.
        Date dateStr = new Date(date.getYear() - 1900, date.getMonth() - 1, date.getDay());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5", Locale.CHINA);
        Calendar currentTime = Calendar.getInstance();// today
        int currentYear = currentTime.get(Calendar.YEAR);
        int currentMonth = currentTime.get(Calendar.MONTH);
        int currentDay = currentTime.get(Calendar.DATE);

        if (currentYear == (dateStr.getYear() + 1900)
                && currentMonth == dateStr.getMonth()
                && currentDay == dateStr.getDate()) {// today
            titleText.setText(getString(R.string.history_today));
        } else {
            titleText.setText("  " + dateFormat.format(dateStr) + "  ");// Reset current date
        }
        calendarPopup.hide();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        selectedDateKey = sdf.format(dateStr);
        selectedDate = dateStr;
        // The choice depends on the title text just set, which equals the today label only for
        // today's date.
        if (titleText.getText().equals(getString(R.string.history_today))) {
            showBottomStatus(BottomStatus.GETTING_DATA);
            requestTraceDataByDay(new String[] {selectedDateKey});
        } else {
            loadCachedTrace(selectedDateKey);
        }

        // Reset tab status.
        oneDayTab.setTextColor(getResources().getColor(R.color.txt_blue));
        threeDaysTab.setTextColor(getResources().getColor(R.color.color_7));
        fiveDaysTab.setTextColor(getResources().getColor(R.color.color_7));
    }


    /**
     * Dispatches server responses by CID: 50042 day counters, 50052 trace data and 50072 road
     * points. Result 1 is success, -200 a network error, -201 and -202 no network and -12 no data.
     * Responses arriving after onDestroy are ignored.
     */
    @Override
    public void onResponse(JSONObject jsonResp, JSONObject pl) {
        if (uiHandler == null) {
            return;
        }
        int result = JsonMessages.getResultCode(pl);
        int cid = (Integer) pl.get("CID");
        LogUtil.debug("cid = " + cid);
        if (1 == result) {
            switch (cid) {
            case 50042: {
                // Day counters of the past days
                LogUtil.info(logTag + "  getTraceCounterGroupByDay end");
                JSONObject data = (JSONObject) pl.get("PL");

                // An empty counter payload only resets pendingPointCount; the calendar keeps its
                // current data.
                if (data.size() == 0) {
                    pendingPointCount = 0;
                } else {
                    // The counters are loaded into DailySteps, shown in the calendar and stored
                    // for this watch, so onCreate can skip the request next time.
                    DailySteps.load(data);
                    calendarPopup.refreshCards();
                    DailySteps.save(this.getApplicationContext(), account.getEid());
                }
                break;
            }

            case 50052: {
                // Day trace data
                JSONObject response = (JSONObject) pl.get("PL");
                JSONObject dataObject = (JSONObject) response.get("List");
                LogUtil.info(logTag + "  getHistoryTraceDataByDay end");
                linePoints.clear();// Clear container points, released before the memory
                tracePoints.clear();// Displays the point of reset
                resetCounters();

                // totalCount is the number of entries in the payload, counted before any point is
                // parsed or rejected.
                totalCount = response.size();
                LogUtil.info(logTag + "  list.size(): " + totalCount);

                Set<Map.Entry<String, Object>> set = response.entrySet();
                for (Map.Entry<String, Object> entry : set) {
                    // Keys start with a yyyyMMdd date and also serve as fallback timestamps in
                    // parseTracePoint.
                    String times = entry.getKey().substring(0, 8);
                    // Single point response
                    JSONObject pointInf = (JSONObject) entry.getValue();
                    // Result summary
                    JSONObject point = (JSONObject) pointInf.get("result");
                    String type = (String) point.get("type");// Source type
                    // These counts use raw type codes, so they include points that parseTracePoint
                    // later rejects.
                    if (pointInf.get("status").equals("1") && type != null) {
                        // Count the source type
                        if (type.equals("0")) {
                            failCount++;
                            LogUtil.info(
                                    logTag + "  Fail time:" + entry.getKey().substring(0, 12));
                        } else if (type.equals("1")) {
                            gpsCount++;
                        } else if (type.equals("2")) {
                            wifiCount++;
                        } else if (type.equals("3")) {
                            mixCount++;
                        } else if (type.equals("4")) {
                            cellCount++;
                        } else if (type.equals("5")) {
                            otherCount++;
                        } else if (type.equals("50")) {
                            specialTypeCount++;
                        }
                    }
                    // Parse the points
                    parseTracePoint((JSONObject) entry.getValue(), entry.getKey());
                }
                // Write to log file
                LogUtil.info(logTag + "  " + selectedDateKey + "  Total:" + totalCount + ",GPS:" + gpsCount
                        + ",Wifi:" + wifiCount + ",Cell:" + cellCount + ",Mix:" + mixCount + ",Other:"
                        + otherCount + ",Fail:" + failCount);
                app.writeTraceLog(selectedDateKey + "  Total:" + totalCount + ",GPS:" + gpsCount + ",Wifi:"
                        + wifiCount + ",Cell:" + cellCount + ",Mix:" + mixCount + ",Other:" + otherCount
                        + ",Fail:" + failCount);
                if (debugTraceStatistics) {
                    TraceStatsReporter.report(selectedDateKey, app.session().getCurrentWatch().getEid(), tracePoints,
                            app.session().getCurrentWatch().getNickname());
                }
                // The comparator orders by timestamp string, which every later filter relies on.
                if (tracePoints.size() > 1) {
                    Collections.sort(tracePoints, pointTimeComparator);
                }
                // Cache the trace data
                cacheTraceByDay((String[]) ((JSONObject) jsonResp.get("PL")).get("Date"));

                // Bearings, drop collection and the filter chain run in the same order as in
                // loadCachedTrace.
                computeBearings();
                collectDropPoints();
                pendingPointCount = tracePoints.size();
                // plot Cell Filter
                if (debugCellFilter) {
                    filterCellTowerPoints();
                    LogUtil.info(logTag + "  Filter after cellFilter: " + tracePoints.size());

                }

                // Each stage counter is the size drop caused by that stage alone.
                if (!debugShowAllDots) {
                    rawTracePoints.addAll(tracePoints);
                    int firstForcnt = tracePoints.size();
                    filterSpeedOutliers();
                    speedFiltered = firstForcnt - tracePoints.size();
                    filterCloseDistance();
                    firstDistanceFiltered = firstForcnt - speedFiltered - tracePoints.size();
                    LogUtil.debug("first dis filter :" + firstDistanceFiltered);

                    filterCellPoints();
                    cellFiltered = firstForcnt - speedFiltered - firstDistanceFiltered - tracePoints.size();
                    LogUtil.debug("cell filter :" + cellFiltered);
                    correctAngleJumps();
                    angleFiltered = firstForcnt - speedFiltered - firstDistanceFiltered - cellFiltered
                            - tracePoints.size();
                    LogUtil.debug("ang filter :" + angleFiltered);
                    filterCloseDistance();
                    secondDistanceFiltered = firstForcnt - speedFiltered - firstDistanceFiltered - cellFiltered
                            - angleFiltered - tracePoints.size();
                    LogUtil.debug("second dis filter :" + secondDistanceFiltered);

                    // filter drift
                    filterDriftPoints();
                    cellAngleFiltered = firstForcnt - speedFiltered - firstDistanceFiltered - cellFiltered
                            - angleFiltered - secondDistanceFiltered - tracePoints.size();
                    LogUtil.debug("cellang filter :" + cellAngleFiltered);

                    filterCloseDistance();
                    thirdDistanceFiltered = firstForcnt - speedFiltered - firstDistanceFiltered - cellFiltered
                            - angleFiltered - secondDistanceFiltered - cellAngleFiltered - tracePoints.size();
                    LogUtil.debug("third dis filter :" + thirdDistanceFiltered);
                    filteredCount = firstForcnt - tracePoints.size();
                }

                splitNormalPoints();
                normalTracePoints.clear();
                normalTracePoints.addAll(displayPoints);
                graspTracePoints.clear();

                // In grasp mode only the correction requests start here; the map is redrawn from
                // markSegmentDone or the timeout.
                if (graspMode) {
                    estimateSpeeds();
                    prepareTraceSegments();
                } else {
                    // Prepare the map canvas.
                    rebuildPlaybackPoints();

                }
                LogUtil.info(logTag + "  drawTraceItem end");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                String currentTime = sdf.format(Calendar.getInstance().getTime());
                // In grasp mode displayPoints still holds the uncorrected list, so the first
                // point's info is shown until the corrected trace arrives.
                if (displayPoints.size() > 0) {
                    if (refreshButton.getVisibility() == View.VISIBLE)
                        refreshButton.setVisibility(View.GONE);
                    updateBottomInfo(displayPoints.get(0).position);// 底部标签更新
                } else {
                    // show no data tips.
                    showBottomStatus(BottomStatus.NO_DATA);
                }
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
                break;
            }
            case 50072:
                JSONArray pl1 = (JSONArray) ((JSONObject) pl.get("PL")).get("roads");
                parseRoadPoints(pl1);
                int num = (Integer) pl.get("SN");
                // Only the response to the latest road request, matched by serial number, draws
                // the road line.
                if (num == serialNumbers.get(serialNumbers.size() - 1).intValue()) {
                    drawRoadPolyline();
                }
                break;

            default:
                break;
            }
        } else if (result == -200) {
            switch (cid) {
            case 50052:
                LogUtil.info(logTag + "  getHistoryTraceDataByDay fail: " + result);
                showBottomStatus(BottomStatus.NETWORK_ERR);
                // addPlaybackLine resets the seek bar to whatever displayPoints holds, or disables
                // it when empty.
                addPlaybackLine();
                // The dialog closes 2 s later, leaving the error visible briefly.
                if (uiHandler != null)
                    uiHandler.sendEmptyMessageDelayed(2, 2 * 1000);
                break;
            default:
                break;
            }
        } else if (result == -201 || result == -202) {
            switch (cid) {
            case 50052:
                LogUtil.info(logTag + "  getHistoryTraceDataByDay fail: " + result);
                showBottomStatus(BottomStatus.NO_NET);
                addPlaybackLine();
                if (uiHandler != null)
                    uiHandler.sendEmptyMessageDelayed(2, 2 * 1000);
                break;
            default:
                break;
            }
        } else if (result == -12) {
            switch (cid) {
            case 50052:
                LogUtil.info(logTag + "  getHistoryTraceDataByDay fail: " + result);
                showBottomStatus(BottomStatus.NO_DATA);
                addPlaybackLine();
                if (uiHandler != null)
                    uiHandler.sendEmptyMessageDelayed(2, 2 * 1000);
                break;
            case 50072:
                int num = (Integer) pl.get("SN");
                if (num == serialNumbers.get(serialNumbers.size() - 1).intValue()) {
                    drawRoadPolyline();
                }
                break;

            default:
                break;
            }
        } else {
            // Unknown failures show the network error for trace data, but do not reset the
            // playback line.
            switch (cid) {
            case 50042:
                LogUtil.info(logTag + "  getTraceCounterGroupByDay fail: " + result);
                break;
            case 50052:
                LogUtil.info(logTag + "  getHistoryTraceDataByDay fail: " + result);
                showBottomStatus(BottomStatus.NETWORK_ERR);
                if (uiHandler != null)
                    uiHandler.sendEmptyMessageDelayed(2, 2 * 1000);
                break;
            default:
                break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 0: {
            // Get the trace list detail data and update map status.
            String position = data.getStringExtra("cur_point");
            if (position != null) {
                int i = 0;
                for (PathPoint tracePoint : tracePoints) {
                    if (tracePoint.timestamp.equals(position)) {
                        findPlaybackIndex(tracePoint.position);
                        updateBottomInfo(tracePoint.position);
                        updateCurrentMarker(tracePoint);
                        aMap.animateCamera(CameraUpdateFactory.changeLatLng(tracePoint.position));
                        selectedIndex = i;
                        break;
                    }
                    i++;
                }
            }
            break;
        }
        }
    }


    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        selectedZoom = position.zoom;

        if (selectedZoom >= 17) {
            for (int i = 0; i < stayMarkers.size(); i++) {
                stayMarkers.get(i).setIcon(BitmapDescriptorFactory
                        .fromBitmap(fadeStartPointBitmap.copy(fadeStartPointBitmap.getConfig(), false)));
            }
        } else {
            for (int i = 0; i < stayMarkers.size(); i++) {
                stayMarkers.get(i).setIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.transparent));
            }
        }
        updateScaleBar();

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tv_title_layout: {
            calendarSign.setImageDrawable(getResources().getDrawable(R.drawable.close));
            showCalendarPopup();
            break;
        }
        case R.id.refreshbutton:
            // Refresh always requests only the selected single day.
            requestTraceDataByDay(new String[] {selectedDateKey});
            break;
        case R.id.iv_title_back_layout:
            finishing = true;
            finish();
            break;
        case R.id.trace_list: {
            // Opens the trace list with a parcelable copy of each trace point; "ptime" marks the
            // currently selected point.
            if (tracePoints == null || tracePoints.size() <= 0) {
                break;
            }
            ArrayList<TracePointInf> pointInfs = new ArrayList<TracePointInf>();
            for (PathPoint tracePoint : tracePoints) {
                TracePointInf ti = new TracePointInf();
                ti.latitude = tracePoint.position.latitude;
                ti.longitude = tracePoint.position.longitude;
                ti.address = tracePoint.addressDesc;
                ti.timestamp = tracePoint.timestamp;
                ti.sosType = tracePoint.sosType;
                ti.efenceType = tracePoint.efenceType;
                ti.radius = tracePoint.radius;
                ti.type = tracePoint.type;
                ti.efenceName = tracePoint.efenceName;
                ti.interval = tracePoint.interval;
                ti.locType = tracePoint.locType;
                ti.angle = tracePoint.angle;
                pointInfs.add(ti);
            }
            MiStatInterface.recordCountEvent("ButtonClick", "\u70b9\u51fb\u8f68\u8ff9\u76ee\u5f55");
            Intent intent = new Intent(HistoryTraceActivity.this, HistoryTraceListActivity.class);
            intent.putParcelableArrayListExtra("list", pointInfs);
            intent.putExtra("ptime", tracePoints.get(selectedIndex).timestamp);
            startActivityForResult(intent, 0);
            break;
        }
        case R.id.setting_button:
            MiStatInterface.recordCountEvent("ButtonClick", "\u70b9\u51fb\u8f68\u8ff9\u9875\u9762\u5206\u4eab");
            if (aMap != null) {
                // The screenshot arrives asynchronously in onMapScreenShot, which opens the share
                // screen.
                aMap.getMapScreenShot(this);
            }
            break;
        case R.id.onedays:
            if (dayRange != 0) {
                MiStatInterface.recordCountEvent("ButtonClick", "\u70b9\u51fb\u8f68\u8ff9\u9875\u97621\u5929\u5185");
                dayRange = 0;
                oneDayTab.setTextColor(getResources().getColor(R.color.txt_blue));// Change color
                threeDaysTab.setTextColor(getResources().getColor(R.color.color_7));
                fiveDaysTab.setTextColor(getResources().getColor(R.color.color_7));
                requestRecentDays();
            }
            break;
        case R.id.threedays:
            if (dayRange != 1) {
                MiStatInterface.recordCountEvent("ButtonClick", "\u70b9\u51fb\u8f68\u8ff9\u9875\u97623\u5929\u5185");
                dayRange = 1;
                oneDayTab.setTextColor(getResources().getColor(R.color.color_7));
                threeDaysTab.setTextColor(getResources().getColor(R.color.txt_blue));
                fiveDaysTab.setTextColor(getResources().getColor(R.color.color_7));
                requestRecentDays();
            }
            break;
        case R.id.fivedays:
            if (dayRange != 2) {
                MiStatInterface.recordCountEvent("ButtonClick", "\u70b9\u51fb\u8f68\u8ff9\u9875\u97625\u5929\u5185");
                dayRange = 2;
                oneDayTab.setTextColor(getResources().getColor(R.color.color_7));
                threeDaysTab.setTextColor(getResources().getColor(R.color.color_7));
                fiveDaysTab.setTextColor(getResources().getColor(R.color.txt_blue));
                requestRecentDays();
            }

            break;
        case R.id.zoomout:
            aMap.animateCamera(CameraUpdateFactory.zoomIn(), 500, null);
            break;
        case R.id.zoomin:
            aMap.animateCamera(CameraUpdateFactory.zoomOut(), 500, null);
            break;
        case R.id.guide_control:
            if (firstInHistory) {
                guideFrame.setVisibility(View.GONE);
                guideControl.setVisibility(View.GONE);
                app.setBooleanValue("first_in_histra", false);
                firstInHistory = false;
            }
            break;
        case R.id.grasp_button:
            // Turning correction on without corrected points runs the whole correction pipeline;
            // otherwise the stored list is redrawn.
            if (graspMode) {
                graspMode = false;
                rebuildPlaybackPoints();
            } else {
                graspMode = true;
                if (graspTracePoints.size() == 0) {
                    estimateSpeeds();
                    prepareTraceSegments();
                } else {
                    rebuildPlaybackPoints();
                }
            }
            app.setBooleanValue("traceGrasp", graspMode);
            break;
        case R.id.last_point:
            stepBackward();
            break;
        case R.id.next_point:
            stepForward();
            break;
        default:
            break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (TorvetorApp) getApplication();
        // Set sd card map data cache
        MapsInitializer.sdcardDir = TorvetorApp.getMapCacheDir().getPath();
        account = app.session().getCurrentWatch();
        setContentView(R.layout.history_trace_activity);

        mapView = (MapView) findViewById(R.id.amap);
        mapView.onCreate(savedInstanceState);

        SharedPreferences mSharedPreferences = getSharedPreferences(
                DevOptActivity.PREFS_NAME, MODE_PRIVATE);
        String mSwitchValue = mSharedPreferences.getString(DevOptActivity.KEY_SHOW_ALL_DOTS, "");
        // Parse the shared data.
        if (mSwitchValue.equalsIgnoreCase("true"))
            debugShowAllDots = true;
        else
            debugShowAllDots = false;
        LogUtil.info(logTag + "  mDebugShowAllDots: " + debugShowAllDots);
        mSwitchValue = mSharedPreferences.getString(DevOptActivity.KEY_CELL_FILTER, "");
        if (mSwitchValue.equalsIgnoreCase("true")) {
            debugCellFilter = true;
        } else {
            debugCellFilter = false;
        }
        mSwitchValue = mSharedPreferences.getString(DevOptActivity.KEY_TRACE_STATISTICS, "");
        if (mSwitchValue.equalsIgnoreCase("true")) {
            debugTraceStatistics = true;
        } else {
            debugTraceStatistics = false;
        }
        LogUtil.info(logTag + "  mDebugTraceStatistics: " + debugTraceStatistics);

        loadStartBitmaps();// Load start-up, end picture
        locationDrawable = getResources().getDrawable(R.drawable.location_0);
        locationDrawableSecond = getResources().getDrawable(R.drawable.location_0);
        locationDrawableThird = getResources().getDrawable(R.drawable.location_0);
        computeScreenScale();
        initMap();

        bindViews();

        updateMapPadding();
        pointTimeComparator = new Comparator<PathPoint>() {

            @Override
            public int compare(PathPoint arg0, PathPoint arg1) {
                if (arg0.timestamp != arg1.timestamp)
                    // 使用String自带的compareTo方法
                    return arg0.timestamp.compareTo(arg1.timestamp);
                else
                    return -100;
            }
        };
        setTintColor(getResources().getColor(R.color.bg_color_orange));
        if (debugTraceStatistics) {
            TraceStatsReporter.init();
        }
        // The default is to show today's trace.
        String[] daysTemp = {TimeUtil.currentTimestamp().substring(0, 8)};
        LogUtil.debug("getHistoryTraceDataByDay 1");
        // The request is sent before selectedDateKey is set below, since the response is only
        // handled later on the UI thread.
        requestTraceDataByDay(daysTemp);
        selectedDateKey = TimeUtil.currentTimestamp().substring(0, 8);
        selectedDate = Calendar.getInstance().getTime();
        DailySteps.history.clear();// Reset data
        // Get the day counter data from db.
        StepStore steps = StepStore.getInstance(getApplicationContext());
        steps.clearObsolete();// Clear up the obsolete data.
        // load returns how many days were read; with none, all 92 past days are requested.
        if (StepStore.getInstance(getApplicationContext()).load(account.getEid()) > 0) {
            ArrayList<DailySteps> tmpHistory = DailySteps.history;
            Date lastDate = tmpHistory.get(tmpHistory.size() - 1).getDate();
            long todayMillis = Calendar.getInstance().getTime().getTime(); // current time.
            long startmillis = lastDate.getTime();
            // Whole days since the last stored day; for example, 3 days means the server is asked
            // again, while 1 day or less refreshes locally.
            long interMillis = (todayMillis - startmillis) / (24 * 3600 * 1000);
            if (todayMillis > startmillis) {
                if (Math.abs(interMillis) > 1) {
                    requestTraceCounters();
                } else {
                    // Local data is recent enough
                    DailySteps.refresh();
                    calendarPopup.refreshCards();
                }
            } else {
                requestTraceCounters();
            }
        } else {
            requestTraceCounters();
        }

        // 删除老TraceCache
        if (app.getIntValue("isNeedDeleteDB", -1001) < 4) {
            TraceCacheStore traceCache = TraceCacheStore.getInstance(this);
            if (traceCache.count(account.getEid()) > 0) {
                traceCache.clear();
            }
            app.setIntValue("isNeedDeleteDB", 4);
        }
        // Read last, so the first response, handled later, sees the saved correction mode.
        graspMode = app.getBooleanValue("traceGrasp", false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.debug(logTag + "  historytrace ondestroy.");
        mapView.onDestroy();
        playbackIndex = 0;
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
        DailySteps.gridVersion = 2;
        DailySteps.minDate.setDay(1);
        DailySteps.minDate.setMonth(1);
        DailySteps.minDate.setYear(1900);
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        loadingDialog = null;
    }

    @Override
    public void onFinished(int requestId, List<LatLng> linePoints, int distance, int waitingTime) {
        LogUtil.debug("onFinished id = " + requestId + " list size = " + linePoints.size());
        if (uiHandler == null) {
            return;
        }
        markSegmentDone(requestId, linePoints);
        if (!allSegmentsReceived) {

            uiHandler.sendEmptyMessageDelayed(3, 2000);
        } else {
            uiHandler.removeMessages(3);
        }
    }


    @Override
    public void onConfirm() {
        requestTraceDataByDay(new String[] {selectedDateKey});
    }



    /**
     * Saves the screenshot as a JPEG at quality 30, replacing any earlier file. A copy of the
     * bitmap is kept in ApnConstants.traceBitmap for the share screen.
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap, int status) {
        // The share screen receives the image path, the title text and the range index.
        Intent intent = new Intent(HistoryTraceActivity.this, TraceShareActivity.class);

        // The file name is fixed, so each share overwrites the previous image.
        String savePath = TorvetorApp.getShareDir().getAbsolutePath() + "/trace.jpg";

        File f = new File(savePath);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
            ApnConstants.traceBitmap = Bitmap.createBitmap(bitmap);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        intent.putExtra("mapimg", savePath);
        intent.putExtra("title", titleText.getText());
        intent.putExtra("days", dayRange);
        startActivity(intent);

    }


    @Override
    public void onMapScreenShot(Bitmap arg0) {

    }


    @Override
    public boolean onMarkerClick(Marker clickMaker) {
        if (clickMaker.equals(currentMarker)) {
            return true;
        }
        // Markers without a timestamp, such as end-point dots, are ignored.
        String time = (String) clickMaker.getObject();
        if (time == null) {
            return true;
        }
        boolean isFound = false;
        int i = 0;
        for (PathPoint point : allPoints) {
            if (time.equals(point.timestamp)) {
                if (displayPoints.contains(point)) {
                    seekToPoint(point);
                }
                isFound = true;
                break;
            } else {
                i++;
            }
        }

        if (isFound) {
            updateBottomInfo(allPoints.get(i).position);
            updateCurrentMarker(allPoints.get(i));
            selectedIndex = i;
        }
        // Drop points are searched even when a trace point matched, so a shared timestamp shows
        // the drop info last.
        for (int j = 0; j < dropPoints.size(); j++) {
            if (dropPoints.get(j).timestamp.equals(time)) {
                updateCurrentMarker(dropPoints.get(j));
                showDropPoint(j);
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


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && tracePolyline != null) {
            ArrayList<LatLng> newPoints = new ArrayList<LatLng>();
            if (playbackIndex < progress) {
                for (int i = playbackIndex + 1; i <= progress; i++) {
                    newPoints.add(displayPoints.get(i).position);
                }
                playedPoints.addAll(newPoints);
            } else {
                // Equal progress means no movement and nothing to update.
                if (playbackIndex <= progress) {
                    return;
                }
                for (int i = progress + 1; i <= playbackIndex; i++) {
                    newPoints.add(displayPoints.get(i).position);
                }
                playedPoints.removeAll(newPoints);
            }
            playbackPolyline.setPoints(playedPoints);
            currentMarker.setToTop();
            currentMarker.setPosition(displayPoints.get(progress).position);
            playbackIndex = progress;
            int traceIndex = tracePoints.indexOf(displayPoints.get(progress));
            if (traceIndex >= 0) {
                selectedIndex = traceIndex;
            }
            // Invisible corrected points have no address, so a generic hint is shown instead.
            if (!displayPoints.get(progress).visible) {
                showGraspingHint();
            } else {
                updateBottomInfo(displayPoints.get(progress).position);
            }
            moveCameraIfNeeded(displayPoints.get(progress).position);

        }
    }


    @Override
    public void onRequestFailed(int requestId, String errorInfo) {
        LogUtil.debug("trace grasp faild id = " + requestId + " ,because " + errorInfo);
        if (uiHandler == null) {
            return;
        }
        markSegmentDone(requestId, null);
        if (!allSegmentsReceived) {
            if (!uiHandler.hasMessages(3)) {
                uiHandler.sendEmptyMessageDelayed(3, 2000);
            }
        } else {
            uiHandler.removeMessages(3);
        }
    }


    @Override
    protected void onResume() {
        // Forwards resume to the MapView and records a page visit with MiStatInterface.
        super.onResume();
        mapView.onResume();
        MiStatInterface.recordCountEvent("inputpage", "\u5386\u53f2\u8f68\u8ff9\u9875");
        app.getBooleanValue("trace_history_state_" + account.getEid(), false);

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onTraceProcessing(int arg0, int arg1, List<LatLng> arg2) {

        LogUtil.debug("onTraceProcessing id = " + arg0 + " ,index " + arg1);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int[] location = new int[2];
        if (firstInHistory) {
            guideControl.setVisibility(View.VISIBLE);
            titleLayout.getLocationOnScreen(location);
            PopupPositioner.moveTo(guideFrame,
                    location[0] - guideFrame.getMeasuredWidth(),
                    location[1] + titleLayout.getMeasuredHeight());
            guideFrame.setVisibility(View.VISIBLE);
        } else {
            guideControl.setVisibility(View.GONE);
            guideFrame.setVisibility(View.GONE);
        }
    }

    public WatchInfo getAccount() {
        return account;
    }

    /**
     * One correction segment: startIndex and endIndex are inclusive indices into displayPoints,
     * traceId is the request id, and points holds the corrected or fallback result once received
     * is true.
     */
    private class TraceSegment {
        public int traceId = 0;
        public int startIndex = 0;
        public int endIndex = 0;
        public List<LatLng> points = new ArrayList<LatLng>();
        public boolean received = false;
    }


    @Override
    public void onCameraChange(CameraPosition arg0) {

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        return true;
    }


    @Override
    public void onMapClick(LatLng arg0) {
        calendarPopup.dismiss();
    }


    @Override
    public void onTouch(MotionEvent arg0) {
        updateScaleBar();
    }
}
