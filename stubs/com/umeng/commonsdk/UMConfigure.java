// Stand-in for the Umeng analytics SDK's UMConfigure, which no registry serves here:
// it logs the configuration; no data is collected or sent.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static final String TAG = "UMConfigure";
    private static boolean logEnabled = false;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Ignores context and pushSecret, unlike Umeng's init.
     */
    public static void init(Context context, int type, String pushSecret) {
        if (logEnabled) {
            Log.i(TAG, "init deviceType:" + type);
        }
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
