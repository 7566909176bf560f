/*
 * Drives crashes through uncaught exceptions on app threads, restarting the host after each one.
 * It reads the PPLog tag to see what the next start learned about the crash. One test counts four
 * crashes in a row and expects the downloaded config bundle to be dropped; the other installs a
 * Crashlytics key in the manifest and checks that Crashlytics records the crash. ShadowLog keeps
 * entries across restarts within a test, which is why each crash message carries its number.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.util.FileManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import contentserver.ContentServer;

/**
 * Crash handling: an uncaught exception is recorded by the app's chained handler, the next start knows it, and after
 * more than three crashes in a row the downloaded config bundle gives way to the shipped one.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    private static boolean logged(String text) {
        // Matches anywhere in any PPLog entry logged so far, from any earlier start within the
        // test.
        return ShadowLog.getLogsForTag("PPLog").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** An exception nothing catches, on a thread of the app: the VM hands it to the default handler. */
    private static void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        // join waits until the thread, and the default handler it reaches, have finished, so the
        // restart that follows sees the recorded crash.
        thread.start();
        thread.join();
    }

    @Test
    public void crashesAreRecordedAndTheFourthInARowRevertsTheBundle() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 10000));

            // The bundle is checked before every crash, so the first three crashes must not revert
            // it. Only the fourth may.
            for (int crash = 1; crash <= 4; crash++) {
                assertNotNull("the downloaded bundle is in use", PPDynamicBundleManager.pathForResource("assets/Config.plist"));
                crash("crash " + crash);
                host.restart();
                // "crash " + crash makes each check specific. For example, on the third pass only
                // a "crash 3" trace passes, not a leftover "crash 2".
                assertTrue("the next start knows crash " + crash, logged("LAST CRASH: java.lang.IllegalStateException: crash " + crash));
            }
            assertTrue(logged("contiguous crashes detected"));
            assertNull(PPDynamicBundleManager.pathForResource("assets/Config.plist"));
            // Reverting removes the bundle's files from the caches directory, not only the lookup.
            assertFalse("the bundle's files are gone", new File(FileManager.cachesDirectoryPath(), "PPAppBundles/Bundles/1").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheCrashlyticsKeyCrashlyticsRecordsTheCrash() throws Exception {
        // the installed manifest names a key, as a build with Crashlytics set up would
        android.content.pm.ApplicationInfo info = org.robolectric.Shadows.shadowOf(Application.context().getPackageManager())
                .getInternalMutablePackageInfo(Application.context().getPackageName()).applicationInfo;
        // The manifest's metaData can be null when it names no entries, so a bundle is made before
        // the key is put in.
        if (info.metaData == null) {
            info.metaData = new android.os.Bundle();
        }
        info.metaData.putString("io.fabric.ApiKey", "0123456789abcdef0123456789abcdef01234567");
        Host host = new Host();
        // The restart lets the app read the manifest key, which it only does at start.
        host.restart();
        assertTrue(logged("Initialised Crashlytics"));
        assertTrue(logged("Answers analytics enabled"));

        crash("crash");
        // Crashlytics logs under its own tag, not PPLog.
        assertTrue(ShadowLog.getLogsForTag("CrashlyticsCore").stream().anyMatch(l -> l.msg.contains("Crash recorded")));
        host.restart();
        // Crashlytics tells the next start (the trace is the app's own handler's, when one was chained earlier)
        assertTrue(logged("CRASH happened on last run") || logged("LAST CRASH: java.lang.IllegalStateException: crash"));
    }
}
