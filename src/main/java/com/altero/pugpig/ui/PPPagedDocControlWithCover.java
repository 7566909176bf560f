/*
 * Shows a document as pages in full-page mode only, and swaps to a cover image when there are no
 * pages. It keeps a set of body CSS classes to add, a set to remove and a custom data dictionary.
 * It pushes them to pages in two ways: at once into the current web view by evaluating a script,
 * and into each page's HTML as it loads, through two load-event actions registered by method name.
 * Many setters from the interface do nothing here, and observers for a few keys are ignored. The
 * cover image sits in a RelativeLayout added to the parent and is repositioned from the thumbnail
 * scale and centre on every layout pass.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashSet;

public class PPPagedDocControlWithCover extends PagedDocControlEx implements PPPagedDocControl {
    /**
     * Kept disjoint from classesToRemove: adding a class to one set removes it from the other, so
     * the last call for a class wins.
     */
    private final HashSet<String> classesToAdd = new HashSet<String>();
    private final HashSet<String> classesToRemove = new HashSet<String>();
    private Dictionary customInformationDictionary = new Dictionary();
    /**
     * Guards against registering the two load actions twice; unregisterLoadEvent clears it.
     */
    private boolean hasRegisteredForLoadEvents = false;
    private boolean zoomable = false;

    public PPPagedDocControlWithCover(Context context) {
        super(context);
        setup();
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Keys that addObserver and removeObserver quietly ignore. A null key is ignored too.
     */
    private boolean isObserverKeyNotSupported(String key) {
        return key == null || key.equals("fullPageMode") || key.equals("isChangingMode")
                || key.equals("thumbPageNumber");
    }

    private void registerLoadEvent() {
        if (!hasRegisteredForLoadEvents) {
            // The selectors are the names of the private methods below, so renaming those methods
            // breaks registration.
            addActionForControlEvents(this, "runScriptOnLoadForeground", 4194304);
            addActionForControlEvents(this, "runScriptOnLoadBackground", 8388608);
            hasRegisteredForLoadEvents = true;
        }
    }

    private void resetCoverView() {
        if (coverView() == null) {return;}

        // The parent's size serves as the screen size.
        float screenHeight = ((ViewGroup) getParent()).getHeight();
        float screenWidth = ((ViewGroup) getParent()).getWidth();
        // Example: parent 800 wide and 1000 high, thumbScale 0.4, gives thumbSize 400, width 300
        // at a 3:4 ratio, and thumbX (800-300)/2 = 250.
        float thumbSize = thumbScale() * screenHeight;

        float thumbWidth = thumbSize * 0.75f;
        float thumbX = (screenWidth - thumbWidth) * 0.5f;
        // The cover is inset from the top, less the space taken by the document buttons.
        PPTheme theme = PPTheme.currentTheme();
        float inset = theme.scaleToDisplayDensity(30) - PPTheme.currentTheme().documentButtonsSpace();

        float imageHeight = Math.round(thumbSize * 1.2f);
        // The imageHeight terms cancel, leaving screenHeight*thumbCenter + inset - thumbSize/2,
        // minus the button space on tablets. With thumbCenter 0.5 and inset 10, that is 500 + 10 -
        // 200 = 310.
        float thumbY = (screenHeight * thumbCenter()) - (imageHeight * 0.5f) + inset + imageHeight / 2.0f - (thumbSize * 0.5f) - (PPTheme.isTablet()?theme.documentButtonsSpace():0.0f);
        // Arguments are x, y, width and height, so the cover takes the thumbnail's full size.
        Rect currentThumbRect = new Rect(thumbX, thumbY, thumbWidth, thumbSize);
        ViewUtils.setViewFrame(coverView(), currentThumbRect);
    }

    private void runScriptOnLoad(StringBuilder strBufHtml, boolean isBackground) {
        Dictionary data = new Dictionary();
        // Tells the injected script whether the page is being loaded in the background.
        data.setBool(isBackground, "ppIsBackground");

        PPWebViewUtils.insertOnLoadScriptIntoHTML(
                strBufHtml,
                PPWebViewUtils.scriptWithDataDictionary(data,
                        classesToAdd,
                        classesToRemove,
                        customDataDictionary())
                );
        // The zoom markup is inserted only when zoomable, but the main web view's zoom flag is set
        // on every load, either way.
        if (zoomable) {
            PPWebViewUtils.supportZoomable(strBufHtml);
        }
        mainWebView.setZoomEnabled(zoomable);
    }

    // Used to specify selector in registering events.
    private void runScriptOnLoadBackground(StringBuilder strBufHtml) {
        runScriptOnLoad(strBufHtml, true);
    }

    private void runScriptOnLoadForeground(StringBuilder strBufHtml) {
        runScriptOnLoad(strBufHtml, false);
    }

    private void setCoverView(ImageView coverView) {
        _coverView = coverView;
    }

    private void setThumbCenter(float thumbCenter) {
        _thumbCenter = thumbCenter;
    }

    private void setThumbScale(float thumbScale) {
        _thumbScale = thumbScale;
    }

    private void setup() {
        setBackgroundColor(Color.WHITE);
        // Web local storage goes in a subfolder of the caches directory.
        String storageDir = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage");
        enableStorage(storageDir);
    }

    private float thumbCenter() {
        return _thumbCenter;
    }

    private float thumbScale() {
        return _thumbScale;
    }

    private void updateCurrentPageView() {
        // Null when no page is showing. The cast requires the current page view to be this WebView
        // type.
        WebView currentWebView = (WebView)currentPageView;
        if (currentWebView!= null) {
            Dictionary data = new Dictionary();
            // The page is already on screen, so it is marked as foreground.
            data.setBool(false, "ppIsBackground");

            currentWebView.evaluateJavaScriptFromString(
                    PPWebViewUtils.scriptWithDataDictionary(data,
                            classesToAdd,
                            classesToRemove,
                            customDataDictionary()),
                    null
            );
        }
    }

    @Override
    public int activeOrientation() {
        return currentOrientation;
    }

    @Override
    public void addBodyClass(String className) {
        // Splits on single spaces; "dark  wide" yields "dark", "" and "wide", and each one,
        // including the empty string, is stored.
        String[] classes = className.split(" ");
        for (String s : classes) {
            s = s.trim();
            classesToAdd.add(s);
            classesToRemove.remove(s);
        }
        // Registering covers pages loaded later, and the update covers the page already showing.
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public void addObserver(Object target, String keyPath, int options, Object context) {
        if (isObserverKeyNotSupported(keyPath)) {
            return ;
        }

        super.addObserver(target, keyPath, options, context);
    }

    @Override
    public ImageView coverView() {
        // Created lazily, and only once the view has a parent, so this returns null before
        // attachment. The cover's container is added to the parent as a sibling of this view.
        if (_coverView == null && getParent() != null) {
            ViewGroup parent = (ViewGroup)getParent();
            RelativeLayout pContainer = new RelativeLayout(getContext());
            parent.addView(pContainer);
            setCoverView(new ImageView(getContext()));
            pContainer.addView(coverView());
        }

        return _coverView;
    }

    @Override
    public Dictionary customDataDictionary() {
        return customInformationDictionary;
    }

    @Override
    public void destroy() {
        // Page-update monitoring is switched off before the base class tears down.
        setMonitorPageUpdates(false);
        super.destroy();
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken token, String linkRel, boolean animated) {
        // This overload casts the data source to DocumentExtendedDataSource, so it needs that
        // type. A result of -1 means no page matched.
        int pageNum = PPUniquePageToken.pageNumberForUniquePageToken(token, linkRel, (DocumentExtendedDataSource)dataSource());
        if (pageNum > -1) {
            setPageNumber(pageNum, animated);
            return true;
        }
        return false;
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        int pageNum = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        if (pageNum > -1) {
            setPageNumber(pageNum, animated);
        }
        return pageNum > -1 ;
    }

    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return this;
    }

    @Override
    public boolean isFullPageMode() {
        // Always full page; both setFullPageMode overloads do nothing.
        return true;
    }

    @Override
    public boolean isZoomable() {
        return zoomable;
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        // The cover is repositioned after every layout, so changes to the thumbnail position take
        // effect on the next pass.
        resetCoverView();
    }

    @Override
    public void releaseMemory() {
        // Nothing
    }

    @Override
    public void removeBodyClass(String className) {
        String[] classes = className.split(" ");
        for (String s : classes) {
            s = s.trim();
            classesToRemove.add(s);
            classesToAdd.remove(s);
        }
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public void removeObserver(Object target, String keyPath) {
        if (isObserverKeyNotSupported(keyPath)) {
            return;
        }

        super.removeObserver(target, keyPath);
    }

    @Override
    public void setCustomDataDictionary(Dictionary customDataDictionary) {
        // Replaces the dictionary by reference rather than merging it, then pushes it to the
        // current and future pages.
        customInformationDictionary = customDataDictionary;
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        boolean isSet = dataSource != null;
        // Monitoring is on exactly when a data source is present.
        setMonitorPageUpdates(isSet);
        super.setDataSource(dataSource);
        // Hidden when there is no data source or it has zero pages. The cover is shown exactly
        // when this view is hidden.
        setVisibility(dataSource == null || dataSource.numberOfPages() == 0? View.GONE : View.VISIBLE);
        coverView().setVisibility(getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
        layoutSubviews();
    }

    @Override
    public void setDelegate(PagedDocControlDelegate delegate) {
        super.setDelegate(delegate);
    }

    @Override
    public void setFullPageMode(boolean fullPageMode) {
        // Nothing
    }

    @Override
    public void setFullPageMode(boolean fullPageMode, boolean animated) {
        // Nothing
    }

    @Override
    public void setPageSeparation(EdgeInsets edges) {
        // Nothing
    }

    @Override
    public void setPaywall(PaywallView paywall) {
        // Nothing
    }

    @Override
    public void setShowAllPanes(boolean showAllPanes) {
        // Nothing
    }

    @Override
    public void setShowReflection(boolean showReflection) {
        // Nothing
    }

    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        // Example: top 0.2 and bottom 0.6 give scale 0.4 and centre 0.4. abs makes the order of
        // the arguments irrelevant.
        setThumbScale(Math.abs(top - bottom));
        setThumbCenter((top + bottom) * 0.5f);
    }

    @Override
    public void setZoomable(boolean isZoomable) {
        zoomable = isZoomable;
        // Turning zoom off does not unregister; later loads then just disable zoom on the main web
        // view.
        if (isZoomable) {
            registerLoadEvent();
        }
    }

    @Override
    public float thumbPageNumber() {
        // Returns the current page number as a float.
        return pageNumber();
    }

    @Override
    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
    }

    @Override
    public void unregisterLoadEvent() {
        if (hasRegisteredForLoadEvents) {
            removeActionForControlEvents(this, "runScriptOnLoadForeground", 4194304);
            removeActionForControlEvents(this, "runScriptOnLoadBackground", 8388608);
            hasRegisteredForLoadEvents = false;
        }
    }

    @Override
    public void updateActiveOrientation() {
        // Orientation is derived from the view's current width and height.
        currentOrientation = orientationForSize(new Size(getWidth(), getHeight()));
    }

    /**
     * Written only through the private setters above, and read by resetCoverView and coverView.
     */
    private ImageView _coverView;
    private float _thumbCenter;
    private float _thumbScale;
}
