package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.SearchResult;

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

    protected DocumentDataSource dataSource;
    protected String searchTerm;
    protected SearchResult currentResult;
    protected EditText searchBar;
    protected TextView titleLabel;
    protected TextView resultLabel;

    private final Control.EventManager em = new Control.EventManager(this);

    public SearchControl(Context context) {
        super(context);
        initControl();
    }

    private void initControl() {
        throw new UnsupportedOperationException("unwritten");
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public void setDataSource(DocumentDataSource dataSource) {
        throw new UnsupportedOperationException("unwritten");
    }

    public String searchTerm() {
        return searchTerm;
    }

    /**
     * Sets the term being typed.
     */
    public void setSearchTerm(String searchTerm) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Searches the data source for the text.
     */
    public void searchText(String text) {
        throw new UnsupportedOperationException("unwritten");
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
        throw new UnsupportedOperationException("unwritten");
    }

    public void setShowSearchBar(boolean showSearchBar) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setShowNavigationButtons(boolean showNavigationButtons) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setShowResultList(boolean showResultList) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setShowPageTitles(boolean showPageTitles) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setResultBackgroundColor(int color) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setSelectedResultBackgroundColor(int color) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Colour of the matches marked in the pages.
     */
    public void setHighlightColor(int color) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Colour of the match of the current result.
     */
    public void setActiveHighlightColor(int color) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setSearchIconImage(Drawable image) {
        throw new UnsupportedOperationException("unwritten");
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
        em.sendActionsForControlEvents(controlEvents, this);
    }
}
