/*
 * Robolectric tests check that Radio63380 expands a podcast feed into its playlist, plays and
 * controls tracks, sets modes, shares, fetches track info and keeps its state across recreation.
 * Unlike the other screen tests, one LocalServer is opened before each test and stays up until the
 * @After method closes it. Tests can therefore serve new content at the feed path mid-test, to
 * drive a refresh or to make the feed unusable. The controller and screen fields are set up in
 * @Before; the recreation test reassigns screen after controller.recreate().
 */
package con.tube.video.download.play.download.mp.down;

import static con.tube.video.download.play.download.mp.down.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
public class Radio63380Test {
    /**
     * URL of the remote-file row, used for the metadata key and the expected share text.
     */
    private static final String REMOTE = LocalServer.BASE + "/Radio63380/track2.mp3";
    /**
     * Path of the feed on the local server. Serving new content here changes what the next fetch
     * sees.
     */
    private static final String FEED = "/Radio63380/feed.xml";

    /**
     * The server lives across the whole test and is closed in stopServer.
     */
    private LocalServer server;
    private AudioService audio;
    private ActivityController<Radio63380> controller;
    private Radio63380 screen;

    @Before
    public void openScreen() throws Exception {
        server = new LocalServer();
        // Two episodes give 3 fixed rows plus 2, so 5 items.
        server.serve(FEED, "text/xml", feed("Episode 1", "Episode 2"));
        audio = audioService();
        // The feed is already being served when the activity launches and expands it.
        controller = launch(Radio63380.class, audio);
        screen = controller.get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void expandsItsFeedIntoTheListAndRefreshesIt() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // Row 3 is the first episode.
        assertEquals("Episode 1", ((TextView) row(screen, 3).findViewById(R.id.row_title)).getText());
        MenuItem refresh = option(screen, R.id.refresh);
        assertNull(MenuItemCompat.getActionView(refresh));

        // One episode now replaces the two, so a refresh shrinks the list from 5 to 4 and row 3
        // becomes "Episode 3".
        server.serve(FEED, "text/xml", feed("Episode 3"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner is the refresh item's action view. It is present until run(audio) delivers
        // the new list.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        run(audio);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Episode 3", ((TextView) row(screen, 3).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void startsTheFirstTrackAndShowsItsTitleAndElapsedTime() {
        assertTrue(audio.isPlaying());
        assertEquals("Asset track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 3500 ms of looper idle show "0:03".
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
        int before = time.getVisibility();
        // Comparing with the visibility read before one BlinkHelper.INTERVAL_MS makes the check
        // hold whichever phase the blink starts in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertTrue(before != time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        run(audio);
        assertTrue(audio.isPlaying());
        screen.findViewById(R.id.next).performClick();
        run(audio);
        assertEquals("Remote file", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(audio);
        assertEquals("Asset track", audio.getCurrentItem().title);
        // Row 4 is the second episode.
        row(screen, 4).performClick();
        run(audio);
        assertEquals("Episode 2", text(screen, R.id.track_title));
        screen.findViewById(R.id.stop).performClick();
        run(audio);
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleRepeatAndShareFromTheMenus() {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // The menu sets SHUFFLE and ONE_TRACK exactly; the indicators below step from those.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals("SHUFFLE", screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
        // the indicators step on from the modes set: shuffle off, repeat to its next mode
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        // Worked step: ONE_TRACK moves to ALL_TRACKS, and shuffle turns off.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Asset track", shared(screen));
        rowMenu(screen, 1, "Share");
        // The row share ends with the row's URL, while the playing-track share above has only the
        // title.
        assertEquals("Listening to Remote file " + REMOTE, shared(screen));
    }

    @Test
    public void trackInfoShowsStationStatsAndFileTags() throws Exception {
        // Status fields with the flag set and "Song" last give an online stream with the song
        // under its title.
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
        Dialog info = trackInfo(2);
        assertEquals("Live stream\n\nSong", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 32\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        // The first info dialog is closed before the second request, so the latest dialog is the
        // new one.
        closeInfo(screen);

        // Only the year is tagged for the remote file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        info = trackInfo(1);
        assertEquals("1999", info(R.id.year_text));
        // For a file, the stats view is hidden with GONE rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("An audio file on the web", info(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        // Fetches are held so the cancel happens before the task can complete.
        holdFetches();
        rowMenu(screen, 2, "Track info");
        TrackInfoTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        runFetches();
        assertTrue(task.isCancelled());
        // The cancel cancels the task and clears gettingTrackInfo. No further dialog appears, so
        // the cancelled progress dialog is still the latest.
        assertNull(screen.gettingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** Android shows the restored progress dialog again at once, before the manager has returned the list. */
    @Test
    public void recreationWhileAnAssetsInfoIsFetchedBeforeTheListIsBack() throws Exception {
        // The shared helper recreates the screen while the asset's info is being fetched; the
        // dialog that follows must name the asset.
        recreateWhileTheFirstRowsInfoIsFetched(controller);
        assertEquals("Asset track", info(R.id.title_text));
    }

    /** The recreated screen reloads the saved expansion: the feed, now unusable, is not fetched. */
    @Test
    public void keepsItsListTrackAndInfoAcrossRecreationAndGoesUp() throws Exception {
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,5,128,Song</body></html>");
        // The stream is played first, so the recreated screen must show it as the current track.
        row(screen, 2).performClick();
        run(audio);
        trackInfo(2);
        // The feed now serves text that is not a feed. A recreated screen that fetched it could
        // not rebuild the five rows.
        server.serve(FEED, "text/xml", "not a feed");
        controller.recreate();
        screen = controller.get();
        run(audio);
        // Five items after recreation come from the saved expansion.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Live stream", audio.getCurrentItem().title);
        assertEquals("Live stream", text(screen, R.id.track_title));
        // The showing flag survives recreation, which lets the dialog be reshown below.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2); // as Android reopens a managed dialog, which Robolectric does not
        assertEquals("Live stream\n\nSong", info(R.id.title_text));
        // The ad container holds no views after recreation.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks Track info on a row and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        // A helper that picks Track info on the given row, lets the task finish and returns the
        // dialog, failing if it is not showing.
        rowMenu(screen, position, "Track info");
        finish(screen.infoTask);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /**
     * This method shadows the wildcard-imported feed, because a method declared in the class takes
     * precedence over a static import of the same name. Each title becomes an item whose enclosure
     * is named after it, with spaces turned into underscores: "Episode 1" gives BASE +
     * "/Radio63380/Episode_1.mp3".
     */
    private static String feed(String... titles) {
        StringBuilder items = new StringBuilder();
        for (String title : titles) {
            items.append("<item><title>").append(title).append("</title><enclosure url=\"")
                    .append(LocalServer.BASE).append("/Radio63380/").append(title.replace(' ', '_'))
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        // The items are wrapped in a channel titled "Feed" inside an rss element.
        return "<rss><channel><title>Feed</title>" + items + "</channel></rss>";
    }
}
