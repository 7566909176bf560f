package com.altero.pugpig.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The text size popover of the reader.
 */
public class ResizeTextFragment extends Fragment {
    /**
     * Prefix of the theme keys the popover is styled from.
     */
    public String themePrefix;

    /**
     * The size, in pixels, the popover asks for.
     */
    public Size getPreferredContentSize() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("unwritten");
    }
}
