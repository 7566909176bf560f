/*
 * Launches the app against the sample server and downloads five editions through their storefront
 * cell buttons. For each edition it checks the page count, that every page URL is a file on disk
 * and that the button then reads "Read". A Watcher is registered on one document before any
 * download, under both the "state" and "downloadProgress" keys. It records that document's
 * distinct states and how often its cell's progress view was visible when progress changed. A
 * second test installs sign-in providers and checks that tapping the paid edition shows the
 * refusal dialog and leaves it in state 0.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.app.Host;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.settings.AccountTest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 3, downloads: from the launcher, Download on each of the five edition types in the storefront leaves it
 * downloaded ("Read"), with its pages in the cache; the paid edition stays locked under the unpaid answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StorefrontDownloadTest {

    @Test
    public void eachEditionTypeDownloadsFromTheStorefront() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(host.runUntil(() -> host.cellButton("The Harbour Weekly") != null, 20000));
            // The watcher is built from the first edition's cell and registered before the loop,
            // so it sees that document's state changes from the first download on.
            Watcher watcher = new Watcher(host.cellButton("The Harbour Weekly"));
            DocumentManager.sharedManager().documentWithUuid("com.sample.atom").addObserver(watcher, "state", 0, null);
            DocumentManager.sharedManager().documentWithUuid("com.sample.atom").addObserver(watcher, "downloadProgress", 0, null);

            // Each row holds a title and its expected page count as text, parsed when compared.
            String[][] editions = {{"The Harbour Weekly", "3"}, {"Garden Notes", "2"}, {"Night Trains", "2"},
                    {"Kitchen Table", "3"}, {"Weather Extra", "1"}};
            for (String[] edition : editions) {
                Document document = host.download(edition[0]);
                DocumentDataSource pages = document.dataSource();
                assertEquals(edition[0], Integer.parseInt(edition[1]), pages.numberOfPages());
                for (int i = 0; i < pages.numberOfPages(); i++) {
                    // The page URL's path is checked, so a URL pointing anywhere but a local file
                    // fails here.
                    assertTrue(pages.urlForPageNumber(i).toString(), FileManager.isFileAtPath(pages.urlForPageNumber(i).getPath()));
                }
                Button button = (Button) host.cellButton(edition[0]);
                assertEquals("Read", button.getText().toString());
            }

            // The list holds each state once, in the order it was first seen, so this checks
            // order, not how often each state occurred.
            assertEquals("downloading (source, then pages), then downloaded", "[3, 4, 5]", watcher.states.toString());
            // At least four progress notifications must arrive while the cell's progress view is
            // visible.
            assertTrue("progress shown as it moves", watcher.progressShown > 3);

            Document paid = DocumentManager.sharedManager().documentWithUuid("com.sample.paid");
            host.cellButton("Members' Almanac").performClick();
            // The condition is never true, so this only lets the app run for the whole 1000 before
            // the paid document is read.
            host.runUntil(() -> false, 1000);
            assertEquals(0, paid.state());
            assertFalse(paid.isPurchased());
            // The cache holds no file for the paid edition's source URL.
            assertFalse(FileManager.isFileAtPath(paid.cache().filePathForURL(paid.sourceURL())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLockedEditionTappedSaysWhy() throws Exception {
        // Port 0 leaves the choice of port to the server; the config built next reads it back
        // through server.port().
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            // The config and providers are installed before the Host is made and the app is
            // launched.
            AccountTest.useProviders(server);
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            assertTrue(host.runUntil(() -> host.cellButton("Members' Almanac") != null, 20000));
            host.cellButton("Members' Almanac").performClick();
            assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
            assertEquals("Sign in or subscribe to read this edition.",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            // The tap leaves the paid document in state 0, the same state the download test
            // expects for it.
            assertEquals(0, DocumentManager.sharedManager().documentWithUuid("com.sample.paid").state());
        } finally {
            server.stop();
        }
    }

    /** Observes an edition as the storefront does, noting its states and how often its cell showed the progress. */
    public static class Watcher {
        /**
         * Distinct states, in first-seen order; repeated notifications of a state already listed
         * are dropped.
         */
        final ArrayList<Integer> states = new ArrayList<>();
        /**
         * Looked up once, when the watcher is built, so it stays the same view for the whole test.
         */
        final View progressView;
        int progressShown;

        Watcher(View button) {
            // Searches from the button's parent, so the tagged view must be that parent or lie
            // under it.
            progressView = ((View) button.getParent()).findViewWithTag(5);
        }

        /**
         * A state notification adds the document's current state if it is not yet listed. A
         * downloadProgress notification counts only while the progress view is visible, so
         * progress reported with the view hidden is not counted.
         */
        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            if (keyPath.equals("state") && !states.contains(((Document) object).state())) {
                states.add(((Document) object).state());
            } else if (keyPath.equals("downloadProgress") && progressView.getVisibility() == View.VISIBLE) {
                progressShown++;
            }
        }
    }
}
