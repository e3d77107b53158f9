package com.galbetro.totalcontrol.app;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.galbetro.totalcontrol.entitys.UserInfo;
import com.galbetro.totalcontrol.imaging.LogcatHelper;
import com.galbetro.totalcontrol.media.MediaServer;
import com.galbetro.totalcontrol.services.TcpSocket;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局应用：持有实例、activity栈，以及各界面之间共享的连接状态
 */
public class App extends Application {

    private static App instance;

    private final List<Activity> activities = new ArrayList<>();

    private LogcatHelper logcatHelper;
    /**
     * Set by a successful scan, cleared when wifi is lost.
     */
    private ServerInfo serverInfo;
    private UserInfo userInfo;
    /**
     * True once the receiver granted the connection.
     */
    private volatile boolean loggedIn;
    /**
     * True while DownloadDialog is downloading; clearing it cancels the download.
     */
    private volatile boolean downloading;
    /**
     * The socket to port 18603 of the screen that sends photos or documents.
     */
    private TcpSocket fileSocket;
    /**
     * The photo paths chosen for the next send.
     */
    private List<String> photoPaths;
    /**
     * The media server that serves audio and video links.
     */
    private MediaServer mediaServer;
    /**
     * The audio or video item PlayActivity shows.
     */
    private Serializable extra;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        File documents = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (documents == null) {
            documents = new File(getCacheDir(), Environment.DIRECTORY_DOCUMENTS);
        }
        logcatHelper = new LogcatHelper(new File(documents, "log"));
        logcatHelper.start();
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * @return the activity created last that is still alive, or null
     */
    public Activity topActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public void finishAll() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public LogcatHelper getLogcatHelper() {
        return logcatHelper;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public TcpSocket getFileSocket() {
        return fileSocket;
    }

    public void setFileSocket(TcpSocket fileSocket) {
        this.fileSocket = fileSocket;
    }

    public List<String> getPhotoPaths() {
        return photoPaths;
    }

    public void setPhotoPaths(List<String> photoPaths) {
        this.photoPaths = photoPaths;
    }

    public MediaServer getMediaServer() {
        return mediaServer;
    }

    public void setMediaServer(MediaServer mediaServer) {
        this.mediaServer = mediaServer;
    }

    public Serializable getExtra() {
        return extra;
    }

    public void setExtra(Serializable extra) {
        this.extra = extra;
    }
}
