/*
 * Finds which of the camera and microphone permissions the app has not yet been granted, and
 * returns them as an array that can go straight into a permission request; an empty array means
 * both are already granted.
 */
package com.myapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissionUtils {

    /** 网页音视频需要的权限 */
    private static final String[] RECORD_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * 返回尚未授权的相机 / 麦克风权限
     */
    public static String[] checkPermissionRecord(Activity activity) {
        List<String> denied = new ArrayList<String>();
        for (String permission : RECORD_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // The order follows RECORD_PERMISSIONS, so camera comes before audio whenever both are
        // missing.
        return denied.toArray(new String[0]);
    }
}
