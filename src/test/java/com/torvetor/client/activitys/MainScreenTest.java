package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import app.chat.LocationDao;
import backend.BackendServer;
import host.Host;

/** The main screen on the focus watch, the watch switcher, and the map that shows all watches. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String LILY = "W00000000000003001";
    private static final String TOM = "W00000000000003002";
    private BackendServer server;
    private TorvetorApp app;

    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
        Host.await(() -> Host.visibleTexts().contains("Battery 85%"), 10);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void loginOpensTheMainScreenOnTheFirstWatchWithItsState() {
        assertEquals(MainActivity.class, Host.top().getClass());
        List<String> texts = Host.visibleTexts();
        assertTrue(texts.toString(), texts.contains("Lily"));
        // battery and state as the server holds them for Lily (85 %, switched on)
        assertTrue(texts.toString(), texts.contains("Battery 85%"));
        assertTrue(app.isMainActivityOpen());
    }

    @Test
    public void theMainScreenShowsTheFocusWatchsLatestPositionThenAPushedOne() throws Exception {
        // asked for at sign-in: Lily's newest position in the data file
        Host.await(() -> app.getCurrentUser().getFocusWatch().getLocation() != null, 10);
        assertEquals("Near the school gate", app.getCurrentUser().getFocusWatch().getLocation().getName());
        assertTrue(Host.visibleTexts().toString(), Host.visibleTexts().contains("Near the school gate"));
        // Lily reports a new position while only the main screen is open
        server.pushToUser(app.getCurrentUser().getEid(), (JSONObject) JSONValue.parse("{\"CID\":50112,\"SN\":0,\"RC\":1,\"SEID\":\""
                + LILY + "\",\"PL\":{\"EID\":\"" + LILY + "\",\"status\":\"1\",\"timestamp\":\"20260101091000000\",\"result\":"
                + "{\"type\":\"1\",\"location\":\"116.4000,39.9105\",\"city\":\"Beijing\",\"desc\":\"Garden Street\",\"radius\":\"30\"}}}"));
        Host.await(() -> Host.visibleTexts().contains("Garden Street"), 10);
        assertTrue(Host.visibleTexts().toString(), Host.visibleTexts().contains("Garden Street"));
    }

    @Test
    public void theSwitcherListsBothWatchesAndChoosingTheSecondRefocusesTheMainScreen() throws Exception {
        for (int mode : new int[] {1, 0}) {
            app.setIntValue("alldevices_mode", mode);
            Host.tap("btn_main_devices");
            assertEquals(mode == 1 ? AllDevicesActivity.class : DevicesListActivity.class, Host.top().getClass());
            ListView list = (ListView) Host.top().findViewById(R.id.deviceslist);
            assertEquals(2, list.getAdapter().getCount());
            String choose = mode == 1 ? TOM : LILY;
            Host.tapRow(list, mode == 1 ? 1 : 0);
            Host.await(() -> Host.top() instanceof MainActivity, 10);
            Host.await(() -> Host.visibleTexts().contains(mode == 1 ? "Tom" : "Lily"), 10);
            assertEquals(choose, app.getCurrentUser().getFocusWatch().getEid());
            assertTrue(Host.visibleTexts().toString(), Host.visibleTexts().contains(mode == 1 ? "Tom" : "Lily"));
        }
        // Tom, as the server holds him, is switched off
        app.setIntValue("alldevices_mode", 1);
        Host.tap("btn_main_devices");
        Host.tapRow("deviceslist", 1);
        Host.await(() -> Host.top() instanceof MainActivity
                && Host.visibleTexts().contains(app.getString(R.string.watch_poweroff_prompt)), 10);
        assertTrue(Host.visibleTexts().toString(), Host.visibleTexts().contains(app.getString(R.string.watch_poweroff_prompt)));
    }

    /** The plain switcher lists a watch whose stored signal level is the text null. */
    @Test
    public void thePlainSwitcherListsAWatchWithNoSignalLevel() throws Exception {
        app.setIntValue("alldevices_mode", 0);
        app.setStringValue(LILY + "signal_level", "null");
        Host.tap("btn_main_devices");
        assertEquals(DevicesListActivity.class, Host.top().getClass());
        assertEquals(2, ((ListView) Host.top().findViewById(R.id.deviceslist)).getAdapter().getCount());
    }

    @Test
    public void aStatusPushChangesWhatTheMainScreenShows() throws Exception {
        JSONObject push = (JSONObject) JSONValue.parse("{\"CID\":30012,\"SN\":9,\"PL\":{\"sub_action\":501,\"EID\":\""
                + LILY + "\",\"watch_status\":\"20260101120000_2\"}}");
        server.pushToUser(app.getCurrentUser().getEid(), push);
        String off = app.getString(R.string.watch_poweroff_prompt);
        Host.await(() -> Host.visibleTexts().contains(off), 10);
        assertTrue(Host.visibleTexts().toString(), Host.visibleTexts().contains(off));
        assertTrue(Host.visibleTexts().contains("Lily"));
    }

    /** A battery notice (30032, sub_action 165) at a low level warns the parent with a notification. */
    @Test
    public void aLowBatteryNoticeWarnsWithANotification() throws Exception {
        server.pushToUser(app.getCurrentUser().getEid(), (JSONObject) JSONValue.parse("{\"CID\":30032,\"SN\":9,\"SEID\":\""
                + LILY + "\",\"PL\":{\"sub_action\":165,\"EID\":\"" + LILY + "\",\"battery_level\":\"10\",\"status\":\"0\"}}"));
        ShadowNotificationManager notes = Shadows.shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        String warning = app.getString(R.string.battery_warnning_2, "Lily", "10%");
        assertTrue(Host.await(() -> notes.getAllNotifications().stream().anyMatch(
                n -> warning.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))), 10));
    }

    @Test
    public void theMapGroupsNearbyWatchesAndSplitsDistantOnes() throws Exception {
        app.setIntValue("alldevices_mode", 1);
        // the map asks each watch where it is: Lily answers; Tom is off, his last report comes as a push
        Host.tap("btn_main_devices");
        Host.await(() -> LocationDao.getInstance(app).findLocation(LILY) != null, 10);
        server.pushToUser(app.getCurrentUser().getEid(), (JSONObject) JSONValue.parse("{\"CID\":50112,\"SN\":0,\"RC\":1,\"SEID\":\""
                + TOM + "\",\"PL\":{\"EID\":\"" + TOM + "\",\"status\":\"1\",\"timestamp\":\"20260101081500000\",\"result\":"
                + "{\"type\":\"1\",\"location\":\"116.4090,39.9149\",\"city\":\"Beijing\",\"desc\":\"Park entrance\",\"radius\":\"25\"}}}"));
        Host.await(() -> LocationDao.getInstance(app).findLocation(TOM) != null, 10);
        Host.top().onBackPressed();
        Host.settle(1);
        Host.tap("btn_main_devices");
        AMap map = ((MapView) Host.top().findViewById(R.id.amap)).getMap();
        LatLng lily = new LatLng(39.9090, 116.3980);
        LatLng tom = new LatLng(39.9149, 116.4090);
        // the two watches of the data file are about 1.1 km apart
        assertEquals(1145, AMapUtils.calculateLineDistance(lily, tom), 5);
        // one degree along a meridian
        assertEquals(111195, AMapUtils.calculateLineDistance(new LatLng(30, 120), new LatLng(31, 120)), 20);

        LatLng between = new LatLng((lily.latitude + tom.latitude) / 2, (lily.longitude + tom.longitude) / 2);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(between, 10));
        Host.settle(2);
        assertEquals(List.of(LILY + "_" + TOM), watchMarkers(map));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(between, 15));
        Host.settle(2);
        List<String> split = watchMarkers(map);
        assertEquals(2, split.size());
        assertTrue(split.contains(LILY) && split.contains(TOM));
    }

    private static List<String> watchMarkers(AMap map) {
        List<String> eids = new ArrayList<String>();
        for (Marker m : map.getMapScreenMarkers()) {
            if (m.getObject() instanceof String) {
                eids.add((String) m.getObject());
            }
        }
        return eids;
    }
}
