/*
 * Turns a page number into a token holding that page's URL and turns the token back into a page
 * number, in the same data source or another. One pageNumberForUniquePageToken overload asks the
 * data source for the URL directly; the other scans for the page whose link of a given rel equals
 * it. Null or out-of-range input gives null or -1 rather than an exception.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Names a page by its URL, so the same page can be found in another data source over the same
 * document (a filtered one, or the other orientation of a spread).
 */
public class PPUniquePageToken {

    /**
     * Never null: the factory returns null instead of building a token without a URL.
     */
    private final URL url;

    private PPUniquePageToken(URL url) {
        this.url = url;
    }

    /**
     * Returns null when the page number is not a page of the data source.
     */
    public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource) {
        // For a three-page source only 0, 1 and 2 pass; -1 or 3 give null without asking the data
        // source for a URL.
        if (dataSource == null || pageNumber < 0 || pageNumber >= dataSource.numberOfPages()) {
            return null;
        }
        URL url = dataSource.urlForPageNumber(pageNumber);
        return (url == null) ? null : new PPUniquePageToken(url);
    }

    /**
     * Same as uniquePageTokenForPageNumber with the arguments swapped.
     */
    public static PPUniquePageToken uniqueTokenForCurrentPage(DocumentDataSource dataSource, int pageNumber) {
        return uniquePageTokenForPageNumber(pageNumber, dataSource);
    }

    /**
     * Returns -1 when the data source has no such page.
     */
    public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentDataSource dataSource) {
        if (token == null || dataSource == null) {
            return -1;
        }
        return dataSource.pageNumberForURL(token.url);
    }

    /**
     * Finds the page whose link of the given rel (such as "alternate/landscape") is the token's
     * page. Returns -1 when there is none.
     */
    public static int pageNumberForUniquePageToken(PPUniquePageToken token, String linkRel, DocumentExtendedDataSource dataSource) {
        if (token == null || dataSource == null) {
            return -1;
        }
        int numberOfPages = dataSource.numberOfPages();
        // A linear scan that returns the first match, so when several pages link to the token's
        // page the lowest page number wins; URLs are compared with URLUtils.URLIsEqualToURL rather
        // than equals.
        for (int pageNumber = 0; pageNumber < numberOfPages; pageNumber++) {
            URL link = dataSource.linkForPageNumber(pageNumber, linkRel);
            if (link != null && URLUtils.URLIsEqualToURL(link, token.url)) {
                return pageNumber;
            }
        }
        return -1;
    }
}
