/*
 * Shows a horizontal strip of seven day cells that scrolls without end by reusing the same seven
 * views. When the scroll offset passes half a cell width, shiftChildren moves dates between cells
 * and updateScroll wraps the offset back. A drag feeds updateScroll directly. A fast release
 * starts a Scroller fling, which computeScroll drives and then resets to offset 0. A slow release
 * picks the cell under the finger and reports its date and record count. The constructor requests
 * per-day counts for the past 30 days; onResponse fills dayCounts, and hasDayRecord and
 * getDayCount read it to colour and report cells.
 */
package com.torvetor.client.activitys;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.torvetor.client.DateSlider.TimeLayoutView;
import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.model.RequestState;
import app.model.WatchInfo;

import format.DateFormatter;

import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

public class ScrollLayout extends LinearLayout implements ResponseListener {
	public interface ScrollListener {
		void onTimeScrolled(long currTime);
	}

	public interface DateSelectListener {
		void onDateSelected(Date selectedDate, int records);
	}

	private VelocityTracker velocityTracker;
	private int maxFlingVelocity;
	private int minFlingVelocity;
	private TimeLayoutView centerView;
	private int screenWidth;
	private DateFormatter dateFormatter;
	private int itemWidth;
	private ScrollListener scrollListener;
	private DateSelectListener dateSelectListener;

	private int lastTouchX;

	private boolean dragging;
	private int itemHeight;

	private Scroller scroller;
	/**
	 * Starts at the current time; onFinishInflate uses it for the centre cell, and updateScroll
	 * later overwrites it with the time under the strip's centre.
	 */
	private long currentTime = System.currentTimeMillis();
	private boolean flinging = false;
	private int lastScrollX;
	private int currentScrollX;
	/**
	 * Not assigned anywhere in this class, so it stays 0 and the half-cell thresholds in
	 * updateScroll are measured from scroll position 0.
	 */
	private int baseScroll;
	Date selectedDate;
	/**
	 * Keyed by the day formatted as yyyyMMdd. A missing key means no count has arrived for that
	 * day yet.
	 */
	private HashMap<String, Integer> dayCounts;
	/**
	 * Holds exactly 30 days: index 0 is yesterday and index 29 is 30 days back. onResponse reads
	 * indexes 0 to 29 and relies on this size.
	 */
	private ArrayList<Date> dates = new ArrayList<Date>();
	private TorvetorApp app;
	private Context context;
	private WatchInfo account;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
		scroller = new Scroller(getContext());
		setOrientation(LinearLayout.HORIZONTAL);
		minFlingVelocity = ViewConfiguration.get(getContext())
				.getScaledMinimumFlingVelocity();
		// The cap is 2000 dp per second turned into pixels, so a density of 3 gives 6000 px/s.
		maxFlingVelocity = (int) (getContext().getResources()
				.getDisplayMetrics().density * 2000);
		dateFormatter = new DateFormatter("%td %ta");
		DisplayMetrics metric = new DisplayMetrics();
		// The context must be a HistoryTraceActivity or this cast throws; it supplies the display
		// size, the account and the application.
		HistoryTraceActivity a = (HistoryTraceActivity) getContext();
		a.getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		// Seven cells share the screen width, so 1080 px gives 154 px per cell, with 2 px left
		// over.
		itemWidth = screenWidth / 7;
		itemHeight = 155;
		this.context = context;
		account = a.getAccount();
		app = (TorvetorApp) a.getApplication();
		dayCounts = new HashMap<String, Integer>();
		dates.clear();
		Calendar calendar = Calendar.getInstance();
		// The calendar steps back one day before each add, so today is not in the list.
		for(int i =0 ;i<30;i++){
			calendar.add(Calendar.DATE, -1);
			dates.add(calendar.getTime());
		}
		// start is the newest day and end the oldest. loadDayCounts sends the last millisecond of
		// start and the first of end as the key range.
		Date start = dates.get(0);
		Date end = dates.get(dates.size()-1);
		loadDayCounts(start, end);
		
	}

	private void fling(int velX) {
		if (getChildCount() > 0) {
			// The X range is unbounded and Y is fixed at 0. invalidate leads to computeScroll,
			// which advances the animation frame by frame.
			scroller.fling(currentScrollX, 0, velX, 0, Integer.MIN_VALUE,
					Integer.MAX_VALUE, 0, 0);
			invalidate();
		}
	}

	private void loadDayCounts(Date start, Date end) {
		// A fixed locale keeps the digits in the day keys the same whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		RequestState requestState = new RequestState();
		requestState.setCallback(this);
		JSONObject request = new JSONObject();
		request.put("EID", account.getEid());
		request.put("KeyBegin", TimeUtil.convertTimeKey(sdf.format(start) + "235959999"));
		request.put("KeyEnd", TimeUtil.convertTimeKey(sdf.format(end) + "000000000"));
		// The callback is this view, so the reply arrives in onResponse. Without a net service
		// nothing is sent, dayCounts stays empty and no cell is coloured.
		requestState.setResponse(JsonMessages.buildRequest(50041, Long.valueOf(TimeUtil.getTimeStamp()).intValue(), app.getToken(), request));
		if (app.getNetService() != null){
			app.getNetService().sendRequest(requestState);
		}
	}

	/**
	 * Returns -1 when the day has no entry, which keeps "not loaded" apart from a loaded count of
	 * 0.
	 */
	private int getDayCount(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		String id = sdf.format(date);
		if (dayCounts == null || dayCounts.isEmpty() || dayCounts.get(id) == null)
			return -1;
		else
			return dayCounts.get(id);
	}

	/**
	 * Unlike getDayCount, this returns false both for an unknown day and for a count of 0.
	 */
	private boolean hasDayRecord(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		String id = sdf.format(date);
		if (dayCounts == null || dayCounts.isEmpty() || dayCounts.get(id) == null)
			return false;
		else
			return dayCounts.get(id) > 0;
	}
	
	

	@Override
	public void onResponse(JSONObject request, JSONObject response) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		int resultCode = JsonMessages.getResultCode(response);
        // Only result code 1 is parsed, and the reply's CID picks the handling.
        if (1 == resultCode) {
            int cid = (Integer) response.get("CID");
            switch (cid) {
            case 50042:
                JSONObject payload = (JSONObject) response.get("PL");
            	// For each requested day, the key is built through TimeUtil and its first 8
            	// characters are looked up in the payload. Absent days are stored as 0, so every
            	// one of the 30 days has an entry afterwards.
            	for(int i = 0;i<30;i++){
            		Date date =dates.get(i);
            		String id = sdf.format(date);
            		String postion = TimeUtil.convertTimeKey(id+"000000000").substring(0, 8);
            		HashMap<String, Integer> counts = new HashMap<String, Integer>();
            		Integer count =(Integer) payload.get(postion);
            		if(count==null){
            			dayCounts.put(sdf.format(date),0);	
            		}else{
            			dayCounts.put(sdf.format(date),(Integer) payload.get(postion));
            		}
            	}
            	// Colours the visible cells whose day now has records. This only ever sets the
            	// colour on; it never clears it.
            	for (int j = 0; j < this.getChildCount(); j++) {
            		Calendar calendar = Calendar.getInstance();
            		TimeLayoutView childAt = (TimeLayoutView) getChildAt(j);
            		calendar.setTimeInMillis(childAt.getEndTime());
        			if (hasDayRecord(calendar.getTime())) {
        				childAt.setDayColor(true);
        			}
            	}
            	break;
            default:
                break;
            }
            
        }else if (resultCode == -202) {
	            // -202 and every other negative code show different messages. Codes above 1 are
	            // ignored silently.
	            ToastHelper.showMultilineToast(context, context.getResources().getString(
	                    R.string.set_error8), Toast.LENGTH_SHORT);
	    }
       else if(resultCode < 0){
    	   ToastHelper.showMultilineToast(context, context.getResources().getString(
	                    R.string.get_error), Toast.LENGTH_SHORT);
       }
	}
	@Override
	public void computeScroll() {
		// Runs on each draw. While the scroller is moving, its X position is fed to updateScroll
		// and another frame is requested.
		if (scroller.computeScrollOffset()) {
			flinging = true;
			int x = scroller.getCurrX();
			currentScrollX = x;
			updateScroll(x, 0, true);
			postInvalidate();
		}
		// The flag makes the offset reset exactly once, on the first draw after the fling ends.
		if (flinging && !scroller.computeScrollOffset()) {
			flinging = false;
			resetScroll();
		}

	}

	/**
	 * Each cell i copies cell i - channels. For a negative shift the loop runs left to right, and
	 * for a positive one right to left, so a source cell is read before it is overwritten. A cell
	 * whose source lies outside the strip moves its own date by -channels days. Example: with
	 * channels -1, cells 0 to 5 take their right neighbour, and cell 6 moves one day later.
	 */
	protected void shiftChildren(int channels) {
		if (channels == 0) {
			return;
		}
		int startPos = 0, endPos = 0, step = 0;
		if (channels < 0) {
			startPos = 0;
			endPos = getChildCount();
			step = 1;
		} else {
			startPos = getChildCount() - 1;
			step = -1;
			endPos = -1;
		}

		Calendar calen = Calendar.getInstance();
		for (int i = startPos; i != endPos; i += step) {
			TimeLayoutView currView = (TimeLayoutView) getChildAt(i);

			int temp = i - channels;
			if (temp >= 0 && temp < getChildCount()) {
				TimeLayoutView tempView = (TimeLayoutView) getChildAt(temp);
				calen.setTimeInMillis(tempView.getEndTime());
				Date date1 = calen.getTime();
				boolean hasDayRecord = hasDayRecord(date1);
				currView.setVals(tempView, hasDayRecord);
			} else {
				calen.setTimeInMillis(currView.getEndTime());
				calen.add(Calendar.DATE, -channels);
				Date date =calen.getTime();
				boolean hasDayRecord = hasDayRecord(date);
				currView.setVals(
						dateFormatter.addDays(currView.getEndTime(), -channels),
						hasDayRecord);
			}
		}
	}

	/**
	 * Scrolls to the given position, shifting the children by whole items
	 * once the offset passes half an item width.
	 *
	 * @param currentScrollX
	 *            the scroll position
	 * @param yOffset
	 *            the vertical scroll position
	 * @param notify
	 *            whether the scroll listener is told about the new time
	 */
	protected void updateScroll(int currentScrollX, int yOffset, boolean notify) {
		// The scroll position is changed only by the difference from the previous call. Example
		// with itemWidth 154 and baseScroll 0: a scrollX of 100 passes 77, so channels =
		// (100+77)/154 = 1, the cells shift one day, and scrollX becomes (100-77)%154 - 77 = -54,
		// which is the same view as 100 - 154.
		int scrollX = getScrollX();
		int deltaPixels = currentScrollX - lastScrollX;
		if (getChildCount() > 0) {
			scrollX += deltaPixels;
			if (scrollX - baseScroll > itemWidth / 2) {
				int off = scrollX - baseScroll;
				int channels = (off + itemWidth / 2) / itemWidth;
				shiftChildren(-channels);
				scrollX = (off - itemWidth / 2) % itemWidth + baseScroll
						- itemWidth / 2;
			} else if (baseScroll - scrollX > itemWidth / 2) {
				// This mirrors the case above: a scrollX of -100 gives channels 1 and a new
				// scrollX of 77 - (77+100)%154 = 54.
				int off = baseScroll - scrollX;
				int channels = (off + itemWidth / 2) / itemWidth;
				shiftChildren(channels);
				scrollX = baseScroll + itemWidth / 2
						- (baseScroll + itemWidth / 2 - scrollX) % itemWidth;
			}
		}
		super.scrollTo(scrollX, yOffset);
		if (scrollListener != null && notify) {
			// The child at index count/2 (3 of 7) starts at 3*itemWidth - scrollX on screen. The
			// ratio says how far the view's centre lies across that cell, and the time is found by
			// interpolating within the centre cell's span. Example: width 1078 and scrollX 0 give
			// (539-462)/154 = 0.5, which is halfway through the cell. centerView is only set by
			// onFinishInflate.
			double centerOfView = getWidth() / 2.0;
			int centerChild = getChildCount() / 2;
			double startOfView = centerChild * itemWidth - scrollX;
			double centerOffset = centerOfView - startOfView;
			double ratio = centerOffset / itemWidth;
			long duration = centerView.getEndTime() - centerView.getStartTime();
			currentTime = (long) (centerView.getStartTime() + (duration * ratio));
			scrollListener.onTimeScrolled(currentTime);
		}
		// Stores the caller's absolute position so that the next call adds only the difference.
		lastScrollX = currentScrollX;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.removeAllViews();
		// itemWidth has already been set by the constructor, so each of the seven cells gets a
		// fixed size.
		for (int i = 0; i < 7; i++) {
			int positionStartTime = 20;
			int positionEndTime = 9;
			LayoutParams timeLayoutViewParams = new LayoutParams(itemWidth,
					itemHeight);
			TimeLayoutView tlv = new TimeLayoutView(getContext(),
					positionStartTime, positionEndTime);
			addView(tlv, timeLayoutViewParams);
		}

		// Child 3 is the centre cell and takes the current time. Cells 4 to 6 then go one day
		// later each, and cells 2 to 0 one day earlier each. Only the earlier cells look up a
		// record flag, and that flag is true only if counts have already arrived.
		centerView = (TimeLayoutView) getChildAt(3);
		centerView.setVals(dateFormatter.forTime(currentTime), false);
		for (int i = 4; i < 7; i++) {
			TimeLayoutView previous = (TimeLayoutView) getChildAt(i - 1);
			TimeLayoutView next = (TimeLayoutView) getChildAt(i);
			next.setVals(dateFormatter.addDays(previous.getEndTime(), 1), false);
		}
		Calendar calendar = Calendar.getInstance();
		for (int i = 2; i >= 0; i--) {
			TimeLayoutView previous = (TimeLayoutView) getChildAt(i + 1);
			TimeLayoutView current = (TimeLayoutView) getChildAt(i);
			calendar.setTimeInMillis(previous.getEndTime());
			calendar.add(Calendar.DATE, -1);
			Date date = calendar.getTime();
			boolean hasDayRecord = hasDayRecord(date);
			current.setVals(dateFormatter.addDays(previous.getEndTime(), -1),
					hasDayRecord);
		}
	}

	/**
	 * Use the velocity tracker; dragging variable to keep track of different
	 * states
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int touchMotion = ev.getAction();
		// lastX is where the finger is now; lastTouchX still holds the previous event's position
		// until the end of this method.
		int lastX = (int) ev.getX();
		if (touchMotion == MotionEvent.ACTION_DOWN) {
			dragging = true;
			// A new touch stops a running fling so that the drag takes over from where it is.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
		}
		// Events that arrive after a gesture has ended, without a new ACTION_DOWN, fall back to
		// default handling.
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		/* use a velocity tracker to make sure the finger fling is understood */
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (touchMotion) {
		case MotionEvent.ACTION_MOVE:
			/* update the scroll position */
			updateScroll(currentScrollX += lastTouchX - lastX, 0, true);
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			// The raw offset goes back to 0 before a fling starts. The fling still begins from the
			// accumulated currentScrollX.
			resetScroll();
			VelocityTracker vt = velocityTracker;
			vt.computeCurrentVelocity(1000);
			// Velocity is capped in both directions.
			int velX = (int) Math.max(Math.min(vt.getXVelocity(), maxFlingVelocity),
					-maxFlingVelocity);
			// The velocity is negated because the content moves against the finger. A release
			// under 4 px/s counts as a tap. A release between 4 px/s and the minimum fling speed
			// does nothing.
			if (getChildCount() > 0 && (Math.abs(velX) > minFlingVelocity)) {
				fling(-velX);
			} else if (Math.abs(velX) < 4) {
				// The tapped cell is found from cell 1's left edge on screen. A tap at or left of
				// that edge gives index 0. Otherwise the difference is positive, so the remainder
				// is never negative and t is the quotient plus one. Example: edge at 154,
				// itemWidth 154, tap at 400 gives 246/154 + 1 = 2.
				int[] location = new int[2];
				TimeLayoutView l = (TimeLayoutView) getChildAt(1);
				l.getLocationOnScreen(location);
				int t = 0;
				if (lastX <= location[0]) {
					t = 0;
				} else {

					if ((lastX - location[0]) % itemWidth >= 0) {
						t = (lastX - location[0]) / itemWidth + 1;
					} else {
						t = (lastX - location[0]) / itemWidth;
					}
				}
				// An index past the last child gives null, so nothing is selected.
				TimeLayoutView a = (TimeLayoutView) getChildAt(t);
				if (a != null) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(a.getEndTime());
					Date date = calendar.getTime();
					selectedDate = date;
					if (dateSelectListener != null) {
						// The count is -1 if the day counts have not loaded.
						int dayCount = getDayCount(date);
						dateSelectListener.onDateSelected(selectedDate,
								dayCount);
					}
				}
			}
			dragging = false;
			break;
		default:
			// Other actions, such as a cancel, end the drag without a fling or an offset reset.
			dragging = false;
			break;
		}
		// The position is saved for every handled event, including ACTION_DOWN, so the first
		// ACTION_MOVE measures from the touch point.
		lastTouchX = lastX;
		return true;
	}

	@Override
	public void scrollTo(int x, int y) {
		// x is handled as an absolute position, so updateScroll moves the strip by x - lastScrollX
		// and may shift cells.
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		updateScroll(x, y, true);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	protected void resetScroll() {
		// Calls the superclass directly, which zeroes the offset without touching lastScrollX or
		// the cell dates.
		super.scrollTo(0, 0);
	}

	public void setOnScrollLayoutViewListener(
			DateSelectListener dateSelectListener) {
		// With no listener set, taps still record selectedDate but notify nobody.
		this.dateSelectListener = dateSelectListener;
	}

	public void setOnScrollListener(ScrollListener scrollListener) {
		// Scroll times are reported only when this is set and the scroll was asked to notify.
		this.scrollListener = scrollListener;
	}
}
