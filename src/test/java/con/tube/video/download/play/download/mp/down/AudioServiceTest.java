/*
 * Robolectric tests that drive the playback service with the start intents a screen sends, then
 * check its state, its current item and the broadcasts it emits. Setup creates the service with a
 * START intent that carries player type 3, and keeps the instance its binder exposes. Each test
 * gives that instance a playlist, sends actions through onStartCommand and idles the main looper
 * so the player callbacks run. It then reads the broadcasts back from the shadow application.
 * Every helper uses the service field, so setup must run before any of them.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name is this prefix plus a suffix, so a wrong prefix makes
     * the broadcast filter return an empty list rather than fail.
     */
    private static final String P = "con.tube.video.download.play.download.mp.down.";

    private Application app;
    private AudioService service;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        // every track lasts one second and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player type passed here comes back in the service's broadcasts, which
        // screenControlsDriveThePlayer checks on the last one.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The test keeps the object held by the binder's serviceReference, so every later call
        // reaches the instance that a binding screen would get.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
    }

    /** Radio63379's playlist as its screen builds it: a bundled asset, a remote file, a live stream. */
    private Playlist radioPlaylist() {
        // The four resource arrays run in parallel, one entry per track, and the id is set on the
        // expander before build.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Radio63379/radio_playlist_357615_10265_63379";
        Playlist playlist = expander.withResources(app, R.array.Radio63379_track_files, R.array.Radio63379_track_titles,
                R.array.Radio63379_track_descriptions, R.array.Radio63379_track_types).build();
        // The playlist is handed to the service before any send, because play actions pick their
        // track by index in it.
        service.setPlaylist(playlist);
        return playlist;
    }

    /** Sends an action the way a screen does, then lets the player call back. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no TRACK_INDEX extra, which is how pause, next, previous and stop
        // are sent.
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Idling the main looper lets queued player callbacks such as prepare completion run, so
        // the state has settled before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        // Only broadcasts with both the prefixed action and the default category are counted, and
        // their values are kept in send order.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(P + action) && intent.hasCategory(Intent.CATEGORY_DEFAULT))
                values.add(intent.getStringExtra(P + extra));
        return values;
    }

    /** Hands every start request the app made (AudioIntentReceiver's PAUSE) to the service. */
    private void deliverStartedServices() {
        // Robolectric records start requests without running them, so the queue is drained until
        // it returns null and each intent goes to onStartCommand by hand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void screenControlsDriveThePlayer() {
        Playlist playlist = radioPlaylist();
        // Before anything plays, the now-playing text is the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

        send(service.getPlayAction(), 0);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals("Asset track", service.getNowPlayingText());
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // Resuming passes the current index, 0, which brings a Playing broadcast with no Preparing
        // before it.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Position is 0 because the track prepared and started with no clock advance.
        assertEquals(0, service.getCurrentPosition());
        send(service.getStopAction(), -1);

        // After stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        // Trace: play 0 gives Preparing and Playing, pause gives Paused, resume gives Playing, and
        // each of next, next and previous gives Preparing and Playing. Stop ends the list, 11
        // states in all.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), broadcasts("broadcast.STATE_CHANGED", "extra.STATE"));
        // The last broadcast is the Stopped one, and it still carries the player type and the item
        // that was current.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(3, last.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals("Remote file", ((AudioItem) last.getParcelableExtra(P + "extra.CURRENT_ITEM")).title);
        // Pause and resume send no now-playing text, so only the four track changes appear here.
        assertEquals(List.of("Asset track", "Remote file", "Live stream", "Remote file"),
                broadcasts("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void noisyAudioPausesPlaybackButNotAStoppedPlayer() {
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        radioPlaylist();
        send(service.getPlayAction(), 1);
        // a device delivers it only to the receiver the service registers while playing
        assertEquals(2, shadowOf(app).getReceiversForIntent(noisy).size());
        app.sendBroadcast(noisy);
        shadowOf(Looper.getMainLooper()).idle();
        // The noisy broadcast leads to a PAUSE start request, which has to be forwarded before the
        // state changes.
        deliverStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Pausing removes the service's own receiver, so only the other receiver is left.
        assertEquals(1, shadowOf(app).getReceiversForIntent(noisy).size());

        // Once stopped, a second noisy broadcast leaves the state at Stopped.
        send(service.getStopAction(), -1);
        app.sendBroadcast(noisy);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist playlist = radioPlaylist();
        // from the last track: OFF stops, ONE_TRACK plays it again, ALL_TRACKS wraps to the first
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        AudioService.PlaybackState[] states = {AudioService.PlaybackState.Stopped, AudioService.PlaybackState.Playing, AudioService.PlaybackState.Playing};
        // These are the expected indexes after each mode's track ends, starting from index 2.
        int[] indexes = {2, 2, 0};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            // Each pass starts the last track again, so every mode is tested from the same place.
            send(service.getPlayAction(), 2);
            // 1000 ms is the track length set in setup, so completion fires within this idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The mode name is the assertion message, which shows which pass failed.
            assertEquals(modes[i].name(), states[i], service.getPlaybackState());
            assertSame(modes[i].name(), playlist.getItem(indexes[i]), service.getCurrentItem());
        }
    }

    @Test
    public void aTrackThatCannotPlaySendsError() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every shadow player created is recorded, so the test can fail the last one by hand.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Track 0 is an asset that is not among the app's assets, and no LocalServer is started
        // here to serve track 1.
        service.setPlaylist(new Playlist.PlaylistExpander("Radio1/radio_playlist_1", "Test").expand(
                new String[] {"missing.wav", LocalServer.BASE + "/missing.mp3"}, new String[] {"Track 0", "Track 1"},
                new String[] {"", ""}, new String[] {"ASSET", "FILE"}).build());

        // an asset missing from the app's assets
        send(service.getPlayAction(), 0);
        // a remote file the player fails to prepare
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1), 0, 1);
        // The error goes to the last player created, the one for track 1. It is raised before the
        // looper is idled, so no prepare callback runs first.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Each failure sends one ERROR broadcast made of "Unable to play " and the track title.
        assertEquals(List.of("Unable to play Track 0", "Unable to play Track 1"), broadcasts("broadcast.ERROR", "extra.ERROR_MESSAGE"));
    }
}
