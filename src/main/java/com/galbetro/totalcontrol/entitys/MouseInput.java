package com.galbetro.totalcontrol.entitys;

/**
 * WIN API　鼠标输入数据，作为Input的mi字段以JSON发给接收端
 */
public class MouseInput {

    /**
     * Absolute position, scaled to 0..65536 on each axis.
     */
    private int dx;
    private int dy;
    private int mouseData;
    /**
     * MOUSEEVENTF flags, e.g. 0x8001 absolute move.
     */
    private int dwFlags;
    private int time;

    public void setDx(int dx) {
        this.dx = dx;
    }

    public void setDy(int dy) {
        this.dy = dy;
    }

    public void setMouseData(int mouseData) {
        this.mouseData = mouseData;
    }

    public void setDwFlags(int dwFlags) {
        this.dwFlags = dwFlags;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
