package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.model.RequestState;
import app.util.FileUtil;
import net.minidev.json.JSONObject;
import backend.BackendServer;
import host.Host;

/** Signing in from the login screen reaches the backend and routes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendServer server;
    private TorvetorApp app;

    @Before
    public void setUp() {
        app = (TorvetorApp) Host.app();
        app.getSharedPreferences("torvetor_share", Context.MODE_PRIVATE).edit()
                .putBoolean("share_pref_privacy_policy_agreed", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void loginWith(String button) throws Exception {
        server = Host.startServer();
        Host.start(new Intent(app, AgreeMentAndPrivacyActivity.class));
        assertEquals(WelcomeActivity.class, Host.top().getClass());
        Host.tap(button);
        Host.await(() -> Host.top() instanceof MainActivity, 20);
    }

    private void assertLoggedInAs(String name) {
        assertEquals(MainActivity.class, Host.top().getClass());
        assertNotNull(app.getSessionId());
        assertEquals(name, app.getLoginName());
        // the family of the data file: two watches, the first in focus
        assertEquals(2, app.getCurrentUser().getWatchList().size());
        assertEquals("Lily", app.getCurrentUser().getFocusWatch().getNickname());
    }

    @Test
    public void xiaomiSignInLogsInAndOpensTheMainScreen() throws Exception {
        loginWith("btn_xiaomi_login");
        assertLoggedInAs("xiaomi@xm_openid_1001");
    }

    @Test
    public void qqSignInLogsInAndOpensTheMainScreen() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        Shadows.shadowOf(app.getPackageManager()).installPackage(qq);
        loginWith("btn_qq_login");
        assertLoggedInAs("qq@qq_openid_1001");
    }

    @Test
    public void weChatWithoutTheAppOnlySaysSo() throws Exception {
        loginWith("btn_wexin_login");
        assertEquals(WelcomeActivity.class, Host.top().getClass());
        assertEquals(app.getString(R.string.weixin_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoredLoginLogsInAgainAtTheNextStart() throws Exception {
        String name = "xiaomi@xm_openid_1001";
        app.setAccountName(name);
        app.setAccountPassword(FileUtil.hashPassword(name, "ak0000000000seed1001"));
        server = Host.startServer();
        Host.await(() -> app.getCurrentUser().getWatchList() != null && !app.getCurrentUser().getWatchList().isEmpty(), 20);
        assertNotNull(app.getSessionId());
        assertEquals(2, app.getCurrentUser().getWatchList().size());
    }

    @Test
    public void anInvalidSessionLogsOut() throws Exception {
        loginWith("btn_xiaomi_login");
        // the server ends the session (as a logout elsewhere would); the next session ping is refused
        RequestState end = new RequestState();
        end.setResponse(app.buildRequest(10021, null));
        app.getNetService().enqueueFirst(end);
        Host.settle(1);
        RequestState ping = new RequestState();
        ping.setResponse(app.buildRequest(70011, new JSONObject()));
        app.getNetService().enqueueFirst(ping);
        Host.await(() -> Host.top() instanceof WelcomeActivity, 10);
        assertNull(app.getSessionId());
        assertNull(app.getUserToken());
        assertEquals(WelcomeActivity.class, Host.top().getClass());
    }
}
