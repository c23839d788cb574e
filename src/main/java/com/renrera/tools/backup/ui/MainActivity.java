/*
 * Builds the start screen by querying the installed packages and wrapping each in an AppInfo. The
 * list goes to an AppListAdapter set on the lv_apps ListView, and a row tap only asks that adapter
 * to rebind. backupDirPath is a mutable static read elsewhere, which the tests overwrite before
 * the activity starts.
 */
package com.renrera.tools.backup.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renrera.tools.backup.R;
import com.renrera.tools.backup.model.AppInfo;
import com.renrera.tools.backup.ui.apps.AppListAdapter;

import java.util.ArrayList;
import java.util.List;

/** The start: lists every installed app. */
public class MainActivity extends AppCompatActivity {
    /**
     * Evaluated once when the class loads, as the external storage root plus /AppBackup.
     * Reassigning it points later backups elsewhere.
     */
    public static String backupDirPath = Environment.getExternalStorageDirectory() + "/AppBackup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PackageManager packageManager = getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        // Flag 0 asks for no optional parts; packageName, applicationInfo and versionName are
        // filled anyway.
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            apps.add(new AppInfo(packageManager, packageInfo));
        }
        // Final because the anonymous listener below captures it.
        final AppListAdapter adapter = new AppListAdapter(this, apps);
        ListView listView = (ListView) findViewById(R.id.lv_apps);
        listView.setAdapter(adapter);
        // The adapter colours the checked row only when it binds.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
