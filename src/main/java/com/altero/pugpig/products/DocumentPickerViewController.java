package com.altero.pugpig.products;

import com.altero.pugpig.app.AppCompatViewController;

/**
 * The storefront: the catalogue's editions in a picker, with filters.
 */
public class DocumentPickerViewController extends AppCompatViewController {

    @Override
    public void viewDidLoad() {
        throw new UnsupportedOperationException("unwritten");
    }
}
