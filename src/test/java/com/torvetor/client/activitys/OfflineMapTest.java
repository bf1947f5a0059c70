package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.chat.CityDao;
import app.model.DownloadTask;
import backend.BackendServer;
import host.Host;

/** Offline maps, opened from the settings: the city list, downloads and their removal, the search. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    private BackendServer server;
    private TorvetorApp app;

    /** Logged in, then settings → the first watch → more settings → offline maps. */
    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
        Host.tap("btn_main_settings");
        Host.tapRow("devices_list", 0);
        Host.tap("layer_more");
        Host.tap("offline_map");
        assertEquals(OffLineMapMainActivity.class, Host.top().getClass());
        Host.await(() -> cityList() != null && Host.dialog() == null, 20);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void theCityListShowsProvincesAndTheirCities() {
        ExpandableListAdapter list = cityList().getExpandableListAdapter();
        List<String> provinces = new ArrayList<String>();
        for (int g = 0; g < list.getGroupCount(); g++) {
            provinces.add((String) list.getGroup(g));
        }
        assertTrue(provinces.toString(), provinces.contains("Zhejiang") && provinces.contains("Guangdong"));
        int zhejiang = provinces.indexOf("Zhejiang");
        List<String> cities = new ArrayList<String>();
        for (int c = 0; c < list.getChildrenCount(zhejiang); c++) {
            cities.add((String) list.getChild(zhejiang, c));
        }
        assertEquals(List.of("Hangzhou", "Ningbo", "Wenzhou"), cities);
    }

    @Test
    public void aDownloadedCityIsInTheDownloadTabAndRemovingItTakesItAway() throws Exception {
        ExpandableListView list = cityList();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int zhejiang = -1;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if ("Zhejiang".equals(adapter.getGroup(g))) {
                zhejiang = g;
            }
        }
        // the province opens, and its first city's button is tapped
        int group = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(zhejiang));
        Host.tapRow(list, group);
        list.setSelection(group);
        Host.settle(1);
        View row = list.getChildAt(group + 1 - list.getFirstVisiblePosition());
        Host.click(row.findViewById(R.id.city_download_btn));
        Host.settle(1);
        if (Host.dialog() != null) {
            // not on Wi-Fi: the screen asks first
            Host.tap("dialog_btn_ok");
        }
        Host.await(() -> installed("Hangzhou"), 30);
        assertTrue(installed("Hangzhou"));
        assertTrue(stored("Hangzhou"));
        Host.await(() -> downloadRow("Hangzhou") >= 0, 5);
        int at = downloadRow("Hangzhou");
        assertTrue(downloadTexts().toString(), at >= 0);

        View item = downloadList().getAdapter().getView(at, null, downloadList());
        item.findViewById(R.id.city_layout).performLongClick();
        Host.settle(1);
        assertNotNull(Host.dialog());
        Host.tap("dialog_btn_ok");
        Host.await(() -> downloadRow("Hangzhou") < 0 && !installed("Hangzhou") && Host.dialog() == null, 10);
        assertNull("the deleting dialog is still shown", Host.dialog());
        assertFalse(stored("Hangzhou"));
        assertFalse(installed("Hangzhou"));
        assertTrue(downloadTexts().toString(), downloadRow("Hangzhou") < 0);
    }

    /** Reopened, and left and come back to while the city list loads: its two pages are made once and the loading dialog closes. */
    @Test
    public void comingBackWhileTheCityListLoadsMakesItsPagesOnce() throws Exception {
        Host.tap("iv_title_back");
        Host.click(Host.top().findViewById(R.id.offline_map));
        Activity screen = Host.settle(1);
        assertEquals(OffLineMapMainActivity.class, screen.getClass());
        Dialog loading = Host.dialog();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        Host.await(() -> cityList() != null && Host.dialog() == null, 20);
        assertFalse("the loading dialog still shows", loading.isShowing());
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void searchFindsACityByNameAndSaysSoWhenNoneMatches() throws Exception {
        Host.tap("iv_title_menu");
        assertEquals(SearchOfflineCityMapActivity.class, Host.top().getClass());
        EditText keyword = (EditText) Host.top().findViewById(R.id.keyWord);
        keyword.setText("Su");
        Host.settle(1);
        ListAdapter found = ((ListView) Host.top().findViewById(R.id.city_list)).getAdapter();
        assertEquals(1, found.getCount());
        assertEquals("Suzhou", ((OfflineMapCity) found.getItem(0)).getCity());
        assertFalse(Host.visibleTexts().contains(app.getString(R.string.offline_city_not_found)));

        keyword.setText("Atlantis");
        Host.settle(1);
        assertTrue(Host.visibleTexts().toString(), Host.visibleTexts().contains(app.getString(R.string.offline_city_not_found)));
    }

    /** Whether the city's row in the city list shows it as downloaded. */
    private boolean installed(String city) {
        ExpandableListView list = cityList();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (city.equals(adapter.getChild(g, c))) {
                    View row = adapter.getChildView(g, c, false, null, list);
                    TextView status = (TextView) row.findViewById(R.id.download_progress_status);
                    return status.getVisibility() == View.VISIBLE
                            && app.getString(R.string.offlinemap_installed).equals(status.getText().toString());
                }
            }
        }
        return false;
    }

    private boolean stored(String city) {
        for (DownloadTask t : CityDao.getInstance(app).getCities()) {
            if (city.equals(t.getFileName())) {
                return true;
            }
        }
        return false;
    }

    private ExpandableListView cityList() {
        return Host.top() == null ? null : find(Host.top().getWindow().getDecorView(), ExpandableListView.class);
    }

    private ListView downloadList() {
        for (ListView l : findAll(Host.top().getWindow().getDecorView(), ListView.class)) {
            if (!(l instanceof ExpandableListView) && l.getId() == R.id.list) {
                return l;
            }
        }
        return null;
    }

    /** Position of the city's row in the download tab, or -1. */
    private int downloadRow(String city) {
        ListAdapter a = downloadList().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            DownloadTask t = (DownloadTask) a.getItem(i);
            if (t.getType() == 1 && t.getCity() != null && city.equals(t.getCity().getCity())) {
                return i;
            }
        }
        return -1;
    }

    private List<String> downloadTexts() {
        List<String> texts = new ArrayList<String>();
        ListAdapter a = downloadList().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            DownloadTask t = (DownloadTask) a.getItem(i);
            texts.add(t.getType() == 1 && t.getCity() != null ? t.getCity().getCity() : t.getFileName());
        }
        return texts;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        List<T> all = findAll(v, type);
        return all.isEmpty() ? null : all.get(0);
    }

    private static <T extends View> List<T> findAll(View v, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(findAll(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }
}
