/*
 * Rotates and repacks YUV 4:2:0 frames held in byte arrays as a width*height Y plane followed by
 * chroma. rotateYuv picks a routine for 0, 90, 180 or 270 and leaves output untouched for any
 * other value. The 90, 270 and 180 routines move chroma as interleaved byte pairs, while
 * rotate90Planar and toNv21 work on two separate quarter-size planes. width and height describe
 * the source, and outputs must hold at least width*height*3/2 bytes.
 */
package com.galbetro.totalcontrol.imaging;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

/**
 * Yuv Image rotation handler.
 */

public class YuvRotator {

    public static void rotateYuv(byte[] inYuv, byte[] outYuv, int width, int height, int rotation) {
        switch (rotation) {
            case 0:
                System.arraycopy(inYuv, 0, outYuv, 0, inYuv.length);
                break;

            case 90:
                rotate90(inYuv, outYuv, width, height);
                break;

            case 180:
                rotate180(inYuv, outYuv, width, height);
                break;

            case 270:
                rotate270(inYuv, outYuv, width, height);
                break;

        }
    }

    //顺时针旋转90度
    public static void rotate90(byte[] input, byte[] output, int width, int height) {
        // Output row i is source column i read bottom to top, a clockwise turn. Example 4x2 with
        // rows abcd and efgh: output is e a f b g c h d, a 2-wide, 4-tall image.
        int wh = width * height;
        int uvHeight = height >> 1;
        int k = 0;
        for (int i = 0; i < width; i++) {
            for (int j = height - 1; j >= 0; j--) {
                output[k++] = input[j * width + i];
            }
        }
        //此时k的值为wh
        for (int i = 0; i <= width - 2; i += 2) {
            // Chroma has height/2 rows of width bytes; each pair moves as a unit, so its two bytes
            // keep their order while pair positions rotate like the Y samples.
            for (int j = uvHeight - 1; j >= 0; j--) {
                output[k++] = input[wh + j * width + i];
                output[k++] = input[wh + j * width + i + 1];
            }
        }
    }

    public static void rotate270(byte[] input, byte[] output, int width, int height) {
        int wh = width * height;
        int uvHeight = height >> 1;//uvHeight = height / 2
        int k = 0;
        // Columns right to left, rows top to bottom, a counter-clockwise turn; the same 4x2
        // example gives d h c g b f a e.
        for (int i = width - 1; i >= 0; i--) {
            for (int j = 0; j <= height - 1; j++) {
                output[k++] = input[j * width + i];
            }
        }
        for (int i = width - 2; i >= 0; i -= 2) {
            for (int j = 0; j <= uvHeight - 1; j++) {
                output[k++] = input[wh + j * width + i];
                output[k++] = input[wh + j * width + i + 1];
            }
        }
    }

    public static void rotate180(byte[] input, byte[] output, int width, int height) {
        int i;
        int count = 0;

        for (i = width * height - 1; i >= 0; i--) {
            output[count++] = input[i];
        }

        // UV数据按对倒序拷贝
        i = input.length - 2;
        // Pairs are copied from the end backward, so output must match input in length and the
        // chroma region must hold an even byte count.
        while (count < output.length) {
            output[count++] = input[i];
            output[count++] = input[i + 1];
            i -= 2;
        }
    }

    public static void rotate90Planar(byte[] input, byte[] output, int width, int height) {
        int k = 0;
        for (int i = 0; i < width; i++) {
            for (int j = height - 1; j >= 0; j--) {
                output[k++] = input[j * width + i];
            }
        }
        //此时k为wh的值

        int rotateHalfWidth = width >> 1;
        int rotateHalfHeight = height >> 1;
        int wh = width * height;

        //处理rotateCb
        int pos = wh;
        // Each chroma plane is width/2 by height/2 with row stride width/2; Cb starts at wh and Cr
        // at wh*5/4, and both turn like Y.
        for (int i = 0; i < rotateHalfWidth; i++) {
            for (int j = rotateHalfHeight - 1; j >= 0; j--) {
                output[k++] = input[pos + j * width / 2 + i];
            }
        }

        pos = wh * 5 / 4;
        //再处理rotateCr,将rotateCb的操作在做一次
        for (int i = 0; i < rotateHalfWidth; i++) {
            for (int j = rotateHalfHeight - 1; j >= 0; j--) {
                output[k++] = input[pos + j * width / 2 + i];
            }
        }
    }

    /**
     * Interleaves two consecutive quarter-size chroma planes, first plane's byte first;
     * input should be wh*3/2 long so the loop ends on a pair.
     */
    public static void toNv21(byte[] input, byte[] output, int width, int height) {
        int wh = width * height;
        System.arraycopy(input, 0, output, 0, wh);
        // 两个平面的色度数据交错写入
        int originPosition = wh;
        int rotatePosition = wh;
        // Example width 4, height 2: wh is 8, the planes sit at 8..9 and 10..11, and output bytes
        // 8..11 become in[8], in[10], in[9], in[11].
        while (rotatePosition < input.length) {
            output[rotatePosition++] = input[originPosition];
            output[rotatePosition++] = input[originPosition + (wh >> 2)];
            originPosition++;
        }
    }

    public static byte[] readLatestYuv(ImageReader imageReader) {
        // acquireLatestImage can return null when no new frame is ready; the NullPointerException
        // from getPlanes is then caught and null is returned, as for any other failure.
        try (Image image = imageReader.acquireLatestImage()) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer bufferY = planes[0].getBuffer();
            ByteBuffer bufferU = planes[1].getBuffer();
            ByteBuffer bufferV = planes[2].getBuffer();
            int bufferYRemaining = bufferY.remaining();
            // Each chroma part gets a quarter of the Y byte count, and remaining() counts include
            // any row padding in the planes.
            int bufferURemaining = bufferY.remaining() >> 2;
            int bufferVRemaining = bufferURemaining;
            byte[] outYuv = new byte[bufferYRemaining + bufferURemaining + bufferVRemaining];
            // U缓冲区大于四分之一Y时，已包含交错的UV数据
            if (bufferU.remaining() > bufferURemaining) {
                // In this case the U buffer is copied whole into the chroma region and V is not
                // read.
                bufferY.get(outYuv, 0, bufferY.remaining());
                bufferU.get(outYuv, bufferYRemaining, bufferU.remaining());
            } else {
                bufferY.get(outYuv, 0, bufferY.remaining());
                bufferU.get(outYuv, bufferYRemaining, bufferU.remaining());
                bufferV.get(outYuv, bufferYRemaining + bufferURemaining, bufferV.remaining());
            }
            return outYuv;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
