// Stand-in for the Tencent Open SDK's result listener (IUiListener), share side, under the name the app uses (outside code, not available here)
package share;

/** Outcome of a QQ share: onComplete gets the response as an org.json.JSONObject. */
public interface ShareCallback {

    void onComplete(Object response);

    void onError(ShareError error);

    void onCancel();
}
