// Stand-in for the Umeng analytics SDK's MobclickAgent, which no registry serves here:
// it only logs the session resume (when Umeng logging is on); nothing is sent.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

public class MobclickAgent {
    public static void onResume(Context context) {
        if (UMConfigure.isLogEnabled()) {
            Log.i("MobclickAgent", "onResume: " + (context == null ? "null" : context.getClass().getName()));
        }
    }
}
