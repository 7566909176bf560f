/*
 * Drives downloads through the launched app against a local content server. The server holds a
 * per-test copy of the sample content, so tests can rename or rewrite served files. start copies
 * the tree, starts the server, points the app's feed list at it and launches the app. stop shuts
 * the server after every test, so every test must call start first, or server is still null there.
 * Results are observed through document states, cache file paths resolved from each document's
 * source URL, and the storefront's cell buttons.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.util.NotificationCenter;

import contentserver.ContentServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules downloads rest on, each from the launcher's storefront: a failed asset and its retry, archive and
 * auto-archive, garbage collection, the catalogue refresh on return to the app, and downloaded editions read back
 * from disk.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Set by start and shut down in stop after each test.
     */
    private ContentServer server;
    private final Host host = new Host();

    /** Serves a copy of the sample content (so a test may change what the server has) and starts the app. */
    private File start() throws Exception {
        // Copies every file and directory under stubs/content into a fresh temporary directory,
        // keeping relative paths. Files.walk visits a directory before its contents, so each
        // target directory exists before its files are copied.
        File root = Files.createTempDirectory("content").toFile();
        try (Stream<Path> files = Files.walk(new File("stubs/content").toPath())) {
            // The stream is used through a method reference cast to Iterable so a plain for loop
            // can run it and let copy's IOException propagate out of start.
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = root.toPath().resolve(new File("stubs/content").toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        // Port 0 is passed, and the actual port is read back with port() to build the feed URL.
        server = ContentServer.start(root, 0);
        Host.useFeeds(Host.feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
        host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
        return root;
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Returns the storefront cell button for a title, or null while no such cell exists. The
     * runUntil conditions below wait on that.
     */
    private Button button(String title) {
        return (Button) host.cellButton(title);
    }

    @Test
    public void aFailedAssetFailsTheDownloadAndARetryCompletesIt() throws Exception {
        File root = start();
        File asset = new File(root, "editions/atom/img/boats.png");
        File away = new File(root, "boats.png");
        // Moving one image out of the served tree makes that asset's fetch fail.
        assertTrue(asset.renameTo(away));

        assertTrue(host.runUntil(() -> button("The Harbour Weekly") != null, 20000));
        button("The Harbour Weekly").performClick();
        Document document = DocumentManager.sharedManager().documentWithUuid("com.sample.atom");
        // The failure is only complete once the failed flag is set and the state is back at 0.
        assertTrue(host.runUntil(() -> document.downloadFailed() && document.state() == 0, 20000));
        assertEquals("download error", -2, document.downloadFailureCause());
        assertNotNull("the failure is shown", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Download", button("The Harbour Weekly").getText().toString());

        // With the image restored, a second download succeeds. previousDownloadFailed keeps the
        // earlier failure, while downloadFailed is cleared, and the image is now in the cache.
        assertTrue(away.renameTo(asset));
        host.download("The Harbour Weekly");
        assertTrue(document.previousDownloadFailed());
        assertFalse(document.downloadFailed());
        assertTrue(new File(document.cache().filePathForURL(new URL(document.sourceURL(), "img/boats.png"))).isFile());
    }

    @Test
    public void aPageManifestIsFetchedUnderTheNameThePageGives() throws Exception {
        File root = start();
        File pages = new File(root, "editions/manifest");
        // The manifest is renamed with a capital P and page2.html is rewritten to name it. The
        // test then checks that the cached file has exactly the casing the page gives.
        assertTrue(new File(pages, "page2.manifest").renameTo(new File(pages, "Page2.manifest")));
        Path page = pages.toPath().resolve("page2.html");
        Files.writeString(page, Files.readString(page).replace("manifest=\"page2.manifest\"", "manifest=\"Page2.manifest\""));

        Document document = host.download("Garden Notes");
        assertTrue(new File(document.cache().filePathForURL(new URL(document.sourceURL(), "Page2.manifest"))).isFile());
    }

    @Test
    public void archiveReturnsTheEditionToNotDownloadedAndRemovesItsFiles() throws Exception {
        start();
        Document document = host.download("Weather Extra");
        File page = new File(document.cache().filePathForURL(document.sourceURL()));
        assertTrue(page.isFile());

        // confirmArchive returns its dialog. Clicking the positive button runs the archive
        // callback, which finishes asynchronously, hence the wait for state 0.
        AlertDialog dialog = (AlertDialog) PPDocumentUtils.confirmArchive(document, () -> PPDocumentUtils.archive(document));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> document.state() == 0, 10000));
        assertFalse(page.exists());
        assertNull(PPDocumentUtils.dataSource(document));
        assertEquals("Download", button("Weather Extra").getText().toString());
    }

    @Test
    public void autoArchiveClearsEditionsNotUsedWithinTheSetDuration() throws Exception {
        start();
        Document document = host.download("Kitchen Table");
        // Backdates the last download by three days. A duration of 4 then keeps the edition in
        // state 5, while a duration of 2 clears it.
        document.lastDownloadedDate = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        appDelegate.setAutoArchiveDuration(4);
        appDelegate.clearOldEditions();
        assertEquals("used within 4 days", 5, document.state());
        appDelegate.setAutoArchiveDuration(2);
        appDelegate.clearOldEditions();
        assertTrue(host.runUntil(() -> document.state() == 0, 10000));
    }

    @Test
    public void garbageCollectionKeepsReferencedFilesAndDropsTheRest() throws Exception {
        start();
        Document document = host.download("Lighthouse News");
        File stray = new File(document.cache().filePathForURL(new URL(document.sourceURL(), "old.png")));
        // A file the edition does not reference is written into its cache. Posting the
        // download-succeeded notification then collects it, while the referenced files listed
        // below stay.
        Files.write(stray.toPath(), new byte[] {1});

        NotificationCenter.postNotification(Document.DownloadDidSucceedNotification, document);
        assertTrue(host.runUntil(() -> !stray.exists(), 10000));
        for (String kept : new String[] {"content.xml", "page1.html", "page1.manifest", "style.css"}) {
            assertTrue(kept, new File(document.cache().filePathForURL(new URL(document.sourceURL(), kept))).isFile());
        }
    }

    @Test
    public void theCatalogueIsRefreshedOnReturnToTheApp() throws Exception {
        File root = start();
        assertTrue(host.runUntil(() -> button("Garden Notes") != null, 20000));

        File opds = new File(root, "opds.xml");
        String feed = Files.readString(opds.toPath());
        // Changing the manifest edition's id and title in the served feed means the next refresh
        // drops the old id and shows a card with the new title.
        Files.writeString(opds.toPath(), feed.replace("<id>com.sample.manifest</id>", "<id>com.sample.manifest2</id>")
                .replace("<title>Garden Notes</title>", "<title>Garden Notes, Spring</title>"));
        // A while later (the first load has long finished), the user leaves the app and comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        host.leaveAndReturn();
        assertTrue(host.runUntil(() -> button("Garden Notes, Spring") != null && button("Garden Notes") == null, 20000));
        assertNull(DocumentManager.sharedManager().documentWithUuid("com.sample.manifest"));
    }

    @Test
    public void downloadedEditionsAreReadBackFromDiskAtTheNextStart() throws Exception {
        start();
        host.download("Night Trains");

        // The next start's document manager reads the saved documents
        DocumentManager next = (DocumentManager) new DocumentManager().init();
        // com.sample.epub, downloaded above, is read back in state 5 with its two pages available
        // from disk. com.sample.paid was never downloaded and reads back as 0.
        Document restored = next.documentWithUuid("com.sample.epub");
        assertEquals(5, restored.state());
        assertEquals(2, restored.dataSource().numberOfPages());
        assertEquals(0, next.documentWithUuid("com.sample.paid").state());
    }
}
