package com.galbetro.totalcontrol;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would on a phone on Wi-Fi: App, then the launcher activity, which
 * starts CommandService. Saves the screen to target/screen.png and prints its visible texts.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Phone.joinWifi();
        Activity screen = Phone.launch();
        Phone.savePng(screen, new File("target/screen.png"));
        List<String> texts = new ArrayList<>();
        Phone.visibleTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("screen: " + screen.getClass().getSimpleName() + " -> target/screen.png");
        texts.forEach(text -> System.out.println("text: " + text));
    }
}
