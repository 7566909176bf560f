package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;

/**
 * A list fragment representing a list of Items. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the Callbacks
 * interface.
 */
public class ListFragment extends android.support.v4.app.ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = null;

    private ArrayAdapter<MenuOptions.Item> adapter = null;

    /**
     * An INVALID_POSITION argument keeps the previous position and only refreshes the list state
     * and redraw.
     */
    private void setActivatedPosition(int position) {
        if (position != ListView.INVALID_POSITION) {
            mActivatedPosition = position;
        }
        getListView().setItemChecked(mActivatedPosition, false);
        getListView().setSelection(mActivatedPosition);
        getListView().setSelected(true);
        // Invalidating forces every row to restyle, since the activated highlight is computed in
        // getView from mActivatedPosition.
        adapter.notifyDataSetInvalidated();
    }

    public void dataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is only built when callbacks were attached first; without it dataChanged and
        // setActivatedPosition would hit a null adapter.
        if (mCallbacks != null) {
            // Settings code sort of expects the callbacks parent to be a settings view controller
            adapter = new ArrayAdapter<MenuOptions.Item>(getActivity(), R.layout.settings_list_item, R.id.settings_text_label, mCallbacks.menuOptions().list()) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // The host activity must be a SettingsViewController or this cast fails.
                    boolean tabletMode = ((SettingsViewController) getActivity()).mTwoPane;
                    // Rows are drawn as activated only in two-pane mode; single-pane never shows a
                    // highlight.
                    boolean activated = position == mActivatedPosition && tabletMode;

                    // always call superclass method first
                    SettingsListItem itemView = (SettingsListItem) super.getView(position, convertView, parent);

                    PPTheme.currentTheme().styleSettingsMenuItems(itemView, activated, tabletMode, "Settings.Menu", position);

                    return itemView;
                }
            };
            setListAdapter(adapter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drop the callbacks reference once detached.
        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Move position from calculated based on whole view to base on the
        // list's position so we don't select the wrong cell. This is needed
        // when the list view has added a header
        position = position - getListView().getHeaderViewsCount();

        boolean tabletMode = ((SettingsViewController) getActivity()).mTwoPane;
        boolean activated = position == mActivatedPosition && tabletMode;

        // If clicking the already highlighted item and we are in tabletMode, do nothing
        if (activated)
            return;

        // Notify the active callbacks interface (the activity, if the fragment is attached to one) that an item has been selected.
        if (mCallbacks != null) {
            // get(int) returns null for an index past the end, so stale positions are ignored
            // rather than thrown.
            MenuOptions.Item item = mCallbacks.menuOptions().get(position);
            if (item != null) {

                mCallbacks.onItemSelected(item.id);
            }
        }
        // Runs even without callbacks, so the highlight still moves after detach.
        setActivatedPosition(position);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!PPTheme.isTablet()) {
            // On tablets the screen name is not reported from here.
            KGAnalyticsManager.sharedInstance().setScreen(((SettingsViewController) getActivity()).screenName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialize and persist the activated item position.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only on a first start with no row chosen yet (the host may already have chosen the one it
        // was asked for), so a chosen or restored selection is not overwritten by the auto-select.
        if (savedInstanceState == null && mActivatedPosition == ListView.INVALID_POSITION) {
            if (mCallbacks != null && mCallbacks.isTwoPaneMode()) {

                // In two-pane mode, auto select the first item
                onListItemClick(getListView(),
                        null,
                        getListView().getHeaderViewsCount(),
                        0);
                setActivatedPosition(0);
            }
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick
                        ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Highlights the first row whose id matches; an unknown id leaves the selection unchanged.
     */
    public void setActivatedItemId(String itemId) {
        if (itemId == null || mCallbacks == null || mCallbacks.menuOptions() == null || mCallbacks.menuOptions().list() == null)
            return;

        for (int i = 0; i < mCallbacks.menuOptions().list().size(); i++)
            if (itemId.equals(mCallbacks.menuOptions().list().get(i).id)) {
                setActivatedPosition(i);
                break;
            }
    }
}
