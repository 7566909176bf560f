package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Observable;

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

    protected WebView mainWebView;
    protected View currentPageView;
    protected ScrollView2D scrollView;

    protected DocumentDataSource dataSource;
    protected DocumentPaneManagement paneManager;
    protected DocumentImageStore imageStore;

    protected int pageNumber;
    protected int paneNumber;
    protected int numberOfPages;
    protected int numberOfPanes;
    protected float fractionalPageNumber;
    protected float fractionalPaneNumber;
    protected int currentOrientation;
    protected boolean scrollEnabled;

    private PagedDocControlDelegate delegate;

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
        throw new UnsupportedOperationException("unwritten");
    }

    /*--------------------------------------
    -   Data
    */
    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public void setDataSource(DocumentDataSource dataSource) {
        throw new UnsupportedOperationException("unwritten");
    }

    public DocumentPaneManagement paneManager() {
        return paneManager;
    }

    public void setPaneManager(DocumentPaneManagement paneManager) {
        throw new UnsupportedOperationException("unwritten");
    }

    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public void setImageStore(DocumentImageStore imageStore) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setDelegate(PagedDocControlDelegate delegate) {
        this.delegate = delegate;
    }

    public void setNavigator(PagedDocControlNavigator navigator) {
        throw new UnsupportedOperationException("unwritten");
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

    public void setPageNumber(int pageNumber, boolean animated) {
        throw new UnsupportedOperationException("unwritten");
    }

    public int paneNumber() {
        return paneNumber;
    }

    public void setPaneNumber(int paneNumber, boolean animated) {
        throw new UnsupportedOperationException("unwritten");
    }

    public float fractionalPageNumber() {
        return fractionalPageNumber;
    }

    public void setFractionalPageNumber(float fractionalPageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    public float fractionalPaneNumber() {
        return fractionalPaneNumber;
    }

    public void setFractionalPaneNumber(float fractionalPaneNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * The pane manager's record of the current pane, to be given back to restorePosition after
     * the panes change size.
     */
    public Object savePosition() {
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
        if (currentPageView instanceof WebView) {
            ((WebView) currentPageView).evaluateJavaScriptFromString(script, callback);
        }
    }

    public boolean isWebViewHidden(WebView webView) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void refreshCurrentPage() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void refreshContentSize() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void layoutSubviews() {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Gives the page web views local and database storage kept under path.
     */
    public void enableStorage(String path) {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void addGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void destroy() {
        throw new UnsupportedOperationException("unwritten");
    }

    /*--------------------------------------
    -   Snapshots
    */
    public void startSnapshotting() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void stopSnapshotting() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void pauseSnapshotter() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void runSnapshotter() {
        throw new UnsupportedOperationException("unwritten");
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
    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
        throw new UnsupportedOperationException("unwritten");
    }

    /*--------------------------------------
    -   WebViewDelegate
    */
    @Override
    public void webViewDidFinishLoad(WebView webView) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * pugpig: URLs go to the delegate's documentDidExecuteCommand, other links to
     * documentDidClickLink.
     */
    @Override
    public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void webViewDidFailLoadWithError(WebView webView, Exception error) {
        throw new UnsupportedOperationException("unwritten");
    }
}
