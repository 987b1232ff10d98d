/*
 * Screens bind to get a ServiceBinder, hand over a Playlist with setPlaylist, and drive playback
 * with start intents carrying the action strings from the get*Action methods. Every state change
 * goes through setState. setState mirrors the state into playlist.playerState, keeps the
 * becoming-noisy receiver registered only while Playing, and broadcasts STATE_CHANGED. startTrack
 * always releases the old MediaPlayer and prepares the new one asynchronously. onPrepared starts
 * playback only if the state is still Preparing, so a pause during preparation wins.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service every audio screen binds. It plays the current item of the playlist a
 * screen hands it with a MediaPlayer, takes play, pause, stop, next and previous as start intents,
 * moves on at the end of a track as the playlist's repeat and shuffle modes say, and reports its
 * state, title and errors as broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "con.tube.video.download.play.download.mp.down.audio.action.PLAY";
    private static final String ACTION_PAUSE = "con.tube.video.download.play.download.mp.down.audio.action.PAUSE";
    private static final String ACTION_STOP = "con.tube.video.download.play.download.mp.down.audio.action.STOP";
    private static final String ACTION_NEXT = "con.tube.video.download.play.download.mp.down.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "con.tube.video.download.play.download.mp.down.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = "con.tube.video.download.play.download.mp.down.extra.IGNORE_PAUSE_IF_STOPPED";

    /** The kind of player the screens ask for (3 = radio); sent back with every state change. */
    public int playerType;

    /**
     * Null until a screen calls setPlaylist. Until then PLAY ends in Stopped, and NEXT and
     * PREVIOUS do nothing.
     */
    private Playlist playlist;
    /**
     * Kept after stop, so the error text and later STATE_CHANGED broadcasts still name the last
     * track. Only startTrack replaces it.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /** True once the player has prepared its track, so it can start and report a position. */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /** Registered only while playing: unplugging headphones then pauses playback. */
    private AudioIntentReceiver noisyReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // The extra is optional; without it the earlier playerType stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null)
                playlist.setCurrentIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            // With IGNORE_PAUSE_IF_STOPPED set, a pause sent to a stopped service is dropped.
            // Without the flag the service moves to Paused.
            if (state != PlaybackState.Stopped || !intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false))
                pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // at the end of a list that does not repeat, the current track plays on
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
                startTrack(playlist.getCurrentItem());
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() returns false nothing changes.
            if (playlist != null && playlist.previous())
                startTrack(playlist.getCurrentItem());
        }
        // If the process is killed the service is not restarted to repeat a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item loaded in the player, or null when none has been. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track plays from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The position in the current track in ms, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        // prepared gates the call because the player can only report a position once prepared. It
        // is reset on every release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The current track's title, or the no_track text when there is none. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /**
     * With autoplay on, a stopped service starts the playlist's current track at once. Off, a
     * playlist handed over on binding plays nothing until a play request comes.
     */
    public void setAutoPlay(boolean autoPlay) {
        // A Paused, Playing or Preparing service is left as it is.
        if (autoPlay && state == PlaybackState.Stopped)
            play();
    }

    /** Stops and releases the player, so the current track starts again from the beginning. */
    public void resetPlayback() {
        stop();
        // Position 0 tells listeners that playback is back at the start of the track.
        Intent intent = new Intent("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED");
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
        broadcast(intent);
    }

    /**
     * Resumes a paused track when it is still the playlist's current item; any other request
     * starts the current item from the beginning.
     */
    private void play() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // Resuming needs all three conditions: the state is Paused, a player is still held, and
        // the playlist's current item has the loaded uri. Example: paused on track A and the user
        // picks B, so B starts from the beginning.
        if (state == PlaybackState.Paused && player != null && AudioItem.areSame(item, currentItem)) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // still preparing: onPrepared starts it
                setState(PlaybackState.Preparing);
            }
        } else {
            // Also covers the Stopped, Preparing and Playing states; in Playing this restarts the
            // track from its start.
            startTrack(item);
        }
    }

    /** Pausing while the track prepares keeps it from starting; a stopped player is marked paused. */
    private void pause() {
        // Only a started player is paused. In Preparing the state change alone keeps onPrepared
        // from starting it.
        if (state == PlaybackState.Playing)
            player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Releases the old player and prepares a new one for the item: an asset from the playlist's
     * folder of the app's assets, anything else by its URL. A null item stops playback.
     */
    private void startTrack(AudioItem item) {
        // Releasing first means at most one MediaPlayer is held at a time, and prepared goes back
        // to false.
        releasePlayer();
        // Assigned even when null, so a null item clears the current track.
        currentItem = item;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        broadcast(new Intent("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; an empty
                // folder opens "a.mp3" at the root of the assets.
                if (!playlist.folder.isEmpty())
                    path = playlist.folder + "/" + path;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync, so that onPrepared finds Preparing and starts the track.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when playback does not start, so a later play() from Paused can start the
        // player at once.
        prepared = true;
        // a pause that came while preparing leaves the track paused at its start
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // the end of a list that does not repeat stops playback
        if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
            startTrack(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then tells the screens the current track can't be played. */
    private void fail() {
        stop();
        Intent intent = new Intent("con.tube.video.download.play.download.mp.down.broadcast.ERROR");
        // currentItem is read after stop, which releases the player but leaves the item in place.
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when no player was held, so getCurrentPosition returns -1 after every
        // release.
        prepared = false;
    }

    /** Also marks the playlist, whose rows show the state on the current track. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = state;
        // The null check registers the receiver only once across repeated Playing states; any
        // other state unregisters it. Example: Paused to Playing registers it, and Playing to
        // Paused removes it.
        if (state == PlaybackState.Playing && noisyReceiver == null) {
            noisyReceiver = new AudioIntentReceiver();
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else if (state != PlaybackState.Playing && noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
        Intent intent = new Intent("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // May be null, either before any track has loaded or after startTrack(null).
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Added to every broadcast, so receivers whose filters list CATEGORY_DEFAULT match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
