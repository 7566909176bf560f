// Stand-in for the Google Play in-app billing (IAB v3) helper and its billing service in this build.
// There is no billing service here: setup connects to nothing, inventory queries answer that nothing
// is purchased and nothing is for sale, and every purchase flow ends unpaid (billing unavailable).
// It never grants a purchase. Every request is logged.
package com.altero.pugpig.net.auth.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPLog;

import java.util.List;

/**
 * Every operation answers later by posting to the main queue, so a listener never runs inside the
 * call that started it. mSetupDone gates inventory queries and purchase flows, while
 * mAsyncInProgress makes a second inventory query throw until the earlier query's or purchase
 * flow's answer has run.
 */
public class IabHelper {
    // Billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Response code of every purchase flow's answer; it is not 0, so IabResult reports it as a
     * failure.
     */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Response code of every consume answer, likewise a failure.
     */
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Gates logDebug only; logNote and logError always log.
     */
    static boolean showLogs = false;

    final Context mContext;
    final String mSignatureBase64;

    /**
     * Set only by the setup answer posted from startSetup and cleared by dispose;
     * queryInventoryAsync and launchPurchaseFlow throw IllegalStateException while it is false.
     */
    boolean mSetupDone = false;
    /**
     * True from the start of an inventory query or purchase flow until its posted answer runs.
     */
    boolean mAsyncInProgress = false;
    int mRequestCode;
    /**
     * Listener of the pending purchase flow; the posted answer takes and clears it, and dispose
     * clears it so that a flow disposed before its answer gets no callback.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Non-null from startSetup until dispose; the posted setup answer checks it to detect a
     * dispose in between.
     */
    ServiceConnection mServiceConn;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
    }

    public static void logError(String message) {
        PPLog.Log("IabHelper error: %s", message);
    }

    public static void logNote(String format, Object... args) {
        // With no arguments the format is logged as is, so a message containing % never reaches
        // String.format, which could throw on it.
        PPLog.Log("IabHelper: %s", (args.length == 0) ? format : String.format(format, args));
    }

    public static void logDebug(String format, Object... args) {
        if (showLogs) {
            PPLog.Log("IabHelper debug: %s", (args.length == 0) ? format : String.format(format, args));
        }
    }

    /** Connects to the (absent) billing service; the listener is answered on the main thread. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup (stand-in: no billing service in this build)");
        // This connection is never bound to a service, so its callbacks only log; the setup answer
        // uses it only as a marker that dispose has not run.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected: %s", name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected: %s", name);
            }
        };
        // Because the answer is posted, the listener runs after startSetup returns, never inside
        // it.
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                if (mServiceConn == null) {
                    return; // disposed meanwhile
                }
                // Setting the flag here rather than in startSetup keeps queries and purchase flows
                // throwing until this answer has run.
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * Answers already posted still run: a pending inventory query still calls its listener,
     * whereas a pending purchase flow finds its listener cleared and a pending setup finds
     * mServiceConn null, so neither of those calls back.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    /** Answers that nothing is purchased and nothing is for sale. */
    public void queryInventoryAsync(boolean querySkuDetails, List moreItemSkus, List moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
        }
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (queryInventory) because another async operation is in progress.");
        }
        logDebug("Query inventory: details %s, items %s, subscriptions %s", querySkuDetails, moreItemSkus, moreSubsSkus);
        // Set before posting so that a second query made before this answer runs throws; cleared
        // just before the listener is called, so the listener itself may start another query.
        mAsyncInProgress = true;
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                // The listener must be non-null, or this throws NullPointerException on the main
                // thread.
                listener.onQueryInventoryFinished(
                        new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful (no billing service: nothing purchased, nothing for sale)."),
                        new Inventory());
            }
        });
    }

    /** Ends the purchase flow unpaid: billing is unavailable in this build. */
    public void launchPurchaseFlow(ViewController viewController, final String sku, String itemType, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData,
                                   ViewController.IntentCompletionHandler completionHandler) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
        }
        logNote("Purchase flow requested: sku %s, type %s, request %d, payload %s", sku, itemType, requestCode, extraData);
        // A second launch before the first answer runs replaces mPurchaseListener: the first
        // posted answer then calls the second listener, the second answer finds none, and the
        // first listener is never called.
        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                OnIabPurchaseFinishedListener purchaseListener = mPurchaseListener;
                mAsyncInProgress = false;
                mPurchaseListener = null;
                if (purchaseListener != null) {
                    // The result carries the flow's request code and response 3, so isFailure is
                    // true, and the purchase passed is null.
                    purchaseListener.onIabPurchaseFinished(
                            new IabResult(requestCode, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                                    "Billing service unavailable in this build: " + sku + " not purchased."),
                            null);
                }
            }
        });
    }

    /** No purchase activity is ever started here, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("Activity result ignored: request %d, result %d", requestCode, resultCode);
        // False tells the caller the result was not handled here.
        return false;
    }

    /** Nothing is ever owned here, so there is nothing to consume. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // A null purchase is logged as null rather than dereferenced.
        logDebug("Consume requested: %s", (purchase == null) ? null : purchase.getSku());
        // Unlike the other operations, this needs neither setup nor an idle helper and leaves
        // mAsyncInProgress untouched; the listener must be non-null.
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                // The purchase is handed back unchanged, null included.
                listener.onConsumeFinished(purchase,
                        new IabResult(0, BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned (no billing service in this build)."));
            }
        });
    }
}
