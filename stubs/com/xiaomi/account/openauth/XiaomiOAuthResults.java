// Stand-in for the Xiaomi account OAuth SDK's XiaomiOAuthResults (outside code, not available here)
package com.xiaomi.account.openauth;

/** Outcome of an authorization: the access token with its MAC key, or an error code and message. */
public class XiaomiOAuthResults {
    private final String accessToken;
    private final String expiresIn;
    private final String macKey;
    private final String macAlgorithm;
    private final int errorCode;
    private final String errorMessage;

    XiaomiOAuthResults(String accessToken, String expiresIn, String macKey, String macAlgorithm,
                       int errorCode, String errorMessage) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.macKey = macKey;
        this.macAlgorithm = macAlgorithm;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getMacKey() {
        return macKey;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    /** 0 on success. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode == 0
                ? "XiaomiOAuthResults{accessToken=" + accessToken + ", expiresIn=" + expiresIn
                        + ", macAlgorithm=" + macAlgorithm + "}"
                : "XiaomiOAuthResults{errorCode=" + errorCode + ", errorMessage=" + errorMessage + "}";
    }
}
