/*
 * Contract for a pluggable table of contents. The provider builds the drawer's view, states its
 * width and lock mode, and may offer an edit mode. It keeps the reader screen passed to
 * initWithContentView, through which a page can be selected by token.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * Makes the table of contents view of the reader's drawer. Implementations are created by class
 * (public no-argument constructor), then initWithContentView is called.
 */
public interface PPAbstractTableOfContentsProvider {

    PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);

    /**
     * A DrawerLayout lock mode for the drawer holding the view.
     */
    int drawerLayoutLockMode();

    PPContentViewTableOfContentsInterface contentView();

    DocumentExtendedDataSource dataSource();

    void setDataSource(DocumentExtendedDataSource dataSource);

    boolean hasEditMode();

    boolean editMode();

    void setEditMode(boolean editMode);

    View tableOfContentsView();

    /**
     * Width of the drawer in pixels; -1 means the full screen width.
     */
    float tableOfContentsWidth();

    void updateContentsSelectionForPageWithToken(PPUniquePageToken uniquePageToken);
}
