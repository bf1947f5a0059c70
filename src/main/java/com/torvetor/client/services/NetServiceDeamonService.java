/*
 * Keeps NetService running. onCreate registers a receiver for a custom broadcast action and for
 * screen-on, then sets a one-shot alarm that sends that custom broadcast 20 seconds later. Each
 * time the alarm broadcast arrives, the receiver sets the alarm again, so the check repeats about
 * every 20 seconds. It starts NetService when ActivityManager lists no started instance of it.
 * Screen-on starts NetService without that check.
 */
package com.torvetor.client.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import com.torvetor.client.TorvetorApp;
import com.torvetor.client.utils.LogUtil;

public class NetServiceDeamonService extends Service {

	public NetServiceDeamonService() {
		// nothing to do
	}

	AlarmManager alarmManager = null;
	PendingIntent pendingIntent = null;

	@Override
	public void onCreate() {
		super.onCreate();
		((TorvetorApp) getApplication()).writeLog("NetServiceDeamonService onCreate");
		// This action string must match the one in the alarm intent built by scheduleAlarm, or the
		// alarm never reaches the receiver.
		IntentFilter filter = new IntentFilter("com.torvetor.client.services.NetService");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// From API 33 registration takes an export flag; RECEIVER_NOT_EXPORTED keeps other apps
		// from sending the custom action to this receiver.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(new NetCheckReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(new NetCheckReceiver(), filter);
		}
		scheduleAlarm();
	}

	/**
	 * The alarm uses the elapsed-time clock without waking the device. Request code 0 with
	 * FLAG_UPDATE_CURRENT yields the same PendingIntent each call, so each reschedule replaces the
	 * pending alarm instead of adding one.
	 */
	private void scheduleAlarm() {
		Intent intent = new Intent("com.torvetor.client.services.NetService");
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		int type = AlarmManager.ELAPSED_REALTIME;
		long triggerAtTime = SystemClock.elapsedRealtime() + 20 * 1000;
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// From API 19 plain set() may be delayed, so setExact keeps the 20-second interval.
		if (supportsExactAlarms()) {
			alarmManager.setExact(type, triggerAtTime, pendingIntent);
		} else {
			alarmManager.set(type, triggerAtTime, pendingIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		LogUtil.debug("NetServiceDeamonService  onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and sets the alarm again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean supportsExactAlarms() {
		return android.os.Build.VERSION.SDK_INT > 18;
	}

	private class NetCheckReceiver extends BroadcastReceiver {

		boolean serviceRunning = false;

		@Override
		public void onReceive(Context arg0, Intent intent) {
			LogUtil.error("NetServiceDeamonService  onReceive: " + intent.getAction());
			if (intent.getAction().equals("com.torvetor.client.services.NetService")) {
				scheduleAlarm();

				serviceRunning = false;
				ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
				// Only an entry that was started counts; a NetService that is only bound leaves
				// the flag false and triggers a start.
				for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if ("com.torvetor.client.services.NetService".equals(service.service.getClassName())) {
						if (service.started) {
							serviceRunning = true;
						}
					}
				}

				if (serviceRunning == false) {
					Intent i = new Intent(getApplicationContext(), NetService.class);
					getApplicationContext().startService(i);
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Intent i = new Intent(getApplicationContext(), NetService.class);
				getApplicationContext().startService(i);
			}
		}
	}
}
