/*
 * Draws a month as a grid of six rows and seven columns inside a custom view, and turns taps on
 * that grid into day selections. buildWeeks fills the grid from the static displayedDate. It marks
 * days from the previous and next month, today, and the later days of the current month, and it
 * copies daily step counts from DailySteps into each cell's badge. onSizeChanged sets the square
 * cell size, which both drawing and touch hit-testing depend on. A tap picks a cell and reports
 * the cell's date and step count through DayListener, while month navigation changes displayedDate
 * in place and rebuilds the grid.
 */
package com.torvetor.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.HistoryTraceActivity;

import app.dialog.CalendarUtil;
import app.dialog.DailySteps;

import app.model.WatchInfo;

public class CalendarCard extends View {
	/**
	 * Static, so previousMonth, nextMonth or resetToToday on one card changes the month shown by
	 * every card.
	 */
	private static CustomDate displayedDate;

	/**
	 * Rows of the grid: six rows of seven give 42 positions, which is enough for up to six leading
	 * days plus a 31-day month.
	 */
	private Week[] weeks = new Week[6];

	/**
	 * Side length in pixels of each square cell; it stays zero until onSizeChanged runs.
	 */
	private int cellSize;
	private int viewWidth, viewHeight;

	private float downX;
	private float downY;

	/**
	 * Largest finger movement in pixels for a down/up pair to still count as a tap.
	 */
	private int touchSlop;

	private Paint textPaint, selectedPaint, markPaint, bitmapPaint;

	/**
	 * Copy of the last tapped cell, written back into its slot on the next tap.
	 */
	private Cell selectedCell;

	private DayListener listener;

	private boolean sizeInitialized;

	private Context context;
	private WatchInfo historyData;
    private TorvetorApp app;

	class Week {
		public int index;
		public Cell[] cells = new Cell[7];

		Week(int index) {
			this.index = index;
		}

		/**
		 * Empty slots are skipped.
		 */
		public void draw(Canvas canvas) {
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] != null) {
					cells[i].draw(canvas);
				}
			}
		}
	}

	/**
	 * onDateChanged fires after every grid rebuild, and onDaySelected fires on a tap with that
	 * cell's badge step count.
	 */
	public interface DayListener {
		public void onDaySelected(CustomDate date, int steps);
		public void onDateChanged(CustomDate date);
	}

	class Cell {
		public CustomDate date;
		public State state;
		public int row, column;
	public int badgeCount;

		public Cell(CustomDate date, State state, int column, int row) {
			this.date = date;
			this.state = state;
			this.column = column;
			this.row = row;
		this.badgeCount = 0 ;
		}

		public void draw(Canvas canvas) {
			// The filled circle marks the day that equals DailySteps.minDate, not selectedCell.
			// With cellSize 90 at column 2, row 1, it is centered at (225, 135) with radius 30.
			boolean is_selected = false ;
			if( date.getDay() == DailySteps.minDate.getDay() &&
					date.getMonth()== DailySteps.minDate.getMonth() &&
					date.getYear()== DailySteps.minDate.getYear() ) {
				canvas.drawCircle((float) ((column + 0.5) * cellSize),
						(float) ((row + 0.5) * cellSize), cellSize / 3,
						selectedPaint);
				is_selected =true ;
			}
			switch (state) {
			case CURRENT_MONTH_DAY:
				textPaint.setColor(Color.parseColor("#666666"));
				break;
			case NEXT_MONTH_DAY:
			case PAST_MONTH_DAY:
				textPaint.setColor(Color.parseColor("#ffb5b5b4"));	
				break;
			case TODAY:
				textPaint.setColor(Color.parseColor("#12a7e5"));
				break;
			// Later days of the current month use the same color as ordinary days.
			case UNREACH_DAY:
				textPaint.setColor(Color.parseColor("#666666"));
			}

			if(getBadgeCount() > 0){
				// For any cell with a positive step count, the badge bitmap is centered
				// horizontally and placed at one fifth of the cell height, above the number.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.select_point_0) ;
				canvas.drawBitmap(bitmap, (float)((column + 0.5) * cellSize) - bitmap.getWidth() / 2,
						(float)((row + 0.2) * cellSize)  - bitmap.getHeight() / 2, bitmapPaint);
			}
			// Set after the state color so the number shows white on the filled circle.
			if(is_selected) {
				textPaint.setColor(Color.parseColor("#fffffe"));
            }

			String content = date.day + "";
			// The x position centers the text by its measured width. The y position sits at 70% of
			// the cell height, raised by half the width of the first digit as a rough half height.
			canvas.drawText(content,
					(float) ((column + 0.5) * cellSize - textPaint
							.measureText(content) / 2),
					(float) ((row + 0.7) * cellSize - textPaint.measureText(
							content, 0, 1) / 2), textPaint);

		}

        public int getBadgeCount() {
            return badgeCount;
        }

        public void setBadgeCount(int count) {
            badgeCount = count;
        }
    }

	enum State {
		TODAY, CURRENT_MONTH_DAY, PAST_MONTH_DAY, NEXT_MONTH_DAY, UNREACH_DAY
	}

	/**
	 * Walks positions 0 to 41 row by row, where firstDayWeek is the number of leading slots before
	 * day 1. With firstDayWeek 3 and a 30-day month, positions 0-2 hold the previous month's last
	 * three days, 3-32 hold days 1-30, and 33-41 hold days 1-9 of the next month.
	 */
	private void buildWeeks() {
		int day = CalendarUtil.currentDay();

		int pastDays = CalendarUtil.daysInMonth(displayedDate.year,
				displayedDate.month - 1);
		int currentDays = CalendarUtil.daysInMonth(displayedDate.year,
				displayedDate.month);
		int firstDayWeek = CalendarUtil.firstWeekday(displayedDate.year,
				displayedDate.month);
		
		boolean thisMonth = CalendarUtil.isCurrentMonth(displayedDate);

		int position = 0;

		for (int i = 0; i < 6; i++) {
			weeks[i] = new Week(i);
			for (int week_day = 0; week_day < 7; week_day++, position++) {
				if (position >= firstDayWeek
						&& position < (firstDayWeek + currentDays)) {
					int num = position - firstDayWeek + 1;

					// Each current-month day starts as an ordinary day, and the checks below
					// replace it when the displayed month is the real current month.
					weeks[i].cells[week_day] = new Cell(CustomDate.withDay(
							displayedDate, num), State.CURRENT_MONTH_DAY,
							week_day, i);

					if (thisMonth && num == day) {
						CustomDate date = CustomDate.withDay(displayedDate, num);
						
						weeks[i].cells[week_day] = new Cell(date, State.TODAY,
								week_day, i);
					}

					// Days after today get UNREACH_DAY.
					if (thisMonth && num > day) {
						weeks[i].cells[week_day] = new Cell(CustomDate.withDay(
								displayedDate, num), State.UNREACH_DAY,
								week_day, i);
					}

				} else if (position < firstDayWeek) {
					// Counts back from the previous month's last day: with pastDays 31 and
					// firstDayWeek 3, position 0 gives 31 - 3 + 1 = 29.
					weeks[i].cells[week_day] = new Cell(new CustomDate(
							displayedDate.year, displayedDate.month - 1,
							pastDays - (firstDayWeek - position)
									+ 1), State.PAST_MONTH_DAY, week_day, i);
				} else if (position >= firstDayWeek + currentDays) {
					weeks[i].cells[week_day] = new Cell(new CustomDate(
							displayedDate.year, displayedDate.month + 1,
							(position - firstDayWeek - currentDays)
									+ 1), State.NEXT_MONTH_DAY, week_day, i);
				}
				
				// Step counts are copied only once DailySteps reports loaded. gridVersion picks
				// which month's grid is read, and every grid is indexed by the same 0-41 position
				// as this loop.
				if(DailySteps.loaded == 1) {
					if(DailySteps.gridVersion == 2){
						if(DailySteps.currentGrid.get(position) != null) {
							weeks[i].cells[week_day].
								setBadgeCount(DailySteps.currentGrid.get(position).getSteps());
						}
					}else if(DailySteps.gridVersion ==1 && DailySteps.lastMonthGrid.size() >= 0){
						if(DailySteps.lastMonthGrid.get(position) != null) {
							weeks[i].cells[week_day].
								setBadgeCount(DailySteps.lastMonthGrid.get(position).getSteps());
						}
					}else if(DailySteps.gridVersion == 0 && DailySteps.twoMonthsAgoGrid.size() >= 0 ){
						if(DailySteps.twoMonthsAgoGrid.get(position) != null){
							weeks[i].cells[week_day].
								setBadgeCount(DailySteps.twoMonthsAgoGrid.get(position).getSteps());
						}
					}
				}

			}

		}
		// Runs on every rebuild, including the first one from init when the listener came in
		// through the constructor.
		if (listener != null) {
			listener.onDateChanged(displayedDate);
		}
	}

	/**
	 * Only upper bounds are checked, and a position beyond the grid is ignored.
	 */
	private void selectCell(int column, int row) {
		if (column >= 7 || row >= 6) {
			return;
		}
		if (selectedCell != null) {
			weeks[selectedCell.row].cells[selectedCell.column] = selectedCell;
		}
		if (weeks[row] == null) {
			return;
		}

		// The copy keeps date, state and position, but its badge count starts at zero.
		selectedCell = new Cell(weeks[row].cells[column].date,
				weeks[row].cells[column].state, weeks[row].cells[column].column,
				weeks[row].cells[column].row);
		
		CustomDate date = weeks[row].cells[column].date;
		// Stores the column, 0 to 6, in the cell's date object as its weekday index before passing
		// the date on.
		date.week = column;
		int steps =  weeks[row].cells[column].getBadgeCount();
		if (listener != null) {
			listener.onDaySelected(date,steps);
		}
		// Rebuilds every cell from displayedDate, including the one just restored, and then
		// redraws.
		refresh();
	}

	private void resetToToday() {
		displayedDate = new CustomDate();
		buildWeeks();
	}

	private void init(Context context) {
		this.context = context ;
		// In any other context, app and historyData stay null.
		if( context instanceof HistoryTraceActivity)  {
			app = (TorvetorApp) ((HistoryTraceActivity)this.context).getApplication();
			historyData = ((HistoryTraceActivity)this.context).getAccount() ;
		}
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markPaint.setColor(Color.RED);
		markPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setColor(Color.parseColor("#12a7e5"));

		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Builds the grid right away so onDraw has cells before any navigation happens.
		resetToToday();
	}

	public void previousMonth() {
		// January steps back to December of the previous year.
		if (displayedDate.month == 1) {
			displayedDate.month = 12;
			displayedDate.year--;
		} else {
			displayedDate.month--;
		}
		refresh();
	}

	public void nextMonth() {
		// December steps forward to January of the next year.
		if (displayedDate.month == 12) {
			displayedDate.month = 1;
			displayedDate.year++;
		} else {
			displayedDate.month++;
		}
		refresh();
	}

	/**
	 * Every month change and every selection goes through here: rebuild the cells first, then
	 * request a redraw.
	 */
	public void refresh() {
		buildWeeks();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < 6; i++) {
			if (weeks[i] != null) {
				weeks[i].draw(canvas);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// Cells are square and sized to fit both dimensions: w 1050 and h 540 give min(90, 150) =
		// 90.
		cellSize = Math.min(h / 6 , w / 7);
		if (!sizeInitialized) {
			sizeInitialized = true;
		}

		// The context must be an Activity at this point, otherwise the cast throws.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// Text size scales from 45 px on a 1080 x 1920 reference screen; a 720 x 1280 screen gives
		// a scale of 0.667 and a size of 30.
		float scale = Math.min(metrics.widthPixels / 1080.0f,
				metrics.heightPixels / 1920.0f);
		textPaint.setTextSize(Math.round(45 * scale));

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float disX = event.getX() - downX;
			float disY = event.getY() - downY;
			// Both axes must stay within touchSlop, so drags and swipes select nothing.
			if (Math.abs(disX) < touchSlop && Math.abs(disY) < touchSlop) {
				// Uses the down position and the same cellSize as drawing: with cellSize 90, a tap
				// at (200, 100) selects column 2, row 1.
				int col = (int) (downX / cellSize);
				int row = (int) (downY / cellSize);
				selectCell(col, row);
			}
			break;
		}
		// Returning true for ACTION_DOWN is what lets the view receive the matching ACTION_UP.
		return true;
	}
	
	public CalendarCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarCard(Context context) {
		super(context);
		init(context);
	}

	public CalendarCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The listener is stored before init so that the first grid build already calls onDateChanged.
	 */
	public CalendarCard(Context context, DayListener listener) {
		super(context);
		this.listener = listener;

		init(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
}
