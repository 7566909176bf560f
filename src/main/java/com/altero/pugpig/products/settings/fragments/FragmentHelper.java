package com.altero.pugpig.products.settings.fragments;

import android.support.v4.app.Fragment;

/**
 * Builds the panel for a settings or account menu id (settings_general, settings_privacy,
 * settings_webcontent_N, settings_custom_Class[:N], account_existing_subscribers:N,
 * account_inapp_purchases, account_webcontent_N).
 */
public class FragmentHelper {

    public static Fragment createFragment(String id) {
        throw new UnsupportedOperationException("unwritten");
    }
}
