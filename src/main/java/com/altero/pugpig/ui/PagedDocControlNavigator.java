/*
 * Declares the two-way link between a paged document control and a companion view: the control
 * pushes the page count, the current and fractional page and the orientation through the setters,
 * and reports each new page snapshot placed in the shared image store.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * A companion view of a PagedDocControl (such as a thumbnail strip) that follows its page and
 * shows its page snapshots.
 */
public interface PagedDocControlNavigator {

    DocumentImageStore dataSource();

    void setDataSource(DocumentImageStore dataSource);

    /**
     * A new snapshot of the page is in the image store.
     */
    void newImageForPageNumber(int pageNumber, int variantNumber, int orientation);

    int numberOfPages();

    void setNumberOfPages(int numberOfPages);

    int pageNumber();

    void setPageNumber(int pageNumber);

    float fractionalPageNumber();

    void setFractionalPageNumber(float fractionalPageNumber);

    int pageOrientation();

    void setPageOrientation(int pageOrientation);
}
