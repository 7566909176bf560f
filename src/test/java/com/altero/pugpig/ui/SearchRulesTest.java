/*
 * Checks the search control offline against the sample Atom edition and records every
 * selection-change callback in picked. An empty result is recorded as "term" and a page result as
 * "page N". control() builds a control with no search bar, points it at the edition file and
 * registers searchSelectionChanged by name for event 2. The method must therefore keep that name
 * and signature. texts() pulls the quoted TextView strings out of Host.describe's dump, so the
 * test can compare what the control shows.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.app.Host;
import com.altero.pugpig.datasource.AtomFeedDataSource;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The search control's rules, on the pages of the sample Atom edition.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    final ArrayList<String> picked = new ArrayList<>();

    void searchSelectionChanged(SearchControl control) {
        // currentResult is read when the callback fires, so each entry shows the selection after
        // the change.
        picked.add(control.currentResult().isEmptyResult() ? "term" : "page " + control.currentResult().pageNumber());
    }

    SearchControl control() {
        SearchControl control = new SearchControl(RuntimeEnvironment.getApplication());
        control.maxResultsPerPage = 1;
        control.setShowSearchBar(false);
        control.setDataSource((AtomFeedDataSource) new AtomFeedDataSource().initWithPath(new File("stubs/content/editions/atom/content.xml").getAbsolutePath()));
        control.addActionForControlEvents(this, "searchSelectionChanged", 2);
        return control;
    }

    /** The texts the control shows, one a line. */
    static String texts(SearchControl control) {
        StringBuilder texts = new StringBuilder();
        for (String line : Host.describe(control).split("\n")) {
            if (line.contains("TextView \"")) {
                // Takes everything between the first quote and the last character, so the dump
                // line must end with the closing quote.
                texts.append(line.substring(line.indexOf('"') + 1, line.length() - 1)).append('\n');
            }
        }
        return texts.toString();
    }

    @Test
    public void offlineSearchListsEachMatchingPageWithItsSnippetAndNavigates() {
        SearchControl control = control();
        control.searchText("boats");
        assertEquals("Harbour opens for the season\nboats were out before seven.\n"
                + "Boats at dawn\nBoats at dawn Twelve boats left on the morning tide, the most since last autumn.   Boats in the harb\n",
                texts(control));
        assertEquals("the search itself comes first", "[term]", picked.toString());

        control.nextButton.performClick();
        control.nextButton.performClick();
        control.nextButton.performClick();
        control.previousButton.performClick();
        // Four presses add only three entries: one press brings no callback, and the final
        // selection is page 0 again.
        assertEquals("[term, page 0, page 1, page 0]", picked.toString());
    }

    @Test
    public void noMatchShowsTheStatusAndAnEmptyTermRunsNothing() {
        SearchControl control = control();
        control.searchText("lighthouse");
        assertEquals("No search results found\n", texts(control));
        assertEquals("[term]", picked.toString());

        // A blank term runs no search: the shown texts are cleared and picked gains no entry.
        control.searchText("  ");
        assertEquals("", texts(control));
        assertEquals("[term]", picked.toString());
    }
}
