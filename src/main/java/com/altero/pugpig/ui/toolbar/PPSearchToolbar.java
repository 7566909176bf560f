package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reader's search bar: a toolbar whose third child is a LinearLayout holding the search field
 * first.
 */
public class PPSearchToolbar extends PPToolbar {

    public interface SearchToolbarTextListener {

        void searchTextChanged(String searchString);

        void startSearch(String searchString);
    }

    private SearchToolbarTextListener searchListener;

    public PPSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSearchListener(SearchToolbarTextListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Focuses the search field and opens the keyboard.
     */
    public void takeFocus() {
        throw new UnsupportedOperationException("unwritten");
    }
}
