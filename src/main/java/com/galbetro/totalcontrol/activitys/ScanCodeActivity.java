/*
 * QR scanning screen that turns a scanned code into the app's server details and reports the
 * outcome to its caller. onCreate wires the ZXingView and the flash toggle to this class, onStart
 * starts scanning and onStop stops the camera, so scanning runs only while the screen is visible.
 * A decoded code goes through ServerInfoParser; a result with a non-empty IP is stored in App, and
 * scanResultKey is 1 on success or -1 otherwise, before the screen vibrates, plays a sound and
 * closes.
 */
package com.galbetro.totalcontrol.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.ServerInfoParser;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.ToastUtils;

public class ScanCodeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, QRCodeView.Delegate {

    private Context context;

    private ZXingView zxingView;
    private ToggleButton flashToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        StatusBarUtil.makeTranslucent(context);
        zxingView = findViewById(R.id.scan_code_zv);
        flashToggle = findViewById(R.id.scan_code_tb);
        zxingView.setDelegate(this);
        flashToggle.setOnCheckedChangeListener(this);
        zxingView.showScanRect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every return to the foreground, pairing with stopCamera in onStop.
        zxingView.startSpot();
    }

    @Override
    protected void onStop() {
        zxingView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (zxingView != null) {
            // The delegate and the toggle listener are cleared so no callback reaches this
            // activity after it is destroyed.
            zxingView.setDelegate(null);
            zxingView.onDestroy();
            zxingView = null;
        }
        if (flashToggle != null) {
            flashToggle.setOnCheckedChangeListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Logger.log("ScanCodeActivity", "result:" + result);
        Intent data = new Intent();
        ServerInfo serverInfo = ServerInfoParser.parseServerInfo(result);
        if (serverInfo != null) {
            Logger.log("ScanCodeActivity", "扫码结果:" + serverInfo.toString());
            if (!StringUtils.isEmpty(serverInfo.getIp())) {
                App.getInstance().setServerInfo(serverInfo);
                data.putExtra("scanResultKey", 1);
            } else {
                data.putExtra("scanResultKey", -1);
                ToastUtils.showColoredToast(context, R.string.server_data_error, Color.WHITE);
            }
        } else {
            data.putExtra("scanResultKey", -1);
            ToastUtils.showColoredToast(context, R.string.parse_server_data_failed, Color.WHITE);
        }
        setResult(RESULT_OK, data);
        playScanFeedback();
        finish();
    }

    /**
     * The hint goes after a newline at the end of the tip text; the contains check stops it from
     * being added twice, and when light returns everything from the hint's start is cut, so
     * "Scan\n<hint>" becomes "Scan".
     */
    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // 通过修改提示文案来展示环境是否过暗的状态
        String tipText = zxingView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n" + getString(R.string.dark_hint_open_flashlight);
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                zxingView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                zxingView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    /**
     * Finishes without calling setResult, so the caller gets the default cancelled result.
     */
    @Override
    public void onScanQRCodeOpenCameraError() {
        ToastUtils.showColoredToast(context, R.string.open_camera_error, Color.WHITE);
        finish();
    }

    private void playScanFeedback() {
        // 震动并播放提示音
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 200 ms vibration, then the default notification sound played through the application
        // context.
        vibrator.vibrate(200);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ring.play();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            zxingView.openFlashlight();
        } else {
            zxingView.closeFlashlight();
        }
    }

    /**
     * Only the back view is handled, and it closes without setting a result.
     */
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.scan_code_back) {
            finish();
        }
    }
}
