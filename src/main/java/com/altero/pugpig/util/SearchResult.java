package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControlEx;

import java.util.ArrayList;

/**
 * One match of a Search. An empty result (page -1) stands for the search term itself rather than
 * a match on a given page.
 */
public class SearchResult {

    public int pageNumber = -1;
    public int indexInPage;
    public String title;
    public String snippet;
    public String fragment;
    /** Flat (start, length) pairs of the matches within the snippet. */
    public ArrayList<Integer> snippetMatchRanges;
    /** Set once the page has been scrolled to this result. */
    public boolean hasScrolled;

    protected Search search;

    public Object initWithSearch(Search search) {
        this.search = search;
        return this;
    }

    /**
     * Highlights this result through its search; true when the highlighting moved to this control.
     */
    public boolean highlightResultInDocument(PagedDocControlEx control) {
        return search.highlightResult(this, control);
    }

    public int indexInPage() {
        return indexInPage;
    }

    public boolean isEmptyResult() {
        return pageNumber == -1;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setIndexInPage(int indexInPage) {
        this.indexInPage = indexInPage;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
