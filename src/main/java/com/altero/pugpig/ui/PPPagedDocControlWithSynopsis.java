/*
 * Combines a full-page document reader (PagedDocControlEx) with a scrolling strip of page
 * thumbnails (PPPagedDocThumbnailControl) in one RelativeLayout, and switches between two modes:
 * full page, where the inner control fills the view at scale 1 and takes input, and synopsis,
 * where the inner control is shrunk to thumbnail height and centred over the current pane. Changes
 * observed on both children come back through observeValueForKeyPath and are published again with
 * will/didChangeValueForKey pairs from this control's own ObservationManager. Taps on the strip
 * zoom a view up to full page with a ZoomAnimation, and a delayed Handler callback finishes the
 * switch. Layout depends on thumbScale and thumbCenter, which setThumbnailPositionWithTop must
 * supply. Body classes and a custom data dictionary are turned into script, added to each page's
 * HTML as it loads and also run at once in the current page.
 */
package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashSet;

/**
 * Most PPPagedDocControl calls are forwarded to the inner control. The synopsis geometry and the
 * view being zoomed are kept here.
 */
public class PPPagedDocControlWithSynopsis extends RelativeLayout
        implements PPPagedDocControl {

    /**
     * Created in setupControl. Most methods dereference it without a null check, so they fail in
     * edit mode, where setupControl returns before creating it.
     */
    private PagedDocControlEx _pageControl;

    //! The size that was last used to perform the layout.
    private Size lastLayoutSize;
    /**
     * Last page number this control announced as "pageNumber". It starts at -1, so the first
     * matching setPageNumber still fires a notification even when the inner control is already on
     * page 0.
     */
    private int pageNumber = -1;

    /**
     * Set only from Math.round results in observeValueForKeyPath, so it always holds a whole
     * number despite the float type.
     */
    private float thumbPageNumber;

    /**
     * Only updated by setCurrentThumb, which ignores values outside 0 to numberOfThumbs minus 1.
     * It starts at 0.
     */
    private int currentThumb;

    // ----------------------------------------------------------------------
    // These properties are used to layout the smaller thumbnails and the
    // regular page control (this) views correctly.
    private float yOffset = 0;

    /**
     * Fraction of this view's height at which the thumbnail strip is centred. It is the midpoint
     * of the values given to setThumbnailPositionWithTop.
     */
    private float thumbCenter;
    /**
     * Fraction of this view's size used for one thumbnail page. While it is 0, layoutSubviews
     * stops right after setting the strip's visibility.
     */
    private float thumbScale;

    /**
     * When false, fullPageModeRules forces full page whenever a data source with pages exists, and
     * layoutSubviews hides the thumbnail strip.
     */
    private boolean showSynopsis = true;

    /**
     * Colour passed to setBackgroundColor. It is applied to the inner control, its scroll view and
     * its web view, while this view itself stays transparent.
     */
    private int _contentBackgroundColor;

    /**
     * Also installed as the inner control's navigator in setupControl.
     */
    private PPPagedDocThumbnailControl thumbnailControl;
    /**
     * Framed by resetCoverView. It is hidden when the data source has pages and shown 200 ms after
     * a layout pass that finds none.
     */
    private ImageView coverView;

    /**
     * A new ImageView each time updateReflectionView runs. It sits below the shrunk page and is
     * hidden while a mode change is in progress.
     */
    private ImageView reflectionView;
    /**
     * Changed only through setIsChangingMode, which also notifies observers of "isChangingMode".
     */
    private boolean isChangingMode;

    /**
     * View that is zoomed to full page: either the inner control itself or a temporary ImageView
     * of a tapped thumbnail. While it is non-null, taps are ignored and isFullPageMode is false.
     */
    private View _pinchedView;


    /**
     * Backs addObserver, removeObserver and the will/did change calls, so observers of this
     * control are notified only through it.
     */
    private final Observable.ObservationManager om = new Observable.ObservationManager(
            this);


    /**
     * Class names to add to the page body. addBodyClass and removeBodyClass move a name between
     * this set and classesToRemove, so a name is never in both.
     */
    private final HashSet<String> classesToAdd = new HashSet<String>();
    private final HashSet<String> classesToRemove = new HashSet<String>();

    /**
     * Replaced wholesale by setCustomDataDictionary and sent into every page script.
     */
    private Dictionary customInformationDictionary = new Dictionary();

    /**
     * The flag ensures the two load actions are registered at most once. zoomable is read each
     * time a page script is built.
     */
    private boolean hasRegisteredForLoadEvents = false,
    zoomable = false;


    /**
     * All three constructors run setupControl after the superclass constructor, so the child views
     * exist before any method of this class is called.
     */
    public PPPagedDocControlWithSynopsis(Context context) {
        super(context);
        setupControl();
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupControl();
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupControl();
    }

    private void setupControl() {
        // In a layout editor preview, only the application is initialised. No child views are
        // created.
        if (this.isInEditMode()) {
            Application.initialiseInEditModeForView(this);
            return;
        }

        yOffset = PPTheme.currentTheme().scaleToDisplayDensity(30.0f)
                - PPTheme.currentTheme().documentButtonsSpace();

        // The inner control gets local storage under a "WebViewLocalStorage" folder in the caches
        // directory.
        setPageControl(new PagedDocControlEx(getContext()));
        innerPagedDocControlEx().enableStorage(
                StringUtils.stringByAppendingPathComponent(
                        FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));

        setCoverView(new ImageView(getContext()));
        setThumbnailControl(new PPPagedDocThumbnailControl(getContext()));
        thumbnailControl().setShowAllPanes(true);

        // The thumbnail strip acts as the inner control's navigator, and both start with all panes
        // shown.
        innerPagedDocControlEx().setNavigator(thumbnailControl());
        innerPagedDocControlEx().setBackgroundColor(Color.WHITE);
        // Input stays off until resetPageControl or a switch to full page turns it on.
        innerPagedDocControlEx().setUserInteractionEnabled(false);

        // Scale the page control down for the initial load.
        innerPagedDocControlEx().setScaleX(0.01f);
        // At 0.01 the scale is not 1, so isFullPageMode is false. The first layout with a new size
        // then treats the control as a thumbnail and scales it to the thumbnail height.
        innerPagedDocControlEx().setScaleY(0.01f);

        // Only confirmed single taps go to tapHandler. Double taps do not count as single taps
        // here.
        thumbnailControl().addGestureListener(
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return tapHandler(e);
                    }

                });

        // Each change reported by these four observations arrives in observeValueForKeyPath.
        thumbnailControl().addObserver(this, "fractionalThumbNumber", 0, null);
        innerPagedDocControlEx().addObserver(this, "paneNumber", 0, null);
        innerPagedDocControlEx().addObserver(this, "pageNumber", 0, null);
        innerPagedDocControlEx().addObserver(this, "fractionalPageNumber",
                0, null);

        // Makes the inner control call layoutSubviews on this control for control event 2.
        innerPagedDocControlEx().addActionForControlEvents(this,
                "layoutSubviews", 2);

        // Children are added in this order so that the inner control draws over the thumbnails and
        // the cover view over both.
        addView(thumbnailControl());
        addView(innerPagedDocControlEx());
        addView(coverView());

        // This goes through the overridden setBackgroundColor, so this view becomes transparent
        // and the inner control gets white.
        setBackgroundColor(Color.WHITE);

        // A zero size makes the first layoutSubviews pass treat the size as changed.
        lastLayoutSize = new Size(0, 0);
    }

    @Override
    public void releaseMemory() {
        // Releases the inner control's image store and the thumbnail strip's memory. Each is
        // skipped when missing.
        if (innerPagedDocControlEx() != null && innerPagedDocControlEx().imageStore() != null) {
            innerPagedDocControlEx().imageStore().releaseMemory();
        }

        if (thumbnailControl() != null) {
            thumbnailControl().releaseMemory();
        }
    }

    /**
     * Despite its name, it stops snapshotting and restarts it at once when the inner control has a
     * data source with at least one page. With no data source or zero pages, snapshotting stays
     * stopped.
     */
    private void suspendSnapshotting() {
        innerPagedDocControlEx().stopSnapshotting();

        if (innerPagedDocControlEx().dataSource() != null) {
            if (innerPagedDocControlEx().numberOfPages() > 0) {
                innerPagedDocControlEx().startSnapshotting();
            }
        }

    }

    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return this._pageControl;
    }

    private void setPageControl(PagedDocControlEx pageControl) {
        this._pageControl = pageControl;
    }

    /**
     * Used by the delayed end of an animated mode switch, so it does not reposition a control that
     * no longer has a scroll view.
     */
    private boolean isPageControlValid() {
        return this._pageControl != null && this._pageControl.scrollView != null;
    }

    private PPPagedDocThumbnailControl thumbnailControl() {
        return thumbnailControl;
    }

    private void setThumbnailControl(
            PPPagedDocThumbnailControl thumbnailControl) {
        this.thumbnailControl = thumbnailControl;
    }

    @Override
    public ImageView coverView() {
        return coverView;
    }

    private void setCoverView(ImageView coverView) {
        this.coverView = coverView;
    }

    private int contentBackgroundColor() {
        return _contentBackgroundColor;
    }

    private ImageView reflectionView() {
        return reflectionView;
    }

    private void setReflectionView(ImageView reflectionView) {
        this.reflectionView = reflectionView;
    }

    private View pinchedView() {
        return _pinchedView;
    }

    private void setPinchedView(View pinchedView) {
        this._pinchedView = pinchedView;
    }

    private boolean isChangingMode() {
        return isChangingMode;
    }

    // ----------------------------------------------------------------------

    /**
     * Returns the pane number fractionally.  The pane number given by
     * paneNumber() is integral.  The fractional pane number is updated as
     * the document scrolls between panes.
     *
     * @return the fractional pane number
     */
    @Override
    public float
    fractionalPaneNumber() {
        return innerPagedDocControlEx().fractionalPaneNumber;
    }

    /**
     * Returns the mode actually applied. With no data source or zero pages it returns false for
     * any request. With synopsis off and pages present it returns true even when false was asked
     * for. Otherwise it returns the request.
     */
    private boolean fullPageModeRules(boolean fullPage) {
        // There are conditions where the fullPageMode property is not allowed to override
        // the requested setting.
        if (this.dataSource() == null || this.dataSource().numberOfPages() == 0) {
            return false;
        }

        // Without a synopsis the control always stays in full page mode.
        return (!showSynopsis && this.dataSource() != null) || fullPage;

    }

    @Override
    public void initFontSizeFromUserDefaults() {
        innerPagedDocControlEx().initFontSizeFromUserDefaults();
    }

    // ----------------------------------------------------------------------

    // This is the mode provided by this control as understood by its user.  It is
    // the best indication of the state.

    public boolean fullPageMode() {
        // Same value as isFullPageMode.
        return isFullPageMode();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void androidPagedDocControlZoomBug(boolean enabled) {
        // Below KitKat, the main web view is hidden in synopsis mode and shown in full page mode.
        // From KitKat on, nothing changes. Only the non-animated setFullPageMode calls this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                && innerPagedDocControlEx() != null
                && innerPagedDocControlEx().mainWebView != null) {
            innerPagedDocControlEx().mainWebView.setVisibility(enabled ? VISIBLE : INVISIBLE);
        }
    }

    private void refreshPagedDocControlForLegacyAndroid() {
        // Below KitKat, schedules scrollViewDidScroll on the inner control after a 2.0 delay.
        // destroy cancels a pending call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            PPDispatchUtils.performNewSelectorAfterDelay(this.innerPagedDocControlEx(),
                    "scrollViewDidScroll", null, 2.0);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setFullPageMode(final boolean fullPageMode, boolean animated) {
        if (!animated || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Without animation, or before KitKat, switch modes directly.
            setFullPageMode(fullPageMode);
            return;
        }

        // Nothing happens when already in the requested mode, unless tapHandler has set a pinched
        // view that still needs zooming.
        if (fullPageMode == isFullPageMode() && pinchedView() == null) {
            return;
        }

        // The applied mode can differ from the request, for example true when the synopsis is
        // turned off.
        final boolean fullPage = fullPageModeRules(fullPageMode);

        // The matching didChangeValueForKey fires in the delayed runnable, so observers see the
        // pair span the whole animation.
        this.willChangeValueForKey("fullPageMode");

        // With no thumbnail image prepared by tapHandler, the inner control itself is animated.
        if (this.pinchedView() == null) {
            setPinchedView(this.innerPagedDocControlEx());
        }

        // Input stays off for the animation. The runnable turns it back on only when the result is
        // full page.
        innerPagedDocControlEx().setUserInteractionEnabled(false);
        setIsChangingMode(true);

        // The reflection is rebuilt only when moving into synopsis mode, before the shrink starts.
        if (!fullPage) {
            this.updateReflectionView();
        }

        float scaleTo = 1.0f;
        Point center;
        if (fullPage) {
            center = new Point(this.getWidth() * 0.5f, this.getHeight() * 0.5f);
        } else {
            final int height = this.innerPagedDocControlEx().getHeight();
            // The synopsis scale is the thumbnail page height over the inner control's height. A
            // zero height keeps scale 1 rather than dividing by zero.
            if (height != 0) {
                scaleTo = thumbnailControl().pageSize().height / height;
            }

            // The synopsis target is the view's horizontal middle and its vertical middle moved
            // down by yOffset.
            center = new Point(this.getWidth() * 0.5f,
                    (this.getHeight() * 0.5f) + yOffset);
        }

        // In full page the thumbnail strip and its children are hidden from accessibility
        // services. In synopsis the inner control is hidden instead.
        if (thumbnailControl() != null) {
            thumbnailControl().setImportantForAccessibility(
                    fullPage ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        if (innerPagedDocControlEx() != null) {
            innerPagedDocControlEx().setImportantForAccessibility(
                    !fullPage ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        final PPAnimation.ZoomAnimation zoomAnimation = new PPAnimation.ZoomAnimation(pinchedView(),
                scaleTo, center);
        zoomAnimation.setDuration(500);

        // The switch is finished by a runnable posted on this Handler after the animation's
        // duration, not by an animation listener.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With an invalid page control, the repositioning is skipped, but the pinched
                // view, input, mode flag and notification are still cleared.
                if (isPageControlValid()) {

                    // When a thumbnail image was zoomed, it is removed from the view tree and the
                    // inner control jumps to the thumbnail's pane behind it.
                    if (pinchedView() != innerPagedDocControlEx()) {
                        if (pinchedView() != null) {
                            PPViewUtils.removeFromSuperView(pinchedView());
                        }
                        setPaneNumber(thumbnailControl()
                                .paneNumber());
                    }

                    // Full page restores the inner control's scale and centre and repositions the
                    // strip. Synopsis makes the strip follow the inner control's pane.
                    if (fullPage) {
                        resetPageControl();
                        thumbnailControl().repositionContent();
                    } else {
                        thumbnailControl().setPaneNumber(
                                innerPagedDocControlEx().paneNumber());
                    }
                }

                // Cleared before didChangeValueForKey, because isFullPageMode is false while a
                // pinched view is set, and observers would otherwise read the old mode.
                setPinchedView(null);

                innerPagedDocControlEx().setUserInteractionEnabled(fullPage);

                setIsChangingMode(false);

                didChangeValueForKey("fullPageMode");

            }
        }, zoomAnimation.getDuration());

        // The animation starts only after the finishing runnable has been scheduled.
        this.pinchedView().startAnimation(zoomAnimation);

    }

    // ----------------------------------------------------------------------

    /**
     * Switches between full page mode and the synopsis without animation.
     *
     * @param fullPage the full page mode
     */
    @Override
    public void setFullPageMode(boolean fullPage) {
        // The applied mode may differ from the argument. Every later step uses the adjusted value.
        fullPage = fullPageModeRules(fullPage);

        this.willChangeValueForKey("fullPageMode");

        androidPagedDocControlZoomBug(fullPage);

        if (thumbnailControl() != null) {
            thumbnailControl().setImportantForAccessibility(
                    fullPage ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        if (innerPagedDocControlEx() != null) {
            // The accessibility split matches the animated path: whichever of the two children is
            // not in use is hidden with its descendants.
            innerPagedDocControlEx().setImportantForAccessibility(
                    fullPage ? IMPORTANT_FOR_ACCESSIBILITY_YES
                    : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        if (fullPage) {

            resetPageControl();
            thumbnailControl().repositionContent();

        } else {

            float scaleTo = 1.0f;

            // Same scale rule as the animated path: thumbnail page height over inner control
            // height, or 1 when the height is 0.
            final int height = this.innerPagedDocControlEx().getHeight();
            if (height != 0) {
                scaleTo = thumbnailControl().pageSize().height / height;
            }

            this.innerPagedDocControlEx().setScaleX(scaleTo);
            this.innerPagedDocControlEx().setScaleY(scaleTo);

            // The shrunk page is centred over the strip's current thumb, with the position
            // computed relative to this view.
            Point center = thumbnailControl().centerForThumbNumber(
                    thumbnailControl().thumbNumber(), this);
            PPViewUtils.setCenter(this.innerPagedDocControlEx(), center);
            thumbnailControl().setPaneNumber(
                    this.innerPagedDocControlEx().paneNumber()
            );

        }

        // If a thumbnail image was the pinched view, it is removed, and the inner control is moved
        // to the strip's pane when a data source exists.
        if (pinchedView() != this.innerPagedDocControlEx()) {

            if (this.pinchedView() != null) {
                PPViewUtils.removeFromSuperView(this.pinchedView());
            }

            if (this.dataSource() != null) {
                this.setPaneNumber(thumbnailControl().paneNumber());
            }
        }

        // Cleared before the notification so isFullPageMode already reports the new mode to
        // observers.
        this.setPinchedView(null);

        this.innerPagedDocControlEx().setUserInteractionEnabled(fullPage);

        didChangeValueForKey("fullPageMode");

    }

    private void setIsChangingMode(boolean isChangingMode) {
        // Repeated calls with the same value do nothing and send no notification. The reflection
        // is GONE while a change is in progress.
        if (isChangingMode != this.isChangingMode) {
            willChangeValueForKey("isChangingMode");
            this.isChangingMode = isChangingMode;
            if (this.reflectionView() != null) {
                this.reflectionView().setVisibility(isChangingMode ? GONE : VISIBLE);
            }
            didChangeValueForKey("isChangingMode");
        }
    }

    // ----------------------------------------------------------------------

    @Override
    public boolean isFullPageMode() {

        // All three conditions must hold. Just after setupControl the scale is 0.01, so this is
        // false. After resetPageControl with a data source and no pinch it is true. Without a data
        // source it is false in every case.
        return pinchedView() == null
                && (innerPagedDocControlEx().getMatrix().isIdentity() || innerPagedDocControlEx().getScaleX() == 1.0f)
                && innerPagedDocControlEx().dataSource() != null;

    }

    @Override
    public boolean isZoomable() {
        return zoomable;
    }

    // ----------------------------------------------------------------------

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        // The observation methods below all delegate to the ObservationManager created with this
        // control.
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

    // ----------------------------------------------------------------------

    /**
     * Go to a specific page with an animation controlled by the
     * {@code animated:} .
     *
     * @param pageNumber the page number
     * @param animated   the animated
     */
    @Override
    public void setPageNumber(int pageNumber, boolean animated) {

        final PagedDocControlEx pagedDocControlEx = this.innerPagedDocControlEx();

        // If the inner control is on another page, it is moved there, and this control updates
        // only when that change is observed. Tracing it: the inner control reports "pageNumber",
        // observeValueForKeyPath calls setPageNumber(int), and this method runs again with equal
        // pages, taking the else branch.
        if (pagedDocControlEx.pageNumber != pageNumber) {
            pagedDocControlEx.setPageNumber(pageNumber, animated);
        } else if (this.pageNumber != pageNumber) {

            this.willChangeValueForKey("pageNumber");
            this.pageNumber = pageNumber;

            // In full page mode the thumbnail strip keeps following the page being read.
            if (this.isFullPageMode()) {
                thumbnailControl().setPaneNumber(pagedDocControlEx.paneNumber());
                thumbnailControl().repositionContent();
            }

            this.didChangeValueForKey("pageNumber");

        }
    }

    @Override
    public void setPageNumber(int pageNumber) {
        // Pages at or beyond numberOfPages, or any page with no data source, are dropped silently.
        // With 5 pages, 4 is accepted and 5 is ignored. Negative numbers pass this check.
        if (this.dataSource() != null && this.dataSource().numberOfPages() > pageNumber) {
            this.setPageNumber(pageNumber, false);
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Go to pane.
     *
     * @param paneNumber the pane number
     */
    private void setPaneNumber(int paneNumber) {
        // Moves to the pane without animation.
        this.setPaneNumber(paneNumber, false);
    }

    // ----------------------------------------------------------------------
    // Goes to the pane if it exists; an unchanged pane refreshes the
    // thumbnail control instead.

    private void setPaneNumber(int paneNumber, boolean animated) {

        // Without a data source, neither the inner control nor the strip changes.
        if (innerPagedDocControlEx().dataSource() == null)
            return;

        // Negative panes are clamped, so -3 becomes pane 0.
        paneNumber = paneNumber < 0 ? 0 : paneNumber;

        PagedDocControlEx pagedDocControlEx = innerPagedDocControlEx();

        if (pagedDocControlEx.paneNumber != paneNumber) {

            if (paneNumber >= 0) {

                // Only panes below numberOfPanes are forwarded. With 10 panes, pane 12 is ignored
                // without a notification.
                if (this.dataSource() != null
                        && pagedDocControlEx.numberOfPanes() > paneNumber) {

                    pagedDocControlEx.setPaneNumber(paneNumber, animated);

                }
            }

        } else {

            // When the pane is unchanged, the strip gets the current pane count and pane,
            // repositions, and observers are notified.
            this.willChangeValueForKey("paneNumber");

            this.thumbnailControl().setNumberOfPanes(pagedDocControlEx.numberOfPanes());
            this.thumbnailControl().setPaneNumber(pagedDocControlEx.paneNumber());
            this.thumbnailControl().repositionContent();

            this.didChangeValueForKey("paneNumber");

        }
    }

    // ----------------------------------------------------------------------

    private void setContentBackgroundColor(int colour) {
        this._contentBackgroundColor = colour;
    }

    // ----------------------------------------------------------------------

    /**
     * Reset and reposition this control.
     */
    private void resetPageControl() {

        // Puts the inner control back at the view's middle at full scale and turns input back on.
        Point center = new Point(getWidth() / 2, getHeight() / 2);

        PPViewUtils.setCenter(innerPagedDocControlEx(), center);
        innerPagedDocControlEx().getMatrix().reset();
        innerPagedDocControlEx().setScaleX(1.0f);
        innerPagedDocControlEx().setScaleY(1.0f);
        innerPagedDocControlEx().setUserInteractionEnabled(true);

    }

    private void resetCoverView() {

        // The cover's scale is reset before its frame is set, so the frame is not applied to a
        // scaled view.
        coverView().setScaleX(1.0f);
        coverView().setScaleY(1.0f);

        // The cover is sized with a 3:4 ratio. For a 800 by 1000 view and thumbScale 0.4, it is
        // 400 high, 300 wide, and 250 from the left.
        final float height = getHeight() * thumbScale, width = height * 0.75f, leftOffset = (getWidth() - width) * 0.5f;

        final PPTheme theme = PPTheme.currentTheme();

        // The cover is vertically centred on the thumbnail strip. On tablets it is raised by the
        // theme's documentButtonsSpace.
        final float topOffset = thumbnailControl().getTop()
                + (thumbnailControl().getHeight() / 2.0f) - (0.5f * height)
                - (PPTheme.isTablet() ? theme.documentButtonsSpace() : 0);

        final Rect coverViewFrame = new Rect(leftOffset, topOffset, width,
                height);

        ViewUtils.setViewFrame(coverView(), coverViewFrame);

    }

    // ----------------------------------------------------------------------

    private float thumbCenter() {
        return thumbCenter;
    }

    // ----------------------------------------------------------------------

    private float thumbScale() {
        return thumbScale;
    }

    private void setFractionalPaneNumber(float fractionalPaneNumber) {
        // A new value is passed to the inner control, whose own change then comes back through
        // observation. An equal value still sends an empty will/did pair, so observers of this
        // control are notified.
        if (innerPagedDocControlEx().fractionalPaneNumber() != fractionalPaneNumber) {
            innerPagedDocControlEx().setFractionalPaneNumber(fractionalPaneNumber);
        } else {
            this.willChangeValueForKey("fractionalPaneNumber");
            this.didChangeValueForKey("fractionalPaneNumber");
        }
    }

    private void setFractionalPageNumber(float fractionalPageNumber) {
        // Same pattern as setFractionalPaneNumber: it forwards a new value, or sends a will/did
        // pair for an equal one.
        if (innerPagedDocControlEx().fractionalPageNumber() != fractionalPageNumber) {
            innerPagedDocControlEx().setFractionalPageNumber(fractionalPageNumber);
        } else {
            this.willChangeValueForKey("fractionalPageNumber");
            this.didChangeValueForKey("fractionalPageNumber");
        }
    }

    // ----------------------------------------------------------------------

    private void setCurrentThumb(int currentThumb) {
        if (currentThumb != this.currentThumb) {
            // Out-of-range thumbs are ignored. With 8 thumbs, 8 and -1 leave the current value
            // unchanged.
            if (currentThumb >= 0 && currentThumb < thumbnailControl().numberOfThumbs()) {
                this.currentThumb = currentThumb;
            }
        }
    }

    // ----------------------------------------------------------------------

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change,
                                       Object context) {

        // Observations from the thumbnail strip and the inner control are told apart by identity.
        // Key paths from other objects are ignored.
        if (object == thumbnailControl()) {

            if (keyPath.equals("fractionalThumbNumber")) {

                // In synopsis mode, scrolling the strip schedules a page sync 0.2 later and keeps
                // the shrunk page over its pane as the strip moves.
                if (this.isFullPageMode() == false) {

                    PPDispatchUtils.performNewSelectorAfterDelay(this,
                            "setPageNumberFromThumbnailPage", null, 0.2f);

                    Point center = thumbnailControl().centerForPaneNumber(
                            innerPagedDocControlEx().paneNumber(), this);
                    // The same yOffset shift used in layoutSubviews, so the page stays where
                    // layout put it.
                    center.y += yOffset;

                    PPViewUtils.setCenter(innerPagedDocControlEx(), center);

                    if (this.reflectionView() != null) {
                        // The reflection sits directly under the page. For a page 400 high and a
                        // reflection 100 high, its centre is 250 lower, so its top meets the
                        // page's bottom edge.
                        center.y += ((thumbnailControl().pageSize().height + this.reflectionView()
                                .getHeight()) * 0.5f);
                        PPViewUtils.setCenter(this.reflectionView(), center);
                    }

                }

                // Both values are rounded to the nearest whole number, so 2.5 and above become 3.
                this.setCurrentThumb(Math.round(thumbnailControl().fractionalThumbNumber()));
                this.setThumbPageNumber(Math.round(thumbnailControl().fractionalPageNumber()));

                // Snapshotting is stopped and restarted on every strip movement.
                suspendSnapshotting();
            }

        } else if (object == innerPagedDocControlEx()) {

            // Each inner control change is passed to the matching setter here. An unchanged value
            // makes that setter notify this control's observers instead of forwarding.
            switch (keyPath) {
                case "paneNumber":
                    this.setPaneNumber(innerPagedDocControlEx().paneNumber());
                    break;
                case "pageNumber":
                    this.setPageNumber(innerPagedDocControlEx().pageNumber());
                    break;
                case "fractionalPaneNumber":
                    this.setFractionalPaneNumber(innerPagedDocControlEx().fractionalPaneNumber());
                    break;
                case "fractionalPageNumber":
                    this.setFractionalPageNumber(innerPagedDocControlEx().fractionalPageNumber());
                    break;
            }

        }

    }

    // ----------------------------------------------------------------------
    // The tap handler works out which thumbnail was tapped on and zooms it
    // (or the page control itself) up to full page.  For other thumbnails an
    // image view of the thumbnail is added and animated instead.

    private boolean tapHandler(MotionEvent e) {

        // The event's coordinates are taken as relative to the thumbnail strip, so the strip's Y
        // is added to move the point into this view's space. X is used unchanged.
        final Point touchPoint = new Point(e.getX(), e.getY()
                + thumbnailControl().getY());

        final int aThumbNumber = thumbnailControl().thumbNumberForPoint(touchPoint, this);

        // No thumbnail has been tapped, or a zoom is already in progress
        if (aThumbNumber == -1 || pinchedView() != null) {
            return false;
        }

        // A tap inside the rectangle that PPViewUtils.bounds gives for the inner control zooms the
        // inner control itself.
        if (PPViewUtils.rectContainsPoint(
                PPViewUtils.bounds(innerPagedDocControlEx()), touchPoint)) {
            setPinchedView(innerPagedDocControlEx());

        } else {

            // For any other thumb, that thumb is selected and an image of it is added on top as
            // the view to zoom.
            thumbnailControl().setThumbNumber(aThumbNumber);
            setPinchedView(thumbnailForCurrentPage());
            this.addView(pinchedView());
        }

        // Returning true marks the tap as handled.
        this.setFullPageMode(true, true);
        return true;
    }

    // ----------------------------------------------------------------------

    private void setPageNumberFromThumbnailPage() {
        // Runs by name after a delay set in observeValueForKeyPath, so it checks that both child
        // controls still exist.
        if (thumbnailControl == null || _pageControl == null) {
            return;
        }
        // With no data source, -1 is passed, and setPageNumber(int) drops it because there is no
        // data source.
        this.setPageNumber(this.dataSource() == null ? -1 : Math.round(thumbnailControl()
                .fractionalPageNumber()));
    }

    private boolean showReflection() {
        return thumbnailControl().showReflection();
    }

    // ----------------------------------------------------------------------
    // Recreate the reflection view and place it below the current pane.

    private void updateReflectionView() {

        // When the strip does not show reflections, any existing reflection view is left as it is.
        if (!this.showReflection()) {
            return;
        }

        // The old view is removed before a new one is added, so only one reflection view is
        // attached at a time.
        if (this.reflectionView() != null) {
            PPViewUtils.removeFromSuperView(this.reflectionView());
        }

        this.setReflectionView(new ImageView(this.getContext()));
        this.addView(this.reflectionView());

        Point reflectionViewCenterPoint = thumbnailControl().centerForPaneNumber(
                innerPagedDocControlEx().paneNumber(), this);

        // The reflection centre is the pane's centre lowered by half the page height plus half the
        // reflection height, plus yOffset.
        reflectionViewCenterPoint.y += ((thumbnailControl().pageSize().height + this
                .reflectionView().getHeight()) * 0.5f)
                + yOffset;

        PPViewUtils.setCenter(this.reflectionView(), reflectionViewCenterPoint);
        // Stays invisible if created during a mode change.
        this.reflectionView().setVisibility(this.isChangingMode() ? INVISIBLE : VISIBLE);

    }

    // ----------------------------------------------------------------------
    // Builds an image view of the current thumbnail, placed over it and scaled
    // down, for the tap zoom animation.

    private ImageView thumbnailForCurrentPage() {

        final Bitmap image = thumbnailControl().imageForCurrentThumb();

        ImageView imageView = new ImageView(getContext());
        // The image view is framed at the full view size and then scaled by thumbScale. It starts
        // the size of a thumbnail, and the zoom animation grows it back to full size.
        ViewUtils.setViewFrame(imageView, new Rect(0, 0, this.getWidth(), this.getHeight()));

        // When the strip has no image for the current thumb, a plain white view is used instead.
        if (image != null) {
            imageView.setImageBitmap(image);
        } else {
            imageView.setBackgroundColor(Color.WHITE);
        }

        final Point thumbnailCenter = thumbnailControl().centerForThumbNumber(
                thumbnailControl().thumbNumber(), this);
        thumbnailCenter.y += yOffset;

        PPViewUtils.setCenter(imageView, thumbnailCenter);

        imageView.setScaleX(thumbScale());
        imageView.setScaleY(thumbScale());

        return imageView;

    }

    // ----------------------------------------------------------------------

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child views are laid out by the superclass only when a data source exists, while
        // layoutSubviews runs on every pass.
        if (this.dataSource() != null) {
            super.onLayout(changed, left, top, right, bottom);
        }
        layoutSubviews();
    }

    @Override
    public void layoutSubviews() {
        // The strip is visible only with synopsis on and a data source that has pages.
        this.thumbnailControl.setHidden(this.showSynopsis
                && this.dataSource() != null
                && this.dataSource().numberOfPages() != 0 ? false : true);

        if (thumbScale() == 0.0f) {
            return;
        }

        Size size = new Size(this.getWidth(), this.getHeight());

        // The thumbnail frame and the page scale are recomputed only when the view size differs
        // from the last recorded one.
        boolean sizeChanged = !size.equals(lastLayoutSize);

        if (sizeChanged) {

            // Resize and reposition the thumbailControl without animation.
            thumbnailControl.setPageSize(new Size(Math.round(size.width
                    * thumbScale()), Math.round(size.height * thumbScale())));

            thumbnailControl.setPageOrientation(this.innerPagedDocControlEx()
                    .orientationForSize(size));

            // The strip is 1.2 times the page height, for example 480. At thumbCenter 0.5 in a
            // 1000-high view, its top is 500 minus 240 plus yOffset, and it spans the full width.
            float height = Math.round(thumbnailControl.pageSize().height * 1.2f);

            Rect thumbFrame = new Rect(0, (size.height * thumbCenter()) - (height * 0.5f)
                    + yOffset, size.width, height);

            ViewUtils.setViewFrame(thumbnailControl, thumbFrame);

        }

        if (this.dataSource() != null) {

            // Perform the layout
            ViewUtils.setViewFrame(this.innerPagedDocControlEx(), new Rect(0, 0, this.getWidth(),
                    this.getHeight()));
            innerPagedDocControlEx().setVisibility(this.dataSource() == null
                    || this.dataSource().numberOfPages() == 0 ? GONE : VISIBLE);

            // Only in synopsis mode with no zoom in progress is the inner control placed over the
            // strip.
            if (pinchedView() == null && !this.isFullPageMode()) {

                if (sizeChanged) {

                    // The page is rescaled only on a size change, to thumbnail height over its own
                    // height.
                    float scale = thumbnailControl.pageSize().height
                            / innerPagedDocControlEx().getHeight();

                    innerPagedDocControlEx().setScaleX(scale);
                    innerPagedDocControlEx().setScaleY(scale);

                }

                // The reflection is rebuilt on every synopsis layout pass.
                updateReflectionView();

                Point center = thumbnailControl.centerForPaneNumber(innerPagedDocControlEx()
                        .paneNumber(), this);
                center.y += yOffset;

                PPViewUtils.setCenter(innerPagedDocControlEx(), center);

                center.y += ((thumbnailControl.pageSize().height + (reflectionView() != null ? reflectionView()
                        .getHeight() : 0)) * 0.5f);

                PPViewUtils.setCenter(reflectionView(), center);

            }

            // The size is recorded only when a data source exists, so without one every pass
            // counts as a size change.
            lastLayoutSize = new Size(this.getWidth(), this.getHeight());

        } else {
            // Without a data source, only the active orientation is recomputed from this view's
            // size.
            this.updateActiveOrientation();
        }

        if (this.dataSource() != null
                && this.dataSource().numberOfPages() != 0) {
            coverView().setVisibility(View.GONE);
        } else {
            // Show the cover view after a short delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    coverView().setVisibility(View.VISIBLE);
                }
            }, 200L);
        }

        // The cover is reframed on every pass unless it is the view being zoomed.
        if (pinchedView() != coverView()) {
            resetCoverView();

        }
    }

    // ----------------------------------------------------------------------

    @Override
    public int numberOfPages() {
        // Reads the inner control's field directly rather than asking the data source.
        return this._pageControl.numberOfPages;
    }

    // ----------------------------------------------------------------------

    /**
     * Gets the fractional page number.
     *
     * @return the fractional page number
     */
    @Override
    public float fractionalPageNumber() {
        return this.innerPagedDocControlEx().fractionalPageNumber;
    }

    // ----------------------------------------------------------------------

    /**
     * Returns the integral page number for the whole document.
     *
     * @return the page number
     */
    @Override
    public int pageNumber() {
        return this.innerPagedDocControlEx().pageNumber();
    }

    // ----------------------------------------------------------------------

    /**
     * Returns the integral pane number for the whole document.
     *
     * @return the pane number
     */
    @Override
    public int paneNumber() {
        return this.innerPagedDocControlEx().paneNumber();
    }

    // ----------------------------------------------------------------------

    /**
     * The number of panes available in this document.
     *
     * @return the number of panes
     */
    @Override
    public int numberOfPanes() {
        return innerPagedDocControlEx().numberOfPanes();
    }

    // ----------------------------------------------------------------------

    /**
     * Returns the current data source object.
     *
     * @return the data source
     * @see PagedDocControlEx#setDataSource(DocumentDataSource)
     */
    @Override
    public DocumentDataSource dataSource() {
        return this.innerPagedDocControlEx().dataSource;
    }

    // ----------------------------------------------------------------------

    @Override
    public void setDataSource(DocumentDataSource dataSource) {

        // Page monitoring is on exactly when a data source is given.
        this.setMonitorPageUpdates(dataSource != null);

        // Snapshotting is stopped before the data source is swapped.
        this.innerPagedDocControlEx().stopSnapshotting();
        this.innerPagedDocControlEx().setDataSource(dataSource);

        // Resetting the recorded size makes the layoutSubviews call at the end recompute the
        // thumbnail frame and page scale.
        lastLayoutSize = new Size(0, 0);

        // A document with pages gets the delayed scroll refresh on legacy Android. A null or empty
        // one clears the strip's data and counts and hides the inner control.
        if (dataSource != null && dataSource.numberOfPages() != 0) {

            refreshPagedDocControlForLegacyAndroid();

        } else {

            thumbnailControl().setDataSource(null);
            thumbnailControl().setNumberOfPages(0);
            thumbnailControl().setNumberOfPanes(0);
            this.innerPagedDocControlEx().setVisibility(GONE);

        }

        // The strip starts on the inner control's pane for the new document.
        thumbnailControl().setPaneNumber(this.innerPagedDocControlEx().paneNumber());

        layoutSubviews();

    }

    // ----------------------------------------------------------------------

    @Override
    public DocumentPaneManagement paneManager() {
        return this.innerPagedDocControlEx().paneManager();
    }

    @Override
    public void setDelegate(PagedDocControlDelegate delegate) {
        // The delegate, image store, image viewing and pane manager setters are forwarded to the
        // inner control.
        this.innerPagedDocControlEx().setDelegate(delegate);
    }

    @Override
    public void setImageStore(DocumentImageStore imageStore) {
        this.innerPagedDocControlEx().setImageStore(imageStore);
    }

    @Override
    public void setImageViewingEnabled(boolean imageViewingEnabled) {
        this.innerPagedDocControlEx().setImageViewingEnabled(imageViewingEnabled);
    }

    // -----------------------------------------------------------

    @Override
    public void setPaneManager(DocumentPaneManagement paneManager) {
        this.innerPagedDocControlEx().setPaneManager(paneManager);
        // The pane manager is shared with the thumbnail strip when it exists.
        if (thumbnailControl() != null) {
            thumbnailControl().setPaneManager(paneManager);
        }
    }

    // -----------------------------------------------------------

    @Override
    public void setBackgroundColor(int color) {
        // This view stays transparent. The colour is stored and given to the inner control and,
        // when present, its scroll view and main web view.
        super.setBackgroundColor(Color.TRANSPARENT);
        this.setContentBackgroundColor(color);

        this.innerPagedDocControlEx().setBackgroundColor(this.contentBackgroundColor());
        if (this.innerPagedDocControlEx().scrollView != null) {
            this.innerPagedDocControlEx().scrollView.setBackgroundColor(this
                    .contentBackgroundColor());
        }
        if (this.innerPagedDocControlEx().mainWebView != null) {
            this.innerPagedDocControlEx().mainWebView.setBackgroundColor(this
                    .contentBackgroundColor());
        }
    }

    // -----------------------------------------------------------

    @Override
    public PPUniquePageToken uniqueTokenForCurrentPage() {
        // The token is derived from the current data source and page number.
        return PPUniquePageToken.uniqueTokenForCurrentPage(this.dataSource(), this.pageNumber());
    }

    // -----------------------------------------------------------

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken pageToken, boolean animated) {
        // -1 means the token matched no page. Then nothing moves and false is returned.
        int page = PPUniquePageToken.pageNumberForUniquePageToken(pageToken, this.dataSource());
        if (page > -1) {
            this.setPageNumber(page, animated);
        }
        return page > -1;
    }

    // -----------------------------------------------------------

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken pageToken, String linkRel,
                                          boolean animated) {
        // The data source is cast to DocumentExtendedDataSource, so one that does not implement it
        // makes this call throw ClassCastException.
        int page = PPUniquePageToken.pageNumberForUniquePageToken(pageToken, linkRel,
                (DocumentExtendedDataSource) this.dataSource());
        if (page > -1) {
            this.setPageNumber(page, animated);
        }
        return page > -1;
    }

    // ----------------------------------------------------------------------
    // JavaScript functions
    // ----------------------------------------------------------------------

    @Override
    public Dictionary customDataDictionary() {
        return this.customInformationDictionary;
    }

    @Override
    public void setCustomDataDictionary(Dictionary customInfo) {
        // The new dictionary is used in later page loads and is also applied to the current page
        // at once.
        this.customInformationDictionary = customInfo;

        this.registerLoadEvent();
        this.updateCurrentPageView();
    }

    @Override
    public void addBodyClass(String classNames) {
        // Each piece between single spaces is trimmed and recorded. "a b" adds a and b.
        // Consecutive spaces produce an empty name, which is recorded too.
        for (String className : classNames.split(" ")) {
            className = className.trim();
            classesToAdd.add(className);
            classesToRemove.remove(className);
        }
        this.registerLoadEvent();
        this.updateCurrentPageView();
    }

    @Override
    public void removeBodyClass(String classNames) {
        // Mirror of addBodyClass: names move from classesToAdd into classesToRemove.
        for (String className : classNames.split(" ")) {
            className = className.trim();
            classesToRemove.add(className);
            classesToAdd.remove(className);
        }
        this.registerLoadEvent();
        this.updateCurrentPageView();
    }

    // ----------------------------------------------------------------------
    private void registerLoadEvent() {
        // Registers two handlers by method name for two control event masks. The flag prevents
        // duplicate registration.
        if (!hasRegisteredForLoadEvents) {
            this._pageControl.addActionForControlEvents(this, "runScriptOnLoadForeground",
                    4194304);
            this._pageControl.addActionForControlEvents(this, "runScriptOnLoadBackground",
                    8388608);
            hasRegisteredForLoadEvents = true;
        }
    }

    @Override
    public void unregisterLoadEvent() {
        // Removes the same two handlers and event masks as registerLoadEvent, only if they were
        // registered.
        if (hasRegisteredForLoadEvents) {
            this._pageControl.removeActionForControlEvents(this, "runScriptOnLoadForeground",
                    4194304);
            this._pageControl.removeActionForControlEvents(this, "runScriptOnLoadBackground",
                    8388608);
            hasRegisteredForLoadEvents = false;
        }
    }

    private void runScriptOnLoad(final StringBuilder sb, final boolean background) {
        // ppIsBackground tells the page script whether it runs in the background or foreground
        // load.
        final Dictionary extraValues = new Dictionary();
        extraValues.setBool(background, "ppIsBackground");
        // The script holds both class sets and the custom dictionary and is inserted into the HTML
        // being loaded in sb.
        String script = PPWebViewUtils.scriptWithDataDictionary(extraValues, classesToAdd,
                classesToRemove, this.customDataDictionary());
        PPWebViewUtils.insertOnLoadScriptIntoHTML(sb, script);

        // Zoom support is added to the HTML only when zoomable is set, while the web view's zoom
        // flag is set either way.
        if (zoomable) {
            PPWebViewUtils.supportZoomable(sb);
        }
        this.innerPagedDocControlEx().mainWebView.setZoomEnabled(zoomable);
    }

    @SuppressWarnings("UnusedDeclaration")
    private void runScriptOnLoadForeground(StringBuilder sb) {
        // Invoked by name through the action added in registerLoadEvent, as are the other load
        // handlers.
        runScriptOnLoad(sb, false);
    }

    @SuppressWarnings("UnusedDeclaration")
    private void runScriptOnLoadBackground(StringBuilder sb) {
        runScriptOnLoad(sb, true);
    }

    private void updateCurrentPageView() {

        // The current page view is cast to WebView, so it must be one when not null.
        WebView webview = (WebView) this._pageControl.currentPageView;

        if (webview != null) {
            Dictionary extraValues = new Dictionary();
            extraValues.setBool(false, "ppIsBackground");
            // The same script as at load time is run in the current page, with ppIsBackground
            // false.
            final String script = PPWebViewUtils.scriptWithDataDictionary(extraValues,
                    classesToAdd, classesToRemove, this.customDataDictionary());
            webview.evaluateJavaScriptFromString(script, null);
        }
    }

    // ----------------------------------------------------------------------
    // Android specific functions
    // ----------------------------------------------------------------------

    @Override
    public float fontSize() {
        return this.innerPagedDocControlEx().fontSize();
    }

    @Override
    public void setFontSize(float fontSize) {
        // Forwarded directly to the inner control's font size.
        this._pageControl.setFontSize(fontSize);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.altero.pugpig.ui.PPPagedDocControl#setThumbnailPositionWithTop
     * (float,
     * float)
     */
    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        // The arguments are fractions of this view's size, and their order does not matter. Top
        // 0.3 and bottom 0.7 give scale 0.4 and centre 0.5. Nothing is laid out again here.
        this.setThumbScale(Math.abs(top - bottom));
        this.setThumbCenter((top + bottom) * 0.5f);
    }

    private void setThumbCenter(float thumbCenter) {
        this.thumbCenter = thumbCenter;
    }

    private void setThumbScale(float thumbScale) {
        this.thumbScale = thumbScale;
    }

    @Override
    public Object savePosition() {
        // The saved position and its restore are handled wholly by the inner control, and the
        // value is opaque here.
        return this._pageControl.savePosition();
    }

    @Override
    public void restorePosition(Object position) {
        this._pageControl.restorePosition(position);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.altero.pugpig.ui.PPPagedDocControl#setUserInteractionEnabled
     * (boolean)
     */
    @Override
    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this._pageControl.setUserInteractionEnabled(userInteractionEnabled);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.altero.pugpig.ui.PPPagedDocControl#setZoomable(boolean)
     */
    @Override
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    // ----------------------------------------------------------------------

    @Override
    public int activeOrientation() {
        return this._pageControl.currentOrientation;
    }

    @Override
    public void updateActiveOrientation() {
        // The orientation is derived from this view's current width and height.
        this._pageControl.currentOrientation = this._pageControl.orientationForSize(
                new Size(this.getWidth(), this.getHeight()));
    }

    // ----------------------------------------------------------------------

    /**
     * Enables or disables scrolling.
     *
     * @param scrollEnabled the scroll enabled
     */
    @Override
    public void setScrollEnabled(boolean scrollEnabled) {
        this.innerPagedDocControlEx().setScrollEnabled(scrollEnabled);
    }

    // ----------------------------------------------------------------------

    /**
     * Show all panes.
     *
     * @param showAllPanes the show all panes
     */
    @Override
    public void setShowAllPanes(boolean showAllPanes) {
        // Affects only the thumbnail strip.
        this.thumbnailControl().setShowAllPanes(showAllPanes);
    }

    // ----------------------------------------------------------------------

    /**
     * Stops page monitoring and cancels the pending delayed calls of this control.
     */
    @Override
    public void destroy() {
        if (this._pageControl != null) {
            // Page monitoring stops before the inner control is destroyed.
            this._pageControl.setMonitorPageUpdates(false);
            this._pageControl.destroy();

            // Cancels the scrollViewDidScroll call that refreshPagedDocControlForLegacyAndroid may
            // have scheduled.
            PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(this._pageControl,
                    "scrollViewDidScroll", null);
        }
        // Cancels a page sync still waiting from observeValueForKeyPath.
        PPDispatchUtils.cancelPreviousPerformRequestsWithSelector(this,
                "setPageNumberFromThumbnailPage", null);
    }

    // ----------------------------------------------------------------------

    @Override
    public void setShowReflection(boolean showReflection) {
        // Read back through showReflection, which updateReflectionView checks before creating a
        // view.
        this.thumbnailControl().setShowReflection(showReflection);
    }

    // ----------------------------------------------------------------------

    @Override
    public void setMonitorPageUpdates(boolean monitorPageUpdates) {
        this.innerPagedDocControlEx().setMonitorPageUpdates(monitorPageUpdates);
    }

    // ----------------------------------------------------------------------

    // The page number of the thumbnail currently centred in the synopsis.

    @Override
    public float thumbPageNumber() {
        return thumbPageNumber;
    }

    // ----------------------------------------------------------------------

    private void setThumbPageNumber(float thumbPageNumber) {

        // Observers are notified only when the value actually changes.
        if (this.thumbPageNumber != thumbPageNumber) {
            this.willChangeValueForKey("thumbPageNumber");
            this.thumbPageNumber = thumbPageNumber;
            this.didChangeValueForKey("thumbPageNumber");
        }
    }

    // ----------------------------------------------------------------------

    @Override
    public void setPageSeparation(EdgeInsets pageSeparation) {
        this.thumbnailControl().setPageSeparation(pageSeparation);
    }

    // ----------------------------------------------------------------------

    public void setShowSynopsis(boolean showSynopsis) {
        // Turning the synopsis off restores full scale and switches to full page at once. Turning
        // it back on changes nothing until the next mode switch or layout.
        this.showSynopsis = showSynopsis;

        if (!this.showSynopsis) {

            this.innerPagedDocControlEx().setScaleX(1.0f);
            this.innerPagedDocControlEx().setScaleY(1.0f);

            this.setFullPageMode(true);
        }
    }

    @Override
    public void setPaywall(PaywallView paywallView) {
    }

    @Override
    public void startSnapshotting() {
        // Both snapshot calls are forwarded directly to the inner control.
        this.innerPagedDocControlEx().startSnapshotting();
    }

    @Override
    public void stopSnapshotting() {
        this.innerPagedDocControlEx().stopSnapshotting();
    }

}
