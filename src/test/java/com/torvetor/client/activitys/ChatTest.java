package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.AMap;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.model.ChatMessage;
import app.util.CipherUtil;
import app.util.TimeUtil;
import backend.BackendServer;
import host.Host;
import host.Microphone;

/** The chat with a watch: voice messages both ways, the call log, the monitor call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class ChatTest {
    private static final String LILY = "W00000000000003001";
    private static final String GID = "G00000000000002001";
    private static final String USER = "U00000000000001001";
    private BackendServer server;
    private TorvetorApp app;

    /** Signed in from the start (Xiaomi sign-in of the data file's user), on the main screen (focus: Lily). */
    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private Historicalrecord openChat() throws Exception {
        Host.tap("btn_main_chat");
        assertTrue(Host.await(() -> Host.top() instanceof Historicalrecord, 10));
        return (Historicalrecord) Host.top();
    }

    private List<ChatMessage> chat() {
        return app.getChatMessages(GID);
    }

    /** The family's message with this time (the server's key time), else null. */
    private ChatMessage messageAt(String time) {
        for (ChatMessage m : chat()) {
            if (time.equals(m.getTime())) {
                return m;
            }
        }
        return null;
    }

    private static String keyTime(String key) {
        return TimeUtil.keyToTime(key.substring(key.lastIndexOf('/') + 1));
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aVoiceMessageHeldAndReleasedIsSentListedAndStoredOnTheServer() throws Exception {
        Historicalrecord chat = openChat();
        View record = chat.findViewById(R.id.record_button);
        touch(record, MotionEvent.ACTION_DOWN);
        Host.settle(4);
        touch(record, MotionEvent.ACTION_UP);
        assertTrue(Host.await(() -> !server.getState().storedKeys("GP/" + GID + "/MSG/").isEmpty(), 10));

        String key = server.getState().storedKeys("GP/" + GID + "/MSG/").get(0);
        JSONObject stored = (JSONObject) server.getState().stored(key);
        assertEquals("voice", stored.get("Type"));
        assertNotNull(stored.get("Content"));
        // sent: the message takes the server's time from its key
        assertTrue(Host.await(() -> messageAt(keyTime(key)) != null && messageAt(keyTime(key)).getSendState() == 1, 10));
        ChatMessage sent = messageAt(keyTime(key));
        assertTrue(!sent.isIncoming());
        assertTrue(sent.getDuration() >= 1);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(Host.visibleTexts().contains(sent.getDuration() + "\""));
    }

    /** Lily's watch sends a 3" voice message (an encrypted AMR file); its time once the app has it. */
    private String voiceFromLily() throws Exception {
        File voice = File.createTempFile("watch", ".amr");
        Files.write(voice.toPath(), "#!AMR\nwatch voice".getBytes("US-ASCII"));
        CipherUtil.init();
        CipherUtil.encryptFile(voice);
        JSONObject value = new JSONObject();
        value.put("Type", "voice");
        value.put("Duration", 3);
        value.put("Content", Base64.encodeToString(Files.readAllBytes(voice.toPath()), Base64.NO_WRAP));
        JSONObject push = server.getState().messageFromWatch(LILY, value);
        server.pushToUser(USER, push);
        String time = keyTime((String) ((JSONObject) push.get("PL")).get("Key"));
        assertTrue(Host.await(() -> messageAt(time) != null, 10));
        return time;
    }

    /** The notifications that open the chat. */
    private List<Notification> chatNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> out = new ArrayList<Notification>();
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            Intent i = n.contentIntent == null ? null : Shadows.shadowOf(n.contentIntent).getSavedIntent();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(Historicalrecord.class.getName())) {
                out.add(n);
            }
        }
        return out;
    }

    @Test
    public void aVoiceMessageFromTheWatchIsStoredCountedUnreadNotifiedAndShown() throws Exception {
        ChatMessage got = messageAt(voiceFromLily());
        assertTrue(got.isIncoming());
        assertEquals(LILY, got.getEid());
        assertEquals("#!AMR\nwatch voice", new String(Files.readAllBytes(new File(got.getPath()).toPath()), "US-ASCII"));
        assertEquals(Integer.valueOf(1), app.getUnreadCounts().get(GID));

        assertEquals(1, chatNotifications().size());
        Host.start(Shadows.shadowOf(chatNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(Historicalrecord.class, Host.top().getClass());
        assertTrue(Host.visibleTexts().contains("3\""));
    }

    /** A safety-zone alert from Lily, tapped in the chat, shows the zone and where she was on the map. */
    @Test
    public void aZoneAlertTappedInTheChatShowsTheZoneAndTheChildOnTheMap() throws Exception {
        JSONObject fence = new JSONObject((JSONObject) ((List<?>) server.getState().watch(LILY).get("efences")).get(0));
        fence.put("Type", 2);
        JSONObject where = new JSONObject();
        where.put("location", "116.398,39.909");
        where.put("desc", "School Road");
        JSONObject content = new JSONObject();
        content.put("EFence", fence);
        content.put("Location", where);
        JSONObject value = new JSONObject();
        value.put("Type", "securityArea");
        value.put("Content", content);
        JSONObject push = server.getState().messageFromWatch(LILY, value);
        server.pushToUser(USER, push);
        String time = keyTime((String) ((JSONObject) push.get("PL")).get("Key"));
        assertTrue(Host.await(() -> messageAt(time) != null, 10));

        Historicalrecord chat = openChat();
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i).findViewById(R.id.rl_warnning_message_left);
            if (r != null && r.getVisibility() == View.VISIBLE) {
                row = r;
            }
        }
        Host.tap(row);
        assertEquals(SecurityWarnningActivity.class, Host.top().getClass());
        assertFalse(Host.top().isFinishing());
        AMap map = ((MapView) Host.top().findViewById(R.id.amap)).getMap();
        List<LatLng> at = new ArrayList<LatLng>();
        for (Marker m : map.getMapScreenMarkers()) {
            at.add(m.getPosition());
        }
        assertTrue(at.contains(new LatLng(39.909, 116.398)));
        assertTrue(at.contains(new LatLng(39.912, 116.401)));
    }

    /** A long press on Lily's voice message opens the message menu and does not play it. */
    @Test
    public void aLongPressOnAVoiceMessageOpensItsMenuWithoutPlayingIt() throws Exception {
        String time = voiceFromLily();
        Historicalrecord chat = openChat();
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        View bubble = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(R.id.btn_voice_message_left);
            if (b != null && b.isShown()) {
                bubble = b;
            }
        }
        touch(bubble, MotionEvent.ACTION_DOWN);
        Host.settle(1);
        touch(bubble, MotionEvent.ACTION_UP);
        Host.settle(1);
        assertTrue(Shadows.shadowOf(app).getLatestPopupWindow().isShowing());
        assertFalse(messageAt(time).isPlaying());
    }

    /** A safety-zone alert pushed before the chat was ever loaded is listed once. */
    @Test
    public void aZoneAlertPushedBeforeTheChatIsLoadedIsListedOnce() throws Exception {
        server.pushToUser(USER, (JSONObject) JSONValue.parse("{\"CID\":30012,\"SN\":3,\"SEID\":\"" + LILY + "\",\"PL\":{\"EFID\":\"EFID1\",\"Type\":1,\"EID\":\""
                + LILY + "\",\"Key\":\"20260101081500000\",\"Location\":{\"location\":\"116.398,39.909\",\"type\":\"1\",\"desc\":\"School Road\"},"
                + "\"EFence\":{\"EFID\":\"EFID1\",\"Radius\":200,\"Lat\":39.912,\"Lng\":116.401,\"Name\":\"Home\",\"Desc\":\"Home\"}}}"));
        Host.settle(2);
        assertEquals(1, chat().stream().filter(m -> m.getType() == 8).count());
    }

    /** Once the chat has been read the family's unread count is 0, so the next message counts 1. */
    @Test
    public void readingTheChatClearsTheFamilysUnreadCount() throws Exception {
        Host.leaveApp();
        voiceFromLily();
        voiceFromLily();
        assertEquals(Integer.valueOf(2), app.getUnreadCounts().get(GID));
        Host.start(Shadows.shadowOf(chatNotifications().get(1).contentIntent).getSavedIntent());
        assertEquals(Historicalrecord.class, Host.top().getClass());
        assertEquals(Integer.valueOf(0), app.getUnreadCounts().get(GID));

        Host.leaveApp();
        voiceFromLily();
        assertEquals(Integer.valueOf(1), app.getUnreadCounts().get(GID));
        assertEquals(3, chatNotifications().size());
        // the family's first watch, as the data file lists it, is Lily
        assertEquals(LILY, Shadows.shadowOf(chatNotifications().get(2).contentIntent).getSavedIntent().getStringExtra("EID"));
    }

    /** Backing out of Lily's details and her watch settings (both screens destroyed) keeps her in the app. */
    @Test
    public void leavingAWatchsScreensKeepsTheWatchInTheApp() throws Exception {
        Host.tap("btn_main_settings");
        Activity detail = Host.tapRow("devices_list", 0);
        assertEquals(DeviceDetailActivity.class, detail.getClass());
        Activity edit = Host.tap("layout_device_info");
        assertEquals(DeviceEditActivity.class, edit.getClass());
        Host.tap("iv_title_back");
        Host.tap("iv_title_back");
        Host.tap("iv_title_back");
        assertTrue(edit.isDestroyed() && detail.isDestroyed());
        assertEquals(MainActivity.class, Host.top().getClass());
        assertNotNull(app.getCurrentUser().findWatch(LILY));
        assertTrue(app.getCurrentUser().findFamily(GID).getWatches().stream().anyMatch(w -> LILY.equals(w.getEid())));
        assertTrue(Host.visibleTexts().contains("Lily"));

        openChat();
        assertEquals(LILY, app.getCurrentUser().getFocusWatch().getEid());
        // the main screen shows her state, not that of Tom, who is switched off
        assertTrue(Host.visibleTexts().contains("Battery 85%"));
        Host.leaveApp();
        voiceFromLily();
        Notification n = chatNotifications().get(0);
        assertEquals("Lily sent a voice message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LILY, Shadows.shadowOf(n.contentIntent).getSavedIntent().getStringExtra("EID"));
    }

    /** The listen button: Lily, who is on, sends what she heard; Tom is switched off, and his is greyed. */
    @Test
    public void listeningBringsLilysRecordingAndIsGreyedForTomWhoIsOff() throws Exception {
        openChat();
        Host.tap("tingting");
        Host.tap("dialog_btn_ok");
        assertTrue(Host.await(() -> Host.visibleTexts().contains("5\""), 10));
        ChatMessage heard = chat().get(chat().size() - 1);
        assertEquals(3, heard.getType());
        assertEquals(LILY, heard.getEid());
        assertListenButtonIsBack();

        Host.top().onBackPressed();
        Host.settle(1);
        Host.tap("btn_main_devices");
        // the chat's reply marks Tom off; when he went off is unknown, so no time is given
        assertTrue(Host.visibleTexts().toString(), Host.visibleTexts().contains(app.getString(R.string.watch_poweroff_prompt)));
        Host.tapRow("deviceslist", 1);
        assertTrue(Host.await(() -> Host.top() instanceof MainActivity, 10));
        View listen = openChat().findViewById(R.id.tingting);
        assertTrue(Host.await(() -> !listen.isClickable(), 10));
        assertEquals(R.drawable.listen_for_1, Shadows.shadowOf(listen.getBackground()).getCreatedFromResId());
    }

    /** The listen button looks as before and, tapped, asks again (no listening is pending). */
    private void assertListenButtonIsBack() throws Exception {
        View button = Host.top().findViewById(R.id.tingting);
        assertEquals(R.drawable.btn_chat_selector, Shadows.shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, Host.top().findViewById(R.id.round_progressbar_1).getVisibility());
        Host.tap("tingting");
        assertTrue(Host.visibleTexts().contains(app.getString(R.string.tingting_confirm_title)));
        Host.tap("dialog_btn_cancel");
    }

    @Test
    public void theCallLogListsTheServersEntries() throws Exception {
        openChat();
        Host.tap("family_data");
        assertTrue(Host.await(() -> Host.top() instanceof CallLogActivity
                && Host.visibleTexts().contains("Grandpa"), 10));
        List<String> texts = Host.visibleTexts();
        assertTrue(texts.contains("13700002002"));
        assertTrue(texts.contains("13800001001"));
        assertTrue(texts.contains(app.getString(R.string.not_accept)));
    }

    @Test
    public void aMonitorCallRefusesAnEmptyNumberAndSendsAGivenOne() throws Exception {
        openChat();
        Host.tap("monitor");
        ((EditText) Host.dialog().findViewById(R.id.input)).setText("");
        Host.tap("confirm_btn");
        assertEquals(app.getString(R.string.number_can_not_be_null), ShadowToast.getTextOfLatestToast());
        assertNull(((JSONObject) server.getState().watch(LILY).get("settings")).get("cmd_303"));

        Host.tap("monitor");
        ((EditText) Host.dialog().findViewById(R.id.input)).setText("13800001001");
        Host.tap("confirm_btn");
        assertTrue(Host.await(() -> ((JSONObject) server.getState().watch(LILY).get("settings")).get("cmd_303") != null, 10));
        assertTrue(((JSONObject) server.getState().watch(LILY).get("settings")).get("cmd_303").toString()
                .contains("\"phone_num\":\"13800001001\""));
    }
}
