package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * One edition of the catalogue: the properties read from its OPDS entry, its issue and cache on
 * disk, and its download state. The properties are saved to filePath() by synchronize().
 * States: 0 not downloaded, 1 downloaded with an update available, 3 and 4 downloading,
 * 5 downloaded, 6 removed.
 */
public class Document implements Observable {
    public static String DataSourceReadyNotification = "DocumentDataSourceReadyNotification";
    public static String DownloadDidSucceedNotification = "DocumentDownloadDidSucceedNotification";
    public static String PageUpdateNotification = "DocumentPageUpdateNotification";

    String uuid;
    Date issueDate;
    DocumentCache cache;
    URL sourceURL;
    public Exception pendingDownloadError;

    protected String name;
    protected String description;
    protected String author;
    protected URL coverImageURL;
    protected String sourceType;
    protected boolean purchase;
    protected Date updatedDate;
    protected ArrayList categories;
    protected ArrayList links;
    protected boolean draft;
    protected Date lastDownloadedDate;
    protected String filePath;
    protected boolean dirty;
    protected boolean coverModified;
    protected int state;
    protected float downloadProgress;
    protected boolean downloadFailed;
    protected int downloadFailureCause;
    protected Issue issue;
    protected DocumentTypeDelegate sourceTypeDelegate;
    protected DocumentDataSource dataSourceCache;

    private final ObservationManager om = new ObservationManager(this);

    public Object initWithUuid(String uuid, Date issueDate) {
        this.uuid = uuid;
        this.issueDate = issueDate;
        initIssue();
        initCache();
        setDirty(true);
        return this;
    }

    /**
     * Loads a document saved by synchronize(); null when the file cannot be read.
     */
    public Object initWithContentsOfFile(String path) {
        Dictionary dict = Dictionary.withContentsOfFile(path);
        if (dict == null || dict.objectForKey("uuid") == null)
            return null;

        uuid = (String) dict.objectForKey("uuid");
        issueDate = (Date) dict.objectForKey("issueDate");
        name = (String) dict.objectForKey("name");
        description = (String) dict.objectForKey("description");
        author = (String) dict.objectForKey("author");
        coverImageURL = (URL) dict.objectForKey("coverImageURL");
        Boolean purchaseValue = (Boolean) dict.objectForKey("purchase");
        setSourceURL((URL) dict.objectForKey("sourceURL"), (String) dict.objectForKey("sourceType"),
                purchaseValue != null && purchaseValue);
        updatedDate = (Date) dict.objectForKey("updatedDate");
        categories = (ArrayList) dict.objectForKey("categories");
        links = (ArrayList) dict.objectForKey("links");
        Boolean draftValue = (Boolean) dict.objectForKey("draft");
        draft = draftValue != null && draftValue;
        lastDownloadedDate = (Date) dict.objectForKey("lastDownloadedDate");

        filePath = path;
        initIssue();
        initCache();
        dirty = false;
        return this;
    }

    private void initCache() {
        cache = (DocumentCache) Helper.constructClass(DocumentManager.cacheClass());
        cache.initWithPath(configurationPath());
    }

    /**
     * Writes the properties to filePath() when they have changed since the last write.
     */
    public void synchronize() {
        if (dirty && filePath != null) {
            Dictionary dict = new Dictionary();
            dict.setObject(uuid, "uuid");
            setIfPresent(dict, issueDate, "issueDate");
            setIfPresent(dict, name, "name");
            setIfPresent(dict, description, "description");
            setIfPresent(dict, author, "author");
            setIfPresent(dict, coverImageURL, "coverImageURL");
            setIfPresent(dict, sourceURL, "sourceURL");
            setIfPresent(dict, sourceType, "sourceType");
            dict.setObject(purchase, "purchase");
            setIfPresent(dict, updatedDate, "updatedDate");
            setIfPresent(dict, categories, "categories");
            setIfPresent(dict, links, "links");
            dict.setObject(draft, "draft");
            setIfPresent(dict, lastDownloadedDate, "lastDownloadedDate");
            dict.writeToFile(filePath);
            dirty = false;
        }
    }

    private static void setIfPresent(Dictionary dict, Object value, String key) {
        if (value != null)
            dict.setObject(value, key);
    }

    public String uuid() {
        return uuid;
    }

    /**
     * File name of the saved document inside the documents directory, made from the uuid alone.
     */
    public String uniqueName() {
        return PPStringUtils.MD5DigestStringFromString(uuid);
    }

    public String filePath() {
        return filePath;
    }

    public void setFilePath(String value) {
        filePath = value;
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    public void setCoverModified(boolean value) {
        coverModified = value;
    }

    public String name() {
        return name;
    }

    public void setName(String value) {
        name = value;
        dirty = true;
    }

    public void setDescription(String value) {
        description = value;
        dirty = true;
    }

    public String author() {
        return author;
    }

    public void setAuthor(String value) {
        author = value;
        dirty = true;
    }

    public URL coverImageURL() {
        return coverImageURL;
    }

    public void setCoverImageURL(URL value) {
        coverImageURL = value;
        dirty = true;
    }

    public URL sourceURL() {
        return sourceURL;
    }

    /**
     * The MIME type picks the download strategy; purchase is true for an OPDS buy link.
     */
    public void setSourceURL(URL url, String mimeType, boolean purchase) {
        sourceURL = url;
        sourceType = mimeType;
        this.purchase = purchase;
        sourceTypeDelegate = mimeType != null ? DocumentTypeManager.sharedManager().delegateForType(mimeType) : null;
        dirty = true;
    }

    public DocumentTypeDelegate sourceTypeDelegate() {
        return sourceTypeDelegate;
    }

    public Date updatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date value) {
        updatedDate = value;
        dirty = true;
    }

    public Date issueDate() {
        return issueDate;
    }

    public void setIssueDate(Date value) {
        issueDate = value;
        dirty = true;
    }

    /**
     * One Dictionary of attributes (scheme, term, label) per atom:category of the entry.
     */
    public ArrayList categories() {
        return categories;
    }

    public void setCategories(ArrayList value) {
        categories = value;
        dirty = true;
    }

    /**
     * The term of the first category whose scheme equals the given one; null when there is none.
     */
    public String categoryWithScheme(String scheme) {
        if (categories != null) {
            for (Object category : categories) {
                Dictionary dict = (Dictionary) category;
                if (scheme.equals(dict.objectForKey("scheme")))
                    return (String) dict.objectForKey("term");
            }
        }
        return null;
    }

    /**
     * One Dictionary of attributes (rel, href, type, ...) per atom:link of the entry.
     */
    public ArrayList links() {
        return links;
    }

    public void setLinks(ArrayList value) {
        links = value;
        dirty = true;
    }

    public void setDraft(boolean value) {
        draft = value;
        dirty = true;
    }

    public Date lastDownloadedDate() {
        return lastDownloadedDate;
    }

    public boolean requiresAuthorisation() {
        return purchase;
    }

    public boolean isPurchased() {
        throw new UnsupportedOperationException("unwritten");
    }

    public String productIdForAuthoriser(Authorisation authoriser) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void authoriseAndDownload() {
        throw new UnsupportedOperationException("unwritten");
    }

    public int state() {
        return state;
    }

    public void setState(int value) {
        willChangeValueForKey("state");
        state = value;
        didChangeValueForKey("state");
    }

    public float downloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float value) {
        willChangeValueForKey("downloadProgress");
        downloadProgress = value;
        didChangeValueForKey("downloadProgress");
    }

    public boolean downloadFailed() {
        return downloadFailed;
    }

    public void setDownloadFailed(boolean value) {
        downloadFailed = value;
    }

    public int downloadFailureCause() {
        return downloadFailureCause;
    }

    public void setDownloadFailureCause(int value) {
        downloadFailureCause = value;
    }

    public boolean previousDownloadFailed() {
        throw new UnsupportedOperationException("unwritten");
    }

    public Issue issue() {
        return issue;
    }

    /**
     * Takes the library's issue named by the uuid, adding it when the library has none.
     */
    public void initIssue() {
        Library library = Library.sharedLibrary();
        issue = library.issueWithName(uuid);
        if (issue == null)
            issue = library.addIssueWithName(uuid);
    }

    public void checkIssueStatus() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void checkCacheStatus() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void clearContent() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void clearRenderState() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void downloadCompleteNotification() {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Starts again a download that was under way (states 3 and 4).
     */
    public void resumeDownloads() {
        if (state == 3 || state == 4)
            authoriseAndDownload();
    }

    /**
     * Directory of the issue's content; the cache lives in it.
     */
    public String configurationPath() {
        return issue().contentURL().getPath();
    }

    public DocumentCache cache() {
        return cache;
    }

    /**
     * The data source of the downloaded content, made by the document type and kept until
     * setDataSourceCache replaces it.
     */
    public DocumentDataSource dataSource() {
        if (dataSourceCache == null && sourceTypeDelegate != null)
            dataSourceCache = sourceTypeDelegate.dataSourceForDocument(this);
        return dataSourceCache;
    }

    public void setDataSourceCache(DocumentDataSource value) {
        dataSourceCache = value;
    }

    public boolean downloadURL(URL url) {
        throw new UnsupportedOperationException("unwritten");
    }

    public boolean downloadURL(URL url, Dictionary userData) {
        throw new UnsupportedOperationException("unwritten");
    }

    public int numberOfDownloadingAssets() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void queueUnzipURL(URL url) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Tells page views that a page has arrived; the userInfo "url" is the cache URL, as the data
     * sources name their pages.
     */
    public void sendPageUpdateNotificationForURL(URL url) {
        NotificationCenter.postNotification(PageUpdateNotification, this, Dictionary.withObject(cache.cacheURLForURL(url), "url"));
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        om.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        om.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }
}
