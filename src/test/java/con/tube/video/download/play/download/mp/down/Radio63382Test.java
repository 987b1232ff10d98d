/*
 * Robolectric tests for the Radio63382 screen, whose three-row playlist comes from arrays and is
 * never expanded from a feed. Before each test a fresh AudioService and an empty LocalServer are
 * made and the screen is launched, so every test starts with the first track playing. Tests serve
 * a station status page when they need one. They drive the controls, the menus and the row menus,
 * and read the service's state and the track info dialog. trackInfo bundles a row-menu request,
 * waiting for its task, and taking the dialog it opened.
 */
package con.tube.video.download.play.download.mp.down;

import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio63382Test {
    /**
     * URL of the remote row; it appears in the shared text and keys the fake tags for that row.
     */
    private static final String REMOTE = LocalServer.BASE + "/Radio63382/track2.mp3";

    private LocalServer server;
    private AudioService audio;
    private ActivityController<Radio63382> controller;
    private Radio63382 screen;

    @Before
    public void open() throws Exception {
        // Nothing is served at first; tests that ask a station for info serve its page themselves.
        server = new LocalServer();
        audio = audioService();
        // Launching in @Before means each test begins with the screen open and the first track
        // playing.
        controller = launch(Radio63382.class, audio);
        screen = controller.get();
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void listsItsPlaylistFromTheArraysWithoutRefresh() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Three items only: there is no feed to add episodes.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Live stream", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText());
        // Unlike the feed screens, where refresh is present but idle, the refresh item is absent
        // here.
        assertNull(option(screen, R.id.refresh));
        assertNotNull(option(screen, R.id.share));
    }

    @Test
    public void startsTheFirstTrackAndShowsItsTitleAndElapsedTime() {
        assertTrue(audio.isPlaying());
        assertEquals("Asset track", audio.getCurrentItem().title);
        assertEquals("Asset track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 3.5 s of idling shows as 0:03, since the clock counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void controlsRowTapsAndThePausedBlink() {
        screen.findViewById(R.id.pause).performClick();
        run(audio);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Only a change in visibility after one blink interval is checked, not which state the
        // clock starts in.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertTrue(before != time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        run(audio);
        assertTrue(audio.isPlaying());
        // Next from Asset track goes to Remote file (row 1), and prev returns to row 0.
        screen.findViewById(R.id.next).performClick();
        run(audio);
        assertEquals("Remote file", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(audio);
        assertEquals("Asset track", audio.getCurrentItem().title);
        row(screen, 2).performClick();
        run(audio);
        assertEquals("Live stream", text(screen, R.id.track_title));
        screen.findViewById(R.id.stop).performClick();
        run(audio);
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleRepeatAndShareFromTheMenus() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // the indicators step on from the modes set: shuffle off, repeat to its next mode
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Asset track", shared(screen));
        rowMenu(screen, 1, "Share");
        assertEquals("Listening to Remote file " + REMOTE, shared(screen));
    }

    @Test
    public void trackInfoShowsStationStatsAndFileTags() throws Exception {
        // Per the asserts, these fields read as 3 listeners, status 1 meaning online, a peak of 9,
        // a maximum of 32, 5 unique listeners and 128 kbps, followed by the song.
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
        Dialog info = trackInfo(2);
        assertEquals("Live stream\n\nSong", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        closeInfo(screen);

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        info = trackInfo(1);
        assertEquals("Artist", info(R.id.artist_text));
        // A remote file hides the station block and takes its description from the playlist
        // arrays.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("An audio file on the web", info(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        holdFetches();
        rowMenu(screen, 1, "Track info");
        TrackInfoTask task = screen.trackInfoTask;
        // This is the progress dialog, shown while the held fetch waits.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        runFetches();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackItem);
        assertFalse(progress.isShowing());
        // The latest dialog is still the cancelled progress dialog, so no info dialog opened
        // afterwards.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void keepsItsTrackAndInfoAcrossRecreationAndGoesUp() throws Exception {
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
        // The stream is made current first, so the test can show that the service keeps it across
        // recreation.
        row(screen, 2).performClick();
        run(audio);
        trackInfo(2);
        controller.recreate();
        screen = controller.get();
        run(audio);
        assertEquals("Live stream", audio.getCurrentItem().title);
        assertEquals("Live stream", text(screen, R.id.track_title));
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2); // as Android reopens a managed dialog, which Robolectric does not
        // The restored info dialog still carries the song line from the status page fetched before
        // recreation.
        assertEquals("Live stream\n\nSong", info(R.id.title_text));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The stream whose page is not a SHOUTCAST status page is not asked again; its info is the title. */
    @Test
    public void unusableStationPageIsNotAskedAgain() throws Exception {
        // A page without the status list: its stream URL goes into lastBadHtml.
        server.serve("/7.html", "text/html", "<html><body>It works!</body></html>");
        trackInfo(2);
        closeInfo(screen);
        assertEquals(LocalServer.BASE + "/stream", screen.lastBadHtml);
        rowMenu(screen, 2, "Track info");
        // No task is started the second time, yet the info dialog still shows, built from the
        // item's title.
        run(audio);
        assertNull(screen.trackInfoTask);
        assertEquals("Live stream", info(R.id.title_text));
    }

    /** An asset that can't be opened shows the item alone, without the station block shown before. */
    @Test
    public void assetThatCannotBeOpenedShowsNoEarlierStation() throws Exception {
        // The station's info is shown and closed first, so any leftover station text would show up
        // in the asset's dialog.
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
        trackInfo(2);
        closeInfo(screen);
        ((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter())
                .getItem(0)).uri = "missing.wav";
        // Row 0's uri now points to a missing asset, so only the item's own title is shown and the
        // station block stays hidden.
        rowMenu(screen, 0, "Track info");
        run(audio);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Asset track", info(R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Picks Track info on a row and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        // Waits on the task the row menu started, then checks that the dialog is showing before
        // returning it.
        rowMenu(screen, position, "Track info");
        finish(screen.trackInfoTask);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }
}
