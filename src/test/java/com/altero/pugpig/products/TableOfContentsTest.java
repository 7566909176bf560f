/*
 * Launches the app against the sample server, opens the first edition in the reader and opens its
 * contents drawer through the toolbar icon. It checks that the drawer's text leaves out the
 * cover's headline, then clicks the row of the "New ferry timetable" entry. It waits until the
 * page control is on that page and the drawer has closed, then checks which contents row is
 * selected. Frames are drawn inside each wait before the reader's state is read. The tapIcon
 * helper searches the toolbar's child views first and its menu items second; pageHtml reads what
 * Robolectric recorded as the current page's last loaded HTML.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.TableOfContentsControl;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4, the reader's table of contents: from the launcher, a downloaded edition opens, its contents drawer opens
 * and a tap on an entry moves the page control to that page.
 */
@RunWith(RobolectricTestRunner.class)
public class TableOfContentsTest {

    /** Taps the icon of the reader's toolbar, as a user would. */
    static void tapIcon(DocumentViewController reader, String name) {
        // Looks for the icon among the toolbar's direct child views by content description first,
        // and clicks the first match.
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) reader.findViewById(R.id.documentToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // String.valueOf turns a missing content description into the text "null" instead of
            // throwing.
            if (name.contentEquals(String.valueOf(toolbar.getChildAt(i).getContentDescription()))) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        // Icons that are not child views are looked for among the toolbar menu's items, whose
        // action is then performed directly.
        android.view.Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (name.contentEquals(menu.getItem(i).getContentDescription())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        // Fails the test when neither a view nor a menu item has the description.
        throw new AssertionError("no icon " + name);
    }

    /** The HTML the reader last put into the web view of the current page. */
    static String pageHtml(DocumentViewController reader) {
        // Casts the current page view to WebView and reads the data of its last
        // loadDataWithBaseURL call from Robolectric's shadow.
        return shadowOf((android.webkit.WebView) reader.pageControl().innerPagedDocControlEx().currentPageView())
                .getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void tappingAnEntryMovesThePageControlToItsPage() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = host.open("The Harbour Weekly");

            tapIcon(reader, "tableofcontents");
            // The drawer's open state is read only after a frame of the reader has been drawn in
            // each poll.
            assertTrue(host.runUntil(() -> {
                Host.drawFrame(reader);
                return reader.tableOfContentsIsOpen();
            }, 5000));

            // The cover page is marked "notoc": the entries are News, Boats at dawn, Travel, New ferry timetable.
            View drawer = Host.find(reader.getWindow().getDecorView(), TableOfContentsControl.class);
            // The drawer's described text must not contain the cover's headline.
            String contents = Host.describe(drawer);
            assertFalse(contents, contents.contains("Harbour opens for the season"));
            // The text view's grandparent is the clicked view, so clicking the entry's row relies
            // on the text sitting two levels inside it.
            View second = (View) Host.findText(drawer, "New ferry timetable").getParent().getParent();
            second.performClick();

            assertTrue(host.runUntil(() -> {
                Host.drawFrame(reader);
                // The reader shows page 2 of three, and the drawer must also have closed.
                return reader.pageControl().pageNumber() == 2 && !reader.tableOfContentsIsOpen();
            }, 5000));
            // The cover is left out, so the contents index is the reader page minus one: 2 - 1 =
            // 1.
            assertEquals("the entry's page among the listed ones", 1, ((TableOfContentsControl) drawer).selectedPageNumber());
        } finally {
            server.stop();
        }
    }
}
