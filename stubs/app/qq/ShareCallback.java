// Stand-in for the Tencent Open SDK's result listener (IUiListener), sign-in side, under the name the app uses (outside code, not available here)
package app.qq;

/** Outcome of a QQ sign-in or user-info request: onComplete gets the response as an org.json.JSONObject. */
public interface ShareCallback {

    void onComplete(Object response);

    void onError(ShareError error);

    void onCancel();
}
