package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Downloads a cache manifest and its assets, following manifest attributes in HTML pages to
 * further manifests, and estimates progress from these counts.
 */
public class HTMLManifestDocumentType implements DocumentTypeDelegate {
    /* Instance variables. */
    protected int pageCount;
    protected int manifestCount;
    protected int assetCount;
    protected int manifestsReceived;
    protected int totalReceived;
    protected float lastProgress;
    
    /* (Non-public.) Holds generating URLs so they are not followed 
     * again (or fetched twice during the whole session). */
    protected HashSet<Serializable> downloadGeneratingUrls;
    
    /* Class variables. */
    /** (Non-public, static.) Tracks when this document type has been registered. */
    private static boolean registered = DocumentTypeManager.sharedManager().
        registerClass(HTMLManifestDocumentType.class, "text/cache-manifest");

    /**
     * Example with pages: pageCount 5, manifestCount 2, 30 assets over 3 manifests give 5 +
     * 2×(10+1) = 27; 9 received gives 0.33. Without pages: 4 received and 4 remaining gives 0.5.
     */
    private float calculateProgressWithAssetsRemaining(int assetsRemaining) {
        /* Without pages, progress is received / (received + remaining).  
         * Otherwise each expected manifest is weighted by the average number 
         * of assets per received manifest (10 until one has arrived). */
        float newProgress = 1.0f;

        if (pageCount == 0) {
            // Division by zero is possible only when nothing is received or remaining; a float
            // result then is NaN rather than an exception.
            newProgress = totalReceived / (float)(totalReceived + assetsRemaining);
        } else {
            float weightedTotalPages = pageCount;
            
            if (manifestCount != 0) {
                float averageAssetsPerPage;
                float manifestPages;
                
                if (manifestsReceived == 0) {
                    averageAssetsPerPage = 10;
                } else {
                    averageAssetsPerPage = assetCount / (float)manifestsReceived;
                }
                
                // The +1 counts the manifest file itself.
                manifestPages = manifestCount * (averageAssetsPerPage + 1);
                
                weightedTotalPages += manifestPages;
            }
            
            newProgress = totalReceived / weightedTotalPages;
            
            /* Don't report > 1. */
            if (newProgress > 1.0f) {
                newProgress = 1.0f;
            }
        }
        
        /* Progress should not reduce. */
        if (newProgress > lastProgress) {
            // lastProgress is reset only by documentReset.
            lastProgress = newProgress;
        }
        
        return lastProgress;
    }
    
    private int downloadAssetsForManifestURL(URL url, Document document) {
        // Each manifest is parsed once per session; repeats return 0.
        if (downloadGeneratingUrls.contains(url.toString()) == false) {
            /* Log this manifest so it doesn't get loaded again. */
            downloadGeneratingUrls.add(url.toString());
            
            byte[] dataValue = document.cache().dataForURL(url);
            HTMLManifest parser = (HTMLManifest)new HTMLManifest().initWithData(dataValue);
            parser.setBaseURL(url);
            
            if (parser.cacheURLs() != null) {
                int itemCount, itemIndex;
                int assetCount = 0;
                ArrayList assets = parser.cacheURLs();
                for (itemIndex = 0, itemCount = assets.size(); itemIndex < itemCount; itemIndex++) {
                    URL assetURL = (URL)assets.get(itemIndex);
                    
                    // Assets already seen as generating URLs are not queued again.
                    if (downloadGeneratingUrls.contains(assetURL.toString()) == false) {
                        if (document.downloadURL(assetURL) == true) {
                            assetCount++;
                        }
                    }
                }
                // Counts only assets the document accepted for download.
                return assetCount;
            }
            else {
                Helper.Log("Manifest malformed: %s", url);
                /* Don't increment counter if there was no manifest. */
            }
        }
        return 0;
    }
    
    private HashSet<Serializable> downloadGeneratingUrls() {
        return downloadGeneratingUrls;
    }
    
    private float lastProgress() {
        return lastProgress;
    }
    
    private URL manifestURLFromHTML(byte[] data, URL sourceURL) {
        URL manifestURL = null;
        
        if (data == null) {
            return manifestURL;
        }
        
        /* Only look at the start of the document, decoded as utf-8. */
        int maxRangeOfManifestTag = 1024;
        // Reads at most 1023 bytes; a manifest attribute beyond that is not found.
        int dataOffset = Math.min(data.length, maxRangeOfManifestTag - 1);        
        // Lowercased for matching; the returned URL keeps its original case.
        String originalData = StringUtils.stringWithData(data, 0, dataOffset, "UTF-8");
        String relevantData = originalData.toLowerCase(Locale.US);
        
        /* Loop through the HTML after the <html tag to find a manifest attribute. */
        int indexOfManifest = relevantData.indexOf("<html");        
        while (indexOfManifest != -1) {
            // Any later "manifest" text is matched, not only one inside the html tag.
            indexOfManifest = relevantData.indexOf("manifest", indexOfManifest);
            /* If there is no more 'manifest', return. */
            if (indexOfManifest == -1) { break; }

            indexOfManifest += "manifest".length();
            /* Must be preceded by whitespace. */
            if (" \t\r\n".indexOf(relevantData.charAt(indexOfManifest - "manifest".length() - 1)) != -1) {
                String quoteMark;

                /* Given the start of the manifest URL, move right to get the end of the URL. */            
                /* Move right past whitespace. */
                while (indexOfManifest < relevantData.length() && " \t\r\n".indexOf(relevantData.charAt(indexOfManifest)) != -1) { indexOfManifest++; }
                /* Should now have an '='; otherwise look for the next 'manifest'. */
                if (indexOfManifest < relevantData.length() && relevantData.charAt(indexOfManifest) == '=') {
                    /* Move right. */                
                    indexOfManifest++;
                    /* Move right past whitespace. */
                    while (indexOfManifest < relevantData.length() && " \t\r\n".indexOf(relevantData.charAt(indexOfManifest)) != -1) { indexOfManifest++; }
                    
                    /* Now find the quote. */            
                    int potentialQuote = (indexOfManifest < relevantData.length() ? "'`\"".indexOf(relevantData.charAt(indexOfManifest)) : -1);
                    int urlStart, urlEnd;
                    // Quoted values end at the matching quote or the end of the scanned text;
                    // unquoted values end at whitespace or an angle bracket.
                    if (potentialQuote != -1) {
                        /* Read to the next quote of the same type. */
                        quoteMark = relevantData.substring(indexOfManifest, indexOfManifest + 1);
                        
                        int cursor = relevantData.indexOf(quoteMark, indexOfManifest + 1);
                        if (cursor == -1) {
                            cursor = relevantData.length();
                        }
                        
                        urlStart = indexOfManifest + 1;
                        urlEnd = cursor;
                    }
                    else {
                        quoteMark = " \t\r\n><";
                        urlStart = indexOfManifest;
                        int cursor = indexOfManifest;
                        while (cursor < relevantData.length() && quoteMark.indexOf(relevantData.charAt(cursor)) == -1) {
                            cursor++;
                        }
                        urlEnd = cursor;
                    }
                    String manifestString = (originalData.length() == relevantData.length() ? originalData : relevantData).substring(urlStart, urlEnd);
                    
                    /* Request the manifest from the URL. */
                    manifestURL = URLUtils.URLWithString(manifestString, sourceURL);

                    // Only the first valid manifest attribute is used.
                    break;
                }
            }
        }
        
        return manifestURL;    
    }
    
    private int manifestsReceived() {
        return manifestsReceived;
    }
    
    /** Registers this class as a document type delegate. */
    public static void register() {
    }
    
    private void setDownloadGeneratingUrls(HashSet<Serializable> value) {
        downloadGeneratingUrls = value;
    }
    
    private void setLastProgress(float value) {
        lastProgress = value;
    }
    
    private void setManifestsReceived(int value) {
        manifestsReceived = value;
    }
    
    private void setTotalReceived(int value) {
        totalReceived = value;
    }
    
    private int totalReceived() {
        return totalReceived;
    }
    
    public int assetCount() {
        return assetCount;
    }    

    /** Provides a data source for a document of this type.
     * @return  HTMLManifestDataSource
     */
    @Override
    public DocumentDataSource dataSourceForDocument(Document document) {
        URL serverURL = document.cache().cacheURLForURL(document.sourceURL());
        HTMLManifest manifest = (HTMLManifest)new  HTMLManifest().initWithContentsOfURL(serverURL);
        return (DocumentDataSource)new HTMLManifestDataSource().initWithManifest(manifest);
    }
    
    /** Called when a document's asset finished downloading. */
    @Override
    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData) {
        /* Ensure the download does not come in twice. */
        if (downloadGeneratingUrls == null) {
            downloadGeneratingUrls = new HashSet<Serializable>();
        }
            
        boolean isManifest = false;
        boolean isHTML = false;
        String responseMIMEType;
        String pathExtension = URLUtils.URLPathExtension(url);
    
        if (response != null) {
            responseMIMEType = response.MIMEType();
        } else {
            responseMIMEType = null;
        }
        
        if (responseMIMEType != null && responseMIMEType.startsWith("text/cache-manifest")) {
            isManifest = true;
        }
        
        if (responseMIMEType != null && (responseMIMEType.startsWith("text/html") ||
            responseMIMEType.startsWith("application/xhtml+xml"))) {
            isHTML = true;
        }
        
        /* If the MIME type does not exist, use the extension. */
        if (!isManifest && !isHTML) {
            // With no matching MIME type a URL without an extension would make this fail,
            // depending on URLPathExtension.
            isManifest = pathExtension.equals("manifest");
            
            if (pathExtension.equals("html") ||
                pathExtension.equals("htm") ||
                pathExtension.equals("xhtml")) {
                isHTML = true;
            }
        }
        
        if (isManifest) {
            /* If it is a manifest, download the assets for it. */
            int oldTotalReceived = totalReceived;
            assetCount += downloadAssetsForManifestURL(url, document);
            // Adds any assets that finished while the manifest was being processed.
            assetCount += (totalReceived - oldTotalReceived);
            
            manifestsReceived++;
        }
        else if (isHTML) {
            /* If it is a page, look for a manifest and download it. */
            byte[] data = document.cache().dataForURL(url);
            URL manifestURL = manifestURLFromHTML(data, url);
            // A manifest already processed is not requested again.
            if (manifestURL != null && downloadGeneratingUrls.contains(manifestURL.toString()) == false) {
                if (document.downloadURL(manifestURL) == true) {
                    manifestCount++;
                }
            }
            
            /* Log this download as a manifest-generating URL so it doesn't 
             * get loaded again. */
            downloadGeneratingUrls.add(url.toString());
        }
        
        /* If a new file was downloaded, fire an update notification. */
        if (response == null || response.statusCode() != 304) {
            document.sendPageUpdateNotificationForURL(url);
        }
        
        // Counted after processing, so it includes manifests and pages as well as plain assets.
        totalReceived++;

        /* Update the progress. */
        document.setDownloadProgress(calculateProgressWithAssetsRemaining(document.numberOfDownloadingAssets()));
            
        return true;
    }
        
    /** Called when a document's source finished downloading. */
    @Override
    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData) {        
        /* Ensure the download does not come in twice. */
        if (downloadGeneratingUrls == null) {
            downloadGeneratingUrls = new HashSet<Serializable>();
        }
        // For a manifest source the queued asset count becomes pageCount, the base of progress
        // weighting.
        pageCount = downloadAssetsForManifestURL(url, document);
        
        return true;
    }
    
    /** Called to indicate progress for a document that is being downloaded. */
    @Override
    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionReceived) {
        return;
    }
    
    @Override
    public void documentReset(Document document) {
        // Clears all counters and the seen-URL set so a new download starts from zero progress.
        pageCount = 0;
        manifestCount = 0;
        assetCount = 0;
        manifestsReceived = 0;
        totalReceived = 0;
        lastProgress = 0;
                
        /* Ensure the download does not come in twice. */
        setDownloadGeneratingUrls(new HashSet<Serializable>());
    }
    
    protected Object init() {
        return this;
    }
    
    public int manifestCount() {
        return manifestCount;
    }

    public int pageCount() {
        return pageCount;
    }

    public void setAssetCount(int value) {
        assetCount = value;
    }    
    
    public void setManifestCount(int value) {
        manifestCount = value;
    }
    
    public void setPageCount(int value) {
        pageCount = value;
    }
}
