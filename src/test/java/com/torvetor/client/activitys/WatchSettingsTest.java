package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.views.CustomerPickerView;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.BackendServer;
import config.ApnConstants;
import host.Host;

/**
 * Watch settings: from the start, a logged-in user opens settings → a watch → its settings, changes
 * them, and finds them kept (on the server and on the screens) when the screens open again.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {
    private static final String LILY = "W00000000000003001";
    private static final String TOM = "W00000000000003002";
    private static final String USER = "U00000000000001001";
    private static final String HOME = "G00000000000002001";
    private BackendServer server;
    private TorvetorApp app;
    private Activity watches;
    private Activity detail;
    private Activity manager;

    /** From the start: signs in on the login screen and opens settings → Lily → her watch settings. */
    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
        Host.tap("btn_main_settings");
        watches = Host.top();
        assertEquals(UserSettingDeviceListActivity.class, watches.getClass());
        clickRow("devices_list", 0);
        detail = Host.top();
        assertEquals(DeviceDetailActivity.class, detail.getClass());
        manager = openManager();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The watch settings hub, opened (again) from the watch's detail screen. */
    private Activity openManager() throws Exception {
        Activity m = open(detail, "layer_device_setting");
        assertEquals(DeviceManagerActivity.class, m.getClass());
        return m;
    }

    private static int id(String name) {
        Context c = Host.app();
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    /** Taps a view of an open screen (one the user came back to) and settles. */
    private static Activity open(Activity screen, String idName) throws Exception {
        return Host.tap(screen.findViewById(id(idName)));
    }

    private static void clickRow(String listId, int position) throws Exception {
        clickRow(Host.root(), listId, position);
    }

    private static void clickRow(View root, String listId, int position) throws Exception {
        Host.tapRow((ListView) root.findViewById(id(listId)), position);
    }

    private static Object setting(BackendServer server, String eid, String key) {
        return ((JSONObject) server.getState().watch(eid).get("settings")).get(key);
    }

    private String text(Activity screen, String idName) {
        return ((TextView) screen.findViewById(id(idName))).getText().toString();
    }

    private static String lastToast() {
        String t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.replace("\n", "");
    }

    /** Presses the seek bar at the node of level (0..3) and lets go, as a finger would. */
    private static void touchLevel(View bar, int level) {
        int r = BitmapFactory.decodeResource(bar.getResources(), R.drawable.set_button_0).getHeight() / 2;
        int track = bar.getMeasuredWidth() - 60;
        int[] gap = {0, 15, 45, 75};
        float x = r + track * 3 * level / 10 + gap[level];
        float y = bar.getMeasuredHeight() * 2 / 3;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags the wheel until it shows text, then lets go. */
    private static void pick(int pickerId, String text) throws Exception {
        CustomerPickerView p = (CustomerPickerView) Host.root().findViewById(pickerId);
        long t = SystemClock.uptimeMillis();
        float y = 500;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < 20000 && !text.equals(p.getSelectedText()); i++) {
            y += Integer.parseInt(p.getSelectedText()) < Integer.parseInt(text) ? -2 : 2;
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        Host.settle(1);
        assertEquals(text, p.getSelectedText());
    }

    /** In the week-day dialog on top, taps the rows to flip and confirms. */
    private static void flipDays(int... rows) throws Exception {
        for (int row : rows) {
            clickRow("item_select_list", row);
        }
        Host.tap("confirm_btn");
    }

    @Test
    public void aVolumeIsSentAndReadBackWhenTheScreenOpensAgain() throws Exception {
        Activity volume = open(manager, "setting_device_notice_effect");
        assertEquals(VolumeActivity.class, volume.getClass());
        touchLevel(volume.findViewById(R.id.myCustomSeekBar), 1);
        // the bar's step 1 is the watch's level 2
        assertTrue(Host.await(() -> "2".equals(setting(server, LILY, "volume_level")), 10));
        Host.tap("iv_title_back");

        app.setIntValue(LILY + "volume_level", 6);
        assertEquals(VolumeActivity.class, open(manager, "setting_device_notice_effect").getClass());
        assertTrue(Host.await(() -> app.getIntValue(LILY + "volume_level", 6) == 2, 10));
    }

    @Test
    public void anOperationModeIsSavedAndShownAgain() throws Exception {
        assertEquals(getString(R.string.normal_mode_setting), text(manager, "tv_operation_mode_state"));
        assertEquals(OperationMode.class, open(manager, "setting_device_operation_mode").getClass());
        Host.tap("performance_mode_view");
        assertTrue(Host.await(() -> "5".equals(setting(server, LILY, "operation_mode_value")), 10));
        Host.tap("iv_title_back");

        app.setIntValue(LILY + "operation_mode_value", 3);
        Activity again = openManager();
        assertTrue(Host.await(() -> getString(R.string.performance_mode_setting).equals(text(again, "tv_operation_mode_state")), 10));
    }

    @Test
    public void anAutoAnswerChoiceIsSavedAndShownAgain() throws Exception {
        assertEquals(getString(R.string.no_auto_answer), text(manager, "tv_device_auto_answer"));
        assertEquals(DeviceAutoAnswerActivity.class, open(manager, "setting_device_auto_answer").getClass());
        Host.tap("auto_answer_after");
        assertTrue(Host.await(() -> "1".equals(setting(server, LILY, "auto_answer")), 10));
        Host.tap("iv_title_back");

        app.setStringValue(LILY + "watch_auto_receive", "0");
        Activity again = openManager();
        assertTrue(Host.await(() -> getString(R.string.auto_answer_after).equals(text(again, "tv_device_auto_answer")), 10));
    }

    @Test
    public void aSleepPeriodIsSavedAndShownAgain() throws Exception {
        assertEquals(SleepTimeActivity.class, open(manager, "setting_device_sleep").getClass());
        assertTrue(Host.visibleTexts().contains("00:00 - 07:00"));
        clickRow("sleep_time_list", 0);
        // the default period is on: the screen asks first
        Host.tap("dialog_btn_ok");
        assertEquals(SleepModeActivity.class, Host.top().getClass());
        Host.tap("sleep_start_time_view");
        pick(R.id.start_hour_pv, "22");
        Host.tap("iv_title_menu");
        assertTrue(Host.await(() -> setting(server, LILY, "SleepList") != null, 10));
        JSONObject sent = (JSONObject) JSONValue.parse((String) setting(server, LILY, "SleepList"));
        assertEquals("22", sent.get("starthour"));
        assertEquals("1", sent.get("onoff"));
        Host.tap("iv_title_back");

        app.saveSleepList(LILY + ApnConstants.SLEEP_KEY_SUFFIX, new ArrayList<String>());
        assertEquals(SleepTimeActivity.class, open(manager, "setting_device_sleep").getClass());
        assertTrue(Host.await(() -> Host.visibleTexts().contains("22:00 - 07:00"), 10));
    }

    @Test
    public void anAlarmWithItsBellAndWeekDaysIsSavedAndShownAgain() throws Exception {
        assertEquals(AlarmClockActivity.class, open(manager, "setting_device_alarm").getClass());
        Host.tap("iv_title_menu");
        assertEquals(AlarmClockAddActivity.class, Host.top().getClass());
        Host.tap("alarm_bells");
        assertEquals(AlarmClockBellActivity.class, Host.top().getClass());
        Host.tap("bell_select_view3");
        Host.tap("confirm");
        assertEquals(AlarmClockAddActivity.class, Host.top().getClass());
        assertEquals(getString(R.string.default_ring_3), text(Host.top(), "tv_alarm_bells_detail"));
        // repeat: custom (the fourth choice); of the preset weekdays keep Monday and Wednesday
        Host.tap("alarm_reset");
        clickRow("item_select_list", 3);
        flipDays(1, 3, 4);
        Host.tap("iv_title_menu");
        assertTrue(Host.await(() -> setting(server, LILY, "AlarmList") != null, 10));
        JSONObject alarm = (JSONObject) ((JSONArray) JSONValue.parse((String) setting(server, LILY, "AlarmList"))).get(0);
        assertEquals("3", alarm.get("bell"));
        assertEquals("1,1,0,1,0,0,0,0", alarm.get("days"));
        assertEquals("07", alarm.get("hour"));
        Host.tap("iv_title_back");

        app.setStringValue(LILY + "_alarm_clocks", "[]");
        assertEquals(AlarmClockActivity.class, open(manager, "setting_device_alarm").getClass());
        String days = getString(R.string.custom) + ": " + getString(R.string.week_1) + " " + getString(R.string.week_3);
        assertTrue(Host.await(() -> Host.visibleTexts().contains("07:20") && Host.visibleTexts().contains(days), 10));
    }

    @Test
    public void aSilencePeriodIsSavedShownAgainAndStoredOnce() throws Exception {
        assertEquals(SilenceVolumeActivity.class, open(manager, "setting_device_silence").getClass());
        Host.tap("iv_title_menu");
        assertEquals(SilenceModeActivity.class, Host.top().getClass());
        Host.tap("silence_week_view");
        flipDays(5, 6);
        Host.tap("iv_title_menu");
        assertTrue(Host.await(() -> setting(server, LILY, "SilenceList") != null, 10));
        JSONObject period = (JSONObject) ((JSONArray) JSONValue.parse((String) setting(server, LILY, "SilenceList"))).get(0);
        assertEquals("0000011", period.get("days"));
        assertEquals("08", period.get("starthour"));
        Host.tap("iv_title_back");

        // the settings hub reads the list each time it opens; it stays one period long
        app.setStringValue(LILY + ApnConstants.SUFFIX, "[]");
        Activity again = openManager();
        assertTrue(Host.await(() -> getString(R.string.open_state).equals(text(again, "tv_device_silence_state")), 10));
        openManager();
        assertEquals(1, ((JSONArray) JSONValue.parse(app.getStringValue(LILY + ApnConstants.SUFFIX, "[]"))).size());
        assertEquals(SilenceVolumeActivity.class, open(Host.top(), "setting_device_silence").getClass());
        String days = getString(R.string.week_6) + " " + getString(R.string.week_0);
        assertTrue(Host.await(() -> Host.visibleTexts().contains("08:20 - 16:30") && Host.visibleTexts().contains(days), 10));
    }

    @Test
    public void badEntriesAreRefusedAsTheScreensSay() throws Exception {
        // a silence period without any week day
        open(manager, "setting_device_silence");
        Host.tap("iv_title_menu");
        Activity edit = Host.top();
        Host.tap("iv_title_menu");
        assertEquals(getString(R.string.set_silence_time_error1), lastToast());
        assertFalse(edit.isFinishing());
        Host.tap("iv_title_cancel");
        assertNull(setting(server, LILY, "SilenceList"));
        Host.tap("iv_title_back");
        // answering at once needs a T26 watch; Lily runs T27
        open(manager, "setting_device_auto_answer");
        Host.tap("auto_answer_rightnow");
        assertEquals(getString(R.string.please_update_new_version), lastToast());
        assertEquals("0", setting(server, LILY, "auto_answer"));
    }

    /** The watch's number set on its own screen, with the watch bound, is sent and the screen closes. */
    @Test
    public void theWatchsNumberSetOnItsScreenIsSentAndTheScreenCloses() throws Exception {
        Activity set = Host.start(new Intent(app, WatchPhonenumSetActivity.class).putExtra("EID", LILY));
        ((EditText) set.findViewById(R.id.edit_phonenum)).setText("13900001111");
        Host.tap("btn_next_step");
        assertTrue(Host.await(() -> "13900001111".equals(server.getState().watch(LILY).get("SimNo")), 10));
        assertTrue(set.isFinishing());
    }

    @Test
    public void aNewNicknameIsSavedAndShownOnTheWatchScreen() throws Exception {
        assertEquals(DeviceEditActivity.class, open(detail, "layout_device_info").getClass());
        Host.tap("layout_device_nickname");
        ((EditText) Host.root().findViewById(R.id.input)).setText("Lulu");
        Host.tap("confirm_btn");
        assertTrue(Host.await(() -> "Lulu".equals(server.getState().watch(LILY).get("NickName")), 10));
        Host.tap("iv_title_back");

        // the detail screen opened again shows the name the server now holds
        app.getCurrentUser().getWatch(LILY).setNickName("Lily");
        clickRow(watches.getWindow().getDecorView(), "devices_list", 0);
        Activity again = Host.top();
        assertEquals(DeviceDetailActivity.class, again.getClass());
        assertTrue(Host.await(() -> "Lulu".equals(text(again, "tv_device_name")), 10));
    }

    @Test
    public void unbindingLeavesTheFamilyAndRefocusesTheOtherWatch() throws Exception {
        Host.tap("btn_device_unbind");
        Host.tap("dialog_btn_ok");
        assertTrue(Host.await(() -> !((JSONArray) server.getState().familyRecord(HOME).get("Members")).contains(USER), 10));
        assertTrue(Host.await(manager::isFinishing, 10));
        assertNull(app.getCurrentUser().findWatch(LILY));
        assertEquals(TOM, app.getCurrentUser().getFocusWatch().getEid());
    }

    @Test
    public void anSmsTheFilterCallsSpamIsListedAmongTheSpamMessagesAndAnotherInTheChat() throws Exception {
        smsFromLily("13800001001 18:02\nCome home for dinner");
        smsFromLily("10690000 18:05\nYou have won a prize, reply TD to unsubscribe");
        assertTrue(Host.await(() -> app.getBooleanValue("has_new_spam_sms" + HOME, false), 10));
        assertTrue(app.getChatMessages(HOME).stream().anyMatch(m -> String.valueOf(m.getContent()).endsWith("dinner")));
        assertFalse(app.getChatMessages(HOME).stream().anyMatch(m -> String.valueOf(m.getContent()).endsWith("unsubscribe")));

        open(manager, "setting_spam_sms_layout");
        assertEquals(SpamMessageActivity.class, Host.top().getClass());
        assertTrue(Host.visibleTexts().contains("You have won a prize, reply TD to unsubscribe"));
        assertTrue(Host.visibleTexts().contains("10690000"));
        assertFalse(Host.visibleTexts().contains("Come home for dinner"));
    }

    private void smsFromLily(String sms) throws Exception {
        JSONObject value = new JSONObject();
        value.put("Type", "sms");
        value.put("Content", Base64.encodeToString(sms.getBytes("UTF-8"), Base64.NO_WRAP));
        server.pushToUser(USER, server.getState().messageFromWatch(LILY, value));
    }

    @Test
    public void aWifiNetworkIsAddedToTheWatchsSavedListAndAnotherRemoved() throws Exception {
        open(manager, "setting_wifi_layout");
        assertEquals(DeviceWifiActivity.class, Host.top().getClass());
        assertTrue(Host.await(() -> Host.visibleTexts().contains("HomeNet"), 10));
        clickRow("device_wifi_list", 0);
        editText(Host.root()).setText("home-1357");
        Host.tap("dialog_btn_ok");
        assertTrue(Host.await(() -> "HomeNet".equals(text(Host.top(), "tv_connect_device_wifi_name")), 10));
        assertEquals("[Grandma, HomeNet]", savedWifi().toString());

        Host.tap("btn_device_save_wifi");
        assertEquals(DeviceWifiListActivity.class, Host.top().getClass());
        assertTrue(Host.await(() -> Host.visibleTexts().contains("Grandma") && Host.visibleTexts().contains("HomeNet"), 10));
        ListView l = (ListView) Host.root().findViewById(R.id.device_wifi_list);
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
        Host.settle(1);
        clickRow("item_select_list", 1);
        // the delete dialog's first button reads "confirm"
        Host.tap("dialog_btn_cancel");
        assertTrue(Host.await(() -> savedWifi().size() == 1, 10));
        assertEquals("[HomeNet]", savedWifi().toString());
        Host.tap("iv_title_back");

        app.putStringList(LILY + "device_wifi_list", new ArrayList<String>());
        Host.tap("btn_device_save_wifi");
        assertTrue(Host.await(() -> Host.visibleTexts().contains("HomeNet"), 10));
        assertFalse(Host.visibleTexts().contains("Grandma"));
    }

    /** A rescan that finds no network empties the list. */
    @Test
    public void aWifiRescanThatFindsNothingEmptiesTheList() throws Exception {
        open(manager, "setting_wifi_layout");
        assertTrue(Host.await(() -> Host.visibleTexts().contains("HomeNet"), 10));
        ((JSONArray) ((JSONObject) server.getState().watch(LILY).get("wifi")).get("nearby")).clear();
        Host.tap("btn_scan_wifi");
        assertTrue(Host.await(() -> !Host.visibleTexts().contains("HomeNet"), 10));
        assertEquals(0, ((ListView) Host.top().findViewById(R.id.device_wifi_list)).getCount());
    }

    private ArrayList<Object> savedWifi() {
        ArrayList<Object> ssids = new ArrayList<Object>();
        for (Object o : (JSONArray) ((JSONObject) server.getState().watch(LILY).get("wifi")).get("saved")) {
            ssids.add(((JSONObject) o).get("ssid"));
        }
        return ssids;
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private String getString(int res) {
        return app.getString(res);
    }
}
