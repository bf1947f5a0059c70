/*
 * Settings screen for the current watch. onCreate draws switches and labels from per-watch
 * preferences, whose keys are the watch eid plus a suffix. It then asks the net service for fresh
 * values. onResponse routes each reply by its CID, writes the results back into those preferences
 * and redraws. Clicks do one of four things: open another screen, send a set request for a switch,
 * send a device command SMS request (shutdown, find device, phone-bill query), or start unbinding.
 * While unbinding, back is blocked and a loading dialog stays up until hideLoading runs. A
 * broadcast receiver marks power-off and re-enables the shutdown row. The screen needs a current
 * user, a current watch and a group id, or it finishes at once.
 */
package com.torvetor.client.activitys;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;
import com.torvetor.client.views.CustomerPickerView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.network.ResponseListener;

import common.Constants;
import display.ScreenHelper;

import app.chat.UserRelationDao;

import app.dialog.HistoryTraceDialog;

import app.model.DeviceInfo;
import app.model.FamilyGroup;
import app.model.RequestState;
import app.model.WatchInfo;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import app.util.DialogFactory;
import app.util.DialogUtil;
import app.util.JsonMessages;
import app.util.MessageSender;
import app.util.TimeUtil;
import app.util.ToastHelper;

public class DeviceManagerActivity extends NormalActivity implements
		OnClickListener, ResponseListener, HistoryTraceDialog.ConfirmListener {

	/**
	 * Created and registered in registerStateReceiver and unregistered in onDestroy. It stays null
	 * when onCreate finishes early, which is why onDestroy checks it.
	 */
	private BroadcastReceiver stateReceiver = null;
	private ScrollView rootScrollView;
	private ImageButton backButton;// 返回按钮
	private RelativeLayout shutdownLayout;// 定位电话关机
	private RelativeLayout telCostLayout;// 查询话费
	private RelativeLayout noticeEffectLayout;// 提示效果
	private RelativeLayout findDeviceLayout;// 找点位电话
	private RelativeLayout operationModeLayout;// 定位电话模式
	private RelativeLayout sleepLayout;// 休眠时段
	private RelativeLayout silenceLayout;// 防打扰
	private RelativeLayout alarmLayout;// 闹钟
	private RelativeLayout autoAnswerLayout;// 自动接听设置
	private RelativeLayout wechatBindLayout;// 微信绑定
	private TextView silenceStateText;
	private TextView operationModeText;
	private TextView sleepStateText;
	private TextView autoAnswerText;
	private Button unbindButton;// 解除绑定
	private TextView batteryValueText;// 电量
	private TextView batteryTagText;// 电量标签
	private TextView batteryTimeText;// 电量记录时间
	private View itemViewGroup;
	/**
	 * Starts at 388 for a 1080-pixel-wide reference. initViews may raise it to 477 depending on
	 * the hardware keys, then scales it to the real screen width. For example, 388 on a
	 * 720-pixel-wide screen becomes 388 * 720 / 1080 = 258 with integer division.
	 */
	private int layoutHeight = 388;
	private ImageButton autoTelButton;// 允许外拨按钮
	private RelativeLayout autoReceiveLayout;// 自动接听
	private ImageButton autoReceiveButton;// 自动接听按钮
	private RelativeLayout whiteListLayout;// 白名单
	private ImageButton whiteListButton;// 白名单按钮
	private RelativeLayout fastDialLayout;// 快速拨号
	private ImageButton fastDialButton;// 快速拨号按钮
	private RelativeLayout speakTimeLayout;// 短按报时
	private ImageButton speakTimeButton;// 短按报时按钮
	private RelativeLayout spamSmsLayout;// 短信拦截

	private ImageView newSpamSmsIcon;// 短信拦截位置显示“新消息”标志
	
	private TextView autoTelDetailText;
	
	/**
	 * Local on/off state of the speak-time switch, "0" or "1". onClick flips it before sending.
	 * handleSpeakTimeResponse flips it back on timeout or network failure. updateSpeakTimeSwitch
	 * copies it from the stored CustomKeyList when the first entry is a speak_time entry.
	 */
	private String speakTimeOnOff="0";

	/**
	 * True from showUnbindingDialog until hideLoading. While it is set, onBackPressed ignores the
	 * back key so the user cannot leave mid-unbind.
	 */
	private boolean unbinding = false;
	private RelativeLayout loadingLayout;
	// unbinding state container
	private HistoryTraceDialog unbindDialog;

	/**
	 * Captured once in onCreate. Several methods instead re-read
	 * app.getCurrentUser().getCurrentWatch(), and the group-removal branch of onResponse can
	 * change which watch that returns.
	 */
	private WatchInfo currentWatch;

	/**
	 * Replaced wholesale by the contacts parsed from sync_array in the 70142 branch of onResponse.
	 */
	private ArrayList<DeviceInfo> contactList = new ArrayList<DeviceInfo>();

	/**
	 * A single reused object filled by loadPhoneBook, so each parsed triple overwrites the fields
	 * set by the one before.
	 */
	private DeviceInfo phoneBookEntry = new DeviceInfo();
	/**
	 * Copied from currentWatch in onCreate. Used as the GID for unbind, nickname SMS and
	 * power-on-time requests, as the family_id extra for the member screen, and as part of the
	 * spam-SMS flag key.
	 */
	String groupId;
	private ArrayList<FamilyGroup> groupList;

	private JSONArray keyArray = new JSONArray();

	/**
	 * 按设置项的值更新开关显示并保存
	 */
	private void updateSwitchFromValue(JSONObject payload, String key, String prefKey,
			ImageButton button, boolean isIntValue) {
		// Acts only on "1" and "0". Each stores the value under prefKey, as int 1/0 when
		// isIntValue is set and as the string otherwise, and shows the matching switch image. A
		// null or any other value leaves both the preference and the button untouched. Example:
		// payload {"tel_admit":"0"} with isIntValue true stores int 0 and shows switch_off.
		String value = (String) payload.get(key);
		if (value != null) {
			if (value.equals("1")) {
				if (isIntValue) {
					app.setIntValue(prefKey, 1);
				} else {
					app.setStringValue(prefKey, "1");
				}
				button.setBackgroundResource(R.drawable.switch_on);
			} else if (value.equals("0")) {
				if (isIntValue) {
					app.setIntValue(prefKey, 0);
				} else {
					app.setStringValue(prefKey, "0");
				}
				button.setBackgroundResource(R.drawable.switch_off);
			}
		}
	}

	/**
	 * 处理开关设置的回执，失败时恢复开关原先的状态
	 */
	private void handleSetValueResponse(JSONObject response, JSONObject request, String key,
			String prefKey, ImageButton button, boolean isIntValue) {
		// The outcome is decided from the value in the request, not the response. The image only
		// changes once a reply arrives, so on timeout (-200) or network failure (-201/-202) the
		// button is drawn opposite to the requested value, which is the state before the click,
		// and a toast is shown. Example: request white_list_on "1" with result -201 shows
		// switch_off plus the network-error toast.
		int result = JsonMessages.getResultCode(response);
		String value = (String) request.get(key);
		if (result == -200) {
			// 请求超时
			if (value != null) {
				if (value.equals("1")) {
					button.setBackground(getResources().getDrawable(R.drawable.switch_off));
				} else if (value.equals("0")) {
					button.setBackground(getResources().getDrawable(R.drawable.switch_on));
				}
			}
			ToastHelper.showMultilineToast(this,
					getString(R.string.phone_set_timeout),
					Toast.LENGTH_LONG);
		} else if (result != -201 && result != -202) {
			// On success the requested value is stored and drawn, using the same int-or-string
			// rule as updateSwitchFromValue.
			if (result == 1 && value != null) {
				if (value.equals("1")) {
					if (isIntValue) {
						app.setIntValue(prefKey, 1);
					} else {
						app.setStringValue(prefKey, "1");
					}
					button.setBackgroundResource(R.drawable.switch_on);
				} else if (value.equals("0")) {
					if (isIntValue) {
						app.setIntValue(prefKey, 0);
					} else {
						app.setStringValue(prefKey, "0");
					}
					button.setBackgroundResource(R.drawable.switch_off);
				}
			}
		} else {
			// 网络连接失败
			if (value != null) {
				if (value.equals("1")) {
					button.setBackground(getResources().getDrawable(R.drawable.switch_off));
				} else if (value.equals("0")) {
					button.setBackground(getResources().getDrawable(R.drawable.switch_on));
				}
			}
			ToastHelper.showMultilineToast(this,
					getString(R.string.phone_network_error_prompt),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * 处理短按报时设置的回执
	 */
	private void handleSpeakTimeResponse(JSONObject response, JSONObject request, String key,
			String prefKey, ImageButton button) {
		// Unlike handleSetValueResponse, this works from speakTimeOnOff, which onClick has already
		// flipped. On timeout the field is flipped back and the image is redrawn to match.
		// Example: a click to turn on sets the field to "1"; a -200 reply sets it to "0" and shows
		// switch_off.
		int result = JsonMessages.getResultCode(response);
		String value = (String) request.get(key);
		if (result == -200) {
			// 请求超时
			if (speakTimeOnOff.equals("1")) {
				button.setBackground(getResources().getDrawable(R.drawable.switch_off));
				speakTimeOnOff = "0";
			} else if (speakTimeOnOff.equals("0")) {
				button.setBackground(getResources().getDrawable(R.drawable.switch_on));
				speakTimeOnOff = "1";
			}
			ToastHelper.showMultilineToast(this,
					getString(R.string.phone_set_timeout),
					Toast.LENGTH_LONG);
		} else if (result != -201 && result != -202) {
			// On result 1 the CustomKeyList JSON string taken from the request is stored as is,
			// and the image follows speakTimeOnOff. Other non-failure results leave the field as
			// flipped and the image as it was.
			if (result == 1 && value != null && !value.equals("")) {
				app.setStringValue(prefKey, value);
				if (speakTimeOnOff.equals("0")) {
					button.setBackground(getResources().getDrawable(R.drawable.switch_off));
				} else if (speakTimeOnOff.equals("1")) {
					button.setBackground(getResources().getDrawable(R.drawable.switch_on));
				}
			}
		} else {
			// 网络连接失败
			if (speakTimeOnOff.equals("1")) {
				button.setBackground(getResources().getDrawable(R.drawable.switch_off));
				speakTimeOnOff = "0";
			} else if (speakTimeOnOff.equals("0")) {
				button.setBackground(getResources().getDrawable(R.drawable.switch_on));
				speakTimeOnOff = "1";
			}
			ToastHelper.showMultilineToast(this,
					getString(R.string.phone_network_error_prompt),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * 保存服务器返回的CustomKeyList并刷新短按报时开关
	 */
	private void saveCustomKeyList(JSONObject payload, String key, String prefKey, ImageButton button) {
		// A missing or empty value is ignored, so the stored list and the switch keep their
		// previous state. Otherwise the value is stored first and then updateSpeakTimeSwitch
		// redraws from that just-stored preference, so the order of these two calls matters.
		String value = (String) payload.get(key);
		if (value != null && !value.equals("")) {
			app.setStringValue(prefKey, value);
			updateSpeakTimeSwitch();
		}
	}

	private void requestCustomKeyList() {
		// Single-key fetch of CustomKeyList for the current watch. Like every request helper here,
		// it does nothing when the net service is null. The 60022 branch of onResponse is where a
		// CustomKeyList value gets saved.
		final String eid = app.getCurrentUser().getCurrentWatch().getEid();

		final String[] keys = new String[] { "CustomKeyList" };
		if (app.getNetService() != null) {
			app.getNetService().requestValue(eid, keys[0], DeviceManagerActivity.this);
		}
	}

	/**
	 * 向服务器请求静默模式，定位电话模式，休眠时间，自动接听
	 */
	private void requestSettingInfo() {
		// One batched request for four keys; the 60052 branch of onResponse checks for each of
		// them separately. The result listener is this activity.
		final String eid = app.getCurrentUser().getCurrentWatch().getEid();

		final String[] keys = new String[] { "SilenceList",
				"operation_mode_value", "SleepList", "auto_answer" };
		if (app.getNetService() != null) {
			app.getNetService().requestValues(eid, keys, DeviceManagerActivity.this);
		}
	}

	/**
	 * 请求设置信息
	 * 
	 * @param key
	 *            请求键
	 */
	private void requestSettingInfo(String key) {
		// Fetches one key per request. onCreate calls it three times, once each for tel_admit,
		// white_list_on and fast_dial.
		final String[] keys = new String[1];
		final String eid = app.getCurrentUser().getCurrentWatch().getEid();
		keys[0] = key;
		if (app.getNetService() != null) {
			app.getNetService().requestValue(eid, keys[0], DeviceManagerActivity.this);
		}
	}

	/**
	 * 请求电量及手表状态
	 */
	private void requestBatteryInfo() {
		// Fetches battery_level and watch_status together. The 60052 branch stores battery_level
		// and redraws the battery text and time.
		final String eid = app.getCurrentUser().getCurrentWatch().getEid();
		final String[] keys = new String[] { "battery_level", "watch_status" };
		if (app.getNetService() != null) {
			app.getNetService().requestValues(eid, keys, DeviceManagerActivity.this);
		}
	}

	/**
	 * 发送设置更改到服务器 : tel_admit, auto_answer, white_list_on, fast_dial
	 * 
	 * @param key
	 *            键
	 * @param value
	 *            值
	 */
	private void sendSettingUpdate(String key, String value) {
		// Sends one key per request with the current watch's group id. The 60032 branch later
		// recognises which switch the reply belongs to by the key present in the request PL.
		final String eid = app.getCurrentUser().getCurrentWatch().getEid();
		final String groupKey = app.getCurrentUser().getCurrentWatch().getGroupId();
		if (app.getNetService() != null) {
			app.getNetService().setValue(eid, groupKey, key, value, DeviceManagerActivity.this);
		}
	}
	
	/**
	 * 发送短按报时设置（CustomKeyList）到服务器
	 * 
	 * @param value
	 *            值
	 */
	private void sendSpeakTimeSetting(String value) {
		// Builds a one-element array whose object has key_code call, key_event down, function
		// speak_time and onoff set to the given value. It sends that array's string form as the
		// whole CustomKeyList value. updateSpeakTimeSwitch reads only the first element, so the
		// two sides agree on this layout.
		final String eid = app.getCurrentUser().getCurrentWatch().getEid();
		final String groupKey = app.getCurrentUser().getCurrentWatch().getGroupId();
		JSONArray custom_key_array = new JSONArray();
		JSONObject object = new JSONObject();
		object.put("key_code", "call");
		object.put("key_event", "down");
		object.put("function", "speak_time");
		object.put("onoff", value);		// 0=off, 1=on
		
		custom_key_array.add(object);
		
		if (app.getNetService() != null) {
			app.getNetService().setValue(eid, groupKey, "CustomKeyList", custom_key_array.toString() , DeviceManagerActivity.this);
		}
	}

	/**
	 * Set by the shutdown dialog's confirm button just before sending, then read when the 30012
	 * reply arrives. 0 means plain shutdown, 1 means reboot, and any other value is the minutes
	 * until power-on. A reply is interpreted with whatever value was selected last.
	 */
	int shutdownDelayMinutes = 0;
	/**
	 * Picker text of the chosen shutdown option. showShutdownDialog resets it to the first list
	 * item, and it is appended to the toast when a delayed power-on is confirmed.
	 */
	String selectedTimeText = "关机";

	/**
	 * 处理服务器相应信息
	 */
	@Override
	public void onResponse(JSONObject request, JSONObject response) {
		// The CID is unboxed from Integer, so a response without CID throws here. The top-level
		// result is computed once for all branches; the 30012 branch replaces it with the result
		// inside PL.
		int cid = (Integer) response.get("CID");
		int result = JsonMessages.getResultCode(response);
		switch (cid) {
		// remove group response
		case 20062:
			// Results 1 and -1 are both treated as removal done. The matching group is dropped
			// from the user's list and the local database, this watch is dropped from the watch
			// list, and the first remaining watch becomes current.
			if (result == 1 || result == -1) {
				groupList = app.getCurrentUser().getGroupList();
				HashMap<String, Object> pl = JsonMessages.getPayload(request);
				String gId = (String) pl.get("GID");
				JSONArray eList = (JSONArray) pl.get("EIDList");

				if (groupList != null && groupList.size() > 0) {
					for (FamilyGroup friendGroup : groupList) {
						if (gId.equals(friendGroup.getGid())) {
							groupList.remove(friendGroup);
							UserRelationDao.getInstance(getApplicationContext())
									.deleteGroup(gId);
							app.getCurrentUser()
									.getWatchList().remove(currentWatch);
							if (app.getCurrentUser()
									.getWatchList().size() > 0) {
								app.setCurrentWatch((WatchInfo) app.getCurrentUser()
										.getWatchList().get(0));
							}
							// Breaking right after groupList.remove keeps the for-each from taking
							// another step on the modified list, which would throw
							// ConcurrentModificationException.
							break;
						}
					}
				}

				// With watches left, the screen closes and a reset broadcast goes out. With none
				// left, only a log line is written and the screen stays open.
				if (app.getCurrentUser().getWatchList().size() > 0) {
					finish();
					app.getAppContext().sendBroadcast(
							new Intent(
									"com.torvetor.client.action.unbind.resetwatch"));
				} else {
					app.printLog(
							"WATCHMANAGER CID_REMOVE_EID_FROM_GROUP_RESP self remove group");
				}
			} else if (result == -201 || result == -202) {
				ToastHelper.showMultilineToast(this,
						getString(R.string.phone_network_error_prompt),
						Toast.LENGTH_SHORT);
			} else {
				ToastHelper.showMultilineToast(this,
						getString(R.string.unbind_failed),
						Toast.LENGTH_SHORT);
			}
			// Runs for every result of this CID, ending the unbinding state and clearing the
			// loading views.
			hideLoading();
			break;

		// 发往设备的指令回执
		case 30012:
			// 获取发送短信的信息
			JSONObject payload = (JSONObject) response.get("PL");

			// 获取请求的信息
			HashMap<String, Object> cmd_payload = (JSONObject) request
					.get("PL");
			// The result is read from the reply's PL rather than the top level. When PL is absent,
			// the block below falls back to the top-level result.
			result = JsonMessages.getResultCode(payload);

			// Without PL, result 0 counts as the command being accepted, and sub_action comes from
			// the request instead of the reply. -202 is silently ignored, and so is -200 in the
			// final branch.
			if (null == payload) {
				result = JsonMessages.getResultCode(response);
				if (result == -12) {
					ToastHelper.showMultilineToast(this,
							getText(R.string.set_error3).toString(),
							Toast.LENGTH_SHORT);
				} else if (result == -201) {
					ToastHelper.showMultilineToast(this,
							getText(R.string.phone_network_error_prompt).toString(),
							Toast.LENGTH_SHORT);
				} else if (result == -202) {
				} else if (result == 0) {
					int subAction = (Integer) cmd_payload.get("sub_action");

					// 154 is the sub_action sent by sendShutdownMinutes.
					if (154 == subAction) {
						currentWatch.setPowerOffRequested(Boolean.TRUE);
						// 记录关机操作的时间，只针对实际做了点击的设备
						if(app.shutdownTimeMap == null){
							app.shutdownTimeMap = new HashMap<>();
						}
						app.shutdownTimeMap.put(currentWatch.getEid(),
								System.currentTimeMillis());
						// 1 shows the reboot toast. Any other nonzero value schedules a power-on
						// at now + minutes * 60 * 1000 ms, formatted yyyyMMddHHmmssSSS, then sends
						// it and caches it. Example: 120 minutes at 10:00:00.000 gives
						// 12:00:00.000 of the same day. The largest picker choice, 4 days (5760
						// minutes), gives 345,600,000 ms, which still fits in int arithmetic.
						if(shutdownDelayMinutes==1){
							ToastHelper
							.showMultilineToast(
									this,
									getString(R.string.reboot_right_now),
									Toast.LENGTH_SHORT);
						}else if (shutdownDelayMinutes != 0) {
							ToastHelper
									.showMultilineToast(
											this,
											getString(R.string.has_shutdown_and_power_on)
													+ selectedTimeText,
											Toast.LENGTH_SHORT);
							if (app.getNetService() != null) {
								Date now = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyyMMddHHmmssSSS");
								Date powerOnTimeWatch = new Date(
										now.getTime() + shutdownDelayMinutes
												* 60 * 1000);
								String powerOnTime = sdf
										.format(powerOnTimeWatch);
								app.getNetService().setValue(
										currentWatch.getEid(), groupId,
										"device_power_on_time", powerOnTime,
										DeviceManagerActivity.this);
								app.setStringValue(
										currentWatch.getEid()
												+ "device_power_on_time",
										powerOnTime);
							}
						} else {
							ToastHelper.showMultilineToast(this,
									getString(R.string.watch_state_power_off),
									Toast.LENGTH_SHORT);
							app
									.setStringValue(
											currentWatch.getEid()
													+ "device_power_on_time",
											"0");
							app.getNetService().setValue(
									currentWatch.getEid(), groupId,
									"device_power_on_time", "0",
									DeviceManagerActivity.this);
						}
						// update watch state
						Intent intent = new Intent(
								"com.torvetor.client.action.receive.watch.state.change");
						intent.putExtra("watch_id", app.getCurrentUser().getCurrentWatch().getEid());
						intent.putExtra("watch_status", 2);
						String timestamp = TimeUtil.getTimestamp().substring(0, 12);
						intent.putExtra("timestamp", timestamp);
						sendBroadcast(intent);
					}
				} else if (result == -160) {
					// -160 is split by the cached watch state. State 3 shows the sleep-time
					// message; anything else shows the generic set_error7 message. The unboxing
					// needs a state entry for this eid.
					Integer currentState = (Integer) app.getWatchStateMap().get(currentWatch.getEid());
					if (currentState.intValue() == 3) {
						ToastHelper.showMultilineToast(this, 
								getString(R.string.device_is_in_sleeptime), Toast.LENGTH_SHORT);
					}else{
						ToastHelper.showMultilineToast(this,
								getText(R.string.set_error7).toString(),
								Toast.LENGTH_SHORT);
					}
				} else if (result < 0 && result != -200) {
					ToastHelper.showMultilineToast(this,
							getText(R.string.find_or_shutdown_device_failed).toString(),
							Toast.LENGTH_SHORT);
				}
				break;
			}

			// 解析数据
			if (result == 1 || result == 0) {
				// 根据发送信息的类型，做出不同的操作
				int subAction = (Integer) payload.get("sub_action");

				// With a PL, results 1 and 0 both count as success. The shutdown handling repeats
				// the no-PL path, and the broadcast additionally carries myself=true. Sub_action
				// 601 is the phone-bill SMS sent by sendTelCostSms.
				if (154 == subAction) {
					currentWatch.setPowerOffRequested(Boolean.TRUE);
					// 记录关机操作的时间，只针对实际做了点击的设备
					if(app.shutdownTimeMap == null){
						app.shutdownTimeMap = new HashMap<>();
					}
					app.shutdownTimeMap.put(currentWatch.getEid(),
							System.currentTimeMillis());
					if(shutdownDelayMinutes==1){
						ToastHelper
						.showMultilineToast(
								this,
								getString(R.string.reboot_right_now),
								Toast.LENGTH_SHORT);
					}else if (shutdownDelayMinutes != 0) {
						ToastHelper
								.showMultilineToast(
										this,
										getString(R.string.has_shutdown_and_power_on)
												+ selectedTimeText,
										Toast.LENGTH_SHORT);
						if (app.getNetService() != null) {
							Date now = new Date();
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyyMMddHHmmssSSS");
							Date powerOnTimeWatch = new Date(
									now.getTime() + shutdownDelayMinutes * 60
											* 1000);
							String powerOnTime = sdf.format(powerOnTimeWatch);
							app.getNetService().setValue(
									currentWatch.getEid(), groupId,
									"device_power_on_time", powerOnTime,
									DeviceManagerActivity.this);
							app.setStringValue(
									currentWatch.getEid()
											+ "device_power_on_time",
									powerOnTime);
						}
					} else {
						ToastHelper.showMultilineToast(this,
								getString(R.string.watch_state_power_off),
								Toast.LENGTH_SHORT);
						app.setStringValue(
								currentWatch.getEid()
										+ "device_power_on_time", "0");
						app.getNetService().setValue(
								currentWatch.getEid(), groupId,
								"device_power_on_time", "0",
								DeviceManagerActivity.this);
					}
					// update watch state
					Intent intent = new Intent(
							"com.torvetor.client.action.receive.watch.state.change");
					intent.putExtra("watch_id", app.getCurrentUser()
							.getCurrentWatch().getEid());
					intent.putExtra("watch_status", 2);
					String timestamp = TimeUtil.getTimestamp().substring(0,
							12);
					intent.putExtra("timestamp", timestamp);
					// Only this path marks the state-change broadcast as caused by this user.
					intent.putExtra("myself", true);
					sendBroadcast(intent);
				} else if (601 == subAction) {
					ToastHelper.showMultilineToast(this,
							getString(R.string.req_tel_cost_sms_success),
							Toast.LENGTH_SHORT);
				}
			} else if (result < 0) {
				// For the phone-bill request, the operator code the watch reported is logged and
				// -1, -2 and -3 map to specific messages. Every other code, and any other
				// sub_action, shows the generic text followed by the numeric result.
				if (601 == (Integer) payload.get("sub_action")) {
					String plmn = (String) payload.get("plmn");
					app.saveLog(
							"sms search device plmn: " + plmn);
					if (result == -1) {
						ToastHelper.showMultilineToast(this,
								getString(R.string.req_tel_cost_sms_fail_format),
								Toast.LENGTH_SHORT);
					} else if (result == -2) {
						ToastHelper
								.showMultilineToast(
										this,
										getString(R.string.req_tel_cost_sms_fail_no_plmn)
												,
										Toast.LENGTH_SHORT);
					} else if (result == -3) {
						ToastHelper
								.showMultilineToast(
										this,
										getString(R.string.req_tel_cost_sms_fail_login_error),
										Toast.LENGTH_SHORT);
					} else {
						ToastHelper.showMultilineToast(this,
								getString(R.string.req_tel_cost_sms_fail)
										+ " " + result, Toast.LENGTH_SHORT);
					}
				} else {
					ToastHelper.showMultilineToast(this,
							getString(R.string.req_tel_cost_sms_fail) + " "
									+ result, Toast.LENGTH_SHORT);
				}
			}
			break;
		/**
		 * 获取设置信息
		 */
		case 60022: {
			// On result 1, every key is passed to its updater. Keys absent from PL are skipped
			// inside those updaters, so a single-key reply such as tel_admit moves only one
			// switch. The break means hideLoading is not called on success.
			int resultGetValue = JsonMessages.getResultCode(response);
			JsonMessages.getSerialNumber(request);
			if (resultGetValue == 1) {
				JSONObject valuePayload = (JSONObject) response.get("PL");
				updateSwitchFromValue(valuePayload, "tel_admit",
						app.getCurrentUser().getCurrentWatch().getEid() + "device_tel_admit", autoTelButton, true);
				updateSwitchFromValue(valuePayload, "auto_answer",
						app.getCurrentUser().getCurrentWatch().getEid() + "watch_auto_receive", autoReceiveButton, false);
				updateSwitchFromValue(valuePayload, "white_list_on",
						app.getCurrentUser().getCurrentWatch().getEid() + "watch_white_list", whiteListButton, false);
				updateSwitchFromValue(valuePayload, "fast_dial",
						app.getCurrentUser().getCurrentWatch().getEid() + "watch_fast_dial", fastDialButton, false);
				saveCustomKeyList(valuePayload, "CustomKeyList",
						app.getCurrentUser().getCurrentWatch().getEid() + "custom_key_list", speakTimeButton);
				break;
			}
			// Any failure shows a toast and then hides the loading views. The general message
			// includes the numeric code; -201 and -202 get the network message.
			if (result != -201 && result != -202) {
				ToastHelper.showMultilineToast(this,
						getString(R.string.data_synchronization_error) + " " + result,
						Toast.LENGTH_SHORT);
			} else {
				ToastHelper.showMultilineToast(this,
						getString(R.string.phone_network_error_prompt),
						Toast.LENGTH_SHORT);
			}
			hideLoading();
			break;
		}
		// 设置开关的回执
		case 60032: {
			// The first key found in the request PL, checked in this fixed order, decides which
			// switch the reply belongs to. A PL holding none of these keys is ignored.
			JSONObject requestObject = (JSONObject) request
					.get("PL");
			if (requestObject.get("tel_admit") != null) {
				handleSetValueResponse(response, requestObject, "tel_admit",
						app.getCurrentUser().getCurrentWatch().getEid() + "device_tel_admit", autoTelButton, true);
			} else if (requestObject.get("auto_answer") != null) {
				handleSetValueResponse(response, requestObject, "auto_answer",
						app.getCurrentUser().getCurrentWatch().getEid() + "watch_auto_receive", autoReceiveButton, false);
			} else if (requestObject.get("white_list_on") != null) {
				handleSetValueResponse(response, requestObject, "white_list_on",
						app.getCurrentUser().getCurrentWatch().getEid() + "watch_white_list", whiteListButton, false);
			} else if (requestObject.get("fast_dial") != null) {
				handleSetValueResponse(response, requestObject, "fast_dial",
						app.getCurrentUser().getCurrentWatch().getEid() + "watch_fast_dial", fastDialButton, false);
			} else if (requestObject.get("CustomKeyList") != null) {
				handleSpeakTimeResponse(response, requestObject, "CustomKeyList",
						app.getCurrentUser().getCurrentWatch().getEid() + "custom_key_list", speakTimeButton);
			}
			break;
		}
		// 静默模式，定位电话模式，休眠时间，自动接听及电量
		case 60052: {
			// Only result 1 is handled, and each key is optional. Silence and sleep lists are
			// stored through the net service. The operation mode is parsed to an int, and
			// auto_answer is kept as a string, with empty values skipped.
			HashMap<String, Object> valueMap = (JSONObject) response.get("PL");
			if (result == 1) {
				if (valueMap.containsKey("SilenceList")) {
					String silenceList = (String) valueMap.get("SilenceList");
					app.getNetService().saveSilenceList(currentWatch.getEid(), silenceList);
				}
				if (valueMap.containsKey("operation_mode_value")) {
					String operationMode = (String) valueMap.get("operation_mode_value");
					if (operationMode != null && operationMode.length() > 0) {
						app.setIntValue(currentWatch.getEid() + "operation_mode_value",
								Integer.parseInt(operationMode));
					}
				}
				if (valueMap.containsKey("SleepList")) {
					String sleepList = (String) valueMap.get("SleepList");
					app.getNetService().saveSleepList(currentWatch.getEid(), sleepList);
				}
				if (valueMap.containsKey("auto_answer")) {
					String autoAnswer = (String) valueMap.get("auto_answer");
					if (autoAnswer != null && autoAnswer.length() > 0) {
						app.setStringValue(currentWatch.getEid() + "watch_auto_receive", autoAnswer);
					}
				}
				// The battery level is saved through the net service, then both battery text and
				// battery time are redrawn from stored values.
				if (valueMap.containsKey("battery_level")) {
					String batteryLevel = (String) valueMap.get("battery_level");
					app.getNetService().saveBatteryLevel(currentWatch.getEid(), batteryLevel);
					updateBatteryText();
					updateBatteryTime();
				}
				// Redraws silence, mode, sleep and auto-answer labels from preferences after any
				// successful batch reply, even one without these keys.
				updateStateTexts();
			}
			break;
		}
		case 60172:

			// Result codes for the phone-bill request: 1 success, -201/-202 network, anything else
			// generic failure.
			if (result == 1) {
				ToastHelper.showMultilineToast(this,
						getString(R.string.req_tel_cost_sms_success),
						Toast.LENGTH_SHORT);
			} else if (result == -201 || result == -202) {
				ToastHelper.showMultilineToast(this,
						getString(R.string.phone_network_error_prompt),
						Toast.LENGTH_SHORT);
			} else {
				ToastHelper.showMultilineToast(this,
						getString(R.string.req_tel_cost_sms_fail),
						Toast.LENGTH_SHORT);
			}
			break;
		case 70142:
			// On result 1 the sync_array contacts are parsed. The entry whose userEid equals the
			// current user triggers one contact update, then a nickname SMS goes out and the raw
			// contact JSON is cached for the watch. Neither this path nor the -13 path hides the
			// loading views, so the unbinding state continues.
			if (result == 1) {
				JSONObject ojb = (JSONObject) response.get("PL");
				String contactStr = ((JSONArray) ojb.get("sync_array")).toString();

				contactList = JsonMessages
						.parseSortedContacts(contactStr);
				if (contactList != null && contactList.size() > 0) {
					for (DeviceInfo deviceInfo : contactList) {
						if (deviceInfo.userEid != null
								&& deviceInfo.userEid
										.equals(app.getCurrentUser().getEid())) {
							if (deviceInfo.id != null) {
								sendContactUpdate(currentWatch.getEid(),
										currentWatch.getGroupId(), deviceInfo.id);
							}
							break;
						}
					}
				}

				sendNicknameSms(
						app.getCurrentUser().getEid(),
						groupId,
						getApp().getCurrentUser().getNickname());

				app.setStringValue(
						currentWatch.getEid() + "device_contact",
						contactStr);
			} else if (result == -201 || result == -202) {
				ToastHelper.showMultilineToast(this,
						getString(R.string.unbind_failed),
						Toast.LENGTH_SHORT);
				hideLoading();
			} else if (result == -13) {
				sendNicknameSms(
						app.getCurrentUser().getEid(),
						groupId,
						getApp().getCurrentUser().getNickname());

			} else {
				ToastHelper.showMultilineToast(this,
						getString(R.string.unbind_failed),
						Toast.LENGTH_SHORT);
				hideLoading();
			}

			break;
		default:
			break;
		}
	}

	private int sendContactUpdate(String id, String gId, String contactID) {
		// Sends an optype 2, sub_action 205 request for one contact id. The sequence id is
		// narrowed with Long.intValue, which keeps only the low 32 bits, and the same number is
		// returned.
		RequestState reqState = new RequestState();
		reqState.setListener(this);

		HashMap<String, Object> pl = new JSONObject();
		pl.put("GID", gId);
		pl.put("EID", id);
		pl.put("id", contactID);
		pl.put("optype", 2);
		pl.put("sub_action", 205);

		int sequenceNumber = Long.valueOf(TimeUtil.getSequenceId())
				.intValue();
		JSONObject request = JsonMessages
				.buildRequest(
						70131,
						sequenceNumber, app.getSessionToken(),
						pl);

		reqState.setRequest(request);
		getApp().getNetService().sendRequest(reqState);
		return sequenceNumber;
	}

	private int sendNicknameSms(String eid, String gId, String name) {
		// Also refreshes groupList from the current user. The SMS text uses the same sequence
		// number as the request. getTimestamp is called twice, so the PL timestamp and the one
		// inside the SMS text can differ.
		int sequenceNumber;
		RequestState reqState;
		groupList = app.getCurrentUser().getGroupList();
		reqState = new RequestState();
		reqState.setListener(this);

		HashMap<String, Object> pl = new JSONObject();
		pl.put("GID", gId);
		pl.put("EID", eid);
		pl.put("Type", (Integer.valueOf(2)).toString());
		pl.put("timestamp",
				TimeUtil.getTimestamp());
		pl.put("NickName", name);
		pl.put("sub_action", 202);
		sequenceNumber = Long.valueOf(TimeUtil.getSequenceId())
				.intValue();
		pl.put("SMS", buildSmsContent(2, sequenceNumber, eid, gId, TimeUtil.getTimestamp()));
		JSONObject request = JsonMessages
				.buildRequest(
						20061,
						sequenceNumber, getApp().getSessionToken(),
						pl);

		reqState.setRequest(request);
		if (app.getNetService() != null) {
			app.getNetService().sendRequest(reqState);
		}

		return sequenceNumber;
	}

	private int sendRemoveSelfRequest() {
		// 发送退群请求
		RequestState reqState = new RequestState();
		reqState.setListener(this);

		HashMap<String, Object> pl = new JSONObject();
		pl.put("EID", currentWatch.getEid());

		int sequenceNumber = Long.valueOf(TimeUtil.getSequenceId())
				.intValue();
		JSONObject request = JsonMessages
				.buildRequest(
						70141,
						sequenceNumber, app.getSessionToken(),
						pl);

		reqState.setRequest(request);

		if (app.getNetService() != null) {
			app.getNetService().sendRequest(reqState);
		}
		return sequenceNumber;
	}

	private int sendUnbindRequest(String gId) {
		// 发送解绑请求
		groupList = app.getCurrentUser().getGroupList();

		RequestState reqState = new RequestState();
		reqState.setListener(this);

		HashMap<String, Object> pl = new JSONObject();
		pl.put("GID", gId);
		pl.put("sub_action", 220);

		int sequenceNumber = Long.valueOf(TimeUtil.getSequenceId())
				.intValue();
		JSONObject request = JsonMessages.buildRequest(
				20061,
				sequenceNumber, getApp().getSessionToken(), pl);

		reqState.setRequest(request);
		if (app.getNetService() != null) {
			app.getNetService().sendRequest(reqState);
		}

		return sequenceNumber;
	}

	/**
	 * 发送查询话费短信，分别对应移动、联通、电信
	 */
	private void sendTelCostSms(String sms) {
		// One request carries three entries, one per operator group, each with its MCCMNC list,
		// service number and the same user-typed SMS text. The reply arrives as a 30012 with
		// sub_action 601.
		RequestState reqState = new RequestState();
		reqState.setListener(this);
		JSONObject pl = new JSONObject();
		final String[] eidList = new String[] { currentWatch.getEid() };

		JSONArray simarray = new JSONArray();
		JSONObject mobileSms = new JSONObject();
		JSONObject unicomSms = new JSONObject();
		JSONObject telecomSms = new JSONObject();
		// cmcc
		mobileSms.put("MCCMNC", "46000,46002,46007");
		mobileSms.put("NO", "10086");
		mobileSms.put("SMS", sms);
		simarray.add(mobileSms);
		// cucc
		unicomSms.put("MCCMNC", "46001,46006,46009");
		unicomSms.put("NO", "10010");
		unicomSms.put("SMS", sms);
		simarray.add(unicomSms);
		// ctcc
		telecomSms.put("MCCMNC", "46003,46005");
		telecomSms.put("NO", "10001");
		telecomSms.put("SMS", sms);
		simarray.add(telecomSms);

		pl.put("sub_action", 601);
		pl.put("simarray", simarray);
		pl.put("sourceType", 0);

		JSONObject request;

		request = JsonMessages.buildEidRequest(
					30011, Long.valueOf(TimeUtil.getSequenceId()).intValue(), app
							.getSessionToken(), null, eidList,
					pl);

		reqState.setRequest(request);
		if (app.getNetService() != null) {
			app.getNetService().sendRequest(reqState);
		}
	}

	/**
	 * 发送设备指令短信
	 * 
	 * @param sms_type
	 *            指令类型
	 */
	private void sendShutdownSms(String key, int sms_type, int time) {
		// Every caller passes "sub_action" as key. The SMS text has the form
		// <sequence,userEid,E<sms_type>,<time>>. Example: sequence 123, user eid u1, shutdown with
		// power-on after 120 minutes gives "<123,u1,E154,120>", and the Key field carries "120".
		RequestState reqState = new RequestState();
		reqState.setListener(this);

		JSONObject pl = new JSONObject();
		pl.put(key, sms_type);
		pl.put("Key", Integer.valueOf(time).toString());
		final String[] eidList = new String[] { currentWatch.getEid() };
		StringBuffer sb = new StringBuffer();
		int sequenceNumber = Long.valueOf(TimeUtil.getSequenceId()).intValue();
		 sb.append("<" + sequenceNumber + "," +
		 getApp().getCurrentUser().getEid() + ",E" +
		 Integer.toString(sms_type) + "," +
		 Integer.toString(time) + ">");
		
		pl.put("SMS", sb.toString());
		LogUtil.logDebug("Sms = " + sb.toString());
		JSONObject request = JsonMessages.buildEidRequest(
				30011, sequenceNumber,
				app.getSessionToken(), null, eidList, pl);

		reqState.setRequest(request);
		if (app.getNetService() != null) {
			app.getNetService().sendRequest(reqState);
		}
	}
	
	/**
	 * content格式：<序号,用户id,G202,type@群组id@timestamp>
	 */
	private String buildSmsContent(int type, int sequence, String eid, String groupId, String timestamp) {
		// Builds the text directly from the arguments and the current user's eid. Example: type 2,
		// sequence 42, group g1 and timestamp T give "<42,<user eid>,G202,2@g1@T>".
		String sb = "<" +
				Integer.valueOf(sequence).toString() + "," +
				getApp().getCurrentUser().getEid() + ",G202," +
				Integer.valueOf(type).toString() + "@" + groupId + "@" + timestamp + ">";

		return sb;
	}

	/**
	 * 返回
	 */
	@Override
	public void onBackPressed() {
		// Swallowing back while unbinding keeps the screen alive until a reply calls hideLoading.
		if (unbinding) {
			return;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reports touches reaching the activity itself as unhandled.
		return false;

	}

	private void initViews() {
		// Must run after currentWatch is set, since feature checks and preference keys use it. The
		// visibility of optional rows and their separator lines follows the watch's feature flags.
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_dialog_layout);
		backButton = (ImageButton) findViewById(R.id.iv_title_back);
		backButton.setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.tv_title);
		titleText.setText(getString(R.string.device_setting));

		shutdownLayout = (RelativeLayout) findViewById(R.id.setting_device_shutdown); // 定位电话关机
		shutdownLayout.setOnClickListener(this);
		telCostLayout = (RelativeLayout) findViewById(R.id.setting_device_req_telcost); // 查询话费
		telCostLayout.setOnClickListener(this);
		noticeEffectLayout = (RelativeLayout) findViewById(R.id.setting_device_notice_effect); // 提示效果
		noticeEffectLayout.setOnClickListener(this);
		findDeviceLayout = (RelativeLayout) findViewById(R.id.setting_find_device); // 找点位电话
		findDeviceLayout.setOnClickListener(this);
		operationModeLayout = (RelativeLayout) findViewById(R.id.setting_device_operation_mode); // 定位电话模式
		operationModeLayout.setOnClickListener(this);
		sleepLayout = (RelativeLayout) findViewById(R.id.setting_device_sleep); // 休眠时段
		sleepLayout.setOnClickListener(this);
		silenceLayout = (RelativeLayout) findViewById(R.id.setting_device_silence); // 防打扰
		// The silence row and its separator line are shown only for watches with feature T25.
		if(app.isFeatureSupported(currentWatch, false, "T25")){
			silenceLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.iv_watch_silence_line).setVisibility(View.VISIBLE);
		} else {
			silenceLayout.setVisibility(View.GONE);
			findViewById(R.id.iv_watch_silence_line).setVisibility(View.GONE);
		}
		silenceLayout.setOnClickListener(this);
		alarmLayout = (RelativeLayout) findViewById(R.id.setting_device_alarm); // 闹钟
		alarmLayout.setOnClickListener(this);
		autoAnswerLayout = (RelativeLayout) findViewById(R.id.setting_device_auto_answer); // 定位电话接听
		autoAnswerLayout.setOnClickListener(this);
		wechatBindLayout = (RelativeLayout) findViewById(R.id.wechat_bind_func); // 微信绑定
		
		// 关闭微信绑定功能
		wechatBindLayout.setVisibility(View.GONE);

		silenceStateText = (TextView) findViewById(R.id.tv_device_silence_state);
		operationModeText = (TextView) findViewById(R.id.tv_operation_mode_state);
		sleepStateText = (TextView) findViewById(R.id.tv_device_sleep_state);
		autoAnswerText = (TextView) findViewById(R.id.tv_device_auto_answer);
		unbindButton = (Button) findViewById(R.id.btn_device_unbind);
		unbindButton.setOnClickListener(this);
		batteryValueText = (TextView) findViewById(R.id.battery_value);
		// Called right after batteryValueText is bound, because it writes into that view.
		updateBatteryText();
		batteryTagText = (TextView) findViewById(R.id.battery_tag);
		String watchId = currentWatch.getEid();
		// State 1 shows the charging label and any other state the battery label. With no cached
		// state, the layout's own text stays.
		Integer currentState = (Integer) app.getChargeStateMap().get(
				watchId);
		if (watchId != null && currentState != null) {
			if (currentState.intValue() == 1) {
				batteryTagText.setText(getApplication().getString(
						R.string.charge_status_str));
			} else {
				batteryTagText.setText(getApplication().getString(
						R.string.battery_level_str));
			}
		}
		batteryTimeText = (TextView) findViewById(R.id.battery_tag_time);
		updateBatteryTime();
		itemViewGroup = findViewById(R.id.itemViewGroup);
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		itemViewGroup.measure(w, h);
		boolean hasBack = false;
		boolean hasHome = false;
		// Both hardware back and home keys present: only these four manufacturer strings get 477.
		// No such keys: always 477. The value is then scaled to the screen width below.
		hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		if (hasBack == true && hasHome == true) {
			String manu = Build.MANUFACTURER;
			if (manu.equals("motorola") || manu.equals("HTC")
					|| manu.equals("LGE") || manu.equals("sony")) {
				layoutHeight = 477;
			}
		} else {
			layoutHeight = 477;
		}

		int width;

		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		width = dm.widthPixels;
		layoutHeight = (layoutHeight * width) / 1080;
		
		//允许外拨信息提示
		setupAutoTelDetail();
		
		autoTelButton = (ImageButton) findViewById(R.id.btn_device_auto_tel);

		// A missing preference defaults to 1, so outgoing calls show as allowed until the server
		// says otherwise.
		if (app.getIntValue(app.getCurrentUser()
				.getCurrentWatch().getEid() + "device_tel_admit", 1) == 0) {
			// Tel外拨
			autoTelButton.setBackgroundResource(R.drawable.switch_off);
		} else {
			autoTelButton.setBackgroundResource(R.drawable.switch_on);
		}
		autoTelButton.setOnClickListener(this);
		// 自动接听
		autoReceiveLayout = (RelativeLayout) findViewById(R.id.setting_watch_auto_receive);
		autoReceiveButton = (ImageButton) findViewById(R.id.btn_watch_auto_receive);
		// The auto-receive row is hidden unconditionally.
		autoReceiveLayout.setVisibility(View.GONE);
		//白名单
		whiteListLayout = (RelativeLayout) findViewById(R.id.setting_watch_white_list);
		if(app.isFeatureSupported(currentWatch, false, "T24")){
			whiteListLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.iv_watch_white_list_line).setVisibility(View.VISIBLE);
		} else {
			whiteListLayout.setVisibility(View.GONE);
			findViewById(R.id.iv_watch_white_list_line).setVisibility(View.GONE);
		}
		
		whiteListButton = (ImageButton) findViewById(R.id.btn_watch_white_list);
		// The white-list and fast-dial switches default to "1" (on) when nothing is cached; only
		// an explicit "0" shows off.
		if (app.getStringValue(app.getCurrentUser()
				.getCurrentWatch().getEid() + "watch_white_list", "1").equals("0")) {
			whiteListButton.setBackgroundResource(R.drawable.switch_off);
		} else {
			whiteListButton.setBackgroundResource(R.drawable.switch_on);
		}
		whiteListButton.setOnClickListener(this);
		
		fastDialLayout = (RelativeLayout) findViewById(R.id.layout_fast_dial);
		// Fast dial is gated by feature T27 with true as the second argument, unlike the other
		// checks, which pass false.
		if(app.isFeatureSupported(currentWatch, true, "T27")){
			fastDialLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.iv_watch_fast_dial_line).setVisibility(View.VISIBLE);
		} else {
			fastDialLayout.setVisibility(View.GONE);
			findViewById(R.id.iv_watch_fast_dial_line).setVisibility(View.GONE);
		}
		fastDialButton = (ImageButton) findViewById(R.id.btn_watch_fast_dial);
		fastDialButton.setOnClickListener(this);
		if (app.getStringValue(app.getCurrentUser()
				.getCurrentWatch().getEid() + "watch_fast_dial", "1").equals("0")) {
			fastDialButton.setBackgroundResource(R.drawable.switch_off);
		} else {
			fastDialButton.setBackgroundResource(R.drawable.switch_on);
		}
		//短按报时
		speakTimeLayout = (RelativeLayout) findViewById(R.id.layout_speak_time);
		if(app.isFeatureSupported(currentWatch, false, "T26")){
			speakTimeLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.iv_watch_speak_time_line).setVisibility(View.VISIBLE);
		} else {
			speakTimeLayout.setVisibility(View.GONE);
			findViewById(R.id.iv_watch_speak_time_line).setVisibility(View.GONE);
		}
		
		speakTimeButton = (ImageButton) findViewById(R.id.btn_watch_speak_time);
		speakTimeButton.setOnClickListener(this);
		// Needs speakTimeButton bound just above, since it sets that button's image.
		updateSpeakTimeSwitch();
		
		//短信拦截
		spamSmsLayout = (RelativeLayout) findViewById(R.id.setting_spam_sms_layout);
		spamSmsLayout.setOnClickListener(this);
		
		newSpamSmsIcon = (ImageView) findViewById(R.id.iv_have_new_spam_sms);
		// This row has no field; onClick matches it by view id.
		findViewById(R.id.setting_wifi_layout).setOnClickListener(this);
	}

	private void setupAutoTelDetail() {	
		// Loads the phone book first so phoneBookEntry is filled before the view is set up.
		loadPhoneBook();
		autoTelDetailText = (TextView) findViewById(R.id.tv_device_auto_tel_detail);
		// 点亮字体
		String admintSrc = getString(R.string.device_call_admit_str2);
		SpannableStringBuilder buil = new SpannableStringBuilder(admintSrc);
		ClickableSpan span2 = new ClickableSpan(){

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(DeviceManagerActivity.this, FamilyMemberActivity.class);
				intent.putExtra("family_id", groupId);
				startActivity(intent);
				
			}
			
		};
		
		// The clickable span covers the group-manage string where it appears in the text.
		int indexOfBaren = admintSrc.indexOf(getString(R.string.group_manage));
		if (indexOfBaren >= 0) {
			buil.setSpan(span2, indexOfBaren, indexOfBaren + getString(R.string.group_manage).length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		autoTelDetailText.setText(buil);
		autoTelDetailText.setClickable(true);
		// LinkMovementMethod is what delivers taps to the ClickableSpan; without it the
		// group-manage text would not open FamilyMemberActivity.
		autoTelDetailText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private boolean isAdmin() {
		// Finds the group whose gid equals the current watch's group id and compares its admin eid
		// with the user's eid. When no group matches, owner keeps its initial empty value.
		String userId = app.getCurrentUser().getEid();
		Iterator<FamilyGroup> friendIterator = app.getCurrentUser()
				.getGroupList().iterator();
		String owner = "";
		while (friendIterator.hasNext()) {
			FamilyGroup friendGroup = friendIterator.next();
			if (friendGroup.getGid()
					.equals(app.getCurrentUser().getCurrentWatch().getGroupId())) {
				owner = friendGroup.getAdminEid();
				break;
			}
		}
		return userId.equals(owner);
	}

	@Override
	public void onClick(View view) {
		// Clicks are matched by view identity, with the Wi-Fi row matched by id. Unbind picks its
		// flow with isAdminOf, while the outgoing-call and white-list switches use isAdmin.
		if (backButton == view) {
			finish();
		} else if (unbindButton == view) {
			MiStatInterface.recordCountEvent("ButtonClick", "点击解除绑定");
			// Admins get the clean-group warning and send the group unbind request. Others send
			// the remove-self request. In both cases the loading dialog is then shown. The first
			// listener is the cancel button and does nothing.
			if (getApp().getCurrentUser().isAdminOf(currentWatch)) {
				DialogUtil
						.createAlertDialog(DeviceManagerActivity.this,
								getText(R.string.unbind).toString(),
								getText(R.string.clean_group_alert).toString(),
								new DialogUtil.DialogButtonListener() {

									@Override
									public void onClick(View v) {
									}
								}, getText(R.string.cancel).toString(),
								new DialogUtil.DialogButtonListener() {
									@Override
									public void onClick(View v) {
										sendUnbindRequest(groupId);

										showUnbindingDialog();
									}
								}, getText(R.string.confirm).toString()).show();
			} else {
				DialogUtil
						.createAlertDialog(DeviceManagerActivity.this,
								getString(R.string.prompt),
								getString(R.string.confirm_to_unbind_device),
								new DialogUtil.DialogButtonListener() {

									@Override
									public void onClick(View v) {
									}
								}, getText(R.string.cancel).toString(),
								new DialogUtil.DialogButtonListener() {
									@Override
									public void onClick(View v) {
										sendRemoveSelfRequest();

										showUnbindingDialog();
									}
								}, getText(R.string.confirm).toString()).show();
			}
		} else if (view == shutdownLayout) {
			MiStatInterface.recordCountEvent("ButtonClick", "点击定位电话关机");
			showShutdownDialog();
		} else if (view == telCostLayout) {
			MiStatInterface.recordCountEvent("ButtonClick", "点击查询话费");
			// The prompt is grey HTML text, and the SMS field is prefilled from the cached
			// per-watch value, defaulting to "101". A non-empty input is cached before sending;
			// empty input only shows a toast and sends nothing.
			String msg = "<font color=\"#a3a3a3\">" + getString(R.string.req_telcost_prompt_msg) + "</font>";
			String smsNum = app.getStringValue(
					currentWatch.getEid() + "sms_number", "101");
			DialogFactory.createInputDialog(
					DeviceManagerActivity.this,
					20,
					0,
					getString(R.string.req_telcost),
					Html.fromHtml(msg),
					smsNum,
					getString(R.string.req_tel_cost_sms),
					new DialogFactory.InputListener() {

						@Override
						public void onInput(View view, String value) {
						}
					}, getText(R.string.cancel).toString(),
					new DialogFactory.InputListener() {
						@Override
						public void onInput(View view, String value) {
							// 查询话费
							if (value != null && value.length() > 0) {
								app.setStringValue(
										currentWatch.getEid() + "sms_number", value);
								sendTelCostSms(value);

							} else {
								ToastHelper.showTextToast(
										DeviceManagerActivity.this,
										getString(R.string.req_tel_cost_sms_not_null));
							}
						}
					}, getText(R.string.confirm).toString()).show();
		} else if (view == noticeEffectLayout) {
			MiStatInterface.recordCountEvent("ButtonClick", "点击提示效果");
			Intent noticeEffect = new Intent(DeviceManagerActivity.this, VolumeActivity.class);
			startActivity(noticeEffect);
		} else if (view == findDeviceLayout) {
			MiStatInterface.recordCountEvent("ButtonClick", "点击找点位电话");
			DialogUtil
					.createConfirmDialog(DeviceManagerActivity.this,
							getString(R.string.find_device),
							getString(R.string.find_watch_prompt_msg),
							new DialogUtil.DialogButtonListener() {

								@Override
								public void onClick(View item) {
								}
							},
							getText(R.string.cancel).toString(),
							new DialogUtil.DialogButtonListener() {
								@Override
								public void onClick(View item) {
									sendFindDeviceSms();
								}
							}, getText(R.string.confirm).toString()).show();
		} else if (view == operationModeLayout) {
			//point to choose operation mode
			
			MiStatInterface.recordCountEvent("ButtonClick", "点击定位电话模式");

			// In offline mode the mode screen is skipped and the lasting wake-up dialog is shown
			// instead.
			if (app.isOfflineMode(
					currentWatch.getEid())) {
				showOperationModeDialog(true);
			} else {
				final Intent operationModeIntent = new Intent(DeviceManagerActivity.this, OperationMode.class);
				startActivity(operationModeIntent);
			}
		} else if (view == sleepLayout) {
			MiStatInterface.recordCountEvent("ButtonClick", "点击休眠时段");
			final Intent sleepTimeIntent = new Intent(DeviceManagerActivity.this, SleepTimeActivity.class);
			startActivity(sleepTimeIntent);
		} else if (view == alarmLayout) {
			MiStatInterface.recordCountEvent("ButtonClick", "点击定位电话闹钟");
			final Intent alarmIntent = new Intent(DeviceManagerActivity.this, AlarmClockActivity.class);
			startActivity(alarmIntent);
		} else if (view == autoAnswerLayout) {
			MiStatInterface.recordCountEvent("ButtonClick", "点击自动接听设置");
			final Intent autoAnswerIntent = new Intent(DeviceManagerActivity.this, DeviceAutoAnswerActivity.class);
			startActivity(autoAnswerIntent);
		} else if (view == autoTelButton) {
			// Admin only. When the stored value is 1 (on), turning it off needs a confirmation
			// dialog; turning it on sends at once. The switch image changes only when the reply is
			// handled.
			if (!isAdmin()) {
				ToastHelper.showMultilineToast(this,
						getString(R.string.need_admin_permission),
						Toast.LENGTH_LONG);
				return;
			}
			if (app.getIntValue(app.getCurrentUser().getCurrentWatch().getEid() + "device_tel_admit", 1) == 1) {
				DialogUtil
						.createConfirmDialog(DeviceManagerActivity.this,
								getString(R.string.allow_auto_tel),
								getString(R.string.device_call_admit_content),
								new DialogUtil.DialogButtonListener() {

									@Override
									public void onClick(View item) {
									}
								}, getText(R.string.cancel).toString(),
								new DialogUtil.DialogButtonListener() {
									@Override
									public void onClick(View item) {
										MiStatInterface.recordCountEvent(
												"ButtonClick", "允许外拨关闭");
										sendSettingUpdate("tel_admit", "0");
									}
								}, getText(R.string.confirm).toString()).show();
			} else {
				MiStatInterface.recordCountEvent("ButtonClick", "允许外拨开启");
				sendSettingUpdate("tel_admit", "1");
			}
		} else if (autoReceiveButton == view) {
			// The stored "0" means off, so the click sends the opposite value.
			if (app.getStringValue(app.getCurrentUser()
					.getCurrentWatch().getEid() + "watch_auto_receive", "1").equals("0")) {
				MiStatInterface.recordCountEvent("ButtonClick", "自动接听开启");
				// 定位电话自动接听开启
				sendSettingUpdate("auto_answer", "1");

			} else {
				MiStatInterface.recordCountEvent("ButtonClick", "自动接听关闭");
				// 定位电话自动接听关闭
				sendSettingUpdate("auto_answer", "0");
			}
		} else if (whiteListButton == view) {
			// 进行权限验证
			if (!isAdmin()) {
				// Turning the white list on requires acknowledging a prompt first; turning it off
				// sends at once.
				ToastHelper.showMultilineToast(this, "需要管理员权限",
						Toast.LENGTH_LONG);
				return;
			}
			if (app.getStringValue(app.getCurrentUser()
					.getCurrentWatch().getEid() + "watch_white_list", "1").equals("0")) {

				DialogUtil
						.createSingleButtonDialog(DeviceManagerActivity.this,
								getString(R.string.prompt),
								getString(R.string.watch_white_list_open_prompt),
								new DialogUtil.DialogButtonListener() {

									@Override
									public void onClick(View item) {
										MiStatInterface
												.recordCountEvent("ButtonClick", "手表通话白名单开启");
										sendSettingUpdate("white_list_on", "1");

									}
								}, getString(R.string.confirm)).show();
			} else {
				MiStatInterface.recordCountEvent("ButtonClick", "通话白名单关闭");
				sendSettingUpdate("white_list_on", "0");
			}
		} else if (fastDialButton == view) {
			if (app.getStringValue(app.getCurrentUser()
					.getCurrentWatch().getEid() + "watch_fast_dial", "1").equals("0")) {
				// 长按呼叫开启
				MiStatInterface.recordCountEvent("ButtonClick", "长按呼叫开启");
				sendSettingUpdate("fast_dial", "1");
			} else {
				// 长按呼叫关闭
				MiStatInterface.recordCountEvent("ButtonClick", "长按呼叫关闭");
				sendSettingUpdate("fast_dial", "0");
			}
		} else if (speakTimeButton == view) {
			// The field is flipped before sending, so handleSpeakTimeResponse can restore it on
			// failure. A value other than "0" or "1" makes the click do nothing.
			if(speakTimeOnOff.equals("0")){	//off
				// 短按报时开启
				MiStatInterface.recordCountEvent("ButtonClick", "短按报时开启");
				speakTimeOnOff = "1";
				sendSpeakTimeSetting("1");
			}else if(speakTimeOnOff.equals("1")){	//on
				// 短按报时关闭
				MiStatInterface.recordCountEvent("ButtonClick", "短按报时关闭");
				speakTimeOnOff = "0";
				sendSpeakTimeSetting("0");
			}
		} else if (silenceLayout == view){
			MiStatInterface.recordCountEvent("ButtonClick", "点击防打扰");
			final Intent SilenceVolumeIntent = new Intent(DeviceManagerActivity.this, SilenceVolumeActivity.class);
			startActivity(SilenceVolumeIntent);
		} else if (view == this.spamSmsLayout) {//短信拦截
			MiStatInterface.recordCountEvent("ButtonClick", "点击短信拦截");
			Intent spamSmsIntent = new Intent(DeviceManagerActivity.this, SpamMessageActivity.class);
			spamSmsIntent.putExtra("watch_id", app.getCurrentUser().getCurrentWatch().getEid());
			startActivity(spamSmsIntent);
		} else if (view.getId() == R.id.setting_wifi_layout) {
			startActivity(new Intent(DeviceManagerActivity.this, DeviceWifiActivity.class));
		} else if(this.wechatBindLayout == view){
			final Intent wechatBindIntent = new Intent(DeviceManagerActivity.this, WechatNoticeBindActivity.class);
			startActivity(wechatBindIntent);
		}
	}

	/**
	 * onClick calls this only with true. On confirm a SIM number is required; then a wake-up SMS
	 * goes out through MessageSender. In lasting mode the server's operation_mode_value is also
	 * set to 3, which updateStateTexts shows as normal mode.
	 */
	private void showOperationModeDialog(final boolean wakeLasting) {
		String tip;
		String prompt;
		if (wakeLasting) {
			tip = getString(R.string.wake_up_device_lasting);
			prompt = getString(R.string.wake_up_device_lasting_desc);
		} else {
			tip = getString(R.string.wake_up_device_rightnow);
			prompt = getString(R.string.wake_up_device_rightnow_desc);
		}
		DialogUtil.createConfirmDialog(DeviceManagerActivity.this, tip, prompt, new DialogUtil.DialogButtonListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		}, getString(R.string.cancel), new DialogUtil.DialogButtonListener() {
			
			@Override
			public void onClick(View v) {
				String deviceNum = app.getCurrentUser().getCurrentWatch().getSimNumber();
				if (deviceNum == null||"".equals(deviceNum)) {
					ToastHelper.showTextToast(DeviceManagerActivity.this, getString(R.string.device_has_no_simnumber));
					return;
				}
				MessageSender.sendWakeUpSms(DeviceManagerActivity.this, app.getCurrentUser().getCurrentWatch().getEid(), deviceNum);
				if (wakeLasting) {
					if (app.getNetService() != null) {
						app.getNetService().setValue(app.getCurrentUser().getCurrentWatch().getEid(), app.getCurrentUser().getCurrentWatch().getGroupId(),
								"operation_mode_value", Integer.toString(3), DeviceManagerActivity.this);
					}
				}
			}
		}, getString(R.string.confirm)).show();;
		
	}

	/**
	 * 发送查找设备指令
	 */
	private void sendFindDeviceSms() {
		// Reuses the command SMS path with sub_action 158 and time 1.
		sendShutdownSms("sub_action", 158, 1);
	}

	/**
	 * 发送关机指令，参数为多少分钟后开机
	 */
	private void sendShutdownMinutes(int minutes) {
		// The minutes come from the shutdown dialog: 0 for plain shutdown, 1 for reboot, otherwise
		// the delay before power-on.
		sendShutdownSms("sub_action", 154, minutes);
	}

	private void hideLoading() {
		// Clears the back-key block and hides both the dialog and the inline loading layout.
		// unbindDialog must already exist; onCreate creates it.
		this.unbinding = false;
		unbindDialog.dismiss();
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void onConfirm() {
	}

	private void showUnbindingDialog() {
		// The inline loading layout is made visible every time, but the dialog is configured and
		// shown only when not already showing. Back and outside touches cannot cancel it.
		loadingLayout.setVisibility(View.VISIBLE);
		this.unbinding = true;
		// only show loading dialog if not showing
		if (!unbindDialog.isShowing()) {
			unbindDialog.setBackCancelable(false);
			unbindDialog.setTouchOutsideCancelable(false);
			unbindDialog.showState(1,
					getResources().getString(R.string.unbinding));
			unbindDialog.show();
		}
	}
	
	private void loadPhoneBook() {
		// The stored list is read in triples. Its first element must look like name_number or just
		// name, and its second must be 1 or 2 characters long as a format check. Example:
		// ["A_123","1","x"] sets nickname A and number 123. Any exception during parsing is
		// swallowed.
		ArrayList<String> numList = app.getStringList(currentWatch.getEid() + "phone_book_number");
		if (numList != null) {
			try {
				if (numList.size() != 0 && numList.size() >= 3
						&& (numList.get(1).length() == 1
						|| numList.get(1).length() == 2)) {
					for (int i = 0; i < numList.size(); i += 3) {
						String[] namePhone = numList.get(i).split("_");
						if (namePhone.length == 1) {
							phoneBookEntry.nickname = namePhone[0];
						} else if (namePhone.length == 2){
							phoneBookEntry.nickname = namePhone[0];
							phoneBookEntry.number = namePhone[1];
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
     * 更新电量显示
     */
	private void updateBatteryText() {
		// Concatenation with the empty string turns the level into text, whatever its type.
		batteryValueText.setText("" + app.getCurrentUser().getCurrentWatch().getBatteryLevel());
	} 
	
	/**
     * 更新电量最新采集时间
     */
	private void updateBatteryTime() {
		// The asterisk default means no timestamp is stored, so the time view is hidden with
		// INVISIBLE, which keeps its space. Otherwise the stored value is parsed by TimeUtil and
		// reformatted with a pattern from resources.
		String timestamp = app.getStringValue(
				app.getCurrentUser().getCurrentWatch().getEid() + "battery_timestamp",
				"**********");
		if (timestamp.equals("**********")) {
			batteryTimeText.setVisibility(View.INVISIBLE);
		} else {
			batteryTimeText.setVisibility(View.VISIBLE);
			Date date = TimeUtil.parseDate(timestamp);

			SimpleDateFormat sdf = new SimpleDateFormat(
					getString(R.string.battery_time_format));
			timestamp = sdf.format(date);
			batteryTimeText.setText(getString(R.string.battery_level_str_time) + timestamp);
		}
	}

	/**
     * 显示自定义关机弹出框
     */
	private void showShutdownDialog() {
		// Opens a bottom sheet with a picker. The options are shutdown, reboot (feature T27 only),
		// 1 to 12 of the power_on_x_min item and 1 to 4 of the power_on_x_day item. Confirm turns
		// the choice into minutes and sends the shutdown command.
		final Dialog dialog = new Dialog(this, R.style.Theme_DataSheet);
		LayoutInflater inflater = (LayoutInflater) DeviceManagerActivity.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.xiaomi_dialog_shutdown, null);
		
		CustomerPickerView timePickerView = (CustomerPickerView) layout.findViewById(R.id.pick_shutdown_time);
		//每项item的透明
		timePickerView.setMarginAlphaValue(3.8f, "H");
		
		View shutdownPickerView = layout.findViewById(R.id.shutdown_picker_view);
		int screenWidth = ScreenHelper.getInstance(getApplicationContext()).getScreenWidth();
		int viewHeight = shutdownPickerView.getBackground().getMinimumHeight();
		View pickerMask1 = layout.findViewById(R.id.iv_mask_1);
		// The mask sits at half the screen width minus 40 pixels across, and one eleventh of the
		// picker background's minimum height down.
		pickerMask1.setTranslationX(screenWidth*5/10-40);
		pickerMask1.setTranslationY(viewHeight/11);
		
		List<String> list = new ArrayList<String>();
		//时间列表
		list.add(getString(R.string.shut_down));
		if(app.isFeatureSupported(currentWatch, true, "T27")){
			list.add(getString(R.string.reboot));
		}
		for(int i=1;i<=12;i++){
			list.add(i+getString(R.string.power_on_x_min));
		}
		for(int i=1;i<=4;i++){
			list.add(i+getString(R.string.power_on_x_day));
		}
		timePickerView.setData(list);
		timePickerView.setOnSelectListener(new CustomerPickerView.OnSelectListener() {

			@Override
			public void onSelect(String text) {
				selectedTimeText = text;
			}
		});
		// Selecting index 0 does not call onSelect here, so the text of index 0 is taken as the
		// starting choice.
		timePickerView.setSelected(0); selectedTimeText = list.get(0);
		Button cancelBtn = (Button) layout.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		Button confirmBtn = (Button) layout.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Minutes come from the digits before hour_flag or day_flag. Example: an item
				// starting with 3 and containing hour_flag gives 3 * 60 = 180; one starting with 2
				// and containing day_flag gives 2 * 1440 = 2880. Texts matching neither shut_down
				// nor reboot must contain one of the two flags.
				if (selectedTimeText.equals(getString(R.string.shut_down))) {
					shutdownDelayMinutes= 0;
				} else if(selectedTimeText.equals(getString(R.string.reboot))){
					shutdownDelayMinutes=1;
				}else {
					int hourIndex = selectedTimeText
							.indexOf(getString(R.string.hour_flag));
					if (hourIndex != -1) {
						shutdownDelayMinutes = Integer
								.valueOf(selectedTimeText.substring(0, hourIndex));
						shutdownDelayMinutes = shutdownDelayMinutes * 60;
					}else{
						int dayIndex = selectedTimeText.indexOf(getString(R.string.day_flag));
						shutdownDelayMinutes = Integer
								.valueOf(selectedTimeText.substring(0, dayIndex));
						shutdownDelayMinutes = shutdownDelayMinutes * 60 * 24;
					}
				}
				
				sendShutdownMinutes(shutdownDelayMinutes);
				dialog.dismiss();
			}
		});

		final Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		// The window is anchored to the bottom at full width with zero decor padding. x is 0 and y
		// is -1000.
		final WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = -1000;
		wl.gravity = Gravity.BOTTOM;
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(wl);
		dialog.setContentView(layout);
		dialog.show();
	}
	
	/**
	 * 接收关机回执及手表状态变化的广播
	 */
	private void registerStateReceiver() {
		// The shutdown check parses json_msg and compares its session id with the current watch
		// eid. When the payload result is 1 and they match, the watch is marked as power-off
		// requested. The state-change branch only re-enables the shutdown row, never disables it.
		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"com.torvetor.client.action.watch.shutdown.check")) {
					String respJsonString = intent.getStringExtra("json_msg");
					
					String respSessionId = JsonMessages.getSessionId((JSONObject) JSONValue.parse(respJsonString));
					String lastSessionId=app.getCurrentUser().getCurrentWatch().getEid();
					if (respJsonString == null||respSessionId==null || lastSessionId==null) {
						return;
					}
					JSONObject respObj = JsonMessages.getPayload((JSONObject) JSONValue.parse(respJsonString));
					if (respObj == null) {
						return;
					}
					int result = JsonMessages.getResultCode(respObj);
					if (result == 1) {
						if (lastSessionId.equals(respSessionId)) {
							currentWatch.setPowerOffRequested(Boolean.TRUE);
						}
					}
				
					return;
				}
				if (intent.getAction().equals(
						"com.torvetor.client.action.receive.watch.state.change")) {
					Integer currentState = (Integer) app.getWatchStateMap().get(
							currentWatch.getEid());
					// The row is re-enabled only for a known state other than 2, 7 or 4, and state
					// 3 also counts as excluded while sleep time is active.
					if (currentState != null
							&& currentState.intValue() != 2
							&& currentState.intValue() != 7
							&& currentState.intValue() != 4
							&& !(currentState.intValue() == 3 && app
									.isInSleepTime())) {
						((TextView) findViewById(R.id.tv_device_shutdown))
								.setTextColor(getResources().getColor(
										R.color.color_7));
						shutdownLayout.setClickable(true);
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torvetor.client.action.watch.shutdown.check");
		filter.addAction("com.torvetor.client.action.receive.watch.state.change");
		registerReceiver(stateReceiver, filter);
	}

	private void scrollToBottomIfRequested() {
		rootScrollView = (ScrollView) findViewById(R.id.root_scroll_view);
		// The Handler is created on the main thread during onCreate. The scroll to the bottom runs
		// only when the intent asks for it, after SCROLL_DELAY_MILLIS.
		Handler handler = new Handler();
		if (getIntent().getIntExtra(Constants.EXTRA_SCROLL_POSITION, 0) == Constants.SCROLL_POSITION_BOTTOM) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rootScrollView.fullScroll(View.FOCUS_DOWN);
				}
			}, Constants.SCROLL_DELAY_MILLIS);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manager);

		// Without a user, a current watch or its group id, the screen closes before any view or
		// request is set up.
		if (app.getCurrentUser() == null
				|| app.getCurrentUser().getCurrentWatch() == null
				|| app.getCurrentUser().getCurrentWatch().getGroupId() == null) {
			finish();
			return;
		}
		currentWatch = app.getCurrentUser().getCurrentWatch();

		groupId = currentWatch.getGroupId();
		//界面初始化
		initViews();
		//将界面滚动到底部，如果intent里面有此要求的话
		scrollToBottomIfRequested();
		//注册接收状态改变的广播receiver
		registerStateReceiver();

		// 请求开关状态
		requestSettingInfo("tel_admit");
		requestSettingInfo("white_list_on");
		requestSettingInfo("fast_dial");

		requestCustomKeyList();
		// update battery
		requestBatteryInfo();
		//请求防打扰模式，休眠时间模式，定位电话模式等设置信息
		requestSettingInfo();

		// Created after the requests are sent; hideLoading and showUnbindingDialog both
		// dereference it.
		this.unbindDialog = new HistoryTraceDialog(this,
				R.style.Theme_DataSheet, this);
		unbindDialog.hideReloadView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stateReceiver is null when onCreate finished early, so this guard avoids unregistering a
		// receiver that was never registered.
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Integer currentState = (Integer) app.getWatchStateMap().get(
				currentWatch.getEid());
		// Redraws the labels from stored preferences each time the screen comes to the front. The
		// new-spam-SMS mark follows a flag keyed by group id.
		updateStateTexts();
		boolean hasNewSms = app.getBooleanValue("has_new_spam_sms"+groupId, false);

		if (hasNewSms) {
			newSpamSmsIcon.setVisibility(View.VISIBLE);
		} else {
			newSpamSmsIcon.setVisibility(View.GONE);
		}
	}
	
	private void updateSpeakTimeSwitch() {
		// Only the first list entry counts. An empty or "[]" value, or a first entry that is not
		// speak_time, shows off without touching speakTimeOnOff. Example:
		// [{"function":"speak_time","onoff":"1"}] sets the field to "1" and shows switch_on.
		String getString = app.getStringValue(app.getCurrentUser().getCurrentWatch().getEid() + "custom_key_list",
				"");
		String onOff;
		if (getString.equals("") || getString.equals("[]")) {
			onOff = "0";
		} else {
			JSONArray jsonArray = (JSONArray) JSONValue
					.parse(getString);
			if (jsonArray.size() > 0) {
				JSONObject obj = (JSONObject) jsonArray.get(0);
				String function = (String) obj.get("function");
				if ("speak_time".equals(function)) {
					onOff = (String) obj.get("onoff");
					speakTimeOnOff = onOff;
				} else {
					onOff = "0";
				}
			} else {
				onOff = "0";
			}

		}
		if ("0".equals(onOff)) {
			speakTimeButton
					.setBackgroundResource(R.drawable.switch_off);
		}else{
			speakTimeButton
			.setBackgroundResource(R.drawable.switch_on);
		}

	}
	
	private void updateStateTexts() {
		// 设置手表静默模式状态
		boolean silence_mode = app.isSilenceModeOn(currentWatch.getEid());
		if (silence_mode) {
			silenceStateText.setText(getText(R.string.open_state));
		} else {
			silenceStateText.setText(getText(R.string.close_state));
		}

		// 手表定位电话模式
		int operation_mode_value = app.getIntValue(currentWatch.getEid() + "operation_mode_value",3);
		switch (operation_mode_value) {
		case 4:
			operationModeText.setText(getText(R.string.powerSaving_mode_setting));
			break;
		case 3:
			operationModeText.setText(getText(R.string.normal_mode_setting));
			break;
		case 5:
			operationModeText.setText(getText(R.string.performance_mode_setting));
			break;
		case 1:
			operationModeText.setText(getText(R.string.offline_mode_setting));
			break;
		default:
			operationModeText.setText(getText(R.string.normal_mode_setting));
		}

		// 设置手表休眠模式状态
		boolean sleep_mode = app.isSleepModeOn(currentWatch.getEid());
		if (sleep_mode) {
			sleepStateText.setText(getText(R.string.open_state));
		} else {
			sleepStateText.setText(getText(R.string.close_state));
		}

		// 设置手表定位电话自动接听设置
		String autoAnswerValue = app.getStringValue(app.getCurrentUser()
				.getCurrentWatch().getEid() + "watch_auto_receive", "1");
		// "0" shows no auto answer, "1" answers after a delay, and "2" answers at once. A missing
		// value defaults to "1", and any other value leaves the label unchanged.
		if (autoAnswerValue.equals("0")) {
			autoAnswerText.setText(getText(R.string.no_auto_answer));
		} else if (autoAnswerValue.equals("1")) {
			autoAnswerText.setText(getText(R.string.auto_answer_after));
		} else if (autoAnswerValue.equals("2")) {
			autoAnswerText.setText(getText(R.string.auto_answer_rightnow));
		}
	}
}
