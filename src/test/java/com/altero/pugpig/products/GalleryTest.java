/*
 * Checks that tapping a figure on page 2 of a downloaded edition opens the gallery of that
 * figure's group. It plays the web view's part: it sends the figure-click command to the page's
 * client and answers the gallery's script from the page's own HTML. It then checks the page count
 * and position, the caption's expand and collapse, a swipe, and Up. read, icon and tapIcon are
 * also used by other tests to reach a reader and its toolbar.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.ScrollView;

import contentserver.ContentServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6 from the launcher: a figure tapped on page 2 of the downloaded Atom edition opens the gallery of its group.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** Downloads and opens the edition from the storefront and turns to the page, as its reader shows it. */
    static DocumentViewController read(Host host, String edition, int pageNumber) throws Exception {
        // Page numbers count from zero, so read(host, edition, 1) shows the second page.
        DocumentViewController reader = host.open(edition);
        Host.pageControl(reader).setPageNumber(pageNumber, false);
        // Lets the page views finish loading before callers query the current page.
        host.finishPageLoads();
        return reader;
    }

    static String shown(ImageViewController gallery) {
        // Describes the gallery's view tree as text, with view text in double quotes, which is why
        // the checks look for quoted strings.
        return Host.describe(gallery.getWindow().getDecorView());
    }

    /** The caption label showing the text. */
    static Label captionShowing(ImageViewController gallery, String text) {
        return (Label) Host.findText(gallery.getWindow().getDecorView(), text);
    }

    /** Taps the caption: the tap lands on the caption's background view, which lies under the label. */
    static void tapCaption(Label caption) {
        android.view.ViewGroup instance = (android.view.ViewGroup) caption.getParent();
        // The background is the sibling just before the label in their parent, so this assumes the
        // label is not the parent's first child.
        instance.getChildAt(instance.indexOfChild(caption) - 1).performClick();
    }

    /** The reader's toolbar icon. */
    static android.view.MenuItem icon(ContentViewController reader, String name) {
        // Only the reader's document toolbar is searched, not a player's sounds toolbar.
        android.view.Menu menu = ((com.altero.pugpig.ui.toolbar.PPToolbar) reader.findViewById(com.altero.pugpig.products.lib.R.id.documentToolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (name.contentEquals(menu.getItem(i).getContentDescription())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + name + " icon");
    }

    /** Taps the reader's toolbar icon, as a user would. */
    static void tapIcon(ContentViewController reader, String name) {
        // Host.tapIcon returns false when the toolbar has no such icon.
        assertTrue("no " + name + " icon", Host.tapIcon(reader, name));
    }

    /**
     * The host's part: the web view answers the gallery's script as the page's script would, from the page's own
     * HTML: for each figure of the clicked figure's group its id, image address, caption text and copyright text.
     */
    static void answerFigureScript(WebView page, String figureId) throws Exception {
        // The page's HTML is read from the file behind the base address it was last loaded with.
        String baseUrl = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        String html = new String(Files.readAllBytes(new File(new URL(baseUrl).getPath()).toPath()), "UTF-8");
        // DOTALL lets a figure's body span lines. The reluctant .*? stops each match at the
        // nearest closing figure tag.
        Matcher figure = Pattern.compile("<figure id=\"([^\"]*)\" data-image-group=\"([^\"]*)\">(.*?)</figure>", Pattern.DOTALL).matcher(html);
        ArrayList<String> fields = new ArrayList<>();
        String group = null;
        // The first pass only finds the clicked figure's group. If the id is absent, group stays
        // null and the second pass adds nothing.
        while (figure.find()) {
            if (figure.group(1).equals(figureId)) {
                group = figure.group(2);
            }
        }
        // Rescans from the start, because the group is only known after the first pass.
        figure.reset();
        while (figure.find()) {
            if (figure.group(2).equals(group)) {
                String body = figure.group(3);
                Matcher src = Pattern.compile("<img src=\"([^\"]*)\"").matcher(body);
                src.find();
                Matcher caption = Pattern.compile("<figcaption>(.*?)</figcaption>", Pattern.DOTALL).matcher(body);
                caption.find();
                Matcher copyright = Pattern.compile("class=\"copyright\">(.*?)<").matcher(body);
                copyright.find();
                fields.add(figure.group(1));
                // Resolves a relative image source against the page's base address, as the browser
                // would.
                fields.add(new URL(new URL(baseUrl), src.group(1)).toString());
                // Drops inner tags so only the caption's text is sent.
                fields.add(caption.group(1).replaceAll("<[^>]*>", ""));
                fields.add(copyright.group(1));
            }
        }
        // Confirms the last script the gallery ran is the figure-group query, so the answer goes
        // to that request.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("data-image-group"));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\u200B" + String.join("\u200B", fields) + "\u200B\"");
    }

    @Test
    public void aTappedFigureOpensTheGalleryOfItsGroup() throws Exception {
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = read(host, "The Harbour Weekly", 1);

            // the host's part: the user's tap runs the page's figure script, which navigates to the command
            WebView page = (WebView) Host.pageControl(reader).currentPageView();
            // Calls the page's client directly with the command the page's figure script would
            // navigate to.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pugpig://onImageClick/fig-tide");
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof ImageViewController, 5000));
            ImageViewController gallery = (ImageViewController) Application.topActivity();
            answerFigureScript(page, "fig-tide");
            // "2 of 3" is the second of three, matching page number 1.
            host.runUntil(() -> shown(gallery).contains("\"2 of 3\""), 2000);

            assertEquals("opened at the tapped figure of the three", 1, gallery.pageNumber());
            assertEquals(3, gallery.numberOfPages());
            assertTrue(gallery.urlForPageNumber(1).getPath().endsWith("/img/tide.png"));
            String tide = "The tide turns at half past five, and the boats go out on the ebb. Sample image";
            assertTrue(shown(gallery), shown(gallery).contains("ZoomableImageView [image]") && shown(gallery).contains("\"" + tide + "\""));

            Label caption = captionShowing(gallery, tide);
            assertEquals("two lines at first", 2, caption.getMaxLines());
            tapCaption(caption);
            // 0 is the expanded state, against the two lines it starts with.
            assertEquals("expanded", 0, caption.getMaxLines());
            tapCaption(caption);
            assertEquals("collapsed", 2, caption.getMaxLines());

            // true swipes towards the next page, from 1 to 2, which is the last of three.
            host.swipe(gallery, Host.find(gallery.getWindow().getDecorView(), ScrollView.class), true);
            assertEquals(2, gallery.pageNumber());
            assertTrue(shown(gallery).contains("\"3 of 3\""));

            // Up is the home menu item, android.R.id.home.
            shadowOf(gallery).clickMenuItem(android.R.id.home);
            assertTrue("Up closes the gallery", host.runUntil(() -> Application.topActivity() == reader, 5000));
        } finally {
            server.stop();
        }
    }
}
