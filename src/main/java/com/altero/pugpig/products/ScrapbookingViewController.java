/*
 * Shows a scrapbook of saved pages in a paged control with a details view, filtering pages by
 * orientation and choosing a pane layout from per-page properties. viewDidLoad builds the details
 * view and then calls openScrapbook. That method wraps the scrapbook's data source in an
 * orientation filter, opens it with a pane manager chosen by the majority pane model, restores the
 * page for a remembered URL and refreshes the search source. Removing a page through the action
 * sheet deletes its orientation-related copies, clears the cached search source and reopens.
 * Rotation in spread mode records an alternate link and reopens without forcing full page mode.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ScrapbookingViewController extends ContentViewController {
    private Scrapbook _currentScrapbook;
    /**
     * Built lazily by dataSourceForSearchControl; reset to null after a page is removed so the
     * next open rebuilds it from the changed scrapbook.
     */
    private DocumentExtendedDataSource cachedSearchDataSource;
    private PPScrapbookDetailsView _scrapbookDetailsView;
    private Scrapbook currentScrapbook() { return _currentScrapbook; }

    public ScrapbookingViewController() {
        super(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int layout) {
        super(layout);
    }

    /**
     * In spread mode the search source is filtered with the fixed orientation value 2, otherwise
     * it is the unfiltered scrapbook source; either way it is kept after the first call. Calling
     * filteredDataSource here also resets spreadMode to false until its predicate sees an
     * orientation property.
     */
    protected DocumentExtendedDataSource dataSourceForSearchControl() {
        if (cachedSearchDataSource == null) {
            // _currentScrapbook must be non-null when this first runs.
            cachedSearchDataSource = spreadMode ? filteredDataSource(_currentScrapbook.dataSource(), 2) : _currentScrapbook.dataSource();
        }
        return cachedSearchDataSource;
    }

    private PPScrapbookDetailsView scrapbookDetailsView() { return _scrapbookDetailsView; }

    public void viewDidLoad()
    {
        super.viewDidLoad();

        if (documentActionsView() != null) {
            documentActionsView().setVisibility(View.GONE);
        }

        this.setAppDelegate((AppDelegate)Application.delegate());

        PPTheme theme = PPTheme.currentTheme();

        this.containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));
        int bgImage = theme.imageForKey("Scrapbook.BackgroundImage");
        if (bgImage != 0) {
            backgroundImage().setImageResource(bgImage);
        }

        // The details view is initialised with the frame of the container's parent, then placed to
        // cover the container's own bounds below.
        final Rect vFrame = PPViewUtils.getViewFrame((View)this.containerView().getParent());

        _scrapbookDetailsView = new PPScrapbookDetailsView(this.getContext());
        _scrapbookDetailsView.initWithFrame(vFrame);

        PPViewUtils.addSubview(containerView(), scrapbookDetailsView(), new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18, 0);

        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));

        // Thumbnails occupy the band from 0.275 to 0.725 of the height.
        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);

        // Uses the same 0.725 fraction as the bottom of the thumbnail band, so the two values must
        // change together.
        scrapbookDetailsView().setReservedThumbnailAreaWithTop(0.725f);

        pageControl().updateActiveOrientation();


        // A scrapbook passed to openScrapbook before load was only stored, because the details
        // view did not exist yet; this applies it now.
        openScrapbook(currentScrapbook());
    }

    public void viewDidUnload()
    {
        if (_scrapbookDetailsView != null) {
            // Nulling the field makes any later openScrapbook only store the scrapbook and return
            // early.
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }

        super.viewDidUnload();
    }

    public void openScrapbook(Scrapbook scrapbook) {
        // The public entry always ends in full page mode.
        this.openScrapbook(scrapbook, false);
    }

    protected void openScrapbook(final Scrapbook scrapbook, boolean skipFullPageMode)
    {
        // Stored before the null check so viewDidLoad can open it later.
        this._currentScrapbook = scrapbook;

        if (scrapbookDetailsView() == null) {
            return;
        }

        scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());

        _scrapbookDetailsView.currentPageControl = this.pageControl();

        if (this.pageControl() != null) {
            // The default cover is only set when no image is already shown.
            if (this.pageControl().coverView() != null && this.pageControl().coverView().getDrawable() == null) {
                this.pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
            }

            if (scrapbook != null) {
                scrapbookDetailsView().setCurrentScrapbook(scrapbook);

                setTableOfContentsForDocument(null);

                // Remembered so the rotation handler can tell whether the page control's
                // orientation has since changed.
                this.activeOrientation = this.pageControl().activeOrientation();

                // Both this and paneManagerForScrapbook scan every page of the unfiltered source
                // to find the majority pane model.
                this.pageControl().setShowAllPanes(this.showAllPanesForScrapbook(scrapbook));

                Class theClass = this.paneManagerForScrapbook(scrapbook);

                KGFilteredDataSource filteredDataSource = this.filteredDataSource(scrapbook.dataSource(), activeOrientation);

                // The image store is filtered by the same source, so images follow the same page
                // set.
                KGFilteredImageStore filteredImageStore = new KGFilteredImageStore(scrapbook.imageStore(), filteredDataSource);

                openDataSource(filteredDataSource, filteredImageStore, scrapbook.paneManagerWithClass(theClass));

                // Page zero is set once the new source is open, so a page number left over from
                // the previous source is never applied to it.
                pageControl().setPageNumber(0);

                searchControl().setDataSource(dataSourceForSearchControl());

                // Example: a remembered URL mapping to page 3 of a 5-page filtered source opens
                // page 3; an unknown URL gives -1, mapped to 0. An empty source fails the bounds
                // check and stays on the page 0 set above.
                int pageNumber = 0;
                if (currentPageURL() != null && filteredDataSource != null) {
                    pageNumber = filteredDataSource.pageNumberForURL(currentPageURL());
                    if (pageNumber == -1) pageNumber = 0;
                }
                if (filteredDataSource != null && pageNumber >= 0 && filteredDataSource.numberOfPages() > pageNumber) {
                    pageControl().setPageNumber(pageNumber);
                }

                // Cleared so a later open does not reuse this URL.
                setCurrentPageURL(null);
            }

            // Rotation passes true here so the current mode is kept.
            if (skipFullPageMode == false) {
                pageControl().setFullPageMode(true);
            }
        }

        refreshToolbarIcons();

        _scrapbookDetailsView.updateDescriptionsAsync();
    }

    /**
     * The icon needs a scrapbook whose source has at least one page.
     */
    public boolean showScrapbookIcon() {
        return (currentScrapbook() != null && currentScrapbook().dataSource() != null && currentScrapbook().dataSource().numberOfPages() > 0);
    }

    @Override public void documentDidExecuteCommand(PagedDocControl pagedDocControl, URL url) {
        // Commands whose host is browseProductList are swallowed; all others go to the superclass.
        if (!url.getHost().equalsIgnoreCase("browseProductList")) {
            super.documentDidExecuteCommand(pagedDocControl, url);
        }
    }

    @Override public boolean documentDidClickLink(PagedDocControl pagedDocControl, URL url) {
        // The link is only tracked here; no navigation happens in this method.
        KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
        return false;
    }

    @Override void closeViewController() {
        // Work out which one to close
        if (!canZoomPages && pageControl() != null && pageControl().pageNumber() > 0) {
            pageControl().setPageNumber(0, true);
        } else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode()) {
            this.returnToThumbnailView();
        } else if (appDelegate().runningActivityOfType(DocumentViewController.class) != null) {
            this.finish();
        } else {
            super.closeViewController();
        }
    }

    /**
     * With confirmation, a one-item sheet offering removal is shown; without it, removal runs
     * directly as if item 0 were chosen. Both paths return true.
     */
    @Override boolean scrapbookPage(boolean confirmFirst) {
        if (confirmFirst) {
            final CharSequence[] items = {
                PPStringUtils.get(R.string.pugpig_scrapbooking_remove)
            };

            createActionSheet(items).show();
        } else {
            actionSheetClickedButtonAtIndex(null, 0);
        }
        return true;
    }

    private boolean isScrapbookEmpty() {
        // A missing scrapbook or data source counts as empty.
        return (currentScrapbook() == null || currentScrapbook().dataSource() == null || currentScrapbook().dataSource().numberOfPages() == 0);
    }

    @Override
    public void actionSheetClickedButtonAtIndex(CharSequence[] items, int buttonIndex) {
        if (buttonIndex == 0) {
            pageControl().setFullPageMode(false, true);

            // The current page's URL comes from the page control's filtered source, but the
            // matching page numbers are looked up in the unfiltered scrapbook source, so every
            // orientation variant of that page is removed.
            for (Integer pageNumber : orientationRelatedPageNumbersForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()), _currentScrapbook.dataSource())) {
                appDelegate().scrapbook().removePageAtIndex(pageNumber);
            }

            // Without zoom the thumbnails are hidden; with zoom, full page mode is turned off
            // again.
            if (!canZoomPages) {
                if (thumbnailControl() != null) thumbnailControl().setHidden(true);
            } else {
                pageControl().setFullPageMode(false, true);
            }
            cachedSearchDataSource = null;

            // Reopening rebuilds the filter, pane manager and search source from the shortened
            // scrapbook.
            openScrapbook(currentScrapbook());

            KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
        }
    }

    @Override public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);

        // Only spread mode needs a reopen, because only then do pages differ by orientation.
        if (!spreadMode || pageControl() == null) return;

        // Posted to the view's queue so the page control's orientation is read after this callback
        // returns.
        view().post(new Runnable() {
            @Override
            public void run() {
                if (pageControl() != null && pageControl().activeOrientation() != activeOrientation) {
                /* We have rotated */
                    int pageNumber = pageControl().pageNumber();
                    DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl().dataSource();
                    if (dataSource != null) {
                        // Looks up the current page's link with relation alternate/ plus the new
                        // orientation, and stores it so openScrapbook reopens on the matching
                        // page; a missing link leaves the page at 0.
                        URL pageURL = dataSource.linkForPageNumber(pageNumber, PPStringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation())));
                        setCurrentPageURL(pageURL);

                        openScrapbook(_currentScrapbook, true);
                    }
                }
            }
        });
    }

    @Override public void observeValueForKeyPath(String keyPath, Object object, Dictionary changes, Object userData) {
        super.observeValueForKeyPath(keyPath, object, changes, userData);

        // Only key changes from this controller's page control are handled.
        if (object == pageControl()) {
            switch (keyPath) {
                case "pageNumber":
                    if (pageControl().isFullPageMode()) {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    }
                    break;
                case "fullPageMode":
                    // A page view is recorded only in full page mode on a non-empty scrapbook;
                    // otherwise the navigator screen is recorded.
                    if (pageControl().isFullPageMode() && !isScrapbookEmpty()) {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    } else {
                        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
                    }
                    break;
                case "thumbPageNumber":
                    // Descriptions follow the page shown among the thumbnails.
                    scrapbookDetailsView().updateDescriptionsAsync();
                    break;
            }
        }
    }

    /**
     * Replaces the superclass behaviour without calling it, recording only the navigator screen.
     */
    @Override protected void becomeScreen() {
        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
    }

    /**
     * Counts per-page pane models; example: 3 vertical and 2 horizontal gives Vertical, 1 and 1
     * gives Horizontal because ties go to horizontal, and no marked pages gives Scrolling.
     */
    private PPPaneModel paneModelForDataSource(DocumentDataSource dataSource) {
        int vertical = 0, horizontal = 0;

        PPPaneModel ret = PPPaneModel.Scrolling;

        for (int ii=0; ii < dataSource.numberOfPages();  ii++) {
            PPPaneModel pm = this.paneModelForPage(ii, (DocumentExtendedDataSource)dataSource);
            if (pm == PPPaneModel.Horizontal)      horizontal++;
            else if (pm == PPPaneModel.Vertical)   vertical++;
        }

        if (vertical > horizontal)          ret = PPPaneModel.Vertical;
        else if (horizontal > 0)            ret = PPPaneModel.Horizontal;

        return ret;
    }

    private PPPaneModel paneModelForPage(final int pageNumber, final DocumentExtendedDataSource dataSource) {
        // Only the first value of the pane model property is read; it matches case-insensitively,
        // and any other value means Scrolling.
        ArrayList properties = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");
        String paneModel = (properties == null || properties.size() == 0) ? null : (String) properties.get(0);

        PPPaneModel ret = PPPaneModel.Scrolling;

        if (paneModel != null) {
            if (paneModel.toUpperCase(Locale.ROOT).equals("HORIZONTAL"))      ret = PPPaneModel.Horizontal;
            else if (paneModel.toUpperCase(Locale.ROOT).equals("VERTICAL"))   ret = PPPaneModel.Vertical;
        }

        return ret;
    }

    private boolean showAllPanesForScrapbook(Scrapbook scrapbook) {
        return (paneModelForDataSource(scrapbook.dataSource()) == PPPaneModel.Horizontal);
    }

    /**
     * Maps the majority pane model to a partitioning class, defaulting to a single pane.
     */
    private Class paneManagerForScrapbook(Scrapbook scrapbook) {
        PPPaneModel pm = paneModelForDataSource(scrapbook.dataSource());

        if (pm == PPPaneModel.Horizontal)         return VariablePanePartitioning.class;
        else if (pm == PPPaneModel.Vertical)      return VerticalVariablePanePartitioning.class;
        else                                      return SinglePanePartitioning.class;
    }

    protected KGFilteredDataSource filteredDataSource(DocumentExtendedDataSource unfilteredDataSource, final int uiInterfaceOrientation) {
        final String orientationString = stringFromOrientation(uiInterfaceOrientation);

        // Reset here and set true by the predicate whenever a page it checks has an orientation
        // property.
        spreadMode = false;

        return new KGFilteredDataSource(unfilteredDataSource, new KGFilteredDataSource.FilterPredicate() {
            @Override
            public boolean apply(DocumentExtendedDataSource dataSource, final int pageNumber) {
                ArrayList properties = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/orientation");
                String orientation = (properties == null || properties.size() == 0) ? null : (String) properties.get(0);

                if (orientation != null) {
                    spreadMode = true;
                }

                // Pages without an orientation property are kept in every orientation; others must
                // match the orientation string exactly, case included.
                return orientation == null || orientation.equals(orientationString);
            }
        });
    }

    @Override
    public void init() {
        super.init();

        this.themePrefix = "Scrapbook";

        // Orientation locking is read from the theme key for this screen.
        PPTheme.currentTheme().setOrientation(this, "Scrapbook.LockOrientation");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to the permission helper without calling the superclass.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }
}
