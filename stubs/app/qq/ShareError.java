// Stand-in for the Tencent Open SDK's UiError, sign-in side, under the name the app uses (outside code, not available here)
package app.qq;

/** Why a QQ sign-in or user-info request failed. */
public class ShareError {
    public int code;
    public String message;
    public String detail;

    public ShareError(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
