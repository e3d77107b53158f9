package com.galbetro.totalcontrol.entitys;

import java.io.Serializable;

/**
 * 一条音频的信息，AudioFragment从MediaStore读出，PlayActivity通过App取得
 */
public class AudioInfo implements Serializable {

    private String name;
    /**
     * URL-encoded absolute path, the last part of the link MediaServer serves.
     */
    private String path;
    private String date;
    private String size;
    /**
     * Duration as formatted text, e.g. "00:03:25".
     */
    private String time;
    /**
     * Duration in milliseconds.
     */
    private long duration;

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

    public void setDate(String date) {
        this.date = date;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
