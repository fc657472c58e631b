// Stand-in for the QQ SDK's user-info request (no registry serves the QQ SDK here):
// the real SDK asks QQ's server for the user's info, which cannot be had; this hands the listener
// the last response the QQ app itself returned (QqApi), or an error when there is none. It invents no user.
package app.qq.connect;

import android.content.Context;

import app.qq.auth.QqApi;
import app.qq.auth.QqError;
import app.qq.auth.QqListener;

import org.json.JSONObject;

public class TencentSdk {
    private final String appId;

    public TencentSdk(Context context, String appId) {
        this.appId = appId;
    }

    public void login(QqListener listener) {
        JSONObject response = QqApi.getLastResponse();
        if (response == null) {
            listener.onError(new QqError(-1, "no response from the QQ app for " + appId, null));
            return;
        }
        listener.onComplete(response);
    }
}
