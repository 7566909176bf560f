/*
 * Shows a scrollable strip with one tab per document filter and reports which filter the user
 * picks. Filters with the same display name are kept only once. Every change to the list rebuilds
 * all tabs through reloadData, which then reselects the tab at currentFilterIndex. A user tap goes
 * through the tab listener to setActiveIndex and then sends control event 2 to targets registered
 * with the event manager. A programmatic selection stores the index first and selects the tab
 * later, and suppressTabSelectEvent stops that path from sending the event.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;

import java.util.ArrayList;

public class PPFilterBar extends TabLayout implements PPDocumentPickerFilterManager {
    /**
     * -1 means no filter is selected, and currentFilter then returns null.
     */
    protected int currentFilterIndex=-1;
    protected ArrayList<PPDocumentFilter> filters=new ArrayList<PPDocumentFilter>();
    /**
     * Set only around programmatic select() calls, so the listener can tell them apart from user
     * taps.
     */
    protected boolean suppressTabSelectEvent=false;
    protected Font tabFont;

    private final Control.EventManager em=new Control.EventManager(this);

    public PPFilterBar(Context context) {
        super(context);
        initControl();
    }

    public PPFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPFilterBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControl();
    }

    /**
     * Invoked by name through the delayed selector in setCurrentFilterIndex, so it reads
     * currentFilterIndex as it stands when it runs. The null check covers an index that has no
     * tab.
     */
    private void selectCurrentTab() {
        Tab t=getTabAt(currentFilterIndex);
        if (t!=null) {
            suppressTabSelectEvent=true;
            t.select();
            suppressTabSelectEvent=false;
        }
    }

    @Override
    public void addActionForControlEvents(Object target, String targetSelector, int controlEvents) {
        em.addActionForControlEvents(target, targetSelector, controlEvents);
    }

    @Override
    public void addFilter(PPDocumentFilter filter) {
        for (PPDocumentFilter f : filters) {
            // Duplicates are matched by display name, not identity. A second filter with the same
            // name is dropped, and the tabs are not rebuilt.
            if (f.displayName().equals(filter.displayName())) { //already in filters
                return;
            }
        }
        filters.add(filter);
        reloadData();
    }

    protected void applyFontToTabs() {
        // Expects the first child to be the tab strip and each tab to be a ViewGroup that holds
        // its TextView. Only the typeface is applied here; the size is not.
        ViewGroup tabStrip = (ViewGroup)getChildAt(0);
        for (int i=0; i<tabStrip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup)tabStrip.getChildAt(i);
            for (int j=0; j<tab.getChildCount(); j++) {
                View v=tab.getChildAt(j);
                if (v instanceof TextView) {
                    ((TextView)v).setTypeface(tabFont.typeface);
                }
            }
        }
    }

    @Override
    public PPDocumentFilter currentFilter() {
        return isValidFilterIndex(currentFilterIndex)?filters.get(currentFilterIndex):null;
    }

    @Override
    public int currentFilterIndex() {
        return currentFilterIndex;
    }

    @Override
    public ArrayList<Document> documentsForFilterIndex(int index) {
        if (isValidFilterIndex(index)) {
            // An invalid index gives null rather than an empty list, so callers must handle null.
            return filters.get(index).applyToDocuments(PPDocumentManagerFilters.availableDocuments());
        }
        return null;
    }

    protected void initControl() {
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }
        setTabMode(MODE_SCROLLABLE);
        PPTheme theme = PPTheme.currentTheme();
        int colorBg = theme.colorForKey("Picker.Filters.BackgroundColor");
        setBackgroundColor(colorBg);
        // Converts 4 density-independent units to pixels; for example, at density 2.0 the
        // indicator is 8 px.
        setSelectedTabIndicatorHeight((int)(4* ViewUtils.screenDensity()));
        setSelectedTabIndicatorColor(theme.colorForKey("Picker.Filters.SelectionBackgroundColor"));
        // When the theme lacks a text colour key, both colours fall back to one chosen for
        // contrast with the background colour.
        setTabTextColors(theme.colorForKey("Picker.Filters.TextColor", PPColorUtils.textColorForBackgroundColor(colorBg)),
                theme.colorForKey("Picker.Filters.SelectionTextColor", PPColorUtils.textColorForBackgroundColor(colorBg)));
        tabFont = theme.fontForKey("Picker.Filters.Font", 16);

        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // Programmatic selections skip both the index update and event 2.
                if (!suppressTabSelectEvent) {
                    setActiveIndex(tab.getPosition());
                    sendActionsForControlEvents(2);
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    protected boolean isValidFilterIndex(int index) {
        return index>=0 && index<filters.size();
    }

    protected void reloadData() {
        // A full rebuild. Tabs are added unselected (false), so currentFilterIndex stays the only
        // record of the selection.
        removeAllTabs();
        for (PPDocumentFilter f : filters) {
            addTab(newTab().setText(f.displayName()), false);
        }
        applyFontToTabs();
        // Reselects under suppression, so a rebuild never looks like a user choice.
        if (isValidFilterIndex(currentFilterIndex)) {
            Tab t=getTabAt(currentFilterIndex);
            if (t!=null) {
                suppressTabSelectEvent=true;
                t.select();
                suppressTabSelectEvent=false;
            }
        }
    }

    @Override
    public void removeActionForControlEvents(Object target, String targetSelector, int controlEvents) {
        em.removeActionForControlEvents(target, targetSelector, controlEvents);
    }

    @Override
    public void reset() {
        // The index is cleared before reloadData so that no tab is reselected after the list is
        // emptied.
        currentFilterIndex = -1;
        filters.clear();
        reloadData();
    }

    public void sendActionsForControlEvent(int controlEvents, Object arg) {
        em.sendActionsForControlEvents(controlEvents, arg);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    protected boolean setActiveIndex(int newIndex) {
        if (newIndex==currentFilterIndex) { //no change
            return false;
        }
        // Clamps values past the end to the last index. With 3 filters, 7 becomes 2. With no
        // filters, 0 becomes -1 and the method returns false. Negative values are stored as given
        // and also return false.
        currentFilterIndex = newIndex>=filters.size()?filters.size()-1:newIndex;
        return currentFilterIndex>=0;
    }

    @Override
    public void setCurrentFilterIndex(int currentFilterIndex) {
        if (setActiveIndex(currentFilterIndex)) {
            // The tab is selected on a zero-delay dispatch instead of inline. No event 2 is sent
            // on this path, because the listener is suppressed in selectCurrentTab.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "selectCurrentTab", null, 0.0);
        }
    }
}
