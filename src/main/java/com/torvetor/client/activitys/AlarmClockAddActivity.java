/*
 * Lets the user create a new alarm or edit one passed in, then returns the alarm's fields to the
 * calling activity. onCreate seeds a working AlarmInfo from the "inTime" bundle or from defaults;
 * when editing, it also keeps a copy as the baseline. initViews then wires up the hour and minute
 * pickers, a repeat-mode dialog, a custom weekday dialog, a bell-chooser activity and a label
 * dialog. Choices are held in repeatMode, repeatDays and bellIndex, and fillAlarmData turns them
 * into AlarmInfo strings only when confirm is pressed. The result goes back under "outTime" with
 * the input's keys, using code 2 for a new alarm and 1 for a changed edit.
 */
package com.torvetor.client.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.views.CustomerPickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.AlarmInfo;
import app.model.WatchInfo;
import app.util.DialogFactory;
import app.util.TimeUtil;
import app.util.ToastHelper;

@SuppressLint("NewApi")
public class AlarmClockAddActivity extends NormalActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (TorvetorApp)this.getApplication();
		appService = app.getCurrentUser().getCurrentWatch();
		setContentView(R.layout.activity_alarmclock_add);
		((TextView)findViewById(R.id.tv_title)).setText(R.string.add_alarm_clock);
		View rl = findViewById(R.id.ly_title);
		RelativeLayout.LayoutParams tvParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
		tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl.setLayoutParams(tvParams);
		
		alarmData = new AlarmInfo();
		originalAlarmData = new AlarmInfo();
		Intent intent = getIntent();
		// When the caller supplies an "inTime" bundle the screen edits that alarm; without it the
		// screen adds a new one.
		Bundle data = intent.getBundleExtra("inTime");

		if (data != null){
			((TextView)findViewById(R.id.tv_title)).setText(R.string.modify_alarm_clock);
			alarmData.hour = data.getString("hour");
			alarmData.minute = data.getString("min");
			// Each field is also copied into originalAlarmData so isChanged can later compare
			// against what was received.
			originalAlarmData.hour = alarmData.hour;
			originalAlarmData.minute = alarmData.minute;

			alarmData.days = data.getString("days");
			originalAlarmData.days = alarmData.days;

			alarmData.onOff = data.getString("onoff");
			originalAlarmData.onOff = alarmData.onOff;

			alarmData.selectId = data.getString("selectid");
			originalAlarmData.selectId = alarmData.selectId;
			
			alarmData.bell = data.getString("bell");
			originalAlarmData.bell = alarmData.bell;
			// A missing bell falls back to bell 1; a non-numeric bell or selectid string makes
			// parseInt throw.
			if (alarmData.bell == null) {
				bellIndex = 1;
			} else {
				bellIndex = Integer.parseInt(alarmData.bell);
			}

			repeatMode = Integer.parseInt(alarmData.selectId);
			// days holds eight comma-separated flags (15 characters), and substring(2, 15) drops
			// the first flag and its comma. For example, "1,1,1,1,1,1,0,0" gives "1,1,1,1,1,0,0",
			// and a shorter days string throws here.
			repeatDays = alarmData.days.substring(2, 15);
			
			alarmData.timeId = data.getString("timeid");
			originalAlarmData.timeId = alarmData.timeId;
			
			editMode = 1;
		}
		else {
			// Add-mode defaults are a weekday repeat at 07:20, bell "1", switched on.
			// alarmData.days stays null until fillAlarmData runs on confirm. bellIndex is not set
			// here, so its field initial value, not alarmData.bell, is what confirm writes back.
			repeatDays = "1,1,1,1,1,0,0";
			alarmData.hour = "07";
			alarmData.minute = "20";
			alarmData.selectId = "2";
			alarmData.bell = "1";
			alarmData.timeId = TimeUtil.createTimeId();
			alarmData.onOff = "1";

			editMode = 2;
			repeatMode = 2;
		}
		initViews();
	}

	/**
	 * True for any non-edit mode, and in edit mode when hour, minute, days, selectId or bell
	 * differs from the received values. onOff and timeId are not compared, and days, selectId and
	 * bell must already be filled by fillAlarmData.
	 */
	private boolean isChanged(){
		return (editMode != 1
		|| !( alarmData.hour.equals(originalAlarmData.hour)
			&& alarmData.minute.equals(originalAlarmData.minute)
			&& alarmData.days.equals(originalAlarmData.days)
			&& alarmData.selectId.equals(originalAlarmData.selectId)
			&& alarmData.bell.equals(originalAlarmData.bell)));
	}

	private WatchInfo appService;
	private AlarmInfo alarmData;
	/**
	 * Snapshot of the incoming alarm in edit mode; it stays empty in add mode.
	 */
	private AlarmInfo originalAlarmData;

	private CustomerPickerView hourPicker;
	private CustomerPickerView minutePicker;
	private ImageButton cancelButton;
	private ImageButton confirmButton;
	private View pickerLayout;
	private View resetView;
	private View bellsView;
	private View markView;
	private TextView hourText;
	private TextView minuteText;
	private TextView resetDetailText;
	private TextView markDetailText;
	private TextView bellsDetailText;
	
	/**
	 * Values 1, 2 and 3 are the presets offered in the repeat dialog, and 4 is a custom weekday
	 * set held in repeatDays.
	 */
	private int repeatMode = 2;
	private int bellIndex = 2;
	/**
	 * Seven comma-separated 0/1 flags, one per day in the order of the week_fn labels, e.g.
	 * "1,1,1,1,1,0,0".
	 */
	private String repeatDays = "";
	private String markName = "";
	/**
	 * 1 when editing an incoming alarm, 2 when adding; onClick uses it to pick the result code.
	 */
	private int editMode = 0;


	/**
	 * Turns repeatMode into the eight-flag days string, whose leading flag is 0 only for mode 1.
	 */
	private void fillAlarmData() {
		if (repeatMode == 1) {
			alarmData.days = "0,0,0,0,0,0,0,0";
		} else if (repeatMode == 2) {
			alarmData.days = "1,1,1,1,1,1,0,0";
		} else if (repeatMode == 3) {
			alarmData.days = "1,1,1,1,1,1,1,1";
		} else if (repeatMode == 4) {
			// A custom set equal to a preset is folded into mode 2 or 3. So "1,1,1,1,1,0,0" in
			// mode 4 yields selectId "2" and days "1,1,1,1,1,1,0,0", the same as picking the
			// preset.
			if ("1,1,1,1,1,0,0".equals(repeatDays))
				repeatMode = 2;
			else if ("1,1,1,1,1,1,1".equals(repeatDays))
				repeatMode = 3;
			alarmData.days = "1," + repeatDays;
		}
		alarmData.selectId = Integer.toString(repeatMode);
		alarmData.bell = Integer.toString(bellIndex);
		// timeId is regenerated on every confirm, also when editing.
		alarmData.timeId = TimeUtil.createTimeId();
	}

	private void initViews() {
		findViewById(R.id.iv_title_back).setVisibility(android.view.View.GONE);
		cancelButton = (ImageButton) findViewById(R.id.iv_title_cancel);
		cancelButton.setVisibility(android.view.View.VISIBLE);
		cancelButton.setOnClickListener(this);
		Drawable drawable = getResources().getDrawable(R.drawable.btn_cancel_selector);
		cancelButton.setBackground(drawable);

		confirmButton = (ImageButton) findViewById(R.id.iv_title_menu);
		confirmButton.setVisibility(android.view.View.VISIBLE);
		confirmButton.setOnClickListener(this);
		Drawable d = getResources().getDrawable(R.drawable.btn_confirm_selector);
		confirmButton.setBackground(d);

		pickerLayout = findViewById(R.id.add_alarm_picker_view);

		resetView = findViewById(R.id.alarm_reset);
		// Offers the four repeat choices with the current repeatMode preselected; the handler
		// treats index 4 as custom and 1 to 3 as presets.
		OnClickListener resetViewListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<String> items = new ArrayList<String>();

				items.add(AlarmClockAddActivity.this.getText(R.string.device_alarm_reset_1).toString());
				items.add(AlarmClockAddActivity.this.getText(R.string.device_alarm_reset_2).toString());
				items.add(AlarmClockAddActivity.this.getText(R.string.device_alarm_reset_3).toString());
				items.add(AlarmClockAddActivity.this.getText(R.string.custom).toString());
				
				DialogFactory.createSingleChoiceDialog(AlarmClockAddActivity.this,
						items,
						new DialogFactory.IndexListener() {

							@Override
							public void onIndexSelected(View v, int index) {
								// applyResetPreset overwrites repeatDays only for 1 to 3, so
								// choosing custom keeps the previous flags as the weekday dialog's
								// starting selection.
								applyResetPreset(index);
								if (index != 4) {

									repeatMode = index;
									handleResetChoice(repeatMode);
								} else {

									// repeatMode is not set to 4 here; it changes only once the
									// weekday dialog is confirmed with at least one day.
									handleResetChoice(4);
								}
							}
						}, repeatMode).show();
			}
		};
		resetView.setOnClickListener(resetViewListener);
		
		bellsView = findViewById(R.id.alarm_bells);
		OnClickListener bellsViewListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the bell chooser with the current bellIndex; its reply arrives in
				// onActivityResult under request code 3.
				Intent bellIntent = new Intent(AlarmClockAddActivity.this, AlarmClockBellActivity.class);
				Bundle bellBundle = new Bundle();
				bellBundle.putInt("bell", bellIndex);
				bellIntent.putExtra("bell", bellBundle);
				startActivityForResult(bellIntent, 3);
			}
		};
		bellsView.setOnClickListener(bellsViewListener);
		
		markView = findViewById(R.id.alarm_mark);
		OnClickListener markViewListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cancel listener does nothing, and confirm stores the text in markName and
				// shows it; markName is only displayed on this screen.
				DialogFactory.createInputDialog(AlarmClockAddActivity.this,
						AlarmClockAddActivity.this.getText(R.string.device_alarm_input_name).toString(),
						new DialogFactory.InputListener() {

							@Override
							public void onInput(View v, String submitStr) {

							}
						}, getText(R.string.cancel).toString(), new DialogFactory.InputListener() {

							@Override
							public void onInput(View v, String submitStr) {
								markName = submitStr;
								markDetailText.setText(markName);
							}
						}, getText(R.string.confirm).toString()).show();

			}
		};
		markView.setOnClickListener(markViewListener);
		
		
		hourPicker = (CustomerPickerView) findViewById(R.id.start_hour_pv);
		hourPicker.setMarginAlphaValue(3.8f, "H");
		minutePicker = (CustomerPickerView) findViewById(R.id.start_min_pv);
		minutePicker.setMarginAlphaValue(3.8f, "M");
		List<String> hourArray = new ArrayList<String>();
		List<String> minArray = new ArrayList<String>();
		// Entries are zero-padded two-digit strings whose list position equals their value. That
		// lets setSelected below use the parsed hour or minute as an index, e.g. "07" selects
		// position 7.
		for (int i = 0; 24 > i; ++i)
			hourArray.add(((i < 10) ? "0" : "") + i);
		for (int i = 0; 60 > i; ++i)
			minArray.add(((i < 10) ? "0" : "") + i);
		hourPicker.setData(hourArray);
		hourPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener() {
			@Override
			public void onSelect(String text) {
				// Each selection writes the picker text straight into alarmData, so fillAlarmData
				// does nothing for hour and minute.
				alarmData.hour = text;
			}
		});
		// Integer.valueOf throws if the incoming hour is not numeric.
		hourPicker.setSelected(Integer.valueOf(alarmData.hour).intValue());
		minutePicker.setData(minArray);
		minutePicker.setOnSelectListener(new CustomerPickerView.OnSelectListener() {
			@Override
			public void onSelect(String text) {
				alarmData.minute = text;
			}
		});
		minutePicker.setSelected(Integer.valueOf(alarmData.minute).intValue());
		findViewById(R.id.add_alarm_picker_view).getBackground().getMinimumHeight();
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		
		// Unit label offsets are designed for a 1080px-wide screen and scaled for other widths
		hourText = (TextView) findViewById(R.id.start_hour_pv_hour);
		// At w = 720 the left padding is 720*48/1080 = 32 plus (720 - 11)/4 = 177, giving 209. At
		// 1080 both branches give 48 + 1063/4 = 313.
		if (w != 1080)
			hourText.setPadding(w* 48/1080 + (int)((w - w* 17/1080)/4), 0, 0, 0);
		else
			hourText.setPadding(48 + (int)((w - 17)/4), 0, 0, 0);
		hourText.setTextColor(this.getResources().getColor(R.color.bg_color_orange));
		
		minuteText = (TextView) findViewById(R.id.start_min_pv_min);
		// Measured from the right-hand quarter: at w = 720 it is 720 - 177 + 18 = 561, and at 1080
		// it is 1080 - 265 + 28 = 843.
		if (w != 1080)
			minuteText.setPadding((w - (int)((w - w* 17/1080)/4)) + w* 28/1080, 0, 0, 0);
		else
			minuteText.setPadding(w - (int)((w - 17)/4) + 28, 0, 0, 0);
		minuteText.setTextColor(this.getResources().getColor(R.color.bg_color_orange));
		
		resetDetailText = (TextView) findViewById(R.id.tv_alarm_reset_detail);
		markDetailText = (TextView) findViewById(R.id.tv_alarm_mark_detail);
		bellsDetailText = (TextView) findViewById(R.id.tv_alarm_bells_detail);
		
		// Renders the initial repeat and bell choices; both calls also reassign repeatMode and
		// bellIndex to the same values.
		showResetDetail(repeatMode);
		showBell(bellIndex);
		
		findViewById(R.id.layer_waiting);
	}

	/**
	 * Shows the label for a repeat choice and records it in repeatMode. A negative index only
	 * toasts, and indexes outside 1 to 4 set repeatMode but leave the text as is.
	 */
	private void showResetDetail(int index) {
		
		if (index < 0) {
			
			ToastHelper.showToast(AlarmClockAddActivity.this, "No Radio Button is selected", Toast.LENGTH_SHORT);
		
		} else {
			repeatMode = index;		

			if (index == 1) {

				resetDetailText.setText(R.string.device_alarm_reset_1);
			} else if (index == 2) {

				resetDetailText.setText(R.string.device_alarm_reset_2);
			} else if (index == 3) {

				resetDetailText.setText(R.string.device_alarm_reset_3);
			} else if (index == 4) {
				// A custom set that matches a preset is labelled as that preset.
				if ("1,1,1,1,1,0,0".equals(repeatDays)) {
					resetDetailText.setText(R.string.device_alarm_reset_2);
				} else if ("1,1,1,1,1,1,1".equals(repeatDays)) {
					resetDetailText.setText(R.string.device_alarm_reset_3);
				} else {
					// Reads the flags at even positions 0, 2 … 12, so repeatDays needs at least 13
					// characters. Positions map to week_1 through week_6, then week_0 last. E.g.
					// "1,0,1,0,0,0,1" shows the custom label followed by week_1, week_3 and
					// week_0.
					resetDetailText.setText(getResources().getString(R.string.custom) + ":"
							+ (repeatDays.substring(0, 1).equals("1") ? " " + getText(R.string.week_1) : "")
							+ (repeatDays.substring(2, 3).equals("1") ? " " + getText(R.string.week_2) : "")
							+ (repeatDays.substring(4, 5).equals("1") ? " " + getText(R.string.week_3) : "")
							+ (repeatDays.substring(6, 7).equals("1") ? " " + getText(R.string.week_4) : "")
							+ (repeatDays.substring(8, 9).equals("1") ? " " + getText(R.string.week_5) : "")
							+ (repeatDays.substring(10, 11).equals("1") ? " " + getText(R.string.week_6) : "")
							+ (repeatDays.substring(12, 13).equals("1") ? " " + getText(R.string.week_0) : ""));
				}
			}
		}
	}
	
	/**
	 * Indexes other than 1 to 3 leave repeatDays untouched.
	 */
	private void applyResetPreset(int index) {
		if (index == 1)
			repeatDays = "0,0,0,0,0,0,0";
		else if (index == 2)
			repeatDays = "1,1,1,1,1,0,0";
		else if (index == 3)
			repeatDays = "1,1,1,1,1,1,1";
	}
	
	private void handleResetChoice(int index) {
		
		// Presets make the picker layout visible and update the label.
		if (index == 1 || index == 2 || index == 3) {
			pickerLayout.setVisibility(View.VISIBLE);
			showResetDetail(index);
		}
		else if (index == 4) {
			ArrayList<String> items = new ArrayList<String>();

			items.add(AlarmClockAddActivity.this.getText(R.string.week_fn_1).toString());
			items.add(AlarmClockAddActivity.this.getText(R.string.week_fn_2).toString());
			items.add(AlarmClockAddActivity.this.getText(R.string.week_fn_3).toString());
			items.add(AlarmClockAddActivity.this.getText(R.string.week_fn_4).toString());
			items.add(AlarmClockAddActivity.this.getText(R.string.week_fn_5).toString());
			items.add(AlarmClockAddActivity.this.getText(R.string.week_fn_6).toString());
			items.add(AlarmClockAddActivity.this.getText(R.string.week_fn_7).toString());

			// The current flags are passed without commas as the dialog's initial state, e.g.
			// "1,1,1,1,1,0,0" becomes "1111100"; the cancel listener does nothing.
			DialogFactory.createWeekDayDialog(
					AlarmClockAddActivity.this,
					items,
					AlarmClockAddActivity.this.getText(R.string.device_alarm_reset).toString(),
					new DialogFactory.InputListener() {

						@Override
						public void onInput(View v, String submitStr) {

						}
					}, getText(R.string.cancel).toString(), new DialogFactory.InputListener() {

						@Override
						public void onInput(View v, String submitStr) {
							// An all-zero selection is refused with a toast, leaving repeatDays
							// and repeatMode as they were.
							if (!submitStr.equals("0,0,0,0,0,0,0")) {
								
								// repeatDays must be set before showResetDetail(4), which builds
								// the label from it.
								repeatDays = submitStr;
								showResetDetail(4);
								repeatMode = 4;
								
							} else {
								ToastHelper.showTextToast(AlarmClockAddActivity.this,
										getResources().getString(R.string.invalid_setting));
							}
						}
					}, getText(R.string.confirm).toString(), 
					repeatDays.replace(",", "")).show();
		}
		
	}
	
	/**
	 * Records a bell index and shows its name for 1 to 8. A negative value only toasts and leaves
	 * bellIndex unchanged, while other values are stored without changing the text.
	 */
	private void showBell(int mBell) {
		if (mBell < 0) {	
			ToastHelper.showToast(AlarmClockAddActivity.this, "No bell selected", Toast.LENGTH_SHORT);
			return;
		}
		bellIndex = mBell;

		if (mBell == 1) {

			bellsDetailText.setText(this.getResources().getString(R.string.default_ring_1));
		}else if (mBell == 2) {

			bellsDetailText.setText(this.getResources().getString(R.string.default_ring_2));
		}else if (mBell == 3) {

			bellsDetailText.setText(this.getResources().getString(R.string.default_ring_3));
		}else if (mBell == 4) {

			bellsDetailText.setText(this.getResources().getString(R.string.default_ring_4));
		}else if (mBell == 5) {

			bellsDetailText.setText(this.getResources().getString(R.string.default_ring_5));
		}else if (mBell == 6) {

			bellsDetailText.setText(this.getResources().getString(R.string.default_ring_6));
		}else if (mBell == 7) {

			bellsDetailText.setText(this.getResources().getString(R.string.default_ring_7));
		}else if (mBell == 8) {

			bellsDetailText.setText(this.getResources().getString(R.string.default_ring_8));
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the bell chooser's reply with result code 3 is read; it must carry a "bell_select"
		// bundle holding an int "bell".
		if (resultCode == 3 && 3 == requestCode) {
			Bundle bundle = data.getBundleExtra("bell_select");			
			bellIndex = bundle.getInt("bell");
			showBell(bellIndex);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		// Cancel finishes without setResult, so the caller gets the default cancelled result.
		if (cancelButton == v) {		
			finish();
		}else if (confirmButton == v) {
			// A custom repeat with no days is refused and the screen stays open.
			if(repeatMode == 4 && (repeatDays.equals("0,0,0,0,0,0,0") || repeatDays.equals(""))){
				ToastHelper.showToast(AlarmClockAddActivity.this, getString(R.string.set_silence_time_error1),
						Toast.LENGTH_SHORT);
				return;
			}
			
			// days is cleared first; for a repeatMode outside 1 to 4, fillAlarmData leaves it
			// empty.
			alarmData.days = "";
			fillAlarmData();

			Intent outIntent = new Intent();
			Bundle outBundle = new Bundle();
			outBundle.putString("hour", alarmData.hour);
			outBundle.putString("min", alarmData.minute);
			outBundle.putString("days", alarmData.days);
			outBundle.putString("onoff", alarmData.onOff);
			outBundle.putString("selectid", alarmData.selectId);
			outBundle.putString("bell", alarmData.bell);
			outBundle.putString("timeid", alarmData.timeId);

			// Uses the same keys as the "inTime" input bundle, so the caller can read both the
			// same way.
			outIntent.putExtra("outTime", outBundle);

			// Result 2 for a new alarm and 1 for an edit that isChanged. An unchanged edit
			// finishes with no result set, so the caller sees it as cancelled.
			if (editMode == 2)
				setResult(2, outIntent);
			else if (editMode == 1 && isChanged()){
				setResult(1, outIntent);
			}
			finish();
		}
	}
	
	ArrayList<File> tempFiles = new ArrayList<File>();
	 
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();		 
		 // The pickers are only assigned in initViews, hence the null checks before release.
		 if (hourPicker != null){
			  hourPicker.release();
		  }
		  if (minutePicker != null){
			  minutePicker.release();
		  }
	 }
}
