package com.torvetor.calendar;

import android.content.Context;

/**
 * The month card of the steps calendar: CalendarCard under the names calendarViewForSteps uses
 * (CardDateListener, moveToNext, moveToPrevious).
 */
public class CalendarCardForSteps extends CalendarCard {

    public interface CardDateListener {
        public void onDateSelected(CustomDate date, int steps);

        public void onDisplayDate(CustomDate date);
    }

    public CalendarCardForSteps(Context context, final CardDateListener listener) {
        super(context, new DayListener() {
            @Override
            public void onDaySelected(CustomDate date, int steps) {
                listener.onDateSelected(date, steps);
            }

            @Override
            public void onDateChanged(CustomDate date) {
                listener.onDisplayDate(date);
            }
        });
    }

    public void moveToNext() {
        nextMonth();
    }

    public void moveToPrevious() {
        previousMonth();
    }
}
