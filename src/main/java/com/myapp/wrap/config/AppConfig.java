/*
 * Root of the settings tree: each instance field points to a small holder class for one feature,
 * and three static fields hold shared state. Utils reads the shared Instance for the home page url
 * and for the exit cookie rule, so Instance must be set before any button action runs.
 */
package com.myapp.wrap.config;

public class AppConfig {

    /**
     * Shared current settings; Utils.doBtnAction needs this to be non-null for actions "1" and
     * "1002".
     */
    public static AppConfig Instance;
    /**
     * A ConfigData wrapper, which itself holds an AppConfig next to a code and a message.
     */
    public static ConfigData data;
    public static boolean isParsedConfig;

    public String orientation;
    public String appUrl;/*网址*/
    public GuideModule guide;/*引导页*/
    public X5Module useX5;/*X5内核*/
    public ADModule advertising;/*启动广告*/
    public ADExModule advertising_ext;/*开屏广告*/
    public StatusBarModule statusBar;/*状态栏*/
    public AppBarModule header;/*顶部导航*/
    public NavMenuModule drawer;/*侧边栏*/
    public BottomNavModule footer;/*底部导航*/
    public BottomDialogModule bottomBar;
    public LongPressModule longPress;/*长按*/
    public LoadingStyleModule loadStyle;/*加载动画*/
    public NoNetModule noNet;/*无网显示*/
    public UserAgentModule userAgent;
    public SwipeBackModule skidBack;/*右滑返回*/
    public DownMenuModule dropdownBar;
    public HideBottomModule hideBottom;
    public RefreshModule fresh;/*下拉刷新*/
    public InjectJSModule injectJs;/*注入JS*/
    public PrivacyModule agreement;/*隐私政策*/
    public SystemShareModule share;/*系统分享*/
    public WXShareModule wxShare;/*微信分享*/
    public ScanModule scan;
    public InstallTipModule installTip;
    public BackBtnModule exit;/*退出*/
    public ZoomModule zoom;
    public KeepScreenOnModule keepScreen;
    public ClearCacheModule cache;/*缓存*/
    public HotUpdateModule hotUpdate;/*热更新*/
    public WXPayModule wxPay;
    public WXLoginModule wxLogin;
    public AppUpdateModule strongUpdate;/*应用升级*/
    public LaunchMiniProgramModule launchMiniProgram;
}
