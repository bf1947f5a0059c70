package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.TimeRule;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.DialogUtil;
import app.util.DialogUtil.DialogButtonListener;
import app.util.JsonMessages;
import app.util.ToastHelper;

import config.ApnConstants;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * 防打扰（静默时段）列表: the silence periods of the focus watch. A row opens SilenceModeActivity
 * to edit it, the switch turns it on or off, a long press deletes it and the title-bar "+" adds
 * one. The list lives in the pref &lt;eid&gt;+ApnConstants.SUFFIX as a JSON array of time rules and
 * goes to the watch whole, as the value "SilenceList".
 */
public class SilenceVolumeActivity extends NormalActivity implements OnClickListener,
        ResponseListener {

    private static final String KEY = "SilenceList";
    /** Request codes of SilenceModeActivity: edit a row, add a new one. */
    private static final int REQUEST_EDIT = 1;
    private static final int REQUEST_ADD = 2;

    private View backButton;
    private ImageView addButton;
    private ListView silenceListView;
    private TextView emptyView;
    private SilenceItemAdapter silenceAdapter;
    private WatchInfo account;

    /** The periods as the watch has accepted them (saved locally). */
    private ArrayList<TimeRule> rules = new ArrayList<TimeRule>();
    /** The list sent last, applied once the server accepts it; null when nothing is pending. */
    private ArrayList<TimeRule> pendingRules;
    /** Rows of the list: "time", "status", "img" bound to views, "rule" the TimeRule. */
    private final ArrayList<HashMap<String, Object>> silenceItems = new ArrayList<HashMap<String, Object>>();
    /** Row being edited in SilenceModeActivity. */
    private int editIndex = -1;
    private BroadcastReceiver receiver;

    private class SilenceItemAdapter extends SimpleAdapter {

        public SilenceItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageButton switchButton = (ImageButton) v.findViewById(R.id.button_img);
            switchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pendingRules != null) {
                        return;
                    }
                    // the flipped state is sent; the row flips once the server accepts it
                    ArrayList<TimeRule> list = copyRules();
                    TimeRule rule = list.get(position);
                    rule.onOff = "1".equals(rule.onOff) ? "0" : "1";
                    upload(list, position);
                }
            });
            return v;
        }
    }

    private ArrayList<TimeRule> copyRules() {
        ArrayList<TimeRule> list = new ArrayList<TimeRule>();
        for (TimeRule r : rules) {
            list.add(fromJson(toJson(r)));
        }
        return list;
    }

    private static JSONObject toJson(TimeRule r) {
        JSONObject obj = new JSONObject();
        obj.put("starthour", r.startHour);
        obj.put("startmin", r.startMin);
        obj.put("endhour", r.endHour);
        obj.put("endmin", r.endMin);
        obj.put("days", r.days);
        obj.put("onoff", r.onOff);
        obj.put("timeid", r.timeId);
        obj.put("advanceop", r.advanceOp);
        obj.put("silence_call_in_onoff", r.callInOnOff);
        return obj;
    }

    private static TimeRule fromJson(JSONObject obj) {
        TimeRule r = new TimeRule();
        r.startHour = pad((String) obj.get("starthour"));
        r.startMin = pad((String) obj.get("startmin"));
        r.endHour = pad((String) obj.get("endhour"));
        r.endMin = pad((String) obj.get("endmin"));
        r.days = (String) obj.get("days");
        r.onOff = (String) obj.get("onoff");
        r.timeId = (String) obj.get("timeid");
        r.advanceOp = obj.get("advanceop") instanceof Number ? ((Number) obj.get("advanceop")).intValue() : 0;
        r.callInOnOff = obj.get("silence_call_in_onoff") instanceof Number
                ? ((Number) obj.get("silence_call_in_onoff")).intValue() : 0;
        return r;
    }

    private static String pad(String s) {
        return s != null && s.length() == 1 ? "0" + s : s;
    }

    private static String toJsonString(List<TimeRule> list) {
        JSONArray array = new JSONArray();
        for (TimeRule r : list) {
            array.add(toJson(r));
        }
        return array.toJSONString();
    }

    /** Reads a "SilenceList" value (a JSON array string); null when it is not one. */
    private static ArrayList<TimeRule> parseList(String value) {
        Object parsed = value == null ? null : JSONValue.parse(value);
        if (!(parsed instanceof JSONArray)) {
            return null;
        }
        ArrayList<TimeRule> list = new ArrayList<TimeRule>();
        for (Object o : (JSONArray) parsed) {
            if (o instanceof JSONObject) {
                list.add(fromJson((JSONObject) o));
            }
        }
        return list;
    }

    private void loadSilenceTimes() {
        ArrayList<TimeRule> saved = parseList(app.getStringValue(account.getEid() + ApnConstants.SUFFIX, "[]"));
        rules = saved == null ? new ArrayList<TimeRule>() : saved;
        showSilenceTimes();
    }

    private void saveSilenceTimes() {
        app.setStringValue(account.getEid() + ApnConstants.SUFFIX, toJsonString(rules));
    }

    /** Days as 7 flags Monday..Sunday ("1111100"): every day, weekdays, or the day names. */
    private String daysText(String days) {
        if (days == null || days.length() < 7) {
            return "";
        }
        if (days.equals("1111111")) {
            return getText(R.string.device_alarm_reset_3).toString();
        } else if (days.equals("1111100")) {
            return getText(R.string.device_alarm_reset_2).toString();
        }
        int[] names = { R.string.week_1, R.string.week_2, R.string.week_3, R.string.week_4,
                R.string.week_5, R.string.week_6, R.string.week_0 };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (days.charAt(i) == '1') {
                sb.append(sb.length() > 0 ? " " : "").append(getText(names[i]));
            }
        }
        return sb.toString();
    }

    /** Shows `rules`; the row `pendingIndex` shows the waiting switch. */
    private void showSilenceTimes(int pendingIndex) {
        silenceItems.clear();
        for (int i = 0; i < rules.size(); i++) {
            TimeRule rule = rules.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("time", rule.startHour + ":" + rule.startMin + " - " + rule.endHour + ":" + rule.endMin);
            map.put("status", daysText(rule.days));
            boolean on = "1".equals(rule.onOff);
            if (pendingIndex == i) {
                map.put("img", on ? R.drawable.switch_off_wait : R.drawable.switch_on_wait);
            } else {
                map.put("img", on ? R.drawable.switch_on : R.drawable.switch_off);
            }
            map.put("rule", rule);
            silenceItems.add(map);
        }
        silenceAdapter.notifyDataSetChanged();
        emptyView.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showSilenceTimes() {
        showSilenceTimes(-1);
    }

    /** Sends the whole list to the watch; `pendingIndex` is the row that waits for the answer. */
    private void upload(ArrayList<TimeRule> list, int pendingIndex) {
        // with no network service nothing is sent and the list stays as it is
        if (app.getNetService() == null) {
            return;
        }
        pendingRules = list;
        showSilenceTimes(pendingIndex);
        app.getNetService().setConfig(account.getEid(), account.getGroupId(), KEY,
                toJsonString(list), this);
    }

    private void requestSilenceTimes() {
        if (app.getNetService() != null) {
            app.getNetService().requestValue(account.getEid(), KEY, this);
        }
    }

    private void initListView() {
        silenceListView = (ListView) findViewById(R.id.silence_time_list);
        emptyView = (TextView) findViewById(R.id.tv_no_silence_time);
        silenceAdapter = new SilenceItemAdapter(this, silenceItems, R.layout.sample_adapter_sleep_item,
                new String[] { "time", "status", "img" }, new int[] { R.id.time, R.id.status,
                        R.id.button_img });
        silenceListView.setAdapter(silenceAdapter);
        silenceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pendingRules != null) {
                    return;
                }
                TimeRule time = rules.get(position);
                editIndex = position;
                Bundle bundle = new Bundle();
                bundle.putString("starthour", time.startHour);
                bundle.putString("startmin", time.startMin);
                bundle.putString("endhour", time.endHour);
                bundle.putString("endmin", time.endMin);
                bundle.putString("days", time.days);
                bundle.putString("onoff", time.onOff);
                bundle.putString("timeid", time.timeId);
                bundle.putInt("advanceop", time.advanceOp);
                bundle.putInt("silence_call_in_onoff", time.callInOnOff);
                Intent intent = new Intent(SilenceVolumeActivity.this, SilenceModeActivity.class);
                intent.putExtra("inTime", bundle);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });
        silenceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (pendingRules != null) {
                    return true;
                }
                DialogUtil.showConfirmDialog(SilenceVolumeActivity.this, getString(R.string.prompt),
                        getString(R.string.silence_delete_tips), null, getString(R.string.cancel),
                        new DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<TimeRule> list = copyRules();
                                list.remove(position);
                                upload(list, position);
                            }
                        }, getString(R.string.confirm)).show();
                return true;
            }
        });
    }

    private void initTitleBar() {
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(getText(R.string.setting_watch_silence));
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        addButton = (ImageView) findViewById(R.id.iv_title_menu);
        addButton.setImageResource(android.R.drawable.ic_input_add);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        int CID = (Integer) response.get("CID");
        JSONObject pl = (JSONObject) response.get("PL");
        int resultCode = JsonMessages.getResultCode(response);
        switch (CID) {
        case 60022: // the list as the server keeps it
            if (resultCode == 1 && pl != null && pendingRules == null) {
                ArrayList<TimeRule> list = parseList((String) pl.get(KEY));
                if (list != null) {
                    rules = list;
                    saveSilenceTimes();
                    showSilenceTimes();
                }
            } else if (resultCode == -202) {
                ToastHelper.showMultilineToast(this, getString(R.string.set_error8), 0);
            }
            break;
        case 60032: // answer to the list sent
            ArrayList<TimeRule> sent = pendingRules;
            pendingRules = null;
            if (resultCode > 0 && sent != null) {
                rules = sent;
                saveSilenceTimes();
            } else if (resultCode == -200) {
                ToastHelper.showMultilineToast(this, getString(R.string.phone_set_timeout), 0);
            } else if (resultCode == -201 || resultCode == -202) {
                ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), 0);
            } else {
                ToastHelper.showMultilineToast(this, getString(R.string.set_error), 0);
            }
            showSilenceTimes();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || data.getBundleExtra("outTime") == null) {
            return;
        }
        Bundle bundle = data.getBundleExtra("outTime");
        TimeRule time = new TimeRule();
        time.startHour = bundle.getString("starthour");
        time.startMin = bundle.getString("startmin");
        time.endHour = bundle.getString("endhour");
        time.endMin = bundle.getString("endmin");
        time.days = bundle.getString("days");
        time.onOff = bundle.getString("onoff");
        time.timeId = bundle.getString("timeid");
        time.advanceOp = bundle.getInt("advanceop");
        time.callInOnOff = bundle.getInt("silence_call_in_onoff");
        ArrayList<TimeRule> list = copyRules();
        // result 1: the edited period; result 2: a new one
        if (requestCode == REQUEST_EDIT && resultCode == 1 && editIndex >= 0 && editIndex < list.size()) {
            list.set(editIndex, time);
            upload(list, editIndex);
        } else if (requestCode == REQUEST_ADD && resultCode == 2) {
            list.add(time);
            upload(list, list.size() - 1);
        }
        editIndex = -1;
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        } else if (addButton == v && pendingRules == null) {
            startActivityForResult(new Intent(this, SilenceModeActivity.class), REQUEST_ADD);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence_volume);
        account = app.getCurrentUser().getCurrentWatch();
        if (account == null) {
            finish();
            return;
        }
        initTitleBar();
        initListView();
        loadSilenceTimes();
        requestSilenceTimes();

        // The service saves lists the watch reports (silenecetime.update); the watch's own
        // set/change/delete notices make the list be read again from the server.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.torvetor.client.action.silenecetime.update".equals(intent.getAction())) {
                    if (pendingRules == null) {
                        loadSilenceTimes();
                    }
                } else {
                    requestSilenceTimes();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.silenecetime.update");
        filter.addAction("com.torvetor.client.action.watch.slience_time.set.check");
        filter.addAction("com.torvetor.client.action.watch.slience_time.changed.check");
        filter.addAction("com.torvetor.client.action.watch.slience_time.delete.check");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
