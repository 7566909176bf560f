/*
 * Builds small OPDS Atom feeds in memory and passes them twice to the shared DocumentManager. It
 * checks which entries become documents, which are updated in place and which are dropped. entry
 * and feed assemble the XML text, and uuids reads back the manager's current document list. The
 * two refreshes must run in this order, because the second one is asserted against what the first
 * one added.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.container.OPDSFeed;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalogue's entries become Documents, in the app as started (all document types registered).
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Every entry gets a cover image link whose href is the id followed by cover.png, so a cover
     * URL can be checked by resolving it against the feed's base URL. The rel argument is appended
     * to the OPDS relation prefix, so "acquisition/buy" gives the buy relation.
     */
    static String entry(String id, String title, String rel, String type, String href) {
        return "<entry><id>" + id + "</id><title>" + title + "</title><updated>2026-12-01T10:00:00Z</updated>"
                + "<link rel='http://opds-spec.org/image' type='image/png' href='" + id + "/cover.png'/>"
                + "<link rel='http://opds-spec.org/" + rel + "' type='" + type + "' href='" + href + "'/></entry>";
    }

    static OPDSFeed feed(String... entries) throws Exception {
        String xml = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:at='http://purl.org/atompub/tombstones/1.0'>"
                + String.join("", entries) + "</feed>";
        // The feed is parsed from its UTF-8 bytes and then given a base URL. Relative hrefs such
        // as a/cover.png then resolve to absolute URLs, as the Atom entry's cover assertion
        // expects.
        OPDSFeed feed = (OPDSFeed) new OPDSFeed().initWithData(xml.getBytes(StandardCharsets.UTF_8));
        feed.setBaseURL(new URL("http://localhost:8000/opds.xml"));
        return feed;
    }

    static ArrayList<String> uuids() {
        ArrayList<String> uuids = new ArrayList<>();
        for (Document document : DocumentManager.sharedManager().documents()) {
            uuids.add(document.uuid());
        }
        return uuids;
    }

    @Test
    public void entriesAreAddedUpdatedAndRemoved() throws Exception {
        DocumentManager manager = DocumentManager.sharedManager();

        // Four entries go in, but the one typed application/pdf is expected to become no document.
        // So the count of added documents is 3 and x is absent.
        int added = manager.addDocumentsFromOPDSFeed(feed(
                entry("a", "Atom", "acquisition", "application/atom+xml", "a/content.xml"),
                entry("e", "Epub", "acquisition/buy", "application/epub+zip", "e/book.epub"),
                entry("x", "Unknown type", "acquisition", "application/pdf", "x/book.pdf"),
                entry("o", "Opf", "acquisition", "application/opf", "o/package.opf")), true);
        assertEquals(3, added);
        assertEquals(3, manager.documents().size());
        Document atom = manager.documentWithUuid("a");
        assertEquals("Atom", atom.name());
        assertEquals(new URL("http://localhost:8000/a/cover.png"), atom.coverImageURL);
        assertFalse(atom.requiresAuthorisation());
        // Only the entry linked with the acquisition/buy relation is expected to require
        // authorisation.
        assertTrue(manager.documentWithUuid("e").requiresAuthorisation());
        assertNull(manager.documentWithUuid("x"));

        // A second refresh: a new title, a tombstone, a new entry; the one left out goes too.
        added = manager.addDocumentsFromOPDSFeed(feed(
                entry("a", "Atom, revised", "acquisition", "application/atom+xml", "a/content.xml"),
                "<at:deleted-entry ref='e' when='2026-12-02T00:00:00Z'/>",
                entry("m", "Manifest", "acquisition", "text/cache-manifest", "m/book.manifest")), true);
        // Only m is new, so added is 1. The entry a is updated in place, e goes by its tombstone,
        // and o, absent from this feed, is dropped. That leaves two documents, a and m.
        assertEquals(1, added);
        assertEquals("Atom, revised", manager.documentWithUuid("a").name());
        assertNull(manager.documentWithUuid("e"));
        assertNull(manager.documentWithUuid("o"));
        assertEquals(2, uuids().size());
        assertTrue(uuids().contains("m"));
    }
}
