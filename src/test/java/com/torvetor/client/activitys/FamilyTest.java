package com.torvetor.client.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.model.DeviceInfo;
import app.util.JsonMessages;
import backend.BackendServer;
import host.Host;
import host.Microphone;

/** A watch's family: call members with their ring, the phone white list, and the child's profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class FamilyTest {
    private static final String LILY = "W00000000000003001";
    private BackendServer server;
    private TorvetorApp app;

    /** Signed in with the data file's user, on the main screen. */
    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Main screen → settings → the first watch → its family members. */
    private void openFamily() throws Exception {
        Host.tap("btn_main_settings");
        Host.tapRow("devices_list", 0);
        assertEquals(DeviceDetailActivity.class, Host.top().getClass());
        Host.tap("layer_group_manager");
        assertEquals(FamilyMemberActivity.class, Host.top().getClass());
    }

    private static ListView list(String idName) {
        Context c = Host.app();
        return (ListView) Host.root().findViewById(c.getResources().getIdentifier(idName, "id", c.getPackageName()));
    }

    private static void longClickRow(String listId, int position) throws Exception {
        ListView l = list(listId);
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(position), position, 0);
        Host.settle(1);
    }

    /** Taps the row, types into the input dialog it opens and confirms. */
    private static void enter(String row, String text) throws Exception {
        Host.tap(row);
        ((EditText) Host.root().findViewById(R.id.input)).setText(text);
        Host.tap("confirm_btn");
    }

    private static void type(String idName, String text) {
        Context c = Host.app();
        ((EditText) Host.top().findViewById(c.getResources().getIdentifier(idName, "id", c.getPackageName()))).setText(text);
    }

    private JSONObject contact(String number) {
        for (Object o : (JSONArray) server.getState().watch(LILY).get("contacts")) {
            if (number.equals(((JSONObject) o).get("number"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONArray whiteList() {
        Object v = ((JSONObject) server.getState().watch(LILY).get("settings")).get("phone_white_list");
        return v == null ? new JSONArray() : (JSONArray) JSONValue.parse(v.toString());
    }

    private boolean shows(String text) {
        for (String t : Host.visibleTexts()) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Adds a call member with the ring at ringRow of the ring list, or with none picked when it is -1. */
    private void addCallMember(String name, String number, String subNumber, int ringRow) throws Exception {
        Host.tap("btn_add_member");
        assertEquals(AddNewMemberActivity.class, Host.top().getClass());
        Host.tap("layout_add_call_member");
        assertEquals(AddCallMemberActivity.class, Host.top().getClass());
        enter("layout_group_nickname", name);
        enter("layout_phone_number", number);
        enter("layout_sub_phone_number", subNumber);
        if (ringRow >= 0) {
            pickRing(ringRow);
        }
        Host.tap("iv_title_menu");
        assertTrue(Host.await(() -> Host.top() instanceof FamilyMemberActivity, 10));
    }

    /** From a call member's screen: the ring at row of the ring list, then back. */
    private void pickRing(int row) throws Exception {
        Host.tap("layout_phone_prompt");
        assertEquals(PhonePromptActivity.class, Host.top().getClass());
        Host.tapRow("ring_list", row);
        Host.tap("iv_title_back");
        assertEquals(AddCallMemberActivity.class, Host.top().getClass());
    }

    private void addWhiteListNumber(int relation, String number) throws Exception {
        Host.tap("layout_add_white_phone");
        assertEquals(WhitePhoneListRelationshipSet.class, Host.top().getClass());
        Host.tapRow("relation_list", relation);
        Host.tap("next_step");
        assertEquals(WhitePhoneNumberSet.class, Host.top().getClass());
        type("edit_phonenum", number);
        Host.tap("btn_next_step");
    }

    @Test
    public void aCallMemberWithARingAndAWhiteListNumberAreListedAfterReopening() throws Exception {
        openFamily();
        addCallMember("奶奶", "13700001111", "13700002222", 2);
        assertTrue(shows("奶奶"));
        JSONObject saved = contact("13700001111");
        assertEquals("奶奶", saved.get("name"));
        assertEquals("13700002222", saved.get("sub_number"));
        assertEquals("DEFAULT/2", saved.get("ring"));

        Host.tap("btn_white_list");
        assertEquals(PhoneWhiteListAdd.class, Host.top().getClass());
        addWhiteListNumber(3, "13600003333");
        assertEquals(PhoneWhiteListAdd.class, Host.top().getClass());
        assertTrue(Host.await(() -> whiteList().size() == 1, 10));
        assertEquals("13600003333", ((JSONObject) whiteList().get(0)).get("number"));
        assertEquals(3, ((JSONObject) whiteList().get(0)).get("attri"));

        // reopened from the watch's settings, both come back from the server
        app.setStringValue(LILY + "device_contact", null);
        app.setStringValue(LILY + "adult_phone_number", null);
        Host.tap("iv_title_back");
        Host.tap("iv_title_back");
        assertEquals(DeviceDetailActivity.class, Host.top().getClass());
        Host.tap("layer_group_manager");
        assertTrue(Host.await(() -> shows("13700001111"), 10));
        assertTrue(shows("奶奶"));

        // the contact list as the server sent it reads back in weight order and writes the same JSON again
        ArrayList<DeviceInfo> contacts = JsonMessages.parseSortedContacts(app.getStringValue(LILY + "device_contact", null));
        assertEquals("Mum", contacts.get(0).nickname);
        assertEquals("奶奶", contacts.get(1).nickname);
        assertEquals("13700002222", contacts.get(1).serial);
        assertEquals(saved.get("ring"), contacts.get(1).ring);
        String json = JsonMessages.contactsToJson(contacts);
        assertEquals(json, JsonMessages.contactsToJson(JsonMessages.parseSortedContacts(json)));

        Host.tap("btn_white_list");
        assertTrue(Host.await(() -> shows("13600003333"), 10));
        assertTrue(shows(app.getString(R.string.relation_3)));
    }

    @Test
    public void aCallMemberIsEditedAndDeleted() throws Exception {
        openFamily();
        addCallMember("爷爷", "13700004444", "", -1);
        assertTrue(shows("爷爷"));
        // the call member is the last row
        Host.tapRow("family_member_list", list("family_member_list").getCount() - 1);
        assertEquals(AddCallMemberActivity.class, Host.top().getClass());
        assertTrue(shows(app.getString(R.string.edit_group_member)));
        enter("layout_sub_phone_number", "13700005555");
        Host.tap("iv_title_menu");
        assertTrue(Host.await(() -> Host.top() instanceof FamilyMemberActivity, 10));
        assertEquals("13700005555", contact("13700004444").get("sub_number"));
        assertTrue(Host.await(() -> shows("13700005555"), 5));

        longClickRow("family_member_list", list("family_member_list").getCount() - 1);
        Host.tap("dialog_btn_ok");
        assertTrue(Host.await(() -> contact("13700004444") == null, 10));
        assertTrue(Host.await(() -> !shows("爷爷"), 5));
    }

    /**
     * A member added with no ring picked gets the spoken-name ring; a ring picked later is the one
     * saved: a default one by its key, shown again on reopening, and a recording by its upload.
     */
    @Test
    public void aCallMembersPickedRingIsTheOneSaved() throws Exception {
        openFamily();
        addCallMember("外婆", "13700006666", "", -1);
        String spoken = (String) contact("13700006666").get("ring");
        assertTrue(spoken.startsWith("EP/" + LILY + "/PHONELIST/13700006666/RING/"));

        Host.tapRow("family_member_list", list("family_member_list").getCount() - 1);
        pickRing(4);
        assertTrue(shows(app.getString(R.string.default_ring_5)));
        Host.tap("iv_title_menu");
        assertTrue(Host.await(() -> "DEFAULT/4".equals(contact("13700006666").get("ring")), 10));

        Host.tapRow("family_member_list", list("family_member_list").getCount() - 1);
        assertTrue(shows(app.getString(R.string.default_ring_5)));
        Host.tap("layout_phone_prompt");
        ListView rings = list("ring_list");
        View marked = rings.getAdapter().getView(4, null, rings).findViewById(R.id.bell_selectimg1);
        assertEquals(R.drawable.select_0, Shadows.shadowOf(((ImageView) marked).getDrawable()).getCreatedFromResId());

        // a recording, held for two seconds
        Host.tap("iv_add_btn");
        View record = Host.root().findViewById(R.id.record_button);
        long t = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Host.settle(2);
        record.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Host.settle(1);
        Host.tap("iv_title_back");
        Host.tap("iv_title_menu");
        assertTrue(Host.await(() -> !"DEFAULT/4".equals(contact("13700006666").get("ring")), 10));
        String recorded = (String) contact("13700006666").get("ring");
        assertTrue(recorded, recorded.startsWith("EP/" + LILY + "/PHONELIST/13700006666/RING/") && !recorded.equals(spoken));
        assertNotNull(((JSONObject) server.getState().stored(recorded)).get("Content"));
    }

    @Test
    public void theWhiteListTakesAtMostSixAndRefusesAnEmptyNumber() throws Exception {
        openFamily();
        Host.tap("btn_white_list");
        addWhiteListNumber(0, "");
        assertEquals(WhitePhoneNumberSet.class, Host.top().getClass());
        assertEquals(app.getString(R.string.format_error0), ShadowToast.getTextOfLatestToast());
        Host.tap("iv_title_back");
        Host.tap("iv_title_back");
        assertEquals(PhoneWhiteListAdd.class, Host.top().getClass());
        for (int i = 0; i < 6; i++) {
            addWhiteListNumber(i, "1360000000" + i);
            final int n = i + 1;
            assertTrue(Host.await(() -> whiteList().size() == n, 10));
        }
        Host.tap("layout_add_white_phone");
        assertEquals(PhoneWhiteListAdd.class, Host.top().getClass());
        assertEquals(app.getString(R.string.maximum_phone_number), ShadowToast.getTextOfLatestToast());
        assertEquals(6, whiteList().size());
    }

    /** Drags the wheel until it shows text, then lets go. */
    private static void pick(int pickerId, String text) throws Exception {
        CustomerPickerView p = (CustomerPickerView) Host.root().findViewById(pickerId);
        long t = SystemClock.uptimeMillis();
        float y = 500;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < 20000 && !text.equals(p.getSelectedText()); i++) {
            int target = Integer.parseInt(text.replaceAll("\\D", ""));
            int now = Integer.parseInt(p.getSelectedText().replaceAll("\\D", ""));
            y += now < target ? -2 : 2;
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        Host.settle(1);
        assertEquals(text, p.getSelectedText());
    }

    @Test
    public void aChildsBirthdayHeightAndWeightAreSavedAndShownAgain() throws Exception {
        openFamily();
        Host.tapRow("family_member_list", 0);
        assertEquals(MemberDetailActivity.class, Host.top().getClass());
        Host.tap("line_birthday");
        pick(R.id.year_pv, "2016");
        Host.tap("confirm_btn");
        Host.tap("line_height");
        pick(R.id.height_pv, "121");
        Host.tap("confirm_btn");
        Host.tap("line_weight");
        pick(R.id.weight_pv, "23");
        Host.tap("confirm_btn");
        assertTrue(Host.await(() -> "2016".equals(String.valueOf(server.getState().watch(LILY).get("DateOfBirth")).substring(0, 4)), 10));
        assertTrue(Host.await(() -> String.valueOf(server.getState().watch(LILY).get("Weight")).startsWith("23"), 10));
        assertTrue(String.valueOf(server.getState().watch(LILY).get("Height")).startsWith("121"));

        Host.tap("iv_title_back");
        assertEquals(FamilyMemberActivity.class, Host.top().getClass());
        Host.tapRow("family_member_list", 0);
        assertEquals(MemberDetailActivity.class, Host.top().getClass());
        assertTrue(shows("121" + app.getString(R.string.str_cm)));
        assertTrue(shows("23" + app.getString(R.string.str_kg)));
        assertTrue(shows("2016"));
    }
}
