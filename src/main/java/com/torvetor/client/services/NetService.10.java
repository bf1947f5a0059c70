package com.torvetor.client.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import listener.ResponseListener;
import model.NetRequest;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class NetService extends Service implements ResponseListener {

    /**
     * counter is static, so every NetService instance shares the same count.
     */
    private static int counter = 0;

    private long lastConnectTime;
    private String aesKey = null;

    private Handler mainHandler = null;

    private List<NetRequest> pendingRequests = new ArrayList<>();
    private boolean connected = false;
    private boolean reconnecting2 = false;
    private boolean persistent = false;
    private int retryCount = 0;
    private boolean running = false;

    public static boolean isAvailable() {
        return true;
    }

    private void reconnectNow() {
        closeWebSocketLogout();
    }

    private void scheduleReconnect() {
        // This closes the socket at once with no delay.
        reconnectNow();
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The two flags are tested separately, so a reconnect in progress always skips
                // this branch.
                case 24576:
                    // Only when neither reconnecting nor connected
                    if (!reconnecting2) {
                        if (!connected) {
                            countNoPong();

                            closeWebSocket();
                        }
                    }

                    break;

                case 20480:
                    JSONObject responseAM = (JSONObject) JSONValue.parse(msg.peekData().getString("json_object"));

                    // The cast assumes the parsed JSON holds SN as an Integer. A missing SN gives
                    // null, so nothing is dispatched.
                    Integer responseSNAM = (Integer) responseAM.get("SN");

                    // Dispatch only if a pending request carries the same SN.
                    boolean foundAM = false;
                    // The loop runs under the lock on pendingRequests, so other code that changes
                    // the list must lock the same object. A null SN on either side never counts as
                    // a match.
                    synchronized (pendingRequests) {
                        if (pendingRequests.size() > 0) {
                            for (NetRequest netRequest : pendingRequests) {
                                Integer sn2 = (Integer) netRequest.response.get("SN");

                                // compareTo compares the values, so two Integer objects holding
                                // the same number still match where == on the boxed objects could
                                // fail.
                                if ((responseSNAM != null) && (sn2 != null) && (responseSNAM.compareTo(sn2) == 0)) {
                                    foundAM = true;
                                }
                            }
                        }
                    }

                    // The response is dispatched after the lock is released, and at most once even
                    // if several pending requests share its SN.
                    if (foundAM) {
                        dispatchResponse(responseAM);
                    }

                    break;

                case 12288:
                    JSONObject responseIAM = (JSONObject) JSONValue.parse(msg.peekData().getString("json_object"));

                    dispatchResponse(responseIAM);

                    break;

                case 8192:
                    JSONObject responseObject = (JSONObject) JSONValue.parse(msg.peekData().getString("json_object"));

                    dispatchResponse(responseObject);

                    break;

                case 8193:
                    resendPendingMessages();

                    break;

                case 4096:
                    // Forward the message data to the client handler.
                    if (mainHandler != null) {
                        Message messageI = mainHandler.obtainMessage(4096);

                        // The data is copied into a Message taken from the client handler, so msg
                        // itself is never passed on.
                        messageI.getData().putAll(msg.peekData());

                        messageI.sendToTarget();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Binder giving clients access to the service.
     */
    public class LocalBinder extends Binder {
        public NetService getService() {
            return NetService.this;
        }
    }

    public interface Callback2 {
        void onComplete();
    }

    public int send(String p, int p2, ResponseListener l) {
        // The timeout is fixed at 30000 and the fourth argument is always false.
        return sendWithTimeout(p, p2, 30000, false, l);
    }
    public boolean enqueue(NetRequest e) {
        return sendNetMsg(e, false);
    }
    public boolean enqueueFirst(NetRequest e) {
        return sendNetMsg(e, true);
    }
    public void setRunning(boolean p) {
        running = p;
    }
    public void setPersistent(boolean p) {
        persistent = p;
    }
    /**
     * The value is stored in lastConnectTime, not in a separate timeout field.
     */
    public void setTimeout(long p) {
        lastConnectTime = p;
    }
    public boolean isRunning() {
        return running;
    }
    public boolean isPersistent() {
        return persistent;
    }
    public boolean isReady() {
        return connected;
    }
    public void incrementCounter() {
        counter++;
    }
    public void resetCounter() {
        counter = 0;
    }

    private void resetRetryCount() {
        retryCount = 0;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }
}
