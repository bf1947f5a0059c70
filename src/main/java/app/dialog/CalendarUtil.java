/*
 * Static calendar helpers that the grid builders use to place the 1st of a month in a Sunday-first
 * week. They also give month lengths and the current year, month and day from the default
 * Calendar, with months 1-based throughout.
 */
package app.dialog;

import android.annotation.SuppressLint;

import com.torvetor.calendar.CustomDate;
import com.torvetor.client.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {
    /**
     * Parses the 1st of the month at midnight in the default time zone. The month is zero-padded,
     * so 3 becomes 03, and a parse failure is logged and returns null.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date monthStart(int year, int month){
        StringBuilder builder = new StringBuilder();

        builder.append(year);
        builder.append("-");
        builder.append(month>9?month:("0"+month));

        builder.append("-01");
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(builder.toString());
        }
        catch (ParseException e){
            LogUtil.debug(e.getMessage());
        }

        return date;
    }

    public static int daysInMonth(int year, int month) {

        // Any month above 12 becomes January of the next year and any month below 1 becomes
        // December of the previous year, so 13 and 20 both give 31.
        if (month > 12) {
            month = 1;
            year = year + 1;
        } else if (month < 1) {
            month = 12;
            year = year - 1;
        }

        int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        int days1 = 0;

        // Gregorian leap rule: the year 1900 gives February 28 days, while 2000 gives it 29.
        if (((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)) {
            days[1] = 29;
        }

        try {
            days1 = days[month - 1];
        } catch (Exception e) {
            e.getStackTrace();
        }

        return days1;
    }

    public static int firstWeekday(int year,int month){
        Calendar cal = Calendar.getInstance();
        cal.setTime(monthStart(year, month));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this yields 0 to 6, the grid
        // column of the 1st.
        int weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekday < 0)
            weekday = 0;
        return weekday;
    }

    public static boolean isCurrentMonth(CustomDate date){
        return date.year==currentYear()&&date.month==currentMonth();
    }

    public static int currentDay(){
        int currentDay=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        return currentDay;
    }

    public static int currentMonth(){
        int currentMonth=Calendar.getInstance().get(Calendar.MONTH)+1;
        return currentMonth;
    }

    public static int currentYear(){
        int currentYear=Calendar.getInstance().get(Calendar.YEAR);
        return currentYear;
    }
}
