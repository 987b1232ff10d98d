/*
 * Robolectric tests drive the Radio63378 activity through its playlist, transport buttons, options
 * menu, row menus and dialogs, with one AudioService per test and a LocalServer answering the feed
 * and station-status requests. Each test launches through open(), which serves a two-episode feed
 * only while the activity starts. Any later step therefore works from the expansion saved at
 * launch, unless the test serves the feed again. After a click that reaches the service, the test
 * calls run(service) before it checks the service's state or the screen.
 */
package con.tube.video.download.play.download.mp.down;

import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.P;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.audioService;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.feed;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.finish;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.holdFetches;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.info;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.launch;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.option;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.recreateWhileTheFirstRowsInfoIsFetched;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.rowMenu;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.rows;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.run;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.runFetches;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.shared;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio63378: an expandable playlist (asset, remote file, live stream and a podcast feed) that its
 * manager expands, saves and loads. The screen is tall enough to lay out every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Radio63378Test {
    /**
     * URL of the remote-file row. It is the key the metadata shadow is given, and it is the tail
     * of the expected share text.
     */
    private static final String FILE = LocalServer.BASE + "/Radio63378/track2.mp3";

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own service
     * and no playback or mode state carries over.
     */
    private final AudioService service = audioService();

    /**
     * The caller must close the returned server. The playlist then holds its three fixed rows plus
     * one row per episode: 2 episodes give 5 rows, 3 give 6.
     */
    private static LocalServer feedServer(int episodes) throws IOException {
        return new LocalServer().serve("/Radio63378/feed.xml", "application/rss+xml", feed("Radio63378", episodes));
    }

    /**
     * The try-with-resources block closes the server as soon as launch returns. The feed is
     * therefore reachable only during start-up, and tests that need it later serve it again.
     */
    private ActivityController<Radio63378> open() throws IOException {
        try (LocalServer server = feedServer(2)) {
            return launch(Radio63378.class, service);
        }
    }

    @Test
    public void expandsItsPlaylistThenLoadsItAndRefreshes() throws Exception {
        // The h800dp qualifier lays out all five rows, so getChildCount here equals the adapter's
        // item count.
        Radio63378 screen = open().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // the feed's entry is replaced by its episodes
        assertEquals(5, list.getChildCount());
        // Row order after expansion is 0 asset, 1 remote file, 2 live stream, 3 and 4 the
        // episodes.
        assertEquals("Live stream", rows(screen).get(2));
        assertEquals("Episode 2", rows(screen).get(4));

        // the expanded list was saved: another start loads it without the feed's host
        Radio63378 again = Robolectric.buildActivity(Radio63378.class).setup().get();
        // The second activity's adapter is counted only after run(service), because the list
        // reaches it through the service. The count of 5 shows the saved expansion was loaded with
        // the feed server already closed.
        run(service);
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());

        MenuItem refresh = option(screen, R.id.refresh);
        // The refresh item has no action view while idle. The spinner exists only as that action
        // view while a refresh is running.
        assertNull(refresh.getActionView());
        // This time three episodes are served. Growth from 5 to 6 items proves the refresh fetched
        // the feed again instead of reusing the saved list.
        try (LocalServer server = feedServer(3)) {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // the spinner runs until the manager has expanded the list again
            assertNotNull(refresh.getActionView());
            run(service);
        }
        // The spinner is removed only after run(service), once the re-expanded list has arrived.
        assertNull(refresh.getActionView());
        // Worked count: 3 fixed rows plus 3 episodes gives 6.
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void playsThroughAudioService() throws Exception {
        Radio63378 screen = open().get();
        View play = screen.findViewById(R.id.play);
        View time = screen.findViewById(R.id.time_current);
        // a fresh launch starts the first track
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Playback starts on its own, so the first row, the asset, is already the current track
        // when launch returns.
        assertEquals("Asset track", text(screen, R.id.track_title));
        // the title's marquee runs though nothing selects or focuses it
        assertTrue(screen.findViewById(R.id.track_title).isFocused());
        // While playing, the play button is GONE rather than INVISIBLE, so the pause button takes
        // its place.
        assertEquals(View.GONE, play.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        // When paused, the clock blinks. It is hidden right after the pause and visible again
        // after 500 ms of main-looper time.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        play.performClick();
        run(service);
        // the clock reads the position once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three seconds of looper idle the clock shows "0:02".
        assertEquals("0:02", text(screen, R.id.time_current));
        screen.findViewById(R.id.next).performClick();
        run(service);
        // From the asset, next moves to row 1, the remote file; prev then returns to the asset.
        assertEquals("Remote file", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(service);
        assertEquals("Asset track", service.getCurrentItem().title);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(4).performClick();
        // Tapping child 4, the second episode, plays it. The child exists only because the tall
        // screen lays out all rows.
        run(service);
        assertEquals("Episode 2", text(screen, R.id.track_title));

        screen.findViewById(R.id.stop).performClick();
        run(service);
        // Stop clears the title, resets the clock to "0:00" and shows play again.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void setsShuffleAndRepeatFromTheOptionsMenu() throws Exception {
        Radio63378 screen = open().get();
        // The menu items set exact modes, unlike the indicators below, which step from the current
        // mode.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        // The modes are stored by enum name under PLAYLIST_MODE and REPEAT_MODE in the preference
        // file named P plus "AudioActivity".
        SharedPreferences prefs = screen.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // the indicators step on from the modes set: shuffle off, repeat to its next mode
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Worked step: the shuffle indicator turns SHUFFLE into SEQUENTIAL, and the repeat
        // indicator turns ONE_TRACK into ALL_TRACKS.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    /** A row's share text names the artist before the album, as the other screens do. */
    @Test
    public void sharesThePlayingTrackAndARow() throws Exception {
        Radio63378 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing the playing asset gives only its title, with no URL.
        assertEquals("Listening to Asset track", shared(screen));
        // The tags are set on the playlist's own item for row 1. This shows the row's share text
        // is built from the item's fields at the time of sharing.
        AudioItem item = service.getPlaylist().getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "1999";
        rowMenu(screen, 1, "Share");
        // Expected form: title, then artist, album and year in brackets in that order, then the
        // row's URL.
        assertEquals("Listening to Remote file (Artist, Album, 1999) " + FILE, shared(screen));
    }

    @Test
    public void showsStationStatsOfALiveStreamAndCancels() throws Exception {
        Radio63378 screen = open().get();
        // This server serves only /7.html, the status page read for the live stream.
        try (LocalServer server = new LocalServer()) {
            // Traced from the assertions below, the fields read as listeners 3, online flag 0,
            // peak 9, max 32, unique 5 and bitrate 128; the empty last field adds nothing to the
            // title.
            server.serve("/7.html", "text/html", "<html><body>3,0,9,32,5,128,</body></html>");
            rowMenu(screen, 2, "Track info");
            // A progress dialog is shown while the task is still fetching.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            finish(screen.trackInfoTask);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live stream", info(R.id.title_text));
        // A flag of 0 gives "offline"; unique listeners appear in brackets after the listener
        // count.
        assertEquals("Stream is offline\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled after OK so the dismissal handling runs before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);

        // Fetches are held so that the cancel below happens before the task can finish.
        holdFetches();
        rowMenu(screen, 2, "Track info");
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        runFetches();
        // Cancelling the progress dialog cancels the task and clears the pending item. Dialog 3,
        // the progress dialog, is no longer registered.
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackItem);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void showsTagsOfAFile() throws Exception {
        Radio63378 screen = open().get();
        // The shadow finds metadata by DataSource, so the source is built from FILE with empty
        // headers to match the request for that row.
        DataSource file = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        rowMenu(screen, 1, "Track info");
        finish(screen.trackInfoTask);
        assertEquals("Remote file", info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        // No album tag was added, so the album field reads null.
        assertNull(info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        assertEquals("An audio file on the web", info(R.id.description_text));
        // The progress dialog, id 3, is gone once the tags are shown.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** Robolectric keeps no managed dialogs across recreation, so the test re-shows the info dialog as Android does. */
    @Test
    public void keepsTrackInfoAndTheBadStatusPageAcrossRecreation() throws Exception {
        // The controller is kept so the same activity can be recreated.
        ActivityController<Radio63378> controller = open();
        // the stream's host has no status page
        try (LocalServer server = feedServer(2)) {
            rowMenu(controller.get(), 2, "Track info");
            finish(controller.get().trackInfoTask);
            // Two seconds of idle move the first track's position past 2000 ms, which is checked
            // after recreation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The old list is captured before recreate so its adapter can be checked once its
            // window is gone.
            RecyclerView oldList = controller.get().findViewById(R.id.recycler);
            controller.recreate();
            run(service);
            // the old list let go of its adapter with its window
            assertNull(oldList.getAdapter());
        }
        Radio63378 screen = controller.get();
        // The recreated screen again holds 5 items.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // showDialog(2) reopens the info dialog, the way Android would reshow a managed dialog.
        screen.showDialog(2);
        assertEquals("Live stream", info(R.id.title_text));
        // the first track plays on rather than starting again
        assertTrue(service.getCurrentPosition() >= 2000);

        // the stream is not asked again
        rowMenu(screen, 2, "Track info");
        // Asking for the stream's info again starts no task, because lastBadHtml still holds the
        // URL whose status page failed.
        assertNull(screen.trackInfoTask);
        assertEquals(LocalServer.BASE + "/stream", screen.lastBadHtml);
    }

    /** Android shows the restored progress dialog again at once, before the manager has returned the list. */
    @Test
    public void recreationWhileAnAssetsInfoIsFetchedBeforeTheListIsBack() throws Exception {
        // The shared helper handles the recreation while the asset's info is being fetched. The
        // info dialog that follows must name the asset.
        recreateWhileTheFirstRowsInfoIsFetched(open());
        assertEquals("Asset track", info(R.id.title_text));
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        Radio63378 screen = open().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // The up intent must carry FLAG_ACTIVITY_CLEAR_TOP, tested as a bit of the flags, and the
        // screen must be finishing.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
