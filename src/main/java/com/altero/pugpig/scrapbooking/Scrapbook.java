/*
 * Keeps a saved, ordered list of page dictionaries copied out of documents, each tagged with its
 * source document's UUID and the page URL it had there. Inserting a page copies the page, its
 * manifest and the manifest's assets from the document's cache into a per-UUID scrapbook cache,
 * then rewrites the page's URLs to point into that copy. Removing a page deletes only the assets
 * that no remaining page from the same document still lists. Each of the three list changes
 * (insert, remove, swap) stamps the date, marks the data source dirty, posts
 * ScrapbookChangeNotification and archives the list and info under the scrapbook directory;
 * initWithPath must run first because it sets the path and loads the list every other method
 * reads.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DictionaryDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class Scrapbook {

    protected String scrapbookPath;
	/**
	 * Set by each list change so that dataSource() rebuilds its cached DictionaryDataSource on the
	 * next call instead of serving a stale page list.
	 */
	protected boolean dirty;
	protected DictionaryDataSource dataSourceCache;
	/**
	 * Page dictionaries in display order; null until initWithPath loads or creates it.
	 */
	protected ArrayList scrapbookPages;
	/**
	 * Archived to the Info file by synchronize and restored by initWithPath.
	 */
	protected Date updatedDate;
	
	// Notification names
	public static final String ScrapbookChangeNotification = "KGScrapbookChangeNotification";
	
	// Page attributes
	static final String ScrapbookPageDocumentUUID = "KGScrapbookPageDocumentUUID";
	/**
	 * Page key holding the page URL as the source document's data source gave it, before
	 * rewriting; indexForPageNumber and documentPageNumberForIndex match against it.
	 */
	static final String ScrapbookPageOriginalURL = "KGScrapbookPageOriginalURL";

	/**
	 * Serializes one object with Java serialization through an 8 KB buffer; any exception, such as
	 * unserializable contents or an unwritable path, gives false, and synchronize ignores the
	 * result.
	 */
	public static boolean archiveRootObject(Object object, String path) {
		try {
			BufferedOutputStream outputStream=new BufferedOutputStream(new FileOutputStream(path), 8192);
			ObjectOutputStream objectOutputStream=new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(object);
			objectOutputStream.close();
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * scrapbookCacheForUUID appends the UUID straight after "Content" with no separator, so each
	 * document's cache is a sibling directory named Content followed by the UUID.
	 */
	private String cachePath() {
		return StringUtils.stringByAppendingPathComponent(scrapbookPath, "Content");
	}
	
	/**
	 * Must run after the page has left scrapbookPages; otherwise its own assets would count as
	 * still needed and nothing would be deleted.
	 */
	private void clearDataForPage(Dictionary page) {
		String documentUUID = (String)page.objectForKey(ScrapbookPageDocumentUUID);
		DocumentCache cache = scrapbookCacheForUUID(documentUUID);
		HashSet requiredAssets = requiredAssetsForPage(page, cache);
		HashSet remainingAssets = new HashSet();
		for (int i = 0; i < this.scrapbookPages.size(); i++) {
			Dictionary currentPage = (Dictionary)scrapbookPages.get(i);
			String currentUUID = (String)currentPage.objectForKey(ScrapbookPageDocumentUUID);
			// Only pages from the same document share this cache, so only they can still need
			// these assets.
			if (currentUUID.equals(documentUUID))
				remainingAssets.addAll(requiredAssetsForPage(currentPage, cache));
		}
		// Leaves just the assets that no remaining page from this document lists.
		requiredAssets.removeAll(remainingAssets);
		for (Object asset: requiredAssets) {
			// remove any without matching page
			URL pageURL = remoteURLForCacheURL((URL)asset, cache);
			cache.removeURL(pageURL);
		}
	}
	
	/**
	 * Appends each attribute's value list from the second argument onto the first and returns the
	 * first, changed in place. Example: first {section:[news]}, second {section:[sport], tag:[x]}
	 * gives {section:[news, sport], tag:[x]}. If either argument is null, the other is returned
	 * unchanged.
	 */
	private Dictionary combinedPropertiesFromPage(Dictionary documentProperties, Dictionary pageProperties) {
		if (documentProperties == null && pageProperties == null)
			return null;
		else if (documentProperties == null)
			return pageProperties;
		else if (pageProperties == null)
			return documentProperties;
		
		// For each attribute in pageProperties
		for (String attribute: pageProperties.allKeys()) {
			
			// Get existing attribute values
			ArrayList attributeValues = (ArrayList)documentProperties.objectForKey(attribute);
			// An attribute absent from the first dictionary starts from an empty list.
			if (attributeValues == null)
				attributeValues = new ArrayList();
			
			// Add page attribute values
			ArrayList pageAttributeValues = (ArrayList)pageProperties.objectForKey(attribute);
			// Attributes whose value in the second dictionary is null are skipped and not added.
			if (pageAttributeValues != null) {
				attributeValues.addAll(pageAttributeValues);
				documentProperties.setObject(attributeValues, attribute);
			}
		}
		
		return documentProperties;
	}
	
	private String dataSourcePath() {
		return StringUtils.stringByAppendingPathComponent(scrapbookPath, "DataSource");
	}
	
	private String imageStorePath() {
		return StringUtils.stringByAppendingPathComponent(scrapbookPath, "ImageStore");
	}
	
	private String infoPath() {
		return StringUtils.stringByAppendingPathComponent(scrapbookPath, "Info");
	}
	
	private String paneManagementPath() {
		return StringUtils.stringByAppendingPathComponent(scrapbookPath, "PaneManagement");
	}
	
	private void postScrapbookChangeNotification() {
		NotificationCenter.postNotification(ScrapbookChangeNotification, this);
	}
	
	/**
	 * Groups the document's category terms by scheme. Example: categories {a,x}, {a,y}, {b,z} give
	 * {a:[x,y], b:[z]}. Returns null when the document has no categories, so the merge keeps the
	 * page's own properties.
	 */
	private Dictionary propertiesForDocument(Document document) {
		ArrayList categories = document.categories();
		if (categories == null)
			return null;
		Dictionary properties = new Dictionary();
		for (int i = 0; i < categories.size(); i++) {
			Dictionary category = (Dictionary)categories.get(i);
			String scheme = (String)category.objectForKey("scheme");
			String term = (String)category.objectForKey("term");
			// Categories missing a scheme or a term are ignored.
			if (scheme == null || term == null)
				continue;
			ArrayList attribute = (ArrayList)properties.objectForKey(scheme);
			if (attribute != null) {
				attribute.add(term);
			} else {
				attribute = new ArrayList(Arrays.asList(term));
			}
			// Needed for a new list; for an existing list it stores the same object again.
			properties.setObject(attribute, scheme);
		}
		return properties;
	}
	
	private URL remoteURLForCacheURL(URL cacheURL, DocumentCache cache) {
		URL root = URLUtils.URLWithString("http:///");
		String rootPath = cache.cacheURLForURL(root).getPath();
		String localURLPath = cacheURL.getPath();
		String remotePath = localURLPath.substring(rootPath.length());
		return URLUtils.URLWithString(remotePath, root);
	}
	
	/**
	 * Returns the page URL, the manifest URL and the cache URL of every manifest entry, all as
	 * file URLs in the given cache. The manifest is read from its cached file, but its base is set
	 * to the remote form so relative entries resolve to remote URLs that cacheURLForURL maps back
	 * into the same cache. The HashSet drops assets listed more than once.
	 */
	private HashSet requiredAssetsForPage(Dictionary page, DocumentCache cache) {
		HashSet assets = new HashSet();
		
		// Add page URL
		assets.add((URL)page.objectForKey("URL"));
		
		// Add manifest and assets
		URL manifestURL = (URL)page.objectForKey("Manifest");
		if (manifestURL != null) {
			assets.add(manifestURL);
			HTMLManifest manifest = (HTMLManifest)new HTMLManifest().initWithContentsOfURL(manifestURL);
			manifest.setBaseURL(remoteURLForCacheURL(manifestURL, cache));
			ArrayList assetURLs = manifest.cacheURLs();
			for (int j = 0; j < assetURLs.size(); j++) {
				URL assetURL = (URL)assetURLs.get(j);
				URL cacheURL = cache.cacheURLForURL(assetURL);
				assets.add(cacheURL);
			}
		}
		return assets;
	}
	
	// Private
	private URL rewriteCacheURL(URL originalURL, DocumentCache currentCache, DocumentCache scrapbookCache) {
		URL remoteURL = remoteURLForCacheURL(originalURL, currentCache);
		return scrapbookCache.cacheURLForURL(remoteURL);
	}
	
	/**
	 * Gives every page a new Links dictionary in which each rel maps to a fresh ArrayList; a
	 * single URL value is wrapped in a one-element list, and null values are dropped. The URLs
	 * themselves are copied unchanged.
	 */
	private void rewritePagePaths() {
		// Rewrite link paths for current site
		ArrayList pages = scrapbookPages();
		for (int i = 0; i < pages.size(); i++) {
			Dictionary page = (Dictionary)pages.get(i);
			
			// Links
			Dictionary links = (Dictionary)page.objectForKey("Links");
			if (links == null)
				continue;
			Dictionary currentLinks = new Dictionary(); // Dictionary to create new mutable objects in
			for (String rel: links.allKeys()) {
				Object linkValue = links.objectForKey(rel);
				if (linkValue == null)
					continue;
				// Deal with URL or array of URLs
				ArrayList relValues;
				if (linkValue instanceof URL) {
					relValues = new ArrayList(Arrays.asList((URL)linkValue));
				} else {
					relValues = (ArrayList)linkValue;
				}
				ArrayList currentValues = new ArrayList();
				currentValues.addAll(relValues);
				currentLinks.setObject(currentValues, rel);
			}
			page.setObject(currentLinks, "Links");
		}
	}
	
	/**
	 * Builds a new cache object of the class DocumentManager reports on each call; calls with the
	 * same UUID open the same directory.
	 */
	private DocumentCache scrapbookCacheForUUID(String uuid) {
		String path = cachePath() + uuid;
		DocumentCache cache = (DocumentCache)Helper.constructClass(DocumentManager.cacheClass());
		cache.initWithPath(path);
		return cache;
	}
	
	/**
	 * Writes two files: the page list, and an Info dictionary holding only the updated date. Write
	 * failures are not reported.
	 */
	private void synchronize() {
		// Archive scrapbook pages
		archiveRootObject(scrapbookPages, dataSourcePath());
		
		// Archive scrapbook info
		archiveRootObject(Dictionary.withObject(updatedDate(), "KGScrapbookUpdatedDate"), infoPath());
	}
	
	/**
	 * Any failure, including a missing file on first use, gives null; initWithPath treats null as
	 * empty.
	 */
	public static Object unarchiveObjectWithFile(String path) {
		try {
			BufferedInputStream inputStream=new BufferedInputStream(new FileInputStream(path));
			ObjectInputStream objectInputStream=new ObjectInputStream(inputStream);
			Object object=objectInputStream.readObject();
			objectInputStream.close();
			return object;
		}
		catch(Exception e) {
			return null;
		}
	}

	// Public
	public void addPageNumber(int pageNumber, Document document) {
		insertPageNumber(pageNumber, document, 0);
	}
	
	/**
	 * Deletes cached renders and pane-management data only; pages and their copied content remain.
	 */
	public void clearRenderState() {
		imageStore().removeAllImages();
		FileManager.removeItemAtPath(paneManagementPath());
	}
	
	/**
	 * Rebuilt lazily, so repeated calls between changes share one data source built from the live
	 * page list.
	 */
	public DocumentExtendedDataSource dataSource() {
		if (isDirty() || dataSourceCache == null) {
			DictionaryDataSource dataSource = (DictionaryDataSource)new DictionaryDataSource().initWithDictionaries(scrapbookPages());
			setDataSourceCache(dataSource);
			setDirty(false);
		}
		return dataSourceCache;
	}
	
	DictionaryDataSource dataSourceCache() {
		return dataSourceCache;
	}
	
	/**
	 * Indexes at or past the end give null; the index must not be negative.
	 */
	public Document documentForIndex(int index) {
		if (index < scrapbookPages.size()) {
			Dictionary currentPage = (Dictionary)scrapbookPages.get(index);
			String currentUUID = (String)currentPage.objectForKey(ScrapbookPageDocumentUUID);
			return DocumentManager.sharedManager().documentWithUuid(currentUUID);
		}
		return null;
	}
	
	/**
	 * Converts a scrapbook slot back into a page number in its source document by looking up the
	 * page's original URL; indexes past the end give -1.
	 */
	public int documentPageNumberForIndex(int index) {
		if (index < scrapbookPages.size()) {
			Dictionary currentPage = (Dictionary)scrapbookPages.get(index);
			String currentUUID = (String)currentPage.objectForKey(ScrapbookPageDocumentUUID);
			URL originalURL = (URL)currentPage.objectForKey(ScrapbookPageOriginalURL);
			Document document = DocumentManager.sharedManager().documentWithUuid(currentUUID);
			return document.dataSource().pageNumberForURL(originalURL);
		}
		return -1;
	}
	
	/**
	 * Collections.swap throws for an index out of range before any state changes.
	 */
	public void exchangePageAtIndex(int index0, int index1) {
		Collections.swap(scrapbookPages, index0, index1);		
		setUpdatedDate(new Date());
		setDirty(true);
		postScrapbookChangeNotification();
		synchronize();
	}
	
	/**
	 * Creates a new store on each call, bound to the current data source so its image keys follow
	 * the scrapbook's page URLs.
	 */
	public DocumentImageStore imageStore() {
		ScrapbookDiskImageStore imageStore = new ScrapbookDiskImageStore();
		return (DocumentImageStore)imageStore.initWithPath(imageStorePath(), dataSource());
	}
	
	/**
	 * Linear scan that returns the slot of the first page from this document whose original URL
	 * equals the document's URL for pageNumber; index always equals i.
	 */
	public int indexForPageNumber(int pageNumber, Document document) {
		int index = 0;
		for (int i = 0; i < scrapbookPages.size(); i++) {
			Dictionary currentPage = (Dictionary)scrapbookPages.get(i);
			String currentUUID = (String)currentPage.objectForKey(ScrapbookPageDocumentUUID);
			if (currentUUID.equals(document.uuid())) {
				URL pageOriginalURL = document.dataSource().urlForPageNumber(pageNumber);
				URL currentURL = (URL)currentPage.objectForKey(ScrapbookPageOriginalURL);
				if (URLUtils.URLIsEqualToURL(pageOriginalURL, currentURL)) {
					return index;
				}
			}
			index++;
		}
		return -1; // Not found
	}
	
	protected Object init() {
		return this;
	}

	/**
	 * A path without a leading slash is placed under the caches directory, e.g. "main" becomes
	 * <caches>/KGScrapbooks/main; an absolute path is used as given.
	 */
	public Object initWithPath(String path) {
		if (!path.startsWith("/"))
			setScrapbookPath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), String.format("KGScrapbooks/%s",path)));
		else
			setScrapbookPath(path);
		
		// Get scrapbook pages
		setScrapbookPages((ArrayList)unarchiveObjectWithFile(dataSourcePath()));
		if (scrapbookPages == null)
			setScrapbookPages(new ArrayList());
			
		// Get information
		Dictionary info = (Dictionary)unarchiveObjectWithFile(infoPath());
		if (info != null) {
			setUpdatedDate((Date)info.objectForKey("KGScrapbookUpdatedDate"));
		}
		
		// Rewrite link paths for current site
		rewritePagePaths();		
		
		return this;
	}
	
	public void insertPageNumber(int pageNumber, Document document, int index) {
		// A page that is already present makes this call a no-op, so no duplicates are stored.
		if (indexForPageNumber(pageNumber, document) != -1)
			return; // Already in scrapbook
		
		// Create page
		DocumentDataSource dataSource = document.dataSource();
		Dictionary page = DictionaryDataSource.pageDictionaryForPageNumber(pageNumber, dataSource);
		page.setObject(document.uuid(), ScrapbookPageDocumentUUID);
		
		// Combine document and page properties
		Dictionary docProperties = propertiesForDocument(document);
		Dictionary pageProperties = (Dictionary)page.objectForKey("Properties");
		// The page's own properties go first, so they are changed in place and the document's
		// category terms are appended to them.
		Dictionary properties = combinedPropertiesFromPage(pageProperties, docProperties);
		if (properties != null)
			page.setObject(properties, "Properties");
		
		// Scrapbook cache
		DocumentCache scrapbookCache = scrapbookCacheForUUID(document.uuid());
		
		// Get assets required for this page
		HashSet requiredAssets = requiredAssetsForPage(page, document.cache());
		
		// Set remote page URL as attribute and rewrite page URL relative to scrapbook cache
		URL originalPageURL = (URL)page.objectForKey("URL");
		URL newPageURL = rewriteCacheURL(originalPageURL, document.cache(), scrapbookCache);
		page.setObject(newPageURL, "URL");
		page.setObject(originalPageURL, ScrapbookPageOriginalURL);
		
		// Rewrite manifest URL relative to scrapbook cache
		URL originalManifestURL = (URL)page.objectForKey("Manifest");
		if (originalManifestURL != null) {
			URL newManifestURL = rewriteCacheURL(originalManifestURL, document.cache(), scrapbookCache);
			page.setObject(newManifestURL, "Manifest");
		}
		
		// Create scrapbook cache and copy assets
		for (Object asset: requiredAssets) {
			URL originalAssetURL = (URL)asset;
			URL remoteAssetURL = remoteURLForCacheURL(originalAssetURL, document.cache());
			scrapbookCache.copyDataFromFile(originalAssetURL.getPath(), remoteAssetURL);
		}
		
		// Rewrite link paths for current site
		Dictionary links = (Dictionary)page.objectForKey("Links");
		if (links != null) {
			for (String rel: links.allKeys()) {
				ArrayList relValues = (ArrayList)links.objectForKey(rel);
				if (relValues != null) {
					ArrayList currentValues = new ArrayList();
					for (int j = 0; j < relValues.size(); j++) {
						URL link = (URL)relValues.get(j);
						// Non-file links point outside the cache and are kept as they are.
						if (link.getProtocol().equals("file") == false) {
							currentValues.add(link);
							continue;
						}
						
						URL newURL = rewriteCacheURL(link, document.cache(), scrapbookCache);
						// A link that cannot be mapped is logged and kept unchanged rather than
						// dropped.
						if (newURL != null) {
							currentValues.add(newURL);
						} else {
							Log.log("Scrapbook couldn't rewrite rel=%s link on import: %s", rel, link.toExternalForm());
							currentValues.add(link);
						}
					}
					links.setObject(currentValues, rel);
				}
			}
		}
		
		// Insert
		scrapbookPages.add(index, page);
		setUpdatedDate(new Date());
		setDirty(true);
		postScrapbookChangeNotification();
		synchronize();
	}
	
	boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Only interfaces declared directly on classRef are checked, so a class that inherits
	 * DocumentPaneManagement from a superclass gives null.
	 */
	public DocumentPaneManagement paneManagerWithClass(Class classRef) {
		DocumentPaneManagement paneManagement;
        if (Arrays.asList(classRef.getInterfaces()).contains(DocumentPaneManagement.class))
        {
        	paneManagement = (DocumentPaneManagement)Helper.constructClass(classRef);
        	paneManagement.initWithPath(paneManagementPath());
        } else {
            paneManagement = null;
        }
		return paneManagement;
	}
	
	/**
	 * An empty list or an index at or past the end is ignored; a negative index makes remove
	 * throw.
	 */
	public void removePageAtIndex(int pageIndex) {
		if (scrapbookPages == null || scrapbookPages.size() == 0)
			return;
		if (pageIndex >= scrapbookPages.size())
			return;
		
		// Get page
		Dictionary page = (Dictionary)scrapbookPages.get(pageIndex);
			
		// Remove
		scrapbookPages.remove(pageIndex);
		setUpdatedDate(new Date());
		setDirty(true);
		postScrapbookChangeNotification();
		
		// Synchronize before removing data (can take a while)
		synchronize();
		
		// Runs last, after the page has left the list, so the asset check sees only the remaining
		// pages.
		clearDataForPage(page);
	}
	
	// Private
	ArrayList scrapbookPages() {
		return scrapbookPages;
	}
	
	String scrapbookPath() {
		return scrapbookPath;
	}
	
	void setDataSourceCache(DictionaryDataSource dataSource) {
		dataSourceCache = dataSource;
	}
	
	void setDirty(boolean d) {
		dirty = d;
	}
	
	void setScrapbookPages(ArrayList pages) {
		scrapbookPages = pages;
	}
	
	void setScrapbookPath(String path) {
		scrapbookPath = path;
	}
	
	void setUpdatedDate(Date date) {
		updatedDate = date;
	}
	
	public Date updatedDate() {
		return updatedDate;
	}
}
