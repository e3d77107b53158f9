package com.galbetro.totalcontrol.entitys;

import java.util.List;

/**
 * 通过日期封装相关文档
 */
public class Document {

    private String date;
    private List<FileInfo> fileInfos;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<FileInfo> getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(List<FileInfo> fileInfos) {
        this.fileInfos = fileInfos;
    }
}
