/*
 * Shows a full-screen, swipeable set of introduction pages with a row of dot indicators that
 * follows the current page. Until the user has agreed to the privacy policy, it also opens a
 * privacy dialog over them. onCreate wires the skip and start buttons, builds the dots, builds the
 * pages and their adapter, then checks the stored agreement flag. Dots and pages are both sized
 * from guideLayouts, so any page index is also a valid index into pointViews. Agreement is kept in
 * a boolean preference on the application object. Skip and start both end the screen with result
 * code 2.
 */
package com.torvetor.client.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;

import java.util.ArrayList;
import java.util.List;

import app.util.ImageLoader;
import app.util.DensityUtil;
import app.util.DialogUtil;

/**
 * 引导页，未同意隐私协议时弹出隐私协议对话框
 */
public class GuideActivity extends Activity implements OnClickListener
{

    /** ViewPager */
    private ViewPager pager;

    /** 存放要显示的layout资源id */
    private int[] guideLayouts = {R.layout.view_guide1, R.layout.view_guide1};

    /**
     * The same list instance is handed to GuidePageAdapter, so the pager shows exactly these views
     * in this order.
     */
    private List<View> pageViews;

    /** 圆点View数组 */
    private ImageView[] pointViews;

    /** 圆点ViewGroup */
    private ViewGroup pointContainer;

    /** 跳过按钮 */
    private Button jumpButton;

    /** 启动按钮 */
    private Button startButton;

    /**
     * Used to read and write the privacy-agreement preference and to record a log line when the
     * user declines.
     */
    private TorvetorApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after content has been added.
        super.onCreate(savedInstanceState);
        // 全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_guide);

        // This cast only succeeds if the manifest declares TorvetorApp as the application class.
        app = (TorvetorApp) getApplication();

        // Both buttons share this activity's onClick, which tells them apart by view id.
        startButton = (Button) findViewById(R.id.guide_ib_start);
        jumpButton = (Button) findViewById(R.id.btn_jump);
        jumpButton.setOnClickListener(this);
        startButton.setOnClickListener(this);

        // 初始话小圆点
        initPoints();

        // 初始化页面集合
        initPages();

        // 显示隐私条例
        showPrivacyPolicy();
    }

    /**
     * 初始化圆点
     */
    private void initPoints()
    {

        // One dot is created per entry in guideLayouts, so with two entries the container gets two
        // dots, at indices 0 and 1.
        pointContainer = (ViewGroup) findViewById(R.id.guide_ll_point);
        pointViews = new ImageView[guideLayouts.length];
        ImageView imageView;


        for (int i = 0; i < guideLayouts.length; i++)
        {
            imageView = new ImageView(this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            imageView.setLayoutParams(layoutParams);
            // Padding of 12 on each side means neighbouring dots are 24 apart.
            imageView.setPadding(DensityUtil.dip2px(this, 12.0F), 0, DensityUtil.dip2px(this, 12.0F), 0);

            imageView.setImageResource(R.drawable.dot_selector);

            // The first dot starts selected because the pager opens on page 0.
            if (i == 0)
            {
                imageView.setSelected(true);
            }
            else
            {
                imageView.setSelected(false);
            }

            pointViews[i] = imageView;
            pointContainer.addView(pointViews[i]);
        }
    }

    /**
     * 初始化pager页面
     */
    private void initPages()
    {
        // Must run after initPoints, because the call to onPageSelected(0) at the end of this
        // method indexes pointViews.
        pager = (ViewPager) findViewById(R.id.guide_vp);
        pageViews = new ArrayList<View>();

        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        View view;
        TextView titleTextView, introTextView;
        ImageView contentImageView;

        int size = guideLayouts.length;

        for (int i = 0; i < size; i++)
        {
            // With a null parent, the inflated root's layout parameters are dropped; the ViewPager
            // lays out each page itself when the adapter adds it.
            view = LayoutInflater.from(this).inflate(guideLayouts[i], null);

            // Every layout in guideLayouts must contain these three ids, or the setText calls
            // below throw a NullPointerException.
            titleTextView = (TextView) view.findViewById(R.id.tv_guide1_title);
            introTextView = (TextView) view.findViewById(R.id.tv_guide1_introduce);
            contentImageView = (ImageView) view.findViewById(R.id.iv_guide1_content);

            // Only indices 0 and 1 get text and an image; any further page would show its layout's
            // defaults.
            if (0 == i)
            {
                titleTextView.setText(R.string.guide1_title);
                introTextView.setText(R.string.guide1_introduce);
                ImageLoader.with(GuideActivity.this).load(R.drawable.iv_guide1).into(contentImageView);
            }
            else if (1 == i)
            {
                titleTextView.setText(R.string.guide2_title);
                introTextView.setText(R.string.guide2_introduce);
                ImageLoader.with(GuideActivity.this).load(R.drawable.iv_guide2).into(contentImageView);
            }

            pageViews.add(view);
        }

        // 导航适配器
        GuidePageAdapter adapter = new GuidePageAdapter(pageViews);
        pager.setAdapter(adapter);
        MyOnPageChangeListener listener = new MyOnPageChangeListener();
        pager.setOnPageChangeListener(listener);
        // Setting a listener does not report the page already showing, so the dots are synced to
        // page 0 by hand.
        listener.onPageSelected(0);
    }

    private void showPrivacyPolicy()
    {
        // 尚未同意隐私协议时弹出
        if (!app.getBooleanPref("share_pref_privacy_policy_agreed", false))
        {
            // The clickable span covers the first occurrence of the privacy_policy string in this
            // combined text. For example, if it starts at index 10 and is 6 characters long, the
            // span runs from 10 to 16, end excluded. If that string does not occur, indexOf
            // returns -1 and setSpan throws.
            String content = getString(R.string.app_name) + getString(R.string.privacy_policy_info);
            SpannableStringBuilder style = new SpannableStringBuilder(content);

            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Opens the policy page with a VIEW intent; if no activity can handle it,
                    // startActivity throws ActivityNotFoundException.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse("https://privacy.example/uagreement?pn=1"));
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // super applies the usual link styling, then the text colour is replaced with
                    // the orange resource.
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.bg_color_orange));
                }
            }, content.indexOf(getString(R.string.privacy_policy)), content.indexOf(getString(R.string.privacy_policy)) + getString(R.string.privacy_policy).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String title = getString(R.string.privacy_policy_title);
            String rightBtnTxt =  getString(R.string.quit);
            String leftBtnTxt =  getString(R.string.agree_and_continue);

            Dialog dialog = DialogUtil.createTwoButtonDialog(this, title, style,
                    // Quit button listener - quit APP
                    new DialogUtil.DialogButtonListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining only logs and finishes this screen; the preference stays
                            // false, so the dialog returns on the next launch.
                            app.recordLog("Not agree privacy policy!");
                            finish();
                        }
                    },
                    rightBtnTxt,
                    // Agree button listener - Next
                    new DialogUtil.DialogButtonListener() {
                        // Once the flag is true, later launches skip the dialog entirely.
                        @Override
                        public void onClick(View v) {
                            // Save privacy policy agreed.
                            app.setBooleanPref("share_pref_privacy_policy_agreed", true);
                        }
                    },
                    leftBtnTxt);

            dialog.show();
        }
    }

    @Override
    public void onClick(View view)
    {
        // Skip and start take the same path: result code 2, then finish.
        switch (view.getId())
        {
            case R.id.btn_jump: // 跳过
            case R.id.guide_ib_start: // 开始进入
                this.setResult(2);
                finish();
                break;
        }
    }

    /**
     * 滑动页面适配器
     */
    public class GuidePageAdapter extends PagerAdapter
    {

        private List<View> items;

        public GuidePageAdapter(List<View> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // A null list counts as zero pages rather than throwing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The page view itself is the key object returned here, which is why isViewFromObject
            // can compare by identity.
            container.addView(items.get(position));
            return items.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same view that instantiateItem added for this position; the view stays
            // in items for reuse.
            container.removeView(items.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return (view == object);
        }

    }

    /**
     * 页面跳转监听器
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageSelected(int selectedPage)
        {
            // 改变小圆点的状态
            for (int i = 0; i < guideLayouts.length; i++)
            {
                // 设置当前点
                pointViews[selectedPage].setSelected(true);
                // For selectedPage 1 with two dots, dot 1 is set selected and dot 0 is cleared.
                // selectedPage must be below pointViews.length, which holds because pages and dots
                // share one count.
                if (selectedPage != i)
                {
                    pointViews[i].setSelected(false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }
    }
}
