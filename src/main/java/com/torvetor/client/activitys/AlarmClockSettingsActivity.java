/*
 * Sets up one watch alarm period as two TimeRule objects, originalTime and editedTime, filled with
 * the same values. When launched with an "inTime" bundle, it copies start and end hour and minute,
 * days, on/off and id from that bundle and enters edit mode 1. Otherwise it uses a start of 08:20,
 * an end of 16:30 and a new id from TimeUtil, and enters add mode 2. The back button is the only
 * control wired, and it finishes the screen.
 */
package com.torvetor.client.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.torvetor.client.R;

import app.model.TimeRule;

import app.util.TimeUtil;

/**
 * 手表闹钟设置
 */
public class AlarmClockSettingsActivity extends Activity implements View.OnClickListener {

    /**
     * Working copy that starts equal to originalTime, field by field.
     */
    private TimeRule editedTime;
    private TimeRule originalTime;
    private ImageButton backButton;
    // 0: not set, 1: edit mode, 2: add mode
    private int mode = 0;

    private void setupBackButton() {
        backButton = (ImageButton) this.findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (backButton == view) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarmclock_settings);

        originalTime = new TimeRule();
        editedTime = new TimeRule();

        Intent intent = getIntent();

        // The bundle values are read as strings, for example "08" for starthour, and are stored
        // without parsing.
        if (intent.getBundleExtra("inTime") != null) {

            Bundle bundle = intent.getBundleExtra("inTime");

            originalTime.startHour = bundle.getString("starthour");
            editedTime.startHour = originalTime.startHour;

            originalTime.startMin = bundle.getString("startmin");
            editedTime.startMin = originalTime.startMin;

            originalTime.endHour = bundle.getString("endhour");
            editedTime.endHour = originalTime.endHour;

            originalTime.endMin = bundle.getString("endmin");
            editedTime.endMin = originalTime.endMin;

            originalTime.days = bundle.getString("days");
            editedTime.days = originalTime.days;

            originalTime.onOff = bundle.getString("onoff");
            editedTime.onOff = originalTime.onOff;

            originalTime.timeId = bundle.getString("timeid");
            editedTime.timeId = originalTime.timeId;

            mode = 1;
        } else {// new add mode
            // Add mode fills only the four time fields and the id. days and onOff keep whatever a
            // new TimeRule holds.
            originalTime.startHour = "08";
            editedTime.startHour = originalTime.startHour;

            originalTime.startMin = "20";
            editedTime.startMin = originalTime.startMin;

            originalTime.endHour = "16";
            editedTime.endHour = originalTime.endHour;

            originalTime.endMin = "30";
            editedTime.endMin = originalTime.endMin;

            // Both copies share the generated id, so they describe the same rule.
            originalTime.timeId = TimeUtil.generateTimeId();
            editedTime.timeId = originalTime.timeId;

            mode = 2;
        }

        setupBackButton();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
