package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.torvetor.calendar.CalendarCard;
import com.torvetor.calendar.CalendarViewAdapter;
import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.dialog.CalendarUtil;
import app.dialog.DailySteps;
import app.util.PathPoint;
import app.util.PointFilter;
import backend.BackendServer;
import config.ApnConstants;
import host.Host;

/**
 * Location history: from the watch's chat page the day trace on the map, its point list, the
 * share screen, and the trace filters. The data file holds 8 points of Lily two days ago (3 of
 * them noise) and none three days ago.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    private BackendServer server;
    private TorvetorApp app;

    /** Logged in, Lily's chat page, her location history (today's trace). */
    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
        Host.tap("btn_main_chat");
        assertEquals(Historicalrecord.class, Host.top().getClass());
        Host.tap("btn_history_record");
        Host.await(() -> Host.top() instanceof HistoryTraceActivity, 10);
        assertEquals(HistoryTraceActivity.class, Host.top().getClass());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static String dayKey(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
    }

    /** Opens the calendar from the title and taps the cell of the day daysAgo before today. */
    @SuppressWarnings("unchecked")
    private void pickDay(int daysAgo) throws Exception {
        Host.tap("tv_title_layout");
        PopupWindow popup = Shadows.shadowOf(Host.app()).getLatestPopupWindow();
        View content = popup.getContentView();
        ViewPager pager = (ViewPager) content.findViewById(R.id.vp_calendar);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            Host.click(content.findViewById(R.id.btnPreMonth));
            Host.settle(1);
        }
        CalendarCard card = ((CalendarViewAdapter<CalendarCard>) pager.getAdapter()).getViews()[pager.getCurrentItem()];
        int cell = Math.min(card.getHeight() / 6, card.getWidth() / 7);
        int pos = CalendarUtil.firstWeekday(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1) + day.get(Calendar.DATE) - 1;
        float x = (pos % 7 + 0.5f) * cell, y = (pos / 7 + 0.5f) * cell;
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(day.get(Calendar.DATE), DailySteps.minDate.getDay());
        // The calendar hands the pick on when its closing animation ends; Robolectric runs no
        // animation of a popup's views, so the pick it recorded is handed on as it would be.
        ((HistoryTraceActivity) Host.top()).onDaySelected(DailySteps.minDate, 0);
        Host.settle(5);
    }

    private static AMap map() {
        return ((MapView) Host.top().findViewById(R.id.amap)).getMap();
    }

    /** Times (HHmm) of the point markers of that day on the map. */
    private static List<String> markerTimes(String day) {
        List<String> times = new ArrayList<String>();
        for (Marker m : map().getMapScreenMarkers()) {
            if (m.getObject() instanceof String && ((String) m.getObject()).startsWith(day)) {
                times.add(((String) m.getObject()).substring(8, 12));
            }
        }
        return times;
    }

    @SuppressWarnings("unchecked")
    private static List<Polyline> lines() throws Exception {
        Field f = AMap.class.getDeclaredField("polylines");
        f.setAccessible(true);
        return (List<Polyline>) f.get(map());
    }

    @Test
    public void aDayWithPointsShowsItsMarkersAndLineAndListsThePointsInTimeOrder() throws Exception {
        pickDay(2);
        List<String> times = markerTimes(dayKey(2));
        assertEquals(5, times.size());
        assertTrue(times.containsAll(Arrays.asList("0730", "0740", "0750", "1200", "1630")));
        boolean drawn = false;
        for (Polyline line : lines()) {
            drawn |= line.getPoints().size() >= 2 && line.getPoints().contains(new LatLng(39.9070, 116.3985));
        }
        assertTrue("the day's line is drawn", drawn);

        Host.tap("trace_list");
        assertEquals(HistoryTraceListActivity.class, Host.top().getClass());
        assertEquals(Arrays.asList("07:30", "At home", "07:40", "Garden Street", "07:50", "Near the school gate",
                "12:00", "School canteen", "16:30", "Community park"),
                Host.visibleTexts().subList(1, Host.visibleTexts().size()));
    }

    @Test
    public void aDayWithoutPointsSaysSo() throws Exception {
        pickDay(3);
        assertTrue(Host.visibleTexts().contains(app.getString(R.string.trace_bottom_no_data)));
        assertTrue(markerTimes(dayKey(3)).isEmpty());
    }

    @Test
    public void choosingAPointInTheListMovesTheMapToIt() throws Exception {
        pickDay(2);
        Host.tap("trace_list");
        ListView list = (ListView) Host.top().findViewById(R.id.trace_list);
        Host.tapRow(list, 3);
        assertEquals(HistoryTraceActivity.class, Host.top().getClass());
        assertEquals(new LatLng(39.9070, 116.3985), map().getCameraPosition().target);
    }

    @Test
    public void sharingHandsTheImageToTheShareScreen() throws Exception {
        pickDay(2);
        String title = ((TextView) Host.top().findViewById(R.id.tv_title)).getText().toString();
        Host.tap("setting_button");
        assertEquals(TraceShareActivity.class, Host.top().getClass());
        assertNotNull(ApnConstants.traceBitmap);
        ImageView image = (ImageView) Host.top().findViewById(R.id.map_img);
        assertSame(ApnConstants.traceBitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(new File(TorvetorApp.getShareDir(), "trace.jpg").length() > 0);
        assertEquals(title, ((TextView) Host.top().findViewById(R.id.tv_title)).getText().toString());

        // "more": the system share sheet gets the saved image through the FileProvider
        Host.click(Host.top().findViewById(R.id.iv_weibo_share));
        Intent send = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.torvetor.client.fileprovider", shared.getAuthority());
        assertTrue(app.getContentResolver().openInputStream(shared).read() >= 0);
    }

    private static PathPoint point(String time, double lat, double lng, String type, int radius) {
        PathPoint p = new PathPoint();
        p.timestamp = dayKey(2) + time + "00000";
        p.position = new LatLng(lat, lng);
        p.type = type;
        p.radius = radius;
        return p;
    }

    /**
     * The screen's chain dropped the data file's noise (a second point 12 m on with the larger
     * radius, a lone cell fix between GPS fixes, a jump at 500 km/h and more); PointFilter's rules
     * likewise: of two points closer than 30 m of one source the larger radius goes, a lone cell
     * point goes while one beside another cell point stays, and a spike that turns back goes.
     */
    @Test
    public void theTraceFiltersKeepAndDropThePointsTheirRulesSay() throws Exception {
        pickDay(2);
        List<String> times = markerTimes(dayKey(2));
        for (String dropped : new String[] {"0741", "0745", "0752"}) {
            assertTrue(dropped + " is filtered out", !times.contains(dropped));
        }

        PathPoint a = point("0730", 39.9120, 116.4010, "G", 20), b = point("0740", 39.9105, 116.4000, "G", 30),
                near = point("0741", 39.9104, 116.39995, "G", 60), c = point("0750", 39.9090, 116.3980, "G", 15);
        assertEquals(Arrays.asList(a, b, c), new PointFilter(new ArrayList<PathPoint>(Arrays.asList(a, b, near, c))).filterByDistance());

        PathPoint lone = point("0745", 39.9095, 116.3990, "C", 500), d = point("1200", 39.9070, 116.3985, "G", 20);
        assertEquals(Arrays.asList(a, b, c), new PointFilter(new ArrayList<PathPoint>(Arrays.asList(a, b, lone, c))).filterByCell());
        PathPoint cell1 = point("0745", 39.9095, 116.3990, "C", 500), cell2 = point("0746", 39.9093, 116.3985, "C", 500);
        assertEquals(Arrays.asList(a, cell1, cell2, d),
                new PointFilter(new ArrayList<PathPoint>(Arrays.asList(a, cell1, cell2, d))).filterByCell());

        PathPoint start = point("0800", 39.9000, 116.4000, "G", 20), spike = point("0801", 39.9100, 116.4000, "G", 20),
                back = point("0802", 39.9001, 116.4005, "G", 20), on = point("0810", 39.9001, 116.4105, "G", 20);
        assertEquals(Arrays.asList(start, back, on),
                new PointFilter(new ArrayList<PathPoint>(Arrays.asList(start, spike, back, on))).filterByAngle());
    }
}
