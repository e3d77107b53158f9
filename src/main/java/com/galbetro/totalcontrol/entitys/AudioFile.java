package com.galbetro.totalcontrol.entitys;

import java.util.List;

/**
 * 通过日期封装相关音频
 */
public class AudioFile {

    private String date;
    private List<AudioInfo> audioInfos;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<AudioInfo> getAudioInfos() {
        return audioInfos;
    }

    public void setAudioInfos(List<AudioInfo> audioInfos) {
        this.audioInfos = audioInfos;
    }
}
