/*
 * Checks how a Scrapbook kept in one caches folder copies an edition page's files when the page is
 * added, and how it deletes them again on removal only when no remaining page needs them. It also
 * checks that pages are listed newest first and only once, and that the order is read back from
 * disk. cachedEdition fills a document's cache from the stub files as though the edition had been
 * downloaded. kept looks for the scrapbook's own copy of a file on disk, and titles lists page
 * titles through the scrapbook's data source. Both tests open the same folder.
 */
package com.altero.pugpig.scrapbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.FileManager;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scrapbook's keeping of pages: what an added page copies, what a removal drops, order and restarts. Pages come
 * from the sample Atom edition (page 1 and page 2 share style.css; page 2 has three images).
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapbookRulesTest {

    /** The sample edition's files in the edition's cache, where its download leaves them. */
    static Document cachedEdition() throws Exception {
        // The uuid reappears in the scrapbook's folder name that kept() checks: "Content" followed
        // by the uuid.
        Document document = (Document) new Document().initWithUuid("com.sample.atom", new Date());
        URL base = new URL("http://localhost/editions/atom/");
        document.setSourceURL(new URL(base, "content.xml"), "application/atom+xml", false);
        for (String name : new String[] {"content.xml", "page1.html", "page1.manifest", "page2.html", "page2.manifest",
                "page3.html", "page3.manifest", "style.css", "img/boats.png", "img/tide.png", "img/nets.png"}) {
            // Each stub file is stored in the cache under the URL it would have been fetched from,
            // so no network is used.
            document.cache().copyDataFromFile("stubs/content/editions/atom/" + name, new URL(base, name));
        }
        return document;
    }

    static String path() {
        return FileManager.cachesDirectoryPath() + "/KGScrapbooks/rules";
    }

    /** Whether the scrapbook holds its own copy of the edition's file. */
    static boolean kept(String name) {
        // The scrapbook mirrors the edition URL's path /editions/atom/ under its Cache folder, so
        // the edition's page2.html is looked for at .../Cache/editions/atom/page2.html.
        return new File(path() + "/Contentcom.sample.atom/Cache/editions/atom/" + name).isFile();
    }

    /**
     * Returns the titles in data-source order, each followed by ';'; an empty scrapbook gives "".
     */
    static String titles(Scrapbook scrapbook) {
        DocumentExtendedDataSource pages = scrapbook.dataSource();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pages.numberOfPages(); i++) {
            titles.append(pages.titleForPageNumber(i)).append(';');
        }
        return titles.toString();
    }

    @Test
    public void anAddedPageKeepsItsManifestAssetsAndARemovalDropsOnlyWhatNoOtherPageNeeds() throws Exception {
        Document edition = cachedEdition();
        Scrapbook scrapbook = (Scrapbook) new Scrapbook().initWithPath(path());

        scrapbook.addPageNumber(1, edition);
        scrapbook.addPageNumber(0, edition);
        // Re-adding edition page 1 leaves the list unchanged: it stays behind page 0, which was
        // added later, so page 0's title comes first.
        scrapbook.addPageNumber(1, edition);
        assertEquals("newest first, once each", "Harbour opens for the season;Boats at dawn;", titles(scrapbook));
        // Edition page 1 is page2.html; its manifest names the assets that are copied along with
        // it.
        assertTrue(kept("page2.html") && kept("page2.manifest") && kept("img/tide.png") && kept("style.css"));
        // Scrapbook index 1 is served from the scrapbook's own file, not from the http URL.
        assertEquals("the page is read from the scrapbook's copy",
                new File(path() + "/Contentcom.sample.atom/Cache/editions/atom/page2.html").getPath(),
                scrapbook.dataSource().urlForPageNumber(1).getPath());

        // Index 1 is page2.html, so its html and its three images go, while style.css stays
        // because page1.html at index 0 also uses it.
        scrapbook.removePageAtIndex(1);
        assertEquals("Harbour opens for the season;", titles(scrapbook));
        assertFalse(kept("page2.html") || kept("img/boats.png") || kept("img/tide.png") || kept("img/nets.png"));
        assertTrue("page 1 still needs it", kept("style.css"));

        // Once the last page that uses it is removed, the shared stylesheet goes too.
        scrapbook.removePageAtIndex(0);
        assertFalse(kept("style.css") || kept("page1.html"));
    }

    @Test
    public void theOrderIsKeptAcrossARestart() throws Exception {
        Document edition = cachedEdition();
        Scrapbook scrapbook = (Scrapbook) new Scrapbook().initWithPath(path());
        scrapbook.addPageNumber(0, edition);
        scrapbook.addPageNumber(1, edition);

        // Adding page 0 then page 1 lists them newest first as [1, 0]; the exchange makes it [0,
        // 1], and that order is what the restarted instance must read back.
        scrapbook.exchangePageAtIndex(0, 1);

        // A new instance on the same path knows only what was written to disk.
        Scrapbook restarted = (Scrapbook) new Scrapbook().initWithPath(path());
        assertEquals("Harbour opens for the season;Boats at dawn;", titles(restarted));
        // Edition page 1 sits at scrapbook index 1; page 2 was never added, so its index is -1.
        assertEquals(1, restarted.indexForPageNumber(1, edition));
        assertEquals(-1, restarted.indexForPageNumber(2, edition));
    }
}
