/*
 * Lists document filters as rows of a navigation-drawer list and reports which one is picked.
 * Filters live in an ArrayAdapter that ignores entries whose display name already exists. Each row
 * is styled from the current theme, and the row at _selectedPosition gets the selection colours. A
 * row tap and setCurrentFilterIndex both go through setSelectedItem. It clamps the position,
 * checks the row, closes the drawer in the hosting activity, and sends control event 2 only when
 * the position changes.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPFiltersMenu extends ListView implements PPDocumentPickerFilterManager{
    /**
     * Starts at 0, so the first row counts as selected before any tap, and picking row 0 first
     * sends no event.
     */
    private int _selectedPosition;
    private FiltersAdapter _filters;
    /**
     * Set only when the constructing context is an Activity; otherwise setSelectedItem skips
     * closing the drawer.
     */
    private Activity activity;

    private final Control.EventManager em=new Control.EventManager(this);

    private void initControl(Context ctx) {
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }
        _filters = new FiltersAdapter(ctx, R.layout.filter_item);
        setAdapter(_filters);
        setOnItemClickListener(new DrawerItemClickListener());
        if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        }
        int colorBg = PPTheme.currentTheme().colorForKey("Picker.Filters.BackgroundColor");
        PPTheme.setMaterialBackgroundColor(this, colorBg);
        setDivider(new ColorDrawable(colorBg));
    }

    // Start filter menu (native navigation drawer)

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            setSelectedItem(position);
        }
    }

    private void setSelectedItem(int position) {
        // Clamps to the last row; with 4 filters, position 9 becomes 3. An empty adapter gives -1,
        // and the method then does nothing.
        if (position>=_filters.getCount()) { //out of range
            position = _filters.getCount()-1;
        }
        if (position>=0) {
            setItemChecked(position, true);
            if (activity!=null) {
                // The drawer is looked up in the activity on every selection. If the layout has no
                // such id, closing is skipped.
                DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
            // The drawer closes even when the same row is picked again, but the event fires only
            // on an actual change.
            if (position!=_selectedPosition) {
                _selectedPosition = position;
                sendActionsForControlEvents(2);
            }
        }
    }

    // Filters adapter class

    private class FiltersAdapter extends ArrayAdapter<PPDocumentFilter> {

        public FiltersAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Hides ArrayAdapter.add with a linear scan by display name. The scan goes through the
         * outer _filters field, which is this adapter once initControl has assigned it.
         */
        public void add(PPDocumentFilter object) {
            int n = _filters.getCount();
            for (int i = 0; i < n; i++) {
                if (_filters.getItem(i).displayName().equals(object.displayName())) { //already in filters
                    return;
                }
            }
            super.add(object);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflated filter_item view is cast to TextView in styleItem, so the layout's root
            // must be a TextView.
            View v = super.getView(position, convertView, parent);
            return styleItem(position, v);
        }
    }

    private View styleItem(int position, View v) {
        if (v==null) {
            return v;
        }
        PPTheme theme = PPTheme.currentTheme();
        TextView textView = (TextView) v;
        Font font = theme.fontForKey("Picker.Filters.Font");
        textView.setTypeface(font.typeface);
        // The font size is applied in raw pixels, taken as given from font.size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        // Colours are chosen from _selectedPosition each time a row view is bound, not from the
        // list's checked state.
        if (position==_selectedPosition) {
            int color=theme.colorForKey("Picker.Filters.SelectionBackgroundColor");
            PPTheme.setMaterialBackgroundColor(textView, color);
            textView.setTextColor(theme.colorForKey("Picker.Filters.SelectionTextColor",
                    PPColorUtils.textColorForBackgroundColor(color)));
        } else {
            int color = theme.colorForKey("Picker.Filters.BackgroundColor");
            PPTheme.setMaterialBackgroundColor(textView, color);
            textView.setTextColor(theme.colorForKey("Picker.Filters.TextColor",
                    PPColorUtils.textColorForBackgroundColor(color)));
        }
        return textView;
    }

    // End filter menu

    // Start PPDocumentPickerFilterManager

    @Override
    public void addActionForControlEvents(Object target, String targetSelector, int controlEvents) {
        em.addActionForControlEvents(target, targetSelector, controlEvents);
    }

    @Override
    public void addFilter(PPDocumentFilter filter) {
        _filters.add(filter);
    }

    @Override
    public PPDocumentFilter currentFilter() {
        int i = currentFilterIndex();
        // Bounds check against the adapter, so an empty list or a stale index gives null.
        return i>=0 && i<_filters.getCount()?_filters.getItem(i):null;
    }

    @Override
    public int currentFilterIndex() {
        return _selectedPosition;
    }

    @Override
    public ArrayList documentsForFilterIndex(int index) {
        // An out-of-range index gives an empty list, never null.
        return index>=0 && index<_filters.getCount()?
                _filters.getItem(index).applyToDocuments(PPDocumentManagerFilters.availableDocuments()):
                new ArrayList();
    }

    @Override
    public void removeActionForControlEvents(Object target, String targetSelector, int controlEvents) {
        em.removeActionForControlEvents(target, targetSelector, controlEvents);
    }

    public void reset() {
        // Only the adapter is cleared; _selectedPosition keeps its value, so currentFilter returns
        // null until filters are added back.
        _filters.clear();
    }

    public void sendActionsForControlEvent(int controlEvents, Object arg) {
        em.sendActionsForControlEvents(controlEvents, arg);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    @Override
    public void setCurrentFilterIndex(int currentFilterIndex) {
        // Uses the same path as a tap, so a programmatic change also closes the drawer and sends
        // event 2 when the position differs.
        setSelectedItem(currentFilterIndex);
    }

    // End PPDocumentPickerFilterManager

    public PPFiltersMenu(Context context) {
        super(context);
        initControl(context);
    }

    public PPFiltersMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    public PPFiltersMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl(context);
    }
}
