/*
 * Checks the Intents that each sharing delegate builds for a reader page of the stub Atom feed:
 * email, Facebook, Twitter and generic text sharing. installApps registers four activities with
 * Robolectric's package manager, so each delegate picks its target app by intent filter as it
 * would on a device; it is public because the wishlist tests reuse it. The expected strings show
 * %title% and %url% in each format filled from the page's entry. Each test builds a ShareManager
 * before building delegate intents. The first test also names the link relation of the page image,
 * and that image is handed over as a content URI that another app can open.
 */
package com.altero.pugpig.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What each sharing service sends for a page of the sample Atom edition, with the apps below installed: page 2 has a
 * web address and an image link, page 1 only a title.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingRulesTest {

    /** Apps on the device, as the system's package manager knows them: what they accept to share. */
    public static void installApps() throws Exception {
        // The three apps that accept ACTION_SEND with text/plain are the three intents that
        // generic sharing yields.
        install("com.twitter.android", "com.twitter.composer.Composer", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        install("com.facebook.katana", "com.facebook.Share", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        install("org.sample.notes", "org.sample.notes.Note", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // The mail app only answers ACTION_SENDTO with the mailto scheme, so it is not among the
        // text/plain apps, and email sharing resolves to it alone.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        install("org.sample.mail", "org.sample.mail.Compose", mailto);
    }

    static void install(String app, String activity, IntentFilter filter) {
        ComponentName component = new ComponentName(app, activity);
        // The component is registered only when absent, and then the filter that intent queries
        // will match is attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The reader's page control at the page. */
    static PagedDocControlEx page(int pageNumber) {
        PagedDocControlEx control = new PagedDocControlEx(RuntimeEnvironment.getApplication());
        // The feed is read from disk by absolute path, because the stub path is relative to the
        // working directory.
        control.setDataSource((AtomFeedDataSource) new AtomFeedDataSource()
                .initWithPath(new File("stubs/content/editions/atom/content.xml").getAbsolutePath()));
        // Page numbers start at 0, so page(1) is the entry that has a web address and an image
        // link.
        control.setPageNumber(pageNumber);
        return control;
    }

    /**
     * Fails unless the service can share and builds exactly one intent, which it then returns.
     */
    static Intent only(DocumentSharingDelegate service) {
        assertTrue(service.canShare());
        List<Intent> intents = service.getIntents();
        assertEquals(1, intents.size());
        return intents.get(0);
    }

    static byte[] read(Uri uri) throws Exception {
        // Reads the URI through the content resolver, as a receiving app would; try-with-resources
        // closes the stream.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aPageWithAWebAddressGoesToEachServiceInItsFormatWithItsImage() throws Exception {
        installApps();
        PagedDocControlEx page = page(1);
        // The relation string chooses which of the entry's links is the image to attach; the
        // second test does not set it.
        new ShareManager("Share via").attachImageLinkWithRelation("http://opds-spec.org/image");

        EmailSharing email = new EmailSharing(page);
        email.setSubjectFormat("%title%");
        email.setBodyFormat("%title%\n\n%url%");
        Intent mail = only(email);
        assertEquals("org.sample.mail", mail.getComponent().getPackageName());
        assertEquals("Boats at dawn", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // %title% becomes the entry title "Boats at dawn" and %url% its web address, so the body
        // format "%title%\n\n%url%" yields the title, a blank line and then the address.
        assertEquals("Boats at dawn\n\nhttps://harbour.example/boats-at-dawn", mail.getStringExtra(Intent.EXTRA_TEXT));

        Uri image = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a fixed content URI rather than as a file path.
        assertEquals("content://uk.co.jalletro.pugpigmobile.filesharing/shared", image.toString());
        assertArrayEquals("another app reads the page's image", Files.readAllBytes(new File("stubs/content/editions/atom/img/boats.png").toPath()), read(image));

        // The Facebook delegate takes no format string and sends the web address alone.
        Intent facebook = only(new FacebookSharing(page));
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        assertEquals("https://harbour.example/boats-at-dawn", facebook.getStringExtra(Intent.EXTRA_TEXT));

        TwitterSharing twitterSharing = new TwitterSharing(page);
        twitterSharing.setTweetFormat("%title% %url%");
        Intent tweet = only(twitterSharing);
        assertEquals("Boats at dawn https://harbour.example/boats-at-dawn", tweet.getStringExtra(Intent.EXTRA_TEXT));
        // Twitter attaches the very same image URI as email.
        assertEquals(image, tweet.getParcelableExtra(Intent.EXTRA_STREAM));

        GenericSharing generic = new GenericSharing(page);
        generic.setSubjectFormat("%title%");
        generic.setTextFormat("%title% %url%");
        assertTrue(generic.canShare());
        List<Intent> any = generic.getIntents();
        // Twitter, Facebook and the notes app accept text/plain; the mail app's mailto filter does
        // not match.
        assertEquals("every app taking text", 3, any.size());
        for (Intent intent : any) {
            assertEquals("Boats at dawn", intent.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Boats at dawn https://harbour.example/boats-at-dawn", intent.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(image, intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void aPageWithOnlyATitleIsNotOfferedToFacebookAndHasNoImageUnlessASnapshotIsAsked() throws Exception {
        installApps();
        PagedDocControlEx page = page(0);

        // Page 0 has no web address, so Facebook sharing reports it cannot share.
        assertFalse("Facebook takes a link only", new FacebookSharing(page).canShare());

        new ShareManager("Share via");
        EmailSharing email = new EmailSharing(page);
        email.setSubjectFormat("%title%");
        email.setBodyFormat("%title%");
        Intent mail = only(email);
        assertEquals("Harbour opens for the season", mail.getStringExtra(Intent.EXTRA_TEXT));
        // With no image relation set, the mail has no stream extra.
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
