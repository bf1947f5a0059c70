/*
 * Bound service with no behaviour: each bind gets a new, empty Binder.
 */
package com.torvetor.client.activitys;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MyMockService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}

}
