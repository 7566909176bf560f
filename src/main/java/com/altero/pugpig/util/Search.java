/*
 * Walks a document page by page looking for a search term, turning each match into a SearchResult
 * with a plain-text snippet and the positions of the term inside it, and highlights a chosen
 * result in a paged document control. nextSearchResult is a forward-only cursor: nextPageNumber
 * and nextIndexInPage mark where the walk stands, and activePageResults holds the current page's
 * matches until they are used up. highlightResult attaches this object to a control by registering
 * two handler methods by name, so page loads mark every match and finished snapshots scroll to the
 * active one. initWithSearchTerm must run first to set the term, source and colours.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.net.URL;
import java.util.ArrayList;

public class Search implements Observable {

    // UI
    protected PagedDocControlEx activeControl;
    /**
     * Matches for the page the cursor is on; null means the next call to nextSearchResult must
     * load a new page.
     */
    protected ArrayList<SearchResult> activePageResults;
    protected SearchResult activeResult;
    protected int activeHighlightColor;
    /**
     * Number returned by the control when the term was last highlighted, handed back to
     * focusHighlight to pick that highlight set.
     */
    protected int activeHighlightNumber;
    /**
     * Index of the next result to hand out from activePageResults; reset to 0 whenever a new page
     * is loaded.
     */
    protected int nextIndexInPage;
    /**
     * Next page to search, starting at 0; it only moves forward, so the walk ends once it reaches
     * the page count.
     */
    protected int nextPageNumber;

    /**
     * Re-entry guard for highlightResult: while set, a nested call returns false and changes
     * nothing.
     */
    boolean highlightingInProgress = false;

    /**
     * Receives every Observable call this class overrides.
     */
    private ObservationManager om = new ObservationManager(this);

    protected DocumentDataSource dataSource;
    protected String searchTerm;
    /**
     * Colour for every match on a page, as opposed to activeHighlightColor for the focused match.
     */
    protected int highlightColor;

    protected String status;

    protected boolean isReady;

    /**
     * Cap on results collected per page; 0 or less means no cap.
     */
    public int maxResultsPerPage;

    PagedDocControlEx activeControl() {
        return this.activeControl;
    }

    public int activeHighlightColor() {
        return this.activeHighlightColor;
    }

    int activeHighlightNumber() {
        return this.activeHighlightNumber;
    }

    ArrayList activePageResults() {
        return this.activePageResults;
    }

    SearchResult activeResult() {
        return this.activeResult;
    }

    /**
     * Each registration names a handler method and an event mask; removeHighlightEvents must pass
     * the same names and masks for them to be undone.
     */
    void addHighlightEvents() {
        this.activeControl.addActionForControlEvents(this, "highlightSearchTermOnLoad", 1048576);
        this.activeControl.addActionForControlEvents(this, "focusSearchTermWhenSnapshotFinished", 33554432);
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        om.addObserver(observer, keyPath, options, context);
    }

    public void clearHighlights() {
        if (this.activeControl() != null) {

            this.removeHighlightEvents();

            int pageNumber = this.activeControl.pageNumber();
            // redraw the page now that the event handlers have been removed
            this.activeControl.refreshPageNumber(pageNumber, 1);
            // Dropping the control makes the next highlightResult call treat any control as new
            // and register the handlers again.
            this.setActiveControl(null);

        }
    }

    DocumentDataSource dataSource() {
        return this.dataSource;
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }

    /**
     * Focuses the active result only when the control is showing that result's page; the webView
     * argument is not read.
     */
    void focusSearchTermWhenSnapshotFinished(WebView webView) {

        if (this.activeResult != null && this.activeControl.pageNumber() == this.activeResult.pageNumber()) {

            int indexInPage = this.activeResult.indexInPage();

            if (this.activeControl.currentPageView() != null && !this.activeResult.hasScrolled) {
                this.activeControl.focusHighlight(this.activeHighlightColor, this.activeHighlightNumber, indexInPage, true);
            }

            // hasScrolled is set whenever a page view exists, even when the focus call above was
            // skipped, so each result is focused at most once and later snapshot events leave it
            // alone.
            if (this.activeControl.currentPageView() != null)
                this.activeResult.hasScrolled = true;

        }

    }

    public int highlightColor() {
        return this.highlightColor;
    }

    /**
     * Returns true only when the control differs from the previous one, after moving the handlers
     * over to it; an empty result keeps the previous active result but still switches control.
     */
    boolean highlightResult(SearchResult result, PagedDocControlEx control) {

        if (this.highlightingInProgress == true)
            return false;

        this.highlightingInProgress = true;

        boolean changedControl = false;
        if (this.activeControl() != control) {
            this.removeHighlightEvents();

            this.setActiveControl(control);
            this.addHighlightEvents();

            changedControl = true;
        }

        if (!result.isEmptyResult()) {
            this.setActiveResult(result);

            // Focuses at once instead of waiting for a snapshot event; if the control is on
            // another page the check inside skips it, and the snapshot handler can focus it once
            // that page is shown.
            this.focusSearchTermWhenSnapshotFinished((WebView) control.currentPageView());

        }

        this.highlightingInProgress = false;
        return changedControl;
    }

    /**
     * Runs when a page loads: highlights every occurrence of the term and keeps the returned
     * number for focusHighlight; the url is not read.
     */
    void highlightSearchTermOnLoad(URL url) {
        activeHighlightNumber =  this.activeControl().addHighlightString(this.searchTerm, this.highlightColor);
    }

    protected Object init() {
        return this;
    }

    /**
     * Sets status directly instead of through setIsReady, so observers get no isReady change from
     * this call.
     */
    public Object initWithSearchTerm(String searchTerm, DocumentDataSource source) {

        setSearchTerm(searchTerm);
        setDataSource(source);
        // Light grey for all matches; the active match gets the different colour set on the next
        // line.
        setHighlightColor(Color.rgb(0xd8, 0xd8, 0xd8));
        setActiveHighlightColor(Color.rgb(0x51, 0xf2, 0x91));
        this.status = StringUtils.getLocalizedString("pugpig_label_search_noresults", "No search results found");
        this.isReady = true;
        return this;

    }

    public boolean isReady() {
        return this.isReady;
    }

    int nextIndexInPage() {
        return this.nextIndexInPage;
    }

    int nextPageNumber() {
        return this.nextPageNumber;
    }

    /**
     * Returns results in page order, then in index order within a page, loading pages lazily and
     * skipping pages without matches; returns null once every page is searched. Example, 3 pages
     * with 0, 2 and 0 matches: the first call loads page 0 (empty), then page 1, returning index
     * 0; the second returns index 1; the third finds the list used up, clears it, loads page 2
     * (empty), reaches the page count, clears the empty list on the next pass and returns null.
     */
    public SearchResult nextSearchResult() {

        SearchResult result = null;

        do {
            if (this.activePageResults == null) {

                this.nextIndexInPage = 0;

                do {
                    if (this.nextPageNumber() >= this.dataSource.numberOfPages())
                        break;

                    // Post-increment searches the current page and advances the cursor in one
                    // step.
                    this.setActivePageResults(this.searchResultsForPageNumber(this.nextPageNumber++));
                }
                while (this.activePageResults.size() == 0);   // keep going until we have a page with results

                // Null here only when no page was left to load; an empty last page falls through
                // and is cleared on the next pass instead.
                if (this.activePageResults() == null)
                    return null;   // terminate if we reached the end

            }

            if (this.nextIndexInPage < this.activePageResults.size())
                result = this.activePageResults.get(this.nextIndexInPage++);
            else
                this.setActivePageResults(null);

        }
        while (result == null);

        return result;
    }

    public SearchResult previousSearchResult() {
        return null;
    }

    /**
     * Does nothing when no control is attached.
     */
    void removeHighlightEvents() {

        if (this.activeControl != null)  {
            this.activeControl.removeActionForControlEvents(this, "highlightSearchTermOnLoad", 1048576);
            this.activeControl.removeActionForControlEvents(this, "focusSearchTermWhenSnapshotFinished", 33554432);
        }

    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    /**
     * Always returns a list, empty when the page text is missing or blank, which nextSearchResult
     * relies on when it calls size(). Each match becomes a result numbered from 0 within the page.
     */
    ArrayList searchResultsForPageNumber(int pageNumber) {

        int resultCount = 0;
        ArrayList resultsMarkup = new ArrayList();
        String pageSource = this.textDataForPageNumber(pageNumber);

        if (pageSource != null && pageSource.length() > 0) {

            MarkupSearcher searcher = (MarkupSearcher)new MarkupSearcher().initWithNeedle(this.searchTerm, pageSource);

            while (true) {

                // Each match arrives as a list of int arrays whose first two entries are used as
                // start and end offsets into the markup.
                ArrayList markupAndCoords = searcher.nextMatch();

                if (markupAndCoords == null)
                    break;

                SearchResult result = (SearchResult)(new SearchResult().initWithSearch(this));

                result.setPageNumber(pageNumber);
                result.setIndexInPage(resultCount++);
                result.setSnippet(this.snippetFromMarkupString(pageSource, markupAndCoords));

                // Calculate ranges of matches to the search term within the snippet
                result.snippetMatchRanges = this.snippetRangesFromString(result.snippet);

                resultsMarkup.add(result);

                // stop once the per-page limit is reached
                if (this.maxResultsPerPage > 0 && resultCount >= this.maxResultsPerPage)
                    break;
            }

        }

        return resultsMarkup;
    }

    public String searchTerm() {
        return this.searchTerm;
    }

    void setActiveControl(PagedDocControlEx activeControl) {
        this.activeControl = activeControl;
    }

    public void setActiveHighlightColor(int activeHighlightColor) {
        this.activeHighlightColor = activeHighlightColor;
    }

    void setActiveHighlightNumber(int activeHighlightNumber) {
        this.activeHighlightNumber = activeHighlightNumber;
    }

    void setActivePageResults(ArrayList activePageResults) {
        this.activePageResults = activePageResults;
    }

    void setActiveResult(SearchResult activeResult) {
        this.activeResult = activeResult;
    }

    void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * Wrapped in will/did notifications so observers of "isReady" see the change.
     */
    public void setIsReady(boolean isReady) {
        this.willChangeValueForKey("isReady");
        this.isReady = isReady;
        this.didChangeValueForKey("isReady");
    }

    void setNextIndexInPage(int nextIndexInPage) {
        this.nextIndexInPage = nextIndexInPage;
    }

    void setNextPageNumber(int nextPageNumber) {
        this.nextPageNumber = nextPageNumber;
    }

    void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    /**
     * Builds a preview from raw markup: it starts at the first match's start, runs to 500
     * characters past the last match's end (capped at the markup length), strips tags and
     * entities, and keeps at most 100 characters. Example: one match at [1200, 1206] in 5000
     * characters of markup takes characters 1200 to 1706 before stripping. A range the markup
     * cannot hold yields the literal text "FAILED" instead of an exception.
     */
    String snippetFromMarkupString(String markup, ArrayList markupMatches) {

        // some extra characters after the last match
        //
        int extraCharacters = 500;

        int[] firstMatchCoords = (int[])markupMatches.get(0);
        int[] lastMatchCoords = markupMatches.size() != 0 ? (int[])markupMatches.get(markupMatches.size() - 1) : firstMatchCoords;

        int markupSnippetLoc = firstMatchCoords[0];
        int markupSnippetEnd = Math.min((lastMatchCoords[1] + extraCharacters), markup.length());
        int markupSnippetRange[] = {markupSnippetLoc,  markupSnippetEnd};

        try {
            String markupSnippet = markup.substring(markupSnippetRange[0],  markupSnippetRange[1]);

            String result = StringUtils.stringByStrippingHTML(markupSnippet);

            if (result.length() > 100)
                result = result.substring(0, 100);

            return result;

        }
        catch (IndexOutOfBoundsException exception) {
            return "FAILED";
        }

    }

    /**
     * Finds every case-insensitive occurrence of the term in the snippet and returns a flat list
     * of (start, length) pairs. Example: snippet "Cat cat" with term "cat" gives [0, 3, 4, 3].
     */
    ArrayList<Integer> snippetRangesFromString(String snippet) {

        if (snippet == null)
            return null;

        String lowerSnippet = snippet.toLowerCase();
        String search = searchTerm.toLowerCase();

        ArrayList<Integer> ranges = new ArrayList<Integer>();

        int searchLength = search.length();
        for (int current = 0; ;) {
            int matchLocation = lowerSnippet.indexOf(search, current);
            if (matchLocation == -1) {
                break;
            }

            ranges.add(Integer.valueOf(matchLocation));
            ranges.add(Integer.valueOf(searchLength));

            // Resuming after the match keeps matches from overlapping: "aaaa" with "aa" gives [0,
            // 2, 2, 2].
            current = matchLocation + searchLength;
        }

        return ranges;
    }

    public String status() {
        return this.status;
    }

    /**
     * Fetches the page's URL from the data source and decodes it as UTF-8; null when the read
     * fails.
     */
    String textDataForPageNumber(int pageNumber) {
        return StringUtils.stringWithContentsOfURL(this.dataSource.urlForPageNumber(pageNumber));
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }
}
