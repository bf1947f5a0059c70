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

import model.AlarmInfo;
import app.model.WatchInfo;
import app.network.ResponseListener;
import app.util.DialogUtil;
import app.util.DialogUtil.DialogButtonListener;
import app.util.JsonMessages;
import app.util.ToastHelper;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * 定位电话闹钟列表: the alarms of the focus watch. A row opens AlarmClockAddActivity to edit it,
 * the switch turns it on or off, a long press deletes it and the title-bar "+" adds one. The list
 * is kept in the pref &lt;eid&gt;+ALARM_KEY_SUFFIX as a JSON array ({hour, min, days, onoff, selectid,
 * bell, timeid}, the keys of AlarmClockAddActivity's bundle) and goes to the watch whole, as the
 * value "AlarmList".
 */
public class AlarmClockActivity extends NormalActivity implements OnClickListener,
        ResponseListener {

    private static final String KEY = "AlarmList";
    private static final String ALARM_KEY_SUFFIX = "_alarm_clocks";
    /** Request codes of AlarmClockAddActivity: edit a row, add a new one. */
    private static final int REQUEST_EDIT = 1;
    private static final int REQUEST_ADD = 2;

    private View backButton;
    private ImageView addButton;
    private ListView alarmListView;
    private TextView emptyView;
    private AlarmItemAdapter alarmAdapter;
    private WatchInfo account;

    /** The alarms as the watch has accepted them (saved locally). */
    private ArrayList<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
    /** The list sent last, applied once the server accepts it; null when nothing is pending. */
    private ArrayList<AlarmInfo> pendingAlarms;
    /** Rows of the list: "time", "status", "img" bound to views, "alarm" the AlarmInfo. */
    private final ArrayList<HashMap<String, Object>> alarmItems = new ArrayList<HashMap<String, Object>>();
    /** Row being edited in AlarmClockAddActivity (it answers with a new time id). */
    private int editIndex = -1;
    private BroadcastReceiver receiver;

    private class AlarmItemAdapter extends SimpleAdapter {

        public AlarmItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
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
                    if (pendingAlarms != null) {
                        return;
                    }
                    // the flipped state is sent; the row flips once the server accepts it
                    ArrayList<AlarmInfo> list = copyAlarms();
                    AlarmInfo alarm = list.get(position);
                    alarm.onOff = "1".equals(alarm.onOff) ? "0" : "1";
                    upload(list, position);
                }
            });
            return v;
        }
    }

    private ArrayList<AlarmInfo> copyAlarms() {
        ArrayList<AlarmInfo> list = new ArrayList<AlarmInfo>();
        for (AlarmInfo a : alarms) {
            list.add(fromJson(toJson(a)));
        }
        return list;
    }

    private static JSONObject toJson(AlarmInfo a) {
        JSONObject obj = new JSONObject();
        obj.put("hour", a.hour);
        obj.put("min", a.minute);
        obj.put("days", a.days);
        obj.put("onoff", a.onOff);
        obj.put("selectid", a.selectId);
        obj.put("bell", a.bell);
        obj.put("timeid", a.timeId);
        return obj;
    }

    private static AlarmInfo fromJson(JSONObject obj) {
        AlarmInfo a = new AlarmInfo();
        a.hour = (String) obj.get("hour");
        a.minute = (String) obj.get("min");
        a.days = (String) obj.get("days");
        a.onOff = (String) obj.get("onoff");
        a.selectId = (String) obj.get("selectid");
        a.bell = (String) obj.get("bell");
        a.timeId = (String) obj.get("timeid");
        return a;
    }

    private static String toJsonString(List<AlarmInfo> list) {
        JSONArray array = new JSONArray();
        for (AlarmInfo a : list) {
            array.add(toJson(a));
        }
        return array.toJSONString();
    }

    /** Reads an "AlarmList" value (a JSON array string); null when it is not one. */
    private static ArrayList<AlarmInfo> parseList(String value) {
        Object parsed = value == null ? null : JSONValue.parse(value);
        if (!(parsed instanceof JSONArray)) {
            return null;
        }
        ArrayList<AlarmInfo> list = new ArrayList<AlarmInfo>();
        for (Object o : (JSONArray) parsed) {
            if (o instanceof JSONObject) {
                list.add(fromJson((JSONObject) o));
            }
        }
        return list;
    }

    private void loadAlarms() {
        ArrayList<AlarmInfo> saved = parseList(app.getStringValue(account.getEid() + ALARM_KEY_SUFFIX, "[]"));
        alarms = saved == null ? new ArrayList<AlarmInfo>() : saved;
        showAlarms(-1);
    }

    private void saveAlarms() {
        app.setStringValue(account.getEid() + ALARM_KEY_SUFFIX, toJsonString(alarms));
    }

    /**
     * The repeat text as AlarmClockAddActivity shows it: selectid 1 once, 2 weekdays, 3 every
     * day, 4 custom with the day names (days is a flag and seven day flags, "1,1,0,1,0,1,0,0").
     */
    private String repeatText(AlarmInfo alarm) {
        if ("1".equals(alarm.selectId)) {
            return getText(R.string.device_alarm_reset_1).toString();
        } else if ("2".equals(alarm.selectId)) {
            return getText(R.string.device_alarm_reset_2).toString();
        } else if ("3".equals(alarm.selectId)) {
            return getText(R.string.device_alarm_reset_3).toString();
        }
        if (alarm.days == null || alarm.days.length() < 15) {
            return getText(R.string.custom).toString();
        }
        int[] names = { R.string.week_1, R.string.week_2, R.string.week_3, R.string.week_4,
                R.string.week_5, R.string.week_6, R.string.week_0 };
        StringBuilder sb = new StringBuilder(getText(R.string.custom)).append(":");
        for (int i = 0; i < 7; i++) {
            if (alarm.days.charAt(2 + 2 * i) == '1') {
                sb.append(" ").append(getText(names[i]));
            }
        }
        return sb.toString();
    }

    /** Shows `alarms`; the row `pendingIndex` shows the waiting switch. */
    private void showAlarms(int pendingIndex) {
        alarmItems.clear();
        for (int i = 0; i < alarms.size(); i++) {
            AlarmInfo alarm = alarms.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("time", alarm.hour + ":" + alarm.minute);
            map.put("status", repeatText(alarm));
            boolean on = "1".equals(alarm.onOff);
            if (pendingIndex == i) {
                map.put("img", on ? R.drawable.switch_off_wait : R.drawable.switch_on_wait);
            } else {
                map.put("img", on ? R.drawable.switch_on : R.drawable.switch_off);
            }
            map.put("alarm", alarm);
            alarmItems.add(map);
        }
        alarmAdapter.notifyDataSetChanged();
        emptyView.setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Sends the whole list to the watch; `pendingIndex` is the row that waits for the answer. */
    private void upload(ArrayList<AlarmInfo> list, int pendingIndex) {
        // with no network service nothing is sent and the list stays as it is
        if (app.getNetService() == null) {
            return;
        }
        pendingAlarms = list;
        showAlarms(pendingIndex);
        app.getNetService().setConfig(account.getEid(), account.getGroupId(), KEY,
                toJsonString(list), this);
    }

    private void requestAlarms() {
        if (app.getNetService() != null) {
            app.getNetService().requestValue(account.getEid(), KEY, this);
        }
    }

    private void initListView() {
        alarmListView = (ListView) findViewById(R.id.alarm_clock_list);
        emptyView = (TextView) findViewById(R.id.tv_no_alarm_clock);
        alarmAdapter = new AlarmItemAdapter(this, alarmItems, R.layout.sample_adapter_sleep_item,
                new String[] { "time", "status", "img" }, new int[] { R.id.time, R.id.status,
                        R.id.button_img });
        alarmListView.setAdapter(alarmAdapter);
        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pendingAlarms != null) {
                    return;
                }
                AlarmInfo alarm = alarms.get(position);
                editIndex = position;
                Bundle bundle = new Bundle();
                bundle.putString("hour", alarm.hour);
                bundle.putString("min", alarm.minute);
                bundle.putString("days", alarm.days);
                bundle.putString("onoff", alarm.onOff);
                bundle.putString("selectid", alarm.selectId);
                bundle.putString("bell", alarm.bell);
                bundle.putString("timeid", alarm.timeId);
                Intent intent = new Intent(AlarmClockActivity.this, AlarmClockAddActivity.class);
                intent.putExtra("inTime", bundle);
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });
        alarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (pendingAlarms != null) {
                    return true;
                }
                final AlarmInfo target = alarms.get(position);
                DialogUtil.showConfirmDialog(AlarmClockActivity.this, getString(R.string.prompt),
                        getString(R.string.alarm_clock_tips), null, getString(R.string.cancel),
                        new DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                int index = -1;
                                for (int i = 0; i < alarms.size(); i++) {
                                    if (alarms.get(i) == target || (target.timeId != null && target.timeId.equals(alarms.get(i).timeId))) {
                                        index = i;
                                        break;
                                    }
                                }
                                if (index < 0) {
                                    return;
                                }
                                ArrayList<AlarmInfo> list = copyAlarms();
                                list.remove(index);
                                upload(list, -1);
                            }
                        }, getString(R.string.confirm)).show();
                return true;
            }
        });
    }

    private void initTitleBar() {
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(getText(R.string.setting_watch_alarm));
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
            if (resultCode == 1 && pl != null && pendingAlarms == null) {
                ArrayList<AlarmInfo> list = parseList((String) pl.get(KEY));
                if (list != null) {
                    alarms = list;
                    saveAlarms();
                    showAlarms(-1);
                }
            } else if (resultCode == -202) {
                ToastHelper.showMultilineToast(this, getString(R.string.set_error8), 0);
            }
            break;
        case 60032: // answer to the list sent
            ArrayList<AlarmInfo> sent = pendingAlarms;
            pendingAlarms = null;
            if (resultCode > 0 && sent != null) {
                alarms = sent;
                saveAlarms();
            } else if (resultCode == -200) {
                ToastHelper.showMultilineToast(this, getString(R.string.phone_set_timeout), 0);
            } else if (resultCode == -201 || resultCode == -202) {
                ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt), 0);
            } else {
                ToastHelper.showMultilineToast(this, getString(R.string.set_error), 0);
            }
            showAlarms(-1);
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
        AlarmInfo alarm = new AlarmInfo();
        alarm.hour = bundle.getString("hour");
        alarm.minute = bundle.getString("min");
        alarm.days = bundle.getString("days");
        alarm.onOff = bundle.getString("onoff");
        alarm.selectId = bundle.getString("selectid");
        alarm.bell = bundle.getString("bell");
        alarm.timeId = bundle.getString("timeid");
        ArrayList<AlarmInfo> list = copyAlarms();
        // result 1: the edited alarm; result 2: a new one
        if (requestCode == REQUEST_EDIT && resultCode == 1 && editIndex >= 0 && editIndex < list.size()) {
            list.set(editIndex, alarm);
            upload(list, editIndex);
        } else if (requestCode == REQUEST_ADD && resultCode == 2) {
            list.add(alarm);
            upload(list, list.size() - 1);
        }
        editIndex = -1;
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        } else if (addButton == v && pendingAlarms == null) {
            startActivityForResult(new Intent(this, AlarmClockAddActivity.class), REQUEST_ADD);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);
        account = app.getCurrentUser().getCurrentWatch();
        if (account == null) {
            finish();
            return;
        }
        initTitleBar();
        initListView();
        loadAlarms();
        requestAlarms();

        // The watch's own set/delete notices make the list be read again from the server.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestAlarms();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.watch.alarm.setting.check");
        filter.addAction("com.torvetor.client.action.watch.alarm.delete.check");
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
