/*
 * Shows a month calendar in a full-screen popup: three CalendarCard pages sit in a ViewPager
 * inside a ViewFlipper, whose child switch animates the calendar in and out. Swipes and arrow
 * buttons change the page; each accepted page change tells the card on the new page to step a
 * month forward or back and records the page in DailySteps.gridVersion. Picking a day stores it in
 * DailySteps.minDate and starts the closing flip; when that animation ends, the day goes to the
 * DateSelectListener and the popup is dismissed. Step data arriving through onResponse is loaded
 * into DailySteps and all cards are redrawn.
 */
package com.torvetor.calendar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.activitys.HistoryTraceActivity;

import app.dialog.DailySteps;

import app.model.WatchInfo;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

import app.util.JsonMessages;

import app.util.ToastHelper;

public class calendarView extends PopupWindow implements View.OnClickListener, CalendarCard.DayListener, ResponseListener
{
    /**
     * Direction of the last accepted page change; applySlide consumes it and resets it to
     * NO_SILDE.
     */
    enum SildeDirection
    {
        RIGHT,
        LEFT,
        NO_SILDE
    }

    private CalendarCard[] cards;
    private Context context;
    private TorvetorApp app;
    private WatchInfo traceManager;
    private View contentView;
    private DateSelectListener listener;
    private CalendarViewAdapter<CalendarCard> adapter;
    private ViewFlipper flipper;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ViewPager pager;
    /**
     * Page index last accepted by updateDirection, kept within 0..2 and starting at 2 to match the
     * pager's initial page.
     */
    private int lastPage = 2;
    /**
     * Set when a day is picked and cleared once the animation listener hands that day to the outer
     * listener.
     */
    private boolean selectionPending = false;
    private int selectedPosition;
    private CustomDate selectedDate;
    private TextView monthTitle;
    private SildeDirection slideDirection = SildeDirection.NO_SILDE;
    private String [] dateLabels = new String[92];

    /**
     * The day goes into DailySteps.minDate at once, but reaches the outer listener only after the
     * closing flip ends, through the flipper animation listener.
     */
    @Override
    public void onDaySelected(CustomDate date, int position)
    {
        DailySteps.minDate = date;
        selectedDate = date;
        selectedPosition = position;
        selectionPending = true;
        this.hide();
    }

    @Override
    public void onDateChanged(CustomDate date)
    {
        // Title is the year, the year-suffix string resource, the month, then the month-suffix
        // resource.
        monthTitle.setText(date.year + context.getResources().getText(R.string.year).toString()
                + date.month + context.getResources().getText(R.string.month).toString());
    }

    @Override
    public void onResponse(JSONObject ia_objRequest, JSONObject ia_objResponse)
    {
        // A result code of 1 means success. Only CID 50042 with a non-empty PL object loads step
        // data and redraws the cards. Codes -200, -201 and -202 show the network error prompt, and
        // any other result is ignored.
        int nResult = JsonMessages.getResultCode(ia_objResponse);
        if (1 == nResult)
        {
            switch ((int) ia_objResponse.get("CID"))
            {
                case 50042:
                {
                    JSONObject pl = (JSONObject) ia_objResponse.get("PL");
                    if (pl.size() > 0)
                    {
                        DailySteps.load(pl);
                        this.refreshCards();
                    }
                }
                break;
            }
        }
        else if (nResult == -200 || nResult == -201 || nResult == -202)
        {
            ToastHelper.showMultilineToast(context, context.getResources().getText(R.string.phone_network_error_prompt).toString(), 0);
        }
    }

    /**
     * Receives the chosen day and its card position once the calendar has animated closed.
     */
    public static interface DateSelectListener
    {
        public void onDaySelected(CustomDate date, int position);
    }

    public calendarView(Context context, DateSelectListener listener)
    {
        super(context);
        this.context = context;
        // Outside the history activity, traceManager and app stay null.
        if(this.context instanceof HistoryTraceActivity)
        {
            traceManager = ((HistoryTraceActivity)this.context).getAccount();
            app = (TorvetorApp)((HistoryTraceActivity)this.context).getApplication();
        }
        contentView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calendar_view_layout, null);
        flipper = (ViewFlipper)contentView.findViewById(R.id.flipper);
        pager = (ViewPager)contentView.findViewById(R.id.vp_calendar);
        prevButton = (ImageButton)contentView.findViewById(R.id.btnPreMonth);
        nextButton = (ImageButton)contentView.findViewById(R.id.btnNextMonth);
        monthTitle = (TextView)contentView.findViewById(R.id.tvCurrentMonth);

        // Resets the shared DailySteps.minDate to today before the cards are built.
        initToday();

        // Three cards are reused for every month; each reports day picks and month changes back to
        // this popup.
        CalendarCard[] views = new CalendarCard[3];
        for(int i = 0; i < 3; i++)
        {
            views[i] = new CalendarCard(context, this);
        }
        adapter = new CalendarViewAdapter<>(views);

        // Puts the pager on its last page, index 2, matching the initial lastPage.
        setupPager();

        this.listener = listener;




        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        // A touch released outside the flipper closes the calendar
        contentView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Always returns true, so this view consumes every touch it gets. Only the
                // vertical position is tested: a release above the flipper's top or below its
                // bottom starts the closing flip.
                boolean ret = true;
                int height = flipper.getTop();
                int bottomProp = flipper.getBottom();
                int position = (int) event.getY();
                event.getX();
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (position < height || position > bottomProp)
                    {
                        hide();
                    }
                }
                return ret;
            }
        });

        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        this.setFocusable(true);
        // A ColorDrawable with color 0 is fully transparent, so only the inflated layout is
        // visible over the full-screen window.
        this.setBackgroundDrawable(new ColorDrawable(0));

        // Only an in-animation that ends with child 1 displayed, which is what hide() flips back
        // to, delivers the pending day and closes the popup.
        flipper.getInAnimation().setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation arg0)
            {
                flipper.getDisplayedChild();
                if (flipper.getDisplayedChild() == 1)
                {
                    if(selectionPending)
                    {
                        listener.onDaySelected(selectedDate, selectedPosition);
                        selectionPending = false;
                    }
                    Handler handle = new Handler();
                    Runnable r = new Runnable()
                    {
                        public void run()
                        {
                            dismiss();
                        }
                    };
                    // Dismissal is posted to run 10 ms later rather than inside this animation
                    // callback.
                    handle.postDelayed(r, 10);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
    }

    /**
     * Time.month counts from 0, so adding 1 gives the 1..12 months CustomDate uses.
     * DailySteps.minDate is changed in place rather than replaced.
     */
    private void initToday()
    {
        Time time = new Time();
        time.setToNow();

        DailySteps.minDate.setDay(time.monthDay);
        DailySteps.minDate.setYear(time.year);
        DailySteps.minDate.setMonth(time.month + 1);

    }

    /**
     * Accepts a move only in a direction that still leaves lastPage within 0..2. Example: lastPage
     * 2 and newPage 1 gives LEFT and lastPage 1; then newPage 2 gives RIGHT and lastPage 2. The
     * same page, or a move past an end, gives NO_SILDE and keeps lastPage. gridVersion is written
     * every time, even when nothing changed.
     */
    private void updateDirection(int newPage)
    {
        if(newPage > lastPage && lastPage < 2)
        {
            slideDirection = SildeDirection.RIGHT;
            lastPage = newPage;
        }
        else if(newPage < lastPage && lastPage > 0)
        {
            slideDirection = SildeDirection.LEFT;
            lastPage = newPage;
        }
        else
        {
            slideDirection = SildeDirection.NO_SILDE;
        }
        DailySteps.gridVersion = lastPage;
    }

    private void setupPager()
    {
        pager.setAdapter(adapter);
        pager.setCurrentItem(2);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                if(position > 3)
                {
                    return;
                }
                updateDirection(position);
                // Must follow updateDirection, which sets the direction that applySlide reads.
                applySlide(position);
                // At page 0 the previous arrow gets variant 1, and at page 2 the next arrow does.
                // A middle page restores variant 0 on both. At an end, the other button keeps
                // whatever drawable it had.
                if(lastPage == 0)
                {
                    prevButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.left_small_arrow_1));
                }
                else if(lastPage == 2)
                {
                    nextButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.right_small_arrow_1));
                }
                else
                {
                    prevButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.left_small_arrow_0));
                    nextButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.right_small_arrow_0));
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {

            }
        });
    }

    /**
     * Same paging steps as the button listeners in the constructor, for views that register this
     * popup as their click listener.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnPreMonth:
                pager.setCurrentItem(pager.getCurrentItem()-1);
                break;
            case R.id.btnNextMonth:
                pager.setCurrentItem(pager.getCurrentItem()+1);
                break;
        }
    }

    /**
     * Steps only the card on the new page. Example: position 1 with LEFT calls
     * cards[1].previousMonth(); for positions 0..2, the modulo leaves the index unchanged. The
     * direction is reset, so a repeat call without updateDirection does nothing.
     */
    private void applySlide(int position)
    {
        cards = adapter.getViews();
        if(slideDirection == SildeDirection.RIGHT)
        {
            cards[position % cards.length].nextMonth();
        }
        else if(slideDirection == SildeDirection.LEFT)
        {
            cards[position % cards.length].previousMonth();
        }
        slideDirection = SildeDirection.NO_SILDE;
    }

    /**
     * Forces child 1 and then advances past it, so this in-animation ends on another child and
     * skips the close logic in the animation listener.
     */
    public void showCalendar()
    {
        flipper.setDisplayedChild(1);
        flipper.showNext();
    }

    /**
     * Redraws all three cards, for example after onResponse loads new step data into DailySteps.
     */
    public void refreshCards()
    {
        cards = adapter.getViews();
        cards[0].refresh();
        cards[1].refresh();
        cards[2].refresh();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    /**
     * Only switches the flipper; nothing here places the popup window on screen.
     */
    public void show()
    {
        this.showCalendar();
    }

    /**
     * Starts the flip back to child 1. Listener delivery and dismissal happen later, in the
     * animation listener.
     */
    public void hide()
    {
        flipper.showPrevious();
    }

}
