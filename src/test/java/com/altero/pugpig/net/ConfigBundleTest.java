/*
 * Exercises the config bundle update path end to end: the app is started to its storefront, then
 * sent to the background and brought back, which starts a fetch from the served config root. The
 * outcome is read from the bundleconfig dictionary in the caches directory and from lines logged
 * under the PPLog tag. Each test starts its own content and config servers and stops both in
 * finally, so a failing assertion does not leave them running for later tests.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPStringUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import contentserver.ConfigServer;
import contentserver.ContentServer;

/**
 * The downloaded config bundle: fetched over TLS from the config domain when the app comes to the foreground, used
 * from the next start; a bundle that fails its checks is refused; the "please update" dialog at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigBundleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counts PPLog lines containing the text. The tests wait on exact counts, so a count that
     * overshoots also fails an equality wait.
     */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("PPLog").stream().filter(l -> l.msg.contains(text)).count();
    }

    /** Starts the app to its storefront with the config stand-in serving root. */
    private static Host startWithConfig() throws Exception {
        Host host = new Host();
        host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
        // Waits up to 10 seconds for the storefront activity, so a launch that never gets there
        // fails here rather than in a later assertion.
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 10000));
        return host;
    }

    private static boolean installed(long version) {
        Dictionary config = Dictionary.withContentsOfFile(FileManager.cachesDirectoryPath() + "/PPAppBundles/bundleconfig");
        // A missing bundleconfig file gives false rather than an exception. The comparison is
        // against a boxed Long, so it matches only when the stored value is a Long of that number.
        return config != null && Long.valueOf(version).equals(config.objectForKey("activeBundleVersion"));
    }

    @Test
    public void aServedBundleIsUsedFromTheNextStart() throws Exception {
        ContentServer content = Host.serveSamples();
        ConfigServer config = Host.serveConfig(new File("stubs/content/config"));
        try {
            Host host = startWithConfig();
            // Returning to the foreground is what starts the config fetch.
            host.leaveAndReturn();
            assertTrue("bundle 2 downloaded and installed", host.runUntil(() -> installed(2), 10000));
            // Bundle 2 is installed but not yet in use, so the table of contents header keeps the
            // text of the bundle already loaded.
            assertEquals("Contents", PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));

            // After the restart, both the first endpoint's name and the header text come from
            // bundle 2.
            host.restart();
            assertEquals("Editions (config bundle 2)", ((Dictionary) PPConfig.sharedConfig().endpoints().get(0)).objectForKey("Name"));
            assertEquals("In this edition", PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
        } finally {
            Host.stopServingConfig(config);
            content.stop();
        }
    }

    @Test
    public void theUpdateDialogShowsAtMostOnceADay() throws Exception {
        // The properties demand a minimum googleplay build of 99.0, high enough that the upgrade
        // dialog appears. Each fetch logs a line quoting that value, and the test uses that line
        // to count fetches.
        Files.writeString(folder.getRoot().toPath().resolve("Publish_properties.json"),
                "{\"active_version\": 1, \"min_supported_build_versions\": {\"min_build_version_googleplay\": \"99.0\"}}");
        ContentServer content = Host.serveSamples();
        ConfigServer config = Host.serveConfig(folder.getRoot());
        try {
            Host host = startWithConfig();
            // Two returns to the foreground give two fetches. Each pass waits for its fetch's log
            // line, then idles the main looper for two seconds so that any dialog posting can run.
            for (int i = 1; i <= 2; i++) {
                // The loop counter is copied into a final local because the lambda cannot capture
                // the changing loop variable.
                final int fetches = i;
                host.leaveAndReturn();
                host.runUntil(() -> logged("Properties update set minimum supported version to 99.0") == fetches, 10000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            // Both fetches set the minimum, yet the dialog is logged only once, because the second
            // fetch falls within the same day.
            assertEquals(2, logged("Properties update set minimum supported version to 99.0"));
            assertEquals(1, logged("Upgrade dialog shown"));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Host.stopServingConfig(config);
            content.stop();
        }
    }

    /**
     * Writes a properties file naming active version 3 and a zip at the version 3 googleplay path.
     * With configPlist null the zip has no entries at all; otherwise its only entry is
     * assets/Config.plist.
     */
    private void serveBundle(File root, String configPlist) throws Exception {
        Files.writeString(root.toPath().resolve("Publish_properties.json"), "{\"active_version\": 3}");
        File zip = new File(root, "publish/config/3/googleplay/config.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            if (configPlist != null) {
                out.putNextEntry(new ZipEntry("assets/Config.plist"));
                out.write(configPlist.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }

    @Test
    public void aBundleThatFailsItsChecksIsRefused() throws Exception {
        ContentServer content = Host.serveSamples();
        File broken = folder.newFolder("broken");
        serveBundle(broken, null);
        File noFeed = folder.newFolder("nofeed");
        // broken serves an empty zip, and noFeed serves a Config.plist whose OPDS Feeds array is
        // empty.
        serveBundle(noFeed, "<plist version='1.0'><dict><key>OPDS Feeds</key><array/></dict></plist>");
        ConfigServer config = Host.serveConfig(broken);
        try {
            Host host = startWithConfig();
            host.leaveAndReturn();
            // The empty zip is refused as a bad zip.
            assertTrue(host.runUntil(() -> logged("Bundle update 3 failed: bad zip") == 1, 10000));

            // The config server is swapped to the second root. config is reassigned so that
            // finally stops whichever server is running at that point.
            Host.stopServingConfig(config);
            config = Host.serveConfig(noFeed);
            host.leaveAndReturn();
            // The bundle with no feeds is refused as invalid. Version 1 stays active and no
            // directory for bundle 3 is left in the caches.
            assertTrue(host.runUntil(() -> logged("Bundle update 3 failed with invalid bundle") == 1, 10000));
            assertTrue("the bundle in use stays", installed(1));
            assertFalse(new File(FileManager.cachesDirectoryPath() + "/PPAppBundles/Bundles/3").exists());
        } finally {
            Host.stopServingConfig(config);
            content.stop();
        }
    }
}
