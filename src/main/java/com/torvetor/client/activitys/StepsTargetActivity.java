package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the daily step target of the focus watch. The pick goes back to StepsSettingActivity as
 * result code 1 with the int extra "targetsteps"; that screen sends it to the watch.
 */
public class StepsTargetActivity extends NormalActivity implements OnClickListener {

    /** Targets offered: 2000 to 20000 steps in steps of 1000. */
    private static final int FIRST_TARGET = 2000;
    private static final int LAST_TARGET = 20000;
    private static final int TARGET_STEP = 1000;

    private final List<Integer> targets = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steps_target);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.steps_target_title);
        findViewById(R.id.iv_title_back).setOnClickListener(this);

        // The stored target; "0" or nothing means the default of 8000.
        int current = 8000;
        String level = app.getStringValue(app.getCurrentUser().getFocusWatch().getEid() + "steps_target_level", "0");
        if (level != null && !level.equals("0")) {
            try {
                current = Integer.parseInt(level);
            } catch (NumberFormatException e) {
                current = 8000;
            }
        }

        List<String> labels = new ArrayList<String>();
        int checked = -1;
        for (int t = FIRST_TARGET; t <= LAST_TARGET; t += TARGET_STEP) {
            if (t == current) {
                checked = targets.size();
            }
            targets.add(t);
            labels.add(getString(R.string.steps_target_format, String.valueOf(t)));
        }

        ListView list = (ListView) findViewById(R.id.lv_steps_target);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        if (checked >= 0) {
            list.setItemChecked(checked, true);
            list.setSelection(checked);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("targetsteps", targets.get(position).intValue());
                setResult(1, data);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_title_back) {
            finish();
        }
    }
}
