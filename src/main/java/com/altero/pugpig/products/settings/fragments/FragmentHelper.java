/*
 * Maps a menu id to a new panel and hands it the id and a parsed number as arguments. Fixed ids
 * map directly. Web content ids take the number after the last underscore, existing subscriber ids
 * the number after the colon, and custom ids a class name with an optional :N. When no panel is
 * made, the id is logged and null is returned.
 */
package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

/**
 * Builds the panel for a settings or account menu id (settings_general, settings_privacy,
 * settings_webcontent_N, settings_custom_Class[:N], account_existing_subscribers:N,
 * account_inapp_purchases, account_webcontent_N).
 */
public class FragmentHelper {

    /** The panel for the id, with the id and its number as arguments; null for an unknown id. */
    public static Fragment createFragment(String id) {
        BaseFragment fragment = null;
        // Stays -1 for ids that carry no number.
        int index = -1;

        if (id.equals("settings_general")) {
            fragment = new GeneralFragment();
        } else if (id.equals("settings_privacy")) {
            fragment = new PrivacyFragment();
        } else if (id.equals("account_inapp_purchases")) {
            fragment = new InAppPurchasesFragment();
        } else if (id.startsWith("settings_webcontent_") || id.startsWith("account_webcontent_")) {
            // For example, settings_webcontent_3 gives 3; -1 is passed as the fallback, and only
            // numbers above zero make a panel.
            index = PPStringUtils.intFromString(id.substring(id.lastIndexOf('_') + 1), -1);
            if (index > 0) {
                fragment = new WebContentFragment();
            }
        } else if (id.startsWith("account_existing_subscribers:")) {
            index = PPStringUtils.intFromString(id.substring(id.indexOf(':') + 1), -1);
            // Subscriber numbers may be zero, unlike web content numbers.
            if (index >= 0) {
                fragment = new AccountFragment();
            }
        } else if (id.startsWith("settings_custom_")) {
            String className = id.substring("settings_custom_".length());
            // For example, settings_custom_MyPanel:2 gives class MyPanel and index 2; without a
            // colon the whole rest is the class name and the index stays -1.
            int separator = className.lastIndexOf(':');
            if (separator >= 0) {
                index = PPStringUtils.intFromString(className.substring(separator + 1), -1);
                className = className.substring(0, separator);
            }
            // The package is passed along with the class name, and the instance is requested as a
            // BaseFragment.
            fragment = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);
        }

        if (fragment == null) {
            PPLog.Log("FragmentHelper: no panel for %s", id);
            return null;
        }
        Bundle arguments = new Bundle();
        arguments.putString("id", id);
        arguments.putInt("index", index);
        fragment.setArguments(arguments);
        return fragment;
    }
}
