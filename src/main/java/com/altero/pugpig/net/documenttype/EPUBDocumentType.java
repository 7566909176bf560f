package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * EPUB files download as one zip; progress follows the single file and the data source is built
 * from the container's root.
 */
public class EPUBDocumentType implements DocumentTypeDelegate {
    /* Class variables. */
    /** (Non-public, static.) Tracks when this document type has been registered. */
    private static boolean registered = DocumentTypeManager.sharedManager().
        registerClass(EPUBDocumentType.class, "application/epub+zip");

    /** Registers this class as a document type delegate. */
    public static void register() {
    }
    
    /** Provides a data source for a document of this type.
     * @return  EPUBDataSource, or null if the container has no root
     */
    @Override
    public DocumentDataSource dataSourceForDocument(Document document) {
        // The container is opened from the folder holding the source, where it is unzipped.
        URL baseURL = URLUtils.URLByDeletingLastPathComponent(document.sourceURL());
        URL serverURL = document.cache().cacheURLForURL(baseURL);
        EPUBContainer container = (EPUBContainer)new EPUBContainer().initWithURL(serverURL);
        // Without a root the container cannot be read, so null is returned.
        if (container.rootURL() != null) {
            OPFPackage model = (OPFPackage)new OPFPackage().initWithContentsOfURL(container.rootURL());
            return (DocumentDataSource)new EPUBDataSource().initWithPackage(model);
        }
        return null;
    }
    
    /** Called when a document's asset finished downloading. */
    @Override
    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData) {
        return false;
    }
        
    /** Called when a document's source finished downloading. */
    @Override
    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData) {    
        // The source is the whole document, so finishing it means full progress.
        document.setDownloadProgress(1f);
        
        // Unzips unless the server answered 304 and the cached file is empty.
        if (response == null || response.statusCode() != 304 || 
            FileManager.fileSize(document.cache().filePathForURL(url)) > 0l) {
            document.queueUnzipURL(url);
        }
        return true;
    }
    
    /** Called to indicate progress for a document that is being downloaded. */
    @Override
    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionReceived) {
        // The single file's fraction is the document's progress.
        document.setDownloadProgress(fractionReceived);
    }
    
    @Override
    public void documentReset(Document document) {
        
    }
     
    protected Object init() {
        return this;
    }    
}
