package com.galbetro.totalcontrol.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.adapters.MainAdapter;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.listeners.ItemClickListener;
import com.galbetro.totalcontrol.imaging.ByteUtils;
import com.galbetro.totalcontrol.imaging.DisplayUtils;
import com.galbetro.totalcontrol.imaging.FileUtils;
import com.galbetro.totalcontrol.imaging.LogcatHelper;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.ScreenRecorder;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.ThreadPoolManager;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.galbetro.totalcontrol.entitys.UserInfo;
import com.galbetro.totalcontrol.services.CommandService;
import com.galbetro.totalcontrol.services.ServiceCompat;
import com.galbetro.totalcontrol.services.TcpSocket;
import com.galbetro.totalcontrol.views.LoadingDialog;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, ItemClickListener {

    private final String TAG = MainActivity.class.getSimpleName();

    private Context context;
    private TextView wifiText;
    private CheckBox scanCheckBox;
    private RxPermissions permissions;
    private CompositeDisposable disposables = new CompositeDisposable();
    private AtomicBoolean stopFlag = new AtomicBoolean(false);
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ScreenRecorder screenCaptureHelper;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private byte[] codecConfig;
    private TcpSocket screenSocket;
    private boolean projecting = false;
    private Runnable projectionRunnable;
    private boolean screenMaximized;
    private TextView projectionScreenText;
    private LinearLayout projectionScreenLayout;
    private ImageView screenSizeImage;
    private LoadingDialog waitingDialog;
    /**
     * This is bound to the application instance, so it outlives this activity. Both receivers must
     * be unregistered in onDestroy.
     */
    private static final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance());
    /**
     * 此广播作用是监听网络的变化
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();

                if (action == null) {
                    return;
                }

                switch (action) {
                    case ConnectivityManager.CONNECTIVITY_ACTION:

                        Logger.log(TAG, "当前wifi网络是否可用:" + isWifiConnected());
                        // Losing wifi ends projection and clears server info and the login flag,
                        // so the feature checks fail until the user scans again.
                        if (!isWifiConnected()) {
                            // 如果连接wifi网络不行，则需要先停止掉投屏操作
                            if (projecting) {

                                stopProjection();//清除投屏
                                setProjectionVisible(true);//断开wifi连接后，初始化投屏的按钮效果
                            }

                            assert wifiText != null;
                            wifiText.setText(R.string.wifi_not_connect);

                            // 断连和清除信息
                            ToastUtils.showToast(context, R.string.wifi_not_connect);
                            App.getInstance().setServerInfo(null);
                            App.getInstance().setLoggedIn(false);
                        }

                        // This runs on every connectivity change, including when wifi comes back,
                        // so the SSID text and user info are refreshed.
                        requestLocationPermission();
                        break;
                }
            }
        }
    };

    /**
     * 此广播的作用是用来处理服务端返回的消息的接收回调，进行相应的UI操作和其他操作
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (StringUtils.isEmpty(action)) {
                return;
            }

            // Any reply from the other side ends the wait, so the dialog is closed before the
            // action is handled and a new request can be made.
            dismissWaitingDialog();//移除手机端等待同意的dailog

            switch (action) {
                case "againScanAction"://重新扫码返回
                    Activity activity = App.getInstance().topActivity();
                    if (activity != null) {
                        String activityName = activity.getClass().getName();
                        Logger.log(TAG, "name:" + activityName);
                        // This screen is brought back only when another activity is on top, so an
                        // already visible MainActivity is not started again.
                        if (!activityName.equals(MainActivity.class.getName())) {//不是当前指定的activity页面
                            startActivityIfResolvable(MainActivity.class);
                        }

                    }

                    assert scanCheckBox != null;
                    scanCheckBox.setChecked(false);


                    // Code 0 means the request was declined and 1 means the remote device dropped.
                    // Any other value, including a missing extra read as -1, shows no toast.
                    int code = intent.getIntExtra("code", -1);
                    if (code == 0) {//连接请求被拒绝
                        ToastUtils.showToast(MainActivity.this.context, R.string.retry_scan_code_connect);
                    } else if (code == 1) {//远程设备断开连接
                        ToastUtils.showColoredToast(MainActivity.this.context, R.string.device_not_found, Color.WHITE);
                    }

                    break;

                case "serverDeclineAction"://服务器拒绝连接
                    String declineMsg = intent.getStringExtra("declineMsg");
                    ToastUtils.showToastIfNotEmpty(MainActivity.this.context, declineMsg);
                    break;

                case "serverGrantAction"://服务器同意连接
                    assert scanCheckBox != null;
                    scanCheckBox.setChecked(true);
                    scanCheckBox.setText(R.string.disconnect_str);
                    break;

                case "consentClientScreenAction"://手机端对方同意手机投屏到电视端
                    requestScreenCapture();
                    setProjectionVisible(false);
                    break;

                case "rejectClientScreenAction"://手机端对方拒绝手机投屏到电视端
                    ToastUtils.showColoredToast(MainActivity.this.context, R.string.request_reject, Color.WHITE);
                    break;

                case "serverRejectClientScreenAction"://电视端请求的手机端的实时投屏，手机端推出了投屏
                    stopProjection();
                    setProjectionVisible(true);
                    break;


                case "serverMinScreenAction"://电视端请求的手机端的实时投屏，手机端最小化了投屏
                    // These server actions only update the local state and icon. Unlike the click
                    // handler, they do not broadcast back.
                    screenMaximized = false;
                    screenSizeImage.setImageResource(R.drawable.icon_full_screen);
                    break;


                case "serverMaxScreenAction"://电视端请求的手机端的实时投屏，手机端放大了投屏
                    screenMaximized = true;
                    screenSizeImage.setImageResource(R.drawable.icon_small_screen);
                    break;


                case "consentDesktopScreenAction"://电视端请求获取桌面截屏后，对方同意操作
                    startActivityIfResolvable(DesktopScreenActivity.class);
                    break;


                case "rejectScreenAction"://电视端请求获取桌面截屏后，对方拒绝操作
                    ToastUtils.showColoredToast(MainActivity.this.context, R.string.request_reject, Color.WHITE);
                    break;


                case "consentCameraScreenAction"://电视端请求实时摄像头截屏后，对方同意操作
                    startActivityIfResolvable(LiveActivity.class);
                    break;


                case "consentMouseControlAction"://电视端请求手机端的鼠标控制，手机端同意操作
                    startActivityIfResolvable(MouseControlActivity.class);
                    break;


                case "rejectSendPhotoAction"://电视端请求获取发送图片时，手机端达到发送图片上限操作
                    ToastUtils.showColoredToast(MainActivity.this.context, R.string.full_photo, Color.WHITE);
                    break;


                case "consentSendPhotoAction"://电视端请求获取发送图片时，手机端同意操作
                    int photoNum = intent.getIntExtra("photoNumKey", 0);
                    // A count of 0 or less, including a missing extra, is treated as the photo
                    // limit being reached.
                    if (photoNum > 0) {
                        Intent photoIntent = new Intent();
                        photoIntent.setClass(MainActivity.this.context, PhotoActivity.class);
                        photoIntent.putExtra("photoNumKey", photoNum);
                        startActivity(photoIntent);
                    } else {
                        ToastUtils.showColoredToast(MainActivity.this.context, R.string.full_photo, Color.WHITE);
                    }
                    break;


                case "consentSendFileAction"://电视端请求获取发送文件时，手机端同意操作
                    startActivityIfResolvable(DocumentActivity.class);
                    break;


                case "consentSendAudioVideoAction"://电视端请求获取发送音视频时，手机端同意操作
                    startActivityIfResolvable(AudioVideoActivity.class);
                    break;
            }
        }
    };


    /**
     * @return 判断屏是否连上了wifi
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // This is false both when there is no wifi network info and when wifi is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * 更新用户的wife连接的ssid名字
     */
    private void updateWifiText() {

        String wifiSsid = DisplayUtils.getWifiSsid(context);
        // Android reports "<unknown ssid>" when the SSID cannot be read, so that also counts as
        // not connected. User info is refreshed only when a real SSID is present.
        if (StringUtils.isEmpty(wifiSsid) || wifiSsid.contains("unknown")) {
            wifiText.setText(R.string.wifi_not_connect);
        } else {
            wifiText.setText(wifiSsid);
            updateUserInfo();
        }
    }


    /**
     * 获取当前登录过程中用户的信息
     */
    private void updateUserInfo() {

        UserInfo userInfo = new UserInfo();
        // The name takes the form model(mac).
        userInfo.setUserName(DisplayUtils.deviceModel + "(" + DisplayUtils.getWifiMac(context) + ")");
        userInfo.setIPAddress(DisplayUtils.getIpAddress(context));
        App.getInstance().setUserInfo(userInfo);
    }


    /**
     * 程序刚进入时，获取相关权限，更新UI显示
     *
     * @param savedInstanceState param
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissions = new RxPermissions(this);
        permissions.setLogging(false);//取消RxPermissions的frg调试

        setContentView(R.layout.activity_main);

        context = this;

        StatusBarUtil.makeTranslucent(this);
        StatusBarUtil.setStatusBarDarkMode(this, true);
        ServiceCompat.startCompatService(context, new Intent(context, CommandService.class));
        initViews();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("againScanAction");
        intentFilter.addAction("serverGrantAction");
        intentFilter.addAction("consentClientScreenAction");
        intentFilter.addAction("rejectClientScreenAction");
        intentFilter.addAction("serverRejectClientScreenAction");
        intentFilter.addAction("serverMinScreenAction");
        intentFilter.addAction("serverMaxScreenAction");
        intentFilter.addAction("consentDesktopScreenAction");
        intentFilter.addAction("rejectScreenAction");
        intentFilter.addAction("consentCameraScreenAction");
        intentFilter.addAction("consentMouseControlAction");
        intentFilter.addAction("rejectSendPhotoAction");
        intentFilter.addAction("consentSendPhotoAction");
        intentFilter.addAction("consentSendFileAction");
        intentFilter.addAction("consentSendAudioVideoAction");
        intentFilter.addAction("serverDeclineAction");

        localBroadcastManager.registerReceiver(actionReceiver, intentFilter);

        // CONNECTIVITY_ACTION is sticky, so the receiver also gets the current state right at
        // registration. That gives the first wifi text update.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void initViews() {

        scanCheckBox = findViewById(R.id.main_scan_cb);
        scanCheckBox.setOnCheckedChangeListener(this);
        projectionScreenText = findViewById(R.id.main_projection_screen_txt);
        projectionScreenLayout = findViewById(R.id.main_projection_screen_ll);
        screenSizeImage = findViewById(R.id.main_screen_size_img);
        wifiText = findViewById(R.id.main_wifi_txt);
        RecyclerView recyclerView = findViewById(R.id.main_rv);

        int[] iconArr = new int[6];
        TypedArray typedArray = getResources().obtainTypedArray(R.array.mainIcon);
        for (int i = 0; i < typedArray.length(); ++i) {
            iconArr[i] = typedArray.getResourceId(i, R.drawable.desktop_bg_selector);
        }
        // The TypedArray is recycled once read so the system can reuse it.
        typedArray.recycle();

        MainAdapter mainAdapter = new MainAdapter(iconArr);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 3, RecyclerView.VERTICAL, false));
        mainAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mainAdapter);
    }


    /**
     * 执行投屏操作，通过弹出licensing同意
     */
    private void requestScreenCapture() {
        // 初始化投屏帮助类的实例
        screenCaptureHelper = new ScreenRecorder(this);

        // 获取投屏mediaprojection manager对象
        projectionManager = screenCaptureHelper.getProjectionManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && projectionManager != null) {

            Intent captureIntent = projectionManager.createScreenCaptureIntent();

            // 防止没有licensing activity
            if (getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivityForResult(captureIntent, 101);
            } else {
                ToastUtils.showColoredToast(context, R.string.device_nonsupport_screen_share, Color.WHITE);
            }
        }
    }

    @Override
    public void onItemClick(Object data) {
        if (data instanceof Integer) {
            int id = (int) data;

            if (checkWifiUnavailable()) {
                return;
            }

            if (checkScanNotReady()) {
                return;
            }

            if (projecting) {
                ToastUtils.showColoredToast(context, R.string.projection_screen_mode, Color.WHITE);
                return;
            }

            Intent intent = new Intent();

            // A non-null waitingDialog means a request is still waiting for consent. New clicks
            // are ignored until dismissWaitingDialog clears it.
            if (waitingDialog == null) {
                waitingDialog = new LoadingDialog(this);
                waitingDialog.show(false, getString(R.string.waiting_consent), view -> onWaitingCancel(id, intent), false);
                sendRequestAction(intent, id);
            }
        }
    }

    /**
     * 等待用户点击同意/否绑定的发送消息接口
     *
     * @param id     type
     * @param intent param
     */
    private void onWaitingCancel(int id, Intent intent) {

        dismissWaitingDialog();

        // Ids 0 to 5 are the grid positions and must match sendRequestAction, since each cancel
        // action withdraws the request sent for the same id. An id outside 0 to 5 broadcasts an
        // intent with no action.
        switch (id) {
            case 0:
                intent.setAction("cancelScreenAction");
                break;
            case 1:
                intent.setAction("exitCameraScreenAction");
                break;
            case 2:
                intent.setAction("cancelSendAudioVideoAction");
                break;
            case 3:
                intent.setAction("exitSendPhotoAction");
                break;
            case 4:
                intent.setAction("exitSendFileAction");
                break;
            case 5:
                intent.setAction("exitMouseControlAction");
                break;
        }

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * 点击操作，发送实际的请求消息
     */
    private void sendRequestAction(Intent intent, int id) {

        // These cases must follow the icon order in R.array.mainIcon, because the clicked position
        // picks the request.
        switch (id) {
            case 0:
                intent.setAction("desktopScreenAction");
                break;
            case 1:
                intent.setAction("requestCameraScreenAction");
                break;
            case 2:
                intent.setAction("requestSendAudioVideoAction");
                break;
            case 3:
                intent.setAction("requestSendPhotoAction");
                break;
            case 4:
                intent.setAction("requestSendFileAction");
                break;
            case 5:
                intent.setAction("requestMouseControlAction");
                break;
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    private void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }


    /**
     * 检查是否已经就绪扫码连接操作
     *
     * @return 是否
     */
    private boolean checkScanNotReady() {
        assert scanCheckBox != null;
        // The checkbox text serves as connection state: it shows scan_connection until the server
        // grants the connection. Changing that string or the label logic changes this check.
        if (scanCheckBox.getText().toString().trim().equals(getString(R.string.scan_connection))) {
            ToastUtils.showColoredToast(context, R.string.please_scan_code_connect, Color.WHITE);
            return true;
        }
        return false;
    }


    /**
     * 提示对方，wif未连接
     */
    private boolean checkWifiUnavailable() {
        // The wifi text serves as wifi state. updateWifiText and the network receiver put
        // wifi_not_connect into it when there is no usable network.
        if (wifiText.getText().toString().trim().equals(getString(R.string.wifi_not_connect))) {
            ToastUtils.showColoredToast(context, R.string.wifi_not_connect, Color.WHITE);
            return true;
        }
        return false;
    }


    /**
     * 绑定设置等UI监听操作事件
     *
     * @param v view
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.main_projection_screen_txt://实时投屏进行跳转
                if (checkWifiUnavailable()) {
                    return;
                }

                if (checkScanNotReady()) {
                    return;
                }

                if (waitingDialog == null) {
                    waitingDialog = new LoadingDialog(this);
                    waitingDialog.show(false, getString(R.string.waiting_consent), view -> cancelClientRequest(), false);
                    // The waiting dialog stays open until actionReceiver gets a reply or the user
                    // cancels.
                    localBroadcastManager.sendBroadcast(new Intent("requestClientScreenAction"));
                }

                break;

            case R.id.main_exit_projection_screen_img://退出投屏事件
                // Projection is ended locally first, and then the other side is told with
                // clientExitScreenAction.
                stopProjection();
                setProjectionVisible(true);
                localBroadcastManager.sendBroadcast(new Intent("clientExitScreenAction"));
                break;

            case R.id.main_screen_size_img://最小/最大化屏幕
                Intent intent = new Intent();
                // This toggles the local state and tells the other side. The icon shows the size
                // the next click will switch to.
                if (screenMaximized) {
                    screenMaximized = false;
                    intent.setAction("minScreenAction");
                    screenSizeImage.setImageResource(R.drawable.icon_full_screen);
                } else {
                    screenMaximized = true;
                    intent.setAction("maxScreenAction");
                    screenSizeImage.setImageResource(R.drawable.icon_small_screen);
                }
                localBroadcastManager.sendBroadcast(intent);
                break;

            case R.id.main_settings_img://设置页面进行跳转
                startActivity(new Intent(context, SettingsActivity.class));
                break;

            default:
                break;
        }

    }

    private void cancelClientRequest() {
        dismissWaitingDialog();
        ToastUtils.showColoredToast(context, R.string.cancel_request_function, Color.WHITE);
        localBroadcastManager.sendBroadcast(new Intent("clientCancelScreenAction"));
    }


    /**
     * 通过传入的类名称，跳转到对应的activity界面
     *
     * @param targetClass class name
     */
    private void startActivityIfResolvable(Class<?> targetClass) {
        Intent intent = new Intent(context, targetClass);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    /**
     * 从其他activity返回地跳转方法，以及返回值得相关处理
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        an intent includes the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.log(TAG, "request code:" + requestCode + ",result code:" + resultCode);

        switch (requestCode) {
            // Code 101 must match the request code used in requestScreenCapture.
            case 101://请求权限返回的结果
                if (resultCode == RESULT_OK) {
                    if (data != null && projectionManager != null) {

                        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                        // The runnable is kept so stopProjection can remove it from the pool.
                        projectionRunnable = this::startVirtualDisplay;
                        ThreadPoolManager.getInstance().execute(projectionRunnable);
                    }
                } else {
                    setProjectionVisible(true);
                    ToastUtils.showColoredToast(context, R.string.decline_permission, Color.WHITE);
                }
                break;

            // Code 100 must match the request code passed when opening ScanCodeActivity.
            case 100://扫码结果的返回
                if (resultCode == RESULT_OK && data != null) {
                    int scanResult = data.getIntExtra("scanResultKey", -1);
                    // A scanResultKey of 1 means a successful scan. Any other value, or a missing
                    // extra read as -1, unchecks the box.
                    if (scanResult == 1) {//扫码成功，则去连接tv端
                        if (waitingDialog == null) {
                            waitingDialog = new LoadingDialog(this);
                        }
                        waitingDialog.show(true, getString(R.string.waiting_connect), null, true);
                        localBroadcastManager.sendBroadcast(new Intent("connectingServerAction"));
                    } else {
                        // Unchecking also runs the disconnect branch of onCheckedChanged.
                        scanCheckBox.setChecked(false);
                    }
                } else {
                    scanCheckBox.setChecked(false);
                }
                break;
        }
    }


    /**
     * 将数据流发送到电视端
     */
    private void startVirtualDisplay() {
        // This runs on a pool thread after the user grants capture. The finally block releases the
        // socket, the virtual display and the projection however the loop ends.
        try {
            connectScreenSocket();
            // The virtual display draws straight into the recorder's input surface, so the codec
            // gets frames without passing through this class.
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG, screenCaptureHelper.getWidth(), screenCaptureHelper.getHeight(), screenCaptureHelper.getDpi(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, screenCaptureHelper.getInputSurface(), null, null);
            stopFlag.set(false);
            drainEncoder();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "onActivityResultException:" + e.toString());
        } finally {
            releaseProjection();
        }
    }

    private void releaseProjection() {
        stopFlag.set(true);
        projecting = false;
        if (screenSocket != null) {
            screenSocket.close();
            screenSocket = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
    }


    /**
     * 循环发送 编码器的数据信息
     */
    private void drainEncoder() {
        projecting = true;

        // This loop runs on the pool thread and only ends when releaseProjection sets stopFlag,
        // which stopProjection does from the UI side.
        while (!stopFlag.get()) {
            if (screenCaptureHelper != null) {
                MediaCodec codec = screenCaptureHelper.getCodec();
                // A timeout of 0 makes this call return at once. Negative results, such as
                // try-again or format-changed, are skipped and the loop polls again.
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

                if (outputBufferIndex >= 0) {
                    //无需等待
                    sendEncodedFrame(codec, outputBufferIndex);
                    // Release is called with render false, because the frame only leaves through
                    // the socket. Every dequeued index has to be released, or the codec runs out
                    // of output buffers.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
        }
    }


    /**
     * 循环发送 从编码器中读取的编码好的数据
     */
    private void sendEncodedFrame(MediaCodec codec, int outputBufferIndex) {
        try {
            ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
            // The data is copied out because the output buffer goes back to the codec when it is
            // released right after this call.
            byte[] outData = new byte[bufferInfo.size];

            assert outputBuffer != null;
            outputBuffer.get(outData);

            // Config buffers hold the stream parameters. They are only stored here and never sent
            // on their own.
            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {//flag标识
                //看起来就像是唯一一次设置标志宽度、高度数据存储装置放出的，flag标志0x2

                //因为在运行过程中可以在传递某些其他信息，
                //所以你应该可以配置通过检查编解码数据缓冲的内容，而不是曾将这些值传递给设备
                codecConfig = outData; //记录标志宽度、高度、纠错之类的内容

            } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {//0x1：同步帧，所有后续数据都取决于此。

                // The codec config bytes go in front of every key frame so the receiver can start
                // decoding at any key frame. With 30 config bytes and a 5000-byte frame, the key
                // frame sent is 5030 bytes long.
                byte[] keyFrame = new byte[bufferInfo.size + codecConfig.length];
                System.arraycopy(codecConfig, 0, keyFrame, 0, codecConfig.length);
                System.arraycopy(outData, 0, keyFrame, codecConfig.length, outData.length);

                if (screenSocket != null) {
                    // Each packet has three parts: the length of the size text, the payload size
                    // written as decimal ASCII digits, then the payload. For a 5030-byte payload
                    // the size text is "5030", so the packet holds intToBytes(4), the four digit
                    // bytes, then the 5030 data bytes.
                    byte[] infoLenBytes = String.valueOf(keyFrame.length).getBytes();
                    byte[] lenArr = ByteUtils.intToBytes(infoLenBytes.length);
                    Logger.log(TAG, "key size:" + infoLenBytes.length + ",key byte:" + Arrays.toString(infoLenBytes));
                    byte[] dataBytes = ByteUtils.concat(lenArr, infoLenBytes, keyFrame);
                    screenSocket.send(dataBytes);
                }

            } else {

                if (screenSocket != null) {
                    // This uses the same framing as key frames, but without the config prefix. A
                    // 1234-byte frame goes out as intToBytes(4), "1234", then 1234 bytes.
                    byte[] infoLenBytes = String.valueOf(outData.length).getBytes();
                    byte[] lenArr = ByteUtils.intToBytes(infoLenBytes.length);
                    Logger.log(TAG, "out size:" + infoLenBytes.length + ",out byte:" + Arrays.toString(infoLenBytes));
                    byte[] dataBytes = ByteUtils.concat(lenArr, infoLenBytes, outData);
                    screenSocket.send(dataBytes);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A send failure is reported with the same action the other side uses to end
            // projection, so actionReceiver stops it and resets the buttons.
            localBroadcastManager.sendBroadcast(new Intent("serverRejectClientScreenAction"));
            Logger.log(TAG, "发送投屏数据失败:" + e.toString());
        }
    }


    /**
     * 在退出、或者返回时，更新投屏UI状态
     *
     * @param isExit 是否退出
     */
    private void setProjectionVisible(boolean isExit) {
        if (isExit) {
            projectionScreenLayout.setVisibility(View.GONE);
            projectionScreenText.setVisibility(View.VISIBLE);
            screenSizeImage.setImageResource(R.drawable.icon_full_screen);
        } else {
            projectionScreenLayout.setVisibility(View.VISIBLE);
            projectionScreenText.setVisibility(View.GONE);
        }
    }


    /**
     * 停止投屏
     */
    private void stopProjection() {

        // releaseProjection sets stopFlag, which ends drainEncoder's loop on the pool thread.
        releaseProjection();

        if (projectionRunnable != null) {
            ThreadPoolManager.getInstance().remove(projectionRunnable);
        }

        if (screenCaptureHelper != null) {
            screenCaptureHelper.release();
            screenCaptureHelper = null;
        }

        sessionTime = 0;
    }


    private long sessionTime = 0;

    /**
     * 创建连接tcp的screen socket，并发送用户信息
     */
    private void connectScreenSocket() {

        if (screenSocket == null) {

            ServerInfo serverInfo = App.getInstance().getServerInfo();

            String ip;

            if (serverInfo != null) {
                ip = serverInfo.getIp();
            } else {
                resetScanWithMessage(R.string.get_server_data_failed);
                return;
            }

            if (StringUtils.isEmpty(ip)) {
                resetScanWithMessage(R.string.server_data_error);
                return;
            }

            try {
                screenSocket = new TcpSocket(this, ip, 18602);
                sendUserInfo(screenSocket);
                Logger.log(TAG, "创建投屏长连接成功!");
            } catch (IOException e) {
                e.printStackTrace();
                // On failure screenSocket stays null, and sendEncodedFrame then drops every frame
                // through its null checks.
                if (screenSocket != null) {
                    screenSocket.close();
                    screenSocket = null;
                }
                resetScanWithMessage(R.string.server_data_error);
                Logger.log(TAG, "创建投屏长连接异常:" + e.toString());
            }

        } else {
            // An existing socket is closed and the method calls itself once. With screenSocket now
            // null, the second call takes the connect branch, so the recursion stops there.
            screenSocket.close();
            screenSocket = null;
            connectScreenSocket();
            Logger.log(TAG, "桌面同屏长连接已经创建，先关闭再重新创建");
        }
    }


    private void sendUserInfo(TcpSocket socket) {

        UserInfo userInfo = App.getInstance().getUserInfo();

        if (userInfo == null) {
            return;
        }

        Gson gson = new Gson();
        String jsonStr = gson.toJson(userInfo);
        byte[] jsonBytes = jsonStr.getBytes();
        // The prefix holds the byte count of the encoded JSON, not its character count. Non-ASCII
        // text takes more than one byte per character.
        byte[] infoArr = ByteUtils.intToBytes(jsonBytes.length);
        socket.sendAsync(ByteUtils.concat(infoArr, jsonBytes));
        Logger.log(TAG, "jsonstr:" + jsonStr);
    }

    private void resetScanWithMessage(int strId) {
        assert scanCheckBox != null;
        // If the box was checked, this fires onCheckedChanged with false. That stops any
        // projection and sends clientDisconnectAction when logged in.
        scanCheckBox.setChecked(false);
        ToastUtils.showColoredToast(context, strId, Color.WHITE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (!wifiText.getText().toString().trim().equals(getString(R.string.wifi_not_connect))) {
                requestCameraPermission();
            } else {
                ToastUtils.showColoredToast(context, R.string.connect_wifi_after_again, Color.WHITE);
                // Unchecking fires onCheckedChanged again with false, so the disconnect branch
                // below runs and resets the label.
                scanCheckBox.setChecked(false);
            }
        } else {
            //手动断开
            scanCheckBox.setText(R.string.scan_connection);
            if (projecting) {
                stopProjection();
                setProjectionVisible(true);
            }
            if (App.getInstance().isLoggedIn()) {
                localBroadcastManager.sendBroadcast(new Intent("clientDisconnectAction"));
            }
        }
    }


    /**
     * 请求摄像机权限结果的返回
     */
    private void requestCameraPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Disposable permissionDisposable = permissions.requestEachCombined(Manifest.permission.CAMERA)
                    .subscribe(this::onCameraPermissionResult);
            disposables.add(permissionDisposable);

        } else {
            // Below Android 6 the camera permission is granted at install time, so the scan screen
            // opens directly.
            startActivityForResultIfResolvable(ScanCodeActivity.class, 100);
        }
    }

    private void onCameraPermissionResult(Permission permission) throws Exception {

        if (permission.granted) {
            startActivityForResultIfResolvable(ScanCodeActivity.class, 100);
        } else if (permission.shouldShowRequestPermissionRationale) {
            ToastUtils.showToast(context, R.string.open_camera_permission);
            scanCheckBox.setChecked(false);
        } else {
            ToastUtils.showToast(context, R.string.denied_camera_permission);
            scanCheckBox.setChecked(false);
        }
    }

    /**
     * 申请GPS定位的权限
     **/
    private void requestLocationPermission() {

        // On Android 9 and later the SSID can only be read with location permission, so the text
        // is updated after the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            Disposable permissionDisposable = permissions.requestEachCombined(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_WIFI_STATE)
                    .subscribe(this::onLocationPermissionResult);
            disposables.add(permissionDisposable);

        } else {

            if (isWifiConnected()) {
                updateWifiText();
                FileUtils.checkUpdate(this, true, false);
            }
        }
    }

    /**
     * gps定位权限返回的结果
     *
     * @param permission 权限结果
     */
    private void onLocationPermissionResult(Permission permission) throws Exception {

        if (permission.granted) {

            if (isWifiConnected()) {
                updateWifiText();
                FileUtils.checkUpdate(this, true, false);
            }

        } else if (permission.shouldShowRequestPermissionRationale) {
            ToastUtils.showToast(context, R.string.open_location_permission);
            // While the user can still be asked, the location settings screen is opened.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            ToastUtils.showToast(context, R.string.denied_location_permission);
        }
    }


    /**
     * 能跳转到扫描界面的方法
     */
    private void startActivityForResultIfResolvable(Class<?> targetClass, int requestCode) {
        Intent intent = new Intent(context, targetClass);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        }
    }


    /**
     * 关键子控制退出
     */
    @Override
    public void onBackPressed() {
        // While logged in, back only moves the task to the background, so this activity and its
        // connection stay alive.
        if (App.getInstance().isLoggedIn()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * activity 关闭操作后，需要添加的逻辑
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogcatHelper logcatHelper = App.getInstance().getLogcatHelper();
        if (logcatHelper != null) {
            logcatHelper.stop();
        }
        disposables.dispose();

        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }

        if (actionReceiver != null) {
            localBroadcastManager.unregisterReceiver(actionReceiver);
        }
        if (projecting) {
            stopProjection();
        }
        // Closing this screen finishes every other activity and stops CommandService, which ends
        // the session.
        App.getInstance().finishAll();//结束所有的activity

        stopService(new Intent(context, CommandService.class));
    }
}
