/*
 * Holds a background colour and a pen colour as strings; no format is checked, so the getters and
 * toString return whatever text a caller set.
 */
package com.galbetro.totalcontrol.entitys;

/**
 * 白板数据
 */

public class WhiteBoardInfo {

    /**
     * 白板背景颜色
     */
    private String backColor;
    /**
     * 画笔颜色
     */
    private String penColor;

    public WhiteBoardInfo() {
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getPenColor() {
        return penColor;
    }

    public void setPenColor(String penColor) {
        this.penColor = penColor;
    }

    @Override
    public String toString() {
        return "WhiteBoardInfo{" +
                "backColor='" + backColor + '\'' +
                ", penColor='" + penColor + '\'' +
                '}';
    }

}
