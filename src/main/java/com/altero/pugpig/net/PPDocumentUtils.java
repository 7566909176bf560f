/*
 * Static helpers that act on a Document for the rest of the app: opening it in the reader through
 * the AppDelegate, archiving it, asking for archive confirmation, starting downloads by preview or
 * purchase, deciding whether a download may start on its own, and finding its page data source.
 * Most checks rest on document.state() and the document's purchase flags. Analytics are recorded
 * only when an action is RequestedBy.User.
 */
package com.altero.pugpig.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

/**
 * Document actions shared by the storefront, the reader and deep links.
 */
public class PPDocumentUtils {
    /**
     * Says whether the user or the app itself triggered an action, which decides whether preview
     * and purchase record analytics.
     */
    public enum RequestedBy {
        System,
        User
    }

    /**
     * Opens the downloaded edition in the reader at pageURL, the page's web address (its first
     * page when null); an edition that is not on the device is not opened.
     */
    public static void open(Document document, URL pageURL) {
        // A given page address is mapped to its copy in the edition's cache through cacheURLForURL
        // before the delegate opens it.
        if (isDownloaded(document)) {
            ((AppDelegate) Application.delegate()).openDocument(document, pageURL != null ? document.cache().cacheURLForURL(pageURL) : null);
        } else {
            PPLog.Log("PPDocumentUtils: %s is not downloaded and cannot be opened", document.uuid());
        }
    }

    /**
     * A downloaded document is complete (state 5) or complete with an update available (state 1).
     */
    public static boolean isDownloaded(Document document) {
        return document != null && (document.state() == 5 || document.state() == 1);
    }

    /**
     * Removes the edition's content from the device; it stays in the storefront, not downloaded.
     */
    public static void archive(Document document) {
        // Tracking runs before clearContent, while the document still holds its content.
        KGAnalyticsManager.sharedInstance().trackArchive(document);
        document.clearContent();
    }

    /**
     * Asks the user whether to archive the edition; the action runs on "Archive". Answers the
     * dialog shown.
     */
    public static Object confirmArchive(Document document, final Runnable archiveAction) {
        // Built on the top activity, so one must be in the foreground; Cancel has no listener and
        // only dismisses, and the AlertDialog from show() is returned typed as Object.
        return new AlertDialog.Builder(Application.topActivity())
                .setTitle(document.name())
                .setMessage(StringUtils.getLocalizedString("pugpig_archive_confirm", "Remove this edition from your device? You can download it again later."))
                .setPositiveButton(StringUtils.getLocalizedString("pugpig_button_archive", "Archive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        archiveAction.run();
                    }
                })
                .setNegativeButton(StringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"), null)
                .show();
    }

    /**
     * Makes the edition readable without buying it: a free or already bought edition that is not
     * on the device starts downloading (its pages open as they arrive); an unbought one is left
     * to purchase().
     */
    public static void preview(Document document, RequestedBy requestedBy) {
        if (requestedBy == RequestedBy.User) {
            KGAnalyticsManager.sharedInstance().trackPreviewAction(document);
        }
        // Only a document in state 0 qualifies; of those, one that needs authorisation starts only
        // if already purchased, e.g. requiresAuthorisation true with isPurchased false does
        // nothing.
        if (document.state() == 0 && (!document.requiresAuthorisation() || document.isPurchased())) {
            document.authoriseAndDownload();
        }
    }

    /**
     * Gets the edition through its providers: they hand out credentials for what the user owns,
     * or run the store's purchase, and the download starts once one of them authorises it.
     */
    public static void purchase(Document document, RequestedBy requestedBy) {
        if (requestedBy == RequestedBy.User) {
            KGAnalyticsManager.sharedInstance().trackBuyAction(document);
        }
        // Unlike preview, this calls authoriseAndDownload whatever the state or purchase flags
        // are.
        document.authoriseAndDownload();
    }

    /**
     * A known edition the user may read, on a connection the settings allow automatic downloads
     * on (wifi, or mobile data).
     */
    public static boolean canDownloadAutomatically(Document document) {
        // A null document, or a paid one that is not bought, never downloads automatically,
        // whatever the connection.
        if (document == null || (document.requiresAuthorisation() && !document.isPurchased()))
            return false;

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Wifi follows the wifi setting; any other network type, and no active network at all,
        // fall to the mobile-data setting.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
            return appDelegate.allowWifiAutomaticDownloads();
        return appDelegate.allowMobileAutomaticDownloads();
    }

    /**
     * The pages of the edition's content on the device; null when its source is not in the cache.
     */
    public static DocumentDataSource dataSource(Document document) {
        // The cached file for the source URL is checked first, so callers never get a data source
        // for content that is not on the device.
        if (!FileManager.isFileAtPath(document.cache().filePathForURL(document.sourceURL())))
            return null;
        return document.dataSource();
    }

    /**
     * A custom data source serves its pages from the web (its first page is an http(s) URL) rather
     * than from the edition's cache, so only a browser can show them.
     */
    public static boolean hasCustomDataSource(Document document) {
        DocumentDataSource dataSource = document.dataSource();
        // No data source, or one with zero pages, counts as not custom.
        URL firstPageURL = (dataSource != null && dataSource.numberOfPages() > 0) ? dataSource.urlForPageNumber(0) : null;
        // startsWith("http") covers both http and https; any other scheme counts as cached
        // content.
        return firstPageURL != null && firstPageURL.getProtocol().startsWith("http");
    }

    /**
     * Passes the value straight to document.setState without checking it.
     */
    public static void setState(Document document, int state) {
        document.setState(state);
    }
}
