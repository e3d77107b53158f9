/*
 * Settings screen that shows the app's version and starts an update check when the version row is
 * tapped. On Android O and later the check needs permission to install unknown apps; without it
 * the user is sent to the system settings page with request code 500, and onActivityResult repeats
 * the permission check when that page returns. Older versions check for updates directly.
 */
package com.galbetro.totalcontrol.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.imaging.FileUtils;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.imaging.ToastUtils;

public class SettingsActivity extends BaseActivity {

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        context = this;
        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context, R.color.colorPrimary));
        TextView softwareVersion = findViewById(R.id.setting_software_version_txt);
        softwareVersion.setText(getVersionText());
    }

    /**
     * Prefixes the installed versionName with the version_v string, falling back to "1.0" if the
     * package manager cannot find this package.
     */
    private String getVersionText() {
        String versionText;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText = getString(R.string.version_v) + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionText = getString(R.string.version_v) + "1.0";
        }
        return versionText;
    }

    /**
     * Bound from the layout; the language row only shows the simplified_chinese toast.
     */
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.setting_back_txt) {
            finish();
        } else if (vId == R.id.setting_language_ll) {
            ToastUtils.showToast(context, R.string.simplified_chinese);
        } else if (vId == R.id.setting_software_version_ll) {
            checkInstallAndUpdate();
        }
    }

    private void checkInstallAndUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canRequestInstall = getPackageManager().canRequestPackageInstalls();
            if (canRequestInstall) {
                FileUtils.checkUpdate(this, false, false);
            } else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 500);
                ToastUtils.showToast(context, R.string.not_install_permission);
            }
        } else {
            FileUtils.checkUpdate(this, false, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("SettingsActivity", "requestCode:" + requestCode + ",resultCode:" + resultCode);
        // 500: 从安装未知应用权限设置页返回
        if (requestCode == 500) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean canRequestInstall = getPackageManager().canRequestPackageInstalls();
                if (canRequestInstall) {
                    FileUtils.checkUpdate(this, false, false);
                } else {
                    ToastUtils.showToast(context, R.string.not_install_permission);
                }
            } else {
                FileUtils.checkUpdate(this, false, false);
            }
        }
    }
}
