/*
 * Checks that a link to a page opens its edition at that page. One test covers a web link that
 * starts the app cold and must download the edition first; the other covers a pugpig content link
 * to an edition that is already downloaded. openPage reduces whichever reader is on top to "uuid
 * path", so a single regex checks both the edition and the page.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;

import contentserver.ContentServer;

import java.io.File;
import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 13 from the launcher: links to a page open its edition at that page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDeepLinkTest {

    /**
     * Assumes the top screen is a reader with a page control. Callers only use it after waiting
     * for exactly that, since the cast and the page lookup would fail otherwise.
     */
    static String openPage() {
        DocumentViewController reader = (DocumentViewController) Application.topActivity();
        // The result is also passed as the assertion message, so a failure shows what actually
        // opened.
        return reader.currentDocument().uuid() + " " + reader.pageControl().dataSource().urlForPageNumber(reader.pageControl().pageNumber()).getPath();
    }

    @Test
    public void aWebLinkFromOutsideDownloadsItsEditionAndOpensItAtThePage() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            // A new process: no screen of an earlier test's run is up
            ReflectionHelpers.setStaticField(Application.class, "topActivity", new WeakReference<Activity>(null));
            // The port is the one the server picked when it started.
            String page = "http://localhost:" + server.port() + "/editions/atom/page2.html";
            Robolectric.buildActivity(StartViewController.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).create();
            // The system creates the start screen the link asks for at once
            Host host = new Host();
            // getNextStartedActivity hands back the intent the created start screen asked the
            // system for, so the app is launched with it as the system would launch it.
            host.launch(StartViewController.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // The reader can be on top before it has a page control, and openPage needs one. The
            // long bound allows for the download.
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentViewController
                    && ((DocumentViewController) Application.topActivity()).pageControl() != null, 30000));
            // 5 is the same state DeepLinkRouterTest waits for after a download.
            assertEquals(5, ((DocumentViewController) Application.topActivity()).currentDocument().state());
            assertTrue(openPage(), openPage().matches("com.sample.atom .*/page2.html"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aContentLinkOpensADownloadedEditionAtThePage() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // Downloading first means the link below finds the edition already local.
            host.download("The Harbour Weekly");
            String page = "http://localhost:" + server.port() + "/editions/atom/page3.html";
            // Uri.encode keeps the page address's own colon, slashes and question marks from
            // splitting the outer query. handleDeepLink returns true once the link is routed.
            assertTrue(((AppDelegate) Application.delegate()).handleDeepLink(Uri.parse("pugpig://content?editionID=com.sample.atom&pageURL=" + Uri.encode(page))));
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentViewController
                    && ((DocumentViewController) Application.topActivity()).pageControl() != null, 10000));
            assertTrue(openPage(), openPage().matches("com.sample.atom .*/page3.html"));
        } finally {
            server.stop();
        }
    }
}
