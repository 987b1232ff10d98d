/*
 * Drives the Radio183797 screen against a running AudioService. The screen's list comes from a
 * playlist manager that loads, expands with the podcast feed and saves, with the feed served by a
 * local server. The tests play, pause, skip and stop through the on-screen controls, and change
 * the shuffle and repeat modes. They also share tracks and open track info for the live stream and
 * the remote file, including a cancelled fetch and a recreation while a dialog is up.
 */
package con.tube.video.download.play.download.mp.down;

import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.P;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.audioService;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio183797: an expandable playlist (asset, remote file, live stream, podcast feed) kept by its manager. */
@RunWith(RobolectricTestRunner.class)
public class Radio183797Test {
    /**
     * URL of the remote-file track. It keys the fake tags and appears in the shared text.
     */
    private static final String FILE = LocalServer.BASE + "/Radio183797/track2.mp3";

    private AudioService service;
    private ActivityController<Radio183797> controller;
    private Radio183797 screen;

    @Before
    public void startAudioService() {
        service = audioService();
    }

    /** Opens the screen while its podcast feed is served, so the manager's expand succeeds. */
    private void open() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/Radio183797/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED);
            controller = launch(Radio183797.class, service);
        }
        screen = controller.get();
    }

    @Test
    public void listsItsFeedThroughTheManagerAndRefreshes() throws Exception {
        open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The five rows are asset, remote file, live stream, then the feed's two episodes, with
        // Episode 2 last at index 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Live stream", rows(screen).get(2));
        assertEquals("Episode 2", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);
        assertEquals("Radio 183797", screen.getSupportActionBar().getTitle().toString());
        // The manager saved the expanded list under the screen's playlist file name.
        assertTrue(screen.getFileStreamPath("Radio183797_playlist.json").exists());
        // The ad container has no child views.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        MenuItem refresh = option(screen, R.id.refresh);
        // The refresh item has no action view while idle and gets one when clicked. The action
        // view goes away once the service has handled the new feed.
        assertNull(refresh.getActionView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        try (LocalServer server = new LocalServer()) {
            // Episode 2 is renamed to Episode 3 so the refreshed row can be told apart from the
            // first load.
            server.serve("/Radio183797/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED.replace("Episode 2", "Episode 3"));
            run(service);
        }
        assertNull(refresh.getActionView());
        assertEquals("Episode 3", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);
    }

    @Test
    public void aSavedPlaylistIsLoadedWithoutTheNetwork() throws Exception {
        // Uses the same id as the screen's own playlist, saved with one asset track and repeat
        // ALL_TRACKS before launch, with no server opened.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Radio183797/radio_playlist_357615_10265_183797", "Saved");
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFile(saved.expand(new String[] {"track1.wav"}, new String[] {"Saved track"}, new String[] {""},
                new String[] {"ASSET"}).build()).save(RuntimeEnvironment.getApplication(), "Radio183797_playlist.json");
        controller = launch(Radio183797.class, service);
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A single row shows that the saved file was used rather than the arrays or the feed.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Saved track", rows(screen).get(0));
        // The repeat mode stored in the file does not reach the service, which reports OFF.
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void rowsAndControlsPlayThroughAudioService() throws Exception {
        open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // run(service) follows each click so the service has acted before its state is checked.
        run(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Asset track", text(screen, R.id.track_title));
        // While playing, the play button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // After three seconds of main-looper time, the clock is expected to read 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden now and shown again after one
        // BlinkHelper.INTERVAL_MS.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());

        // Play and next are clicked back to back, and one run(service) covers both.
        screen.findViewById(R.id.play).performClick();
        screen.findViewById(R.id.next).performClick();
        run(service);
        assertEquals("Remote file", service.getCurrentItem().title);
        assertEquals("Remote file", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(service);
        assertEquals("Asset track", service.getCurrentItem().title);
        screen.findViewById(R.id.stop).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop leaves the track title as an empty string.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleRepeatAndShare() throws Exception {
        open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        run(service);
        // These menu items set the modes on the service's playlist and store them in the
        // AudioActivity preferences under PLAYLIST_MODE and REPEAT_MODE.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        // the indicators step on from the modes set: shuffle off, repeat to its next mode
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Stepping on from ALL_TRACKS gives OFF.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        // Sharing the current track gives its title only. Sharing row 1 from its menu adds the
        // remote file's URL after the title, which the asset's share does not have.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Asset track", shared(screen));
        rowMenu(screen, 1, "Share");
        assertEquals("Listening to Remote file " + FILE, shared(screen));
    }

    @Test
    public void trackInfoOfAStationAndTheCancelOfAFetch() throws Exception {
        open();
        try (LocalServer server = new LocalServer()) {
            // As the assertions below show, the comma-separated body is read as 3 listeners, 9
            // peak, 32 max, 5 unique, 128 kbps and the song title.
            server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
            rowMenu(screen, 2, "Track info");
            // The fetch is finished while the server is still open.
            finish(screen.trackInfoTask);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The station's title is followed by a blank line and then the current song.
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song", info(R.id.title_text));
        assertEquals(String.join(System.lineSeparator(), "Stream is online", "Listeners: 3 (5 unique)", "Peak listeners: 9",
                "Max listeners: 32", "Bitrate: 128 kbps"), info(R.id.shoutcast_text));
        // A stream shows no tag rows, so the artist row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // the file's fetch waits until the progress dialog is cancelled
        holdFetches();
        rowMenu(screen, 1, "Track info");
        assertNotNull(screen.trackInfoTask);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling clears both the task and the pending item. When the held fetch then runs,
        // nothing new is shown, and the latest dialog is still the cancelled progress one.
        progress.cancel();
        runFetches();
        assertNull(screen.trackInfoTask);
        assertNull(screen.trackInfoItem);
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStationWithoutStatusPageIsNotAskedTwice() throws Exception {
        open();
        // Nothing is served, so there is no status page. The second request starts no task and
        // shows the info dialog directly once the main looper runs.
        try (LocalServer server = new LocalServer()) {
            rowMenu(screen, 2, "Track info");
            finish(screen.trackInfoTask);
            ShadowDialog.getLatestDialog().dismiss();
            rowMenu(screen, 2, "Track info");
            assertNull(screen.trackInfoTask);
        }
        // The dialog is posted, so the looper has to run before it shows.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // With no status data, the title is just the station name and the status block is hidden.
        assertEquals("Live stream", info(R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Android shows the restored progress dialog again at once, before the manager has returned the list. */
    @Test
    public void recreationWhileAnAssetsInfoIsFetchedBeforeTheListIsBack() throws Exception {
        open();
        // The recreated dialog must end up showing the asset's title.
        recreateWhileTheFirstRowsInfoIsFetched(controller);
        assertEquals("Asset track", info(R.id.title_text));
    }

    @Test
    public void fileTagsSurviveRecreationAndUpGoesToTheLauncher() throws Exception {
        open();
        // The fake tags are keyed by the same URL that row 1 plays, with no headers, so the
        // retriever finds them for that row.
        DataSource file = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        rowMenu(screen, 1, "Track info");
        finish(screen.trackInfoTask);
        View tags = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Artist", info(R.id.artist_text));
        // Only tags that are present are shown: there is no year, and a file has no status block.
        // The description comes from the arrays.
        assertEquals(View.GONE, tags.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("An audio file on the web", info(R.id.description_text));

        // After recreation the info dialog is showing again with the same tags, and the list is
        // rebuilt with all five rows.
        controller.recreate();
        run(service);
        screen = controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Album", info(R.id.album_text));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Up is enabled, leads to LauncherActivity and finishes this screen.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
