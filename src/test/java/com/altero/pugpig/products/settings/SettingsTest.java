/*
 * Shared helpers start the app and reach a settings screen, either by following a link or through
 * the storefront's settings icon and the menu's first row. One test changes the Wi-Fi download
 * switch and an archive duration in General, restarts the host and checks that the new delegate
 * reads the saved values. Another enables Reset in the config, confirms the reset and moves the
 * paused main looper on until the feed picker shows, with no endpoint and no editions left. The
 * last runs on a tablet-sized screen and checks that a linked settings row's web page loads beside
 * the menu.
 */
package com.altero.pugpig.products.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.ui.FeedPickerViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import contentserver.ContentServer;

/**
 * The settings menu reached from the launcher by its command link, its General panel and the app reset.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Starts the app from the launcher, then, at the storefront, follows a pugpig:// link (as Android hands it to the
     * launcher activity) to the screen.
     */
    static void openFromStorefront(Host host, String link, Class<?> screen) throws Exception {
        // The link is sent only after the storefront is up, as a second launch of the same start
        // activity.
        host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 20000));
        host.launch(StartViewController.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Any activity class can be awaited, tested with isInstance against the current top
        // activity.
        assertTrue(host.runUntil(() -> screen.isInstance(Application.topActivity()), 20000));
    }

    /** Opens the settings menu's first row (General) on the phone layout. */
    static View openGeneral(Host host) throws Exception {
        host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 20000));
        assertTrue("the storefront's settings icon", Host.tapIcon(Application.topActivity(), "settings"));
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof SettingsViewController, 20000));
        ListView menu = (ListView) Host.find(Application.topActivity().getWindow().getDecorView(), ListView.class);
        // The first row's content is checked before it is clicked, so a reordered menu fails here
        // instead of opening another panel.
        assertEquals("General", ((MenuOptions.Item) menu.getItemAtPosition(0)).content);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DetailViewController, 20000));
        // The detail screen's decor view is returned for the caller to search.
        return Application.topActivity().getWindow().getDecorView();
    }

    @Test
    public void aPreferenceChangedInGeneralIsKeptAfterARestart() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            View general = openGeneral(host);
            AppDelegate appDelegate = (AppDelegate) Application.delegate();
            // Defaults before any change: mobile automatic downloads allowed and an auto-archive
            // duration of 0.
            assertTrue(appDelegate.allowMobileAutomaticDownloads());
            assertEquals(0, appDelegate.autoArchiveDuration());

            Switch wifi = (Switch) Host.find(general, Switch.class);
            // The first Switch in the panel is taken to be the Wi-Fi download toggle; one click
            // flips it.
            wifi.performClick();
            RadioGroup durations = (RadioGroup) Host.find(general, RadioGroup.class);
            // Three configured durations come before Never at index 3; index 0 is the first one,
            // which after the restart reads 31.
            assertEquals("the configured durations, then Never", "Never", ((RadioButton) durations.getChildAt(3)).getText());
            durations.getChildAt(0).performClick();

            // After the restart the values are read through a new delegate, so they hold only if
            // the panel saved them.
            host.restart();
            AppDelegate restarted = (AppDelegate) Application.delegate();
            assertFalse(restarted.allowWifiAutomaticDownloads());
            // The mobile setting, left alone, keeps its default.
            assertTrue(restarted.allowMobileAutomaticDownloads());
            assertEquals(31, restarted.autoArchiveDuration());
        } finally {
            server.stop();
        }
    }

    @Test
    public void resetClearsTheEditionsAndAsksForTheEndpointAgain() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            String url = "http://localhost:" + server.port() + "/opds.xml";
            // Reset is turned on in the config, and two feeds point at the same URL, the first
            // marked "firstrun:*".
            Host.useConfig("<key>Features</key><dict><key>Enable Reset</key><true/></dict>",
                    Host.feed("Editions", url, "firstrun:*"), Host.feed("More editions", url, null));
            Host host = new Host();
            View general = openGeneral(host);
            assertTrue(DocumentManager.sharedManager().documents().size() > 0);

            Host.findText(general, "Reset the app").performClick();
            // The confirmation is taken to be the latest dialog shown; its positive button starts
            // the reset.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            AppDelegate appDelegate = (AppDelegate) Application.delegate();
            // The reset waits on the app's own timers (2 s steps): the test moves Robolectric's paused clock on.
            assertTrue(host.runUntil(() -> {
                // Each poll moves the main looper on one second, so two polls cover one 2 s step.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return Application.topActivity() instanceof FeedPickerViewController;
            }, 20000));
            assertNull(appDelegate.activeEndpoint());
            assertEquals(0, DocumentManager.sharedManager().documents().size());
            // Once the feed picker shows, there is no active endpoint, no documents are left and
            // the reset flag is cleared.
            assertFalse(appDelegate.isResetting());
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onATabletTheLinkedPageShowsBesideTheMenu() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            // index=1 in the link picks the menu's second row.
            openFromStorefront(host, "pugpig://settings?index=1", SettingsViewController.class);
            View screen = Application.topActivity().getWindow().getDecorView();
            // Waits until a WebView exists in the settings screen.
            assertTrue(host.runUntil(() -> Host.find(screen, WebView.class) != null, 20000));
            ListView menu = (ListView) Host.find(screen, ListView.class);
            assertEquals("About", menu.getItemAtPosition(1).toString());
            WebView page = (WebView) Host.find(screen, WebView.class);
            assertEquals("the linked row's page, not the first row's", "file:///android_asset/settings_1.html", shadowOf(page).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }
}
