/*
 * Robolectric tests for the Radio63381 screen, run against an AudioService from audioService() and
 * a LocalServer that serves a two-episode feed before each test and is closed after it. Each test
 * launches the screen through launch, then acts through menu items, row taps, row menus and the
 * control buttons. It checks the service's playback state, the listed rows, the shared text and
 * the track info dialog. Some tests serve a longer feed on the same path partway through, so that
 * a refresh or a relaunch shows whether the feed was read again. JUnit builds a new instance for
 * every test, so the service and server fields are never shared between tests.
 */
package con.tube.video.download.play.download.mp.down;

import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.P;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.audioService;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.closeInfo;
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

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio63381 (written after Radio63382): a playlist with a podcast feed, so its manager loads and
 * expands it and the refresh action shows; a fresh launch plays the first track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Radio63381Test {
    /**
     * URL of the first feed episode. It keys the fake tags given to ShadowMediaMetadataRetriever,
     * which match on the data source, so the empty header map is part of the key.
     */
    private static final String EPISODE = LocalServer.BASE + "/Radio63381/ep1.mp3";

    /**
     * The same service goes to every launch in a test, so a second launch (as in the last test)
     * finds the state the first one left.
     */
    private final AudioService service = audioService();
    private LocalServer server;

    @Before
    public void serveTheFeed() throws Exception {
        // serve returns the server, so the assignment chains. A later serve on the same path
        // replaces the feed body, which the refresh and save tests rely on.
        server = new LocalServer().serve("/Radio63381/feed.xml", "application/rss+xml", feed("Radio63381", 2));
    }

    @After
    public void stopServing() {
        server.close();
    }

    @Test
    public void opensFromTheLauncherExpandsItsFeedAndPlaysTheFirstTrack() {
        // launch returns an ActivityController; get() gives the launched activity.
        Radio63381 screen = launch(Radio63381.class, service).get();

        assertEquals("Radio 63381", screen.getSupportActionBar().getTitle().toString());
        // The three rows from the screen's own playlist come first, then the two feed episodes, so
        // the feed is expanded onto the end of the list.
        assertEquals(List.of("Asset track", "Remote file", "Live stream", "Episode 1", "Episode 2"), rows(screen));
        // The expanded list is written to this file in the app's files directory.
        assertTrue(screen.getFileStreamPath("Radio63381_playlist.json").exists());
        // A null action view means the refresh spinner is not showing; the next test sees it
        // non-null while a refresh is pending.
        assertNull(option(screen, R.id.refresh).getActionView());
        assertEquals("Asset track", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Asset track", text(screen, R.id.track_title));
    }

    @Test
    public void refreshSpinsWhileTheFeedIsExpandedAgain() {
        Radio63381 screen = launch(Radio63381.class, service).get();
        // A three-episode feed is served before the refresh, so a sixth row proves the feed was
        // read again.
        server.serve("/Radio63381/feed.xml", "application/rss+xml", feed("Radio63381", 3));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before run(service), while the expansion is still pending.
        assertNotNull(option(screen, R.id.refresh).getActionView());
        run(service);

        assertNull(option(screen, R.id.refresh).getActionView());
        // Index 5 is the sixth row: the three fixed rows, then Episodes 1, 2 and 3 at indices 3, 4
        // and 5.
        assertEquals("Episode 3", rows(screen).get(5));
    }

    @Test
    public void rowsAndControlsDriveTheServiceAndShowItsState() {
        Radio63381 screen = launch(Radio63381.class, service).get();
        View time = screen.findViewById(R.id.time_current);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(3).performClick();
        run(service);
        // After 1.5 s the clock shows whole seconds, so 1500 ms reads as 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Episode 1", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Right after pausing, the elapsed time is hidden. Idling another 500 ms shows it again,
        // so the paused clock blinks.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        run(service);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Sequential order: prev from Episode 1 (row 3) lands on Live stream (row 2), and next
        // returns to Episode 1.
        screen.findViewById(R.id.prev).performClick();
        run(service);
        assertEquals("Live stream", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        run(service);
        assertEquals("Episode 1", service.getCurrentItem().title);
        screen.findViewById(R.id.stop).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stopping clears the title to an empty string rather than keeping the last track.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void optionsMenuShufflesRepeatsAndSharesAsDoesARowMenu() {
        Radio63381 screen = launch(Radio63381.class, service).get();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // The repeat mode is stored by enum name under REPEAT_MODE in the AudioActivity
        // preferences (mode 0 is private), so it outlives the screen.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        // the indicators step on from the modes set: shuffle off, repeat to its next mode
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        // With the Radio68226 test, this gives the repeat cycle: ALL_TRACKS steps to OFF, and
        // ONE_TRACK steps to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.share);
        // The options menu shares the current item. An asset shares only its title, while the
        // remote row from a row menu adds its URL.
        assertEquals("Listening to Asset track", shared(screen));
        rowMenu(screen, 1, "Share");
        assertEquals("Listening to Remote file " + LocalServer.BASE + "/Radio63381/track2.mp3", shared(screen));
    }

    @Test
    public void trackInfoShowsTheStationStatusAndAFilesTags() throws Exception {
        Radio63381 screen = launch(Radio63381.class, service).get();
        // The stream row's status page is a comma list. Per the asserts it reads 4 listeners,
        // status 1 meaning online, a peak of 7, a maximum of 16, 6 unique listeners, 64 kbps and
        // the song.
        server.serve("/7.html", "text/html", "<html><body>4,1,7,16,6,64,Song</body></html>");
        rowMenu(screen, 2, "Track info");
        finish(screen.trackInfoTask);
        // The stream title, a blank line, then the song named on the status page.
        assertEquals("Live stream\n\nSong", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 4 (6 unique)\nPeak listeners: 7\nMax listeners: 16\nBitrate: 64 kbps",
                info(R.id.shoutcast_text));
        closeInfo(screen);

        // Registered before the request, so the retriever returns the artist when the screen opens
        // the episode.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        rowMenu(screen, 3, "Track info");
        finish(screen.trackInfoTask);
        assertEquals("Episode 1", info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        // A file gets no station block; pendingTrackItem is cleared once the task has finished.
        assertNull(info(R.id.shoutcast_text));
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void aStationThatIsNotShoutcastIsNotAskedAgain() throws Exception {
        Radio63381 screen = launch(Radio63381.class, service).get();
        // This page has no status list, so the stream URL is kept in lastBadHtml and a second
        // request starts no task.
        server.serve("/7.html", "text/html", "<html><body>It works!</body></html>");
        rowMenu(screen, 2, "Track info");
        finish(screen.trackInfoTask);
        closeInfo(screen);
        rowMenu(screen, 2, "Track info");
        assertNull(screen.trackInfoTask);
        assertEquals(LocalServer.BASE + "/stream", screen.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetchAndNothingToFetchSaysSo() {
        Radio63381 screen = launch(Radio63381.class, service).get();
        // the fetch waits until the dialog is cancelled
        holdFetches();
        rowMenu(screen, 3, "Track info");
        TrackInfoTask task = screen.trackInfoTask;
        // Cancelling the progress dialog while the fetch is held; runFetches then lets the held
        // work go on.
        ShadowDialog.getLatestDialog().cancel();
        runFetches();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackItem);
        assertFalse(screen.showingTrackInfo);

        // Dialog 3 is the progress dialog. With no pending item it is removed again and a toast is
        // shown instead.
        screen.showDialog(3);
        run(service);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /** Android shows the restored progress dialog again at once, before the manager has returned the list. */
    @Test
    public void recreationWhileAnAssetsInfoIsFetchedBeforeTheListIsBack() throws Exception {
        // The helper recreates the screen while row 0's info is being fetched; the asset's title
        // must still reach the info dialog.
        recreateWhileTheFirstRowsInfoIsFetched(launch(Radio63381.class, service));
        assertEquals("Asset track", info(R.id.title_text));
    }

    @Test
    public void recreationKeepsTheTrackAndTheInfoDialogAndUpGoesToTheLauncher() throws Exception {
        ActivityController<Radio63381> controller = launch(Radio63381.class, service);
        // The info dialog is fully shown before recreation, so showingTrackInfo has to survive it.
        rowMenu(controller.get(), 0, "Track info");
        finish(controller.get().trackInfoTask);
        controller.recreate();
        run(service);
        Radio63381 screen = controller.get();

        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2); // as Android reopens a managed dialog, which Robolectric does not
        assertEquals("Asset track", info(R.id.title_text));
        // The description comes from the playlist item, not from the file.
        assertEquals("A bundled sound", info(R.id.description_text));
        assertEquals(5, rows(screen).size());
        assertEquals("Asset track", text(screen, R.id.track_title));
        // After recreation the contentAdLayout container holds no child views.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        // Up starts LauncherActivity explicitly.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void stopSavesThePlaylistWhichTheNextLaunchLoads() {
        ActivityController<Radio63381> controller = launch(Radio63381.class, service);
        // A three-episode feed is served before stopping, so the relaunch can show whether the
        // feed is read again.
        server.serve("/Radio63381/feed.xml", "application/rss+xml", feed("Radio63381", 3));
        controller.pause().stop();
        // Stopping asks the playlist manager service to save, through an action built from P and
        // the screen's name.
        assertEquals(P + "Radio63381.PlaylistManager.action.SAVE", shadowOf(controller.get()).peekNextStartedService().getAction());
        run(service);
        controller.destroy();

        // Still five rows: the relaunch loads the saved list instead of expanding the newer
        // three-episode feed.
        assertEquals(5, rows(launch(Radio63381.class, service).get()).size());
    }
}
