/*
 * Drives the whole app under Robolectric against sample editions that a local content server
 * serves. Each test starts that server, launches the start screen with a MAIN intent and opens an
 * edition by its title through the Host helper. It then checks the reader's page control and the
 * URL of the loaded page. Between editions the tests go back to the picker and poll with runUntil
 * until it is the top activity. Each test stops the server in a finally block, so a failed
 * assertion does not leave it running for the next test.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reading from the launcher: a downloaded edition opens at its first page, pages by swipe and goes back to the
 * storefront.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {

    @Test
    public void openPageAndGoBack() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = host.open("The Harbour Weekly");
            PagedDocControl pages = Host.pageControl(reader);
            // Page numbers count from zero, so the first page is 0 and its file is page1.html.
            assertEquals(0, pages.pageNumber());
            assertTrue(Host.pageURL(reader), Host.pageURL(reader).startsWith("file://") && Host.pageURL(reader).endsWith("page1.html"));

            // Passing true must move forward, because the next assertion expects page 1
            // (page2.html).
            host.swipe(reader, true);
            assertEquals(1, pages.pageNumber());
            assertTrue(Host.pageURL(reader), Host.pageURL(reader).endsWith("page2.html"));

            // tapIcon must report the archive icon as reached; the dialog it raises is only
            // dismissed here, without pressing either button, before going back.
            assertTrue("a toolbar icon reaches the reader", Host.tapIcon(reader, "archive"));
            assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

            // Back from the reader must land on the picker, not on the start screen, within 5000
            // ms.
            reader.onBackPressed();
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 5000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void panedEditionsOpenWithTheirPaneModels() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = host.open("Valley Walks");
            // Each paned edition must get its own pane model; this one takes the horizontal
            // VariablePanePartitioning, and its page URLs lie under horizontal/.
            assertTrue(Host.pageControl(reader).paneManager() instanceof com.altero.pugpig.panemanagement.VariablePanePartitioning);
            assertTrue(Host.pageURL(reader).endsWith("horizontal/page1.html"));
            reader.onBackPressed();

            reader = host.open("Night Sky");
            assertTrue(Host.pageControl(reader).paneManager() instanceof com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning);
            // Jumps straight to index 1 through the page control rather than by swipe; the URL
            // check then expects the second page under vertical/.
            Host.pageControl(reader).setPageNumber(1, true);
            assertTrue(Host.pageURL(reader).endsWith("vertical/page2.html"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void everyEditionTypeOpensAtItsFirstPage() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // Each pair holds a title and the suffix its first page URL must end with; the edition
            // types name their first file differently, and Night Trains is only checked for the
            // .html ending.
            String[][] editions = {{"Garden Notes", "page1.html"}, {"Weather Extra", "edition.html"},
                    {"Night Trains", ".html"}, {"Kitchen Table", "chap1.html"}};
            for (String[] edition : editions) {
                DocumentViewController reader = host.open(edition[0]);
                // The title is the assertion message, so a failure names the edition.
                assertEquals(edition[0], 0, Host.pageControl(reader).pageNumber());
                assertTrue(Host.pageURL(reader), Host.pageURL(reader).startsWith("file://") && Host.pageURL(reader).endsWith(edition[1]));
                reader.onBackPressed();
                // Waiting for the picker before the next open makes every pass of the loop start
                // from the same screen.
                assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 5000));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void everyEditionTypeIsArchivedFromTheReader() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            for (String edition : new String[] {"Kitchen Table", "Garden Notes", "Night Trains", "Weather Extra", "The Harbour Weekly"}) {
                DocumentViewController reader = host.open(edition);
                // Read once, before archiving; the lambda below captures this Document and keeps
                // polling it after the reader closes.
                com.altero.pugpig.net.Document document = com.altero.pugpig.net.DocumentManager.sharedManager().currentlyReadingDocument();
                assertTrue(Host.tapIcon(reader, "archive"));
                ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                // Allows up to 10000 ms for the document's state to reach 0, twice the wait used
                // for screen changes.
                assertTrue(edition, host.runUntil(() -> document.state() == 0, 10000));
                reader.onBackPressed();
                assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 5000));
            }
        } finally {
            server.stop();
        }
    }
}
