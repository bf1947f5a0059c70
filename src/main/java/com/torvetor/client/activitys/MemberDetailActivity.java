/*
 * Shows one watch member's profile (name, sex, birthday, height, weight, head image, QR entry) and
 * lets an admin edit it. Each edit updates the shared member object, refreshes its view and sends
 * that one field through the network service; results come back through onRequestResult, which
 * keys on the response cid. A failed result there restores the member from ContactDao and redraws.
 * The head image goes camera or gallery, then crop, then a hashed cache file and a Base64 upload.
 * The profileEdited flag keeps a late server profile reply from overwriting local edits.
 */
package com.torvetor.client.activitys;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.views.CustomerPickerView;
import com.torvetor.client.views.CustomerPickerView.OnSelectListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.chat.ContactDao;
import app.chat.UserRelationDao;
import app.dialog.HistoryTraceDialog;
import app.dialog.HistoryTraceDialog.ConfirmListener;
import app.model.FamilyGroup;
import app.model.RequestState;
import app.model.WatchInfo;

import display.ScreenHelper;
import app.network.ResponseListener;

import app.util.DialogFactory;
import app.util.DialogFactory.IndexListener;
import app.util.DialogFactory.InputListener;
import app.util.FileUtil;
import app.util.HashUtil;
import app.util.ImageLoader;
import app.util.JsonMessages;
import app.util.TimeUtil;
import app.util.ToastHelper;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class MemberDetailActivity extends NormalActivity implements OnClickListener, ResponseListener,
		ConfirmListener
{
	private ImageButton backButton;
	private ImageView headImage;
	private TextView nameText;
	private View nameLine;
	private ImageView nameEditIcon;
	private TextView sexText;
	private View sexLine;
	private TextView birthdayText;
	private View birthdayLine;

	private TextView heightText;
	private View lineHeight;

	private TextView weightText;
	private View lineWeight;

	private View qrCodeLine;

	/**
	 * Both the bottom-sheet birthday dialog and initBirthdayPicker assign these fields, so they
	 * point at whichever layout was bound last; onDestroy releases the three date pickers.
	 */
	private CustomerPickerView yearPicker, monthPicker, dayPicker, heightPicker;
	private TextView yearText, monthText, dayText;

	LayoutInflater layoutInflater;

	String groupId, eid;
	WatchInfo member;
	private ArrayList<FamilyGroup> groupList;

	/**
	 * Working birthday parts as zero-padded strings, edited live by the pickers. The defaults
	 * apply only when the member has no stored birthday.
	 */
	private String birthYear = "2012";
	private String birthMonth = "12";
	private String birthDay = "12";

	/**
	 * Picker selections as strings. They start as a Double's toString, such as "110.0", and become
	 * plain integers such as "110" once a row is picked; both forms parse with Double.valueOf.
	 */
	private String heightValue;
	private String weightValue;
	/**
	 * Progress dialog shown during a head upload. It is created in onCreate after refreshView, and
	 * the upload result handlers dismiss it.
	 */
	private HistoryTraceDialog loadingDialog;

	/**
	 * Sequence number of the last head-upload request, so onRequestResult can tell that reply
	 * apart from other replies with the same cid.
	 */
	private int uploadRequestId;
	private static final int TAKE_PICTURE = 2;
	private static final int PICTURE_PICK = 1;
	private static final int PICTURE_CUT = 3;
	/**
	 * Camera output file, kept between startCamera and onActivityResult so the captured image can
	 * be found again.
	 */
	private File captureFile = null;
	/**
	 * Crop output file, set in startCrop and read back in handleCropResult.
	 */
	private File cropFile = null;
	private BroadcastReceiver refreshReceiver = null;
	/**
	 * Set by every local edit. It makes onRequestResult ignore the delayed profile reply so the
	 * edits are not replaced by older server data.
	 */
	private boolean profileEdited = false;

	/**
	 * Raw bytes of the latest cropped head image, passed to uploadHeadImage.
	 */
	byte[] headBytes = null;

	/**
	 * The day must not exceed the month's length. February has 29 days when the year divides by 4,
	 * April, June, September and November have 30, and the rest have 31. For example, "2013",
	 * "02", "29" gives 28 days, so the result is false. Inputs must be numeric strings, or
	 * Integer.valueOf throws.
	 */
	private boolean isValidDate(String tyear, String tmonth, String day)
	{
		int year = Integer.valueOf(tyear);
		int month = Integer.valueOf(tmonth);
		int dayCount = 30;
		if (month == 2)
		{
			dayCount = (year % 4 == 0) ? 29 : 28;
		}
		else if (month == 4 || month == 6 || month == 9 || month == 11)
		{
			dayCount = 30;
		}
		else
			dayCount = 31;

		int d = Integer.valueOf(day);
		return d <= dayCount;
	}

	/**
	 * Same month-length rule as isValidDate, returning the count so the day picker can be rebuilt.
	 * For example, "2016", "02" gives 29 and "2015", "11" gives 30.
	 */
	private int daysInMonth(String tyear, String tmonth)
	{
		int year = Integer.valueOf(tyear);
		int month = Integer.valueOf(tmonth);
		int dayCount = 30;
		if (month == 2)
		{
			dayCount = (year % 4 == 0) ? 29 : 28;
		}
		else if (month == 4 || month == 6 || month == 9 || month == 11)
		{
			dayCount = 30;
		}
		else
			dayCount = 31;

		return dayCount;
	}

	/**
	 * Builds an angle-bracketed text from the sequence number, the current user's eid, the fixed
	 * tag G202, and the operation, gid and timestamp joined by '@'. For example, seq 5, user E1,
	 * op 2, gid G9 and time T gives "<5,E1,G202,2@G9@T>". The eid argument is not read; the user
	 * eid always comes from getCurUser.
	 */
	private String buildSmsText(int groupOpt, int seqNum, String eid, String gid, String timestamp)
	{
		StringBuilder sb = new StringBuilder();
		String seqString = Integer.valueOf(seqNum).toString();
		String operation = Integer.valueOf(groupOpt).toString();
		sb.append("<").append(seqString).append(",").append(getApp().getCurUser().getEid()).append(",");
		sb.append("G202").append(",");
		sb.append(operation).append("@").append(gid).append("@").append(timestamp).append(">");

		return sb.toString();
	}

	/**
	 * Binds the date pickers to views in the activity's own layout, unlike showBirthdayDialog,
	 * which binds them inside the dialog. The unit labels are padded to 3/10, 6/10 and 9/10 of the
	 * screen width, vertically centred on the picker background's minimum height less 17px.
	 */
	private void initBirthdayPicker()
	{
		yearPicker = (CustomerPickerView) findViewById(R.id.year_pv);
		yearPicker.setMarginAlphaValue(3.8f, "H");
		monthPicker = (CustomerPickerView) findViewById(R.id.month_pv);
		monthPicker.setMarginAlphaValue(3.8f, "H");
		dayPicker = (CustomerPickerView) findViewById(R.id.day_pv);
		dayPicker.setMarginAlphaValue(3.8f, "H");

		View pickBackView = findViewById(R.id.birthday_picker_view);

		int toolWidth = ScreenHelper.getInstance(getApplicationContext()).getScreenWidth();
		int cellHeight = pickBackView.getBackground().getMinimumHeight();

		yearText = (TextView) findViewById(R.id.tv_year_pv);
		yearText.setPadding(toolWidth * 3 / 10, cellHeight / 2 - 17, 0, 0);
		yearText.setTextColor(0xffdf5600);

		monthText = (TextView) findViewById(R.id.tv_month_pv);
		monthText.setPadding(toolWidth * 6 / 10, cellHeight / 2 - 17, 0, 0);
		monthText.setTextColor(0xffdf5600);

		dayText = (TextView) findViewById(R.id.tv_day_pv);
		dayText.setPadding(toolWidth * 9 / 10, cellHeight / 2 - 17, 0, 0);
		dayText.setTextColor(0xffdf5600);

		List<String> yearList = new ArrayList<String>();
		List<String> monthList = new ArrayList<String>();
		List<String> dayList = new ArrayList<String>();

		// Years 1900 to 2016 inclusive, 117 rows, so a row index is year minus 1900.
		for (int i = 1900; i < 2017; i++)
		{
			yearList.add(((i < 10) ? "0" : "") + i);
		}

		// Months 01 to 12 and days 01 to 31, zero-padded so the values join directly into an
		// eight-digit yyyyMMdd string.
		for (int i = 1; i < 13; i++)
		{
			monthList.add(((i < 10) ? "0" : "") + i);
		}

		for (int i = 1; i < 32; i++)
		{
			dayList.add(((i < 10) ? "0" : "") + i);
		}

		yearPicker.setData(yearList);
		yearPicker.setOnSelectListener(new OnSelectListener()
		{
			@Override
			public void onSelect(String text)
			{
				birthYear = text;
				updateBirthdayText();
			}
		});
		// The selection index is derived from the value, for example 2012 minus 1900 gives row
		// 112. A birth year outside 1900 to 2016 would give an index outside the list.
		yearPicker.setSelected(Integer.valueOf(birthYear) - 1900);

		monthPicker.setData(monthList);
		monthPicker.setOnSelectListener(new OnSelectListener()
		{

			@Override
			public void onSelect(String text)
			{
				birthMonth = text;
				updateBirthdayText();
			}
		});
		monthPicker.setSelected(Integer.valueOf(birthMonth) - 1);

		dayPicker.setData(dayList);
		dayPicker.setOnSelectListener(new OnSelectListener()
		{

			@Override
			public void onSelect(String text)
			{
				birthDay = text;
				updateBirthdayText();
			}
		});
		dayPicker.setSelected(Integer.valueOf(birthDay) - 1);

	}

	/**
	 * Rebuilds every field from member. It runs from onCreate, from the refresh broadcast, and
	 * after failed saves, so it must cope with being called repeatedly; it rebinds listeners each
	 * time.
	 */
	private void refreshView()
	{
		((TextView) findViewById(R.id.tv_title)).setText(member.getNickName());
		layoutInflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		copyMember(member, member);
		// Heights under 60 are replaced by 110 and weights under 8 by 18. This keeps the picker
		// index (value minus 60, or value minus 8) non-negative and inside the lists.
		if (member.getHeight() < 60)
		{
			member.setHeight(110.0);
		}

		if (member.getWeight() < 8)
		{
			member.setWeight(18.0);
		}

		// The stored birthday is read as yyyyMMdd by position, so it needs at least eight
		// characters. For example, "20120512" gives 2012, 05 and 12.
		if (member.getBirthday() != null)
		{
			String bstr = member.getBirthday();
			birthYear = bstr.substring(0, 4);
			birthMonth = bstr.substring(4, 6);
			birthDay = bstr.substring(6, 8);
		}

		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);

		headImage = (ImageView) findViewById(R.id.iv_head);
		headImage.setOnClickListener(this);

		nameText = (TextView) findViewById(R.id.tv_username);
		nameText.setOnClickListener(this);

		nameLine = findViewById(R.id.line_username);
		nameLine.setOnClickListener(this);

		nameEditIcon = (ImageView) findViewById(R.id.iv_username);
		nameEditIcon.setOnClickListener(this);

		TextView adminAlert = (TextView) findViewById(R.id.tv_admin_alert);

		sexLine = findViewById(R.id.line_sex);
		sexLine.setOnClickListener(this);

		sexText = (TextView) findViewById(R.id.tv_sex);

		birthdayLine = findViewById(R.id.line_birthday);
		birthdayLine.setOnClickListener(this);
		birthdayText = (TextView) findViewById(R.id.tv_birthday);

		lineHeight = findViewById(R.id.line_height);
		lineHeight.setOnClickListener(this);
		heightText = (TextView) findViewById(R.id.tv_height);

		lineWeight = findViewById(R.id.line_weight);
		lineWeight.setOnClickListener(this);
		weightText = (TextView) findViewById(R.id.tv_weight);

		qrCodeLine = findViewById(R.id.two_dimension_code);
		qrCodeLine.setOnClickListener(this);

		updateSexText();
		updateBirthdayText();

		nameText.setText(member.getNickName());
		// Values are shown truncated to whole units, for example 110.7 displays as 110 plus the
		// centimetre suffix.
		heightText.setText(String.format("%d%s", Double.valueOf(member.getHeight()).intValue(), getText(R.string.str_cm)));
		weightText.setText(String.format("%d%s", Double.valueOf(member.getWeight()).intValue(), getText(R.string.str_kg)));

		ImageLoader.setHeadImage(headImage, R.drawable.head_2, getApp().getHeadDrawable(getResources(), member.getHeadId(),
				member.getEid(), R.drawable.default_head));

		// Only an admin of this member sees the edit affordances. For everyone else the rows and
		// the head image are made unclickable, so onClick never opens an editor.
		if (getApp().getCurUser().isAdmin(member))
		{
			nameEditIcon.setVisibility(View.VISIBLE);
			nameEditIcon.setBackgroundResource(R.drawable.btn_edit_nick);

			adminAlert.setVisibility(View.GONE);

			findViewById(R.id.btn_weight_next).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_height_next).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_birthday_next).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_sex_next).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_code_next).setVisibility(View.VISIBLE);
		}
		else
		{
			lineHeight.setClickable(false);
			birthdayLine.setClickable(false);
			lineWeight.setClickable(false);
			sexLine.setClickable(false);

			headImage.setClickable(false);
			nameText.setClickable(false);
			nameLine.setClickable(false);
			nameEditIcon.setClickable(false);
		}

	}

	/**
	 * Opens a bottom-anchored date picker dialog. Picking a year or month rebuilds the day list to
	 * that month's length and clamps the chosen day. Cancel restores the stored date. Confirm
	 * sends the date only if it is before today and valid.
	 */
	private void showBirthdayDialog()
	{
		final Dialog menuDialog = new Dialog(this, R.style.Theme_DataSheet);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View pickerLayout = inflater.inflate(R.layout.xiaomi_dialog_sel_birth, null);

		yearPicker = (CustomerPickerView) pickerLayout.findViewById(R.id.year_pv);
		yearPicker.setMarginAlphaValue(3.8f, "H");
		monthPicker = (CustomerPickerView) pickerLayout.findViewById(R.id.month_pv);
		monthPicker.setMarginAlphaValue(3.8f, "H");
		dayPicker = (CustomerPickerView) pickerLayout.findViewById(R.id.day_pv);
		dayPicker.setMarginAlphaValue(3.8f, "H");

		View pickBackView = pickerLayout.findViewById(R.id.birthday_picker_view);

		int toolWidth = ScreenHelper.getInstance(getApplicationContext()).getScreenWidth();

		View line1 = pickerLayout.findViewById(R.id.line_1);
		View line2 = pickerLayout.findViewById(R.id.line_2);
		// Divider lines sit at 4/10 and 7/10 of the screen width, between the three columns.
		line1.setTranslationX(pickBackView.getX() + toolWidth * 4 / 10);
		line2.setTranslationX(pickBackView.getX() + toolWidth * 7 / 10);

		yearText = (TextView) pickerLayout.findViewById(R.id.tv_year_pv);
		yearText.setPadding(toolWidth * 3 / 10, 0, 0, 0);
		yearText.setTextColor(getResources().getColor(R.color.bg_color_orange));

		monthText = (TextView) pickerLayout.findViewById(R.id.tv_month_pv);
		monthText.setPadding(toolWidth * 6 / 10, 0, 0, 0);
		monthText.setTextColor(getResources().getColor(R.color.bg_color_orange));

		dayText = (TextView) pickerLayout.findViewById(R.id.tv_day_pv);
		dayText.setPadding(toolWidth * 9 / 10, 0, 0, 0);
		dayText.setTextColor(getResources().getColor(R.color.bg_color_orange));

		List<String> yearList = new ArrayList<String>();
		List<String> monthList = new ArrayList<String>();
		List<String> dayList = new ArrayList<String>();

		for (int i = 1900; i < 2017; i++)
		{
			yearList.add(((i < 10) ? "0" : "") + i);
		}

		for (int i = 1; i < 13; i++)
		{
			monthList.add(((i < 10) ? "0" : "") + i);
		}

		for (int i = 1; i < 32; i++)
		{
			dayList.add(((i < 10) ? "0" : "") + i);
		}

		yearPicker.setData(yearList);
		yearPicker.setOnSelectListener(new OnSelectListener()
		{
			@Override
			public void onSelect(String text)
			{
				birthYear = text;

				// The day list is rebuilt because month length depends on year and month. For
				// example, with month 02, moving from 2016 to 2015 cuts the days from 29 to 28,
				// and a chosen day 29 becomes 28.
				int daycount = daysInMonth(birthYear, birthMonth);
				List<String> newDaytList = new ArrayList<String>();

				for (int i = 1; i < daycount + 1; i++)
				{
					newDaytList.add(((i < 10) ? "0" : "") + i);
				}

				dayPicker.setData(newDaytList);
				if (Integer.valueOf(birthDay) > daycount)
				{
					dayPicker.setSelected(daycount - 1);
					// Integer.toString drops zero padding, but daycount is always 28 or more here,
					// so the day stays two digits.
					birthDay = Integer.valueOf(daycount).toString();
				}
				else
				{
					dayPicker.setSelected(Integer.valueOf(birthDay) - 1);
				}

				updateBirthdayText();
			}
		});
		yearPicker.setSelected(Integer.valueOf(birthYear) - 1900);

		monthPicker.setData(monthList);
		monthPicker.setOnSelectListener(new OnSelectListener()
		{

			@Override
			public void onSelect(String text)
			{
				birthMonth = text;
				int daycount = daysInMonth(birthYear, birthMonth);
				List<String> newDaytList = new ArrayList<String>();

				for (int i = 1; i < daycount + 1; i++)
				{
					newDaytList.add(((i < 10) ? "0" : "") + i);
				}
				dayPicker.setData(newDaytList);
				if (Integer.valueOf(birthDay) > daycount)
				{
					dayPicker.setSelected(daycount - 1);
					birthDay = Integer.valueOf(daycount).toString();
				}
				else
				{
					dayPicker.setSelected(Integer.valueOf(birthDay) - 1);
				}

				updateBirthdayText();
			}
		});
		monthPicker.setSelected(Integer.valueOf(birthMonth) - 1);

		// The initial day list is also trimmed to the current month, so a stored date in a 30-day
		// month shows only 30 rows.
		int daycount = daysInMonth(birthYear, birthMonth);
		List<String> newDaytList = new ArrayList<String>();

		for (int i = 1; i < daycount + 1; i++)
		{
			newDaytList.add(((i < 10) ? "0" : "") + i);
		}

		dayPicker.setData(newDaytList);
		dayPicker.setOnSelectListener(new OnSelectListener()
		{

			@Override
			public void onSelect(String text)
			{
				birthDay = text;

				updateBirthdayText();
			}
		});
		dayPicker.setSelected(Integer.valueOf(birthDay) - 1);

		Button cancelBtn = (Button) pickerLayout.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Throws away picker changes by reloading the saved date. updateBirthdayText then
				// redraws the row, which had been changed live while scrolling.
				if (member.getBirthday() != null)
				{
					String dateStr = member.getBirthday();
					birthYear = dateStr.substring(0, 4);
					birthMonth = dateStr.substring(4, 6);
					birthDay = dateStr.substring(6, 8);
				}
				updateBirthdayText();

				menuDialog.dismiss();
			}
		});

		Button confirmBtn = (Button) pickerLayout.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Dates are compared as strings. This orders correctly only when both are
				// eight-digit yyyyMMdd values, so it relies on the timestamp starting with that
				// form. The birth date must be strictly earlier than today.
				String current = TimeUtil.getTimestamp().substring(0, 8);
				String birth = birthYear + birthMonth + birthDay;

				if (current.compareTo(birth) > 0 && isValidDate(birthYear, birthMonth, birthDay))
				{
					// The member is updated before the server replies. A failed reply later
					// restores it from ContactDao in onRequestResult.
					member.setBirthday(birthYear + birthMonth + birthDay);
					app.getNetService().sendSetting(eid, "DateOfBirth", member.getBirthday(), MemberDetailActivity.this);
					profileEdited = true;
				}
				else
				{
					ToastHelper.showMultilineToast(
							MemberDetailActivity.this,
							MemberDetailActivity.this.getResources()
									.getString(R.string.toast_date_wrong),
							Toast.LENGTH_SHORT);

					// An invalid or future date reverts to the saved birthday and rebinds the
					// pickers to the activity layout.
					if (member.getBirthday() != null)
					{
						String dateStr = member.getBirthday();
						birthYear = dateStr.substring(0, 4);
						birthMonth = dateStr.substring(4, 6);
						birthDay = dateStr.substring(6, 8);
					}

					initBirthdayPicker();
					updateBirthdayText();
				}

				menuDialog.dismiss();
			}
		});

		Window dialogWindow = menuDialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		// The window sits at the bottom gravity, spans the full width and uses no decor padding,
		// so it shows as a bottom sheet.
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		menuDialog.onWindowAttributesChanged(lp);
		menuDialog.setContentView(pickerLayout);
		menuDialog.show();

	}

	/**
	 * Height picker dialog for 60 to 239 cm. Confirm parses heightValue, updates the row and sends
	 * it; a parse failure is only printed, and the dialog still closes.
	 */
	private void showHeightDialog()
	{

		if (member.getHeight() < 60)
		{
			member.setHeight(110.0);
		}

		heightValue = Double.valueOf(member.getHeight()).toString();

		final Dialog menuDialog = new Dialog(this, R.style.Theme_DataSheet);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View pickerLayout = inflater.inflate(R.layout.xiaomi_dialog_sel_height, null);

		heightPicker = (CustomerPickerView) pickerLayout.findViewById(R.id.height_pv);
		heightPicker.setMarginAlphaValue(3.8f, "H");

		View pickBackView = pickerLayout.findViewById(R.id.birthday_picker_view);

		int toolWidth = ScreenHelper.getInstance(getApplicationContext()).getScreenWidth();
		// The background's minimum height is used only to offset the highlight mask vertically by
		// one eleventh of it.
		int cellHeight = pickBackView.getBackground().getMinimumHeight();

		Button cancelBtn = (Button) pickerLayout.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				menuDialog.dismiss();
			}
		});

		Button confirmBtn = (Button) pickerLayout.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				try
				{
					member.setHeight(Double.valueOf(heightValue));
					heightText.setText(String.format("%d%s", Double.valueOf(member.getHeight()).intValue(),
							getText(R.string.str_cm)));

					app.getNetService().sendSetting(eid, "Height", member.getHeight(), MemberDetailActivity.this);
					profileEdited = true;
				}
				catch (Exception e)
				{

					e.printStackTrace();
				}

				menuDialog.dismiss();
			}
		});

		TextView centerText = (TextView) pickerLayout.findViewById(R.id.tv_height_pv);
		centerText.setPadding(toolWidth * 5 / 10 + toolWidth / 24, 0, 0, 0);
		centerText.setTextColor(getResources().getColor(R.color.bg_color_orange));

		View mask = pickerLayout.findViewById(R.id.iv_mask_1);
		mask.setTranslationX(toolWidth * 5 / 10 - 40);
		mask.setTranslationY(cellHeight / 11);

		List<String> heightList = new ArrayList<String>();

		// Rows are 60 to 239, so row index equals height minus 60. For example, 110 cm maps to row
		// 50.
		for (int i = 60; i < 240; i++)
		{
			heightList.add(((i < 60) ? "0" : "") + i);
		}

		heightPicker.setData(heightList);
		heightPicker.setOnSelectListener(new OnSelectListener()
		{
			@Override
			public void onSelect(String text)
			{
				heightValue = text;

				updateBirthdayText();
			}
		});
		// heightValue may be "110.0", so it goes through Double before intValue.
		heightPicker.setSelected(Double.valueOf(heightValue).intValue() - 60);

		Window dialogWindow = menuDialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		menuDialog.onWindowAttributesChanged(lp);
		menuDialog.setContentView(pickerLayout);
		menuDialog.show();

	}

	/**
	 * Weight picker dialog for 8 to 149 kg. It works like showHeightDialog, with the offset 8 and
	 * the "Weight" setting.
	 */
	private void showWeightDialog()
	{

		if (member.getWeight() < 8)
		{
			member.setWeight(18.0);
		}
		weightValue = Double.valueOf(member.getWeight()).toString();

		final Dialog menuDialog = new Dialog(this, R.style.Theme_DataSheet);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View pickerLayout = inflater.inflate(R.layout.xiaomi_dialog_sel_weight, null);

		final CustomerPickerView weightPicker = (CustomerPickerView) pickerLayout.findViewById(R.id.weight_pv);
		weightPicker.setMarginAlphaValue(3.8f, "H");

		View pickBackView = pickerLayout.findViewById(R.id.birthday_picker_view);

		int toolWidth = ScreenHelper.getInstance(getApplicationContext()).getScreenWidth();
		pickBackView.getBackground().getMinimumHeight();

		Button cancelBtn = (Button) pickerLayout.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				menuDialog.dismiss();
			}
		});

		Button confirmBtn = (Button) pickerLayout.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				try
				{
					member.setWeight(Double.valueOf(weightValue));
					weightText.setText(String.format("%d%s", Double.valueOf(member.getWeight()).intValue(),
							getText(R.string.str_kg)));

					app.getNetService().sendSetting(eid, "Weight", member.getWeight(), MemberDetailActivity.this);
					profileEdited = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				menuDialog.dismiss();
			}
		});

		TextView centerText = (TextView) pickerLayout.findViewById(R.id.tv_weight_pv);
		centerText.setPadding(toolWidth * 5 / 10 + toolWidth / 24, 0, 0, 0);
		centerText.setTextColor(getResources().getColor(R.color.bg_color_orange));

		List<String> weightList = new ArrayList<String>();

		// Rows are 8 to 149, so row index equals weight minus 8. For example, the default 18 kg
		// maps to row 10.
		for (int i = 8; i < 150; i++)
		{
			weightList.add(((i < 8) ? "0" : "") + i);
		}

		weightPicker.setData(weightList);
		weightPicker.setOnSelectListener(new OnSelectListener()
		{
			@Override
			public void onSelect(String text)
			{
				weightValue = text;

				updateBirthdayText();
			}
		});
		weightPicker.setSelected(Double.valueOf(weightValue).intValue() - 8);

		Window dialogWindow = menuDialog.getWindow();
		dialogWindow.getDecorView().setPadding(0, 0, 0, 0);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;

		menuDialog.onWindowAttributesChanged(lp);
		menuDialog.setContentView(pickerLayout);
		menuDialog.show();

	}

	/**
	 * Shows the working parts as yyyy-MM-dd, for example 2012-05-12. Nothing is shown until the
	 * member has a non-empty stored birthday, so a member with no birthday keeps an empty row.
	 */
	private void updateBirthdayText()
	{

		if (member.getBirthday() != null && member.getBirthday().length() > 0)
		{
			String date = birthYear + "-" + birthMonth + "-" + birthDay;
			birthdayText.setText(date);
		}
	}

	/**
	 * Any positive sex value shows male; zero or negative shows female.
	 */
	private void updateSexText()
	{

		if (member.getSex() > 0)
		{
			sexText.setText(R.string.male);
		}
		else
		{
			sexText.setText(R.string.female);
		}
	}

	private void copyMember(WatchInfo dest, WatchInfo src)
	{
		dest.setNickName(src.getNickName());
		dest.setSex(src.getSex());
		dest.setBirthday(src.getBirthday());
		dest.setHeight(src.getHeight());
		dest.setWeight(src.getWeight());
		dest.setHeadId(src.getHeadId());
		dest.setEid(src.getEid());
		dest.setGid(src.getGid());
	}

	/**
	 * Queues, ahead of other requests, a message stored under key "GP/<gid>/GPMSG/#TIME#",
	 * carrying the type, sender eid, gid, a timestamp and the nickname. It returns that key.
	 * Replies reach onRequestResult through the callback.
	 */
	private String sendGroupMessage(int msgType, String id, String gid, String nickName)
	{
		RequestState reg = new RequestState();
		reg.setCallback(this);
		HashMap<String, Object> pl = new JSONObject();
		StringBuilder key = new StringBuilder();
		key.append("GP/").append(gid).append("/").append("GPMSG").append("/").append("#TIME#");

		HashMap<String, Object> messageValue = new JSONObject();
		messageValue.put("Type", Integer.valueOf(msgType).toString());
		messageValue.put("EID", id);
		messageValue.put("GID", gid);
		messageValue.put("timestamp", TimeUtil.getTimestamp());
		messageValue.put("NickName", nickName);

		pl.put(key.toString(), messageValue);
		reg.setResponse(getApp().createRequest(40111, pl));
		getApp().getNetService().enqueueFirst(reg);
		return key.toString();
	}

	/**
	 * Reuses a copy of the first value in the result's PL map as the payload and returns quietly
	 * when PL is empty. It adds sub_action 202, the key and the SMS text, then queues a group
	 * request. The same qsn goes into the text and the request, so the two can be matched.
	 */
	private void sendSmsMessage(JSONObject obj, String eid)
	{
		JSONObject payload;
		RequestState reg = new RequestState();
		reg.setCallback(this);

		Set<Map.Entry<String, Object>> es = ((JSONObject) obj.get("PL")).entrySet();
		JSONObject v = null;
		for (Map.Entry<String, Object> entry : es)
		{
			v = (JSONObject) ((JSONObject) entry.getValue()).clone();
			break;
		}
		payload = v;
		if (payload == null)
		{
			return;
		}

		// The long sequence number is narrowed to int, so only its low 32 bits are kept.
		int qsn = Long.valueOf(TimeUtil.getSequenceNumber()).intValue();
		payload.put("sub_action", 202);
		payload.put("Key", eid);
		payload.put("SMS", buildSmsText(2, qsn, getApp().getCurUser().getEid(), groupId, TimeUtil.getTimestamp()));
		reg.setResponse(JsonMessages.buildGroupRequest(30031, qsn, getApp().getToken(), null, groupId,
				payload));
		getApp().getNetService().enqueueFirst(reg);
	}

	/**
	 * Sends the image Base64-encoded without line breaks under key "GP/<gid>/HEAD/". It returns
	 * the request's sequence number so the caller can match the reply in onRequestResult.
	 */
	private int uploadHeadImage(String gid, byte[] headData)
	{
		RequestState reg = new RequestState();
		reg.setCallback(this);
		HashMap<String, Object> pl = new JSONObject();
		StringBuilder key = new StringBuilder();
		key.append("GP/").append(gid).append("/").append("HEAD").append("/");

		HashMap<String, Object> smsValue = new JSONObject();
		String imageData = Base64.encodeToString(headData, Base64.NO_WRAP);
		smsValue.put("head_image_date", imageData);

		pl.put(key.toString(), smsValue);
		int qsn = Long.valueOf(TimeUtil.getSequenceNumber()).intValue();
		reg.setResponse(JsonMessages.buildRequest(40111, qsn, app.getToken(), pl));
		getApp().getNetService().enqueueFirst(reg);

		return qsn;
	}

	/**
	 * The bitmap from the crop file replaces the returned thumbnail when the file can be read. The
	 * file's bytes are hashed to form the head id, cached as <hash>.jpg, and uploaded. The loading
	 * dialog then stays up until the upload reply.
	 */
	private void handleCropResult(Intent data)
	{
		Bundle extras = data.getExtras();
		if (extras != null)
		{
			// 优先读取裁剪输出文件，失败时使用返回的缩略图
			Bitmap bitmap = extras.getParcelable("data");
			try
			{
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
						Uri.fromFile(cropFile));
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

			BitmapDrawable drawable = new BitmapDrawable(getApplicationContext().getResources(), bitmap);
			try
			{
				byte[] headData = FileUtil.readBytes(cropFile);
				String headId = HashUtil.getHash(headData);
				headBytes = headData;

				// Naming the cache file by content hash gives identical images the same file and
				// head id.
				File dstFile = new File(TorvetorApp.getIconCacheDir(), headId + ".jpg");
				cropFile.renameTo(dstFile);
				OutputStream os = new FileOutputStream(dstFile);
				try
				{
					os.write(headData);
					os.flush();
				}
				finally
				{
					os.close();
				}

				member.setHeadId(headId);
				if (headBytes != null)
				{
					uploadRequestId = uploadHeadImage(eid, headBytes);
				}
				ImageLoader.setHeadImage(headImage, R.drawable.head_2, drawable);
				// The isShowing check keeps a second crop result from calling show again on a
				// dialog already displayed.
				if (loadingDialog.isShowing() == false)
				{
					loadingDialog.showState(1, getResources().getString(R.string.head_uploading));
					loadingDialog.show();

				}
			}
			catch (FileNotFoundException e)
			{
				LogUtil.d("保存裁剪之后的图片数据失败：", e);
			}
			catch (Exception e)
			{
				LogUtil.d("Failed to save or upload the cropped head image:", e);
				ToastHelper.showMultilineToast(this, getResources()
						.getString(R.string.modify_failed), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Each capture gets a new file named by the current milliseconds in the icon cache. The camera
	 * writes its full image there instead of returning a thumbnail.
	 */
	private void startCamera()
	{
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		File tempFile = new File(TorvetorApp.getIconCacheDir(), System.currentTimeMillis() + ".jpg");

		if (tempFile.exists())
		{
			tempFile.delete();
		}

		captureFile = tempFile;
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

		startActivityForResult(intent, TAKE_PICTURE);
	}

	private void pickImage()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PICTURE_PICK);
	}

	/**
	 * A refresh broadcast redraws the page; any exception from refreshView is swallowed so the
	 * receiver cannot crash the activity.
	 */
	void registerRefreshReceiver()
	{
		refreshReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (action.equals("com.torvetor.client.action.refresh.allgroups"))
				{
					try
					{
						refreshView();
					}
					catch (Exception e)
					{
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torvetor.client.action.refresh.allgroups");
		registerReceiver(refreshReceiver, filter);
	}

	@Override
	public void onResponse(JSONObject result, JSONObject request)
	{
		// The result code is read from request and the branch from its cid. Across cases, 1 means
		// success and -201 or -202 bring the network-error toast.
		int errCode = JsonMessages.getResultCode(request);
		int cid = JsonMessages.getCid(request);
		switch (cid)
		{
		case 10052:
			if (errCode == 1)
			{
				finish();
			}
			else if (errCode == -201 || errCode == -202)
			{
				ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt),
						Toast.LENGTH_SHORT);
			}
			else
			{
				ToastHelper.showMultilineToast(this, getResources()
						.getString(R.string.modify_failed), Toast.LENGTH_SHORT);
			}
			break;
		// On success the cached group data is reloaded and the member saved to ContactDao; then
		// sendCommand runs and an add-contact broadcast carries the eid. On failure the member is
		// restored from ContactDao and the page redrawn, which drops the local edit.
		case 10252:
			loadingDialog.dismiss();
			if (errCode == 1)
			{
				ToastHelper.showMultilineToast(this, getResources()
						.getString(R.string.modify_success), Toast.LENGTH_SHORT);

				FamilyGroup group = app.getCurUser().getGroupByGid(groupId);
				if (group != null)
				{
					group.setGroupData(FileUtil.loadGroupData(group, getApplicationContext()));
				}

				ContactDao.getInstance(getApplicationContext()).update(member);
				app.getNetService().sendCommand(eid, groupId, this);

				Intent updateBroadcast = new Intent("com.torvetor.client.action.add.watch.contact");
				updateBroadcast.putExtra("eid", eid);
				sendBroadcast(updateBroadcast);
			}
			else if (errCode == -201 || errCode == -202)
			{
				ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt),
						Toast.LENGTH_SHORT);

				ContactDao.getInstance(getApplicationContext()).restore(member);
				refreshView();
			}
			else
			{
				ToastHelper.showMultilineToast(this, getResources()
						.getString(R.string.modify_failed), Toast.LENGTH_SHORT);

				ContactDao.getInstance(getApplicationContext()).restore(member);
				refreshView();
			}
			break;
		// Answer to the delayed info request from onCreate. When the page has local edits it is
		// ignored; otherwise the member is updated from the payload, saved and redrawn.
		case 10262:

			// 本页面已修改过资料时不再用服务器数据覆盖
			if (profileEdited == true)
			{
				break;
			}

			if (errCode == 1)
			{
				JSONObject pl = JsonMessages.getPayload(request);
				app.updateWatchInfo(member, pl);
				FamilyGroup group = app.getCurUser().getGroupByGid(groupId);
				if (group != null)
				{
					group.setGroupData(FileUtil.loadGroupData(group, getApplicationContext()));
				}

				ContactDao.getInstance(getApplicationContext()).update(member);
				refreshView();
			}
			break;

		case 20062:

			// Both 1 and -1 are handled as success. The group named by the reply's GID is dropped
			// locally, its family relation deleted, this member removed from the watch list, and
			// focus moved to the first remaining watch.
			if (errCode == 1 || errCode == -1)
			{
				groupList = app.getCurUser().getGroupList();
				HashMap<String, Object> pl = JsonMessages.getPayload(result);
				String toGid = (String) pl.get("GID");
				JSONArray array = (JSONArray) pl.get("EIDList");
				sendGroupMessage(2, getApp().getCurUser().getEid(), toGid, getApp().getCurUser().getNickName());
				for (FamilyGroup group : groupList)
				{
					if (toGid.equals(group.getGid()))
					{
						// Removing during the for-each is followed at once by break, so the
						// iterator is never advanced again after the list changes.
						groupList.remove(group);
						UserRelationDao.getInstance(getApplicationContext()).deleteFamily(toGid);

						app.getCurUser().getWatchList().remove(member);
						if (app.getCurUser().getWatchList().size() > 0)
						{
							app.setFocusWatch((WatchInfo) app.getCurUser().getWatchList().get(0));
						}

						break;
					}
				}

				// The page closes and the reset broadcast is sent only when at least one watch
				// remains.
				if (app.getCurUser().getWatchList().size() > 0)
				{
					finish();
					app.getAppContext().sendBroadcast(new Intent("com.torvetor.client.action.unbind.resetwatch"));
				}
			}
			else if (errCode == -201 || errCode == -202)
			{
				ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt),
						Toast.LENGTH_SHORT);
			}
			else
			{
				ToastHelper.showMultilineToast(this, getResources()
						.getString(R.string.unbind_failed), Toast.LENGTH_SHORT);
			}
			break;

		case 40112:
			if (errCode == 1)
			{
				// A reply whose serial number matches uploadRequestId belongs to the head upload;
				// success then sends the member's custom info. Other successful replies are passed
				// to sendSmsMessage, with the first PL key as its eid argument.
				if (JsonMessages.getSerialNumber(request) == uploadRequestId)
				{
					app.getNetService().sendSetting(member.getEid(), "Custom",
							member.getCustomInfo().toJsonString(), this);
				}
				else
				{
					JSONArray keys = (JSONArray) request.get("PL");
					sendSmsMessage(result, keys.get(0).toString());
					int size = app.getCurUser().getWatchList().size();
					if (size <= 0)
					{
						app.writeLog("MEMBERDETAIL CID_E2C_DOWN self remove group");
					}
				}
			}
			else if (JsonMessages.getSerialNumber(request) == uploadRequestId)
			{
				if (errCode == -201 || errCode == -202)
				{
					ToastHelper.showMultilineToast(this, getString(R.string.phone_network_error_prompt),
							Toast.LENGTH_SHORT);
				}
				else
				{
					ToastHelper.showMultilineToast(this, getResources()
							.getString(R.string.modify_failed), Toast.LENGTH_SHORT);
				}
				loadingDialog.dismiss();
				ContactDao.getInstance(getApplicationContext()).restore(member);
				refreshView();
			}
			break;

		case 60032:
			if (errCode == 1)
			{
				app.getNetService().sendSetting(member.getEid(), "Custom",
						member.getCustomInfo().toJsonString(), this);
			}
			break;

		case 20032:
			if (errCode == 1)
			{
				ToastHelper.showMultilineToast(this, getResources()
						.getString(R.string.toast_member_admin_sucess), Toast.LENGTH_SHORT);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Crops to a square 240 x 240 JPEG written to a fixed tempcrop.jpg, deleted first. Because
	 * return-data is false, handleCropResult reads the image from that file.
	 */
	public void startCrop(Uri uri)
	{
		File tempFile = new File(TorvetorApp.getIconCacheDir(), "tempcrop.jpg");

		if (tempFile.exists())
		{
			tempFile.delete();
		}

		cropFile = tempFile;

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX , aspectY :宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX , outputY : 裁剪图片宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
		intent.putExtra("return-data", false);
		startActivityForResult(intent, PICTURE_CUT);
	}

	/**
	 * resultCode is not checked; each branch relies only on data or the capture file being
	 * present, so a cancelled pick with no data does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PICTURE_PICK)
		{
			if (data != null)
			{
				try
				{
					startCrop(data.getData());
				}
				catch (Exception e)
				{
					LogUtil.d("从相册获取图片失败:", e);
				}
			}

		}
		else if (requestCode == TAKE_PICTURE)
		{
			if (captureFile != null && captureFile.exists())
			{
				try
				{
					// The capture is inserted into the media store to get a content URI, which is
					// then passed to the cropper.
					String localUri = MediaStore.Images.Media.insertImage(getContentResolver(),
							captureFile.getAbsolutePath(), null, null);
					startCrop(Uri.parse(localUri));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == PICTURE_CUT)
		{
			if (data != null)
			{
				handleCropResult(data);
			}
		}

		// super is called after the branches, so the base class also sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		if (v == headImage)
		{
			ArrayList<String> items = new ArrayList<String>();
			items.add(getText(R.string.head_edit_camera).toString());
			items.add(getText(R.string.head_edit_pics).toString());

			IndexListener indexListener = new IndexListener()
			{
				@Override
				public void onIndexSelected(View view, int index)
				{
					// List indices are 1-based, matching selectIndex below: 1 is the first item,
					// the camera, and any other index opens the gallery.
					if (index == 1)
					{
						startCamera();
					}
					else
					{
						pickImage();
					}
				}
			};

			InputListener inputListener = new InputListener()
			{
				@Override
				public void onInput(View view, String inputText)
				{
				}
			};

			Dialog menuDialog = DialogFactory.createListDialog(this, getText(R.string.edit_head).toString(), items,
					indexListener, 1, inputListener, getText(R.string.cancel).toString());
			menuDialog.show();
		}
		else if (v == nameText || v == nameEditIcon
				|| v == nameLine)
		{
			InputListener leftListener = new InputListener()
			{
				@Override
				public void onInput(View view, String inputText)
				{
				}
			};

			InputListener rightListener = new InputListener()
			{
				@Override
				public void onInput(View view, String inputText)
				{
					// An empty nickname is rejected with a toast. Any other text is applied
					// locally and sent at once.
					if (inputText.length() < 1)
					{
						ToastHelper.showMultilineToast(MemberDetailActivity.this, getText(R.string.wrong_nickname)
								.toString(), Toast.LENGTH_SHORT);
					}
					else
					{
						member.setNickName(inputText);
						((TextView) findViewById(R.id.tv_title)).setText(member.getNickName());
						nameText.setText(member.getNickName());
						app.getNetService().sendSetting(eid, "NickName", member.getNickName(), MemberDetailActivity.this);
						profileEdited = true;
					}

				}
			};

			Dialog inputDialog = DialogFactory.createInputDialog(this, 0, getText(R.string.edit_nickname)
					.toString(), member.getNickName(), null, leftListener, getText(R.string.cancel).toString(), rightListener,
					getText(R.string.confirm).toString());

			inputDialog.show();
		}
		else if (v == sexLine)
		{
			ArrayList<String> items = new ArrayList<String>();
			items.add(getText(R.string.female).toString());
			items.add(getText(R.string.male).toString());

			IndexListener indexListener = new IndexListener()
			{
				@Override
				public void onIndexSelected(View view, int index)
				{
					// Index 1 is the first item, female, which is stored as 0; the other item is
					// stored as 1, matching updateSexText.
					if (index == 1)
					{
						member.setSex(0);
						updateSexText();
						app.getNetService().sendSetting(eid, "Sex", member.getSex(), MemberDetailActivity.this);
						profileEdited = true;
					}
					else
					{
						member.setSex(1);
						updateSexText();
						app.getNetService().sendSetting(eid, "Sex", member.getSex(), MemberDetailActivity.this);
						profileEdited = true;
					}
				}
			};

			InputListener inputListener = new InputListener()
			{
				@Override
				public void onInput(View view, String inputText)
				{
				}
			};

			// Preselects the row for the current value: 2 for male (sex > 0), otherwise 1.
			int selectIndex = (member.getSex() > 0) ? 2 : 1;
			Dialog menuDialog = DialogFactory.createListDialog(this, getText(R.string.edit_sex).toString(), items,
					indexListener, selectIndex, inputListener, getText(R.string.cancel).toString());
			menuDialog.show();

		}
		else if (v == birthdayLine)
		{
			showBirthdayDialog();
		}
		else if (v == lineHeight)
		{
			showHeightDialog();
		}
		else if (v == lineWeight)
		{
			showWeightDialog();
		}
		else if (qrCodeLine == v)
		{
			Intent intent = new Intent(this, DeviceQrActivity.class);
			intent.putExtra("watch_id", member.getWatchId());
			intent.putExtra("watch_qr_code", member.getQrCode());
			startActivity(intent);
		}
		else if (v == backButton)
		{
			finish();
		}
	}

	/**
	 * The order matters. member must be set before refreshView. refreshView assigns headImage,
	 * which later posts the delayed request. loadingDialog is created after refreshView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_detail);

		// 防止昵称长度超过8个字符
		member = app.getCurUser().getFocusWatch();
		// Nicknames longer than 8 characters are cut to their first 8, before the title and name
		// row are drawn.
		if (member.getNickName() != null && member.getNickName().length() > 8)
		{
			member.setNickName(member.getNickName().substring(0, 8));
		}

		groupId = member.getGid();
		eid = member.getEid();
		refreshView();

		registerRefreshReceiver();
		loadingDialog = new HistoryTraceDialog(this, R.style.Theme_DataSheet, this);
		loadingDialog.hideReloadView();
		// 打开这个界面后请求一次成员信息
		headImage.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				app.getNetService().requestWatchInfo(eid, MemberDetailActivity.this);
			}
		}, 500);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The edited member is written back to the current user's watch list before the pickers
		// are released.
		app.getCurUser().updateWatch(member);
		unregisterRefreshReceiver();

		if (yearPicker != null)
		{
			yearPicker.release();
		}
		if (monthPicker != null)
		{
			monthPicker.release();
		}
		if (dayPicker != null)
		{
			dayPicker.release();
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * any failure here is ignored.
	 */
	private void unregisterRefreshReceiver()
	{
		try
		{
			unregisterReceiver(refreshReceiver);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onConfirm()
	{

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
