/*
 * Extends the platform WebView to load HTML strings against a base URL, run JavaScript
 * synchronously, draw its rendering into bitmaps, delay revealing itself until rendering settles,
 * and host full-screen custom views. A load goes through loadHTMLString, which sets isLoading and
 * bumps loadKey. The nested WebViewClient then schedules the delegate's finish callback, which
 * runs early on a new picture (before M) or a visual-state callback (M and later), and otherwise
 * after 500 ms. bringToFront defers the real platform call until invalidations go quiet (KitKat
 * and later) or until the idle handler registered while attached schedules it (earlier). Scroll
 * and touch handling share lastScrollX, lastScrollY and the zoom bookkeeping. Together they keep
 * only scrolls this class issues, unchanged-column over-scrolls and scrolls while zoomed.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

/** WebView - a subclass of Android's WebView with the ability to get an image
 * of its displayed contents.
 **/
public class WebView extends android.webkit.WebView implements MessageQueue.IdleHandler
{
    // Results of nested blocking JS evaluations, the innermost one last.
    // stringByEvaluatingJavaScriptFromString() runs a message loop while waiting
    // so that other events still get processed.
    private ArrayList<String> pendingJsResults = new ArrayList<String>(4);
    /**
     * Opened when the innermost pending evaluation's slot has been filled; null whenever no
     * blocking evaluation is in flight, which is how a new call tells whether another one is
     * already waiting.
     */
    private ConditionVariable jsEventWait;
	
	/**
	 * Set by loadHTMLString when a base URL is given and cleared by onPageFinished once that same
	 * URL finishes; while true, touches are swallowed and ordinary link loads are left to the
	 * platform.
	 */
	private boolean isLoading;

	/**
	 * Package-private constructors; each delegates to the platform constructor and then applies
	 * the shared setup in initControl.
	 */
	WebView(Context context) {
		super(context);
		initControl();
	}
	
	WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}
	
	WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

    // Ensure we only see the page once we know we have something to draw into it.
    private boolean pendingBringToFront = false;
    /**
     * Posted 1000 ms after bringToFront as a last resort that reveals the view if the render
     * heuristics never fire.
     */
    private Runnable pendingBringToFrontFallback = null;
    /**
     * The delayed reveal currently scheduled: reposted on every invalidate from KitKat, or created
     * once by queueIdle before KitKat.
     */
    private Runnable pendingBringToFrontAction = null;
    /**
     * Only the first bringToFront toggles the body style to force a relayout.
     */
    private boolean firstBringToFront = true;
    /**
     * Time of the bringToFront call; invalidations within pendingBringToFrontRenderDurationMin of
     * it never update the gap.
     */
    private long pendingBringToFrontFirstInvalidate = 0;
    private long pendingBringToFrontLastInvalidate = 0;
    /**
     * Largest gap between consecutive invalidations seen after the minimum render time and below
     * the maximum; the reveal waits 1.5 times this.
     */
    private long pendingBringToFrontInvalidateGap = 0;
    private static final int pendingBringToFrontRenderDurationMin = 100;
    private static final int pendingBringToFrontInvalidateGapMax = 200;

    // A picturelistener that stays active WHILE THE WEBVIEW IS UPDATING
    // to use as a possible source of checking that snapShotting is done
    private boolean pictureListenerActive = false;

    // Only true for a brief moment when a new picture or visual state callback arrives
    private boolean snapshotSettled = false;

    /**
     * Last colour passed to setBackgroundColor, restored by avoidBlankScreen after its temporary
     * change.
     */
    private int backgroundColor = Color.WHITE;

    /**
     * Sets the platform background to the value 1 for now and posts a runnable that restores
     * backgroundColor, so the change lasts only until the posted runnable runs on the next pass of
     * the message loop.
     */
    private void avoidBlankScreen() {
        super.setBackgroundColor(1);
        post(new Runnable() {
            @Override public void run() {
                WebView.super.setBackgroundColor(backgroundColor);
            }
        });
    }

    /**
     * Records the colour so avoidBlankScreen can restore it; initControl calls this with white.
     */
    public void setBackgroundColor (int color)
    {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    protected boolean pagingEnabled;
    /**
     * When false, onScrollChanged snaps any vertical offset back to zero.
     */
    protected boolean scrollEnabled;
    /**
     * When false, onTouchEvent consumes every event except ACTION_CANCEL without passing it to the
     * platform.
     */
    protected boolean userInteractionEnabled = true;
    /**
     * Base URL string of the last loadHTMLString call, matched against onPageFinished URLs;
     * stopLoading clears it.
     */
    protected String activeBaseURLString = null;
	/**
	 * True only while this class's own scrollTo runs, so onScrollChanged accepts the change it
	 * causes.
	 */
	private boolean inScrollTo = false;
	/**
	 * True only during the platform's over-scroll handling; onScrollChanged accepts such a scroll
	 * when the horizontal offset is unchanged.
	 */
	private boolean inOverScroll = false;
	/**
	 * Applies the setup shared by all constructors: reflective tweaks to platform internals, each
	 * skipped silently when absent, then settings, clients, scroll bars and, before KitKat, the
	 * JavaScript bridge. rWebViewProvider must be looked up before the handler swap and
	 * initSelectionTracking, which both read it.
	 */
	private void initControl()
	{
        // Helps debugging the webview in chrome tools
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Context context = getContext();
            if (context != null) {
                ApplicationInfo appInfo;
                Context appContext = context.getApplicationContext();
                if (appContext != null) {
                    appInfo = appContext.getApplicationInfo();
                    // Remote debugging of page content is turned on only for debuggable builds.
                    if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        setWebContentsDebuggingEnabled(true);
                    }
                }
            }
        }

        try {
            // setLayerType is looked up reflectively so its absence does not break construction;
            // LAYER_TYPE_NONE requests no off-screen layer.
            Method mSetLayerType = getClass().getMethod("setLayerType", int.class, Paint.class);
            mSetLayerType.invoke(this, View.LAYER_TYPE_NONE, null);
        } catch (final Exception e) {
        }

        // Get the WebViewProvider, if there is one
        try {
            // getWebViewProvider is a hidden platform method; when found, its result is the object
            // whose private fields later reflective code reads, otherwise those reads fall back to
            // this view.
            Method mGetWebViewProvider = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider");
            rWebViewProvider = mGetWebViewProvider.invoke(this);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        try {
            Field mPrivateHandler;
            // mPrivateHandler lives on the provider when one was found, else on the WebView class
            // itself; the class searched and the instance passed to get and set must match.
            Class klass = rWebViewProvider != null ? rWebViewProvider.getClass() : android.webkit.WebView.class;
            mPrivateHandler = klass.getDeclaredField("mPrivateHandler");
            mPrivateHandler.setAccessible(true);
            final Handler originalHandler = (Handler) mPrivateHandler.get(rWebViewProvider != null ? rWebViewProvider : this);
            if (originalHandler != null) {
                // The original handler is wrapped rather than dropped, so every other message
                // still reaches it.
                mPrivateHandler.set(rWebViewProvider != null ? rWebViewProvider : this, new Handler() {
                    // Swallow message 113, pass everything else on to the original handler
                    @Override
                    public void handleMessage(Message message) {
                        // Messages whose what is 113 are swallowed here; all others go to the
                        // original handler unchanged.
                        if (message.what != 113) {
                            originalHandler.handleMessage(message);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }

        scrollEnabled = true;
        pagingEnabled = false;
        initSelectionTracking();
        // The platform's scaled touch slop, compared in onTouchEvent with vertical finger travel
        // before the parent is told not to intercept.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		setOverScrollMode(View.OVER_SCROLL_NEVER);

		getSettings().setJavaScriptEnabled(true);

		// The nested WebViewClient drives load completion, request interception and link handling.
		setWebViewClient(new WebViewClient());
		// Before KitKat the initial scale is fixed at 100 percent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			setInitialScale(100);
		}

		// Overview mode, wide viewport and all zoom controls start off; setZoomEnabled can turn
		// zoom back on, which makes isZoomActive start tracking scale.
		getSettings().setLoadWithOverviewMode(false);
		getSettings().setUseWideViewPort(false);
		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setDisplayZoomControls(false);
		// File URLs may read other file URLs and any origin, on versions where these settings
		// exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) getSettings().setAllowFileAccessFromFileURLs(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) getSettings().setAllowUniversalAccessFromFileURLs(true);
		// Allow content to be rasterized off-screen for smoother rendering
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getSettings().setOffscreenPreRaster(true);

		// Allow plugins to work
		getSettings().setPluginState(WebSettings.PluginState.ON);

        // Logs console messages and routes full-screen custom view requests both to the optional
        // webViewCallback and to this view's own overlay handling.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                Helper.Log("Web console %s - %s (line %d) - %s", consoleMessage.messageLevel().name(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
                // Returning false reports the message as not handled, leaving the platform's
                // default handling in place.
                return false;
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                if (webViewCallback != null) {
                    webViewCallback.onShowCustomView(view, callback);
                }
                // The callback is told first; showCustomView then dismisses the request at once if
                // a custom view is already showing.
                showCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (webViewCallback != null) {
                    webViewCallback.onShowCustomView(view, callback);
                }
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                // The overlay is torn down before the callback runs, so the callback sees this
                // view visible again.
                hideCustomView();
                if (webViewCallback != null) {
                    webViewCallback.onHideCustomView();
                }
            }
        });

	    // Turn off too-conspicuous stuff around the webview
	    setHorizontalFadingEdgeEnabled(false);
	    setVerticalFadingEdgeEnabled(false);
	    setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
	    setScrollbarFadingEnabled(true);    // If fading scroll bars used, will not be shown unless user is interacting
	    setHorizontalScrollBarEnabled(false);
	    setVerticalScrollBarEnabled(true);

        // Pre-KK, we forward javascript-generated events to Java via this wrapper. The manifest's
        // minimum API is 17, so page script reaches only its @JavascriptInterface methods.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The bridge receives results of the javascript: URL evaluation used before KitKat;
            // from KitKat evaluateJavascript delivers results directly.
            addJavascriptInterface(new JavaScriptForwarder(this), "PugpigAndroid");
        }

        // Goes through the override so backgroundColor is recorded too.
        setBackgroundColor(Color.WHITE);
        setDrawingCacheBackgroundColor(Color.WHITE);
	}

	/**
	 * Platform provider object behind this view when getWebViewProvider could be called, else
	 * null; reflective field access targets it in preference to this view.
	 */
	private Object rWebViewProvider;
    private Field rSelectingText;
    private Field rSelectionStarted;
    /**
     * Looks up the private selection flags on the WebView class and, if the first is missing
     * there, on the provider class; both fields must be found for isSelectionInProgress to report
     * anything.
     */
    private void initSelectionTracking() {
        try {
            rSelectingText = android.webkit.WebView.class.getDeclaredField("mSelectingText");
            rSelectingText.setAccessible(true);
            rSelectionStarted = android.webkit.WebView.class.getDeclaredField("mSelectionStarted");
            rSelectionStarted.setAccessible(true);
        } catch (final NoSuchFieldException e) {
        }
        if (rSelectingText == null && rWebViewProvider != null) {
            try {
                rSelectingText = rWebViewProvider.getClass().getDeclaredField("mSelectingText");
                rSelectingText.setAccessible(true);
                rSelectionStarted = rWebViewProvider.getClass().getDeclaredField("mSelectionStarted");
                rSelectionStarted.setAccessible(true);
            } catch (NoSuchFieldException e) {
            }
        }
    }

    /**
     * True only when both private flags are found and both are set; an access failure reports no
     * selection. onTouchEvent uses this to leave move events untouched during text selection.
     */
    private boolean isSelectionInProgress() {
        try {
            if (rSelectingText != null && rSelectionStarted != null) {
                return rSelectingText.getBoolean(rWebViewProvider != null ? rWebViewProvider : this) && rSelectionStarted.getBoolean(rWebViewProvider != null ? rWebViewProvider : this);
            }
        } catch (IllegalAccessException e) {
        }
        return false;
    }

    /**
     * Also counts a scheduled finish callback as still loading, so callers keep waiting until the
     * delegate has been told.
     */
    public boolean isLoading()
	{
		return isLoading || delegateRunnable != null;
	}

    public boolean isBringingToFront()
    {
        return pendingBringToFront;
    }

    /**
     * Replacing the delegate cancels any pending finish callback, which also drops that part of
     * isLoading's condition.
     */
    void setDelegate(WebViewDelegate delegate)
    {
        this.delegate = delegate;
        if (delegateRunnable != null && getHandler() != null) {
            // If we had a delayed delegate call waiting, just clean it up. The caller is in charge of new snapshotting.
            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }
    }

    public boolean isOpaque()
    {
        // Avoid expensive blending with a translucent webview
        return true;
    }

	/**
	 * Stops idle callbacks and cancels both pending reveal runnables, so a detached view is not
	 * brought to front later; the next bringToFront starts afresh.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Looper.myQueue().removeIdleHandler(this);
        pendingBringToFront = false;
        if (pendingBringToFrontFallback != null) {
            removeCallbacks(pendingBringToFrontFallback);
            pendingBringToFrontFallback = null;
        }
        if (pendingBringToFrontAction != null) {
            removeCallbacks(pendingBringToFrontAction);
            pendingBringToFrontAction = null;
        }
	}

	@Override
    protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
        // While attached, queueIdle runs each time this thread's queue goes idle; it drives the
        // pre-KitKat reveal.
        Looper.myQueue().addIdleHandler(this);
	}

	/**
	 * Accepts a scroll only while zoomed, when it came from this class's scrollTo, or when it is
	 * an over-scroll with the horizontal offset unchanged; any other change is undone by scrolling
	 * back to the last accepted position. For example, unzoomed with scrolling on, a platform move
	 * from y 0 to 40 outside scrollTo is answered with scrollTo(lastScrollX, lastScrollY), which
	 * re-enters here with inScrollTo set and is accepted. isZoomActive is called here for its side
	 * effects too.
	 */
	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // With scrolling off, any pending scroll animation is aborted first, then the horizontal
        // position is kept and the vertical one forced to 0.
        if (!scrollEnabled && t != 0) {
            abortPendingScrollAnimation();
            scrollTo(l, 0);
            return;
        } else if ((!isZoomActive()) && !inScrollTo && (!inOverScroll || l != oldl)) {
            // If we get an errant side-effect-driven scroll event, prevent the change
            scrollTo(lastScrollX, lastScrollY);
            return;
        } else {
            // Only accepted scrolls update the position that later unwanted scrolls are reverted
            // to.
            lastScrollX = l;
            lastScrollY = t;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Calls a hidden abortAnimation, first on the provider and then, if that fails or there is no
     * provider, on the WebView class; each failure is ignored.
     */
    private void abortPendingScrollAnimation() {
        if (rWebViewProvider != null) {
            try {
                Method mAbortAnimation = rWebViewProvider.getClass().getDeclaredMethod("abortAnimation");
                mAbortAnimation.setAccessible(true);
                mAbortAnimation.invoke(rWebViewProvider);
                return; //it worked!
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        try {
            Method mAbortAnimation = android.webkit.WebView.class.getDeclaredMethod("abortAnimation");
            mAbortAnimation.setAccessible(true);
            mAbortAnimation.invoke(this);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Brackets the platform's over-scroll handling so onScrollChanged can tell its scrolls apart.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        inOverScroll=true;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        inOverScroll=false;
    }

    /**
	 * Description: Cleans up the web view. To be called before the heat death
	 * of the universe (or sooner).
	 */
	public void destroy()
	{
        // Any full-screen custom view is dismissed first, so the window's system UI and
        // orientation are restored before the view goes away.
        hideCustomView();

		ViewParent parent = this.getParent();

		// The view is taken out of its parent before the platform destroy; removeViewInLayout does
		// so without requesting a new layout pass.
		if ((parent != null) &&
			ViewGroup.class.isAssignableFrom(parent.getClass()))
		{
			((ViewGroup) parent).removeViewInLayout(this);
		}

		super.destroy();
	}

    /**
     * Bridge exposed to page script before KitKat; each method stores its argument in the
     * innermost pending slot and opens jsEventWait, releasing blockWithMessagePump. Methods of an
     * object added with addJavascriptInterface are called off the UI thread, so they can fill the
     * slot while the UI thread waits.
     */
    private final static class JavaScriptForwarder {
        private WebView webView;
        private JavaScriptForwarder(WebView webView) {
            this.webView = webView;
        }
        @JavascriptInterface
        public void forwardJSResult(String jsResult) {
            // A null result becomes the empty string, the same value returned for null or JSON
            // null on KitKat.
            if (jsResult == null) {
                jsResult = "";
            }
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, jsResult);
            webView.jsEventWait.open();
        }

        @JavascriptInterface
        public void forwardJSError(String errorMessage) {
            if (errorMessage == null) {
                errorMessage = "";
            }
            // The error text takes the place of the result, so callers get it as an ordinary
            // string.
            Helper.Log("Exception in javascript: %s", errorMessage);
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, errorMessage);
            webView.jsEventWait.open();
        }
    }

    /**
     * Runs script and returns its result as a string, blocking the calling thread while still
     * dispatching its message queue. Each call pushes an empty slot onto pendingJsResults and the
     * result callback or bridge fills the last slot. If jsEventWait already exists, another
     * evaluation is waiting, so this call first pumps messages until that one is released.
     * Example: 1+2 returns 3, and a string result arriving as "a" in quotes returns a.
     */
    public String stringByEvaluatingJavaScriptFromString(final String js)
	{
		long started = System.currentTimeMillis();
		String retVal;
		if (jsEventWait != null) {
			// Run our message pump until any previous evaluateJavaScriptFromString() is done
			blockWithMessagePump();
		}
		// The fresh empty slot becomes the innermost one that the callback or bridge overwrites.
		pendingJsResults.add("");
		// The first evaluation creates the condition closed; a later one re-closes it so an
		// earlier signal cannot release this wait.
		if (jsEventWait == null) {
			jsEventWait = new ConditionVariable(false);
		} else {
			jsEventWait.close();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // Value is the JSON object serialized, including the quotes - let's decode...
                    if (value == null || value.contentEquals("null")) {
                        value = "";
                    }
                    // The reader parses the original JSON while value is unquoted separately; if
                    // the reader then throws, the unquoted text is kept as the result.
                    JsonReader reader = new JsonReader(new StringReader(value));
                    reader.setLenient(true);
                    try {
                        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        // Only strings and numbers are decoded, which resolves escapes in strings;
                        // objects, arrays and booleans keep their JSON text, so {"a":1} is
                        // returned as it arrived.
                        if (reader.peek() != JsonToken.NULL) {
                            if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
                                value = reader.nextString();
                                if (value == null) {
                                    value = "";
                                }
                            }
                        }
                    } catch (IOException e) {
                        Helper.Log("Webview evaluateJavascript onReceiveValue: %s -> %s (error: %s)", js, value, e.getMessage());
                    } finally {
                        try
                        {
                            reader.close();
                        } catch (IOException e)
                        {
                        }
                    }
                    // A callback arriving after every slot has been removed is ignored.
                    if (!pendingJsResults.isEmpty()) {
                        pendingJsResults.set(pendingJsResults.size() - 1, value);
                        jsEventWait.open();
                    }
                }
            });
		} else {
			// Before KitKat the script is embedded in a javascript: URL whose eval hands the
			// result or error to the bridge; escaping keeps the script inside the quoted literal.
			loadUrl(String.format("javascript:try { PugpigAndroid.forwardJSResult(eval(\"%s\")); } catch(e) { PugpigAndroid.forwardJSError(e.toString()); }", escapeJavaScriptStringForEval(js)));
		}
		// Returns once the slot is filled or the pump gives up, with other messages dispatched
		// meanwhile.
		blockWithMessagePump();
		// The innermost slot is popped; when none remain the condition is dropped so the next
		// top-level call starts fresh.
		retVal = pendingJsResults.remove(pendingJsResults.size() - 1);
		if (pendingJsResults.isEmpty()) {
			jsEventWait = null;
		}
		long elapsed = System.currentTimeMillis() - started;
        // Calls taking longer than a second are logged together with the script and its result.
        if (elapsed > 1000) {
            Log.log("WARNING: Slow webview blocking script - ran in %d ms:\n%s\n==>%s", elapsed, js, retVal);
        }
        return retVal;
	}

	/**
	 * Waits for jsEventWait while acting as a nested message loop for this thread. It polls the
	 * condition and, when nothing arrived, takes the head of the queue through the private next
	 * method and dispatches it, but only once that message is due. The private message list is
	 * read under the queue's own lock, so next is called only when it has a due message to return.
	 */
	void blockWithMessagePump()
	{
		// Wait for a result, but stay alive if we have messages to process on the loop
		try {
			MessageQueue q = Looper.myQueue();
			Method nextMessage = MessageQueue.class.getDeclaredMethod("next");
			nextMessage.setAccessible(true);

			Field fMessages = MessageQueue.class.getDeclaredField("mMessages");
			fMessages.setAccessible(true);
			Field fMessageWhen = Message.class.getDeclaredField("when");
			fMessageWhen.setAccessible(true);

			boolean idle = true;
			// Each pass waits 1 ms; while idle it waits a further 10 ms before looking at the
			// queue, but right after a dispatched message it looks again at once.
			while (!jsEventWait.block(1)) {
                if (!idle || !jsEventWait.block(10)) {
                    long now = SystemClock.uptimeMillis();
                    // Without this check, next would wait inside the queue for a future message
                    // and the condition would go unpolled meanwhile.
                    synchronized (q) {
                        Message nextMsg = (Message) fMessages.get(q);
                        if (nextMsg == null || now < fMessageWhen.getLong(nextMsg)) {
                            // Nothing due yet, go back to waiting with a timeout.
                            idle = true;
                            continue;
                        }
                    }
                    // A message that is due is taken off the queue the same way the looper would
                    // take it.
                    Message msg = (Message) nextMessage.invoke(q);
                    idle = msg == null;
                    if (!idle) {
                        Handler target = msg.getTarget();
                        // A message with no target ends the pumping even though no result has
                        // arrived.
                        if (target == null) {
                            break;
                        }
                        target.dispatchMessage(msg);
                        // A failure to recycle the message is ignored.
                        try {
                            msg.recycle();
                        } catch (IllegalStateException ex) {
                        }
                    }
                } else {
                    idle = true;
                }
            }
		} catch (final Exception e) {
			// Failed: block instead only where the result is delivered off this thread.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				jsEventWait.block();
			}
		}
	}

	void loadHTMLString(String html, URL baseURL)
	{
		String baseURLString = null;

		if (html == null)
		{
			html = "";
		}

		if (baseURL != null)
		{
			if (baseURL.getProtocol().equals("file"))
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					baseURLString = "file:/" + baseURL.getFile();
				}
				else
				{
					baseURLString = "file://" + baseURL.getFile();
				}
			}
			else
			{
				baseURLString = baseURL.toString();
			}
		}

		isLoading = baseURLString != null;

		activeBaseURLString = baseURLString;

		// loadKey is static, so it rises across every instance; a visual-state callback carrying
		// an older key is ignored.
		loadKey++;

		// A null MIME type is treated by the platform as text/html; no history URL is given.
		loadDataWithBaseURL(baseURLString, html, null, null, null);
	}

	void setLocalStorageEnabled(boolean enabled)
	{
		getSettings().setDomStorageEnabled(enabled);
	}

	void setDatabaseStorageEnabled(boolean enabled, String databasePath)
	{
		getSettings().setDatabaseEnabled(enabled);
		getSettings().setDatabasePath(databasePath);
	}

    /**
     * From Jelly Bean MR1 the setting is applied directly; on older versions the method is looked
     * up reflectively and any failure is ignored.
     */
    void setMediaPlaybackRequiresUserAction(boolean requiresUserAction)
    {
        WebSettings settings;
        settings = getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            settings.setMediaPlaybackRequiresUserGesture(requiresUserAction);
        }
        else
        {
            try
            {
                Method mSetMediaPlaybackRequiresUserGesture;

                mSetMediaPlaybackRequiresUserGesture = settings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", new Class[] {boolean.class});
                mSetMediaPlaybackRequiresUserGesture.invoke(this, requiresUserAction);
            }
            catch (Exception e)
            {
                // Ignore this - just means that we can't tell Android to stop
                // autoplaying inline media items on older devices.
            }
        }
    }

    /**
     * Reports load completion to the delegate once rendering appears settled, serves requests from
     * the URL cache protocol when it can, and hands link navigations to the delegate.
     */
    private class WebViewClient extends android.webkit.WebViewClient
	{
        @Override
		public void onPageFinished(android.webkit.WebView webview, final String url)
		{
			// Only the finish of the URL last loaded by loadHTMLString counts, and only once since
			// isLoading is cleared here; finishes of other URLs are ignored.
			if (activeBaseURLString != null && isLoading &&
				url.equals(activeBaseURLString))
			{
				isLoading = false;

				/* TRICKY:
				 * The webViewDidFinishLoad callback isn't guaranteed to be called after this point, because the webview can
				 * start changing its state due to a script executed in the page. Ideally we wait until onNewPicture() -- maybe
				 * there's a better way to tell if the rendering has stabilised
				 */
				if (delegate != null)
				{
                    // Before M a picture listener may run the finish callback as soon as a new
                    // picture is drawn.
                    startPictureListener();
					final WebView pageView = (WebView) webview;

					// Calls webViewDidFinishLoad once, from whichever trigger comes first;
					// clearing delegateRunnable makes later triggers do nothing. snapshotSettled
					// being false when it runs means the 500 ms timeout fired.
					delegateRunnable = new Runnable()
					{
						@Override
						public void run()
						{
                            if (!snapshotSettled) {
                                Helper.Log("Webview snapshot timed out on %s", url == null ? "(unknown)" : url);
                            }
                            delegateRunnable = null;
							if (delegate != null)
							{
								delegate.webViewDidFinishLoad(pageView);
							}
						}
					};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // The key passed here comes back in onComplete; a newer loadHTMLString
                        // bumps loadKey, so the callback of a superseded load is ignored.
                        postVisualStateCallback(loadKey, new android.webkit.WebView.VisualStateCallback() {
                            public void onComplete(long requestedByThisKey) {
                                if (requestedByThisKey == loadKey && delegateRunnable != null) {
                                    if (getHandler() != null) {
                                        getHandler().removeCallbacks(delegateRunnable);
                                    }
                                    snapshotSettled = true;
                                    // snapshotSettled is true only for the duration of this call,
                                    // telling the runnable it was not the timeout.
                                    delegateRunnable.run();
                                    snapshotSettled = false;
                                }
                            }
                        });
                    }
					// Upper bound: after 500 ms the delegate is told regardless of rendering.
					postDelayed(delegateRunnable, 500);
				}
			}
		}

        @Override
        public WebResourceResponse	shouldInterceptRequest(android.webkit.WebView view, String urlString)
        {
            // URLs the cache protocol accepts are answered from it when it has a response;
            // otherwise the platform loads the request normally.
            URL url = URLUtils.URLWithString(urlString);
            if (url != null && PugpigURLCacheProtocol.canInitWithURL(url))
            {
                WebResourceResponse response = PugpigURLCacheProtocol.responseForURL(url);
                if (response != null) return response;
            }
            return super.shouldInterceptRequest(view, urlString);
        }

        /**
         * While a base-URL load is in progress, ordinary navigations stay with the platform so its
         * page events keep flowing. A link with the scheme tested in isPPLink, or any link once
         * loading is done, goes to the delegate on the main queue and is cancelled here. Without a
         * delegate or a parsable URL the platform loads it.
         */
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlString)
        {
            final URL url = URLUtils.URLWithString(urlString);
            boolean isPPLink = (url != null) && url.getProtocol().equals("pugpig");
            if (isLoading && !isPPLink)
            {
                // Let the OS handle the loading so we get Page Loaded events properly
                return false;
            }

            if (delegate != null && url != null)
            {
                final WebView webView = (WebView) view;
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        // The delegate is checked again because it may have been cleared before
                        // the posted runnable runs.
                        if (delegate != null) {
                            URLRequest request = new URLRequest(url);
                            delegate.webViewShouldStartLoadWithRequest(webView, request, 0);
                        }
                    }
                });
                // rely on delegate to load URL
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Turns the platform error into an Exception whose message is the description followed by
         * the code, e.g. description timeout and code 5 give "timeout (ErrorCode=5)".
         */
        public void onReceivedError(android.webkit.WebView webView, int errorCode, String description, String failingUrl)
        {
            if (delegate != null)
            {
                String message = String.format("%s (ErrorCode=%d)", description, errorCode);

                delegate.webViewDidFailLoadWithError((WebView) webView,
                    new Exception(message));
            }
        }

        public WebViewClient() {
        }
    }

    void setPagingEnabled(boolean enabled)
	{
		pagingEnabled = enabled;
	}

	boolean isPagingEnabled()
	{
		return pagingEnabled;
	}

	void setScrollEnabled(boolean enabled)
	{
		scrollEnabled = enabled;
	}

	/**
	 * Turning zoom on makes isZoomActive start tracking scale, which relaxes scroll reverting and
	 * touch locking while zoomed.
	 */
	void setZoomEnabled(boolean enabled)
	{
		getSettings().setSupportZoom(enabled);
		getSettings().setBuiltInZoomControls(enabled);
	}

	public void setUserInteractionEnabled(boolean enabled)
	{
        userInteractionEnabled = enabled;
	}

    public boolean isUserInteractionEnabled()
    {
        return userInteractionEnabled;
    }

    /**
     * Both overloads jump straight to the offset through this class's scrollTo, so onScrollChanged
     * accepts it.
     */
    void setContentOffset(Point contentOffset, Boolean animated)
	{
		scrollTo((int)contentOffset.x, (int)contentOffset.y);
	}

	public void setContentOffset(Point contentOffset)
	{
		scrollTo((int)contentOffset.x, (int)contentOffset.y);
	}

	public Point contentOffset()
	{
		return new Point(getScrollX(), getScrollY());
	}

    public Size contentSize()
	{
		return new Size(contentWidth(), contentHeight());
	}

	/**
	 * Content height times the current scale, rounded down; e.g. 1001 at scale 1.5 gives 1501.
	 */
	private int contentHeight() {
		return (int)Math.floor(getContentHeight() * getScale());
	}

	/**
	 * Uses getContentWidth when reflection finds it as a public method, otherwise the view's own
	 * width; unlike contentHeight the result is not multiplied by the scale.
	 */
	private int contentWidth() {
        int contentWidth = getWidth();
        try {
            Method mGetContentWidth = android.webkit.WebView.class.getMethod("getContentWidth");
            return (Integer) mGetContentWidth.invoke(this);
        } catch (final Exception e) {
        }
		return contentWidth;
	}

    /**
     * Applies the frame through ViewUtils and returns this for chaining.
     */
    WebView initWithFrame(Rect frame)
	{
		ViewUtils.setViewFrame(this, frame);

		return this;
	}

    private WebViewDelegate delegate;
    /**
     * Pending finish callback for the current load, or null; while non-null, isLoading stays true.
     */
    private Runnable delegateRunnable;
    /**
     * Shared by every instance and increased on each loadHTMLString.
     */
    protected static int loadKey = 0;

    // While a bring-to-front is pending, reveal the view once the invalidations have settled.
    @Override
    public void invalidate() {
        // From KitKat, each invalidation while a reveal is pending restarts a delayed call to
        // rendered, so the view is brought to front once invalidations pause.
        super.invalidate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && pendingBringToFront) {
            long now = System.currentTimeMillis();
            long invalidateGap = now - pendingBringToFrontLastInvalidate;
            long totalRenderDuration = now - pendingBringToFrontFirstInvalidate;
            pendingBringToFrontLastInvalidate = now;
            if (totalRenderDuration > pendingBringToFrontRenderDurationMin && invalidateGap > pendingBringToFrontInvalidateGap
                    && invalidateGap < pendingBringToFrontInvalidateGapMax) {
                // Keeping track of the biggest invalidation gap we've seen: we hope that's a good indication of a natural layout rendering gap and also
                // that by waiting this duration before we reveal the web view, we will catch it as soon as it's done rendering
                pendingBringToFrontInvalidateGap = invalidateGap;
            }
            // The delay is 1.5 times the largest gap seen, capped at 200 ms and 200 ms while no
            // gap is known; e.g. gaps of 40 then 60 ms give 90 ms, and a 150 ms gap gives 225, cut
            // to 200.
            long invalidateListenerTimeout = (long) (pendingBringToFrontInvalidateGap * 1.5f);
            if (invalidateListenerTimeout <= 0 || invalidateListenerTimeout > pendingBringToFrontInvalidateGapMax) {
                // Sane max timeout, in case our invalidations are long
                invalidateListenerTimeout = pendingBringToFrontInvalidateGapMax;
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = new Runnable() {
                @Override
                public void run()
                {
                    pendingBringToFrontAction = null;
                    if (pendingBringToFront) {
                        rendered();
                    }
                }
            };
            postDelayed(pendingBringToFrontAction, invalidateListenerTimeout);
        }
    }

    /**
     * Marks a reveal as pending instead of revealing at once, cancels earlier pending runnables
     * and arms a 1000 ms fallback. From KitKat the reveal comes from invalidate's quiet-period
     * runnable or the fallback calling rendered; before KitKat queueIdle schedules it and the
     * fallback calls queueIdle.
     */
    @Override
    public void bringToFront()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The first-invalidate and last-invalidate times start at this call, and the largest
            // gap starts at zero.
            pendingBringToFrontLastInvalidate = pendingBringToFrontFirstInvalidate = System.currentTimeMillis();
            pendingBringToFrontInvalidateGap = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (pendingBringToFrontFallback != null) {
                removeCallbacks(pendingBringToFrontFallback);
            }
            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;
            pendingBringToFront = true;
            pendingBringToFrontFallback = new Runnable() {
                @Override
                public void run()
                {
                    pendingBringToFrontFallback = null;
                    if (pendingBringToFront) {
                        Helper.Log("BringToFront: FALLBACK");
                        rendered();
                    }
                }
            };
            postDelayed(pendingBringToFrontFallback, 1000);
            // Temporarily changes the background before returning; avoidBlankScreen restores it on
            // the next loop pass.
            avoidBlankScreen();
            return;
        }
        // Before KitKat, the actual bring to front is done from queueIdle() once the message queue is idle.
        if (pendingBringToFrontFallback != null) {
            removeCallbacks(pendingBringToFrontFallback);
        }
        if (pendingBringToFrontAction != null) {
            removeCallbacks(pendingBringToFrontAction);
        }
        pendingBringToFrontAction = null;
        pendingBringToFront = true;
        pendingBringToFrontFallback = new Runnable() {
            @Override
            public void run()
            {
                pendingBringToFrontFallback = null;
                if (pendingBringToFront) {
                    queueIdle();
                }
            }
        };
        postDelayed(pendingBringToFrontFallback, 1000);
        // Post an empty runnable to wake up the message queue
        post(new Runnable() {
            @Override public void run() {
            }
        });

        // Reached only before KitKat, as the KitKat path returns earlier; setting and clearing the
        // body style goes through the blocking evaluation, which pumps messages while each runs.
        if (firstBringToFront) {
            firstBringToFront = false;
            // Toggle a body style to force the page to lay out again
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                evaluateJavaScriptFromString("document.body.style.clear = 'both'", null);
                evaluateJavaScriptFromString("document.body.style.clear = ''", null);
            }
        }
    }

    /**
     * Before KitKat, when the queue goes idle with a reveal pending and none scheduled, posts the
     * real bringToFront 50 ms later, followed by an invalidate and a parent layout request, and
     * removes the picture listener. Returning true keeps this handler registered for later idles.
     */
    @Override
    public boolean queueIdle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && pendingBringToFront && pendingBringToFrontAction == null) {
            if (getParent() != null) // Until the webview is attached to the view hierarchy we don't pass the invalidate request further up the tree
            {
                pendingBringToFrontAction = new Runnable() {
                    @Override
                    public void run() {
                        // The checks are repeated because a detach can clear the pending state
                        // during the 50 ms.
                        if (pendingBringToFront && pendingBringToFrontAction != null && getParent() != null) {
                            WebView.super.bringToFront();
                            invalidate();
                            getParent().requestLayout();
                        }
                        pendingBringToFront = false;
                        pendingBringToFrontAction = null;
                        stopPictureListener();
                    }
                };
                postDelayed(pendingBringToFrontAction, 50);
            }
        }
        return true;
    }

	/**
	 * Performs the platform bringToFront for a pending reveal and cancels any scheduled
	 * quiet-period runnable; a still-posted fallback later finds pendingBringToFront false and
	 * does nothing.
	 */
	private void rendered() {
        if (pendingBringToFront) {
            super.bringToFront();
            pendingBringToFront = false;
            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;
        }
    }

    /**
     * Calls through to the platform only from Honeycomb; onPause below does the same.
     */
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.onResume();
    }

    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.onPause();
    }

    // It seems that Webview status doesn't necessarily get reset after a load
    // The following attempt to make the screen for this webview blank again
    // (and put it back into an "uninitialised" state)
    private void resetWebViewRendering() {
        // Sends a message whose what is 7 to the private handler; if initControl wrapped that
        // handler, the wrapper passes it on. Any failure here, including a missing field, is
        // ignored.
        try {
            Field mPrivateHandler = android.webkit.WebView.class.getDeclaredField("mPrivateHandler");
            mPrivateHandler.setAccessible(true);
            Handler whandler = (Handler) mPrivateHandler.get(this);
            whandler.sendEmptyMessage(7);
        } catch (final Exception e) {
        }

        // The skip-draw flag on the provider's core object is reset to false when both private
        // fields exist.
        if (rWebViewProvider != null) {
            try {
                Field mWebViewCore = rWebViewProvider.getClass().getDeclaredField("mWebViewCore");
                mWebViewCore.setAccessible(true);
                Object webViewCore = mWebViewCore.get(rWebViewProvider);

                Field m_skipDrawFlag = webViewCore.getClass().getDeclaredField("m_skipDrawFlag");
                m_skipDrawFlag.setAccessible(true);
                m_skipDrawFlag.setBoolean(webViewCore, false);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }

    }

    /**
     * Before M only, installs one picture listener that runs the pending finish callback when a
     * new picture arrives; pictureListenerActive prevents installing it twice, and
     * stopPictureListener removes it when the pre-KitKat reveal runs.
     */
    private void startPictureListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !pictureListenerActive) {
            setPictureListener(new PictureListener() {
                @Override
                public void onNewPicture(android.webkit.WebView view, Picture picture) {
                    // Call delegate if it's there or coming
                    if (delegateRunnable != null) {
                        if (getHandler() != null) {
                            getHandler().removeCallbacks(delegateRunnable);
                        }
                        snapshotSettled = true;
                        delegateRunnable.run();
                        snapshotSettled = false;
                    }
                }
            });
            pictureListenerActive = true;
        }
    }

    private void stopPictureListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && pictureListenerActive) {
            setPictureListener(null);
            pictureListenerActive = false;
        }
    }

    /**
     * Besides stopping the platform load, detaches the custom-view callback, cancels the pending
     * finish callback, blanks the page if loadHTMLString set a base URL, scrolls to the origin and
     * clears cached drawing and private render state.
     */
    public void stopLoading()
	{
        super.stopLoading();
        webViewCallback = null;
        if (delegateRunnable != null && getHandler() != null) {
            // Remove the delayed delegate call
            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }
        // Clearing activeBaseURLString first means the finish of about:blank is not taken as a
        // completed load.
        if (activeBaseURLString != null) {
            activeBaseURLString = null;
            this.loadUrl("about:blank");
        }
        this.scrollTo(0,0);
        invalidate();
        clearAnimation();
        destroyDrawingCache();
        this.clearDisappearingChildren();
        resetWebViewRendering();
	}

	/**
	 * Replaces backslashes, double quotes and newlines in a string to make it suitable for
	 * use as an argument in a JavaScript eval call which uses the eval(
	 * "string here" ) format.
	 */
	private String escapeJavaScriptStringForEval(String script)
	{
		// Backslashes are doubled first, so the backslashes added for quotes and newlines are not
		// doubled again; e.g. say("hi") becomes say(\"hi\").
		script = script.replaceAll("\\\\", "\\\\\\\\");
		script = script.replaceAll("\"", "\\\\\"");
		script = script.replaceAll("\n", "\\\\n");

		return script;
	}

	/**
	 * Draws the visible area into a new view-sized bitmap over a white fill; returns null when the
	 * view has no size, when allocation fails or, before KitKat, when no picture can be captured.
	 * From KitKat the view draws itself; earlier the captured content picture is drawn scaled by
	 * the current scale.
	 */
	public Bitmap getImageFromView()
	{
		Bitmap viewreturnedBitmap = null;
		if (getWidth() > 0 && getHeight() > 0) {
			viewreturnedBitmap = BitmapUtils.createBitmap(getWidth(), getHeight(), BitmapUtils.preferredConfig);
			if (viewreturnedBitmap != null) {
				Canvas maincanvas = new Canvas(viewreturnedBitmap);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					maincanvas.clipRect(0, 0, getWidth(), getHeight());
					maincanvas.drawColor(Color.WHITE);
					draw(maincanvas);
				} else {
					Picture p = capturePicture();
					if (p != null) {
						float s = getScale();
						maincanvas.scale(s, s);
						maincanvas.clipRect(0, 0, getWidth(), getHeight());
						maincanvas.drawColor(Color.WHITE);
						maincanvas.drawPicture(p);
					} else {
						viewreturnedBitmap = null;
					}
				}
			}
		}
		return viewreturnedBitmap;
	}

	/**
	 * Like getImageFromView, but the bitmap has the rect's size and the drawing is shifted left by
	 * the rect's x origin; only the horizontal origin is applied. Before KitKat the shift is
	 * divided by the scale because the canvas is already scaled, e.g. x 300 at scale 1.5 shifts
	 * 200 content units.
	 */
	public Bitmap getImageFromViewInRect(Rect rect)
	{
		Bitmap viewreturnedBitmap = null;
		if (getWidth() > 0 && getHeight() > 0) {
			viewreturnedBitmap = BitmapUtils.createBitmap(rect.size.width, rect.size.height, BitmapUtils.preferredConfig);
			if (viewreturnedBitmap != null) {
				Canvas maincanvas = new Canvas(viewreturnedBitmap);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					maincanvas.clipRect(0.0f, 0.0f, rect.size.width, rect.size.height);
					maincanvas.drawColor(Color.WHITE);
					maincanvas.translate(-rect.origin.x, 0);
					draw(maincanvas);
				} else {
					Picture p = capturePicture();
					if (p != null) {
						float s = getScale();
						maincanvas.scale(s, s);
						maincanvas.clipRect(0.0f, 0.0f, rect.size.width, rect.size.height);
						maincanvas.drawColor(Color.WHITE);
						maincanvas.translate(-rect.origin.x / s, 0);
						maincanvas.drawPicture(p);
					} else {
						viewreturnedBitmap = null;
					}
				}
			}
		}
		return viewreturnedBitmap;
	}

    /**
     * From KitKat evaluates asynchronously and the callback gets the raw JSON-encoded value;
     * earlier it blocks in stringByEvaluatingJavaScriptFromString and the callback, if any, gets
     * the decoded string.
     */
    public void evaluateJavaScriptFromString(String javaScript, ValueCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(javaScript, callback);
        } else {
            String result = stringByEvaluatingJavaScriptFromString(javaScript);
            if (callback != null) {
                callback.onReceiveValue(result);
            }
        }
    }

    /**
     * Told when a custom view is shown or hidden; stopLoading clears it.
     */
    private WebViewCustomViewDelegate webViewCallback = null;
    public void setWebViewCallback(WebViewCustomViewDelegate delegate) {
        this.webViewCallback = delegate;
    }

    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * System UI flags saved on entering full screen from KitKat; before KitKat, -1 marks that the
     * fullscreen window flag was added here and must be cleared on hide.
     */
    private int defaultSystemVisibility = 0;
    /**
     * Requested orientation saved before the custom view switches to full-sensor rotation.
     */
    private int defaultOrientation = -1;
    /**
     * Black full-window frame holding the custom view; it consumes every touch it receives, so
     * none passes through to views beneath it.
     */
    private final class CustomViewContainer extends FrameLayout
    {
        private CustomViewContainer(Context context)
        {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            // Capture tap events, probably should pass it back to webview by default?
            return true;
        }
    }

    /**
     * Adds the page's full-screen view in a container on top of the activity's decor view, enters
     * full screen, allows sensor rotation and hides this view, saving what hideCustomView
     * restores. getContext is cast to Activity without a check, so it must be one.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        // if a view already exists then immediately terminate the new one
        if (customView != null)
        {
            // Only one custom view at a time: a second request is dismissed immediately through
            // its own callback.
            callback.onCustomViewHidden();
            return;
        }

        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();

        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        customViewContainer = new CustomViewContainer(getContext());
        customViewContainer.addView(view, layoutParameters);

        customViewCallback = callback;
        customView = view;

        // Put the container on top of the window's decor view
        ViewGroup viewGroup = (ViewGroup) window.getDecorView();
        viewGroup.addView(customViewContainer, layoutParameters);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // # Enter fullscreen mode
            // Immersive mode hides the status bar and the navigation bar.
            defaultSystemVisibility = viewGroup.getSystemUiVisibility();
            final int immersiveModeOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
            viewGroup.setSystemUiVisibility(immersiveModeOptions);
        } else if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            // -1 is recorded only when the flag was not already set, so hideCustomView never
            // clears a fullscreen flag the window already had.
            defaultSystemVisibility = -1;
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Let the custom view follow the device orientation
        Activity act = (Activity) getContext();
        defaultOrientation = act.getRequestedOrientation();
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // hide main content
        setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses showCustomView in order: show this view, remove the container, restore system UI
     * and orientation, then tell the page through its callback. Does nothing when no custom view
     * is showing, so destroy and the chrome client may both call it.
     */
    private void hideCustomView()
    {
        // Nothing to hide
        if (customView == null)
        {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        ViewGroup viewGroup;
        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();

        // Show the web view again.
        setVisibility(View.VISIBLE);

        // Remove the custom view.
        viewGroup = (ViewGroup)window.getDecorView();
        viewGroup.removeView(customViewContainer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // # Revert to normal windowed mode from immersive mode or overlay mode
            viewGroup.setSystemUiVisibility(defaultSystemVisibility);
        } else if (defaultSystemVisibility == -1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Restore original supportedOrientation
        activity.setRequestedOrientation(defaultOrientation);

        // Tell the page the custom view is gone
        customViewCallback.onCustomViewHidden();

        customViewCallback = null;
        customViewContainer = null;
        customView = null;
    }

    /**
     * Animates zoom toward targetScale while keeping the content point that was under (cx, cy) at
     * the start centred in the view. That point is held in unscaled units: scroll 100 and cx 200
     * at zoom 2 give 150.
     */
    class WebZoomAnimation extends Animation {
        private final float targetScale;
        private final float startScale;
        private final float centerPointX;
        private final float centerPointY;
        private final float w,h;

        WebZoomAnimation(float scale, float cx, float cy, long duration) {
            targetScale = scale;
            startScale = zoomScale();
            centerPointX = (getScrollX() + cx) / startScale;
            centerPointY = (getScrollY() + cy) / startScale;
            w = getWidth();
            h = getHeight();
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        private boolean isZoomingIn() {
            return targetScale > startScale;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame reads the current zoom, scrolls so the saved point sits mid-view within
            // the zoomed content bounds, then zooms by the ratio reaching this frame's
            // interpolated scale; halfway from 1 to 2, targetScaleNow is 1.5 and zoomBy gets 1.5.
            float currentScale = zoomScale();

            // Linearly interpolate the scale for this frame
            float targetScaleNow = startScale + ((targetScale - startScale) * interpolatedTime);

            float scrollToX = currentScale * centerPointX - (w / 2);
            if (scrollToX < 0) {
                scrollToX = 0;
            } else if (scrollToX + w > currentScale * w) {
                scrollToX = currentScale * w - w;
            }

            float scrollToY = currentScale * centerPointY - (h / 2);
            if (scrollToY < 0) {
                scrollToY = 0;
            } else if (scrollToY + h > currentScale * h) {
                scrollToY = currentScale * h - h;
            }

            // At the end of a zoom back to 1 the scroll is reset to the origin.
            if (interpolatedTime == 1.0 && targetScale == 1.0) {
                scrollToX = 0;
                scrollToY = 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scrollTo((int) scrollToX, (int) scrollToY);
                zoomBy(targetScaleNow / currentScale);
            } else {
                // Before Lollipop zoom moves only in platform steps, so zoomIn or zoomOut repeats
                // until the target is reached or the zoom stops changing at the platform's limit.
                if (isZoomingIn()) {
                    if (currentScale < targetScaleNow) {
                        scrollTo((int) scrollToX, (int) scrollToY);
                        float lastScale = 0;
                        while (zoomScale() < targetScaleNow && zoomScale() != lastScale) {
                            lastScale = zoomScale();
                            zoomIn();
                        }
                    }
                } else {
                    if (currentScale > targetScaleNow) {
                        scrollTo((int) scrollToX, (int) scrollToY);
                        float lastScale = 0;
                        while (zoomScale() > targetScaleNow && zoomScale() != lastScale) {
                            lastScale = zoomScale();
                            zoomOut();
                        }
                    }
                }
            }
        }
    }
    /**
     * Zoom relative to the first scale recorded, so 1 means unzoomed; e.g. initial 2.0 and current
     * 3.0 give 1.5. The first call records the current scale as that reference.
     */
    public float zoomScale() {
        if (initialZoomScale == 0) {
            initialZoomScale = getScale();
        }
        return getScale() / initialZoomScale;
    }

    private int touchSlop;
    // Animates the zoom to the given scale around the given point.
    public void zoomToScale(float newScale, float cPX, float cPY) {
        // Make sure the initial zoom scale has been recorded
        zoomScale();

        WebZoomAnimation anim;
        // Lollipop and later animate over 250 ms; earlier versions finish in 10 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            anim = new WebZoomAnimation(newScale, cPX, cPY, 250);
        } else {
            anim = new WebZoomAnimation(newScale, cPX, cPY, 10);
        }

        startAnimation(anim);
    }
    /**
     * 0 until first recorded; zoomScale and isZoomActive both set it from getScale.
     */
    private float initialZoomScale = 0;
    /**
     * ScrollView2D grandparent found when the initial scale is recorded; its interceptTouches flag
     * follows the zoom state.
     */
    private ScrollView2D scrollViewParent = null;
    private int lastScrollX = 0;
    /**
     * Horizontal scroll saved when zoom begins and put back into lastScrollX when zoom ends.
     */
    private int startZoomX = 0;
    private int lastScrollY = 0;
    /**
     * Zoom state seen by the previous isZoomActive call, used to detect transitions.
     */
    private boolean activeZoomState = false;
    /**
     * Reports a scale different from the initial one, and only when zoom is supported. It also
     * keeps side state in step: the grandparent's touch interception, and saving or restoring
     * lastScrollX at each zoom transition. Scroll and touch handling call it, so these updates
     * happen on each such event.
     */
    private boolean isZoomActive() {
        boolean zoomActive = false;

        if (getSettings().supportZoom()) {
            // Remember the starting scale and a ScrollView2D grandparent
            if (initialZoomScale == 0) {
                initialZoomScale = getScale();
                ViewParent grandparent = getParent() != null ? getParent().getParent() : null;
                if (grandparent instanceof ScrollView2D) {
                    scrollViewParent = (ScrollView2D) grandparent;
                }
            }
            if (getScale() != initialZoomScale) {
                zoomActive = true;
            }

            if (scrollViewParent != null) {
                // Allow parent (if a ScrollView2D) to intercept touches if we're not zoomed, so horizontal scrolling works
                scrollViewParent.interceptTouches = !zoomActive;
            }

            // On return to the initial scale, lastScrollX goes back to the pre-zoom value, so the
            // next unwanted scroll is reverted to that column.
            if (activeZoomState != zoomActive) {
                activeZoomState = zoomActive;
                if (activeZoomState) {
                    startZoomX = lastScrollX;
                } else {
                    // Back at scale, restore the horizontal scrolling we captured earlier.
                    lastScrollX = startZoomX;
                }
            }
        }
        return zoomActive;
    }

    /**
     * Down position of the current gesture.
     */
    private Point startTouch = new Point();
    /**
     * Set once a gesture is claimed from the parent; after that, unzoomed moves are pinned to the
     * starting x.
     */
    private boolean trackingTouches = false;
    /**
     * Consumes every touch unhandled while loading or awaiting a reveal, and all but cancel when
     * interaction is disabled. Otherwise a move claims the gesture from the parent once zoomed or
     * after more than touchSlop vertical travel, e.g. 20 px with a slop of 16, and the event then
     * goes to the platform.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        if (isLoading || pendingBringToFront) {
            return true; //an event that's going to be sorted out, just not yet.
        }
        int action = event.getAction()& MotionEvent.ACTION_MASK;
        if (!userInteractionEnabled && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        switch (action){
            case MotionEvent.ACTION_MOVE:
                // During text selection, moves pass through unaltered.
                if (isSelectionInProgress()) {
                    break;
                }
                if (!trackingTouches) {
                    int slideUp = (int) Math.abs(event.getY() - startTouch.y);
                    if (isZoomActive() || slideUp > touchSlop) {
                        // Zoomed, or moved far enough vertically: stop the parent from intercepting touches
                        ViewGroup parent = (ViewGroup) getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        trackingTouches = true;
                    }
                } else if (!isZoomActive()) {
                    /* To prevent vertical scrolling once a swipe is started.
                           This prevents WebViews misbehaving when a long drag
                           is initiated. Creating the illusion of the webview being an image*/
                    event.setLocation(startTouch.x,event.getY());
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets the claim and records where it started.
                startTouch.x = event.getX();
                startTouch.y = event.getY();
                trackingTouches = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackingTouches = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Flag our own scrolls so onScrollChanged lets them through
        inScrollTo = true;
        super.scrollTo(x,y);
        inScrollTo = false;
    }
}
