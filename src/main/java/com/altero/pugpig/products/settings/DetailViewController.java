/*
 * Hosts one settings detail page as its own activity. onCreate builds the fragment named by the
 * "item_id" extra and gives the container the theme background. It also sets up a toolbar that is
 * hidden on tablets; on phones its back icon closes the activity. The optional "Id" and "Title"
 * extras supply id() and the toolbar title.
 */
package com.altero.pugpig.products.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;

/**
 * This is the host View Controller for the detail pages.
 * The fragment shown is created from the "item_id" intent extra.
 */

public class DetailViewController extends AppCompatViewController {

    private View _container;

    private String id = null;
    private PPToolbar _toolbar = null;

    public DetailViewController() {
        super();
    }

    /**
     * Value of the optional "Id" extra, or null when it was absent.
     */
    public String id() {
        return id;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the container's system-bar sizing for the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

        // An instance recreated from saved state closes itself instead of restoring. The rest of
        // onCreate still runs, but the fragment is added only on a fresh start below.
        if (savedInstanceState != null) {
            finish();
        }

        setContentView(R.layout.settings_detail);

        _container = findViewById(R.id.container);

        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.

            String contentId = getIntent().getStringExtra("item_id");
            Fragment fragment = FragmentHelper.createFragment(contentId);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_detail_container, fragment)
                    .commit();
        }

        PPTheme theme = PPTheme.currentTheme();

        final View detail = findViewById(R.id.settings_detail_container);
        if (detail != null) {
            // Both the detail container and the window root take the theme's settings colour, so
            // no other background shows around the fragment.
            detail.setBackgroundColor(theme.settingsBackgroundColor());
            detail.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
        }

        _toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);

        if (this.getIntent().getExtras().containsKey("Id"))
            this.id = this.getIntent().getExtras().getString("Id");

        if (this.getIntent().getExtras().containsKey("Title"))
            this._toolbar.setTitle(this.getIntent().getExtras().getString("Title"));

        if (_toolbar != null) {
            // On tablets the toolbar is hidden and gets no delegate. On phones only the "back"
            // identifier is handled; any other returns false.
            if (PPTheme.isTablet())
                _toolbar.setVisibility(View.GONE);
            else
                _toolbar.setDelegate(new PPToolbarDelegate() {
                    @Override
                    public boolean handleIconClick(String identifier) {
                        switch (identifier) {
                            case "back":
                                finish();
                                return true;
                        }
                        return false;
                    }
                });
        }
    }

    public PPToolbar toolbar() {
        return _toolbar;
    }
}
