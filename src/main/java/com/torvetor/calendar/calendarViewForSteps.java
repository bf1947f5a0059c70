/*
 * Shows a full-screen, transparent popup that holds a ViewFlipper, whose calendar pane carries a
 * ViewPager of two CalendarCardForSteps cards. Paging works out a slide direction, moves the
 * matching card forward or back, and copies the page into the shared static StepHistory fields. A
 * picked date is stored and the flipper is stepped back. Only when the flipper's in-animation ends
 * on child 1 is the KeyValueStore listener told and the window dismissed. Server responses can
 * reload StepHistory and refresh both cards.
 */
package com.torvetor.calendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import app.dialog.StepHistory;
import app.model.WatchInfo;
import app.util.JsonMessages;
import app.util.ToastHelper;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

public class calendarViewForSteps extends PopupWindow implements
        OnClickListener, CalendarCardForSteps.CardDateListener, ResponseListener {
    private TextView tvCurrentMonth;
    private ImageButton btnPreMonth;
    private ImageButton btnNextMonth;

    /**
     * Date and card index from the last pick, held until the closing animation ends.
     */
    private CustomDate selectedDate;
    private int selectedIndex;
    /**
     * Set only by a card pick, so closing by a touch outside the flipper reports no date; cleared
     * once the listener has been called.
     */
    private boolean pendingCallback;

    enum SildeDirection {
        RIGHT, LEFT, NO_SILDE;
    }

    // 当前日历页面索引
    private int currentPage = 2;

    private CalendarViewAdapter<CalendarCardForSteps> adapter;
    private CalendarCardForSteps[] cards;
    private String[] dateTexts=new String[92];
    private SildeDirection slideDirection = SildeDirection.NO_SILDE;

    private KeyValueStore listener;
    private TorvetorApp app;
    private ViewPager viewPager;
    private ViewFlipper flipper;
    private Context context;
    private WatchInfo watchInfo;

    /**
     * Receives the picked date and card position, only after the flipper's closing animation has
     * ended.
     */
    public interface KeyValueStore {
        public void onDateSelected(CustomDate selectedDate, int index);
    }

    private View contentView;

    /**
     * Fills the shared StepHistory.minDate with today; Time.month counts from 0, so the stored
     * month is one-based, e.g. 0 becomes 1.
     */
    private void initTodayDate() {
        Time today = new Time();
        today.setToNow();
        StepHistory.minDate.setDay(today.monthDay);
        StepHistory.minDate.setYear(today.year);
        StepHistory.minDate.setMonth(today.month+1);
    }

    /**
     * A higher page while currentPage is below 2 is RIGHT, and a lower page while currentPage is
     * above 0 is LEFT; both update currentPage, and anything else is NO_SILDE and leaves it. From
     * the initial currentPage of 2, selecting page 0 gives LEFT and sets it to 0, then page 1
     * gives RIGHT and sets it to 1. The resulting page is always copied into
     * StepHistory.dataVersion.
     */
    private void updateSlideDirection(int nowCardIndex) {
        if(nowCardIndex>currentPage&&currentPage<2){
            slideDirection = SildeDirection.RIGHT;
            currentPage = nowCardIndex;
        }else if(nowCardIndex<currentPage&&currentPage>0){
            slideDirection = SildeDirection.LEFT;
            currentPage = nowCardIndex;
        }else{
            slideDirection = SildeDirection.NO_SILDE;
        }
        StepHistory.dataVersion=currentPage;
    }

    /**
     * The adapter is bound and item 1 selected before the listener is installed, so the opening
     * item does not run the slide logic.
     */
    private void initViewPager() {
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Pages above 2 are ignored, so neither currentPage, the cards nor the arrows
                // change.
                if(arg0>2)return;
                updateSlideDirection(arg0);
                // The direction must be computed first, because updateCardSlide reads it and then
                // clears it.
                updateCardSlide(arg0);

                // Arrow backgrounds follow the updated currentPage: pages 0 and 1 each get their
                // own left/right pair, and any other page gets the _0 drawable on both sides.
                if (currentPage == 0) {
                    btnPreMonth.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.left_small_arrow_1));
                    btnNextMonth.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.right_small_arrow_0));
                } else if (currentPage == 1) {
                    btnPreMonth.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.left_small_arrow_0));
                    btnNextMonth.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.right_small_arrow_1));
                } else {
                    btnPreMonth.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.left_small_arrow_0));
                    btnNextMonth.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.right_small_arrow_0));
                }
            }

        });

    }

    /**
     * Re-reads the cards from the adapter and maps the page onto them by modulo, e.g. page 2 with
     * two cards hits cards[0]. RIGHT advances that card and LEFT steps it back. The direction is
     * then reset, so a later call without a new direction moves nothing.
     */
    private void updateCardSlide(int position) {
        cards = adapter.getViews();
        if (slideDirection == SildeDirection.RIGHT) {
            cards[(position % cards.length)].moveToNext();
        } else if (slideDirection == SildeDirection.LEFT) {
            cards[(position % cards.length)].moveToPrevious();
        }
        slideDirection = SildeDirection.NO_SILDE;
    }

    /**
     * Called by a card when a day is picked: the date goes into the shared StepHistory.minDate at
     * once, while the listener is told only after hideCalendar's animation ends.
     */
    @Override
    public void onDateSelected(CustomDate date,int pos) {
        StepHistory.minDate = date ;

        selectedDate = date;
        selectedIndex = pos;
        pendingCallback = true;
        hideCalendar();
    }

    @Override
    public void onDisplayDate(CustomDate date) {
        // Joins the year number, the year resource text, the month number and the month resource
        // text, with no separators.
        tvCurrentMonth.setText(date.year
                + context.getResources().getText(R.string.year).toString()
                + date.month
                + context.getResources().getText(R.string.month).toString());
    }

    /**
     * 消息接受
     */
    @Override
    public void onResponse(JSONObject jsonPayload, JSONObject jsonResponse) {
        // Only result code 1 is handled as success; for CID 50042 the data sits under PL, and an
        // empty PL leaves StepHistory and the cards unchanged.
        int resultCode = JsonMessages.getResultCode(jsonResponse);
        if (1 == resultCode) {
            // CID must arrive as an Integer, otherwise this cast throws ClassCastException.
            int cid = (Integer) jsonResponse.get("CID");
            switch (cid) {
                case 50042: {
                    JSONObject payload = (JSONObject) jsonResponse.get("PL");
                    if (payload.size() > 0) {
                    StepHistory.load(payload);
                        refreshStepCards();
                    }
                }
                break;
                default:
                    break;
            }
        } else if (resultCode == -200
                || resultCode == -201
                || resultCode == -202) {
            //与服务器通信失败
            ToastHelper.showMultilineToast(context,
                    context.getResources()
                            .getText(R.string.phone_network_error_prompt)
                            .toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Moves the pager one item back or forward, depending on which arrow button was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPreMonth:
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                break;
            case R.id.btnNextMonth:
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Child 1 is selected first, so showNext always moves on from the same child whatever was
     * displayed before.
     */
    public void showCalendar() {
        flipper.setDisplayedChild(1);
        flipper.showNext();
    }

    /**
     * Re-reads both cards from the adapter and redraws them; called after StepHistory is reloaded
     * from a response.
     */
    public void refreshStepCards(){
        cards = adapter.getViews();
        cards[0].refresh();
        cards[1].refresh();
    }
    /**
     * Redraws both cards the same way refreshStepCards does.
     */
    public void refreshTwoCards() {
        cards = adapter.getViews();
        cards[0].refresh();
        cards[1].refresh();
    }

    /**
     * 呈现关闭
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @SuppressWarnings("deprecation")
    public calendarViewForSteps(Context context, KeyValueStore listener) {
        super(context);
        this.context = context;
        // The context must be an Activity, because its application is cast to TorvetorApp.
        this.app = (TorvetorApp) ((Activity) context).getApplication();
        watchInfo=this.app.getUserData().getCurrentWatch();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.calendar_view_layout, null);
        flipper=(ViewFlipper) contentView.findViewById(R.id.flipper);
        viewPager = (ViewPager) contentView.findViewById(R.id.vp_calendar);
        btnPreMonth = (ImageButton) contentView.findViewById(R.id.btnPreMonth);
        btnNextMonth = (ImageButton) contentView
                .findViewById(R.id.btnNextMonth);

        tvCurrentMonth = (TextView) contentView
                .findViewById(R.id.tvCurrentMonth);
        
        initTodayDate();
        // Exactly two cards back the pager; updateCardSlide and both refresh methods index into
        // this array.
        CalendarCardForSteps[] views = new CalendarCardForSteps[2];
        // 初始化calendarAdapter
        for (int i = 0; i < 2; i++) {
            views[i] = new CalendarCardForSteps(context, this);
        }
        adapter = new CalendarViewAdapter<CalendarCardForSteps>(views);
        // initViewPager needs the adapter, so it runs only after the adapter is built.
        initViewPager();
        this.listener = listener;

        btnPreMonth.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }

        });
        btnNextMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        // A touch that lifts above the flipper's top or below its bottom closes the calendar;
        // returning true consumes every touch on the content view.
        contentView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int height = flipper.getTop();
                int bottom=flipper.getBottom();
                int y = (int) event.getY();
                int x = (int) event.getX();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height || y > bottom) {
                        hideCalendar();

                    }
                }
                return true;
            }
        });

        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.FILL_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.FILL_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // 动画结束后回调选中的日期并关闭弹出窗体
        flipper.getInAnimation().setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Runs after each flipper in-animation. Only an animation that ends on child 1, the
            // child hideCalendar returns to after showCalendar, reports a pending date (once) and
            // closes the popup.
            @Override
            public void onAnimationEnd(Animation animation) {
                int currentScreen = flipper.getDisplayedChild();
                switch (currentScreen) {
                    case 1:
                        if(pendingCallback){
                            calendarViewForSteps.this.listener.onDateSelected(selectedDate,selectedIndex);
                            pendingCallback = false;
                        }
                        // Posting dismiss 10 ms later lets this animation callback return before
                        // the window is removed.
                        new Handler().postDelayed(new Runnable(){

                            @Override
                            public void run() {
                                dismiss();
                            }

                        },10);
                        break;
                    default:
                        break;
                }

            }

        });

    }

    /**
     * Runs the same flipper transition as showCalendar.
     */
    public void show() {
        showCalendar();
    }

    /**
     * Steps the flipper back one child; the in-animation listener then reports any pending date
     * and dismisses the popup.
     */
    public void hideCalendar() {
        flipper.showPrevious();
    }
}
