package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.OPFItemArray;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * Downloads every item listed in an OPF package and reports progress as a received share.
 */
public class OPFPackageDocumentType implements DocumentTypeDelegate {
    /* Instance variables. */
    protected int pagesReceived;
    
    /* Class variables. */
    /** (Non-public, static.) Tracks when this document type has been registered. */
    private static boolean registered = DocumentTypeManager.sharedManager().
        registerClass(OPFPackageDocumentType.class, "application/opf");
    
 
    private int pagesReceived() {
        return pagesReceived;
    }
    
    /** Registers this class as a document type delegate. */
    public static void register() {
    }
    
    private void setPagesReceived(int value) {
        pagesReceived = value;
    }
    
    /** Provides a data source for a document of this type.
     * @return  EPUBDataSource
     */
    @Override
    public DocumentDataSource dataSourceForDocument(Document document) {
        URL serverURL = document.cache().cacheURLForURL(document.sourceURL());
        OPFPackage model = (OPFPackage)new OPFPackage().initWithContentsOfURL(serverURL);
        return (DocumentDataSource)new EPUBDataSource().initWithPackage(model);
    }
 
    /** Called when a document's asset finished downloading. */
    @Override
    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData) {
        if (response == null || response.statusCode() != 304) {
            document.sendPageUpdateNotificationForURL(url);
        }
        
        int numberOfDownloadingAssets = document.numberOfDownloadingAssets();
        int previouslyReceived = pagesReceived;
        pagesReceived++;
        // Denominator is items still downloading plus those received before. Example: 3 received
        // before, 6 still downloading gives 4/9.
        document.setDownloadProgress((float)pagesReceived / (float)(numberOfDownloadingAssets + previouslyReceived));

        return true;
    }
    
    /** Called when a document's source finished downloading; downloads 
     * every item in the package manifest.
     */
    @Override
    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData) {                    
        byte[] fileData = document.cache().dataForURL(url);
        OPFPackage model = (OPFPackage)new OPFPackage().initWithData(fileData);
        model.setBaseURL(url);
        
        /* Download the pages. */
        OPFItemArray manifest = model.manifest();
        int pageCount = manifest.numberOfItems();
        // Return values are ignored; items the document refuses are simply not counted.
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            document.downloadURL(manifest.itemAtIndex(pageIndex).href());
        }
        return true;
    }
    
    /** Called to indicate progress for a document that is being downloaded. */
    @Override
    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionReceived) {    
        return;
    }
    
    @Override
    public void documentReset(Document document) {
        pagesReceived = 0;
    }
    
    protected Object init() {
        return this;
    }
}
