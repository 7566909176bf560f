/*
 * The minimal page list that readers depend on: a page count and a two-way map between page
 * numbers and page URLs.
 */
package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document, in reading order.
 */
public interface DocumentDataSource {

    int numberOfPages();

    /**
     * Returns -1 when no page has that URL.
     */
    int pageNumberForURL(URL url);

    URL urlForPageNumber(int pageNumber);
}
