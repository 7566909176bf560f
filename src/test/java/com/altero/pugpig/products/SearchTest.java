/*
 * Searches the open edition through the reader's search toolbar and checks the results and the
 * marked page that a tap on a result opens. search() taps the icon, types into the toolbar's
 * field, sends it as the keyboard's search action and returns the SearchControl found in the
 * window. The first two tests use local search over the sample editions. The third enables online
 * search against the local content server and then removes the network to show the offline
 * message. It also checks that back hides the results without closing the reader.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5, search in an edition: from the launcher, a word is searched for in the open edition, and tapping a result
 * shows its page with the word marked; online search asks the content stand-in's endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Taps the search icon, types the word and sends it; answers the search control. */
    static View search(DocumentViewController reader, String word) {
        TableOfContentsTest.tapIcon(reader, "search");
        PPSearchToolbar toolbar = (PPSearchToolbar) reader.findViewById(com.altero.pugpig.products.lib.R.id.searchToolbar);
        // The field is the first child of the toolbar's third child, so this lookup depends on the
        // toolbar's layout order.
        EditText field = (EditText) ((LinearLayout) toolbar.getChildAt(2)).getChildAt(0);
        // The toolbar must be visible, with the field either focused or already holding earlier
        // text.
        assertTrue(toolbar.getVisibility() == View.VISIBLE && (field.hasFocus() || field.length() > 0));
        field.setText(word);
        // Sends the text the way the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return Host.find(reader.getWindow().getDecorView(), SearchControl.class);
    }

    @Test
    public void aResultOpensItsPageWithTheWordMarked() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = host.open("The Harbour Weekly");
            // The edition opens on its first page, index 0.
            assertEquals(0, reader.pageControl().pageNumber());

            View results = search(reader, "twelve");
            String shown = Host.describe(results);
            // Host.describe prints each view as a line such as TextView "...". The title is
            // matched as a whole line and the snippet only by its start.
            assertTrue(shown, shown.contains("TextView \"Boats at dawn\"\n") && shown.contains("TextView \"Twelve boats left on the morning tide"));
            ((View) Host.findText(results, "Boats at dawn").getParent()).performClick();

            // "Boats at dawn" is on page index 1.
            assertTrue(host.runUntil(() -> reader.pageControl().pageNumber() == 1, 5000));
            // The paged document, not the results list, must be on screen after the tap.
            assertTrue(reader.pageControl().innerPagedDocControlEx().isShown());
            String html = TableOfContentsTest.pageHtml(reader);
            // (?s) lets '.' cross line breaks. The word must be wrapped in a mark with class
            // kgHLID1-0 and a kgHLC class of eight hex digits, and a style rule for
            // body.kgHighlightsEnabled must follow later in the page.
            assertTrue(html, html.matches("(?s).*<p><mark class='kgHLID1-0 kgHLC[0-9A-F]{8}'>Twelve</mark> boats.*<style>body.kgHighlightsEnabled mark.kgHLC.*"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aResultOnThePageShownIsMarked() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = host.open("The Harbour Weekly");

            View results = search(reader, "boats");
            ((View) Host.findText(results, "Harbour opens for the season").getParent()).performClick();
            host.finishPageLoads();
            // The result is on the page already shown, so the page number stays 0 and only the
            // highlight is added.
            assertEquals(0, reader.pageControl().pageNumber());
            String html = TableOfContentsTest.pageHtml(reader);
            assertTrue(html, html.contains("<mark class='kgHLID1-0 "));
        } finally {
            server.stop();
        }
    }

    @Test
    public void onlineSearchAsksTheEndpointAndOfflineSaysSo() throws Exception {
        ContentServer server = ContentServer.start(new File("stubs/content"), 0);
        try {
            Host.useConfig("<key>Features</key><dict><key>Enable Online Search</key><true/></dict>",
                    Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = host.open("The Harbour Weekly");

            View results = search(reader, "boats");
            // Online results arrive asynchronously from the endpoint, so the list is polled until
            // a known title shows up.
            assertTrue(host.runUntil(() -> Host.findText(results, "Harbour opens for the season") != null, 5000));
            // The endpoint's snippet, its *!* markers made highlights
            Spanned snippet = (Spanned) Host.findText(results, "chain on Monday, and the first fishing boats were out before seven.").getText();
            // The snippet's *!* markers become exactly one background-colour span.
            assertEquals(1, snippet.getSpans(0, snippet.length(), BackgroundColorSpan.class).length);
            ((View) Host.findText(results, "Boats at dawn").getParent()).performClick();
            assertTrue(host.runUntil(() -> reader.pageControl().pageNumber() == 1, 5000));

            ConnectivityManager connectivity = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network makes the shadowed connectivity manager report no connection.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            search(reader, "boats");
            // The second search reuses the same SearchControl, so the offline message is looked
            // for in the earlier results view.
            assertNotNull(Host.findText(results, "No internet connection available. You must be online to search."));

            reader.onBackPressed();
            // Back must hide the results and leave the reader open.
            assertTrue("back closes the search first", !results.isShown() && !reader.isFinishing());
        } finally {
            server.stop();
        }
    }
}
