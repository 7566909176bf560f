/*
 * Defines how a reader maps a document's pages to the panes it scrolls between, separately for
 * each orientation, and how it sizes, places and snapshots page web views. initWithPath comes
 * first and gives an implementation a directory for its state. Page counts come from the data
 * source, and snapshots go through the image store. Pane and page numbers convert in both
 * directions. persistentStateForPaneNumber and paneFromPersistentState carry a reading position
 * across layout changes.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;

/**
 * Splits a document's pages into panes (the units the reader scrolls between) for an orientation
 * (1 landscape, 2 portrait), lays out page web views in them and takes their snapshots.
 */
public interface DocumentPaneManagement {

    /**
     * path is where the manager may keep its state; may be null.
     */
    Object initWithPath(String path);

    DocumentDataSource dataSource();

    void setDataSource(DocumentDataSource dataSource);

    DocumentImageStore imageStore();

    void setImageStore(DocumentImageStore imageStore);

    boolean canScrollPageNumber(int pageNumber, int orientation);

    int paneForPageNumber(int pageNumber, int orientation);

    int pageForPaneNumber(int paneNumber, int orientation);

    int offsetForPaneNumber(int paneNumber, int orientation);

    int widthForPageNumber(int pageNumber, int orientation);

    int numberOfPanesInOrientation(int orientation);

    /**
     * Maps a possibly fractional pane position to a fractional page number, so progress reads in
     * pages even when page widths differ.
     */
    float fractionalPageFromPane(float paneNumber, int orientation);

    void displayWebView(WebView webView, int paneNumber, Size pageSize, int orientation);

    /**
     * Returns -1 when the fragment names no pane.
     */
    int paneFromFragment(String fragment, WebView webView, Size pageSize, int orientation);

    /**
     * The returned state is meant only for paneFromPersistentState of the same implementation,
     * which casts it back.
     */
    Object persistentStateForPaneNumber(int paneNumber, int orientation);

    int paneFromPersistentState(Object persistentState, int orientation);

    /**
     * Returns whether the page's width in panes changed.
     */
    boolean layoutWebView(WebView webView, Size pageSize, int orientation);

    boolean isVerticalLayout();

    boolean canChangeWidth();

    void resetAllPages();

    void resetPageNumber(int pageNumber);

    boolean hasSnapshotsForPageNumber(int pageNumber, int orientation);

    boolean canTakeForegroundSnapshots();

    Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int scale);

    /**
     * Snapshots the page whose number is the web view's tag; completionCallback runs exactly once.
     */
    void takeSnapshotsForWebView(WebView webView, Size pageSize, int orientation,
                                 SnapshotProgressCallback progressCallback,
                                 SnapshotCompletionCallback completionCallback);
}
