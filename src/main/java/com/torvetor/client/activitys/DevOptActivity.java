package com.torvetor.client.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torvetor.client.R;

/**
 * Developer options: switches kept as "true"/"false" strings in their own preferences, read by
 * the chat, trace and safety-zone screens. The test-server switch also sets the app's
 * dev_server_flag, which makes NetService use the test hosts.
 */
public class DevOptActivity extends NormalActivity {
    public static final String PREFS_NAME = "dev_options";
    public static final String PREFS_KEY = "test_server";
    public static final String KEY_DEV_OPT = "dev_opt";
    public static final String KEY_SHOW_ALL_DOTS = "show_all_dots";
    public static final String KEY_CELL_FILTER = "cell_filter";
    public static final String KEY_TRACE_STATISTICS = "trace_statistics";

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_opt);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.dev_opt_title);
        findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bind(R.id.cb_dev_opt, KEY_DEV_OPT);
        bind(R.id.cb_test_server, PREFS_KEY);
        bind(R.id.cb_show_all_dots, KEY_SHOW_ALL_DOTS);
        bind(R.id.cb_cell_filter, KEY_CELL_FILTER);
        bind(R.id.cb_trace_statistics, KEY_TRACE_STATISTICS);
        // the developer test screens
        open(R.id.dev_test_settings, AlltestActivity.class);
        open(R.id.dev_test_voltage_table, VoltageTransFormActivity.class);
        open(R.id.dev_test_voltage_curve, voltageCurveActivity.class);
        open(R.id.dev_test_point, com.torvetor.test.TestPointActivityActivity.class);
        open(R.id.dev_test_trace_filter, com.torvetor.test.TraceFilterStatistics.class);
    }

    private void open(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new android.content.Intent(DevOptActivity.this, screen));
            }
        });
    }

    private void bind(int id, final String key) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(prefs.getString(key, "").equalsIgnoreCase("true"));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.edit().putString(key, String.valueOf(checked)).apply();
                if (PREFS_KEY.equals(key)) {
                    app.setIntValue("dev_server_flag", checked ? 1 : 0);
                }
            }
        });
    }
}
