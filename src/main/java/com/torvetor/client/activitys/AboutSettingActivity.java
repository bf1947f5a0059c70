/*
 * Shows the watch "about" settings screen, with entries that open user info, offline maps,
 * developer options and system update. It also holds a hidden tap sequence that reveals the
 * developer entry. Taps on openDevView go to handleDevTap. On the eighth tap it shows the
 * developer entry and stores "has_open_dev" as 1. initViews reads that stored flag, so the entry
 * stays visible on later visits and further taps are ignored. onResume recomputes the update badge
 * each time the screen returns to the foreground.
 */
package com.torvetor.client.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;

import app.util.ToastHelper;

/**
 * 设置-关于手表
 */
public class AboutSettingActivity extends NormalActivity implements View.OnClickListener {

	/**
	 * Counts unlock taps for this activity instance only; onCreate resets it to 0, so an
	 * unfinished sequence starts over on a new screen.
	 */
	private int devTapCount = 0;
	private Toast devToast;
	private View backView;
	private View userInfoView;
	private View offlineMapView;
	private View devOptView; //开发者选项
	private View checkUpdateView;
	private View openDevView;
	private ImageView devDivideImage;
	private ImageView updateBadgeImage;

	/**
	 * Content updates are checked first and the system count is only queried when that one is
	 * zero; either count above zero makes the result true.
	 */
	private boolean hasUpdateAvailable() {
		int contentUpdateNumber = app.getContentUpdateCount(this, true, true, false);
		if (contentUpdateNumber > 0) {
			return true;
		}
		int systemUpdateNumber = app.getSystemUpdateCount(this, true, false);
		if (systemUpdateNumber > 0) {
			return true;
		}
		return false;
	}

	private void initViews() {
		backView = findViewById(R.id.iv_title_back);
		backView.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(this.getText(R.string.setting_watch_about));
		userInfoView = findViewById(R.id.setting_user_info);
		userInfoView.setOnClickListener(this);
		offlineMapView = findViewById(R.id.offline_map_download);
		offlineMapView.setOnClickListener(this);
		devOptView = findViewById(R.id.dev_opt_settings);
		devOptView.setOnClickListener(this);
		devDivideImage = (ImageView)findViewById(R.id.dev_divide);
		checkUpdateView = findViewById(R.id.setting_check_update);
		checkUpdateView.setOnClickListener(this);
		updateBadgeImage = (ImageView)findViewById(R.id.iv_have_update);
		openDevView = findViewById(R.id.open_dev_view);
		openDevView.setOnClickListener(this);
		
		// A stored value of 1 means the developer entry was unlocked before, so it is shown right
		// away.
		int hasOpenYet = app.getIntValue("has_open_dev", 0);
		if(hasOpenYet == 1) {
			devOptView.setVisibility(View.VISIBLE);
			devDivideImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tap 3 shows the open_dev_tips text. Taps 4 to 8 show (count - 3) followed by the R.string.ci
	 * text, so tap 5 shows 2 and tap 8 shows 5. Other taps show nothing.
	 */
	private void handleDevTap() {
		devTapCount++;
		if (devTapCount == 3) {
			ToastHelper.showTextToast(this, this.getText(R.string.open_dev_tips).toString());
		} else if (devTapCount >= 4 && devTapCount <= 8) {
			if (devToast != null) {
				devToast.cancel();
			}
			ToastHelper.showTextToast(this, (devTapCount - 3) + this.getText(R.string.ci).toString());
		}
		// Unlocking happens only at exactly 8, and the flag is persisted so the unlock survives
		// restarts.
		if (devTapCount == 8) {
			devOptView.setVisibility(View.VISIBLE);			
			devDivideImage.setVisibility(View.VISIBLE);
			app.setIntValue("has_open_dev", 1);
		}
	}

	@Override
	public void onClick(View v) {
		if (backView == v) {
			finish();
		} else if (userInfoView == v) {
			Intent intent = new Intent(this, UserInfoActivity.class);
			startActivity(intent);
		} else if (offlineMapView == v) {
			Intent intent = new Intent(this, OffLineMapMainActivity.class);
			startActivity(intent);
		} else if (devOptView == v) {
			Intent intent = new Intent(this, DevOptActivity.class);
			startActivity(intent);
		} else if (checkUpdateView == v) {
			// The update screen is started as a new task and gets SystemUpdateType -1 and
			// CheckUpdate 1 as extras.
			Intent intent = new Intent(this, SystemUpdateActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("SystemUpdateType", -1);
			intent.putExtra("CheckUpdate", 1);
			startActivity(intent);
		} else if (openDevView == v) {
			// The stored flag is read again on each tap, so once the entry is unlocked the counter
			// never advances.
			int hasOpenYet = app.getIntValue("has_open_dev", 0);
			if(hasOpenYet == 0) {
				handleDevTap();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_setting);
		devTapCount = 0;
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// INVISIBLE hides the badge but keeps its layout space, unlike GONE.
		if(updateBadgeImage != null) {
			if(hasUpdateAvailable()) {
				updateBadgeImage.setVisibility(View.VISIBLE);
			}
			else {
				updateBadgeImage.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
