/*
 * Maps pages to panes where each page may take several panes, using one int array per orientation.
 * Each array is loaded lazily from a comma-separated file and rewritten on every change.
 * paneForPageNumber and pageForPaneNumber walk that array and add up widths, counting an unknown
 * width (0) as one pane; most other methods build on these two. layoutWebView measures a page's
 * content and updates its width. takeSnapshotsForWebView captures missing pane snapshots one pane
 * per dispatch, and before each capture it checks that the web view still shows the same page in
 * the same orientation.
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
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Pane layout for the "horizontal" pane model: a page may be wider than the screen and then
 * spans several panes side by side, as many as its laid-out content needs.
 * <p>
 * A page's width in panes is known once its web view has been laid out (layoutWebView); until then
 * it counts as one pane. The widths are kept per orientation, in files under the path given to
 * initWithPath. Pane snapshots are stored per page under the seed "orientation" for a page's first
 * pane and "orientation-offset" for the others.
 */
public class VariablePanePartitioning implements DocumentPaneManagement {

    protected DocumentDataSource dataSource;
    protected DocumentImageStore imageStore;

    /**
     * Directory for the widths files; when it is null, widthsPath returns null and widths live in
     * memory only.
     */
    private String path;
    // Page widths in panes by orientation; 0 is a page not laid out yet.
    private final HashMap<Integer, int[]> widths = new HashMap<>();

    @Override
    public Object initWithPath(String path) {
        this.path = path;
        if (path != null) {
            // The directory must exist before saveWidths writes into it.
            FileManager.createDirectoryAtPath(path, true);
        }
        return this;
    }

    @Override
    public DocumentDataSource dataSource() {
        return dataSource;
    }

    /**
     * Widths kept for another document (a different number of pages) are dropped.
     */
    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
        // Only the cache is cleared; widthsForOrientation reloads from the files on next use, so a
        // document reopened at the same path keeps its widths.
        widths.clear();
    }

    @Override
    public DocumentImageStore imageStore() {
        return imageStore;
    }

    @Override
    public void setImageStore(DocumentImageStore imageStore) {
        this.imageStore = imageStore;
    }

    /**
     * The panes are the page's own columns, so a page never scrolls within itself.
     */
    @Override
    public boolean canScrollPageNumber(int pageNumber, int orientation) {
        return false;
    }

    @Override
    public int paneForPageNumber(int pageNumber, int orientation) {
        int[] pageWidths = widthsForOrientation(orientation);
        // Adds up the widths of the pages before pageNumber, each at least one pane. With widths
        // {2, 0, 3}, pages 0, 1 and 2 start at panes 0, 2 and 3. A pageNumber past the end stops
        // at the array's length, and a negative one gives 0.
        int pane = 0;
        for (int page = 0; page < pageNumber && page < pageWidths.length; page++) {
            pane += Math.max(1, pageWidths[page]);
        }
        return pane;
    }

    /**
     * Panes past the end belong to the last page; negative panes to the first.
     */
    @Override
    public int pageForPaneNumber(int paneNumber, int orientation) {
        int[] pageWidths = widthsForOrientation(orientation);
        int firstPane = 0;
        // firstPane ends each pass as the first pane of the next page, so the first page whose end
        // passes paneNumber holds it. With widths {2, 0, 3}, pane 2 is page 1 and panes 3 to 5 are
        // page 2.
        for (int page = 0; page < pageWidths.length; page++) {
            firstPane += Math.max(1, pageWidths[page]);
            if (paneNumber < firstPane) {
                return page;
            }
        }
        // Also 0 when there are no pages.
        return Math.max(0, pageWidths.length - 1);
    }

    /**
     * The pane's position within its page: 0 for a page's first pane.
     */
    @Override
    public int offsetForPaneNumber(int paneNumber, int orientation) {
        // With widths {2, 0, 3}, pane 4 is in page 2, which starts at pane 3, so the offset is 1.
        return paneNumber - paneForPageNumber(pageForPaneNumber(paneNumber, orientation), orientation);
    }

    @Override
    public int widthForPageNumber(int pageNumber, int orientation) {
        int[] pageWidths = widthsForOrientation(orientation);
        // Pages outside the array, and pages not laid out yet, count as one pane.
        return (pageNumber >= 0 && pageNumber < pageWidths.length) ? Math.max(1, pageWidths[pageNumber]) : 1;
    }

    @Override
    public int numberOfPanesInOrientation(int orientation) {
        // The first pane after the last page equals the total; it is 0 when there is no data
        // source, since the array is then empty.
        return paneForPageNumber(widthsForOrientation(orientation).length, orientation);
    }

    /**
     * Pane 5.5 in a page whose panes are 4 to 7 is page + 1.5 / 4.
     */
    @Override
    public float fractionalPageFromPane(float paneNumber, int orientation) {
        // Without pages the pane number comes back unchanged.
        if (dataSource == null || dataSource.numberOfPages() == 0) {
            return paneNumber;
        }
        // The floor picks the pane the position starts in. With widths {2, 0, 3}, pane 4.5 is in
        // page 2, which starts at pane 3, giving 2 + 1.5 / 3 = 2.5.
        int page = pageForPaneNumber((int) Math.floor(paneNumber), orientation);
        int firstPane = paneForPageNumber(page, orientation);
        return page + (paneNumber - firstPane) / widthForPageNumber(page, orientation);
    }

    /**
     * The web view covers all the panes of the page its tag names, from the page's first pane.
     */
    @Override
    public void displayWebView(WebView webView, int paneNumber, Size pageSize, int orientation) {
        // The page is found from paneNumber, so any pane of a page gives the same frame, which
        // starts at that page's first pane.
        int page = pageForPaneNumber(paneNumber, orientation);
        int firstPane = paneForPageNumber(page, orientation);
        ViewUtils.setViewFrame(webView, frameForPanes(firstPane, widthForPageNumber(page, orientation), pageSize));
    }

    /**
     * Asks the page where the fragment's element lies; -1 when it has none.
     */
    @Override
    public int paneFromFragment(String fragment, WebView webView, Size pageSize, int orientation) {
        // The web view's tag must be a Number holding its page index.
        int page = ((Number) webView.getTag()).intValue();
        // The fragment goes inside a single-quoted script string. Backslashes are escaped before
        // quotes; the other order would double the backslash just added for each quote. The script
        // returns -1 for a missing element, otherwise the element's position from the document's
        // start along the layout axis.
        String script = String.format(Locale.US,
                "(function(){var el = document.getElementById('%s'); if (!el) return -1; var r = el.getBoundingClientRect(); return %s;})()",
                fragment.replace("\\", "\\\\").replace("'", "\\'"), isVerticalLayout() ? "r.top + window.scrollY" : "r.left + window.scrollX");
        float position;
        try {
            // A result that does not parse as a number counts as no pane.
            position = Float.parseFloat(webView.stringByEvaluatingJavaScriptFromString(script));
        } catch (NumberFormatException e) {
            return -1;
        }
        // Each pane covers one page size along the axis, so the pane is the position divided by
        // that length.
        float paneLength = isVerticalLayout() ? pageSize.height : pageSize.width;
        if (position < 0 || paneLength <= 0) {
            return -1;
        }
        // Clamped to the page's last pane. On a page 768 wide that spans two panes, position 1600
        // gives 2, which is clamped to offset 1.
        int offset = Math.min((int) (position / paneLength), widthForPageNumber(page, orientation) - 1);
        return paneForPageNumber(page, orientation) + offset;
    }

    /**
     * The page and how far through its panes the pane lies, so the same place is found after the
     * page's width changes.
     */
    @Override
    public Object persistentStateForPaneNumber(int paneNumber, int orientation) {
        int page = pageForPaneNumber(paneNumber, orientation);
        // Offset 2 of a four-pane page stores fraction 0.5.
        float fraction = (float) offsetForPaneNumber(paneNumber, orientation) / widthForPageNumber(page, orientation);
        return new float[]{page, fraction};
    }

    @Override
    public int paneFromPersistentState(Object persistentState, int orientation) {
        // persistentState must be the float array made by persistentStateForPaneNumber.
        float[] state = (float[]) persistentState;
        int page = (int) state[0];
        int width = widthForPageNumber(page, orientation);
        // Fraction 0.5 on a page now six panes wide gives offset 3. The clamp keeps a rounded
        // fraction inside the page: 0.9 of two panes rounds to 2 and becomes 1.
        return paneForPageNumber(page, orientation) + Math.min(Math.round(state[1] * width), width - 1);
    }

    /**
     * Records how many panes the page's laid-out content takes; true when that changed.
     */
    @Override
    public boolean layoutWebView(WebView webView, Size pageSize, int orientation) {
        // Pages outside the current page count are ignored.
        int page = ((Number) webView.getTag()).intValue();
        int[] pageWidths = widthsForOrientation(orientation);
        if (page < 0 || page >= pageWidths.length) {
            return false;
        }
        int width = panesForContent(webView, pageSize);
        // An unchanged width skips the file write.
        if (width == pageWidths[page]) {
            return false;
        }
        // Compared with the width as counted. A page going from 0 (not laid out) to 1 is stored
        // and saved, but reports no change because its pane count stays one.
        boolean changed = Math.max(1, pageWidths[page]) != width;
        pageWidths[page] = width;
        saveWidths(orientation);
        if (changed) {
            // The frame is reset only when the pane count changed; the page's first pane depends
            // only on earlier pages.
            ViewUtils.setViewFrame(webView, frameForPanes(paneForPageNumber(page, orientation), width, pageSize));
        }
        return changed;
    }

    @Override
    public boolean isVerticalLayout() {
        return false;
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
        // Only orientations 1 and 2 are kept. Every page goes back to counting as one pane, and
        // both files are rewritten.
        for (int orientation : new int[]{1, 2}) {
            Arrays.fill(widthsForOrientation(orientation), 0);
            saveWidths(orientation);
        }
    }

    @Override
    public void resetPageNumber(int pageNumber) {
        for (int orientation : new int[]{1, 2}) {
            int[] pageWidths = widthsForOrientation(orientation);
            // An orientation is saved only where the page is in range.
            if (pageNumber >= 0 && pageNumber < pageWidths.length) {
                pageWidths[pageNumber] = 0;
                saveWidths(orientation);
            }
        }
    }

    /**
     * Every pane of the page has its snapshot.
     */
    @Override
    public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation) {
        // With width 3 in orientation 2, the seeds checked are 2, 2-1 and 2-2.
        int width = widthForPageNumber(pageNumber, orientation);
        for (int offset = 0; offset < width; offset++) {
            if (!imageStore.hasImageForPageNumber(pageNumber, seed(orientation, offset))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canTakeForegroundSnapshots() {
        return true;
    }

    @Override
    public Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int scale) {
        int page = pageForPaneNumber(paneNumber, orientation);
        return imageStore.imageForPageNumber(page, seed(orientation, offsetForPaneNumber(paneNumber, orientation)), scale);
    }

    /**
     * Snapshots, one pane per dispatch, the panes of the page whose number is the web view's tag
     * that have none yet; completionCallback runs exactly once.
     */
    @Override
    public void takeSnapshotsForWebView(WebView webView, Size pageSize, int orientation,
                                        SnapshotProgressCallback progressCallback,
                                        SnapshotCompletionCallback completionCallback) {
        // Once a snapshot chain is scheduled, the chain runs completionCallback itself; otherwise
        // it runs here, so it runs once either way.
        boolean scheduled = false;
        if (dataSource != null) {
            int page = ((Number) webView.getTag()).intValue();
            // Nothing is captured for a page outside the data source, or for an orientation other
            // than the screen's.
            if (page >= 0 && page < dataSource.numberOfPages() && interfaceOrientationMatchesOrientation(orientation)) {
                scheduled = scheduleSnapshot(webView, page, pageSize, orientation, progressCallback, completionCallback);
            }
        }
        if (!scheduled) {
            completionCallback.run(webView);
        }
    }

    /**
     * The part of the page's view that shows the pane at offset.
     */
    protected Bitmap imageOfPane(WebView webView, int offset, Size pageSize) {
        // The offset selects a strip one page wide: offset 2 of a page 768 wide starts at x 1536.
        return webView.getImageFromViewInRect(new Rect(offset * pageSize.width, 0, pageSize.width, pageSize.height));
    }

    /**
     * How many panes the web view's content takes.
     */
    protected int panesForContent(WebView webView, Size pageSize) {
        // At least one pane; a page size with no width gives one, which also avoids dividing by
        // zero.
        return pageSize.width > 0 ? Math.max(1, (int) Math.ceil(webView.contentSize().width / pageSize.width)) : 1;
    }

    /**
     * The frame of count panes from firstPane.
     */
    protected Rect frameForPanes(int firstPane, int count, Size pageSize) {
        // Panes sit side by side, so the frame's x is the first pane times the page width.
        return new Rect(firstPane * pageSize.width, 0, count * pageSize.width, pageSize.height);
    }

    private static String seed(int orientation, int offset) {
        // Locale.US keeps the digits ASCII whatever the device locale, so stored keys match across
        // locales.
        return offset != 0 ? String.format(Locale.US, "%d-%d", orientation, offset) : String.format(Locale.US, "%d", orientation);
    }

    /**
     * Snapshots are taken only in the orientation the screen is in (see SinglePanePartitioning).
     */
    private boolean interfaceOrientationMatchesOrientation(int orientation) {
        // Screen value 2 matches orientation 1, 1 matches 2, and 3 matches either; any other value
        // matches none.
        int screenRotation = Application.orientation();
        return screenRotation == 2 && orientation == 1
                || screenRotation == 1 && orientation == 2
                || screenRotation == 3;
    }

    private boolean scheduleSnapshot(WebView webView, int page, Size pageSize, int orientation,
                                     SnapshotProgressCallback progressCallback,
                                     SnapshotCompletionCallback completionCallback) {
        // The width is read again on every call, so a relayout between captures changes which
        // panes are taken.
        int width = widthForPageNumber(page, orientation);
        for (int offset = 0; offset < width; offset++) {
            // Scans from the first pane, so saved panes are skipped and the first missing one is
            // taken.
            if (!imageStore.hasImageForPageNumber(page, seed(orientation, offset))) {
                // Progress is reported with done false before the capture and true once the image
                // is saved.
                progressCallback.run(offset, false);
                // This order must match the indexes read in takeSnapshotWithParms.
                ArrayList<Object> params = new ArrayList<Object>(Arrays.asList(webView, orientation, page, offset, pageSize,
                        progressCallback, completionCallback));
                // The method is named by a string, so renaming takeSnapshotWithParms means
                // changing this string too. The zero delay moves the capture to a later dispatch
                // instead of running it now.
                Dispatch.performSelectorAfterDelay(this, "takeSnapshotWithParms", params, 0.0);
                return true;
            }
        }
        return false;
    }

    /**
     * params: web view, orientation, page, offset, page size, progress callback, completion
     * callback.
     */
    private void takeSnapshotWithParms(ArrayList params) {
        WebView webView = (WebView) params.get(0);
        int orientation = (Integer) params.get(1);
        int page = (Integer) params.get(2);
        int offset = (Integer) params.get(3);
        Size pageSize = (Size) params.get(4);
        SnapshotProgressCallback progressCallback = (SnapshotProgressCallback) params.get(5);
        SnapshotCompletionCallback completionCallback = (SnapshotCompletionCallback) params.get(6);

        boolean scheduled = false;
        // Skipped when the web view now shows another page or the screen has turned.
        if (((Number) webView.getTag()).intValue() == page && interfaceOrientationMatchesOrientation(orientation)) {
            // A null bitmap ends the chain, and the completion callback runs below.
            Bitmap bitmap = imageOfPane(webView, offset, pageSize);
            if (bitmap != null) {
                imageStore.saveImage(bitmap, page, seed(orientation, offset));
                progressCallback.run(offset, true);
                scheduled = scheduleSnapshot(webView, page, pageSize, orientation, progressCallback, completionCallback);
            }
        }
        if (!scheduled) {
            completionCallback.run(webView);
        }
    }

    private int[] widthsForOrientation(int orientation) {
        int numberOfPages = dataSource != null ? dataSource.numberOfPages() : 0;
        int[] pageWidths = widths.get(orientation);
        // An array whose length no longer matches the page count is replaced by one loaded for the
        // new count.
        if (pageWidths == null || pageWidths.length != numberOfPages) {
            pageWidths = loadWidths(orientation, numberOfPages);
            widths.put(orientation, pageWidths);
        }
        return pageWidths;
    }

    private String widthsPath(int orientation) {
        // One file per orientation, named widths- followed by the orientation.
        return path != null ? StringUtils.stringByAppendingPathComponent(path, String.format(Locale.US, "widths-%d", orientation)) : null;
    }

    /**
     * Widths saved for a document with another number of pages are not used.
     */
    private int[] loadWidths(int orientation, int numberOfPages) {
        int[] pageWidths = new int[numberOfPages];
        String widthsPath = widthsPath(orientation);
        byte[] data = widthsPath != null ? DataUtils.dataWithContentsOfFile(widthsPath) : null;
        if (data != null) {
            // Expects the form saveWidths writes, such as 2,0,3 for three pages.
            String[] saved = new String(data, Charset.forName("UTF-8")).trim().split(",");
            // A different count leaves all widths at 0.
            if (saved.length == numberOfPages) {
                for (int page = 0; page < numberOfPages; page++) {
                    try {
                        pageWidths[page] = Integer.parseInt(saved[page]);
                    } catch (NumberFormatException e) {
                        // An unreadable entry counts as not laid out.
                        pageWidths[page] = 0;
                    }
                }
            }
        }
        return pageWidths;
    }

    private void saveWidths(int orientation) {
        String widthsPath = widthsPath(orientation);
        int[] pageWidths = widths.get(orientation);
        if (widthsPath != null && pageWidths != null) {
            StringBuilder text = new StringBuilder();
            for (int page = 0; page < pageWidths.length; page++) {
                text.append(page == 0 ? "" : ",").append(pageWidths[page]);
            }
            // Each save rewrites the whole file.
            DataUtils.writeToFile(text.toString().getBytes(Charset.forName("UTF-8")), widthsPath);
        }
    }
}
