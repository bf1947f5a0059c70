package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.github.mikephil.charting.charts.LineChart;
import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.utils.TracePointInf;
import com.torvetor.test.GPSSpgDetailActivity;
import com.torvetor.test.TestGPSspgActivity;
import com.torvetor.test.TestHistoryTraceActivity;
import com.torvetor.test.TestHistoryTraceEidActivity;
import com.torvetor.test.TestPointActivityActivity;
import com.torvetor.test.TestTraceListEditActivity;
import com.torvetor.test.TraceFilterStatistics;

import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.util.TimeUtil;
import backend.BackendServer;
import host.Host;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/** The developer options, opened by eight taps in About, and the developer screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class DevOptionsTest {
    private static final String LILY = "W00000000000003001";
    private static final String TOM = "W00000000000003002";
    private BackendServer server;
    private TorvetorApp app;

    /** Logged in from the start with the Xiaomi test account, on the main screen. */
    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** About: the entry shows after eight taps on the hidden spot and opens the developer options. */
    private void openDevOptions() throws Exception {
        Host.start(new Intent(app, AboutSettingActivity.class));
        for (int i = 0; i < 8; i++) {
            Host.tap("open_dev_view");
        }
        Host.tap("dev_opt_settings");
        assertEquals(DevOptActivity.class, Host.top().getClass());
    }

    private String bottomTitle() throws Exception {
        Host.start(new Intent(app, HistoryTraceActivity.class));
        Host.await(() -> ((TextView) Host.top().findViewById(R.id.iv_buttomtitle)).getText().length() > 0, 10);
        return ((TextView) Host.top().findViewById(R.id.iv_buttomtitle)).getText().toString();
    }

    @Test
    public void theShowAllPointsSwitchMakesTheTraceScreenShowItsPointCounts() throws Exception {
        String before = bottomTitle();
        assertFalse(before, before.contains("Total:"));
        openDevOptions();
        Host.tap("cb_show_all_dots");
        assertEquals("true", app.getSharedPreferences(DevOptActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(DevOptActivity.KEY_SHOW_ALL_DOTS, ""));
        // today's two points of the first watch: one satellite, one network fix
        String title = bottomTitle();
        assertTrue(title, title.trim().startsWith("Total:2,G:1,W:1,C:0"));
    }

    @Test
    public void theVoltageCurveShowsTheBatteryLogTheServerHolds() throws Exception {
        openDevOptions();
        Host.tap("dev_test_voltage_curve");
        Host.tap("btn_get_voltage");
        Host.await(() -> ((TextView) Host.top().findViewById(R.id.reback_info)).getText().toString().startsWith("收到文件"), 10);
        Host.tap("btn_show_curve");

        JSONObject log = (JSONObject) server.getState().watch(LILY).get("battery_log");
        String today = TimeUtil.getTimeStamp().substring(0, 8);
        List<String> times = new ArrayList<String>();
        List<Float> volts = new ArrayList<Float>();
        for (String t : new TreeMap<String, Object>(log).keySet()) {
            if (t.startsWith(today)) {
                times.add(t.substring(8, 12));
                volts.add(((Number) log.get(t)).floatValue());
            }
        }
        assertEquals(3, times.size());
        Field f = LineChart.class.getDeclaredField("data");
        f.setAccessible(true);
        ChartData<?> data = (ChartData<?>) f.get(Host.top().findViewById(R.id.chart2));
        assertEquals(times, data.getXVals());
        List<Float> shown = new ArrayList<Float>();
        for (Entry e : ((LineDataSet) data.getDataSets().get(0)).getEntries()) {
            shown.add(e.getVal());
        }
        assertEquals(volts, shown);
    }

    @Test
    public void theLocationReportScreenShowsTheWatchsPointsOfTheDay() throws Exception {
        Host.start(new Intent(app, TestGPSspgActivity.class));
        AMap map = ((MapView) Host.top().findViewById(R.id.amap)).getMap();
        Host.tap("searchbtn");
        Host.await(() -> map.getMapScreenMarkers().size() >= 2, 10);

        // the first watch's points of today, as the report server keeps them
        String today = TimeUtil.getTimeStamp().substring(0, 8);
        List<String> points = new ArrayList<String>();
        for (Object o : (List<?>) server.getState().watch(LILY).get("positions")) {
            JSONObject p = (JSONObject) o;
            if (p.get("timestamp").toString().startsWith(today)) {
                points.add(p.get("timestamp") + " " + p.get("lat") + "," + p.get("lng"));
            }
        }
        List<String> shown = new ArrayList<String>();
        for (Marker m : map.getMapScreenMarkers()) {
            shown.add(m.getObject() + " " + m.getPosition().latitude + "," + m.getPosition().longitude);
        }
        java.util.Collections.sort(points);
        assertEquals(2, points.size());
        assertEquals(points, shown);
    }

    /** The report is drawn by the UI thread; a point tapped twice, or after a new search, opens its details and is marked. */
    @Test
    public void aReportPointTappedAgainOrAfterANewSearchOpensItsDetailsAndIsMarked() throws Exception {
        Activity screen = Host.start(new Intent(app, TestGPSspgActivity.class));
        MapView view = (MapView) screen.findViewById(R.id.amap);
        AMap map = view.getMap();
        for (int search = 0; search < 2; search++) {
            Host.click(screen.findViewById(R.id.searchbtn));
            Thread.sleep(2000);
            assertEquals(0, map.getMapScreenMarkers().size());
            Host.await(() -> map.getMapScreenMarkers().size() >= 2, 10);
            for (int tap = 0; tap < 2; tap++) {
                Marker point = map.getMapScreenMarkers().get(0);
                Point at = map.getProjection().toScreenLocation(point.getPosition());
                long t = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
                Host.settle(1);
                assertEquals(GPSSpgDetailActivity.class, Host.top().getClass());
                List<TracePointInf> shown = Host.top().getIntent().getParcelableArrayListExtra("list");
                assertEquals(point.getObject(), shown.get(0).timestamp);
                Host.top().onBackPressed();
                Host.settle(1);
            }
            // the two points and the tapped point's mark
            assertEquals(3, map.getMapScreenMarkers().size());
        }
    }

    @Test
    public void theTraceFilterDropsCloseCellAndTurnBackPointsOfTheLastWeek() throws Exception {
        File eids = new File(TraceFilterStatistics.EID_FILE_PATH);
        eids.getParentFile().mkdirs();
        Files.write(eids.toPath(), (LILY + "\r\n" + TOM).getBytes(StandardCharsets.UTF_8));
        openDevOptions();
        Host.tap("dev_test_trace_filter");
        Host.tap("readEid");
        TextView result = (TextView) Host.top().findViewById(R.id.result);
        assertEquals(LILY + "\n" + TOM + "\n", result.getText().toString());
        Host.tap("analys");
        Host.await(() -> result.getText().toString().startsWith("    EID"), 20);

        // Lily's 11 points: one of two points 12 m apart (the wider one), the lone cell fix, the
        // 100 km spike and two turn-backs go; Tom's two points are too few to filter.
        String header = "    EID     ALLNUM   GPSNUM     DISNUM      ANGNUM      CELLNUM\n";
        String tom = "        0          0          0           0          0\n";
        String lily = "        5          1          1           3          1\n";
        assertEquals(header + "...03002" + tom + "...03001" + lily, result.getText().toString());
        assertEquals(header + TOM + tom + LILY + lily,
                new String(Files.readAllBytes(new File(TraceFilterStatistics.RESULT_FILE_PATH).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theWatchSettingsTestScreenSwitchesTheLightOfTheChosenWatch() throws Exception {
        openDevOptions();
        Host.tap("dev_test_settings");
        Spinner watches = (Spinner) Host.top().findViewById(R.id.watchchoose);
        for (int i = 0; i < watches.getCount(); i++) {
            if ("Tom".equals(watches.getItemAtPosition(i))) {
                watches.setSelection(i);
            }
        }
        Host.settle(2);
        Host.tap("led_light");
        Host.await(() -> ((JSONObject) server.getState().watch(TOM).get("settings")).get("led_light") != null, 10);
        assertEquals("1", ((JSONObject) server.getState().watch(TOM).get("settings")).get("led_light"));
        assertNull(((JSONObject) server.getState().watch(LILY).get("settings")).get("led_light"));
    }

    @Test
    public void eachDeveloperScreenOpensWhenStartedByName() throws Exception {
        ArrayList<TracePointInf> points = new ArrayList<TracePointInf>();
        TracePointInf p = new TracePointInf();
        p.latitude = 39.912;
        p.longitude = 116.401;
        p.type = "高德打点";
        p.timestamp = "20240102030405000";
        points.add(p);
        Intent[] screens = {
            new Intent(app, AlltestActivity.class),
            new Intent(app, VoltageTransFormActivity.class),
            new Intent(app, voltageCurveActivity.class),
            new Intent(app, TestPointActivityActivity.class),
            new Intent(app, TestTraceListEditActivity.class).putParcelableArrayListExtra("list", points),
            new Intent(app, TraceFilterStatistics.class),
            new Intent(app, TestHistoryTraceEidActivity.class),
            new Intent(app, TestHistoryTraceActivity.class).putExtra("eid", LILY),
            new Intent(app, TestGPSspgActivity.class),
            new Intent(app, GPSSpgDetailActivity.class).putParcelableArrayListExtra("list", points),
        };
        for (Intent screen : screens) {
            Activity shown = Host.start(screen);
            assertEquals(screen.getComponent().getClassName(), shown.getClass().getName());
            assertFalse(shown.getClass().getName(), shown.isFinishing());
        }
    }
}
