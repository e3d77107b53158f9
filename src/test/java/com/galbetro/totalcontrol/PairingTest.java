package com.galbetro.totalcontrol;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galbetro.totalcontrol.activitys.DesktopScreenActivity;
import com.galbetro.totalcontrol.activitys.MainActivity;
import com.galbetro.totalcontrol.activitys.MouseControlActivity;
import com.galbetro.totalcontrol.activitys.ScanCodeActivity;
import com.galbetro.totalcontrol.app.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scan, connect, grant or decline, disconnect, the grid's requests and the input packets, against
 * the receiver stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @After
    public void shutDown() {
        Phone.shutDown();
    }

    @Test
    public void scanConnectsAndTheTouchpadOpensOnConsent() throws Exception {
        MainActivity main = Phone.pair();
        CheckBox scanBox = main.findViewById(R.id.main_scan_cb);
        assertEquals(main.getString(R.string.disconnect_str), scanBox.getText().toString());
        Phone.waitForReceiver("user {");

        main.onItemClick(5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Phone.waitForReceiver("request requestMouseControlAction");
        Phone.waitFor("the touchpad", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(MouseControlActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDecliningReceiverGivesItsMessage() throws Exception {
        MainActivity main = Phone.scanReceiver("--decline=Busy presenting");
        Phone.waitForToast(R.string.retry_scan_code_connect);
        assertTrue(ShadowToast.showedToast("Busy presenting"));
        assertFalse(App.getInstance().isLoggedIn());
        assertFalse(((CheckBox) main.findViewById(R.id.main_scan_cb)).isChecked());
    }

    @Test
    public void aCodeThatIsNoReceiverIsRefused() throws Exception {
        Phone.setUp();
        // The camera sees no picture, so only the code below is read.
        System.setProperty("qrcode.camera.picture", Files.createTempDirectory("camera").resolve("none.png").toString());
        ScanCodeActivity scan = Phone.start(ScanCodeActivity.class, new Intent());
        scan.onScanQRCodeSuccess("https://example.com/not-a-receiver");
        assertEquals(scan.getString(R.string.parse_server_data_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, shadowOf(scan).getResultIntent().getIntExtra("scanResultKey", 0));
        assertNull(App.getInstance().getServerInfo());
    }

    @Test
    public void uncheckingDisconnects() throws Exception {
        MainActivity main = Phone.pair();
        CheckBox scanBox = main.findViewById(R.id.main_scan_cb);
        scanBox.performClick();
        Phone.waitForReceiver("request clientDisconnectAction");
        assertFalse(App.getInstance().isLoggedIn());
        assertEquals(main.getString(R.string.scan_connection), scanBox.getText().toString());
    }

    @Test
    public void losingWifiResetsTheConnection() throws Exception {
        MainActivity main = Phone.pair();
        shadowOf(main.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.idle();
        TextView wifiText = main.findViewById(R.id.main_wifi_txt);
        assertEquals(main.getString(R.string.wifi_not_connect), wifiText.getText().toString());
        assertNull(App.getInstance().getServerInfo());
        assertFalse(App.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedRequestToastsAndCancelWithdrawsIt() throws Exception {
        MainActivity main = Phone.pair("--reject");
        main.onItemClick(1);
        Phone.waitForToast(R.string.request_reject);

        main.onItemClick(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.loading_cancel_txt).performClick();
        Phone.waitForReceiver("request exitSendFileAction");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void touchpadMovesAndClicksReachTheReceiver() throws Exception {
        MainActivity main = Phone.pair();
        MouseControlActivity touchpad = Phone.start(MouseControlActivity.class, new Intent());
        View pad = touchpad.findViewById(R.id.mouse_view);
        touchpad.surfaceCreated(null);
        long now = SystemClock.uptimeMillis();
        for (int quarter = 1; quarter <= 3; quarter++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, pad.getWidth() * quarter / 4f, pad.getHeight() / 2f, 0));
        }
        // The sender thread passes on all three moves before the main thread delivers the first.
        Thread.sleep(200);
        Phone.waitForReceiver("mouse dx=16384 dy=32768 flags=0x8001");
        Phone.waitForReceiver("mouse dx=32768 dy=32768 flags=0x8001");
        Phone.waitForReceiver("mouse dx=49152 dy=32768 flags=0x8001");
        touchpad.findViewById(R.id.mouse_left_txt).performClick();
        Phone.waitForReceiver("mouse dx=49152 dy=32768 flags=0x8006");
        touchpad.findViewById(R.id.mouse_right_txt).performClick();
        Phone.waitForReceiver("mouse dx=49152 dy=32768 flags=0x8018");
    }

    @Test
    public void desktopTextPenUndoAndCursorReachTheReceiver() throws Exception {
        Phone.pair();
        DesktopScreenActivity desktop = Phone.start(DesktopScreenActivity.class, new Intent());
        EditText input = desktop.findViewById(R.id.desktop_screen_edt);
        input.setText("hello");
        desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Phone.waitForReceiver("text \"hello\"");

        desktop.findViewById(R.id.desktop_screen_brush).performClick();
        Phone.waitForReceiver("pen colour #ffffffff");
        PopupWindow popup = shadowOf(Phone.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.pen_red).performClick();
        Phone.waitForReceiver("pen colour #ffff3234");

        desktop.findViewById(R.id.desktop_screen_undo).performClick();
        Phone.waitForReceiver("undo");
        desktop.findViewById(R.id.desktop_screen_cursor).performClick();
        Phone.waitForReceiver("cursor");

        // A tap that shares only x with the last one moves there before pressing.
        SurfaceView screen = desktop.findViewById(R.id.desktop_screen_sv);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(screen).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        tap(screen, 100, 100);
        tap(screen, 100, 300);
        Phone.waitForReceiver("mouse dx=" + Math.round(65536 * 100f / screen.getWidth())
                + " dy=" + Math.round(65536 * 300f / screen.getHeight()) + " flags=0x8001");
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
