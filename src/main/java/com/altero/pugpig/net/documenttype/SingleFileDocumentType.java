package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * Documents whose source is one HTML file.
 */
public class SingleFileDocumentType implements DocumentTypeDelegate {
    private static boolean registered = DocumentTypeManager.sharedManager().
        registerClass(SingleFileDocumentType.class, "text/html");

    /** Registers this class as a document type delegate. */
    public static void register() {
    }

    @Override
    public DocumentDataSource dataSourceForDocument(Document document) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float expectedPartialSize) {
        throw new UnsupportedOperationException("unwritten");
    }

    @Override
    public void documentReset(Document document) {
        throw new UnsupportedOperationException("unwritten");
    }
}
