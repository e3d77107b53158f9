package com.galbetro.totalcontrol.imaging;

import java.nio.ByteBuffer;

/**
 * 协议字节工具：4字节整数（高位在前）与字节数组拼接
 */
public class ByteUtils {

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Reads the first 4 bytes, as intToBytes wrote them.
     */
    public static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, 4).getInt();
    }

    public static byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] array : arrays) {
            buffer.put(array);
        }
        return buffer.array();
    }
}
