package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * Table of contents shown as stacked cards (toc_style type "stacked").
 */
public class StackedTableOfContentsProvider implements PPAbstractTableOfContentsProvider {

    private PPContentViewTableOfContentsInterface contentView;
    private DocumentExtendedDataSource dataSource;

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public int drawerLayoutLockMode() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return contentView;
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean hasEditMode() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean editMode() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void setEditMode(boolean editMode) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public View tableOfContentsView() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public float tableOfContentsWidth() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken uniquePageToken) {
        throw new UnsupportedOperationException("unwritten");
    }
}
