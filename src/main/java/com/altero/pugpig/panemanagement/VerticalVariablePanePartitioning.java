package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;

/**
 * Pane layout for the "vertical" pane model: like VariablePanePartitioning, a page takes as many
 * panes as its laid-out content needs, but the layout is vertical.
 */
public class VerticalVariablePanePartitioning implements DocumentPaneManagement {

    protected DocumentDataSource dataSource;
    protected DocumentImageStore imageStore;

    @Override
    public Object initWithPath(String path) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public DocumentDataSource dataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public DocumentImageStore imageStore() {
        return imageStore;
    }

    @Override
    public void setImageStore(DocumentImageStore imageStore) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean canScrollPageNumber(int pageNumber, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public int paneForPageNumber(int pageNumber, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public int pageForPaneNumber(int paneNumber, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public int offsetForPaneNumber(int paneNumber, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public int widthForPageNumber(int pageNumber, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public int numberOfPanesInOrientation(int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public float fractionalPageFromPane(float paneNumber, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void displayWebView(WebView webView, int paneNumber, Size pageSize, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public int paneFromFragment(String fragment, WebView webView, Size pageSize, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public Object persistentStateForPaneNumber(int paneNumber, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public int paneFromPersistentState(Object persistentState, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean layoutWebView(WebView webView, Size pageSize, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean isVerticalLayout() {
        return true;
    }

    /**
     * A page's width in panes follows its laid-out content.
     */
    @Override
    public boolean canChangeWidth() {
        return true;
    }

    @Override
    public void resetAllPages() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void resetPageNumber(int pageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean canTakeForegroundSnapshots() {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int scale) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void takeSnapshotsForWebView(WebView webView, Size pageSize, int orientation,
                                        SnapshotProgressCallback progressCallback,
                                        SnapshotCompletionCallback completionCallback) {
        throw new UnsupportedOperationException("unwritten");
    }
}
