package com.altero.pugpig.products.settings.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the settings and account panels, including custom panels named by class in the
 * config ("Settings" / "Accounts" entries with a "Class").
 */
public class BaseFragment extends Fragment {
}
