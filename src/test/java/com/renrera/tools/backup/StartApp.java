/*
 * Holds a shared install helper and a runnable preview test. install registers a fake package with
 * Robolectric's ShadowPackageManager, backed by a temp APK whose bytes are its label, and
 * optionally adds a MAIN/LAUNCHER activity. start installs Notes and Clock, opens MainActivity,
 * and prints each row's label and package. It then draws the window into target/start.png.
 * GraphicsMode NATIVE makes that drawing produce real pixels.
 */
package com.renrera.tools.backup;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.renrera.tools.backup.model.AppInfo;
import com.renrera.tools.backup.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The start (see README): MainActivity in Robolectric with two sample apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Installs a sample package with a small APK file. */
    public static File install(String packageName, String label, boolean launchable) throws Exception {
        File apk = File.createTempFile(label, ".apk");
        // Writing the label as content gives the backup test distinct bytes to compare.
        Files.write(apk.toPath(), label.getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.sourceDir = apk.getPath();
        // loadLabel returns this, so it becomes the row's name. versionName stays null, so the
        // details read "null".
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Must happen before MainActivity starts, because onCreate reads the package list only
        // once.
        packageManager.installPackage(info);
        if (launchable) {
            // The open test asserts this package-plus-.MainActivity class name.
            ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
            packageManager.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // Without this filter getLaunchIntentForPackage returns null, as it does for Clock.
            packageManager.addIntentFilterForActivity(main, filter);
        }
        return apk;
    }

    @Test
    public void start() throws Exception {
        install("com.example.notes", "Notes", true);
        install("com.example.clock", "Clock", false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.lv_apps);
        for (int i = 0; i < list.getCount(); i++) {
            AppInfo app = (AppInfo) list.getItemAtPosition(i);
            System.out.println(app.getAppName() + "  " + app.getPackageName());
        }
        View window = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setupActivity; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
