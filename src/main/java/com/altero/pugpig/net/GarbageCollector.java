package com.altero.pugpig.net;

import android.util.Log;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

/*
 * Removes stale files from document caches on a single background thread.
 * 
 * +  The GarbageCollector starts its thread as soon as the shared instance is created. The
 *    thread blocks until the list it is checking contains something.
 * +  Any time a document is downloaded successfully, GarbageCollector is notified and keeps a
 *    list of these to be examined by the background thread, which removes every cached file
 *    the document no longer uses.
 */
public class GarbageCollector
{
    /**
     * Lazily created without synchronisation; sharedGarbageCollector is expected to be first
     * called from one thread.
     */
    private static GarbageCollector sharedInstance = null;
	
	private final ConditionLock gcLock = new ConditionLock();
	/**
	 * Index of the next document to process. Entries before it have been processed but stay in the
	 * list until the main-queue callback removes them, so downloadCompleted's contains check still
	 * blocks re-queueing.
	 */
	private int gcDocumentOffset;
    private final ArrayList<Document> gcDocumentList = new ArrayList<Document>();

	// private api
    private HashSet<String> assetsForPageNumber(int pageNumber, Document doc)
    {
        HashSet<String> assets = new HashSet<String>();

        // The page URL's decoded path is preferred; the raw path is the fallback when the URL is
        // not a valid URI.
        try {
            assets.add(doc.dataSource().urlForPageNumber(pageNumber).toURI().getPath());
        }
        catch (URISyntaxException e) {
            assets.add(doc.dataSource().urlForPageNumber(pageNumber).getPath());
        }

        if (doc.dataSource() instanceof AtomFeedDataSource) {
        	URL manifestURL = ((AtomFeedDataSource)doc.dataSource()).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
            if (manifestURL != null) {
                assets.add(manifestURL.getPath());
                HTMLManifest manifest = (HTMLManifest)(new HTMLManifest()).initWithContentsOfURL(manifestURL);
                // The manifest's relative entries must resolve against the remote URL, not the
                // file URL in the cache, for cacheURLForURL to map them back to the right cache
                // paths.
                manifest.setBaseURL(remoteURLForCacheURL(manifestURL, doc.cache()));
                if (manifest.cacheURLs() != null) {
                    for (URL url : (ArrayList<URL>) manifest.cacheURLs()) {
                        assets.add(getUnescapedPath(doc.cache().cacheURLForURL(url)));
                    }
                }
            }

            assets.addAll(enclosuresForPageNumber(pageNumber, (AtomFeedDataSource)doc.dataSource()));
        }

        return assets;
    }

    /**
     * Convenience form that keeps every file.
     */
    static HashSet<String> buildCachedFileList(String path)
    {
        return buildCachedFileList(path, new Predicate<File>() {
            @Override
            public boolean test(File file) {
                return true;
            }
        });
    }

    // Recursively construct a list of canonical paths to the files below a base path.
    // Only keeps files which pass the filter.
    static HashSet<String> buildCachedFileList(String path, Predicate<File> filter)
    {
        HashSet<String> results = new HashSet<String>();

        File baseDir = new File(path);
        File[] directoryList = null;

        directoryList = baseDir.listFiles();

        if (directoryList != null) {
            for (File file : directoryList) {
                String filePath = null;
                try {
                    // Files whose canonical path cannot be resolved are skipped, so they are never
                    // listed and never deleted.
                    filePath = file.getCanonicalPath();
                }
                catch (IOException e) {}

                if (filePath != null) {
                    if (file.isDirectory()) {
                        results.addAll(buildCachedFileList(filePath, filter));
                    }
                    else {
                        if (filter.test(file)) results.add(filePath);
                    }
                }
            }
        }

        return results;
    }

    private HashSet<String> enclosuresForPageNumber(final int pageNumber, AtomFeedDataSource dataSource)
    {
        HashSet<String> enclosureURLs = new HashSet<String>();

        AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
        AtomFeed feed = entry.feed();

        // Only zip enclosures of this entry are kept; other enclosure types are not protected from
        // removal.
        Node[] enclosureNodes = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entry.node());

        if (enclosureNodes != null) {
            for (Node node : enclosureNodes) {
                URL enclosureURL = feed.urlFromQuery("@href",node);
                enclosureURLs.add(enclosureURL.getPath());
            }
        }

        return enclosureURLs;
    }

    private void gcThread()
    {
    	while (true) {
			// Wait for an entry to become available
			gcLock.lock();
			// Waits until there is an unprocessed document beyond the offset; the lock is released
			// while processing so new downloads can still queue.
			while (gcDocumentOffset >= gcDocumentList.size())
				gcLock.await();
			Document finalDoc = gcDocumentList.get(gcDocumentOffset);
			gcLock.unlock();
				
			// Process all entries (in this case, just one)
			if (finalDoc.sourceTypeDelegate() instanceof AtomFeedDocumentType) {
                try {
                    // Any failure is reported and swallowed so the thread keeps running for later
                    // documents.
                    removeStaleFiles(finalDoc);
                }
                catch (Exception e) {
                    KGAnalyticsManager.sharedInstance().trackDeveloperEvent(PPStringUtils.machineFormat("gcThread: %s (doc:%s)", Log.getStackTraceString(e), finalDoc.uuid()));
                }
			}
			
			// Remove the entry
			gcLock.lock(); {
				gcDocumentOffset++;
			} gcLock.unlock();
			
			// Notification callback doesn't need to be delivered immediately in its own thread, 
			// it can just go to the main queue
			Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main queue after processing. Removing the document here lets the
                    // same document be queued again later, and the offset is decremented to stay
                    // aligned with the shortened list.
                    finalDoc.setState(5); // We now know that the doc is complete
    	    		gcLock.lock();
    	    		int documentIndex = gcDocumentList.indexOf(finalDoc);
    	    		if (documentIndex != -1) {
	                	gcDocumentList.remove(documentIndex);
	                	if (documentIndex < gcDocumentOffset) gcDocumentOffset--;
                        gcLock.signalAll();
    	    		}
    	    		gcLock.unlock();
                }
            });

    	}    	
    }

    private String getUnescapedPath(URL url) {
        // Drops the scheme and its colon from the string form, keeping percent-escapes, then trims
        // extra leading slashes.
        return PPStringUtils.removeUnwantedLeadingSlashes(url.toString().substring(url.getProtocol().length() + 1));
    }

    private URL remoteURLForCacheURL(URL url, DocumentCache cache) {
        URL baseURL = URLUtils.URLWithString("http:///");
        String baseCacheURLString = cache.cacheURLForURL(baseURL).getPath();

        return URLUtils.URLWithString(url.getPath().substring(baseCacheURLString.length()),baseURL);
    }

    private void removeStaleFiles(Document document) {
        PPFileURLCache fileURLCache = (PPFileURLCache) document.cache;
        // Lists every file below the cache root, which is also where cached files of other
        // documents sharing this cache live.
        HashSet<String> allCacheFiles = buildCachedFileList(fileURLCache.cacheURLForURL(URLUtils.URLWithString("http:///")).getPath());
        HashSet<String> wantedFiles = new HashSet<String>();

        // Keep the document's source file
        wantedFiles.add(fileURLCache.cacheURLForURL(document.sourceURL).getPath());

        // A document without a data source keeps only its source file.
        int numberOfPages = (document.dataSource() != null) ? document.dataSource().numberOfPages() : 0;

        // Add all document asset files
        for (int i = 0; i < numberOfPages; i++) {
            wantedFiles.addAll(assetsForPageNumber(i, document));
        }

        // Remove wanted files from all files
        allCacheFiles.removeAll(wantedFiles);

        for (String path : wantedFiles) {
            // Header plists of wanted files are kept with them.
            allCacheFiles.remove(StringUtils.stringByAppendingPathExtension(path, "plist")); // keep the header plist files of wanted files
        }

        // Remove what remains
        for (String file : allCacheFiles) {
            PPLog.Log("GC: Removing %s", file);

            FileManager.removeItemAtPath(file);
        }

        fileURLCache.gcSharedCache();
    }

	// public api
	public static GarbageCollector sharedGarbageCollector()
	{
		if (sharedInstance == null) {
			sharedInstance = new GarbageCollector();

			// Only successful downloads are queued for collection.
			NotificationCenter.addObserver(sharedInstance, "downloadCompleted", Document.DownloadDidSucceedNotification, null);

	    	(new Thread(new Runnable() {
	    		// Create a background thread to perform the garbage collection
				@Override
				public void run() {
					// This will never return
					sharedInstance.gcThread();						
				}    			   		
	    	})).start();
    	}
		
		return sharedInstance;
	}
	
	void downloadCompleted(Notification n)
	{
		Document doc = (Document)n.object();
			
        // Only documents in state 5 are queued, and a document already in the list is not added
        // twice.
        if (doc != null && doc.state() == 5) {
            gcLock.lock();
            if (!gcDocumentList.contains(doc)) {
                gcDocumentList.add(doc);
                gcLock.signalAll();
            }
            gcLock.unlock();
        }
	}
}
