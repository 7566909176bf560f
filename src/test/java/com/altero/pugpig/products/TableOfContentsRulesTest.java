/*
 * Installs a config that names a contents provider class and a feed on a local server, then
 * launches the app. It opens four editions in turn and checks, for each, the class of the provider
 * the reader built. It also checks that hasEditMode is true exactly for the tiled and stacked
 * providers. For the first edition it checks that the contents list one page fewer than the
 * reader's page control. After each edition, back must return the app to the storefront before the
 * next one is opened.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.ui.PPTiledTableOfContentsProvider;
import com.altero.pugpig.ui.StackedTableOfContentsProvider;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the reader's table of contents rests on: which provider an edition gets (its toc_style, else the
 * config's "TableOfContentsProvider Class"), and which pages it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class TableOfContentsRulesTest {

    @Test
    public void providerFollowsTheEditionsTocStyleElseTheConfig() throws Exception {
        ContentServer server = ContentServer.start(new java.io.File("stubs/content"), 0);
        try {
            // The configured class name is only a fallback for editions without their own style;
            // the last row of the table expects it.
            Host.useConfig("<key>TableOfContentsProvider Class</key><string>uk.co.jalletro.pugpigmobile.SpectatorTableOfContents</string>",
                    Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));

            // Title and expected provider class name; the first three come from the editions' own
            // styles.
            String[][] editions = {
                    {"The Harbour Weekly", PPStandardTableOfContentsProvider.class.getName()},
                    {"Night Trains", PPTiledTableOfContentsProvider.class.getName()},
                    {"Kitchen Table", StackedTableOfContentsProvider.class.getName()},
                    {"Lighthouse News", "uk.co.jalletro.pugpigmobile.SpectatorTableOfContents"}};
            for (String[] edition : editions) {
                DocumentViewController reader = host.open(edition[0]);
                assertEquals(edition[0], edition[1], reader.tableOfContentsProvider().getClass().getName());
                // Edit mode must be on for the tiled and stacked providers and off for the other
                // two.
                assertEquals(edition[0], reader.tableOfContentsProvider().hasEditMode(),
                        reader.tableOfContentsProvider() instanceof PPTiledTableOfContentsProvider
                                || reader.tableOfContentsProvider() instanceof StackedTableOfContentsProvider);
                // With three pages in the reader, the contents should list 2.
                if (edition[0].equals("The Harbour Weekly")) {
                    assertEquals("the cover, marked notoc, is left out of the contents only",
                            reader.pageControl().numberOfPages() - 1, reader.tableOfContentsProvider().dataSource().numberOfPages());
                }
                reader.onBackPressed();
                // Waiting for the storefront matters because the next open starts from there.
                assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 10000));
            }
        } finally {
            server.stop();
        }
    }
}
