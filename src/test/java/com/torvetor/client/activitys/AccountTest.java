package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import host.Host;

/** My account from the settings: the nickname, about and help pages, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String USER = "U00000000000001001";
    private BackendServer server;
    private TorvetorApp app;

    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
        // Main → settings → the watch's hub → more settings
        Host.tap("btn_main_settings");
        Host.tapRow("devices_list", 0);
        Host.tap("layer_more");
        assertEquals(UserSettingActivity.class, Host.top().getClass());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static String text(int id) {
        return ((TextView) Host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void aNewNicknameIsSavedOnTheServerAndShown() throws Exception {
        Host.tap("line_username");
        ((EditText) Host.dialog().findViewById(R.id.input)).setText("Mama");
        Host.tap("confirm_btn");
        Host.await(() -> "Mama".equals(server.getState().user(USER).get("NickName")), 10);
        assertEquals("Mama", server.getState().user(USER).get("NickName"));
        // shown when the settings open again
        Host.tap("iv_title_back");
        Host.tap("layer_more");
        assertEquals("Mama", text(R.id.tv_username));
    }

    @Test
    public void aboutOpensThePrivacyHelpPageItNames() throws Exception {
        Host.tap("setting_appabout");
        assertEquals(AppAboutActivity.class, Host.top().getClass());
        Host.tap("layout_privacy");
        assertEquals(HelpWebActivity.class, Host.top().getClass());
        assertEquals(app.getString(R.string.privacy_policy), text(R.id.tv_title));
        assertEquals("3", Host.top().getIntent().getStringExtra("page"));
        assertTrue(Host.top().getIntent().getStringExtra("params").startsWith("requestData="));
    }

    @Test
    public void updatesListEachWatchsFirmwareAndAskTheFocusWatchToCheck() throws Exception {
        Host.tap("layer_firmware_update");
        assertEquals(SystemUpdateActivity.class, Host.top().getClass());
        assertTrue(Host.visibleTexts().contains("Lily firmware: T27_V2.1.0\nTom firmware: T24_V1.3.2"));
        Host.tap("btn_update_check");
        Host.await(() -> !app.getString(R.string.system_update_checking).equals(text(R.id.tv_update_status)), 10);
        assertEquals(app.getString(R.string.system_update_check_sent), text(R.id.tv_update_status));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToTheLoginScreen() throws Exception {
        String sid = app.getSessionId();
        Host.tap("btn_logout");
        Host.tap("dialog_btn_ok");
        Host.await(() -> Host.top() instanceof WelcomeActivity, 10);
        assertEquals(WelcomeActivity.class, Host.top().getClass());
        assertNull(app.getSessionId());
        assertTrue(Host.await(() -> !server.getState().hasSession(sid), 5));
    }
}
