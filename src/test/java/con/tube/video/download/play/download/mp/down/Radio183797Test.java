package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Radio183797: an expandable playlist (asset, remote file, live stream, podcast feed) kept by its manager. */
@RunWith(RobolectricTestRunner.class)
public class Radio183797Test {
    private static final String P = "con.tube.video.download.play.download.mp.down.";
    private static final String FILE = LocalServer.BASE + "/Radio183797/track2.mp3";

    private AudioService service;
    private ActivityController<Radio183797> controller;
    private Radio183797 screen;

    @Before
    public void startAudioService() {
        service = Screens12Support.audioService();
    }

    /** Opens the screen while its podcast feed is served, so the manager's expand succeeds. */
    private void open() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/Radio183797/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED);
            controller = Screens12Support.launch(Radio183797.class, service);
        }
        screen = controller.get();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsFeedThroughTheManagerAndRefreshes() throws Exception {
        open();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Live stream", text(list.getChildAt(2), R.id.row_title));
        assertEquals("Episode 2", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);
        assertEquals("Radio 183797", screen.getSupportActionBar().getTitle().toString());
        assertTrue(screen.getFileStreamPath("Radio183797_playlist.json").exists());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        try (LocalServer server = new LocalServer()) {
            server.serve("/Radio183797/feed.xml", "application/rss+xml", PlaylistManagerTest.FEED.replace("Episode 2", "Episode 3"));
            Screens12Support.deliver(service);
        }
        assertNull(refresh.getActionView());
        assertEquals("Episode 3", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);
    }

    @Test
    public void aSavedPlaylistIsLoadedWithoutTheNetwork() throws Exception {
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander("Radio183797/radio_playlist_357615_10265_183797", "Saved");
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFile(saved.expand(new String[] {"track1.wav"}, new String[] {"Saved track"}, new String[] {""},
                new String[] {"ASSET"}).build()).save(RuntimeEnvironment.getApplication(), "Radio183797_playlist.json");
        controller = Screens12Support.launch(Radio183797.class, service);
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Saved track", text(list.getChildAt(0), R.id.row_title));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void rowsAndControlsPlayThroughAudioService() throws Exception {
        open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Screens12Support.deliver(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Asset track", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:02", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Screens12Support.deliver(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        screen.findViewById(R.id.next).performClick();
        Screens12Support.deliver(service);
        assertEquals("Remote file", service.getCurrentItem().title);
        assertEquals("Remote file", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        Screens12Support.deliver(service);
        assertEquals("Asset track", service.getCurrentItem().title);
        screen.findViewById(R.id.stop).performClick();
        Screens12Support.deliver(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleRepeatAndShare() throws Exception {
        open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Screens12Support.deliver(service);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Asset track", share.getStringExtra(Intent.EXTRA_TEXT));
        Screens12Support.rowMenu(screen, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote file " + FILE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStationAndTheCancelOfAFetch() throws Exception {
        open();
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
            Screens12Support.rowMenu(screen, 2, R.string.audio_context_menu_track_info);
            Screens12Support.finish(screen.trackInfoTask);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Song", text(info, R.id.title_text));
        assertEquals(String.join(System.lineSeparator(), "Stream is online", "Listeners: 3 of 5", "Peak listeners: 9",
                "Max listeners: 32", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // the file's fetch waits until the progress dialog is cancelled
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        Screens12Support.rowMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        fetches.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.trackInfoTask);
        assertNull(screen.trackInfoItem);
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStationWithoutStatusPageIsNotAskedTwice() throws Exception {
        open();
        try (LocalServer server = new LocalServer()) {
            Screens12Support.rowMenu(screen, 2, R.string.audio_context_menu_track_info);
            Screens12Support.finish(screen.trackInfoTask);
            ShadowDialog.getLatestDialog().dismiss();
            Screens12Support.rowMenu(screen, 2, R.string.audio_context_menu_track_info);
            assertNull(screen.trackInfoTask);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live stream", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void fileTagsSurviveRecreationAndUpGoesToTheLauncher() throws Exception {
        open();
        DataSource file = DataSource.toDataSource(FILE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Screens12Support.rowMenu(screen, 1, R.string.audio_context_menu_track_info);
        Screens12Support.finish(screen.trackInfoTask);
        View tags = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Artist", text(tags, R.id.artist_text));
        assertEquals(View.GONE, tags.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("An audio file on the web", text(tags, R.id.description_text));

        controller.recreate();
        Screens12Support.deliver(service);
        screen = controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Album", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
