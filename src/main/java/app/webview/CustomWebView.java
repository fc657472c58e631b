/*
 * A WebView subclass that adds itself to the container it is given, applies its settings, and
 * passes page events to the hosting MainActivity. Its WebViewClient tracks page start and finish
 * through the shared loadProgress and pageFinished fields. Those fields drive the optional
 * progress bar and loading animation, and configured scripts are injected after each finish. Its
 * WebChromeClient shows native dialogs for alerts, confirms and camera or microphone requests,
 * handles fullscreen video, and hands file picking to the activity. Results that arrive later
 * through the activity come back through resumePendingPermission and deliverFileChooserResult, and
 * each consumes its stored request or callback once.
 */
package app.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.myapp.app.MainActivity;
import com.myapp.utils.CheckPermissionUtils;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.InjectJSModule;
import com.myapp.wrap.webview.WebViewInjectInterface;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import me.jingbin.progress.WebProgress;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class CustomWebView extends WebView {
    /**
     * This is shared by the constructor's own layout and by the fullscreen custom view added to
     * the activity root. The constructor copies it into a new LayoutParams rather than using the
     * static instance directly.
     */
    static final ViewGroup.LayoutParams MATCH_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private MainActivity activity;
    /**
     * This is non-null only while a fullscreen view from onShowCustomView is on screen. It is set
     * together with customViewCallback, and onHideCustomView clears both.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private String pageTitle = "";
    /**
     * This holds the highest progress reported since the last onPageStarted. For example, reports
     * of 30, 20 and 60 move the bar to 30 and then 60, so it never goes backwards. It is only
     * updated when a progress view is set.
     */
    private int loadProgress = 0; //页面加载进度
    /**
     * This is true from onPageFinished until the next onPageStarted. It starts as true, so
     * onProgressChanged ignores progress reported before any page has started.
     */
    private boolean pageFinished = true;
    /**
     * This is set when a page finishes and for each http or https navigation.
     * shouldOverrideUrlLoading reads it as the Referer for the payment-host branch, and until it
     * is first set that branch is skipped.
     */
    private String currentUrl = null;

    /**
     * These views are optional and are set through setProgressView and setLoadingAni after
     * construction. Every use checks them for null, so the WebView works without either one.
     */
    private WebProgress progressView = null;
    private AVLoadingIndicatorView loadingView = null;

    /**
     * This holds a page's permission request that the user allowed in the dialog while the runtime
     * permissions are still being asked for. resumePendingPermission grants it later.
     */
    private PermissionRequest pendingPermissionRequest;

    /**
     * onShowFileChooser fills this, and deliverFileChooserResult consumes it once.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(ViewGroup container, MainActivity activity) {
        // The activity is used as the Context. Adding the view to the container right away puts it
        // in the view hierarchy before any load starts.
        super(activity);
        this.activity = activity;
        setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARAMS));
        container.addView(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettings settings = getSettings();
            settings.setSafeBrowsingEnabled(false);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("SystemWebView", "onPageStarted:" + url);

                // Progress and the finished flag are reset before anything else. onProgressChanged
                // only acts while the page is not finished, so each load counts up from zero
                // again.
                setLoadProgress( 0);
                setPageFinished( false);
                if (progressView != null){
                    progressView.show();
                    progressView.setWebProgress(0);
                }
                if (loadingView != null){
                    loadingView.smoothToShow();
                }

                getActivity().forceShow = false;  // 开始加载页面的时候，才加载forceShow=false
                // This hides the activity's no-network state at the start of every load. A
                // main-frame error during the same load calls forceShowNonet in onReceivedError.
                getActivity().setNoNetShow(false);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("SystemWebView", "onPageFinished:" + url);

                //页面加载完成
                setCurrentUrl( url);
                setPageFinished( true);
                if (progressView != null) {
                    progressView.hide();
                }
                if (loadingView != null){
                    loadingView.smoothToHide();
                }
                // The activity checks the network only after the progress bar and loading
                // animation are hidden. Script injection runs last, after super.onPageFinished.
                getActivity().checkNetStateModule();
                super.onPageFinished(view, url);

                // 注入JS
                injectConfiguredScripts();
            }

            /**
             * 注入配置的JavaScript
             */
            private void injectConfiguredScripts() {
                // Nothing is injected unless AppConfig.Instance.injectJs exists and its open flag
                // is the string "1". The flags are compared as strings, not numbers.
                InjectJSModule injectJS = AppConfig.Instance.injectJs;
                if (injectJS == null || !injectJS.open.equals("1")) {
                    return;
                }

                // The bufanJSURL script tag is added whenever quoteJs is "1", regardless of type.
                // It can therefore run together with the code or URL injection below it.
                if (injectJS.quoteJs.equals("1")) {
                    injectScriptUrl(injectJS.bufanJSURL);
                }

                // Type "2" means content holds URL-encoded JavaScript. For example, "alert%281%29"
                // decodes to "alert(1)". URLDecoder also turns '+' into a space, so a plus sign
                // must be stored as %2B. A decode failure is printed and skipped, so the rest of
                // page finishing is unaffected.
                if (injectJS.type.equals("2")) { // Code
                    try {
                        String finalJavaScript = URLDecoder.decode(injectJS.content, "UTF-8");
                        runJavascript(finalJavaScript);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (injectJS.type.equals("1")) { // URL
                    injectScriptUrl(injectJS.url);
                }
            }

            //处理网页加载失败时
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int errorCode = error.getErrorCode();
                Log.d("SystemWebView", "onReceivedError code:" + errorCode);

                // Only main-frame failures switch the activity to its no-network state. Errors in
                // subresources such as images or scripts are only logged.
                if( request.isForMainFrame() ) {
                    getActivity().forceShowNonet();
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int code = errorResponse.getStatusCode();
                Log.d("SystemWebView", "onReceivedHttpError code:" + code);

                // Only the main document's status reaches the activity. For example, a 404 for the
                // page is passed on, but a 404 for an image on it is not.
                if (request.isForMainFrame()) {
                    getActivity().onHttpError(code);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load and no prompt is shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself, and returning true means
                // the URL was handled here.
                Log.d("SystemWebView", "shouldOverrideUrlLoading url:" + url);

                // A URL containing the payment host is loaded again with the current page as its
                // Referer header. If currentUrl is null or empty, the branch ends without
                // returning and the URL falls through to Utils.doOpenWeb.
                if (url.contains("https://wx.tenpay.com")) {
                    String referer = getCurrentUrl();
                    if (referer != null && !referer.isEmpty()) {
                        final Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Referer", referer);
                        view.loadUrl(url, extraHeaders);
                        return true;
                    }
                } else if (url.startsWith("http://") || url.startsWith("https://")){
                    setCurrentUrl( url);
                    return false;
                }

                // Any other scheme, such as tel: or intent:, is handed to Utils.doOpenWeb, and the
                // WebView does not navigate to it.
                Utils.doOpenWeb(getActivity(), url);
                return true;
            }
        });

        setWebChromeClient( new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (!isPageFinished()){
                    // Progress lower than the stored value is ignored, which keeps the bar moving
                    // forward within one load.
                    if (progressView != null && newProgress >= getLoadProgress()) {
                        setLoadProgress( newProgress);
                        progressView.setWebProgress(newProgress);
                    }

                    // Reaching 100 can hide the loading animation before onPageFinished runs.
                    // onPageFinished calls smoothToHide again.
                    if (newProgress >= 100) {
                        if (loadingView != null){
                            loadingView.smoothToHide();
                        }
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title is stored for the getTitle override, which returns it instead of
                // WebView's own title.
                setPageTitle( title);
            }

            // 页面的alert处理函数
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // Returning true means the app handles the alert. The page's script waits until
                // the result is confirmed or cancelled, so each exit path, button or back key,
                // settles the result and then resets the status bar.
                final AlertDialog.Builder dialogHelper = new AlertDialog.Builder(getActivity());
                dialogHelper.setTitle("提示");
                dialogHelper.setMessage(message);
                dialogHelper.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        getActivity().setupDecorBar(); //重置状态栏
                    }
                });
                dialogHelper.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel(); // 返回键或点击外部关闭
                        getActivity().setupDecorBar(); //重置状态栏
                    }
                });
                dialogHelper.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                //默认处理
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            // confirm的确认对话框
            @Override
            public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
                // The positive button confirms, so the page's confirm() returns true. The negative
                // button or dismissing the dialog cancels, so it returns false. Every path settles
                // the result so the page does not stay blocked.
                final AlertDialog.Builder dialogHelper = new AlertDialog.Builder(getActivity());
                dialogHelper.setTitle("提示");
                dialogHelper.setMessage(message);
                dialogHelper.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                        getActivity().setupDecorBar(); //重置状态栏
                    }
                });
                dialogHelper.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                        getActivity().setupDecorBar(); //重置状态栏
                    }
                });
                dialogHelper.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel(); // 返回键或点击外部关闭
                        getActivity().setupDecorBar(); //重置状态栏
                    }
                });
                dialogHelper.create().show();
                return true;
            }

            // Handle geolocation permissions
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
                // The origin is granted without waiting for the runtime permission result. The
                // false retain flag means the grant is not stored, so the page is asked again next
                // time.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onHideCustomView() {
                // Hiding can be requested when no custom view is shown, and this guard makes that
                // call do nothing.
                if (customView == null) {
                    return;
                }

                // This undoes onShowCustomView: orientation returns to the user setting, the view
                // is removed, the callback is told, and both fields are cleared. The WebView and
                // app bar are then restored and the no-limits window flag is cleared.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                customView.setVisibility(View.GONE);
                getActivity().getRootViewGroup().removeView(customView);
                customViewCallback.onCustomViewHidden();
                customView = null;
                customViewCallback = null;
                setVisibility(View.VISIBLE);
                getActivity().showAppbar();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown at a time. A second request is dismissed at once
                // through its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                customView = view;
                customViewCallback = callback;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // These flags hide the status and navigation bars in sticky immersive mode.
                    // FLAG_LAYOUT_NO_LIMITS lets the view extend past the window insets.
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                customView.setBackgroundColor(Color.BLACK);
                // The view is added to the activity root rather than to this view's container, and
                // this WebView is hidden. That way the video covers the whole window.
                getActivity().getRootViewGroup().addView(customView, MATCH_PARAMS);
                setVisibility(View.GONE);
                getActivity().hideAppbar();

                // Fullscreen forces landscape, and onHideCustomView resets the orientation to
                // SCREEN_ORIENTATION_USER.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // 处理网页请求权限
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // 先由用户决定是否允许该网页使用
                    final AlertDialog.Builder dialogHelper = new AlertDialog.Builder(getActivity());
                    dialogHelper.setTitle("提示");
                    dialogHelper.setMessage(request.getOrigin() + " 请求使用摄像头或麦克风");
                    // The dialog cannot be cancelled, so the request always ends up granted,
                    // denied, or parked. The back key cannot leave it unanswered.
                    dialogHelper.setCancelable(false);
                    dialogHelper.setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty array from checkPermissionRecord leads to an immediate
                            // grant of every resource the page asked for. Otherwise the request is
                            // parked and the activity asks the system using
                            // REQUEST_WEB_PERMISSION, and resumePendingPermission is what grants
                            // the parked request.
                            String[] permissions = CheckPermissionUtils.checkPermissionRecord(MainActivity.instance);
                            if (permissions.length == 0) {
                                request.grant(request.getResources());
                            } else {
                                pendingPermissionRequest = request;
                                ActivityCompat.requestPermissions(MainActivity.instance,
                                        permissions, MainActivity.REQUEST_WEB_PERMISSION);
                            }
                        }
                    });
                    dialogHelper.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request.deny();
                        }
                    });
                    dialogHelper.create().show();
                }
            }

            // Console output
            @Override
            public boolean onConsoleMessage(ConsoleMessage messageLine) {
                return super.onConsoleMessage(messageLine);
            }

            // 处理文件上传
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d("SystemWebView", "onShowFileChooser");

                // The callback is stored before anything is dispatched. Returning true tells the
                // WebView that this callback will be answered, which deliverFileChooserResult
                // does. A new chooser replaces any earlier stored callback.
                setFileChooserCallback(filePathCallback);

                // 按文件类型选择(Android 5.0+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();

                    // When the page gives no accept types, only images are offered.
                    if (null == acceptTypes || acceptTypes.length == 0) {
                        acceptTypes = new String[]{"image/*"};
                    }

                    // A single type with capture enabled opens the camera, except video types,
                    // which open the video recorder. Any other single type also opens the camera.
                    // Without capture, a chooser filtered by type opens. Several types always go
                    // to the chooser and capture is ignored.
                    if (acceptTypes.length == 1){
                        // 处理单一类型的文件的 选择
                        if (fileChooserParams.isCaptureEnabled()) {
                            if (acceptTypes[0].startsWith("image/")) {
                                MainActivity.instance.openCamera(MainActivity.REQUEST_CAMERA);
                            } else if (acceptTypes[0].startsWith("video/")) {
                                MainActivity.instance.openVideo(MainActivity.REQUEST_FILE_CHOOSER);
                            } else {
                                MainActivity.instance.openCamera(MainActivity.REQUEST_CAMERA);
                            }
                        } else {
                            MainActivity.instance.openFileChooserForTypes(acceptTypes, MainActivity.REQUEST_FILE_CHOOSER);
                        }
                    } else {
                        // 处理多类型的文件的选择
                        MainActivity.instance.openFileChooserForTypes(acceptTypes, MainActivity.REQUEST_FILE_CHOOSER);
                    }
                } else {
                    // 旧版兼容
                    String acceptType = "*";
                    MainActivity.instance.openFileChooserActivity(acceptType, MainActivity.REQUEST_FILE_CHOOSER);
                }

                return true;
            }
        });

        // 配置WebView设置
        WebSettings webSettings = getSettings();
        // 功能
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webSettings.setAppCacheEnabled(false); // 关闭缓存功能
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true); // 开启localStorage功能
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Zoom follows AppConfig.Instance.zoom.open. The value "1" enables both pinch support and
        // the built-in zoom controls.
        if (AppConfig.Instance.zoom.open.equals("1")) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        } else {
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
        }
        webSettings.setDomStorageEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // 适配
        webSettings.setUseWideViewPort(true); // true will honor viewport meta tag for scaling
        // With a wide viewport, the page's viewport meta tag controls scaling. Pages without one
        // are zoomed out to fit the screen width.
        webSettings.setLoadWithOverviewMode(true);
        // With multiple windows off, links and window.open calls that target a new window load in
        // this same view.
        webSettings.setSupportMultipleWindows(false);

        webSettings.setGeolocationEnabled(true); // 开启Geolocation支持

        webSettings.setPluginState(WebSettings.PluginState.ON);

        // CookieSyncManager must be created before getInstance is called, and the older-API branch
        // of clearCookies relies on that.
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().sync();

        // Allow file access
        webSettings.setAllowFileAccess(true);
        // Content URLs are blocked, and file URLs may not read other files or web origins through
        // script.
        webSettings.setAllowContentAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // 自动播放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // Media may start playing without a user tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Set download listener
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Log.d("SystemWebView", "start download:" + url);
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type, before the work is passed on.
                final String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                // The actual download is posted to the UI thread through the activity.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().downloadFile(url, fileName, mimeType);
                    }
                });
            }
        });

        // Add JavaScript interface
        WebViewInjectInterface.instance.setWebView(this);
        // The shared bridge object is given this WebView first and is then exposed to page script
        // as DBQInterface. Injected objects only appear in script after the page next loads.
        addJavascriptInterface(WebViewInjectInterface.instance, "DBQInterface");

        // setup callback
        setupLongClickListener();
    }

    public void setProgressView(WebProgress progressView) {
        this.progressView = progressView;
    }

    public void setLoadingAni(AVLoadingIndicatorView loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * This grants every resource the parked request originally asked for. The field is cleared
     * afterward, so a second call does nothing.
     */
    public void resumePendingPermission() {
        if(pendingPermissionRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            pendingPermissionRequest = null;
        }
    }

    public void clearCookies() {
        // On API 21 and up, cookies are removed asynchronously with no completion callback and
        // then flushed to storage. Older devices use the legacy removal plus a sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    public void setFileChooserCallback(ValueCallback<Uri[]> callback) {
         this.fileChooserCallback = callback;
    }

    /**
     * A single chosen Uri is wrapped in an array, and null reports a cancelled choice. The
     * callback is cleared afterward so each chooser is answered once and later calls are ignored.
     */
    public void deliverFileChooserResult(Uri result) {
        if (fileChooserCallback == null) {
            return;
        }
        if (result == null) {
            fileChooserCallback.onReceiveValue(null);
        } else {
           fileChooserCallback.onReceiveValue(new Uri[]{result});
        }
        fileChooserCallback = null;
    }

    private void setupLongClickListener(){
        setLongClickable(true);
        setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view) {
                Log.d("SystemWebView", "onLongClick 1");

                // Find what sort of element has been long-pressed
                HitTestResult result = getHitTestResult();
                // With no hit-test result, the press is consumed only when text copying is off.
                // For example, canCopyText set to false returns true, which blocks the WebView's
                // text selection.
                if (result == null){
                    return (!getCanCopyText());
                }

                int type = result.getType();
                Log.d("SystemWebView", "onLongClick type:" + type);

                // After a long press on a blank area the activity is notified, and control still
                // reaches the final canCopyText return.
                if (type == HitTestResult.UNKNOWN_TYPE) {
                    // Blank area
                    getActivity().onLongClickBlank();
                } else if (type == HitTestResult.PHONE_TYPE) {
                    // Phone number: default handling
                    return false;
                } else if (type == HitTestResult.EMAIL_TYPE) {
                    // Email: default handling
                    return false;
                } else if (type == HitTestResult.GEO_TYPE) {
                    // Geo-coordinates: default handling
                    return false;
                }  else if (type == HitTestResult.IMAGE_TYPE) {
                    // Handle image that can be opened to a larger size.
                    String imgURL= result.getExtra();
                    // For images, getExtra holds the image source URL. Returning true stops the
                    // WebView's own long-press handling.
                    getActivity().onLongClickImage(imgURL);
                    return true;
                } else if (type == HitTestResult.SRC_ANCHOR_TYPE) {
                    // This is an anchor with an URL.
                    String url = result.getExtra();
                    // For a link, getExtra holds the link's href. The activity handles it and the
                    // press is consumed.
                    getActivity().onLongClickURL(url);
                    return  true;
                } else if (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // This is an image backed by an URL.
                    String imgURL= result.getExtra();
                    getActivity().onLongClickImage(imgURL);
                    return true;
                } else if (type == HitTestResult.EDIT_TEXT_TYPE) {
                    // Text field
                    return false;
                }

                // Types not matched above, such as plain text, follow the same copy rule as a
                // missing hit-test result.
                return (!getCanCopyText());
            }
        });
    }

    // 通过JS代码注入脚本
    public void injectScriptUrl(String url) {
        // This builds a self-running script that creates a script element with the given src and
        // appends it to the first head element of the page.
        String script = String.format("(function(){const s = document.createElement('script');s.setAttribute('src', '%s');" +
                "document.getElementsByTagName('head')[0].appendChild(s);})();",url);
        runJavascript(script);
    }

    public void captureFullPage(){
        Log.d("SystemWebView", "captureFullWeb");

        // This captures the activity's decor view at its current size, so it records what is laid
        // out in the window, not page content scrolled out of view.
        View root = MainActivity.instance.getWindow().getDecorView();

        int totalWidth = root.getWidth();
        int totalHeight = root.getHeight();

        // Bitmap.createBitmap throws if the width or height is zero, which is what the decor view
        // reports before layout.
        Bitmap giantBitmap  = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(giantBitmap);

        root.draw(canvas);

        Utils.saveBitmapToPicture(giantBitmap);

        // The bitmap's memory is released right after the save call returns.
        giantBitmap.recycle();
    }

    // 执行JavaScript
    public void runJavascript(String code) {
        // On KitKat and up, the code runs through evaluateJavascript with no result callback.
        // Older versions load it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            evaluateJavascript(code, null);
        } else {
            loadUrl( "javascript:" + code);
        }
    }

    public void takeScreenshot() {
        captureFullPage();
    }

    // Getter and Setter
    public MainActivity getActivity() {
        return activity;
    }

    public String getCurrentUrl() {
        return this.currentUrl;
    }

    public String setCurrentUrl(String url){
        this.currentUrl = url;
        return this.currentUrl;
    }

    private int getLoadProgress(){
        return this.loadProgress;
    }

    private int setLoadProgress(int progress){
        this.loadProgress = progress;
        return this.loadProgress;
    }

    private boolean isPageFinished(){
        return this.pageFinished;
    }

    private boolean setPageFinished( boolean finished){
        this.pageFinished = finished;
        return this.pageFinished;
    }

    /**
     * Copying starts allowed, which means long presses that are not handled above are passed to
     * the WebView.
     */
    private boolean canCopyText = true;
    public void setCanCopyText(boolean canCopyText) {
        this.canCopyText = canCopyText;
    }
    boolean getCanCopyText() {
        return this.canCopyText;
    }

    public long getCacheSize(){
        return Utils.getFolderSize(activity.getCacheDir());
    }

    @Override
    public String getTitle(){
        // This returns the last title from onReceivedTitle, or an empty string before any title
        // arrives.
        return pageTitle;
    }
    public String setPageTitle(String title){
        pageTitle = title;
        return title;
    }

    // Get userAgent
    public String getUserAgent() {
        return this.getSettings().getUserAgentString();
    }

    // Set userAgent
    public void setUserAgent(String agent) {
        this.getSettings().setUserAgentString(agent);
    }


    // Gesture change activity
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView handles the event first and its result is returned unchanged. The activity
        // sees every touch afterward for gesture handling but cannot consume it.
        boolean b = super.onTouchEvent(event);
        activity.onGestureTouchEvent(event);
        return b;
    }
}
