/*
 * Handler that dispatches messages by their what code. The codes cover QR results, WeChat image
 * and auth steps, shared image downloads, and the MainActivity contact and IP callbacks. It holds
 * the activity only through a WeakReference.
 */
package sharing.ui;

import app.wechat.WeChatManager;

import android.os.Handler;
import android.os.Message;

import com.myapp.app.MainActivity;
import com.myapp.utils.Utils;
import com.myapp.wrap.config.AppConfig;

import java.lang.ref.WeakReference;

public class MainHandler extends Handler {
    public WeakReference<MainActivity> activityRef;

    public MainHandler(MainActivity activity) {
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // The activity may already have been collected and come back null; only case 1 uses it,
        // while cases 6 and 7 use MainActivity.instance.
        MainActivity activity = this.activityRef.get();
        switch (msg.what) {

            // Reads the QR text from Utils.QRCodeResult. Null or empty text shows a failure toast;
            // otherwise a qecodeOpenWeb value of "1" opens it with Utils.doOpenWeb, and any other
            // value loads it in the activity.
            case 1:
                String QRCodeResult = Utils.QRCodeResult;
                if (QRCodeResult == null || QRCodeResult.isEmpty()) {
                    Utils.safeShowToast(activity, "二维码识别失败");
                    return;
                } else if (AppConfig.Instance.longPress.qecodeOpenWeb.equals("1")) {
                    Utils.doOpenWeb(activity, QRCodeResult);
                    return;
                } else {
                    activity.loadUrl(QRCodeResult);
                    return;
                }

            case 2:
                WeChatManager.onDownloadImg();
                return;
            case 3:
                Utils.onShareDownloadImgs();
                return;
            case 4:
                WeChatManager.sendAuthResult();
                return;
            // Code 5 and any unknown code are ignored.
            case 5:
            default:
                return;
            case 6:
                MainActivity.instance.onGetAllContacts();
                return;
            case 7:
                MainActivity.instance.onGetIP();
                return;
        }
    }
}
