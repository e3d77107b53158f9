package com.galbetro.totalcontrol.imaging;

import android.app.Activity;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.IOException;

/**
 * 手机投屏：屏幕大小的H.264编码器，虚拟屏幕画到它的输入surface，MainActivity取出编码后的帧发给接收端
 */
public class ScreenRecorder {

    private final MediaProjectionManager projectionManager;
    private final int width;
    private final int height;
    private final int dpi;
    private MediaCodec codec;
    private Surface inputSurface;

    public ScreenRecorder(Activity activity) {
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Encoders want even sizes.
        width = metrics.widthPixels & ~1;
        height = metrics.heightPixels & ~1;
        dpi = metrics.densityDpi;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            codec.start();
        } catch (IOException | RuntimeException e) {
            Logger.log("ScreenRecorder", "创建编码器失败:" + e.toString());
        }
    }

    public MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDpi() {
        return dpi;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public MediaCodec getCodec() {
        return codec;
    }

    public void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                Logger.log("ScreenRecorder", "停止编码器:" + e.toString());
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
