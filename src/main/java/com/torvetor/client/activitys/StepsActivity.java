package com.torvetor.client.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvetor.calendar.CustomDate;
import com.torvetor.calendar.calendarViewForSteps;
import com.torvetor.client.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.dialog.StepHistory;
import app.model.RequestState;
import app.network.ResponseListener;
import app.model.WatchInfo;
import app.util.JsonMessages;
import app.util.TimeUtil;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Steps of one watch (extra watch_id): today's count against the daily target, the day history in a
 * calendar, and the way to the step settings and to sharing a day's steps.
 */
public class StepsActivity extends NormalActivity implements OnClickListener, calendarViewForSteps.KeyValueStore {

    /** Days of history asked for, the same span StepHistory.load keeps. */
    private static final int HISTORY_DAYS = 92;

    private TextView titleView;
    private TextView watchNameView;
    private TextView dayView;
    private TextView stepsView;
    private TextView targetView;
    private ProgressBar targetBar;
    private View calendarButton;

    private String watchId;
    private WatchInfo watch;
    private calendarViewForSteps calendarPopup;

    /** The day shown and shared: its text and its steps. */
    private String shownDate;
    private String shownSteps = "0";

    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private final BroadcastReceiver stepsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvetor.client.action.cloud.bridge.steps.change".equals(action)) {
                if (watchId != null && watchId.equals(intent.getStringExtra("watch_id"))) {
                    showToday(intent.getStringExtra("cur_steps"));
                }
            } else if ("com.torvetor.client.action.watch.health_data.notice".equals(action)
                    && watchId != null && watchId.equals(intent.getStringExtra("watch_id"))) {
                Object json = JSONValue.parse(intent.getStringExtra("json_msg"));
                if (json instanceof JSONObject && ((JSONObject) json).get("steps") != null) {
                    showToday(String.valueOf(((JSONObject) json).get("steps")));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steps);

        watchId = getIntent().getStringExtra("watch_id");
        if (watchId == null && app.getCurrentUser().getFocusWatch() != null) {
            watchId = app.getCurrentUser().getFocusWatch().getEid();
        }
        watch = app.getCurrentUser().getWatchById(watchId);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.steps_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);
        watchNameView = (TextView) findViewById(R.id.tv_steps_watch_name);
        if (watch != null) {
            watchNameView.setText(watch.getNickname());
        }
        dayView = (TextView) findViewById(R.id.tv_steps_day);
        stepsView = (TextView) findViewById(R.id.tv_steps_count);
        targetView = (TextView) findViewById(R.id.tv_steps_target);
        targetBar = (ProgressBar) findViewById(R.id.pb_steps_target);
        calendarButton = findViewById(R.id.btn_steps_calendar);
        calendarButton.setOnClickListener(this);
        findViewById(R.id.btn_steps_setting).setOnClickListener(this);
        findViewById(R.id.btn_steps_share).setOnClickListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetor.client.action.cloud.bridge.steps.change");
        filter.addAction("com.torvetor.client.action.watch.health_data.notice");
        registerReceiver(stepsReceiver, filter);

        // Today's count as the server last heard it from the watch (60021 cur_steps).
        if (app.getNetService() != null && watchId != null) {
            app.getNetService().requestKeyValue(watchId, "cur_steps", new ResponseListener() {
                @Override
                public void onResponse(JSONObject request, JSONObject response) {
                    JSONObject pl = (JSONObject) response.get("PL");
                    if (JsonMessages.getResultCode(response) == 1 && pl != null && pl.get("cur_steps") != null) {
                        app.setStringValue(watchId + "cur_steps", String.valueOf(pl.get("cur_steps")));
                        showToday(String.valueOf(pl.get("cur_steps")));
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the settings the target may have changed.
        showToday(app.getStringValue(watchId + "cur_steps", "0"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stepsReceiver);
        if (calendarPopup != null && calendarPopup.isShowing()) {
            calendarPopup.dismiss();
        }
        super.onDestroy();
    }

    /** The daily target of the watch: "0" or nothing stored means the default of 8000. */
    private int getTarget() {
        String level = app.getStringValue(watchId + "steps_target_level", "0");
        if (level == null || level.equals("0")) {
            return 8000;
        }
        try {
            return Integer.parseInt(level);
        } catch (NumberFormatException e) {
            return 8000;
        }
    }

    /** Today's count, as the watch reports it: "<timestamp>_<steps>" or the bare number. */
    private void showToday(String curSteps) {
        String steps = curSteps == null ? "0" : curSteps;
        if (steps.indexOf('_') >= 0) {
            steps = steps.substring(steps.lastIndexOf('_') + 1);
        }
        dayView.setText(R.string.steps_today);
        showDay(dayFormat.format(Calendar.getInstance().getTime()), steps);
    }

    private void showDay(String date, String steps) {
        shownDate = date;
        shownSteps = steps;
        stepsView.setText(steps);
        int target = getTarget();
        targetView.setText(getString(R.string.steps_target_format, String.valueOf(target)));
        int count = 0;
        try {
            count = Integer.parseInt(steps);
        } catch (NumberFormatException e) {
            count = 0;
        }
        targetBar.setProgress(Math.min(100, count * 100 / Math.max(1, target)));
    }

    /** Opens the calendar and asks the server for the day counters it shows (50041, answered to the calendar). */
    private void showCalendar() {
        calendarPopup = new calendarViewForSteps(this, this);
        calendarPopup.showAtLocation(calendarButton, Gravity.CENTER, 0, 0);
        calendarPopup.show();

        JSONArray days = new JSONArray();
        SimpleDateFormat keyFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < HISTORY_DAYS; i++) {
            day.add(Calendar.DAY_OF_MONTH, -1);
            days.add(keyFormat.format(day.getTime()));
        }
        JSONObject pl = new JSONObject();
        pl.put("EID", watchId);
        pl.put("Days", days);
        RequestState state = new RequestState();
        state.setTimeout(20 * 1000);
        state.setCallback(calendarPopup);
        state.setResponse(JsonMessages.buildRequest(50041, (int) TimeUtil.getTimeSn(), app.getSessionId(), pl));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(state);
        }
    }

    /** A day picked in the calendar: today shows the live count, other days their stored history. */
    @Override
    public void onDateSelected(CustomDate selectedDate, int index) {
        Calendar picked = Calendar.getInstance();
        picked.set(selectedDate.year, selectedDate.month - 1, selectedDate.day);
        String date = dayFormat.format(picked.getTime());
        if (date.equals(dayFormat.format(Calendar.getInstance().getTime()))) {
            showToday(app.getStringValue(watchId + "cur_steps", "0"));
            return;
        }
        int steps = 0;
        for (StepHistory h : StepHistory.history) {
            if (date.equals(dayFormat.format(h.getDate()))) {
                steps = Math.max(0, h.getSteps());
                break;
            }
        }
        dayView.setText(date);
        showDay(date, String.valueOf(steps));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.btn_steps_calendar:
                showCalendar();
                break;
            case R.id.btn_steps_setting:
                startActivity(new Intent(this, StepsSettingActivity.class));
                break;
            case R.id.btn_steps_share: {
                Intent intent = new Intent(this, ShareStepsActivity.class);
                intent.putExtra("watch_id", watchId);
                intent.putExtra("steps_number", shownSteps);
                intent.putExtra("steps_date", shownDate);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }
}
