/*
 * Tests Radio68592 under Robolectric in the same way: each test opens the screen from the launcher
 * through ScreenTestSupport, with its own AudioService, and checks what the service does and what
 * the views and dialogs show. Every click that reaches the service is followed by run(service),
 * which hands the started intents to it. Track info is loaded by the screen's infoTask, which
 * finish waits for; its state lives in gettingTrackInfo, the item being fetched, and
 * trackInfoShowing, whether the info dialog is up. Only the tests that need a status page start a
 * LocalServer, inside try-with-resources, so it is closed before the assertions run.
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

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio68592: a fixed playlist (asset, remote file, live stream) that starts its first track on opening. */
@RunWith(RobolectricTestRunner.class)
public class Radio68592Test {
    /**
     * URL of the "Remote file" row; it appears in that row's share text and is the key its tags
     * are registered under.
     */
    private static final String FILE = LocalServer.BASE + "/Radio68592/track2.mp3";

    /**
     * A new test instance, and so a new service, for every test.
     */
    private final AudioService service = audioService();

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
        Radio68592 screen = launch(Radio68592.class, service).get();
        // 2500 ms at a track length of 60 s gives two whole seconds of position, shown as "0:02"
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        assertEquals("Radio 68592", screen.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Asset track", "Remote file", "Live stream"), rows(screen));
        // The playlist is fixed, so the toolbar has no refresh item.
        assertNull(option(screen, R.id.refresh));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Asset track", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // While playing, pause is shown and play is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowsAndControlsDriveTheServiceAndShowItsState() {
        Radio68592 screen = launch(Radio68592.class, service).get();
        View time = screen.findViewById(R.id.time_current);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // The row click, made just above on the third row, only starts an intent; run hands it to
        // the service.
        run(service);
        assertEquals("Live stream", service.getCurrentItem().title);
        assertEquals("Live stream", text(screen, R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the position blinks: hidden at once, shown again after 500 ms of looper
        // time.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Prev from the live stream, the last row, goes back to the remote file; next returns to
        // the stream.
        screen.findViewById(R.id.prev).performClick();
        run(service);
        assertEquals("Remote file", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        run(service);
        assertEquals("Live stream", service.getCurrentItem().title);

        screen.findViewById(R.id.stop).performClick();
        run(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop clears the title but keeps its view visible, so text returns an empty string, not
        // null.
        assertEquals("", text(screen, R.id.track_title));
        // After a stop the play button is offered again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuShufflesRepeatsAndSharesAsDoesARowMenu() {
        Radio68592 screen = launch(Radio68592.class, service).get();
        // The menu items set shuffle and repeat directly.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        // The shuffle mode is saved under PLAYLIST_MODE in the preferences named P +
        // "AudioActivity".
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        // the indicators step on from the modes set: shuffle off, repeat to its next mode
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // From SHUFFLE and ALL_TRACKS, one tap on each indicator gives SEQUENTIAL and OFF.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.share);
        // The share from the menu is about the current track, the asset, and has no URL.
        assertEquals("Listening to Asset track", shared(screen));
        // A row share of the remote file adds its URL after the title.
        rowMenu(screen, 1, "Share");
        assertEquals("Listening to Remote file " + FILE, shared(screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        Radio68592 screen = launch(Radio68592.class, service).get();
        // The server is needed only while the task fetches and is closed before the dialog is
        // read.
        try (LocalServer server = new LocalServer()) {
            // The dialog maps these fields to listeners 3, peak 9, max 32, unique 5, bitrate 128
            // and song "Song".
            server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
            rowMenu(screen, 2, "Track info");
            finish(screen.infoTask);
        }
        // The song from the status line follows the stream's title after a blank line.
        assertEquals("Live stream\n\nSong", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        // A stream has no tags, so the artist section stays hidden.
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndDescription() throws Exception {
        // Tags are registered before launch, keyed by the file's URL with an empty header map, so
        // the retriever finds them under the same source.
        DataSource source = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Only artist and year are given; album has no tag and its section stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Radio68592 screen = launch(Radio68592.class, service).get();
        rowMenu(screen, 1, "Track info");
        // Row 1 is the remote file, so the fetch reads tags instead of a status page.
        finish(screen.infoTask);

        assertEquals("Remote file", info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        assertNull(info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        assertEquals("An audio file on the web", info(R.id.description_text));
        // After delivery no item is left pending.
        assertNull(screen.gettingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        Radio68592 screen = launch(Radio68592.class, service).get();
        // the fetch waits until the dialog is cancelled
        holdFetches();
        rowMenu(screen, 1, "Track info");
        TrackInfoTask task = screen.infoTask;
        // Cancelling the progress dialog cancels the task before its work runs.
        ShadowDialog.getLatestDialog().cancel();
        // The held work runs after the cancel and its result is dropped.
        runFetches();

        assertTrue(task.isCancelled());
        assertNull(screen.gettingTrackInfo);
        // The progress dialog, id 3, no longer exists after the cancel.
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.trackInfoShowing);
    }

    @Test
    public void progressDialogWithNothingToFetchSaysSo() {
        Radio68592 screen = launch(Radio68592.class, service).get();
        // Dialog 3 is the progress dialog; with nothing to fetch it closes at once and shows a
        // toast.
        screen.showDialog(3);
        run(service);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationWithoutAStatusPageIsNotAskedAgain() throws Exception {
        Radio68592 screen = launch(Radio68592.class, service).get();
        // The server serves no /7.html, so the stream has no status page to read.
        try (LocalServer server = new LocalServer()) {
            rowMenu(screen, 2, "Track info");
            finish(screen.infoTask);
        }
        // Only dismissed, not removed, so the next showing reuses this dialog.
        ShadowDialog.getLatestDialog().dismiss();
        rowMenu(screen, 2, "Track info");
        // The stream was marked as having no status page, so no task starts.
        assertNull(screen.infoTask);
        run(service);
        // The info dialog is shown without a fetch: the title alone, with the status section
        // hidden.
        assertEquals("Live stream", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndDoesNotStartPlaying() throws Exception {
        ActivityController<Radio68592> controller = launch(Radio68592.class, service);
        // Playback is stopped first so the test can see whether recreation starts it again.
        controller.get().findViewById(R.id.stop).performClick();
        run(service);
        rowMenu(controller.get(), 1, "Track info");
        finish(controller.get().infoTask);
        // Recreation with the info dialog open; run lets the new screen bind and read the service.
        controller.recreate();
        run(service);

        // A recreated screen keeps the service stopped instead of playing the first track as a
        // fresh launch does.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The info dialog comes back with the remote file's title.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remote file", info(R.id.title_text));
        // The new screen lists the same fixed rows.
        assertEquals(List.of("Asset track", "Remote file", "Live stream"), rows(controller.get()));
    }

    /** A fresh launch leaves the track that the service is playing alone, as the auto-start elsewhere does. */
    @Test
    public void aFreshLaunchKeepsThePlayingTrack() {
        // Moves to the second track, ends the screen, opens it fresh and returns the title that
        // was playing.
        String playing = relaunchOnTheNextTrack(launch(Radio68592.class, service), service);
        assertEquals(playing, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        Radio68592 screen = launch(Radio68592.class, service).get();
        // Up from the toolbar starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // The screen finishes itself after starting the launcher.
        assertTrue(screen.isFinishing());
    }
}
