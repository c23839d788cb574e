/*
 * Snapshots one installed package for the app list: the label and icon are loaded through the
 * PackageManager at construction, alongside the package name and a three-line details text.
 * Nothing changes after construction; only getters follow.
 */
package com.renrera.tools.backup.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/** An installed app as the list shows it, with the text of its details dialog. */
public class AppInfo {
    private String appName;
    private Drawable icon;
    private String packageName;
    private String details;

    public AppInfo(PackageManager packageManager, PackageInfo packageInfo) {
        appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        icon = packageInfo.applicationInfo.loadIcon(packageManager);
        packageName = packageInfo.packageName;
        // Built once from the package name, versionName and sourceDir. A null versionName is
        // joined as the text "null".
        details = "包名：" + packageName + "\n版本：" + packageInfo.versionName
                + "\n安装包：" + packageInfo.applicationInfo.sourceDir;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDetails() {
        return details;
    }
}
