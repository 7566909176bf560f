/*
 * Builds a menu of settings entries and opens the chosen entry either in a side detail pane or in
 * a separate detail activity. init rebuilds the menu through setup. viewDidLoad lays out one or
 * two panes, adds an optional subtitle header and a toolbar, and then calls setIntent, which may
 * preselect an entry from the intent extras. Entries whose id carries the custom-action prefix are
 * routed as internal app URIs instead of being shown. When a detail activity returns RESULT_OK,
 * this screen closes as well.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.io.IOException;
import java.util.ArrayList;

public class SettingsViewController extends com.altero.pugpig.app.AppCompatViewController
        implements Callbacks, AppCompatViewController.OnBackPressedHandler {

    /**
     * Set in viewDidLoad from PPTheme.isTablet(). It stays false until then, so onItemSelected
     * opens a detail activity before layout.
     */
    boolean mTwoPane;
    /**
     * Intent extra keys read by setIntent. A title match, which ignores case, takes priority over
     * the index.
     */
    public static final String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";
    public static final String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";

    MenuOptions menuOptions;

    private View _container;

    /**
     * The parent path is chosen by substring. An id containing "settings" gets "/" plus the
     * settings title, one containing only "account" gets the account title, and any other id gets
     * "/Unknown". The Title lookup assumes itemId is in menuOptions. Request code 0 is the one
     * onActivityResult checks.
     */
    private void startDetailActivity(String itemId) {
        Intent detailIntent = new Intent(this, DetailViewController.class);
        detailIntent.putExtra("item_id", itemId);

        String parent_activity = "/Unknown";
        if (itemId.contains("settings")) {
            parent_activity = "/" + PPStringUtils.get(R.string.pugpig_title_settings);
        } else if (itemId.contains("account")) {
            parent_activity = "/" + PPStringUtils.get(R.string.pugpig_title_account);
        }

        detailIntent.putExtra("parent_activity", parent_activity);
        detailIntent.putExtra("Id", itemId);
        detailIntent.putExtra("Title", menuOptions().get(itemId).content);
        startActivityForResult(detailIntent, 0);
    }

    /**
     * Back always closes this screen and reports the press as handled.
     */
    @Override
    public boolean hasHandledBackPress() {
        this.finish();
        return true;
    }

    @Override
    public void init() {
        super.init();
        menuOptions = new MenuOptions();
        setup();
        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");
        setOnBackPressedHandler(this);
    }

    @Override
    public boolean isTwoPaneMode() {
        return mTwoPane;
    }

    @Override
    public MenuOptions menuOptions() {
        return menuOptions;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from startDetailActivity (request code 0) with RESULT_OK close this screen.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onItemSelected(String id) {
        // The remaining text after the prefix is parsed as a URI. For example,
        // "settings_customaction_x" routes "x". These entries never open a pane or an activity.
        if (id.startsWith("settings_customaction_")) {
            ((AppDelegate)Application.delegate()).routeInternalAppUri(Uri.parse(id.substring("settings_customaction_".length())));
        } else if (mTwoPane) {
            // In two-pane mode the detail container's content is replaced, and the list marks the
            // same id as activated.
            Fragment fragment = FragmentHelper.createFragment(id);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_detail_container, fragment)
                    .commit();

            ListFragment listFragment = (ListFragment)getSupportFragmentManager().findFragmentById(R.id.settings_list);
            listFragment.setActivatedItemId(id);
        } else {
            startDetailActivity(id);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // skip the default state restore and show the splash screen instead
        ((AppDelegate) Application.delegate()).showSplashScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Same "/" plus title form as the parent_activity path built in startDetailActivity.
     */
    protected String screenName() {
        return "/" + PPStringUtils.get(R.string.pugpig_title_settings);
    }

    String screenSubtitle() {
        return PPStringUtils.get(R.string.pugpig_subtitle_settings);
    }

    String screenTitle() {
        return PPStringUtils.get(R.string.pugpig_title_settings);
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);

        // A missing index extra reads as -1, meaning no index was requested.
        int menuOptionIndex = intent.getIntExtra(MENU_OPTION_INDEX, -1);
        String menuOptionTitle = intent.getStringExtra(MENU_OPTION_TITLE);
        if (menuOptionTitle != null) {
            if (!menuOptionTitle.isEmpty()) {
                // The first item whose content matches is selected, and the method returns without
                // applying the index rules.
                for (MenuOptions.Item item : menuOptions.list()) {
                    if (menuOptionTitle.equalsIgnoreCase(item.content)) {
                        onItemSelected(item.id);
                        return;
                    }
                }
            }
        }

        // The index falls back to 0 in three cases: it is too large, a tablet gave no index and
        // the menu is not empty, or the menu has exactly one entry. With three entries, an index
        // of 5 becomes 0. On a phone with three entries, -1 stays -1 and nothing is selected.
        if (menuOptionIndex >= menuOptions.list().size() ||
                (PPTheme.isTablet() && menuOptionIndex == -1 && menuOptions.list().size() > 0) ||
                (menuOptions.list().size() == 1))
            menuOptionIndex = 0;

        // This guard still rejects the index when the menu is empty, since 0 is not below a size
        // of 0.
        if (menuOptionIndex >= 0 && menuOptionIndex < menuOptions.list().size()) {
            MenuOptions.Item option = menuOptions.get(menuOptionIndex);
            if (option != null) {
                onItemSelected(option.id);
            }
        }
    }

    //region ViewController protocol

    void setup() {
        // Clearing first keeps repeated calls from duplicating entries.
        menuOptions.clear();

        menuOptions.add("settings_general", PPStringUtils.get(R.string.pugpig_title_settings_general));

        // Each panel with a Class is handled by that key even if it also has an Action. The class
        // name is resolved against the fragments package and must be a BaseFragment subtype;
        // otherwise the panel is skipped.
        ArrayList<Dictionary> panels = PPConfig.sharedConfig().settingsProviders();
        if (panels != null) {
            for (Dictionary panel : panels) {
                String klass = (String)panel.objectForKey("Class");
                String action = (String)panel.objectForKey("Action");
                if (klass != null) {
                    klass = klass.trim();

                    Class<? extends BaseFragment> targetClass = PPCustomClassHelper.classFromName(klass, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);

                    if (targetClass != null) {
                        String title = (String)panel.objectForKey("Title");
                        String id = PPStringUtils.machineFormat("settings_custom_%s", klass);
                        menuOptions.add(id, title);
                    }
                } else if (action != null) {
                    // Action panels store the action in the id. onItemSelected later strips the
                    // prefix and routes it.
                    String title = (String)panel.objectForKey("Title");
                    String id = PPStringUtils.machineFormat("settings_customaction_%s", action);
                    menuOptions.add(id, title);
                }
            }
        }

        // Probes settings_1.html, settings_2.html and so on in the assets, adding one entry per
        // file. The loop stops at the first file that fails to open. If files 1 and 2 exist, two
        // entries are added and the loop ends at index 3, so a gap hides any later files.
        boolean success = true;
        int index = 1;
        while (success) {
            String settingsFilename = PPStringUtils.machineFormat("settings_%d.html", index);
            try {
                Application.assets().open(settingsFilename);

                String id = PPStringUtils.machineFormat("settings_webcontent_%d", index);
                menuOptions.add(id, PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, index));

            } catch (IOException e) {
                // no further numbered settings page in the assets
                success = false;
            }
            index++;
        }

        // The privacy entry appears only when the analytics dictionary has at least one key.
        if (PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0) {
            menuOptions.add("settings_privacy", PPStringUtils.get(R.string.pugpig_title_settings_privacy));
        }
    }
    //endregion

    //region Application Theming
    String subtitleThemeKey() {
        return "Settings.Menu.Subtitle";
    }
    //endregion

    //region UIViewController Lifecycle

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // An empty menu triggers the splash screen, but the layout below still runs.
        if (menuOptions.list().size() == 0) {
            ((AppDelegate) Application.delegate()).showSplashScreen();
        }

        setContentView(R.layout.settings);

        _container = findViewById(R.id.container);

        mTwoPane = PPTheme.isTablet();
        // The cast assumes the settings_list fragment is a ListFragment; onItemSelected relies on
        // the same.
        ListFragment listFragment = (ListFragment)getSupportFragmentManager().findFragmentById(R.id.settings_list);
        PPTheme theme = PPTheme.currentTheme();

        // two pane layout
        if (mTwoPane) {
            // Clicked items stay highlighted, matching the detail shown beside the list.
            listFragment.setActivateOnItemClick(true);

            View separatorLine = findViewById(R.id.separator_line);
            int borderColour = theme.colorForKey("Settings.Menu.BorderColor");
            // PPColorNotSpecified acts as a "no colour configured" value; the separator stays hidden
            // unless the theme supplies another colour.
            if (borderColour != PPColorUtils.PPColorNotSpecified) {
                separatorLine.setBackgroundColor(borderColour);
                separatorLine.setVisibility(View.VISIBLE);
            }
        } else {
            // single wide layout, detail container not required
            findViewById(R.id.settings_detail_container).setVisibility(View.GONE);

            // On narrow screens the list container is widened to fill the whole width.
            ViewGroup navigationContainer = (ViewGroup)findViewById(R.id.settings_list_container);
            ViewGroup.LayoutParams containerParams = navigationContainer.getLayoutParams();
            containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            navigationContainer.setLayoutParams(containerParams);
        }

        // The subtitle becomes a non-selectable list header with 25dp side padding and 10dp bottom
        // padding, styled by subtitleThemeKey.
        String subtitle = screenSubtitle();
        if (!subtitle.isEmpty()) {
            TextView subtitleTextView = new TextView(getContext());
            subtitleTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            int margin = (int) PPTheme.dpToPixels(25);
            subtitleTextView.setPadding(margin, 0, margin, (int) PPTheme.dpToPixels(10));
            subtitleTextView.setText(subtitle);
            theme.styleTextViewWithName(subtitleTextView, subtitleThemeKey());

            listFragment.getListView().addHeaderView(subtitleTextView, null, false);
        }

        // The background is applied to both the container and the root view, so the whole window
        // matches the settings colour.
        if (_container != null) {
            _container.setBackgroundColor(theme.settingsBackgroundColor());
            _container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
        }

        PPToolbar toolbar = (PPToolbar)findViewById(R.id.settings_toolbar);
        toolbar.setTitle(screenTitle());
        // Only the "back" icon is handled. Every other name returns false.
        toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String name) {
                switch (name) {
                    case "back":
                        finish();
                        return true;
                }
                return false;
            }
        });

        // Run last so that mTwoPane, the list fragment and the menu are ready before
        // onItemSelected may fire.
        setIntent(getIntent());
    }
    //endregion

    @Override
    public void willRotateToInterfaceOrientation(int interfaceOrientation) {
        super.willRotateToInterfaceOrientation(interfaceOrientation);

        // On rotation the container is resized to account for the system bars in the new
        // orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, interfaceOrientation);
    }
}
