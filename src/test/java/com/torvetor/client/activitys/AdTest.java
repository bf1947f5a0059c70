package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.BackendServer;
import host.Host;

/** The splash ad the server lists (data file: AD/A0001, 3 s), shown when the app is started again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdTest {
    private BackendServer server;
    private TorvetorApp app;
    private File image;

    /** Signed in from the start; the ad list and its image came with the login. */
    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
        image = new File(TorvetorApp.getAdDir(), "A0001.jpg");
        assertTrue(Host.await(() -> app.getAdList().size() == 1 && image.exists(), 10));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** The user leaves the app (still signed in) and opens it again, the last ad check being a day old. */
    private void startAgain() throws Exception {
        Host.leaveApp();
        app.setStringValue("check_ad_interval_time", "20261217000000000");
        Host.start(new Intent(app, AgreeMentAndPrivacyActivity.class), 1);
    }

    @Test
    public void theAdCountsDownToTheMainScreenAndOpensItsPageWhenTapped() throws Exception {
        startAgain();
        assertEquals(SplashAdActivity.class, Host.top().getClass());
        assertEquals(app.getString(R.string.adwebview_title1),
                ((TextView) Host.top().findViewById(R.id.closeTimer)).getText().toString());
        assertTrue(Host.await(() -> Host.top() instanceof MainActivity, 5));

        startAgain();
        assertEquals(SplashAdActivity.class, Host.top().getClass());
        Host.tap("splashAd");
        assertEquals(AdWebViewActivity.class, Host.top().getClass());
        assertEquals("https://ad.example/ads/activity?id=A0001", Host.top().getIntent().getStringExtra("targetUrl"));
    }

    @Test
    public void withoutTheAdsImageTheStartGoesStraightToTheMainScreen() throws Exception {
        assertTrue(image.delete());
        startAgain();
        assertEquals(WelcomeActivity.class, Host.top().getClass());
        assertTrue(Host.await(() -> Host.top() instanceof MainActivity, 5));
    }
}
