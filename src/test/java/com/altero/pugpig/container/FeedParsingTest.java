/*
 * Checks the Atom and OPDS parsers against small inline feeds under Robolectric. Each test parses
 * bytes with initWithData, which answers null for a feed it refuses, then sets the base URL that
 * relative links resolve against and asserts entries, links and dates. The catalogue covers a
 * normal entry, a tombstone and a purchase-only entry; the edition feed covers pages with
 * alternate, rel-less and related links.
 */
package com.altero.pugpig.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    /**
     * Order matters: the deleted-entry tombstone sits between the two entries and counts as entry
     * 1, so the entries are indexed 0, 1 and 2 in document order. The draft flag is YES inside
     * app:control, and the last entry has only a buy acquisition link with an absolute href.
     */
    static final String CATALOGUE =
            "<?xml version='1.0' encoding='utf-8'?>\n"
            + "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dcterms='http://purl.org/dc/terms/'"
            + " xmlns:app='http://www.w3.org/2007/app' xmlns:at='http://purl.org/atompub/tombstones/1.0'>\n"
            + "  <id>catalogue</id><title>Editions</title><updated>2026-12-01T10:00:00Z</updated>\n"
            + "  <entry>\n"
            + "    <title>Winter issue</title><id>edition-2</id><updated>2026-12-01T09:30:00Z</updated>\n"
            + "    <dcterms:issued>2026-12-01</dcterms:issued>\n"
            + "    <summary>Snow and more</summary><author><name>Desk</name></author>\n"
            + "    <category scheme='http://schema.pugpig.com/section' term='news'/><category term='free'/>\n"
            + "    <link rel='http://opds-spec.org/image' type='image/jpeg' href='covers/2.jpg'/>\n"
            + "    <link rel='http://opds-spec.org/acquisition' type='application/atom+xml' href='editions/2/feed.xml'/>\n"
            + "    <app:control><app:draft>YES</app:draft></app:control>\n"
            + "  </entry>\n"
            + "  <at:deleted-entry ref='edition-0' when='2026-11-01T00:00:00Z'/>\n"
            + "  <entry><title>Autumn issue</title><id>edition-1</id><updated>2026-09-01T00:00:00Z</updated>\n"
            + "    <link rel='http://opds-spec.org/acquisition/buy' type='application/atom+xml' href='http://shop.invalid/1'/>\n"
            + "  </entry>\n"
            + "</feed>\n";

    /**
     * The second page has a published time with a +01:00 offset and no updated element, and a link
     * without rel next to a related stylesheet.
     */
    static final String EDITION =
            "<feed xmlns='http://www.w3.org/2005/Atom'><id>edition-2</id><title>Winter issue</title>\n"
            + "  <entry><title>Cover</title><id>page-1</id><updated>2026-12-01T09:00:00Z</updated>"
            + "<link rel='alternate' type='text/html' href='pages/1.html'/></entry>\n"
            + "  <entry><title>Contents</title><id>page-2</id><published>2026-11-30T08:00:00+01:00</published>"
            + "<link type='text/html' href='pages/2.html'/><link rel='related' type='text/css' href='style.css'/></entry>\n"
            + "</feed>";

    /**
     * Builds an exact instant in UTC with months counted from 1; clear() zeroes the seconds and
     * milliseconds, so the Date compares equal to a parsed whole-minute timestamp.
     */
    static Date utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void catalogueEntriesTombstonesLinksAndDates() throws Exception {
        OPDSFeed feed = new OPDSFeed();
        assertTrue(feed.initWithData(CATALOGUE.getBytes(StandardCharsets.UTF_8)) != null);
        // The base is set after parsing, and the relative hrefs still resolve against it: each one
        // replaces the last path segment, so covers/2.jpg lands beside catalogue.xml under /opds/.
        feed.setBaseURL(new URL("http://127.0.0.1:8000/opds/catalogue.xml"));

        assertEquals(3, feed.numberOfEntries());
        OPDSEntry winter = feed.entryAtIndex(0);
        assertEquals("Winter issue", winter.title());
        assertEquals("edition-2", winter.uniqueId());
        assertEquals("Snow and more", winter.summary());
        assertEquals("Desk", winter.author());
        assertFalse(winter.deletedEntry());
        assertTrue(winter.draft());
        assertEquals("news", winter.categoryWithScheme("http://schema.pugpig.com/section"));
        // Both category elements count, one with a scheme and one without; categoryWithScheme
        // answers the term of the one whose scheme matches.
        assertEquals(2, winter.categories().size());
        assertEquals(utc(2026, 12, 1, 9, 30), winter.updatedDate());
        assertEquals(new URL("http://127.0.0.1:8000/opds/covers/2.jpg"), winter.imageLink());
        assertEquals(new URL("http://127.0.0.1:8000/opds/editions/2/feed.xml"),
                winter.acquisitionLinkOfType("application/atom+xml"));
        // Asking for an acquisition type the entry lacks answers null rather than some other link.
        assertNull(winter.acquisitionLinkOfType("application/epub+zip"));

        OPDSEntry tombstone = feed.entryAtIndex(1);
        assertTrue(tombstone.deletedEntry());
        assertEquals("edition-0", tombstone.deletedUniqueId());
        assertEquals(utc(2026, 11, 1, 0, 0), tombstone.deletedDate());

        OPDSEntry autumn = feed.entryAtIndex(2);
        assertFalse(autumn.draft());
        // A buy link is not a plain acquisition link: acquisitionLink answers null, and
        // acquisitionBuyLink answers the absolute shop URL, unchanged by the base.
        assertNull(autumn.acquisitionLink());
        assertEquals(new URL("http://shop.invalid/1"), autumn.acquisitionBuyLink());
    }

    @Test
    public void editionFeedPagesWithAlternateAndRelatedLinks() throws Exception {
        AtomFeed feed = new AtomFeed();
        assertTrue(feed.initWithData(EDITION.getBytes(StandardCharsets.UTF_8)) != null);
        feed.setBaseURL(new URL("http://127.0.0.1:8000/editions/2/feed.xml"));

        assertEquals(2, feed.numberOfEntries());
        AtomEntry cover = feed.entryAtIndex(0);
        assertEquals("Cover", cover.title());
        assertEquals(new URL("http://127.0.0.1:8000/editions/2/pages/1.html"), cover.alternateLink());
        AtomEntry contents = feed.entryAtIndex(1);
        // a link without rel counts as alternate
        assertEquals(new URL("http://127.0.0.1:8000/editions/2/pages/2.html"), contents.alternateLink());
        assertEquals(new URL("http://127.0.0.1:8000/editions/2/style.css"), contents.relatedLinkOfType("text/css"));
        // The +01:00 offset is taken off, so 08:00 there is 07:00 UTC; the missing updated element
        // gives null.
        assertEquals(utc(2026, 11, 30, 7, 0), contents.publishedDate());
        assertNull(contents.updatedDate());
    }

    @Test
    public void malformedFeedIsRefused() {
        // The document is cut off inside a title, so it is not well-formed XML.
        byte[] broken = "<feed xmlns='http://www.w3.org/2005/Atom'><entry><title>Cut".getBytes(StandardCharsets.UTF_8);
        assertNull(new OPDSFeed().initWithData(broken));
        // A feed never given data has no entries instead of failing.
        assertEquals(0, new AtomFeed().numberOfEntries());
    }
}
