/*
 * Connects the app to the WeChat open SDK for login, sharing, payment and mini program launch,
 * keeping all state in static fields shared by the UI thread, worker threads and network
 * callbacks. init must run first: it reads the app id from manifest metadata and creates and
 * registers the IWXAPI that every later SDK request is sent through. Login clears the auth fields
 * and sends an auth request; onAuthResult then chains an optional access-token request, a
 * user-info fetch and the callback to the web view. Sharing stores the content, shows a scene
 * menu, and either sends at once or downloads an image first, which onDownloadImg then consumes.
 * Payment either sends a PayReq built from caller values or first creates an order on a configured
 * server, and onPayBack reports the result to the web view and posts it to a server.
 */
package app.wechat;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.myapp.app.MainActivity;
import com.myapp.utils.JwtUtils;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.LaunchMiniProgramModule;
import com.myapp.wrap.config.WXLoginModule;
import com.myapp.wrap.config.WXPayModule;
import com.myapp.wrap.config.WXShareModule;
import com.myapp.wrap.webview.WebViewInjectInterface;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import shell.dcloud.build.R;

import ui.sheet.dialog.ActionSheetDialog;
import ui.sheet.dialog.ActionSheetItem;
import ui.sheet.dialog.OnItemClickListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 微信管理类
 */
public class WeChatManager {
    /**
     * Read from the WX_APPID metadata in init; when it is null or empty the integration stays
     * disabled. It is also sent in the token request and stamped into every PayReq.
     */
    public static String appId = "";
    /**
     * Read from WX_APPKEY only when an app id exists. It is sent as the secret parameter of the
     * access-token request, and onAuthResult skips that request when it is empty.
     */
    public static String appKey = "";
    /**
     * Set by init; most entry points return early while it is false.
     */
    public static boolean open = false;
    /**
     * Created and registered in init only when an app id is present.
     */
    public static IWXAPI api;
    /**
     * prepayId through paySign are copied by doPay so that onPayBack can echo them in its
     * native-mode report; payId is filled by onOrderResult for the platform-mode report.
     */
    public static String prepayId = "";
    public static String packageValue = "";
    public static String timeStamp = "";
    public static String payId = "";
    public static String nonceStr = "";
    public static String paySign = "";
    /**
     * "native" after doPay and "platform" after doPayPlatform; onPayBack uses it to pick both the
     * web view callback and the report body. Each pay method sets it before its enabled checks.
     */
    public static String payType = "native";
    /**
     * Used for toasts, resources and the handler that background threads signal; set in init.
     */
    public static MainActivity activity = null;
    /**
     * authCode, accessToken, openId and userInfo describe the current login: login clears all
     * four, onAuthResult fills the code, requestAccessToken fills token and open id, and
     * fetchUserInfo stores the raw user-info JSON text.
     */
    public static String authCode = "";
    public static String accessToken = "";
    public static String openId = "";
    /**
     * Filled by the download threads and consumed, then cleared, by onDownloadImg.
     */
    public static Bitmap shareBitmap = null;
    public static Bitmap webIcon = null;
    public static String userInfo = "";
    /**
     * A webpage share prepared by prepareWebpageShare; these stay set until the page is sent.
     */
    public static String shareTitle = null;
    public static String shareDesc = null;
    public static String shareUrl = null;
    public static String webIconUrl = null;

    /**
     * Scene chosen in the menu, where "1" selects the timeline scene and any other value the
     * session scene; kept while an image downloads.
     */
    public static String shareScene = null;

    /**
     * Image to share once a scene is chosen; continueShare consumes and clears it.
     */
    public static String pendingImageUrl = null;

    /**
     * Every other method reads the static fields set here, so it must run before them. Without
     * WX_APPID, open becomes false and api is not touched.
     */
    public static void init(MainActivity mactivity) {
        activity = mactivity;
        appId = Utils.getMeta(activity, "WX_APPID");
        if (appId != null && !appId.isEmpty()) {
            Log.i("WXManager", "init open: 1");
            appKey = Utils.getMeta(activity, "WX_APPKEY");
            open = true;
            api = WXAPIFactory.createWXAPI(activity, appId, true);
            api.registerApp(appId);
        } else {
            open = false;
            Log.i("WXManager", "init open: 0");
        }
    }

    public static boolean isEnabled() {
        return open;
    }

    /**
     * 登录授权
     */
    public static void login() {
        if (!isEnabled()) return;
        WXLoginModule conf = AppConfig.Instance.wxLogin;
        // The login module must exist and its open flag must be exactly "1"; otherwise the call
        // ends with no feedback.
        if (conf == null || !conf.open.equals("1")) {
            return;
        }

        if (!api.isWXAppInstalled()) {
            Utils.safeShowToast(activity, "未安装微信");
            return;
        }

        // Clearing the previous values means sendAuthResult falls back to sending only the code if
        // this login's user-info fetch does not succeed, instead of reporting an earlier login's
        // data.
        authCode = "";
        userInfo = "";
        accessToken = "";
        openId = "";

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_message,snsapi_userinfo,snsapi_friend,snsapi_contact";
        req.state = "wechat_sdk_auth";
        api.sendReq(req);
    }

    /**
     * Gated like login but on the share module. Storing the URL makes the later menu choice share
     * this image, because continueShare checks pendingImageUrl before any webpage data.
     */
    public static void requestShareMenu(String imageUrl) {
        if (!isEnabled()) return;
        WXShareModule conf = AppConfig.Instance.wxShare;
        if (conf == null || !conf.open.equals("1")) {
            return;
        }

        if (!api.isWXAppInstalled()) {
            Utils.safeShowToast(activity, "未安装微信");
            return;
        }

        pendingImageUrl = imageUrl;
        showShareMenu();
    }

    @SuppressLint("RestrictedApi")
    public static void showShareMenu() {
        // Inflates menu_wxshare into a bare MenuBuilder and looks its items up by the ids
        // bottom_wxshare_btn_1 up to the item count, making each visible. The ids must be numbered
        // from 1 without gaps, since findItem returns null for a missing id and setVisible would
        // then throw.
        SupportMenuInflater inflater = new SupportMenuInflater(MainActivity.instance);
        MenuBuilder menuBuilder = new MenuBuilder(MainActivity.instance);
        inflater.inflate(R.menu.menu_wxshare, menuBuilder);

        List<MenuItem> menuItems = new ArrayList<MenuItem>(menuBuilder.size());
        // i is incremented before the name is built, so the ids run from 1 to the item count, e.g.
        // two items give btn_1 and btn_2.
        int i = 0;
        while (i < menuBuilder.size()) {
            i++;
            String menuId = "bottom_wxshare_btn_" + i;
            MenuItem item = menuBuilder.findItem(MainActivity.getResId(menuId, R.id.class));
            item.setVisible(true);
            menuItems.add(item);
        }

        ActionSheetDialog dialog = new ActionSheetDialog(MainActivity.instance);
        dialog.setTitle("分享到");
        dialog.setTitleColor(Color.TRANSPARENT);
        dialog.setItemColor(Color.TRANSPARENT);
        dialog.setCancelable(true);
        dialog.setMenu(menuBuilder, new OnItemClickListener() {
            @Override
            public void onItemClick(ActionSheetItem item) {
                // Button 1 maps to scene "2" (session) and button 2 to scene "1" (timeline); other
                // item ids do nothing.
                switch (item.getItemId()) {
                    case R.id.bottom_wxshare_btn_1:
                        onShareSceneChosen("2");
                        break;
                    case R.id.bottom_wxshare_btn_2:
                        onShareSceneChosen("1");
                        break;
                    default:
                        break;
                }
            }
        });
        // Cancelling leaves any pending share data in place and restores the activity's decor bar.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainActivity.instance.setupDecorBar();
            }
        });
        dialog.show();
    }

    /**
     * Entry point for menu clicks; forwards the scene unchanged.
     */
    public static void onShareSceneChosen(String scene) {
        continueShare(scene);
    }

    public static void continueShare(String scene) {
        // An image share takes priority: the scene is saved for onDownloadImg, the download runs
        // on a worker thread, and the URL is cleared right away so a second choice does not start
        // another download.
        if (pendingImageUrl != null) {
            shareScene = scene;
            downloadShareImage(pendingImageUrl);
            pendingImageUrl = null;
        } else {
            // With no image pending, a webpage is sent only if a title was prepared; otherwise the
            // choice does nothing.
            if (shareTitle != null) {
                // With no icon URL the bundled share_img drawable becomes the thumbnail and the
                // page is sent at once, after which the pending fields are cleared.
                if (webIconUrl == null || webIconUrl.isEmpty()) {
                    Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_img);
                    sendWebpage(shareTitle, shareDesc, shareUrl, scene, icon);
                    shareTitle = null;
                    shareDesc = null;
                    shareUrl = null;
                    webIconUrl = null;
                } else {
                    // With an icon URL, title, description and link stay set because onDownloadImg
                    // reads them once the icon arrives; only the URL is cleared here.
                    shareScene = scene;
                    downloadWebIcon(webIconUrl);
                    webIconUrl = null;
                }
            }
        }
    }

    /**
     * Appends the current millisecond time to the type, e.g. "webpage" followed by the millis
     * digits; a null type yields the digits alone. Two calls with the same type in the same
     * millisecond give the same id.
     */
    public static String makeTransactionId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return type + System.currentTimeMillis();
    }

    /**
     * Nothing is sent here; the values wait for the scene chosen in the menu. A null or empty icon
     * URL means the bundled drawable is used as thumbnail.
     */
    public static void prepareWebpageShare(String title, String desc, String url, String img, String webIconUrlParam) {
        if (!isEnabled()) return;
        WXShareModule conf = AppConfig.Instance.wxShare;
        if (conf == null || !conf.open.equals("1")) {
            return;
        }

        if (!api.isWXAppInstalled()) {
            Utils.safeShowToast(activity, "未安装微信");
            return;
        }

        shareTitle = title;
        shareDesc = desc;
        shareUrl = url;
        webIconUrl = webIconUrlParam;
        showShareMenu();
    }

    public static void doPayPlatform(String name, String orderID, String money) {
        Log.i("WXManager", "doPayPlatform productName:" + name + ", orderID:" + orderID);
        // payType changes before the checks below, so a later onPayBack is routed as a platform
        // payment even when this call returns early.
        payType = "platform";
        if (!isEnabled()) return;
        if (!api.isWXAppInstalled()) {
            Utils.safeShowToast(activity, "您未安装微信，请选择其他方式支付");
            return;
        }

        WXPayModule conf = AppConfig.Instance.wxPay;
        if (conf == null || !conf.open.equals("1")) {
            Log.i("WXManager", "doPayPlatform 1");
            return;
        }
        // The version config is needed because createOrderPlatform reads its appKey.
        JSONObject versionConfig = MainActivity.instance.getVersionConfig();
        if (versionConfig == null) {
            Log.i("WXManager", "doPayPlatform 2");
            return;
        }
        // The loading indicator shown here is hidden in onOrderResult on the UI thread.
        MainActivity.instance.showUserLoading();
        createOrderPlatform(name, orderID, money);
    }

    public static void doPay(String prepayid, String packageValueParam, String noncestr, String timestamp, String sign) {
        // Values are stored before any check so onPayBack can report them; a null or empty package
        // defaults to "Sign=WXPay" both in the stored copy and in the request.
        prepayId = prepayid;
        packageValue = packageValueParam;
        if (packageValueParam == null || packageValueParam.isEmpty()) {
            packageValue = "Sign=WXPay";
        }
        nonceStr = noncestr;
        timeStamp = timestamp;
        paySign = sign;
        payType = "native";
        if (!isEnabled()) return;
        if (!api.isWXAppInstalled()) {
            Utils.safeShowToast(activity, "您未安装微信，请选择其他方式支付");
            return;
        }
        if (appId.isEmpty()) {
            Utils.safeShowToast(activity, "微信支付参数缺失");
            return;
        }

        // These two checks return silently, unlike the earlier ones that show a toast.
        JSONObject versionConfig = MainActivity.instance.getVersionConfig();
        if (versionConfig == null) return;
        WXPayModule conf = AppConfig.Instance.wxPay;
        if (conf == null || !conf.open.equals("1")) {
            return;
        }

        PayReq req = new PayReq();
        req.appId = appId;
        // The partner id is the merchant id from the pay module.
        req.partnerId = conf.macId;
        req.prepayId = prepayid;
        if (packageValueParam != null && !packageValueParam.isEmpty()) {
            req.packageValue = packageValueParam;
        } else {
            req.packageValue = "Sign=WXPay";
        }
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.sign = sign;
        Log.i("DoPay", req.appId + ",\n" + req.partnerId + ",\n" + req.prepayId + ",\n"
                + req.packageValue + ",\n" + req.nonceStr + ",\n" + req.timeStamp + ",\n" + req.sign);
        api.sendReq(req);
    }

    /**
     * Notifies the web view first, using payType to choose the callback and passing the code as a
     * string, then posts a report. Code 0 gives stat "3" and any other code "2", e.g. -2 gives
     * "2".
     */
    public static void onPayBack(int errorCode) {
        Log.i("WXManager", "doPayBack errorCode:" + errorCode);
        String errCode = errorCode + "";
        if (payType.equals("native")) {
            WebViewInjectInterface.instance.sendWxPayNativeCallback(errCode);
        } else if (payType.equals("platform")) {
            WebViewInjectInterface.instance.sendWxPayPlatformCallback(errCode);
        }

        String state = (errorCode == 0) ? "3" : "2";
        JSONObject versionConfig = MainActivity.instance.getVersionConfig();
        WXPayModule conf = AppConfig.Instance.wxPay;

        JSONObject json = new JSONObject();
        // The native report holds the version config's app key, channel 1 and the stored request
        // values under "config"; a failure while building it is logged and the partly built JSON
        // is still posted.
        if (payType.equals("native")) {
            try {
                String appKey = versionConfig.getString("appKey");
                json.put("stat", state);
                json.put("app_key", appKey);
                json.put("channel", 1);
                JSONObject inner = new JSONObject();
                inner.put("appid", appId);
                inner.put("partnerid", conf.macId);
                inner.put("prepayid", prepayId);
                inner.put("package", packageValue);
                inner.put("noncestr", nonceStr);
                inner.put("timestamp", timeStamp);
                inner.put("sign", paySign);
                json.put("config", inner);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (payType.equals("platform")) {
            try {
                json.put("stat", state);
                json.put("pay_id", payId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The JSON is encoded by JwtUtils.mainEncode and posted as form field "d" to
        // clientBackUrl. The call is asynchronous and its reply is only decoded and logged, so it
        // changes no app state.
        try {
            String url = conf.clientBackUrl;
            OkHttpClient okHttpClient = new OkHttpClient();
            FormBody.Builder formBody = new FormBody.Builder();
            String jsonStr = json.toString();
            Log.i("WXManager", "doPayBack json:" + jsonStr);
            String jsontext = JwtUtils.mainEncode(json);
            Log.i("WXManager", "doPayBack d:" + jsonStr);
            formBody.add("d", jsontext);
            Request.Builder request = new Request.Builder();
            request.url(url);
            request.post(formBody.build());

            okHttpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("WXManager", "doPayBack back: onFailure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String strResponse = response.body().string();
                        Log.i("WXManager", "doPayBack back:" + strResponse);
                        // The server wraps its encoded reply in data.r; any parse or decode error
                        // is caught and logged.
                        JSONObject retobject = new JSONObject(strResponse);
                        JSONObject datainfo = retobject.getJSONObject("data");
                        String data = datainfo.getString("r");
                        JSONObject decoded = JwtUtils.mainDecode(data);
                        Log.i("WXManager", "doPayBack back:" + decoded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gated only by the mini program module, with no isEnabled or install check. A non-empty
     * extMsg becomes the page path; the release build type is always requested.
     */
    public static void launchMiniProgram(String username, String extMsg) {
        LaunchMiniProgramModule conf = AppConfig.Instance.launchMiniProgram;
        if (conf == null || !conf.open.equals("1")) {
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = username;
        if (extMsg != null && !extMsg.isEmpty()) {
            req.path = extMsg;
        }
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    /**
     * Sends a webpage card; scene "1" selects the timeline scene and any other value the session
     * scene.
     */
    public static void sendWebpage(String title, String description, String url, String scene, Bitmap bitmap) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        // Thumbnail width is fixed at 150 and height keeps the ratio with integer math, e.g.
        // 600x400 gives 150x100; compressThumb then aims at 32 KB.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150 * bitmap.getHeight() / bitmap.getWidth(), true);
        msg.thumbData = compressThumb(thumbBmp, 32 * 1024);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransactionId("webpage");
        req.message = msg;
        req.scene = scene.equals("1") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Gated like the other share entry points; scene uses the same "1" rule as sendWebpage.
     */
    public static void sharePicture(String scene, Bitmap picBitmap) {
        if (!isEnabled()) return;
        WXShareModule conf = AppConfig.Instance.wxShare;
        if (conf == null || !conf.open.equals("1")) {
            return;
        }

        if (!api.isWXAppInstalled()) {
            Utils.safeShowToast(activity, "未安装微信");
            return;
        }

        Log.i("WXManager", "********** begin doSharePic ********** ");
        // Images wider than 800 px are scaled to width 800 with the ratio kept, e.g. 1600x1200
        // becomes 800x600; narrower ones are shared as given.
        int maxPicWidth = 800;
        int thumbWidth = 150;

        int picWidth = picBitmap.getWidth();
        int picHeight = picBitmap.getHeight();
        Bitmap bmp = picBitmap;

        if (picWidth > maxPicWidth) {
            Log.i("WXManager", "********** picWidth > 800 scale the image ********** ");
            int newHeight = maxPicWidth * picHeight / picWidth;
            bmp = Bitmap.createScaledBitmap(picBitmap, maxPicWidth, newHeight, true);
        }

        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // Using the original size keeps the same ratio: 1600x1200 gives 150*1200/1600 = 112.5,
        // truncated to 112.
        int thumbHeight = thumbWidth * picHeight / picWidth;
        Bitmap thumbImg = Bitmap.createScaledBitmap(bmp, thumbWidth, thumbHeight, true);
        // When no scaling happened bmp is the caller's bitmap, so that bitmap is recycled here and
        // must not be used after this call.
        bmp.recycle();

        // Size ladder for the thumbnail: JPEG at 100 first; if over 32 KB, PNG; if still over,
        // JPEG at 88, 76, 64, 52, 40, 28 and 16, stopping at the first result at or under the
        // limit. The last attempt is kept even if it is still too large.
        ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
        thumbImg.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);

        if (thumbStream.size() > 32 * 1024) {
            thumbStream = new ByteArrayOutputStream();
            thumbImg.compress(Bitmap.CompressFormat.PNG, 100, thumbStream);
        }

        for (int i = 0; thumbStream.size() > 32 * 1024 && i < 7; i++) {
            thumbStream = new ByteArrayOutputStream();
            thumbImg.compress(Bitmap.CompressFormat.JPEG, (100 - (i + 1) * 12), thumbStream);
        }

        msg.thumbData = thumbStream.toByteArray();
        thumbImg.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A fixed transaction string, unlike the webpage path which uses makeTransactionId.
        req.transaction = "WECHAT_SHARE_IMAGE";
        req.message = msg;
        req.scene = scene.equals("1") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        if (null != api) {
            api.sendReq(req);
        } else {
            Log.i("WeChatManager", "********** no weChatapi ********** ");
        }
    }

    /**
     * Starts with PNG; while the result exceeds target it re-encodes as JPEG at 100, 90, 80 and so
     * on down to 20. The loop stops once quality reaches 10, so the quality-20 result is returned
     * even if still over target.
     */
    public static byte[] compressThumb(Bitmap bmp, int target) {
        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        while (baos.toByteArray().length > target && quality != 10) {
            baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        }
        return baos.toByteArray();
    }

    /**
     * Reads the version config on the calling thread, then builds and posts the order on a new
     * thread. The failure callback, the response callback's finally block and the outer catch each
     * call postOrderResult, so the loading indicator is hidden whatever happens.
     */
    public static void createOrderPlatform(String productName, String orderID, String money) {
        JSONObject versionConfig = MainActivity.instance.getVersionConfig();
        new Thread() {
            public void run() {
                try {
                    String appKey = versionConfig.getString("appKey");
                    WXPayModule conf = AppConfig.Instance.wxPay;
                    String url = conf.clientUrl;
                    OkHttpClient okHttpClient = new OkHttpClient();
                    FormBody.Builder formBody = new FormBody.Builder();

                    // The order request carries the pay module's app id, merchant id, key and
                    // notify URL with the product name, order id and money, wrapped with the app
                    // key and channel 1, then encoded into form field "d".
                    JSONObject inner = new JSONObject();
                    inner.put("appid", conf.appId);
                    inner.put("mch_id", conf.macId);
                    inner.put("key", conf.key);
                    inner.put("name", productName);
                    inner.put("orderid", orderID);
                    inner.put("money", money);
                    inner.put("notify_url", conf.notifyUrl);
                    JSONObject json = new JSONObject();
                    json.put("app_key", appKey);
                    json.put("channel", 1);
                    json.put("config", inner);
                    Log.i("WXManager", "createOrderPlatform url:" + url);
                    Log.i("WXManager", "createOrderPlatform json");
                    String jsontext = JwtUtils.mainEncode(json);
                    Log.i("WXManager", "createOrderPlatform d:" + jsontext);
                    formBody.add("d", jsontext);
                    Request.Builder request = new Request.Builder();

                    request.url(url);
                    request.post(formBody.build());

                    okHttpClient.newCall(request.build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            postOrderResult(-1, null);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            JSONObject resObject = null;
                            int code = -1;
                            try {
                                String strResponse = response.body().string();
                                Log.i("WXManager", "createOrderPlatform ret:" + strResponse);
                                // The reply's data.r is decoded and its "code" string parsed as an
                                // int; any parse, decode or number error maps to code -1 with a
                                // null result.
                                JSONObject retobject = new JSONObject(strResponse);
                                JSONObject datainfo = retobject.getJSONObject("data");
                                String data = datainfo.getString("r");
                                JSONObject decoded = JwtUtils.mainDecode(data);
                                code = Integer.parseInt(decoded.getString("code"));
                                Log.i("WXManager", "createOrderPlatform back:" + decoded);
                                resObject = decoded;
                            } catch (Exception e) {
                                e.printStackTrace();
                                resObject = null;
                                code = -1;
                            } finally {
                                postOrderResult(code, resObject);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    postOrderResult(-1, null);
                }
            }
        }.start();
    }

    /**
     * Called from OkHttp or worker threads; the hop through runOnUiThread is needed because
     * onOrderResult hides the loading view and shows toasts.
     */
    public static void postOrderResult(int code, JSONObject resObject) {
        dispatchOrderResult(code, resObject);
    }

    public static void dispatchOrderResult(final int code, final JSONObject resObject) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleOrderResult(code, resObject);
            }
        });
    }

    /**
     * Runs on the UI thread and forwards to onOrderResult.
     */
    public static void handleOrderResult(int code, JSONObject resObject) {
        onOrderResult(code, resObject);
    }

    /**
     * Code -1 shows a generic failure toast, any other code except 1 shows the server's msg (empty
     * if absent), and code 1 sends a PayReq built from the returned data with the package fixed to
     * "Sign=WXPay"; its result comes back through onPayBack with payType "platform".
     */
    public static void onOrderResult(int code, JSONObject resObject) {
        MainActivity.instance.hideUserLoading();
        if (code == -1) {
            Utils.safeShowToast(activity, "创建订单失败");
        } else {
            String msg;
            try {
                msg = resObject.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
                msg = "";
            }
            if (code != 1) {
                Utils.safeShowToast(activity, msg);
            } else {
                String prepay = "";
                String noncestr = "";
                String paysignStr = "";
                String timestamp = "";
                // If a field cannot be read, the error is logged, values read so far are kept, the
                // rest stay empty, payId is unchanged, and the request below is still sent.
                try {
                    JSONObject inner = resObject.getJSONObject("data");
                    String payIdValue = inner.getString("pay_id");
                    prepay = inner.getString("prepay_id");
                    noncestr = inner.getString("nonce_str");
                    paysignStr = inner.getString("sign");
                    timestamp = inner.getString("timeStamp");
                    // the pay id is only kept once every field has been read
                    payId = payIdValue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                WXPayModule conf = AppConfig.Instance.wxPay;
                PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = conf.macId;
                req.prepayId = prepay;
                req.packageValue = "Sign=WXPay";
                req.nonceStr = noncestr;
                req.timeStamp = timestamp;
                req.sign = paysignStr;
                Log.i("DoPay", "appId:" + req.appId
                        + ", partnerId:" + req.partnerId
                        + ", prepayId:" + req.prepayId
                        + ", packageValue:" + req.packageValue
                        + ", nonceStr:" + req.nonceStr
                        + ", timeStamp:" + req.timeStamp
                        + ", sign:" + req.sign);

                api.sendReq(req);
            }
        }
    }

    /**
     * Runs on a new thread and exchanges the auth code for a token using the app id and app key,
     * with a 5 s connect timeout. Only a 200 reply is parsed, and token and open id are stored
     * only when access_token is present. The finally block calls afterTokenRequest on this same
     * thread, so the user-info fetch runs whether or not the token request succeeded.
     */
    public static void requestAccessToken() {
        new Thread() {
            public void run() {
                try {
                    String accessTokenUrl = String.format(
                            "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                            getAppId(), getAppKey(), getAuthCode());
                    Log.i("WXManager", "getAccessToekn");
                    URL url = new URL(accessTokenUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        StringBuilder response = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        String strResponse = response.toString();
                        Log.i("WXManager", "getAccessToekn back");
                        JSONObject json = new JSONObject(strResponse);
                        if (json.has("access_token")) {
                            setAccessToken(json.getString("access_token"));
                            setOpenId(json.getString("openid"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    afterTokenRequest();
                }
            }
        }.start();
    }

    /**
     * Does network I/O on the calling thread, so it must not run on the Android main thread; here
     * it is reached from the token thread. Every path, including a missing token, sends message 4
     * to the activity handler exactly once.
     */
    public static void fetchUserInfo() {
        if (accessToken == null || accessToken.isEmpty()) {
            activity.handler.sendEmptyMessage(4);
            return;
        }

        try {
            String userInfoUrl = String.format(
                    "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                    accessToken, openId);
            Log.d("WXManager", "getUserInfo");
            URL url = new URL(userInfoUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                StringBuilder response = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String strResponse = response.toString();
                // Round-trips the text through UTF-8 bytes and the platform default charset; the
                // raw JSON text is parsed later in sendAuthResult.
                String gbk = new String(strResponse.getBytes("UTF-8"));
                Log.d("WXManager", "getUserInfo 111 back:" + gbk);
                userInfo = gbk;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            activity.handler.sendEmptyMessage(4);
        }
    }

    /**
     * With user info, sends the URL-encoded JSON of code, open id, token and parsed user info; if
     * building or encoding throws, an empty string is sent. Without user info only the auth code
     * is sent, which is empty after a cancel.
     */
    public static void sendAuthResult() {
        if (!userInfo.isEmpty()) {
            JSONObject json = new JSONObject();
            String s = "";
            try {
                json.put("code", authCode);
                json.put("openid", openId);
                json.put("access_token", accessToken);
                json.put("userinfo", new JSONObject(userInfo));
                s = URLEncoder.encode(json.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            WebViewInjectInterface.instance.sendWxLoginCallback(s);
        } else {
            WebViewInjectInterface.instance.sendWxLoginCallback(authCode);
        }
    }

    /**
     * The picture share and the webpage share both use shareScene. If the icon download failed,
     * webIcon is null, nothing is sent and the webpage fields stay set until overwritten;
     * shareBitmap is cleared at the end in every case.
     */
    public static void onDownloadImg() {
        Log.d("WXManager", "onDownloadImg");

        if (shareBitmap != null) {
            sharePicture(shareScene, shareBitmap);
        }
        if (webIcon != null) {
            sendWebpage(shareTitle, shareDesc, shareUrl, shareScene, webIcon);
            shareTitle = null;
            shareDesc = null;
            shareUrl = null;
            webIconUrl = null;
            webIcon = null;
            shareScene = null;
        }

        shareBitmap = null;
    }

    /**
     * A null response counts as a cancel: the code becomes "" and the web view gets it at once. A
     * non-empty code starts the token and user-info chain when an app key is configured and is
     * sent alone otherwise; an empty but non-null code shows the success toast yet follows the
     * cancel path.
     */
    public static void onAuthResult(String resp) {
        if (resp != null) {
            Toast.makeText(activity, "授权成功", Toast.LENGTH_LONG).show();
            authCode = resp;
        } else {
            Toast.makeText(activity, "取消授权", Toast.LENGTH_LONG).show();
            resp = "";
            authCode = resp;
        }

        if (resp.isEmpty()) {
            sendAuthResult();
            return;
        }

        if (appKey != null && !appKey.isEmpty()) {
            requestAccessToken();
        } else {
            sendAuthResult();
        }
    }

    /**
     * The web view callback carries no result; errCode is not passed on.
     */
    public static void onShareBack(String errCode) {
        WebViewInjectInterface.instance.sendWxShareCallback();
    }

    /**
     * Reached from requestAccessToken's worker thread, so fetchUserInfo runs off the UI thread.
     */
    public static void afterTokenRequest() {
        fetchUserInfo();
    }

    public static String getAuthCode() {
        return authCode;
    }

    /**
     * Returns the value it stores; used by the download thread.
     */
    public static Bitmap setShareBitmap(Bitmap shareBitmap) {
        WeChatManager.shareBitmap = shareBitmap;
        return shareBitmap;
    }

    public static Bitmap setWebIcon(Bitmap webIcon) {
        WeChatManager.webIcon = webIcon;
        return webIcon;
    }

    /**
     * Clears any earlier bitmap and loads on a new thread. data: URLs are base64-decoded from the
     * text starting at the first comma; other URLs are fetched by GET with a 5 s connect timeout,
     * and a non-200 reply leaves the bitmap null. The finally block sends message 2 whether or not
     * a bitmap was produced.
     */
    public static void downloadShareImage(String url) {
        shareBitmap = null;
        Log.d("WXManager", "downloadShareImg url:" + url);
        new Thread() {
            public void run() {
                try {
                    if (url.startsWith("data:")) {
                        String base64 = url.substring(url.indexOf(","));
                        Log.d("WXManager", "decodeQRCodeFromUrl base64:" + base64);
                        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                        setShareBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    } else {
                        URL picUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) picUrl.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            setShareBitmap(BitmapFactory.decodeStream(conn.getInputStream()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setShareBitmap(null);
                } finally {
                    getActivity().handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    /**
     * Mirrors downloadShareImage but fills webIcon; both send the same handler message, so only
     * which field is set tells the two downloads apart.
     */
    public static void downloadWebIcon(String url) {
        webIcon = null;
        Log.d("WXManager", "downloadWebImgIcon url:" + url);
        new Thread() {
            public void run() {
                try {
                    if (url.startsWith("data:")) {
                        String base64 = url.substring(url.indexOf(","));
                        Log.d("WXManager", "decodeQRCodeFromUrl base64:" + base64);
                        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                        setWebIcon(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    } else {
                        URL picUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) picUrl.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            setWebIcon(BitmapFactory.decodeStream(conn.getInputStream()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setWebIcon(null);
                } finally {
                    getActivity().handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static MainActivity getActivity() {
        return activity;
    }

    /**
     * Called from the token thread to store the open id; returns it.
     */
    public static String setOpenId(String openId) {
        WeChatManager.openId = openId;
        return openId;
    }

    /**
     * Called from the token thread to store the access token; returns it.
     */
    public static String setAccessToken(String accessToken) {
        WeChatManager.accessToken = accessToken;
        return accessToken;
    }

}
