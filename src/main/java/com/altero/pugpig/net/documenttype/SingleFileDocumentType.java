/*
 * Handles documents served as one HTML file, registered for text/html with DocumentTypeManager.
 * The page is read from the cached copy of the source URL, and the download progress is that one
 * file's fraction. When the source download finishes, progress becomes 1 and, unless the server
 * answered 304, a page update is sent; a reset puts progress back at 0.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.LocalFileDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

/**
 * Documents whose source is one HTML file: the file is the whole download and the only page.
 */
public class SingleFileDocumentType implements DocumentTypeDelegate {
    /**
     * Runs in the static initialiser, so the type is registered when the class is first
     * initialised; the field only keeps the returned value.
     */
    private static boolean registered = DocumentTypeManager.sharedManager().
        registerClass(SingleFileDocumentType.class, "text/html");

    /** Registers this class as a document type delegate. */
    public static void register() {
    }

    @Override
    public DocumentDataSource dataSourceForDocument(Document document) {
        // The page is read from the cache: the cached file's folder holds it alone.
        String path = document.cache().filePathForURL(document.sourceURL());
        return (DocumentDataSource) new LocalFileDataSource().initWithPath(
                StringUtils.stringByDeletingLastPathComponent(path), StringUtils.stringPathExtension(path));
    }

    @Override
    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData) {
        // The source queues no assets.
        return false;
    }

    @Override
    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData) {
        document.setDownloadProgress(1f);
        // A null response counts as changed; 304 Not Modified means the cached file is unchanged,
        // so no update is sent.
        if (response == null || response.statusCode() != 304) {
            document.sendPageUpdateNotificationForURL(url);
        }
        // True for the source, whereas assets answer false.
        return true;
    }

    @Override
    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionReceived) {
        // The single file's fraction is the document's progress.
        document.setDownloadProgress(fractionReceived);
    }

    @Override
    public void documentReset(Document document) {
        document.setDownloadProgress(0f);
    }
}
