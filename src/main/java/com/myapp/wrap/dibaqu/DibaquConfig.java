/*
 * Gson target for the whole dibaqu JSON config, with fields matched to keys by name, so renaming a
 * field stops that key from being read. Keys absent from the JSON stay null, false or 0.
 * ConfigAdapter turns these defaults into closed "0" switches for booleans and optional blocks.
 */
package com.myapp.wrap.dibaqu;

import java.util.List;

public class DibaquConfig {

    public String name;
    public String appVersion;/*版本号*/
    public String url;/*网址*/
    public int guide;/*开启引导页和引导页面数量*/
    public String guideEnterMainPageButtonColor;/*最后一页按钮颜色*/
    public String guideEnterMainPageButtonText;/*最后一页按钮文字*/
    public String webViewType;/*webView类型:1-x5  非1-系统webview*/
    public int webViewFull;
    public boolean hideNavigatorWhenLandscape;/*横屏时候隐藏底部导航菜单*/
    public boolean isLoadRealAddressByUrl;/*是否携带参数请求更新*/
    public String packageName;/*包名*/

    public boolean supportSplash;/*是否启动闪屏*/
    public boolean isSupportShowSplashSkipButton;/*闪屏是否带跳过按钮*/
    public boolean isSupportSplashTime;/*闪屏是否带跳过时间*/
    public String splashTime;/*闪屏广告时间*/

    public DibaquAD advertising;/*启动广告*/
    public DibaquADEx advertising_ext;/*开屏广告*/


    public boolean supportFullScreen;/*全屏显示*/
    public boolean isSupportConfigureStatueBarColor;/*设置状态栏颜色和文字颜色*/
    public String statusBarColor;/*状态栏颜色*/
    public boolean isSupportStatusBarBackgroundExtend;/*状态栏颜色延展*/
    /**
     * Only 1 maps to "dark-content"; other values map to "light-content".
     */
    public int statusBarTextColorMode;/*状态栏文字颜色*/

    public boolean supportActionBar;/*顶部导航*/
    public String titleColor;/*顶部导航标题颜色*/
    public String actionBarColor;/*顶部导航背景色*/
    public String titleBarText;/*顶部导航标题*/
    /**
     * Must be present, even as an empty array, since ConfigAdapter loops over it with no null
     * check. The same holds for rightActionBarIcons, sideBar and menu.
     */
    public List<DibaquBtnItem> leftActionBarIcons;/*顶部导航左侧按钮*/
    public List<DibaquBtnItem> rightActionBarIcons;/*顶部导航右侧按钮*/

    public boolean supportSideBar;/*左滑侧边栏*/
    public boolean supportSideBarLogo;/*侧边栏LOGO*/
    public String asideTopBgColor;/*侧边栏顶部背景色*/
    public String sideBarBackgroundColor;/*侧边栏背景色*/
    public String sideBarTextAndIconColor;/*侧边栏文字颜色*/
    public List<DibaquBtnItem> sideBar;/*侧边栏按钮*/

    public boolean supportNavigator;/*底部导航菜单*/
    public String menuBackgroundColor;/*底部导航菜单背景颜色*/
    public String menuTextColor;/*底部导航菜单文字颜色*/
    public String menuPressedTextColor;/*底部导航菜单选中文字颜色*/
    /**
     * Kept as a string and parsed to an int; unparseable text is ignored.
     */
    public String navigatorHeight;/*底部导航高度*/
    /**
     * The icon of the first entry decides showType: a non-empty icon gives "1", and otherwise it
     * is "3".
     */
    public List<DibaquBtnItem> menu;/*底部导航按钮*/

    /*长按图片设置*/
    public boolean supportLongPressSavePicture;

    public boolean noNet;/*无网显示设置*/
    public String noNetError;/*无网显示错误信息*/

    public boolean skidBack;/*启用右滑返回手势*/

    public UserAgentModule UserAgent;/*UserAgent设置*/

    /**
     * A null value is read as "0".
     */
    public String loadingAnimationOpen;/*加载页动画状态*/
    /**
     * 0 maps to type "2", and any other value maps to "1".
     */
    public int loadingAnimationType;/*加载页动画类型*/
    public String loadingAnimationColor;/*加载页动画颜色*/

    public boolean supportPullToRefresh;/*下拉刷新*/

    public boolean installTip;/*应用安装提醒*/

    /**
     * Must be non-null: "0" maps to exit type "1", and anything else maps to "2".
     */
    public String exitMode;/*退出方式*/
    public String exitType;/*退出状态*/
    /**
     * Only "1" turns it on; null counts as off.
     */
    public String exitAlert;/*退出提示框*/
    /**
     * Only "1" turns it on; null counts as off.
     */
    public String exitOpen;/*窗口关闭按钮*/
    public boolean supportPhoneBook;
    public boolean supportRightSlideGoBack;
    public boolean supportWebPageZoom;
    public boolean keepScreen;
    public boolean supportDownloadFile;
    public boolean supportGuideEnterMainPageButton;
    public boolean supportQRCodeScan;/*二维码扫描*/
    public boolean isSupportLongPressCopy; //链接文字
    public boolean supportForwardBackGesture;
    public boolean clearCookie;/*清理Cookie*/



    /**
     * Share buttons fall back to url when this is null or empty.
     */
    public String shareUrl;/*分享的分享地址*/
    public String shareText;/*分享的文字*/

    public int screenOrientation;/*屏幕方向*/
    public boolean hideBottom;/*返回时隐藏底部*/

    /**
     * Its presence alone switches cache clearing on, and its type must then be set.
     */
    public ClearCachePlugin clearCachePlugin; /*缓存插件配置*/

    public InjectJSItem injectJs; /*注入JS*/

    public boolean isSupportZoom; /*双指放大缩小功能*/

    public long pack_at;/*应用更新时间*/

    public DibaquHotUpdate hotUpdate; /*热更新*/

    public DibaquWXLogin wxLogin; /*微信登录*/

    public DibaquWXPay wxPay; /*微信支付*/

    public DibaquAppUpdate strongUpdate;/*应用升级*/

    public DibaquPrivacyItem agreement;/*隐私政策*/

    public boolean isSupportShare;/*系统分享*/

    public boolean supportAdBlock;

    public boolean supportUpgradeTip;/*版本更新提醒*/

    public boolean supportScheme;/*外部其他链接*/

    public String appId;/*APPID*/

    public String wxAppId;
    public String wxAppScrect;
    public String qqAppId;
    public String umengId;
    public String jPushId;

    public String secureUrl;/*第三方API安全策略URL*/
    public String secureId;/*第三方API安全策略 */
    public String secureMsg;

    public DibaquMiniProgram launchMiniProgram;

}
