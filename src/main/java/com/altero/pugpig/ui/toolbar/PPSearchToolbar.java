/*
 * Builds a single-line search field inside a LinearLayout added after the base toolbar's views,
 * and sends its events to one listener. Every text change reports the current text, and an editor
 * action hides the keyboard and starts a search with the field's text. The back navigation icon
 * goes through the base class to its delegate. takeFocus focuses the field and asks for the
 * keyboard.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;

/**
 * The reader's search bar: a toolbar whose third child is a LinearLayout holding the search field
 * first. Its "back" icon goes to the delegate; typing reports the text, and the keyboard's search
 * action starts the search.
 */
public class PPSearchToolbar extends PPToolbar {

    public interface SearchToolbarTextListener {

        void searchTextChanged(String searchString);

        void startSearch(String searchString);
    }

    /**
     * Optional and checked at each event, so it can be set after construction and replaced or
     * cleared later.
     */
    private SearchToolbarTextListener searchListener;
    private final EditText searchField;

    public PPSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // After the toolbar's own two children (its icons and the navigation icon), the field's
        // layout is child 2
        setNavigationIcon("back");

        searchField = new EditText(context);
        searchField.setSingleLine(true);
        // Makes the keyboard offer a search action, which arrives at the editor action listener
        // below.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint(PPStringUtils.get(R.string.pugpig_search_placeholder));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchListener != null) {
                    // Fires on every edit, including changes made in code and clearing the field,
                    // which reports an empty string.
                    searchListener.searchTextChanged(s.toString());
                }
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                // actionId is not checked, so any editor action starts a search; returning true
                // stops the field from handling it further.
                if (searchListener != null) {
                    searchListener.startSearch(v.getText().toString());
                }
                return true;
            }
        });

        // The field gets its own layout so it can fill the toolbar's width as match-parent.
        LinearLayout fieldLayout = new LinearLayout(context);
        fieldLayout.addView(searchField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(fieldLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setSearchListener(SearchToolbarTextListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Focuses the search field and opens the keyboard.
     */
    public void takeFocus() {
        // Focus is taken before showSoftInput, which needs a focused view; SHOW_IMPLICIT marks the
        // request as not coming directly from the user, so the system may not show the keyboard.
        searchField.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
    }
}
