/*
 * Stateless static helpers that turn a package name or APK path into system actions. They look up
 * an APK path, open the uninstall screen, offer the APK through a share chooser, or start the
 * app's launcher activity.
 */
package com.renrera.tools.backup.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cn.baselib.utils.ToastUtils;

import java.io.File;

/** Finds an installed app's APK and hands it, or the app, to the system. */
public class AppFileHelper {

    public static String getApkPath(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields null, which shareApk cannot take: new File(null) throws.
            return null;
        }
    }

    public static void uninstallApp(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    public static void shareApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // Wrapping the intent in a chooser lets the user pick a target each time; the test reads
        // the inner intent from EXTRA_INTENT.
        context.startActivity(Intent.createChooser(intent, "分享"));
    }

    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package has no MAIN/LAUNCHER activity, like the Clock sample, so a toast
        // replaces the launch.
        if (intent == null) {
            ToastUtils.showError(context, "无法打开该应用");
        } else {
            context.startActivity(intent);
        }
    }
}
