package com.galbetro.totalcontrol.imaging;

import android.util.Log;

import com.galbetro.totalcontrol.app.App;

/**
 * 日志：写入logcat，并交给App的LogcatHelper写入日志文件
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        App app = App.getInstance();
        if (app != null && app.getLogcatHelper() != null) {
            app.getLogcatHelper().write(tag, msg);
        }
    }
}
