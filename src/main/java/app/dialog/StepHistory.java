/*
 * Holds two separate, shared step histories and lays each out as 42-cell, six-week calendar grids.
 * load reads a JSON object keyed by eight-digit year-month-day strings into history (92 days), and
 * buildGrids derives currentGrid, lastMonthGrid and twoMonthsAgoGrid from it. loadSteps reads a
 * JSON array of Key/Steps records into stepsHistory (70 days), and buildStepGrids derives stepGrid
 * and lastMonthStepGrid from it. Both histories end at yesterday and are sorted oldest first,
 * which the grid builders rely on when they take cells by index offset. Grid cells not backed by
 * history carry -1 steps, and days without data carry 0.
 */
package app.dialog;

import com.torvetor.calendar.CustomDate;
import com.torvetor.client.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import app.util.TimeUtil;

public class StepHistory {
	public static ArrayList<StepHistory> history = new ArrayList<StepHistory>();
	public static ArrayList<StepHistory> currentGrid = new ArrayList<StepHistory>();
    public static ArrayList<StepHistory> lastMonthGrid = new ArrayList<StepHistory>();
    public static ArrayList<StepHistory> twoMonthsAgoGrid = new ArrayList<StepHistory>();
    
    public static ArrayList<StepHistory> stepsHistory = new ArrayList<StepHistory>();
	public static ArrayList<StepHistory> stepGrid = new ArrayList<StepHistory>();
    public static ArrayList<StepHistory> lastMonthStepGrid = new ArrayList<StepHistory>();
    
    public static int dataVersion = 1;
	public static int loaded = 0;
	public static int stepsVersion = 1;
	public static int loadedFromServer = 0;
	public static CustomDate minDate = new CustomDate (1900, 1, 1);

	private Date date;
	private int steps;

	private static Comparator<StepHistory> dateComparator = new Comparator<StepHistory>() {
        public int compare(StepHistory stepHistory, StepHistory t1) {
        	Date date1 = stepHistory.getDate();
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

    public StepHistory(Date date, int steps) {
        this.date = date;
        this.steps = steps;
    }
    
    /**
     * Rebuilds currentGrid, lastMonthGrid and twoMonthsAgoGrid from history for today's date.
     * History must be sorted oldest first, with one entry per consecutive day ending yesterday as
     * load leaves it, because cells are taken by index offset from the matched day.
     */
    private static void buildGrids(){
        Date nowDate = Calendar.getInstance().getTime();
        // The deprecated Date getters are used here: getMonth is zero-based and getYear counts
        // from 1900.
        int month = nowDate.getMonth()+1;
        int year = nowDate.getYear()+1900;
        // Weekday column of this month's 1st, 0 for Sunday to 6 for Saturday.
        int startDay = CalendarUtil.firstWeekday(year,month);

        currentGrid.clear();

        Calendar weekStart = Calendar.getInstance();
        Date todayDate = weekStart.getTime();
        // Example: on the 20th of a month whose 1st is a Friday (startDay 5), 1-5-20 = -24 lands
        // on the Sunday five days before the 1st.
        weekStart.add(Calendar.DAY_OF_MONTH, 1 - startDay - todayDate.getDate());  // first day shown in the month grid

        int firstHistoryGrid = -1;

        for (int index = history.size()-1; index >=0; index --) {
        	if (weekStart.getTime().getDate() == history.get(index).getDate().getDate() && weekStart.getTime().getMonth() == history.get(index).getDate().getMonth()&& weekStart.getTime().getYear() == history.get(index).getDate().getYear()) {
        		firstHistoryGrid = index;
        		break;
        	}
        }

        // Nothing matches when the grid starts today, as on the 1st of a month that begins on a
        // Sunday, since history from load stops at yesterday. In that case all 42 cells are
        // placeholders.
        if (firstHistoryGrid > -1) {
            todayDate = nowDate;
            int today = todayDate.getDate();

            for (int i = 0; i  < 42; i ++) {
            
                // startDay+today-1 is today's cell index, 24 in the example. Cells 0 to 23 are
                // history entries, and from today on the cells are -1 placeholders dated i days
                // after the grid start.
                if (i < startDay+today-1) {
                    currentGrid.add(history.get(firstHistoryGrid+i));
                } else {
                    Calendar weekStart2 = Calendar.getInstance();
                    weekStart2.add(Calendar.DAY_OF_MONTH, i - startDay - today+1); 

                    StepHistory s = new StepHistory(weekStart2.getTime(), -1);
                    currentGrid.add(s);
                }
            }
        } else {
            todayDate = nowDate;
            int today = todayDate.getDate();

            for (int i = 0; i < 42; i++) {

                Calendar weekStart2 = Calendar.getInstance();
                weekStart2.add(Calendar.DAY_OF_MONTH, i - startDay - today+1); 

                StepHistory d = new StepHistory(weekStart2.getTime(), -1);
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

        // Start of last month's grid: its 1st, moved back by that month's weekday column.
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

                // A grid starting 41 or fewer days back reaches past yesterday, and its cells
                // beyond the end of history become -1 placeholders instead.
                if (firstHistoryGrid_pre1+j < history.size()) {
                    lastMonthGrid.add(history.get(firstHistoryGrid_pre1+j));
                } else {
	                StepHistory futureStepHistory = new StepHistory(futureCal.getTime(), -1);
	                lastMonthGrid.add(futureStepHistory);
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

        // Located by the 1st of the month two months ago rather than by its grid's Sunday,
        // searching from the oldest entry.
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

        // The placeholders go first, and history entries fill the rest of the 42 cells.
        if (firstHistoryGrid_pre2 > -1) {

            // placeholder days before the first of the month
            for (int k = 0; k < offset_pre2; k++) {
            	weekStart5.add(Calendar.DAY_OF_MONTH, k == 0 ? 0-offset_pre2 : 1);
                StepHistory pre2StepHistory = new StepHistory(weekStart5.getTime(), -1);
                twoMonthsAgoGrid.add(pre2StepHistory);
            }

            for (int l = 0; l < 42 - offset_pre2; l++) {
                // With history from load, the 1st is 59 to 91 days back, so up to 42 consecutive reads
                // stay within history's 92 entries.
                twoMonthsAgoGrid.add(history.get(firstHistoryGrid_pre2+l));
            }
        } else {
            LogUtil.error("xxx  datePointList_pre2 init error .");
        }
        LogUtil.verbose("xxx  init list over.");
    }
    
    /**
     * Builds stepGrid and lastMonthStepGrid from stepsHistory, using the same cell layout
     * buildGrids uses for its first two grids; there is no two-months-ago step grid. Being public,
     * it can run before loadSteps, in which case stepGrid is all placeholders and an error is
     * logged for last month.
     */
    public static void buildStepGrids(){
        Date nowDate = Calendar.getInstance().getTime();
        int month = nowDate.getMonth()+1;
        int year = nowDate.getYear()+1900;
        int startDay = CalendarUtil.firstWeekday(year,month);

        stepGrid.clear();

        Calendar weekStart = Calendar.getInstance();
        Date todayDate = weekStart.getTime();
        weekStart.add(Calendar.DAY_OF_MONTH, 1 - startDay - todayDate.getDate());  // first day shown in the month grid

        int firstHistoryGrid = -1;

        // Newest-first search that compares day, month and year only, so the time of day does not
        // matter.
        for (int index = stepsHistory.size()-1; index >=0; index --) {
        	if (weekStart.getTime().getDate() == stepsHistory.get(index).getDate().getDate() && weekStart.getTime().getMonth() == stepsHistory.get(index).getDate().getMonth()&& weekStart.getTime().getYear() == stepsHistory.get(index).getDate().getYear()) {
        		firstHistoryGrid = index;
        		break;
        	}
        }

        if (firstHistoryGrid > -1) {
            todayDate = nowDate;
            int today = todayDate.getDate();

            for (int i = 0; i  < 42; i ++) {
            
                // Cells before today's index come from stepsHistory, which must end at yesterday
                // for the offsets to line up.
                if (i < startDay+today-1) {
                    stepGrid.add(stepsHistory.get(firstHistoryGrid+i));
                } else {
                    Calendar weekStart2 = Calendar.getInstance();
                    weekStart2.add(Calendar.DAY_OF_MONTH, i - startDay - today+1); 

                    StepHistory s = new StepHistory(weekStart2.getTime(), -1);
                    stepGrid.add(s);
                }
            }
        } else {
            todayDate = nowDate;
            int today = todayDate.getDate();

            for (int i = 0; i < 42; i++) {

                Calendar weekStart2 = Calendar.getInstance();
                weekStart2.add(Calendar.DAY_OF_MONTH, i - startDay - today+1); 

                StepHistory d = new StepHistory(weekStart2.getTime(), -1);
                stepGrid.add(d);
            }
        }

        lastMonthStepGrid.clear();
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

        for (int index = stepsHistory.size()-1; index >=0; index --) {
        	if (weekStart3.getTime().getDate() == stepsHistory.get(index).getDate().getDate() && weekStart3.getTime().getMonth() == stepsHistory.get(index).getDate().getMonth()&& weekStart3.getTime().getYear() == stepsHistory.get(index).getDate().getYear()) {
        		firstHistoryGrid_pre1 = index;
        		break;
        	}
        }
        
        if (firstHistoryGrid_pre1 > -1) {
        	Calendar futureCal = Calendar.getInstance();

            for (int j = 0; j < 42; j++) {

                // Example: today is the 10th, last month was 30 days long and its 1st was a
                // Tuesday. The grid then starts 41 days back, so cells 0 to 40 come from
                // stepsHistory and cell 41 is a placeholder.
                if (firstHistoryGrid_pre1+j < stepsHistory.size()) {
                    lastMonthStepGrid.add(stepsHistory.get(firstHistoryGrid_pre1+j));
                } else {
	                StepHistory futureStepHistory = new StepHistory(futureCal.getTime(), -1);
	                lastMonthStepGrid.add(futureStepHistory);
	                futureCal.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        } else {
            LogUtil.error("xxx  datePointList_pre1 init error .");
        }
    }

    /**
     * Rebuilds history for the 92 days before today, excluding today. Absent keys give 0 steps,
     * and a present value must be an Integer or the cast throws ClassCastException.
     */
    public static void load(JSONObject stepHistoryJO) {
        Calendar weekStart = Calendar.getInstance();

        history.clear();

        // 92 days covers the 1st of the month two months ago, which is at most 91 days back and
        // which buildGrids looks up.
        for (int i = 0; i < 92; i++) {
            weekStart.add(Calendar.DAY_OF_MONTH, -1);
            String dateKey = keyFormat.format(weekStart.getTime());

            StepHistory stepHistory;
            
            if (stepHistoryJO.get(dateKey) == null) {
                stepHistory = new StepHistory(weekStart.getTime(), 0);
            } else {
            	stepHistory = new StepHistory(weekStart.getTime(), ((Integer) stepHistoryJO.get(dateKey)).intValue());
            }

            history.add(stepHistory);
        }
        if (history.size() > 1) {
        	// Entries were appended newest first; sorting puts them oldest first, as buildGrids
        	// expects.
        	Collections.sort(history, dateComparator);
        }
        LogUtil.verbose("xxx  " + String.valueOf(history.size()));
        buildGrids();
        loaded = 1;
    }
    
    /**
     * Replaces stepsHistory and both step grids with the 70 days before today. Each array element
     * must be a JSON object whose Key TimeUtil.toDateKey turns into keyFormat's eight-digit form,
     * and whose Steps is an Integer; other types throw ClassCastException.
     */
    public static void loadSteps(JSONArray stepHistoryJA) {
        Calendar weekStart = Calendar.getInstance();

        stepsHistory.clear();
        stepGrid.clear();
        lastMonthStepGrid.clear();
        StepHistory stepHistory = null;

        // 70 days covers the start of last month's grid, which is at most 67 days back and which
        // buildStepGrids looks up.
        for (int i = 0; i < 70; i++) {
            weekStart.add(Calendar.DAY_OF_MONTH, -1);
            String dateKey = keyFormat.format(weekStart.getTime());
            
            boolean isDataExist = false;

            // Every record is checked for every day, so a day matched by several records keeps the
            // last one's steps.
            for (int k = 0; k < stepHistoryJA.size(); k ++) {
            	HashMap stepHistoryHM = (net.minidev.json.JSONObject) stepHistoryJA.get(k);
            	String stepsDate = TimeUtil.toDateKey(stepHistoryHM.get("Key").toString());
            	if (stepsDate.equals(dateKey)) {
            		stepHistory = new StepHistory(weekStart.getTime(), ((Integer) stepHistoryHM.get("Steps")).intValue());
            		isDataExist = true;
            	}
            }
            
            // Without this reset, the previous day's object still held in stepHistory would be
            // added again.
            if (!isDataExist) {
            	stepHistory = new StepHistory(weekStart.getTime(), 0);
            }
            
            stepsHistory.add(stepHistory);
        }
        if (stepsHistory.size() > 1) {
        	// Sorting turns the newest-first append order into the oldest-first order that
        	// buildStepGrids indexes by.
        	Collections.sort(stepsHistory, dateComparator);
        }
        LogUtil.verbose("xxx  " + String.valueOf(stepsHistory.size()));
        buildStepGrids();
        // Set only after the step grids are built.
        loadedFromServer = 1;
    }

    public Date getDate() {
        return this.date;
    }

    public int getSteps() {
        return this.steps;
    }
}
