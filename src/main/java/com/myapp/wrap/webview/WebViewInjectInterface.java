/*
 * Gives web pages a JavaScript bridge and sends them results back. Each @JavascriptInterface
 * method first moves its work onto the activity's UI thread, then passes it to
 * MainActivity.instance, Utils, WeChatManager, QqShareHelper or FlagHolder. Results come back
 * later through the public send*Callback methods, which other code calls. Every reply, and the
 * replies sent right away by clearCache, getClipboard and similar methods, goes through
 * invokeJsCallback into the page's DBQBridgeCallback function. Replies only reach the page after
 * setWebView has stored a supported WebView. The wxShare/qqShare entry points record which share
 * kind is pending so that the later result callback can name it.
 */
package com.myapp.wrap.webview;

import app.core.network.NetInfoHelper;
import app.webview.CustomWebView;
import app.wechat.FlagHolder;
import app.wechat.QqShareHelper;
import app.wechat.WeChatManager;

import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.myapp.app.MainActivity;
import com.myapp.model.NetInfoModel;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.ButtonItem;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * js与app通信的类
 */
public class WebViewInjectInterface {
    /**
     * Set only by createInstance; each call replaces the previous object, and the new one has no
     * WebView until setWebView is called.
     */
    public static WebViewInjectInterface instance;
    /**
     * Used to post work to the UI thread and as the context for Utils calls; several delegates
     * instead go through the static MainActivity.instance.
     */
    public MainActivity activity;
    /**
     * Typed as Object so it can hold either the smtt SDK WebView or CustomWebView;
     * invokeJsCallback checks which one at run time, and any other value, including null, makes
     * replies do nothing.
     */
    public Object webView;
    /**
     * Written on the bridge thread by wxShare or wxShareImg and read by sendWxShareCallback. It is
     * not cleared here, so each later callback reports the most recent WeChat share kind.
     */
    public String pendingWxShareAction = null;
    /**
     * Same role as pendingWxShareAction, but for the qqShare and qqShareImg entry points.
     */
    public String pendingQqShareAction = null;

    public WebViewInjectInterface(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 系统分享代理图片回调
     */
    public void sendShareImgCallback() {
        // Always answers with the single argument "1" and encode=false, whatever the outcome of
        // the share.
        invokeJsCallback("shareImg", false, "1");
    }

    /**
     * 微信分享结果回调
     */
    public void sendWxShareCallback() {
        // Stays null until a WeChat share has started; before that, a result callback sends
        // nothing to the page.
        if (pendingWxShareAction != null) {
            invokeJsCallback(pendingWxShareAction, false);
        }
    }

    /**
     * QQ分享结果回调
     */
    public void sendQqShareCallback() {
        // No reply is sent unless qqShare or qqShareImg ran first; the reply carries no arguments,
        // only the recorded action name.
        if (pendingQqShareAction != null) {
            invokeJsCallback(pendingQqShareAction, false);
        }
    }

    /**
     * 系统分享多图回调
     */
    public void sendShareMultipleImgCallback() {
        invokeJsCallback("shareMultipleImg", false, "1");
    }

    public void sendShareCallback() {
        invokeJsCallback("share", false, "1");
    }

    public void sendScanCallback(String code) {
        invokeJsCallback("scan", false, code);
    }

    @JavascriptInterface
    public void appInfo() {
        // Bridge calls arrive on a WebView background thread, so this hop to the UI thread is
        // needed before the activity is touched. The same pattern is repeated in every entry point
        // below.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The data returns asynchronously: MainActivity later hands a JSON string to
                // sendAppInfoCallback.
                loadAppInfo();
            }
        });
    }

    private void loadAppInfo() {
        // App 信息
        MainActivity.instance.getAppInfo();
    }

    @JavascriptInterface
    public void bottomBar(String param) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runBottomBarAction(param);
            }
        });
    }

    private void runBottomBarAction(String dictStr) {
        // 底部栏
        ButtonItem view = new ButtonItem();
        // A fresh ButtonItem carries only the action code, so the request goes through
        // Utils.doBtnAction with an empty third argument.
        view.action = "98";
        Utils.doBtnAction(activity, view, "");
    }

    @JavascriptInterface
    public void clearCache() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearAppCache();
            }
        });
    }

    private void clearAppCache() {
        // clearCache
        MainActivity.instance.clearCache();
        // Confirms with no arguments once clearCache has returned; any failure inside it does not
        // stop this reply.
        invokeJsCallback("clearCache", false);
    }

    @JavascriptInterface
    public void clearClipboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearSystemClipboard();
            }
        });
    }

    private void clearSystemClipboard() {
        // clearClipboard
        Utils.clearClipboard();
        // The page hears back with an empty argument list right after the clipboard call.
        invokeJsCallback("clearClipboard", false);
    }

    @JavascriptInterface
    public void contactAll() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAllContacts();
            }
        });
    }

    private void getAllContacts() {
        // 读取手机通讯录
        MainActivity.instance.getAllContacts();
    }

    @JavascriptInterface
    public void contactOne() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pickContact();
            }
        });
    }

    private void pickContact() {
        // 选择联系人
        MainActivity.instance.pickOneContact();
    }

    @JavascriptInterface
    public void copyText(String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                copyToClipboard(content);
            }
        });
    }

    private void copyToClipboard(String content) {
        // 复制到系统剪切板
        Utils.copyToClipboard(content);
        // The toast appears no matter what Utils.copyToClipboard did, because its result is not
        // checked.
        Utils.safeShowToast(activity, "复制成功");
    }

    @JavascriptInterface
    public void drawerLeft(String param) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runDrawerLeftAction(param);
            }
        });
    }

    private void runDrawerLeftAction(String dictStr) {
        // 开关左边栏
        ButtonItem info = new ButtonItem();
        // Same dispatch as runBottomBarAction, only with a different action code.
        info.action = "99";
        Utils.doBtnAction(activity, info, "");
    }

    @JavascriptInterface
    public void getCacheSize() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendCacheSize();
            }
        });
    }

    private void sendCacheSize() {
        // 返回app的缓存大小
        invokeJsCallback("getCacheSize", false, "" + MainActivity.instance.getCacheSize());
    }

    @JavascriptInterface
    public void getClipboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendClipboardText();
            }
        });
    }

    private void sendClipboardText() {
        String clipboardText = Utils.getClipBoardText();
        // Turning null into "" means args always holds exactly one string, so the page sees [""]
        // rather than a missing value.
        if (clipboardText == null) {
            clipboardText = "";
        }
        invokeJsCallback("getClipboard", false, clipboardText);
    }

    @JavascriptInterface
    public void getNetInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchNetInfo();
            }
        });
    }

    private void fetchNetInfo() {
        try {
            NetInfoModel info = NetInfoHelper.getNetInfo();
            // The model is serialized to JSON and then URL-encoded, and encode=true tells the page
            // to decode it. For example {"a":1} becomes %7B%22a%22%3A1%7D.
            String result = new Gson().toJson(info, NetInfoModel.class);
            String encodedResult = URLEncoder.encode(result, "UTF-8");
            invokeJsCallback("getNetInfo", true, encodedResult);
        } catch (Exception e) {
            // If anything above throws, the page receives no getNetInfo reply at all.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getuiAlias(String param) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindGetuiAlias(param);
            }
        });
    }

    private void bindGetuiAlias(String aliase) {
        // 个推别名
        invokeJsCallback("getuiAlias", false, "" + FlagHolder.bindAlias(aliase));
    }

    @JavascriptInterface
    public void getuiClientId() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendGetuiClientId();
            }
        });
    }

    private void sendGetuiClientId() {
        // 个推
        invokeJsCallback("getuiClientId", false, "");
    }

    @JavascriptInterface
    public void getuiTags(String param) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindGetuiTags(param);
            }
        });
    }

    private void bindGetuiTags(String tags) {
        // 个推标签
        String[] tagArray = tags.split(",");
        // The setTags result is turned into text the same way as the alias results.
        invokeJsCallback("getuiTags", false, "" + FlagHolder.setTags(tagArray));
    }

    @JavascriptInterface
    public void getuiUnAlias(String param) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unbindGetuiAlias(param);
            }
        });
    }

    private void unbindGetuiAlias(String aliase) {
        // 个推解除别名
        invokeJsCallback("getuiUnAlias", false, "" + FlagHolder.unBindAlias(aliase));
    }

    @JavascriptInterface
    public void launchMiniProgram(String username, String path) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openMiniProgram(username, path);
            }
        });
    }

    private void openMiniProgram(String username, String path) {
        // 打开小程序
        WeChatManager.launchMiniProgram(username, path);
    }

    @JavascriptInterface
    public void listenNetInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turns on continuous updates; each network change is then expected to arrive via
                // sendListenNetInfoCallback.
                startListeningNetState();
            }
        });
    }

    private void startListeningNetState() {
        // 开启持续监听网络类型(注:网络类型变化时回调)
        MainActivity.instance.setListernerNetState(true);
    }

    public void sendListenNetInfoCallback(String netInfo) {
        // encode=true is passed on exactly as given; netInfo is not encoded here, so the caller
        // must supply it already in the form the page expects.
        invokeJsCallback("listenNetInfo", true, netInfo);
    }

    @JavascriptInterface
    public void openBrowser(String param) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openInBrowser(param);
            }
        });
    }

    private void openInBrowser(String url) {
        // 用系统浏览器打开网页
        Utils.doOpenWeb(activity, url);
    }

    @JavascriptInterface
    public void qqLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startQqLogin();
            }
        });
    }

    private void startQqLogin() {
        // 开始QQ登陆
        QqShareHelper.login();
    }

    @JavascriptInterface
    public void qqShare(String title, String share_desc, String app_url, String app_image) {
        // Recorded on the bridge thread before the UI work is posted, so the name is in place
        // before the share can finish.
        pendingQqShareAction = "qqShare";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareQq(title, share_desc, app_url, app_image);
            }
        });
    }

    private void shareQq(String title, String share_desc, String app_url, String app_image) {
        // 分享网页到QQ
        QqShareHelper.shareWebPage(title, share_desc, app_url, app_image);
    }

    @JavascriptInterface
    public void qqShareImg(String imgUrl) {
        // Marks the pending QQ share as the image kind, so the later sendQqShareCallback reports
        // "qqShareImg".
        pendingQqShareAction = "qqShareImg";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareImageToQq(imgUrl);
            }
        });
    }

    private void shareImageToQq(String imgUrl) {
        // 分享图片到QQ
        MainActivity.instance.shareImgToQQ(imgUrl);
    }

    @JavascriptInterface
    public void scan() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        });
    }

    private void startScan() {
        // 扫码
        ButtonItem info = new ButtonItem();
        info.action = "5";
        // Unlike the bar and drawer actions, this passes "js" as the third argument to
        // doBtnAction.
        Utils.doBtnAction(activity, info, "js");
    }

    @JavascriptInterface
    public void share(String share_icon, String share_title, String share_url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareText(share_icon, share_title, share_url);
            }
        });
    }

    private void shareText(String share_icon, String share_title, String share_url) {
        // 分享文本
        Utils.systemShareText(activity, share_title, share_icon + share_url);
    }

    @JavascriptInterface
    public void shareImg(String imgUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareSystemImage(imgUrl);
            }
        });
    }

    private void shareSystemImage(String imgPath) {
        // 系统分享代理
        Utils.systemShareImg(activity, imgPath);
    }

    @JavascriptInterface
    public void shareMultipleImg(String param) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareMultipleImages(param);
            }
        });
    }

    private void shareMultipleImages(String str) {
        // 系统分享代理
        String[] array = str.split(",");
        Utils.shareMultipleImg(activity, array);
    }

    @JavascriptInterface
    public void wxLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startWxLogin();
            }
        });
    }

    private void startWxLogin() {
        // 开始微信登录
        WeChatManager.login();
    }

    public void sendWxLoginCallback(String resultCode) {
        // The login result travels with encode=true; the code itself is passed on unchanged.
        invokeJsCallback("wxLogin", true, resultCode);
    }

    @JavascriptInterface
    public void wxPayNative(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageStr) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startWxPay(partnerId, prepayId, nonceStr, timeStamp, packageStr);
            }
        });
    }

    private void startWxPay(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageStr) {
        // 开始微信支付
        WeChatManager.doPay(partnerId, prepayId, nonceStr, timeStamp, packageStr);
    }

    public void sendWxPayNativeCallback(String result) {
        // Unlike the login callbacks, the payment result is sent with encode=false.
        invokeJsCallback("wxPayNative", false, result);
    }

    public void sendQqLoginCallback(String uuid) {
        invokeJsCallback("qqLogin", true, uuid);
    }

    public void sendAppInfoCallback(String infoJson) {
        invokeJsCallback("appInfo", true, infoJson);
    }

    public void sendContactAllCallback(String result) {
        invokeJsCallback("contactAll", true, result);
    }

    public void sendContactOneCallback(String result) {
        invokeJsCallback("contactOne", true, result);
    }

    @JavascriptInterface
    public void wxPayPlatform(String username, String path, String password) {
        // Logged before the UI hop, so the entry shows up even if the payment request later fails.
        Log.i("WebViewInjectInterface", "wxPayPlatform");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payOnPlatform(username, path, password);
            }
        });
    }

    private void payOnPlatform(String username, String path, String password) {
        WeChatManager.doPayPlatform(username, path, password);
    }

    public void sendWxPayPlatformCallback(String resultCode) {
        invokeJsCallback("wxPayPlatform", false, resultCode);
    }

    @JavascriptInterface
    public void wxShare(String title, String share_desc, String app_url, String app_image) {
        // Recorded before the share is queued, the same way as the QQ entry points.
        pendingWxShareAction = "wxShare";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareWx(title, share_desc, app_url, app_image);
            }
        });
    }

    private void shareWx(String title, String share_desc, String app_url, String app_image) {
        // 分享到微信官方好友
        WeChatManager.prepareWebpageShare(title, share_desc, app_url, "2", app_image);
    }

    @JavascriptInterface
    public void wxShareImg(String imgUrl) {
        // Overwrites any earlier pending WeChat share kind, so only the latest request is
        // remembered.
        pendingWxShareAction = "wxShareImg";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareImageToWx(imgUrl);
            }
        });
    }

    private void shareImageToWx(String imgUrl) {
        // 分享图片到微信
        WeChatManager.requestShareMenu(imgUrl);
    }

    public static void createInstance(MainActivity activity) {
        instance = new WebViewInjectInterface(activity);
    }

    public void setWebView(Object webView) {
        this.webView = webView;
    }

    /**
     * Builds {methodName, encode, args} and evaluates javascript:DBQBridgeCallback('<json>'). For
     * example, invokeJsCallback("scan", false, "O'Neil") puts the argument in as O\'Neil, so the
     * single-quoted literal stays whole.
     */
    private void invokeJsCallback(String methodName, boolean encode, String... params) {
        String code = null;
        try {
            JSONObject info = new JSONObject();
            info.put("methodName", methodName);
            info.put("encode", encode);
            JSONArray args = new JSONArray();
            for (int i = 0; i < params.length; i++) {
                args.put(params[i]);
            }
            info.put("args", args);
            // backslashes and single quotes would be read by the JS string literal
            code = "javascript:DBQBridgeCallback('" + info.toString().replace("\\", "\\\\").replace("'", "\\'") + "');";
            Log.d("WebViewInjectInterface", "doJSCallback method:" + methodName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The smtt SDK WebView is handled without an API-level check.
        if (webView instanceof com.tencent.smtt.sdk.WebView) {
            if (code != null) {
                ((com.tencent.smtt.sdk.WebView) webView).evaluateJavascript(code, null);
            }
        } else if (webView instanceof CustomWebView) {
            if (code != null) {
                // evaluateJavascript exists only from API 19 (KITKAT). On older devices the same
                // javascript: URL is loaded instead, which runs the script without a result
                // callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((CustomWebView) webView).evaluateJavascript(code, null);
                } else {
                    ((CustomWebView) webView).loadUrl(code);
                }
            }
        }
    }

}
