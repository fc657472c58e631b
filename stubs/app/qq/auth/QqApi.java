// Stand-in for the QQ SDK's entry point (no registry serves the QQ SDK here):
// it hands login and share requests over to the QQ app (package com.tencent.mobileqq) by intent,
// reads the result the QQ app returns, and keeps the app id, token and open id it is given.
package app.qq.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class QqApi {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_SHARE = 10103;
    private static final String ACTION_LOGIN = "app.qq.auth.action.LOGIN";
    private static final String EXTRA_APP_ID = "app_id";
    private static final String EXTRA_SCOPE = "scope";
    private static final String EXTRA_RESPONSE = "key_response";

    private static JSONObject lastResponse;

    private final String appId;
    private String accessToken;
    private String expiresIn;
    private String openId;

    private QqApi(String appId) {
        this.appId = appId;
    }

    public static QqApi create(String appId, Context context) {
        return new QqApi(appId);
    }

    /** The last response the QQ app returned to a login, or null. */
    public static JSONObject getLastResponse() {
        return lastResponse;
    }

    public boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void login(Activity activity, String scope, QqListener listener) {
        lastResponse = null;
        Intent intent = new Intent(ACTION_LOGIN);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_SCOPE, scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new QqError(-1, "QQ app cannot take the login request", e.getMessage()));
        }
    }

    public static void handleResult(int requestCode, int resultCode, Intent data, QqListener listener) {
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
            return;
        }
        String text = data.getStringExtra(EXTRA_RESPONSE);
        JSONObject response;
        try {
            if (text == null) {
                throw new JSONException("no " + EXTRA_RESPONSE);
            }
            response = new JSONObject(text);
        } catch (JSONException e) {
            Log.w("QqApi", "handleResult request " + requestCode + ": " + e.getMessage());
            listener.onError(new QqError(-4, "unreadable response from QQ", text));
            return;
        }
        lastResponse = response;
        listener.onComplete(response);
    }

    public void shareToQq(Activity activity, Bundle params, QqListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType(params.containsKey("imageLocalUrl") ? "image/*" : "text/plain");
        intent.putExtras(params);
        intent.putExtra(EXTRA_APP_ID, appId);
        try {
            activity.startActivityForResult(intent, REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            listener.onError(new QqError(-1, "QQ app cannot take the share request", e.getMessage()));
        }
    }

    public void setAccessToken(String token, String expires) {
        this.accessToken = token;
        this.expiresIn = expires;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }
}
