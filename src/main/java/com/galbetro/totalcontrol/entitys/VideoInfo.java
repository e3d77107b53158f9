package com.galbetro.totalcontrol.entitys;

import java.io.Serializable;

/**
 * 一条视频的信息，VideoFragment从MediaStore读出，PlayActivity通过App取得
 */
public class VideoInfo implements Serializable {

    private String name;
    /**
     * URL-encoded absolute path, the last part of the link MediaServer serves.
     */
    private String path;
    /**
     * Duration as formatted text, e.g. "00:03:25".
     */
    private String duration;
    /**
     * The file path as MediaStore gives it, for the thumbnail.
     */
    private String originalPath;
    /**
     * Duration in milliseconds.
     */
    private long durationLong;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public long getDurationLong() {
        return durationLong;
    }

    public void setDurationLong(long durationLong) {
        this.durationLong = durationLong;
    }
}
