/*
 * A single surface through which the reader screen drives either kind of page control. Data, pane
 * and image sources go in; page and pane positions come out. It also carries display options, font
 * size, body classes and lifecycle calls. Changes are reported to observers, and a position can be
 * saved and later restored.
 */
package com.altero.pugpig.ui;

import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

/**
 * The reader's page control as the reader screen uses it: either a full page control with a cover
 * (PPPagedDocControlWithCover) or one that zooms between full pages and a thumbnail synopsis
 * (PPPagedDocControlWithSynopsis). Observable keys include "pageNumber" and "fullPageMode".
 */
public interface PPPagedDocControl extends Observable {

    PagedDocControlEx innerPagedDocControlEx();

    void setBackgroundColor(int color);

    ImageView coverView();

    void releaseMemory();

    void destroy();

    void layoutSubviews();

    DocumentDataSource dataSource();

    void setDataSource(DocumentDataSource dataSource);

    DocumentPaneManagement paneManager();

    void setPaneManager(DocumentPaneManagement paneManager);

    void setImageStore(DocumentImageStore imageStore);

    void setDelegate(PagedDocControlDelegate delegate);

    int numberOfPages();

    int numberOfPanes();

    int pageNumber();

    void setPageNumber(int pageNumber);

    void setPageNumber(int pageNumber, boolean animated);

    int paneNumber();

    /**
     * These float counterparts of pageNumber and paneNumber can express positions between whole
     * pages.
     */
    float fractionalPageNumber();

    float fractionalPaneNumber();

    float thumbPageNumber();

    PPUniquePageToken uniqueTokenForCurrentPage();

    /**
     * Returns whether the token named a page of the data source.
     */
    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated);

    boolean goToPageForUniqueToken(PPUniquePageToken token, String linkRel, boolean animated);

    boolean isFullPageMode();

    void setFullPageMode(boolean fullPageMode);

    void setFullPageMode(boolean fullPageMode, boolean animated);

    boolean isZoomable();

    void setZoomable(boolean zoomable);

    void setImageViewingEnabled(boolean imageViewingEnabled);

    void setMonitorPageUpdates(boolean monitorPageUpdates);

    Dictionary customDataDictionary();

    void setCustomDataDictionary(Dictionary customDataDictionary);

    void addBodyClass(String classNames);

    void removeBodyClass(String classNames);

    void unregisterLoadEvent();

    float fontSize();

    void setFontSize(float fontSize);

    void initFontSizeFromUserDefaults();

    /**
     * top and bottom are fractions of the control's height.
     */
    void setThumbnailPositionWithTop(float top, float bottom);

    /**
     * EdgeInsets compares by value, so two separate objects with the same four values are equal.
     */
    void setPageSeparation(EdgeInsets pageSeparation);

    void setShowAllPanes(boolean showAllPanes);

    void setShowReflection(boolean showReflection);

    void setPaywall(PaywallView paywall);

    /**
     * Returns an Object to be handed back to restorePosition, so callers need not know its form.
     */
    Object savePosition();

    void restorePosition(Object position);

    void setUserInteractionEnabled(boolean userInteractionEnabled);

    void setScrollEnabled(boolean scrollEnabled);

    /**
     * 1 landscape, 2 portrait.
     */
    int activeOrientation();

    void updateActiveOrientation();

    /**
     * Paired with stopSnapshotting below.
     */
    void startSnapshotting();

    void stopSnapshotting();
}
