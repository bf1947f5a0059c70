package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torvetor.client.R;
import com.torvetor.client.TorvetorApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.util.HashUtil;
import config.ApnConstants;
import net.minidev.json.JSONObject;
import backend.BackendServer;
import host.Host;

/**
 * Binding the data file's unbound watch (by its IMSI or its QR code), the first-time setup that
 * follows, and a watch's safety zones.
 */
@RunWith(RobolectricTestRunner.class)
public class BindTest {
    private static final String LILY = "W00000000000003001";
    /** the watch no one has bound yet: IMSI 460011234003003, QR code QR0000003003 */
    private static final String MIA = "W00000000000003003";
    private BackendServer server;
    private TorvetorApp app;

    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        // the phone's own GPS fix, near the unbound watch's last place
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9801);
        here.setLongitude(116.3201);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        server = Host.loginFromStart();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void type(int id, String text) {
        ((EditText) Host.top().findViewById(id)).setText(text);
    }

    private static void click(int listId, int position) throws Exception {
        AbsListView list = (AbsListView) Host.top().findViewById(listId);
        Host.tapRow(list, position);
    }

    /** Main → settings → add a watch. */
    private static void openBindGuide() throws Exception {
        Host.tap("btn_main_settings");
        Host.tap("add_device");
        assertEquals(BindNewActivity.class, Host.top().getClass());
    }

    /** The IMSI as the bind screen asks for it: without the leading 460. */
    private void bindByImsi(String imsi) throws Exception {
        openBindGuide();
        Host.tap("line_miss_qr_code");
        assertEquals(BindInputImsiActivity.class, Host.top().getClass());
        type(R.id.edit_imsi, imsi);
        Host.tap("btn_next_step");
    }

    private void assertFirstSetOfMia() throws Exception {
        assertTrue(Host.await(() -> Host.top() instanceof FirstSetActivity, 20));
        assertEquals(MIA, Host.top().getIntent().getStringExtra("EID"));
        assertEquals("G00000000000002001", server.getState().watch(MIA).get("GID"));
        assertNotNull(app.getCurrentUser().findWatch(MIA));
    }

    @Test
    public void bindingByTypedImsiOpensFirstSetForTheNewWatch() throws Exception {
        bindByImsi("011234003003");
        assertFirstSetOfMia();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bindingByAQrImageFromTheGalleryOpensFirstSetForTheNewWatch() throws Exception {
        // a picture of the watch's QR code (the scan address of its serial) in the phone's gallery
        BitMatrix m = new QRCodeWriter().encode("http://scancode.example/qr?sn=QR0000003003", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File png = new File(app.getCacheDir(), "watch_qr.png");
        ImageIO.write(img, "png", png);
        pickFromGallery(png);
        assertFirstSetOfMia();
    }

    /** A picked picture with no QR code says so, and the thread that decoded it ends. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPictureWithNoQrCodeSaysSoAndItsDecoderEnds() throws Exception {
        File png = new File(app.getCacheDir(), "blank.png");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        pickFromGallery(png);
        BooleanSupplier decoding = () -> Thread.getAllStackTraces().values().stream()
                .anyMatch(t -> Arrays.toString(t).contains(MipcaActivityCapture.class.getName()));
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null && !decoding.getAsBoolean(), 10);
        assertEquals(app.getString(R.string.image_format_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse("the decoding thread is still running", decoding.getAsBoolean());
    }

    private void pickFromGallery(File png) throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the phone is on vibrate: the scanner does not beep
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        openBindGuide();
        Host.tap("btn_next_step");
        Activity capture = Host.top();
        assertEquals(MipcaActivityCapture.class, capture.getClass());
        Host.tap("btn_sel_doc");
        // the system's picker: the user picks the picture
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        Shadows.shadowOf(capture).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
    }

    /** A failed bind opens the failure screen, whose APN link texts the APN settings to the watch's number. */
    @Test
    public void aFailedBindOpensTheFailureScreenWhoseApnLinkTextsTheSettingsToTheWatch() throws Exception {
        bindByImsi("099999999999");
        assertTrue(Host.await(() -> Host.top() instanceof BindFailActivity, 20));
        assertNull(app.getCurrentUser().findWatch(MIA));

        TextView desc = (TextView) Host.top().findViewById(R.id.tv_bind_fail_desc);
        ((Spanned) desc.getText()).getSpans(0, desc.length(), ClickableSpan.class)[0].onClick(desc);
        Host.settle();
        assertEquals(APNConfigActivity.class, Host.top().getClass());
        type(R.id.et_apn_phonenumber, "13800138000");
        type(R.id.et_apn_imei, "861234567890123");
        type(R.id.et_apn_type, "cmiot");
        type(R.id.et_apn_port, "8080");
        Host.tap("btn_apn_confirm");
        Host.tap("dialog_btn_ok");
        ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800138000", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().startsWith(ApnConstants.HASH_PREFIX
                + HashUtil.digest("861234567890123" + ApnConstants.HASH_SALT) + ",apn:cmiot,port:8080,time:"));
    }

    /** Bind by IMSI, then the whole first set with one safety zone: ends on the main screen of the new watch. */
    @Test
    public void firstSetSavesRelationNumbersAndAZoneThenEndsOnTheMainScreen() throws Exception {
        Activity main = Host.top();
        bindByImsi("011234003003");
        assertFirstSetOfMia();
        // my relation to the watch: the second row
        click(R.id.relation_list, 1);
        Host.tap("btn_next_step");
        String relation = app.getString(R.string.relation_1);
        assertTrue(String.valueOf(server.getState().user("U00000000000001001").get("Custom")).contains(relation));

        // my number as the watch's contact
        assertEquals(SetPhonenumActivity.class, Host.top().getClass());
        type(R.id.edit_phonenum, "13800001001");
        type(R.id.edit_nickname, "妈妈");
        Host.tap("btn_next_step");
        assertTrue(Host.await(() -> Host.top() instanceof WatchFirstSetActivity, 20));
        JSONObject contact = (JSONObject) ((List<?>) server.getState().watch(MIA).get("contacts")).get(0);
        assertEquals("13800001001", contact.get("number"));
        assertEquals("U00000000000001001", contact.get("user_eid"));

        // the watch's name, number and theme
        type(R.id.edit_nickname, "Mimi");
        type(R.id.edit_phonenum, "13900003099");
        click(R.id.gridview_theme, 0);
        Host.tap("btn_next_step");
        assertTrue(Host.await(() -> Host.top() instanceof SecurityZoneActivity, 20));
        assertEquals("13900003099", server.getState().watch(MIA).get("SimNo"));
        assertEquals("Mimi", server.getState().watch(MIA).get("NickName"));

        // the home zone, where the phone is
        click(R.id.security_zone_list, 0);
        assertEquals(SecurityZoneSettings.class, Host.top().getClass());
        assertTrue(Host.await(() -> ((TextView) Host.top().findViewById(R.id.bottom_address_name)).getText().length() > 0, 10));
        Host.tap("security_zone_next");
        assertTrue(Host.await(() -> Host.top() instanceof SecurityZoneActivity
                && !((List<?>) server.getState().watch(MIA).get("efences")).isEmpty(), 20));
        JSONObject home = (JSONObject) ((List<?>) server.getState().watch(MIA).get("efences")).get(0);
        assertEquals("EFID1", home.get("EFID"));
        assertEquals(200, ((Number) home.get("Radius")).intValue());

        Host.tap("btn_zone_done");
        // the set-up screens close; as the first of them goes it has the screens over the main
        // screen close too, and the main screen show the watch in focus
        assertTrue(Host.await(() -> Host.top() instanceof MainActivity, 20));
        assertEquals(main, Host.top());
        assertEquals(MIA, app.getCurrentUser().getFocusWatch().getEid());
        assertEquals("Mimi", ((TextView) main.findViewById(R.id.main_watch_name)).getText().toString());
    }

    /**
     * The first set of Mia as Maya saves her in the phone's contacts once: her SIM number, her photo
     * and the app's note; a second broadcast for her adds none, and no background thread dies.
     */
    @Test
    public void aFirstSetWatchIsSavedOnceInThePhonesContacts() throws Exception {
        List<Throwable> died = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        try {
            bindByImsi("011234003003");
            assertFirstSetOfMia();
            click(R.id.relation_list, 1);
            Host.tap("btn_next_step");
            type(R.id.edit_phonenum, "13800001001");
            type(R.id.edit_nickname, "妈妈");
            Host.tap("btn_next_step");
            assertTrue(Host.await(() -> Host.top() instanceof WatchFirstSetActivity, 20));
            type(R.id.edit_nickname, "Maya");
            type(R.id.edit_phonenum, "13655554444");
            click(R.id.gridview_theme, 0);
            Host.tap("btn_next_step");
            assertTrue(Host.await(() -> contacts().containsKey("Maya"), 20));
            int saved = contacts().size();
            app.sendBroadcast(new Intent("com.torvetor.client.action.add.watch.contact").putExtra("eid", MIA));
            Host.settle();

            assertEquals(saved, contacts().size());
            Map<String, Object> maya = contacts().get("Maya");
            assertEquals("13655554444", maya.get(Phone.CONTENT_ITEM_TYPE));
            assertTrue(((byte[]) maya.get(Photo.CONTENT_ITEM_TYPE)).length > 0);
            assertEquals(app.getString(R.string.app_name), maya.get(Note.CONTENT_ITEM_TYPE));
            assertEquals(Collections.emptyList(), died);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    /** The phone's contacts by name, each with its number, photo and note by kind of data row. */
    private Map<String, Map<String, Object>> contacts() {
        Map<Long, Map<String, Object>> byId = new HashMap<Long, Map<String, Object>>();
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                Map<String, Object> rows = byId.computeIfAbsent(c.getLong(c.getColumnIndex(Data.RAW_CONTACT_ID)), id -> new HashMap<String, Object>());
                String kind = c.getString(c.getColumnIndex(Data.MIMETYPE));
                rows.put(kind, kind.equals(Photo.CONTENT_ITEM_TYPE) ? c.getBlob(c.getColumnIndex(Photo.PHOTO))
                        : c.getString(c.getColumnIndex(kind.equals(StructuredName.CONTENT_ITEM_TYPE) ? StructuredName.GIVEN_NAME : Data.DATA1)));
            }
        }
        Map<String, Map<String, Object>> byName = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> rows : byId.values()) {
            assertNull("a second contact named " + rows.get(StructuredName.CONTENT_ITEM_TYPE),
                    byName.put((String) rows.get(StructuredName.CONTENT_ITEM_TYPE), rows));
        }
        return byName;
    }

    private List<?> lilysZones() {
        return (List<?>) server.getState().watch(LILY).get("efences");
    }

    private JSONObject lilysZone(String efid) {
        for (Object o : lilysZones()) {
            if (efid.equals(((JSONObject) o).get("EFID"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The list row showing this zone name (or zone id). */
    private int row(String name) {
        AbsListView list = (AbsListView) Host.top().findViewById(R.id.security_zone_list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            java.util.Map<?, ?> item = (java.util.Map<?, ?>) list.getAdapter().getItem(i);
            if (name.equals(item.get("name")) || name.equals(((app.model.GeoFence) item.get("zoneObject")).efid)) {
                return i;
            }
        }
        return -1;
    }

    private void nameZone(String name) throws Exception {
        Host.tap("security_zone_next");
        Host.await(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.input) != null, 10);
        ((EditText) Host.dialog().findViewById(R.id.input)).setText(name);
        Host.tap("confirm_btn");
    }

    /**
     * A zone is added, edited and deleted from the watch's zone list; each change is stored on the
     * server and listed again. The edit keeps the centre it was opened with: the list hands it to the
     * editor as LatLng text and reads it back from that text.
     */
    @Test
    public void aZoneIsAddedEditedAndDeletedAndListedAgain() throws Exception {
        Host.tap("btn_main_settings");
        Host.tapRow("devices_list", 0);
        Host.tap("layer_security_zone");
        assertEquals(SecurityZoneActivity.class, Host.top().getClass());
        assertTrue(Host.await(() -> Host.visibleTexts().contains("Garden Flats"), 10));
        assertEquals(1, java.util.Collections.frequency(Host.visibleTexts(), "Home"));

        // add
        Host.tap("btn_zone_add");
        assertEquals(SecurityZoneSettings.class, Host.top().getClass());
        assertTrue(Host.await(() -> ((TextView) Host.top().findViewById(R.id.bottom_address_name)).getText().length() > 0, 10));
        nameZone("Park");
        assertTrue(Host.await(() -> lilysZones().size() == 2 && row("Park") >= 0, 20));

        // edit the seeded home zone: a wider circle, same centre; home keeps its name, so none is asked
        click(R.id.security_zone_list, row("EFID1"));
        assertEquals(SecurityZoneSettings.class, Host.top().getClass());
        ((SeekBar) Host.top().findViewById(R.id.seek_radius_level)).setProgress(5);
        Host.tap("security_zone_next");
        assertTrue(Host.await(() -> ((Number) lilysZone("EFID1").get("Radius")).intValue() == 300, 20));
        JSONObject edited = lilysZone("EFID1");
        assertEquals("Home", edited.get("Name"));
        assertEquals(39.9120, ((Number) edited.get("Lat")).doubleValue(), 1e-9);
        assertEquals(116.4010, ((Number) edited.get("Lng")).doubleValue(), 1e-9);

        // delete it: a long press and the confirmation; the row to set home comes back
        AbsListView list = (AbsListView) Host.top().findViewById(R.id.security_zone_list);
        int pos = row("EFID1");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
        Host.tap("dialog_btn_ok");
        assertTrue(Host.await(() -> lilysZone("EFID1") == null
                && Host.visibleTexts().contains(Host.app().getString(R.string.security_zone_not_set)), 20));
        assertEquals(1, lilysZones().size());
    }
}
