/*
 * Lets the user choose one of three auto-answer modes for the focused watch, with three rows whose
 * icons mark the active mode. On create it shows the locally cached mode, then asks the network
 * service for the watch's current value; a valid reply replaces what is shown. A tap sends the new
 * mode only if it differs from the last confirmed one. The icons and the cache change only after a
 * positive reply, so the screen always shows a confirmed mode.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import app.model.WatchInfo;

import app.network.ResponseListener;

import net.minidev.json.JSONObject;

import app.util.JsonMessages;
import app.util.ToastHelper;

/**
 * 设置自动接听
 */
public class DeviceAutoAnswerActivity extends NormalActivity implements
		View.OnClickListener, ResponseListener {

	private TextView titleView;
	private ImageButton backButton;

	private RelativeLayout noAnswerLayout;
	private ImageView noAnswerIcon;;
	private RelativeLayout rightNowLayout;
	private ImageView rightNowIcon;
	private RelativeLayout afterAnswerLayout;
	private ImageView afterAnswerIcon;

	private WatchInfo userInfo;

	/**
	 * Holds the last mode that was shown and cached; changeSetting compares against it so that a
	 * tap which would change nothing is not sent.
	 */
	private String lastSetting;

	/**
	 * These are the values exchanged for the auto_answer setting: "0" means no auto-answer, "2"
	 * right now and "1" after a delay. Any other string matches none of the icon branches in
	 * applySetting.
	 */
	private final String noAnswerValue = "0";
	private final String rightNowValue = "2";
	private final String afterAnswerValue = "1";

	/**
	 * Starts as "1", but loadSetting overwrites it from the cache during onCreate.
	 */
	private String currentSetting = afterAnswerValue;

	/**
	 * The cache key is the watch id with "watch_auto_receive" appended, the same key applySetting
	 * writes. With no cached entry the default "1" is used.
	 */
	private void loadSetting() {
		// 读取本地保存的自动接听设置并显示
		currentSetting = app.getStringValue(
				app.getUserData().getFocusWatch().getWatchId() + "watch_auto_receive",
				afterAnswerValue);
		lastSetting = currentSetting;
		applySetting(currentSetting);
	}

	private void bindClicks() {
		backButton.setOnClickListener(this);
		noAnswerLayout.setOnClickListener(this);
		rightNowLayout.setOnClickListener(this);
		afterAnswerLayout.setOnClickListener(this);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(getText(R.string.setting_auto_answer));
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);

		noAnswerLayout = (RelativeLayout) findViewById(R.id.no_auto_answer);
		noAnswerIcon = (ImageView) findViewById(R.id.iv_no_auto_answer);

		rightNowLayout = (RelativeLayout) findViewById(R.id.auto_answer_rightnow);
		rightNowIcon = (ImageView) findViewById(R.id.iv_auto_answer_rightnow);

		afterAnswerLayout = (RelativeLayout) findViewById(R.id.auto_answer_after);
		afterAnswerIcon = (ImageView) findViewById(R.id.iv_auto_answer_after);
	}

	/**
	 * 请求手表方自动接听的选项设置
	 */
	private void requestSetting() {
		String watchId = app.getUserData().getFocusWatch().getWatchId();
		String[] keys = { "auto_answer" };
		// With no network service nothing is requested and the cached mode stays on screen.
		// onResponse handles CID 60052 as the reply that carries PL.auto_answer.
		if (app.getNetService() != null) {
			app.getNetService().requestWatchSetting(watchId, keys[0], this);
		}
	}

	/**
	 * 向手表发送自动接听的选项设置
	 */
	private void changeSetting(String setting) {
		// currentSetting takes the clicked value before the send so onResponse can apply it on
		// success. If the send fails, lastSetting and the icons keep the confirmed mode while
		// currentSetting holds the clicked one.
		currentSetting = setting;
		// Tapping the confirmed mode sends nothing. Example: with lastSetting "1", tapping
		// after-answer returns here, while tapping no-answer sends "0".
		if (currentSetting.equals(lastSetting)) {
			return;
		}

		if (app.getNetService() != null) {
			app.getNetService().sendWatchSetting(userInfo.getWatchId(), userInfo.getFamilyId(), "auto_answer",
					currentSetting, this);
		}
	}

	/**
	 * 显示当前自动接听设置并保存到本地
	 */
	private void applySetting(final String setting) {
		// Both fields move together so later taps compare against what is now displayed.
		currentSetting = setting;
		lastSetting = currentSetting;

		if (currentSetting.equals(noAnswerValue)) {
			noAnswerIcon.setImageResource(R.drawable.select_0);
			rightNowIcon.setImageResource(R.drawable.select_item_2);
			afterAnswerIcon.setImageResource(R.drawable.select_item_2);
		} else if (currentSetting.equals(rightNowValue)) {
			noAnswerIcon.setImageResource(R.drawable.select_item_2);
			rightNowIcon.setImageResource(R.drawable.select_0);
			afterAnswerIcon.setImageResource(R.drawable.select_item_2);
		} else if (currentSetting.equals(afterAnswerValue)) {
			noAnswerIcon.setImageResource(R.drawable.select_item_2);
			rightNowIcon.setImageResource(R.drawable.select_item_2);
			afterAnswerIcon.setImageResource(R.drawable.select_0);
		}
		// The value is cached even when it matched no branch. For example "3" leaves all three
		// icons unchanged but is still stored, and loadSetting reads it back next time.
		app.setValue(userInfo.getWatchId() + "watch_auto_receive", currentSetting);

	}

	@Override
	public void onResponse(final JSONObject req, final JSONObject resp) {
		int cmd_id = (Integer) resp.get("CID");

		switch (cmd_id) {
		// Any positive result code applies the pending currentSetting to the icons and the cache.
		// The codes -200, -201 or -202, and -12 each show their own toast, and other non-positive
		// codes do nothing.
		case 60032: {
			int statusCode = JsonMessages.getResultCode(resp);
			if (statusCode > 0) {
				applySetting(currentSetting);
			} else if (statusCode == -200) {
				ToastHelper.showMultilineToast(this,
						getString(R.string.phone_set_timeout), Toast.LENGTH_SHORT);
			}
			else if (statusCode == -201 || statusCode == -202)
			{
				ToastHelper.showMultilineToast(this,
						getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
			}
			else if(statusCode == -12)
			{
				ToastHelper.showMultilineToast(this,
						getString(R.string.set_error), Toast.LENGTH_SHORT);
			}
			break;
		}
		case 60052: {
			int statusCode = JsonMessages.getResultCode(resp);
			// Only result 1 counts as success here. A missing or empty auto_answer leaves the
			// displayed mode unchanged, and any other result code shows the network error toast.
			if (statusCode == 1) {
				JSONObject setting_lists = (JSONObject) resp
						.get("PL");
				String allowReceiveCallFromWatch = (String) setting_lists
						.get("auto_answer");

				if (allowReceiveCallFromWatch != null
						&& allowReceiveCallFromWatch.length() > 0) {
					// 以手表返回的值为准
					applySetting(allowReceiveCallFromWatch);

				}
			} else // request fail
			{
				/* 提示联网失败 */
				ToastHelper.showMultilineToast(this,
						getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_back:
			this.finish();
			break;
		case R.id.auto_answer_rightnow:
		case R.id.iv_auto_answer_rightnow:
			MiStatInterface.recordCountEvent("ButtonClick", "开启立即接听");
			// The right-now mode is sent only when isVersionSupported accepts userInfo with "T26".
			// Otherwise an update prompt is shown and nothing changes.
			if (app.isVersionSupported(userInfo, true, "T26"))
				changeSetting(rightNowValue);
			else
				ToastHelper.showTextToast(this, getText(R.string.please_update_new_version).toString());
			break;
		case R.id.auto_answer_after:
		case R.id.iv_auto_answer_after:
			MiStatInterface.recordCountEvent("ButtonClick", "开启25秒后自动接听");
			
			changeSetting(afterAnswerValue);
			break;

		case R.id.no_auto_answer:
		case R.id.iv_no_auto_answer:
			MiStatInterface.recordCountEvent("ButtonClick", "开启无自动接听");
			changeSetting(noAnswerValue);
			break;
		default:

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_answer);
		TorvetorApp app = (TorvetorApp) getApplication();
		userInfo = app.getUserData().getFocusWatch();
		// The order matters: the icons must exist before loadSetting, whose applySetting sets
		// their images, and userInfo must be set because applySetting reads its watch id.
		initViews();
		bindClicks();
		loadSetting();
		// The request runs after the cached value is shown, so a valid reply overwrites it.
		requestSetting();
	}

}
