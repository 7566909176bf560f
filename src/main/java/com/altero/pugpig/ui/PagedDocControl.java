/*
 * A paging document viewer: a scroll view holds one control-sized slot per pane, one live web view
 * shows the current page, and image views show snapshots of the neighbouring panes. Scroll
 * callbacks feed setFractionalPosition, which updates the fractional numbers, observers and
 * navigator. settleOnPane then loads the new page into the main web view and updates the pane and
 * page numbers. Each web view carries its page number in its tag, with -1 meaning empty, and the
 * load-finish callback has the pane manager lay out and snapshot that page. A second web view,
 * kept beneath the scroll view, renders pages without snapshots one at a time, nearest the current
 * page first; it pauses while the user drags or the scroll decelerates.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.SnapshotCompletionCallback;
import com.altero.pugpig.panemanagement.SnapshotProgressCallback;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The paged document viewer. The panes of the document (laid out by the pane manager) sit side by
 * side in a paging scroll view; the current page is a live web view and the others show snapshots
 * from the image store.
 * <p>
 * Control events sent, with their argument: 2 the page or pane changed (this); 0x100000 a page will
 * load (its URL); 0x400000 the HTML of the foreground page before it loads (a StringBuilder that may
 * be edited); 0x800000 the same for a background (snapshot) page; 0x1000000 the foreground page
 * loaded (its WebView); 0x2000000 the foreground page rendered (its WebView); 0x4000000 the page was
 * laid out again. Observable keys: "pageNumber", "paneNumber", "fractionalPageNumber",
 * "fractionalPaneNumber". Orientations are 1 (landscape) and 2 (portrait).
 */
public class PagedDocControl extends FrameLayout implements Control, Observable, ScrollViewDelegate, WebViewDelegate {

    /**
     * The only live page view; its tag holds the page it shows (-1 when empty), and the pane
     * manager places it over that page's panes.
     */
    protected WebView mainWebView;
    /**
     * Null until settleOnPane loads a page, and null again after setDataSource or destroy;
     * evaluateScript does nothing unless this is a WebView.
     */
    protected View currentPageView;
    /**
     * Its content is one control-sized slot per pane along the layout axis, so pane n starts at n
     * times the control's width, or its height for a vertical layout.
     */
    protected ScrollView2D scrollView;

    protected DocumentDataSource dataSource;
    protected DocumentPaneManagement paneManager;
    protected DocumentImageStore imageStore;

    /**
     * Both are -1 while no page is shown, and both change only through setPosition, so observers
     * see every change.
     */
    protected int pageNumber;
    protected int paneNumber;
    /**
     * numberOfPages comes from the data source; numberOfPanes is recounted by refreshContentSize
     * for the current orientation and may differ once pages span several panes.
     */
    protected int numberOfPages;
    protected int numberOfPanes;
    /**
     * Positions between panes or pages while scrolling: 2.5 is half way from pane 2 to pane 3.
     * Only setFractionalPosition changes them.
     */
    protected float fractionalPageNumber;
    protected float fractionalPaneNumber;
    /**
     * Starts as portrait (2) and changes only in layoutSubviews, from the control's size.
     */
    protected int currentOrientation;
    /**
     * Governs scrolling within a page, and only together with what the pane manager allows for the
     * current page.
     */
    protected boolean scrollEnabled;

    private PagedDocControlDelegate delegate;
    private PagedDocControlNavigator navigator;

    // The snapshotter renders the other pages in a web view behind the scroll view; its tag is the
    // page it is rendering, -1 while idle.
    private WebView snapshotWebView;
    /**
     * snapshotNextPage loads nothing unless snapshotting is on and the snapshotter is not paused.
     */
    private boolean snapshotting;
    private boolean snapshotterPaused;
    /**
     * Pages loaded into the snapshotter in this run, so a page that fails or gains no snapshot is
     * not picked again straight away; runSnapshotter, setDataSource and an orientation change
     * empty it.
     */
    private final HashSet<Integer> snapshotPagesTried = new HashSet<>();

    // Snapshot images standing in for the panes around the current one, by pane number.
    private final HashMap<Integer, ImageView> paneViews = new HashMap<>();

    /**
     * When false, dispatchTouchEvent returns false without passing the event to any child.
     */
    private boolean userInteractionEnabled = true;
    /**
     * Lets layoutSubviews skip repeat calls for an unchanged size.
     */
    private Size lastLayoutSize = new Size(0, 0);

    /**
     * These hold the registered actions and observers; the Control and Observable methods below
     * hand everything to them.
     */
    private final Control.EventManager em = new Control.EventManager(this);
    private final Observable.ObservationManager om = new Observable.ObservationManager(this);

    public PagedDocControl(Context context) {
        super(context);
        initControl();
    }

    public PagedDocControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PagedDocControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Builds the scroll view and the page web views. Must not call methods that subclasses
     * override, as their fields are not yet set.
     */
    private void initControl() {
        // -1 makes the first real page count as a change in settleOnPane and setPosition.
        pageNumber = -1;
        paneNumber = -1;
        scrollEnabled = true;
        // Portrait until the first layoutSubviews derives the orientation from a real size.
        currentOrientation = 2;
        // A document without a pane model of its own shows one page per pane.
        paneManager = new SinglePanePartitioning();

        // Behind the scroll view, so the pages it renders for snapshots are never seen.
        snapshotWebView = new WebView(getContext());
        // A tag of -1 marks the snapshotter idle; snapshotNextPage only starts a page while the
        // tag is -1.
        snapshotWebView.setTag(-1);
        snapshotWebView.setDelegate(this);
        // FrameLayout draws later children over earlier ones, so it must be added before the
        // scroll view to stay underneath.
        addView(snapshotWebView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scrollView = new ScrollView2D(getContext());
        scrollView.setPagingEnabled(true);
        scrollView.setDecelerationRate(ScrollView.DecelerationRateFast);
        scrollView.setDelegate(this);
        // The opaque background keeps the snapshot web view underneath from showing through empty
        // pane slots.
        scrollView.setBackgroundColor(Color.WHITE);
        addView(scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mainWebView = new WebView(getContext());
        mainWebView.setTag(-1);
        mainWebView.setDelegate(this);
        // Audio and video in pages wait for a user gesture instead of playing on load.
        mainWebView.setMediaPlaybackRequiresUserAction(true);
        // Starts with an empty frame; displayWebView sizes and places it once a page is loaded.
        ViewUtils.addSubview(scrollView, mainWebView, new Rect(0, 0, 0, 0));
    }

    /*--------------------------------------
    -   Data
    */
    public DocumentDataSource dataSource() {
        return dataSource;
    }

    /**
     * Shows the new document from its first page; null shows nothing.
     */
    public void setDataSource(DocumentDataSource dataSource) {
        // This also turns snapshotting off: after a new document the snapshotter stays idle until
        // startSnapshotting is called again.
        stopSnapshotting();
        this.dataSource = dataSource;
        if (paneManager != null) {
            paneManager.setDataSource(dataSource);
        }
        // Must be set before refreshContentSize and the navigator read it.
        numberOfPages = dataSource != null ? dataSource.numberOfPages() : 0;
        snapshotPagesTried.clear();
        removePaneViews();

        // Clearing the tag stops refreshContentSize from placing the old page and lets
        // isWebViewHidden report it hidden.
        unloadWebView(mainWebView);
        currentPageView = null;
        // Resetting to -1 makes the setPaneNumber(0) below count both pane and page as changed, so
        // page 0 is always loaded.
        setPosition(-1, -1);

        // The panes must be recounted first: setPaneNumber returns at once while numberOfPanes is
        // 0.
        refreshContentSize();
        if (navigator != null) {
            navigator.setNumberOfPages(numberOfPages);
        }
        // An empty or null document stays at pane and page -1 with nothing loaded.
        if (numberOfPages > 0) {
            setPaneNumber(0, false);
        }
    }

    public DocumentPaneManagement paneManager() {
        return paneManager;
    }

    public void setPaneManager(DocumentPaneManagement paneManager) {
        // The pane count and content size are left as they are until setDataSource or
        // layoutSubviews recounts them.
        this.paneManager = paneManager;
        if (paneManager != null) {
            paneManager.setDataSource(dataSource);
            paneManager.setImageStore(imageStore);
        }
        // The new manager may allow or forbid scrolling within the current page.
        mainWebView.setScrollEnabled(scrollEnabled && canScrollCurrentPage());
        // no redraw here: the image store and data source set next (ContentViewController.openDataSource) may still
        // be the old ones, and setDataSource lays the panes out again
    }

    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public void setImageStore(DocumentImageStore imageStore) {
        this.imageStore = imageStore;
        if (paneManager != null) {
            paneManager.setImageStore(imageStore);
        }
        // The navigator draws its thumbnails from the image store, not from the document.
        if (navigator != null) {
            navigator.setDataSource(imageStore);
        }
    }

    public void setDelegate(PagedDocControlDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The navigator follows this control's page and shows snapshots from its image store.
     */
    public void setNavigator(PagedDocControlNavigator navigator) {
        this.navigator = navigator;
        if (navigator != null) {
            // The navigator is brought up to the current state, so it can be attached at any time,
            // before or after a document is shown.
            navigator.setPageOrientation(currentOrientation);
            navigator.setDataSource(imageStore);
            navigator.setNumberOfPages(numberOfPages);
            navigator.setPageNumber(pageNumber);
        }
    }

    /*--------------------------------------
    -   Position
    */
    public int numberOfPages() {
        return numberOfPages;
    }

    public int numberOfPanes() {
        return numberOfPanes;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        setPageNumber(pageNumber, false);
    }

    /**
     * Goes to the first pane of the page; a page outside the document is ignored.
     */
    public void setPageNumber(int pageNumber, boolean animated) {
        if (dataSource == null || paneManager == null || pageNumber < 0 || pageNumber >= numberOfPages) {
            return;
        }
        // paneForPageNumber gives the page's first pane in the current orientation; this is what
        // makes the method land on a page's first pane.
        setPaneNumber(paneManager.paneForPageNumber(pageNumber, currentOrientation), animated);
    }

    public int paneNumber() {
        return paneNumber;
    }

    /**
     * Scrolls to the pane (clamped to the document) and makes its page the current one.
     */
    public void setPaneNumber(int paneNumber, boolean animated) {
        if (dataSource == null || paneManager == null || numberOfPanes == 0) {
            return;
        }
        // Clamped to the document: with 10 panes, 12 becomes 9 and -3 becomes 0.
        paneNumber = Math.max(0, Math.min(paneNumber, numberOfPanes - 1));
        scrollView.setContentOffset(offsetForPane(paneNumber), animated);
        // While an animated scroll runs, the fractional numbers follow it through
        // scrollViewDidScroll; without animation they are set here at once.
        if (!animated) {
            setFractionalPosition(paneNumber);
        }
        // The target becomes current at once, even while an animated scroll is still on its way.
        settleOnPane(paneNumber);
    }

    public float fractionalPageNumber() {
        return fractionalPageNumber;
    }

    /**
     * Scrolls to a fractional page: 2.5 is half way through page 2's panes.
     */
    public void setFractionalPageNumber(float fractionalPageNumber) {
        if (dataSource == null || paneManager == null || numberOfPages == 0) {
            return;
        }
        // The whole part picks the page and the rest scales by the page's width: for 2.5, if page
        // 2 starts at pane 5 and is 2 panes wide, the target is 5 + 0.5 * 2 = 6. Past the end,
        // 12.3 in a 10-page document keeps its 3.3 remainder and is clamped by
        // setFractionalPaneNumber.
        int page = Math.max(0, Math.min((int) Math.floor(fractionalPageNumber), numberOfPages - 1));
        int firstPane = paneManager.paneForPageNumber(page, currentOrientation);
        int width = paneManager.widthForPageNumber(page, currentOrientation);
        setFractionalPaneNumber(firstPane + (fractionalPageNumber - page) * width);
    }

    public float fractionalPaneNumber() {
        return fractionalPaneNumber;
    }

    /**
     * Scrolls to a fractional pane; the nearest pane becomes the current one.
     */
    public void setFractionalPaneNumber(float fractionalPaneNumber) {
        if (dataSource == null || paneManager == null || numberOfPanes == 0) {
            return;
        }
        // Clamped to the range from 0 to the last pane.
        fractionalPaneNumber = Math.max(0, Math.min(fractionalPaneNumber, numberOfPanes - 1));
        Size size = pageSize();
        float paneLength = paneManager.isVerticalLayout() ? size.height : size.width;
        // For example, pane 1.5 with a 400-wide control in a horizontal layout gives an x offset
        // of 600.
        Point offset = paneManager.isVerticalLayout() ? new Point(0, fractionalPaneNumber * paneLength) : new Point(fractionalPaneNumber * paneLength, 0);
        scrollView.setContentOffset(offset, false);
        setFractionalPosition(fractionalPaneNumber);
        // Math.round picks the nearest pane, rounding halves up: 1.5 becomes pane 2 and 1.4
        // becomes pane 1.
        settleOnPane(Math.round(fractionalPaneNumber));
    }

    /**
     * The pane manager's record of the current pane, to be given back to restorePosition after
     * the panes change size.
     */
    public Object savePosition() {
        // The state is taken in the current orientation; layoutSubviews saves it before the
        // orientation changes and restores it in the new one.
        return paneManager().persistentStateForPaneNumber(paneNumber(), currentOrientation);
    }

    public void restorePosition(Object position) {
        setPaneNumber(paneManager().paneFromPersistentState(position, currentOrientation), false);
    }

    public int orientationForSize(Size size) {
        return PPViewUtils.orientationForSize(size);
    }

    /*--------------------------------------
    -   Pages
    */
    public View currentPageView() {
        return currentPageView;
    }

    /**
     * Runs the script in the current page; the callback gets its result.
     */
    public void evaluateScript(String script, ValueCallback<String> callback) {
        // When no page is shown the callback is never called.
        if (currentPageView instanceof WebView) {
            ((WebView) currentPageView).evaluateJavaScriptFromString(script, callback);
        }
    }

    /**
     * A web view is hidden while it shows no page, is still loading one, or is not visible.
     */
    public boolean isWebViewHidden(WebView webView) {
        return pageOfWebView(webView) == -1 || webView.isLoading() || webView.getVisibility() != View.VISIBLE;
    }

    /**
     * Loads the current page again from the document.
     */
    public void refreshCurrentPage() {
        if (dataSource != null && pageNumber >= 0 && pageNumber < numberOfPages) {
            // This goes through loadPage, so listeners get the will-load and HTML events again and
            // the page is read afresh.
            loadPage(mainWebView, pageNumber);
        }
    }

    /**
     * Recounts the panes after page widths change, and resizes the scrolled content to match.
     */
    public void refreshContentSize() {
        // Without a data source or pane manager there are no panes, so the content size comes out
        // empty.
        numberOfPanes = (dataSource != null && paneManager != null) ? paneManager.numberOfPanesInOrientation(currentOrientation) : 0;
        Size size = pageSize();
        if (paneManager != null && paneManager.isVerticalLayout()) {
            // For example, 10 panes in a 400 by 600 control give 4000 by 600 content, or 400 by
            // 6000 when vertical.
            scrollView.setContentSize(new Size(size.width, size.height * numberOfPanes));
        } else {
            scrollView.setContentSize(new Size(size.width * numberOfPanes, size.height));
        }
        // The live page is placed over its first pane again, because a change in the widths of
        // earlier pages can move it.
        int page = pageOfWebView(mainWebView);
        if (page != -1 && paneManager != null) {
            paneManager.displayWebView(mainWebView, paneManager.paneForPageNumber(page, currentOrientation), size, currentOrientation);
        }
        updatePaneViews();
    }

    /**
     * Follows a change of size: the orientation, the pane layout and the position within the
     * document are kept in step with it.
     */
    public void layoutSubviews() {
        Size size = pageSize();
        // Zero sizes before the first measure, and repeats of the last size, change nothing.
        if (size.width <= 0 || size.height <= 0 || size.equals(lastLayoutSize)) {
            return;
        }
        lastLayoutSize = size;
        // Saved before the orientation is updated, so the state describes the old layout and
        // restorePosition maps it into the new one.
        Object position = (dataSource != null && paneNumber >= 0) ? savePosition() : null;
        int orientation = orientationForSize(size);
        if (orientation != currentOrientation) {
            currentOrientation = orientation;
            // Snapshots are kept per orientation, so every page may need rendering again.
            snapshotPagesTried.clear();
            if (navigator != null) {
                navigator.setPageOrientation(orientation);
            }
        }
        // Existing pane views are placed for the old size; updatePaneViews, called from
        // refreshContentSize, recreates them at the new offsets.
        removePaneViews();
        refreshContentSize();
        if (position != null) {
            restorePosition(position);
        }
        // Does nothing unless startSnapshotting has been called; it also ends a pause from
        // dragging.
        runSnapshotter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutSubviews();
    }

    /**
     * Gives the page web views local and database storage kept under path.
     */
    public void enableStorage(String path) {
        // Both views get the same storage, so a page rendered for a snapshot sees the same stored
        // data as the live one.
        for (WebView webView : new WebView[]{mainWebView, snapshotWebView}) {
            webView.setLocalStorageEnabled(true);
            webView.setDatabaseStorageEnabled(true, path);
        }
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    /**
     * Whether a page may scroll within itself (up and down a long page), where its pane manager
     * lets it.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
        mainWebView.setScrollEnabled(scrollEnabled && canScrollCurrentPage());
    }

    /**
     * While disabled, touches pass through this control to the views behind it.
     */
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
        mainWebView.setUserInteractionEnabled(userInteractionEnabled);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Because of the short circuit, a disabled control never passes the event on, so no child
        // sees it.
        return userInteractionEnabled && super.dispatchTouchEvent(event);
    }

    /**
     * The listener sees every touch on the pages, whichever view handles it.
     */
    public void addGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        scrollView.addGestureListener(listener);
    }

    public void destroy() {
        // After this the control cannot be used again: both web views are destroyed and the
        // delegates are dropped.
        stopSnapshotting();
        scrollView.setDelegate(null);
        navigator = null;
        delegate = null;
        removePaneViews();
        for (WebView webView : new WebView[]{mainWebView, snapshotWebView}) {
            webView.setDelegate(null);
            webView.stopLoading();
            webView.destroy();
        }
        currentPageView = null;
    }

    /*--------------------------------------
    -   Snapshots
    */
    public void startSnapshotting() {
        // runSnapshotter also clears the paused flag and the tried pages before the first page is
        // picked.
        snapshotting = true;
        runSnapshotter();
    }

    public void stopSnapshotting() {
        snapshotting = false;
        cancelSnapshot();
    }

    /**
     * Holds the snapshotter (the page being rendered is dropped) until runSnapshotter.
     */
    public void pauseSnapshotter() {
        snapshotterPaused = true;
        cancelSnapshot();
    }

    /**
     * Lets the snapshotter go on, trying again every page that has no snapshot.
     */
    public void runSnapshotter() {
        snapshotterPaused = false;
        // Clearing the tried set means pages that failed or gained no snapshot in an earlier run
        // are tried again.
        snapshotPagesTried.clear();
        snapshotNextPage();
    }

    private void cancelSnapshot() {
        // Unloading clears the tag, which lets snapshotNextPage start again; a completion for the
        // dropped page then finds a different tag and is ignored.
        if (pageOfWebView(snapshotWebView) != -1) {
            unloadWebView(snapshotWebView);
        }
    }

    /**
     * Renders the nearest page to the current one that has no snapshot yet, each page tried once
     * a run.
     */
    private void snapshotNextPage() {
        // One page at a time: nothing starts while the snapshot web view still has a page tagged.
        if (!snapshotting || snapshotterPaused || pageOfWebView(snapshotWebView) != -1
                || dataSource == null || paneManager == null || imageStore == null) {
            return;
        }
        Size size = pageSize();
        if (size.width <= 0 || size.height <= 0) {
            return;
        }
        // With no current page the search starts from page 0.
        int start = Math.max(pageNumber, 0);
        // When the pane manager snapshots the foreground page itself, the current page is skipped.
        // From page 4 the order is 5, 3, 6, 2, 7, 1 and so on; otherwise page 4 comes first.
        int first = paneManager.canTakeForegroundSnapshots() ? 1 : 0;
        for (int distance = first; distance < numberOfPages; distance++) {
            for (int page : new int[]{start + distance, start - distance}) {
                if (page >= 0 && page < numberOfPages && !snapshotPagesTried.contains(page)
                        && !paneManager.hasSnapshotsForPageNumber(page, currentOrientation)) {
                    // Marked before loading, so a page that fails or yields no snapshot is not
                    // chosen again in this run.
                    snapshotPagesTried.add(page);
                    // Only one page is started; the next follows from the completion callback or
                    // the load-failure callback.
                    loadPage(snapshotWebView, page);
                    return;
                }
            }
        }
    }

    private void takeSnapshots(final WebView webView, final boolean foreground) {
        // Page and orientation are captured now, so late callbacks report the state when the
        // snapshot began, even after a rotation.
        final int page = pageOfWebView(webView);
        final int orientation = currentOrientation;
        SnapshotProgressCallback progress = new SnapshotProgressCallback() {
            @Override
            public void run(int offset, boolean done) {
                // Each finished offset is announced to the navigator, and the pane views are
                // refreshed so a new image appears on any visible neighbouring pane.
                if (done) {
                    if (navigator != null) {
                        navigator.newImageForPageNumber(page, offset, orientation);
                    }
                    updatePaneViews();
                }
            }
        };
        SnapshotCompletionCallback completion = new SnapshotCompletionCallback() {
            @Override
            public void run(WebView snapshottedView) {
                // The web view has been unloaded or given another page since the snapshot began,
                // so the result is ignored.
                if (pageOfWebView(snapshottedView) != page) {
                    return;
                }
                if (foreground) {
                    // The live page stays loaded and its rendered event goes out; a background
                    // page is unloaded so the snapshotter is free for the next one.
                    em.sendActionsForControlEvents(0x2000000, snapshottedView);
                } else {
                    unloadWebView(snapshottedView);
                }
                snapshotNextPage();
            }
        };
        // When snapshots can't be taken (no image store, an unmeasured view, or foreground
        // snapshots not allowed), the completion runs at once, so the rendered event and the
        // snapshot chain still go on.
        boolean canSnapshot = imageStore != null && webView.getWidth() > 0 && webView.getHeight() > 0
                && (!foreground || paneManager.canTakeForegroundSnapshots());
        if (canSnapshot) {
            paneManager.takeSnapshotsForWebView(webView, pageSize(), orientation, progress, completion);
        } else {
            completion.run(webView);
        }
    }

    /*--------------------------------------
    -   Control
    */
    @Override
    public void addActionForControlEvents(Object target, String selector, int controlEvents) {
        em.addActionForControlEvents(target, selector, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String selector, int controlEvents) {
        em.removeActionForControlEvents(target, selector, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        // The control itself is the argument passed to the actions.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    /*--------------------------------------
    -   Observable
    */
    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        om.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }

    /*--------------------------------------
    -   ScrollViewDelegate
    */

    /**
     * Follows the scroll with the fractional pane and page numbers. Also called by name with no
     * scroll view.
     */
    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
        // The argument is never read; the offset comes from this control's own scroll view, so a
        // null argument works.
        Size size = pageSize();
        boolean vertical = paneManager != null && paneManager.isVerticalLayout();
        float paneLength = vertical ? size.height : size.width;
        if (paneLength <= 0 || dataSource == null) {
            return;
        }
        Point offset = this.scrollView.contentOffset();
        // For example, an x offset of 1000 with a 400-wide control gives pane 2.5.
        setFractionalPosition((vertical ? offset.y : offset.x) / paneLength);
        // Pane views follow the scroll, so the neighbours coming into view get their snapshots.
        updatePaneViews();
    }

    /**
     * No page is rendered for snapshots while the user drags.
     */
    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
        pauseSnapshotter();
    }

    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
        // When the scroll will decelerate, settling waits for scrollViewDidEndDecelerating;
        // otherwise the nearest pane is settled on now.
        if (!decelerate) {
            settleOnPane(Math.round(fractionalPaneNumber));
            runSnapshotter();
        }
    }

    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
        pauseSnapshotter();
    }

    /**
     * The pane the scroll came to rest on becomes the current one.
     */
    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
        settleOnPane(Math.round(fractionalPaneNumber));
        runSnapshotter();
    }

    /*--------------------------------------
    -   WebViewDelegate
    */

    /**
     * The current page has loaded: it is laid out in its panes, snapshotted, and announced; a
     * background page is snapshotted and the snapshotter moves on.
     */
    @Override
    public void webViewDidFinishLoad(WebView webView) {
        int page = pageOfWebView(webView);
        // A view unloaded before its load finished has tag -1 and is ignored.
        if (page == -1 || paneManager == null) {
            return;
        }
        Size size = pageSize();
        if (webView == mainWebView) {
            // The loaded event goes out before layout, so listeners see the page before it is
            // split into panes.
            em.sendActionsForControlEvents(0x1000000, webView);
            // When layoutWebView returns true, the panes are recounted and the current pane is
            // mapped onto the new layout.
            if (paneManager.layoutWebView(webView, size, currentOrientation)) {
                // The offset within the page is taken before the recount. For example, pane 7 in a
                // page starting at pane 5 is offset 2; if the page then starts at 4 and is 2 wide,
                // the offset is clamped to 1 and the pane becomes 5.
                int offset = paneNumber - paneManager.paneForPageNumber(page, currentOrientation);
                refreshContentSize();
                int firstPane = paneManager.paneForPageNumber(page, currentOrientation);
                int width = paneManager.widthForPageNumber(page, currentOrientation);
                setPaneNumber(firstPane + Math.max(0, Math.min(offset, width - 1)), false);
                em.sendActionsForControlEvents(0x4000000, webView);
            }
            // The live page is snapshotted in its own view; the rendered event is sent from the
            // completion.
            takeSnapshots(webView, true);
        } else {
            if (paneManager.layoutWebView(webView, size, currentOrientation)) {
                // A background page can change the pane count too, so the current position is kept
                // through the pane manager's saved state.
                Object position = paneNumber >= 0 ? savePosition() : null;
                refreshContentSize();
                if (position != null) {
                    restorePosition(position);
                }
            }
            takeSnapshots(webView, false);
        }
    }

    /**
     * pugpig: URLs go to the delegate's documentDidExecuteCommand, other links to
     * documentDidClickLink; a link the delegate leaves goes to its page of the document, or out
     * to the browser.
     */
    @Override
    public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType) {
        URL url = request.URL();
        if (url == null) {
            // Every path returns false, so the web view itself never navigates; all links are
            // handled here.
            return false;
        }
        if (url.getProtocol().equals("pugpig")) {
            if (delegate != null) {
                delegate.documentDidExecuteCommand(this, url);
            }
            return false;
        }
        if (delegate != null && delegate.documentDidClickLink(this, url)) {
            return false;
        }
        int page = dataSource != null ? dataSource.pageNumberForURL(url) : -1;
        if (page != -1) {
            int pane = paneManager.paneForPageNumber(page, currentOrientation);
            String fragment = url.getRef();
            // A fragment is only resolved on the current page once it has loaded, because
            // paneFromFragment reads the live main web view; when it gives -1 the page's first
            // pane is kept.
            if (fragment != null && page == pageNumber && !mainWebView.isLoading()) {
                int fragmentPane = paneManager.paneFromFragment(fragment, mainWebView, pageSize(), currentOrientation);
                if (fragmentPane != -1) {
                    pane = fragmentPane;
                }
            }
            setPaneNumber(pane, true);
        } else {
            // Links that map to no page of the document leave the viewer.
            PPBrowserHelper.openURL(url);
        }
        return false;
    }

    /**
     * The page stays as it is; a page the snapshotter could not render is skipped.
     */
    @Override
    public void webViewDidFailLoadWithError(WebView webView, Exception error) {
        int page = pageOfWebView(webView);
        PPLog.Log("PagedDocControl: page %d did not load: %s", page, error != null ? error.getMessage() : null);
        // The snapshotter is freed and moves on to the next page; a failed live page keeps its tag
        // and stays as it is.
        if (webView == snapshotWebView && page != -1) {
            unloadWebView(webView);
            snapshotNextPage();
        }
    }

    /*--------------------------------------
    -   Private
    */
    private Size pageSize() {
        // Every pane is the size of the whole control.
        return new Size(getWidth(), getHeight());
    }

    private Point offsetForPane(int pane) {
        Size size = pageSize();
        // For example, pane 3 in a 400-wide horizontal layout starts at (1200, 0).
        return paneManager.isVerticalLayout() ? new Point(0, pane * size.height) : new Point(pane * size.width, 0);
    }

    private static int pageOfWebView(WebView webView) {
        Object tag = webView.getTag();
        // A missing or non-numeric tag counts as no page.
        return tag instanceof Number ? ((Number) tag).intValue() : -1;
    }

    private boolean canScrollCurrentPage() {
        // Scrolling is allowed while there is no pane manager or no current page.
        return paneManager == null || pageNumber < 0 || paneManager.canScrollPageNumber(pageNumber, currentOrientation);
    }

    private void setFractionalPosition(float fractionalPane) {
        // Observers are told only when the value changes, and the navigator only when the
        // fractional page changes.
        if (fractionalPane != fractionalPaneNumber) {
            willChangeValueForKey("fractionalPaneNumber");
            fractionalPaneNumber = fractionalPane;
            didChangeValueForKey("fractionalPaneNumber");
        }
        // Without a pane manager, the fractional page is the fractional pane.
        float fractionalPage = paneManager != null ? paneManager.fractionalPageFromPane(fractionalPane, currentOrientation) : fractionalPane;
        if (fractionalPage != fractionalPageNumber) {
            willChangeValueForKey("fractionalPageNumber");
            fractionalPageNumber = fractionalPage;
            didChangeValueForKey("fractionalPageNumber");
            if (navigator != null) {
                navigator.setFractionalPageNumber(fractionalPage);
            }
        }
    }

    /**
     * Makes the pane current: its page is loaded into the main web view when it changes, the
     * change is announced ("paneNumber", "pageNumber") and the value-changed event (2) is sent.
     */
    private void settleOnPane(int pane) {
        if (dataSource == null || paneManager == null || numberOfPanes == 0) {
            return;
        }
        pane = Math.max(0, Math.min(pane, numberOfPanes - 1));
        int page = paneManager.pageForPaneNumber(pane, currentOrientation);
        boolean paneChanged = pane != paneNumber;
        boolean pageChanged = page != pageNumber;
        // Returns when nothing changed, so repeat calls at the end of a scroll do not reload the
        // page or send event 2 again.
        if (!paneChanged && !pageChanged) {
            return;
        }
        // Moving between panes of the same page keeps the loaded page and only updates the pane
        // number.
        if (pageChanged) {
            loadPage(mainWebView, page);
            currentPageView = mainWebView;
        }
        setPosition(pane, page);
        if (pageChanged) {
            // Updated after setPosition, because canScrollCurrentPage reads the new pageNumber.
            mainWebView.setScrollEnabled(scrollEnabled && canScrollCurrentPage());
            if (navigator != null) {
                navigator.setPageNumber(page);
            }
        }
        updatePaneViews();
        sendActionsForControlEvents(2);
    }

    private void setPosition(int pane, int page) {
        if (pane != paneNumber) {
            willChangeValueForKey("paneNumber");
            paneNumber = pane;
            didChangeValueForKey("paneNumber");
        }
        if (page != pageNumber) {
            willChangeValueForKey("pageNumber");
            pageNumber = page;
            didChangeValueForKey("pageNumber");
        }
    }

    /**
     * Reads the page's HTML from the document, lets the listeners edit it (0x400000 for the
     * current page, 0x800000 for a snapshot), and loads it at the page's URL in its panes.
     */
    private void loadPage(WebView webView, int page) {
        // Callers must have checked that dataSource and paneManager are not null.
        URL url = dataSource.urlForPageNumber(page);
        boolean foreground = webView == mainWebView;
        if (foreground) {
            em.sendActionsForControlEvents(0x100000, url);
        }
        // The page is read on the calling thread; if nothing can be read, an empty document is
        // loaded.
        byte[] data = DataUtils.dataWithContentsOfURL(url);
        StringBuilder html = new StringBuilder(data != null ? new String(data, Charset.forName("UTF-8")) : "");
        // Listeners may edit the builder in place; whatever it holds afterwards is what gets
        // loaded.
        em.sendActionsForControlEvents(foreground ? 0x400000 : 0x800000, html);

        // The tag is set before loading, so the finish and failure callbacks know which page the
        // view holds.
        webView.setTag(page);
        paneManager.displayWebView(webView, paneManager.paneForPageNumber(page, currentOrientation), pageSize(), currentOrientation);
        webView.loadHTMLString(html.toString(), url);
    }

    private static void unloadWebView(WebView webView) {
        // Clearing the tag is what marks the view empty to every other method here.
        webView.setTag(-1);
        webView.stopLoading();
    }

    /**
     * The panes next to the current one show their snapshots (the current page's own panes are
     * covered by the live web view).
     */
    private void updatePaneViews() {
        Size size = pageSize();
        // If anything needed to place snapshots is missing, or no pane is current, all pane views
        // are removed.
        if (dataSource == null || paneManager == null || imageStore == null || size.width <= 0 || size.height <= 0 || paneNumber < 0) {
            removePaneViews();
            return;
        }
        int currentPage = pageOfWebView(mainWebView);
        // The window reaches one pane past the panes on screen: at 2.5 it covers panes 1 to 4, and
        // at 3.0 panes 2 to 4.
        int firstVisible = (int) Math.floor(fractionalPaneNumber) - 1;
        int lastVisible = (int) Math.ceil(fractionalPaneNumber) + 1;

        // Views outside the window, past the end, or on the live page's panes are removed from the
        // scroll view and the map.
        Iterator<Map.Entry<Integer, ImageView>> iterator = paneViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ImageView> entry = iterator.next();
            int pane = entry.getKey();
            if (pane < firstVisible || pane > lastVisible || pane >= numberOfPanes
                    || paneManager.pageForPaneNumber(pane, currentOrientation) == currentPage) {
                PPViewUtils.removeFromSuperView(entry.getValue());
                iterator.remove();
            }
        }
        // The window is clamped to the panes that exist.
        for (int pane = Math.max(0, firstVisible); pane <= lastVisible && pane < numberOfPanes; pane++) {
            if (paneManager.pageForPaneNumber(pane, currentOrientation) == currentPage) {
                continue;
            }
            // A pane with no snapshot yet still gets a view, which stays empty until a later call
            // gives it the image.
            Bitmap snapshot = paneManager.snapshotForPaneNumber(pane, currentOrientation, 0);
            ImageView paneView = paneViews.get(pane);
            if (paneView == null) {
                paneView = new ImageView(getContext());
                paneView.setScaleType(ImageView.ScaleType.FIT_XY);
                paneViews.put(pane, paneView);
                Point origin = offsetForPane(pane);
                // A new view is placed only once; a view already in the map keeps its frame.
                ViewUtils.addSubview(scrollView, paneView, new Rect(origin.x, origin.y, size.width, size.height));
            }
            paneView.setImageBitmap(snapshot);
        }
    }

    private void removePaneViews() {
        // Every pane view is taken off the scroll view and the map is emptied.
        for (ImageView paneView : paneViews.values()) {
            PPViewUtils.removeFromSuperView(paneView);
        }
        paneViews.clear();
    }
}
