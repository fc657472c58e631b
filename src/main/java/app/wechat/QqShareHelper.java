/*
 * Connects a QQ SDK wrapper to the web layer. init must run first, since the other methods read
 * the static activity and api it sets. Login runs through authListener, which stores the token and
 * open id and then starts a TencentSdk login. That login's loginListener URL-encodes the result
 * and sends it to WebViewInjectInterface. The share methods build a Bundle and post shareToQq to
 * the UI thread, and shareListener toasts the outcome and notifies JS on success.
 */
package app.wechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.myapp.app.MainActivity;
import com.myapp.utils.Utils;
import com.myapp.wrap.webview.WebViewInjectInterface;
import com.wang.avi.R;

import java.net.URLEncoder;

import org.json.JSONObject;

public class QqShareHelper {

    public static app.qq.connect.TencentSdk tencent;
    public static app.qq.auth.QqApi api;
    public static MainActivity activity;
    /**
     * True only after init found a non-empty QQ_APPID and created api; login and shareWebPage
     * return early while it is false.
     */
    public static boolean available;
    public static MainActivity getActivity() {
        return activity;
    }
    public static boolean isAvailable() {
        return available;
    }
    public static void init(MainActivity activity) {
        QqShareHelper.activity = activity;
        String QQ_APPID = Utils.getMeta(activity, "QQ_APPID");
        // A missing or empty app id leaves api unchanged and marks the helper unavailable.
        if (QQ_APPID == null || QQ_APPID.isEmpty()) {
            available = false;
            return;
        }
        api = app.qq.auth.QqApi.create(QQ_APPID, activity);
        available = true;
    }

    /**
     * QQ 分享成功通知 JS
     */
    public static void notifyShareSuccess() {
        WebViewInjectInterface.instance.sendQqShareCallback();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_QQ results are handled; they go to handleResult with authListener, which
        // starts the login chain.
        if (requestCode == MainActivity.REQUEST_QQ) {
            app.qq.auth.QqApi.handleResult(requestCode, resultCode, data, authListener);
        }
    }

    /**
     * 检查是否安装了 QQ
     *
     * @return 是否安装
     */
    public static boolean isQqInstalled() {
        // Covers calls made before init created api, or after init found no app id.
        if (api == null) {
            return false;
        }
        return api.isAppInstalled(activity);
    }

    /**
     * QQ 授权登录
     */
    public static void login() {
        if (!isAvailable()) return;
        if (!api.isAppInstalled(activity)) {
            Utils.safeShowToast(activity, "未安装QQ");
            return;
        }
        // The "all" scope is passed as given, and the outcome arrives at authListener.
        api.login(activity, "all", authListener);
    }

    /**
     * 分享网页到 QQ
     *
     * @param title       标题
     * @param description 描述
     * @param linkUrl     跳转链接
     * @param imageUrl    图片URL
     */
    public static void shareWebPage(final String title, final String description, String linkUrl, String imageUrl) {
        if (!isAvailable()) return;
        if (!api.isAppInstalled(activity)) {
            Utils.safeShowToast(activity, "未安装QQ");
            return;
        }
        try {
            String appName = activity.getResources().getString(R.string.app_name);
            final Bundle params = new Bundle();
            // req_type 1 is sent with the web-page keys below; shareImage sends 5 with
            // imageLocalUrl instead.
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", description);
            params.putString("targetUrl", linkUrl);
            params.putString("imageUrl", imageUrl);
            params.putString("appName", appName);

            // The SDK call is posted to the UI thread so callers on other threads can use this
            // method; params is final so the Runnable can capture it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    api.shareToQq(getActivity(), params, shareListener);
                }
            });
        } catch (Exception e) {
            // Failures while building params, such as a missing app_name resource, are only logged
            // and nothing is shared.
            e.printStackTrace();
        }
    }

    /**
     * 分享本地图片到 QQ
     *
     * @param imagePath 本地图片路径
     */
    public static void shareImage(String imagePath) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", imagePath);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                api.shareToQq(getActivity(), params, shareListener);
            }
        });
    }

    /**
     * QQ 登录结果
     */
    public static void sendLoginResult(String accessToken, String openId, JSONObject response) {
        // JS receives URL-encoded JSON with openid, access_token and userinfo keys; if building or
        // encoding fails, the initial empty value is sent instead.
        JSONObject result = new JSONObject();
        String encodedUserInfo = "";
        try {
            result.put("openid", openId);
            result.put("access_token", accessToken);
            result.put("userinfo", response);
            // URLEncoder turns spaces into '+' and quotes and braces into %XX escapes, so the JSON
            // travels as a single string.
            encodedUserInfo = URLEncoder.encode(result.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebViewInjectInterface.instance.sendQqLoginCallback(encodedUserInfo);
    }



    public static void saveAuthInfo(JSONObject response) {
        try {
            // getString throws if a key is missing; the exception is swallowed and api keeps its
            // previous token and open id.
            String token = response.getString("access_token");
            String expires = response.getString("expires_in");
            String openId = response.getString("openid");

            // Credentials are stored only when all three values are non-empty.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                api.setAccessToken(token, expires);
                api.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs after QQ authorisation succeeds. It shows a toast, saves the credentials into api, and
     * then starts a second login whose result goes to loginListener.
     */
    public static app.qq.auth.QqListener authListener = new QqListenerAdapter() {
        @Override
        public void onAuthSuccess(JSONObject response) {
            Toast.makeText(getActivity(), "授权成功", Toast.LENGTH_LONG).show();
            saveAuthInfo(response);
            // Each successful authorisation creates a new TencentSdk and replaces the static
            // tencent.
            tencent = new app.qq.connect.TencentSdk(activity, api.getAppId());
            tencent.login(loginListener);
        }
    };

    public static app.qq.auth.QqListener loginListener = new app.qq.auth.QqListener() {
        @Override
        public void onComplete(Object response) {
            // Non-JSON responses are dropped, so JS gets no login callback; cancel and error are
            // also silent.
            if (!(response instanceof JSONObject)) return;
            // The token and open id come from api, as set by saveAuthInfo just before this login
            // started.
            sendLoginResult(api.getAccessToken(), api.getOpenId(), (JSONObject) response);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(app.qq.auth.QqError e) {

        }
    };

    /**
     * Turns onComplete into onAuthSuccess for non-empty JSON responses, so subclasses only
     * override onAuthSuccess.
     */
    public static class QqListenerAdapter implements app.qq.auth.QqListener {
        // Subclasses override this; the base has no handler
        public void onAuthSuccess(JSONObject response) {
            throw null;
        }

        @Override
        public void onComplete(Object response) {
            if (response == null) {
                return;
            }
            JSONObject data = (JSONObject) response;
            // An empty object such as {} is treated as no result and stops here.
            if (data != null && data.length() == 0) {
                return;
            }
            onAuthSuccess(data);
        }

        @Override
        public void onError(app.qq.auth.QqError error) {
        }

        @Override
        public void onCancel() {
        }


    }

    /**
     * Each outcome is logged and toasted, and only onComplete also notifies JS through
     * notifyShareSuccess.
     */
    public static app.qq.auth.QqListener shareListener = new app.qq.auth.QqListener() {
        @Override
        public void onError(app.qq.auth.QqError e) {
            Log.d("QQManager", "onError: 分享失败");
            Utils.safeShowToast(getActivity(), "分享失败");
        }

        @Override
        public void onComplete(Object response) {
            Log.d("QQManager", "onComplete: 分享成功");
            Utils.safeShowToast(getActivity(), "分享成功");
            notifyShareSuccess();
        }

        @Override
        public void onCancel() {
            Log.d("QQManager", "onCancel: 分享取消");
            Utils.safeShowToast(getActivity(), "分享取消");
        }
    };
}
