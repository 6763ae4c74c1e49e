// Stand-in for the push SDK's com.pushwoosh.internal.utils.f (not available): a(), the
// precondition for adding vibration, here that the app holds the VIBRATE permission.
package com.pushwoosh.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class f {
    public static boolean a() {
        Context context = AndroidPlatformModule.getManagerProvider().getContext();
        return context != null
                && context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
    }
}
