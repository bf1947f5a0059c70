/*
 * Serves as a base activity. From onCreate it listens on the application context for quit,
 * watch-unbind and close-system-dialogs broadcasts, and it tints a translucent status bar.
 * onResume and onPause report foreground state to TorvetorApp. onResume also decides whether to
 * show a splash ad, rotating through type-0 ads with two stored strings: the last check time and
 * an "id_count" record for the current ad. sendNotification turns a watch message into either a
 * vibration or a notification whose title and text depend on the message id, and unbind events
 * reach protected hooks that subclasses may override.
 */
package com.torvetor.client.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.R;
import com.torvetor.client.utils.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.model.AdItem;
import app.model.WatchInfo;

import app.util.BackgroundTask;
import app.util.TimeUtil;
import util.TintManager;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class NormalActivity extends Activity {
	/**
	 * Set in onCreate; every other method reads it, so none of them may run before onCreate.
	 */
	TorvetorApp app;
	BroadcastReceiver receiver;
	private TintManager tintManager;
	private Vibrator vibrator;
	//设置震动模式
	private long[] vibratePattern={100,600,200,600};
    /**
     * Set when the activity is recreated from saved state; onResume then skips the splash-ad
     * check.
     */
    private boolean restored = false;
    
	private void showSplashAd(String adPath, String adInterval,
			String targetUrl) {
		// Parameters go in the order path, interval, target URL and reach the ad screen as the
		// extras adfilepath, adInterval and targetUrl. The interval goes through Integer.valueOf,
		// so it must be a decimal integer or a NumberFormatException is thrown.
		new BackgroundTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {

				LogUtil.info("adfilepath+adInterval+targetUrl:" + params[0]
						+ ":" + params[1] + ":" + params[2]);
				
				Intent intent1=new Intent(NormalActivity.this,SplashAdActivity.class);
				
				intent1.putExtra("adfilepath", params[0]);
				intent1.putExtra("adInterval", Integer.valueOf(params[1]));
				intent1.putExtra("targetUrl", params[2]);
				
				startActivity(intent1);
				return "0";
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}

		}.execute(new String[] { adPath, adInterval, targetUrl });

	}


    private void setTranslucentStatus(boolean on) {
      Window win = getWindow();
      WindowManager.LayoutParams winParams = win.getAttributes();
      final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      // Sets or clears only the translucent-status bit and leaves the other window flags
      // unchanged.
      if (on) {
          winParams.flags |= bits;
      } else {
          winParams.flags &= ~bits;
      }
      win.setAttributes(winParams);
	}
    


  public void setTintColor(int color) {
      tintManager.setStatusBarTintColor(color);
  }
  
 
	@Override
	public Resources getResources() {
 	   // Each lookup overwrites the resources' configuration with defaults, so settings such as
 	   // the user's font scale become the default of 1 before any string or dimension is read.
 	   Resources res = super.getResources();
 	   Configuration config=new Configuration();
 	   config.setToDefaults();
 	   res.updateConfiguration(config,res.getDisplayMetrics() );
 	   
 	   return res;
	}
	protected TorvetorApp getApp() {
		return app;
	}
	
	/**
	 * Empty hook for the other-watch unbind broadcast, called with its family_id extra; subclasses
	 * may override it.
	 */
	protected void onOtherWatchUnbound(String watchId) {

	}

	/**
	 * By default a factory-reset unbind closes the activity.
	 */
	protected void onResetWatchUnbound() {
		finish();
	}

	@SuppressWarnings("deprecation")
	protected void sendNotification(int seq, WatchInfo watchObj, int msgId, String message) {
		    // Alert mode 1 only vibrates the pattern once, since repeat index -1 means no repeat,
		    // and posts no notification.
		    if (app.getAlertMode() == 1) {
			    vibrator.vibrate(vibratePattern,-1);
		    } else {
		    	StringBuilder title = new StringBuilder();
		    	StringBuilder content = new StringBuilder();
		    	
		    	// The int cast keeps only the low 32 bits of the current time in milliseconds.
		    	int historyid=(int) System.currentTimeMillis();
		    	
		    	switch (msgId) {
		    	// 语音消息
		    	case 1:
		    	case 2:
		    	case 3:
		    		title.append(getString(R.string.voice_message));
		    		content.append(getString(R.string.voice_message_info,watchObj.getNickname()));
		    		break;
				    	
		    	case 13:
		    		title.append(getString(R.string.number_change));
		    		// The message is a JSON object. A non-empty SimNo gives a text that includes
		    		// the new number; otherwise the number is left out.
		    		JSONObject p = (JSONObject)JSONValue.parse(message);

		    		if (p.get("SimNo")!=null&& p.get("SimNo").toString().length() >0)
				    {
		    			content.append(getString(R.string.number_change_info_1,watchObj.getNickname(),p.get("SimNo").toString()));
				    }
		    		else
		    		{
		    			content.append(getString(R.string.number_change_info_2,watchObj.getNickname()));
		    		}
					     
		    		break;
					    	
		    	case 8:
					    title.append(getString(R.string.security_warnning_title));
					    content.append(watchObj.getNickname()+message);
					    
					    break;
					    	
				// 团队消息
				case 4:
				 	title.append(getString(R.string.member_message));
				 	content.append(message);
					break;
				case 10:
					title.append(getString(R.string.sms_message));
					// Takes the text before the first newline, so the message must contain one;
					// without it substring(0, -1) throws.
					content.append(getString(R.string.sms_message_info, message.substring(0,message.indexOf("\n")),watchObj.getNickname())); 
					    
					break;
					    	
				case 11:
					title.append(getString(R.string.battery_message));
					// The message is the battery level with a percent sign appended, so 15 becomes
					// 15%.
					content.append(getString(R.string.battery_message_info,watchObj.getNickname(),message+"%"));
					    
					break;
					    	
				case 12:
					title.append(getString(R.string.steps_message));
					
					// The message has the form steps_target, e.g. 6500_10000 for 6500 steps
					// against a target of 10000. An empty target part, as in 6500_, falls back to
					// the value stored under the watch id plus steps_target_level. When that is
					// missing or 0, the target is 8000.
					int pedometermsg=Integer.parseInt(message.substring(0,message.indexOf("_")));
						
					String pedometermsg1=message.substring(message.indexOf("_")+1);	
					
					String pedometermsg2=null;
					
					int stepstargetvalue=0;
					
					//取存储的stepstarget值
					//默认计步目标是8000
					if(pedometermsg1!=null && pedometermsg1.equals("")==false)
					{
						stepstargetvalue=Integer.valueOf(pedometermsg1);
					}
					else
					{
		    			pedometermsg2=app.getStringValue(watchObj.getId()+"steps_target_level", "0");
		    			if(pedometermsg2!=null && pedometermsg2.equals("0")==false)
		    			{
		    				stepstargetvalue=Integer.valueOf(pedometermsg2);
		    			}
		    			else
		    			{
		    				stepstargetvalue=8000;
		    			}
					}

					// A count below the target picks step_message_info_1 and a count at or above
					// it picks step_message_info_2; 6500_10000 takes the first. Both show the step
					// count text as received.
					if(pedometermsg<stepstargetvalue)
					{
						
						content.append(getString(R.string.step_message_info_1,watchObj.getNickname(),message.substring(0,message.indexOf("_"))));
					}
					else
					{
						
						content.append(getString(R.string.step_message_info_2,watchObj.getNickname(),message.substring(0,message.indexOf("_"))));
					}
					    
					break;
				default:
	
					// An unknown id uses the nickname as title and puts the sequence number in the
					// text.
					title.append(watchObj.getNickname());
					content.append(getString(R.string.send_some_message, seq + ""));
					break;
				
				}

				app.showNotification(watchObj.getId(), title.toString(), content.toString(), historyid, Historicalrecord.class, false);
		    }
	}



	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// A non-null state bundle means the activity is being recreated, not started fresh.
		if (null != savedInstanceState) {
			restored = true;
		}
		app=(TorvetorApp)getApplication();
		
	    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    
		// The receiver is registered on the application context, and onDestroy unregisters it
		// there.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if (action.equals("torvetor.quit")) {
					NormalActivity.this.finish();
				} else if (action.equals("com.torvetor.client.action.unbind.resetwatch")) {
					// 手表恢复出厂设置
					onResetWatchUnbound();
				} else if (action.equals("com.torvetor.client.action.unbind.otherwatch")) {
					// 当前手表被另一个用户移除
					
					String watchId = intent.getStringExtra("family_id");
					onOtherWatchUnbound(watchId);
				} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					
					String reason = intent.getStringExtra("reason");
					
					if (reason != null) {
						
						// Pressing home arms the ad check; onResume shows an ad only while this
						// state is 1.
						if (reason.equals("homekey")) {
							
							app.setAdCheckState(1);
						}
					}
				}
			}
		};
		
		IntentFilter ifilter = new IntentFilter();
		
		ifilter.addAction("torvetor.quit");
		
		ifilter.addAction("com.torvetor.client.action.unbind.resetwatch");
		
		ifilter.addAction("com.torvetor.client.action.unbind.otherwatch");
		
		ifilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		
		app.getAppContext().registerReceiver(receiver, ifilter);

		setTranslucentStatus(true);
        //创建状态栏的管理实例
        tintManager=new TintManager(this);
        //激活状态栏设置
        tintManager.setStatusBarTintEnabled(true);
        //设置状态栏颜色
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.bg_color_orange));
       	tintManager.applyTo(true,this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
	
			// Exceptions, such as one for a receiver that is already removed, are ignored.
			app.getAppContext().unregisterReceiver(receiver);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		 // 0 marks the app as in the background; onResume sets 1 for the foreground.
		 app.setForegroundState(0);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		app.setForegroundState(1);
		
        app.onActivityResume();
        
        // The ad check runs only when the ad type is at least 1, the app reports ads ready and the
        // activity was not recreated.
        if(app.getAdType()>=1 && app.isAdReady() && restored==false)
        {

		        String lastCheckTime = app.getStringValue("check_ad_interval_time",
						null);
		        SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyyMMddHHmmssSSS");
		
		        // The first resume only records the start time and disarms the check, so no ad is
		        // shown.
		        if (lastCheckTime == null) {
		        	// 首次记录检查时间
		        	app.setStringValue("check_ad_interval_time", sdf.format(new Date()));
		        	app.setAdCheckState(0);
		        	return;
		        }

				long interval = TimeUtil.diffSeconds(lastCheckTime, sdf.format(new Date()));
					
				// Interval is in minutes and is compared in seconds: 30 minutes must exceed 1800
				// s. The ad only appears when the ad check state is 1.
				if (interval > (app.getAdIntervalMinutes() * 60) && app.getAdCheckState() == 1) {
						
							app.writeLog("AdshowTimeNormal:" + lastCheckTime + ":"
									+ sdf.format(new Date()) + ":" + (app.getAdIntervalMinutes() * 60));
							long interval_pic;
							
							String return_value;
							
							int k;
							
							// Finds the first ad of type 0, the only type this code shows as a
							// splash; if there is none, the check is disarmed.
							for (k = 0; k < app.getAdList().size(); k++) {
								
								if (((AdItem) app.getAdList().get(k)).type == 0) {
									
									break;
								}
							}
							
							if (k == app.getAdList().size()) {
								
								LogUtil.info("ad splash index:" + k);
								// no ad to splash
								app.setAdCheckState(0);
								return;
							}
					
							// Restarts the interval from now before choosing which ad to show.
							lastCheckTime = sdf.format(new Date());
							
							//保存时间
							app.setStringValue("check_ad_interval_time", lastCheckTime);
							
							// Stored as id_count; for example, 42_2 means ad 42 has a count of 2.
							return_value = app.getStringValue("check_ad_curid_shownum",
									null);
							
							AdItem ad_item = new AdItem();
							
							if (return_value != null) {

								String[] return_value_array = return_value.split("_");
								
								int i;
								
								for (i = 0; i < app.getAdList().size(); i++) {
									
									ad_item = (AdItem) app.getAdList().get(i);
									
									// Looks for the stored id among type-0 ads; when i equals the
									// list size, that ad is no longer listed.
									if (ad_item.type == 0
											&& ad_item.id
													.equals(return_value_array[0])) {
										
										break;
									}
								}
								if (i < app.getAdList().size()) {
									
									interval_pic = TimeUtil.diffSeconds(ad_item.endTime,
											sdf.format(new Date()));
									// The same ad repeats while its count is below maxShowCount,
									// its status is 1, its end-time difference from now is
									// negative and id.jpg exists in the ad directory. With
									// maxShowCount 3, 42_2 shows ad 42 again and stores 42_3,
									// while 42_3 moves on.
									if (ad_item.maxShowCount > Integer
											.parseInt(return_value_array[1])
											&& ad_item.status == 1
											&& interval_pic < 0
											&& (new File(
													TorvetorApp.getAdDirectory(),
													ad_item.id
															+ ".jpg")).exists()) {

										// 同一广告再次弹出，并保存次数
										showSplashAd(ad_item.id,
												String.valueOf(ad_item.interval), ad_item.targetUrl);
										LogUtil.info("ad_num" + ad_item.id + ":" + ad_item.maxShowCount);
										
										app.setStringValue("check_ad_curid_shownum",
												ad_item.id + "_" + String.valueOf(Integer.parseInt(return_value_array[1]) + 1));
										
										return;

									}
									//重置计数
									app.setStringValue("check_ad_curid_shownum",
											ad_item.id + "_" + "0");
									
									// After the current ad's count is reset to 0, searches for the
									// next type-0 ad after position i.
									int j;									
									for (j = i + 1; j < app.getAdList().size(); j++) {
										
										ad_item = (AdItem) app.getAdList().get(j);
										
										if (ad_item.type == 0) {
											
											break;
										}
									}
									interval_pic = TimeUtil.diffSeconds(ad_item.endTime,
											sdf.format(new Date()));
									
									// 存在下一条可用广告则弹出
									if (j < app.getAdList().size()
											&& ad_item.status == 1
											&& interval_pic < 0
											&& (new File(
													TorvetorApp.getAdDirectory(),
													ad_item.id
															+ ".jpg")).exists()) {
										
										// The next ad passed the same status, end-time and file
										// checks, so it is shown and its count starts at 1.
										showSplashAd(ad_item.id,
												String.valueOf(ad_item.interval), ad_item.targetUrl);
										LogUtil.info("ad_num" + ad_item.id + ":" + ad_item.maxShowCount);
										
										app.setStringValue("check_ad_curid_shownum",
												ad_item.id + "_" + "1");
										
										return;
									}

									// No later ad qualifies, so the first type-0 ad is stored with
									// count 1 and checked below.
									for (j = 0; j < app.getAdList().size(); j++) {
										ad_item = (AdItem) app.getAdList().get(j);
										
										if (ad_item.type == 0) {
											
											break;
										}
									}
									app.setStringValue("check_ad_curid_shownum",
											ad_item.id + "_" + "1");
								}
								else {
										// 缓存中的广告已不存在，取第一条
								            	int j;
												
												// Same search for the first type-0 ad as above; the
												// final check below then decides whether it is
												// shown.
												for (j = 0; j < app
														.getAdList().size(); j++) {
													ad_item = (AdItem) app
															.getAdList().get(j);
													
													if (ad_item.type == 0) {
														
														break;
													}
												}
												app.setStringValue("check_ad_curid_shownum",
														ad_item.id + "_"
																+ "1");
											}

						}
						else
						{
							//现有历史缓存无广告项
							int i;
							// With no stored record, the first type-0 ad is recorded with count 1.
							for (i = 0; i < app.getAdList().size(); i++) {
								ad_item = (AdItem) app.getAdList().get(i);
								
								if (ad_item.type == 0) {
									break;
								}
								
							}
							app.setStringValue("check_ad_curid_shownum", ad_item.id
									+ "_" + "1");
							
						}
						// Whichever ad was chosen above is shown when its status is not 0, its
						// end-time difference from now is zero or less and its image exists;
						// otherwise the check is disarmed.
						interval = TimeUtil.diffSeconds(ad_item.endTime,
								sdf.format(new Date()));
						if (ad_item.status != 0
								&& interval <= 0
								&& (new File(TorvetorApp.getAdDirectory(),
										ad_item.id + ".jpg")).exists()) {
							
							showSplashAd(ad_item.id, String.valueOf(ad_item.interval),
									ad_item.targetUrl);
							LogUtil.info("ad_num" + ad_item.id + ":" + ad_item.maxShowCount);
							return;
							
						} 
						app.setAdCheckState(0);
						return;
				}
				// Reached when the interval has not passed or home has not been pressed. Either
				// way the check is disarmed, so only a later home press can arm it again.
				app.setAdCheckState(0);
        }
	}
}
