package app.network;

import net.minidev.json.JSONObject;

/**
 * Receives the reply to a request sent through NetService. request is the message that was sent
 * (null for a push or a reply that matches no pending request), response the message received.
 */
public interface ResponseListener {
    void onResponse(JSONObject request, JSONObject response);
}
