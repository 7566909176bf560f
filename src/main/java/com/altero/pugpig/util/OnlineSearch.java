/*
 * Runs a search against a remote endpoint and turns the Atom feed it returns into SearchResult
 * objects that point at pages of the local document. initWithSearchTerm stores the endpoint
 * template and starts search(), which clears readiness and issues an asynchronous request whose
 * completion handler builds the results and sets readiness again. Results are handed out in order
 * through nextSearchResult. Highlighting registers for a control event so that the active result's
 * URL fragment is selected by JavaScript in the page's web view. Snippet text has its match
 * markers stripped, and the match positions are recorded.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OnlineSearch extends Search {

    /**
     * Format template that receives the URL-encoded search term; it must be set before search()
     * runs, because that is where the request URL is built from it.
     */
    protected String endpointTemplate;
    /**
     * Downloader for the most recent request; each call to search() replaces it.
     */
    protected AsynchronousDownloader searchQuery;

    @Override
    void addHighlightEvents() {
        // removeHighlightEvents must pass the same method name and mask for this registration to
        // be undone.
        activeControl.addActionForControlEvents(this, "selectSearchTermFragmentWhenSnapshotFinished", 33554432);
    }

    @Override
    public void clearHighlights() {
        // Unregisters first and then drops the control, so the next highlightResult treats
        // whatever control it gets as new and re-registers.
        if (activeControl != null) {
            removeHighlightEvents();
            activeControl = null;
        }
    }

    @Override
    boolean highlightResult(SearchResult result, PagedDocControlEx control) {

        // Guards against re-entry: a call made while another is highlighting returns false and
        // changes nothing.
        if (highlightingInProgress)
            return false;

        boolean forceSnapshot = false;
        highlightingInProgress = true;
        // Moving to a different control moves the event registration with it and returns true so
        // the caller forces a snapshot; with the same control the method returns false.
        if (activeControl != control) {
            removeHighlightEvents();
            setActiveControl(control);
            addHighlightEvents();
            forceSnapshot = true;
        }

        // Select result within page

        if (!result.isEmptyResult()) {
            setActiveResult(result);

            // Selects straight away too, in case the result's page is already showing; the method
            // itself ignores a null view.
            selectSearchTermFragmentWhenSnapshotFinished((WebView) control.currentPageView());
        }
        highlightingInProgress = false;
        return forceSnapshot;
    }

    public Object initWithSearchTerm(String term, DocumentDataSource dataSource, String endpointTemplate) {
        // The template is stored and the search started only when base initialisation succeeded;
        // otherwise null is returned and no request is made.
        Object initialised = super.initWithSearchTerm(term, dataSource);
        if (initialised != null) {
            this.endpointTemplate = endpointTemplate;
            search();
        }
        return initialised;
    }

    @Override
    public SearchResult nextSearchResult() {
        // Walks the results with a cursor that search() resets to 0; returns null before the first
        // results arrive, when none matched, or once every result has been returned.
        if (activePageResults != null) {
            if (nextIndexInPage < activePageResults.size())
                return activePageResults.get(nextIndexInPage++);
        }
        return null;
    }

    @Override
    void removeHighlightEvents() {
        if (activeControl != null) {
            activeControl.removeActionForControlEvents(this, "selectSearchTermFragmentWhenSnapshotFinished", 33554432);
        }
    }

    protected void search() {
        // Check we have a network available
        if (!NetworkReachability.isNetworkReachable()) {
            status = StringUtils.getLocalizedString("pugpig_label_search_offline", "No internet connection available. You must be online to search.");
            setIsReady(true);
            return;
        }
        // Stays not ready until the completion handler runs.
        setIsReady(false);

        nextIndexInPage = 0;

        try {
            // The term is form-encoded before substitution, e.g. "cats & dogs" becomes
            // "cats+%26+dogs", so its spaces and ampersands can't break the query.
            final URL endpointURL = URLUtils.URLWithString(PPStringUtils.machineFormat(endpointTemplate, URLEncoder.encode(searchTerm, "UTF-8")));
            URLRequest endpointRequest = new URLRequest(endpointURL);

            searchQuery = (AsynchronousDownloader) new AsynchronousDownloader().initWithRequest(endpointRequest, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    // On an error or a missing body, the failure is logged and activePageResults
                    // keeps its previous value.
                    if ((error != null) || (data == null)) {
                        Log.log("Search failed: %s\r\n(error %s)", endpointURL.toExternalForm(),
                                error != null ? error.getLocalizedMessage() : "blank data");
                    } else {

                        AtomFeed feed = (AtomFeed) new AtomFeed().initWithData(data);
                        // The feed gets the endpoint as its base URL before the data source reads
                        // page URLs from it.
                        feed.setBaseURL(endpointURL);
                        AtomFeedDataSource atomFeedDataSource = (AtomFeedDataSource) new AtomFeedDataSource().initWithFeed(feed);

                        ArrayList<SearchResult> results = new ArrayList<>();
                        for (int i = 0; i < atomFeedDataSource.numberOfPages(); i++) {
                            URL pageURL = atomFeedDataSource.urlForPageNumber(i);
                            // The fragment (the part after '#') is kept so the exact spot can be
                            // selected once the page is shown.
                            String fragment = pageURL.getRef();
                            // Maps the remote page URL to its cached URL in the document being
                            // read, so it can be looked up in this search's data source.
                            URL localPageURL = DocumentManager.sharedManager().currentlyReadingDocument().cache().cacheURLForURL(pageURL);

                            // Build search result object from the matching page of the local document
                            int pageNumber = dataSource().pageNumberForURL(localPageURL);
                            // Entries whose page isn't in the local document return -1 and are
                            // dropped, so there can be fewer results than feed entries.
                            if (pageNumber != -1) {
                                SearchResult searchResult = (SearchResult) new SearchResult().initWithSearch(OnlineSearch.this);
                                searchResult.pageNumber = pageNumber;
                                searchResult.indexInPage = 0;
                                searchResult.title = atomFeedDataSource.titleForPageNumber(i);
                                searchResult.snippet = atomFeedDataSource.summaryForPageNumber(i);
                                searchResult.fragment = fragment;

                                selectSnippetMatches(searchResult);
                                results.add(searchResult);
                            }
                        }

                        // The whole list is replaced at once; the cursor was already reset in
                        // search().
                        activePageResults = results;
                    }
                    // Readiness is restored on both the failure path and the success path.
                    setIsReady(true);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Reached only if URLEncoder rejects the UTF-8 charset name.
            Log.log("Search failed: malformed template URL %s / keyword %s", endpointTemplate, searchTerm);
        }
    }

    void selectSearchTermFragmentWhenSnapshotFinished(WebView webView) {
        if (webView != null) {
            // Acts only when the control is showing the active result's page; a result without a
            // fragment selects nothing.
            if ((activeResult != null) && (activeControl.pageNumber() == activeResult.pageNumber())) {
                if (activeResult.fragment != null) {
                    // Escape the fragment so it stays inside the single-quoted JavaScript string
                    String escapedFragment = activeResult.fragment.replace("\\", "\\\\").replace("'", "\\'");
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // for a quote isn't doubled again; e.g. a'b becomes
                    // pugpigSelectFragment('a\'b').
                    webView.evaluateJavaScriptFromString(PPStringUtils.machineFormat("pugpigSelectFragment('%s')", escapedFragment), null);
                }
            }
        }
    }

    /**
     * Removes pairs of "*!*" markers and records each enclosed match as a start and a length in
     * the stripped text. E.g. "a *!*cat*!* sat" becomes "a cat sat": the first marker is found at
     * 2, so start is 2 ("a " appended); the closing marker is at 8, so length is 8-5=3, and the
     * ranges are [2, 3].
     */
    protected void selectSnippetMatches(SearchResult searchResult) {
        if (searchResult.snippet != null) {
            ArrayList<Integer> matchRanges = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            final String open_flag = "*!*";
            final String close_flag = "*!*";
            final int flag_length = 3;

            // position is the next unread index in the original snippet; match_start is an index
            // in the stripped text being built.
            int position = 0, match_start = 0;
            int match_open = 0, match_close = 0;

            while ((match_open = searchResult.snippet.indexOf(open_flag, position)) != -1) {
                match_start = builder.append(searchResult.snippet.substring(position, match_open)).length();
                match_open += flag_length;
                position = match_open;

                // For an unpaired opening marker, the marker is already skipped, so the remaining
                // text is appended as-is and no range is recorded.
                if ((match_close = searchResult.snippet.indexOf(close_flag, position)) == -1)
                    break;
                else {
                    builder.append(searchResult.snippet.substring(position, match_close));
                    matchRanges.add(match_start);
                    // The length is taken in the original snippet between the markers, which
                    // equals the length of the text just appended.
                    matchRanges.add(match_close - match_open);
                    position = match_close + flag_length;
                }
            }
            builder.append(searchResult.snippet.substring(position));

            // Flat list of pairs (even entries are starts, odd entries are lengths); it is empty
            // when the snippet has no markers.
            searchResult.snippetMatchRanges = matchRanges;
            searchResult.snippet = builder.toString();
        }
    }
}
