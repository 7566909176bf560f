/*
 * Lays out a document one page per pane in a horizontal strip and captures page snapshots into an
 * image store. Page number, pane number, fractional page and persistent state are all the pane
 * number itself, and the pane count comes from the data source. Snapshot capture starts in
 * takeSnapshotsForWebView, which schedules takeSnapshotWithParms through Dispatch; that method
 * saves the web view's bitmap and reschedules itself. The completion callback runs whenever
 * nothing further is scheduled. Both dataSource and imageStore are set through their setters, and
 * imageStore must be set before any snapshot method runs.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.ViewUtils;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.Arrays;

public class SinglePanePartitioning implements DocumentPaneManagement {

    /**
     * While this is null, the layout has zero panes and takeSnapshotsForWebView schedules nothing.
     */
    protected DocumentDataSource dataSource;
    /**
     * Snapshots are keyed by page number plus the orientation written as a decimal string.
     */
    protected DocumentImageStore imageStore;

    public Object init() {
        return this;
    }

    @Override
    public Object initWithPath(String path) {
        return this;
    }

    /*
     =====================================================================================
     Protocol implementation
     ===================================================================================== */


    public DocumentDataSource dataSource() {
        return dataSource;
    }
    public void setDataSource(DocumentDataSource value) {
        dataSource = value;
    }

    @Override
    public boolean canScrollPageNumber(int pageNumber,int orientation) {
        return true;
    }

    @Override
    public int paneForPageNumber(int pageNumber,int orientation) {
        return pageNumber;
    }


    public int offsetForPaneNumber(int paneNumber,int orientation) {
        return 0;
    }

    public int widthForPageNumber(int pageNumber,int orientation) {
        return 1;
    }

    public void displayWebView(WebView webView,int paneNumber,Size pageSize,int orientation) {
        // Panes sit side by side. For pane 3 with a 768-wide page, the frame starts at x = 2304, y
        // = 0 and takes the full page size.
        ViewUtils.setViewFrame(webView, new Rect(paneNumber * pageSize.width, 0, pageSize.width, pageSize.height));
    }


    @Override
    public int paneFromFragment(String fragment, WebView webView, Size pageSize,int orientation) {
        return -1;
    }

    @Override
    public Object persistentStateForPaneNumber(int paneNumber, int orientation) {
        // Boxes the pane number, which paneFromPersistentState later reads back as a Number.
        return new Integer(paneNumber);
    }

    public int paneFromPersistentState(Object persistentState,int orientation) {
        Number paneNumber = (Number) persistentState;
        return paneNumber.intValue();
    }

    public boolean layoutWebView(WebView webView, Size pageSize, int orientation) {
        return false;
    }

    public boolean isVerticalLayout() {
        return false;
    }

    public boolean canChangeWidth() {
        return false;
    }

    public int numberOfPanesInOrientation(int orientation) {
        if (dataSource != null) {
            return dataSource.numberOfPages();
        }

        return 0;
    }

    public int pageForPaneNumber(int paneNumber, int orientation) {
        return paneNumber;
    }

    public boolean hasSnapshotsForPageNumber(int pageNumber,int orientation) {
        // The orientation becomes the key suffix, so 2 becomes "2", which matches the suffix used
        // when snapshots are saved.
        String orientationSuffix = String.format("%d", orientation);
        return imageStore.hasImageForPageNumber(pageNumber, orientationSuffix);
    }

    public void resetAllPages() {
        //NOOP
    }

    public void resetPageNumber(int pageNumber) {
        //NOOP
    }

    public boolean canTakeForegroundSnapshots() {
        return true;
    }

    public float fractionalPageFromPane(float paneNumber,int orientation) {
        return paneNumber;
    }

    public Bitmap snapshotForPaneNumber(
            int paneNumber,
            int orientation,
            int scale) {

        String orientationSuffix = String.format("%d", orientation);
        return
                imageStore.imageForPageNumber(
                        paneNumber,
                        orientationSuffix,
                        scale);
    }


    /*
     =====================================================================================
     Snapshot generation
     ===================================================================================== */


    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public void setImageStore(DocumentImageStore value) {
        imageStore = value;
    }

    public void takeSnapshotsForWebView (WebView webView,
                                         Size pageSize, int orientation,
                                         SnapshotProgressCallback progressCallback,
                                         SnapshotCompletionCallback completionCallback) {

        // This stays false unless a capture is queued; once one is queued, the queued step is
        // responsible for calling the completion callback.
        boolean scheduled = false;

        if (dataSource != null) {

            // The view's tag holds the page it shows and must be a Number.
            int tag = ((Number) webView.getTag()).intValue();

            // Pages outside our real page data get no snapshots.
            // Must only take snapshots on the interface orientation at the time the render task was created.
            if (tag >= 0 && tag < dataSource.numberOfPages() && interfaceOrientationMatchesOrientation(orientation)) {
                scheduled = scheduleSnapshotForPageNumber(tag, webView, orientation, progressCallback, completionCallback);
            }
        }

        // Nothing was queued, so completion is reported right away and the caller is not left
        // waiting.
        if (!scheduled) {
            completionCallback.run(webView);
        }
    }


    private boolean interfaceOrientationMatchesOrientation(int orientation) {

        int screenRotation = Application.orientation();

        // Rotation 2 pairs with orientation 1 and rotation 1 pairs with orientation 2, while
        // rotation 3 accepts any orientation. Every other combination returns false.
        return screenRotation == 2 && orientation == 1
                || screenRotation == 1 && orientation == 2
                || screenRotation == 3;
    }


    private boolean scheduleSnapshotForPageNumber (int pageNumber,
                                                   WebView webView,
                                                   int orientation,
                                                   SnapshotProgressCallback progressCallback,
                                                   SnapshotCompletionCallback completionCallback) {

        String orientationSuffix = String.format("%d", orientation);

        // A page that is already stored returns false, which both skips the capture and ends the
        // snapshot loop.
        if (!imageStore.hasImageForPageNumber(pageNumber, orientationSuffix)) {
            progressCallback.run(0, false);
            // The order here (view, orientation, page, progress, completion) must match the
            // indexes that takeSnapshotWithParms reads.
            ArrayList<Object> params = new ArrayList(Arrays.asList(webView, new Integer(orientation), new Integer(pageNumber),
                                                                   progressCallback, completionCallback));
            // The target method is passed by name as a string, so this string must match
            // takeSnapshotWithParms exactly.
            Dispatch.performSelectorAfterDelay(this,
                                               "takeSnapshotWithParms",
                                               params,
                                               0.0);
            return true;
        }

        return false;
    }


    private void takeSnapshotWithParms(java.util.ArrayList params) {
        WebView webView = (WebView) params.get(0);
        int orientation = ((Number) params.get(1)).intValue();
        int pageNumber = ((Number) params.get(2)).intValue();
        SnapshotProgressCallback progressCallback = (SnapshotProgressCallback) params.get(3);
        SnapshotCompletionCallback completionCallback = (SnapshotCompletionCallback) params.get(4);

        boolean scheduled = false;
        int tag = ((Number) webView.getTag()).intValue();

        // If the view was reused for another page before this step ran, no image is saved and the
        // loop ends.
        if (tag == pageNumber) {
            if (interfaceOrientationMatchesOrientation(orientation)) {
                Bitmap bitmap = webView.getImageFromView();
                String orientationSuffix = String.format("%d", orientation);
                imageStore.saveImage(bitmap, pageNumber, orientationSuffix);
                progressCallback.run(0, true);
                // Rescheduling checks the store again, and once it finds the saved image it
                // returns false, which ends the loop.
                scheduled = scheduleSnapshotForPageNumber(pageNumber, webView, orientation, progressCallback, completionCallback);
            }
        }

        // We've either failed or finished looping.
        if (!scheduled) {
            completionCallback.run(webView);
        }
    }

}
