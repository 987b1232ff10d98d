/*
 * Runs a radio playlist screen. It builds the playlist from resource arrays, or has
 * Radio68226_PlaylistManager load or expand it, and shows it in a RecyclerView. Play, pause, stop
 * and skip commands go to a bound AudioService as start intents. Playback and playlist-manager
 * results come back as broadcasts, and the receivers update the title, time text, seek bar,
 * buttons and list. The service binding and the three receivers are set up in onStart and torn
 * down in onStop. Track-info state, refresh state and the status text are carried across
 * recreation in the saved-instance bundle.
 */
package con.tube.video.download.play.download.mp.down;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and, because updateTrackList passes
 * it three times to PlaylistAdapter, also the listener for row clicks and row context menus.
 */
public class Radio68226 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Ids for the managed showDialog mechanism. Id 3 is the wait dialog, and preparing it starts
     * the metadata fetch. Id 2 is the result dialog, filled in onPrepareDialog from the trackInfo
     * fields.
     */
    static final int
            DIALOG_ID_TRACKINFO = 2,
            DIALOG_ID_TRACKINFO_PROGRESS = 3;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog or a running fetch survives recreation.
     */
    private static final String
            SAVED_STATE_GETTING_TRACKINFO = "GettingTrackInfo",
            SAVED_STATE_TRACKINFO_SHOWING = "ShowingTrackInfo",
            SAVED_STATE_TRACKINFO_TITLE = "TrackInfoTitle",
            SAVED_STATE_TRACKINFO_ALBUM = "TrackInfoAlbum",
            SAVED_STATE_TRACKINFO_ARTIST = "TrackInfoArtist",
            SAVED_STATE_TRACKINFO_YEAR = "TrackInfoYear",
            SAVED_STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription",
            SAVED_STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast",
            SAVED_STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Bundle key for lastBadHtml, so a station URI remembered as unusable stays remembered after
     * recreation.
     */
    private static final String SAVED_STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Bundle keys for the refresh state: whether a spinner start is waiting for the options menu,
     * and whether the refresh action should appear at all.
     */
    private static final String
            SAVED_STATE_START_PROGRESS = "StartProgressWhenActionReady",
            SAVED_STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    /**
     * Maximum playlist age passed to loadPlaylist: 1000 * 60 * 60 * 24 = 86,400,000 ms. onCreate
     * passes 0 instead when track info is pending or showing.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day
    private static boolean autoPlay = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentResolver parentHelper = new AndromoActivity.ParentResolver();
    /**
     * Starts at -1, meaning unset, and onCreate replaces -1 with ColorHelper's default. The value
     * is passed to ColorHelper.getLabel for the fallback share text.
     */
    int colorIndex = -1;
    /**
     * Action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, with -1 meaning none.
     * Together with pendingItemIndex it is set before a request and reset to -1 once the request
     * is answered or refused.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the pending set-as action applies to, or -1 when no action is pending.
     */
    private int pendingItemIndex = -1;
    private PlayerMode streamType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * ARGB colour used to tint the controls. applyThemeColors may replace it from the toolbar
     * theme or from a swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart uses it to
     * avoid binding twice, and onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Filled by playerConnection on connect and cleared only in onDestroy, so it can still point
     * at the service after onStop has unbound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. The cache menu actions fall back to start intents for
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * These flags gate which set-as and share entries onCreateTrackMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
     * the item.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: each blinkTimer tick shows or hides the time view according
     * to this flag and then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity. Loader callbacks post their dialog work here, and onPrepareDialog
     * posts the no-item failure here as well.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The last text given to setTrackTitle. It is saved and restored, and the Stopped handling
     * compares it with the no-track string.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated for the track-info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved while the dialog shows, restored by
     * onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Field values for the info dialog, filled by showTrackInfo. A null or empty value hides that
     * field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch was requested or is running. It
     * is parcelled into the saved state so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running loader, kept so the wait dialog's cancel and onDestroy can cancel it.
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile so a write from a loader thread is seen by the UI thread. isNewHtml compares each
     * live-stream URI against it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist the manager must expand. It decides whether
     * onCreate loads, onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateTrackList starts track 0 and then clears the
     * flag. onCreate sets it to false.
     */
    private boolean initialPlayPending;
    /**
     * Set when a non-configuration instance is being retained and cleared in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null when the menu has not been built or the action
     * is not needed. startRefreshSpinner and stopRefreshSpinner act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the spinner later. It is saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled. While true,
     * the dialog's contents and scroll are saved and restored.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be swapped for the service's own instance on connect, or for
     * the manager's result on a load or expand broadcast.
     */
    private Playlist playlist;
    private BackgroundWorker backgroundWorker;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Called on connect. It adopts the service, refreshes the controls, and reconciles the
     * activity's playlist with whatever playlist the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through its serviceReference field. The cast
            // requires the bound service to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI refresh only has effect when the service's playlist is the same as this one,
            // as updatePlaybackUi checks.
            updatePlaybackUi();

            // Blinking is started only when the service is paused on this activity's playlist, not
            // when it is paused on another one.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                // A paused player keeps the time display blinking.
                if (audioService.getPlaybackState()
                        == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service already has a non-empty matching playlist, the activity switches to
            // the service's instance so both share one current index and state. If the service's
            // playlist is missing or empty, the activity's playlist is handed over instead. A
            // non-matching, non-empty service playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                        // Is this the same playlist we've got loaded now?
                        // If so, take over the service's instance.
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            // Every assignment to playerType and every PLAYER_TYPE extra in this
                            // class uses 3.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // The adapter is pointed at the same object so the rows reflect the
                            // service's current track.
                            PlaylistAdapter adapter
                                    = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        // No playlist active; hand ours to the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Pending start of the first track, run once the service is reachable.
                    // Clearing the flag keeps it from running again in updateTrackList.
                    if (initialPlayPending) {
                        playTrack(0);
                        initialPlayPending = false;
                    }
                }
            }
        }
        /**
         * Called when the connection to the service has been
         * unexpectedly disconnected -- that is, its process crashed.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder convention as playerConnection: the service instance is read from
            // serviceReference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Load the cache file we're using.
            cacheService.requestCache("Radio68226_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // backgroundWorker is dropped along with the connection.
            backgroundWorker = null;
        }
    };
    /**
     * Each tick toggles the time view between visible and invisible according to blinkOn. This
     * gives the paused display its blink until blinkTimer.stop() is called and the view is forced
     * visible.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    // Keep the view, but just make it invisible.
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reads the service position and updates the seek bar and time text, then reposts itself one
     * second later while the service is playing. Once playback pauses or stops the chain ends, and
     * updatePlaybackUi or a later event must restart it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (null != seekBar) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none. The bar is set to -1 and the
                    // text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated, and the repost goes
                    // through the time view instead.
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, and then either asks the playlist manager for the playlist or builds a fixed
     * one directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio68226_activity_title);
        // The ViewStub is replaced by radio_controls. If inflation yields no view, the stub is
        // hidden.
        ViewStub musicControlsView = findViewById(R.id.music_controls);
        if (null != musicControlsView) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID makes the inflated controls keep the id from their own layout.
            musicControlsView.setInflatedId(View.NO_ID);
            View controlsView = musicControlsView.inflate();
            if (null == controlsView) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already held, and each one reports to onClick in this
        // activity.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because the next line calls a method on the
        // result.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorIndex == -1) {
            colorIndex = ColorHelper.getDefaultColor(this);
        }
        // needTrackInfo becomes true when the saved state had a fetch in progress or the info
        // dialog open. In that case a cached playlist must not be reused.
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_TRACKINFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD7_HTML);
            pendingTrackInfo = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACKINFO);
            needTrackInfo = (pendingTrackInfo != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription
                = savedInstanceState.getString(SAVED_STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);

            // Puts the restored status text back in the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinnerPending = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_IS_EXPANDABLE);
        }

        // A newly created activity does not start playback by itself.
        initialPlayPending = false;
        // newConfig is true when the manager is neither loading nor expanding for this activity.
        // Only then is a new load or build started, so recreation during a running operation waits
        // for its broadcast.
        boolean newConfig = !Radio68226_PlaylistManager.isLoadingOrExpanding(this);

        if (newConfig) {
            // The playlist manager is idle, so find out if we can expand the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio68226_track_types,
                R.array.Radio68226_track_files);
            // Expandable playlists come from the manager asynchronously and arrive through
            // PlaylistManagerReceiver. Fixed playlists are built here from the four resource
            // arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't accept a cached playlist while track info is pending.
                long maxPlaylistAge = (showingTrackInfo || needTrackInfo)
                                      ? 0 : DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
                loadPlaylist(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                // The same id string is built in expandPlaylist, so both routes give the playlist
                // the same id.
                builder.id
                    = "Radio68226/" + "radio_playlist_357615_10265_68226";

                Playlist.PlaylistExpander loadedBuilder
                    = builder.withResources(this,
                        R.array.Radio68226_track_files,
                        R.array.Radio68226_track_titles,
                        R.array.Radio68226_track_descriptions,
                        R.array.Radio68226_track_types);
                // Fixed playlists start with repeat off and the shuffle mode from getShuffleMode,
                // which here falls back to the service's mode or SEQUENTIAL, since no playlist
                // exists yet.
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.className = getClass().getName();

                playlist = loadedBuilder.build();
                updateTrackList();
            }
        } else {
            // Without saved state, expandability is recomputed. With saved state, the restored
            // playlistExpandable and needRefreshAction are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68226_track_types,
                    R.array.Radio68226_track_files);
            }

            // If an expand is still running, the spinner is shown, or deferred until the options
            // menu exists.
            if (Radio68226_PlaylistManager.isExpanding(this)) {
                // The playlist is still being expanded.
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // An argument of -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Request code 50 is the one requestWriteSettingsThenSet uses for the system write-settings
     * screen. If permission was granted and an action is pending, the flow continues to the
     * storage check; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If they requested Write Settings access, we don't know if they
        // selected yes or no, so we have to check ourselves.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    requestStorageThenSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the row context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the playlist position, which
     * onContextItemSelected reads back. Invalid positions and a null playlist give an empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null)  {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                // A null item gets the generic header and no info entry, but the set-as and share
                // entries can still be added.
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0,
                             R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // See if we can do any of the "Set as" operations.
                if (ringtoneAllowed) {
                    // The ringtone entry also requires isNonPhoneDevice() to return true.
                    if (isNonPhoneDevice()) {
                        menu.add(1, position, 0,
                                 R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0,
                             R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0,
                             R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0,
                             R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * Negative positions are ignored. Other positions go to playTrack, which needs a connected
     * service to start playback.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68226_activity_title);
    }
    /**
     * Dispatches the control buttons by view id, so the ids in radio_controls must match these
     * constants. A null view is ignored.
     */
    @Override
    public void onClick(View viewClicked) {
        if (viewClicked == null) {
            return;
        }
        int id = viewClicked.getId();
        if (id == R.id.play) {
            // Play does nothing until the service is connected. It gives the service this playlist
            // and sends the play action with the playlist's current index, or 0 without a
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra(
                    "con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service skips back. Otherwise only the
            // local current index moves and the rows are redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances in MANUAL mode.
            if (isCurrentPlaylistPlaying()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the current mode
            // counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Handles the row menu. The item id carries the playlist position and the group id the action,
     * as set in onCreateTrackMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index array position is saved as the item ID.
        int position = item.getItemId();
        // An item id of -1 does not carry a position, so the item goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Set-as actions need write-settings access first. If it is already granted the
                // flow goes straight to the storage-permission step; otherwise the user is asked
                // and onActivityResult resumes it.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }

                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }

                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }

                break;
            // Shares plain text built from the selected item. A missing playlist or item shows an
            // error toast instead of a chooser.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // If the built text is empty, a generic listening-to text with the
                            // colour label is used.
                            if (nowPlaying.length() == 0) {
                                // For some reason, we don't have now playing
                                // text. Create something real quick.
                                nowPlaying
                                    = getString(R.string.listening_to, ColorHelper.getLabel(this, colorIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            // Group 6 shows the wait dialog. pendingTrackInfo must be set first, because
            // onPrepareDialog reads it to start the fetch.
            case 6:
                if (playlist != null)  {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Show the wait dialog; the track info is fetched
                        // when it is prepared.
                        pendingTrackInfo = audioItem;
                        showDialog(DIALOG_ID_TRACKINFO_PROGRESS);
                    }
                }
                break;
            // Groups 11 and 12 download a cacheable, non-live item and differ only in the autoplay
            // flag: 11 plays after download, 12 does not. Without a bound cache service the
            // request goes as a DOWNLOAD intent carrying the URI.
            case 11:
                if (playlist != null)  {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)
                            && audioItem.isCacheable()
                            && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent startIntent = new Intent(
                                "con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            startIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", true);
                            startService(startIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null)  {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null)
                            && audioItem.isCacheable()
                            && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent startIntent = new Intent(
                                "con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            startIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null)
                        && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the service holds this playlist and the
            // chosen row is its current track.
            case 16: {
                if ((audioService != null)
                        && (playlist != null)) {
                    if (isCurrentPlaylistPlaying()
                            && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            case 17: {
                if ((audioService != null)
                        && (playlist != null)) {
                    if (isCurrentPlaylistPlaying()
                            && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            // Group 18 resets stored progress to 0. For the current track of a held playlist it
            // also resets playback. The list is redrawn only when something was reset.
            case 18: {
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean handled = false;

                    if (isCurrentPlaylistPlaying()
                            && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent(
                                "con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            startIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass. Known groups return true even when their
            // conditions made them do nothing.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog runs before each
     * showing. removeDialog discards the cached one so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACKINFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach the same instance.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                      .setTitle(R.string.audio_context_menu_track_info)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int which) {
                              // Dismissing with OK or cancelling clears the flag, so the dialog is
                              // not reopened after recreation.
                              showingTrackInfo = false;
                          }
                      })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialogInterface) {
                              showingTrackInfo = false;
                          }
                      })
                      .create();
                break;
            case DIALOG_ID_TRACKINFO_PROGRESS:
                // Indeterminate wait dialog. Cancelling it stops the loader and clears the pending
                // item, so a late result has nothing to attach to.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_ID_TRACKINFO_PROGRESS);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Cancels any metadata fetch and drops the pending item and the service reference as the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
    }
    /**
     * For the info dialog, fills each of five blocks (title, artist, album, year, station status,
     * description), showing a block's heading, line and text only when its value is non-empty. For
     * the wait dialog, starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACKINFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView
                    = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows the no-title string rather than hiding the row.
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                textView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text.
                        // Scroll is restored only when a description is shown.
                        final ScrollView scrollView
                            = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_TRACKINFO_PROGRESS) {
            // Start fetching the track info: live streams query the station,
            // files are read from the assets or the network.
            final AudioItem audioItem = pendingTrackInfo;

            // Live streams with a new URI are fetched by InfoLoader. A URI equal to lastBadHtml
            // skips the network and shows the title with an empty result.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfo = audioItem;
                        // A station whose status page is unusable is marked bad in lastBadHtml.
                        // Later requests for it skip the network, and the mark survives restarts
                        // through the saved state.
                        InfoLoader.ResolveListener fetchListener
                            = new TrackDownloadListener(this, audioItem);

                        InfoLoader infoLoader = new InfoLoader(fetchListener);

                        metadataTask = infoLoader;
                        infoLoader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    // Non-live items use TrackInfoLoadedCallback, and the metadata is read from
                    // the app assets or fetched by URI.
                    pendingTrackInfo = audioItem;

                    TrackInfoCallback fetchListener
                        = new TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoLoader assetTask
                            = new AssetInfoLoader(fetchListener);

                        metadataTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Assets are opened relative to the playlist folder. For example,
                            // folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves the URI unchanged.
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + '/' + filename;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfo = null;

                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other files are fetched by InfoFetcher, which receives the item's URI.
                        InfoFetcher infoFetchTask
                            = new InfoFetcher(fetchListener);

                        metadataTask = infoFetchTask;
                        infoFetchTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // There is no pending item, for example after a restore where it was not saved, so
                // the progress dialog is removed and the failure shown. The removal is posted so it
                // runs after this prepare call returns.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Inflates the options menu. It pins or removes share, and keeps the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and the menu through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * When we call setContentView, we do so from here in a way
     * common across activities.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Handles options items. The shuffle items return false even after acting, so the superclass
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The current-track item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position and playback state first, then asks the manager to
            // expand again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now-playing text when it has a current track,
            // ignoring empty text and the no-track string, and appends the URI when the item shows
            // it. For example, text "Song" and URI "a.mp3" give the listening-to string for
            // "Song", a space, then "a.mp3". Otherwise the playlist's current item is used.
            case R.id.share: {
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String serviceText = audioService.getNowPlayingText();

                    if ((serviceText != null) && (serviceText.length() > 0)
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    // For some reason, we don't have now playing
                    // text. Create something real quick.
                    nowPlaying
                        = getString(R.string.listening_to, ColorHelper.getLabel(this, colorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the superclass.
        return handled
               || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Remember the list position and playback state.
        savePlaybackState();
        configRetained = false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes are the pending action types 1, 2 and 3. Type 3 (alarm) maps to
            // RingtoneManager.TYPE_ALARM, as in requestStorageThenSet.
            case 1:
                // Only the first grant result is checked. A grant runs the set-as for
                // pendingItemIndex.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every answer, whether granted or denied, and for
        // unrelated request codes too.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }
    /**
     * On return from stopped, an expandable playlist is refreshed by its stored status: EXPANDED
     * expands again, SAVED reloads with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // Reload or re-expand the playlist depending on its last status.
            PlaylistStatus status = Radio68226_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Saves the track-info and refresh state. pendingTrackInfo is written only when non-null, so a
     * restore without it reads null, and the wait dialog then reports failure.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACKINFO, pendingTrackInfo);
        }

        outState.putString(SAVED_STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_TRACKINFO_SHOWING, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVED_STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_STATE_START_PROGRESS, refreshSpinnerPending);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(SAVED_STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }
    /**
     * Reads the default play mode, binds the audio service once, and registers the three
     * receivers. Each step is guarded so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            // Bind only once; a bind may already be in progress.
            bindRequested = true;
            Intent audioServiceIntent
                = new Intent("con.tube.video.download.play.download.mp.down.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
            // receives it.
            bindService(audioServiceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered while the activity is started.
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service.
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");

            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET");

            filter.addAction("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist-manager results for this activity's playlist arrive under these actions.
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from the service if it is already connected.
        updatePlaybackUi();
    }
    /**
     * Saves the playlist unless the manager is already saving or expanding it. Then cancels cache
     * sync, unbinds, unregisters the receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio68226_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when either a bind was requested or a connection exists, and resets both flags
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // We might be coming back, so null out
        // the views so we re-find them.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }
    /**
     * A swatch of -1 means no colour was extracted, and the control bar keeps its background. The
     * text colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlBar
                = findViewById(R.id.music_controls);
            if (musicControlBar != null) {
                musicControlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Asks the shared ParentResolver, with the "material" key, whether the parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio68226.parentHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Acts only while the service holds this activity's playlist, so broadcasts about another
     * playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold a PlaybackState name, because Enum.valueOf throws
                    // on null or an unknown name.
                    String stateName
                        = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the service's text, switches the buttons to the playing
                        // layout, stops the blink and zeroes the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopped zeroes the position and restores the play button. The title is
                        // cleared unless it already shows the no-track string.
                        case Stopped:
                            if (null == seekBar) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes from the service, which also restarts progressUpdater,
                        // and stops any blink.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (timeCurrentView != null) {
                                    blinkTimer.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused starts the time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Any state change redraws the rows so per-row play state is current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent.
                    if (null != seekBar) {
                        int position
                            = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position
                            = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying
                        = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. While the service is stopped, new
                    // text is blanked unless the title already shows no-track, matching the
                    // Stopped handling.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                                && (audioService.getPlaybackState()
                                    == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("con.tube.video.download.play.download.mp.down.broadcast.ERROR".equals(action)) {
                    String message
                        = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");
                    if (null != message) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }
    /**
     * Takes the playlist manager's results: adopts loaded or expanded playlists, starts an expand
     * when no saved playlist could be loaded, and stops the spinner when an expand ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is computed before the playlist field is replaced, so it compares the
                // service's playlist with the old one.
                boolean autoPlay
                    = (audioService != null)
                      && ((audioService.getPlaylist() == null)
                          || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the swap, so the new playlist keeps the shuffle
                // mode in use, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio68226_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateTrackList();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay
                    = (audioService != null)
                      && ((audioService.getPlaylist() == null)
                          || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio68226_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateTrackList();
                    // The expanded playlist is not saved here, because expandPlaylist asked the
                    // manager to save after expanding.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName
                    = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    // The STATUS extra must name a PlaylistStatus. Only ERROR_EXPANDING is acted
                    // on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Background pass that reconciles cache records with the files on disk and the service's
     * playback state, reading all data through its activity field. It returns whether anything
     * changed, and the list is redrawn on the UI thread only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68226 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if ((activity.playlist != null)
                    && (activity.cacheService != null)) {
                // Both flags come from CachePolicy: one gates the file-existence check, the other
                // allows queued items to start downloading.
                boolean connected = CachePolicy.isCachingAllowed();
                boolean highSpeed = CachePolicy.isAutoDownloadEnabled();
                boolean isLive;

                if (activity.audioService != null) {
                    // isLive is true when the service holds this playlist. Only then is the
                    // service's current item compared with rows; otherwise playingItem is empty
                    // and matches no row.
                    isLive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem
                        = isLive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(playingItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Drop the cached flag if the file is gone.
                                    boolean exists = connected
                                        && (activity.cacheService != null)
                                        && (uri != null)
                                        && (uri.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued cacheable non-live items
                                // start downloading without autoplay.
                                if (highSpeed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable()
                                            && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                     || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isLive || !isPlaying) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isLive && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence check runs.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Drop the cached flag if the file is gone.
                                    boolean exists = connected
                                        && (activity.cacheService != null)
                                        && (uri != null)
                                        && (uri.length() > 0)
                                        && (new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Builds the share text for the given item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the share text: the title, plus a bracketed annotation of the non-empty artist,
        // album and year, plus the URI when the item shows it. For example, "Song" with artist
        // "A", album "B" and year "Y" gives "Song (A, B, Y)"; with only album and year it gives
        // "Song (B, Y)". An item without a title uses its URI, and the result is wrapped in the
        // listening-to string.
        String artistTitle = "";

        if (audioItem != null) {
            artistTitle = audioItem.title;

            if ((artistTitle != null) && (artistTitle.length() > 0)) {
                // Now we assemble any non-blank metadata into an annotation.
                // We try to make it detailed enough to clearly identify the song.
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;
                boolean haveMeta = false;

                if ((artistName != null) && (artistName.length() > 0)) {
                    haveMeta = true;
                }

                if ((albumName != null) && (albumName.length() > 0)) {
                    haveMeta = true;
                }

                if ((year != null) && (year.length() > 0)) {
                    haveMeta = true;
                }

                if (haveMeta) {
                    artistTitle += " (";

                    if ((artistName != null) && (artistName.length() > 0)) {
                        artistTitle += artistName;

                        if ((albumName != null) && (albumName.length() > 0)) {
                            artistTitle += ", " + albumName;
                        }

                        if ((year != null) && (year.length() > 0)) {
                            artistTitle += ", " + year;
                        }
                    } else if ((albumName != null) && (albumName.length() > 0)) {
                        artistTitle += albumName;

                        if ((year != null) && (year.length() > 0)) {
                            artistTitle += ", " + year;
                        }
                    } else if ((year != null) && (year.length() > 0)) {
                        artistTitle += year;
                    }

                    artistTitle += ")";
                }

                if (audioItem.showsUri()) {
                    if (artistTitle.length() > 0) {
                        artistTitle += " ";
                    }

                    artistTitle += audioItem.uri;
                }
            } else {
                artistTitle = audioItem.uri;

                if ((artistTitle == null) || (artistTitle.length() <= 0)) {
                    artistTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, artistTitle);
    }
    /**
     * Makes sure we can write to external storage, then calls the
     * ringtone-setting service.
     * @param permissionType desired operation
     * @param itemIndex desired menu item index
     */
    private void requestStorageThenSet(final int permissionType, int itemIndex) {
        // The action and index are stored first, because the permission callbacks and the
        // rationale dialog read them back from the fields.
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        final String permissionId = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int outcome = ContextCompat.checkSelfPermission(this, permissionId);
        if (outcome != PackageManager.PERMISSION_GRANTED) {
            // If a rationale should be shown, the request is made only after the user accepts. The
            // request code is the action type, which onRequestPermissionsResult maps back to a
            // ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionId)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio68226.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        } else {
            // With storage permission already granted the action runs at once, and the pending
            // state is cleared.
            switch (permissionType) {
                case 1:
                    // Action types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
                    // TYPE_ALARM, the only ringtone types getRingtoneTypeName accepts.
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }
    /**
     * Explains the need for write-settings access. On OK it opens the system screen for this
     * package with request code 50, whose result reaches onActivityResult; otherwise the pending
     * action is dropped.
     */
    private void requestWriteSettingsThenSet(final int permissionType, final int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:con.tube.video.download.play.download.mp.down"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
            });
    }
    /**
     * Shows an alert asking for a permission.
     * @param message the text to display in the alert
     * @param listener the dialog command handler
     * @param canceler the cancel handler
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener canceler) {
        // Both buttons share one listener, which tells them apart by the which argument. Back or
        // outside-touch cancels through canceler.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(canceler)
            .create()
            .show();
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Mode order: the activity's playlist first, then the service, then SEQUENTIAL. For
        // example, with no playlist and no service the result is SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }
    private void playTrack(int position) {
        // Moves the current index even if playback cannot start, so a later play button press uses
        // this position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter at the same position, so the adapter must be a
        // PlaylistAdapter and attached. A null item or a null service means no playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio68226.this, audioService.getClass());
                startIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Clearing the title view makes updatePlaybackUi look it up and set the new title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // Flag value 1 equals BIND_AUTO_CREATE. The bind is requested only when no
                    // connection exists yet.
                    bindService(
                        startIntent,
                        playerConnection,
                        1);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the position savePlaybackState stored, and runs a pending first-track start.
     */
    private void updateTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                                                          R.layout.audio_list_row_radio68226));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // The pending start plays track 0 only when the service is stopped, or paused on a
            // different playlist, so it does not override playback of this playlist.
            if (initialPlayPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                initialPlayPending = false;
            }
        }
    }
    /**
     * Shows the status text in the track title view.
     */
    private void setTrackTitle(String title) {
        // The text is stored before the view is touched, so it is saved and compared even while no
        // title view exists.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent(
            "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.action.SAVE",
            null,
            this,
            Radio68226_PlaylistManager.class);

        startIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68226_playlist.json");
        Radio68226_PlaylistManager.setPlaylist(playlist);
        startService(startIntent);
    }
    /**
     * Gives the manager an empty playlist carrying this activity's id and modes, with the resource
     * array ids and file name to expand into, and asks it to save afterwards. The result comes
     * back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent(
            "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio68226_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio68226/" + "radio_playlist_357615_10265_68226";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio68226_PlaylistManager.setPlaylist(builder.build());
        startIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68226_track_files);
        startIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68226_track_titles);
        startIntent.putExtra(
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio68226_track_descriptions);
        startIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68226_track_types);
        startIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68226_playlist.json");
        startIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);
        startRefreshSpinner();
    }
    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected in it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // The new playlist is handed to the service whenever both exist. If the service already
        // holds a different playlist that neither equals the current field nor matches the new
        // one, the method returns without handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by item and then by URI. For example, index -1 with current item X
                    // whose URI is at position 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * True when the service holds a playlist matching this one, whether or not it is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null)
               && (playlist != null)
               && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        // The mode goes to both playlist objects and is persisted as PLAYLIST_MODE. The options
        // menu passes a null message, so it shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs
            = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        // Same pattern as shuffle: service, playlist and the REPEAT_MODE preference are all
        // updated.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs
            = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is, for updateTrackList's scroll. The
        // player state and current index are stored only when a playlist exists.
        if (layoutManager != null) {
            // Save the first completely visible item.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    private boolean isNonPhoneDevice() {
        TelephonyManager manager
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Returns true when there is no telephony manager or the device reports a phone type other
        // than PHONE_TYPE_NONE.
        return (manager == null)
               || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        // Only the three RingtoneManager types used by the set-as actions have a name; any other
        // value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }
    private void setAsRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid item, not a live
        // stream, and for ringtones that isNonPhoneDevice() is true. Each failure shows its own
        // toast. Only when all pass is SetRingtoneService started with the item, folder and type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem
                    = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(
                            Radio68226.this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    } else if (!isNonPhoneDevice()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent
                            = new Intent(
                                  this,
                                  SetRingtoneService.class);

                        setRingtoneIntent.putExtra(
                            "con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        setRingtoneIntent.putExtra(
                            "con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        setRingtoneIntent.putExtra(
                            "con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(
                        Radio68226.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    Radio68226.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(
                Radio68226.this,
                getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Shows the text in a single reused toast.
     *
     * @param text the message
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One toast is reused, so a new message replaces the text of the one already showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private void setTimeText(String text) {
        // The view is looked up lazily and kept; onStop does not clear this field.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    private void startRefreshSpinner() {
        // Before the options menu exists the request is only remembered, and onCreateOptionsMenu
        // starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // The pending request is cleared even when no menu item exists, so a stopped refresh is
        // not restarted later.
        refreshSpinnerPending = false;
    }
    /**
     * -1 takes the text colour from the toolbar theme. The accent is the theme's secondary text
     * colour whenever the theme attribute resolves.
     */
    private void applyThemeColors(int textColor) {
        Context themedContext;
        // With -1 and no toolbar theme attribute, the previous textColor is kept. For example, on
        // first call it stays 0xdfffffff.
        if (textColor == -1) {
            int attr = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themedContext = ThemeResolver.getThemedContext(this, attr);
                this.textColor = ThemeResolver.getTextColor(themedContext);
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        int attr = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themedContext = ThemeResolver.getThemedContext(this, attr);
            accentColor = ThemeResolver.getSecondaryColor(themedContext, this.textColor);
        }
        ImageView button;
        // Play, pause and stop are tinted with SRC_IN, and the title and time text get the same
        // colour.
        button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view;
        view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.textColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.textColor);
        }
        button = findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    private boolean isNewHtml(String uri) {
        // A null URI or the URI remembered in lastBadHtml counts as not new.
        return (uri != null)
               && !uri.equals(lastBadHtml);
    }
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {
        // Asks the manager to load the saved file if it is no older than the given age. The answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expand.
        Intent startIntent = new Intent(
            "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.action.LOAD",
            null,
            this,
            Radio68226_PlaylistManager.class);

        startIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68226_playlist.json");
        startIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(startIntent);
    }
    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is set only when the title
        // view has not been found yet, so a fresh lookup after onStop or playTrack picks up the
        // service's text.
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // While playing, progressUpdater starts one second later and keeps itself
                    // going.
                    if (audioService.isPlaying()
                            && (timeCurrentView != null)) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Clears the pending state at once, so a new request can start while this result is still
     * being shown. The dialog work is posted to the handler made with the activity, because the
     * fetch listeners may call from elsewhere. StreamInfo.empty() is compared by identity and
     * treated like a null result: title only, no station block.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        // Clear these now so repeat requests aren't confused.
        metadataTask = null;
        // Marks the fetch as finished before the result is applied, so a newly requested fetch is
        // not treated as already running.
        pendingTrackInfo = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio68226.this.removeDialog(DIALOG_ID_TRACKINFO_PROGRESS);
                    // With a real result, the title gets the stream's song title after a blank
                    // line. The station block reads online when streamStatus is non-zero,
                    // otherwise offline, followed by current and unique listeners, peak, maximum
                    // and bitrate, one per line.
                    if ((result != null) && (result != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
                                             + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = (result.streamStatus != 0)
                                   ? getString(R.string.metadata_status_online)
                                   : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator
                                              + getString(R.string.metadata_current_listeners,
                                                  result.currentListeners,
                                                  result.uniqueListeners) + lineSeparator
                                              + getString(R.string.metadata_peak_listeners,
                                                  result.peakListeners) + lineSeparator
                                              + getString(R.string.metadata_max_listeners,
                                                  result.maxListeners) + lineSeparator
                                              + getString(R.string.metadata_bitrate,
                                                  result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those blocks;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new result starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACKINFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service holds this playlist. Exactly one of play and pause
        // is visible when both buttons exist.
        playing = playing
                  && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
