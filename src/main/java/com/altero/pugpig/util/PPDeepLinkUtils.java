/*
 * Turns an incoming or clicked deep link into an open document at the linked page. The static
 * helpers rewrite link strings into Uris. loadDeepLink builds an instance whose constructor
 * refreshes the OPDS feed of the active endpoint and, when that finishes, runs a DownloadTask. The
 * task fetches the linked page in the background and takes the edition id from its
 * DCTERMS.isPartOf meta tag. It then opens the edition if it is in state 5, starts a preview and
 * waits for a state change or a 60-second timeout, or else falls back to the document picker and
 * the browser. The shared url field is cleared after the first open, so the page opens once.
 */
package com.altero.pugpig.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPDeepLinkUtils {
	/**
	 * Compiled on the first construction and shared by every instance. It captures the content
	 * value of the first DCTERMS.isPartOf meta tag, case-insensitively; for example, <meta
	 * name="DCTERMS.isPartOf" content="abc" /> yields abc.
	 */
	static Pattern dctermsIsPartOfPattern;
	public static final String ACCOUNT = "account";
    public static final String STORE_FRONT = "storefront";
    public static final String SUBSCRIBE = "subscribe";
    public static final String LOGIN = "login";
	public static final String CONTENT = "content";
	public static final String PREVIEWFEED = "previewfeed";
	public static final String DOWNLOAD = "download";
    public static final String SCRAPBOOK = "scrapbook";
    public static final String SETTINGS = "settings";


	public static final String TITLE_URL_PARAM = "title";
	public static final String INDEX_URL_PARAM = "index";
	public static final String PAGE_URL_PARAM = "pageURL";
	public static final String PROVIDER_URL_PARAM = "provider";
	public static final String CODE_URL_PARAM = "code";
	public static final String EDITION_ID_PARAM = "editionID";
	public static final String PUSH_TRIGGER_FLAG = "triggered_by_push";

	/* Clicked links: 'download' links are rewritten to 'content' links.
	Received links: only 'download' links are accepted, and they get the
	"triggered_by_push" flag appended.
	*/

	public static Uri deepLinkClickedUri(String link) {
		String uriStr = null;
		if(link != null) {
			String conjunction = link.contains("?") ? "" : "?";
			uriStr = link + conjunction;
			uriStr = uriStr.replace("://" + DOWNLOAD + "?", "://" + CONTENT + "?");
		}
		// A null link gives a null Uri.
		return uriStr == null ? null : Uri.parse(uriStr);
	}

	public static Uri deepLinkReceivedUri(String link) {
		String uriStr = null;
		if(link != null) {
			String conjunction = link.contains("?") ? "&" : "?";
			uriStr = link + conjunction;
			if(uriStr.contains("://" + DOWNLOAD + "?")) {
				// The string holds a "?" at this point, so the flag is always joined with "&".
				conjunction = uriStr.contains("?") ? "&" : "?";
				uriStr = uriStr + conjunction + PUSH_TRIGGER_FLAG;
			} else {
				return null;
			}
		}
		return uriStr == null ? null : Uri.parse(uriStr);
	}	
	
	/**
	 * The page to open. openURL sets it to null after the first open, which makes later calls from
	 * the observer or the timeout do nothing.
	 */
	URL url;
	private final WeakReference<StartViewController> startViewControllerWeakReference;
	
	/**
	 * <p>loadDeepLink</p>
	 * <p>Refreshes the OPDS feed, loads the page at <code>data</code>, finds its edition
	 * from the DCTERMS.isPartOf meta tag and opens that document at the page</p>
	 *
	 * @param data								The URL of the page to open.
	 * @param startViewControllerWeakReference	Controller told when the deep link has been handled.
	 * @return									false if the link could not be started
	 */
	public static boolean loadDeepLink(Uri data, WeakReference<StartViewController> startViewControllerWeakReference) {	
			
		boolean ok = false;
		
		try {
			PPLog.Log("DeepLinkDownloader: Link = %s", data);
			
			// The instance is not kept, because its constructor starts the feed refresh whose
			// callback drives the rest. java.net.URL throws for a scheme without a registered
			// handler, and that, like a null data, ends in the catch and a false result.
			new PPDeepLinkUtils(new URL(data.toString()), startViewControllerWeakReference);
			ok = true;
		} 
		catch(Exception e) {}
		
		return ok;
	}

	private PPDeepLinkUtils(URL url, WeakReference<StartViewController> startViewControllerWeakReference) {
		
		this.url = url;
		if(dctermsIsPartOfPattern == null) dctermsIsPartOfPattern = Pattern.compile("<meta\\s+name=\\\"DCTERMS.isPartOf\\\"\\s+content=\\\"([^\"]+)\\\"\\s+/?>", Pattern.CASE_INSENSITIVE);
		this.startViewControllerWeakReference = startViewControllerWeakReference;

		final AppDelegate appDelegate = (AppDelegate)Application.delegate();
		final URL opdsUrl = URLUtils.URLWithString((appDelegate.activeEndpoint()));
		
		// With no endpoint the splash screen is shown and no task runs, yet loadDeepLink still
		// returns true.
		if(opdsUrl == null) {
			PPLog.Log("DeepLinkDownloader: No endpoint found, aborting");
			appDelegate.showSplashScreen();
			return;
		}		
		
		final DownloadTask task = new DownloadTask();
		DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(opdsUrl, true, new DocumentManager.OPDSResponseHandler() {
			
			public void apply(int newAdditions, Exception error) {
				
				PPLog.Log("DeepLinkDownloader: OPDS new additions = %s, error = %s", newAdditions, error);
				// The task runs even when the refresh reported an error.
				appDelegate.setOPDSUpdated(opdsUrl, error);
				task.execute();
			}
		});
	}
	
	private class DownloadTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			
			String editionID = null;
			
			try {
				
				// Despite the variable name, this reads the linked page itself rather than the
				// feed. A null body or no match leaves editionID null.
				final String opdsFeed = StringUtils.stringWithContentsOfURL(url);
				if(opdsFeed != null) {
					
					Matcher matcher = dctermsIsPartOfPattern.matcher(opdsFeed);
					if(matcher.find()) {
						editionID = matcher.group(1);
						PPLog.Log("DeepLinkDownloader: Edition ID = %s", editionID);
					}
				}
			}
			catch(Exception e) {
				
				PPLog.Log("DeepLinkDownloader: Exception %s", e);
			}
			
			return editionID;
		}
		
		@Override
		protected void onPostExecute(String editionID) {
			
			AppDelegate appDelegate = (AppDelegate)Application.delegate();
			
			try {
				DocumentManager documentManager = DocumentManager.sharedManager();
				
				Document document = documentManager.documentWithUuid(editionID);
				// State 5 is opened right away; any other state goes to the download branch or the
				// fallback.
				if(document != null && document.state() == 5) {
					
					PPLog.Log("DeepLinkDownloader: Opening doc: %s", document.uuid());
					
					openURL(document);
				}
				else if(PPDocumentUtils.canDownloadAutomatically(document)) {
					
					PPLog.Log("DeepLinkDownloader: Downloading: %s", document.uuid());
					
					// The observer is registered before the preview starts, so a state change
					// during the download reaches observeValueForKeyPath. The delayed
					// documentTimeout call opens the page after 60 seconds if state 5 was never
					// seen.
					document.addObserver(this, "state", 1, null);
					PPDocumentUtils.preview(document, PPDocumentUtils.RequestedBy.System);
					// Open anyway if the download hasn't finished within 60 seconds
					Dispatch.performSelectorAfterDelay(this, "documentTimeout", document, 60.);
				}
				else {
					PPLog.Log("DeepLinkDownloader: No edition was found with this id: %s", editionID);
					// As a fallback, the app returns to the document picker and the callback opens
					// the original link through PPBrowserHelper.
					appDelegate.returnToDocumentPicker(new RunnableWith<ViewController>() {

						public void run(ViewController arg) {
							PPBrowserHelper.openURL(url, false);
						}
					});

					closeSplash();
				}
			}
			catch(Exception e) {
				// Any exception in the branches above shows the splash screen instead of opening
				// anything.
				PPLog.Log("DeepLinkDownloader: Exception %s", e);
				appDelegate.showSplashScreen();
			}
		}
		
		// Called when the observed document's state changes
		public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
			
			// Only the "state" key registered in onPostExecute is handled. A state other than 5
			// keeps waiting for the next change or for the timeout.
			if(keyPath.equals("state")) {
				
				Document document = (Document)object;
				if(document.state() == 5) {
					
					openURL(document);
				}
			}
		}
		
		private void documentTimeout(Document document) {
			
			PPLog.Log("DeepLinkDownloader: Timeout, opening anyway");
			// Opens in whatever state the document has reached. openURL's url check makes this do
			// nothing if the document already opened.
			openURL(document);
		}
		
		private void openURL(Document document) {
			
			// This null check limits opening to once, since both the observer and the timeout can
			// call in; url is cleared at the end.
			if(url != null) {
				
				// Cancels the pending timeout and drops the observer so that neither fires after
				// this open. A NullPointerException from removeObserver is ignored.
				Dispatch.cancelPreviousPerformRequest(this);
				try {
					document.removeObserver(this, "state");
				}
				catch(NullPointerException ignore) {}
				
				AppDelegate appDelegate = (AppDelegate)Application.delegate();
				
				// The page is opened through its cached copy inside the document; the page-number
				// lookup below is only logged.
				URL cachedUrl = document.cache().cacheURLForURL(url);
				PPLog.Log("DeepLinkDownloader: Cache URL = %s", cachedUrl);
				
				if(document.dataSource() != null) {
					PPLog.Log("DeepLinkDownloader: Page number = %s", document.dataSource().pageNumberForURL(cachedUrl));
				} else {
					PPLog.Log("DeepLinkDownloader: Can't resolve because document %s has no datasource", document.uuid());
				}
				
				appDelegate.openDocument(document, cachedUrl);
				
                url = null;
				closeSplash();
			}
		}

        private void closeSplash() {
            // The controller is held weakly and may already be gone, in which case nothing is
            // told.
            if (startViewControllerWeakReference != null) {
                StartViewController startViewController = startViewControllerWeakReference.get();
                if (startViewController != null) {
                    startViewController.finishedContentDeepLink();
                }
            }
        }
	}
}
