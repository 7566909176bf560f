/*
 * Runs one search at a time over a document data source and presents it as a search field,
 * previous and next buttons, a status line and a scrolling list of rows. A search starts from the
 * keyboard action and finishes either at once or when the search's isReady value changes; then all
 * its results are drained into the list. Choosing a row or stepping with the buttons updates
 * currentResult and notifies the registered targets. clearSearch is the one place that drops a
 * search together with its highlights, results and selection.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.OnlineSearch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;

import java.util.ArrayList;

/**
 * Searches the pages of a data source for a term and lists the results; choosing a result sends
 * control event 2 and makes it the current result. The title and result labels given here are the
 * styles of the list rows.
 */
public class SearchControl extends FrameLayout implements Control {

    /**
     * Most results listed for one page.
     */
    public int maxResultsPerPage;

    /**
     * Changed only through setDataSource, so a switch always ends the old search.
     */
    protected DocumentDataSource dataSource;
    protected String searchTerm;
    /**
     * Holds either the search-wide result set when a search finishes or the result of the chosen
     * row; it is null when there is no search.
     */
    protected SearchResult currentResult;
    protected EditText searchBar;
    protected TextView titleLabel;
    protected TextView resultLabel;

    /**
     * Non-null from the start of a search until clearSearch; rows read its highlight colour, which
     * works because results is emptied whenever it is dropped.
     */
    protected Search search;
    protected ArrayList<SearchResult> results = new ArrayList<>();
    /**
     * -1 means no row is chosen, as right after a search finishes.
     */
    protected int selectedIndex = -1;
    protected LinearLayout navigationBar;
    protected ImageButton previousButton;
    protected ImageButton nextButton;
    protected TextView statusLabel;
    protected ScrollView resultScroller;
    protected LinearLayout resultList;
    protected boolean showPageTitles = true;
    protected int resultBackgroundColor = Color.TRANSPARENT;
    protected int selectedResultBackgroundColor = Color.LTGRAY;
    /** Null until set: the search keeps its own colours. */
    protected Integer highlightColor;
    protected Integer activeHighlightColor;

    /**
     * Holds the targets registered through the Control methods at the end.
     */
    private final Control.EventManager em = new Control.EventManager(this);

    public SearchControl(Context context) {
        super(context);
        initControl();
    }

    private void initControl() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        searchBar = new EditText(context);
        searchBar.setSingleLine(true);
        searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBar.setBackgroundColor(Color.WHITE);
        // Every edit passes through setSearchTerm, which only touches the search when the field
        // turns blank; typing alone starts nothing.
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setSearchTerm(s.toString());
            }
        });
        // Any editor action, such as the keyboard's search key, runs the search on the field's
        // text; returning true marks the action as handled.
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchText(v.getText().toString());
                return true;
            }
        });
        layout.addView(searchBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        navigationBar = new LinearLayout(context);
        previousButton = new ImageButton(context);
        previousButton.setImageResource(android.R.drawable.ic_media_previous);
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection this asks for -2, which selectResultAtIndex ignores.
                selectResultAtIndex(selectedIndex - 1);
            }
        });
        nextButton = new ImageButton(context);
        nextButton.setImageResource(android.R.drawable.ic_media_next);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection this picks the first result.
                selectResultAtIndex(selectedIndex + 1);
            }
        });
        navigationBar.addView(previousButton);
        navigationBar.addView(nextButton);
        layout.addView(navigationBar);

        statusLabel = new TextView(context);
        statusLabel.setVisibility(GONE);
        layout.addView(statusLabel);

        // Because of the import, this is the platform android.widget.ScrollView, not this
        // package's ScrollView.
        resultScroller = new ScrollView(context);
        resultList = new LinearLayout(context);
        resultList.setOrientation(LinearLayout.VERTICAL);
        resultScroller.addView(resultList);
        // Zero height with weight 1 lets the list take whatever height the rows above leave.
        layout.addView(resultScroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Styles of the list rows, not shown themselves
        titleLabel = new TextView(context);
        resultLabel = new TextView(context);

        // Shows the empty state: no rows, no status and both buttons disabled.
        refreshResults();
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    /**
     * A new data source ends the search of the old one.
     */
    public void setDataSource(DocumentDataSource dataSource) {
        // Setting the same source again keeps the running search.
        if (this.dataSource != dataSource) {
            clearSearch();
            this.dataSource = dataSource;
            refreshResults();
        }
    }

    public String searchTerm() {
        return searchTerm;
    }

    /**
     * Sets the term being typed. Emptying it ends the search and its highlights.
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
        // The comparison stops a loop, since setText would fire the watcher, which calls this
        // method again.
        if (!searchBar.getText().toString().equals(searchTerm)) {
            searchBar.setText(searchTerm);
        }
        // A term that is not blank is only stored; the search itself runs in searchText.
        if (searchTerm == null || searchTerm.trim().length() == 0) {
            clearSearch();
            refreshResults();
        }
    }

    /**
     * Searches the data source for the text: online through the catalogue's search endpoint when
     * online search is on and the catalogue has one, else through the pages themselves. An empty
     * text runs nothing.
     */
    public void searchText(String text) {
        setSearchTerm(text);
        // Any earlier search is dropped before a new one starts, even one for the same text.
        clearSearch();
        if (text == null || text.trim().length() == 0) {
            refreshResults();
            return;
        }
        if (PPConfig.sharedConfig().enableOnlineSearch() && GlobalSearchViewController.searchURL != null) {
            search = (Search) new OnlineSearch().initWithSearchTerm(text, dataSource, GlobalSearchViewController.searchURL.toExternalForm());
        } else {
            search = (Search) new Search().initWithSearchTerm(text, dataSource);
        }
        // Settings are copied at the start, so a later change to maxResultsPerPage only affects
        // the next search.
        search.maxResultsPerPage = maxResultsPerPage;
        if (highlightColor != null) {
            search.setHighlightColor(highlightColor);
        }
        if (activeHighlightColor != null) {
            search.setActiveHighlightColor(activeHighlightColor);
        }
        // A search that is already ready finishes synchronously; otherwise completion comes
        // through observeValueForKeyPath.
        if (search.isReady()) {
            searchFinished();
        } else {
            search.addObserver(this, "isReady", 0, null);
        }
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        // Notices from a search that has since been replaced, or from one not yet ready, are
        // ignored; the observer is removed first so the results are drained only once.
        if (object == search && search.isReady()) {
            search.removeObserver(this, "isReady");
            searchFinished();
        }
    }

    /**
     * Lists every result, then makes the search itself (an empty result) the current result so
     * that the page control highlights the term.
     */
    private void searchFinished() {
        SearchResult result;
        while ((result = search.nextSearchResult()) != null) {
            // A result with no title takes the page title when the data source can supply one;
            // otherwise it stays untitled and its row shows no title.
            if (result.title == null && dataSource instanceof DocumentExtendedDataSource) {
                result.title = ((DocumentExtendedDataSource) dataSource).titleForPageNumber(result.pageNumber());
            }
            results.add(result);
        }
        refreshResults();
        // Posted after the list is rebuilt, with this control as the object.
        NotificationCenter.postNotification("PPSearchQueryChanged", this);

        currentResult = (SearchResult) new SearchResult().initWithSearch(search);
        // selectedIndex stays -1 here, so no row is marked as chosen until the user picks one.
        sendActionsForControlEvents(2);
    }

    private void clearSearch() {
        if (search != null) {
            // Observation and page highlights belong to the search, so both are undone before it
            // is dropped.
            search.removeObserver(this, "isReady");
            search.clearHighlights();
            search = null;
        }
        results.clear();
        selectedIndex = -1;
        currentResult = null;
    }

    /**
     * Makes the result at index the current one (nothing happens outside the list).
     */
    private void selectResultAtIndex(int index) {
        // Out-of-range indexes, including every index when the list is empty, are ignored without
        // notice.
        if (index >= 0 && index < results.size()) {
            selectedIndex = index;
            currentResult = results.get(index);
            refreshResults();
            sendActionsForControlEvents(2);
        }
    }

    private void refreshResults() {
        // Rows are rebuilt from scratch each time, so a change of selection redraws the whole
        // list.
        resultList.removeAllViews();
        for (int i = 0; i < results.size(); i++) {
            resultList.addView(rowForResult(results.get(i), i));
        }
        // The status line appears only when a finished search found nothing; while a search is
        // pending it stays hidden.
        boolean noResults = search != null && search.isReady() && results.isEmpty();
        statusLabel.setText(noResults ? search.status() : null);
        // The status text takes resultLabel's colours, so restyling resultLabel also restyles it
        // on the next refresh.
        statusLabel.setTextColor(resultLabel.getTextColors());
        statusLabel.setVisibility(noResults ? VISIBLE : GONE);
        previousButton.setEnabled(selectedIndex > 0);
        // With 3 results and row 2 chosen, 3 < 3 fails and next is disabled; with row 0 chosen,
        // previous is disabled.
        nextButton.setEnabled(selectedIndex + 1 < results.size());
    }

    private View rowForResult(SearchResult result, final int index) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(index == selectedIndex ? selectedResultBackgroundColor : resultBackgroundColor);
        // The captured index makes a tap select this row's position in results.
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectResultAtIndex(index);
            }
        });

        if (showPageTitles && result.title != null && result.title.length() > 0) {
            row.addView(styledCopy(titleLabel, result.title));
        }

        SpannableString snippet = new SpannableString(result.snippet != null ? result.snippet : "");
        if (result.snippetMatchRanges != null) {
            // snippetMatchRanges holds start and length pairs: [4, 3, 10, 5] marks 4 to 7 and 10
            // to 15, and a trailing odd value is skipped.
            for (int i = 0; i + 1 < result.snippetMatchRanges.size(); i += 2) {
                int start = result.snippetMatchRanges.get(i);
                // The colour is read from the current search, which always exists while there are
                // rows to build.
                snippet.setSpan(new BackgroundColorSpan(search.highlightColor()), start,
                        start + result.snippetMatchRanges.get(i + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        row.addView(styledCopy(resultLabel, snippet));
        return row;
    }

    /**
     * Copies only colour, size, typeface, line limit and ellipsis; padding, gravity and other
     * settings of the style labels are not carried over, and edits to them show from the next
     * refresh.
     */
    private TextView styledCopy(TextView style, CharSequence text) {
        TextView label = new TextView(getContext());
        label.setTextColor(style.getTextColors());
        // Unit 0 is pixels, matching getTextSize, which returns pixels.
        label.setTextSize(0, style.getTextSize());
        label.setTypeface(style.getTypeface());
        label.setMaxLines(style.getMaxLines());
        label.setEllipsize(style.getEllipsize());
        label.setText(text);
        return label;
    }

    public SearchResult currentResult() {
        return currentResult;
    }

    public EditText searchBar() {
        return searchBar;
    }

    public TextView titleLabel() {
        return titleLabel;
    }

    public TextView resultLabel() {
        return resultLabel;
    }

    public void setPlaceholder(String placeholder) {
        searchBar.setHint(placeholder);
    }

    public void setShowSearchBar(boolean showSearchBar) {
        searchBar.setVisibility(showSearchBar ? VISIBLE : GONE);
    }

    public void setShowNavigationButtons(boolean showNavigationButtons) {
        navigationBar.setVisibility(showNavigationButtons ? VISIBLE : GONE);
    }

    public void setShowResultList(boolean showResultList) {
        resultScroller.setVisibility(showResultList ? VISIBLE : GONE);
    }

    public void setShowPageTitles(boolean showPageTitles) {
        // Each styling setter for the list rebuilds the rows, so the change shows at once.
        this.showPageTitles = showPageTitles;
        refreshResults();
    }

    public void setResultBackgroundColor(int color) {
        resultBackgroundColor = color;
        refreshResults();
    }

    public void setSelectedResultBackgroundColor(int color) {
        selectedResultBackgroundColor = color;
        refreshResults();
    }

    /**
     * Colour of the matches marked in the pages.
     */
    public void setHighlightColor(int color) {
        // Stored for later searches and passed on to the running one, if any.
        highlightColor = color;
        if (search != null) {
            search.setHighlightColor(color);
        }
    }

    /**
     * Colour of the match of the current result.
     */
    public void setActiveHighlightColor(int color) {
        // Handled like setHighlightColor: kept for the next search and applied to the current one.
        activeHighlightColor = color;
        if (search != null) {
            search.setActiveHighlightColor(color);
        }
    }

    public void setSearchIconImage(Drawable image) {
        // The image goes on the left side of the field, at its own size.
        searchBar.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
    }

    @Override
    public void addActionForControlEvents(Object target, String selector, int controlEvents) {
        em.addActionForControlEvents(target, selector, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String selector, int controlEvents) {
        em.removeActionForControlEvents(target, selector, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        // This control is passed along as the sender of each action.
        em.sendActionsForControlEvents(controlEvents, this);
    }
}
