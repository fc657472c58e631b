/*
 * Turns a dibaqu-format JSON config string into the app's AppConfig model. parseConfig reads the
 * string with Gson into the shared static dibaqu, and then adapterConfig builds a fresh AppConfig
 * from those fields one module at a time. adapterConfig calls atapterButton to turn each header,
 * drawer and footer entry into a ButtonItem. Switches become "1"/"0" strings, and optional
 * sub-blocks left out of the JSON keep a closed "0" default. dibaqu must be set before
 * adapterConfig or atapterButton runs, and an exception in either step leaves dibaqu null and
 * isParsedConfig false.
 */
package com.myapp.wrap.dibaqu;

import com.google.gson.Gson;
import com.myapp.wrap.config.ADExModule;
import com.myapp.wrap.config.ADModule;
import com.myapp.wrap.config.AppBarModule;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.AppUpdateModule;
import com.myapp.wrap.config.BackBtnModule;
import com.myapp.wrap.config.BottomDialogModule;
import com.myapp.wrap.config.BottomNavModule;
import com.myapp.wrap.config.ButtonItem;
import com.myapp.wrap.config.ClearCacheModule;
import com.myapp.wrap.config.ConfigData;
import com.myapp.wrap.config.DownMenuModule;
import com.myapp.wrap.config.GuideModule;
import com.myapp.wrap.config.HideBottomModule;
import com.myapp.wrap.config.HotUpdateModule;
import com.myapp.wrap.config.InjectJSModule;
import com.myapp.wrap.config.InstallTipModule;
import com.myapp.wrap.config.KeepScreenOnModule;
import com.myapp.wrap.config.LaunchMiniProgramModule;
import com.myapp.wrap.config.LoadingStyleModule;
import com.myapp.wrap.config.LongPressModule;
import com.myapp.wrap.config.NavMenuModule;
import com.myapp.wrap.config.NoNetModule;
import com.myapp.wrap.config.PrivacyModule;
import com.myapp.wrap.config.RefreshModule;
import com.myapp.wrap.config.ScanModule;
import com.myapp.wrap.config.StatusBarModule;
import com.myapp.wrap.config.SwipeBackModule;
import com.myapp.wrap.config.SystemShareModule;
import com.myapp.wrap.config.WXLoginModule;
import com.myapp.wrap.config.WXPayModule;
import com.myapp.wrap.config.WXShareModule;
import com.myapp.wrap.config.X5Module;
import com.myapp.wrap.config.ZoomModule;

import java.util.ArrayList;

public class ConfigAdapter {

    /**
     * Source config read by adapterConfig and atapterButton; parseConfig assigns it and resets it
     * to null on failure.
     */
    public static DibaquConfig dibaqu;

    /**
     * Builds the whole AppConfig from dibaqu, which must already be set. It wraps a new AppConfig
     * in a ConfigData with code 1 and an empty msg, and publishes both through AppConfig's
     * statics. It then fills each module in turn, and modules the source has no field for get
     * fixed values.
     */
    public static void adapterConfig(){
        ConfigData data = new ConfigData();
        data.code = 1;
        data.msg = "";
        data.data = new AppConfig();
        AppConfig.data = data;
        AppConfig.Instance = data.data;
        // Set before any field is mapped; parseConfig sets it back to false if a later step
        // throws.
        AppConfig.isParsedConfig = true;


        // Fixed value; no source field is read for it.
        AppConfig.Instance.orientation = "1";
        AppConfig.Instance.appUrl = dibaqu.url;

        AppConfig.Instance.guide = new GuideModule();
        // Any positive page count opens the guide: guide = 3 gives "1", while 0 or a negative
        // count gives "0".
        AppConfig.Instance.guide.open = dibaqu.guide > 0 ? "1" : "0";
        AppConfig.Instance.guide.color = dibaqu.guideEnterMainPageButtonColor;
        AppConfig.Instance.guide.btnText = dibaqu.guideEnterMainPageButtonText;

        AppConfig.Instance.useX5 = new X5Module();
        // webViewType must be non-null, since equals is called on it, and only "1" enables X5.
        // captureFullWeb reads useX5.open further down, so this module must be built before the
        // long-press block.
        AppConfig.Instance.useX5.open = dibaqu.webViewType.equals("1") ? "1" : "0";

        AppConfig.Instance.advertising = new ADModule();
        AppConfig.Instance.advertising.open = "0";
        // Optional block: when it is absent the ad stays closed with "0". When it is present, its
        // open string replaces that default unchanged, null included.
        if (dibaqu.advertising != null) {
            AppConfig.Instance.advertising.open = dibaqu.advertising.open;
            AppConfig.Instance.advertising.time = dibaqu.advertising.time;
            AppConfig.Instance.advertising.action = dibaqu.advertising.action;
            AppConfig.Instance.advertising.url = dibaqu.advertising.url;
        }

        AppConfig.Instance.advertising_ext = new ADExModule();
        AppConfig.Instance.advertising_ext.open = "0";
        // Same pattern as advertising, with the start_time and end_time window also copied.
        if (dibaqu.advertising_ext != null) {
            AppConfig.Instance.advertising_ext.open = dibaqu.advertising_ext.open;
            AppConfig.Instance.advertising_ext.time = dibaqu.advertising_ext.time;
            AppConfig.Instance.advertising_ext.action = dibaqu.advertising_ext.action;
            AppConfig.Instance.advertising_ext.url = dibaqu.advertising_ext.url;
            AppConfig.Instance.advertising_ext.start_time = dibaqu.advertising_ext.start_time;
            AppConfig.Instance.advertising_ext.end_time = dibaqu.advertising_ext.end_time;
        }


        AppConfig.Instance.statusBar = new StatusBarModule();
        AppConfig.Instance.statusBar.open = dibaqu.isSupportConfigureStatueBarColor ? "1" : "0";
        // Extend on gives type "2", and off gives "1".
        AppConfig.Instance.statusBar.type = dibaqu.isSupportStatusBarBackgroundExtend ? "2" : "1";
        AppConfig.Instance.statusBar.backgroundColor = dibaqu.statusBarColor;
        // Only mode 1 yields "dark-content"; 0, 2 or any other number yields "light-content".
        AppConfig.Instance.statusBar.barStyle = dibaqu.statusBarTextColorMode == 1 ? "dark-content" : "light-content";

        AppConfig.Instance.header = new AppBarModule();
        AppConfig.Instance.header.open = dibaqu.supportActionBar ? "1" : "0";
        AppConfig.Instance.header.backgroundColor = dibaqu.actionBarColor;
        AppConfig.Instance.header.color = dibaqu.titleColor;
        AppConfig.Instance.header.title = dibaqu.titleBarText;
        AppConfig.Instance.header.left = new ArrayList<>();
        // leftActionBarIcons, rightActionBarIcons, sideBar and menu are looped over with no null
        // check, so each must be present in the JSON; an empty array is fine. A missing list
        // throws here, and parseConfig reports the parse as failed.
        for (int i = 0; i < dibaqu.leftActionBarIcons.size(); i++) {
            DibaquBtnItem item = dibaqu.leftActionBarIcons.get(i);
            AppConfig.Instance.header.left.add(atapterButton(item));
        }

        AppConfig.Instance.header.right = new ArrayList<>();
        for (int i = 0; i < dibaqu.rightActionBarIcons.size(); i++) {
            DibaquBtnItem item = dibaqu.rightActionBarIcons.get(i);
            AppConfig.Instance.header.right.add(atapterButton(item));
        }

        AppConfig.Instance.drawer = new NavMenuModule();
        AppConfig.Instance.drawer.open = dibaqu.supportSideBar ? "1" : "0";
        AppConfig.Instance.drawer.showIcon = dibaqu.supportSideBarLogo ? "1" : "0";
        AppConfig.Instance.drawer.backgroundColor = dibaqu.sideBarBackgroundColor;
        AppConfig.Instance.drawer.topColor =  dibaqu.asideTopBgColor;
        // Chained assignment: lineColor and color both take sideBarTextAndIconColor.
        AppConfig.Instance.drawer.lineColor = AppConfig.Instance.drawer.color = dibaqu.sideBarTextAndIconColor;

        AppConfig.Instance.drawer.list =  new ArrayList<>();
        for (int i = 0; i < dibaqu.sideBar.size(); i++) {
            DibaquBtnItem item = dibaqu.sideBar.get(i);
            AppConfig.Instance.drawer.list.add(atapterButton(item));
        }

        AppConfig.Instance.footer = new BottomNavModule();
        AppConfig.Instance.footer.open = dibaqu.supportNavigator ? "1" : "0";
        AppConfig.Instance.footer.backgroundColor = dibaqu.menuBackgroundColor;
        AppConfig.Instance.footer.color = dibaqu.menuTextColor;
        AppConfig.Instance.footer.selectedColor = dibaqu.menuPressedTextColor;
        // This default of "3" stands when the menu is empty or its first item has an empty icon.
        AppConfig.Instance.footer.showType = "3"; //${bottomNavType}
        // Only item 0's icon is checked, and it must be non-null when the menu has entries. A
        // non-empty icon there sets "1" whatever the other items hold.
        if (dibaqu.menu.size() > 0 && !dibaqu.menu.get(0).icon.isEmpty()) {
            AppConfig.Instance.footer.showType = "1";
        }
        AppConfig.Instance.footer.show = "1"; //${showNavAfterInit}
        AppConfig.Instance.footer.list = new ArrayList<>();
        for (int i = 0; i < dibaqu.menu.size(); i++) {
            DibaquBtnItem item = dibaqu.menu.get(i);
            AppConfig.Instance.footer.list.add(atapterButton(item));
        }
        // The height arrives as a string. "56" is stored as 56, while "abc" throws
        // NumberFormatException, which is printed and leaves footer.navigatorHeight at its
        // default. Null and "" skip parsing entirely.
        if(dibaqu.navigatorHeight != null && !dibaqu.navigatorHeight.equals("")){
            try{
                int height =  Integer.parseInt(dibaqu.navigatorHeight);
                AppConfig.Instance.footer.navigatorHeight = height;
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
        }

        AppConfig.Instance.bottomBar = new BottomDialogModule();
        AppConfig.Instance.bottomBar.open = "0";

        AppConfig.Instance.longPress = new LongPressModule();
        // Every long-press option in this block mirrors the single supportLongPressSavePicture
        // flag, so they are all "1" or all "0".
        AppConfig.Instance.longPress.open = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.downloadImg = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.copyText = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.copyUrl = dibaqu.supportLongPressSavePicture ? "1" : "0";

        AppConfig.Instance.longPress.qrcode = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.copyImgUrl = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.openWeb = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.qecodeOpenWeb = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.wxShareImg = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.shareImg = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.captureScreen = dibaqu.supportLongPressSavePicture ? "1" : "0";
        AppConfig.Instance.longPress.captureFullWeb = dibaqu.supportLongPressSavePicture? "1" : "0";
        // captureFullWeb is forced to "0" unless X5 was enabled above. For example, webViewType
        // "0" with long press on leaves captureFullWeb "0" while the other options stay "1".
        if (!AppConfig.Instance.useX5.open.equals("1")) {
            AppConfig.Instance.longPress.captureFullWeb = "0";
        }

        AppConfig.Instance.loadStyle = new LoadingStyleModule();
        AppConfig.Instance.loadStyle.open = dibaqu.loadingAnimationOpen;
        // Gson leaves a missing loadingAnimationOpen as null, so it is normalised to "0" here.
        if (AppConfig.Instance.loadStyle.open == null) {
            AppConfig.Instance.loadStyle.open = "0";
        }
        AppConfig.Instance.loadStyle.color = dibaqu.loadingAnimationColor;
        // Inverted mapping: type 0 becomes "2", and any other value becomes "1".
        AppConfig.Instance.loadStyle.type = dibaqu.loadingAnimationType == 0 ? "2" : "1";

        AppConfig.Instance.noNet = new NoNetModule();
        AppConfig.Instance.noNet.open = dibaqu.noNet ? "1" : "0";
        AppConfig.Instance.noNet.blockWebError = dibaqu.noNetError;

        AppConfig.Instance.userAgent = new com.myapp.wrap.config.UserAgentModule();
        AppConfig.Instance.userAgent.open = "0";
        AppConfig.Instance.userAgent.type = "1";
        AppConfig.Instance.userAgent.content = "";
        // When the UserAgent block is present, all three defaults are replaced as-is, even by null
        // values.
        if (dibaqu.UserAgent != null) {
            AppConfig.Instance.userAgent.open = dibaqu.UserAgent.open;
            AppConfig.Instance.userAgent.type = dibaqu.UserAgent.type;
            AppConfig.Instance.userAgent.content = dibaqu.UserAgent.userAgent;
        }

        AppConfig.Instance.skidBack = new SwipeBackModule();
        AppConfig.Instance.skidBack.open = dibaqu.skidBack ? "1" : "0";

        AppConfig.Instance.dropdownBar = new DownMenuModule();
        AppConfig.Instance.dropdownBar.open = "0";

        AppConfig.Instance.hideBottom = new HideBottomModule();
        AppConfig.Instance.hideBottom.open = dibaqu.hideBottom ? "1" : "0";


        AppConfig.Instance.fresh = new RefreshModule();
        AppConfig.Instance.fresh.open = dibaqu.supportPullToRefresh ? "1" : "0";

        AppConfig.Instance.injectJs = new InjectJSModule();
        AppConfig.Instance.injectJs.open = "0";
        if(dibaqu.injectJs != null){
            AppConfig.Instance.injectJs.open = dibaqu.injectJs.open;
            AppConfig.Instance.injectJs.quoteJs = dibaqu.injectJs.quoteJs;
            // The source's injectJSURL is stored under bufanJSURL.
            AppConfig.Instance.injectJs.bufanJSURL = dibaqu.injectJs.injectJSURL;
            // The comparison starts from the literal, so a null type yields "1" instead of
            // throwing.
            AppConfig.Instance.injectJs.type = "1".equals(dibaqu.injectJs.type) ? "2" : "1"; /*0-url 1-代码块 → 1-URL 2-Code*/
            AppConfig.Instance.injectJs.url = dibaqu.injectJs.url;
            AppConfig.Instance.injectJs.content = dibaqu.injectJs.content;
        }

        AppConfig.Instance.agreement = new PrivacyModule();
        AppConfig.Instance.agreement.open = "0";
        if(dibaqu.agreement != null){
            AppConfig.Instance.agreement.open = dibaqu.agreement.open;
            AppConfig.Instance.agreement.title = dibaqu.agreement.title;
            AppConfig.Instance.agreement.content = dibaqu.agreement.content;
            AppConfig.Instance.agreement.cancleBtn = dibaqu.agreement.cancleBtn;
            AppConfig.Instance.agreement.confirmBtn = dibaqu.agreement.confirmBtn;
            AppConfig.Instance.agreement.leftLink = dibaqu.agreement.leftLink;
            AppConfig.Instance.agreement.rightLink = dibaqu.agreement.rightLink;
            AppConfig.Instance.agreement.leftText = dibaqu.agreement.leftText;
            AppConfig.Instance.agreement.rightText = dibaqu.agreement.rightText;
            AppConfig.Instance.agreement.type = dibaqu.agreement.type;
        }

        AppConfig.Instance.share = new SystemShareModule();
        // System share and wxShare are both driven by the one isSupportShare flag.
        AppConfig.Instance.share.open = dibaqu.isSupportShare ? "1" : "0";

        AppConfig.Instance.wxShare = new WXShareModule();
        AppConfig.Instance.wxShare.open = dibaqu.isSupportShare ? "1" : "0";

        AppConfig.Instance.scan = new ScanModule();
        // Always enabled; no source field is read.
        AppConfig.Instance.scan.open = "1";

        AppConfig.Instance.installTip = new InstallTipModule();
        AppConfig.Instance.installTip.open = dibaqu.installTip ? "1" : "0";

        AppConfig.Instance.exit = new BackBtnModule();
        // Only the exact string "1" opens it; null or any other value gives "0".
        if(dibaqu.exitOpen != null && dibaqu.exitOpen.equals("1")) {
            AppConfig.Instance.exit.open = "1";
        }else{
            AppConfig.Instance.exit.open = "0";
        }
        AppConfig.Instance.exit.back = "1";
        AppConfig.Instance.exit.clearCookie = dibaqu.clearCookie ? "1" : "0";
        // exitMode must be non-null: "0" maps to "1", and any other value maps to "2".
        AppConfig.Instance.exit.type = dibaqu.exitMode.equals("0") ? "1" : "2"; /*0-在首页退出 1-点击返回直接退出*/
        // Only exitType "2" passes through as "2"; null or anything else falls back to "1".
        AppConfig.Instance.exit.stat = (dibaqu.exitType != null && dibaqu.exitType.equals("2"))? "2" : "1";
        AppConfig.Instance.exit.exitConfirm = (dibaqu.exitAlert != null && dibaqu.exitAlert.equals("1")) ? "1" : "0";

        AppConfig.Instance.zoom = new ZoomModule();
        AppConfig.Instance.zoom.open = dibaqu.isSupportZoom ? "1" : "0";

        AppConfig.Instance.keepScreen = new KeepScreenOnModule();
        AppConfig.Instance.keepScreen.open = dibaqu.keepScreen ? "1" : "0";

        AppConfig.Instance.cache = new ClearCacheModule();
        AppConfig.Instance.cache.open = "0";
        // The plugin's presence alone turns the cache module on, and its type then picks what is
        // set.
        if(dibaqu.clearCachePlugin != null){
            AppConfig.Instance.cache.open = "1"; /*插件开关*/
            AppConfig.Instance.cache.auto_clear = "0";
            // type must be non-null here. With type "2" and size 100, clear_size becomes 100 and
            // auto_clear stays "0". Type "1" sets auto_clear to "1" and leaves clear_size
            // untouched, and any other type only keeps the switch on.
            if(dibaqu.clearCachePlugin.type.equals("1")){
                AppConfig.Instance.cache.auto_clear = "1"; /*启动自动清理*/
            }else if(dibaqu.clearCachePlugin.type.equals("2")){
                AppConfig.Instance.cache.clear_size = dibaqu.clearCachePlugin.size; /*超过多少M自动清理*/
            }
        }
        // Makes auto_clear non-null from here on; only the no-plugin path can arrive here without
        // it set.
        if (AppConfig.Instance.cache.auto_clear == null) {
            AppConfig.Instance.cache.auto_clear = "0";
        }

        AppConfig.Instance.hotUpdate = new HotUpdateModule();
        AppConfig.Instance.hotUpdate.open = "0";
        if(dibaqu.hotUpdate != null){
            AppConfig.Instance.hotUpdate.open = dibaqu.hotUpdate.open;
            AppConfig.Instance.hotUpdate.content = dibaqu.hotUpdate.content;
            AppConfig.Instance.hotUpdate.title = dibaqu.hotUpdate.title;
            AppConfig.Instance.hotUpdate.conform = dibaqu.hotUpdate.conform;
        }

        AppConfig.Instance.wxPay = new WXPayModule();
        AppConfig.Instance.wxPay.open = "0";
        // This and the remaining optional blocks follow the same pattern: closed with "0" unless
        // the JSON supplies the block, then copied field for field.
        if(dibaqu.wxPay != null){
            AppConfig.Instance.wxPay.open = dibaqu.wxPay.open;
            AppConfig.Instance.wxPay.appId = dibaqu.wxPay.appId;
            AppConfig.Instance.wxPay.appSecret = dibaqu.wxPay.appSecret;
            AppConfig.Instance.wxPay.universalLink = dibaqu.wxPay.universalLink;
            AppConfig.Instance.wxPay.key = dibaqu.wxPay.key;
            AppConfig.Instance.wxPay.macId = dibaqu.wxPay.macId;
            AppConfig.Instance.wxPay.notifyUrl = dibaqu.wxPay.notifyUrl;
            AppConfig.Instance.wxPay.clientUrl = dibaqu.wxPay.clientUrl;
            AppConfig.Instance.wxPay.clientBackUrl = dibaqu.wxPay.clientBackUrl;
        }

        AppConfig.Instance.wxLogin = new WXLoginModule();
        AppConfig.Instance.wxLogin.open = "0";
        if(dibaqu.wxLogin != null){
            AppConfig.Instance.wxLogin.open = dibaqu.wxLogin.open;
        }

        AppConfig.Instance.strongUpdate = new AppUpdateModule();
        AppConfig.Instance.strongUpdate.open = "0";
        if(dibaqu.strongUpdate != null){
            AppConfig.Instance.strongUpdate.open = dibaqu.strongUpdate.open;
            AppConfig.Instance.strongUpdate.title = dibaqu.strongUpdate.title;
            AppConfig.Instance.strongUpdate.content = dibaqu.strongUpdate.content;
            AppConfig.Instance.strongUpdate.conform = dibaqu.strongUpdate.conform;
            AppConfig.Instance.strongUpdate.cancel = dibaqu.strongUpdate.cancel;
            AppConfig.Instance.strongUpdate.url = dibaqu.strongUpdate.url;
        }

        AppConfig.Instance.launchMiniProgram = new LaunchMiniProgramModule();
        AppConfig.Instance.launchMiniProgram.open = "0";
        if(dibaqu.launchMiniProgram != null){
            AppConfig.Instance.launchMiniProgram.open = dibaqu.launchMiniProgram.open;
        }


    }



    public static ButtonItem atapterButton(DibaquBtnItem item){

        ButtonItem btn = new ButtonItem();
        btn.action = "";
        btn.url = "";
        btn.icon = item.icon;
        btn.label = item.text;
        btn.msg = "";

        if (item.action.startsWith("@home")) {
            btn.action = "1";
        }else if (item.action.startsWith("@forward")) {
            btn.action = "2";
        }else if (item.action.startsWith("@back")) {
            btn.action = "3";
        }else if (item.action.startsWith("@refresh")) {
            btn.action = "4";
        }else if (item.action.startsWith("@scan")) {
            btn.action = "5";
        }else if (item.action.startsWith("@clearCache") || item.action.startsWith("@cache")) {
            // Both @clearCache and @cache map to "12".
            btn.action = "12";
        }else if (item.action.startsWith("@exit")) {
            btn.action = "1002";
        }else if (item.action.startsWith("@systemBrowser")) {
            btn.action = "1001";
            // The action must contain a '|'. The text after the first '|', up to any next '|',
            // becomes url, so "@systemBrowser|page" gives "page".
            btn.url = item.action.split("\\|")[1];
        }else if (item.action.startsWith("http")) {
            // Any action starting with "http", https included, is kept whole as the url.
            btn.action = "1000";
            btn.url = item.action;
        }else if (item.action.startsWith("@share")) {
            btn.action = "9";
            btn.url = dibaqu.shareUrl;
            // Falls back to the app's main url when shareUrl is null or empty.
            if (btn.url == null || btn.url.isEmpty()) {
                btn.url = dibaqu.url;
            }
            btn.msg = dibaqu.shareText;
        }else if (item.action.startsWith("@sideBar")) {
            btn.action = "99";
        }

        return btn;
    }


    /**
     * Entry point: Gson reads config into dibaqu, where keys missing from the JSON keep Java
     * defaults (null, false, 0), and adapterConfig then maps it. Any exception from either step,
     * such as malformed JSON or a required field left null, is printed and resets dibaqu to null
     * and isParsedConfig to false.
     */
    public static void parseConfig(String config){

        Gson gson = new Gson();
        try {
            dibaqu = gson.fromJson(config, DibaquConfig.class);
            adapterConfig();
        } catch(Exception e) {
            e.printStackTrace();
            dibaqu = null;
            AppConfig.isParsedConfig = false;
        }

    }

}
