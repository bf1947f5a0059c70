package com.torvetor.client.activitys;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the seven dates of one week. getView returns no view, so this adapter only supplies dates,
 * through getDates.
 */
class WeekAdapter extends BaseAdapter {

    private Calendar calendar;
    private ArrayList<Date> dates;

    /**
     * Moves the passed calendar in place, leaving it one day after the last date in the list.
     */
    public WeekAdapter(Context context, Calendar c) {
        Calendar currentDay = Calendar.getInstance();
        calendar = c;
        dates = buildWeek();
    }

    // steps back to this week's Monday, then one more day
    private void rewindToWeekStart() {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday gives 0 and Sunday gives -1, the
        // following Monday, so the extra day back keeps Sunday as the first day.
        // Example: Wednesday (4) gives offset 2 back to Monday, and the extra day back lands on
        // Sunday.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        if (offset < 0) {
            offset = -1;
        }
        calendar.add(Calendar.DAY_OF_WEEK, -offset);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
    }

    private ArrayList<Date> buildWeek() {

        rewindToWeekStart();
        ArrayList<Date> thisWeekDates = new ArrayList<Date>();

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
        return null;
    }

    public Object getDates() {
        return dates;
    }
}
