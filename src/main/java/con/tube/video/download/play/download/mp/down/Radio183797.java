/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through play, pause,
 * stop, previous and next intents. The playlist is either built at once from string-array
 * resources or loaded and expanded by the Radio183797_PlaylistManager service, which answers with
 * broadcasts that PlaylistManagerReceiver turns into a new current playlist, synced into the
 * service by syncPlaylist. AudioServiceReceiver keeps the title, elapsed time and play/pause
 * buttons in step with the service, but only while the service holds a playlist that
 * isSamePlaylist accepts. A per-track context menu leads to track info dialogs filled by
 * background loaders, to cache downloads, to sharing, and to setting a ringtone through a chain of
 * write-settings and storage-permission prompts. onStart binds the service and registers the
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them.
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
import android.graphics.Color;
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
 * Acts as the click listener for its own control buttons and as both PlaylistAdapter listeners, so
 * a row tap reaches onTrackClick and a long press reaches onCreateTrackMenu with the row's index.
 */
public class Radio183797 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so one resolver is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * Context menu action codes. onCreateTrackMenu passes them as the group id and the track index
     * as the item id, and onContextItemSelected switches on the group to find the action.
     */
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE_CONTEXT = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_STOP_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY_AND_CACHE = 14;
    private static final int MENU_ITEM_STREAM = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_ENQUEUE = 18;
    private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;

    /**
     * These codes are stored in pendingRequestCode and also passed to requestPermissions, so
     * onRequestPermissionsResult can map each back to a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Kept apart from the three codes above so onActivityResult can recognise the return from the
     * system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle: the progress dialog starts
     * the info fetch, and the info dialog shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Written into audioService.playerType and into intent extras each time this activity hands
     * its playlist to the service or starts it.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * FILENAME names the saved playlist for every load, expand and save request to the playlist
     * manager; CACHE_FILENAME is handed to the cache service as soon as it binds.
     */
    private static final String FILENAME = "Radio183797_playlist.json";
    private static final String CACHE_FILENAME = "Radio183797_cache.dat";
    private static final String ACTION_DOWNLOAD = "con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_FROM_URI = "con.tube.video.download.play.download.mp.down.extra.FROM_URI";

    /**
     * Bundle key for the item whose info fetch was still pending when state was saved; restoring
     * it reopens that flow.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * The first three keys go into this activity's own preferences via getPreferences; the two
     * mode keys go into the shared preferences file named by COLOR_PREFERENCE_NAME.
     */
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String COLOR_PREFERENCE_NAME = "con.tube.video.download.play.download.mp.down.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";

    /**
     * Other methods call recyclerView.getAdapter() without a null check, so this view must exist
     * in the audio_main layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private BackgroundWorker backgroundWorker;
    private RefreshCacheStatusTask cacheStatusTask;
    private Playlist currentPlaylist;
    /**
     * Holds the menu choice while the write-settings screen, the rationale dialog or the runtime
     * permission prompt is open; -1 in both fields means nothing is pending, and every path that
     * ends the flow resets them to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * When true, track 0 starts as soon as both the service and a playlist are present, in
     * onServiceConnected or updatePlaylistView, and the flag is cleared. onCreate sets it false.
     */
    private boolean pendingStart;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the shown
     * text instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * A translucent white until applyThemeColor derives real values from the toolbar theme or
     * swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Color.WHITE serves as "not chosen yet": onCreate swaps it for ColorHelper's default, and the
     * share fallback text passes it to ColorHelper.getLabel.
     */
    int themeColor = Color.WHITE;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding marks a bindService call
     * in flight, so onStart does not bind twice and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both adding its menu item in onCreateTrackMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Receives the bound AudioService and reconciles its playlist with this activity's before any
     * queued start runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The reference taken from the binder is null-checked below before any call on
            // audioService.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Redraws title, time and buttons at once, because broadcasts sent before the bind
            // were not seen.
            updatePlaybackUi();
            if (audioService != null)
                if (isPlayingCurrent())
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink(Radio183797.this);
            // A service with no playlist or an empty one takes ours. A service holding a different
            // non-empty playlist is left untouched, so its playback carries on and this screen
            // stays passive.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this playlist, its instance is adopted so the
                    // current index and player state shown in the list match what is playing.
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs only after the playlist handover above, so playTrack hands the service a
                // playlist that already matches.
                if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or a
            // new connection replaces it.
            serviceBound = false;
        }
    };

    /**
     * Tracks the cache service binding; while audioCacheService is null, the cache actions fall
     * back to startService intents.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to read its state from CACHE_FILENAME right after binding.
            audioCacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the worker together with the binding.
            cacheServiceBound = false;
            backgroundWorker = null;
        }
    };

    // UI
    private boolean blinkVisible = false;
    /**
     * The inflated content of the info dialog, filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * playlistExpandable selects the load-and-expand path; needRefreshAction decides whether the
     * Refresh item stays in the options menu. Both are saved with instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * Each tick applies the current blinkVisible state and then flips it, so the time view
     * alternates between visible and invisible while playback is paused.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service for the position once a second. It reposts itself only while isPlaying()
     * is true, so it stops by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means no position is known, shown as "0:00".
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    // Without a seek bar the same update goes to the time text only, and the
                    // repost is queued on timeCurrentView instead.
                    int position = audioService.getCurrentPosition();
                    if (position == -1) {
                        setTimeText("0:00");
                    } else {
                        setTimeText(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Gate the Share entries in the track context menu and in the options menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Track info dialog
    AudioItem trackInfoItem;
    /**
     * The loader now running for trackInfoItem; cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; a matching uri skips the network fetch and
     * shows empty station info.
     */
    volatile String lastBadHtml;

    // Track info dialog persistence
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be on screen; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Mirrors the text last given to setTrackTitle, so the title survives recreation through the
     * saved bundle.
     */
    private String statusText;

    /**
     * Supplies the layout to the base activity's own content setup.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared resolver.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Radio183797_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getAnalyticsEvent()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls, restores dialog and refresh state, then chooses one of three ways to
     * obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Radio183797_activity_title);

        // The stub is replaced by the radio control bar; with NO_ID as inflated id the inflated
        // root keeps its own id, so later lookups by button id still work.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not already held, and the activity itself handles their
        // clicks.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // WHITE still means unset here, so the helper's default colour takes its place.
        if (themeColor == Color.WHITE) {
            this.themeColor = ColorHelper.getDefaultColor(this);
        }

        // True when a dialog was showing or a fetch was pending; the load below then passes a
        // cache age of 0 instead of a day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restoringTrackInfo = this.showingTrackInfo || this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the last title before any service broadcast arrives.
            if (this.statusText != null)
                setTrackTitle(statusText);
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Any start requested by an earlier instance is dropped here.
        this.pendingStart = false;
        // When the manager is already loading, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // will deliver the playlist, so no new request is sent.
        if (Radio183797_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio183797_track_types, R.array.Radio183797_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress gets its refresh animation back.
            if (Radio183797_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio183797_track_types, R.array.Radio183797_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true; // playlist is expandable, so enable the Refresh action
                // Allows a cached playlist up to 1000 * 60 * 60 * 24 = 86,400,000 ms old, one day;
                // the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the same id and settings that expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio183797/radio_playlist_357615_10265_183797";
                expander = expander.withResources(this, R.array.Radio183797_track_files, R.array.Radio183797_track_titles,
                        R.array.Radio183797_track_descriptions, R.array.Radio183797_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                this.currentPlaylist = expander.build();
                updatePlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, adLayout);

        // Reads the current rotation once at creation.
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing WHITE makes applyThemeColor take the text colour from the toolbar theme.
        this.applyThemeColor(Color.WHITE);
    }

    /**
     * Cancels the pending info fetch and drops the service reference when the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play, pause and stop go to the service as startService intents; previous
     * and next go to the service only when it holds this playlist, otherwise they just move the
     * local current index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            // Play hands the whole playlist to the service first, so the track index in the extra
            // refers to this playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the index falls back to 0.
                    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", (this.currentPlaylist != null) ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    this.startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop do nothing until the service has been bound.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves its own index and
                // reports back by broadcast.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.currentPlaylist != null) {
                    // The local move is reflected in the list only, since nothing is playing from
                    // this playlist.
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode oldMode = this.getShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; for example OFF becomes ONE_TRACK
                // with the "repeating current song" toast. No playlist counts as OFF.
                Playlist.RepeatMode oldMode = (this.currentPlaylist != null) ? this.currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A row tap starts that track; negative indexes are ignored.
     */
    @Override
    public void onTrackClick(int index)
    {
        if (index >= 0) {
            this.playTrack(index);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu: the group id is the action code and the item id the track
     * index, as onContextItemSelected expects. Nothing is added for an index the playlist rejects.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // The header is the item's title, falling back to a generic title when the item is null;
        // Track info is offered only for a real item.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem item = this.currentPlaylist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as decided by hasPhone.
            if (this.ringtoneMenuEnabled && hasPhone())
                menu.add(MENU_ITEM_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationMenuEnabled)
                menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmMenuEnabled)
                menu.add(MENU_ITEM_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareContextEnabled)
                menu.add(MENU_ITEM_SHARE_CONTEXT, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the info dialog state, the pending fetch item and the refresh flags so onCreate can
     * rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending fetch is saved; on restore it marks a track info flow as being restored.
        if (this.trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, this.trackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * For an expandable playlist, acts on the manager's status when returning from the stopped
     * state: EXPANDED triggers a fresh expansion, and SAVED reloads with a one-day cache age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Radio183797_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * Builds the share text for an item: the title, then any non-empty artist, album and year in
     * parentheses, then the uri when showsUri() is true.
     */
    private String getNowPlayingText(AudioItem item)
    {
        // For example title "A", artist "B" and year "1999" give "A (B, 1999)"; with no title the
        // uri alone is used, or "" when that is empty too.
        String track = "";
        if (item != null) {
            track = item.title;
            // A missing title takes the uri and skips the details and the showsUri suffix.
            if (track == null || track.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                } else {
                    track = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only present parts are joined with ", ", so album and year alone give "(album,
                // year)".
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum)
                            track += (", " + album);
                        if (hasYear)
                            track += (", " + year);
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear)
                            track += (", " + year);
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.showsUri()) {
                    if (track.length() > 0)
                        track += " ";
                    track += item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when track is empty.
        return this.getString(R.string.listening_to, track);
    }

    /**
     * Creates the two track info dialogs the first time each id is shown.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id)
    {
        android.app.Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        Radio183797.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio183797.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress; cancelling it stops the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the task, forgets the item and removes the dialog, so the next
                        // request creates a fresh one and starts a new fetch.
                        if (Radio183797.this.trackInfoTask != null) {
                            Radio183797.this.trackInfoTask.cancel(true);
                            Radio183797.this.trackInfoTask = null;
                            Radio183797.this.trackInfoItem = null;
                            Radio183797.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch that will later open the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only when showingTrackInfo is set; otherwise the dialog keeps its
            // last contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the "no title" string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        titleText.setText(this.trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                // Each section of heading, divider line and text is shown only when its field is
                // non-empty and hidden with GONE otherwise; the same pattern repeats for album,
                // year, station status and description.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description is shown.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description text has been laid
                            // out; trackInfoScrollY comes from the saved bundle or is 0 after a
                            // fresh fetch.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Radio183797.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts here, so every showing of the progress dialog starts one. A
            // station's status arrives through showTrackInfo, a file's tags through
            // Radio183797_TrackInfoCallback.
            final AudioItem item = this.trackInfoItem;
            // The progress dialog expects trackInfoItem to be set before showDialog;
            // onContextItemSelected sets it.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its uri differs from lastBadHtml. For the
                    // same uri, empty info is shown at once.
                    boolean isNew = isNewHtml(item.uri);
                    // The InfoLoader reports through a Radio183797_DownloadListener bound to this
                    // activity and the item.
                    if (isNew) {
                        this.trackInfoItem = item;
                        InfoLoader loader = new InfoLoader(new Radio183797_DownloadListener(this, item));
                        this.trackInfoTask = loader;
                        loader.execute(new String[] { item.uri });
                    } else {
                        // Empty info leaves only the item's title and description in the dialog.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;

                    TrackInfoCallback listener = new Radio183797_TrackInfoCallback(this, item);
                    // Asset tracks are opened from the APK's assets; other uris go to InfoFetcher.
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        this.trackInfoTask = assetLoader;
                        try {
                            String assetPath = item.uri;
                            String playlistFolder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
                            // A non-empty playlist folder is prefixed, e.g. folder "music" and uri
                            // "a.mp3" give "music/a.mp3"; with a null or empty folder the uri is
                            // used as is.
                            String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + assetPath : assetPath;
                            assetLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are dropped and a
                            // runnable for the item is posted so the flow still ends without the
                            // loader.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null)
                                this.handler.post(new Radio183797_ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        InfoFetcher loader = new InfoFetcher(listener);
                        this.trackInfoTask = loader;
                        loader.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // Without an item, a runnable is posted that reports the info could not be
                // fetched.
                handler.post(new Radio183797_UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Called when a fetch ends. The task and item are cleared at once; the dialog swap is posted
     * to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            // Removes the progress dialog, fills the fields, resets the scroll to the top and
            // marks the info dialog as showing before it is shown, since onPrepareDialog reads
            // that flag.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(Radio183797.this, item, info);
                    Radio183797.this.trackInfoScrollY = 0;
                    Radio183797.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item and its station info into the dialog fields.
     */
    static void applyTrackInfo(Radio183797 activity, AudioItem item, StreamInfo info)
    {
        // StreamInfo.empty() is compared by identity, so only that shared instance or null takes
        // this branch and gives a title and an empty status.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        } else {
            String lineBreak = System.getProperty("line.separator");
            // A non-empty song title is added under the station title after a blank line, e.g.
            // "Station", blank line, "Song".
            if (info.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
            else
                activity.trackInfoTitle = item.title;

            // Status lines: online when streamStatus is non-zero, else offline; then current and
            // unique listeners, peak, maximum and bitrate, each on its own line.
            activity.trackInfoShoutcast =
            (info.streamStatus != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) +
                      lineBreak +
                      activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                      lineBreak +
                      activity.getString(R.string.metadata_peak_listeners, info.peakListeners) +
                      lineBreak +
                      activity.getString(R.string.metadata_max_listeners, info.maxListeners) +
                      lineBreak +
                      activity.getString(R.string.metadata_bitrate, info.bitrate);
        }

        // Artist, album and year are always cleared, so those sections stay hidden for radio
        // items.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Inflates the radio menu, then keeps or removes Share and Refresh according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar with its own icon, or removed when sharing is off.
        if (this.shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is held so the animation helpers can swap its action view; without the
        // refresh action it is null and they only track refreshPending.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed.
            if (this.refreshPending)
                this.startRefreshAnimation();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base activity's overload, passing false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; anything not marked processed also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave processed false, so after changing the mode they also reach
        // super.onOptionsItemSelected.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            // Stop is reported as handled even when the service is not bound.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                processed = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Share text comes from the service's now-playing text when it has a current track,
            // else from the local current item, else from a label for themeColor.
            case R.id.share:
                String text = "";
                // The no_track placeholder text is not used as a track name; the uri may still be
                // added when the item shows it.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    // Used only when the service has no current track and this playlist has a
                    // current index.
                    text = this.getNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                // Fallback so the shared text is never empty.
                if (text.length() == 0)
                    text = this.getString(R.string.listening_to, ColorHelper.getLabel(this, this.themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            // The scroll position is stored before expanding so updatePlaylistView can return to
            // it when the expanded playlist arrives.
            case R.id.refresh:
                this.saveListIndex();
                this.expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                processed = true;
                break;
        }

        // The base class sees the item only when this switch left it unprocessed.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Runs the action chosen in a track's context menu. The group id picks the action and the item
     * id carries the track index; every known group reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = false;
        // The index is not range-checked here. Each branch relies on getItem, isValidIndex or
        // isCurrent to handle a bad index.
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track, so it goes straight to the base class.
        if (trackIndex != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Ringtone, notification and alarm follow one chain: write-settings access first,
                // then storage permission, then setRingtone.
                case MENU_ITEM_SET_RINGTONE:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(RINGTONE_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(RINGTONE_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SET_NOTIFICATION_SOUND:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(NOTIFICATION_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                case MENU_ITEM_SET_ALARM_SOUND:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(ALARM_REQUEST_CODE, trackIndex);
                        } else {
                            requestWriteSettings(ALARM_REQUEST_CODE, trackIndex);
                        }
                    }
                    break;
                // Shares the chosen item's text; a missing playlist or item gives an error toast
                // instead.
                case MENU_ITEM_SHARE_CONTEXT:
                    if (this.shareContextEnabled) {
                        Intent shareIntent;
                        if (this.currentPlaylist != null) {
                            AudioItem shareItem = this.currentPlaylist.getItem(trackIndex);
                            if (shareItem != null) {
                                String text = this.getNowPlayingText(shareItem);
                                if (text.length() == 0)
                                    text = this.getString(R.string.listening_to, ColorHelper.getLabel(this, this.themeColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Both playback entries simply play the track.
                case MENU_ITEM_PLAY_AND_CACHE:
                    this.playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ITEM_STREAM:
                    this.playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Only cacheable, non-live items are downloaded; the second true asks the cache
                // service to play when done.
                case MENU_ITEM_DOWNLOAD_AND_PLAY:
                    if (this.currentPlaylist != null) {
                        AudioItem currentItem = this.currentPlaylist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise an intent with
                            // the same uri and autoplay flag starts it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(currentItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, currentItem.uri);
                                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as above but without autoplay.
                case MENU_ITEM_DOWNLOAD:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case MENU_ITEM_STOP_DOWNLOAD:
                    if (this.currentPlaylist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                            this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Deletion falls back to a DELETE intent when the cache service is not bound.
                case MENU_ITEM_DELETE_FROM_CACHE:
                    if (this.currentPlaylist != null) {
                        AudioItem currentItem = this.currentPlaylist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(currentItem.uri);
                            } else {
                                Intent intent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, currentItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Playing from this activity also sets the service's player type and turns off
                // autoplay before pausing or stopping.
                case MENU_ITEM_PAUSE:
                    if (this.audioService != null) {
                        // Pause and stop reach the service only when it holds this playlist and
                        // the index is its current track.
                        boolean isPlayingCurrent = this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(trackIndex);
                        if (isPlayingCurrent) {
                            this.audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case MENU_ITEM_STOP:
                    if (this.audioService != null) {
                        boolean isPlayingCurrent = this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(trackIndex);
                        if (isPlayingCurrent) {
                            this.audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Puts the track back at progress 0 in the cache service; when it is the service's
                // current track, playback is reset first.
                case MENU_ITEM_ENQUEUE:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean enqueued;
                        boolean isPlayingCurrent = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(trackIndex);
                        if (isPlayingCurrent) {
                            this.audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null)
                                this.audioCacheService.setProgress(this.currentPlaylist.getUri(trackIndex), 0);
                            enqueued = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.currentPlaylist.getUri(trackIndex), 0);
                            enqueued = true;
                        } else {
                            enqueued = false;
                        }
                        // The list is redrawn only when the cache service or the player was
                        // actually told.
                        if (enqueued) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Setting trackInfoItem before showDialog matters: onPrepareDialog reads it to
                // start the fetch.
                case MENU_ITEM_TRACK_INFO:
                    if (this.currentPlaylist != null) {
                        AudioItem currentItem = this.currentPlaylist.getItem(trackIndex);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            trackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // An unknown group returns the base class's answer at once, skipping processed =
                // true.
                default:
                    return super.onContextItemSelected(item);
            }

            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Finishes the storage permission request for the pending menu choice. Only the first grant
     * result is checked, and the pending state is cleared however the request ended.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // The track index comes from pendingTrackIndex, stored when the request was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, access is checked again with canWriteSettings
     * instead of trusting resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // With access granted, the stored choice continues to the storage permission step;
            // otherwise it is dropped.
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setWithStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll position, current track and player state each time the activity leaves the
     * front.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework is keeping a non-configuration instance across recreation.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Moves the service's current track and playback state into a newly arrived playlist, then
     * hands that playlist to the service.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no service playlist, nothing is mapped and the new playlist is handed over as
            // is.
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any comparison, so isEqualTo and isSamePlaylist
                // see fresh state.
                Playlist.prepare();

                // isEqualTo and isSamePlaylist are separate tests. Index mapping is skipped when the
                // service playlist already matches ours. It is aborted entirely when the service
                // playlist is not even the same playlist as the new one.
                if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // The service's index is reused unless it is -1 or points at an item other
                    // than the one the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The playing item is looked up by indexOf first, then by uri. For
                            // example, a track at index 3 in the old list and index 5 in the new
                            // one becomes current index 5.
                            int newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = playlist.indexOfUri(currentItem.uri);
                            index = newIndex;
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new playlist rejects, including -1, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state so its rows show it.
                playlist.playerState = this.audioService.getPlaybackState();
            }

            // Reached unless the early return above fired for a different playlist.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, which stops the animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio183797_PlaylistManager.class);

        // The template playlist travels through the manager's static slot, not through the intent,
        // so it must be set before startService.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio183797/radio_playlist_357615_10265_183797";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio183797_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183797_track_files);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183797_track_titles);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183797_track_descriptions);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183797_track_types);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", FILENAME);
        // Tells the manager to save the expanded playlist to FILENAME.
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager for the saved playlist, accepting one no older than the given milliseconds;
     * the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long useCacheMillisecs)
    {
        Intent intent = new Intent("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.action.LOAD", null, this, Radio183797_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", useCacheMillisecs);
        this.startService(intent);
    }

    /**
     * Saves the current playlist to FILENAME; the playlist is passed through the manager's static
     * slot, so that slot is set before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.action.SAVE", null, this, Radio183797_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", FILENAME);
        Radio183797_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Decides whether to offer and allow ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the choice, explains the need, and on OK opens the system screen that grants
     * write-settings access to this package; onActivityResult continues from there.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String msg = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int clickedWhich) {
                switch (clickedWhich) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:con.tube.video.download.play.download.mp.down"));
                        Radio183797.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel, or any other button, drops the pending choice.
                        Radio183797.this.pendingRequestCode = -1;
                        Radio183797.this.pendingTrackIndex = -1;
                }
            }
        };
        // Dismissing with back drops it too.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio183797.this.pendingRequestCode = -1;
                Radio183797.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, listener, cancelListener);
    }

    /**
     * Second step of the ringtone chain. With storage permission already granted it sets the sound
     * at once; otherwise it asks, showing a rationale dialog first when the system advises one.
     */
    private void setWithStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // The pending fields are set above so a dialog or permission prompt can pick them up, and
        // are cleared here because the work is done.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int clickedWhich) {
                        switch (clickedWhich) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pendingRequestCode, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio183797.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio183797.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio183797.this.pendingRequestCode = -1;
                                Radio183797.this.pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio183797.this.pendingRequestCode = -1;
                        Radio183797.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, listener, cancelListener);
            } else {
                // No rationale needed: the system prompt opens at once.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * telephony for the ringtone type, then hands the item, folder and type to SetRingtoneService.
     * The first failed check becomes a single toast.
     */
    private void setRingtone(int trackIndex, int type) {
        boolean externalStorageAvailable = false;
        String error = null;

        String storageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);

        if (externalStorageAvailable) {
            if (this.currentPlaylist != null) {
                // An index the playlist rejects gives a null item and the "could not get selected
                // item" error.
                AudioItem item = this.currentPlaylist.isValidIndex(trackIndex) ? this.currentPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        error = this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type));
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        error = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        // The service does the work in the background and reports with
                        // RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    error = this.getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                error = this.getString(R.string.error_no_playlist);
            }
        } else {
            error = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type));
        }

        // Success shows nothing here.
        if (error != null)
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Names a RingtoneManager type for error messages.
     */
    private String getTypeName(int type)
    {
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                // Only the three types used in this class are named; any other throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Settings.System.canWrite exists from API 23 on; earlier versions are treated as always
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Persists the list scroll position, plus the playlist's player state and current index when a
     * playlist exists.
     */
    private void saveListIndex()
    {
        if (this.layoutManager != null) {
            // NO_POSITION, e.g. for an empty list or when no row is fully visible, is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (this.currentPlaylist != null) {
                        ed.putString(PREFS_PLAYER_STATE, this.currentPlaylist.playerState.name());
                        ed.putInt(PREFS_CURRENT_TRACK, this.currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Shows currentPlaylist in the list, restores the saved scroll position and runs any pending
     * start.
     */
    private void updatePlaylistView()
    {
        if (this.recyclerView != null) {
            // The adapter is created once with this activity as every listener; later calls only
            // swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_radio183797));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.currentPlaylist);
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(listIndex);
            }

            // A pending start plays track 0 only when the service is stopped, or paused on another
            // playlist, so it does not interrupt this playlist's playback.
            if (this.pendingStart && this.currentPlaylist != null && this.audioService != null) {
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.pendingStart = false;
            }
        }
    }

    /**
     * Shows the spinning refresh view, or, before the menu exists, records the request in
     * refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            this.refreshPending = false;
        }
        else {
            this.refreshPending = true;
        }
    }

    /**
     * Clears the action view and any pending request.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        this.refreshPending = false;
    }

    /**
     * Takes the mode from the local playlist, then from the service, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (this.currentPlaylist != null)
                shuffleMode = this.currentPlaylist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the local and the service playlist and stores its name; the menu
     * path passes a null message and gets no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.currentPlaylist != null)
            this.currentPlaylist.shuffleMode = mode;
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        // Stored in the shared preferences file, not in this activity's own preferences.
        SharedPreferences prefs = this.getSharedPreferences(COLOR_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if (this.currentPlaylist != null)
            this.currentPlaylist.repeatMode = mode;

        SharedPreferences prefs = this.getSharedPreferences(COLOR_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_KEY_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Starts the paused-state blinking of the time view.
     */
    private static void startBlink(Radio183797 activity)
    {
        if (activity.blinkHelper != null) {
            activity.blinkHelper.start();
        }
    }

    /**
     * Stops the blinking and leaves the time visible, even if it was hidden at that moment.
     */
    private static void stopBlinkAndShow(Radio183797 activity)
    {
        if (activity.blinkHelper != null &&
                activity.timeCurrentView != null) {
            activity.blinkHelper.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether the cache service's file for the uri exists on disk.
     */
    static boolean isCached(Radio183797 activity, String uri)
    {
        // With no cache service, or a null or empty uri, the answer is false.
        if (activity == null || activity.audioCacheService == null)
            return false;
        boolean isCached = false;
        if (uri != null && uri.length() > 0) {
            String filePath = activity.audioCacheService.getFilePath(uri);
            File file = new File(filePath);
            isCached = file.exists();
        }
        return isCached;
    }

    /**
     * A null uri is never new. Otherwise the uri is new when it differs from lastBadHtml.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The time view is looked up lazily because onStop does not keep it.
     */
    private void setTimeText(String text)
    {
        if (this.timeCurrentView == null)
            this.timeCurrentView = this.findViewById(R.id.time_current);
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(text);
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts, whatever the
     * playback state.
     */
    private boolean isPlayingCurrent()
    {
        return this.audioService != null
                && this.currentPlaylist != null
                && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Redraws title, time and buttons from the service, but only while it holds this playlist.
     */
    private void updatePlaybackUi()
    {
        if (this.audioService != null && isPlayingCurrent()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is written only when no title view is held yet; playTrack clears
                // trackTitleView so the next call rewrites it.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position == -1) {
                    this.setTimeText("0:00");
                } else {
                    this.setTimeText(TimeFormatter.format(position));
                }
                // Starts the once-a-second progress updates while playing.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrent())
            isPlaying = true;
        else
            isPlaying = false;
        if (this.playButton == null)
            this.playButton = this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still gets saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = this.findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    /**
     * Plays a track: the local index moves first, then the whole playlist and the index go to the
     * service.
     */
    private void playTrack(int trackIndex)
    {
        if (this.currentPlaylist != null)
            this.currentPlaylist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter, so the index must be valid for the list shown; without
        // an item or a service nothing is sent.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = PLAYER_TYPE_RADIO;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Forces updatePlaybackUi to fetch and write the new title.
            this.trackTitleView = null;
            // When not bound yet, the play intent is also used to bind, and onServiceConnected
            // then redraws the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a missing one triggers expansion, and an expansion error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded: adopt the manager's playlist, sync it with the service, show it and save it.
            if ("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service gets the new playlist
                // only if it had none or held the old one.
                boolean sameService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                    sameService = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Radio183797_PlaylistManager.getCurrentPlaylist();
                // The new playlist keeps the current shuffle mode, and repeat is reset to OFF.
                if (managerPlaylist != null) {
                    currentPlaylist = managerPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updatePlaylistView();
                    // Saving keeps FILENAME in step with the adopted playlist.
                    savePlaylist();
                    if (sameService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking when this playlist is paused in the service.
                    if (audioService != null && isPlayingCurrent())
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlink(Radio183797.this);
                }
            } else if ("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist within the age limit, so the list is rebuilt.
                expandPlaylist();
            } else if ("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: same adoption as for a load, without saving here or redrawing the
                // controls, then the animation stops.
                boolean sameService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                    sameService = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Radio183797_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    currentPlaylist = managerPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updatePlaylistView();
                    if (sameService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // Stops even when the manager sent no playlist.
                stopRefreshAnimation();
            } else if (!"con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered nowhere in the code shown; its handler is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action below depends on this check, so another screen's playback never changes
            // these controls.
            if (isPlayingCurrent()) {
                if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or not a known PlaybackState
                    // name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, and resets the time
                        // to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinkAndShow(Radio183797.this);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        // Stopped resets progress, shows play, and blanks the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            resetProgress(Radio183797.this);
                            updatePlayPauseButtons(false);
                            stopBlinkAndShow(Radio183797.this);
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinkAndShow(Radio183797.this);
                            break;
                        // Paused shows play and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink(Radio183797.this);
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; after a stop, a title other than no_track is
                    // blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null)
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if (!"con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED".equals(action)
                        && "con.tube.video.download.play.download.mp.down.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; no message leaves it unchanged.
                    String message = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Puts the seek bar, looked up if needed, and the time text back to zero.
     */
    static void resetProgress(Radio183797 activity)
    {
        if (activity.seekBar == null)
            activity.seekBar = activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);
        activity.setTimeText("0:00");
    }

    /**
     * Binds the service and registers the three receivers, each guarded so a repeated onStart
     * neither binds nor registers twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The default play mode is read again on every start, so preference changes apply after
        // returning.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with a START intent carrying the radio player type; onServiceConnected finishes
        // the setup.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("con.tube.video.download.play.download.mp.down.audio.action.START", null, this, AudioService.class);
            intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop unregisters each receiver and nulls the field, so these checks pass again on the
        // next start.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.registerReceiver(this.audioReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET");
            filter.addAction("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.registerReceiver(this.playlistReceiver, filter);
        }
        // Redraws at once from the service reference still held from earlier.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart and saves an expandable playlist.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is already saving.
        if (this.playlistExpandable && !Radio183797_PlaylistManager.isSaving(this))
            this.savePlaylist();
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Unbinds even when the bind has not connected yet, then clears both flags.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped and looked up again later.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and reports
     * whether anything changed, so onPostExecute redraws the list only when needed.
     */
    final class RefreshCacheStatusTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read.
         */
        Radio183797 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Loops over the playlist, checking for cancellation before each item.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;

            if (this.activity.currentPlaylist != null && this.activity.audioCacheService != null) {
                // The first flag comes from isCachingAllowed, the second from
                // isAutoDownloadEnabled.
                boolean wifi = CachePolicy.isCachingAllowed();
                boolean connected = CachePolicy.isAutoDownloadEnabled();
                boolean isPlayingCurrent = false;
                // With a service, playback states are reconciled too; without one only the cached
                // flags are checked.
                if (this.activity.audioService != null) {
                    isPlayingCurrent = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, comparing with AudioItem.empty()
                    // leaves no item in this playlist marked as current.
                    AudioItem currentItem = isPlayingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled())
                            break;
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Only items known to the cache service are reconciled.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached item loses that mark when caching is not allowed or its
                                // file is missing.
                                if (cacheItem.cached) {
                                    boolean remove = !wifi || !Radio183797.isCached(this.activity, uri);
                                    if (remove) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto download is on, but
                                // only cacheable, non-live ones.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    if (!isPlayingCurrent || !isCurrentItem) {
                                        // A PLAYING or STREAMING mark on any item other than the
                                        // service's current one is reset to STOPPED.
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (isPlayingCurrent && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-file check runs.
                    int count = this.activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled())
                            break;
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean remove = !wifi || !Radio183797.isCached(this.activity, uri);
                                    if (remove) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boxed result travels to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object returnValue)
        {
            Boolean changed = (Boolean)returnValue;
            if (!this.isCancelled() && changed) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the base activity once toolbar colours are known; a non-white theme colour becomes
     * the control bar's background.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int swatchTextColor)
    {
        LinearLayout controlsLayout = this.findViewById(R.id.music_controls);

        if (themeColor != Color.WHITE) {
            this.toolbarColor = themeColor;
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        // The swatch's text colour, or WHITE for the theme default, tints the controls.
        this.applyThemeColor(swatchTextColor);
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time texts.
     */
    private void applyThemeColor(int textColor)
    {
        // WHITE means use the toolbar theme's text colour; if that theme attribute does not
        // resolve, the previous textColor stays.
        if (textColor == Color.WHITE) {
            int toolbar_theme = ThemeResolver.getThemeAttrResId(Radio183797.this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                Context baseTheme = ThemeResolver.getThemedContext(Radio183797.this, toolbar_theme);
                this.textColor = ThemeResolver.getTextColor(baseTheme);
            }
        } else {
            this.textColor = textColor;
        }

        // The tint starts as the text colour and is replaced by the theme's secondary colour when
        // the toolbar theme resolves.
        this.tintColor = this.textColor;
        int theme = ThemeResolver.getThemeAttrResId(Radio183797.this, R.attr.toolbar_theme);
        if (theme != 0)
            this.tintColor = ThemeResolver.getSecondaryColor(ThemeResolver.getThemedContext(Radio183797.this, theme), this.textColor);

        // SRC_IN repaints each icon's opaque pixels in the text colour and keeps its shape.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView playText = findViewById(R.id.track_title);
        if (playText != null)
            playText.setTextColor(this.textColor);

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(this.textColor);

        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Ignores null or empty text and shows the rest through the single reused Toast.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(Radio183797.this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
}
