/*
 * Lets the user edit the start and end of one sleep period with four hour/minute pickers and
 * returns the edited period to the caller. onCreate copies the "inTime" bundle into two TimeSlot
 * objects before initViews builds the pickers from them. Each picker listener writes its
 * zero-padded choice into editedTime and refreshes the matching "HH:MM" label, while originalTime
 * stays as the baseline. Tapping the start or end row swaps which picker panel is visible and
 * which title is highlighted. Confirm packs editedTime into an "outTime" bundle under result code
 * 1; cancel closes without a result.
 */
package com.torvetor.client.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.views.CustomerPickerView;
import com.torvetor.client.views.CustomerPickerView.OnSelectListener;

import java.util.ArrayList;
import java.util.List;

import app.model.TimeSlot;

/**
 * 睡眠模式设置activity
 */
@SuppressLint("NewApi")
public class SleepModeActivity extends NormalActivity implements OnClickListener {
    private ImageButton cancelButton;
    private ImageButton confirmButton;

    private View startTimeView;
    private View startTimeSelectView;
    private View endTimeView;
    private View endTimeSelectView;

    /**
     * Working copy that the picker listeners overwrite; its values are what confirm sends back.
     */
    private TimeSlot editedTime;
    /**
     * Values as received from the intent; only read, for the pickers' start positions and the
     * change check.
     */
    private TimeSlot originalTime;

    ImageView startSelectIcon;
    ImageView endSelectIcon;
    TextView startTimeTitle;
    TextView endTimeTitle;
    private TextView startTimeDetail;
    private TextView endTimeDetail;

    private CustomerPickerView startHourPicker;
    private CustomerPickerView startMinPicker;
    private CustomerPickerView endHourPicker;
    private CustomerPickerView endMinPicker;

    /**
     * 判断用户是否修改了时间
     * 
     * @return 如果修改了时间，返回false; 否则，返回true
     */
    private boolean isTimeUnchanged() {
        // Compares only the four time strings with equals, so onOff and timestampId never count as
        // a change; a null start hour from a missing bundle key would throw here.
        return editedTime.startHour.equals(originalTime.startHour)
                && editedTime.startMinute.equals(originalTime.startMinute)
                && editedTime.endHour.equals(originalTime.endHour)
                && editedTime.endMinute.equals(originalTime.endMinute);
    }

    /**
     * 初始化界面，设置各项显示
     */
    private void initViews() {
        /* 头部 */
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(R.string.setting_watch_sleep);
        // Centers the title block in its RelativeLayout parent; the params are written back with
        // setLayoutParams so the view is laid out again with the new rule.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) (findViewById(R.id.ly_title))
                .getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        (findViewById(R.id.ly_title)).setLayoutParams(layoutParams);
        // The header hides the back arrow and shows cancel and confirm image buttons, both routed
        // to this activity's onClick.
        findViewById(R.id.iv_title_back).setVisibility(View.GONE);
        cancelButton = (ImageButton) findViewById(R.id.iv_title_cancel);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this);
        cancelButton.setBackground(getResources().getDrawable(R.drawable.btn_cancel_selector));
        confirmButton = (ImageButton) findViewById(R.id.iv_title_menu);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(this);
        confirmButton.setBackground(getResources().getDrawable(R.drawable.btn_confirm_selector));

        startTimeDetail = (TextView) findViewById(R.id.sleep_startime_title_detail);
        startTimeDetail.setText(editedTime.startHour + ":" + editedTime.startMinute);
        endTimeDetail = (TextView) findViewById(R.id.sleep_endtime_title_detail);
        endTimeDetail.setText(editedTime.endHour + ":" + editedTime.endMinute);

        startTimeView = findViewById(R.id.sleep_start_time_view);
        startTimeSelectView = findViewById(R.id.sleep_start_time_select_view);
        endTimeView = findViewById(R.id.sleep_end_time_view);
        endTimeSelectView = findViewById(R.id.sleep_end_time_select_view);

        // These two row listeners each show one select panel and hide the other, then move the
        // highlight to the tapped row (1 is start, 2 is end).
        startTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimeSelectView.setVisibility(View.VISIBLE);
                endTimeSelectView.setVisibility(View.GONE);
                highlightSelection(1);
            }
        });

        endTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                endTimeSelectView.setVisibility(View.VISIBLE);
                startTimeSelectView.setVisibility(View.GONE);
                highlightSelection(2);
            }
        });

        startSelectIcon = (ImageView) (findViewById(R.id.iv_select_start));
        endSelectIcon = (ImageView) (findViewById(R.id.iv_select_end));
        startTimeTitle = (TextView) (findViewById(R.id.sleep_startime_title));
        endTimeTitle = (TextView) (findViewById(R.id.sleep_endtime_title));

        startHourPicker = (CustomerPickerView) findViewById(R.id.start_hour_pv);
        startHourPicker.setMarginAlphaValue(3.8f, "H");
        startMinPicker = (CustomerPickerView) findViewById(R.id.start_min_pv);
        startMinPicker.setMarginAlphaValue(3.8f, "M");
        // Hour labels run "00" to "23" and minute labels "00" to "59"; padding a single digit with
        // "0" keeps each label's list index equal to its numeric value, e.g. index 7 holds "07".
        List<String> data = new ArrayList<String>();
        List<String> data1 = new ArrayList<String>();
        for (int i = 0; i < 24; i++) {
            data.add((i < 10 ? "0" : "") + i);
        }
        for (int i = 0; i < 60; i++) {
            data1.add((i < 10 ? "0" : "") + i);
        }
        startHourPicker.setData(data);
        // Each listener stores its text into editedTime and rebuilds the label from both current
        // fields, so the label always shows hour and minute together.
        startHourPicker.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(String text) {
                editedTime.startHour = text;
                startTimeDetail.setText(editedTime.startHour + ":" + editedTime.startMinute);
            }
        });
        // Relies on the index equality above: originalTime.startHour "07" parses to 7 and selects
        // "07". A non-numeric value, or null from a missing "inTime" bundle, makes Integer.valueOf
        // throw.
        startHourPicker.setSelected(Integer.valueOf(originalTime.startHour).intValue());

        startMinPicker.setData(data1);
        startMinPicker.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(String text) {
                editedTime.startMinute = text;
                startTimeDetail.setText(editedTime.startHour + ":" + editedTime.startMinute);
            }
        });
        startMinPicker.setSelected(Integer.valueOf(originalTime.startMinute).intValue());

        endHourPicker = (CustomerPickerView) findViewById(R.id.end_hour_pv);
        endHourPicker.setMarginAlphaValue(3.8f, "H");
        endMinPicker = (CustomerPickerView) findViewById(R.id.end_min_pv);
        endMinPicker.setMarginAlphaValue(3.8f, "M");
        // The end pickers get their own lists, built the same way as the start lists.
        List<String> data2 = new ArrayList<String>();
        List<String> data3 = new ArrayList<String>();
        for (int i = 0; i < 24; i++) {
            data2.add((i < 10 ? "0" : "") + i);
        }
        for (int i = 0; i < 60; i++) {
            data3.add((i < 10 ? "0" : "") + i);
        }
        endHourPicker.setData(data2);
        endHourPicker.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(String text) {
                editedTime.endHour = text;
                endTimeDetail.setText(editedTime.endHour + ":" + editedTime.endMinute);
            }
        });
        endHourPicker.setSelected(Integer.valueOf(originalTime.endHour).intValue());
        endMinPicker.setData(data3);
        endMinPicker.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(String text) {
                editedTime.endMinute = text;
                endTimeDetail.setText(editedTime.endHour + ":" + editedTime.endMinute);
            }
        });
        endMinPicker.setSelected(Integer.valueOf(originalTime.endMinute).intValue());

        (findViewById(R.id.sleep_start_picker_view)).getBackground().getMinimumHeight();

        // Screen width in pixels sets the left padding of the hour and minute unit labels so they
        // sit beside the picker columns.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        TextView startHourTextView = (TextView) (findViewById(R.id.start_hour_pv_hour));
        // Scales the 48, 17 and 28 pixel offsets given for a 1080-pixel width by screenWidth/1080
        // with integer division; at 720 pixels this gives 32 + (720 - 11) / 4 = 32 + 177 = 209. At
        // exactly 1080 the else branch gives 48 + 1063 / 4 = 48 + 265 = 313.
        if (screenWidth != 1080) {
            startHourTextView.setPadding(screenWidth * 48 / 1080
                    + (screenWidth - screenWidth * 17 / 1080) / 4, 0, 0, 0);
        } else {
            startHourTextView.setPadding(48 + (screenWidth - 17) / 4, 0, 0, 0);
        }
        startHourTextView.setTextColor(getResources().getColor(R.color.bg_color_orange));
        TextView startMinTextView = (TextView) (findViewById(R.id.start_min_pv_min));
        if (screenWidth != 1080) {
            // Minute label padding is measured back from the right edge: at 720 pixels 720 - 177 +
            // 18 = 561; at 1080 pixels 1080 - 265 + 28 = 843.
            startMinTextView.setPadding(screenWidth - (screenWidth - screenWidth * 17 / 1080) / 4 + (screenWidth * 28 / 1080), 0,
                    0, 0);
        } else {
            startMinTextView.setPadding(screenWidth - (screenWidth - 17) / 4 + 28, 0, 0, 0);
        }
        startMinTextView.setTextColor(getResources().getColor(R.color.bg_color_orange));
        TextView endHourTextView = (TextView) (findViewById(R.id.end_hour_pv_hour));
        // End labels reuse the start labels' formulas, so both picker rows line up the same way.
        if (screenWidth != 1080) {
            endHourTextView.setPadding(screenWidth * 48 / 1080
                    + (screenWidth - screenWidth * 17 / 1080) / 4, 0, 0, 0);
        } else {
            endHourTextView.setPadding(48 + (screenWidth - 17) / 4, 0, 0, 0);
        }
        endHourTextView.setTextColor(getResources().getColor(R.color.bg_color_orange));
        TextView endMinTextView = (TextView) (findViewById(R.id.end_min_pv_min));
        if (screenWidth != 1080) {
            endMinTextView.setPadding(screenWidth - (screenWidth - screenWidth * 17 / 1080) / 4 + (screenWidth * 28 / 1080), 0,
                    0, 0);
        } else {
            endMinTextView.setPadding(screenWidth - (screenWidth - 17) / 4 + 28, 0, 0, 0);
        }
        endMinTextView.setTextColor(getResources().getColor(R.color.bg_color_orange));
    }

    /**
     * Value 1 highlights the start row and 2 the end row in orange with its check icon shown; any
     * other value changes nothing. Icons use INVISIBLE, so they keep their space and the titles do
     * not shift.
     */
    private void highlightSelection(int select) {
        if (select == 1) {
            startSelectIcon.setVisibility(View.VISIBLE);
            startTimeTitle.setTextColor(getResources().getColor(R.color.bg_color_orange));
            endSelectIcon.setVisibility(View.INVISIBLE);
            endTimeTitle.setTextColor(getResources().getColor(R.color.black));
        } else if (select == 2) {
            startSelectIcon.setVisibility(View.INVISIBLE);
            startTimeTitle.setTextColor(getResources().getColor(R.color.black));
            endSelectIcon.setVisibility(View.VISIBLE);
            endTimeTitle.setTextColor(getResources().getColor(R.color.bg_color_orange));
        }
    }

    /**
     * 接收intent传入参数
     */
    private void loadTimeFromIntent() {
        // Both slots are created even without a bundle, so the TimeSlot objects themselves are
        // never null; without "inTime" their fields stay unset.
        editedTime = new TimeSlot();
        originalTime = new TimeSlot();

        Intent intent = getIntent();
        if (intent.getBundleExtra("inTime") != null) {
            Bundle bundle = intent.getBundleExtra("inTime");
            // Chained assignment gives both slots the same strings, so isTimeUnchanged holds until
            // a picker fires; onOff and timestampId pass through unchanged to the result.
            editedTime.startHour = originalTime.startHour = bundle.getString("starthour");
            editedTime.startMinute = originalTime.startMinute = bundle.getString("startmin");
            editedTime.endHour = originalTime.endHour = bundle.getString("endhour");
            editedTime.endMinute = originalTime.endMinute = bundle.getString("endmin");
            editedTime.onOff = originalTime.onOff = bundle.getString("onoff");
            editedTime.timestampId = originalTime.timestampId = bundle.getString("timeid");
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by identity, since both header buttons share this listener.
        if (cancelButton == view) {
            // 关闭页面，不作修改
            finish();
        } else if (confirmButton == view) {
            // 返回修改的时间
            if (isTimeUnchanged()) {
                finish();
            }
            // The result carries the same six keys as the incoming bundle, with onoff and timeid
            // copied as received; SleepTimeActivity reads it under request code 1 and result code
            // 1.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("starthour", editedTime.startHour);
            bundle.putString("startmin", editedTime.startMinute);
            bundle.putString("endhour", editedTime.endHour);
            bundle.putString("endmin", editedTime.endMinute);
            bundle.putString("timeid", editedTime.timestampId);
            bundle.putString("onoff", editedTime.onOff);
            intent.putExtra("outTime", bundle);
            setResult(1, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadTimeFromIntent has to run before initViews, which reads both TimeSlot objects to
        // fill the labels and set the picker positions.
        super.onCreate(savedInstanceState);

        // 加载布局
        setContentView(R.layout.activity_sleep_mode);
        // 初始化intent参数
        loadTimeFromIntent();
        // 初始化各界面元素
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases each picker on teardown; the null checks cover a picker field that was never
        // assigned.
        if (startHourPicker != null) {
            startHourPicker.release();
        }
        if (startMinPicker != null) {
            startMinPicker.release();
        }
        if (endHourPicker != null) {
            endHourPicker.release();
        }
        if (endMinPicker != null) {
            endMinPicker.release();
        }
    }

}
