/*
 * Checks how ConfigAdapter turns a dibaqu config.json into the static AppConfig.Instance that the
 * app reads: the action codes and URLs of the header, drawer and footer buttons, and the flags
 * derived for the footer, long press, cache, injected JS and share. The parse helper hands JSON
 * text to parseConfig and then reads the shared static result, so each assertion sees only the
 * latest parse. Input that the adapter cannot use must leave ConfigAdapter.dibaqu null and
 * AppConfig.isParsedConfig false, and the app must then finish. The last test starts the app on a
 * custom config and checks the labels it shows and the script it injects.
 */
package com.myapp.wrap.dibaqu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.myapp.app.MainActivity;
import com.myapp.app.TestApp;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.ButtonItem;

import huitq.dcloud.DUSFWHVI.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigAdapterTest {

    /**
     * The result lives in static fields, so every parse replaces the previous one.
     */
    private static AppConfig parse(JSONObject config) {
        ConfigAdapter.parseConfig(config.toString());
        return AppConfig.Instance;
    }

    private static String codes(List<ButtonItem> list) {
        String s = "";
        for (ButtonItem b : list) {
            s += " " + b.action + (b.url.isEmpty() ? "" : ":" + b.url);
        }
        return s.trim();
    }

    @Test
    public void shippedConfigGivesWhatTheAppReads() throws Exception {
        AppConfig c = parse(TestApp.shippedConfig());
        assertEquals("https://www.example.com/", c.appUrl);
        assertEquals("3", codes(c.header.left));
        assertEquals("9:https://www.example.com/ 99", codes(c.header.right));
        assertEquals("推荐一个好用的应用：", c.header.right.get(0).msg);
        assertEquals("1 4 12 1001:https://www.example.com/about 1002", codes(c.drawer.list));
        assertEquals("1 5 1000:https://www.example.com/news 2", codes(c.footer.list));
        assertEquals("1", c.footer.showType);
        assertEquals("0", c.longPress.captureFullWeb); // no X5
        assertEquals("1", c.cache.open);
        assertEquals("0", c.cache.auto_clear);
        assertEquals(50, c.cache.clear_size);
        assertEquals("2", c.injectJs.type); // dibaqu 1 = code
        assertEquals("1", c.wxShare.open);
    }

    @Test
    public void otherValuesTakeTheOtherBranches() throws Exception {
        // Each changed field flips one derived value: an empty shareUrl makes the share button use
        // the site URL, webViewType 1 gives captureFullWeb 1, and isSupportShare false gives
        // wxShare 0. clearCachePlugin with type '1' turns auto_clear on, and clear_size comes out
        // 0 even though the size given is 50.
        JSONObject j = TestApp.shippedConfig().put("url", "https://m.example.org/").put("shareUrl", "")
                .put("webViewType", "1").put("isSupportShare", false)
                .put("clearCachePlugin", new JSONObject("{type:'1',size:50}"));
        // Blanking the first menu icon goes with footer showType "3" instead of "1".
        j.getJSONArray("menu").getJSONObject(0).put("icon", "");
        j.getJSONObject("injectJs").put("type", "0");
        AppConfig c = parse(j);
        assertEquals("https://m.example.org/", c.header.right.get(0).url); // no shareUrl: the site
        assertEquals("3", c.footer.showType);
        assertEquals("1", c.longPress.captureFullWeb);
        assertEquals("1", c.cache.auto_clear);
        assertEquals(0, c.cache.clear_size);
        assertEquals("1", c.injectJs.type); // dibaqu 0 = url
        assertEquals("0", c.wxShare.open);
        // With no clearCachePlugin at all, the cache is neither open nor auto-cleared.
        j.remove("clearCachePlugin");
        c = parse(j);
        assertEquals("0", c.cache.open);
        assertEquals("0", c.cache.auto_clear);
    }

    @Test
    public void malformedJsonLeavesDibaquNull() throws Exception {
        JSONObject noMenu = TestApp.shippedConfig(); // JSON the adapter cannot use
        noMenu.remove("menu");
        // Two kinds of bad input are tried: truncated JSON text, and well-formed JSON that lacks
        // menu.
        for (String bad : new String[]{"{\"menu\": [", noMenu.toString()}) {
            // The good parse before each bad one makes dibaqu non-null, so the assertion proves a
            // bad parse clears it rather than it never having been set.
            ConfigAdapter.parseConfig(TestApp.shippedConfig().toString());
            assertNotNull(ConfigAdapter.dibaqu);
            ConfigAdapter.parseConfig(bad);
            assertNull(ConfigAdapter.dibaqu);
            assertFalse(AppConfig.isParsedConfig);
        }
        assertTrue("the app stops instead of running on a half-built config", TestApp.start(noMenu).isFinishing());
    }

    /**
     * Requires that nothing was evaluated before the page finished, then fires onPageFinished on
     * the client directly and returns the script it evaluated.
     */
    private static String pageFinished(MainActivity a) {
        assertNull(shadowOf(a.webView).getLastEvaluatedJavascript());
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, "https://shop.example/");
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void appStartedOnMyConfigShowsItAndRunsInjectedJs() throws Exception {
        JSONObject j = TestApp.shippedConfig().put("titleBarText", "My Shop")
                .put("leftActionBarIcons", new JSONArray("[{icon:'',text:'Home',action:'@home'}]"))
                .put("rightActionBarIcons", new JSONArray("[{icon:'nav_share',text:'Share',action:'@share'}]"))
                .put("sideBar", new JSONArray("[{icon:'e6a3',text:'Orders',action:'https://shop.example/o'}]"))
                .put("menu", new JSONArray("[{icon:'nav_home',text:'Start',action:'@home'},"
                        + "{icon:'nav_news',text:'News',action:'@refresh'}]"))
                .put("injectJs", new JSONObject("{open:'1',quoteJs:'0',type:'1',content:'window.shop%3D%27on%27'}"));
        MainActivity a = TestApp.start(j);
        assertEquals(List.of("My Shop"), TestApp.labels(a.findViewById(R.id.header_title)));
        assertEquals(List.of("Home"), TestApp.labels(a.findViewById(R.id.header_left)));
        assertEquals(List.of("Share"), TestApp.labels(a.findViewById(R.id.header_right)));
        assertEquals(List.of("Orders"), TestApp.labels(a.findViewById(R.id.drawer_list)));
        assertEquals(List.of("Start", "News"), TestApp.labels(a.bottomNav));
        // The percent-escaped content is decoded before injection, so 'window.shop%3D%27on%27'
        // runs as window.shop='on'.
        assertEquals("window.shop='on'", pageFinished(a));

        // Type 0 injects by URL instead: the script adds an element whose src is the given
        // address.
        j.getJSONObject("injectJs").put("type", "0").put("url", "https://shop.example/x.js");
        assertTrue(pageFinished(TestApp.start(j)).contains("setAttribute('src', 'https://shop.example/x.js')"));
    }
}
