/*
 * Exercises WishlistManager and its helper classes over the Market Day stub products. The tests
 * cover adding and de-duplicating items, saving them to index.json, removing an item together with
 * its folder, refreshing prices, and clearing the list through a confirm dialog. They also cover
 * emailing the list and sharing a single product. Before each test, products.json is read afresh
 * and the manager's shared instance is cleared, so sharedManager builds a new one on this run's
 * caches folder. Tests that send intents first register the sample apps and set up an Activity
 * before calling the helpers.
 */
package com.altero.pugpig.shopping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.sharing.SharingRulesTest;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wishlist's rules (kept under the caches folder, as the shopping screen and the popover use it), its email text
 * and a product's share text, over the Market Day sample products.
 */
@RunWith(RobolectricTestRunner.class)
public class WishlistRulesTest {
    static final File FOLDER = new File("stubs/content/editions/market");
    /**
     * Relative image paths in the products resolve against this file URL of the stub folder, so
     * img/cheese.png resolves to a file inside it.
     */
    final URL base = URLUtils.fileURLWithPath(FOLDER.getAbsolutePath());
    JSONObject products;
    String root;

    @Before
    public void setUp() throws Exception {
        // Without this, the static field would keep an instance made earlier, along with its list
        // and folder.
        ReflectionHelpers.setStaticField(WishlistManager.class, "sharedInstance", null); // this run's caches folder
        products = new JSONObject(new String(Files.readAllBytes(new File(FOLDER, "products.json").toPath()), "UTF-8"));
        // index.json and one folder per product are kept under this root.
        root = FileManager.cachesDirectoryPath() + "/KGWishlist";
    }

    JSONArray index() throws Exception {
        // Parses the index straight from disk, bypassing the manager.
        return new JSONArray(new String(Files.readAllBytes(new File(root, "index.json").toPath()), "UTF-8"));
    }

    @Test
    public void addRemoveRefreshAndClear() throws Exception {
        WishlistManager wishlist = WishlistManager.sharedManager();
        wishlist.addToWishlist("apples", "large", products.getJSONObject("apples"), base);
        wishlist.addToWishlist("cheese", null, products.getJSONObject("cheese"), base);
        wishlist.addToWishlist("cheese", null, products.getJSONObject("cheese"), base);
        // Entries are keyed by product and variant, so adding cheese with a null variant twice
        // leaves one cheese entry, and the list holds 2 items.
        assertEquals("a pair is listed once", 2, wishlist.wishlist().size());
        // Each entry prints its variant in parentheses, with empty parentheses for a null variant.
        assertEquals("[apples (large), cheese ()]", wishlist.wishlist().toString());
        // The price comes from the "large" variant, not from the product.
        assertEquals("the variant's price", "£7.00", wishlist.wishlist().get(0).price);
        assertTrue("the product's image is kept with it", new File(root, "cheese/img/cheese.png").isFile());

        // the next start reads the list back; a product without a variant can still be removed
        WishlistManager restarted = new WishlistManager(root);
        assertEquals(2, restarted.wishlist().size());
        // A null variant matches the cheese entry; removing it rewrites the index to one entry and
        // deletes the product's folder.
        restarted.removeFromWishlist("cheese", null);
        assertEquals("[apples (large)]", restarted.wishlist().toString());
        assertEquals(1, index().length());
        assertFalse(new File(root, "cheese").exists());

        // a refresh of the products updates what the list shows
        products.getJSONObject("apples").getJSONObject("variants").getJSONObject("large").put("price", "£6.50");
        // Only the in-memory JSON was edited, and passing it to updateWishlist is what changes the
        // listed price.
        restarted.updateWishlist(products, base);
        assertEquals("£6.50", restarted.wishlist().get(0).price);

        // "clear" asks first; the dialog's Clear button empties the list
        Robolectric.buildActivity(Activity.class).setup();
        WishlistUtils.confirmClearAll();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Clear wishlist", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work runs on the main looper, so idling it lets the clear finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The shared instance is cleared even though items were removed through the separately
        // built one, and the index on disk is emptied as well.
        assertEquals(0, wishlist.wishlist().size());
        assertEquals(0, wishlist.loadProductsIndex().length());
    }

    @Test
    public void theListIsEmailedAsTextToTheProductsAddress() throws Exception {
        SharingRulesTest.installApps();
        Robolectric.buildActivity(Activity.class).setup();
        WishlistManager wishlist = WishlistManager.sharedManager();
        wishlist.addToWishlist("apples", "large", products.getJSONObject("apples"), base);
        wishlist.addToWishlist("cheese", null, products.getJSONObject("cheese"), base);
        wishlist.updateWishlist(products, base); // the products' email details come with a refresh

        WishlistUtils.shareListByEmail();
        // Robolectric records the started activity instead of launching it.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the mail app's filter takes mailto, so the intent is addressed to it.
        assertEquals("org.sample.mail", mail.getPackage());
        assertArrayEquals(new String[] {"orders@market.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Market order", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is a heading, then one dashed block per item in list order: name with the
        // variant title in parentheses, the product key as SKU, the price, and "Quantity:1" with
        // no space.
        assertEquals("My wishlist\n\n"
                + "-----------------------------\nProduct: Orchard apples (Box of 24)\nSKU: apples\nPrice: £7.00\nQuantity:1\n"
                + "-----------------------------\nProduct: Farmhouse cheese\nSKU: cheese\nPrice: £4.50\nQuantity:1\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aProductIsSharedWithItsVariantsPriceAndStockAndItsImage() throws Exception {
        SharingRulesTest.installApps();
        Robolectric.buildActivity(Activity.class).setup();
        ShoppingUtils.shareProduct("apples", "large", products.getJSONObject("apples"), base);

        // shareProduct starts a chooser, and the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent notes = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Orchard apples", notes.getStringExtra(Intent.EXTRA_SUBJECT));
        // The lines are the name and maker, the description, the variant title with its price and
        // stock, and then the web address.
        assertEquals("Orchard apples From Hill Farm\nCrisp eating apples, picked this week.\nBox of 24 £7.00 (stock: 0)\n"
                + "https://market.example/apples", notes.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = notes.getParcelableExtra(Intent.EXTRA_STREAM);
        // The product image must be readable through the content resolver, byte for byte equal to
        // the stub file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image)) {
            assertArrayEquals(Files.readAllBytes(new File(FOLDER, "img/apples.png").toPath()), in.readAllBytes());
        }
    }
}
