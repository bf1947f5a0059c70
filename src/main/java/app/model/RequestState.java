/*
 * Keeps one request's JSON message, listener, timeout values, finished flag and retry, attempt and
 * error counters, all set and read by callers.
 */
package app.model;

import app.network.ResponseListener;
import net.minidev.json.JSONObject;

public class RequestState {
    public boolean finished;
    public int timeout;
    public int defaultTimeout;
    public JSONObject response;
    public ResponseListener callback;
    public int retryCount;
    public int attemptCount = 0;
    public int errorCount;

    {
        // timeout is the value in use and defaultTimeout the one resetTimeout restores; both start
        // at 30000, and changing defaultTimeout leaves timeout alone until resetTimeout runs.
        timeout = 30000;
        defaultTimeout = 30000;
        retryCount = 0;
        attemptCount = 0;
        errorCount = 0;

        finished = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public JSONObject getResponse() {
        return response;
    }

    public void resetTimeout() {
        timeout = defaultTimeout;
    }

    public void setCallback(ResponseListener callback) {
        this.callback = callback;
    }

    public void setDefaultTimeout(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** The message to send (kept in {@link #response}). */
    public void setRequest(JSONObject request) {
        // Request and response share one field, so storing a reply replaces the message that was
        // sent.
        setResponse(request);
    }

    public void setListener(ResponseListener listener) {
        setCallback(listener);
    }
}
