/*
 * Declares the hooks a document type implements while its document downloads: building the data
 * source that reads it, reacting to each finished source or asset download and to partial
 * progress, and clearing its state when the document is reset.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * Download strategy for one document MIME type, registered with DocumentTypeManager.
 */
public interface DocumentTypeDelegate {
    DocumentDataSource dataSourceForDocument(Document document);

    /**
     * SingleFileDocumentType answers false here for assets and true for its source.
     */
    boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData);

    boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData);

    void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionReceived);

    void documentReset(Document document);
}
