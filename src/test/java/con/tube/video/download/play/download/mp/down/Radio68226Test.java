/*
 * Robolectric tests for the Radio68226 screen, which adds feed episodes after its three fixed rows
 * but starts no track when opened. Each test has a fresh AudioService and a LocalServer that
 * serves a two-episode feed. The playlist manager keeps a STATUS entry in its own preferences,
 * which tests read after a save and preset before a launch to control whether the feed is
 * expanded. A saved playlist file written before launch replaces the screen's own list. Track info
 * runs through metadataTask and pendingTrackInfo, and a page without station status is remembered
 * in lastBadHtml so it is not fetched again.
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

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio68226: a playlist with a podcast feed, so its manager loads and expands it and the refresh action
 * shows; it starts nothing on opening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Radio68226Test {
    /**
     * URL of the first feed episode. It keys the fake tags given to ShadowMediaMetadataRetriever,
     * together with an empty header map.
     */
    private static final String EPISODE = LocalServer.BASE + "/Radio68226/ep1.mp3";

    /**
     * One service per test instance, handed to every launch.
     */
    private final AudioService service = audioService();
    private LocalServer server;

    @Before
    public void serveTheFeed() throws Exception {
        // Two episodes follow the three fixed rows. Serving the same path again later replaces the
        // feed.
        server = new LocalServer().serve("/Radio68226/feed.xml", "application/rss+xml", feed("Radio68226", 2));
    }

    @After
    public void stopServing() {
        server.close();
    }

    private SharedPreferences managerPrefs() {
        // The manager's preferences file, named from P and the manager's class name, holds the
        // STATUS values that the tests read and preset.
        return RuntimeEnvironment.getApplication().getSharedPreferences(P + "Radio68226.PlaylistManager", 0);
    }

    @Test
    public void opensFromTheLauncherAndExpandsItsFeedWithoutPlaying() {
        Radio68226 screen = launch(Radio68226.class, service).get();

        assertEquals("Radio 68226", screen.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Asset track", "Remote file", "Live stream", "Episode 1", "Episode 2"), rows(screen));
        assertTrue(screen.getFileStreamPath("Radio68226_playlist.json").exists());
        assertNull(option(screen, R.id.refresh).getActionView());
        // Nothing plays on opening, so the service stays Stopped and the play button is shown.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aSavedPlaylistIsLoadedAndAnAssetItNoLongerFindsStillGetsItsInfo() throws Exception {
        // A one-item playlist whose asset file gone.wav does not exist. The arrays give uris,
        // titles, descriptions and types in that order, as the asserts on "Old asset" and "Gone"
        // show.
        Playlist saved = new Playlist.PlaylistExpander("Radio68226/radio_playlist_357615_10265_68226", "Saved")
                .expand(new String[] {"gone.wav"}, new String[] {"Old asset"}, new String[] {"Gone"}, new String[] {"ASSET"})
                .build();
        // Saved under the same file name the screen writes, so launching loads this list instead
        // of the arrays and the feed.
        new Playlist.PlaylistFile(saved).save(RuntimeEnvironment.getApplication(), "Radio68226_playlist.json");
        Radio68226 screen = launch(Radio68226.class, service).get();
        assertEquals(List.of("Old asset"), rows(screen));

        rowMenu(screen, 0, "Track info");
        run(service);
        // The asset cannot be read, yet the info still shows the item's own title and description.
        assertEquals("Old asset", info(R.id.title_text));
        assertEquals("Gone", info(R.id.description_text));
    }

    @Test
    public void refreshSpinsWhileTheFeedIsExpandedAgain() {
        Radio68226 screen = launch(Radio68226.class, service).get();
        // A three-episode feed is served before the refresh, so a sixth row proves the feed was
        // read again.
        server.serve("/Radio68226/feed.xml", "application/rss+xml", feed("Radio68226", 3));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before run(service), while the expansion is still pending.
        assertNotNull(option(screen, R.id.refresh).getActionView());
        run(service);

        assertNull(option(screen, R.id.refresh).getActionView());
        // Index 5 is Episode 3: three fixed rows, then Episodes 1 to 3.
        assertEquals("Episode 3", rows(screen).get(5));
    }

    @Test
    public void rowsAndControlsDriveTheServiceAndShowItsState() {
        Radio68226 screen = launch(Radio68226.class, service).get();
        View time = screen.findViewById(R.id.time_current);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(3).performClick();
        run(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Episode 1", service.getCurrentItem().title);
        assertEquals("Episode 1", text(screen, R.id.track_title));
        // 1500 ms of playback shows as 0:01, since the clock counts whole seconds.
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Right after pausing, the elapsed time is hidden. Idling another 500 ms shows it again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Sequential order: prev from Episode 1 (row 3) lands on Live stream (row 2), and next
        // returns.
        screen.findViewById(R.id.prev).performClick();
        run(service);
        assertEquals("Live stream", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        run(service);
        assertEquals("Episode 1", service.getCurrentItem().title);

        screen.findViewById(R.id.stop).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void optionsMenuShufflesRepeatsAndSharesAsDoesARowMenu() {
        Radio68226 screen = launch(Radio68226.class, service).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        run(service);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // The single option sets ONE_TRACK, stored by enum name under REPEAT_MODE; the repeat
        // indicator then steps it to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        // the indicators step on from the modes set: shuffle off, repeat to its next mode
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote file " + LocalServer.BASE + "/Radio68226/track2.mp3", shared(screen));
        // A row-menu share of the asset row gives only its title.
        rowMenu(screen, 0, "Share");
        assertEquals("Listening to Asset track", shared(screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        Radio68226 screen = launch(Radio68226.class, service).get();
        // Per the asserts, status 0 reads as offline, and the empty last field gives no song, so
        // the title stands alone with no blank-line song part.
        server.serve("/7.html", "text/html", "<html><body>4,0,7,16,6,64,</body></html>");
        rowMenu(screen, 2, "Track info");
        finish(screen.metadataTask);

        assertEquals("Live stream", info(R.id.title_text));
        assertEquals("Stream is offline\nListeners: 4 (6 unique)\nPeak listeners: 7\nMax listeners: 16\nBitrate: 64 kbps",
                info(R.id.shoutcast_text));
        // A stream has no description on its info dialog.
        assertNull(info(R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        DataSource source = DataSource.toDataSource(EPISODE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Both tags are registered before launch on the same data source, so one request shows
        // artist and album.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Radio68226 screen = launch(Radio68226.class, service).get();
        rowMenu(screen, 3, "Track info");
        finish(screen.metadataTask);

        assertEquals("Episode 1", info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        assertEquals("Album", info(R.id.album_text));
        assertNull(info(R.id.shoutcast_text));
        // pendingTrackInfo is cleared once the task has finished.
        assertNull(screen.pendingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        Radio68226 screen = launch(Radio68226.class, service).get();
        // the fetch waits until the dialog is cancelled
        holdFetches();
        rowMenu(screen, 3, "Track info");
        TrackInfoTask task = screen.metadataTask;
        // Cancels the progress dialog while the fetch is held; runFetches then lets the held work
        // go on.
        ShadowDialog.getLatestDialog().cancel();
        runFetches();

        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackInfo);
        // The progress dialog (id 3) is gone and showingTrackInfo is false, so recreation would
        // not reopen either dialog.
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void progressDialogWithNothingToFetchSaysSo() {
        Radio68226 screen = launch(Radio68226.class, service).get();
        // With no pending item, showing the progress dialog removes it again and shows a toast
        // instead.
        screen.showDialog(3);
        run(service);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationThatIsNotShoutcastIsNotAskedAgain() throws Exception {
        Radio68226 screen = launch(Radio68226.class, service).get();
        server.serve("/7.html", "text/html", "<html><body>It works!</body></html>");
        rowMenu(screen, 2, "Track info");
        finish(screen.metadataTask);
        // Dismissing the info dialog directly is enough before the second request.
        ShadowDialog.getLatestDialog().dismiss();
        rowMenu(screen, 2, "Track info");
        // No task the second time, because the stream URL was stored in lastBadHtml.
        assertNull(screen.metadataTask);
        assertEquals(LocalServer.BASE + "/stream", screen.lastBadHtml);
    }

    @Test
    public void recreationKeepsTheListAndTheTrackInfoDialog() throws Exception {
        ActivityController<Radio68226> controller = launch(Radio68226.class, service);
        rowMenu(controller.get(), 0, "Track info");
        finish(controller.get().metadataTask);
        // The info dialog was fully shown before recreation. Here it is showing again afterwards
        // without a manual showDialog.
        controller.recreate();
        run(service);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Asset track", info(R.id.title_text));
        assertEquals("A bundled sound", info(R.id.description_text));
        // The recreated screen gets back all five rows, feed episodes included.
        assertEquals(5, rows(controller.get()).size());
    }

    /** Android shows the restored progress dialog again at once, before the manager has returned the list. */
    @Test
    public void recreationWhileAnAssetsInfoIsFetchedBeforeTheListIsBack() throws Exception {
        // The helper recreates the screen while row 0's info is being fetched, before the list is
        // back; the asset's title must still arrive.
        recreateWhileTheFirstRowsInfoIsFetched(launch(Radio68226.class, service));
        assertEquals("Asset track", info(R.id.title_text));
    }

    @Test
    public void upGoesBackToTheLauncher() {
        Radio68226 screen = launch(Radio68226.class, service).get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // Up also finishes the screen, besides starting LauncherActivity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stopSavesThePlaylistAndRestartExpandsAnExpandedOneAgain() {
        ActivityController<Radio68226> controller = launch(Radio68226.class, service);
        controller.pause().stop();
        // Stopping asks the manager service to save; once the service has run, STATUS reads SAVED.
        assertEquals(P + "Radio68226.PlaylistManager.action.SAVE", shadowOf(controller.get()).peekNextStartedService().getAction());
        run(service);
        assertEquals("SAVED", managerPrefs().getString("STATUS", null));

        // STATUS is forced to EXPANDED and a three-episode feed is served. On restart the manager
        // expands again, giving six rows (3 fixed + 3 episodes), where a saved list would keep
        // five.
        managerPrefs().edit().putString("STATUS", "EXPANDED").commit();
        server.serve("/Radio68226/feed.xml", "application/rss+xml", feed("Radio68226", 3));
        controller.restart().resume();
        run(service);
        assertEquals(6, rows(controller.get()).size());
    }

    @Test
    public void aManagerStillExpandingIsNotAskedAgainAndItsSpinnerShows() {
        // With STATUS preset to EXPANDING, the launch does not ask the manager for the list, so no
        // rows appear and the refresh spinner shows.
        managerPrefs().edit().putString("STATUS", "EXPANDING").commit();
        Radio68226 screen = launch(Radio68226.class, service).get();
        assertEquals(0, rows(screen).size());
        assertNotNull(option(screen, R.id.refresh).getActionView());
    }
}
