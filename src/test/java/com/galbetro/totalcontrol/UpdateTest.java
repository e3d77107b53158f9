package com.galbetro.totalcontrol;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.TextView;

import com.galbetro.totalcontrol.activitys.SettingsActivity;
import com.galbetro.totalcontrol.imaging.FileUriUtil;
import com.galbetro.totalcontrol.imaging.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;

import updates.UpdateServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings and app updates against the update-server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private UpdateServerStandIn server;

    private File startServer(String versionName) throws IOException {
        File apk = Phone.makeFile("app-release.apk", 300_000);
        server = new UpdateServerStandIn(0, versionName, apk, new PrintStream(serverOutput, true));
        server.start();
        FileUtils.updateServer = "http://127.0.0.1:" + server.port();
        return apk;
    }

    /**
     * The settings screen of a phone where this app may install packages.
     */
    private static SettingsActivity openSettings() {
        Phone.setUp();
        shadowOf(Phone.app().getPackageManager()).setCanRequestPackageInstalls(true);
        return Phone.start(SettingsActivity.class, new Intent());
    }

    private static void checkFromSettings(SettingsActivity settings) {
        settings.findViewById(R.id.setting_software_version_ll).performClick();
    }

    @After
    public void shutDown() {
        if (server != null) {
            server.close();
        }
        FileUtils.updateServer = "https://updates.example";
        Phone.shutDown();
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        File apk = startServer("1.1");
        SettingsActivity settings = openSettings();
        TextView version = settings.findViewById(R.id.setting_software_version_txt);
        assertEquals("Version 1.0", version.getText().toString());
        settings.findViewById(R.id.setting_language_ll).performClick();
        assertEquals(settings.getString(R.string.simplified_chinese), ShadowToast.getTextOfLatestToast());

        File saved = new File(settings.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(FileUriUtil.getUriForFile(settings, saved), APK_TYPE);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "InstallStart";
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(install, installer);

        checkFromSettings(settings);
        waitForTheInstaller(settings);
        Phone.assertSameBytes(apk, saved);

        // A server that sends the file in chunks gives no length.
        saved.delete();
        server.setChunked(true);
        checkFromSettings(settings);
        waitForTheInstaller(settings);
        Phone.assertSameBytes(apk, saved);
    }

    private static void waitForTheInstaller(SettingsActivity settings) {
        Phone.waitFor("the installer", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(APK_TYPE, started.getType());
    }

    @Test
    public void theSameVersionIsQuietOnStartAndSaidFromSettings() throws Exception {
        startServer("1.0");
        Phone.setUp();
        Phone.launch();
        Phone.waitFor("the check on start", () -> serverOutput.toString().contains("version query"));
        SettingsActivity settings = openSettings();
        checkFromSettings(settings);
        Phone.waitForToast(R.string.latest_version);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void anUnreachableServerIsSaidFromSettings() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            FileUtils.updateServer = "http://127.0.0.1:" + closed.getLocalPort();
        }
        SettingsActivity settings = openSettings();
        checkFromSettings(settings);
        Phone.waitForToast(R.string.network_error);
    }
}
