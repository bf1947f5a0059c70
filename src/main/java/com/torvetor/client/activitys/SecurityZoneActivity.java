package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.GeoFence;
import app.model.RequestState;
import app.model.WatchInfo;

import app.network.ResponseListener;

import app.util.CipherUtil;
import app.util.DialogUtil;
import app.util.DialogUtil.DialogButtonListener;
import app.util.FileUtil;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONObject;

/**
 * 安全区域列表 activity
 *
 * The safety zones of one watch. Lists them (51011), opens SecurityZoneSettings to add one or to
 * change one and saves what it returns on the server (51021), and deletes a zone on a long press
 * (51031). Started with "EID" (and enter = "first_set" as the last step of a watch's first set) or
 * with "watch_id" from the watch's settings.
 */
public class SecurityZoneActivity extends NormalActivity implements OnClickListener,
        ResponseListener {

    /** zone_preview of the home zone before it is set: SecurityZoneSettings then returns it as the default zone (result 3). */
    private static final String DEFAULT_PREVIEW = "默认";
    private static final String HOME_EFID = "EFID1";
    private static final String SCHOOL_EFID = "EFID2";

    private static final int CID_ZONE_LIST = 51011;
    private static final int CID_ZONE_SET = 51021;
    private static final int CID_ZONE_DELETE = 51031;

    private View backButton;
    private View addButton;
    private View doneButton;
    /** The rows: keys "name", "info", "radius" bound to views, "preview" (Bitmap) and "zoneObject" (the GeoFence). */
    ArrayList<HashMap<String, Object>> zoneItems;
    private ListView zoneListView;
    private ZoneItemAdapter zoneAdapter;
    /** The watch's zones, as stored under &lt;eid&gt;security_zone_keyword. */
    private ArrayList<GeoFence> zones = new ArrayList<GeoFence>();
    private String eid;
    private boolean firstSet;

    private class ZoneItemAdapter extends SimpleAdapter {

        public ZoneItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageView preview = (ImageView) v.findViewById(R.id.iv_zone_preview);
            Bitmap bitmap = (Bitmap) zoneItems.get(position).get("preview");
            if (bitmap != null) {
                preview.setImageBitmap(bitmap);
            } else {
                preview.setImageResource(R.drawable.zone_preview_default);
            }
            return v;
        }
    }

    /** Pref key of the preview image path of one zone. */
    private String previewKey(String efid) {
        return eid + "zone_preview" + efid;
    }

    /** The preview SecurityZoneSettings saved for the zone (stored encrypted), or null. */
    private Bitmap loadPreview(GeoFence zone) {
        String path = app.getStringValue(previewKey(zone.efid), null);
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            byte[] data = CipherUtil.decrypt(FileUtil.readFileBytes(new File(path)));
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException | RuntimeException e) {
            LogUtil.error("zone preview " + path, e);
            return null;
        }
    }

    /**
     * Reads the stored zones: seven strings each, in the order name, center (LatLng text), radius,
     * type, efid, desc, delete flag.
     */
    private void loadZones() {
        zones = new ArrayList<GeoFence>();
        ArrayList<String> list = app.getStringList(eid + "security_zone_keyword");
        for (int i = 0; i + 6 < list.size(); i += 7) {
            GeoFence zone = new GeoFence();
            zone.name = list.get(i);
            zone.center = list.get(i + 1);
            zone.radius = Integer.valueOf(list.get(i + 2));
            zone.type = list.get(i + 3);
            zone.efid = list.get(i + 4);
            zone.desc = list.get(i + 5);
            zone.deleteFlag = list.get(i + 6);
            zones.add(zone);
        }
        showZones();
    }

    /** Stores the zones in the same seven-string layout and marks whether the watch has a zone. */
    private void saveZones() {
        ArrayList<String> ps = new ArrayList<String>();
        for (GeoFence zone : zones) {
            ps.add(zone.name);
            ps.add(zone.center);
            ps.add(Integer.toString(zone.radius));
            ps.add(zone.type);
            ps.add(zone.efid);
            ps.add(zone.desc);
            ps.add(zone.deleteFlag);
        }
        app.saveStringList(eid + "security_zone_keyword", ps);
        app.setStringValue(eid + "efid_IS_HAVE", zones.isEmpty() ? "0" : "1");
        app.refreshGeoFences();
    }

    /** One row per zone; while the watch has no home zone (EFID1), a row to set it comes first. */
    private void showZones() {
        zoneItems.clear();
        boolean hasHome = false;
        for (GeoFence zone : zones) {
            if (HOME_EFID.equals(zone.efid)) {
                hasHome = true;
            }
        }
        if (!hasHome) {
            GeoFence home = new GeoFence();
            home.efid = HOME_EFID;
            home.name = getString(R.string.security_zone_home);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", home.name);
            map.put("info", getText(R.string.security_zone_not_set));
            map.put("radius", "");
            map.put("zoneObject", home);
            zoneItems.add(map);
        }
        for (GeoFence zone : zones) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", zone.name);
            map.put("info", zone.desc == null ? "" : zone.desc);
            map.put("radius", getString(R.string.security_zone_radius) + zone.radius + getString(R.string.mi));
            map.put("preview", loadPreview(zone));
            map.put("zoneObject", zone);
            zoneItems.add(map);
        }
        zoneAdapter.notifyDataSetChanged();
    }

    /** Opens SecurityZoneSettings for the zone, or for a new zone when zone is null. */
    private void openZone(GeoFence zone) {
        Intent intent = new Intent(this, SecurityZoneSettings.class);
        intent.putExtra("EID", eid);
        if (zone != null) {
            Bundle bundle = new Bundle();
            bundle.putString("zone_name", zone.name);
            bundle.putString("zone_onoff", "1");
            bundle.putString("zone_efid", zone.efid);
            if (zone.radius == null) {
                // the home zone that is not set yet
                bundle.putString("zone_radius", "");
                bundle.putString("zone_center", "");
                bundle.putString("zone_info", "");
                bundle.putString("zone_preview", DEFAULT_PREVIEW);
            } else {
                bundle.putString("zone_radius", Integer.toString(zone.radius));
                bundle.putString("zone_center", zone.center);
                bundle.putString("zone_info", zone.desc == null ? "" : zone.desc);
                bundle.putString("zone_preview", app.getStringValue(previewKey(zone.efid), ""));
            }
            intent.putExtra("inzone", bundle);
        }
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void confirmDelete(final GeoFence zone) {
        DialogUtil.createDialog(this, getString(R.string.security_zone_delete),
                getString(R.string.security_zone_delete_desc), new DialogButtonListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, getString(R.string.cancel), new DialogButtonListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject pl = new JSONObject();
                        pl.put("EID", eid);
                        pl.put("EFID", zone.efid);
                        sendZoneRequest(CID_ZONE_DELETE, pl, null);
                    }
                }, getString(R.string.confirm)).show();
    }

    private void initListView() {
        zoneItems = new ArrayList<HashMap<String, Object>>();
        zoneListView = (ListView) findViewById(R.id.security_zone_list);
        zoneListView.setEmptyView(findViewById(R.id.security_zone_empty));
        zoneAdapter = new ZoneItemAdapter(this, zoneItems, R.layout.security_zone_item,
                new String[] { "name", "info", "radius" }, new int[] { R.id.tv_zone_name,
                        R.id.tv_zone_info, R.id.tv_zone_radius });
        zoneListView.setAdapter(zoneAdapter);
        zoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openZone((GeoFence) zoneItems.get(position).get("zoneObject"));
            }
        });
        zoneListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GeoFence zone = (GeoFence) zoneItems.get(position).get("zoneObject");
                // the row of a home zone that is not set has nothing to delete
                if (zone.radius == null) {
                    return false;
                }
                confirmDelete(zone);
                return true;
            }
        });
    }

    private void initTitleBar() {
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(getText(R.string.security_zone_title));
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        addButton = findViewById(R.id.btn_zone_add);
        addButton.setOnClickListener(this);
        doneButton = findViewById(R.id.btn_zone_done);
        doneButton.setOnClickListener(this);
        if (firstSet) {
            doneButton.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_zone_tip).setVisibility(View.VISIBLE);
        }
    }

    private void sendZoneRequest(int cid, JSONObject pl, JSONObject param) {
        RequestState rs = new RequestState();
        rs.setCallback(this);
        int SN = Long.valueOf(TimeUtil.getTimestamp()).intValue();
        rs.setResponse(JsonMessages.buildRequestWithParam(cid, SN, app.getSessionId(), pl, param));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(rs);
        }
    }

    private void requestZoneList() {
        JSONObject pl = new JSONObject();
        pl.put("EID", eid);
        sendZoneRequest(CID_ZONE_LIST, pl, null);
    }

    /** Ends the first set: opens the main screen if it is not open yet and closes the set-up screens. */
    private void finishFirstSet() {
        if (!app.isMainStarted()) {
            startActivity(new Intent(this, MainActivity.class));
            app.setFirstSet(false);
        }
        sendBroadcast(new Intent("com.torvetor.client.action.set.relation.end"));
        finish();
    }

    private void showError(int resultCode) {
        if (resultCode == -200) {
            ToastHelper.showTextToast(this, getString(R.string.phone_set_timeout));
        } else if (resultCode == -201 || resultCode == -202) {
            ToastHelper.showTextToast(this, getString(R.string.phone_network_error_prompt));
        } else {
            ToastHelper.showTextToast(this, getString(R.string.security_zone_save_failed));
        }
    }

    private int indexOfZone(String efid) {
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).efid.equals(efid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        int CID = (Integer) response.get("CID");
        int resultCode = JsonMessages.getResultCode(response);
        JSONObject requestPl = (JSONObject) request.get("PL");
        switch (CID) {
        // 51012: PL maps each EFID to {Name, Radius, Desc, Lat, Lng}; the server's list replaces
        // the stored one.
        case 51012:
            if (resultCode == 1) {
                JSONObject pl = (JSONObject) response.get("PL");
                zones = new ArrayList<GeoFence>();
                if (pl != null) {
                    for (Map.Entry<String, Object> entry : pl.entrySet()) {
                        JSONObject info = (JSONObject) entry.getValue();
                        GeoFence zone = new GeoFence();
                        zone.efid = entry.getKey();
                        // EFID1 and EFID2 are the home and school zones and keep those names.
                        if (HOME_EFID.equals(zone.efid)) {
                            zone.name = getString(R.string.security_zone_home);
                        } else if (SCHOOL_EFID.equals(zone.efid)) {
                            zone.name = getString(R.string.security_zone_school);
                        } else {
                            zone.name = (String) info.get("Name");
                        }
                        zone.radius = ((Number) info.get("Radius")).intValue();
                        zone.latitude = ((Number) info.get("Lat")).doubleValue();
                        zone.longitude = ((Number) info.get("Lng")).doubleValue();
                        zone.center = new LatLng(zone.latitude, zone.longitude).toString();
                        zone.desc = (String) info.get("Desc");
                        zone.type = "1";// 安全边界区域
                        zone.deleteFlag = "";// ""为原有围栏
                        zones.add(zone);
                    }
                }
                saveZones();
                showZones();
            }
            break;
        // 51022: PL.EFID is the id of the zone saved (a new zone gets its id from the server).
        case 51022:
            if (resultCode == 1) {
                JSONObject pl = (JSONObject) response.get("PL");
                GeoFence zone = new GeoFence();
                zone.efid = pl != null && pl.get("EFID") != null ? (String) pl.get("EFID")
                        : (String) requestPl.get("EFID");
                zone.name = (String) requestPl.get("Name");
                zone.radius = ((Number) requestPl.get("Radius")).intValue();
                zone.latitude = ((Number) requestPl.get("Lat")).doubleValue();
                zone.longitude = ((Number) requestPl.get("Lng")).doubleValue();
                zone.center = new LatLng(zone.latitude, zone.longitude).toString();
                zone.desc = (String) requestPl.get("Desc");
                zone.type = "1";
                zone.deleteFlag = "";
                int index = indexOfZone(zone.efid);
                if (index >= 0) {
                    zones.set(index, zone);
                } else {
                    zones.add(zone);
                }
                JSONObject param = (JSONObject) request.get("PARAM");
                if (param != null && param.get("preview") != null) {
                    app.setStringValue(previewKey(zone.efid), (String) param.get("preview"));
                }
                saveZones();
                showZones();
                ToastHelper.showTextToast(this, getString(R.string.security_zone_saved));
            } else {
                showError(resultCode);
            }
            break;
        case 51032: // 删除安全区域
            if (resultCode == 1) {
                int index = indexOfZone((String) requestPl.get("EFID"));
                if (index >= 0) {
                    zones.remove(index);
                }
                app.setStringValue(previewKey((String) requestPl.get("EFID")), null);
                saveZones();
                showZones();
            } else {
                showError(resultCode);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SecurityZoneSettings returns 1 for a changed zone, 2 for a new one and 3 for the default
        // (home) zone, each with the zone in "outzone".
        if (requestCode != 1 || data == null || (resultCode != 1 && resultCode != 2 && resultCode != 3)) {
            return;
        }
        Bundle bundle = data.getBundleExtra("outzone");
        // zone_center is LatLng text: "lat/lng: (lat,lng)"
        String center = bundle.getString("zone_center");
        double lat = Double.parseDouble(center.substring(center.indexOf("(") + 1, center.indexOf(",")));
        double lng = Double.parseDouble(center.substring(center.indexOf(",") + 1, center.indexOf(")")));
        JSONObject pl = new JSONObject();
        pl.put("EID", eid);
        if (resultCode == 1) {
            pl.put("EFID", bundle.getString("zone_efid"));
        } else if (resultCode == 3) {
            pl.put("EFID", HOME_EFID);
        }
        pl.put("Name", bundle.getString("zone_name"));
        pl.put("Radius", Integer.valueOf(bundle.getString("zone_radius")));
        pl.put("Lat", lat);
        pl.put("Lng", lng);
        pl.put("Desc", bundle.getString("zone_info"));
        // The preview stays on this phone; it is read back from the request with the reply.
        JSONObject param = new JSONObject();
        param.put("preview", bundle.getString("zone_preview"));
        sendZoneRequest(CID_ZONE_SET, pl, param);
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            onBackPressed();
        } else if (addButton == v) {
            openZone(null);
        } else if (doneButton == v) {
            finishFirstSet();
        }
    }

    @Override
    public void onBackPressed() {
        // In the first set this screen is the last step, so leaving it ends the set.
        if (firstSet) {
            finishFirstSet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_zone);
        firstSet = "first_set".equals(getIntent().getStringExtra("enter"));
        // The first set passes "EID", the watch settings "watch_id".
        eid = getIntent().getStringExtra("EID");
        if (eid == null) {
            eid = getIntent().getStringExtra("watch_id");
        }
        if (eid == null || eid.equals("")) {
            WatchInfo watch = app.getCurrentUser().getFocusWatch();
            eid = watch == null ? "" : watch.getEid();
        }
        initTitleBar();
        initListView();
        loadZones();
        requestZoneList();
    }

}
