package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.util.FileManager;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 9 from the launcher: the shop link on page 2 of the downloaded Market Day edition opens the shopping screen with
 * the edition's products, styled by the theme; a product added there is listed in the wishlist popover of the reader's
 * toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

    /** The host's part: the shopping page's script navigates to the command (Robolectric runs no script). */
    static void pageSends(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Downloads the edition, opens it from its cover in the storefront and turns to the page, as a user would. */
    static DocumentViewController read(Host host, String title, int pageNumber) throws Exception {
        host.download(title);
        // the shipped config asks for the user's details after a first download: the user skips that
        host.runUntil(() -> Host.findText(Application.topActivity().getWindow().getDecorView(), "Skip") != null, 1000);
        if (Host.findText(Application.topActivity().getWindow().getDecorView(), "Skip") != null) {
            Host.findText(Application.topActivity().getWindow().getDecorView(), "Skip").performClick();
        }
        ((View) host.cellButton(title).getParent()).findViewWithTag(1).performClick(); // its cover
        assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentViewController
                && Host.pageControl(Application.topActivity()) != null, 10000));
        DocumentViewController reader = (DocumentViewController) Application.topActivity();
        host.finishPageLoads();
        Host.pageControl(reader).setPageNumber(pageNumber, false);
        host.finishPageLoads();
        return reader;
    }

    @Test
    public void thePageCommandOpensTheShopAndTheWishlistListsWhatIsAdded() throws Exception {
        ReflectionHelpers.setStaticField(WishlistManager.class, "sharedInstance", null); // this run's caches folder
        ReflectionHelpers.setStaticField(ShoppingViewController.class, "cachedThemeJSON", null); // this run's theme
        // the config bundle's theme gives the products' titles a font and a size
        File theme = new File(FileManager.cachesDirectoryPath() + "/PPAppBundles/Bundles/1/assets/Theme.plist");
        theme.getParentFile().mkdirs();
        Files.writeString(theme.toPath(), "<plist version='1.0'><dict><key>PrimaryColor</key><string>#2A9D8F</string>"
                + "<key>Document.Products.Title.Font</key><string>Goudy</string>"
                + "<key>Document.Products.Title.FontSize</key><string>18</string></dict></plist>");
        ContentServer server = Host.serveSamples();
        PPTheme.reloadTheme();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = read(host, "Market Day", 1);

            // the host's part: the user taps the page's shop link
            WebView page = (WebView) reader.pageControl().innerPagedDocControlEx().currentPageView();
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pugpig://browseproductlist");
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof ShoppingViewController, 5000));
            ShoppingViewController shop = (ShoppingViewController) Application.topActivity();
            WebView web = webView(shop.getWindow().getDecorView());
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("var productsURL = 'file:") && html.contains("/editions/market/products.json'"));
            assertTrue(html.contains("var launchURL = 'pugpig://browseproductlist'"));
            assertTrue(html, html.contains("'Document_Products_Title' : 'Goudy'") && html.contains("'Document_Products_Title_FontSize' : '18'"));

            pageSends(web, "pugpig://shopping/ready");
            assertEquals(View.VISIBLE, web.getVisibility());
            // the products JSON loads in the background before the page's buttons do anything
            host.runUntil(() -> ReflectionHelpers.getField(shop, "products") != null, 5000);
            pageSends(web, "pugpig://shopping/addToWishlist?productID=apples&variant=large");
            assertEquals(1, WishlistManager.sharedManager().wishlist().size());
            pageSends(web, "pugpig://shopping/close");
            assertTrue(host.runUntil(() -> Application.topActivity() == reader, 5000));

            GalleryTest.tapIcon(reader, "wishlist");
            host.runUntil(() -> Host.findText(reader.getWindow().getDecorView(), "Orchard apples") != null, 3000);
            View popover = reader.findViewById(com.altero.pugpig.products.lib.R.id.wishlistItems);
            assertNotNull(Host.findText(popover, "Box of 24"));
            assertNotNull(Host.findText(popover, "£7.00"));

            popover.findViewById(com.altero.pugpig.products.lib.R.id.delete).performClick();
            assertTrue(host.runUntil(() -> Host.findText(popover, "Orchard apples") == null, 3000));
            assertEquals(0, WishlistManager.sharedManager().wishlist().size());
            // opening the shop refreshed the products from the edition's refresh link, served by the content stand-in
            assertEquals("http://localhost:" + server.port() + "/editions/market/products.json",
                    WishlistManager.sharedManager().metaData().getJSONObject("RefreshURL").getString("refreshlink"));
        } finally {
            server.stop();
        }
    }
}
