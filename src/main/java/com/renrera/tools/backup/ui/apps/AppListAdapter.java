/*
 * Shows a list of installed apps, one row each with icon, name and package name, and a per-row
 * popup menu for details, uninstall, backup, share and open. getView binds rows through a recycled
 * view holder and wires each row's more button to a freshly built PopupMenu. That menu reports to
 * one shared MoreMenuListener, whose position is set just before the menu is shown. Backup needs a
 * storage permission request first: the chosen row is kept in selectedPosition, and backupApp
 * copies the apk on an IO thread behind a loading dialog.
 */
package com.renrera.tools.backup.ui.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrera.dialog.util.DialogHelper;
import com.renrera.tools.backup.R;
import com.renrera.tools.backup.model.AppInfo;
import com.renrera.tools.backup.ui.MainActivity;
import com.renrera.tools.backup.util.AppFileHelper;
import com.cn.baselib.ui.BaseClickListener;
import com.cn.baselib.utils.FileUtils;
import com.cn.baselib.utils.ToastUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class AppListAdapter extends BaseAdapter {
    private Context context;
    private List<AppInfo> apps;
    private LayoutInflater inflater;
    /**
     * Replaced by a new PopupMenu on every more-button click, so it always holds the menu for the
     * row clicked last.
     */
    private PopupMenu popupMenu;

    /**
     * A single listener instance serves every row; its position is overwritten on each click, so a
     * menu item acts on the row whose more button was pressed last.
     */
    private MoreMenuListener moreMenuListener = new MoreMenuListener();

    /**
     * Carries the row index across the asynchronous permission request, from
     * requestStoragePermission to backupApp.
     */
    private int selectedPosition;

    public AppListAdapter(Context context, List<AppInfo> apps) {
        this.apps = apps;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        AppItemViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is stored as the tag; otherwise the holder is read back from the recycled view's
        // tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_app_list, parent, false);
            holder = new AppItemViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (AppItemViewHolder) view.getTag();
        }
        holder.setPosition(position);
        AppInfo appInfo = apps.get(position);
        holder.nameView.setText(appInfo.getAppName());
        holder.iconView.setImageDrawable(appInfo.getIcon());
        holder.packageNameView.setText(apps.get(position).getPackageName());

        // A new click listener is set on every bind, so a recycled row never keeps a listener that
        // captured an older position.
        holder.moreButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onClicked(View v) {
                // The menu must be built before the position is recorded and before show, because
                // show runs on the popupMenu that showMoreMenu has just assigned.
                showMoreMenu(v);
                moreMenuListener.setPosition(position);
                popupMenu.show();
            }
        });

        // Hides the divider under the last row only; for 5 apps, position 4 gets INVISIBLE and
        // positions 0 to 3 get VISIBLE.
        if (position == apps.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Assumes the parent is a ListView, because the background depends on that list's
        // checked-item state.
        updateItemBackground((ListView) parent, position, view);
        return view;
    }

    private void showMoreMenu(View anchor) {
        popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_item_more, popupMenu.getMenu());
        // Force the popup menu to show item icons
        try {
            // Reads the PopupMenu's private mPopup field by reflection to turn on icon display.
            // Any exception is swallowed, so the menu still opens, possibly without icons.
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper helper = (MenuPopupHelper) field.get(popupMenu);
            helper.setForceShowIcon(true);
        } catch (Exception e) {

        }
        popupMenu.setOnMenuItemClickListener(moreMenuListener);
    }

    private void requestStoragePermission(int position) {
        selectedPosition = position;
        // Asks for the storage permission group under REQUEST_CODE_STORAGE. The result arrives in
        // permissionListener, which starts the backup on success.
        AndPermission.with(context).requestCode(REQUEST_CODE_STORAGE).callback(permissionListener)
                .permission(Permission.STORAGE)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // Shows the library's rationale dialog; its cancel button runs
                        // permissionDeniedListener.
                        AndPermission.rationaleDialog(context, rationale)
                                .setNegativeButton(android.R.string.cancel, permissionDeniedListener).show();
                    }
                }).start();
    }

    /**
     * Shared by the rationale dialog and the settings dialog: it dismisses the dialog and shows a
     * long toast.
     */
    private DialogInterface.OnClickListener permissionDeniedListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Toast.makeText(context, "未授予相机权限或存储权限！无法使用该功能", Toast.LENGTH_LONG).show();
        }
    };

    private int REQUEST_CODE_STORAGE = 500;

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
            // Only results carrying this adapter's request code lead to a backup.
            if (requestCode == REQUEST_CODE_STORAGE) {
                backupApp();
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            if (requestCode == REQUEST_CODE_STORAGE) {
                // The settings dialog appears only when a permission was denied permanently; an
                // ordinary denial does nothing more here.
                if (AndPermission.hasAlwaysDeniedPermission(context, deniedPermissions)) {
                    AndPermission.defaultSettingDialog(context)
                            .setNegativeButton(android.R.string.cancel, permissionDeniedListener).show();
                }
            }
        }
    };

    /**
     * Copies the apk of the app at selectedPosition into MainActivity.backupDirPath, naming the
     * target after its package name plus ".apk". For example, package a.b becomes
     * backupDir/a.b.apk.
     */
    private void backupApp() {
        final Dialog dialog = DialogHelper.createLoadingDialog(context, "正在备份");
        dialog.setCancelable(false);
        final String appPath = AppFileHelper.getApkPath(context, apps.get(selectedPosition).getPackageName());
        final File appFile = new File(appPath);
        final String backupDir = MainActivity.backupDirPath;
        // If the backup directory cannot be created, an error toast is shown and the dialog never
        // opens.
        if (!FileUtils.ensureDir(new File(backupDir))) {
            ToastUtils.showError(context, "无法创建备份目录");
        } else {
            dialog.show();
            // The copy starts at least 600 ms after the non-cancelable dialog appears. It runs on
            // Schedulers.io(), and its result is delivered on the main thread.
            Observable.just(new File(backupDir, apps.get(selectedPosition).getPackageName() + ".apk")).delay(600L, TimeUnit.MILLISECONDS)
                    .map(new Func1<File, Boolean>() {
                        @Override
                        public Boolean call(File file) {
                            // The target file in the backup directory and the installed apk file
                            // are passed to FileUtils.copyFile; its boolean result decides which
                            // toast onNext shows.
                            return FileUtils.copyFile(file, appFile);
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    dialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    // On error the dialog is closed and the stack trace printed, with no toast.
                    dialog.dismiss();
                    e.printStackTrace();
                }

                @Override
                public void onNext(Boolean result) {
                    if (result) {
                        // Uses the application context for the toasts because they appear after
                        // the asynchronous copy has finished.
                        ToastUtils.showSuccess(context.getApplicationContext(), "成功备份到" + backupDir + "目录");
                    } else {
                        ToastUtils.showError(context.getApplicationContext(), "备份失败");
                    }
                }
            });
        }
    }

    private void updateItemBackground(ListView listView, int position, View view) {
        int colorRes;
        // Checked rows get the selected colour resource and all other rows the normal one, so a
        // recycled view never keeps an old highlight.
        if (listView.isItemChecked(position)) {
            colorRes = R.color.colorItemSelected;
        } else {
            colorRes = R.color.colorItemNormal;
        }
        Drawable drawable = context.getResources().getDrawable(colorRes);
        view.setBackground(drawable);
    }

    private class AppItemViewHolder {
        ImageView iconView;
        AppCompatImageView moreButton;

        TextView nameView;
        TextView packageNameView;
        View divider;
        int position;

        private AppItemViewHolder(View itemView) {
            nameView = itemView.findViewById(R.id.tv_app_name);
            iconView = itemView.findViewById(R.id.imv_item_app_list);
            // The package name is written into the view whose id is tv_app_size.
            packageNameView = itemView.findViewById(R.id.tv_app_size);
            moreButton = itemView.findViewById(R.id.imv_more);
            divider = itemView.findViewById(R.id.line_bottom);
        }

        void setPosition(int position) {
            this.position = position;
        }
    }

    private class MoreMenuListener implements PopupMenu.OnMenuItemClickListener {
        int position;

        private void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_app_info) {
                DialogHelper.showMessageDialog(context, "应用详情", apps.get(position).getDetails());
            } else if (id == R.id.action_unInstall) {
                AppFileHelper.uninstallApp(context, apps.get(position).getPackageName());
            } else if (id == R.id.action_backup) {
                // Backup does not start right away; it waits for the asynchronous permission
                // result.
                requestStoragePermission(position);
            } else if (id == R.id.action_share) {
                String path = AppFileHelper.getApkPath(context, apps.get(position).getPackageName());
                AppFileHelper.shareApk(context, path);
            } else if (id == R.id.action_open) {
                AppFileHelper.openApp(context, apps.get(position).getPackageName());
            }
            return true;
        }
    }
}
