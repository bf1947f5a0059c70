/*
 * Shows the current watch's sleep period as one list row with an on/off switch, keeps it in local
 * storage and sends switch changes through the network service. Row 0 of sleepItems holds the
 * display values plus the TimeSlot under "sleepObject", and the switch, load and save methods read
 * or rewrite that row. onCreate loads the stored slot or writes a default, then registers for
 * "SleepList" responses. A switch tap uploads the slot with onoff inverted and shows a pending
 * image; onResponse flips the local state only on a positive 60032 result. Tapping the row opens
 * SleepModeActivity, whose result is shown, saved or uploaded.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.TimeSlot;
import app.model.WatchInfo;

import app.util.DialogUtil;
import app.util.DialogUtil.DialogButtonListener;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import config.ApnConstants;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * 睡眠模式设置 activity
 */
public class SleepTimeActivity extends NormalActivity implements OnClickListener,
        ResponseListener {

    private View backButton;
    /**
     * Adapter data; each map has keys "time", "status", "img" and "sleepObject", and it holds at
     * most one entry because showSleepTime clears it before adding.
     */
    ArrayList<HashMap<String, Object>> sleepItems;
    private ListView sleepListView;
    private SleepItemAdapter sleepAdapter;
    /**
     * Watch that is current at onCreate; its watch id forms the storage key and, with the IMEI,
     * identifies the device in requests.
     */
    private WatchInfo account;
    private TimeSlot selectedTime;

    private class SleepItemAdapter extends SimpleAdapter {

        public SleepItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * SimpleAdapter binds the "img" drawable id onto the ImageButton as an ImageView image,
         * then the switch handler is attached to that button.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageButton button_img = (ImageButton) v.findViewById(R.id.button_img);
            // When the slot is on and prompts are enabled, the user must confirm before the
            // upload; otherwise it uploads at once. The slot's onOff is not changed here, only
            // after the server replies.
            button_img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimeSlot time = (TimeSlot) sleepItems.get(position).get("sleepObject");
                    if (time.onOff.equals("1") && app.isPromptEnabled()) {
                        DialogUtil.showConfirmDialog(SleepTimeActivity.this, getString(R.string.prompt),
                                getString(R.string.sleeptime_tips), new DialogButtonListener() {
                                    @Override
                                    public void onClick(View v) {
                                        uploadSleepList(sleepItems);
                                        showSwitchPending();
                                    }
                                }, getString(R.string.confirm)).show();
                    } else {
                        uploadSleepList(sleepItems);
                        showSwitchPending();
                    }
                }
            });
            return v;
        }

    }

    /**
     * The pending image shows the direction of the request: an on slot shows switch_off_wait with
     * "closing", an off slot the reverse. Other onOff values leave the row as it is.
     */
    private void showSwitchPending() {
        TimeSlot sleep = (TimeSlot) sleepItems.get(0).get("sleepObject");
        if (sleep.onOff.equals("1")) {
            sleepItems.get(0).put("img", R.drawable.switch_off_wait);
            sleepItems.get(0).put("status", getText(R.string.closing)); // 正在关闭
        } else if (sleep.onOff.equals("0")) {
            sleepItems.get(0).put("img", R.drawable.switch_on_wait);
            sleepItems.get(0).put("status", getText(R.string.opening)); // 正在打开
        }
        sleepAdapter.notifyDataSetChanged();
    }

    /**
     * Called after the server accepts a change: flips onOff between "1" and "0", updates image and
     * status, then persists so storage matches the new state.
     */
    private void toggleSwitch() {
        TimeSlot sleep = (TimeSlot) sleepItems.get(0).get("sleepObject");
        if (sleep.onOff.equals("1")) {
            sleep.onOff = "0";
            sleepItems.get(0).put("img", R.drawable.switch_off);
            sleepItems.get(0).put("status", getText(R.string.close));
        } else if (sleep.onOff.equals("0")) {
            sleep.onOff = "1";
            sleepItems.get(0).put("img", R.drawable.switch_on);
            sleepItems.get(0).put("status", getText(R.string.open));
        }
        sleepAdapter.notifyDataSetChanged();
        saveSleepTimesLocally();
    }

    /**
     * 上传睡眠模式到服务器
     * 
     * @param sleepItems
     *            睡眠模式表
     */
    private void uploadSleepList(ArrayList<HashMap<String, Object>> sleepItems) {
        // The payload carries the opposite onoff of the local slot, e.g. a slot with onoff "0" is
        // sent with "1"; times and timeid go unchanged. An empty list sends an empty object, and
        // without a net service nothing is sent.
        JSONObject pl = new JSONObject();
        if (sleepItems.size() != 0) {
            TimeSlot time = (TimeSlot) sleepItems.get(0).get("sleepObject");
            if (time.onOff.equals("0")) {
                pl.put("starthour", time.startHour);
                pl.put("startmin", time.startMinute);
                pl.put("endhour", time.endHour);
                pl.put("endmin", time.endMinute);
                pl.put("onoff", "1");
                pl.put("timeid", time.timestampId);
            } else {
                pl.put("starthour", time.startHour);
                pl.put("startmin", time.startMinute);
                pl.put("endhour", time.endHour);
                pl.put("endmin", time.endMinute);
                pl.put("onoff", "0");
                pl.put("timeid", time.timestampId);
            }
        }
        if (app.getNetService() != null) {
            app.getNetService().sendSleepListRequest(account.getWatchId(), account.getImei(),
                    "SleepList", pl.toString(), this);
        }
    }

    /**
     * Drops row 0 only when its slot is on; an off row stays. The caller's showSleepTime replaces
     * the list afterwards in either case.
     */
    private void removeActiveItem() {
        TimeSlot time = new TimeSlot();
        if (sleepItems.size() != 0) {
            time = (TimeSlot) sleepItems.get(0).get("sleepObject");
            if (time.onOff.equals("1")) {
                sleepItems.remove(0);
            }
            sleepAdapter.notifyDataSetChanged();
        } else {
            return;
        }
    }

    /**
     * Flattens every row into six strings in the fixed order start hour, start minute, end hour,
     * end minute, onOff, timestampId; loadSleepTime reads them back by index 0 to 5.
     */
    private void saveSleepTimesLocally() {
        ArrayList<String> dataToSave = new ArrayList<String>();
        for (int i = 0; i < sleepItems.size(); i++) {
            TimeSlot time = (TimeSlot) sleepItems.get(i).get("sleepObject");
            dataToSave.add(time.startHour);
            dataToSave.add(time.startMinute);
            dataToSave.add(time.endHour);
            dataToSave.add(time.endMinute);
            dataToSave.add(time.onOff);
            dataToSave.add(time.timestampId);
        }
        app.saveSleepList(account.getWatchId() + ApnConstants.SLEEP_KEY_SUFFIX, dataToSave);
    }

    /**
     * The default slot runs 00:00 to 07:00, starts on, and gets a new timestamp id; it is shown
     * and stored in the same six-string layout.
     */
    private void createDefaultSleepTime() {
        ArrayList<String> dataToSave = new ArrayList<String>();
        TimeSlot timeSlot = new TimeSlot();

        timeSlot.startHour = "00";
        timeSlot.startMinute = "00";
        timeSlot.endHour = "07";
        timeSlot.endMinute = "00";
        timeSlot.onOff = "1";
        timeSlot.timestampId = TimeUtil.generateTimestampId();

        dataToSave.add(timeSlot.startHour);
        dataToSave.add(timeSlot.startMinute);
        dataToSave.add(timeSlot.endHour);
        dataToSave.add(timeSlot.endMinute);
        dataToSave.add(timeSlot.onOff);
        dataToSave.add(timeSlot.timestampId);
        showSleepTime(timeSlot);
        app.saveSleepList(account.getWatchId() + ApnConstants.SLEEP_KEY_SUFFIX, dataToSave);
    }

    /**
     * Replaces the whole list with one row, e.g. a slot from 22:30 to 06:45 shows "22:30 - 06:45";
     * an onOff other than "1" or "0" leaves "status" and "img" unset.
     */
    private void showSleepTime(TimeSlot timeSlot) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("time", timeSlot.startHour + ":" + timeSlot.startMinute + " - " + timeSlot.endHour
                + ":" + timeSlot.endMinute);
        if (timeSlot.onOff.equals("1")) { // 设备是打开的
            map.put("status", getText(R.string.open));
            map.put("img", R.drawable.switch_on);
        } else if (timeSlot.onOff.equals("0")) { // 设置是关闭的
            map.put("status", getText(R.string.close));
            map.put("img", R.drawable.switch_off);
        }
        map.put("sleepObject", timeSlot);
        sleepItems.clear();
        sleepItems.add(map);
        sleepAdapter.notifyDataSetChanged();

    }

    /**
     * Restores image and status from the unchanged onOff after a failed request, replacing the
     * pending look set by showSwitchPending.
     */
    private void refreshSwitchState() {
        TimeSlot time = (TimeSlot) sleepItems.get(0).get("sleepObject");
        if (time.onOff.equals("1")) {
            sleepItems.get(0).put("img", R.drawable.switch_on);
            sleepItems.get(0).put("status", getText(R.string.open));
        } else if (time.onOff.equals("0")) {
            sleepItems.get(0).put("img", R.drawable.switch_off);
            sleepItems.get(0).put("status", getText(R.string.close));
        }
        sleepAdapter.notifyDataSetChanged();
    }

    /**
     * 读取本地保存的睡眠模式信息
     */
    private void loadSleepTime() {
        ArrayList<String> sleepDataSaved = new ArrayList<String>();
        // 判断本地是否有保存睡眠时间，没有则创建默认睡眠时间
        if (app.loadSleepList(account.getWatchId() + ApnConstants.SLEEP_KEY_SUFFIX).toString()
                .equals("[]")) {
            createDefaultSleepTime();
        }
        if (!app.loadSleepList(account.getWatchId() + ApnConstants.SLEEP_KEY_SUFFIX).toString()
                .equals("[]")) {
            sleepDataSaved = app.loadSleepList(account.getWatchId() + ApnConstants.SLEEP_KEY_SUFFIX);
            TimeSlot timeSlot = new TimeSlot();
            // Indexes follow the layout written by saveSleepTimesLocally; only the first slot's
            // six entries are read.
            timeSlot.startHour = sleepDataSaved.get(0);
            timeSlot.startMinute = sleepDataSaved.get(1);
            timeSlot.endHour = sleepDataSaved.get(2);
            timeSlot.endMinute = sleepDataSaved.get(3);
            timeSlot.onOff = sleepDataSaved.get(4);
            timeSlot.timestampId = sleepDataSaved.get(5);
            showSleepTime(timeSlot);
        }
    }

    /**
     * 初始话ListView，设置监听器
     */
    private void initListView() {
        sleepItems = new ArrayList<HashMap<String, Object>>();
        sleepListView = (ListView) findViewById(R.id.sleep_time_list);
        /* 添加条目 */
        sleepAdapter = new SleepItemAdapter(this, sleepItems, R.layout.sample_adapter_sleep_item,
                new String[] { "time", "status", "img" }, new int[] { R.id.time, R.id.status,
                        R.id.button_img });

        sleepListView.setAdapter(sleepAdapter);
        sleepListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(SleepTimeActivity.this, SleepModeActivity.class);
                Bundle bundle = new Bundle();
                TimeSlot time = (TimeSlot) sleepItems.get(position).get("sleepObject"); // 获得当前时间
                selectedTime = time;
                bundle.putString("starthour", time.startHour);
                bundle.putString("startmin", time.startMinute);
                bundle.putString("endhour", time.endHour);
                bundle.putString("endmin", time.endMinute);
                bundle.putString("onoff", time.onOff);
                bundle.putString("timeid", time.timestampId);

                intent.putExtra("inTime", bundle);
                // Same confirmation rule as the switch: an on slot with prompts enabled needs a
                // confirmed dialog before the editor opens.
                if (time.onOff.equals("1") && app.isPromptEnabled()) {
                    DialogUtil.showConfirmDialog(SleepTimeActivity.this, getString(R.string.prompt),
                            getString(R.string.sleeptime_tips), new DialogButtonListener() {
                                @Override
                                public void onClick(View v) {
                                    startActivityForResult(intent, 1); // 启动睡眠时间设置界面
                                }
                            }, getString(R.string.confirm)).show();
                } else {
                    startActivityForResult(intent, 1); // 启动睡眠时间设置界面
                }
            }
        });
    }

    /**
     * 初始化Titlebar
     */
    private void initTitleBar() {
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(getText(R.string.setting_watch_sleep));
        backButton = findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onResponse(JSONObject request, JSONObject response) {
        // CID 60022 is handled as a sleep-list reply and 60032 as the reply to a switch upload;
        // any other CID is ignored.
        int CID = (Integer) response.get("CID");
        JSONObject pl = (JSONObject) response.get("PL");
        JSONObject requestPl = (JSONObject) request.get("PL");
        switch (CID) {
        case 60022:
            int resultCode = JsonMessages.getResultCode(response);
            // 请求成功
            if (resultCode == 1) {
                String sleeptime = (String) pl.get("SleepList");
                // "SleepList" is itself a JSON string; "{}" means no slot and leaves the locally
                // loaded row in place. Otherwise the parsed slot replaces the row and is saved.
                if (sleeptime != null && !sleeptime.equals("{}")) {
                    JSONObject sleepJson = (JSONObject) JSONValue.parse(sleeptime);
                    removeActiveItem();

                    TimeSlot timeSlot = new TimeSlot();
                    timeSlot.startHour = (String) sleepJson.get("starthour");
                    timeSlot.startMinute = (String) sleepJson.get("startmin");
                    timeSlot.endHour = (String) sleepJson.get("endhour");
                    timeSlot.endMinute = (String) sleepJson.get("endmin");
                    timeSlot.onOff = (String) sleepJson.get("onoff");
                    timeSlot.timestampId = (String) sleepJson.get("timeid");
                    showSleepTime(timeSlot);
                    saveSleepTimesLocally();
                }
            } else if (resultCode == -12) {
                // Result -12 here writes and shows the default slot in place of a server slot.
                createDefaultSleepTime();
            } else if (resultCode == -202) {
                ToastHelper.showMultilineToast(SleepTimeActivity.this, getString(R.string.set_error8), 0);
            }
            break;
        case 60032: // 修改睡眠模式
            resultCode = JsonMessages.getResultCode(response);
            // Any positive result counts as success and flips the switch; each listed error code
            // toasts and restores the image from the unchanged onOff.
            if (resultCode > 0) {
                toggleSwitch();
            } else if (resultCode == -200) {
                ToastHelper.showMultilineToast(SleepTimeActivity.this,
                        getString(R.string.phone_set_timeout), 0);
                refreshSwitchState();
            } else if (resultCode == -201
                    || resultCode == -202) {
                ToastHelper.showMultilineToast(SleepTimeActivity.this,
                        getString(R.string.phone_network_error_prompt), 0);
                refreshSwitchState();
            } else if (resultCode == -12) {
                ToastHelper.showMultilineToast(SleepTimeActivity.this,
                        getString(R.string.set_error), 0);
                refreshSwitchState();
            }
            break;
        }
    }

    @Override
    protected void
            onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editor's confirm result (request 1, result 1) is handled; cancel sets no
        // result.
        if (requestCode == 1 && resultCode == 1) {
            Bundle bundle = data.getBundleExtra("outTime");
            TimeSlot time = new TimeSlot();
            time.startHour = bundle.getString("starthour");
            time.startMinute = bundle.getString("startmin");
            time.endHour = bundle.getString("endhour");
            time.endMinute = bundle.getString("endmin");
            time.timestampId = bundle.getString("timeid");
            time.onOff = bundle.getString("onoff");
            // An edited slot that was on is set to "0" locally so uploadSleepList, which inverts
            // onoff, sends it as "1"; a positive reply then flips it back to "1" through
            // toggleSwitch. An off slot is only saved locally.
            if (time.onOff.equals("1")) {
                time.onOff = "0";
                showSleepTime(time);
                showSwitchPending();
                uploadSleepList(sleepItems);
            } else if (time.onOff.equals("0")) {
                showSleepTime(time);
                saveSleepTimesLocally();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_setting);
        // initListView must run before loadSleepTime, since loading fills sleepItems and notifies
        // sleepAdapter.
        account = ((TorvetorApp) getApplication()).getCurrentUser().getCurrentWatch();
        initTitleBar();
        initListView();
        loadSleepTime();
        // Registers this activity for "SleepList" responses on the current watch; without a net
        // service no responses reach onResponse.
        if (app.getNetService() != null) {
            app.getNetService().registerSleepListListener(account.getWatchId(), "SleepList",
                    this);
        }
    }

}
