// Stand-in for the QQ app's sign-in and share screens that the Tencent Open SDK opens (outside code, not available here)
package share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The QQ side, with one test account (openid qq_openid_1001, nickname "QQ Tester"). Started for a result, it
 * signs the account in (issues an access token) or takes a share, and finishes at once with RESULT_OK and the
 * response JSON in the extra "qq.response" ({"ret":0,...}, or ret&lt;0 and msg). It shows nothing.
 * userInfo answers the profile of a signed-in session, as QQ's user-info service would.
 */
public class QqAppActivity extends Activity {
    public static final String EXTRA_RESPONSE = "qq.response";
    static final String EXTRA_ACTION = "qq.action";
    static final String EXTRA_APP_ID = "qq.app_id";
    static final String EXTRA_SCOPE = "qq.scope";
    static final String EXTRA_PARAMS = "qq.params";
    static final String ACTION_SHARE = "share";
    public static final String ACTION_LOGIN = "login";

    // the test account
    private static final String OPEN_ID = "qq_openid_1001";
    private static final String NICKNAME = "QQ Tester";
    private static final long EXPIRES_IN = 7776000L;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Signed-in sessions: access token → {app id, openid}. */
    private static final Map<String, String[]> SESSIONS = new HashMap<>();

    /** Intent that opens the sign-in screen for appId. */
    public static Intent loginIntent(Activity from, String appId, String scope) {
        return new Intent(from, QqAppActivity.class)
                .putExtra(EXTRA_ACTION, ACTION_LOGIN)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_SCOPE, scope);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String action = in.getStringExtra(EXTRA_ACTION);
        String appId = in.getStringExtra(EXTRA_APP_ID);
        JSONObject response = new JSONObject();
        try {
            if (appId == null || appId.isEmpty()) {
                response.put("ret", -6).put("msg", "app id missing");
            } else if (ACTION_LOGIN.equals(action)) {
                String token = randomHex(16);
                synchronized (SESSIONS) {
                    SESSIONS.put(token, new String[]{appId, OPEN_ID});
                }
                response.put("ret", 0).put("openid", OPEN_ID).put("access_token", token)
                        .put("expires_in", EXPIRES_IN);
            } else if (ACTION_SHARE.equals(action)) {
                String problem = checkShare(in.getBundleExtra(EXTRA_PARAMS));
                if (problem == null) {
                    response.put("ret", 0);
                } else {
                    response.put("ret", -5).put("msg", problem);
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE, response.toString()));
        finish();
    }

    /** What is wrong with a share request, or null. req_type 5 shares a local image; 1 an image with text and link. */
    private static String checkShare(Bundle params) {
        if (params == null) {
            return "no share parameters";
        }
        int type = params.getInt("req_type", 1);
        String image = params.getString("imageLocalUrl");
        boolean hasImage = image != null && new File(image).isFile();
        if (type == 5) {
            return hasImage ? null : "image not found: " + image;
        }
        if (type == 1) {
            return params.getString("title") != null && params.getString("targetUrl") != null
                    ? null : "title and targetUrl are required";
        }
        return "unknown req_type " + type;
    }

    /** Profile of the session behind accessToken ({"ret":0,"nickname":...}), or null when there is none. */
    public static JSONObject userInfo(String appId, String openId, String accessToken) {
        String[] session;
        synchronized (SESSIONS) {
            session = accessToken == null ? null : SESSIONS.get(accessToken);
        }
        if (session == null || !session[0].equals(appId) || !session[1].equals(openId)) {
            return null;
        }
        try {
            return new JSONObject().put("ret", 0).put("msg", "").put("nickname", NICKNAME);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
