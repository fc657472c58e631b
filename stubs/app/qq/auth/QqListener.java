// Stand-in for the QQ SDK's result listener (no registry serves the QQ SDK here):
// receives what the QQ app hands back for a login or share request.
package app.qq.auth;

public interface QqListener {
    void onComplete(Object response);

    void onError(QqError e);

    void onCancel();
}
