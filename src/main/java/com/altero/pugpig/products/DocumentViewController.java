/*
 * Opens a document in the reader. openDocument swaps the document observers. Once the page control
 * exists, it builds a disk image store and a configured pane manager under the document's
 * configuration path, hands them with the data source to the page control, and moves to the
 * requested page. Called before the view loads, it only stores the document and page, and
 * viewDidLoad opens them again.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

/**
 * The reader for one downloaded document.
 */
public class DocumentViewController extends ContentViewController {

    @Override
    public void init() {
        super.init();

        this.themePrefix = "Document";

        PPTheme.currentTheme().setOrientation(this, "Document.LockOrientation");
    }

    /**
     * Opens the document given before the view existed.
     */
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        if (currentDocument() != null) {
            openDocument(currentDocument(), currentPageURL());
        }
    }

    /**
     * Opens the document at pageURL, or at its first page when pageURL is null. Called before the
     * view exists, it keeps the document and page for viewDidLoad.
     */
    public void openDocument(Document document, URL pageURL) {
        // Observers move only when the document changes, so reopening the same document does not
        // add them twice.
        if (_currentDocument != document) {
            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "coverImage");
            }
            _currentDocument = document;
            document.addObserver(this, "state", 0, null);
            document.addObserver(this, "coverImage", 0, null);
        }
        setCurrentPageURL(pageURL);

        // Without a page control, only the document and page are kept, and viewDidLoad passes them
        // back here.
        if (pageControl() == null) {
            return;
        }

        DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
        KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);

        setTableOfContentsForDocument(document);

        spreadMode = false;
        activeOrientation = pageControl().activeOrientation();

        // The snapshots and the pane layout are kept with the document's content, which
        // Document.clearRenderState removes.
        DocumentDataSource dataSource = document.dataSource();
        String configurationPath = document.configurationPath();
        DocumentImageStore imageStore = (DocumentImageStore) new DiskImageStore().initWithPath(
                StringUtils.stringByAppendingPathComponent(configurationPath, "ImageStore"));
        // The pane manager class is chosen per document by the config.
        DocumentPaneManagement paneManager = (DocumentPaneManagement) Helper.constructClass(
                PPConfig.sharedConfig().paneManagerClassForDocument(document));
        // Its state goes under PaneManagement, beside the ImageStore snapshots.
        paneManager.initWithPath(StringUtils.stringByAppendingPathComponent(configurationPath, "PaneManagement"));

        pageControl().setShowAllPanes(showAllPanesForDocument(document));
        pageControl().setPageNumber(0);
        openDataSource(dataSource, imageStore, paneManager);
        // Only a SinglePanePartitioning pane manager lets the page control scroll.
        pageControl().setScrollEnabled(paneManager instanceof SinglePanePartitioning);

        if (dataSource instanceof DocumentExtendedDataSource) {
            setTableOfContentsDataSource((DocumentExtendedDataSource) dataSource);
        }
        searchControl().setDataSource(dataSource);

        // A page the document does not hold opens the first page.
        int pageNumber = 0;
        if (pageURL != null && dataSource != null) {
            pageNumber = Math.max(dataSource.pageNumberForURL(pageURL), 0);
        }
        // A page number past the end leaves the page control on page 0, set earlier.
        if (dataSource != null && pageNumber < dataSource.numberOfPages()) {
            pageControl().setPageNumber(pageNumber);
        }
        // The URL has been used, so it is cleared.
        setCurrentPageURL(null);

        pageControl().setFullPageMode(true);

        refreshToolbarIcons();
    }
}
