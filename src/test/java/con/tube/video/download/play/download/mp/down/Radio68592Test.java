package con.tube.video.download.play.download.mp.down;

import static con.tube.video.download.play.download.mp.down.Screens11Support.info;
import static con.tube.video.download.play.download.mp.down.Screens11Support.rows;
import static con.tube.video.download.play.download.mp.down.Screens11Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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
    private static final String FILE = LocalServer.BASE + "/Radio68592/track2.mp3";

    private final Screens11Support s = new Screens11Support();

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheFirst() {
        Radio68592 screen = s.launch(Radio68592.class).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        assertEquals("Radio 68592", screen.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Asset track", "Remote file", "Live stream"), rows(screen));
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals(AudioService.PlaybackState.Playing, s.service.getPlaybackState());
        assertEquals("Asset track", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowsAndControlsDriveTheServiceAndShowItsState() {
        Radio68592 screen = s.launch(Radio68592.class).get();
        View time = screen.findViewById(R.id.time_current);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        s.run();
        assertEquals("Live stream", s.service.getCurrentItem().title);
        assertEquals("Live stream", text(screen, R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        s.run();
        assertEquals(AudioService.PlaybackState.Paused, s.service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        s.run();
        assertEquals(AudioService.PlaybackState.Playing, s.service.getPlaybackState());
        screen.findViewById(R.id.prev).performClick();
        s.run();
        assertEquals("Remote file", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        s.run();
        assertEquals("Live stream", s.service.getCurrentItem().title);

        screen.findViewById(R.id.stop).performClick();
        s.run();
        assertEquals(AudioService.PlaybackState.Stopped, s.service.getPlaybackState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuShufflesRepeatsAndSharesAsDoesARowMenu() {
        Radio68592 screen = s.launch(Radio68592.class).get();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.service.getPlaylist().repeatMode);
        assertEquals("SHUFFLE", s.app.getSharedPreferences(Screens11Support.P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Asset track", s.shared(screen));
        s.rowMenu(screen, 1, "Share");
        assertEquals("Listening to Remote file " + FILE, s.shared(screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        Radio68592 screen = s.launch(Radio68592.class).get();
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
            s.rowMenu(screen, 2, "Track info");
            s.finish(screen.infoTask);
        }
        assertEquals("Live stream\n\nSong", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 of 5\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndDescription() throws Exception {
        DataSource source = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Radio68592 screen = s.launch(Radio68592.class).get();
        s.rowMenu(screen, 1, "Track info");
        s.finish(screen.infoTask);

        assertEquals("Remote file", info(R.id.title_text));
        assertEquals("Artist", info(R.id.artist_text));
        assertNull(info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        assertEquals("An audio file on the web", info(R.id.description_text));
        assertNull(screen.gettingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        Radio68592 screen = s.launch(Radio68592.class).get();
        // the fetch waits behind this until the dialog is cancelled
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> Screens11Support.await(busy));
        TrackInfoTask task;
        try {
            s.rowMenu(screen, 1, "Track info");
            task = screen.infoTask;
            ShadowDialog.getLatestDialog().cancel();
            s.run();
        } finally {
            busy.countDown();
        }

        assertTrue(task.isCancelled());
        assertNull(screen.gettingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.trackInfoShowing);
    }

    @Test
    public void progressDialogWithNothingToFetchSaysSo() {
        Radio68592 screen = s.launch(Radio68592.class).get();
        screen.showDialog(3);
        s.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStationWithoutAStatusPageIsNotAskedAgain() throws Exception {
        Radio68592 screen = s.launch(Radio68592.class).get();
        try (LocalServer server = new LocalServer()) {
            s.rowMenu(screen, 2, "Track info");
            s.finish(screen.infoTask);
        }
        ShadowDialog.getLatestDialog().dismiss();
        s.rowMenu(screen, 2, "Track info");
        assertNull(screen.infoTask);
        s.run();
        assertEquals("Live stream", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndDoesNotStartPlaying() throws Exception {
        ActivityController<Radio68592> controller = s.launch(Radio68592.class);
        controller.get().findViewById(R.id.stop).performClick();
        s.rowMenu(controller.get(), 1, "Track info");
        s.finish(controller.get().infoTask);
        controller.recreate();
        s.run();

        assertEquals(AudioService.PlaybackState.Stopped, s.service.getPlaybackState());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remote file", info(R.id.title_text));
        assertEquals(List.of("Asset track", "Remote file", "Live stream"), rows(controller.get()));
    }

    @Test
    public void upGoesBackToTheLauncher() {
        Radio68592 screen = s.launch(Radio68592.class).get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
