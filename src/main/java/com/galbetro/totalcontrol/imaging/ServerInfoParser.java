package com.galbetro.totalcontrol.imaging;

import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * 解析接收端二维码的文字，例如 {"ip":"192.168.1.8","videoWidth":1920,"videoHeight":1080}
 */
public class ServerInfoParser {

    /**
     * @return the server info, or null for text that is not such a JSON object
     */
    public static ServerInfo parseServerInfo(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new Gson().fromJson(text, ServerInfo.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
