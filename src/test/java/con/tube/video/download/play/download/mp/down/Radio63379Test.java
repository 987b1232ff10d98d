/*
 * Robolectric tests drive the Radio63379 activity, whose three rows come from fixed arrays,
 * through playback, modes, sharing, track info, recreation and navigation against one AudioService
 * per test. No feed is involved, so launching needs no server and the refresh item does not exist.
 * A LocalServer is created only where a station-status page is needed or must be missing. Dialog 2
 * is the info dialog and dialog 3 the progress dialog; the tests check the fetch task, the
 * pending-item field and lastBadHtml to follow a track-info request from start to end.
 */
package con.tube.video.download.play.download.mp.down;

import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.P;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.audioService;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.finish;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.holdFetches;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.info;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.launch;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.option;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.relaunchOnTheNextTrack;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.rowMenu;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.rows;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.run;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.runFetches;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.shared;
import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio63379: a fixed playlist (asset, remote file, live stream) built from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Radio63379Test {
    /**
     * URL of the remote-file row, used both as the metadata key and as the tail of the expected
     * share text.
     */
    private static final String FILE = LocalServer.BASE + "/Radio63379/track2.mp3";

    /**
     * A new service for each test instance, so modes and playback never leak between tests.
     */
    private final AudioService service = audioService();

    /**
     * open() returns only the activity; the recreation test calls launch itself to keep the
     * controller.
     */
    private Radio63379 open() {
        return launch(Radio63379.class, service).get();
    }

    @Test
    public void listsItsTracksWithoutRefresh() {
        Radio63379 screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // All three rows are laid out, so the child count matches the array length.
        assertEquals(3, list.getChildCount());
        assertEquals("Asset track", rows(screen).get(0));
        // Row 2 is the live stream, the only row with a status page.
        assertEquals("Live stream", rows(screen).get(2));
        // a list built from the arrays has nothing to refresh
        assertNull(option(screen, R.id.refresh));
    }

    @Test
    public void playsThroughAudioService() {
        Radio63379 screen = open();
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // a fresh launch starts the first track
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Asset track", text(screen, R.id.track_title));
        // While playing, play is GONE and pause shows in its place.
        assertEquals(View.GONE, play.getVisibility());
        // the clock reads the position once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper idle show "0:02".
        assertEquals("0:02", text(screen, R.id.time_current));

        pause.performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        // Paused, the clock starts hidden and is visible again after 500 ms, which is one blink.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        play.performClick();
        run(service);
        // After resuming, pause is visible again.
        assertEquals(View.VISIBLE, pause.getVisibility());
        screen.findViewById(R.id.next).performClick();
        run(service);
        // next from the asset reaches row 1; prev then goes back to the asset.
        assertEquals("Remote file", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(service);
        assertEquals("Asset track", service.getCurrentItem().title);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Tapping child 2 plays the live stream.
        run(service);
        assertEquals("Live stream", text(screen, R.id.track_title));

        screen.findViewById(R.id.stop).performClick();
        run(service);
        // Stop leaves an empty title, a clock of "0:00" and the play button shown.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void setsShuffleAndRepeatFromTheOptionsMenu() {
        Radio63379 screen = open();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // The menu sets the exact mode, here ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        SharedPreferences prefs = screen.getSharedPreferences(P + "AudioActivity", 0);
        // The modes are saved by enum name under PLAYLIST_MODE and REPEAT_MODE.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // the indicators step on from the modes set: shuffle off, repeat to its next mode
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        // Worked step: the repeat indicator moves ALL_TRACKS to OFF, and shuffle goes from SHUFFLE
        // to SEQUENTIAL.
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        Radio63379 screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Asset track", shared(screen));
        rowMenu(screen, 1, "Share");
        // With no tags on the item, the row's share text is the title followed by its URL, with no
        // bracketed part.
        assertEquals("Listening to Remote file " + FILE, shared(screen));
    }

    @Test
    public void showsStationStatsOfALiveStreamAndCancels() throws Exception {
        Radio63379 screen = open();
        // This server answers /7.html, the stream's status page, and is closed once the task has
        // finished.
        try (LocalServer server = new LocalServer()) {
            // Here the second field is 1 and the last field is "Song". The flag reads as online,
            // and the song is added to the title after a blank line.
            server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
            rowMenu(screen, 2, "Track info");
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            finish(screen.trackInfoTask);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        // Worked result: "Live stream", an empty line, then "Song".
        assertEquals("Live stream\n\nSong", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        // A stream has no artist tag, so that field is null.
        assertNull(info(R.id.artist_text));
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After OK and an idle looper, the showing flag is cleared.
        assertFalse(screen.showingTrackInfo);

        // Held fetches keep the task from finishing before the progress dialog is cancelled.
        holdFetches();
        rowMenu(screen, 2, "Track info");
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        runFetches();
        assertTrue(task.isCancelled());
        // The cancel clears pendingTrackInfoItem, and dialog 3 is no longer registered.
        assertNull(screen.pendingTrackInfoItem);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void showsTagsOfAFile() throws Exception {
        Radio63379 screen = open();
        // The DataSource is built from FILE with empty headers to match the request for row 1.
        DataSource file = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        rowMenu(screen, 1, "Track info");
        finish(screen.trackInfoTask);
        assertEquals("Remote file", info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        assertEquals("Album", info(R.id.album_text));
        // All three tags set above reach their fields.
        assertEquals("1999", info(R.id.year_text));
        assertEquals("An audio file on the web", info(R.id.description_text));
        // A file has no station stats, so the stats field is null.
        assertNull(info(R.id.shoutcast_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** Robolectric keeps no managed dialogs across recreation, so the test re-shows the info dialog as Android does. */
    @Test
    public void keepsTrackInfoAndTheBadStatusPageAcrossRecreation() throws Exception {
        // Launched through the controller so it can be recreated.
        ActivityController<Radio63379> controller = launch(Radio63379.class, service);
        // the stream's host has no status page
        try (LocalServer server = new LocalServer()) {
            rowMenu(controller.get(), 2, "Track info");
            finish(controller.get().trackInfoTask);
        }
        // Two seconds of idle put the position past 2000 ms before recreation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.recreate();
        run(service);
        Radio63379 screen = controller.get();
        // showDialog(2) reshows the info dialog, since Robolectric does not restore managed
        // dialogs.
        screen.showDialog(2);
        assertEquals("Live stream", info(R.id.title_text));
        // the first track plays on rather than starting again
        assertTrue(service.getCurrentPosition() >= 2000);

        // the stream is not asked again
        rowMenu(screen, 2, "Track info");
        // No new task starts, because lastBadHtml holds the stream's URL from before recreation.
        assertNull(screen.trackInfoTask);
        assertEquals(LocalServer.BASE + "/stream", screen.lastBadHtml);
    }

    @Test
    public void upGoesBackToTheLauncher() {
        Radio63379 screen = open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // The up intent carries FLAG_ACTIVITY_CLEAR_TOP, checked as a bit, and the screen
        // finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    /** A fresh launch leaves the track that the service is playing alone, as the auto-start elsewhere does. */
    @Test
    public void aFreshLaunchKeepsThePlayingTrack() {
        // The helper returns the title that was playing before the relaunch. The relaunch must
        // leave that same track current and still playing.
        String playing = relaunchOnTheNextTrack(launch(Radio63379.class, service), service);
        assertEquals(playing, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    /** The progress dialog shown with no track to fetch closes with a toast. */
    @Test
    public void trackInfoWithNothingToFetchToasts() {
        Radio63379 screen = open();
        // Showing dialog 3 with nothing pending makes the screen close it on the next idle and
        // show the toast instead.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
