package com.altero.pugpig.ui.userdetailscapture;

import com.altero.pugpig.app.AppCompatViewController;

/**
 * The screen asking the reader for their details, opened when the capture rules are met.
 */
public class UserDetailsViewController extends AppCompatViewController {

    @Override
    public void viewDidLoad() {
        throw new UnsupportedOperationException("unwritten");
    }
}
