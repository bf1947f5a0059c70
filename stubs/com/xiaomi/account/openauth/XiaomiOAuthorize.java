// Stand-in for the Xiaomi account OAuth SDK's XiaomiOAuthorize (outside code, not available here)
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

import net.minidev.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Xiaomi account sign-in and the account's open API, with one test account on this device: the authorize
 * step signs it in at once (there is no account screen) and issues an access token with a MAC key; the
 * open-API calls answer from the account for a token this stand-in issued.
 * Answers are JSON text {"result":"ok","code":0,"data":{...}}:
 * /user/openidV2 → data.openId; /user/profile → data.userId, data.miliaoNick; /user/phone → data.phone.
 */
public class XiaomiOAuthorize {

    // the test account
    private static final String OPEN_ID = "xm_openid_1001";
    private static final long USER_ID = 1001001L;
    private static final String NICKNAME = "Xiaomi Tester";
    private static final String PHONE = "13800000001";

    private static final String MAC_ALGORITHM = "HmacSHA1";
    private static final String EXPIRES_IN = "7776000";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Issued tokens: access token → {app id, MAC key}. */
    private static final Map<String, String[]> GRANTS = new HashMap<>();

    private long appId;
    private String redirectUrl;
    private boolean keepCookies;

    public XiaomiOAuthorize setKeepCookies(boolean keepCookies) {
        this.keepCookies = keepCookies;
        return this;
    }

    public XiaomiOAuthorize setAppId(long appId) {
        this.appId = appId;
        return this;
    }

    public XiaomiOAuthorize setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    /** Signs the test account in for this app id and returns the access token (or an error) as the result. */
    public XiaomiOAuthFuture<XiaomiOAuthResults> startGetAccessToken(Activity activity) {
        final XiaomiOAuthResults results;
        if (appId <= 0 || redirectUrl == null || redirectUrl.isEmpty()) {
            results = new XiaomiOAuthResults(null, null, null, null, -1001, "app id or redirect url missing");
        } else {
            String token = randomHex(24);
            String macKey = randomHex(16);
            synchronized (GRANTS) {
                GRANTS.put(token, new String[]{String.valueOf(appId), macKey});
            }
            results = new XiaomiOAuthResults(token, EXPIRES_IN, macKey, MAC_ALGORITHM, 0, null);
        }
        return new XiaomiOAuthFuture<XiaomiOAuthResults>() {
            @Override
            public XiaomiOAuthResults getResult() {
                return results;
            }
        };
    }

    /** Calls an open-API path for the account behind accessToken; the JSON answer text is the result. */
    public XiaomiOAuthFuture<String> callOpenApi(Context context, final long appId, final String path,
                                                 final String accessToken, final String macKey,
                                                 final String macAlgorithm) {
        return new XiaomiOAuthFuture<String>() {
            @Override
            public String getResult() throws IOException, OperationCanceledException, XMAuthericationException {
                String[] grant;
                synchronized (GRANTS) {
                    grant = GRANTS.get(accessToken);
                }
                if (grant == null || !grant[0].equals(String.valueOf(appId))) {
                    throw new XMAuthericationException("invalid access token for app " + appId);
                }
                if (!grant[1].equals(macKey) || !MAC_ALGORITHM.equalsIgnoreCase(macAlgorithm)) {
                    throw new XMAuthericationException("MAC key or algorithm does not match the token");
                }
                JSONObject data = new JSONObject();
                if ("/user/openidV2".equals(path)) {
                    data.put("openId", OPEN_ID);
                } else if ("/user/profile".equals(path)) {
                    data.put("userId", USER_ID);
                    data.put("miliaoNick", NICKNAME);
                } else if ("/user/phone".equals(path)) {
                    data.put("phone", PHONE);
                } else {
                    throw new IOException("no such open API: " + path);
                }
                JSONObject answer = new JSONObject();
                answer.put("result", "ok");
                answer.put("code", 0);
                answer.put("data", data);
                return answer.toJSONString();
            }
        };
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
