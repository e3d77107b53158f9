package com.galbetro.totalcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galbetro.totalcontrol.activitys.MainActivity;
import com.galbetro.totalcontrol.activitys.ScanCodeActivity;
import com.galbetro.totalcontrol.app.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import receiver.ReceiverStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone the app runs on under Robolectric: Wi-Fi joined with an address on this machine, the
 * permissions the app asks for granted, the launcher started as Android starts it.
 */
public final class Phone {

    public static final String SSID = "HomeWifi";

    private static final List<ActivityController<?>> activities = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private static ReceiverStandIn receiver;
    private static ByteArrayOutputStream receiverOutput;
    public static File receivedFiles;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Wi-Fi joined, the app's permissions granted, storage mounted, a notification sound.
     */
    public static void setUp() {
        Application app = app();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + SSID + "\"");
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setMacAddress("02:00:00:00:00:00");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A default notification sound, which the scan screen plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
        // Android keeps the connectivity state as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Starts the manifest's launcher activity, then the services it asked to start.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = start(launcher, intent);
        startServices();
        idle();
        return activity;
    }

    /**
     * Creates, starts and resumes an activity as Android does for the intent.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        return controller.setup().get();
    }

    /**
     * Closes an activity the test started, as Android does after it finished.
     */
    public static void destroy(Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
        idle();
    }

    /**
     * Recreates an activity the test started, as Android does on rotation.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not started by the test: " + activity);
    }

    /**
     * Starts the activity the given one asked for last.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Destroys what the test started, newest first, so nothing stays registered for the next test.
     */
    public static void shutDown() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                activities.get(i).pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        activities.clear();
        services.clear();
        if (receiver != null) {
            receiver.close();
            receiver = null;
        }
        System.clearProperty("qrcode.camera.picture");
        idle();
    }

    @SuppressWarnings("unchecked")
    public static void startServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<android.app.Service> service = (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
        }
    }

    /**
     * Starts the receiver stand-in on this machine, saving files under receivedFiles.
     */
    public static void startReceiver(String... args) throws IOException {
        receivedFiles = Files.createTempDirectory("received").toFile();
        receiverOutput = new ByteArrayOutputStream();
        List<String> options = new ArrayList<>(Arrays.asList(args));
        options.add("--files=" + receivedFiles);
        receiver = new ReceiverStandIn(options.toArray(new String[0]), new PrintStream(receiverOutput, true));
        receiver.start();
    }

    /**
     * Makes a file of size random bytes in a new folder.
     */
    public static File makeFile(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(Files.createTempDirectory("phone").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    public static void assertSameBytes(File expected, File actual) throws IOException {
        assertArrayEquals(actual.getName(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    public static ReceiverStandIn receiver() {
        return receiver;
    }

    public static String receiverOutput() {
        return receiverOutput.toString();
    }

    public static void waitForReceiver(String line) {
        waitFor("the receiver printing " + line, () -> receiverOutput().contains(line));
    }

    /**
     * Runs the main looper until the latest toast reads the given string.
     */
    public static void waitForToast(int text) {
        waitFor("the toast " + app().getString(text), () -> app().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Starts the receiver and the app, and scans the receiver's QR picture from the main screen
     * as a user does; the app then connects on its own.
     */
    public static MainActivity scanReceiver(String... receiverArgs) throws Exception {
        File picture = File.createTempFile("camera", ".png");
        List<String> options = new ArrayList<>(Arrays.asList(receiverArgs));
        options.add("--qr=" + picture);
        startReceiver(options.toArray(new String[0]));
        System.setProperty("qrcode.camera.picture", picture.getPath());
        setUp();
        MainActivity main = launch();
        scan(main);
        return main;
    }

    /**
     * Checks the scan box and lets the scan screen read the camera's picture.
     */
    public static void scan(MainActivity main) {
        main.findViewById(R.id.main_scan_cb).performClick();
        ShadowActivity.IntentForResult scanning = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity();
        Activity scan = start(ScanCodeActivity.class, scanning.intent);
        waitFor("the scan", scan::isFinishing);
        shadowOf(main).receiveResult(scanning.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    /**
     * Scans the receiver and waits until the scan box shows its grant.
     */
    public static MainActivity pair(String... receiverArgs) throws Exception {
        MainActivity main = scanReceiver(receiverArgs);
        CheckBox box = main.findViewById(R.id.main_scan_cb);
        waitFor("the grant", () -> box.isChecked() && box.getText().equals(main.getString(R.string.disconnect_str)));
        return main;
    }

    /**
     * Runs the main looper's due work, letting a short while pass for delayed work such as layout.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Runs the main looper until the condition holds, failing after 10 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * Collects the texts of the visible text views under view, in layout order.
     */
    public static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
