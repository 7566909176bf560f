/*
 * Sells and verifies Google Play in-app products, then trades a verified purchase for content
 * credentials from a server. Callers queue a credentials request; the queue is served one product
 * at a time, either by launching the store purchase flow or, if the product is already owned, by
 * posting its signed receipt to the auth endpoint and parsing the XML reply. The billing helper,
 * the cached inventory and the request-code counter are static, so every instance shares them.
 * Lifecycle notifications refresh the inventory, and the purchase listener and the download
 * handler each resume the queue when they finish.
 */
package com.altero.pugpig.net.auth.google;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GoogleAuthorisation implements Authorisation 
{
	/**
	 * Negative codes passed to AuthError so callers can tell failure kinds apart; several
	 * different failures share the wrong-market-account code.
	 */
	private static final int GoogleAuthErrorWrongMarketAccount = -1;
	private static final int GoogleAuthErrorFailedDownload = -2;
	private static final int GoogleAuthErrorPurchaseCancelled = -3;
	private static final int GoogleAuthErrorExpiredSubscription = -4;
	
	private static final int GoogleAuthErrorWrongPublicKey = -5;
	
	
	/**
	 * Shared billing helper, created lazily by connectToGooglePlay and reused by every instance.
	 */
	static IabHelper mHelper;
	/**
	 * Shared cache of SKU details and purchases; also records which SKUs have already been
	 * queried, through mSkuLookups.
	 */
	static Inventory inventory = new Inventory();
	/**
	 * Set while a store query is in flight, so that overlapping fetchInventory calls wait and
	 * retry instead of querying twice.
	 */
	static boolean fetchingInventory = false;
	
	/**
	 * Counter behind newDeveloperPayload; it is pre-incremented, so the first request code handed
	 * out is 1001.
	 */
	static int requestCode = 1000;
	static String base64EncodedPublicKey;
	
	/**
	 * Null until helper setup reports back, then true or false; storeIsAvailable returns it
	 * unchanged.
	 */
	static Boolean storeIsAvailableFlag = null;
	
	static boolean testMode = false;
	
	/**
	 * Format string with three %s slots for SKU, signature and signed data, filled in by
	 * validateAccess.
	 */
	String authEndPoint;
	String skuPrefix;
	boolean processingRequests;
	
	
	/**
	 * Flat list of pairs, product id then its AuthCompletionHandler, so its size is always even
	 * and index i+1 holds the handler for the id at index i.
	 */
	ArrayList pendingCredentialsRequests = new ArrayList();
	/**
	 * Maps each request code of a launched purchase flow to its lowercased product id; the
	 * containsValue check keeps a product from getting two flows at once.
	 */
	Map<Integer, String> developerPayloads = new HashMap<Integer, String>();

	/**
	 * Package-private no-argument constructor; it skips the key check, the connection and the
	 * observer registration below.
	 */
	GoogleAuthorisation()
	{
	}
	
	/**
	 * Requires setPublicKey to have been called first, because the shared helper is built from
	 * that key.
	 */
	public GoogleAuthorisation(String endpoint, String prefix, String uuid)
	{
		if (null == base64EncodedPublicKey) {
			throw new InstantiationError("GoogleAuthorisation.setPublicKey() must be set to your base64 encoded key before creating any GoogleAuthorisation objects.");
		}
				
		// For example, endpoint "E" with uuid "ab c" gives "E?sku=%s&sig=%s&data=%s&uuid=ab+c";
		// the uuid is URL-encoded now, while the other three values are encoded later in
		// validateAccess.
		authEndPoint = endpoint + "?sku=%s&sig=%s&data=%s";
		try {
			if (null != uuid && 0 != uuid.length()) {
				authEndPoint += "&uuid=" + URLEncoder.encode(uuid, "UTF-8");
			}
		}
		catch (UnsupportedEncodingException ex) {
			// do nothing
		}
		
		// The prefix is lowercased like every product id, so the startsWith checks compare like
		// with like.
		skuPrefix = consistentProductId(prefix);
		
		connectToGooglePlay();
		
		// Each of these events refreshes the inventory through the no-argument fetchInventory,
		// which the notification center looks up by name.
		NotificationCenter.addObserver(this, "fetchInventory", Application.DidFinishLaunchingNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", Application.WillEnterForegroundNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);
		
		NotificationCenter.addObserver(this, "disconnectFromGooglePlay", Application.WillTerminateNotification, null);
		
		if (!subscriptionMode()) {
			NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);		
		}
	}
	
	
	/**
	 * Builds the user info for a KGAuthChangeNotification; the identifier and extra keys are left
	 * out when their values are null.
	 */
	static Dictionary buildNotificationDictionary(ChangeType type, String identifier, Object extra)
	{
		Dictionary result = new Dictionary();
		
		result.setObject("Google Play", "provider");
		if (null != identifier) {
			result.setObject(identifier, "identifier");
		}
		result.setObject(type, "type");
		
		if (null != extra) {
			result.setObject(extra, "extra");
		}
		
		return result;
	}
	
	/**
	 * Returns false when there is no helper yet, or when the result belongs to a purchase started
	 * before setup finished; in that case any waiting purchase listener is told of a failure so
	 * its caller is not left waiting.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    if (mHelper == null) {
	    	return false;
	    }
		
	    // Pass activity results to the helper for processing.
	    if (!mHelper.mSetupDone && mHelper.mRequestCode == requestCode) {
	    	if (mHelper.mPurchaseListener != null) {
	    		IabHelper.logError("mHelper.mPurchaseListener needs to be handled despite setup not done");
	    		mHelper.mPurchaseListener.onIabPurchaseFinished(new IabResult(requestCode, -1002, "Null data in IAB result"), null);	    		
	    	}
	    	return false;
	    }
		
	    return mHelper.handleActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Must be called before the first GoogleAuthorisation is constructed, or the constructor
	 * throws.
	 */
	public static void setPublicKey(String key)
	{
		base64EncodedPublicKey = key;
	}
	
	public static void setTestMode(boolean enabled)
	{
		testMode = enabled;
		if (enabled) IabHelper.logNote("Google Play IAP: TEST MODE IS ENABLED - DO NOT SUBMIT THIS APP TO THE STORE");
	}
	
	/** Asks the store again for everything the store account owns. */
	public void restorePurchases()
	{
		fetchInventory(true);
	}

	/**
	 * True only once the inventory holds SKU details for the lowercased id, so it stays false
	 * until a store query has covered that product.
	 */
	public boolean canPurchaseProductIdentifier(String productIdentifier)
	{
		productIdentifier = consistentProductId(productIdentifier);
		return (null != inventory.getSkuDetails(productIdentifier));
	}

	
	
	/**
	 * Fails every queued credentials request with the wrong-market-account error, clears the
	 * request-code map and resets the helper flags so a later connectToGooglePlay runs setup
	 * again.
	 */
	void cleanUpAuthReferences()
	{
		developerPayloads.clear();
		
		// Each pass handles the pair at the head and removes both entries, so the list stays
		// paired; an exception from a handler is swallowed so the loop still drains the list.
		while (pendingCredentialsRequests.size() > 0) {
			String productId = (String) pendingCredentialsRequests.get(0); 
			
			try {
				AuthCompletionHandler handler = (AuthCompletionHandler) pendingCredentialsRequests.get(1);
				if (null != handler) {
					handler.run(productId, null, null, null, new AuthError(GoogleAuthErrorWrongMarketAccount));
				}
			}
			catch (Exception ex) { 
				// do nothing
			}
			
			pendingCredentialsRequests.remove(0);
			pendingCredentialsRequests.remove(0);
		}
		
		processingRequests = false;
		
		mHelper.mAsyncInProgress = false;
		mHelper.mPurchaseListener = null;
		mHelper.mSetupDone = false;
	}
	
	
	/**
	 * Connection is lazy and can be repeated: it returns early while a service connection exists,
	 * and otherwise clears old state and starts setup.
	 */
	void connectToGooglePlay() 
	{
		if (null == mHelper) {
			mHelper = new IabHelper(Application.context(), base64EncodedPublicKey);
			IabHelper.showLogs = testMode;
		}
		
		if (null != mHelper.mServiceConn) {
			return;
		}
		
		cleanUpAuthReferences();
		
		// Setup is asynchronous; on success it marks the store available and starts the first
		// inventory fetch.
		if (!mHelper.mSetupDone) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				   public void onIabSetupFinished(IabResult result) {
				      if (!result.isSuccess()) {
				          // Oh noes, there was a problem.
				          IabHelper.logError("Failed to setup in-app billing: " + result);
				          storeIsAvailableFlag = false;
				          return;
				       }
				          
				       storeIsAvailableFlag = true;
				          
				       fetchInventory();	      
				    }
				});
		}		
	}

	/**
	 * Lowercases ids so that lookups ignore case; for example "Com.Mag.Issue1" becomes
	 * "com.mag.issue1", and null stays null.
	 */
	String consistentProductId(String productIdentifier)
	{
		return (null == productIdentifier) ? null : productIdentifier.toLowerCase();
	}
	
	
	/**
	 * Consumes a purchase in test mode only, so it can be bought again; any pending retry for the
	 * same SKU is cancelled first so retries do not pile up.
	 */
	void deleteTestPurchase(String sku) 
	{
		if (testMode) {
			Dispatch.cancelPreviousPerformRequestsWithSelector(this, "deleteTestPurchase", sku);
			
			try {
				// An IllegalStateException here reschedules this method every half second until
				// the purchase is present.
				Purchase p = inventory.getPurchase(sku);
				if (null != p) {
					mHelper.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
						
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) 
						{
							// Reset this item as if it hadn't been purchased
							inventory.erasePurchase(sku);
							IabHelper.logDebug("Reset " + purchase.getSku());
							
							new AlertView("TEST BEHAVIOUR",
									sku + " has been removed from purchases, but you need to stop your app and clear all data to see this change.", 
									null, 
									StringUtils.getLocalizedString("pugpig_button_ok", "OK"),
									(String[]) null).show();
						}
					});
				}
			}
			catch (IllegalStateException ex) {
				// The consumable item might have not come in from the server in time, keep trying until it does
				Dispatch.performSelectorAfterDelay(this, "deleteTestPurchase", sku, 0.5);
			}
			catch (Exception ex) {
				IabHelper.logDebug(ex.getMessage());
			}
		}
	}

	
	
	/**
	 * Fails all queued requests before the helper is disposed, so no caller waits on a connection
	 * that is going away.
	 */
	void disconnectFromGooglePlay()
	{
		cleanUpAuthReferences();

		if (null != mHelper) mHelper.dispose();		
	}
	
	
	void fetchInventory()
	{
		fetchInventory(false);
	}
	
	/**
	 * Reschedules itself every 0.2 s until the helper is set up and idle and no other fetch is
	 * running; forcing empties the record of looked-up SKUs so that everything is queried again.
	 */
	void fetchInventory(boolean force)
	{
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "fetchInventory", null);
		
		if (force) {
			inventory.mSkuLookups = new ArrayList();
		}
		
		connectToGooglePlay();
		
		if (!isHelperReady() || fetchingInventory) {
			Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 0.2f);
			return;
		}
	
		// Get a compiled list of Pugpig SKUs that we need to fetch inventory for
		final ArrayList docSkus = new ArrayList();
		final ArrayList subSkus = new ArrayList();
		
		IabHelper.logDebug("GoogleAuthorisation: fetchInventory: %s refresh: %s", skuPrefix, force ? "Y" : "N");
		
		// Collects only lowercased SKUs that match the prefix and are not in the inventory yet; in
		// document mode, documents that need no authorisation are skipped.
		if (subscriptionMode()) {
			if (!inventory.hasSku(skuPrefix)) {
				subSkus.add(skuPrefix);
			}			
		}
		else {
			Iterator it = (Iterator) DocumentManager.sharedManager().documents().iterator();
			while (it.hasNext()) {
				Document document = (Document) it.next();
				String storeProductId = consistentProductId(document.productIdForAuthoriser(this));
				
				IabHelper.logDebug("GoogleAuthorisation: fetchInventory: storeProductId: %s", storeProductId);

				if (null != storeProductId && storeProductId.startsWith(skuPrefix) && !inventory.hasSku(storeProductId)) {
					if (document.requiresAuthorisation()) {
						docSkus.add(storeProductId);
					}
				}
			}
		}

		// If fetchInventory has never been called OR there are new Pugpig SKUs, then update inventory
		if (inventory.mSkuLookups.size() == 0 || subSkus.size() > 0 || docSkus.size() > 0) {
			// A query runs when nothing has been looked up yet or when new SKUs turned up;
			// otherwise the method ends without contacting the store.
			fetchingInventory = true;
			 
			if (inventory.mSkuLookups.size() == 0) {
				IabHelper.logDebug("Fetching inventory for purchases");
 			}
			if (subSkus.size() > 0) {
				IabHelper.logDebug(String.format("Fetching inventory for subscription: %s", subSkus.get(0)));				
			}
			if (docSkus.size() > 0) {
				IabHelper.logDebug(String.format("Fetching inventory for %d item%s", 
																docSkus.size(), 
																(docSkus.size() == 1) ? ": "+(String)docSkus.get(0) : "s"));								
			}
			
			try {			
				// The first argument is true only while no SKU has been looked up, which includes
				// right after a forced fetch.
				mHelper.queryInventoryAsync(inventory.mSkuLookups.size() == 0,
											docSkus, 
											subSkus,
											new IabHelper.QueryInventoryFinishedListener() {
												
												@Override
												public void onQueryInventoryFinished(IabResult result, Inventory _inventory) 
												{
								        			IabHelper.logDebug("GoogleAuthorisation: onQueryInventoryFinished: %s", result.getRequestCode());
	
													// On success the new results and the queried SKUs
													// are merged into the shared inventory, so later
													// calls skip those SKUs; any other outcome retries
													// after 30 seconds.
													if (result.getRequestCode() == 0
															&& null != _inventory) {
														inventory.addInventory(_inventory);
														inventory.addLookups(docSkus);
														inventory.addLookups(subSkus);
														
														NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, buildNotificationDictionary(ChangeType.restore, null, _inventory));
													}
													else {
														// Try again in 30 seconds time
														Dispatch.performSelectorAfterDelay(GoogleAuthorisation.this, "fetchInventory", null, 30);
													}
													
													fetchingInventory = false;
												}
											});
			}
			catch (IllegalStateException ex) {
				// Try again in a second
				
				Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 1);
			}
		}
	}
	
	
	/**
	 * Reverse lookup from product id to request code by linear scan; it returns 0 when nothing
	 * matches, and since codes start above 1000, removing key 0 later changes nothing.
	 */
	int getDeveloperPayload(String productIdentifier)
	{
		Set keys = developerPayloads.keySet();
		Iterator it = keys.iterator();
		
		while (it.hasNext()) {
			int k = (Integer) it.next();
			if (developerPayloads.get(k).equals(productIdentifier)) {
				return k;
			}
		}
		
		return 0;
	}	

	/**
	 * Owned means the lowercased id matches the prefix and the cached inventory holds a purchase
	 * for it that passes verifyDeveloperPayload.
	 */
	@Override
	public boolean hasPurchasedProductIdentifier(String productIdentifier)
	{
		productIdentifier = consistentProductId(productIdentifier);
		if (productIdentifier.startsWith(skuPrefix)) { 
			Purchase purchase = inventory.getPurchase(productIdentifier);
			if (null != purchase && verifyDeveloperPayload(purchase)) {
				return true;
			}
		}
		
		return false;		
	}
	
	/**
	 * The helper can take a new request only once setup is done and no asynchronous operation is
	 * running.
	 */
	boolean isHelperReady()
	{
	    return (mHelper.mSetupDone && !mHelper.mAsyncInProgress);
	}
	
	@Override
	public String key()
	{
		return "http://schema.pugpig.com/productid/google";
	}
	
	/**
	 * Returns a new request code on each call, shared by all instances; it is used both as the
	 * activity request code and as the developer payload string.
	 */
	int newDeveloperPayload()
	{
		return ++requestCode;
	}
	
	
	/**
	 * The three price lookups lowercase the id and read the cached SKU details, so they reflect
	 * only products a store query has already returned.
	 */
	public String price(String productIdentifier)
	{
		productIdentifier = consistentProductId(productIdentifier);
		return inventory.getPrice(productIdentifier);
	}
	
	
	public String priceCurrency(String productIdentifier)
	{
		productIdentifier = consistentProductId(productIdentifier);
		return inventory.getPriceCurrency(productIdentifier);		
	}
	
	
	public double priceValue(String productIdentifier)
	{
		productIdentifier = consistentProductId(productIdentifier);
		return inventory.getPriceValue(productIdentifier);
	}
	
	
	/**
	 * Receives the outcome of every purchase flow, sends errors to the waiting callers, posts a
	 * change notification and then moves the queue on.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
 		{
			String productIdentifier = null;
			ChangeType type = ChangeType.error;
			
			// The SKU comes from the purchase when there is one, and otherwise from the
			// request-code map, so failed flows can still be named in the notification.
			if (null != purchase) {
				productIdentifier = purchase.getSku();
			}
			else if (null != developerPayloads && developerPayloads.containsKey(result.getRequestCode())) {
				productIdentifier = developerPayloads.get(result.getRequestCode());
			}
			
			// The type stays error on every failure branch; processErrorMessage only reaches
			// callers whose request code is still in the map.
			if (result.isFailure()) {
            	
            	IabHelper.logError(result.getMessage());
            	
    			switch (result.getResponse()) {
    			
    				// Both of these codes are reported as a user cancellation, so the AuthError
    				// carries userCancelled set to true.
    				case -1005 :
    				case 1 : {
    					processErrorMessage(result.getRequestCode(), GoogleAuthErrorPurchaseCancelled, null, true);
    				} break;
    				
    				case 2 : {
    					processErrorMessage(result.getRequestCode(), GoogleAuthErrorFailedDownload, null, false);
    				} break;
    				
    				case 4 : {
                  	    processErrorMessage(result.getRequestCode(), GoogleAuthErrorWrongPublicKey, null, false);
                	} break;
                	
    				// Besides reporting the error, a forced fetch rebuilds the inventory so that
    				// the owned item shows up as purchased.
    				case 7 : {
    					processErrorMessage(result.getRequestCode(), GoogleAuthErrorWrongMarketAccount, 
    							StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item."), false);
    					// Force a new inventory fetch so that canPurchaseProductIdentifier returns the correct value in future
    					fetchInventory(true);
                	} break;
                
                    default : {
                        // If we were trying to reset a test purchase, try again
                        if (testMode && "android.test.refunded".equals(productIdentifier)) {
                            deleteTestPurchase("android.test.purchased");
                        }
                        
    					processErrorMessage(result.getRequestCode(), GoogleAuthErrorWrongMarketAccount, 
    							StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase."), false);
                    
    				} break;
    			}
            }  
    		else if (!verifyDeveloperPayload(purchase)) {
            	IabHelper.logError("Error purchasing. Authenticity verification failed.");
				processErrorMessage(result.getRequestCode(), GoogleAuthErrorWrongMarketAccount, 
						StringUtils.getLocalizedString("pugpig_auth_google_verify_failed", "We could not verify this purchase."), false);
            }
			else if (developerPayloads.containsKey(result.getRequestCode())) {
				// Purchase successful
				productIdentifier = developerPayloads.get(result.getRequestCode());				
				// Only this branch records the purchase in the inventory, which lets the next
				// queue pass find it owned and go on to validateAccess.
				type = (subscriptionMode()) ? ChangeType.subscribe : ChangeType.purchase;
				inventory.addPurchase(purchase);
			}
			else {
            	// unknown purchase
            	IabHelper.logError(String.format("Unknown payload: %d", result.getRequestCode()));
					processErrorMessage(result.getRequestCode(), GoogleAuthErrorWrongMarketAccount, 
							 StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The purchase data could not be verified."), false);
            }
			
			// The raw result is added under google_iab_result, so listeners can inspect the store
			// response as well as the type.
			final Dictionary dictionary = buildNotificationDictionary(type, productIdentifier, purchase);
			dictionary.setObject(result, "google_iab_result");
			
			NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, dictionary);
			
			processPendingCredentialRequests();
		}
	};
	
	
	/**
	 * Fails the callers waiting on the product of this request code and forgets the code; unknown
	 * codes are ignored.
	 */
	void processErrorMessage(int requestCode, int errorCode, String message, boolean userCancelled)
	{
		if (developerPayloads.containsKey(requestCode)) {
			String productIdentifier = developerPayloads.get(requestCode);
			sendFailedNotifications(productIdentifier, errorCode, message, userCancelled);
			developerPayloads.remove(requestCode);
		}
	}


	/**
	 * Forwards activity results using the helper's own request code rather than one taken from the
	 * activity.
	 */
	ViewController.IntentCompletionHandler viewResultListener = new ViewController.IntentCompletionHandler() {
		
		@Override
		public void run(int resultCode, Intent data) 
		{
			GoogleAuthorisation.handleActivityResult(mHelper.mRequestCode, resultCode, data);
		}
	};

	
	/**
	 * Serves only the head of the queue; pairs leave the list only through the send notification
	 * methods, which the purchase listener and the download handler reach.
	 */
	void processPendingCredentialRequests()
	{
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);
		
		// Retries every 0.2 s while the helper is busy; the earlier cancel keeps only one retry
		// pending.
		if (!isHelperReady()) {
			Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
			return;
		}
		
		if (pendingCredentialsRequests.size() > 0) {
		    
		    String productIdentifier = (String) pendingCredentialsRequests.get(0);
		    
		    processingRequests = true;

		    // In subscription mode, ownership is checked against the prefix SKU, because one
		    // subscription covers every product.
		    if (hasPurchasedProductIdentifier(subscriptionMode() ? skuPrefix : productIdentifier)) {
		    	validateAccess(productIdentifier);
		    }
		    else {
		        // A product that already has a request code in the map is left alone, so a flow
		        // still in progress is not launched twice.
		        if (!developerPayloads.containsValue(productIdentifier) && isHelperReady()) {	             
		            final Integer current_payload = newDeveloperPayload();
		            
		            // Remember which product this request code belongs to
		            developerPayloads.put(current_payload, productIdentifier);
	
		            mHelper.launchPurchaseFlow(
		            		Application.topViewController(), 
		            		productIdentifier, 
		            		subscriptionMode() ? "subs" : "inapp", 
		            		current_payload, 
		            		mPurchaseFinishedListener, 
		            		current_payload.toString(),
		            		viewResultListener);
		        }
		    }
		}
		else {
			processingRequests = false;
		}
	}
	
	
	/**
	 * A null or empty prefix is not handled specially; any id outside the prefix fails at once
	 * without being queued.
	 */
	@Override
	public void requestCredentialsForProductIdentifier(
			String productIdentifier,
			AuthCompletionHandler completionHandler)
	{
		connectToGooglePlay();
		
		productIdentifier = consistentProductId(productIdentifier);
		
		if (!productIdentifier.startsWith(skuPrefix)) {
			AuthError error = new AuthError(GoogleAuthErrorWrongMarketAccount);
			completionHandler.run(productIdentifier, null, null, null, error);
			return;
		}
		
		// The id and handler are appended as a pair, and processing starts only when the queue is
		// idle; otherwise the running cycle reaches this request later.
		pendingCredentialsRequests.add(productIdentifier);
		pendingCredentialsRequests.add(completionHandler);
		
		if (!processingRequests) {
			processPendingCredentialRequests();
		}
	}
	

	
	/**
	 * Calls every queued handler for the product, not just the first, so duplicate requests all
	 * get the same error.
	 */
	void sendFailedNotifications(String productIdentifier, int errorCode, String errorMessage, boolean userCancelled)
	{
		AuthError error = new AuthError(errorCode, errorMessage, null, userCancelled);
		
		int idx = 0;
		// The index moves on only when nothing is removed; after a removal the next pair has
		// shifted down into the same slot, so the same index is checked again.
		while (idx < pendingCredentialsRequests.size()) {
			String productId = (String) pendingCredentialsRequests.get(idx);
			if (productId.equals(productIdentifier)) {
				AuthCompletionHandler handler = (AuthCompletionHandler) pendingCredentialsRequests.get(idx + 1);
				handler.run(productId, null, null, null, error);
			
				pendingCredentialsRequests.remove(idx);
				pendingCredentialsRequests.remove(idx);
			}
			else {
				idx += 2;
			}
		}		
	}


	/**
	 * Same pairwise scan as sendFailedNotifications; each matching handler gets the user, password
	 * and headers, with a null error.
	 */
	void sendSuccessfulNotifications(String productIdentifier, String user, String password, Dictionary headers)
	{
		int idx = 0;
		while (idx < pendingCredentialsRequests.size()) {
			String productId = (String) pendingCredentialsRequests.get(idx);
			if (productId.equals(productIdentifier)) {
				AuthCompletionHandler handler = (AuthCompletionHandler) pendingCredentialsRequests.get(idx + 1);

				handler.run(productId, user, password, headers, null); 
			
				pendingCredentialsRequests.remove(idx);
				pendingCredentialsRequests.remove(idx);
			}
			else {
				idx += 2;
			}
		}		
	}

	
	
	/**
	 * A null result means setup has not finished yet, which is not the same as unavailable.
	 */
	public Boolean storeIsAvailable()
	{
		return storeIsAvailableFlag;
	}

	
	
	/**
	 * Returns false in this class, so products are sold individually and the document-based SKU
	 * paths are used.
	 */
	boolean subscriptionMode()
	{
		return false;
	}
	
	/**
	 * Posts the owned purchase's signature and signed JSON to the auth endpoint and passes the
	 * credentials from the reply to every caller waiting on that product.
	 */
	void validateAccess(final String identifier)
	{
		final String productIdentifier = consistentProductId(identifier);
		
		Purchase purchase = null;
		
		try {
			// If the inventory holds no purchase, getSignature throws a NullPointerException,
			// which the catch below does not handle.
			purchase = inventory.getPurchase(subscriptionMode() ? skuPrefix : productIdentifier);
			
			String signature = purchase.getSignature();
			String signedData = purchase.getOriginalJson();
			
			// Looked up before the download so the request code can be dropped from the map once
			// the reply arrives.
			final int requestId = getDeveloperPayload(productIdentifier);
	    	
	    	// All three values are URL-encoded into the sku, sig and data slots of authEndPoint in
	    	// that order.
	    	final URL url = URLUtils.URLWithString(String.format(authEndPoint, 
                    														URLEncoder.encode(productIdentifier, "UTF-8"), 
                    														URLEncoder.encode(signature, "UTF-8"),
                    														URLEncoder.encode(signedData, "UTF-8") ));

			final URLRequest request = new URLRequest(url);
			// The log line keeps the SKU but shows placeholders in place of the signature and
			// signed data.
			IabHelper.logNote("GoogleAuth RequestCredentials %s", String.format(authEndPoint, productIdentifier, "[SIGNATURE]", "[SIGNED DATA]") );
			
			final AsynchronousDownloadCompletionHandler handler = new AsynchronousDownloadCompletionHandler() {
				
				@Override
				public void run(URLResponse response, byte[] data, Exception exception) 
				{
					int errorCode = -1;
					String errorMessage = null;
					boolean result = true;
					
					// Once data has arrived, the default error becomes wrong market account; only
					// a recognised error status changes it.
					if (null != data && null == exception) {

						IabHelper.logNote("GoogleAuth RequestedCredentials: %s", StringUtils.stringWithData(data, "UTF-8"));

						errorCode = GoogleAuthErrorWrongMarketAccount;
						
						XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data); 
						
						// The error status may sit on a root error element or inside credentials;
						// the root one is checked first.
						String errorStatus = parser.stringFromQuery("/error/@status");
						if (null == errorStatus) {
							errorStatus = parser.stringFromQuery("/credentials/error/@status");
						}
						errorMessage = parser.stringFromQuery("/credentials/error/@message");
					
						if (null != errorStatus && errorStatus.length() > 0) {
							if (errorStatus.equalsIgnoreCase("PurchaseCancelled")) {
								errorCode = GoogleAuthErrorPurchaseCancelled;
							}
							else if (errorStatus.equalsIgnoreCase("SubscriptionExpired")) {
								errorCode = GoogleAuthErrorExpiredSubscription;
							}
						}
						
						String user = parser.stringFromQuery("/credentials/userid");
						String password = parser.stringFromQuery("/credentials/password");
						
						Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");
						
						// Success needs a non-empty user id and password, or at least one named
						// header; for example, one header and no password still counts as success.
						if ((null != user && null != password && user.length() > 0 && password.length() > 0) 
						|| (null != headers && headers.count() > 0)) {
							sendSuccessfulNotifications(productIdentifier, user, password, headers);
						}
						else {
							result = false;
						}
					}
					else {
						IabHelper.logNote("GoogleAuth RequestedCredentials error: %s", (null != exception) ? exception.getLocalizedMessage() : "(null)");
						
						errorCode = GoogleAuthErrorFailedDownload;
						result = false;
					}
					
					// A failure both calls the waiting handlers and posts an error change
					// notification that carries the original, unlowercased identifier.
					if (!result) {
						sendFailedNotifications(productIdentifier, errorCode, errorMessage, false);
						
						NotificationCenter.postNotification("KGAuthChangeNotification", 
								GoogleAuthorisation.this, 
								buildNotificationDictionary(ChangeType.error, identifier, null));
					}
				 
					// Whatever the outcome, the request code is forgotten and the queue moves on
					// to the next product.
					developerPayloads.remove(requestId);
					
					processPendingCredentialRequests();
				}
			};
	
			new AsynchronousDownloader().initWithRequest(request, handler);		
		}
		catch (UnsupportedEncodingException e) {
			// do nothing
		}
	}
	

	/**
	 * Returns true here, so every purchase passes this check in this class.
	 */
	boolean verifyDeveloperPayload(Purchase p) 
	{
		return true;
	}

}
