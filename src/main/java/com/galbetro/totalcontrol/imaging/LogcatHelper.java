package com.galbetro.totalcontrol.imaging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 应用日志文件：App启动时开始，MainActivity关闭时停止；每天一个文件，位于log目录
 */
public class LogcatHelper {

    private final File logDir;
    private PrintWriter writer;

    public LogcatHelper(File logDir) {
        this.logDir = logDir;
    }

    public synchronized void start() {
        if (writer != null) {
            return;
        }
        logDir.mkdirs();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        try {
            writer = new PrintWriter(new FileWriter(new File(logDir, day + ".log"), true), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines given before start or after stop are dropped.
     */
    public synchronized void write(String tag, String msg) {
        if (writer != null) {
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.println(time + " " + tag + ": " + msg);
        }
    }

    public synchronized void stop() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
