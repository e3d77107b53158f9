/*
 * Shows a remote desktop's H.264 stream on a SurfaceView and turns touch, key and toolbar input
 * into control messages. onCreate starts a background connection that sends the user info, then
 * readLoop reads length-prefixed frames. The first frame starting with an SPS supplies SPS and PPS
 * to configure a MediaCodec decoder that renders into the view's surface, and later frames are
 * decoded while decoding is true, which onResume and onPause switch. Input is packed as an int
 * header, an int length and JSON, and sent as local broadcasts with action signClickAction rather
 * than written to the socket here. Screen recording uses MediaProjection and MediaRecorder,
 * started from the capture intent's result. The read thread and the UI thread share the flags
 * running, decoding, decoderReady and spsReceived.
 */
package com.galbetro.totalcontrol.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.imaging.ByteUtils;
import com.galbetro.totalcontrol.imaging.DisplayUtils;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.MediaScanner;
import com.galbetro.totalcontrol.imaging.NotchUtils;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.ThreadPoolManager;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.entitys.Input;
import com.galbetro.totalcontrol.entitys.InputType;
import com.galbetro.totalcontrol.entitys.MouseInput;
import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.galbetro.totalcontrol.entitys.UserInfo;
import com.galbetro.totalcontrol.entitys.WhiteBoardInfo;
import com.galbetro.totalcontrol.views.TimerTextView;
import com.galbetro.totalcontrol.views.PenColorPopupWindow;
import com.galbetro.totalcontrol.views.LoadingDialog;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DesktopScreenActivity extends BaseActivity implements View.OnLongClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    private final String TAG = "DesktopScreenActivity";
    /**
     * Used both to create the decoder and to build its input format.
     */
    private final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Serves as the recorder's frame rate and as the per-frame step of the decoder's input
     * timestamps in decodeFrame.
     */
    private final int frameRate = 30;
    private int recordWidth = 1920; //录屏宽度。
    private int recordHeight = 1080; //录屏高度。
    /**
     * Passed as the density of the virtual display that feeds the recorder.
     */
    private int recordDpi = 1; //录屏密度。
    private CompositeDisposable disposables = new CompositeDisposable();
    private RxPermissions rxPermissions;
    /**
     * Counts the input buffers queued to the decoder and is never reset, so timestamps keep rising
     * across decoder rebuilds.
     */
    private int frameIndex = 0;
    /**
     * Keeps readLoop going; releaseResources clears it, and so does readBytes when the stream ends
     * before a message's first byte.
     */
    private boolean running = true;
    /**
     * Set in onResume and cleared in onPause and releaseResources on the UI thread, and checked by
     * the read thread between decoder calls.
     */
    private boolean decoding = true;
    /**
     * True only after configureDecoder has configured and started a codec; cleared by onResume and
     * by any read failure, so the next SPS frame builds a new decoder.
     */
    private boolean decoderReady = false;
    /**
     * Set by checkKeyFrame when an SPS frame arrives on a ready decoder; until then every frame is
     * checked.
     */
    private boolean spsReceived = false;
    /**
     * True only after the recorder and the timer have started; while it is false, toolbar actions
     * hide the recorder bar.
     */
    private boolean recording = false;
    private boolean recorderVisible = false;
    /**
     * Set when the capture permission screen is launched; it keeps onPause from hiding the
     * recorder bar and onResume from showing the waiting dialog. Only the system dialog receiver
     * clears it.
     */
    private boolean capturePending = false;
    /**
     * Last nonzero pen type sent; given to a new pen popup when one is created.
     */
    private int penType = 1;
    /**
     * Stream size from the server info; bounds the accepted frame length and sizes the decoder
     * format.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * First the view's size from surfaceCreated, then the scaled video size from
     * adjustSurfaceSize; touch positions are divided by these values.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Range that touch positions are scaled into, set to 65536 in onCreate, so the right edge of
     * the surface maps to 65536.
     */
    private int absWidth;
    private int absHeight;
    private ServerInfo serverInfo;
    private SurfaceView surfaceView;
    private Surface surface;
    private Socket socket;
    private RadioGroup toolGroup;
    private Runnable readTask;
    private EditText inputEdit;
    private Context context;
    private MediaCodec decoder;
    /**
     * Both hold the parameter sets with their start codes, cut from the first SPS frame in
     * readLoop.
     */
    private byte[] ppsData;
    private byte[] spsData;
    /**
     * Down and move positions: X relative to the view, Y from raw screen coordinates; compared
     * against each other for the 2 px thresholds.
     */
    private float touchDownX, touchDownY, touchMoveX, touchMoveY;
    private LinearLayout recorderLayout;
    private CheckBox recorderCheckBox;
    private TimerTextView recorderTimer;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private File recordDir;
    private File recordFile;
    private PenColorPopupWindow penPopup;
    /**
     * Waiting dialog shown on resume and dismissed once the first SPS frame reaches a ready
     * decoder.
     */
    @Nullable
    private LoadingDialog loadingDialog;
    private LocalBroadcastManager broadcastManager;
    /**
     * Listens for the two local actions registered in onCreate and is unregistered in onDestroy.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (StringUtils.isEmpty(action))
                return;
            switch (action) {
                //退出。
                case "clientDisconnectExitAction":
                    finish();
                    break;
                //退出白板模式。
                case "exitWhiteBoardAction": {
                    // Checking the cursor button makes toolGroup call onCheckedChanged, which
                    // hides the recorder bar when not recording and sends the cursor command.
                    RadioButton cursorRb = toolGroup.findViewById(R.id.desktop_screen_cursor);
                    cursorRb.setChecked(true);
                }
                break;
                default:
            }
        }
    };

    /**
     * Handles a color pick in the pen popup: the popup is closed and the pen type 1 to 5 is sent
     * with its color.
     */
    private RadioGroup.OnCheckedChangeListener penListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Nulling the popup makes showPenPopup build a new one, which receives the updated
            // penType.
            if (penPopup != null && penPopup.isShowing()) {
                penPopup.dismiss();
                penPopup = null;
            }
            switch (checkedId) {
                //白色
                case R.id.pen_white:
                    sendPenColor(1, "#ffffffff");
                    break;
                //红色
                case R.id.pen_red:
                    sendPenColor(2, "#ffff3234");
                    break;
                //紫色
                case R.id.pen_purple:
                    sendPenColor(3, "#ff8f9bfa");
                    break;
                //蓝色
                case R.id.pen_blue:
                    sendPenColor(4, "#ff73deed");
                    break;
                //金色
                case R.id.pen_yellow:
                    sendPenColor(5, "#fff9d479");
                    break;
                default:
            }
        }
    };

    private AtomicBoolean ready = new AtomicBoolean(false);
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int decoderIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置隐藏顶部状态栏。
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        StatusBarUtil.hideStatusBar(this);
        setContentView(R.layout.activity_desktop_screen);
        // From API 28 the window never lays out into the display cutout, which keeps the surface
        // clear of a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            getWindow().setAttributes(lp);
        }
        context = this;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        rxPermissions = new RxPermissions(this);
        rxPermissions.setLogging(false);
        // Without server info the screen shows the error toast and closes, and no connection or
        // projection manager is set up.
        serverInfo = App.getInstance().getServerInfo();
        initSurface();
        // Both axes use the same range, so a touch at half the surface width and height maps to
        // 32768, 32768.
        absHeight = 65536;
        absWidth = 65536;
        if (serverInfo != null) {
            videoWidth = serverInfo.getVideoWidth();
            videoHeight = serverInfo.getVideoHeight();
            // Connecting runs on a worker thread; the projection manager is fetched right after on
            // the UI thread.
            startConnect(serverInfo);
            projectionManager = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        } else
            showConnectError();
        IntentFilter filter = new IntentFilter("exitWhiteBoardAction");
        filter.addAction("clientDisconnectExitAction");
        LocalBroadcastManager.getInstance(context).registerReceiver(exitReceiver, filter);
        // System receiver that clears capturePending when the home or recents key closes system
        // dialogs; unregistered in onDestroy.
        registerReceiver(systemDialogReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the timer still running, startRecording only shows the recorder bar again and sets
        // its text to 00:00:00; the recorder itself is not touched.
        if (recorderTimer != null && recorderTimer.isRunning()) {
            startRecording();
        }
        // No waiting dialog when coming back from the capture permission screen.
        if (loadingDialog == null && !capturePending) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show(true, getString(R.string.waiting_desktop_data),
                    null, true);
        }
        decoding = true;
        // onPause stopped and reset the codec, so readLoop must see a fresh SPS frame and rebuild
        // the decoder before frames are decoded again.
        decoderReady = false;
        spsReceived = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (penPopup != null && penPopup.isShowing()) {
            penPopup.dismiss();
            penPopup = null;
        }
        // While the capture screen is pending the recorder bar stays visible.
        if (!capturePending) {
            hideRecorderView();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Clearing decoding before the codec is stopped makes readLoop skip decodeFrame and makes
        // decodeFrame leave between its codec calls.
        decoding = false;
        spsReceived = false;
        try {
            if (decoder != null) {
                decoder.stop();
                // stop then reset leaves the codec unconfigured; configureDecoder releases it
                // before making a new one.
                decoder.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while stopping the codec closes the screen.
            finish();
            Logger.log(TAG, "exception:" + e.toString());
        }
    }

    /**
     * 在后台线程连接服务器。
     */
    private void startConnect(ServerInfo serverInfo) {
        // Socket.connect blocks, and network work on the main thread throws, so the whole
        // connection runs on a new cached pool.
        Executors.newCachedThreadPool().execute(() -> connectToServer(serverInfo));
    }

    /**
     * 连接服务器。
     *
     * @param serverInfo 服务器信息。
     */
    private void connectToServer(ServerInfo serverInfo) {
        // An empty server IP ends in the error toast and finish.
        String serverIp = serverInfo.getIp();
        if (!StringUtils.isEmpty(serverIp)) {
            connectSocket(serverIp);
        } else
            showConnectError();
    }

    /**
     * 显示连接错误。
     */
    private void showConnectError() {
        // Callers may be on worker threads; the toast and finish are posted to the UI thread.
        runOnUiThread(this::showErrorAndFinish);
    }

    /**
     * 显示错误提示并退出。
     */
    private void showErrorAndFinish() {
        ToastUtils.showToast(context, R.string.server_data_error_retry_scan);
        finish();
    }

    /**
     * 连接Socket服务器。
     *
     * @param host 服务器的Ip地址或者是域名。
     */
    private void connectSocket(String host) {
        // An existing socket object is reused; otherwise a new unconnected one is made.
        if (socket == null)
            socket = new Socket();
        try {
            InetSocketAddress address = new InetSocketAddress(host, 18602);
            // Connecting waits up to 6 s. After that, each read blocks at most 20 s before
            // throwing, and readLoop handles that like any other read failure. On an IOException
            // here no read task starts, and the error is shown before the screen closes.
            socket.connect(address, 6000);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(20000);
            // The user info is written before the read task starts, so it is the first message the
            // server gets on this connection.
            sendUserInfo(socket);
            registerReadTask();
        } catch (IOException e) {
            e.printStackTrace();
            showConnectError();
        }
    }

    /**
     * 发送用户信息。
     *
     * @param socket 发送数据管道。
     */
    private void sendUserInfo(Socket socket) {
        // Message layout is a 4-byte length from ByteUtils.intToBytes followed by the JSON in the
        // platform charset; 42 JSON bytes give 46 bytes in all.
        try {
            UserInfo user = App.getInstance().getUserInfo();
            // With no user info nothing is sent, but the connection still goes on to reading.
            if (user == null)
                return;
            String dataStr = new Gson().toJson(user);
            byte[] dataBytes = dataStr.getBytes();
            byte[] byteLen = ByteUtils.intToBytes(dataBytes.length);
            byte[] data = ByteUtils.concat(byteLen, dataBytes);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
            Logger.log(TAG, "jsonstr:" + dataStr);
        } catch (IOException e) {
            // A write failure is only printed; registerReadTask still runs.
            e.printStackTrace();
        }
    }

    /**
     * 注册读取任务。
     */
    private void registerReadTask() {
        // The task is kept so releaseResources can hand the same Runnable back to the pool's
        // remove.
        readTask = this::readLoop;
        ThreadPoolManager.getInstance().execute(readTask);
    }

    /**
     * 开启读取视频流数据
     */
    private void readLoop() {
        // Runs on a pool thread until running is cleared; with no socket it loops without reading.
        while (running) {
            if (socket == null)
                continue;
            try {
                // Each message is a 4-byte length followed by that many bytes of H.264 data.
                byte[] lenBytes = readBytes(4);
                if (lenBytes == null || lenBytes.length == 0)
                    continue;
                int len = ByteUtils.bytesToInt(lenBytes);
                // Rejects negative lengths and, when the size is known, lengths above one byte per
                // pixel: for 1920x1080 anything over 2073600 throws and lands in the catch below.
                // The same bound is the decoder's maximum input size.
                if (len < 0 || (videoWidth > 0 && videoHeight > 0 && len > videoWidth * videoHeight))
                    throw new IOException("invalid frame length: " + len);
                byte[] frame = readBytes(len);
                // A ready decoder receives every frame while decoding is set; frames are checked
                // for an SPS only until one is seen.
                if (decoderReady) {
                    if (!spsReceived) {
                        checkKeyFrame(frame);
                    }
                    if (decoding)
                        decodeFrame(frame);
                } else if (frame != null && frame.length >= 5 && frame[4] == 0x67) {
                    // Scans for the next 4-byte start code; everything before it is the SPS. For
                    // 00 00 00 01 67 plus 7 bytes, then 00 00 00 01 68, the code is found at index
                    // 12 and spsData is bytes 0 to 11.
                    for (int index = 4; index + 3 < frame.length; index++) {
                        if (frame[index] == 0x00 && frame[index + 1] == 0x00 && frame[index + 2] == 0x00
                                && frame[index + 3] == 0x01) {
                            spsData = new byte[index];
                            System.arraycopy(frame, 0, spsData, 0, spsData.length);
                            int pos = index + 4;
                            // The PPS (NAL header 0x68) starts at that start code and runs up to
                            // the next 3-byte start code; without one ppsData keeps its old value
                            // and configureDecoder does nothing while it is null.
                            if (pos < frame.length && frame[pos] == 0x68) {
                                for (; pos + 2 < frame.length; pos++) {
                                    if (frame[pos] == 0x00 && frame[pos + 1] == 0x00 && frame[pos + 2] == 0x01) {
                                        ppsData = new byte[pos - index];
                                        System.arraycopy(frame, index, ppsData, 0, ppsData.length);
                                        break;
                                    }
                                }
                            }
                            // Only the first start code after the SPS is examined.
                            break;
                        }
                    }
                    // Called for every SPS frame while not ready; it only succeeds once both
                    // parameter sets and the stream size are known and the surface exists.
                    configureDecoder();
                }
            } catch (Exception e) {
                // Any failure, including a bad length or end of stream, clears decoderReady and
                // spsReceived so the next SPS frame rebuilds the decoder; the loop ends only if
                // running was cleared.
                e.printStackTrace();
                decoderReady = false;
                spsReceived = false;
                Logger.log(TAG, "读取视频流数据异常...." + e.toString());
            }
        }
    }

    /**
     * 配置视频解码器。
     */
    private void configureDecoder() {
        try {
            // Any missing parameter set or size leaves the decoder untouched and decoderReady
            // false.
            if (spsData != null && ppsData != null && videoWidth > 0 && videoHeight > 0) {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight);
                // csd-0 and csd-1 are the MediaCodec keys for the H.264 SPS and PPS, passed with
                // start codes.
                mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsData));
                mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData));
                mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, videoWidth * videoHeight);
                mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, videoWidth);
                mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, videoHeight);
                // The decoder of an earlier SPS frame, unconfigured or reset in onPause, is
                // released before it is replaced.
                if (decoder != null)
                    decoder.release();
                decoder = MediaCodec.createDecoderByType(mimeType);
                // Before surfaceCreated there is no surface: the new codec stays unconfigured and
                // decoderReady stays false, so the next SPS frame tries again.
                if (surface != null) {
                    decoder.configure(mediaFormat, surface, null, 0);
                    decoder.start();
                    decoderReady = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            decoderReady = false;
        }
    }

    /**
     * 解码一帧数据。
     *
     * @param buffer 原始视频字节数组。
     */
    private void decodeFrame(byte[] buffer) {
        // Runs on the read thread; decoding is checked again between steps because onPause clears
        // it on the UI thread.
        if (!decoding)
            return;
        // A zero timeout means no waiting: when no input buffer is free, this frame is dropped.
        int inputIndex = decoder.dequeueInputBuffer(0);
        if (inputIndex >= 0 && decoding) {
            ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
            assert inputBuffer != null;
            inputBuffer.clear();
            inputBuffer.put(buffer, 0, buffer.length);
            // Timestamps step by frameRate per frame, so the third frame (index 2) gets 60
            // microseconds.
            decoder.queueInputBuffer(inputIndex, 0, buffer.length, frameIndex * frameRate, 0);
            frameIndex++;
        }
        // This local BufferInfo shadows the field of the same name.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        if (!decoding)
            return;
        // Drains every output buffer ready now; releasing with true renders each one to the
        // surface.
        int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
        while (outputIndex >= 0 && decoding) {
            decoder.releaseOutputBuffer(outputIndex, true);
            outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * 检测是否为关键帧数据。
     *
     * @param frame 一帧原始byte数据。
     */
    private void checkKeyFrame(byte[] frame) {
        // Frames shorter than five bytes leave spsReceived as it is.
        if (frame == null || frame.length < 5) {
            return;
        }
        // An SPS frame marks the picture as arriving and closes the waiting dialog; any other
        // frame keeps the check running on the next frame.
        if (frame[4] == 0x67) {
            spsReceived = true;
            dismissLoadingOnUi();
        } else
            spsReceived = false;
    }

    /**
     * 取消等待对话框。
     */
    private void dismissLoadingOnUi() {
        // Called from the read thread, so the dialog is touched on the UI thread.
        runOnUiThread(this::dismissLoading);
    }

    /**
     * 取消加载对话框。
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 读取字节数组。
     *
     * @param len 要读取的字节长度。
     * @return 返回读取的字节数组。
     * @throws IOException 异常抛出。
     */
    private byte[] readBytes(int len) throws IOException {
        // The buffer has exactly len bytes; readLoop has already bounded len.
        byte[] buffer = new byte[len];
        // When the socket is unconnected, closed or has its input shut down, nothing is read and
        // the buffer comes back filled with zeros.
        if (socket != null && socket.isConnected() && !socket.isClosed() && !socket.isInputShutdown()) {
            InputStream inputStream = socket.getInputStream();
            if (inputStream == null)
                throw new SocketException("socket inputStream is null.");
            // Once some bytes arrive, reading continues until len bytes are in or the stream ends.
            // A stream that ends before the first byte also ends readLoop.
            int read = inputStream.read(buffer, 0, buffer.length);
            // Clearing running makes readLoop stop after it catches this exception.
            if (read < 0) {
                running = false;
                throw new EOFException("socket stream ended.");
            }
            if (read > 0) {
                while (read != len) {
                    int count = inputStream.read(buffer, read, len - read);
                    if (count < 0)
                        throw new EOFException("socket stream ended.");
                    read += count;
                }
            }
        }
        return buffer;
    }

    /**
     * 初始化Surface。
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initSurface() {
        // Links the surface callbacks and the views, and makes this activity the listener for
        // touch, long press, the toolbar and the record box.
        surfaceView = findViewById(R.id.desktop_screen_sv);
        surfaceView.setKeepScreenOn(true);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is kept for configureDecoder.
                surface = holder.getSurface();
                surfaceWidth = surfaceView.getWidth();
                surfaceHeight = surfaceView.getHeight();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // surfaceChanged follows surfaceCreated, so the size recorded there is the
                // starting point for scaling.
                adjustSurfaceSize();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {

            }
        });
        recorderLayout = findViewById(R.id.desktop_recorder_ll);
        recorderCheckBox = findViewById(R.id.desktop_recorder_cb);
        recorderTimer = findViewById(R.id.desktop_recorder_time);
        inputEdit = findViewById(R.id.desktop_screen_edt);
        toolGroup = findViewById(R.id.desktop_screen_rg);
        toolGroup.setOnCheckedChangeListener(this);
        surfaceView.setOnTouchListener(this);
        surfaceView.setOnLongClickListener(this);
        recorderCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * 调整surface大小。
     */
    private void adjustSurfaceSize() {
        // Scales the video to fit inside the surface keeping its aspect, then centers the surface
        // and toolbar together with equal outer margins.
        if (serverInfo == null) {
            return;
        }
        int videoWidth = serverInfo.getVideoWidth();
        int videoHeight = serverInfo.getVideoHeight();
        float ratio;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The larger ratio decides: video 1920x1080 on a 2000x900 surface gives ratios 0.96
            // and 1.2, so 1.2 is used and the surface becomes 1600x900.
            ratio = Math.max((float) videoWidth / surfaceWidth,
                    (float) videoHeight / surfaceHeight);
        } else {
            ratio = Math.max((float) videoWidth / surfaceWidth,
                    (float) videoHeight / surfaceHeight);
        }
        surfaceWidth = (int) Math.ceil(videoWidth / ratio);
        surfaceHeight = (int) Math.ceil(videoHeight / ratio);
        boolean isNotchScreen = NotchUtils.isNotchScreen(this);
        FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(surfaceWidth, surfaceHeight);
        int screenWidth = DisplayUtils.getScreenWidth(this);
        // Remaining width is split in half: screen 2340, surface 1600 and toolbar 140 give (2340 -
        // 1740) / 2 = 300; on a notch screen half the status bar height is taken off, so 80 px
        // gives 260.
        int newPadding = (screenWidth - (surfaceWidth + toolGroup.getWidth())) / 2;
        // The toolbar's params are changed in place; only the surface view gets setLayoutParams.
        LinearLayout.LayoutParams toolGroupLayoutParams = (LinearLayout.LayoutParams) toolGroup.getLayoutParams();
        if (isNotchScreen) {
            surfaceViewLayoutParams.leftMargin = newPadding - getStatusBarHeight() / 2;
            toolGroupLayoutParams.rightMargin = newPadding - getStatusBarHeight() / 2;
        } else {
            surfaceViewLayoutParams.leftMargin = newPadding;
            toolGroupLayoutParams.rightMargin = newPadding;
        }
        surfaceView.setLayoutParams(surfaceViewLayoutParams);
        Logger.log(TAG, "surface view width:" + surfaceWidth + ", screen width:" + DisplayUtils.getScreenWidth(this)
                + ",group width:" + toolGroup.getWidth() + ", margin width:" + newPadding + ",isNotchScreen:" + isNotchScreen);
    }

    /**
     * 获取状态栏高度。
     *
     * @return 返回状态栏高度。
     */
    private int getStatusBarHeight() {
        // Looks up the system status_bar_height dimension and returns 0 when it is not found.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Any toolbar click while not recording hides the recorder bar before the clicked action runs.
     */
    public void onClick(View view) {
        if (!recording) {
            hideRecorderView();
        }
        switch (view.getId()) {
            //画笔。
            case R.id.desktop_screen_brush:
                showPenPopup(view);
                break;
            //录制。
            case R.id.desktop_screen_transcribe:
                requestStoragePermission();
                break;
            //键盘。
            case R.id.desktop_screen_keyboard:
                showKeyboard();
                break;
            //撤销。
            case R.id.desktop_screen_undo:
                sendUndo();
                break;
            case R.id.desktop_screen_exit:
                finish();
                break;
            default:
        }
    }

    /**
     * 请求存储权限。
     */
    private void requestStoragePermission() {
        // requestEachCombined emits one combined result; it is delivered on the main thread and
        // the disposable is kept so onDestroy can dispose it.
        Disposable permission = rxPermissions
                .requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPermissionResult);
        disposables.add(permission);
    }

    /**
     * 权限请求返回结果。
     *
     * @param permission 权限结果数据。
     */
    private void onPermissionResult(Permission permission) throws Exception {
        // Granting only prepares the folder and shows the recorder bar; capture starts from the
        // record check box.
        if (permission.granted) {
            startRecording();
        } else {
            hideRecorderView();
            ToastUtils.showToast(context, R.string.decline_permission);
        }
    }

    /**
     * 准备录制目录并显示录屏视图。
     */
    private void startRecording() {
        // Recordings go to the Galbetro/recorder folder under the external storage root; without
        // mounted storage a toast is shown instead.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Galbetro/recorder/";
            recordDir = new File(filePath);
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
            if (!recorderVisible) {
                recorderLayout.setVisibility(View.VISIBLE);
                recorderVisible = true;
            }
            assert recorderTimer != null;
            recorderTimer.setTimerText("00:00:00");
        } else {
            ToastUtils.showToastIfNotEmpty(context, "Your devices has no mounted memory!");
        }
    }

    /**
     * 隐藏录屏视图。
     */
    private void hideRecorderView() {
        recorderLayout.setVisibility(View.GONE);
        recorderVisible = false;
    }

    /**
     * 显示画笔弹窗。
     *
     * @param v 显示位置。
     */
    private void showPenPopup(View v) {
        // An undismissed popup is reused, so the penType given at creation stays until penListener
        // drops it.
        if (penPopup == null) {
            penPopup = new PenColorPopupWindow(this, penListener, penType);
        }
        penPopup.showAtLocation(v, Gravity.END, 0, 0);
        // On dismiss the window background dim is set back to full brightness (1f).
        penPopup.setOnDismissListener(this::onPopupDismiss);
    }

    /**
     * 窗口隐藏。
     */
    private void onPopupDismiss() {
        penPopup.dimBackground(this, 1f);
    }

    /**
     * 发送画笔颜色。
     *
     * @param type  画笔类型。
     * @param color 画笔颜色。
     */
    private void sendPenColor(int type, String color) {
        // Type 0 leaves penType unchanged and sends background #00FFFFFF; any other type sends
        // #02000000.
        if (type != 0)
            penType = type;
        Intent broadIntent = new Intent("signClickAction");
        // Layout is header 15, the length of the JSON string, then the JSON of the WhiteBoardInfo.
        byte[] header = ByteUtils.intToBytes(15);
        WhiteBoardInfo info = new WhiteBoardInfo();
        if (type == 0) {
            info.setBackColor("#00FFFFFF");
        } else {
            info.setBackColor("#02000000");
        }
        info.setPenColor(color);
        String dataStr = new Gson().toJson(info);
        byte[] data = ByteUtils.concat(header, ByteUtils.intToBytes(dataStr.length()), dataStr.getBytes());
        broadIntent.putExtra("signClickKey", data);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadIntent);
    }

    /**
     * 显示键盘。
     */
    private void showKeyboard() {
        inputEdit.requestFocus();
        inputEdit.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 发送撤销指令。
     */
    private void sendUndo() {
        // Undo is a lone 4-byte header 16 with no length or body.
        byte[] undo = ByteUtils.intToBytes(16);
        Intent broadIntent = new Intent("signClickAction");
        broadIntent.putExtra("signClickKey", undo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadIntent);
    }

    /**
     * 发送切换为光标模式的指令。
     */
    private void sendCursor() {
        // Cursor mode is a lone 4-byte header 14.
        byte[] cursor = ByteUtils.intToBytes(14);
        Intent broadIntent = new Intent("signClickAction");
        broadIntent.putExtra("signClickKey", cursor);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadIntent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter key down sends the trimmed text and clears the field; the event is still passed on
        // to the default handling.
        if (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
            sendText(inputEdit.getText().toString().trim());
            inputEdit.setText("");
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 发送文字。
     */
    private void sendText(String text) {
        // Empty text sends nothing.
        if (StringUtils.isEmpty(text))
            return;
        byte[] type = ByteUtils.intToBytes(13);
        byte[] content = text.getBytes();
        // Header 13, byte length, then the bytes in the platform charset: "hello" becomes 4 + 4 +
        // 5 = 13 bytes.
        byte[] buffer = ByteUtils.concat(type, ByteUtils.intToBytes(content.length), content);
        Intent broadIntent = new Intent("signClickAction");
        broadIntent.putExtra("signClickKey", buffer);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadIntent);
    }

    @Override
    public boolean onLongClick(View v) {
        // Without known sizes the long press is consumed and nothing is sent.
        if (absWidth <= 0 || absHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return true;
        }
        // The long press is skipped only when the finger moved 2 px or more on both axes since the
        // down.
        if (Math.abs(touchMoveX - touchDownX) >= 2 && Math.abs(touchMoveY - touchDownY) >= 2) {
            return true;
        }
        // Scales the down position: absWidth 65536, touchDownX 800 and surfaceWidth 1600 give
        // 32768.
        int absX = Math.round(absWidth * touchDownX / surfaceWidth);
        int absY = Math.round(absHeight * touchDownY / surfaceHeight);
        Intent broadIntent = new Intent("signClickAction");
        // 右键按下并抬起（绝对坐标）。
        broadIntent.putExtra("signClickKey",
                buildMouseInputBytes(InputType.Mouse, absX, absY, 12, 32792));
        // Returning true consumes the long click.
        broadcastManager.sendBroadcast(broadIntent);
        return true;
    }

    /**
     * 生成鼠标数据。
     *
     * @param type  输入数据类型。
     * @param absX  绝对x坐标。
     * @param absY  绝对y坐标。
     * @param cmd   指令类型。
     * @param event 操作类型。
     * @return 返回鼠标输入数据。
     */
    private byte[] buildMouseInputBytes(InputType type, int absX, int absY, int cmd, int event) {
        // Layout is the cmd header, the JSON length, then the JSON of one Input holding the mouse
        // flags and absolute position.
        Input input = new Input();
        input.setInputType(type);
        MouseInput mouse = new MouseInput();
        mouse.setDx(absX);
        mouse.setDy(absY);
        mouse.setMouseData(0);
        mouse.setDwFlags(event);
        mouse.setTime(0);
        input.setMi(mouse);
        String json = new Gson().toJson(input);
        return ByteUtils.concat(ByteUtils.intToBytes(cmd), ByteUtils.intToBytes(json.length()), json.getBytes());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Until sizes are known every touch is consumed and nothing is built or sent.
        int action = event.getAction();
        if (absWidth <= 0 || absHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return true;
        }
        // One intent per event; it is broadcast at the end even when no signClickKey extra was
        // added.
        Intent broadIntent = new Intent("signClickAction");
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float newX = event.getX();
                // X is relative to the view while Y is the raw screen coordinate.
                float newY = event.getRawY();
                int absX = Math.round(absWidth * newX / surfaceWidth);
                int absY = Math.round(absHeight * newY / surfaceHeight);
                byte[] data;
                // A press within 2 px of the last press on both axes sends only the button-down.
                // Otherwise a move and then the button-down go together as a JSON array. Both
                // forms use header 12 followed by the JSON length.
                if (Math.abs(newX - touchDownX) <= 2 && Math.abs(newY - touchDownY) <= 2) {
                    // 左键按下（绝对坐标）。
                    Input input = buildMouseInput(InputType.Mouse, absX, absY, 32770);
                    String json = new Gson().toJson(input);
                    data = ByteUtils.concat(ByteUtils.intToBytes(12),
                            ByteUtils.intToBytes(json.length()), json.getBytes());
                } else {
                    // 先移动到新位置，再左键按下（绝对坐标）。
                    Input[] inputs = {
                            buildMouseInput(InputType.Mouse, absX, absY, 32769),
                            buildMouseInput(InputType.Mouse, absX, absY, 32770)
                    };
                    String json = new Gson().toJson(inputs);
                    data = ByteUtils.concat(ByteUtils.intToBytes(12),
                            ByteUtils.intToBytes(json.length()), json.getBytes());
                }
                // The down point is kept for the next press and for the move and long-press
                // thresholds.
                touchDownX = newX;
                touchDownY = newY;
                broadIntent.putExtra("signClickKey", data);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float newX = event.getX();
                float newY = event.getRawY();
                int absX = Math.round(absWidth * newX / surfaceWidth);
                int absY = Math.round(absHeight * newY / surfaceHeight);
                // The move point is also what onLongClick compares with the down point.
                touchMoveX = event.getX();
                touchMoveY = event.getRawY();
                // A move within 2 px of the down point on both axes adds no data.
                if (Math.abs(touchMoveX - touchDownX) <= 2 && Math.abs(touchMoveY - touchDownY) <= 2) {
                    break;
                }
                // 移动（绝对坐标）。
                byte[] data = buildMouseInputBytes(InputType.Mouse, absX, absY, 12, 32769);
                broadIntent.putExtra("signClickKey", data);
                break;
            }
            case MotionEvent.ACTION_UP: {
                float newX = event.getX();
                float newY = event.getRawY();
                int absX = Math.round(absWidth * newX / surfaceWidth);
                int absY = Math.round(absHeight * newY / surfaceHeight);
                // 左键抬起（绝对坐标）。
                byte[] data = buildMouseInputBytes(InputType.Mouse, absX, absY, 12, 32772);
                broadIntent.putExtra("signClickKey", data);
                break;
            }
            default:
        }
        broadcastManager.sendBroadcast(broadIntent);
        // Returning false lets the view's own touch handling run, which is what produces the long
        // click.
        return false;
    }

    /**
     * 构造鼠标输入数据。
     *
     * @param type   输入数据类型。
     * @param absX   屏幕绝对x坐标。
     * @param absY   屏幕绝对y坐标。
     * @param dwFlag 鼠标操作标识。
     * @return 返回鼠标输入数据。
     */
    private Input buildMouseInput(InputType type, int absX, int absY, int dwFlag) {
        // Builds the Input object without serializing it, so callers can put several into one JSON
        // array.
        Input input = new Input();
        input.setInputType(type);
        MouseInput mouse = new MouseInput();
        mouse.setDx(absX);
        mouse.setDy(absY);
        mouse.setMouseData(0);
        mouse.setDwFlags(dwFlag);
        mouse.setTime(0);
        input.setMi(mouse);
        return input;
    }


    /**
     * 录屏切换。
     *
     * @param buttonView buttonView.
     * @param isChecked  isChecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checked box stops recording and an unchecked box asks for capture; onActivityResult
        // checks the box again when capture is declined, which leads back to stopRecording.
        if (isChecked) {
            stopRecording();
        } else {
            startScreenCapture();
        }
    }

    /**
     * 开始屏幕录制。
     */
    private void startScreenCapture() {
        // Without a projection manager, set only when server info exists, nothing happens.
        if (projectionManager != null) {
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            // The capture screen is launched only if an activity can handle it; request code 100
            // is matched in onActivityResult.
            if (getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                capturePending = true;
                startActivityForResult(captureIntent, 100);
            } else {
                ToastUtils.showToastIfNotEmpty(context, "您没有授权应用获取录制权限，请到设置界面开启权限后再试");
            }
        }
    }

    /**
     * 操作功能选择。
     *
     * @param group     RadioGroup.
     * @param checkedId checkedId.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switching tools hides the recorder bar unless recording; the cursor tool sends header 14
        // and the brush sends pen type 1 in white.
        if (!recording) {
            hideRecorderView();
        }
        switch (checkedId) {
            case R.id.desktop_screen_cursor:
                sendCursor();
                break;
            case R.id.desktop_screen_brush:
                sendPenColor(1, "#ffffffff");
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        // Recording stops before the socket and decoder are released; listeners are then cleared
        // and other components told through exitDesktopScreenAction before the local receiver is
        // unregistered.
        super.onDestroy();
        stopRecording();
        releaseResources();
        disposables.dispose();
        if (toolGroup != null) {
            toolGroup.setOnCheckedChangeListener(null);
        }
        if (surfaceView != null) {
            surfaceView.setOnLongClickListener(null);
        }
        if (recorderCheckBox != null) {
            recorderCheckBox.setOnCheckedChangeListener(null);
        }
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(new Intent("exitDesktopScreenAction"));
            broadcastManager.unregisterReceiver(exitReceiver);
            broadcastManager = null;
        }
        unregisterReceiver(systemDialogReceiver);
    }

    /**
     * 停止录制。
     */
    private void stopRecording() {
        // Each step checks for null, so this runs as well when nothing was started, as from
        // onDestroy or a declined capture.
        recording = false;
        spsReceived = false;
        if (recorderTimer != null) {
            recorderTimer.reset();
        }
        hideRecorderView();
        // Releasing the virtual display first stops frames going into the recorder's surface
        // before the recorder stops.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        try {
            if (mediaRecorder != null) {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                // stop throws when no frame was written; the recorder is still reset and released,
                // and the unusable file is not announced.
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    if (recordFile != null) {
                        recordFile.delete();
                        recordFile = null;
                    }
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stopping the projection ends the capture session granted in onActivityResult.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Only a file still set after stop is shown in a toast and handed to the media scanner.
        if (recordFile != null) {
            ToastUtils.showToastIfNotEmpty(context, "文件保存路径:" + recordFile.getAbsolutePath());
            MediaScanner.scanFile(context, recordFile.getAbsolutePath());
            recordFile = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is the capture request made in startScreenCapture.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (projectionManager == null || data == null)
                    return;
                // The projection is made from the granted result before the recorder, which
                // supplies the surface the display draws into.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                try {
                    if (mediaRecorder == null) {
                        mediaRecorder = createRecorder();
                    } else {
                        // A reset recorder has lost its settings, so a new one is made and
                        // prepared.
                        mediaRecorder.reset();
                        mediaRecorder.release();
                        mediaRecorder = createRecorder();
                    }
                    // A 1920x1080 display at density 1 mirrors the screen into the recorder's
                    // input surface.
                    virtualDisplay = mediaProjection.createVirtualDisplay(TAG, recordWidth, recordHeight,
                            recordDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(),
                            null, null);
                    mediaRecorder.start();
                    // recording becomes true only together with a timer start.
                    if (recorderTimer != null && !recorderTimer.isRunning()) {
                        recorderTimer.start();
                        recording = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A FileNotFoundException comes from an output file that cannot be written;
                    // that file is deleted and the storage hint shown, and stopRecording then
                    // frees everything.
                    if (e instanceof FileNotFoundException) {
                        recordFile.delete();
                        recordFile = null;
                        ToastUtils.showToast(context, R.string.grant_storage_permission);
                    }
                    stopRecording();
                    Logger.log(TAG, "onActivityResultException:" + e.toString());
                }
            } else {
                // Declining checks the box again, which calls onCheckedChanged and so
                // stopRecording.
                recorderCheckBox.setChecked(true);
                recorderTimer.reset();
                ToastUtils.showToast(context, R.string.decline_permission);
            }
        }
    }

    /**
     * Makes a new recorder writing to a timestamp-named MP4 in recordDir, which startRecording
     * sets; MediaRecorder needs the source before the output format, the encoder after it and
     * prepare last.
     */
    private MediaRecorder createRecorder() throws IOException {
        Logger.log(TAG, "Create MediaRecorder");
        recordFile = new File(recordDir, System.currentTimeMillis() + ".mp4");
        Logger.log(TAG, "mp4文件路径:" + recordFile.getAbsolutePath());
        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(recordWidth, recordHeight);
        mediaRecorder.setVideoFrameRate(frameRate);
        // Bit rate is five bits per pixel per second: 1920 * 1080 * 5 = 10368000.
        mediaRecorder.setVideoEncodingBitRate(recordWidth * recordHeight * 5);
        mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
        mediaRecorder.prepare();
        return mediaRecorder;
    }

    /**
     * 释放资源内存。
     */
    private void releaseResources() {
        // Clearing running and decoding first makes the read thread stop looping and skip the
        // decoder.
        running = false;
        decoding = false;
        if (socket != null) {
            try {
                // A socket that never connected cannot be shut down, only closed.
                if (socket.isConnected()) {
                    // Shutting down input and output before close wakes a read blocked on this
                    // socket.
                    socket.shutdownInput();
                    socket.shutdownOutput();
                }
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (readTask != null)
            ThreadPoolManager.getInstance().remove(readTask);
    }

    /**
     * The reason extra names what closed the dialogs; only homekey and recentapps clear
     * capturePending, and a missing reason is ignored.
     */
    private BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                if (reason == null) {
                    return;
                }
                switch (reason) {
                    case "homekey":
                    case "recentapps": {
                        capturePending = false;
                        break;
                    }
                    default:
                }
            }
        }
    };
}
