package com.galbetro.totalcontrol.entitys;

/**
 * 接收端二维码中的服务器信息，由ServerInfoParser解析
 */
public class ServerInfo {

    private String ip;
    /**
     * Size of the receiver's desktop stream in pixels.
     */
    private int videoWidth;
    private int videoHeight;

    public String getIp() {
        return ip;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
                "ip='" + ip + '\'' +
                ", videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                '}';
    }
}
