package com.galbetro.totalcontrol.imaging;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

/**
 * 设备、wifi与屏幕信息
 */
public class DisplayUtils {

    public static final String deviceModel = Build.MODEL;

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * @return the SSID without the quotes Android adds, or null
     */
    public static String getWifiSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null || info.getSSID() == null ? null : info.getSSID().replace("\"", "");
    }

    public static String getWifiMac(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getMacAddress();
    }

    /**
     * @return the phone's wifi address, e.g. "192.168.1.5", or null when it has none
     */
    public static String getIpAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info == null || info.getIpAddress() == 0) {
            return null;
        }
        return Formatter.formatIpAddress(info.getIpAddress());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
