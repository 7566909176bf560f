package com.altero.pugpig.products;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPTheme;

import java.net.URL;

/**
 * The reader for one downloaded document.
 */
public class DocumentViewController extends ContentViewController {

    @Override
    public void init() {
        super.init();

        this.themePrefix = "Document";

        PPTheme.currentTheme().setOrientation(this, "Document.LockOrientation");
    }

    /**
     * Opens the document at pageURL, or at its first page when pageURL is null.
     */
    public void openDocument(Document document, URL pageURL) {
        throw new UnsupportedOperationException("unwritten");
    }
}
