package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvetor.calendar.CalendarCard;
import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.dialog.StepHistory;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import backend.BackendServer;
import host.Host;

/** A watch's steps from its hub: today's count, the target, the calendar history and sharing a day. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {
    private static final String LILY = "W00000000000003001";
    private BackendServer server;
    private TorvetorApp app;

    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
        // Main → settings → the first watch's hub → its steps
        Host.tap("btn_main_settings");
        Host.tapRow("devices_list", 0);
        assertEquals(DeviceDetailActivity.class, Host.top().getClass());
        Host.tap("layer_steps_setting");
        Host.await(() -> "3120".equals(text(R.id.tv_steps_count)), 10);
        assertEquals(StepsActivity.class, Host.top().getClass());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static String text(int id) {
        TextView v = (TextView) Host.top().findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    @Test
    public void todaysCountComesFromTheDataAndFollowsAStepsPush() throws Exception {
        assertEquals("3120", text(R.id.tv_steps_count));
        assertEquals(app.getString(R.string.steps_target_format, "8000"), text(R.id.tv_steps_target));
        // the watch reports new steps: a status push (30012, sub_action 501) with cur_steps
        JSONObject pl = new JSONObject();
        pl.put("sub_action", 501);
        pl.put("EID", LILY);
        pl.put("cur_steps", new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime()) + "101500000_4200");
        JSONObject push = new JSONObject();
        push.put("CID", 30012);
        push.put("SN", 1);
        push.put("SEID", LILY);
        push.put("PL", pl);
        server.pushToUser("U00000000000001001", push);
        assertTrue(Host.await(() -> "4200".equals(text(R.id.tv_steps_count)), 10));
    }

    /** A health notice (30012, sub_action 501, health_info) counts only for the watch it names. */
    @Test
    public void aHealthNoticeCountsOnlyForTheWatchItNames() throws Exception {
        pushHealth("W00000000000003002", "9999");
        Host.settle(2);
        assertEquals("3120", text(R.id.tv_steps_count));
        pushHealth(LILY, "5000");
        assertTrue(Host.await(() -> "5000".equals(text(R.id.tv_steps_count)), 10));
    }

    private void pushHealth(String watch, String steps) {
        server.pushToUser("U00000000000001001", (JSONObject) JSONValue.parse("{\"CID\":30012,\"SN\":1,\"SEID\":\"" + watch
                + "\",\"PL\":{\"sub_action\":501,\"EID\":\"" + watch + "\",\"health_info\":\"{\\\"steps\\\":\\\"" + steps + "\\\"}\"}}"));
    }

    @Test
    public void aNewTargetIsSavedOnTheWatchAndShown() throws Exception {
        Host.tap("btn_steps_setting");
        assertEquals(StepsSettingActivity.class, Host.top().getClass());
        Host.tap("layer_target_steps");
        assertEquals(StepsTargetActivity.class, Host.top().getClass());
        ListView targets = (ListView) Host.top().findViewById(R.id.lv_steps_target);
        int pos = 10000 / 1000 - 2;
        Host.tapRow(targets, pos);
        Host.await(() -> Host.top() instanceof StepsSettingActivity
                && app.getString(R.string.step_setting_title2, "10000").equals(text(R.id.steps_target)), 10);
        assertEquals(app.getString(R.string.step_setting_title2, "10000"), text(R.id.steps_target));
        JSONObject settings = (JSONObject) server.getState().watch(LILY).get("settings");
        assertEquals("10000", settings.get("steps_target_level"));
        Host.tap("iv_title_back");
        assertEquals(StepsActivity.class, Host.top().getClass());
        assertEquals(app.getString(R.string.steps_target_format, "10000"), text(R.id.tv_steps_target));
    }

    @Test
    public void aPastDayInTheCalendarShowsItsSteps() throws Exception {
        Host.tap("btn_steps_calendar");
        PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        Host.settle(2);
        // the current month's card; tap yesterday's cell
        ViewPager pager = (ViewPager) popup.getContentView().findViewById(R.id.vp_calendar);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        CalendarCard card = currentMonthCard(pager, day);
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int position = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
        float cell = Math.min(card.getHeight() / 6, card.getWidth() / 7);
        float x = (position % 7 + 0.5f) * cell, y = (position / 7 + 0.5f) * cell;
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle(2);
        // the calendar holds the picked day; it hands it on when its closing animation ends, which
        // does not run under the test host, so the hand-over is made here as the animation would
        assertEquals(day.get(Calendar.DAY_OF_MONTH), StepHistory.minDate.day);
        if (text(R.id.tv_steps_day).equals(app.getString(R.string.steps_today))) {
            ((StepsActivity) Host.top()).onDateSelected(StepHistory.minDate, 0);
            Host.settle(1);
        }
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
        assertEquals(date, text(R.id.tv_steps_day));
        assertEquals("6412", text(R.id.tv_steps_count));
    }

    @Test
    public void sharingHandsTheDayAndCountToTheShareScreen() throws Exception {
        Host.tap("btn_steps_share");
        Activity share = Host.top();
        assertEquals(ShareStepsActivity.class, share.getClass());
        assertEquals("3120", text(R.id.tv_steps_number));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime()),
                text(R.id.tv_steps_date));
    }

    private static CalendarCard currentMonthCard(ViewPager pager, Calendar month) throws Exception {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof CalendarCard && pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (CalendarCard) pager.getChildAt(i);
            }
        }
        throw new IllegalStateException("no card on show");
    }
}
