package com.galbetro.totalcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galbetro.totalcontrol.activitys.AudioVideoActivity;
import com.galbetro.totalcontrol.activitys.DesktopScreenActivity;
import com.galbetro.totalcontrol.activitys.DocumentActivity;
import com.galbetro.totalcontrol.activitys.LiveActivity;
import com.galbetro.totalcontrol.activitys.MainActivity;
import com.galbetro.totalcontrol.activitys.MouseControlActivity;
import com.galbetro.totalcontrol.activitys.PhotoActivity;
import com.galbetro.totalcontrol.activitys.PlayActivity;
import com.galbetro.totalcontrol.activitys.ScanCodeActivity;
import com.galbetro.totalcontrol.activitys.SettingsActivity;
import com.galbetro.totalcontrol.imaging.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: App, the main screen with its six functions and the Wi-Fi name, every screen's
 * resources, and the app's log file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void shutDown() {
        Phone.shutDown();
    }

    @Test
    public void mainScreenShowsSixFunctionsAndTheWifiName() throws Exception {
        Phone.setUp();
        MainActivity main = Phone.launch();
        RecyclerView grid = main.findViewById(R.id.main_rv);
        assertEquals(6, grid.getChildCount());
        TextView wifiText = main.findViewById(R.id.main_wifi_txt);
        assertEquals(Phone.SSID, wifiText.getText().toString());
    }

    @Test
    public void everyScreenOpens() {
        Phone.setUp();
        List<Class<? extends Activity>> screens = Arrays.asList(SettingsActivity.class, ScanCodeActivity.class,
                PhotoActivity.class, DocumentActivity.class, AudioVideoActivity.class, PlayActivity.class,
                MouseControlActivity.class, DesktopScreenActivity.class, LiveActivity.class);
        for (Class<? extends Activity> screen : screens) {
            assertNotNull(screen.getSimpleName(), Phone.start(screen, new Intent()).findViewById(android.R.id.content));
        }
    }

    @Test
    public void theLogGoesToAFileUntilTheMainScreenCloses() throws Exception {
        Phone.setUp();
        Phone.launch();
        Logger.log("StartTest", "while open");
        Phone.shutDown();
        Logger.log("StartTest", "after closing");
        File[] logs = new File(Phone.app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "log").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("StartTest: while open"));
        assertFalse(log.contains("after closing"));
    }
}
