package com.myapp.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.core.network.NetInfoHelper;
import app.webview.CustomWebView;
import app.wechat.FlagHolder;
import app.wechat.QqShareHelper;
import app.wechat.TextHolder;
import app.wechat.UmengManager;
import app.wechat.WeChatManager;

import com.google.gson.Gson;
import com.myapp.model.NetInfoModel;
import com.myapp.utils.JwtUtils;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.AppBarModule;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.BottomNavModule;
import com.myapp.wrap.config.ButtonItem;
import com.myapp.wrap.config.GuideModule;
import com.myapp.wrap.config.LoadingStyleModule;
import com.myapp.wrap.config.LongPressModule;
import com.myapp.wrap.config.NavMenuModule;
import com.myapp.wrap.config.StatusBarModule;
import com.myapp.wrap.config.UserAgentModule;
import com.myapp.wrap.dibaqu.ConfigAdapter;
import com.myapp.wrap.webview.WebViewInjectInterface;
import com.wang.avi.AVLoadingIndicatorView;

import huitq.dcloud.DUSFWHVI.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.jingbin.progress.WebProgress;

import org.json.JSONArray;
import org.json.JSONObject;

import sharing.ui.MainHandler;
import sharing.ui.ViewListPagerAdapter;

import ui.bottomnav.BottomNavAdapter;
import ui.bottomnav.BottomNavListener;
import ui.downlist.DownlistAdapter;
import ui.downlist.DownlistListener;
import ui.sheet.dialog.ActionSheetDialog;
import ui.sheet.dialog.ActionSheetItem;
import ui.sheet.dialog.OnItemClickListener;
import update.UpdateManager;

public class MainActivity extends AppCompatActivity {

    public static final int REQUEST_FILE_CHOOSER = 107;
    public static final int REQUEST_CAMERA = 108;
    public static final int REQUEST_PICK_CONTACT = 109;
    public static final int REQUEST_WEB_PERMISSION = 206;
    public static final int REQUEST_CONTACTS_PERMISSION = 207;
    public static final int REQUEST_QQ = 11101;

    public static MainActivity instance;
    public MainHandler handler;
    public boolean forceShow = false;

    public CustomWebView webView;
    public DrawerLayout drawerLayout;
    public View bottomNav;

    private ViewGroup rootView;
    private View headerBar;
    private View noNetView;
    private View userLoading;
    private GestureDetector gestureDetector;
    private BroadcastReceiver netStateReceiver;
    private Uri cameraUri;
    private volatile JSONArray contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because static helpers such as NetInfoHelper reach the
        // activity through this field.
        instance = this;

        // 配置：热更新后的 files/source 优先，否则 assets/source
        ConfigAdapter.parseConfig(readConfig());
        // A null dibaqu means the config did not parse. Returning before setContentView leaves
        // every view field null. onDestroy still runs, and setListernerNetState(false) copes with
        // that because no receiver was registered.
        if (ConfigAdapter.dibaqu == null) {
            Log.e("MainActivity", "config parse failed");
            finish();
            return;
        }

        WebViewInjectInterface.createInstance(this);
        handler = new MainHandler(this);
        setContentView(R.layout.activity_main);

        rootView = findViewById(R.id.root_view);
        headerBar = findViewById(R.id.header_bar);
        noNetView = findViewById(R.id.nonet_view);
        noNetView.setBackgroundColor(Color.WHITE);
        userLoading = findViewById(R.id.user_loading);
        drawerLayout = findViewById(R.id.drawer_layout);
        bottomNav = findViewById(R.id.bottom_nav);

        FrameLayout container = findViewById(R.id.web_container);
        // The web view must exist before setupLoadStyle and setupUserAgent, since both call into
        // it.
        webView = new CustomWebView(container, this);
        setupLoadStyle(container);
        setupUserAgent();

        setupDecorBar();
        setupHeader();
        setupDrawer();
        setupBottomNav();
        setupGuide();

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // 右滑返回：水平距离 > 100px 且大于垂直距离
                float dx = e1 == null ? 0 : e2.getX() - e1.getX();
                // When e1 is null dx is 0, so the && stops before e1.getY() is read. The 100 is
                // raw pixels, not dp, and dx > 0 means a left-to-right swipe only.
                if (dx > 100 && dx > Math.abs(e2.getY() - e1.getY()) && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });

        WeChatManager.init(this);
        QqShareHelper.init(this);
        UmengManager.init(this);
        FlagHolder.attach(this);
        TextHolder.attach(this);

        // 热更新检查（网络请求，不能在主线程）
        new Thread() {
            @Override
            public void run() {
                new UpdateManager(MainActivity.this).checkHotUpdate();
            }
        }.start();

        // Loaded last, so the user agent and loading indicator are already in place for the first
        // request.
        loadUrl(AppConfig.Instance.appUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengManager.resumeSession();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy; safe when nothing was ever registered.
        setListernerNetState(false);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan results are offered first; if Utils consumes one, no other branch sees it.
        if (Utils.onScanResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == REQUEST_QQ) {
            QqShareHelper.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_FILE_CHOOSER || requestCode == REQUEST_CAMERA) {
            Uri result = null;
            if (resultCode == RESULT_OK) {
                result = data != null ? data.getData() : null;
                // When the capture returns no data Uri, the photo is at cameraUri, the
                // EXTRA_OUTPUT target reserved in openCamera.
                if (result == null && requestCode == REQUEST_CAMERA) {
                    result = cameraUri;
                }
            }
            if (webView != null) {
                // Cancel and failure deliver null, so the web view gets an answer in every case.
                webView.deliverFileChooserResult(result);
            }
        } else if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            onPickContact(data.getData());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as denied, and every entry must be granted for the pending
        // action to resume.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return;
        }
        if (requestCode == REQUEST_WEB_PERMISSION && webView != null) {
            webView.resumePendingPermission();
        } else if (requestCode == REQUEST_CONTACTS_PERMISSION) {
            getAllContacts();
        }
    }

    private String readConfig() {
        // The hot-update copy only wins when it is non-empty; a zero-length file falls back to the
        // bundled asset.
        File file = new File(getFilesDir() + "/source", "config.json");
        if (file.exists() && file.length() > 0) {
            return Utils.readFileString(file);
        }
        return Utils.readAssetString(this, "source/config.json");
    }

    private void setupLoadStyle(FrameLayout container) {
        LoadingStyleModule loadStyle = AppConfig.Instance.loadStyle;
        if (loadStyle == null || !isOn(loadStyle.open)) {
            return;
        }
        // Type "1" adds a 40dp centred spinner and "2" a 3dp bar across the top; other values add
        // no indicator.
        if ("1".equals(loadStyle.type)) {
            AVLoadingIndicatorView loadingView = new AVLoadingIndicatorView(this);
            container.addView(loadingView, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
            webView.setLoadingAni(loadingView);
        } else if ("2".equals(loadStyle.type)) {
            WebProgress progressView = new WebProgress(this);
            container.addView(progressView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));
            webView.setProgressView(progressView);
        }
    }

    private void setupUserAgent() {
        UserAgentModule userAgent = AppConfig.Instance.userAgent;
        if (userAgent == null || !isOn(userAgent.open) || userAgent.content == null) {
            return;
        }
        if ("1".equals(userAgent.type)) {
            // Type "1" appends the content directly to the default agent with no separator; any
            // other type replaces it.
            webView.setUserAgent(webView.getUserAgent() + userAgent.content); // 追加
        } else {
            webView.setUserAgent(userAgent.content); // 替换
        }
    }

    private void setupHeader() {
        AppBarModule header = AppConfig.Instance.header;
        if (header == null || !isOn(header.open)) {
            headerBar.setVisibility(View.GONE);
            return;
        }
        headerBar.setVisibility(View.VISIBLE);
        headerBar.setBackgroundColor(parseColor(header.backgroundColor, Color.WHITE));
        int color = parseColor(header.color, Color.BLACK);
        TextView title = findViewById(R.id.header_title);
        title.setText(header.title);
        title.setTextColor(color);
        addHeaderButtons((LinearLayout) findViewById(R.id.header_left), header.left, color);
        addHeaderButtons((LinearLayout) findViewById(R.id.header_right), header.right, color);
    }

    private void addHeaderButtons(LinearLayout parent, List<ButtonItem> items, int color) {
        if (items == null) {
            return;
        }
        for (final ButtonItem item : items) {
            // A blank or unknown icon name gives 0, which means no drawable, and the label is
            // still shown.
            int resId = item.icon == null || item.icon.isEmpty() ? 0
                    : getResources().getIdentifier(item.icon, "drawable", getPackageName());
            // 图标按钮也写上文字
            TextView button = new TextView(this);
            button.setText(item.label);
            button.setTextColor(color);
            button.setGravity(Gravity.CENTER);
            button.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            button.setCompoundDrawablePadding(dp(4));
            button.setPadding(dp(10), dp(10), dp(10), dp(10));
            parent.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.doBtnAction(MainActivity.this, item, "");
                }
            });
        }
    }

    private void setupDrawer() {
        NavMenuModule drawer = AppConfig.Instance.drawer;
        if (drawer == null || !isOn(drawer.open)) {
            // Locked closed so a swipe cannot open a disabled drawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        int background = parseColor(drawer.backgroundColor, Color.WHITE);
        findViewById(R.id.drawer_panel).setBackgroundColor(background);
        findViewById(R.id.drawer_top).setBackgroundColor(parseColor(drawer.topColor, background));

        final List<ButtonItem> items = drawer.list != null ? drawer.list : new ArrayList<ButtonItem>();
        RecyclerView list = findViewById(R.id.drawer_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        DownlistAdapter adapter = new DownlistAdapter(this, items, parseColor(drawer.color, Color.BLACK), background);
        adapter.setListener(new DownlistListener() {
            @Override
            public void onItemClick(View view, int position) {
                ButtonItem item = items.get(position);
                // Action "99" leaves the drawer open. Every other action closes it without
                // animation before it runs.
                if (!"99".equals(item.action)) {
                    drawerLayout.closeDrawer(GravityCompat.START, false);
                }
                Utils.doBtnAction(MainActivity.this, item, "");
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        list.setAdapter(adapter);
    }

    private void setupBottomNav() {
        BottomNavModule footer = AppConfig.Instance.footer;
        // An empty list must hide the bar here, because the GridLayoutManager below takes
        // items.size() as its span count and a span count below 1 is rejected.
        if (footer == null || !isOn(footer.open) || footer.list == null || footer.list.isEmpty()) {
            bottomNav.setVisibility(View.GONE);
            return;
        }
        final List<ButtonItem> items = footer.list;
        RecyclerView nav = (RecyclerView) bottomNav;
        // One column per item, so every entry fits in a single row.
        nav.setLayoutManager(new GridLayoutManager(this, items.size()));
        int background = parseColor(footer.backgroundColor, Color.WHITE);
        nav.setBackgroundColor(background);
        BottomNavAdapter adapter = new BottomNavAdapter(this, items, parseColor(footer.color, Color.BLACK), background);
        adapter.setListener(new BottomNavListener() {
            @Override
            public void onItemClick(View view, int position) {
                Utils.doBtnAction(MainActivity.this, items.get(position), "");
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        nav.setAdapter(adapter);
        // navigatorHeight is in dp; 0 or less keeps the layout's own height.
        if (footer.navigatorHeight > 0) {
            nav.getLayoutParams().height = dp(footer.navigatorHeight);
        }
        // "open" decides whether the bar is built at all; "show" only sets its initial visibility.
        nav.setVisibility(isOn(footer.show) ? View.VISIBLE : View.GONE);
    }

    private void setupGuide() {
        GuideModule guide = AppConfig.Instance.guide;
        // dibaqu.guide is the page count N. Images come from drawables guide_1 to guide_N, and a
        // missing drawable leaves that page blank.
        if (guide == null || !isOn(guide.open) || ConfigAdapter.dibaqu == null || ConfigAdapter.dibaqu.guide <= 0) {
            return;
        }
        final ViewPager pager = findViewById(R.id.guide_pager);
        int count = ConfigAdapter.dibaqu.guide;
        List<View> pages = new ArrayList<View>();
        for (int i = 1; i <= count; i++) {
            FrameLayout page = new FrameLayout(this);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int resId = getResources().getIdentifier("guide_" + i, "drawable", getPackageName());
            if (resId != 0) {
                image.setImageResource(resId);
            }
            page.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Only the last page has a button, and the only way to dismiss the pager is its click.
            if (i == count) {
                // 最后一页：进入首页按钮
                Button enter = new Button(this);
                enter.setText(guide.btnText == null || guide.btnText.isEmpty() ? "立即体验" : guide.btnText);
                enter.setTextColor(Color.WHITE);
                enter.setBackgroundColor(parseColor(guide.color, Color.GRAY));
                enter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pager.setVisibility(View.GONE);
                    }
                });
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                params.bottomMargin = dp(60);
                page.addView(enter, params);
            }
            pages.add(page);
        }
        pager.setBackgroundColor(Color.WHITE);
        pager.setAdapter(new ViewListPagerAdapter(pages));
        pager.setVisibility(View.VISIBLE);
    }

    /** 状态栏 */
    public void setupDecorBar() {
        StatusBarModule statusBar = AppConfig.Instance.statusBar;
        // setStatusBarColor needs API 21, so older devices keep the default bar.
        if (statusBar == null || !isOn(statusBar.open) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getWindow();
        // Translucent status must be cleared and system bar backgrounds enabled, or the colour set
        // below has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = View.SYSTEM_UI_FLAG_VISIBLE;
        if ("2".equals(statusBar.type)) {
            // 内容延伸到状态栏下
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.setStatusBarColor(parseColor(statusBar.backgroundColor, Color.BLACK));
        }
        // Dark status bar icons need API 23; earlier versions keep light icons.
        if ("dark-content".equals(statusBar.barStyle) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    public ViewGroup getRootViewGroup() {
        return rootView;
    }

    public void showAppbar() {
        AppBarModule header = AppConfig.Instance.header;
        // Re-shows the bar only when the header module is enabled, so a disabled header stays
        // hidden.
        if (header != null && isOn(header.open)) {
            headerBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideAppbar() {
        headerBar.setVisibility(View.GONE);
    }

    public void showUserLoading() {
        userLoading.setVisibility(View.VISIBLE);
    }

    public void hideUserLoading() {
        userLoading.setVisibility(View.GONE);
    }

    public void loadUrl(String url) {
        if (webView != null && url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    public void onGestureTouchEvent(MotionEvent event) {
        // The detector is null until onCreate has built it, and swipes are ignored unless skidBack
        // is on.
        if (AppConfig.Instance.skidBack != null && isOn(AppConfig.Instance.skidBack.open) && gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
    }

    /** 无网提示：noNet 模块打开时才显示 */
    public void setNoNetShow(boolean show) {
        if (noNetView == null) {
            return;
        }
        // A request to show is ignored unless the noNet module is on.
        if (show && AppConfig.Instance.noNet != null && isOn(AppConfig.Instance.noNet.open)) {
            noNetView.setVisibility(View.VISIBLE);
            noNetView.bringToFront(); // 网页在它之后加入容器
        } else {
            noNetView.setVisibility(View.GONE);
        }
    }

    /** 页面加载完成后检查网络 */
    public void checkNetStateModule() {
        // forceShow stays set once forceShowNonet runs; nothing in this class clears it, so every
        // later check shows the no-network view.
        if (forceShow || NetInfoHelper.getConnectedNetwork() == null) {
            setNoNetShow(true);
        }
    }

    public void forceShowNonet() {
        forceShow = true;
        setNoNetShow(true);
    }

    public void onHttpError(int code) {
        if (AppConfig.Instance.noNet == null || AppConfig.Instance.noNet.blockWebError == null) {
            return;
        }
        // blockWebError is a comma-separated list of status codes. For example, "404, 500" matches
        // code 500 because each item is trimmed.
        for (String item : AppConfig.Instance.noNet.blockWebError.split(",")) {
            if (item.trim().equals(String.valueOf(code))) {
                forceShowNonet();
                return;
            }
        }
    }

    public void clearCache() {
        if (webView != null) {
            webView.clearCache(true);
        }
        // Also deletes the app's cache directory, not just the web view cache.
        new UpdateManager(this).deleteDirectory(getCacheDir().getAbsolutePath());
    }

    public long getCacheSize() {
        return webView != null ? webView.getCacheSize() : 0;
    }

    public void downloadFile(String url, String fileName, String mimeType) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // Passes the web view's cookies for this URL, so downloads that need the page session
            // carry it.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
            // This toast only means the download was queued, not that it finished.
            Utils.safeShowToast(this, "开始下载：" + fileName);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.safeShowToast(this, "下载失败");
        }
    }

    public void openCamera(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Reserves a MediaStore row to receive the photo. If this throws, the camera is still
            // started, just without EXTRA_OUTPUT.
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startForResult(intent, requestCode);
    }

    public void openVideo(int requestCode) {
        startForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), requestCode);
    }

    public void openFileChooserForTypes(String[] types, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        boolean single = types != null && types.length == 1 && types[0] != null && !types[0].isEmpty();
        intent.setType(single ? types[0] : "*/*"); // 多个类型时 */* 加 EXTRA_MIME_TYPES
        if (types != null && types.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        startForResult(intent, requestCode);
    }

    public void openFileChooserActivity(String acceptType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType);
        startForResult(intent, requestCode);
    }

    private void startForResult(Intent intent, int requestCode) {
        try {
            // Throws when no installed app handles the intent. For chooser and camera requests,
            // the web view is then answered with null.
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            if (requestCode == REQUEST_FILE_CHOOSER || requestCode == REQUEST_CAMERA) {
                webView.deliverFileChooserResult(null); // 没有可用的应用
            }
        }
    }

    public void onLongClickBlank() {
        showLongPressMenu(false, false, null);
    }

    public void onLongClickImage(String imgUrl) {
        showLongPressMenu(true, false, imgUrl);
    }

    public void onLongClickURL(String url) {
        showLongPressMenu(false, true, url);
    }

    @SuppressLint("RestrictedApi")
    private void showLongPressMenu(boolean image, boolean url, final String target) {
        LongPressModule conf = AppConfig.Instance.longPress;
        if (conf == null || !isOn(conf.open)) {
            return;
        }
        MenuBuilder menu = new MenuBuilder(this);
        new SupportMenuInflater(this).inflate(R.menu.menu_longpress, menu);
        // The sum is the number of visible entries. Image entries need an image target and link
        // entries need a link, full-page capture is hidden on links, and screen capture depends
        // only on config.
        int count = showItem(menu, R.id.longpress_save_img, image && isOn(conf.downloadImg))
                + showItem(menu, R.id.longpress_copy_img_url, image && isOn(conf.copyImgUrl))
                + showItem(menu, R.id.longpress_qrcode, image && isOn(conf.qrcode))
                + showItem(menu, R.id.longpress_wx_share_img, image && isOn(conf.wxShareImg))
                + showItem(menu, R.id.longpress_share_img, image && isOn(conf.shareImg))
                + showItem(menu, R.id.longpress_capture_screen, isOn(conf.captureScreen))
                + showItem(menu, R.id.longpress_capture_full_web, !url && isOn(conf.captureFullWeb))
                + showItem(menu, R.id.longpress_copy_url, url && isOn(conf.copyUrl))
                + showItem(menu, R.id.longpress_open_web, url && isOn(conf.openWeb));
        // Nothing enabled for this target, so no empty sheet is shown.
        if (count == 0) {
            return;
        }
        ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setCancelable(true);
        dialog.setMenu(menu, new OnItemClickListener() {
            @Override
            public void onItemClick(ActionSheetItem item) {
                onLongPressItem(item.getItemId(), target);
            }
        });
        dialog.show();
    }

    @SuppressLint("RestrictedApi")
    private static int showItem(MenuBuilder menu, int id, boolean visible) {
        // Every id passed here must exist in menu_longpress, or findItem returns null.
        menu.findItem(id).setVisible(visible);
        return visible ? 1 : 0;
    }

    private void onLongPressItem(int id, String target) {
        if (id == R.id.longpress_save_img) {
            saveImage(target);
        } else if (id == R.id.longpress_copy_img_url || id == R.id.longpress_copy_url) {
            Utils.copyToClipboard(target);
            Utils.safeShowToast(this, "复制成功");
        } else if (id == R.id.longpress_qrcode) {
            Utils.decodeQRCodeFromUrl(target);
        } else if (id == R.id.longpress_wx_share_img) {
            WeChatManager.requestShareMenu(target);
        } else if (id == R.id.longpress_share_img) {
            Utils.systemShareImg(this, target);
        } else if (id == R.id.longpress_capture_screen) {
            webView.takeScreenshot();
        } else if (id == R.id.longpress_capture_full_web) {
            webView.captureFullPage();
        } else if (id == R.id.longpress_open_web) {
            Utils.doOpenWeb(this, target);
        }
    }

    private void saveImage(final String imgUrl) {
        new Thread() {
            @Override
            public void run() {
                // Downloads off the main thread; the result is handled on the UI thread.
                final Bitmap bitmap = Utils.downloadBitmap(imgUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            Utils.safeShowToast(MainActivity.this, "图片下载失败");
                        } else {
                            Utils.saveBitmapToPicture(bitmap); // 自带提示
                        }
                    }
                });
            }
        }.start();
    }

    public static int getResId(String name, Class<?> c) {
        try {
            // Reads a public static int field by name, for example from an R class; a missing or
            // non-int field gives -1.
            return c.getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    /** 解码后的 source/version.txt（含 appKey） */
    public JSONObject getVersionConfig() {
        try {
            return JwtUtils.mainDecode(new UpdateManager(this).readLocalVersion());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void getAppInfo() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            JSONObject json = new JSONObject();
            json.put("name", getString(R.string.app_name));
            json.put("packageName", getPackageName());
            json.put("versionName", info.versionName);
            json.put("versionCode", info.versionCode);
            // The JSON is URL-encoded as UTF-8 before it goes to the page, as with the other
            // callbacks here.
            WebViewInjectInterface.instance.sendAppInfoCallback(URLEncoder.encode(json.toString(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读取全部联系人（后台），完成后 handler 消息 6 */
    public void getAllContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and stops. onRequestPermissionsResult calls this method
            // again once it is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS_PERMISSION);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Written on a background thread and read on the main thread in onGetAllContacts
                // after message 6; the field is volatile so the main thread sees the finished
                // array.
                contacts = queryContacts(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                handler.sendEmptyMessage(6);
            }
        }.start();
    }

    public void onGetAllContacts() {
        try {
            // Before the first load finishes, an empty array is sent.
            String result = contacts != null ? contacts.toString() : "[]";
            WebViewInjectInterface.instance.sendContactAllCallback(URLEncoder.encode(result, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pickOneContact() {
        startForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_PICK_CONTACT);
    }

    private void onPickContact(Uri uri) {
        JSONArray list = queryContacts(uri);
        try {
            // Only the first row of the picked contact is sent; no rows sends nothing.
            if (list.length() > 0) {
                String result = list.getJSONObject(0).toString();
                WebViewInjectInterface.instance.sendContactOneCallback(URLEncoder.encode(result, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 联系人行 → [{name, phone}] */
    private JSONArray queryContacts(Uri uri) {
        JSONArray list = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            // A null cursor gives an empty list, and missing columns give empty strings. Rows are
            // phone entries, so a contact with two numbers appears twice.
            while (cursor != null && cursor.moveToNext()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                JSONObject item = new JSONObject();
                item.put("name", nameIndex >= 0 ? cursor.getString(nameIndex) : "");
                item.put("phone", phoneIndex >= 0 ? cursor.getString(phoneIndex) : "");
                list.put(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /** 监听网络变化，变化时 handler 消息 7 */
    public void setListernerNetState(boolean listen) {
        // Repeating true does not register twice, and false with nothing registered does nothing.
        if (listen && netStateReceiver == null) {
            netStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handler.sendEmptyMessage(7);
                }
            };
            registerReceiver(netStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (!listen && netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
            netStateReceiver = null;
        }
    }

    public void onGetIP() {
        try {
            NetInfoModel info = NetInfoHelper.getNetInfo();
            String result = new Gson().toJson(info, NetInfoModel.class);
            WebViewInjectInterface.instance.sendListenNetInfoCallback(URLEncoder.encode(result, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 下载图片存为本地文件后分享到 QQ */
    public void shareImgToQQ(final String imgUrl) {
        if (!QqShareHelper.isAvailable()) {
            return;
        }
        if (!QqShareHelper.isQqInstalled()) {
            Utils.safeShowToast(this, "未安装QQ");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = Utils.downloadBitmap(imgUrl);
                    if (bitmap == null) {
                        Utils.safeShowToast(MainActivity.this, "图片下载失败");
                        return;
                    }
                    // The external cache is used when available. The timestamp in the name keeps
                    // repeated shares from overwriting each other.
                    File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
                    File file = new File(dir, "qq_share_" + System.currentTimeMillis() + ".png");
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    QqShareHelper.shareImage(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /** 延时重启应用（热更新后） */
    public void restartSelf(long delayMs) {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK makes the relaunch start a fresh task instead of stacking on
        // the old one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // CANCEL_CURRENT replaces any earlier pending restart; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pendingIntent);
        finish();
        // Killing the process means the relaunch reruns onCreate and readConfig from scratch
        // rather than reusing static state.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static boolean isOn(String value) {
        // Only the exact string "1" counts as on; null, "0" and "true" are all off.
        return "1".equals(value);
    }

    /** "#rrggbb" / "#aarrggbb"，空或无效时返回默认色 */
    private static int parseColor(String color, int defaultColor) {
        if (color == null || color.trim().isEmpty()) {
            return defaultColor;
        }
        try {
            // Color.parseColor throws on unknown formats; that and a blank value both give the
            // default.
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            return defaultColor;
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 3dp at density 1.5 is 4.5, plus 0.5 gives 5.0, which casts
        // to 5.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
