/*
 * Builds one grid cell for each day in a seven-day strip of dates and styles the day number in
 * each cell. The constructor rewinds the caller's Calendar to the first day of the strip and
 * collects seven consecutive Dates. getView then draws each Date, greying days outside the month
 * that the CalendarView reports. It also highlights today and any day whose counter from the
 * CalendarView is positive. The counter list is read once, at construction, and is indexed by cell
 * position.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

class CalendarDayAdapter extends BaseAdapter {

    private Context context;
    private Calendar calendar = Calendar.getInstance();

    private ArrayList<Date> dates;

    private Calendar currentDay = Calendar.getInstance();
    /**
     * This is captured when the adapter is created, so "today" in getView means the day the
     * adapter was built, not the day a cell is drawn.
     */
    private Calendar today = Calendar.getInstance();
    Typeface dateFont;
    CalendarView calendarView;
    ArrayList<Integer> counters;

    public CalendarDayAdapter(Context context, Calendar c,
            CalendarView calendarView) {
        // The Calendar is kept by reference and moved by buildWeek, so the caller's instance ends
        // up seven days after the first date of the strip.
        calendar = c;
        this.context = context;
        dates = buildWeek();
        this.calendarView = calendarView;
        // When this list is not empty, it needs at least seven entries, because getView reads it
        // at each cell position.
        counters = calendarView.getCurCalendarViewCounter();
        dateFont = Typeface.createFromAsset(context.getAssets(), "date.ttf");
    }

    // steps back to this week's Monday, then one more day
    private void rewindToWeekStart() {
        // For Wednesday (4) the offset is 2, so the steps reach Monday and then Sunday. For Sunday
        // (1) the offset is -1 and becomes 6, so the two steps move seven days back, to the
        // previous Sunday.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (offset < 0) {
            offset = 6;
        }
        calendar.add(Calendar.DAY_OF_WEEK, -offset);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
    }

    @SuppressWarnings("deprecation")
    private Boolean isSameDay(Date date1, Date date2) {
        if ((date1.getYear() == date2.getYear())
                && (date1.getMonth() == date2.getMonth() && date1.getDate() == date2
                        .getDate())) {
            return true;
        }
        return false;
    }

    private ArrayList<Date> buildWeek() {

        rewindToWeekStart();
        ArrayList<Date> thisWeekDates = new ArrayList<Date>();
        // Each getTime call returns a new Date, so moving the Calendar forward afterwards does not
        // change dates already stored.
        for (int i = 1; i <= 7; i++) {
            Date thisDay = calendar.getTime();
            thisWeekDates.add(thisDay);
            calendar.add(Calendar.DATE, 1);
        }
        return thisWeekDates;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh layout is built on every call, and convertView is not reused.
        LinearLayout linear = new LinearLayout(context);
        linear.setId(0xFF0000 + position);
        linear.setGravity(Gravity.CENTER_HORIZONTAL);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundColor(context.getResources().getColor(
                R.color.xiaomi_bg_grey));

        Date item = (Date) getItem(position);
        // The tag carries the cell's Date so that code holding only the view can read it.
        linear.setTag(item);
        Calendar curTime = Calendar.getInstance();

        curTime.setTime(item);

        TextView dayText = new TextView(context);
        int date = item.getDate();
        dayText.setTextSize(20);
        dayText.setText(String.valueOf(date));
        dayText.setId(0xFF0000 + position);
        dayText.setTypeface(dateFont);
        if (item.getMonth() != calendarView.getMonthViewCurrentMonth()) {
            dayText.setTextColor(context.getResources().getColor(
                    R.color.txt_grey));
        }
        LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Layout margins are in pixels, so the 42 top offset is not scaled for screen density.
        l1.setMargins(0, 42, 0, 0);
        linear.addView(dayText, l1);
        if (isSameDay(today.getTime(), item)) {
            dayText.setTextColor(0xff33b19e);
        }
        // An empty counter list skips this block. Otherwise both branches apply the same colour as
        // today's highlight, so any day with a positive counter is shown highlighted.
        if (counters.size() > 0) {
            if (counters.get(position) > 0) {
                if (isSameDay(today.getTime(), item)) {
                    dayText.setTextColor(0xff33b19e);
                } else {
                    dayText.setTextColor(0xff33b19e);
                }
            }
        }

        return linear;
    }
}
