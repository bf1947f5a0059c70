/*
 * Keeps a shared, static step history and turns it into 42-cell, six-week calendar grids for the
 * current month and the two before it. load fills history with one entry per day for the 92 days
 * before today, read from a JSON object keyed by eight-digit year-month-day strings. It then sorts
 * the entries oldest first and builds the grids, while refresh rebuilds only the grids. Grid cells
 * backed by history are the same objects as in history, not copies. Cells with no history behind
 * them carry -1 steps, while days missing from the JSON carry 0.
 */
package app.dialog;

import android.content.Context;

import com.torvetor.calendar.CustomDate;
import com.torvetor.client.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.minidev.json.JSONObject;

import app.chat.StepStore;

public class DailySteps {
	public static ArrayList<DailySteps> history = new ArrayList<DailySteps>();
	public static ArrayList<DailySteps> currentGrid = new ArrayList<DailySteps>();
    public static ArrayList<DailySteps> lastMonthGrid = new ArrayList<DailySteps>();
    public static ArrayList<DailySteps> twoMonthsAgoGrid = new ArrayList<DailySteps>();
    public static int gridVersion = 2;
	public static int loaded = 0;
	public static CustomDate minDate = new CustomDate (1900, 1, 1);

	private Date date;
	private int steps;

	private static Comparator<DailySteps> dateComparator = new Comparator<DailySteps>() {
        public int compare(DailySteps dailySteps, DailySteps t1) {
        	Date date1 = dailySteps.getDate();
        	Date date2 = t1.getDate();
        	
        	if(date1.after(date2))
        	{
        		return 1;
        	}
        	else
        	{
        		return -1;
        	}  
        }
    };

    static final SimpleDateFormat keyFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    public DailySteps(Date date, int steps) {
        this.date = date;
        this.steps = steps;
    }
    
    /**
     * Rebuilds all three grids from history for today's date. History must be sorted oldest first,
     * with one entry per consecutive day ending yesterday, because cells are taken by index offset
     * from the matched first day.
     */
    private static void buildGrids(){
        Date nowDate = Calendar.getInstance().getTime();
        // Date.getMonth is zero-based and getYear counts from 1900, so these give the 1-based
        // month and the full year that CalendarUtil takes.
        int month = nowDate.getMonth()+1;
        int year = nowDate.getYear()+1900;
        int startDay = CalendarUtil.firstWeekday(year,month);

        currentGrid.clear();

        Calendar weekStart = Calendar.getInstance();
        Date todayDate = weekStart.getTime();
        // On the 15th of a month whose 1st is a Wednesday (startDay 3), the offset is 1-3-15 =
        // -17, which is the 1st minus three days, the Sunday before it.
        weekStart.add(Calendar.DAY_OF_MONTH, 1 - startDay - todayDate.getDate());  // first day shown in the month grid

        int firstHistoryGrid = -1;

        for (int index = history.size()-1; index >=0; index --) {
        	if (weekStart.getTime().getDate() == history.get(index).getDate().getDate() && weekStart.getTime().getMonth() == history.get(index).getDate().getMonth()&& weekStart.getTime().getYear() == history.get(index).getDate().getYear()) {
        		firstHistoryGrid = index;
        		break;
        	}
        }

        // Nothing matches, for example, on the 1st of a month that starts on a Sunday. The grid
        // then starts today, which history from load never holds, so every cell below becomes a -1
        // placeholder.
        if (firstHistoryGrid > -1) {
            todayDate = nowDate;
            int today = todayDate.getDate();

            for (int i = 0; i  < 42; i ++) {
            
                // Cells before today's cell come from history; in the example above, cells 0 to 16
                // are history entries and cell 17 is today.
                if (i < startDay+today-1) {
                    currentGrid.add(history.get(firstHistoryGrid+i));
                } else {
                    Calendar weekStart2 = Calendar.getInstance();
                    // Cell i lies i days after the grid's first day, so today and later cells get
                    // -1 steps.
                    weekStart2.add(Calendar.DAY_OF_MONTH, i - startDay - today+1); 

                    DailySteps s = new DailySteps(weekStart2.getTime(), -1);
                    currentGrid.add(s);
                }
            }
        } else {
            todayDate = nowDate;
            int today = todayDate.getDate();

            for (int i = 0; i < 42; i++) {

                Calendar weekStart2 = Calendar.getInstance();
                weekStart2.add(Calendar.DAY_OF_MONTH, i - startDay - today+1); 

                DailySteps d = new DailySteps(weekStart2.getTime(), -1);
                currentGrid.add(d);
            }
        }

        lastMonthGrid.clear();
        int year_pre1 = year;

        int month_pre1 = month-1;
        if (month_pre1 == 0) {
            month_pre1 = 12;
            year_pre1 --;
        }

        Calendar weekStart3 = Calendar.getInstance();
        weekStart3.set(Calendar.DATE, 1);
        weekStart3.add(Calendar.MONTH, -1);
        weekStart3.add(Calendar.DAY_OF_MONTH, 0-CalendarUtil.firstWeekday(year_pre1, month_pre1));  // first day shown in last month's grid

        int firstHistoryGrid_pre1 = -1;

        for (int index = history.size()-1; index >=0; index --) {
        	if (weekStart3.getTime().getDate() == history.get(index).getDate().getDate() && weekStart3.getTime().getMonth() == history.get(index).getDate().getMonth()&& weekStart3.getTime().getYear() == history.get(index).getDate().getYear()) {
        		firstHistoryGrid_pre1 = index;
        		break;
        	}
        }
        
        if (firstHistoryGrid_pre1 > -1) {
        	Calendar futureCal = Calendar.getInstance();

            for (int j = 0; j < 42; j++) {

                // When the grid starts 41 or fewer days back, its last cells lie past yesterday,
                // beyond the end of history, and become -1 placeholders instead.
                if (firstHistoryGrid_pre1+j < history.size()) {
                    lastMonthGrid.add(history.get(firstHistoryGrid_pre1+j));
                } else {
	                DailySteps futureDailySteps = new DailySteps(futureCal.getTime(), -1);
	                lastMonthGrid.add(futureDailySteps);
	                futureCal.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        } else {
            LogUtil.error("xxx  datePointList_pre1 init error .");
        }

        twoMonthsAgoGrid.clear();
        int year_pre2 = year_pre1;
        int month_pre2 = month_pre1-1;
        if (month_pre2 == 0) {
            month_pre2 = 12;
            year_pre2 --;
        }

        // This grid is located by the 1st of the month itself, not by the Sunday before it, and
        // the search runs from the oldest end.
        Calendar weekStart5 = Calendar.getInstance();
        weekStart5.set(Calendar.DATE, 1);
        weekStart5.add(Calendar.MONTH, -2);
        int offset_pre2 = CalendarUtil.firstWeekday(year_pre2, month_pre2);

        int firstHistoryGrid_pre2 = -1;
        
        for (int index = 0; index < history.size(); index ++) {
        	if (weekStart5.getTime().getDate() == history.get(index).getDate().getDate() && weekStart5.getTime().getMonth() == history.get(index).getDate().getMonth()&& weekStart5.getTime().getYear() == history.get(index).getDate().getYear()) {
        		firstHistoryGrid_pre2 = index;
        		break;
        	}
        }

        // Placeholders come first, and history entries fill the rest of the 42 cells.
        if (firstHistoryGrid_pre2 > -1) {

            // placeholder days before the first of the month
            for (int k = 0; k < offset_pre2; k++) {
            	Calendar preCal = (Calendar) weekStart5.clone();
            	preCal.add(Calendar.DAY_OF_MONTH, 0-offset_pre2+k);
                DailySteps pre2DailySteps = new DailySteps(preCal.getTime(), -1);
                twoMonthsAgoGrid.add(pre2DailySteps);
            }

            for (int l = 0; l < 42 - offset_pre2; l++) {
                // With history from load, the 1st lies 59 to 91 days back, so these reads stay
                // inside its 92 entries.
                twoMonthsAgoGrid.add(history.get(firstHistoryGrid_pre2+l));
            }
        } else {
            LogUtil.error("xxx  datePointList_pre2 init error .");
        }
        LogUtil.verbose("xxx  init list over.");
    }
    
    /**
     * Today is left out because the calendar steps back before each key is made. Days missing from
     * the JSON get 0 steps, and a present value must be an Integer or the cast throws
     * ClassCastException.
     */
    public static void load(JSONObject stepHistoryJO) {
        Calendar weekStart = Calendar.getInstance();

        history.clear();

        // 92 days reaches the 1st of the month two months ago, which is at most 91 days back and
        // which buildGrids looks up.
        for (int i = 0; i < 92; i++) {
            weekStart.add(Calendar.DAY_OF_MONTH, -1);
            String dateKey = keyFormat.format(weekStart.getTime());

            DailySteps dailySteps;
            
            if (stepHistoryJO.get(dateKey) == null) {
                dailySteps = new DailySteps(weekStart.getTime(), 0);
            } else {
            	dailySteps = new DailySteps(weekStart.getTime(), ((Integer) stepHistoryJO.get(dateKey)).intValue());
            }

            history.add(dailySteps);
        }
        if (history.size() > 1) {
        	// Entries were appended newest first, so the sort reverses them to oldest first for
        	// buildGrids.
        	Collections.sort(history, dateComparator);
        }
        LogUtil.verbose("xxx  " + String.valueOf(history.size()));
        buildGrids();
        loaded = 1;
    }
    
    /**
     * Recomputes the grids for the current date without reading JSON. While history is still
     * empty, the current grid is all placeholders and the other two log errors.
     */
    public static void refresh(){
    	buildGrids();
    	loaded = 1;
    }

    public static void save(Context context, String name) {
        StepStore.getInstance(context).saveHistory(name, history);
    }

    public Date getDate() {
        return this.date;
    }

    public int getSteps() {
        return this.steps;
    }
}
