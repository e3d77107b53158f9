/*
 * Pairs a date string with the VideoInfo entries for that date. The list is stored and returned as
 * passed, not copied, so whoever fills it later changes what getVideoInfos returns.
 */
package com.galbetro.totalcontrol.entitys;

import java.util.List;

/**
 * 通过日期封装相关视频路径
 */

public class VideoFile {

    /**
     * 指定日期的格式
     */
    private String date;
    /**
     * Media中指定视频的存储路径集合
     */
    private List<VideoInfo> videoInfos;

    public VideoFile() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<VideoInfo> getVideoInfos() {
        return videoInfos;
    }

    public void setVideoInfos(List<VideoInfo> videoInfos) {
        this.videoInfos = videoInfos;
    }

    @Override
    public String toString() {
        return "VideoFile{" +
                "date='" + date + '\'' +
                ", videoInfos=" + videoInfos +
                '}';
    }

}
