/*
 * Drives the scrapbook through the reader's "scrapbooktoggle" icon, whose tap opens an action
 * sheet. sheet() and entries() read that sheet as a ';'-joined string, and add() picks its first
 * entry and waits for the scrapbook's page count to rise by one. The first test saves a page from
 * each of two editions, opens the scrapbook screen from the sheet's second entry, and removes the
 * newest item. It then restarts and checks the survivor. The second test removes the item shown
 * last and checks that the screen falls back to the remaining one.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.scrapbooking.Scrapbook;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 7 from the launcher: pages of two downloaded Atom editions go to the scrapbook, which its screen lists, and a
 * removal there outlasts a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapbookTest {

    /** The entries of the action sheet the last tap opened. */
    static ListView sheet() {
        // Takes the most recently created dialog. The isShowing assertion stops a dismissed
        // earlier sheet from being read by mistake.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The sheet is expected to be an AlertDialog whose entries are in its list view.
        return ((AlertDialog) dialog).getListView();
    }

    static String entries(ListView sheet) {
        StringBuilder entries = new StringBuilder();
        // Every entry is followed by ';', so a two-entry sheet gives "Add to scrapbook;Scrapbook;"
        // and a one-entry sheet gives "Scrapbook;".
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            entries.append(sheet.getAdapter().getItem(i)).append(';');
        }
        return entries.toString();
    }

    static Scrapbook scrapbook() {
        // The scrapbook belongs to the application delegate, which must be this package's
        // AppDelegate for the cast to succeed.
        return ((AppDelegate) Application.delegate()).scrapbook();
    }

    /** Saves the reader's current page through the scrapbook icon's sheet, as a user would. */
    static void add(Host host, DocumentViewController reader) throws Exception {
        // The count is taken before the tap so the wait below can look for exactly one more page.
        int pages = scrapbook().dataSource().numberOfPages();
        assertTrue(Host.tapIcon(reader, "scrapbooktoggle"));
        ListView sheet = sheet();
        assertEquals("Add to scrapbook;Scrapbook;", entries(sheet));
        // Position 0 is "Add to scrapbook". No row view is passed.
        sheet.performItemClick(null, 0, 0);
        // Saving finishes asynchronously, so the count is polled for up to 5 seconds.
        assertTrue(host.runUntil(() -> scrapbook().dataSource().numberOfPages() == pages + 1, 5000));
    }

    @Test
    public void pagesOfTwoEditionsAreScrapbookedAndListedOnItsScreen() throws Exception {
        // Port 0 lets the server pick a free port, which server.port() then puts into the feed
        // address.
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        // The config turns scrapbooking on and points the Editions feed at the local server's OPDS
        // file.
        Host.useConfig("<key>Features</key><dict><key>Enable Scrapbooking</key><true/></dict>",
                Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            // Opens the edition at page index 2, the third page.
            DocumentViewController reader = GalleryTest.read(host, "The Harbour Weekly", 2);
            assertTrue(Host.tapIcon(reader, "scrapbooktoggle"));
            // On the third page, the sheet offers only the link to the scrapbook screen and no
            // "Add" entry.
            assertEquals("page 3 is not for the scrapbook", "Scrapbook;", entries(sheet()));
            // Closes this sheet so it does not stay over the reader while the page changes.
            ShadowDialog.getLatestDialog().dismiss();

            Host.pageControl(reader).setPageNumber(1, false);
            host.finishPageLoads();
            add(host, reader);
            // The toggle icon shows a checked state once the current page is in the scrapbook.
            assertTrue("the icon shows the page is saved", GalleryTest.icon(reader, "scrapbooktoggle").isChecked());

            reader.finish();
            // The picker must be on top again before the next edition can be opened from it.
            host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 5000);
            reader = GalleryTest.read(host, "Lighthouse News", 0);
            add(host, reader);

            assertTrue(Host.tapIcon(reader, "scrapbooktoggle"));
            // Position 1, "Scrapbook", opens the scrapbook screen.
            sheet().performItemClick(null, 1, 1);
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof ScrapbookingViewController, 5000));
            ScrapbookingViewController screen = (ScrapbookingViewController) Application.topActivity();
            // The condition is never true, so this just runs the loop for 200 ms to let the screen
            // lay out.
            host.runUntil(() -> false, 200);
            String shown = Host.describe(screen.getWindow().getDecorView());
            assertEquals(2, screen.pageControl().dataSource().numberOfPages());
            assertTrue(shown, shown.contains("\"Lighthouse News\"") && shown.contains("\"The lamp is lit again\""));
            String page = host.finishPageLoads();
            // The newest saved page is loaded from the scrapbook's own copy under KGScrapbooks,
            // not from the edition's folder.
            assertTrue("the newest page, from the scrapbook's own copy: " + page,
                    page.contains("/KGScrapbooks/scrapbook/Contentcom.sample.atom2/") && page.endsWith("/page1.html"));

            assertTrue(Host.tapIcon(screen, "scrapbooktoggle"));
            // On the scrapbook screen, the first sheet entry removes the item shown, which is the
            // newest one here.
            sheet().performItemClick(null, 0, 0);
            host.runUntil(() -> false, 200);
            assertEquals(1, scrapbook().dataSource().numberOfPages());

            host.restart();
            // The page left after the restart is the first edition's "Boats at dawn", read back
            // from saved data.
            assertEquals("kept across the restart", "Boats at dawn", scrapbook().dataSource().titleForPageNumber(0));
            assertEquals(1, scrapbook().dataSource().numberOfPages());
        } finally {
            server.stop();
        }
    }

    @Test
    public void removingTheLastShownItemLeavesTheOthersShown() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = GalleryTest.read(host, "The Harbour Weekly", 1);
            add(host, reader);
            reader.finish();
            host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 5000);
            reader = GalleryTest.read(host, "Lighthouse News", 0);
            add(host, reader);
            assertTrue(Host.tapIcon(reader, "scrapbooktoggle"));
            sheet().performItemClick(null, 1, 1);
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof ScrapbookingViewController, 5000));
            ScrapbookingViewController screen = (ScrapbookingViewController) Application.topActivity();
            host.finishPageLoads();

            // Index 1 is the older page, the last item on the screen.
            screen.pageControl().setPageNumber(1, false);
            host.finishPageLoads();
            assertTrue(Host.tapIcon(screen, "scrapbooktoggle"));
            sheet().performItemClick(null, 0, 0);
            host.runUntil(() -> false, 200);
            assertEquals(1, screen.pageControl().dataSource().numberOfPages());
            // With one item left, the page number moves back to 0 rather than staying past the
            // end.
            assertEquals(0, screen.pageControl().pageNumber());
            String page = host.finishPageLoads();
            // The remaining item is the newer page, from the atom2 edition.
            assertTrue("the remaining item, Lighthouse News: " + page, page.contains("Contentcom.sample.atom2/"));
        } finally {
            server.stop();
        }
    }
}
