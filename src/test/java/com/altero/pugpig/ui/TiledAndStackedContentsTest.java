/*
 * Runs the same checks on the tiled provider and then on the stacked provider, both against the
 * sample Atom edition. A list stands in for the content view and collects every page token a
 * provider asks to open. An entry is found through its title text and taken as that text's parent
 * view. Highlighting is compared through the color of the entry's ColorDrawable background.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.altero.pugpig.app.Host;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tiled and stacked contents ("tiled" / "stacked" toc_style) on the sample Atom edition (sections News: pages 0
 * and 1, Travel: page 2): a tap asks the reader for that page, the reader's page is highlighted, and in edit mode
 * ("reorder") taps open nothing while the sections move.
 */
@RunWith(RobolectricTestRunner.class)
public class TiledAndStackedContentsTest {

    @Test
    public void entriesOpenTheirPageAndEditModeReordersSections() {
        AtomFeedDataSource edition = (AtomFeedDataSource) new AtomFeedDataSource()
                .initWithPath(new File("stubs/content/editions/atom/content.xml").getAbsolutePath());
        for (PPAbstractTableOfContentsProvider provider : new PPAbstractTableOfContentsProvider[] {
                new PPTiledTableOfContentsProvider(), new StackedTableOfContentsProvider()}) {
            ArrayList<PPUniquePageToken> asked = new ArrayList<>();
            // asked::add receives every page token the provider asks the reader to open, so each
            // tap that opens a page adds one entry.
            provider.initWithContentView(asked::add);
            provider.setDataSource(edition);
            View view = provider.tableOfContentsView();
            String name = provider.getClass().getSimpleName();

            entry(view, "Boats at dawn").performClick();
            // Boats at dawn is index 1; the token is turned back into a page number through the
            // same edition.
            assertEquals(name, 1, PPUniquePageToken.pageNumberForUniquePageToken(asked.get(0), edition));

            provider.updateContentsSelectionForPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(2, edition));
            // With page 2 (Travel) selected, the two News entries must share one background and
            // the page-2 entry must differ from them.
            assertEquals(name, background(view, "Harbour opens for the season"), background(view, "Boats at dawn"));
            assertNotEquals(name, background(view, "Boats at dawn"), background(view, "New ferry timetable"));

            provider.setEditMode(true);
            entry(view, "Harbour opens for the season").performClick();
            assertEquals(name + ": no page opens in edit mode", 1, asked.size());
            // The second child of the Travel title's parent is taken as its move-up control, so
            // the section layout must keep that control at index 1.
            View travelUp = ((android.view.ViewGroup) Host.findText(view, "Travel").getParent()).getChildAt(1);
            travelUp.performClick();
            String shown = Host.describe(view);
            // After the move, Travel must come before News in the dump.
            assertTrue(name + "\n" + shown, shown.indexOf("\"Travel\"") < shown.indexOf("\"News\""));
            provider.setEditMode(false);
            // Leaving edit mode must remove every up-arrow (▲) control.
            assertNull(name, Host.findText(view, "\u25B2"));
        }
    }

    private static int background(View view, String title) {
        // Throws ClassCastException unless the entry's background is a plain ColorDrawable, so
        // both providers must paint their entries that way.
        return ((android.graphics.drawable.ColorDrawable) entry(view, title).getBackground()).getColor();
    }

    /** The entry (tile or row) showing the title. */
    private static View entry(View view, String title) {
        return (View) Host.findText(view, title).getParent();
    }
}
