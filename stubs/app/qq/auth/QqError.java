// Stand-in for the QQ SDK's error value (no registry serves the QQ SDK here):
// carries the error code, message and detail handed to QqListener.onError.
package app.qq.auth;

public class QqError {
    public int code;
    public String message;
    public String detail;

    public QqError(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
