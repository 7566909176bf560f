/*
 * Drives the app through Robolectric as the Android system would, so tests can run it from launch
 * to reader. A Host instance keeps the controllers of the activities it created, oldest first.
 * step is the heartbeat that runUntil, swipe, finishPageLoads and leaveAndReturn all call: it
 * drains the main looper, runs queued JobIntentService work, launches the activities the app asked
 * to start and tears down the finished ones. The static helpers install config bundles and local
 * servers before launch, and search, describe or draw view trees; download and open build on them
 * to act as a user would. The saved socket factory and the config domain are process-wide, so
 * serveConfig must be paired with stopServingConfig.
 */
package com.altero.pugpig.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Android host for the app under Robolectric: runs the main looper, creates the activities the app starts
 * and destroys the ones it finishes, as the system would.
 */
public class Host {

    /**
     * Controllers of the activities this host created, in launch order, so the last one is the top
     * screen; step and restart drop destroyed ones, and cellButton and leaveAndReturn read from
     * the end.
     */
    private final ArrayList<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** Intents the app started for screens outside it (a chooser, another app), in order. */
    public final ArrayList<Intent> outside = new ArrayList<>();

    /**
     * setup takes the activity through create, start and resume with this intent; the controller
     * is recorded as the new top, and step calls this for each in-app start.
     */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Runs the app until the condition holds (or the time runs out), answering whether it holds.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        // The host steps before it checks, so even a zero timeout gives one step and one check.
        // The deadline uses wall-clock time, not the looper's clock, and each round sleeps 20 ms
        // so other threads get time between steps.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Order matters here: looper messages and jobs may start activities, and a newly launched
     * activity may queue more work or finish others, so each phase feeds the next.
     */
    @SuppressWarnings("unchecked")
    private void step() throws Exception {
        // Drains posted main-thread messages first, so the starts and finishes they cause are
        // recorded before they are collected below.
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedWork();
        Intent next;
        // Holds the starts read on this pass in the order the app made them; each is put at the
        // front because Robolectric answers the latest first. Example: starts A then B are read as
        // B, then A, giving [A, B].
        ArrayList<Intent> startedIntents = new ArrayList<>();
        // Robolectric hands out the latest start first; the system starts them in the order asked
        while ((next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || !startedIntents.isEmpty()) {
            // A start made while an earlier one is launching is read on the next pass and goes to
            // the front, so it launches before the rest of the earlier batch; the loop ends only
            // when both the shadow's queue and the list are empty.
            if (next != null) {
                startedIntents.add(0, next);
                continue;
            }
            Intent started = startedIntents.remove(0);
            // A start with no component (an implicit intent) or one naming another package is not
            // launched; it is recorded in outside, in order.
            if (started.getComponent() == null || !started.getComponent().getPackageName()
                    .equals(org.robolectric.RuntimeEnvironment.getApplication().getPackageName())) {
                outside.add(started); // another app's screen (a chooser, a mail app): the system's, not the app's
                continue;
            }
            // An explicit in-app start names its activity class, which is loaded by name; the
            // unchecked cast is what the annotation on step covers.
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            launch(activityClass, started);
            // Idling after each launch lets the new activity's posted work run, and that work may
            // queue further starts for this loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Whether the screen that Application.topActivity reports was among the finished ones,
        // noted before its controller is dropped.
        boolean topFinished = false;
        // Iterates over a copy because controllers are removed inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                topFinished |= controller.get() == Application.topActivity();
                controllers.remove(controller);
                // Runs the rest of the lifecycle down to destroy, as the system does after
                // finish().
                controller.pause().stop().destroy();
            }
        }
        // Only when the top screen finished does the new last controller get pause and then
        // resume, so its onResume runs again as it would when uncovered; if no controller remains,
        // nothing is resumed.
        if (topFinished && !controllers.isEmpty()) {
            controllers.get(controllers.size() - 1).pause().resume(); // the screen the finished one uncovers comes back
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one plist dict for the OPDS Feeds array of useConfig. The values are spliced in as
     * given, and the Autoselect Conditions entry is left out when conditions is null.
     */
    public static String feed(String name, String url, String conditions) {
        return "<dict><key>Name</key><string>" + name + "</string><key>URL</key><string>" + url + "</string>"
                + (conditions != null ? "<key>Autoselect Conditions</key><string>" + conditions + "</string>" : "")
                + "</dict>";
    }

    /**
     * Installs a downloaded config bundle listing these feeds, as the app keeps one, and loads it.
     */
    public static void useFeeds(String... feeds) throws Exception {
        useConfig("", feeds);
    }

    /**
     * Like useFeeds, with more Config.plist entries (plist keys and values) in the same bundle. Call it once, before
     * the launch and instead of serveSamples (the app reads a config file only once).
     */
    public static void useConfig(String entries, String... feeds) throws Exception {
        // Lays the files out as the bundle manager reads them: the config under Bundles/1/assets
        // in the caches directory, and bundleconfig naming version 1 as active, so both places
        // must agree on 1.
        String base = FileManager.cachesDirectoryPath() + "/PPAppBundles";
        File config = new File(base + "/Bundles/1/assets/Config.plist");
        config.getParentFile().mkdirs();
        // entries is raw plist text placed after the feeds array in the root dict; with an empty
        // string, only OPDS Feeds is set.
        Files.writeString(config.toPath(), "<plist version='1.0'><dict><key>OPDS Feeds</key><array>"
                + String.join("", feeds) + "</array>" + entries + "</dict></plist>");
        Dictionary bundle = new Dictionary();
        bundle.setObject(1L, "activeBundleVersion");
        bundle.writeToFile(base + "/bundleconfig");
        // The bundle is loaded first and the config reloaded after it, so the reload sees the
        // bundle just written.
        PPDynamicBundleManager.loadDynamicBundle();
        PPConfig.reloadConfig();
    }

    /**
     * The view tree with each view's class, the text of text views and whether image views show an image.
     */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, "", out);
        return out.toString();
    }

    /**
     * A depth-first, pre-order walk: each view goes on its own line, indented two spaces per
     * level, and a view that is not VISIBLE is skipped along with its whole subtree. Example: a
     * LinearLayout holding a TextView showing Hi gives LinearLayout, then TextView "Hi" indented
     * two spaces. Buttons extend TextView, so their labels show too.
     */
    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append(" [image]");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * The first visible view of the type in the tree, or null.
     */
    public static View find(View view, Class<? extends View> type) {
        // Matches subclasses too (isInstance) and checks a view before its children. Unlike
        // describe, an invisible group is still searched, so a visible match inside a hidden
        // parent is still found.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Draws the decor view at its laid-out size into an ARGB bitmap and writes it as a PNG; the
     * quality of 100 has no effect on PNG, which is lossless.
     */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the content stand-in on a free port and makes its sample catalogue the app's only feed; call before
     * launching. The caller stops the server.
     */
    public static contentserver.ContentServer serveSamples() throws Exception {
        // Port 0 lets the server take a free port, which port() reads back to build the feed URL;
        // the catalogue comes from stubs/content relative to the working directory.
        contentserver.ContentServer server = contentserver.ContentServer.start(new File("stubs/content"), 0);
        useFeeds(feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
        return server;
    }

    /**
     * Runs the work queued for the app's JobIntentServices (AppService, DownloadService) as the system's job scheduler
     * would: the service is created and its onHandleWork gets each work intent (kept by ShadowJobQueue), then it ends.
     */
    @SuppressWarnings("unchecked")
    public static void runQueuedWork() throws Exception {
        // Drains the queue until next answers null, so work enqueued while a job runs is handled
        // in the same call. job[0] is the JobInfo that names the service, and job[1] is its work
        // intent.
        Object[] job;
        while ((job = ShadowJobQueue.next()) != null) {
            Class<? extends android.app.Service> serviceClass = (Class<? extends android.app.Service>)
                    Class.forName(((android.app.job.JobInfo) job[0]).getService().getClassName());
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service =
                    Robolectric.buildService(serviceClass).create();
            // onHandleWork is protected in JobIntentService, so it is looked up on that class,
            // made accessible and called directly on the created service.
            java.lang.reflect.Method onHandleWork = android.support.v4.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service.get(), job[1]);
            // Each job gets its own service instance, created before its single intent and
            // destroyed after it; the looper is then idled so whatever the work posted runs.
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The next start of the app: this run's screens end with it, and the system starts the application again on the
     * same files and preferences (a new Application object, and so a new delegate, in this process).
     */
    public void restart() throws Exception {
        // Every screen is taken down to destroy and forgotten, so the next launch starts from an
        // empty stack.
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
        android.app.Application system = org.robolectric.RuntimeEnvironment.getApplication();
        // The new Application is attached to the running application's base context through the
        // hidden attach method, so it sees the same files and preferences, and its onCreate runs
        // as it would at process start.
        Application app = new Application();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Application.class, app, "attach",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class, system.getBaseContext()));
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The default HTTPS socket factory that was in place before serveConfig replaced it;
     * stopServingConfig puts it back. It stays null until serveConfig runs.
     */
    private static javax.net.ssl.SSLSocketFactory deviceSocketFactory;

    /**
     * Starts the config stand-in (TLS) on a free port serving the folder, trusts its certificate as the device's trust
     * store would, and points the app's config domain at it. The shipped setting (R.string.pugpig_remote_config_domain)
     * names a fixed port; a test's server takes a free one, so the test puts its domain where the running app keeps
     * the setting's value (until the next start). The caller ends it with stopServingConfig.
     */
    public static contentserver.ConfigServer serveConfig(File root) throws Exception {
        contentserver.ConfigServer server = contentserver.ConfigServer.start(root, 0);
        // An empty key store (loaded with nulls) holding only the server's certificate, so the
        // trust manager built from it trusts that server alone. This applies to every
        // HttpsURLConnection in the process until stopServingConfig.
        java.security.KeyStore trusted = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("config", server.certificate());
        javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Saved before the replacement, so stopServingConfig can restore the previous factory.
        deviceSocketFactory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        useConfigDomain("localhost:" + server.port());
        return server;
    }

    public static void useConfigDomain(String domain) throws Exception {
        // Writes the private domain field of the shared instance held in the static
        // PPSharedDynamicBundleManager field, so the value lasts only as long as that instance.
        // The instance must already exist: if the static field is null, setting an instance field
        // throws.
        java.lang.reflect.Field shared = PPDynamicBundleManager.class.getDeclaredField("PPSharedDynamicBundleManager");
        shared.setAccessible(true);
        java.lang.reflect.Field field = PPDynamicBundleManager.class.getDeclaredField("domain");
        field.setAccessible(true);
        field.set(shared.get(null), domain);
    }

    /** Stops the config stand-in; the device's trust store and the app's strings are as before the test. */
    public static void stopServingConfig(contentserver.ConfigServer server) {
        server.stop();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(deviceSocketFactory);
        com.altero.pugpig.util.StringUtils.localizedOverrides = null;
    }

    /** The user leaves the app (home) and comes back to it: every screen stops, then the top one starts again. */
    public void leaveAndReturn() throws Exception {
        // Every screen is paused and stopped but not finished; the step in between lets the work
        // posted on stop run, as it would while the app is in the background.
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.pause().stop();
        }
        step();
        // Only the last controller, the top screen, is restarted and resumed, so the screens
        // beneath stay stopped; with no controllers left, get throws.
        controllers.get(controllers.size() - 1).restart().resume();
        step();
    }

    /**
     * The first visible text view (button, switch, ...) in the tree showing exactly this text, or null.
     */
    public static TextView findText(View view, String text) {
        // Unlike find, an invisible view hides its whole subtree here. contentEquals compares only
        // the characters shown, so styled text still matches its plain string.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the action button ("Download") of the edition's cell in the storefront (by title or uuid), as a user
     * would, once the storefront shows it (under any screen opened since, e.g. the user details screen a first
     * download opens), and runs the app until the edition is downloaded (state 5, "Read"). Answers the edition;
     * fails when it is not downloaded within 30 s.
     */
    public com.altero.pugpig.net.Document download(String titleOrUuid) throws Exception {
        // One-element arrays let the lambda passed to runUntil hand back the document and button
        // it found.
        com.altero.pugpig.net.Document[] document = new com.altero.pugpig.net.Document[1];
        View[] button = new View[1];
        boolean shown = runUntil(() -> {
            // The last document in the manager's list that matches by uuid or name wins, and a
            // document found on one round stays set on later rounds.
            for (com.altero.pugpig.net.Document each : com.altero.pugpig.net.DocumentManager.sharedManager().documents()) {
                if (titleOrUuid.equals(each.uuid()) || titleOrUuid.equals(each.name())) {
                    document[0] = each;
                }
            }
            // The cell is looked up by the document's name even when the caller gave a uuid, since
            // the label is matched by name.
            button[0] = document[0] != null ? cellButton(document[0].name()) : null;
            return button[0] != null;
        }, 20000);
        if (!shown) {
            throw new AssertionError("the storefront does not show " + titleOrUuid);
        }
        // performClick fires the listener without touch events; cellButton also answers buttons
        // that are not shown, so this can tap a cell lying under a later screen.
        button[0].performClick();
        com.altero.pugpig.net.Document edition = document[0];
        // Waits on the edition object itself; on failure, the message reports its last state and
        // its downloadFailed flag.
        if (!runUntil(() -> edition.state() == 5, 30000)) {
            throw new AssertionError(titleOrUuid + " not downloaded: state " + edition.state() + ", failed " + edition.downloadFailed());
        }
        return edition;
    }

    /** The action button of the edition's storefront cell in the running screens, the latest first; or null. */
    public View cellButton(String name) {
        // Searches from the top screen down, so a cell in a later screen takes precedence over one
        // of the same name beneath it.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            View button = cellButton(controllers.get(i).get().getWindow().getDecorView(), name);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** The action button (tag 4) of the storefront cell whose name label (tag 3) shows the name, shown or not. */
    public static View cellButton(View view, String name) {
        // The name label is matched by tag 3 and exact text, then its parent is asked for tag 4,
        // so the button must sit under the same parent as the label. Visibility is never checked.
        // When that parent has no tag 4 view, the null lets the search go on to later cells.
        if (view instanceof TextView && Integer.valueOf(3).equals(view.getTag()) && name.contentEquals(((TextView) view).getText())) {
            return ((View) view.getParent()).findViewWithTag(4);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = cellButton(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Draws one frame of the activity's window, as the display does after every change: under Robolectric nothing
     * draws, so animations run from draw (a DrawerLayout opening or closing) only move when a test draws frames.
     */
    public static void drawFrame(Activity activity) {
        // Math.max(1, ...) keeps createBitmap from getting a zero size before layout; the bitmap
        // is thrown away, and only the side effects of draw matter.
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Downloads the edition (download), taps it in the storefront as a user would, runs until the reader shows it and
     * finishes its page loads (finishPageLoads). Answers the reader.
     */
    public com.altero.pugpig.products.DocumentViewController open(String title) throws Exception {
        // The button is looked up again rather than reused from download, because the view it
        // found may no longer be in the tree.
        com.altero.pugpig.net.Document edition = download(title);
        if (!runUntil(() -> cellButton(edition.name()) != null, 10000)) {
            throw new AssertionError("the storefront does not show " + title + " again");
        }
        cellButton(edition.name()).performClick();
        // Waits for three things: the reader on top, its PagedDocControl in the tree and a current
        // page view, so finishPageLoads has a page to finish.
        if (!runUntil(() -> Application.topActivity() instanceof com.altero.pugpig.products.DocumentViewController
                && pageControl(Application.topActivity()) != null && pageControl(Application.topActivity()).currentPageView() != null, 10000)) {
            throw new AssertionError(title + " does not open");
        }
        finishPageLoads();
        return (com.altero.pugpig.products.DocumentViewController) Application.topActivity();
    }

    /** The page control of the screen (the reader's inner PagedDocControl), or null. */
    public static com.altero.pugpig.ui.PagedDocControl pageControl(Activity activity) {
        // Uses find, so only a visible PagedDocControl is answered.
        return (com.altero.pugpig.ui.PagedDocControl) find(activity.getWindow().getDecorView(), com.altero.pugpig.ui.PagedDocControl.class);
    }

    /** The base URL of the page the page control's current page view loaded last (its file in the document cache). */
    public static String pageURL(Activity activity) {
        // Answers null when there is no current page view or it never had loadDataWithBaseURL
        // called; the cast takes the current page view to be a WebView, and pageControl must not
        // be null here.
        android.webkit.WebView page = (android.webkit.WebView) pageControl(activity).currentPageView();
        return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null ? shadowOf(page).getLastLoadDataWithBaseURL().baseUrl : null;
    }

    /**
     * Plays the web engine's part, which Robolectric's WebView does not: for every page web view of the top screen
     * still loading, calls the app's own WebViewClient.onPageFinished with the base URL the app loaded, as Android
     * does when a page has loaded, then runs the app past its own 500 ms render wait. Answers the current page's URL.
     */
    public String finishPageLoads() throws Exception {
        // Only the top screen's web views are finished; pages on screens beneath stay loading.
        Activity top = Application.topActivity();
        ArrayList<com.altero.pugpig.ui.WebView> pages = new ArrayList<>();
        // collect ignores visibility, unlike find, so off-screen pages also get their
        // onPageFinished.
        collect(top.getWindow().getDecorView(), com.altero.pugpig.ui.WebView.class, pages);
        for (com.altero.pugpig.ui.WebView page : pages) {
            // A page counts only while it is loading and has loaded data with a base URL; the
            // app's WebViewClient is then called directly with that URL.
            if (page.isLoading() && shadowOf(page).getLastLoadDataWithBaseURL() != null) {
                page.getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
            }
        }
        // 600 ms of looper time passes the app's 500 ms wait, and step then handles any screens
        // that started or finished meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        step();
        return pageURL(top);
    }

    /**
     * A pre-order walk that ignores visibility and appends every instance of the type, subclasses
     * included.
     */
    private static <T extends View> void collect(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * Swipes the reader's pages with a finger, right to left (forward) or left to right, and lets the paging settle,
     * drawing frames as the display would.
     */
    public void swipe(Activity activity, boolean forward) throws Exception {
        swipe(activity, pageControl(activity), forward);
    }

    /** Swipes across the view (e.g. the gallery's images) to the next or previous page, as swipe(activity, forward). */
    public void swipe(Activity activity, View pages, boolean forward) throws Exception {
        // Coordinates are relative to the window: the swipe runs along the view's vertical middle,
        // between 90% and 10% of its width. Example: a view 1000 wide at x 0, swiped forward, goes
        // from 900 to 100 in ten moves of 80.
        int[] at = new int[2];
        pages.getLocationInWindow(at);
        float y = at[1] + pages.getHeight() * 0.5f;
        float from = at[0] + pages.getWidth() * (forward ? 0.9f : 0.1f);
        float to = at[0] + pages.getWidth() * (forward ? 0.1f : 0.9f);
        // All events share the down time. Event times come from SystemClock, which idleFor
        // advances, so the 10 ms gaps give the paging a velocity to read.
        long down = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, to, y, 0));
        // 60 frames of 16 ms, about a second of looper time, each one drawn so draw-driven
        // animations progress; step then handles any starts that result.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            drawFrame(activity);
        }
        step();
    }

    /**
     * Taps the icon of the screen's document toolbar by name, as a user would: its menu item, or its navigation
     * button. Answers whether the toolbar shows that icon.
     */
    public static boolean tapIcon(Activity activity, String name) {
        // Prefers the toolbar with id documentToolbar, falling back to the first visible
        // PPToolbar; if neither exists, toolbar is null and getMenu throws.
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(com.altero.pugpig.products.lib.R.id.documentToolbar);
        if (toolbar == null) {
            toolbar = (android.support.v7.widget.Toolbar) find(activity.getWindow().getDecorView(), com.altero.pugpig.ui.toolbar.PPToolbar.class);
        }
        android.view.Menu menu = toolbar.getMenu();
        // Menu items are tried first, by content description; performIdentifierAction answers
        // whether the item was handled.
        for (int i = 0; i < menu.size(); i++) {
            if (name.contentEquals(String.valueOf(menu.getItem(i).getContentDescription()))) {
                return menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        // Then only ImageButton children placed directly in the toolbar, such as the navigation
        // button, are tried; the first match is clicked and its click result answered.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.ImageButton && name.contentEquals(String.valueOf(child.getContentDescription()))) {
                return child.performClick();
            }
        }
        return false;
    }
}
