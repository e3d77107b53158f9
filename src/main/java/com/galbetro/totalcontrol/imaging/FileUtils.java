package com.galbetro.totalcontrol.imaging;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.views.DownloadDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 检查更新：向更新服务器查询最新版本，比已安装的新时弹出DownloadDialog下载安装
 */
public class FileUtils {

    /**
     * The update server; a run points it elsewhere with -DupdateServer=http://host:port.
     */
    public static String updateServer = System.getProperty("updateServer", "https://updates.example");

    /**
     * @param quiet true for the check on start: nothing is said when the app is current or the
     *              server can't be reached
     * @param force offer the download even when the server's version is not newer
     */
    public static void checkUpdate(Activity activity, boolean quiet, boolean force) {
        ThreadPoolManager.getInstance().execute(() -> {
            JsonObject version = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(updateServer + "/api/version").openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(5 * 1000);
                try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    version = JsonParser.parseReader(reader).getAsJsonObject();
                }
            } catch (Exception e) {
                Logger.log("FileUtils", "检查更新失败:" + e.toString());
            }
            JsonObject result = version;
            activity.runOnUiThread(() -> showResult(activity, result, quiet, force));
        });
    }

    private static void showResult(Activity activity, JsonObject version, boolean quiet, boolean force) {
        if (activity.isFinishing()) {
            return;
        }
        if (version == null) {
            if (!quiet) {
                ToastUtils.showToast(activity, R.string.network_error);
            }
        } else if (force || compareVersions(version.get("versionName").getAsString(), installedVersion(activity)) > 0) {
            File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
            new DownloadDialog(activity).show(version.get("downloadUrl").getAsString(), apk.getAbsolutePath());
        } else if (!quiet) {
            ToastUtils.showToast(activity, R.string.latest_version);
        }
    }

    private static String installedVersion(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Compares dotted version names part by part as numbers, e.g. "1.10" is newer than "1.9";
     * a missing or non-numeric part counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int diff = Integer.compare(versionPart(as, i), versionPart(bs, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
