/*
 * Robolectric tests of what the app's controls and JavaScript bridge do, each starting from a
 * MainActivity built on the shipped config by TestApp. Header, drawer and bottom-nav buttons are
 * clicked by child index and judged by ShadowWebView counters, the intents that were started, the
 * cache directory and cookies. Bridge methods are called directly on the static
 * WebViewInjectInterface.instance and judged by the DBQBridgeCallback script last evaluated on the
 * WebView. A further test round-trips JwtUtils tokens and checks that a forged payload and a
 * two-part token are refused.
 */
package com.myapp.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import androidx.core.view.GravityCompat;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.myapp.app.MainActivity;
import com.myapp.app.TestApp;
import com.myapp.wrap.webview.WebViewInjectInterface;

import huitq.dcloud.DUSFWHVI.R;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    /**
     * The appUrl of the shipped config, on which the share text, the home target and the drawer
     * and footer links are built.
     */
    private static final String SITE = "https://www.example.com/";
    private MainActivity a;
    private ShadowWebView web;
    /**
     * The bridge is reached through its static field, read only after the activity has been built.
     */
    private WebViewInjectInterface js;

    @Before
    public void start() throws Exception {
        a = TestApp.start(null);
        web = shadowOf(a.webView);
        js = WebViewInjectInterface.instance;
    }

    /**
     * Children are addressed by position, so each index follows the order of the items in the
     * shipped config; idling then runs what the click posted.
     */
    private void click(int id, int i) {
        ((ViewGroup) a.findViewById(id)).getChildAt(i).performClick();
        TestApp.idle();
    }

    /**
     * Each call takes the next intent from Robolectric's queue of started activities, so a second
     * call does not return the same one again.
     */
    private Intent started() {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Answers the scan intent as the barcode scanner would, with RESULT_OK and the code in the
     * SCAN_RESULT extra.
     */
    private void scanned(Intent scan, String code) {
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        TestApp.idle();
    }

    /**
     * optString(0, null) gives null when args is empty, so a callback sent with no argument is
     * checked by passing null.
     */
    private void answered(String method, String arg) throws Exception {
        JSONObject cb = TestApp.lastCallback(a);
        assertEquals(method, cb.getString("methodName"));
        assertEquals(arg, cb.getJSONArray("args").optString(0, null));
    }

    private boolean drawerOpen() {
        return a.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void headerGoesBackSharesAndTogglesDrawer() throws Exception {
        // Only with a back history does the left header button call goBack, which happens exactly
        // once here.
        web.setCanGoBack(true);
        click(R.id.header_left, 0);
        assertEquals(1, web.getGoBackInvocations());

        click(R.id.header_right, 0);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the header button's message followed by the site URL, and the page is
        // told "1" for the share.
        assertEquals("推荐一个好用的应用：" + SITE, inner.getStringExtra(Intent.EXTRA_TEXT));
        answered("share", "1");

        // The same right header button both opens and closes the drawer.
        click(R.id.header_right, 1);
        assertTrue(drawerOpen());
        click(R.id.header_right, 1);
        assertFalse(drawerOpen());
    }

    @Test
    public void drawerGoesHomeRefreshesClearsCacheOpensBrowserAndExits() throws Exception {
        // The drawer is opened without animation, so the test can see the home item close it
        // straight away.
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        TestApp.idle();
        // Loading another page first means home shows up as a fresh load of SITE.
        a.webView.loadUrl(SITE + "other");
        click(R.id.drawer_list, 0);
        assertEquals(SITE, web.getLastLoadedUrl());
        assertFalse(drawerOpen());
        click(R.id.drawer_list, 1);
        assertEquals(1, web.getReloadInvocations());
        File junk = new File(a.getCacheDir(), "junk");
        // createNewFile returning true proves the file is new, so its deletion can only come from
        // the clear-cache item.
        assertTrue(junk.createNewFile());
        click(R.id.drawer_list, 2);
        assertTrue(web.wasClearCacheCalled());
        assertFalse(junk.exists());
        click(R.id.drawer_list, 3);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SITE + "about", view.getDataString());
        // The cookie set just before exit shows, by being gone afterwards, that exit clears
        // cookies.
        CookieManager.getInstance().setCookie(SITE, "k=v");
        click(R.id.drawer_list, 4);
        assertTrue(a.isFinishing());
        assertNull(CookieManager.getInstance().getCookie(SITE));
    }

    @Test
    public void bottomNavScansOpensLinkAndGoesForward() throws Exception {
        click(R.id.bottom_nav, 1);
        Intent scan = started();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        scanned(scan, SITE + "qr"); // scanned from a button: opens in the browser
        assertEquals(SITE + "qr", started().getDataString());

        click(R.id.bottom_nav, 2);
        assertEquals(SITE + "news", web.getLastLoadedUrl());
        // Builds a two-entry history and steps back, giving the forward item a page to go to.
        web.pushEntryToHistory(SITE);
        web.pushEntryToHistory(SITE + "news");
        a.webView.goBack();
        click(R.id.bottom_nav, 3);
        assertEquals(1, web.getGoForwardInvocations());
    }

    @Test
    public void bridgeTogglesBottomNavAndAnswersScan() throws Exception {
        // bottomBar ignores its empty argument and flips visibility: the first call hides the bar,
        // the second shows it again.
        js.bottomBar("");
        assertEquals(View.GONE, a.bottomNav.getVisibility());
        js.bottomBar("");
        assertEquals(View.VISIBLE, a.bottomNav.getVisibility());
        js.scan();
        // A scan started from the bridge is answered to the page through the callback, not opened
        // in the browser as a button scan is.
        scanned(started(), "code-7");
        answered("scan", "code-7");
    }

    @Test
    public void jwtRoundTripAndTamperedToken() throws Exception {
        String shipped = Utils.readAssetString(a, "source/version.txt");
        assertEquals("demo-app-key", JwtUtils.mainDecode(shipped).getString("appKey"));
        // mainEncode gives header, payload and signature separated by dots, so p[1] is the
        // payload.
        String[] p = JwtUtils.mainEncode(new JSONObject().put("appKey", "k1")).split("\\.");
        assertEquals("k1", JwtUtils.mainDecode(String.join(".", p)).getString("appKey"));
        // The forged payload keeps the original header and signature, so only the signature check
        // can reject it with SecurityException, while a token of two parts fails earlier with
        // IllegalArgumentException.
        String forged = Base64.encodeToString("{\"appKey\":\"k2\"}".getBytes("UTF-8"),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertThrows(SecurityException.class, () -> JwtUtils.mainDecode(p[0] + "." + forged + "." + p[2]));
        assertThrows(IllegalArgumentException.class, () -> JwtUtils.mainDecode(p[0] + "." + p[1]));
    }

    @Test
    public void clipboardThroughTheBridge() throws Exception {
        // Quote, backslash, apostrophe and newline all have to survive the JavaScript literal and
        // the unescaping in lastCallback.
        js.copyText("a\"b\\c'd\ne");
        js.getClipboard();
        answered("getClipboard", "a\"b\\c'd\ne");
        js.clearClipboard();
        answered("clearClipboard", null);
        js.getClipboard();
        answered("getClipboard", "");
    }

    /**
     * getNetInfo sets encode to true and sends URL-encoded JSON, so the argument is decoded before
     * its fields are read.
     */
    private JSONObject netInfo() throws Exception {
        js.getNetInfo();
        JSONObject cb = TestApp.lastCallback(a);
        assertEquals("getNetInfo", cb.getString("methodName"));
        assertTrue(cb.getBoolean("encode"));
        String arg = cb.getJSONArray("args").getString(0);
        assertTrue(arg.startsWith("%7B%22")); // URL-encoded JSON
        return new JSONObject(URLDecoder.decode(arg, "UTF-8"));
    }

    @Test
    public void getNetInfoAnswersTypeAndIp() throws Exception {
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is reported as WIFI with an ip field, and no active network at
        // all as NONE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JSONObject info = netInfo();
        assertEquals("WIFI", info.getString("type"));
        assertTrue(info.has("ip"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", netInfo().getString("type"));
    }
}
