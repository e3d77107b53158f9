package com.galbetro.totalcontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;

import com.galbetro.totalcontrol.activitys.DesktopScreenActivity;
import com.galbetro.totalcontrol.activitys.LiveActivity;
import com.galbetro.totalcontrol.activitys.MainActivity;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.imaging.ServerInfoParser;
import com.galbetro.totalcontrol.views.TimerTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens: the PC desktop view and its recording, mirroring the phone, and the camera, against
 * the receiver stand-in. Android's screen capture is granted here by the shadows below: the
 * projection draws nothing, and a test feeds the screen encoder itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreensTest.GrantedCapture.class, ScreensTest.Capture.class, ScreensTest.Codecs.class,
        ScreensTest.Recorder.class})
public class ScreensTest {

    @Implements(MediaProjectionManager.class)
    public static class GrantedCapture {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            return Shadow.newInstanceOf(MediaProjection.class);
        }
    }

    @Implements(MediaProjection.class)
    public static class Capture {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    /**
     * Keeps the encoder whose input surface the screen would draw into, and the codecs not yet
     * released.
     */
    @Implements(MediaCodec.class)
    public static class Codecs extends ShadowMediaCodec {
        static volatile MediaCodec last;
        static final Set<MediaCodec> open = ConcurrentHashMap.newKeySet();
        static final AtomicInteger made = new AtomicInteger();
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            open.add(codec);
            made.incrementAndGet();
        }

        @Implementation
        protected void native_release() {
            open.remove(codec);
        }

        @Implementation
        protected Surface createInputSurface() {
            last = codec;
            return null;
        }
    }

    /**
     * A recorder whose next stop fails, as Android's does when no frame was written.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        static volatile boolean failStop;

        @Implementation
        protected void stop() {
            if (failStop) {
                failStop = false;
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }

    @After
    public void shutDown() {
        Phone.shutDown();
    }

    /**
     * Android's screen-capture consent screen, and the user granting it.
     */
    private static void grantCapture(Activity activity) {
        Intent capture = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(capture.getComponent());
    }

    private static void consentTo(Activity activity) {
        Phone.waitFor("the capture consent", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Phone.idle();
    }

    private static void encode(MediaCodec encoder, String data, int flags) {
        int index = encoder.dequeueInputBuffer(1000);
        encoder.getInputBuffer(index).put(data.getBytes());
        encoder.queueInputBuffer(index, 0, data.length(), 0, flags);
    }

    private static <T extends Activity> T openFromGrid(MainActivity main, int function) throws Exception {
        main.onItemClick(function);
        Phone.waitFor("the consent", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Phone.startNext(main);
    }

    @Test
    public void theDesktopStreamIsSplitForTheDecoderAndEndsTheWait() throws Exception {
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        byte[] picture = {0, 0, 1, 0x65, (byte) 0x88, 0x40};
        byte[] next = {0, 0, 0, 1, 0x41, (byte) 0x9a};
        File stream = File.createTempFile("desktop", ".h264");
        Files.write(stream.toPath(), new byte[0]);
        for (byte[] part : new byte[][]{sps, pps, picture, next}) {
            Files.write(stream.toPath(), part, java.nio.file.StandardOpenOption.APPEND);
        }
        List<MediaFormat> configured = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
        Codecs.open.clear();
        Codecs.made.set(0);
        MainActivity main = Phone.pair("--stream=" + stream);
        DesktopScreenActivity desktop = openFromGrid(main, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Key frames that come before the surface each make a decoder that cannot start yet.
        Phone.waitFor("two decoders", () -> Codecs.made.get() >= 2);

        // Android creates the view's surface.
        SurfaceView view = desktop.findViewById(R.id.desktop_screen_sv);
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Phone.waitFor("the wait to end", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ByteBuffer.wrap(sps), configured.get(0).getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(pps), configured.get(0).getByteBuffer("csd-1"));
        assertEquals(1, Codecs.open.size());
    }

    @Test
    public void theDesktopViewStopsReadingWhenTheReceiverEndsTheStream() throws Exception {
        MainActivity main = Phone.pair("--stream=" + File.createTempFile("empty", ".h264"));
        openFromGrid(main, 0);
        Phone.waitForReceiver("sent 0 frames, 0 bytes");
        Phone.waitFor("the read loop to end", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(DesktopScreenActivity.class.getName())
                        && frame.getMethodName().equals("readLoop")));
    }

    @Test
    public void aDesktopThatCannotConnectSaysSoAndCloses() throws Exception {
        Phone.setUp();
        Phone.launch();
        // No receiver listens on this machine.
        App.getInstance().setServerInfo(ServerInfoParser.parseServerInfo("{\"ip\":\""
                + InetAddress.getLoopbackAddress().getHostAddress() + "\",\"videoWidth\":64,\"videoHeight\":64}"));
        DesktopScreenActivity desktop = Phone.start(DesktopScreenActivity.class, new Intent());
        Phone.waitForToast(R.string.server_data_error_retry_scan);
        assertTrue(desktop.isFinishing());
    }

    @Test
    public void theDesktopViewRecordsToAnMp4InTheRecorderFolder() throws Exception {
        MainActivity main = Phone.pair();
        DesktopScreenActivity desktop = openFromGrid(main, 0);
        grantCapture(desktop);
        desktop.findViewById(R.id.desktop_screen_transcribe).performClick();
        Phone.waitFor("the recorder", () -> desktop.findViewById(R.id.desktop_recorder_ll).getVisibility() == View.VISIBLE);

        CheckBox recorder = desktop.findViewById(R.id.desktop_recorder_cb);
        // A recording stopped before any frame: its stop fails and its file is not announced.
        Recorder.failStop = true;
        recorder.performClick();
        consentTo(desktop);
        int toasts = ShadowToast.shownToastCount();
        recorder.performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());

        recorder.performClick();
        consentTo(desktop);
        TimerTextView timer = desktop.findViewById(R.id.desktop_recorder_time);
        assertTrue(timer.isRunning());

        recorder.performClick();
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Galbetro/recorder/";
        String saved = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(saved, saved.startsWith("文件保存路径:" + folder) && saved.endsWith(".mp4"));
    }

    @Test
    public void mirroringSendsTheCodecConfigOnlyBeforeKeyFramesAndItsControlsReachTheReceiver() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        File stream = File.createTempFile("mirror", ".h264");
        stream.delete();
        MainActivity main = Phone.pair("--save-stream=" + stream);
        grantCapture(main);
        main.findViewById(R.id.main_projection_screen_txt).performClick();
        consentTo(main);
        Phone.waitForReceiver("screen user {");

        MediaCodec encoder = Codecs.last;
        encode(encoder, "SPSPPS", MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        encode(encoder, "KEY", MediaCodec.BUFFER_FLAG_KEY_FRAME);
        encode(encoder, "NEXT", 0);
        Phone.waitFor("two frames", () -> stream.length() == 13);
        assertEquals("SPSPPSKEYNEXT", new String(Files.readAllBytes(stream.toPath())));

        main.findViewById(R.id.main_screen_size_img).performClick();
        Phone.waitForReceiver("request maxScreenAction");
        main.findViewById(R.id.main_exit_projection_screen_img).performClick();
        Phone.waitForReceiver("request clientExitScreenAction");
        Phone.waitForReceiver("received 2 frames, 13 bytes");
    }

    @Test
    public void theCameraScreenConnectsAndLeavingItReachesTheReceiver() throws Exception {
        MainActivity main = Phone.pair();
        LiveActivity live = openFromGrid(main, 1);
        Phone.waitForReceiver("screen user {");
        live.findViewById(R.id.live_back_txt).performClick();
        assertTrue(live.isFinishing());
        Phone.destroy(live);
        Phone.waitForReceiver("request exitCameraScreenAction");
    }
}
