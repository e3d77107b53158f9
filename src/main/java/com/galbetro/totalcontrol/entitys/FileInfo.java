package com.galbetro.totalcontrol.entitys;

import java.io.Serializable;

/**
 * 一个文档的信息，作为requestSendFileKey传给CommandService
 */
public class FileInfo implements Serializable {

    private String filePath;
    private String fileName;
    /**
     * The extension without the dot, e.g. "docx".
     */
    private String fileType;
    /**
     * Size as formatted text, e.g. "1.5 MB".
     */
    private String fileSize;
    private String modifyDate;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }
}
