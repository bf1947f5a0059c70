// Stand-in for the Tencent Open SDK's UiError, share side, under the name the app uses (outside code, not available here)
package share;

/** Why a QQ share failed. */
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
