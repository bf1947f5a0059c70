/*
 * Lets the user edit or create one silence period for the current watch: a start time, an end
 * time, the weekdays it applies to, and two on/off options for calls, then returns it to the
 * caller. onCreate loads the period from the "inTime" extra (edit, mode 1) or builds a default
 * (new, mode 2) into two TimeRule copies, originalTime and editedTime. The wheel pickers, the week
 * dialog and the two toggles write into editedTime and into mirror fields. Confirm checks the
 * result, packs editedTime into an "outTime" extra with the same keys it was read with, and sets
 * result code 1 or 2. The init methods must run in the order onCreate uses, because each reads
 * views or data set by an earlier one.
 */
package com.torvetor.client.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.client.R;
import com.torvetor.client.views.CustomerPickerView;

import java.util.ArrayList;
import java.util.List;

import app.model.TimeRule;
import app.model.WatchInfo;

import app.util.DialogFactory;
import app.util.TimeUtil;
import app.util.ToastHelper;

@SuppressLint("NewApi") public class SilenceModeActivity extends NormalActivity implements View.OnClickListener
{
    /**
     * End-time caption, recolored by selectTimeItem to show which time the pickers are editing.
     */
    TextView endTimeLabel;
    /**
     * Seeded by initData from originalTime.days and replaced by the week dialog's result; confirm
     * rejects it when no day is set and turns it back into compact form for editedTime.days.
     */
    private String selectedDays;           // week days separated by commas, e.g. "1,1,1,1,1,0,0"
    private View callOutView;
    private ImageView callOutSelect;
    private View callInView;
    private ImageView callInSelect;
    /**
     * The watch passed to the firmware check before the incoming-call option may be toggled.
     */
    private WatchInfo currentWatch;
    /**
     * Working copy written by the pickers, the toggles and confirm; this is the copy sent back to
     * the caller.
     */
    private TimeRule editedTime;
    /**
     * Snapshot of the period as loaded. It seeds the pickers, the week text and the toggle icons,
     * and isTimeChanged compares against it.
     */
    private TimeRule originalTime;
    private View weekView;
    private View startTimeView;
    private View startTimeSelectView;
    private View endTimeView;
    private View endTimeSelectView;
    private CustomerPickerView startHourPicker;
    private CustomerPickerView startMinPicker;
    private CustomerPickerView endHourPicker;
    private CustomerPickerView endMinPicker;
    private ImageButton confirmButton;
    private ImageButton cancelButton;
    private TextView weekDetailText;
    private TextView startTimeDetail;
    private TextView endTimeDetail;
    ImageView startSelectIcon;
    ImageView endSelectIcon;
    TextView startTimeLabel;
    /**
     * Empty until the week dialog first opens, then seeded from originalTime.days and kept in step
     * with selectedDays after each dialog result.
     */
    private String weekDays = "";          // week days without separators, e.g. "1111100"
    private int mode = 0;                  // 1 : edit an existing period ; 2 : new period
    /**
     * Mirror of editedTime.advanceOp, read by the call-out toggle to decide which way to flip.
     */
    private int advanceOp = 0;
    /**
     * Mirror of editedTime.callInOnOff for the incoming-call toggle; it stays 0 for a new period
     * because initData never sets it there.
     */
    private int callInOp = 0;

    /**
     * Returns false only for an edited period whose times, days, advanceOp and callInOnOff all
     * equal the loaded values; onOff and timeId are not compared. Confirm calls it after it has
     * rebuilt editedTime.days, so a change made in the week dialog counts.
     */
    private boolean isTimeChanged()
    {
        // Times and days are compared as strings, so "8" and "08" count as different values.
        if (mode == 1 && editedTime.startHour.equals(this.originalTime.startHour) && editedTime.startMin.equals(this.originalTime.startMin)
                && editedTime.endHour.equals(this.originalTime.endHour) && editedTime.endMin.equals(this.originalTime.endMin)
                && editedTime.days.equals(this.originalTime.days))
        {
            TimeRule edited = editedTime;
            int editedAdvanceOp = edited.advanceOp;
            TimeRule original = this.originalTime;
            // Reached only when every time field and the days match; a change in either call
            // option still counts as an edit.
            if (editedAdvanceOp == original.advanceOp && edited.callInOnOff == original.callInOnOff)
            {
                return false;
            }
        }
        // A new period (mode 2) always counts as changed.
        return true;
    }

    /**
     * Rejects a zero-length period where start and end are the same, for example 08:20 to 08:20,
     * and shows the error toast itself. A start later than the end, such as 22:00 to 06:00, is
     * accepted.
     */
    private boolean isTimeValid()
    {
        TimeRule edited = editedTime;
        if (edited.startHour.equals(edited.endHour))
        {
            TimeRule edited2 = editedTime;
            if (edited2.startMin.equals(edited2.endMin))
            {
                ToastHelper.showToast(this, getString(R.string.set_silence_time_error2), 0);
                return false;
            }
        }
        return true;
    }

    /**
     * Fills both TimeRule copies and sets mode, then derives selectedDays. It must run before
     * initViews and initPickers, which read these fields.
     */
    private void initData()
    {
        this.originalTime = new TimeRule();
        editedTime = new TimeRule();
        Intent intent = getIntent();
        Bundle bundleExtra = intent.getBundleExtra("inTime");
        // Start index for the comma insertion at the end of the method; it is declared here but
        // used only after the if/else.
        int i = 1;
        if (bundleExtra != null)
        {
            Bundle inTime = intent.getBundleExtra("inTime");
            // Chained assignments put the same incoming values into both copies, so they start out
            // equal and isTimeChanged can detect edits.
            editedTime.startHour = this.originalTime.startHour = inTime.getString("starthour");
            editedTime.startMin = this.originalTime.startMin = inTime.getString("startmin");
            editedTime.endHour = this.originalTime.endHour = inTime.getString("endhour");
            editedTime.endMin = this.originalTime.endMin = inTime.getString("endmin");
            editedTime.days = this.originalTime.days = inTime.getString("days");
            editedTime.onOff = this.originalTime.onOff = inTime.getString("onoff");
            editedTime.timeId = this.originalTime.timeId = inTime.getString("timeid");
            editedTime.advanceOp = this.originalTime.advanceOp = inTime.getInt("advanceop");
            editedTime.callInOnOff = this.originalTime.callInOnOff = inTime.getInt("silence_call_in_onoff");
            mode = 1;
            TimeRule original = this.originalTime;
            advanceOp = original.advanceOp;
            callInOp = original.callInOnOff;
        }
        else
        {
            // default period for a new entry
            TimeRule edited = editedTime;
            TimeRule original = this.originalTime;
            original.startHour = "08";
            edited.startHour = "08";
            original.startMin = "20";
            edited.startMin = "20";
            original.endHour = "16";
            edited.endHour = "16";
            original.endMin = "30";
            edited.endMin = "30";
            edited.onOff = "1";
            // Only originalTime gets days here; editedTime.days is written on confirm from
            // selectedDays.
            original.days = "0000000";
            // A new period gets a fresh id; an edited one keeps the id it arrived with.
            edited.timeId = original.timeId = TimeUtil.createTimeId();
            TimeRule edited2 = editedTime;
            TimeRule original2 = this.originalTime;
            original2.advanceOp = 0;
            edited2.advanceOp = 0;
            original2.callInOnOff = 0;
            edited2.callInOnOff = 0;
            mode = 2;
            // callInOp is not set here and keeps its field default of 0, which matches
            // callInOnOff.
            advanceOp = original2.advanceOp;
        }
        // turn "1111100" into "1,1,1,1,1,0,0"
        StringBuffer buffer = new StringBuffer(this.originalTime.days);
        // Inserts commas at 1, 3, 5, 7, 9 and 11; each insert shifts the rest of the string, so
        // "1111100" becomes "1,111100", then "1,1,11100", and so on to "1,1,1,1,1,0,0".
        for (; i <= 11; i += 2)
        {
            buffer.insert(i, ",");
        }
        selectedDays = buffer.toString();
    }

    /**
     * Wires the title buttons and the two option rows to this activity's onClick, and gives the
     * time rows and the week row their own listeners. It needs initViews and initPickers to have
     * assigned these views first.
     */
    private void initListeners()
    {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        callOutView.setOnClickListener(this);
        callInView.setOnClickListener(this);
        // Shows only the start-time pickers and highlights the start caption; the end-time
        // listener below does the same for the end time.
        View.OnClickListener startTimeListener = new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                SilenceModeActivity.this.startTimeSelectView.setVisibility(View.VISIBLE);
                SilenceModeActivity.this.endTimeSelectView.setVisibility(View.GONE);
                SilenceModeActivity.this.selectTimeItem(1);
            }
        };
        startTimeView.setOnClickListener(startTimeListener);
        View.OnClickListener endTimeListener = new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                SilenceModeActivity.this.endTimeSelectView.setVisibility(View.VISIBLE);
                SilenceModeActivity.this.startTimeSelectView.setVisibility(View.GONE);
                SilenceModeActivity.this.selectTimeItem(2);
            }
        };
        endTimeView.setOnClickListener(endTimeListener);
        View.OnClickListener weekListener = new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Weekday names in dialog order, week_fn_1 through week_fn_7, matching the seven
                // positions of the days string.
                ArrayList<String> list = new ArrayList<>();
                list.add(SilenceModeActivity.this.getText(R.string.week_fn_1).toString());
                list.add(SilenceModeActivity.this.getText(R.string.week_fn_2).toString());
                list.add(SilenceModeActivity.this.getText(R.string.week_fn_3).toString());
                list.add(SilenceModeActivity.this.getText(R.string.week_fn_4).toString());
                list.add(SilenceModeActivity.this.getText(R.string.week_fn_5).toString());
                list.add(SilenceModeActivity.this.getText(R.string.week_fn_6).toString());
                list.add(SilenceModeActivity.this.getText(R.string.week_fn_7).toString());
                // On the first open the dialog starts from the loaded days. After that, weekDays
                // keeps the last confirmed selection.
                if (SilenceModeActivity.this.weekDays.equals(""))
                {
                    // Takes the first seven characters of originalTime.days one by one, so a
                    // longer days string is cut to seven.
                    SilenceModeActivity.this.weekDays = SilenceModeActivity.this.originalTime.days.substring(0, 1)
                            + SilenceModeActivity.this.originalTime.days.substring(1, 2)
                            + SilenceModeActivity.this.originalTime.days.substring(2, 3)
                            + SilenceModeActivity.this.originalTime.days.substring(3, 4)
                            + SilenceModeActivity.this.originalTime.days.substring(4, 5)
                            + SilenceModeActivity.this.originalTime.days.substring(5, 6)
                            + SilenceModeActivity.this.originalTime.days.substring(6, 7);
                }
                Activity activity = SilenceModeActivity.this;
                DialogFactory.createWeekDialog(activity, list, activity.getText(R.string.device_alarm_reset).toString(),
                        SilenceModeActivity.this.weekDays, new DialogFactory.OnButtonClickListener()
                {
                    // This listener ignores its result; only the second listener below applies a
                    // selection.
                    @Override public void onClick(View view, String result) {}
                }, SilenceModeActivity.this.getText(R.string.cancel).toString(), new DialogFactory.OnButtonClickListener()
                {
                    // Receives the dialog result and assumes the 13-character comma form, since it
                    // reads up to index 13.
                    @Override public void onClick(View view, String result)
                    {
                        SilenceModeActivity.this.selectedDays = result;
                        // Whole-week, weekday and empty selections get fixed captions. Any other
                        // mix lists day names instead.
                        if (SilenceModeActivity.this.selectedDays.equals("1,1,1,1,1,1,1"))
                        {
                            SilenceModeActivity.this.weekDetailText.setText(SilenceModeActivity.this.getText(R.string.device_alarm_reset_3));
                        }
                        else if (SilenceModeActivity.this.selectedDays.equals("1,1,1,1,1,0,0"))
                        {
                            SilenceModeActivity.this.weekDetailText.setText(SilenceModeActivity.this.getText(R.string.device_alarm_reset_2));
                        }
                        else if (SilenceModeActivity.this.selectedDays.equals("0,0,0,0,0,0,0"))
                        {
                            SilenceModeActivity.this.weekDetailText.setText(SilenceModeActivity.this.getText(R.string.silence_week_click_select));
                        }
                        else
                        {
                            // Reads the even positions 0 to 12. The last position maps to week_0,
                            // and each name gets a leading space; for "1,0,1,0,0,0,1" the text is
                            // " week_1 week_3 week_0" with the resource strings in place.
                            SilenceModeActivity.this.weekDetailText.setText(new StringBuilder()
                                    .append(SilenceModeActivity.this.selectedDays.substring(0, 1).equals("1")
                                    ? " " + SilenceModeActivity.this.getText(R.string.week_1) : "")
                                    .append(SilenceModeActivity.this.selectedDays.substring(2, 3).equals("1")
                                    ? " " + SilenceModeActivity.this.getText(R.string.week_2) : "")
                                    .append(SilenceModeActivity.this.selectedDays.substring(4, 5).equals("1")
                                    ? " " + SilenceModeActivity.this.getText(R.string.week_3) : "")
                                    .append(SilenceModeActivity.this.selectedDays.substring(6, 7).equals("1")
                                    ? " " + SilenceModeActivity.this.getText(R.string.week_4) : "")
                                    .append(SilenceModeActivity.this.selectedDays.substring(8, 9).equals("1")
                                    ? " " + SilenceModeActivity.this.getText(R.string.week_5) : "")
                                    .append(SilenceModeActivity.this.selectedDays.substring(10, 11).equals("1")
                                    ? " " + SilenceModeActivity.this.getText(R.string.week_6) : "")
                                    .append(SilenceModeActivity.this.selectedDays.substring(12, 13).equals("1")
                                    ? " " + SilenceModeActivity.this.getText(R.string.week_0) : "").toString());
                        }
                        // Stores the compact form again, for example "1,0,1,0,0,0,1" becomes
                        // "1010001", so the next dialog opens with this choice.
                        SilenceModeActivity.this.weekDays = SilenceModeActivity.this.selectedDays.substring(0, 1)
                                + SilenceModeActivity.this.selectedDays.substring(2, 3)
                                + SilenceModeActivity.this.selectedDays.substring(4, 5)
                                + SilenceModeActivity.this.selectedDays.substring(6, 7)
                                + SilenceModeActivity.this.selectedDays.substring(8, 9)
                                + SilenceModeActivity.this.selectedDays.substring(10, 11)
                                + SilenceModeActivity.this.selectedDays.substring(12, 13);
                    }
                }, SilenceModeActivity.this.getText(R.string.confirm).toString()).show();
            }
        };
        weekView.setOnClickListener(weekListener);
    }

    /**
     * Finds the time views and fills the four wheel pickers. Each picker writes its value into
     * editedTime and refreshes the matching detail text, so initViews must have set
     * startTimeDetail and endTimeDetail first.
     */
    private void initPickers()
    {
        startTimeSelectView = findViewById(R.id.silence_start_time_select_view);
        startTimeView = findViewById(R.id.silence_start_time_view);
        endTimeSelectView = findViewById(R.id.silence_end_time_select_view);
        endTimeView = findViewById(R.id.silence_end_time_view);
        (startHourPicker = (CustomerPickerView) findViewById(R.id.start_hour_pv)).setMarginAlphaValue(3.8F, "H");
        (startMinPicker = (CustomerPickerView) findViewById(R.id.start_min_pv)).setMarginAlphaValue(3.8F, "M");
        List<String> startHours = new ArrayList<>();
        List<String> startMinutes = new ArrayList<>();
        // Builds "00" to "23", so list index i holds hour i; setSelected below depends on that.
        for (int i = 0; i < 24; i++)
        {
            StringBuilder builder;
            if (i < 10)
            {
                builder = new StringBuilder();
                builder.append("0");
            }
            else
            {
                builder = new StringBuilder();
                builder.append("");
            }
            startHours.add(builder.append(i).toString());
        }
        // Builds "00" to "59" in the same way, so index equals minute.
        for (int i = 0; i < 60; i++)
        {
            StringBuilder builder;
            if (i < 10)
            {
                builder = new StringBuilder();
                builder.append("0");
            }
            else
            {
                builder = new StringBuilder();
                builder.append("");
            }
            startMinutes.add(builder.append(i).toString());
        }
        startHourPicker.setData(startHours);
        startHourPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener()
        {
            @Override public void onSelect(String hour)
            {
                SilenceModeActivity.this.editedTime.startHour = hour;
                SilenceModeActivity.this.startTimeDetail.setText(SilenceModeActivity.this.editedTime.startHour + ":" + SilenceModeActivity.this.editedTime.startMin);
            }
        });
        // Converts the loaded hour to its list index, for example "08" to 8. A non-numeric value
        // throws NumberFormatException.
        startHourPicker.setSelected(Integer.valueOf(originalTime.startHour).intValue());
        startMinPicker.setData(startMinutes);
        startMinPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener()
        {
            @Override public void onSelect(String minute)
            {
                SilenceModeActivity.this.editedTime.startMin = minute;
                SilenceModeActivity.this.startTimeDetail.setText(SilenceModeActivity.this.editedTime.startHour + ":" + SilenceModeActivity.this.editedTime.startMin);
            }
        });
        startMinPicker.setSelected(Integer.valueOf(originalTime.startMin).intValue());
        (endHourPicker = (CustomerPickerView) findViewById(R.id.end_hour_pv)).setMarginAlphaValue(3.8F, "H");
        (endMinPicker = (CustomerPickerView) findViewById(R.id.end_min_pv)).setMarginAlphaValue(3.8F, "M");
        // The end pickers get their own lists built the same way as the start lists.
        List<String> endHours = new ArrayList<>();
        List<String> endMinutes = new ArrayList<>();
        for (int i = 0; i < 24; i++)
        {
            StringBuilder builder;
            if (i < 10)
            {
                builder = new StringBuilder();
                builder.append("0");
            }
            else
            {
                builder = new StringBuilder();
                builder.append("");
            }
            endHours.add(builder.append(i).toString());
        }
        for (int i = 0; i < 60; i++)
        {
            StringBuilder builder;
            if (i < 10)
            {
                builder = new StringBuilder();
                builder.append("0");
            }
            else
            {
                builder = new StringBuilder();
                builder.append("");
            }
            endMinutes.add(builder.append(i).toString());
        }
        endHourPicker.setData(endHours);
        endHourPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener()
        {
            @Override public void onSelect(String hour)
            {
                SilenceModeActivity.this.editedTime.endHour = hour;
                SilenceModeActivity.this.endTimeDetail.setText(SilenceModeActivity.this.editedTime.endHour + ":" + SilenceModeActivity.this.editedTime.endMin);
            }
        });
        endHourPicker.setSelected(Integer.valueOf(originalTime.endHour).intValue());
        endMinPicker.setData(endMinutes);
        endMinPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener()
        {
            @Override public void onSelect(String minute)
            {
                SilenceModeActivity.this.editedTime.endMin = minute;
                SilenceModeActivity.this.endTimeDetail.setText(SilenceModeActivity.this.editedTime.endHour + ":" + SilenceModeActivity.this.editedTime.endMin);
            }
        });
        endMinPicker.setSelected(Integer.valueOf(originalTime.endMin).intValue());
        findViewById(R.id.silence_start_picker_view).getBackground().getMinimumHeight();

        // place the hour / minute unit labels relative to the screen width (designed for 1080px)
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        TextView startHourUnit = (TextView) findViewById(R.id.start_hour_pv_hour);
        // Integer division throughout. At 1080 px pickerWidth is (1080 - 17) / 4 = 265, so
        // hourPadding is 48 + 265 = 313 and minPadding is 1080 - 265 + 28 = 843.
        int pickerWidth = (widthPixels - widthPixels * 17 / 1080) / 4;
        int hourPadding = widthPixels * 48 / 1080 + pickerWidth;
        startHourUnit.setPadding(hourPadding, 0, 0, 0);
        startHourUnit.setTextColor(getResources().getColor(R.color.bg_color_orange));
        TextView startMinUnit = (TextView) findViewById(R.id.start_min_pv_min);
        int minPadding = widthPixels - pickerWidth + widthPixels * 28 / 1080;
        startMinUnit.setPadding(minPadding, 0, 0, 0);
        startMinUnit.setTextColor(getResources().getColor(R.color.bg_color_orange));
        TextView endHourUnit = (TextView) findViewById(R.id.end_hour_pv_hour);
        // The end labels reuse the start paddings, so both picker rows line up the same way.
        endHourUnit.setPadding(hourPadding, 0, 0, 0);
        endHourUnit.setTextColor(getResources().getColor(R.color.bg_color_orange));
        TextView endMinUnit = (TextView) findViewById(R.id.end_min_pv_min);
        endMinUnit.setPadding(minPadding, 0, 0, 0);
        endMinUnit.setTextColor(getResources().getColor(R.color.bg_color_orange));
    }

    /**
     * Sets up the title bar as a centered title with cancel and confirm buttons and no back
     * button. It caches the detail, caption and option views. The time texts come from editedTime,
     * so initData must run first.
     */
    private void initViews()
    {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.setting_watch_silence);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.ly_title)
                .getLayoutParams();
        // Centers the title horizontally by adding a rule to its existing RelativeLayout params.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        findViewById(R.id.ly_title).setLayoutParams(layoutParams);
        findViewById(R.id.iv_title_back).setVisibility(View.GONE);
        (cancelButton = (ImageButton) findViewById(R.id.iv_title_cancel)).setVisibility(View.VISIBLE);
        cancelButton.setBackground(getResources().getDrawable(R.drawable.btn_cancel_selector));
        (confirmButton = (ImageButton) findViewById(R.id.iv_title_menu)).setVisibility(View.VISIBLE);
        confirmButton.setBackground(getResources().getDrawable(R.drawable.btn_confirm_selector));
        weekDetailText = (TextView) findViewById(R.id.silence_week_detail);
        (startTimeDetail = (TextView) findViewById(R.id.silence_startime_title_detail)).setText(editedTime.startHour + ":" + editedTime.startMin);
        (endTimeDetail = (TextView) findViewById(R.id.silence_endtime_title_detail)).setText(editedTime.endHour + ":" + editedTime.endMin);
        startSelectIcon = (ImageView) findViewById(R.id.iv_select_start);
        endSelectIcon = (ImageView) findViewById(R.id.iv_select_end);
        startTimeLabel = (TextView) findViewById(R.id.silence_startime_title);
        endTimeLabel = (TextView) findViewById(R.id.silence_endtime_title);
        weekView = findViewById(R.id.silence_week_view);
        callOutView = findViewById(R.id.silence_call_out);
        callOutSelect = (ImageView) findViewById(R.id.silence_call_out_select);
        callInView = findViewById(R.id.silence_call_in);
        callInSelect = (ImageView) findViewById(R.id.silence_call_in_select);
    }

    // 1: start time selected ; 2: end time selected
    private void selectTimeItem(int item)
    {
        // Any value other than 1 or 2 leaves both captions unchanged.
        if (item == 1)
        {
            startSelectIcon.setVisibility(View.VISIBLE);
            startTimeLabel.setTextColor(getResources().getColor(R.color.bg_color_orange));
            endSelectIcon.setVisibility(View.INVISIBLE);
            endTimeLabel.setTextColor(getResources().getColor(R.color.black));
        }
        else if (item == 2)
        {
            startSelectIcon.setVisibility(View.INVISIBLE);
            startTimeLabel.setTextColor(getResources().getColor(R.color.black));
            endSelectIcon.setVisibility(View.VISIBLE);
            endTimeLabel.setTextColor(getResources().getColor(R.color.bg_color_orange));
        }
    }

    /**
     * Paints the loaded state. The week caption is set only when editing; a new period keeps the
     * layout's default text. Both toggle icons follow originalTime.
     */
    private void showInitialState()
    {
        if (mode == 1)
        {
            if (selectedDays.equals("1,1,1,1,1,1,1"))
            {
                weekDetailText.setText(getText(R.string.device_alarm_reset_3));
            }
            else if (selectedDays.equals("1,1,1,1,1,0,0"))
            {
                weekDetailText.setText(getText(R.string.device_alarm_reset_2));
            }
            else if (selectedDays.equals("0,0,0,0,0,0,0"))
            {
                weekDetailText.setText(getText(R.string.silence_week_click_select));
            }
            else
            {
                // Reads the compact originalTime.days directly and adds names with a trailing
                // space, while the week dialog path uses leading spaces.
                weekDetailText.setText(new StringBuilder()
                        .append(originalTime.days.substring(0, 1).equals("1") ? getText(R.string.week_1) + " " : "")
                        .append(originalTime.days.substring(1, 2).equals("1") ? getText(R.string.week_2) + " " : "")
                        .append(originalTime.days.substring(2, 3).equals("1") ? getText(R.string.week_3) + " " : "")
                        .append(originalTime.days.substring(3, 4).equals("1") ? getText(R.string.week_4) + " " : "")
                        .append(originalTime.days.substring(4, 5).equals("1") ? getText(R.string.week_5) + " " : "")
                        .append(originalTime.days.substring(5, 6).equals("1") ? getText(R.string.week_6) + " " : "")
                        .append(originalTime.days.substring(6, 7).equals("1") ? getText(R.string.week_0) + " " : "").toString());
            }
        }
        // select_0 marks an option as on and select_item_2 as off; onClick uses the same pair when
        // toggling.
        if (originalTime.advanceOp == 1)
        {
            callOutSelect.setBackground(getResources().getDrawable(R.drawable.select_0));
        }
        else
        {
            callOutSelect.setBackground(getResources().getDrawable(R.drawable.select_item_2));
        }
        if (originalTime.callInOnOff == 1)
        {
            callInSelect.setBackground(getResources().getDrawable(R.drawable.select_0));
        }
        else
        {
            callInSelect.setBackground(getResources().getDrawable(R.drawable.select_item_2));
        }
    }

    /**
     * Handles cancel, confirm and the two option rows. Cancel closes without setting a result, so
     * the caller sees the default result.
     */
    @Override public void onClick(View view)
    {
        if (cancelButton == view)
        {
            finish();
        }
        else if (confirmButton == view)
        {
            if (!isTimeValid())
            {
                return;
            }
            int currentMode = mode;
            if (currentMode == 2 || currentMode == 1)
            {
                // Rejects a period with no weekday in any of the three forms the string can take.
                if (selectedDays.equals("0,0,0,0,0,0,0") || selectedDays.equals("") || selectedDays.equals("0000000"))
                {
                    ToastHelper.showToast(this, getString(R.string.set_silence_time_error1), 0);
                    return;
                }
                TimeRule edited = editedTime;
                // Rebuilds the compact days from the comma form, for example "1,1,1,1,1,0,0"
                // becomes "1111100", before isTimeChanged compares it.
                edited.days = "";
                edited.days = selectedDays.substring(0, 1) + selectedDays.substring(2, 3) + selectedDays.substring(4, 5) + selectedDays.substring(6, 7) + selectedDays.substring(8, 9)
                        + selectedDays.substring(10, 11) + selectedDays.substring(12, 13);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Uses the same keys initData reads from "inTime", so a returned bundle can be
                // passed back in to edit the period again.
                bundle.putString("starthour", editedTime.startHour);
                bundle.putString("startmin", editedTime.startMin);
                bundle.putString("endhour", editedTime.endHour);
                bundle.putString("endmin", editedTime.endMin);
                bundle.putString("days", editedTime.days);
                bundle.putString("onoff", editedTime.onOff);
                bundle.putString("timeid", editedTime.timeId);
                bundle.putInt("advanceop", editedTime.advanceOp);
                bundle.putInt("silence_call_in_onoff", editedTime.callInOnOff);
                intent.putExtra("outTime", bundle);
                int resultMode = mode;
                // Result code 2 means a new period and 1 means an edited one, matching the mode
                // values.
                if (resultMode == 2)
                {
                    setResult(2, intent);
                }
                else if (resultMode == 1)
                {
                    // An unchanged edit closes without setting a result, so the caller gets
                    // nothing to save.
                    if (!isTimeChanged())
                    {
                        finish();
                        return;
                    }
                    setResult(1, intent);
                }
            }
            finish();
        }
        else if (view == callOutView)
        {
            // Flips between 0 and 1. Any nonzero value is treated as on and turns off.
            if (advanceOp == 0)
            {
                editedTime.advanceOp = 1;
                advanceOp = 1;
                callOutSelect.setBackground(getResources().getDrawable(R.drawable.select_0));
            }
            else
            {
                editedTime.advanceOp = 0;
                advanceOp = 0;
                callOutSelect.setBackground(getResources().getDrawable(R.drawable.select_item_2));
            }
        }
        else if (view == callInView)
        {
            // the watch firmware must support this option
            if (!app.isWatchType(currentWatch, true, "T27"))
            {
                ToastHelper.showTextToast(this, getText(R.string.please_update_new_version).toString());
                return;
            }
            // Flips editedTime.callInOnOff together with callInOp and its icon, the same way as
            // the call-out option.
            if (callInOp == 0)
            {
                editedTime.callInOnOff = 1;
                callInOp = 1;
                callInSelect.setBackground(getResources().getDrawable(R.drawable.select_0));
            }
            else
            {
                editedTime.callInOnOff = 0;
                callInOp = 0;
                callInSelect.setBackground(getResources().getDrawable(R.drawable.select_item_2));
            }
        }
    }

    /**
     * Runs the setup steps in the only order that works: data, then views, then pickers, then
     * listeners, then the initial display. Each later step reads fields the earlier ones assign.
     */
    @Override protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_silence_mode);
        // currentWatch is read once here and used later by the incoming-call toggle.
        currentWatch = app.getCurrentUser().getCurrentWatch();
        initData();
        initViews();
        initPickers();
        initListeners();
        showInitialState();
    }

    /**
     * Releases each picker that was created. The null checks cover an onCreate that stopped before
     * initPickers assigned them.
     */
    @Override protected void onDestroy()
    {
        super.onDestroy();
        CustomerPickerView startHour = this.startHourPicker;
        if (startHour != null)
        {
            startHour.release();
        }
        CustomerPickerView startMin = this.startMinPicker;
        if (startMin != null)
        {
            startMin.release();
        }
        CustomerPickerView endHour = this.endHourPicker;
        if (endHour != null)
        {
            endHour.release();
        }
        CustomerPickerView endMin = this.endMinPicker;
        if (endMin != null)
        {
            endMin.release();
        }
    }
}
