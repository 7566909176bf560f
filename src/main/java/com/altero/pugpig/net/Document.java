/*
 * Models one edition: its catalogue properties, the issue and cache that hold its files, and a
 * persisted, observable download state. Setters mark the object dirty and synchronize() writes to
 * filePath; setState writes at once. A download goes authoriseAndDownload, requestCredentials over
 * the providers, then download(), which queues the source URL. fetch() runs each connection on a
 * library thread, and connectionDidFinish stores the result on the main thread and calls the type
 * delegate, which may queue assets or unzips. checkDownloadComplete posts the issue's completion
 * notification once nothing remains.
 */
package com.altero.pugpig.net;

import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One edition of the catalogue: the properties read from its OPDS entry, its issue and cache on
 * disk, and its download state. The properties are saved to filePath() by synchronize().
 * States: 0 not downloaded, 1 downloaded with an update available, 3 and 4 downloading,
 * 5 downloaded, 6 removed.
 */
public class Document implements Observable {
    public static String DataSourceReadyNotification = "DocumentDataSourceReadyNotification";
    /**
     * Posted by downloadCompleteNotification, with this document as sender, after a download with
     * no failures.
     */
    public static String DownloadDidSucceedNotification = "DocumentDownloadDidSucceedNotification";
    public static String PageUpdateNotification = "DocumentPageUpdateNotification";

    String uuid;
    Date issueDate;
    DocumentCache cache;
    URL sourceURL;
    /**
     * The error of the current download's first failure, or the provider error when no credentials
     * were given; it is reset when a download starts.
     */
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
    /**
     * Set by the property setters and cleared by a write or by setDirty. setDownloadFailed leaves
     * it unchanged, so that saved value reaches the file only with a later change that sets it.
     */
    protected boolean dirty;
    protected boolean coverModified;
    protected int state;
    protected float downloadProgress;
    protected boolean downloadFailed;
    protected int downloadFailureCause;
    protected Issue issue;
    protected DocumentTypeDelegate sourceTypeDelegate;
    protected DocumentDataSource dataSourceCache;

    // The download under way: the connections queued or running (the source's first), the URLs
    // already asked for, the unzips not yet done and the header fields the credentials give.
    protected boolean downloading;
    protected boolean previousDownloadFailed;
    /**
     * A connection leaves the list once connectionDidFinish has handled it, or all at once in
     * clearContent. Results for a connection that is no longer listed are discarded.
     */
    protected final ArrayList<AssetURLConnection> connections = new ArrayList<AssetURLConnection>();
    /**
     * URLs are compared as strings, so each one is fetched at most once per download.
     */
    protected final HashSet<String> requestedURLs = new HashSet<String>();
    protected int pendingUnzips;
    /**
     * Incremented by clearContent, so unzips started before it are ignored when they finish.
     */
    private int unzipGeneration;
    /**
     * Rebuilt at the start of each download and copied into every request it makes.
     */
    protected Dictionary credentialHeaders = new Dictionary();

    /**
     * Holds the observers; setState and setDownloadProgress notify them under the keys state and
     * downloadProgress.
     */
    private final ObservationManager om = new ObservationManager(this);

    /**
     * The issue must come before the cache, because initCache reads the issue's content path and
     * initIssue only reinitialises an existing cache. dirty is set, but nothing is written until
     * setFilePath gives a path.
     */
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
        // A file without a uuid counts as unreadable.
        if (dict == null || dict.objectForKey("uuid") == null)
            return null;

        uuid = (String) dict.objectForKey("uuid");
        issueDate = (Date) dict.objectForKey("issueDate");
        name = (String) dict.objectForKey("name");
        description = (String) dict.objectForKey("description");
        author = (String) dict.objectForKey("author");
        coverImageURL = (URL) dict.objectForKey("coverImageURL");
        // Absent booleans read as false and an absent state reads as 0; a stored value of a type
        // other than the cast throws ClassCastException.
        Boolean purchaseValue = (Boolean) dict.objectForKey("purchase");
        // Going through setSourceURL chooses the type delegate; the dirty flag it sets is cleared
        // below, because these values came from the file.
        setSourceURL((URL) dict.objectForKey("sourceURL"), (String) dict.objectForKey("sourceType"),
                purchaseValue != null && purchaseValue);
        updatedDate = (Date) dict.objectForKey("updatedDate");
        categories = (ArrayList) dict.objectForKey("categories");
        links = (ArrayList) dict.objectForKey("links");
        Boolean draftValue = (Boolean) dict.objectForKey("draft");
        draft = draftValue != null && draftValue;
        lastDownloadedDate = (Date) dict.objectForKey("lastDownloadedDate");
        Integer stateValue = (Integer) dict.objectForKey("state");
        state = stateValue != null ? stateValue : 0;
        Boolean failedValue = (Boolean) dict.objectForKey("downloadFailed");
        downloadFailed = failedValue != null && failedValue;

        // filePath is set before checkCacheStatus, because a state change there goes through
        // setState, which writes the file.
        filePath = path;
        initIssue();
        initCache();
        dirty = false;
        checkCacheStatus();
        return this;
    }

    private void initCache() {
        // The cache class comes from DocumentManager and is built reflectively. Its path is the
        // issue's content directory, so issue must already be set.
        cache = (DocumentCache) Helper.constructClass(DocumentManager.cacheClass());
        cache.initWithPath(configurationPath());
    }

    /**
     * Writes the properties to filePath() when they have changed since the last write.
     */
    public void synchronize() {
        if (dirty && filePath != null) {
            // The whole dictionary is rebuilt each time. Null properties are left out and read
            // back as null, while the booleans and state are always written.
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
            dict.setObject(state, "state");
            dict.setObject(downloadFailed, "downloadFailed");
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
        // The delegate keeps the counters of a download under way, so a refresh of the catalogue
        // keeps it while the type stays the same.
        if (sourceTypeDelegate == null || mimeType == null || !mimeType.equals(sourceType))
            sourceTypeDelegate = mimeType != null ? DocumentTypeManager.sharedManager().delegateForType(mimeType) : null;
        // A null MIME type leaves no delegate, and dataSource() then stays null.
        sourceURL = url;
        sourceType = mimeType;
        this.purchase = purchase;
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
        // scheme must not be null, and each element must be a Dictionary. Example: categories with
        // schemes a and b and terms x and y give y for scheme b.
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

    /**
     * True when one of the authorisation providers says its product for this document is bought.
     */
    public boolean isPurchased() {
        // A provider whose scheme has no category on this document is skipped; the first provider
        // that says yes decides.
        for (Object provider : DocumentManager.sharedManager().authProviders()) {
            Authorisation authoriser = (Authorisation) provider;
            String productId = productIdForAuthoriser(authoriser);
            if (productId != null && authoriser.hasPurchasedProductIdentifier(productId))
                return true;
        }
        return false;
    }

    /**
     * The document's product id for a provider: the term of its category in the provider's scheme.
     */
    public String productIdForAuthoriser(Authorisation authoriser) {
        return categoryWithScheme(authoriser.key());
    }

    /**
     * Downloads the document: at once when it is free, else with the credentials of the first
     * provider (in the order they were added) that hands them out for its product. Nothing
     * happens while a download is under way.
     */
    public void authoriseAndDownload() {
        // The download action is tracked before the free or paid choice, so it is recorded even
        // when no provider later authorises.
        if (downloading)
            return;
        KGAnalyticsManager.sharedInstance().trackDownloadAction(this);
        // The provider list is copied so the walk keeps its indices if the manager's list changes
        // while a provider is being asked.
        if (!requiresAuthorisation())
            download(null, null, null);
        else
            requestCredentials(new ArrayList(DocumentManager.sharedManager().authProviders()), 0, null);
    }

    private void requestCredentials(final ArrayList providers, int index, AuthError lastError) {
        // Only one provider is asked at a time: the first from index with a product id gets the
        // request and the loop returns. On error its callback continues from the next index.
        // Example: for providers A (no category), B and C, B is asked first; if B fails, C is
        // asked with B's error carried along.
        for (int i = index; i < providers.size(); i++) {
            Authorisation authoriser = (Authorisation) providers.get(i);
            String productId = productIdForAuthoriser(authoriser);
            if (productId == null)
                continue;

            final int next = i + 1;
            authoriser.requestCredentialsForProductIdentifier(productId, new AuthCompletionHandler() {
                @Override
                public void run(String productId, String user, String password, Dictionary headers, AuthError error) {
                    if (error == null)
                        download(user, password, headers);
                    else
                        requestCredentials(providers, next, error);
                }
            });
            return;
        }

        // No provider gave credentials, so the state is left as it was. An alert is shown unless
        // the user cancelled or DocumentManager declines, and without an error the localized
        // default message is used.
        PPLog.Log("Document %s: not authorised for download (%s)", uuid, lastError != null ? lastError.code() : "no provider");
        pendingDownloadError = lastError;
        String message = lastError != null && lastError.getMessage() != null ? lastError.getMessage()
                : StringUtils.getLocalizedString("pugpig_download_not_authorised", "Sign in or subscribe to read this edition.");
        if ((lastError == null || !lastError.userCancelled()) && DocumentManager.sharedManager().shouldDisplayError(lastError, message, uuid))
            new AlertView(name, message, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String) null).show();
    }

    private void download(String user, String password, Dictionary headers) {
        if (downloading)
            return;

        credentialHeaders = new Dictionary();
        // Basic credentials are sent only when both user and password are present; String.getBytes
        // uses the platform default charset. The provider's own header fields are then added as
        // given.
        if (user != null && password != null)
            credentialHeaders.setObject("Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP), "Authorization");
        if (headers != null) {
            for (String field : headers.allKeys())
                credentialHeaders.setObject(headers.objectForKey(field), field);
        }

        PPLog.Log("Document %s: downloading %s", uuid, sourceURL);
        KGAnalyticsManager.sharedInstance().trackDownloadStart(this);
        // previousDownloadFailed is captured before downloadFailed is reset; requestForURL reads
        // it to skip conditional requests after a failed download.
        previousDownloadFailed = downloadFailed;
        downloadFailed = false;
        downloadFailureCause = 0;
        pendingDownloadError = null;
        downloading = true;
        // The source URL is marked as requested, so a downloadURL call for it during this download
        // is refused.
        requestedURLs.clear();
        requestedURLs.add(sourceURL.toString());
        // The delegate is reset and state 3 is saved before the first connection is queued, so the
        // delegate's callbacks start from a clean download.
        sourceTypeDelegate.documentReset(this);
        setDownloadProgress(0f);
        setState(3);
        startConnection(new AssetURLConnection(requestForURL(sourceURL), null, true));
    }

    public int state() {
        return state;
    }

    /**
     * The state is saved with the document, so a download under way is resumed at the next start.
     */
    public void setState(int value) {
        // Observers get didChange only after the file has been written, when filePath is set.
        willChangeValueForKey("state");
        state = value;
        dirty = true;
        synchronize();
        didChangeValueForKey("state");
    }

    public float downloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float value) {
        // Progress is neither marked dirty nor saved.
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

    /**
     * Whether the download before the one under way failed; its files are then all fetched again.
     */
    public boolean previousDownloadFailed() {
        return previousDownloadFailed;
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
        // A new issue has a new, empty content directory: the cache makes its folder again.
        if (cache != null)
            cache.initWithPath(configurationPath());
    }

    /**
     * Opens the issue for reading: takes the library's issue again and checks the content.
     */
    public void checkIssueStatus() {
        initIssue();
        checkCacheStatus();
    }

    /**
     * Makes the state agree with the cache when no download is under way: a document whose last
     * download completed and whose source is in the cache is downloaded (5), one whose content
     * has gone is not (0).
     */
    public void checkCacheStatus() {
        // A download under way or a removal owns the state, so it is left alone.
        if (downloading || state == 3 || state == 4 || state == 6)
            return;

        // The content counts as cached only with a completed download date, no recorded failure, a
        // source URL and that URL's file in the cache.
        boolean cached = lastDownloadedDate != null && !downloadFailed && sourceURL != null
                && FileManager.isFileAtPath(cache.filePathForURL(sourceURL));
        // Only the changes 0 to 5 and 5 or 1 to 0 happen, so state 1 with its content present
        // stays 1. Example: state 5 whose source file was deleted becomes 0.
        if (cached && state == 0)
            setState(5);
        else if (!cached && (state == 5 || state == 1))
            setState(0);
    }

    /**
     * Stops any download and removes the content: the document is in state 6 until the issue's
     * files are gone, then back to not downloaded (0).
     */
    public void clearContent() {
        if (downloading)
            KGAnalyticsManager.sharedInstance().trackDownloadCancelled(this);
        // Connections are cancelled and dropped first, so results still arriving are discarded by
        // connectionDidFinish and their temporary files deleted.
        for (AssetURLConnection connection : connections)
            connection.cancel();
        connections.clear();
        requestedURLs.clear();
        downloading = false;
        // Pending unzips are forgotten and the generation is incremented, so their results never
        // reach checkDownloadComplete.
        pendingUnzips = 0;
        unzipGeneration++;

        lastDownloadedDate = null;
        downloadFailed = false;
        setDataSourceCache(null);
        setDownloadProgress(0f);
        clearRenderState();
        // State 6 is saved before the issue goes to DocumentManager; while in 6, checkCacheStatus
        // leaves the document alone and dataSource() builds nothing.
        setState(6);
        DocumentManager.sharedManager().clearIssue(issue);
    }

    /**
     * Removes what the reader kept of the pages (snapshots and pane layout), in the folders
     * ImageStore and PaneManagement of the configuration path.
     */
    public void clearRenderState() {
        FileManager.removeItemAtPath(StringUtils.stringByAppendingPathComponent(configurationPath(), "ImageStore"));
        FileManager.removeItemAtPath(StringUtils.stringByAppendingPathComponent(configurationPath(), "PaneManagement"));
    }

    /**
     * The issue's last asset has arrived: the document is downloaded (5), and the garbage collector
     * is told; or, when an asset failed, it is not (0) and the failure is shown.
     */
    public void downloadCompleteNotification() {
        // The cached data source is dropped so that dataSource() builds a new one from the new
        // content.
        setDataSourceCache(null);
        if (downloadFailed) {
            PPLog.Log("Document %s: download failed (cause %d): %s", uuid, downloadFailureCause, pendingDownloadError);
            setState(0);
            KGAnalyticsManager.sharedInstance().trackDownloadFailed(this);
            String message = StringUtils.getLocalizedString("pugpig_download_failed", "The edition could not be downloaded. Please try again.");
            if (DocumentManager.sharedManager().shouldDisplayError(pendingDownloadError, message, uuid))
                new AlertView(name, message, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"), (String) null).show();
        } else {
            PPLog.Log("Document %s: downloaded", uuid);
            // lastDownloadedDate is set only here, and checkCacheStatus needs it to count the
            // content as present.
            lastDownloadedDate = new Date();
            setDownloadProgress(1f);
            setState(5);
            KGAnalyticsManager.sharedInstance().trackDownloadEnd(this);
            NotificationCenter.postNotification(DownloadDidSucceedNotification, this);
        }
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
        // Requires issue to be set; initWithUuid and initWithContentsOfFile set it before their
        // caches read this.
        return issue().contentURL().getPath();
    }

    public DocumentCache cache() {
        return cache;
    }

    /**
     * The data source of the downloaded content, made by the document type and kept until
     * setDataSourceCache replaces it; none while the content is being removed (state 6) or
     * without its source in the cache.
     */
    public DocumentDataSource dataSource() {
        // Built on the first call once the source file is cached, then reused even if the state
        // changes. It is rebuilt only after setDataSourceCache(null), as clearContent and
        // downloadCompleteNotification do.
        if (dataSourceCache == null && sourceTypeDelegate != null && state != 6
                && FileManager.isFileAtPath(cache.filePathForURL(sourceURL)))
            dataSourceCache = sourceTypeDelegate.dataSourceForDocument(this);
        return dataSourceCache;
    }

    public void setDataSourceCache(DocumentDataSource value) {
        dataSourceCache = value;
    }

    public boolean downloadURL(URL url) {
        return downloadURL(url, null);
    }

    /**
     * Queues an asset of the download; the type's delegate gets userData back when it arrives.
     * False for no URL or one already asked for in this download.
     */
    public boolean downloadURL(URL url, Dictionary userData) {
        // Duplicates are found by the URL's string form, so two spellings of one address are both
        // fetched.
        if (url == null || requestedURLs.contains(url.toString()))
            return false;
        requestedURLs.add(url.toString());
        startConnection(new AssetURLConnection(requestForURL(url), userData, false));
        return true;
    }

    /**
     * Assets queued or arriving, the one being handed to the type's delegate included.
     */
    public int numberOfDownloadingAssets() {
        return connections.size();
    }

    /**
     * Unpacks a cached zip into its own folder in the cache, on the library's threads; the download
     * completes once it is done.
     */
    public void queueUnzipURL(final URL url) {
        // Counted before the work starts, so checkDownloadComplete cannot finish the download
        // while the unzip runs.
        pendingUnzips++;
        final DocumentCache unzipCache = cache;
        final int generation = unzipGeneration;
        // The zip is unpacked into the directory that holds its cached file.
        final String folder = StringUtils.stringByDeletingLastPathComponent(cache.filePathForURL(url));
        Library.sharedLibrary().startConnection(new Runnable() {
            @Override
            public void run() {
                final boolean unzipped = unzipCache.unzipURL(url, folder);
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        // Ignored when the cache was replaced, the download has ended or
                        // clearContent has run since; in the last case clearContent has already
                        // reset the count.
                        if (unzipCache != cache || !downloading || generation != unzipGeneration)
                            return;
                        pendingUnzips--;
                        if (!unzipped) {
                            PPLog.Log("Document %s: could not unpack %s", uuid, url);
                            // A failed unpack marks the download failed with cause -3, but the
                            // other work goes on; the outcome is settled only when everything is
                            // done.
                            failDownload(-3, null);
                        }
                        checkDownloadComplete();
                    }
                });
            }
        });
    }

    /**
     * A GET with the download's credentials, If-Modified-Since when the cache has the file with a
     * date (unless the last download failed), and the download delegate's fields.
     */
    private URLRequest requestForURL(URL url) {
        URLRequest request = new URLRequest(url);
        // Credential fields are copied first; the cached validator and DocumentManager's changes
        // come after them.
        for (String field : credentialHeaders.allKeys())
            request.setHTTPHeaderField(field, (String) credentialHeaders.objectForKey(field));
        if (!previousDownloadFailed && FileManager.isFileAtPath(cache.filePathForURL(url))) {
            Dictionary headers = cache.headerFieldsForURL(url);
            if (headers != null) {
                for (String field : headers.allKeys()) {
                    // Example: a cached header last-modified: V, in any letter case, adds
                    // If-Modified-Since: V, and a 304 reply then keeps the cached file.
                    if (field.equalsIgnoreCase("Last-Modified"))
                        request.setHTTPHeaderField("If-Modified-Since", (String) headers.objectForKey(field));
                }
            }
        }
        DocumentManager.sharedManager().willSendRequest(request);
        return request;
    }

    private void startConnection(final AssetURLConnection connection) {
        // Listed before it runs, so numberOfDownloadingAssets counts it and the download cannot
        // complete until it has finished.
        connections.add(connection);
        ArrayList<URL> queue = new ArrayList<URL>();
        // The snapshot passed to DocumentManager is in queue order and includes the new
        // connection.
        for (AssetURLConnection queued : connections)
            queue.add(queued.request().URL());
        DocumentManager.sharedManager().willScheduleDownloadFromQueue(queue);
        Library.sharedLibrary().startConnection(new Runnable() {
            @Override
            public void run() {
                fetch(connection);
            }
        });
    }

    private void failDownload(int cause, Exception error) {
        // The first failure decides: later ones keep its cause and error, and the download carries
        // on.
        if (!downloadFailed) {
            downloadFailed = true;
            downloadFailureCause = cause;
            pendingDownloadError = error;
        }
    }

    private void checkDownloadComplete() {
        // Example: the source has finished and its delegate has queued two assets; the download
        // ends only when both are done and no unzip is pending. downloading is cleared first, so a
        // second call posts nothing.
        if (downloading && connections.isEmpty() && pendingUnzips == 0) {
            downloading = false;
            NotificationCenter.postNotification(Issue.DownloadCompletedNotification, issue);
        }
    }

    /**
     * On a library thread: fetches the request into a temporary file, telling the type's delegate
     * how much has arrived when the length is known, then hands the outcome to the main thread.
     */
    private void fetch(final AssetURLConnection connection) {
        URLResponse response = null;
        File file = null;
        Exception error = null;
        try {
            URLRequest request = connection.request();
            URLConnection urlConnection = request.URL().openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                SSLSocketFactory factory = TLSSecurity.sharedManager().getSSLSocketFactory();
                if (factory != null)
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(factory);
                HostnameVerifier verifier = TLSSecurity.sharedManager().getHostnameVerifier();
                if (verifier != null)
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(verifier);
            }
            Dictionary fields = request.allHTTPHeaderFields();
            for (String field : fields.allKeys())
                urlConnection.setRequestProperty(field, (String) fields.objectForKey(field));

            int statusCode = 200;
            // Non-HTTP connections have no status code and count as 200.
            if (urlConnection instanceof HttpURLConnection)
                statusCode = ((HttpURLConnection) urlConnection).getResponseCode();

            Dictionary headers = new Dictionary();
            for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet()) {
                // Several values of one header are joined with a comma and a space; the status
                // line's null key is skipped.
                if (header.getKey() != null)
                    headers.setObject(StringUtils.componentsJoinedByString(new ArrayList<String>(header.getValue()), ", "), header.getKey());
            }
            response = new URLResponse(urlConnection.getURL(), statusCode, headers);

            // For 400 and above no body is read; for 304 no file is made and the cached copy
            // stands.
            if (statusCode >= 400) {
                error = new IOException(String.format("HTTP %d for %s", statusCode, request.URL()));
            } else if (statusCode != 304) {
                // A temporary file in the app's cache directory holds the body until
                // connectionDidFinish hands it to the cache.
                file = File.createTempFile("asset", null, Application.context().getCacheDir());
                long length = urlConnection.getContentLengthLong();
                InputStream in = urlConnection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16384];
                    long received = 0;
                    float reported = 0f;
                    int count;
                    // Reading stops early once the connection is cancelled.
                    while ((count = in.read(buffer)) != -1 && !connection.isCancelled()) {
                        out.write(buffer, 0, count);
                        received += count;
                        // An unknown length (-1) or a length of zero gives a fraction of 0, so no
                        // progress is reported.
                        final float fraction = length > 0 ? (float) received / length : 0f;
                        // Progress is reported each time the fraction has grown by a tenth since
                        // the last report, and never at 1. Example: for 1,000,000 bytes, the first
                        // report comes at about 100,000 and the next at 200,000 or more.
                        if (fraction >= reported + 0.1f && fraction < 1f) {
                            reported = fraction;
                            Dispatch.mainQueue().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Progress for a connection that has already been removed is
                                    // dropped.
                                    if (connections.contains(connection))
                                        sourceTypeDelegate.documentDidReceivePartOfURL(Document.this, connection.request().URL(), connection.userData(), fraction);
                                }
                            });
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (Exception e) {
            error = e;
        }

        final URLResponse finalResponse = response;
        final File finalFile = file;
        final Exception finalError = error;
        // Posted whether or not the fetch failed, so every fetched connection reaches
        // connectionDidFinish.
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                connectionDidFinish(connection, finalResponse, finalFile, finalError);
            }
        });
    }

    /**
     * On the main thread: stores what arrived in the cache and gives it to the type's delegate;
     * a failure marks the download failed. The connection counts as downloading until then.
     */
    private void connectionDidFinish(AssetURLConnection connection, URLResponse response, File file, Exception error) {
        // For a connection dropped by clearContent, only its temporary file is cleaned up.
        if (!connections.contains(connection)) {
            if (file != null)
                file.delete();
            return;
        }

        URL url = connection.request().URL();
        if (error != null) {
            PPLog.Log("Document %s: %s failed: %s", uuid, url, error);
            if (file != null)
                file.delete();
            // The cause is -2 when the network is reachable and -9 when it is not; DocumentManager
            // is told about every failed connection.
            failDownload(NetworkReachability.isNetworkReachable() ? -2 : -9, error);
            KGAnalyticsManager.sharedInstance().trackDownloadError(this, error.getLocalizedMessage(), url);
            DocumentManager.sharedManager().connectionDidFailWithError(connection, error);
        } else {
            // A 304 has no file, so the cache keeps its data and headers, yet the delegate is
            // still told.
            if (file != null) {
                cache.setDataFromFile(file.getPath(), url);
                cache.setHeaderFields(response.allHeaderFields(), url);
            }
            if (connection.isSource()) {
                // State 4 is saved before the delegate sees the source, so the assets it queues
                // are fetched in state 4.
                setState(4);
                sourceTypeDelegate.documentDidFinishDownloadingSourceURL(this, url, response, connection.userData());
            } else {
                sourceTypeDelegate.documentDidFinishDownloadingAssetURL(this, url, response, connection.userData());
            }
        }

        // The connection is removed only after the delegate has run, so assets it queued keep the
        // list non-empty and the download open.
        connections.remove(connection);
        checkDownloadComplete();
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
