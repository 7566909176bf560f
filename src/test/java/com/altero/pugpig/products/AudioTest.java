/*
 * Launches the app, downloads and opens an edition, tells Robolectric's media player how long each
 * track lasts, then opens the sound player from the reader and checks that its tracks play in
 * order. playerKnowsDurations must run after the edition is open, because it reads the edition's
 * cache address. The player is found through the reader's window, and play is tapped on the
 * player's own toolbar. The content server is stopped in finally, so a failed assertion does not
 * leave it running.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.URLUtils;

import contentserver.ContentServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 10 from the launcher: the audio icon of the downloaded Market Day edition shows the player with the edition's
 * two tracks; play starts the first and the second follows when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * The host's part: the media player knows how long each of the edition's tracks (8 kHz, 8-bit mono WAV files, in
     * the edition's cache once downloaded) plays, as a device would from the file.
     */
    static void playerKnowsDurations(Document edition) {
        // Each path serves twice: relative to the edition's source it is the address the player is
        // given, and under the stub content folder it is the file on disk.
        for (String track : new String[] {"audio/bells.wav", "audio/chimes.wav"}) {
            // A WAV header is 44 bytes, and at 8000 one-byte samples a second each millisecond is
            // 8 bytes. So a 2,444-byte file gives (2444 - 44) / 8 = 300 ms.
            long millis = (new File("stubs/content/editions/market/" + track).length() - 44) / 8;
            // The key must be the same cached address the player is handed. Otherwise the shadow
            // finds no info for that data source and the track has no duration.
            String cached = URLUtils.URLWithString(track, edition.cache().cacheURLForURL(edition.sourceURL())).toString();
            // MediaInfo takes the duration and a preparation delay, here zero, so the track is
            // ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
        }
    }

    /** Taps the toolbar's icon, as a user would. */
    static void tap(PPToolbar toolbar, String name) {
        // Matches on the content description, not the title, the same way GalleryTest.icon does
        // for the reader's toolbar.
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (name.contentEquals(menu.getItem(i).getContentDescription())) {
                // A flags value of 0 runs the item's action as a plain tap would. The loop stops
                // at the first match.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        // Fails the test with the missing icon's name rather than doing nothing.
        throw new AssertionError("no " + name + " icon");
    }

    @Test
    public void playPlaysTheFirstTrackAndTheNextFollows() throws Exception {
        // The returned server is already running and is stopped in finally.
        ContentServer server = Host.serveSamples();
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));
            DocumentViewController reader = ShoppingTest.read(host, "Market Day", 0);
            playerKnowsDurations(DocumentManager.sharedManager().currentlyReadingDocument());

            GalleryTest.tapIcon(reader, "audio");
            // The result of this wait is not asserted. If the player never appears, the lookup
            // below is null and the next call fails.
            host.runUntil(() -> Host.find(reader.getWindow().getDecorView(), SoundPlayerControl.class) != null, 2000);
            SoundPlayerControl player = (SoundPlayerControl) Host.find(reader.getWindow().getDecorView(), SoundPlayerControl.class);
            assertEquals(2, player.numberOfTracks());

            // The play icon is on the sound player's own toolbar (soundsToolbar), not on the
            // reader's document toolbar that tapIcon searches.
            tap((PPToolbar) reader.findViewById(com.altero.pugpig.products.lib.R.id.soundsToolbar), "mediaplay");
            assertTrue(host.runUntil(() -> player.playing(), 5000));
            assertEquals("Market bells", player.currentTrackTitle());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the first track plays to its end
            // Track numbers count from zero, so 1 is the second track.
            assertTrue(host.runUntil(() -> player.trackNumber() == 1 && player.playing(), 5000));
            assertEquals("Closing chimes", player.currentTrackTitle());
        } finally {
            server.stop();
        }
    }
}
