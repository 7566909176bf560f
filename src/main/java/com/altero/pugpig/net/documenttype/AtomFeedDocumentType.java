package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

import org.w3c.dom.Node;

/**
 * Handles Atom feeds: zip enclosures are downloaded with progress weighted by their declared
 * length, while entries without enclosures fall back to the manifest handling inherited from
 * HTMLManifestDocumentType.
 */
public class AtomFeedDocumentType extends HTMLManifestDocumentType {
    /** (Non-public.) Holds the current status of enclosures. */
    protected Dictionary enclosureURLs;
    
    /** (Non-public.) Holds the total collective enclosure size downloaded. */
    protected float totalEnclosureSizeDownloaded;
    
    /** (Non-public, static.) Tracks when this document type has been registered. */
    private static boolean registered = DocumentTypeManager.sharedManager().
        registerClass(AtomFeedDocumentType.class, "application/atom+xml");
    
    /** (Non-public, class method.) Adds the enclosures of the specified feed 
     * entry that are not up to date to the specified set of download URLs, 
     * recording each one's length from the feed in the specified dictionary 
     * keyed by URL.
     * @return true if the entry has an enclosure with a URL; false otherwise
     */
    private static boolean addContentEnclosuresForEntry(AtomEntry entry, Document document, Date modifiedDate, Dictionary fileSizes, LinkedHashSet<String> downloadURLs) {
        /* Find enclosures for specified entry. */
        String query = String.format("atom:link[@rel='enclosure' and @type='application/zip']");
        AtomFeed feed = entry.feed();
        Node[] enclosureNodes = feed.nodesFromQuery(query, entry.node());
        
        if (enclosureNodes == null || enclosureNodes.length == 0) {
            return false;
        }
        
        boolean entryHasEnclosures = false;
        for (Node enclosureNode : enclosureNodes) {
            URL enclosureURL = feed.urlFromQuery("@href", enclosureNode);
            if (enclosureURL == null) {
                Helper.Log("Enclosure URL not found for entry in %s", feed.baseURL().toString());
                continue;
            }
            
            /* Check the last modified date for this enclosure. */
            boolean alreadyDownloaded = !document.previousDownloadFailed();
            // A previously failed download forces every enclosure to be fetched again regardless
            // of cached dates.
            if (alreadyDownloaded) {
                Date lastModified = document.cache().lastModifiedDateForURL(enclosureURL);
                
                // Skip only when both dates exist and the cached copy is at least as new as the
                // entry; a missing date on either side means download.
                if (modifiedDate != null && lastModified != null && lastModified.compareTo(modifiedDate) >= 0) {
                    alreadyDownloaded = true;
                } else {
                    alreadyDownloaded = false;
                }
            }
            
            /* Download if it has not already been downloaded. */
            if (!alreadyDownloaded) {
                // A missing or non-numeric length gives whatever stringIntegerValue yields, which
                // then weighs the enclosure in the progress share.
                int fileSize = StringUtils.stringIntegerValue(feed.stringFromQuery("@length", enclosureNode));
                
                /* Key the size by the URL to be unique in the array (in case 
                 * there are duplicate sizes). */
                String enclosureString = enclosureURL.toString();
                // Keyed by URL rather than by size, so two enclosures with equal lengths keep
                // separate entries.
                fileSizes.setObject(fileSize, enclosureString);
                downloadURLs.add(enclosureString);
            }
            
            // Set even when the enclosure is up to date, so the entry does not fall back to
            // manifest and page downloads.
            entryHasEnclosures = true;
        }
        return entryHasEnclosures;
    }
    
    /**
     * Returns false without requesting when the cached copy is at least as new as modifiedDate;
     * the date travels in userData so the cache's modified date can be set once the asset arrives.
     */
    private boolean downloadURL(URL url, Document document, Date modifiedDate) {
        if (modifiedDate == null) {
            return document.downloadURL(url);
        } else {
            // A null url skips the freshness check and is still handed to the document.
            if (url != null && !document.previousDownloadFailed()) {
                Date lastModified = document.cache().lastModifiedDateForURL(url);
                if (lastModified != null && lastModified.compareTo(modifiedDate) >= 0) {
                    return false;
                }
            }
            
            Dictionary userData = Dictionary.withObject(modifiedDate, "ModifiedDate");
            return document.downloadURL(url, userData);
        }
    }
    
    private Dictionary enclosureURLs() {
        return enclosureURLs;
    }
    
    /**
     * Treated as an enclosure when the response MIME type starts with application/zip or the URL
     * path ends in .zip, case-insensitively; a null response relies on the extension alone.
     */
    private static boolean isEnclosureURL(URL url, URLResponse response) {
        boolean result = false;
        
        String type;
        String urlExtension = URLUtils.URLPathExtension(url);
        if (urlExtension != null) {
            urlExtension = urlExtension.toLowerCase();
        }
        
        if (response != null) {
            type = response.MIMEType();
        } else {
            type = null;
        }
        
        // && binds tighter than ||, so this reads as (MIME is zip) or (extension is zip).
        if (type != null && type.startsWith("application/zip") || 
            urlExtension != null && urlExtension.equals("zip")) {
            result = true;
        }
        
        return result;
    }
    
    private void persistTotalDownloadedForDocument(Document document) {
        // The running total is saved under the document's configuration path so progress survives
        // after the in-memory map is dropped.
        String path = StringUtils.stringByAppendingPathComponent(
                document.configurationPath(), "KGDownloadProgress");
        byte[] data = DataUtils.dataWithFloat(totalEnclosureSizeDownloaded);
        DataUtils.writeToFile(data, path);
    }
    
    private void retrieveTotalDownloadedForDocument(Document document) {
        String path = StringUtils.stringByAppendingPathComponent(
                document.configurationPath(), "KGDownloadProgress"); 
        // Restores the total saved by persistTotalDownloadedForDocument.
        totalEnclosureSizeDownloaded = DataUtils.floatFromData(DataUtils.dataWithContentsOfFile(path));
    }
    
    private void setEnclosureURLs(Dictionary value) {
        enclosureURLs = value;
    }
    
    private void setTotalEnclosureSizeDownloaded(float value) {
        totalEnclosureSizeDownloaded = value;
    }
    
    private float totalEnclosureSizeDownloaded() {
        return totalEnclosureSizeDownloaded;
    }
    
    /** Registers this class as a document type delegate. */
    public static void register() {
    }
    
    /** Provides a data source for a document of this type.
     * @return  AtomFeedDataSource 
     */
    @Override
    public DocumentDataSource dataSourceForDocument(Document document) {
        URL serverURL = document.cache().cacheURLForURL(document.sourceURL());
        AtomFeed feed = (AtomFeed)new AtomFeed().initWithContentsOfURL(serverURL);
        return (DocumentDataSource)new AtomFeedDataSource().initWithFeed(feed);
    }
    
    @Override
    public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userData) {
        boolean result = false;
        
        // Enclosures bypass the superclass, so they never affect its page and asset counters.
        if (isEnclosureURL(url, response)) {
            if (userData != null) {
                float fileFraction = 1.0f;
                // Reports the whole file as received, so this enclosure's share is at its full
                // value before it is moved into the persisted total.
                documentDidReceivePartOfURL(document, url, userData, fileFraction);
                
                // The share is added to the total and then removed from the in-progress map below,
                // so it is counted once.
                totalEnclosureSizeDownloaded += userData.floatForKey("fractionalSize");
                persistTotalDownloadedForDocument(document);
                
                // Keyed by path, matching the key used in documentDidReceivePartOfURL.
                if (enclosureURLs() != null) {
                    enclosureURLs().removeObjectForKey(url.getPath());
                }
                
                if (document.downloadProgress() >= 1.0f) {
                    // Dropped once progress reaches 1; a later partial report rebuilds it from the
                    // saved total.
                    setEnclosureURLs(null);
                }
            }
            
            // Unzips only a non-empty cached file.
            if (FileManager.fileSize(document.cache().filePathForURL(url)) > 0l) {
                document.queueUnzipURL(url);
            }
            
            result = true;
        }
        else {
            result = super.documentDidFinishDownloadingAssetURL(document, url, response, userData);
            
            // Records the entry date passed by downloadURL so the next feed refresh can skip this
            // asset.
            if (result && userData != null) {
                Date assetModifiedDate = (Date)userData.objectForKey("ModifiedDate");
                document.cache().setLastModifiedDate(assetModifiedDate, url);
            }
        }
        
        return result;
    }
    
    @Override
    public boolean documentDidFinishDownloadingSourceURL(Document document, URL url, URLResponse response, Dictionary userData) {
        /* Clear download progress in memory until we parse the feed. */
        setTotalEnclosureSizeDownloaded(0f);
        // Starting the map empty also stops documentDidReceivePartOfURL from reloading the old
        // saved total.
        setEnclosureURLs(new Dictionary());
        
        byte[] fileData = document.cache().dataForURL(url);
        AtomFeed feed = (AtomFeed)new AtomFeed().initWithData(fileData);
        feed.setBaseURL(url);
        
        int entries, index;
        
        /* Parse feed and download enclosures. */
        Dictionary enclosureSizes = new Dictionary();
        LinkedHashSet<String> enclosureURLs = new LinkedHashSet<String>();
        for (index = 0, entries = feed.numberOfEntries(); index < entries; index++) {
            AtomEntry entry = feed.entryAtIndex(index);
            Date modifiedDate = entry.updatedDate();
            
            /* Collect the entry's enclosures.  If it has any, this 
             * iteration is done. */
            if (!addContentEnclosuresForEntry(entry, document, modifiedDate, enclosureSizes, enclosureURLs)) {
                /* If not, try to download an HTML manifest. */
                URL manifestURL = entry.relatedLinkOfType("text/cache-manifest");
                if (manifestURL != null) {
                    if (downloadURL(manifestURL, document, modifiedDate) == true) {
                        /* Increment counters. */
                        super.setManifestCount(super.manifestCount() + 1);
                    }
                }
                
                /* Check that the source is not missing. */
                URL sourceURL = entry.alternateLink();
                
                /* A missing source marks the download as failed. */
                if (sourceURL == null) {
                    // The entry is still processed; downloadURL is called below with the null
                    // source.
                    Helper.Log("Source URL not found for entry in %s", (url == null ? "(null)" : url.toString()));
                    
                    // Keeps the first failure cause if one was already set.
                    if (!document.downloadFailed()) {
                        document.setDownloadFailed(true);
                        document.setDownloadFailureCause(-4);
                    }
                }
           
                /* Retrieve the source file from the URL. */
                if (downloadURL(sourceURL, document, modifiedDate) == true) {
                    /* Increment counters. */
                    super.setPageCount(super.pageCount() + 1);
                }
            }
        }
        
        /* Calculate the sum of downloads. */
        if (enclosureSizes.count() != 0) {
            // Sum of declared lengths of the enclosures queued this time. Example: lengths 300 and
            // 100 give 400, and shares of 0.75 and 0.25.
            float enclosureBytes = 0;
            for (String enclosureURL : enclosureURLs) {
                Number enclosureSize = (Number)enclosureSizes.objectForKey(enclosureURL);
                
                if (enclosureSize != null) {
                    enclosureBytes += enclosureSize.intValue();
                }
            }
            
            /* Download enclosures */
            for (String enclosureURLString : enclosureURLs) {
                URL enclosureURL = URLUtils.URLWithString(enclosureURLString);
                Number enclosureSize = (Number)enclosureSizes.objectForKey(enclosureURLString);
                int sizeAsInt = (enclosureSize != null ? enclosureSize.intValue() : 0);
                Dictionary fractionalSize = new Dictionary();
                
                // When every length is zero no share is set, so those downloads add nothing to
                // progress.
                if (enclosureBytes > 0) {
                    float size = (float)sizeAsInt / enclosureBytes;
                    fractionalSize.setFloat(size, "fractionalSize");
                }
                
                // Each enclosure is queued with its share, which returns as userData in the
                // progress and finish callbacks.
                document.downloadURL(enclosureURL, fractionalSize);
            }
            
            /* Save the model's new total downloaded state to disk. */
            persistTotalDownloadedForDocument(document);
        }
        
        /* Notify that the document's data source is ready. */
        NotificationCenter.postNotification(Document.DataSourceReadyNotification, document);
        
        // Reports success even when entries lacked a source URL; that failure is recorded on the
        // document instead.
        return true;
    }
    
    /** Called to indicate progress for a document that is being downloaded.  
     * <code>fractionReceived</code> is the fraction of the URL received so far.
     */
    @Override
    public void documentDidReceivePartOfURL(Document document, URL url, Dictionary userData, float fractionReceived) {
        // No response is available here, so the URL extension or a queued share identifies an
        // enclosure.
        if (userData != null && (isEnclosureURL(url, null) || userData.objectForKey("fractionalSize") != null)) {
            
            /* Compare this download to totally downloaded bytes for the document. */
            
            if (enclosureURLs() == null) {
                // A new map means the in-memory total may be stale, so the persisted total is
                // reloaded.
                setEnclosureURLs(new Dictionary());
                retrieveTotalDownloadedForDocument(document);
            }
            
            float userSize = userData.floatForKey("fractionalSize");
            // Partial progress of one enclosure: share × fraction received. Example: share 0.25 at
            // 40% stores 0.1.
            enclosureURLs.setFloat(userSize * fractionReceived, url.getPath());
            // Overall progress is the finished total plus all in-progress partials.
            float newProgress = totalEnclosureSizeDownloaded;
            
            ArrayList keys = enclosureURLs.allKeys();
            int keyIndex, keyCount;
            for (keyIndex = 0, keyCount = keys.size(); keyIndex < keyCount; keyIndex++) {
                String urlKey = (String)keys.get(keyIndex);
                float valuePoint = ((Number)enclosureURLs.objectForKey(urlKey)).floatValue();
                newProgress += valuePoint;
            }
            
            // Progress is never lowered.
            if (newProgress > document.downloadProgress()) {
                document.setDownloadProgress(newProgress);
            }
        }
    }
    
    @Override
    public void documentReset(Document document) {
        super.documentReset(document);
    }
    
    @Override
    protected Object init() {
        return super.init();
    }
}
