/*
 * Keeps the app-wide, ordered list of Document objects, backed by files in a documents directory
 * under the caches path. It fills and prunes that list from OPDS feeds and hands the deletion of
 * issue content to a background thread. A single shared instance is created lazily by
 * sharedManager; its init builds the directory, the lock and the clearing thread, reloads saved
 * documents and queues orphaned issues for clearing. Feeds fetched by addDocumentsFromOPDSFeedURL
 * flow through addDocumentsFromOPDSFeed and addDocumentFromOPDSEntry into addDocumentWithUuid,
 * with the list capped by maximumDocuments and the feed order saved for the next start. Outgoing
 * requests get shared headers plus optional hooks on a download delegate that are resolved by
 * reflection.
 */
package com.altero.pugpig.net;

import android.os.Build;
import android.support.v4.os.LocaleListCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DocumentManager
{
    /**
     * Name of the notification posted after a fetched feed has been merged into the list; its
     * object is the parsed OPDSFeed.
     */
    public static String OPDSChangedNotification = "OPDSChangedNotification";
    public interface OPDSResponseHandler {
        /**
         * Receives the number of documents that were new to the list (zero on any failure) and the
         * download error, or null when there was none.
         */
        public void apply(int newDocuments, Exception error);
    }

    protected String docDirectory;
    /**
     * Ordered list of Document objects; a document refreshed from a feed moves to the end, and
     * trimming to maximumDocuments removes from the end.
     */
    protected ArrayList documents;
    /**
     * Zero means no limit; any other value caps the size of documents.
     */
    protected int maximumDocuments;
    protected String userAgent;
    /**
     * Count of requests in flight; the network activity indicator is shown while it is above zero.
     */
    protected int networkActivityCount;
    /**
     * Uuids in the order the last feed listed them, loaded lazily from a file in docDirectory and
     * used to order documents at startup.
     */
    protected ArrayList<String> preferredDocumentUuidLoadOrder;
    /**
     * Optional object whose methods are found by reflection in setDownloadDelegate and cached in
     * the four Method fields below.
     */
    protected Object downloadDelegate;

    /**
     * Guards clearIssueList and clearIssueOffset, which both the clearing thread and the main
     * queue change; signalAll on it wakes the waiting thread.
     */
    protected ConditionLock     clearIssueLock;
    /**
     * Issues queued for content deletion; an issue stays here until the main queue has removed it
     * from the library, so clearingIssue reports true for it meanwhile.
     */
    protected ArrayList         clearIssueList;
    /**
     * Index of the next issue in clearIssueList whose files the background thread should delete;
     * entries before it are already emptied and waiting for the main queue.
     */
    protected int               clearIssueOffset;
    protected ArrayList         authProviders;

    /**
     * Null when the delegate has no matching method, in which case the wrapper method of the same
     * name uses its own default.
     */
    private Method willSendRequest;
    private Method connectionDidFailWithError;
    private Method shouldDisplayError;
    private Method willScheduleDownloadFromQueue;

    /**
     * Set by the first instance whose init runs; later instances do not replace it.
     */
    private static DocumentManager StaticSharedManager;
    private static Class StaticCacheClass;
    private static boolean StaticUseCacheAge;
    /**
     * Accept-Language value built once from the default locale and reused for every later request.
     */
    private static String activeLocale;

    // Get the type of cache to use
    public static Class cacheClass()
    {
        // Calling this before setCacheClass fixes the default, after which setCacheClass has no
        // effect.
        if (StaticCacheClass == null)
            StaticCacheClass = FileURLCache.class;
        return StaticCacheClass;
    }

    // Whether the cache age should be used
    public static boolean useCacheAge()
    {
        return StaticUseCacheAge;
    }

    // Set the type of cache to use (call before initing a document manager)
    public static void setCacheClass(Class cacheClass)
    {
        // Only the first value sticks, so this must run before any call to cacheClass or the
        // creation of a manager.
        if (StaticCacheClass == null)
            StaticCacheClass = cacheClass;
    }

    // Set whether the cache age should be used
    public static void setUseCacheAge(boolean useCacheAge)
    {
        StaticUseCacheAge = useCacheAge;
    }

    /**
     * Lazily creates the shared instance; init registers it as shared only if none was registered
     * yet.
     */
    public static DocumentManager sharedManager() {
        if (DocumentManager.StaticSharedManager == null)
            new DocumentManager().init();
        return DocumentManager.StaticSharedManager;
    }

    public void addAuthorisation(Authorisation authorisation) {
        authProviders.add(authorisation);
    }

    public void removeAuthorisation(Authorisation authorisation) {
        authProviders.remove(authorisation);
    }

    boolean addDocument(Document doc) {
        // Refuses a new document when the list is full rather than evicting one; with a maximum of
        // 3 and three documents, a fourth returns false and the caller discards it.
        if (maximumDocuments() != 0 && documents.size() >= maximumDocuments())
            return false;
        documents.add(doc);
        removeOldDocuments();
        return true;
    }

    /**
     * Builds or refreshes the document for an entry using the first registered type that has a
     * link. A buy link wins over a plain acquisition link and marks the source as a purchase.
     * Returns null when no type matches, and also when the document is new and the list is full.
     */
    public Document addDocumentFromOPDSEntry(OPDSEntry entry)
    {
        String name = entry.title();
        String description = entry.summary();
        String author = entry.author();
        URL coverURL = entry.imageLink();
        Date updatedDate = entry.updatedDate();
        ArrayList categories = entry.attributesForNodeFromQuery("atom:category");
        ArrayList links = entry.attributesForNodeFromQuery("atom:link");
        boolean draft = entry.draft();

        Date issueDate = entry.issuedDate();
        // The issue date falls back from the issued date to the published date, then to the
        // updated date.
        if (issueDate == null)
            issueDate = entry.publishedDate();
        if (issueDate == null)
            issueDate = updatedDate;
        String uuid = entry.uniqueId();

        ArrayList types = this.supportedTypes();
        // Types are tried in registry order and the loop returns on the first type with a link, so
        // later types are never used for the same entry.
        for (int i = 0; i < types.size(); ++i) {
            String type = (String) types.get(i);
            boolean purchase = true;

            URL sourceURL = entry.acquisitionBuyLinkOfType(type);
            if (sourceURL == null) {
                sourceURL = entry.acquisitionLinkOfType(type);
                purchase = false;
            }

            if (sourceURL != null) {
                Document doc = addDocumentWithUuid(uuid, issueDate);
                if (doc != null) {
                    doc.setName(name);
                    doc.setDescription(description);
                    doc.setAuthor(author);
                    doc.setCoverImageURL(coverURL);
                    doc.setSourceURL(sourceURL, type, purchase);
                    doc.setUpdatedDate(updatedDate);
                    doc.setIssueDate(issueDate);
                    doc.setCategories(categories);
                    doc.setLinks(links);
                    doc.setDraft(draft);
                    doc.synchronize();
                }
                return doc;
            }
        }

        return null;
    }

    /**
     * Returns the existing document for the uuid, or a new one whose file lives in docDirectory
     * under its unique name; a new document refused by addDocument is marked not dirty and null is
     * returned.
     */
    public Document addDocumentWithUuid(String uuid, Date date) {
        Document doc = documentWithUuid(uuid);
        if (doc == null) {
            doc = (Document) new Document().initWithUuid(uuid, date);
            if (doc != null) {
                doc.setFilePath(StringUtils.stringByAppendingPathComponent(docDirectory(), doc.uniqueName()));
                if (!addDocument(doc)) {
                    doc.setDirty(false);
                    doc = null;
                }
            }
        } else {
            // Move document to the end of the list.
            documents.remove(doc);	// we know this succeeds
            documents.add(doc);
        }
        return doc;
    }

    /**
     * Merges every entry of a parsed feed into the list and returns only the count of entries new
     * to the list; known entries are refreshed but not counted. Deleted entries remove their
     * document, and the uuids of the kept documents become the saved load order.
     */
    public int addDocumentsFromOPDSFeed(OPDSFeed feed, boolean autoRemove) {
        ArrayList<Document> updatedDoc = new ArrayList<Document>();
        int numberAdded = 0;

        for (int i = 0; i < feed.numberOfEntries(); ++i) {
            OPDSEntry entry = feed.entryAtIndex(i);

            if (entry.deletedEntry()) {
                Document doc = documentWithUuid(entry.deletedUniqueId());
                if (doc != null) {
                    Log.log("OPDS explicitly removing deleted document %s", doc.uuid());
                    removeDocument(doc);
                }
                continue;
            }

            // Check to see if we already have this document in the database
            boolean knownDoc = (documentWithUuid(entry.uniqueId()) != null);

            Document doc = addDocumentFromOPDSEntry(entry);
            if (doc != null) {
                updatedDoc.add(doc);

                if (knownDoc) {
                    // See if we need to invalidate this document because its
                    // validity date is after its downloaded date
                    Date validityDate = entry.validityDate();

                    // Clears content downloaded before the entry's validity date; a document
                    // downloaded at time 10 with validity 12 is cleared, one downloaded at 15 is
                    // kept, and a missing date on either side keeps it.
                    if (doc.lastDownloadedDate() != null &&
                            validityDate != null &&
                            doc.lastDownloadedDate().before(validityDate)) {
                        Log.log("OPDS explicitly clearing invalidated document %s", doc.uuid());
                        doc.clearContent();
                    }
                } else
                    ++numberAdded;
            }
        }

        // autoRemove deletes documents that the feed no longer references
        if (autoRemove && updatedDoc.size() > 0) {
            // Skipped when no entry produced a document, so an empty or unusable feed never
            // empties the list; walking from the end keeps removals from shifting documents not
            // yet visited.
            for (int i = documents().size(); i > 0; --i) {
                Document doc = documents().get(i - 1);
                if (!updatedDoc.contains(doc)) {
                    Log.log("OPDS implicitly removing unreferenced document %s", doc.uuid());
                    removeDocument(doc);
                }
            }
        }

        ArrayList<String> uuidList = new ArrayList<String>(updatedDoc.size());
        for (Document doc : updatedDoc)
            uuidList.add(doc.uuid);

        // The saved order is the feed's order of kept documents, which addExistingDocs replays on
        // the next start.
        setPreferredDocumentUuidLoadOrder(uuidList);

        return numberAdded;
    }

    /**
     * Fetches a feed asynchronously; clear is passed on as autoRemove, so true also drops
     * documents the feed no longer lists.
     */
    public void addDocumentsFromOPDSFeedURL(final URL feedURL,
                                            final boolean clear,
                                            final OPDSResponseHandler responseHandler)
    {
        URLRequest request = new URLRequest(feedURL);
        // The request gets the shared headers and the delegate hook before it is sent.
        willSendRequest(request);

        // Paired with endNetworkActivity, which is the first call in the completion handler, so
        // the count drops whatever the outcome.
        startNetworkActivity();

        (new AsynchronousDownloader()).initWithRequest(request,
            new AsynchronousDownloadCompletionHandler() {
                public void run(URLResponse urlResponse,
                                byte[] data,
                                Exception e)
                {
                    endNetworkActivity();

                    int count = 0;

                    if (e == null && urlResponse != null) {
                        StringBuilder stringBuilder = new StringBuilder();
                        Dictionary allHeaderFields = urlResponse.allHeaderFields();

                        if (allHeaderFields != null) {
                            for (String header : allHeaderFields.allKeys()) {
                                // The prefix match ignores case, but substring(14) strips the
                                // 14-character prefix from the header's own name, so a matching
                                // header ending in Region with value uk is logged as Region:uk.
                                if (header.toLowerCase().startsWith("x-pugpig-vary-")) {
                                    if (stringBuilder.length() > 0)
                                        stringBuilder.append(", ");
                                    stringBuilder.append(header.substring(14));
                                    stringBuilder.append(":");
                                    stringBuilder.append((String) allHeaderFields.objectForKey(header));
                                }
                            }
                        }

                        if (stringBuilder.length() > 0)
                            Log.log("OPDS varies by %s", stringBuilder.toString());
                    }


                    if (e != null)
                        Log.log("OPDS %s: %s",
                                feedURL.toString(),
                                e);
                    OPDSFeed feed = null;
                    // The assignment inside the condition parses the body only when there is no
                    // error and data exists; a failed parse is logged and leaves count at zero.
                    if (e == null && data != null && (feed = (OPDSFeed) new OPDSFeed().initWithData(data)) == null)
                        Log.log("OPDS %s: not a feed", feedURL.toString());
                    else if (feed != null) {
                        URL responseUrl = urlResponse.URL();
                        // The feed's base is the final response URL, falling back to the request
                        // URL when the response has none.
                        feed.setBaseURL(responseUrl != null ? responseUrl : feedURL);

                        count = addDocumentsFromOPDSFeed(feed, clear);
                        // send out an update notification so observers can keep their stuff in sync
                        NotificationCenter.postNotification(OPDSChangedNotification,
                                                            feed);
                    }

                    // The handler runs after the merge and the notification, and also on error
                    // with a count of zero.
                    if (responseHandler != null)
                        responseHandler.apply(count, e);
                }
            });
    }

    /**
     * Only files that load as documents and whose unique name equals the file name are kept;
     * anything else in the directory is ignored.
     */
    void addExistingDocs() {
        // Scan docDirectory for documents that already exist (only used at startup)

        ArrayList files = FileManager.contentsOfDirectoryAtPath(docDirectory);
        Map docSet = new HashMap<String, Document>(files.size());
        ArrayList<Document> docList = new ArrayList<Document>(files.size());	// sorted insertion

        for (int i = 0; i < files.size(); ++i) {
            String fileName = (String) files.get(i);
            String filePath = StringUtils.stringByAppendingPathComponent(docDirectory, fileName);
            Document doc = (Document) new Document().initWithContentsOfFile(filePath);
            if (doc != null && doc.uniqueName().equals(fileName)) {
                int j = 0;
                // Inserts before the first listed document with an earlier date, so dates 9, 3 and
                // then 5 end up as 9, 5, 3, and equal dates keep directory order.
                for ( ; j < docList.size(); ++j) { 		// docList is kept in descending date order
                    Document listedDoc = docList.get(j);
                    if (listedDoc.issueDate.before(doc.issueDate))
                        break;
                }
                docList.add(j, doc);
                docSet.put(doc.uuid, doc);
            }
        }

        // Add the documents in the order they were added previously, where it is known

        if (preferredDocumentUuidLoadOrder() != null) {
            // The saved order goes first and the rest follow by date; addDocument may refuse some
            // of them once the maximum is reached.
            for (String uuid : preferredDocumentUuidLoadOrder()) {
                Document doc = (Document) docSet.get(uuid);
                if (doc != null) {
                    addDocument(doc);
                    docSet.remove(uuid);
                    docList.remove(doc);
                }
            }
        }

        // Add the remaining docs (those that weren't in previous load order) in descending date order
        for (Document doc : docList)
            addDocument(doc);

    }

    ArrayList authProviders() {
        return authProviders;
    }

    /**
     * Duplicate requests are ignored; signalAll wakes clearIssueThread if it is waiting for work.
     */
    void clearIssue(final Issue issue) {
        // Delete an Issue on a thread ...
        clearIssueLock.lock();

        if (!clearIssueList.contains(issue)) {
            clearIssueList.add(issue);
            clearIssueLock.signalAll();
        }

        clearIssueLock.unlock();
    }

    ArrayList clearIssueList() {
        return clearIssueList;
    }

    ConditionLock clearIssueLock() {
        return clearIssueLock;
    }

    int clearIssueOffset() {
        return clearIssueOffset;
    }

    /**
     * Runs forever on the thread started by init, deleting an issue's files off the main thread
     * and then posting the library update to the main queue.
     */
    void clearIssueThread() {
        for (;;) {
            final Issue issue;

            clearIssueLock.lock();

            // Waits while every queued issue has already been handed out; the loop re-checks the
            // condition after each wake-up.
            while (clearIssueOffset >= clearIssueList.size()) {
                clearIssueLock.await();
            }

            issue = (Issue) clearIssueList.get(clearIssueOffset);

            // The lock is released during file deletion so clearIssue and clearingIssue are not
            // held up by disk work.
            clearIssueLock.unlock();

            // Delete files from the content directory
            ArrayList contentFiles = FileManager.contentsOfDirectoryAtURL(issue.contentURL());
            if (contentFiles != null) {
                for (int i = 0; i < contentFiles.size(); ++i)
                    FileManager.removeItemAtURL((URL) contentFiles.get(i));
            }

            clearIssueLock.lock();
            // Advancing the offset instead of removing the entry keeps clearingIssue true until
            // the main queue has finished.
            ++clearIssueOffset;
            clearIssueLock.unlock();

            Dispatch.mainQueue().post(new Runnable() {
                public void run() {
                    String name = issue.name();
                    Library library = Library.sharedLibrary();

                    // Delete the issue from the database
                    if (library.issueWithName(name) != null) {
                        library.removeIssue(issue);

                        Document doc = documentWithUuid(name);
                        if (doc != null) {
                            // Reset the issue object
                            doc.initIssue();
                            // Force the document status to reset
                            doc.setState(0);
                        }
                    }
                    // Remove the issue from the clear list
                    clearIssueLock.lock();
                    // Removing an entry shifts later ones left, so the offset drops when the
                    // removed entry lay before it; with list A, B, C and offset 2, removing A
                    // gives B, C with offset 1, still pointing at C.
                    int index = clearIssueList.indexOf(issue);
                    if (index != -1) {
                        clearIssueList.remove(index);
                        if (index < clearIssueOffset)
                            --clearIssueOffset;
                        clearIssueLock.signalAll();
                    }
                    clearIssueLock.unlock();
                }
            });
        }
    }

    /**
     * Queues every library issue whose document is gone or in state 6, the state removeDocument
     * assigns.
     */
    void clearOrphanedIssues() {
        // Clear orphaned issues (shouldn't happen, but ...)
        ArrayList issues = Library.sharedLibrary().issues();
        for (int i = 0; i < issues.size(); ++i) {
            Issue issue = (Issue) issues.get(i);
            Document doc = documentWithUuid(issue.name());
            if (doc == null || doc.state() == 6) {
                Log.log("Clearing orphaned issue %s",
                        issue.name() != null ? issue.name() : "(???)");
                clearIssue(issue);
            }
        }
    }

    public void clearRenderState()
    {
        ArrayList documents = documents();
        for (int i = 0; i < documents.size(); ++i) {
            Document doc = (Document) documents.get(i);
            doc.clearRenderState();
        }
    }

    /**
     * True from clearIssue until the main queue has taken the issue off the list.
     */
    boolean clearingIssue(Issue issue) {
        clearIssueLock.lock();
        boolean clearing = clearIssueList.contains(issue);
        clearIssueLock.unlock();

        return clearing;
    }

    boolean connectionDidFailWithError(AssetURLConnection connection,
                                       Exception e)
    {
        // Without a delegate hook the failure is reported as not handled.
        if (downloadDelegate != null && connectionDidFailWithError != null)
            return (Boolean) Dispatch.invokeMethod(connectionDidFailWithError, downloadDelegate, connection, e);
        return false;
    }

    public Document currentlyReadingDocument() {
        Issue issue = Library.sharedLibrary().currentlyReadingIssue();
        return issue != null ? documentWithUuid(issue.name()) : null;
    }

    String docDirectory() {
        return docDirectory;
    }

    /**
     * Linear scan returning the first document whose unique name matches, or null.
     */
    Document documentWithUniqueName(String uniqueName) {
        for (int i = 0; i < documents.size(); ++i) {
            Document doc = (Document) documents.get(i);
            if (doc.uniqueName().equals(uniqueName)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Linear scan by uuid, returning the first match or null; every feed entry triggers at least
     * one such scan.
     */
    public Document documentWithUuid(String uuid) {
        for (int i = 0; i < documents.size(); ++i) {
            Document doc = (Document) documents.get(i);
            if (doc.uuid().equals(uuid)) {
                return doc;
            }
        }
        return null;
    }

    public ArrayList<Document> documents() {
        return documents;
    }

    /**
     * Invoked by name through NotificationCenter as registered in init, so renaming it breaks that
     * registration.
     */
    void downloadCompletedNotification(Notification notification)
    {
        // We need to trap this notification because it can mean a document download has completed
        // This causes processing of the contents of the issue
        Issue issue = (Issue) notification.object();

        Document doc = documentWithUuid(issue.name());
        if (doc != null)
            doc.downloadCompleteNotification();
    }

    public Object downloadDelegate()
    {
        return downloadDelegate;
    }

    /**
     * Starts a download of the newest issue only when its state is 0 and it needs no authorisation
     * or is already purchased.
     */
    public void downloadMostRecentDocument() {
        Document doc = mostRecentDocument();
        if (doc != null && doc.state() == 0) {
            if (!doc.requiresAuthorisation() || doc.isPurchased()) {
                doc.authoriseAndDownload();
            }
        }
    }

    void endNetworkActivity() {
        // Hides the indicator only when the last in-flight request finishes.
        if (--networkActivityCount == 0)
            Application.setNetworkActivityIndicatorVisible(false);
    }

    /**
     * Sets the directory before addExistingDocs reads it, and creates the clearing lock and list
     * before the worker thread and clearOrphanedIssues use them.
     */
    public Object init() {
        if (StaticSharedManager == null) {
            StaticSharedManager = this;
        }

        String cachesDirectoryPath = FileManager.cachesDirectoryPath();
        String docDirectoryPath = StringUtils.stringByAppendingPathComponent(cachesDirectoryPath, "KGDocuments");

        FileManager.createDirectoryAtPath(docDirectoryPath, true);
        setDocDirectory(docDirectoryPath);

        setDocuments(new ArrayList());
        setAuthProviders(new ArrayList());

        setClearIssueLock(new ConditionLock());
        setClearIssueList(new ArrayList());
        setClearIssueOffset(0);

        new Thread(new Runnable() {
            public void run() {
                clearIssueThread();
            }
        }).start();

        // The user agent combines a fixed library version string, the app version, the device
        // maker and model, and the SDK level.
        setUserAgent(String.format("PugpigNetwork %s, %s (%s %s, Android %d)",
                "2.7.2",
                Application.versionName(),
                Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.SDK_INT));

        // The observer method is looked up by the name given here.
        NotificationCenter.addObserver(this, "downloadCompletedNotification", Issue.DownloadCompletedNotification, null);

        // Initialise the list from the content of the docDirectory
        addExistingDocs();

        // Now look for orphan issue content files
        clearOrphanedIssues();

        return this;
    }

    public int maximumDocuments() {
        return maximumDocuments;
    }

    /**
     * The latest issueDate wins; on ties the earlier document in the list is kept.
     */
    public Document mostRecentDocument() {
        Document doc = null;
        for (int i = 0; i < documents.size(); ++i) {
            Document candidate = (Document)documents.get(i);
            if (doc == null || doc.issueDate.before(candidate.issueDate))
                doc = candidate;
        }
        return doc;
    }

    /**
     * Returns the first document in list order with state 5, not the newest by date.
     */
    public Document mostRecentDownloadedDocument() {
        ArrayList documents = documents();
        for (int i = 0; i < documents.size(); ++i) {
            Document doc = (Document) documents.get(i);
            if (doc.state() == 5)
                return doc;
        }
        return null;
    }

    int networkActivityCount() {
        return networkActivityCount;
    }

    /**
     * The file is read only while the cached list is still null; a later
     * setPreferredDocumentUuidLoadOrder replaces the cache.
     */
    ArrayList<String> preferredDocumentUuidLoadOrder() {
        // Remember the order in which documents were added, it's not always order of date
        // Only load it if we need it
        if (preferredDocumentUuidLoadOrder == null)
            preferredDocumentUuidLoadOrder =
                ArrayUtils.withContentsOfFile(docDirectory + "KGPreferredDocumentUuidLoadOrder");
        return preferredDocumentUuidLoadOrder;
    }

    public void removeAllDocuments() {
        // Iterates a copy because removeDocument removes from documents.
        ArrayList docs = (ArrayList) documents.clone();
        for (int i = 0; i < docs.size(); ++i) {
            Document doc = (Document) docs.get(i);
            removeDocument(doc);
        }
    }

    /**
     * Deletes the document's file, marks it state 6 and not dirty, drops it from the list and
     * queues its issue's content for background deletion.
     */
    public void removeDocument(Document doc) {
        FileManager.removeItemAtPath(doc.filePath());
        doc.setFilePath(null);
        doc.setState(6);
        doc.setCoverModified(false);
        doc.setDirty(false);

        documents.remove(doc);

        clearIssue(doc.issue());
    }

    void removeOldDocuments() {
        if (maximumDocuments() != 0) {	// special case, 0 is no maximum
            // delete off the end
            int i = documents.size();
            // With a maximum of 3 and five documents, the last two (at indices 4 and then 3) are
            // removed.
            while (i > maximumDocuments()) {
                Document doc = (Document)documents.get(i - 1);
                removeDocument(doc);
                i--;
            }
        }
    }

    public void resumeDownloads() {
        Log.log("resuming downloads for %d documents", documents.size());

        for (int i = 0; i < documents.size(); ++i) {
            Document doc = (Document)documents.get(i);
            doc.resumeDownloads();
        }
    }

    void setAuthProviders(ArrayList value) {
        authProviders = value;
    }

    void setClearIssueList(ArrayList value) {
        clearIssueList = value;
    }

    void setClearIssueLock(ConditionLock value) {
        clearIssueLock = value;
    }

    void setClearIssueOffset(int value) {
        clearIssueOffset = value;
    }

    /**
     * Compares by reference; the old document's data source cache is cleared before the new
     * document's issue status is checked and the library's current issue is switched.
     */
    public void setCurrentlyReadingDocument(Document doc) {
        Document currentDoc = currentlyReadingDocument();

        if (doc != currentDoc) {
            // If we are swaping an open issue, then close it
            if (currentDoc != null)
                currentDoc.setDataSourceCache(null);
            // Open the new issue
            if (doc != null)
                doc.checkIssueStatus();

            Library.sharedLibrary().setCurrentlyReadingIssue(doc != null ? doc.issue() : null);
        }
    }

    void setDocDirectory(String value) {
        docDirectory = value;
    }

    void setDocuments(ArrayList value) {
        documents = value;
    }

    /**
     * Each optional hook is resolved once here; a lookup that throws NoSuchMethodError leaves that
     * hook null, so its wrapper falls back to a default.
     */
    public void setDownloadDelegate(Object value) {
        downloadDelegate = value;

        try {
            willSendRequest =
                Dispatch.method(downloadDelegate.getClass(),
                                "willSendRequest",
                                URLRequest.class, false);
        } catch (NoSuchMethodError e) {
            willSendRequest = null;
        }

        try {
            connectionDidFailWithError =
                    Dispatch.method(downloadDelegate.getClass(),
                                    "connectionDidFailWithError",
                                    new Class[] {
                                            AssetURLConnection.class, Exception.class
                                    });
        } catch (NoSuchMethodError e) {
            connectionDidFailWithError = null;
        }

        try {
            shouldDisplayError =
                    Dispatch.method(downloadDelegate.getClass(),
                                    "shouldDisplayError",
                                    new Class[] {
                                            Exception.class, String.class, String.class
                                    });
        } catch (NoSuchMethodError e) {
            shouldDisplayError = null;
        }

        try {
            willScheduleDownloadFromQueue =
                    Dispatch.method(downloadDelegate.getClass(),
                                    "willScheduleDownloadFromQueue",
                                    ArrayList.class);
        } catch (NoSuchMethodError e) {
            willScheduleDownloadFromQueue = null;
        }

    }

    /**
     * Lowering the limit trims the list at once; setting zero lifts it.
     */
    public void setMaximumDocuments(int value) {
        if (maximumDocuments != value) {
            maximumDocuments = value;
            removeOldDocuments();
        }
    }

    void setNetworkActivityCount(int value) {
        networkActivityCount = value;
    }

    void setPreferredDocumentUuidLoadOrder(ArrayList<String> value) {
        // Writes to the file only when a different list object is set.
        if (value != preferredDocumentUuidLoadOrder) {
            preferredDocumentUuidLoadOrder = value;
            // docDirectory is initialised earlier
            ArrayUtils.writeToFile(preferredDocumentUuidLoadOrder,
                    docDirectory +
                            "KGPreferredDocumentUuidLoadOrder");
        }
    }

    public void setUserAgent(String value) {
        userAgent = value;
    }

    /**
     * Defaults to true, so the error is shown, when there is no delegate hook.
     */
    boolean shouldDisplayError(Exception e, String message, String anchor) {
        if (downloadDelegate != null && shouldDisplayError != null)
            return (Boolean) Dispatch.invokeMethod(shouldDisplayError, downloadDelegate,
                                                     e, message, anchor);
        return true;
    }

    /**
     * Shows the indicator only for the first in-flight request; every call needs a matching
     * endNetworkActivity.
     */
    void startNetworkActivity() {
        if (networkActivityCount++ == 0)
            Application.setNetworkActivityIndicatorVisible(true);
    }

    /**
     * The order of this list sets the order in which addDocumentFromOPDSEntry tries links.
     */
    public ArrayList supportedTypes() {
        return DocumentTypeManager.sharedManager().registeredTypes();
    }

    public String userAgent() {
        return userAgent;
    }

    /**
     * Lets a delegate see the download queue before scheduling; does nothing without one.
     */
    public void willScheduleDownloadFromQueue(ArrayList queue)
    {
        if (downloadDelegate != null && willScheduleDownloadFromQueue != null)
            Dispatch.invokeMethod(willScheduleDownloadFromQueue, downloadDelegate,
                                     queue);
    }

    /**
     * User-Agent is overwritten whenever one is set, Accept-Language only when the caller has not
     * set it, and the delegate hook runs last so it can change any header.
     */
    void willSendRequest(URLRequest request) {
        if (userAgent != null)
            request.setHTTPHeaderField("User-Agent", userAgent);

        // Default Accept-Language to the device locale if not already set
        if (request.allHTTPHeaderFields().objectForKey("Accept-Language") == null) {
            if (activeLocale == null)
                activeLocale = LocaleListCompat.create(Locale.getDefault()).toLanguageTags();

            request.setHTTPHeaderField("Accept-Language", activeLocale);
        }

        if (downloadDelegate != null && willSendRequest != null)
            Dispatch.invokeMethod(willSendRequest, downloadDelegate, request);
    }
}
