/*
 * Callbacks that TableOfContentsControl makes while building each row, in the order added
 * controls, will render, then height; a height of 0 or less keeps the row's natural height.
 */
package com.altero.pugpig.ui;

import android.view.View;

/**
 * Sizes and fills the rows of a TableOfContentsControl.
 */
public interface TableOfContentsDelegate {

    float contentsHeightForItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, int pageNumber, float separatorWidth);

    void contentsWillRenderItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, int pageNumber, View cell);

    void contentsDidAddControlsForItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, View cell);
}
