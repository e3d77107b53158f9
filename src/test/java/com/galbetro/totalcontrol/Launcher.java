package com.galbetro.totalcontrol;

import android.app.Activity;

import com.galbetro.totalcontrol.activitys.MainActivity;
import com.galbetro.totalcontrol.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would on a phone on Wi-Fi: App, then the launcher activity, which
 * starts CommandService. Saves the screen to target/screen.png and prints its visible texts.
 * Run with: mvn -q test -Dtest=Launcher
 * With -Dscan=true it then scans the camera picture (target/camera.png) and waits for the
 * receiver's answer before the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Phone.setUp();
        Activity screen = Phone.launch();
        if (Boolean.getBoolean("scan")) {
            Phone.scan((MainActivity) screen);
            Phone.waitFor("the receiver's answer",
                    () -> App.getInstance().isLoggedIn() || ShadowToast.getLatestToast() != null);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Phone.savePng(screen, new File("target/screen.png"));
        List<String> texts = new ArrayList<>();
        Phone.visibleTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("screen: " + screen.getClass().getSimpleName() + " -> target/screen.png");
        texts.forEach(text -> System.out.println("text: " + text));
        Phone.shutDown();
    }
}
