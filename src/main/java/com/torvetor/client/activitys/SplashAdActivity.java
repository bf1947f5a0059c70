/*
 * Shows a locally stored advertisement image full screen during a countdown, then hands over to
 * MainActivity, starting it only if it is not already open. onCreate checks the ad id extra and
 * the decoded bitmap, and leaves at once if either is missing. It then reports a display event and
 * starts a DelayedTask that runs one tick per scheduling and reschedules itself until the
 * countdown reaches zero. Tapping the close view or the image stops the countdown first, so the
 * timer and a tap cannot both finish the activity.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import app.util.DelayedTask;

public class SplashAdActivity extends NormalActivity {
	private TextView closeTimerView;
	private ImageView adImageView;
	private String adId;
	/**
     *倒计时
     */
    private DelayedTask countDownTimer = null;

    /**
     * Ticks left before leaving; each tick subtracts one.
     */
    private int countdown = 5;
    private void startCountdown(int delay) {
        stopCountdown();
        countdown = delay;
        countDownTimer = new DelayedTask(1000, new Runnable() {
            @Override
            public void run() {
                // stopCountdown nulls this field, so a tick that fires after the countdown was
                // stopped does nothing.
                if (countDownTimer != null) {
                    countdown = countdown - 1;

                    closeTimerView.setText(getResources().getString(
                            R.string.adwebview_title1));

                    closeTimerView.invalidate();
                    // Using <= 0 also ends a countdown started at zero. For example,
                    // startCountdown(0) goes to -1 on the first tick and leaves.
                    if (countdown <= 0) {
                    	stopCountdown();
                        if (!app.isMainActivityOpen()) {
                        	startActivity(new Intent(SplashAdActivity.this, MainActivity.class));

                        }
                        SplashAdActivity.this.finish();

                    }
                    else{
                    	 // Each tick schedules the next one; without this the countdown would stop
                    	 // after a single step.
                    	 countDownTimer.forceSchedule();
                    }

                }
            }
        });

        countDownTimer.schedule();
    }

    private void stopCountdown() {
        if (countDownTimer != null) {
        	LogUtil.info("time is stop!");
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);
        setTintColor(getResources().getColor(R.color.black));

		app=(TorvetorApp) getApplication();

		Bitmap bitmap;

		Intent intent = getIntent();
		adId = intent.getStringExtra("adfilepath");
		if (adId == null || adId.equals("")) {
			app.recordLog("SplashAdActivity:adId=:" + adId);
			if (!app.isMainActivityOpen()) {
			startActivity(new Intent(SplashAdActivity.this, MainActivity.class));

			}
			SplashAdActivity.this.finish();
			return;
		}
		// The image is read from the ad image directory as the id plus ".jpg". A missing or
		// unreadable file gives null and takes the same exit as a missing id.
		bitmap = BitmapFactory.decodeFile(TorvetorApp.getAdImageDir() + "/"
				+ adId + ".jpg");
		if (bitmap == null) {
			app.recordLog("SplashAdActivity:bitmap=:" + bitmap);
			if (!app.isMainActivityOpen()) {
			startActivity(new Intent(SplashAdActivity.this, MainActivity.class));

			}
			SplashAdActivity.this.finish();
			return;
		}

		int adInterval = intent.getIntExtra("adInterval", 0);
		final String targetUrl = intent.getStringExtra("targetUrl");
		closeTimerView = (TextView) findViewById(R.id.closeTimer);
        closeTimerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	stopCountdown();
            	 app.recordLog("SplashAdActivity:tvCloseTimer:");
            	 if (!app.isMainActivityOpen()) {
                     startActivity(new Intent(SplashAdActivity.this, MainActivity.class));

                 }
                SplashAdActivity.this.finish();
            }
        });
		adImageView= (ImageView) findViewById(R.id.splashAd);
		adImageView.setImageBitmap(bitmap);
		adImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	stopCountdown();
                // Any exception while reporting or launching the web page falls back to the normal
                // exit to MainActivity.
                try {
					app.reportAd(2, app.getCurUser()
							.getFocusWatch().getEid(), adId);
				Intent it = new Intent(SplashAdActivity.this,
						AdWebViewActivity.class);
				if (targetUrl != null && !targetUrl.equals("")) {
					it.putExtra("targetUrl", targetUrl);
				} else {
					it.putExtra("targetUrl",
							"https://ad.example/ads/activity");
					}
				it.putExtra("activityType", 1);
				SplashAdActivity.this.startActivity(it);
				SplashAdActivity.this.finish();
				} catch (Exception e) {
					if (!app.isMainActivityOpen()) {
					startActivity(new Intent(SplashAdActivity.this, MainActivity.class));

					}
					SplashAdActivity.this.finish();
                }
            }
        });

		// For app type 2 the close view is hidden and image taps are removed, so only the
		// countdown can end the screen.
		if(app.getAppType()==2){
			closeTimerView.setVisibility(View.GONE);
			adImageView.setOnClickListener(null);

		}
		// A failed display report is ignored, so the ad still shows.
		try {
			 app.reportAd(1, app.getCurUser()
					.getFocusWatch().getEid(), adId);
		} catch (Exception e) {
		}


		// The tick count is adInterval divided by 1000. For example, 3000 gives 3 ticks, and 0 or
		// a missing extra gives the default 5. A value under 1000 gives 0, which ends after one
		// tick.
		if(adInterval==0){
			startCountdown(5);
		}else{
			closeTimerView.setText(getResources().getString(
	                    R.string.adwebview_title1));
			startCountdown(adInterval/1000);
		}

		app.setAdState(0);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountdown();
    }


	@Override
	public void onBackPressed() {
		LogUtil.info("SplashAdActivity onBackPressed");
	}


}
