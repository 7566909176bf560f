package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;

import java.net.URL;

/**
 * Document actions shared by the storefront, the reader and deep links.
 */
public class PPDocumentUtils {
    public enum RequestedBy {
        System,
        User
    }

    public static void open(Document document, URL pageURL) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * A downloaded document is complete (state 5) or complete with an update available (state 1).
     */
    public static boolean isDownloaded(Document document) {
        return document != null && (document.state() == 5 || document.state() == 1);
    }

    public static void archive(Document document) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static Object confirmArchive(Document document, Runnable archiveAction) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static void preview(Document document, RequestedBy requestedBy) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static void purchase(Document document, RequestedBy requestedBy) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static boolean canDownloadAutomatically(Document document) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static DocumentDataSource dataSource(Document document) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static boolean hasCustomDataSource(Document document) {
        throw new UnsupportedOperationException("unwritten");
    }

    public static void setState(Document document, int state) {
        document.setState(state);
    }
}
