/*
 * Launches the app against the sample content server, opens one edition, and checks that screen
 * and event calls reached each provider. It does this by counting log lines per provider tag with
 * AnalyticsRulesTest.logged. The server is stopped in finally.
 */
package com.altero.pugpig.net.analytics;

import static com.altero.pugpig.net.analytics.AnalyticsRulesTest.logged;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

/**
 * Downloading and opening an edition from the storefront reaches every provider the shipped Config.plist names: the
 * log provider, Google Analytics, Firebase and Urban Airship (through their stand-in SDKs).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void anOpenedEditionReachesTheConfiguredProviders() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // Waiting for the storefront activity first ensures its screen view has been logged
            // before the count is checked.
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 10000));
            assertTrue(logged("PPLog", "KGLogAnalytics: SCREEN: /Storefront") > 0);
            // open is expected to download the edition before opening it, since download-end
            // events are asserted ahead of the opening ones.
            host.open("The Harbour Weekly");
            assertTrue(logged("PPLog", "KGLogAnalytics: EVENT: Download End: The Harbour Weekly") > 0);
            assertTrue(logged("UALib", "addEvent: CustomEvent DownloadCompleted:com.sample.atom") > 0);
            assertTrue(logged("PPLog", "KGLogAnalytics: EVENT: Edition Opened: The Harbour Weekly") > 0);
            // The edition screen is matched as a prefix, so whatever follows /Edition/ in the path
            // does not affect the count.
            assertTrue(logged("PPLog", "KGLogAnalytics: SCREEN: /Edition/") > 0);
            assertTrue(logged("GAv4", "&cd=/Edition/") > 0);
            assertTrue(logged("FA", "setCurrentScreen: /Edition/") > 0);
            assertTrue(logged("UALib", "addEvent: CustomEvent EditionOpened:com.sample.atom") > 0);
        } finally {
            server.stop();
        }
    }
}
