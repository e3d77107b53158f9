package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.function.Consumer;

/**
 * Stand-in for BGAQRCode's ZXingView (not served here): a scanner whose "camera" sees one picture,
 * the PNG named by the system property "qrcode.camera.picture" (default "target/camera.png").
 * While spotting, a background thread decodes that picture with ZXing every 500 ms until it finds
 * a code, and reports to the delegate on the main thread. There is no lamp: the flash is a flag.
 */
public class ZXingView extends QRCodeView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The spotting thread; null when not spotting. Only changed on the main thread. */
    private volatile Thread worker;
    private boolean flashOn;

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the scan box. */
    public void showScanRect() {
        getScanBoxView().setVisibility(VISIBLE);
    }

    /** Opens the camera and starts spotting. */
    public void startSpot() {
        if (worker != null) {
            return;
        }
        Thread thread = new Thread(() -> spot(Thread.currentThread()), "ZXingView");
        worker = thread;
        thread.start();
    }

    /** Stops spotting and closes the camera. */
    public void stopCamera() {
        Thread thread = worker;
        worker = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Releases the camera. */
    public void onDestroy() {
        stopCamera();
    }

    /** Turns the flashlight on. */
    public void openFlashlight() {
        flashOn = true;
    }

    /** Turns the flashlight off. */
    public void closeFlashlight() {
        flashOn = false;
    }

    private void spot(Thread self) {
        while (worker == self) {
            String path = System.getProperty("qrcode.camera.picture", "target/camera.png");
            Bitmap picture = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
            if (picture == null) {
                report(self, Delegate::onScanQRCodeOpenCameraError);
                return;
            }
            String text = decode(picture);
            if (text != null) {
                report(self, d -> d.onScanQRCodeSuccess(text));
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Returns the text of the QR code in the picture, or null when it holds none. */
    private static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        picture.recycle();
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** Ends spotting and calls the delegate on the main thread, unless spotting was stopped. */
    private void report(Thread self, Consumer<Delegate> call) {
        mainHandler.post(() -> {
            if (worker != self) {
                return;
            }
            worker = null;
            if (delegate != null) {
                call.accept(delegate);
            }
        });
    }
}
