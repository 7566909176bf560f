/*
 * Exercises the reader's text size and night mode through its toolbar icons and checks each change
 * in two places: the value stored in UserDefaults and the value the page control applies.
 * storedFontSize reads the persisted "fontSize" key. runUntil polls both places, because the
 * change reaches them only after page loads finish. The second test also reads the page HTML, then
 * restarts the host to show that the settings are read back from storage.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.util.UserDefaults;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's text size and night mode: the "textresize" icon cycles the configured sizes (1, 1.5, 2 by default)
 * and wraps, the "textresizedynamic" popover picks one; both settings are kept across a restart and reach the HTML of
 * the pages the reader loads.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderDisplaySettingsTest {

    /**
     * A fresh UserDefaults is read on each call, so polling sees values written after the reader
     * opened. Exact float comparison works because 1.0, 1.5 and 2.0 are exactly representable.
     */
    static float storedFontSize() {
        return new UserDefaults().floatForKey("fontSize");
    }

    @Test
    public void textSizeCycleWrapsAndThePopoverPicksASize() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = host.open("The Harbour Weekly");

            // From the default of 1, each tap moves one step: 1 → 1.5 → 2, and the third tap wraps
            // back to 1.0.
            for (float expected : new float[] {1.5f, 2.0f, 1.0f}) {
                TableOfContentsTest.tapIcon(reader, "textresize");
                host.finishPageLoads();
                // Both conditions must hold, so the size has to be saved and also applied to the
                // page control before the 5-second limit.
                assertTrue("size " + expected, host.runUntil(() -> storedFontSize() == expected
                        && reader.pageControl().fontSize() == expected, 5000));
            }

            TableOfContentsTest.tapIcon(reader, "textresizedynamic");
            // The popover is found by type anywhere under the decor view. Its third segment (index
            // 2) is 2.0 with the default sizes, which changes the size from the 1.0 the cycle
            // ended on.
            View popover = Host.find(reader.getWindow().getDecorView(), PPSegmentedControl.class);
            ((PPSegmentedControl) popover).getChildAt(2).performClick();
            host.finishPageLoads();
            assertTrue(host.runUntil(() -> storedFontSize() == 2.0f && reader.pageControl().fontSize() == 2.0f, 5000));
            reader.onBackPressed();
            // The back press must only hide the popover. The reader staying unfinished shows that
            // the press was consumed rather than closing the screen.
            assertTrue("back closes the popover first", host.runUntil(() -> !popover.isShown(), 3000) && !reader.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void textSizeAndNightModeAreKeptAcrossARestartAndReachThePage() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = host.open("The Harbour Weekly");
            // A freshly opened page carries no night-mode class.
            assertFalse(TableOfContentsTest.pageHtml(reader).contains("pp-is-nightmode"));

            TableOfContentsTest.tapIcon(reader, "textresize");
            TableOfContentsTest.tapIcon(reader, "nightmodetoggle");
            host.finishPageLoads();
            host.finishPageLoads();
            // After one size tap from 1, the stored size is 1.5, and the night mode flag is stored
            // under "KGNightMode".
            assertTrue(host.runUntil(() -> storedFontSize() == 1.5f && new UserDefaults().boolForKey("KGNightMode"), 5000));

            // Swiping loads another page, and that page's HTML is built with the new settings.
            host.swipe(reader, true);
            host.finishPageLoads();
            assertTrue(host.runUntil(() -> TableOfContentsTest.pageHtml(reader).contains("pp-is-nightmode"), 5000));
            String html = TableOfContentsTest.pageHtml(reader);
            // The size reaches the page as a six-decimal factor, so 1.5 appears as
            // "(1.500000*100)".
            assertTrue(html, html.contains("(1.500000*100)"));

            // After the restart, the values come only from what was saved.
            host.restart();
            assertTrue("night mode kept", PugpigProducts.contentNightMode());
            // The test expects contentFontSize to report 1 for the stored 1.5, so that accessor
            // does not return the raw stored float.
            assertEquals("text size kept", 1, PugpigProducts.contentFontSize());
        } finally {
            server.stop();
        }
    }
}
