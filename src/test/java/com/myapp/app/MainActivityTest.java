/*
 * Robolectric tests of MainActivity, covering these areas: the config-driven header, drawer and
 * bottom navigation; the no-network overlay driven by WebViewClient errors; JS alerts, confirms
 * and media requests from WebChromeClient; file chooser and camera results; long-press sheets; and
 * bridge calls for contacts and app info. Each test starts the app through TestApp with null or an
 * edited shipped config. It then takes the WebView's installed clients from its shadow and calls
 * their callbacks directly, as the engine would. Bridge answers are read from the last JavaScript
 * evaluated into the WebView. A contacts provider double serves two fixed rows.
 */
package com.myapp.app;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.FIND_VIEWS_WITH_TEXT;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.webkit.WebView.HitTestResult.IMAGE_TYPE;
import static android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE;
import static android.webkit.WebView.HitTestResult.UNKNOWN_TYPE;
import static com.myapp.app.TestApp.idle;
import static com.myapp.app.TestApp.labels;
import static com.myapp.app.TestApp.lastCallback;
import static com.myapp.app.TestApp.shippedConfig;
import static com.myapp.app.TestApp.start;
import static com.myapp.app.TestApp.waitFor;
import static com.myapp.wrap.webview.WebViewInjectInterface.instance;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import huitq.dcloud.DUSFWHVI.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ui.sheet.dialog.ActionSheetDialog;

/**
 * The Robolectric runner supplies the Android framework and the shadows these tests inspect.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the page URL the default config loads, an image under it for long-press tests, and the
     * contacts permission name.
     */
    static final String URL = "https://www.example.com/", IMG = URL + "a.png", READ = "android.permission.READ_CONTACTS";

    @Before
    public void contacts() {
        // Runs before each test so Phone.CONTENT_URI queries reach the Contacts double below.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    @Test
    public void startBuildsHeaderDrawerNavAndLoadsUrl() throws Exception {
        MainActivity a = start(null);
        assertEquals(URL, shadowOf(a.webView).getLastLoadedUrl());
        // labels returns entries in view order, so these lists fix both which entries the default
        // config enables and their order.
        assertEquals(List.of("返回", "示例应用", "分享", "菜单"), labels(a.findViewById(R.id.header_bar)));
        assertEquals(List.of("首页", "刷新", "清除缓存", "浏览器打开", "退出"), labels(a.findViewById(R.id.drawer_list)));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, a.drawerLayout.getDrawerLockMode(Gravity.START));
        assertEquals(List.of("首页", "扫一扫", "资讯", "前进"), labels(a.bottomNav));
    }

    @Test
    public void switchedOffModulesAreLeftOut() throws Exception {
        // Turning each module off hides the header and bottom navigation and locks the drawer
        // closed, so it can't be swiped open.
        MainActivity a = start(shippedConfig().put("supportActionBar", false).put("supportSideBar", false).put("supportNavigator", false));
        assertEquals(GONE, a.findViewById(R.id.header_bar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, a.drawerLayout.getDrawerLockMode(Gravity.START));
        assertEquals(GONE, a.bottomNav.getVisibility());
    }

    @Test
    public void mainFrameErrorShowsNoNetUntilNextPageStart() throws Exception {
        MainActivity a = start(null);
        View noNet = a.findViewById(R.id.nonet_view);
        ViewGroup box = (ViewGroup) noNet.getParent();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // A main-frame host-lookup failure shows the overlay, and it must be the last child of its
        // parent so it draws above its siblings.
        client.onReceivedError(a.webView, request(true), ERROR);
        assertEquals(VISIBLE, noNet.getVisibility());
        assertEquals(box.getChildCount() - 1, box.indexOfChild(noNet));
        // The next page start hides the overlay again.
        client.onPageStarted(a.webView, URL, null);
        assertEquals(GONE, noNet.getVisibility());
    }

    @Test
    public void noNetOnlyForMainFrameListedCodesWhenOn() throws Exception {
        MainActivity a = start(null);
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // None of the next three errors may show the overlay: a network error on a subresource,
        // HTTP 403 on the main frame, and 404 on a subresource. Only the main-frame 404 below
        // does.
        client.onReceivedError(a.webView, request(false), ERROR);
        client.onReceivedHttpError(a.webView, request(true), http(403));
        client.onReceivedHttpError(a.webView, request(false), http(404));
        View noNet = a.findViewById(R.id.nonet_view);
        assertEquals(GONE, noNet.getVisibility());
        client.onReceivedHttpError(a.webView, request(true), http(404));
        assertEquals(VISIBLE, noNet.getVisibility());
        // With noNet set false, even a main-frame error leaves the overlay hidden.
        a = start(shippedConfig().put("noNet", false));
        shadowOf(a.webView).getWebViewClient().onReceivedError(a.webView, request(true), ERROR);
        assertEquals(GONE, a.findViewById(R.id.nonet_view).getVisibility());
    }

    @Test
    public void alertAndConfirmAnswerThePage() throws Exception {
        MainActivity a = start(null);
        // js returns true when the page's JsResult was confirmed and false when it was cancelled.
        assertEquals(true, js(a, false, BUTTON_POSITIVE));
        assertEquals(true, js(a, true, BUTTON_POSITIVE));
        assertEquals(false, js(a, true, BUTTON_NEGATIVE));
        // Closing an alert with back cancels it rather than confirming it.
        assertEquals("closed with the back key", false, js(a, false, 0));
        assertEquals(false, js(a, true, 0));
    }

    @Test
    public void pageMediaRequestWaitsForTheUsersAnswer() throws Exception {
        MainActivity a = start(null);
        // The app already holds camera and audio permission here, so what is tested is the dialog
        // about the page's own request.
        shadowOf(a.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        String[] got = {null};
        // Denies first, then grants, each on a fresh request; got is reset so an earlier answer
        // can't pass.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            got[0] = null;
            shadowOf(a.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse("https://cam.example/"); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { got[0] = "grant"; }
                public void deny() { got[0] = "deny"; }
            });
            // Nothing is decided when the request arrives; it waits for the dialog.
            assertNull(got[0]);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog message must begin with the requesting origin.
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("https://cam.example/"));
            dialog.getButton(button).performClick();
            idle();
            assertEquals(button == BUTTON_POSITIVE ? "grant" : "deny", got[0]);
        }
    }

    @Test
    public void fileChooserResultReachesThePage() throws Exception {
        MainActivity a = start(null);
        List<Uri[]> got = new ArrayList<>();
        // With capture off, the chooser intent's type is taken from the accept type.
        Intent chooser = choose(a, got, false, "image/*");
        assertEquals("image/*", chooser.getType());
        Uri picked = Uri.parse("content://m/7");
        shadowOf(a).receiveResult(chooser, RESULT_OK, new Intent().setData(picked));
        // The picked uri reaches the page as a one-element array.
        assertArrayEquals(new Uri[]{picked}, got.get(0));
    }

    @Test
    public void fileChooserCancelAndCamera() throws Exception {
        MainActivity a = start(null);
        List<Uri[]> got = new ArrayList<>();
        // Cancelling delivers null to the page, recorded as the first list entry.
        shadowOf(a).receiveResult(choose(a, got, false, "image/*"), RESULT_CANCELED, null);
        // With capture on, the app starts the camera directly and names an output uri in
        // EXTRA_OUTPUT. A RESULT_OK with no data intent must still deliver that uri.
        Intent camera = choose(a, got, true, "image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(a).receiveResult(camera, RESULT_OK, null);
        assertNull(got.get(0));
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, got.get(1));
    }

    @Test
    public void longPressImageListsEntriesAndCopyRuns() throws Exception {
        MainActivity a = start(null);
        View rows = longPress(a, IMAGE_TYPE, IMG);
        // With the default config, an image hit lists every image action, and the sheet appends
        // its cancel row last.
        assertEquals(List.of("保存图片", "复制图片地址", "识别二维码", "分享到微信", "分享图片", "截屏", "取消"), labels(rows));
        ArrayList<View> copy = new ArrayList<>();
        rows.findViewsWithText(copy, "复制图片地址", FIND_VIEWS_WITH_TEXT);
        copy.get(0).performClick();
        // Choosing an entry dismisses the sheet, so its view is no longer shown.
        assertFalse(rows.isShown());
        assertEquals(IMG, a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void longPressSheetFollowsTargetAndConfig() throws Exception {
        // With supportLongPressSavePicture off, an image long press opens no sheet, so longPress
        // returns null.
        assertNull(longPress(start(shippedConfig().put("supportLongPressSavePicture", false)), IMAGE_TYPE, IMG));
        MainActivity a = start(shippedConfig());
        assertEquals(List.of("截屏", "复制链接", "在浏览器打开", "取消"), labels(longPress(a, SRC_ANCHOR_TYPE, URL)));
        assertEquals(List.of("截屏", "取消"), labels(longPress(a, UNKNOWN_TYPE, null)));
        a = start(shippedConfig().put("webViewType", "1"));
        // webViewType "1" adds a full-page screenshot entry after the plain screenshot.
        assertEquals(List.of("截屏", "整页截图", "取消"), labels(longPress(a, UNKNOWN_TYPE, null)));
    }

    @Test
    public void contactAllAnswersEveryPhoneRow() throws Exception {
        MainActivity a = start(null);
        shadowOf(a.getApplication()).grantPermissions(READ);
        // Permission is granted before the call, so the app answers without asking.
        instance.contactAll();
        // Both provider rows appear in order, as a JSON array of name and phone objects.
        assertEquals("[{\"name\":\"张三\",\"phone\":\"10086\"},{\"name\":\"李四\",\"phone\":\"10010\"}]", answer(a, "contactAll"));
    }

    @Test
    public void contactAllAsksPermissionThenAnswers() throws Exception {
        MainActivity a = start(null);
        instance.contactAll();
        // Without permission the app asks with this code. The answer comes only after
        // onRequestPermissionsResult reports 0, which is PERMISSION_GRANTED.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        assertEquals(MainActivity.REQUEST_CONTACTS_PERMISSION, code);
        shadowOf(a.getApplication()).grantPermissions(READ);
        a.onRequestPermissionsResult(code, new String[]{READ}, new int[]{0});
        assertTrue(answer(a, "contactAll").contains("李四"));
    }

    @Test
    public void contactOneAnswersThePickedRow() throws Exception {
        MainActivity a = start(null);
        instance.contactOne();
        // The picker targets phone rows. The result uri ends in id 2, which the provider answers
        // with that row alone.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Phone.CONTENT_URI, pick.getData());
        shadowOf(a).receiveResult(pick, RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 2)));
        assertEquals("{\"name\":\"李四\",\"phone\":\"10010\"}", answer(a, "contactOne"));
    }

    @Test
    public void appInfoAnswers() throws Exception {
        MainActivity a = start(null);
        instance.appInfo();
        // versionCode is checked as a JSON number, while the other fields are strings.
        assertEquals("{\"name\":\"示例应用\",\"packageName\":\"huitq.dcloud.DUSFWHVI\",\"versionName\":\"1.0.0\",\"versionCode\":1}", answer(a, "appInfo"));
    }

    public static class Contacts extends ContentProvider {
        /**
         * Answers by the last path segment. "1" leaves out the id-2 row and "2" leaves out the
         * id-1 row. Any other segment, such as "phones" at the end of Phone.CONTENT_URI, returns
         * both rows.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] sa, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
            String id = uri.getLastPathSegment();
            if (!id.equals("2")) {
                c.addRow(new Object[]{1, "张三", "10086"});
            }
            if (!id.equals("1")) {
                c.addRow(new Object[]{2, "李四", "10010"});
            }
            return c;
        }
        /**
         * Only query is exercised; the other operations return neutral values.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] sa) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] sa) { return 0; }
    }

    /**
     * Shows an alert or confirm, presses the given button or cancels when button is 0, and reports
     * true if confirmed, false if cancelled, or null if neither happened.
     */
    static Boolean js(MainActivity a, boolean confirm, int button) {
        // got[0] becomes true once the result's receiver fires.
        Boolean[] got = {null};
        JsResult result = new JsResult(r -> got[0] = true); // the shadow's cancel() skips it
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // A true return from onJsAlert or onJsConfirm tells the WebView the app shows the dialog
        // itself.
        assertTrue(confirm ? chrome.onJsConfirm(a.webView, URL, "sure?", result) : chrome.onJsAlert(a.webView, URL, "sure?", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (button == 0) {
            dialog.cancel(); // the back key
        } else {
            dialog.getButton(button).performClick();
        }
        idle();
        // Cancellation is checked first, since cancel leaves got unset.
        return shadowOf(result).wasCancelled() ? Boolean.FALSE : got[0];
    }

    static Intent choose(MainActivity a, List<Uri[]> got, boolean capture, String... types) {
        // got::add is the ValueCallback, so every delivery, null included, becomes one list entry.
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, got::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // The app's own intent is read from the activity it started for a result.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** WebView.performLongClick goes to the engine */
    static View longPress(MainActivity a, int type, String extra) {
        // The hit-test result is set before the long click, because the sheet's entries depend on
        // the hit type and its extra.
        shadowOf(a.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        shadowOf(a.webView).getOnLongClickListener().onLongClick(a.webView);
        idle();
        View sheet = null;
        // If several sheets were shown, the last one wins; the result is null when the press
        // opened none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ActionSheetDialog) {
                sheet = d.getWindow().getDecorView();
            }
        }
        return sheet;
    }

    static String answer(MainActivity a, String method) throws Exception {
        // Polls until the last evaluated script mentions the method, then requires an encoded
        // callback and URL-decodes its first argument.
        waitFor(() -> String.valueOf(shadowOf(a.webView).getLastEvaluatedJavascript()).contains(method));
        JSONObject cb = lastCallback(a);
        assertEquals(method, cb.getString("methodName"));
        assertTrue(cb.getBoolean("encode"));
        return URLDecoder.decode(cb.getJSONArray("args").getString(0), "UTF-8");
    }

    static WebResourceRequest request(boolean mainFrame) {
        // Builds a proxy request: getUrl answers URL, and isForMainFrame answers mainFrame, the
        // flag the overlay tests vary.
        return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(Uri.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(URL) : mainFrame);
    }

    /**
     * A host-lookup failure serves as the network error for main-frame and subresource cases.
     */
    static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "x"; }
    };

    static WebResourceResponse http(int code) {
        // Only the status code is varied by the tests; the other fields carry no meaning here.
        return new WebResourceResponse(null, null, code, "x", null, null);
    }
}
