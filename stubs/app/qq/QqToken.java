// Stand-in for the Tencent Open SDK's session token (QQToken) (outside code, not available here)
package app.qq;

/** The QQ session of an app: openid and access token, with the time the token runs out. */
public class QqToken {
    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAt;

    QqToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    void setOpenId(String openId) {
        this.openId = openId;
    }

    /** expiresIn: seconds from now. */
    void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (RuntimeException e) {
            seconds = 0;
        }
        expiresAt = System.currentTimeMillis() + seconds * 1000L;
    }

    void clear() {
        openId = null;
        accessToken = null;
        expiresAt = 0;
    }
}
