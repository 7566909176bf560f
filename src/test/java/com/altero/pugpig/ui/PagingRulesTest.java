/*
 * Checks the three pane partitionings and PagedDocControlEx against three small HTML pages written
 * to a temp folder before each test. Single partitioning maps panes to pages one to one. Variable
 * partitioning gives a page wider than the pane extra panes and saves the widths under its path,
 * while vertical partitioning stacks a page's panes downward. For the control tests, a Listener is
 * attached for events, page-number changes and delegate callbacks, and the test then calls the web
 * view client by hand, because Robolectric's web view neither loads nor lays out content.
 * finishLoad plays the engine's part in finishing a load.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.LocalFileDataSource;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.util.Dictionary;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules paging rests on: how the three partitionings map panes to pages, and what the page control announces,
 * sends and does with links, commands and failed loads.
 */
@RunWith(RobolectricTestRunner.class)
public class PagingRulesTest {

    private File pagesDir;
    private LocalFileDataSource dataSource;
    private final Size page = new Size(300, 400);

    @Before
    public void pages() throws Exception {
        // A fresh folder per test holds p1.html to p3.html, which are read as pages 0 to 2.
        pagesDir = Files.createTempDirectory("pages").toFile();
        for (int n = 1; n <= 3; n++) {
            Files.writeString(new File(pagesDir, "p" + n + ".html").toPath(), "<html><body>page " + n + "</body></html>");
        }
        dataSource = (LocalFileDataSource) new LocalFileDataSource().initWithPath(pagesDir.getPath());
    }

    /**
     * A page web view showing the page, whose content is width x height: the web engine measures content, and
     * Robolectric's measures nothing, so the test gives the measure as the host would.
     */
    private WebView pageView(int pageNumber, int width, int height) {
        // The anonymous subclass returns the given content size instead of measuring anything.
        WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public Size contentSize() {
                return new Size(width, height);
            }
        };
        // The tag carries the page number, and the listener's loaded and rendered events print it.
        webView.setTag(pageNumber);
        return webView;
    }

    @Test
    public void singlePanePartitioningShowsOnePagePerPane() {
        SinglePanePartitioning single = new SinglePanePartitioning();
        single.setDataSource(dataSource);
        // Three pages give three panes; orientation 2 is used in all of these calls.
        assertEquals(3, single.numberOfPanesInOrientation(2));
        assertEquals(2, single.pageForPaneNumber(2, 2));
        assertEquals(2, single.paneForPageNumber(2, 2));
        // One pane per page, so pane 2 and page 2 map to each other at offset 0.
        assertEquals(0, single.offsetForPaneNumber(2, 2));
    }

    @Test
    public void variablePartitioningGivesAWidePageSeveralPanesAndKeepsThem() throws Exception {
        String state = Files.createTempDirectory("panes").toString();
        VariablePanePartitioning variable = (VariablePanePartitioning) new VariablePanePartitioning().initWithPath(state);
        variable.setDataSource(dataSource);
        // Page 1's content is 600 wide in a 300-wide page, so it takes two panes; true reports the
        // change, and the same width again reports none.
        assertTrue(variable.layoutWebView(pageView(1, 600, 400), page, 2));
        assertFalse("unchanged width", variable.layoutWebView(pageView(1, 600, 400), page, 2));

        // Three pages plus one extra pane for page 1 make 4 panes: pane 0 is page 0, panes 1 and 2
        // are page 1, and pane 3 is page 2.
        assertEquals(4, variable.numberOfPanesInOrientation(2));
        assertEquals(1, variable.pageForPaneNumber(2, 2));
        // Pane 2 is page 1's second pane, so its offset is 1.
        assertEquals(1, variable.offsetForPaneNumber(2, 2));
        assertEquals(3, variable.paneForPageNumber(2, 2));
        // Page 1 spans panes 1 and 2, so pane 2.5 lies 1.5 panes into its 2 panes: 1 + 1.5/2 =
        // 1.75.
        assertEquals(1.75f, variable.fractionalPageFromPane(2.5f, 2), 0.001f);
        // Widths are kept per orientation, and orientation 1 still has one pane per page.
        assertEquals("other orientation not laid out", 3, variable.numberOfPanesInOrientation(1));

        WebView shown = pageView(1, 0, 0);
        variable.displayWebView(shown, 1, page, 2);
        // Page 1 starts at pane 1, so its left margin is 1 × 300, and its width is the stored 2 ×
        // 300 rather than the view's own 0 content width.
        assertEquals(300, ((FrameLayout.LayoutParams) shown.getLayoutParams()).leftMargin);
        assertEquals(600, shown.getLayoutParams().width);

        Object position = variable.persistentStateForPaneNumber(2, 2);
        VariablePanePartitioning reopened = (VariablePanePartitioning) new VariablePanePartitioning().initWithPath(state);
        reopened.setDataSource(dataSource);
        // The reopened instance reads the saved widths, so the saved position maps back to pane 2.
        assertEquals("widths read back from its path", 2, reopened.paneFromPersistentState(position, 2));
        reopened.resetPageNumber(1);
        // Resetting page 1 forgets its width, which brings the count back to one pane per page.
        assertEquals(3, reopened.numberOfPanesInOrientation(2));
    }

    @Test
    public void verticalPartitioningStacksAPagesPanes() {
        VerticalVariablePanePartitioning vertical = new VerticalVariablePanePartitioning();
        vertical.setDataSource(dataSource);
        assertTrue(vertical.isVerticalLayout());
        WebView shown = pageView(2, 0, 0);
        vertical.displayWebView(shown, 2, page, 2);
        // Page 2 is stacked below two 400-high pages, giving a top margin of 800, no horizontal
        // offset and a height of one pane.
        assertEquals(800, ((FrameLayout.LayoutParams) shown.getLayoutParams()).topMargin);
        assertEquals(0, ((FrameLayout.LayoutParams) shown.getLayoutParams()).leftMargin);
        assertEquals(400, shown.getLayoutParams().height);
    }

    /** Records what the page control sends and asks its delegate. */
    public static class Listener implements PagedDocControlDelegate {
        /**
         * Events are kept in arrival order; command URLs are kept separately.
         */
        final ArrayList<Object> events = new ArrayList<>();
        final ArrayList<URL> commands = new ArrayList<>();

        void willLoad(URL url) { events.add("will " + url.getPath().replaceAll(".*/", "")); }
        /**
         * Prepends a marker to the page's HTML before loading, which lets the test see that the
         * edited text is what gets loaded.
         */
        void html(StringBuilder html) { html.insert(0, "<!-- edited -->"); }
        void loaded(WebView webView) { events.add("loaded " + webView.getTag()); }
        void rendered(WebView webView) { events.add("rendered " + webView.getTag()); }
        void changed() { events.add("changed"); }
        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            // Records the key path with the control's page number at the moment of notification.
            events.add(keyPath + " " + ((PagedDocControl) object).pageNumber());
        }
        @Override public void documentDidExecuteCommand(PagedDocControl control, URL url) { commands.add(url); }
        /**
         * Returning false leaves every clicked link to the control's own handling, which is what
         * the link test checks.
         */
        @Override public boolean documentDidClickLink(PagedDocControl control, URL url) { return false; }
    }

    private PagedDocControlEx control(Listener listener) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PagedDocControlEx control = new PagedDocControlEx(activity);
        activity.setContentView(control, new FrameLayout.LayoutParams(300, 400));
        // Idling after the fixed 300 by 400 layout lets layout happen before the control is
        // configured.
        shadowOf(Looper.getMainLooper()).idle();
        // Each listener method is registered by name for one event mask of the control.
        control.addActionForControlEvents(listener, "willLoad", 0x100000);
        control.addActionForControlEvents(listener, "html", 0x400000);
        control.addActionForControlEvents(listener, "loaded", 0x1000000);
        control.addActionForControlEvents(listener, "rendered", 0x2000000);
        control.addActionForControlEvents(listener, "changed", 2);
        control.addObserver(listener, "pageNumber", 0, null);
        control.setDelegate(listener);
        control.setPaneManager(new SinglePanePartitioning());
        control.setImageStore((InMemoryImageStore) new InMemoryImageStore().init());
        // By the time control() returns, a view for page 0 exists and setup events have been
        // recorded; the later tests use that view at once, and the first test clears those events.
        control.setDataSource(dataSource);
        return control;
    }

    /** Plays the web engine: the app's own WebViewClient hears the page finished, then the app's 500 ms wait runs. */
    private static void finishLoad(WebView webView) {
        // Reports the finish with the base URL the control loaded with, as the engine would.
        webView.getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // Idling 600 ms lets the control's 500 ms wait run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void aPageChangeLoadsThePageAndAnnouncesIt() {
        Listener listener = new Listener();
        PagedDocControlEx control = control(listener);
        listener.events.clear();

        control.setPageNumber(2, false);
        assertEquals(2, control.pageNumber());
        // With a single pane per page, the pane number equals the page number.
        assertEquals(2, control.paneNumber());
        WebView webView = (WebView) control.currentPageView();
        // Page 2 is p3.html, loaded as data with the listener's marker in front and the file as
        // its base URL.
        assertEquals("<!-- edited --><html><body>page 3</body></html>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("/p3.html"));
        finishLoad(webView);
        // The load is announced, then the page-number change, then the change event; loaded and
        // rendered follow only after finishLoad.
        assertEquals("[will p3.html, pageNumber 2, changed, loaded 2, rendered 2]", listener.events.toString());
    }

    @Test
    public void linksGoToTheirPageCommandsToTheDelegateAndOthersOut() throws Exception {
        Listener listener = new Listener();
        PagedDocControlEx control = control(listener);
        WebView webView = (WebView) control.currentPageView();
        finishLoad(webView);

        // A pugpig: URL goes to the delegate's documentDidExecuteCommand and is recorded there.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "pugpig://onImageClick/figure1");
        // A link to the file of p2.html moves the control to page 1.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, new File(pagesDir, "p2.html").toURI().toString());
        // An http link starts an activity for that URL instead of changing the page.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/more");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("pugpig://onImageClick/figure1", listener.commands.get(0).toString());
        assertEquals(1, control.pageNumber());
        Intent browser = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals("http://example.com/more", browser.getDataString());
    }

    @Test
    public void aPageThatFailsToLoadLeavesThePageAsItIs() {
        Listener listener = new Listener();
        PagedDocControlEx control = control(listener);
        WebView webView = (WebView) control.currentPageView();
        // A load error for the page leaves the page number at 0, and no loaded event is sent.
        webView.getWebViewClient().onReceivedError(webView, -2, "host lookup failed", "file:///missing.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, control.pageNumber());
        assertFalse(listener.events.contains("loaded 0"));
    }
}
