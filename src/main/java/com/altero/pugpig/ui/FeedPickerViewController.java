package com.altero.pugpig.ui;

import com.altero.pugpig.app.AppCompatViewController;

/**
 * Lets the user choose among the configured feeds ("OPDS Feeds") when none is selected
 * automatically.
 */
public class FeedPickerViewController extends AppCompatViewController {

    @Override
    public void viewDidLoad() {
        throw new UnsupportedOperationException("unwritten");
    }
}
