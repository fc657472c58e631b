// Stand-in for the X5 (Tencent TBS) engine's web view, which cannot be had here:
// a plain android.webkit.WebView; the app shows every page in CustomWebView, so this is never the page's view.
package app.webview;

import android.content.Context;
import android.webkit.WebView;

public class AppInitializer extends WebView {

    public AppInitializer(Context context) {
        super(context);
    }
}
