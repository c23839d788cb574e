/*
 * Robolectric tests that drive MainActivity's list with Notes (launchable, with a temp APK) and
 * Clock (no launcher activity) installed. Each test opens a row's overflow popup through pick and
 * chooses a menu index: 0 details, 1 uninstall, 2 backup, 3 share, 4 open. It then checks dialogs,
 * started intents, toasts or copied files. setUp points the static backupDirPath at a fresh temp
 * folder so runs don't share output.
 */
package com.renrera.tools.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.renrera.tools.backup.ui.MainActivity;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppListAdapterTest {
    // Rows: this app, NOTES, then Clock, which has no launch activity.
    private static final String NOTES = "com.example.notes";
    private File apk;
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        apk = StartApp.install(NOTES, "Notes", true);
        StartApp.install("com.example.clock", "Clock", false);
        MainActivity.backupDirPath = Files.createTempDirectory("backup").toString();
        // setupActivity runs create, start and resume, so the list rows exist as children.
        activity = Robolectric.setupActivity(MainActivity.class);
        list = (ListView) activity.findViewById(R.id.lv_apps);
    }

    /**
     * Clicks the row's more icon and picks menu entry index from the popup's ListView. Idling the
     * main looper then runs any posted work.
     */
    private void pick(int row, int index) {
        list.getChildAt(row).findViewById(R.id.imv_more).performClick();
        ((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Permission.STORAGE);
    }

    /** Lets the delayed copy's result reach the main thread. */
    private String awaitToast() throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, idling the main looper each pass so
        // a toast posted by the background copy can arrive.
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsEveryAppHidesLastDividerAndColoursTappedRow() {
        // Three rows: this app plus the two samples. Only the last row hides its bottom divider.
        assertEquals(3, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.line_bottom).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.line_bottom).getVisibility());
        // The listener calls notifyDataSetChanged, and idling lets the rebind apply the selected
        // colour.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getResources().getColor(R.color.colorItemSelected),
                ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void detailsShowsTheAppsFacts() {
        pick(1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用详情", shadowOf(dialog).getTitle());
        // The message carries sourceDir, which StartApp set to the temp APK path.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(apk.getPath()));
    }

    @Test
    public void uninstallAsksForThePackage() {
        pick(1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals(Uri.parse("package:" + NOTES), intent.getData());
    }

    @Test
    public void backupCopiesTheApkWhenStorageIsGranted() throws Exception {
        grantStorage();
        pick(1, 2);
        // The loading dialog must be up while the copy runs and gone once the toast shows.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("成功备份到" + MainActivity.backupDirPath + "目录", awaitToast());
        // The backup file is named after the package plus .apk and must match the source byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                Files.readAllBytes(new File(MainActivity.backupDirPath, NOTES + ".apk").toPath()));
        assertFalse(loading.isShowing());
    }

    @Test
    public void backupDeniedForGoodOffersSettingsWhoseCancelToasts() {
        pick(1, 2);
        // AndPermission checks for a rationale, then asks; the user denies for good.
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup()
                .get().onRequestPermissionsResult(0, Permission.STORAGE, new int[]{-1, -1});
        // button2 is the dialog's negative button, which cancels instead of opening settings.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未授予相机权限或存储权限！无法使用该功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupToastsWhenTheFolderCannotBeMadeOrTheCopyFails() throws Exception {
        grantStorage();
        // The parent is the APK, a regular file, so the folder cannot be made and no loading
        // dialog appears.
        MainActivity.backupDirPath = new File(apk, "backup").getPath();
        pick(1, 2);
        assertEquals("无法创建备份目录", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity.backupDirPath = Files.createTempDirectory("backup").toString();
        // Without a reset, awaitToast would return the earlier toast at once.
        ShadowToast.reset();
        // With the source gone the copy fails and reports backup failure.
        assertTrue(apk.delete());
        pick(1, 2);
        assertEquals("备份失败", awaitToast());
    }

    @Test
    public void shareOffersTheApkInAChooser() {
        pick(1, 3);
        // The chooser holds the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(apk), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openStartsTheLaunchActivityOrToastsWithoutOne() {
        pick(1, 4);
        assertEquals(NOTES + ".MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Row 2 is Clock, which has no launch activity, so nothing starts and a toast appears.
        pick(2, 4);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("无法打开该应用", ShadowToast.getTextOfLatestToast());
    }
}
