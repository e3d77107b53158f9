/*
 * Shows a modal dialog that downloads one file from a URL to a local path on a background thread.
 * When the whole file has arrived, it hands the file to the system package installer. Progress
 * goes straight to the CustomProgressBar from the download thread. Each reported outcome goes as a
 * message code to a Handler, which shows a toast or starts the install and then dismisses the
 * dialog. Cancelling works through a flag in App: show sets it, the dismiss listener clears it,
 * and the download loop checks it before writing each chunk.
 */
package com.galbetro.totalcontrol.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.imaging.FileUriUtil;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.imaging.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载弹窗
 */
public class DownloadDialog implements View.OnClickListener {

    private AlertDialog dialog;
    private String url;
    private String savePath;
    private CustomProgressBar progressBar;

    private Activity activity;

    public DownloadDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The thread starts only after the flag is set, so the loop's first check sees true.
     */
    public void show(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
        View view = LayoutInflater.from(activity).inflate(R.layout.download_layout, null);
        ImageView ivClose = view.findViewById(R.id.download_close_img);
        progressBar = view.findViewById(R.id.upload_cpb);
        progressBar.setState(CustomProgressBar.DOWNLOAD_NOW);
        dialog = new AlertDialog.Builder(activity, R.style.ThemeHintDialog).setView(view).create();
        dialog.setCanceledOnTouchOutside(false);
        // Runs on every close, including the close button and the handler's own dismiss. Clearing
        // the flag stops a running download at its next chunk, and removing queued messages keeps
        // a late result from toasting after the dialog is gone.
        dialog.setOnDismissListener(dialog -> {
            App.getInstance().setDownloading(false);
            handler.removeCallbacksAndMessages(null);
            Logger.log("DownloadDialog", "*************下载窗口关闭*************");
        });
        dialog.show();
        adjustWindowSize();
        ivClose.setOnClickListener(this);

        App.getInstance().setDownloading(true);
        progressBar.setProgressValues(0L, 100L);
        progressBar.setState(CustomProgressBar.DOWNLOADING);
        new Thread() {
            @Override
            public void run() {
                download();
            }
        }.start();
    }

    /**
     * Runs after show() and sizes the dialog to 40% of the real display width and 60% of its
     * height: 768 by 648 px on a 1920 by 1080 display.
     */
    private void adjustWindowSize() {
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            WindowManager wm = activity.getWindowManager();
            DisplayMetrics dm = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getRealMetrics(dm);
            params.width = (int) (dm.widthPixels * 0.4f);
            params.height = (int) (dm.heightPixels * 0.6f);
            params.dimAmount = 0.5f;
            dialog.getWindow().setAttributes(params);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.download_close_img:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the background thread and reports through handler codes: 300 for an empty URL, 301
     * for a cancel, 404 for a ConnectException, 400 for any other error and 200 for a complete
     * download.
     */
    private void download() {
        if (StringUtils.isEmpty(url)) {
            handler.sendEmptyMessage(300);
            return;
        }

        String downloadUrl;

        if (url.startsWith("http")) {
            downloadUrl = url;
        } else {
            // A URL without an http prefix is taken as a path on FileUtils.updateServer.
            downloadUrl = FileUtils.updateServer + url;
        }

        Logger.log("DownloadDialog", "download url:" + downloadUrl);

        InputStream is = null;
        OutputStream os = null;
        try {
            URL link = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) link.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.connect();
            long max = conn.getContentLength();
            Logger.log("DownloadDialog", "文件的大小是:" + max);
            is = new BufferedInputStream(conn.getInputStream());
            File file = new File(savePath);
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte[] bytes = new byte[128];
            int read;
            long progress = 0;
            while ((read = is.read(bytes)) != -1) {
                // Checked before each 128-byte chunk is written, so a cancel takes effect within
                // one chunk, and the partial file is then deleted.
                if (App.getInstance().isDownloading()) {
                    os.write(bytes, 0, read);
                    progress += read;
                    progressBar.setProgressValues(progress, max);
                    Logger.log("DownloadDialog", "progress:" + progress);
                } else {
                    if (file.exists()) {
                        Logger.log("DownloadDialog", "取消下载了...." + file.delete());
                    }
                    handler.sendEmptyMessage(301);
                    break;
                }
            }
            // Closed here so the file is complete before the handler installs it; the finally
            // block closes the streams again.
            os.flush();
            closeStreams(is, os);
            // A server that sends no length (chunked) reports -1; the whole stream was read when
            // the loop ended at -1 rather than on a cancel.
            if (progress == max || (max < 0 && read == -1)) {
                handler.sendEmptyMessage(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A ConnectException gets the network-error toast; timeouts and other I/O or URL
            // errors get the try-again toast.
            if (e instanceof ConnectException) {
                handler.sendEmptyMessage(404);
            } else {
                handler.sendEmptyMessage(400);
            }
        } finally {
            closeStreams(is, os);
        }


    }

    private void closeStreams(InputStream is, OutputStream os) {
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Built with the constructing thread's Looper, so this object must be created on a thread that
     * has one, normally the UI thread, where the toasts and the install run. Every code, known or
     * not, ends with dismiss.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    installApk();
                    break;
                case 300:
                    ToastUtils.showToast(activity, R.string.update_failed);
                    break;
                case 400:
                    ToastUtils.showToast(activity, R.string.update_failed_try_again_later);
                    break;
                case 301:
                    ToastUtils.showToast(activity, R.string.cancel_update);
                    break;
                case 404:
                    ToastUtils.showToast(activity, R.string.network_error);
                    break;
                default:
                    break;
            }
            dismiss();
            return false;
        }
    });

    /**
     * From Android N on, apps there may not pass file URIs to other apps, so the APK goes out as a
     * content URI with a read grant. Older versions use the file URI, and the installer starts
     * only if some activity can handle the intent.
     */
    private void installApk() {
        File apk = new File(savePath);
        if (apk.exists() && apk.isFile()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileUriUtil.getUriForFile(activity, apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            }
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }

            // 5 分钟后删除安装包
            Timer timer = new Timer();
            // The delay is 5*60*1000 = 300000 ms. The task deletes the file and cancels its own
            // Timer so the timer thread ends.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.log("DownloadDialog", "文件删除状态:" + apk.delete());
                    timer.cancel();
                }
            }, 5 * 60 * 1000);
        }
    }
}
