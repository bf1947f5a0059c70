package com.torvetor.client.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torvetor.client.TorvetorApp;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.RequestState;
import app.network.ResponseListener;
import app.util.JsonMessages;
import app.util.TimeUtil;
import backend.BackendServer;
import host.Host;

/** The link to the backend: replies find their requests, pushes reach NetService, failures answer. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private static final String TOM = "W00000000000003002";
    private BackendServer server;
    private TorvetorApp app;
    private NetService net;
    private final JSONObject[] reply = new JSONObject[1];

    /** Logged in from the start with the Xiaomi test account, on the main screen. */
    @Before
    public void setUp() throws Exception {
        app = (TorvetorApp) Host.app();
        server = Host.loginFromStart();
        net = app.getNetService();
        assertNotNull(app.getSessionId());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private JSONObject send(int cid, JSONObject pl, String[] to) throws Exception {
        RequestState rs = new RequestState();
        rs.setCallback(new ResponseListener() {
            @Override
            public void onResponse(JSONObject request, JSONObject response) {
                reply[0] = response;
            }
        });
        rs.setResponse(to == null ? app.buildRequest(cid, pl)
                : JsonMessages.buildEidRequest(cid, Long.valueOf(TimeUtil.getTimestamp()).intValue(), app.getSessionId(), null, to, pl));
        net.enqueueFirst(rs);
        return rs.response;
    }

    @Test
    public void aReplyFindsItsRequestBySnAndCidPlusOne() throws Exception {
        JSONObject request = send(20091, null, null);
        Host.await(() -> reply[0] != null, 10);
        assertEquals(20092, JsonMessages.getCid(reply[0]));
        assertEquals(request.get("SN"), reply[0].get("SN"));
    }

    @Test
    public void whatTheAppWritesIsReadBackThroughTheEncryptedLink() throws Exception {
        JSONObject pl = new JSONObject();
        pl.put("NickName", "Papa");
        send(10051, pl, null);
        Host.await(() -> reply[0] != null, 10);
        assertEquals(1, JsonMessages.getResultCode(reply[0]));
        reply[0] = null;
        send(20091, null, null);
        Host.await(() -> reply[0] != null, 10);
        JSONObject family = (JSONObject) JsonMessages.getPayloadArray(reply[0]).get(0);
        assertEquals("Papa", ((JSONObject) ((JSONArray) family.get("Members")).get(0)).get("NickName"));
    }

    @Test
    public void aPushWithoutRequestGoesToNetService() throws Exception {
        final String[] got = new String[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getStringExtra("json_msg");
            }
        }, new IntentFilter("com.torvetor.client.action.receive.new.location.notify"));
        JSONObject push = (JSONObject) JSONValue.parse("{\"CID\":50112,\"SN\":7,\"PL\":{\"EID\":\"" + TOM + "\",\"status\":\"1\"}}");
        server.pushToUser(app.getCurrentUser().getEid(), push);
        Host.await(() -> got[0] != null, 10);
        assertEquals(TOM, ((JSONObject) JsonMessages.getPayload((JSONObject) JSONValue.parse(got[0]))).get("EID"));
    }

    @Test
    public void aRequestWithoutReplyTimesOutWith200() throws Exception {
        JSONObject pl = new JSONObject();
        pl.put("sub_action", 158);
        send(30011, pl, new String[] {TOM});
        // the service's loop takes 20 s off a request's 30 s each time it runs, every 20 s
        Host.settle(15);
        assertNull(reply[0]);
        Host.await(() -> reply[0] != null, 30);
        assertEquals(-200, JsonMessages.getResultCode(reply[0]));
        assertEquals(30012, JsonMessages.getCid(reply[0]));
    }

    @Test
    public void aClosedSocketAnswersWhatIsPendingWith201() throws Exception {
        JSONObject pl = new JSONObject();
        pl.put("sub_action", 158);
        send(30011, pl, new String[] {TOM});
        Host.settle(1);
        server.stop();
        Host.await(() -> reply[0] != null, 10);
        assertEquals(-201, JsonMessages.getResultCode(reply[0]));
    }
}
