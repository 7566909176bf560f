/*
 * Starts the local content server on port 8000 and the app from its launcher, then waits up to 20
 * seconds for the storefront. After 3 more seconds, it prints the screen's class and view tree and
 * saves a screenshot. The native graphics mode and the w360dp-h640dp-xhdpi qualifiers set the
 * screen the screenshot is drawn on.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the content stand-in and the app from its launcher, runs it until the storefront is up, prints
 * what the screen shows and saves a screenshot to target/storefront.png. Run: mvn test -Dtest=StartRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    @Test
    public void run() throws Exception {
        // Uses the fixed port 8000 rather than the free port the tests pick.
        ContentServer server = ContentServer.start(new File("stubs/content"), 8000);
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // The wait's result is ignored, so whatever screen is on top after 20 seconds is
            // printed.
            host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 20000);
            // The condition is never true, so this runs the loop for 3 seconds to let the
            // storefront settle before it is captured.
            host.runUntil(() -> false, 3000);
            Activity screen = Application.topActivity();
            System.out.println("Screen: " + screen.getClass().getName());
            System.out.print(Host.describe(screen.getWindow().getDecorView()));
            Host.screenshot(screen, new File("target/storefront.png"));
            System.out.println("Screenshot: target/storefront.png");
        } finally {
            // The server stops even when the run or the screenshot fails.
            server.stop();
        }
    }
}
