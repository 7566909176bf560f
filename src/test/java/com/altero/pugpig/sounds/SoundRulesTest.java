/*
 * Checks SoundPlayerControl bound to a page control over the Market Day feed. It covers the tracks
 * built from the pages' audio enclosures, the highlight on rows of the page being read, a locked
 * icon for pages the reader may not open, and moving to the next track after one fails to open.
 * player() puts a page control on an Activity's screen, gives it the feed, and then binds a new
 * player to it; the control is kept in a field so tests can change the page. Rows are drawn
 * through the list's own adapter, and playback runs on Robolectric's ShadowMediaPlayer, whose
 * per-source setup is registered before play.
 */
package com.altero.pugpig.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.altero.pugpig.app.Host;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.Dictionary;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio player's rules over the Market Day sample edition: tracks from the pages' audio enclosures, the rows of the
 * page being read, locked tracks, and a track that cannot be opened shown as failed while the next one plays.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundRulesTest {
    static final File FEED = new File("stubs/content/editions/market/content.xml");

    PagedDocControlEx control;

    SoundPlayerControl player() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        control = new PagedDocControlEx(screen);
        screen.setContentView(control);
        control.setDataSource((AtomFeedDataSource) new AtomFeedDataSource().initWithPath(FEED.getAbsolutePath()));
        SoundPlayerControl player = new SoundPlayerControl(screen);
        player.initWithPageControl(control);
        return player;
    }

    static ListAdapter rows(SoundPlayerControl player) {
        // The player's list adapter supplies both the track dictionaries and the row views.
        return ((ListView) Host.find(player, ListView.class)).getAdapter();
    }

    static int rowIcon(SoundPlayerControl player, int row) {
        View cell = rows(player).getView(row, null, (ViewGroup) Host.find(player, ListView.class));
        // Builds a fresh row view, finds its playback image by tag, and returns the resource id
        // that image's drawable was created from.
        return shadowOf(((ImageView) cell.findViewWithTag(SoundPlayerControl.playbackImageTag)).getDrawable()).getCreatedFromResId();
    }

    static int background(SoundPlayerControl player, int row) {
        // The row background is cast to ColorDrawable, so any other kind of drawable fails the
        // cast.
        return ((ColorDrawable) rows(player).getView(row, null, (ViewGroup) Host.find(player, ListView.class)).getBackground()).getColor();
    }

    static void runUntil(BooleanSupplier condition) throws Exception {
        // Tries up to 250 times, 20 ms apart (about 5 seconds), idling the main looper each time
        // so posted callbacks run; the final assert fails if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eachPagesAudioEnclosuresAreItsTracks() {
        SoundPlayerControl player = player();
        // The feed has two audio enclosures, one on page 0 and one on page 1.
        assertEquals(2, player.numberOfTracks());
        Dictionary first = (Dictionary) rows(player).getItem(0);
        assertEquals("Market bells", first.objectForKey("title"));
        assertEquals("Town Band", first.objectForKey("artist"));
        // href is a URL resolved against the feed's folder, so only its path is compared with the
        // file's absolute path.
        assertEquals(new File(FEED.getParentFile(), "audio/bells.wav").getAbsolutePath(), ((java.net.URL) first.objectForKey("href")).getPath());
        assertEquals(0, first.objectForKey("pageNumber"));
        assertEquals(1, ((Dictionary) rows(player).getItem(1)).objectForKey("pageNumber"));
        assertTrue(player.pageNumberHasTracks(1));

        // the rows of the page being read are highlighted
        control.setPageNumber(1);
        // With page 1 being read, its row gets the highlight colour and the row for page 0 stays
        // white.
        assertEquals(Color.WHITE, background(player, 0));
        assertEquals(Color.argb(255, 248, 237, 196), background(player, 1));

        // The provider denies only page 1, so only that page's track is locked.
        player.setPermissionsProvider(pageNumber -> pageNumber != 1);
        assertEquals("a track of a page the reader may not open is locked", R.drawable.locked, rowIcon(player, 1));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsMarkedAndTheNextPlays() throws Exception {
        SoundPlayerControl player = player();
        // the host's part: the first file cannot be opened by the media player; the second plays for 400 ms
        String tracks = new File(FEED.getParentFile(), "audio").toURI().toURL().toString();
        ShadowMediaPlayer.addException(DataSource.toDataSource(tracks + "bells.wav"), new IOException("unreadable"));
        // MediaInfo(400, 0) gives chimes.wav a duration of 400 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tracks + "chimes.wav"), new ShadowMediaPlayer.MediaInfo(400, 0));

        player.playButtonClick();
        // Track 1 playing shows the player moved past the failed track 0 without being asked.
        runUntil(() -> player.trackNumber() == 1 && player.playing());
        assertEquals(R.drawable.error, rowIcon(player, 0));
    }
}
