/*
 * Pairs a date string with a list of path strings; the list is stored and handed back as given, so
 * a change made by any holder shows up everywhere.
 */
package com.galbetro.totalcontrol.entitys;

import java.util.List;

/**
 * 通过日期封装相关图片路径
 */
public class PhotoFile {

    /**
     * 指定日期的格式
     */
    private String date;
    /**
     * Media中指定图片的存储路径集合
     */
    private List<String> paths;

    public PhotoFile() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The accessors and toString say photoPaths while the field is named paths.
     */
    public List<String> getPhotoPaths() {
        return paths;
    }

    public void setPhotoPaths(List<String> paths) {
        this.paths = paths;
    }

    @Override
    public String toString() {
        return "PhotoFile{" +
                "date='" + date + '\'' +
                ", photoPaths=" + paths +
                '}';
    }

}
