package com.galbetro.totalcontrol.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.galbetro.totalcontrol.imaging.ByteUtils;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.imaging.YuvRotator;
import com.galbetro.totalcontrol.services.TcpSocket;
import com.galbetro.totalcontrol.views.AutoFitTextureView;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * 摄像头直播：相机预览显示在AutoFitTextureView上；预览帧用YuvRotator转到屏幕方向，编码成H.264，
 * 经18602发给接收端。先发用户信息，再按手机投屏的分帧发送：大小文字的长度、大小文字、数据，
 * 编码参数放在每个关键帧前面。
 */
public class LiveActivity extends BaseActivity implements TextureView.SurfaceTextureListener {

    private static final String TAG = "LiveActivity";
    /**
     * The camera frames' size.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private Context context;
    private AutoFitTextureView textureView;
    /**
     * Camera callbacks, encoding and sending all run on this thread.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice camera;
    private ImageReader imageReader;
    private MediaCodec encoder;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private byte[] codecConfig;
    /**
     * Degrees the camera frames turn clockwise to stand as the screen does.
     */
    private int rotation;
    private TcpSocket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        context = this;
        textureView = findViewById(R.id.live_texture_view);
        textureView.setSurfaceTextureListener(this);
        cameraThread = new HandlerThread(TAG);
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        cameraHandler.post(this::connect);
    }

    /**
     * Connects to 18602 and sends the user info, as the mirroring does.
     */
    private void connect() {
        ServerInfo serverInfo = App.getInstance().getServerInfo();
        try {
            if (serverInfo == null) {
                throw new IOException("no server info");
            }
            TcpSocket screenSocket = new TcpSocket(this, serverInfo.getIp(), 18602);
            byte[] userInfo = new Gson().toJson(App.getInstance().getUserInfo()).getBytes();
            screenSocket.send(ByteUtils.concat(ByteUtils.intToBytes(userInfo.length), userInfo));
            socket = screenSocket;
        } catch (IOException e) {
            Logger.log(TAG, "创建直播连接异常:" + e.toString());
            runOnUiThread(() -> {
                ToastUtils.showToast(context, R.string.server_data_error_retry_scan);
                finish();
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        openCamera(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @SuppressLint("MissingPermission")
    private void openCamera(SurfaceTexture surfaceTexture) {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String cameraId = manager.getCameraIdList()[0];
            Integer sensor = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
            int screenDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            rotation = ((sensor == null ? 0 : sensor) - screenDegrees + 360) % 360;
            boolean upright = rotation % 180 != 0;
            int videoWidth = upright ? HEIGHT : WIDTH;
            int videoHeight = upright ? WIDTH : HEIGHT;
            textureView.setAspectRatio(videoWidth, videoHeight);
            surfaceTexture.setDefaultBufferSize(WIDTH, HEIGHT);
            encoder = createEncoder(videoWidth, videoHeight);
            imageReader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(this::onFrame, cameraHandler);
            List<Surface> targets = Arrays.asList(new Surface(surfaceTexture), imageReader.getSurface());
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera = device;
                    startPreview(device, targets);
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    Logger.log(TAG, "camera error:" + error);
                }
            }, cameraHandler);
        } catch (Exception e) {
            // No camera, no permission or no encoder.
            Logger.log(TAG, "打开摄像头异常:" + e.toString());
            ToastUtils.showColoredToast(context, R.string.open_camera_error, Color.WHITE);
        }
    }

    private MediaCodec createEncoder(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 3);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    private void startPreview(CameraDevice device, List<Surface> targets) {
        try {
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        for (Surface target : targets) {
                            builder.addTarget(target);
                        }
                        session.setRepeatingRequest(builder.build(), null, cameraHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Logger.log(TAG, "预览异常:" + e.toString());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.log(TAG, "预览配置失败");
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            Logger.log(TAG, "预览异常:" + e.toString());
        }
    }

    /**
     * Turns the newest camera frame to the screen's rotation and encodes it.
     */
    private void onFrame(ImageReader reader) {
        byte[] yuv = YuvRotator.readLatestYuv(reader);
        if (yuv == null || encoder == null) {
            return;
        }
        byte[] rotated = new byte[yuv.length];
        YuvRotator.rotateYuv(yuv, rotated, WIDTH, HEIGHT, rotation);
        int inputIndex = encoder.dequeueInputBuffer(10000);
        if (inputIndex >= 0) {
            ByteBuffer input = encoder.getInputBuffer(inputIndex);
            input.clear();
            input.put(rotated);
            encoder.queueInputBuffer(inputIndex, 0, rotated.length, System.nanoTime() / 1000, 0);
        }
        int outputIndex;
        while ((outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
            ByteBuffer output = encoder.getOutputBuffer(outputIndex);
            byte[] data = new byte[bufferInfo.size];
            output.get(data);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codecConfig = data;
            } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && codecConfig != null) {
                sendFrame(ByteUtils.concat(codecConfig, data));
            } else {
                sendFrame(data);
            }
            encoder.releaseOutputBuffer(outputIndex, false);
        }
    }

    /**
     * Frames as the mirroring does: intToBytes(length of the size text), the size text, the data.
     */
    private void sendFrame(byte[] data) {
        if (socket == null) {
            return;
        }
        byte[] sizeText = String.valueOf(data.length).getBytes();
        try {
            socket.send(ByteUtils.concat(ByteUtils.intToBytes(sizeText.length), sizeText, data));
        } catch (IOException e) {
            Logger.log(TAG, "发送直播数据失败:" + e.toString());
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.live_back_txt) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (camera != null) {
            camera.close();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        cameraHandler.post(() -> {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            if (socket != null) {
                socket.close();
            }
        });
        cameraThread.quitSafely();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("exitCameraScreenAction"));
    }
}
