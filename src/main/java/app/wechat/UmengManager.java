/*
 * Starts Umeng analytics with logging on for a phone device type and stores the activity. init
 * must run first, since both resume methods pass that activity to MobclickAgent.onResume.
 */
package app.wechat;

import com.myapp.app.MainActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class UmengManager {

    public static MainActivity mainActivity;

    public static void init(MainActivity activity) {
        //友盟初始化
        mainActivity = activity;
        UMConfigure.setLogEnabled(true);
        UMConfigure.init(mainActivity, UMConfigure.DEVICE_TYPE_PHONE, "");

    }

    public static void resumeSession() {
        MobclickAgent.onResume(mainActivity);
    }

    public static void resumeTracking() {
        MobclickAgent.onResume(mainActivity);
    }
}
