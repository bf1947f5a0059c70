package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torvetor.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import host.Host;

/** The start: the launcher asks for consent; agreeing opens the login screen, refusing leaves. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private boolean agreed() {
        return app().getSharedPreferences("torvetor_share", Context.MODE_PRIVATE)
                .getBoolean("share_pref_privacy_policy_agreed", false);
    }

    @Test
    public void agreeingOpensTheLoginScreenWithItsThreeLogins() {
        Activity launcher = Robolectric.buildActivity(AgreeMentAndPrivacyActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertEquals(app().getString(R.string.privacy_policy_title),
                ((TextView) consent.findViewById(R.id.dialog_title)).getText().toString());

        Host.click(consent.findViewById(R.id.dialog_btn_ok));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(agreed());
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // the consent screen is done: backing out of the login screen leaves the app
        assertTrue(launcher.isFinishing());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        for (int id : new int[] {R.id.btn_xiaomi_login, R.id.btn_wexin_login, R.id.btn_qq_login}) {
            assertEquals(View.VISIBLE, welcome.findViewById(id).getVisibility());
        }
        assertEquals(app().getString(R.string.xiaomi_login),
                ((TextView) welcome.findViewById(R.id.btn_xiaomi_login)).getText().toString());
    }

    @Test
    public void refusingLeavesWithoutConsentAndAsksAgainNextTime() {
        Activity launcher = Robolectric.buildActivity(AgreeMentAndPrivacyActivity.class).setup().get();
        Host.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel));

        assertTrue(launcher.isFinishing());
        assertFalse(agreed());
        assertEquals(null, Shadows.shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void storedConsentGoesStraightOn() {
        app().getSharedPreferences("torvetor_share", Context.MODE_PRIVATE).edit()
                .putBoolean("share_pref_privacy_policy_agreed", true).commit();
        Activity launcher = Robolectric.buildActivity(AgreeMentAndPrivacyActivity.class).setup().get();

        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(WelcomeActivity.class.getName(),
                Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
