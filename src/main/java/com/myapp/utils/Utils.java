/*
 * Static helpers behind the app's native features: button actions, QR scanning and decoding,
 * sharing text and images, the clipboard, toasts, and HTTP and file reads. Most of them reach the
 * UI through the static MainActivity.instance and report to the page through
 * WebViewInjectInterface.instance, so both must be set before these methods run. Anything that
 * downloads runs on a new thread. Results come back either through runOnUiThread, or by storing
 * them in a static field and sending an empty message to MainActivity's handler (1 for a QR
 * result, 3 for a batch of shared images).
 */
package com.myapp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.myapp.app.MainActivity;
import com.myapp.wrap.config.AppConfig;
import com.myapp.wrap.config.ButtonItem;
import com.myapp.wrap.webview.WebViewInjectInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public class Utils {

    /** 长按图片识别 / 扫码得到的二维码内容，handler 消息 1 读取 */
    public static String QRCodeResult;

    /** 扫码的来源（"js" 时结果回调给网页） */
    private static String scanFrom = "";

    /** 多图分享：已下载并保存的图片 */
    private static final ArrayList<Uri> shareImgUris = new ArrayList<Uri>();

    /**
     * 执行按钮动作
     */
    public static void doBtnAction(Activity activity, ButtonItem item, String from) {
        // The main activity is read once. Most cases act on its web view or its views, while "5",
        // "9" and "1001" use only the activity that was passed in.
        MainActivity main = MainActivity.instance;
        // A null action becomes empty and falls to the default case, so it does nothing, just like
        // any code that is not listed.
        String action = item.action == null ? "" : item.action;
        Log.i("Utils", "doBtnAction action:" + action + " from:" + from);
        switch (action) {
            case "1":
                // 首页
                main.loadUrl(AppConfig.Instance.appUrl);
                break;
            case "2":
                // 前进
                if (main.webView.canGoForward()) {
                    main.webView.goForward();
                }
                break;
            case "3":
                // 后退
                if (main.webView.canGoBack()) {
                    main.webView.goBack();
                }
                break;
            case "4":
                // 刷新
                main.webView.reload();
                break;
            case "5":
                // 扫码
                scanFrom = from;
                new IntentIntegrator(activity).initiateScan();
                break;
            case "9":
                // 系统分享
                systemShareText(activity, item.msg, item.msg + item.url);
                break;
            case "12":
                // 清除缓存
                main.clearCache();
                safeShowToast(activity, "清除缓存成功");
                break;
            case "98":
                // 显示/隐藏底部栏
                if (main.bottomNav != null) {
                    // Only VISIBLE counts as shown, so a bar that is INVISIBLE becomes VISIBLE
                    // rather than GONE.
                    main.bottomNav.setVisibility(main.bottomNav.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                break;
            case "99":
                // 开关左边栏
                if (main.drawerLayout != null) {
                    if (main.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        // The false argument means the drawer closes or opens without animation.
                        main.drawerLayout.closeDrawer(GravityCompat.START, false);
                    } else {
                        main.drawerLayout.openDrawer(GravityCompat.START, false);
                    }
                }
                break;
            case "1000":
                // 打开链接
                main.loadUrl(item.url);
                break;
            case "1001":
                // 系统浏览器打开
                doOpenWeb(activity, item.url);
                break;
            case "1002":
                // 退出
                if ("1".equals(AppConfig.Instance.exit.clearCookie)) {
                    main.webView.clearCookies();
                }
                activity.finish();
                break;
            default:
                break;
        }
    }

    /**
     * 扫码结果，MainActivity.onActivityResult 先调用；是扫码结果时返回 true
     */
    public static boolean onScanResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that do not belong to the scanner, so
        // those results are left to the caller.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            return false;
        }
        String contents = result.getContents();
        Log.i("Utils", "onScanResult:" + contents);
        // Null contents still count as handled: the method returns true and notifies nobody.
        if (contents != null) {
            // scanFrom is not reset after use, so it keeps this routing until the next "5" action
            // sets it again.
            if ("js".equals(scanFrom)) {
                WebViewInjectInterface.instance.sendScanCallback(contents);
            } else {
                QRCodeResult = contents;
                MainActivity.instance.handler.sendEmptyMessage(1);
            }
        }
        return true;
    }

    /**
     * 任意线程显示 Toast
     */
    public static void safeShowToast(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        // The toast is shown directly on the main thread. From any other thread the same call is
        // posted to the main looper, so it may appear after this method has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private static ClipboardManager getClipboardManager() {
        // Every clipboard helper goes through this method, so MainActivity.instance must be set
        // first.
        return (ClipboardManager) MainActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void copyToClipboard(String content) {
        getClipboardManager().setPrimaryClip(ClipData.newPlainText("text", content));
    }

    public static String getClipBoardText() {
        ClipboardManager cm = getClipboardManager();
        // The result is null rather than empty when there is no clip, when the clip has no items,
        // or when its first item has no text.
        if (!cm.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    public static void clearClipboard() {
        ClipboardManager cm = getClipboardManager();
        // clearPrimaryClip exists only from API 28. Older versions overwrite the clip with empty
        // text instead, so getClipBoardText then returns "" and not null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cm.clearPrimaryClip();
        } else {
            cm.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    /**
     * 用系统浏览器打开网页
     */
    public static void doOpenWeb(Activity activity, String url) {
        try {
            // An url that no installed app can open throws ActivityNotFoundException, which is
            // caught and shown as a toast instead of crashing.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            safeShowToast(activity, "未找到可用的浏览器");
        }
    }

    /**
     * 下载图片（阻塞），data: 链接直接解码
     */
    public static Bitmap downloadBitmap(String url) {
        // This is a blocking network call, so the callers in this class run it on worker threads.
        // Any failure, including a null url, ends in the catch and returns null.
        try {
            if (url.startsWith("data:")) {
                // Everything after the first comma is decoded as Base64, so
                // "data:image/png;base64,AAAA" decodes "AAAA"; the media type is not read.
                byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            HttpURLConnection conn = openGet(url);
            try {
                InputStream in = conn.getInputStream();
                // decodeStream returns null for content that is not an image, and callers treat
                // that the same as a failed download.
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                return bmp;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e("Utils", "downloadBitmap fail:" + url);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 系统分享文本
     */
    public static void systemShareText(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The callback to the page fires as soon as the chooser has been launched, not when the
        // user finishes sharing.
        activity.startActivity(Intent.createChooser(intent, "分享"));
        WebViewInjectInterface.instance.sendShareCallback();
    }

    /**
     * 系统分享图片：下载、保存、分享
     */
    public static void systemShareImg(final Activity activity, final String imgUrl) {
        // The download runs on a new thread, and saving and sharing then move back to the UI
        // thread. A failed save returns quietly because saveBitmapToPicture has already shown a
        // toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = downloadBitmap(imgUrl);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bmp == null) {
                            safeShowToast(activity, "图片下载失败");
                            return;
                        }
                        Uri uri = saveBitmapToPicture(bmp);
                        if (uri == null) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // This lets the app the user picks read the saved MediaStore uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(intent, "分享"));
                        WebViewInjectInterface.instance.sendShareImgCallback();
                    }
                });
            }
        }).start();
    }

    /**
     * 系统分享多图：后台下载，完成后 handler 消息 3 → onShareDownloadImgs
     */
    public static void shareMultipleImg(final Activity activity, final String[] urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // Failed downloads and failed saves are skipped, so fewer images than urls may be
                // shared. Every entry in urls must be non-null, since trim is called on it.
                for (String url : urls) {
                    Bitmap bmp = downloadBitmap(url.trim());
                    if (bmp == null) {
                        continue;
                    }
                    Uri uri = saveBitmapToPicture(bmp);
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
                // The list is replaced as a whole while its lock is held, so onShareDownloadImgs
                // sees either the old batch or the new one, never a mix of both.
                synchronized (shareImgUris) {
                    shareImgUris.clear();
                    shareImgUris.addAll(uris);
                }
                // The message is sent even when every download failed; the empty list then leads
                // to the failure toast in onShareDownloadImgs.
                MainActivity.instance.handler.sendEmptyMessage(3);
            }
        }).start();
    }

    public static void onShareDownloadImgs() {
        ArrayList<Uri> uris;
        synchronized (shareImgUris) {
            // The list is copied while the lock is held, so the intent can be built from the copy
            // after the lock is released.
            uris = new ArrayList<Uri>(shareImgUris);
        }
        if (uris.isEmpty()) {
            safeShowToast(MainActivity.instance, "图片下载失败");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainActivity.instance.startActivity(Intent.createChooser(intent, "分享"));
        WebViewInjectInterface.instance.sendShareMultipleImgCallback();
    }

    /**
     * 保存图片到相册，返回图片 Uri（失败为 null）
     */
    public static Uri saveBitmapToPicture(Bitmap bmp) {
        try {
            String name = "IMG_" + System.currentTimeMillis();
            // insertImage returns the new item's uri as a string, or null when the insert fails.
            // This method can run on a worker thread (shareMultipleImg calls it once per image),
            // which is why its toasts go through safeShowToast.
            String url = MediaStore.Images.Media.insertImage(MainActivity.instance.getContentResolver(), bmp, name, name);
            if (url != null) {
                safeShowToast(MainActivity.instance, "已保存到相册");
                return Uri.parse(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        safeShowToast(MainActivity.instance, "保存失败");
        return null;
    }

    /**
     * 识别图片中的二维码，结果放入 QRCodeResult 后发 handler 消息 1
     */
    public static void decodeQRCodeFromUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    // A failed download returns null, so the next call throws; the catch turns
                    // that into a null result.
                    Bitmap bmp = downloadBitmap(url);
                    int width = bmp.getWidth();
                    int height = bmp.getHeight();
                    // Holds one ARGB int per pixel, row by row with a stride of width, so a 300 by
                    // 300 image needs 90000 ints; RGBLuminanceSource turns these into grey levels
                    // for the reader.
                    int[] pixels = new int[width * height];
                    bmp.getPixels(pixels, 0, width, 0, 0, width, height);
                    RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                    Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
                    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                    text = result.getText();
                } catch (Exception e) {
                    Log.e("Utils", "decodeQRCode fail:" + e);
                }
                // Message 1 is sent even when decoding failed, and in that case QRCodeResult is
                // null.
                QRCodeResult = text;
                MainActivity.instance.handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * 读取 AndroidManifest 中 application 的 meta-data
     */
    public static String getMeta(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(name);
            // Meta-data that is not a string is returned as text, so the integer 5 becomes "5" and
            // the boolean true becomes "true".
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String httpGetString(String url) throws Exception {
        HttpURLConnection conn = openGet(url);
        try {
            int code = conn.getResponseCode();
            // Only 2xx responses are accepted; a 304 or a 404, for example, throws with the code
            // and the url in the message.
            if (code < 200 || code >= 300) {
                throw new IOException("http " + code + ": " + url);
            }
            // readString closes the stream itself, and the finally block then disconnects even
            // when an error occurs.
            return readString(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    public static String readFileString(File file) {
        try {
            // Any failure, such as a missing file, gives null; the stream is closed inside
            // readString.
            return readString(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readAssetString(Context context, String path) {
        try {
            return readString(context.getAssets().open(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 文件夹大小（字节）
     */
    public static long getFolderSize(File file) {
        // A null or missing path counts as 0, and a plain file returns its own length, so this
        // also works on a single file.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for a directory it cannot read, and such a directory counts as 0.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static HttpURLConnection openGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        // Connect and read each time out after 15 seconds. The connection is actually opened
        // later, on the first getResponseCode or getInputStream call.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn;
    }

    /** 读完并关闭流，UTF-8 文本 */
    private static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is read in 8 KB chunks until read returns -1, and the bytes are decoded
            // as UTF-8 only at the end, so a multibyte character split across two chunks stays
            // intact.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
