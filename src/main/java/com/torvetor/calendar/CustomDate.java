/*
 * Holds a year, month and day as public mutable fields. The fields are set either from given
 * values, with a one-step month rollover, or from CalendarUtil's current date, and toString prints
 * them as year-month-day.
 */
package com.torvetor.calendar;

import app.dialog.CalendarUtil;

import java.io.Serializable;


public class CustomDate implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int year;
    public int month;
    public int day;
    public int week;
    public CustomDate(int year, int month, int day)
    {
        // Months outside 1..12 roll over into the neighbouring year
        if (month > 12)
        {
            // Example: year 5 with month 13 is stored as year 6, month 1, and year 5 with month 0
            // as year 4, month 12.
            month = 1;
            year++;
        }
        else if (month < 1)
        {
            month = 12;
            year--;
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Copies year and month from an existing date and swaps in the day, so an in-range month
     * passes through the constructor unchanged.
     */
    public static CustomDate withDay(CustomDate customDate, int day)
    {
        return new CustomDate(customDate.year, customDate.month, day);
    }


    public CustomDate()
    {
        this.year = CalendarUtil.currentYear();
        this.month = CalendarUtil.currentMonth();
        this.day = CalendarUtil.currentDay();
    }

    public int getDay()
    {
        return day;
    }

    public int getMonth()
    {
        return month;
    }

    public int getYear()
    {
        return year;
    }

    /**
     * The setters store values as given, without the month rollover the constructor applies.
     */
    public void setDay(int day)
    {
        this.day = day;
    }

    public void setMonth(int month)
    {
        this.month = month;
    }

    public void setYear(int year)
    {
        this.year = year;
    }

    @Override
    public String toString()
    {
        // Parts are not zero-padded, so year 7, month 3, day 9 prints as "7-3-9".
        return String.valueOf(year) +
                "-" +
                month +
                "-" +
                day;
    }
}
