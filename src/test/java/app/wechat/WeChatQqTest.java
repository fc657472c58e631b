/*
 * Drives the app's JavaScript bridge under Robolectric and checks what reaches WeChat and QQ and
 * what comes back to the page. start launches the app and replaces WeChatManager.api with a
 * dynamic proxy that records each sendReq argument in sent. On handleIntent, the proxy turns the
 * intent's extras back into a response, so answer can play WeChat by launching an entry activity
 * with a serialized response. Page callbacks are waited for and read through TestApp by
 * callbackOf. QQ is not replaced by a double: installQq registers its package, and the tests
 * inspect and answer the intents the app starts.
 */
package app.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.myapp.app.MainActivity;
import com.myapp.app.TestApp;
import com.myapp.utils.JwtUtils;
import com.myapp.wrap.webview.WebViewInjectInterface;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import huitq.dcloud.DUSFWHVI.wxapi.WXEntryActivity;
import huitq.dcloud.DUSFWHVI.wxapi.WXPayEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ui.sheet.dialog.ActionSheetDialog;

/** WeChat and QQ as the page reaches them through the bridge; WeChat itself is an IWXAPI double. */
@RunWith(RobolectricTestRunner.class)
public class WeChatQqTest {
    /**
     * Holds every request sent through the api double, in order, and lastSent reads the newest.
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<Object> sent = new ArrayList<>();
    /**
     * Set by start and passed to TestApp when reading the page's callbacks.
     */
    private MainActivity activity;

    /** starts the app and hands WeChatManager a double of the SDK's api */
    private WebViewInjectInterface start(JSONObject config, boolean wxInstalled) throws Exception {
        activity = TestApp.start(config);
        // A JDK dynamic proxy implements every IWXAPI method through one handler that switches on
        // the method name. Because the api is replaced after startup, all later bridge calls reach
        // this double.
        WeChatManager.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, a) -> {
            switch (m.getName()) {
                // Keeps the request object itself and reports success, so tests can cast it back
                // to its concrete Req class.
                case "sendReq":
                    sent.add(a[0]);
                    return true;
                // Lets a test simulate WeChat being absent; with false, the bridge calls in the
                // no-WeChat test must stop before sendReq.
                case "isWXAppInstalled":
                    return wxInstalled;
                case "handleIntent": // what the SDK does: the extras become the response
                    // The command type in the extras picks the response class: the auth command
                    // builds a SendAuth.Resp, and any other type builds a PayResp, which covers
                    // every response these tests send.
                    Bundle b = ((Intent) a[0]).getExtras();
                    ((IWXAPIEventHandler) a[1]).onResp(b.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH
                            ? new SendAuth.Resp(b) : new PayResp(b));
                    return true;
                default:
                    // Any other method answers false if it returns boolean, and null otherwise.
                    return m.getReturnType() == boolean.class ? (Object) false : null;
            }
        });
        // Returns the bridge singleton that the page calls into.
        return WebViewInjectInterface.instance;
    }

    /** WeChat calling the app back with a response */
    private static void answer(Class<? extends Activity> entry, BaseResp resp) {
        // Serializes the response into a Bundle the way WeChat's intent would carry it. setup then
        // drives the entry activity through create, start and resume with those extras, before
        // answer returns. For WXPayEntryActivity, onResp passes the pay errCode to
        // WeChatManager.onPayBack and finishes.
        Bundle b = new Bundle();
        resp.toBundle(b);
        Robolectric.buildActivity(entry, new Intent().putExtras(b)).setup();
    }

    private JSONObject callbackOf(String method) throws Exception {
        // The wait is run three times in a row, which stretches TestApp.waitFor's own limit. The
        // assertion below then fails with a readable message if the callback still has not
        // arrived.
        for (int i = 0; i < 3; i++) { // up to 15 s: wxLogin tries the network first
            TestApp.waitFor(() -> method.equals(lastMethod()));
        }
        assertEquals("the page's last callback", method, lastMethod());
        return TestApp.lastCallback(activity);
    }

    private String lastMethod() {
        try {
            // Any failure while reading, such as no callback yet or no methodName key, reads as
            // null so the wait keeps polling.
            JSONObject cb = TestApp.lastCallback(activity);
            return cb == null ? null : cb.getString("methodName");
        } catch (Exception e) {
            return null;
        }
    }

    private Object lastSent() {
        // Gives a readable failure instead of an index error when the app sent nothing.
        assertTrue("nothing sent to WeChat", !sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    private static void installQq() {
        // Only the package name is registered. With it in place, the QQ tests below see the app
        // hand over to this package.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
    }

    private static TextView row(View v, String text) {
        // Searches depth-first and returns the first TextView whose text equals the label exactly.
        // contentEquals accepts any CharSequence, including spanned text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        // A view that is not a group skips the loop and returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = row(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void wxLoginSendsAuthAndTheCodeReachesTheCallback() throws Exception {
        // wxLogin must send its request synchronously, because lastSent is read right after the
        // call.
        start(null, true).wxLogin();
        SendAuth.Req req = (SendAuth.Req) lastSent();
        // The scope is also the failure message, so a mismatch shows what was sent.
        assertTrue(req.scope, req.scope.contains("snsapi_userinfo"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-17";
        // The auth code has to arrive unchanged as the first argument of the page's wxLogin
        // callback.
        answer(WXEntryActivity.class, resp);
        assertEquals("auth-code-17", callbackOf("wxLogin").getJSONArray("args").getString(0));
    }

    @Test
    public void wxShareOpensTheMenuAndTheChosenSceneSendsThePage() throws Exception {
        // An empty fourth argument means there is no page icon, yet a thumbnail is still expected
        // below.
        start(null, true).wxShare("好文分享", "一段描述", "https://www.example.com/article/9", "");
        // Nothing goes to WeChat until a scene is picked in the sheet.
        assertTrue(sent.isEmpty());
        ActionSheetDialog menu = (ActionSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // Clicking the row by its label runs the sheet's handler, which dismisses and then calls
        // the listener with the chosen scene.
        row(menu.getWindow().getDecorView(), "微信好友").performClick();
        TestApp.idle();

        SendMessageToWX.Req req = (SendMessageToWX.Req) lastSent();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://www.example.com/article/9", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("好文分享", req.message.title);
        assertEquals("一段描述", req.message.description);
        // A thumbnail is attached even when the page gave no icon.
        assertTrue(req.message.thumbData.length > 0);
    }

    /** the image as the page hands it over: a data: URL */
    private static String dataUrl(Bitmap image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so compress ignores the quality argument of 0.
        image.compress(Bitmap.CompressFormat.PNG, 0, png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private void choose(String scene) throws InterruptedException {
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), scene).performClick();
        // Waits until the double records a request, instead of assuming the send happens during
        // the click.
        TestApp.waitFor(() -> !sent.isEmpty());
    }

    @Test
    public void wxShareImgSendsThePictureToTheChosenScene() throws Exception {
        start(null, true).wxShareImg(dataUrl(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        choose("朋友圈");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) lastSent()).scene);
    }

    @Test
    public void largePageIconBecomesAThumbWithinWeChatsLimit() throws Exception {
        // Seeded random pixels give a PNG that compresses poorly, so the app has to shrink it.
        // Seed 1 keeps the bytes the same on every run.
        int[] noise = new Random(1).ints(600 * 600).toArray();
        Bitmap icon = Bitmap.createBitmap(noise, 600, 600, Bitmap.Config.ARGB_8888);
        start(null, true).wxShare("t", "d", "https://www.example.com/", dataUrl(icon));
        choose("微信好友");
        byte[] thumb = ((SendMessageToWX.Req) lastSent()).message.thumbData;
        // 32 * 1024 = 32768 bytes is the upper bound, which the test name calls WeChat's limit.
        assertTrue(thumb.length + " bytes", thumb.length <= 32 * 1024);
        // The lower bound of 8 * 1024 = 8192 bytes shows the size was cut without falling to the
        // lowest quality.
        assertTrue("not squeezed to the lowest quality", thumb.length > 8 * 1024);
        // The 600-pixel-wide icon must come out 150 pixels wide, a quarter of the original.
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
    }

    @Test
    public void wxPayNativeSendsPayReqAndThePayResultReachesTheCallback() throws Exception {
        // App id and partner id are not passed in; the assertions below expect them from the
        // default configuration. The "Sign=WXPay" package value is not checked.
        start(null, true).wxPayNative("wx-prepay-3", "Sign=WXPay", "nonce-3", "1700000003", "sign-3");
        PayReq req = (PayReq) lastSent();
        assertEquals("wx1234567890abcdef", req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("wx-prepay-3", req.prepayId);
        assertEquals("nonce-3", req.nonceStr);
        assertEquals("1700000003", req.timeStamp);
        assertEquals("sign-3", req.sign);

        PayResp resp = new PayResp();
        // A user cancel is ERR_USER_CANCEL, which must reach the page as the string "-2".
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.prepayId = "wx-prepay-3";
        // Answered through the pay entry activity, which forwards the code only for the pay
        // command type.
        answer(WXPayEntryActivity.class, resp);
        assertEquals("-2", callbackOf("wxPayNative").getJSONArray("args").getString(0));
    }

    @Test
    public void wxPayPlatformPostsTheOrderAndPaysWhatTheServerAnswers() throws Exception {
        // A one-element holder lets the server's handler thread pass the decoded post back to the
        // test.
        JSONObject[] posted = new JSONObject[1];
        // Port 0 lets the system pick a free port, which is read back with getAddress when
        // building clientUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/order", ex -> {
            try {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The app posts a form with a d field. The handler URL-decodes everything after
                // "d=" and decodes it with JwtUtils.mainDecode.
                posted[0] = JwtUtils.mainDecode(URLDecoder.decode(form.substring(form.indexOf("d=") + 2), "UTF-8"));
                // The reply has code "1" and the prepay fields in data. It is encoded with
                // mainEncode and wrapped as data.r, the shape the app is expected to read.
                JSONObject order = new JSONObject().put("code", "1").put("msg", "ok").put("data", new JSONObject()
                        .put("pay_id", "pay-8").put("prepay_id", "srv-prepay-8").put("nonce_str", "srv-nonce")
                        .put("sign", "srv-sign").put("timeStamp", "1700000008"));
                byte[] body = new JSONObject().put("data", new JSONObject().put("r", JwtUtils.mainEncode(order)))
                        .toString().getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                // Any failure answers 500 with no body, so a broken request shows up as a missing
                // send instead of an exception on the server thread.
                ex.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        try {
            // Starts from the shipped config and points only wxPay.clientUrl at the local server.
            JSONObject config = TestApp.shippedConfig();
            config.getJSONObject("wxPay").put("clientUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/order");
            start(config, true).wxPayPlatform("会员月卡", "order-8", "9.90");
            // The server must stay up until the PayReq is sent, since that happens only after the
            // order reply is parsed.
            TestApp.waitFor(() -> !sent.isEmpty());
        } finally {
            server.stop(0);
        }
        JSONObject inner = posted[0].getJSONObject("config");
        assertEquals("order-8", inner.getString("orderid"));
        assertEquals("9.90", inner.getString("money"));
        // app_key comes from the config, not from the bridge call.
        assertEquals("demo-app-key", posted[0].getString("app_key"));

        PayReq req = (PayReq) lastSent();
        assertEquals("srv-prepay-8", req.prepayId);
        assertEquals("srv-nonce", req.nonceStr);
        assertEquals("srv-sign", req.sign);
        assertEquals("1700000008", req.timeStamp);
        // Partner id still comes from config, while prepay id, nonce, sign and timestamp come from
        // the server reply.
        assertEquals("1900000109", req.partnerId);
    }

    @Test
    public void launchMiniProgramSendsItsRequest() throws Exception {
        start(null, true).launchMiniProgram("gh_d43f693ca31f", "pages/index?id=5");
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) lastSent();
        assertEquals("gh_d43f693ca31f", req.userName);
        assertEquals("pages/index?id=5", req.path);
        // No program type is passed, so the release type is the expected default.
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, req.miniprogramType);
    }

    @Test
    public void withoutWeChatThePageGetsTheToastNotACrash() throws Exception {
        // With WeChat reported absent, each call has to stop early with a toast. Share opens no
        // sheet, and nothing is sent.
        WebViewInjectInterface bridge = start(null, false);
        bridge.wxLogin();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        bridge.wxShare("t", "d", "https://www.example.com/", "");
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        // Share checks for WeChat before opening the scene sheet.
        assertNull(ShadowDialog.getLatestDialog());
        bridge.wxPayNative("p", "Sign=WXPay", "n", "1", "s");
        assertEquals("您未安装微信，请选择其他方式支付", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void qqLoginHandsOverToQqAndItsResultReachesTheCallback() throws Exception {
        WebViewInjectInterface bridge = start(null, true);
        // QQ is registered after start but before the bridge call that hands over to it.
        installQq();
        bridge.qqLogin();
        ShadowActivity shadow = shadowOf(activity);
        // Login starts QQ for a result, and the intent's package shows where control goes.
        ShadowActivity.IntentForResult handover = shadow.getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", handover.intent.getPackage());

        String qqAnswer = new JSONObject().put("access_token", "qq-token-5").put("expires_in", "7776000")
                .put("openid", "QQ-OPENID-5").toString();
        // QQ's answer goes back as a JSON string in the key_response extra of a RESULT_OK intent.
        shadow.receiveResult(handover.intent, Activity.RESULT_OK, new Intent().putExtra("key_response", qqAnswer));
        TestApp.idle();
        // The page gets the login result URL-encoded, so it is decoded before parsing; openid and
        // token must come through unchanged.
        JSONObject result = new JSONObject(URLDecoder.decode(
                callbackOf("qqLogin").getJSONArray("args").getString(0), "UTF-8"));
        assertEquals("QQ-OPENID-5", result.getString("openid"));
        assertEquals("qq-token-5", result.getString("access_token"));
    }

    @Test
    public void qqShareHandsThePageToQq() throws Exception {
        WebViewInjectInterface bridge = start(null, true);
        installQq();
        // The fourth argument here is an image URL, not a data URL as in the WeChat shares.
        bridge.qqShare("QQ 分享标题", "描述", "https://www.example.com/qq/7", "https://www.example.com/i.png");
        // Share expects no result, so this is a plain started activity, not one started for a
        // result.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", intent.getPackage());
        assertEquals("https://www.example.com/qq/7", intent.getStringExtra("targetUrl"));
        assertEquals("QQ 分享标题", intent.getStringExtra("title"));
    }
}
