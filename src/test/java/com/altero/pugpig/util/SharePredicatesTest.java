/*
 * Checks the PPDataSourceUtils predicates that decide what a page may share or scrapbook. Pages
 * with content come from the sample Atom edition. A one-page DictionaryDataSource whose page has
 * only a URL covers the empty case. Page numbers count from zero, so the class comment's page 1 is
 * index 0 and its "noscrapbook" page 3 is index 2.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DictionaryDataSource;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the data source lets the reader share and scrapbook, on the sample Atom edition: page 1 has a title only,
 * page 2 a web address and an image link, page 3 is marked "noscrapbook".
 */
@RunWith(RobolectricTestRunner.class)
public class SharePredicatesTest {

    static AtomFeedDataSource edition() {
        return (AtomFeedDataSource) new AtomFeedDataSource()
                .initWithPath(new File("stubs/content/editions/atom/content.xml").getAbsolutePath());
    }

    @Test
    public void aPageWithAWebAddressSharesItAndItsImageLink() {
        AtomFeedDataSource edition = edition();
        assertTrue(PPDataSourceUtils.canShareForPageNumber(edition, 1));
        // shareURLForPageNumber returns a boolean telling whether the page's own web address is
        // shared.
        assertTrue(PPDataSourceUtils.shareURLForPageNumber(edition, 1));
        // The image link is chosen by its OPDS image relation.
        assertEquals("http://opds-spec.org/image", PPDataSourceUtils.shareImageRelationForPageNumber(edition, 1));
        // When a web address is shared, no screenshot is added.
        assertFalse(PPDataSourceUtils.shareScreenshotForPageNumber(edition, 1));
    }

    @Test
    public void aPageWithOnlyATitleSharesItWithAScreenshot() {
        AtomFeedDataSource edition = edition();
        assertTrue(PPDataSourceUtils.canShareForPageNumber(edition, 0));
        assertFalse(PPDataSourceUtils.shareURLForPageNumber(edition, 0));
        assertNull(PPDataSourceUtils.shareImageRelationForPageNumber(edition, 0));
        // With a title only, a screenshot stands in for the missing web address and image.
        assertTrue(PPDataSourceUtils.shareScreenshotForPageNumber(edition, 0));
        // Index 3 is past the edition's three pages; the result is false, not an exception.
        assertFalse("no page past the end", PPDataSourceUtils.canShareForPageNumber(edition, 3));
    }

    @Test
    public void pagesWithNothingToShareGiveNoShareableContent() {
        assertTrue(PPDataSourceUtils.hasShareableContent(edition()));

        ArrayList<Dictionary> pages = new ArrayList<>();
        // Dictionary.withObject takes the value first and then the key: this page has a URL and no
        // title.
        pages.add(Dictionary.withObject(URLUtils.fileURLWithPath("/p1.html"), DictionaryDataSource.URL));
        DictionaryDataSource untitled = (DictionaryDataSource) new DictionaryDataSource().initWithDictionaries(pages);
        assertFalse(PPDataSourceUtils.canShareForPageNumber(untitled, 0));
        // With no shareable page, the whole source has no shareable content, unlike the edition
        // checked above.
        assertFalse(PPDataSourceUtils.hasShareableContent(untitled));
    }

    @Test
    public void aPageMarkedNoscrapbookCannotBeScrapbooked() {
        AtomFeedDataSource edition = edition();
        assertTrue(PPDataSourceUtils.canScrapbookPageNumber(edition, 0));
        assertTrue(PPDataSourceUtils.canScrapbookPageNumber(edition, 1));
        assertFalse(PPDataSourceUtils.canScrapbookPageNumber(edition, 2));
        // A negative page number is refused as well.
        assertFalse(PPDataSourceUtils.canScrapbookPageNumber(edition, -1));
    }
}
