package com.torvetor.client.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.torvetor.client.utils.LogUtil;

/**
 * Holds the offline map manager for the offline-map screen, so a download goes on while the screen
 * is closed. Started and bound by OffLineMapMainActivity, which stops it again unless a city is
 * downloading (state 0) or unzipping (state 1). The manager's events are passed on as broadcasts
 * within the app:
 * <ul>
 * <li>{@code com.torvetor.client.action.mapmanager.finish.notify} at each start, the manager being ready;</li>
 * <li>{@code com.torvetor.client.action.offlinemap.notify} with status, completecode, downname;</li>
 * <li>{@code com.torvetor.client.action.remove.finish.notify} with success, name, describe.</li>
 * </ul>
 */
public class OfflineMapService extends Service implements OfflineMapManager.OfflineMapDownloadListener {

    public class LocalBinder extends Binder {
        public OfflineMapService getService() {
            return OfflineMapService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private OfflineMapManager offlineMapManager;

    @Override
    public void onCreate() {
        super.onCreate();
        offlineMapManager = new OfflineMapManager(this, this);
    }

    /** Each start (the screen starts the service every time it opens, running or not) says the manager is ready. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        send(new Intent("com.torvetor.client.action.mapmanager.finish.notify"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (offlineMapManager != null) {
            offlineMapManager.destroy();
        }
        super.onDestroy();
    }

    public OfflineMapManager getOfflineMapManager() {
        return offlineMapManager;
    }

    @Override
    public void onDownload(int status, int completeCode, String name) {
        Intent intent = new Intent("com.torvetor.client.action.offlinemap.notify");
        intent.putExtra("status", status);
        intent.putExtra("completecode", completeCode);
        intent.putExtra("downname", name);
        send(intent);
    }

    @Override
    public void onCheckUpdate(boolean hasNew, String name) {
        LogUtil.info("offline map update check: " + name + " " + hasNew);
    }

    @Override
    public void onRemove(boolean success, String name, String describe) {
        Intent intent = new Intent("com.torvetor.client.action.remove.finish.notify");
        intent.putExtra("success", success);
        intent.putExtra("name", name);
        intent.putExtra("describe", describe);
        send(intent);
    }

    /** The screen's receiver is not exported, so the broadcasts stay inside the app. */
    private void send(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
