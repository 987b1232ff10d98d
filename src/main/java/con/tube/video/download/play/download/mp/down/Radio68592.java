/*
 * Runs a playlist screen. It builds or loads a list of tracks, shows it in a RecyclerView, and
 * steers playback in a bound AudioService by starting that service with play, pause, stop,
 * previous and next actions. onStart binds the service and registers three broadcast receivers,
 * and onStop unbinds and unregisters them, so state, position and text updates reach the views
 * only while the screen is started. Loading and expanding the list goes through
 * Radio68592_PlaylistManager: the list is handed over through its static setPlaylist/getPlaylist
 * pair, and PlaylistManagerReceiver hears the result by broadcast. The shared playlist field is
 * swapped on those broadcasts and when the service connects, and the service is kept pointing at
 * the same list. Track-info dialogs, ringtone setting behind two permission prompts, and the
 * shuffle and repeat toggles hang off the context menu, the options menu and the control buttons.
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
 * Acts as its own button click listener and as the PlaylistAdapter's row click and row menu
 * listener, so one instance receives both control-bar taps and list-row events and routes them to
 * the handlers below.
 */
public class Radio68592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle. It is saved under StatusText, and the stop paths compare
     * it with the no_track string to decide whether the title gets blanked.
     */
    private String statusText;
    /**
     * The list this screen shows. It is replaced by the service's own object when both hold the
     * same playlist on connect, and by the manager's list on LOADED and EXPANDED broadcasts, so
     * other code must not cache a reference to it.
     */
    private Playlist playlist;
    private BackgroundWorker cacheListener;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindPending marks a bindService call
     * already made. onStart checks both so it never binds twice, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;
    /**
     * Assigned only in onServiceConnected and cleared only in onDestroy. Every caller checks it
     * for null, because taps and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Held so onStop can cancel a running cache pass. Its owner field must be set before it runs.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Feature switches read by onCreateTrackMenu, which adds a menu entry for each one that is on,
     * and by onContextItemSelected, which skips the action when its switch is off. Ringtone,
     * notification and alarm are off here, and share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * True when the track resource arrays need expanding. It chooses between loading through the
     * manager service and building the list straight from resources in onCreate, and it gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. refreshAdapter and onServiceConnected each
     * check it once both a list and a service exist, may start track 0, and then clear it, so
     * auto-play happens at most once per fresh launch.
     */
    private boolean initialLoad;
    /**
     * refreshPending records a startRefreshing call made before the refresh menu item existed, so
     * onCreateOptionsMenu can show the spinner later. refreshNeeded keeps the refresh item in the
     * menu. Both are saved across recreation.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    private boolean retainingInstance;
    /**
     * The refresh menu item found in onCreateOptionsMenu. It is null until the menu is built or
     * while refresh is not offered, and startRefreshing and stopRefreshing check for that.
     */
    private MenuItem refreshItem;
    /**
     * Visibility to apply on the next blink tick. It is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction, so posted runnables run on the main thread. Fetch
     * results and failures use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    int themeColor = -1;
    /**
     * A sound request waiting on a permission answer. The request code is 1, 2 or 3 for ringtone,
     * notification or alarm, and the sound-type field holds the playlist position of the chosen
     * track. Both go back to -1 once the request is applied, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private static boolean firstRun = true;
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    private int toolbarColor; // This holds the actual color from palette.
    /**
     * Tint used for the play, pause and stop icons and for the title and time text.
     * applyToolbarColor sets it from the swatch text color or from the toolbar theme's text color.
     */
    private int toolbarColorOverride = 0xdfffffff;
    private static ParentResolver parentResolver = new ParentResolver();
    /**
     * Secondary color that ThemeResolver derives from toolbarColorOverride through the toolbar
     * theme. It keeps the override itself when the theme attribute does not resolve.
     */
    private int resolvedToolbarColor = 0xdfffffff;
    /**
     * Display rotation recorded at the end of onCreate. It stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;

    // Toggles the elapsed time display while playback is paused.
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        // Applies blinkVisible and then inverts it, so successive ticks alternate between visible
        // and invisible. It does nothing until setCurrentTimeText or a lookup has cached the time
        // view.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (!blinkVisible);
            }
        }
    });

    /**
     * Builds a line of the form title (artist, album, year) uri and wraps it in the listening_to
     * format. Empty parts are dropped together with their commas. For example, title T with only
     * year 1999 gives T (1999), and artist A with year 1999 gives T (A, 1999). The uri follows
     * after a space only when the item reports showsUri.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        String artist = "";
        String album = "";
        String year = "";

        if (item != null) {
            result = item.title;
            if ((result != null) && (result.length() > 0)) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    result = result + " (";
                    if (hasArtist) {
                        result = result + artist;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        result = result + album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            result = result + year;
                        }
                    }
                    result = result + ")";
                }
                // The uri suffix belongs to the titled branch only. An untitled item uses the uri
                // alone in the branch below, so it is never doubled.
                if (item.showsUri()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            }
            else {
                // With no title the bare uri is used. With neither a title nor a uri, or with a
                // null item, the formatted argument is the empty string.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                }
                else {
                    result = "";
                }
            }
        }
        // Every path ends here, so callers always receive the listening_to format applied, even to
        // an empty result.
        return(getString(R.string.listening_to, result));
    }

    /**
     * Stores the request in the pending fields first, because the rationale dialog and the system
     * permission prompt answer later and read those fields. If storage writing is already granted,
     * type 1, 2 or 3 maps straight to a RingtoneManager type, with itemType as the playlist
     * position. Any other type does nothing.
     */
    private final void setSoundWithPermission(final int type, final int itemType) {
        pendingRequestCode = type;
        pendingSoundType = itemType;
        // When a rationale is due, a confirm dialog comes first. Otherwise the system prompt is
        // raised at once with type as its request code, and onRequestPermissionsResult switches on
        // that code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than the captured type,
                                        // so the request code matches whatever the pending fields
                                        // hold when the user answers.
                                        ActivityCompat.requestPermissions(Radio68592.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    // Both the negative button and any other button value drop the
                                    // pending request, so a later onActivityResult cannot replay
                                    // it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            }
            else {
                // No rationale is needed, so the prompt goes straight up. The pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Request codes 1 to 3 pick the RingtoneManager type, and the same mapping is repeated
            // in onRequestPermissionsResult. Changing the numbering here means changing it there
            // too.
            switch (type) {
                case 1:
                    setRingtoneForItem(itemType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(itemType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(itemType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct apply, so onActivityResult's replay check sees no pending
            // request.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAge in milliseconds.
     * PlaylistManagerReceiver adopts the list on LOADED and falls back to expandPlaylist on
     * NOT_LOADED.
     */
    private final void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.LOAD", null, this, Radio68592_PlaylistManager.class);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissal without a button goes to cancelListener.
     */
    private final void showConfirmDialog(final String question, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when changeVisibility is true and the service is on this
     * screen's playlist. Every other combination shows play and hides pause. The buttons are
     * looked up on first use and then cached.
     */
    private final void updatePlayPauseButtons(boolean changeVisibility) {
        // For example, a caller passing isPlaying() false while paused on this playlist gets the
        // play button, whatever the playlist match says.
        boolean isPlayingThisPlaylist = (changeVisibility && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uri of a live stream whose info lookup is not to be repeated. It is saved under LastBad7Html
     * and restored in onCreate. Volatile because fetch callbacks may write it from another thread.
     */
    volatile String lastBadHtml;
    /**
     * True for any non-null url that differs from lastBadHtml. A null url gives false. A
     * live-stream info request for the remembered uri therefore skips the network and shows empty
     * stream info.
     */
    private boolean isNewTrackHtml(String url) {
        boolean result = false;
        if ((url != null) && (! (url.equals(lastBadHtml)))) {
            result = true;
        }
        return(result);
    }

    /**
     * Writes the mode to the screen's list and to the service's list, because the two can be
     * different objects after a reload. It then persists the mode under PLAYLIST_MODE. The toast
     * is skipped when the message is null or empty, which is how the options menu calls it.
     */
    private final void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist list = null;
        // Each step checks for null, so an unbound service or a missing list still leaves the
        // preference saved.
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = mode;
        }
        // commit() writes synchronously on the calling thread, so the stored mode is on disk
        // before the toast shows.
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service through its setter and mirrors it on the screen's list, then
     * persists it under REPEAT_MODE.
     */
    private final void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // The repeat button cycles by reading playlist.repeatMode, so this assignment is what
        // makes the next tap move on to the following mode.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reuses a single Toast, so rapid taps replace its text instead of queueing separate toasts.
     * Null or empty messages are ignored.
     */
    private final void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created with an empty text, then filled through setText below, so the same object
            // serves every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is bound, a list exists, and the service's list is the same
     * playlist by isSamePlaylist. It gates receiver updates, blinking, and whether prev and next
     * go to the service.
     */
    private final boolean isPlayingThisPlaylist() {
        return(((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))));
    }

    /**
     * Returns radio_event, the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return("Radio".toLowerCase() + "_event");
    }

    /**
     * Negative indexes are ignored. Any other index goes to playTrack, which returns without
     * playing when the adapter has no item there.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id carries the row index and the group id names the action, which is how
     * onContextItemSelected recovers both: 6 for track info, 1 to 3 for sounds, 4 for share.
     * Nothing is added for an index the list rejects.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item could be fetched. A null item gets the
                // generic header and no info entry.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs telephony as well as the switch. Notification and alarm sounds
            // depend only on their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled){
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Radio68592_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Radio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    /**
     * Re-expands the list from the resource arrays through the manager service. A skeleton list
     * from PlaylistExpander is handed over through the static setter, the extras name the four
     * resource arrays and the JSON file to save into, and the refresh spinner starts. The spinner
     * stops on an EXPANDED broadcast or on an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent playlistHandler = new Intent("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68592_PlaylistManager.class);
        // Repeat mode resets to OFF on every expansion, while shuffle carries over from
        // getPlaylistMode. The id must match the one used in onCreate so isSamePlaylist treats the
        // results as one playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio68592/radio_playlist_357615_10265_68592";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        // The skeleton is installed before the start intent is sent.
        Radio68592_PlaylistManager.setPlaylist(expander.build());
        playlistHandler.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68592_track_files);
        playlistHandler.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68592_track_titles);
        playlistHandler.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68592_track_descriptions);
        playlistHandler.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68592_track_types);
        playlistHandler.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
        playlistHandler.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistHandler);
        startRefreshing();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static resolver shared by all instances, keyed by material.
        return(parentResolver.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved by savePlaylistState, or to 0 if none was saved. It also performs
     * the one-time auto-play on a fresh launch, mirroring onServiceConnected, so whichever of list
     * arrival and service connection completes the pair can start it.
     */
    private void refreshAdapter() {
        if (playlistView != null) {
            RecyclerView.Adapter adapter;
            // Requires playlistView, which onCreate assigns before its first call here.
            if (playlistView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68592);
                playlistView.setAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                }
            }
            // Uses this activity's own preferences, the same store savePlaylistState writes
            // listIndex into.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-play needs both the list and a connected service. If the service is not
            // connected yet, initialLoad stays true for onServiceConnected.
            if (initialLoad && (playlist != null) && (audioService != null)) {
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                // A service that is playing, or paused on this same playlist, is left alone.
                if (audioService.isStopped() || (audioService.isPaused()) && (!matchesCurrentPlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * returns false, and that blocks ringtones but not notification or alarm sounds.
     */
    private final boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Below Android M the system-settings write permission is granted at install, so it is assumed
     * true there.
     */
    private final boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return(result);
    }

    /**
     * Swaps the refresh item for a progress view if the menu exists. Otherwise it defers through
     * refreshPending, which onCreateOptionsMenu replays and onSaveInstanceState preserves.
     */
    private final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Moves the list's cursor, then starts the service with the play action and TRACK_INDEX.
     * Playing needs an adapter item at index and a non-null service. Otherwise only the cursor
     * moves.
     */
    private final void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even when playback cannot start, so a later play tap resumes from
            // this index.
            playlist.setCurrentIndex(index);
        }
        // Assumes onCreate has already assigned playlistView.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Same value that onStart and the play button send as the PLAYER_TYPE extra.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updatePlaybackUi look it up again and, because it
                // writes the title only when this is null, write the new track's text.
                trackTitleView = null;
                // serviceBound is false with audioService still set after onServiceDisconnected,
                // so the connection is rebuilt and the UI refresh waits for onServiceConnected.
                if (! serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Removes the progress view if the menu exists and always clears the deferred request, so a
     * spinner asked for earlier is not shown once the menu appears.
     */
    private final void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Starts the periodic toggle of the elapsed time view, used while this playlist is paused.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Forces the time view visible after stopping, because a stop between ticks could otherwise
     * leave it hidden. Without a cached time view nothing is stopped.
     */
    private void stopBlinking() {
        if ((blinkHandler != null) && (currentTimeView != null)) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time text, looking the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the given playlist to the service, keeping the current track position when the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service list is not equal to the screen's list, it must at least be the
                // same playlist, or the service keeps its own list untouched because of the early
                // return.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first by indexOf and then by uri. For example, a track at index 4 of the old
                    // list that sits at 2 in the new one gives 2.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so rows in the new
                // list draw the right playing or paused state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, so a first list is always handed
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, refreshes the UI, and resumes blinking
        // for a paused session of this list. If the service already holds a non-empty copy of the
        // same playlist, the screen adopts that object so both share cursor and state. A null or
        // empty service list receives the screen's list instead. A different non-empty list is
        // left playing.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = ((AudioService) binder.serviceReference.get());
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist current = audioService.getPlaylist();
                // A service list with entries but a different identity leaves both lists as they
                // are. Only the auto-play check below may then start track 0.
                if ((current != null) && (current.size() != 0)) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else {
                    // Hands over the screen's list only when the service holds none or an empty
                    // one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Playback starts at track 0 only on a fresh launch, never after a recreation that
                // restored saved state, and only if the service is stopped or paused on a different
                // playlist.
                if (initialLoad) {
                    boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused()) && (!matchesCurrentPlaylist)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }
        // audioService is not cleared here. playTrack relies on serviceBound being false to rebind
        // through the old reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Requests this screen's cache file as soon as the cache service connects.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = ((AudioCacheService) binder.serviceReference.get());
            cacheServiceBound = true;
            // The file name is specific to this screen, so different playlist screens keep
            // separate cache records.
            audioCacheService.requestCache("Radio68592_cache.dat");
        }
        // Drops the cache listener along with the bound flag.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Acts only while the service is on this screen's playlist. A position of -1 shows 0:00. While
     * playing it schedules progressUpdater one second out, and that runnable reschedules itself.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view reference is null, so callers clear
                // trackTitleView to force a rewrite.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // -1 is treated as no position and shown as 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // The first progress tick is posted on the time view, so nothing is scheduled
                // until that view has been looked up.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Passing isPlaying as the visibility flag makes a paused or stopped session show the
            // play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Records statusText even when the view cannot be found, so the text still reaches saved state
     * and the no_track comparisons.
     */
    private final void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service once a second while it plays. It reposts on the seek bar if one is cached,
     * otherwise on the time view. The chain ends on the first run after playback stops or pauses.
     * A -1 position is written to the seek bar as is, with 0:00 as text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        progressBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        progressBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    // Checked after updating, so the final position is still shown on the tick
                    // that ends the chain.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else{
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up and caches the time view on first use. Later calls only set its text.
     */
    private final void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Prefers the screen's list, then the service's mode, then SEQUENTIAL. A list whose
     * shuffleMode is null yields null, and the shuffle toggle then treats that as not SEQUENTIAL
     * and switches shuffle off.
     */
    private final Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(result);
    }

    /**
     * A color of -1 means no swatch color: the toolbar theme's text color is used if the theme
     * attribute resolves, otherwise the previous override is kept. onCreate passes -1, and
     * onToolbarSwatchReady passes the swatch text color.
     */
    private void applyToolbarColor(int color) {
        // On the -1 path with an unresolved theme, toolbarColorOverride keeps its previous value,
        // which on the first call is the field's initial value.
        if (color == -1) {
            int themeResId = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColorOverride = ThemeResolver.getTextColor(ThemeResolver.getThemedContext(this, themeResId));
            }
        }
        else {
            toolbarColorOverride = color;
        }
        // The secondary color starts from the override and is replaced only when the theme
        // resolves.
        resolvedToolbarColor = toolbarColorOverride;
        int themeResId = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            resolvedToolbarColor = ThemeResolver.getSecondaryColor(ThemeResolver.getThemedContext(this, themeResId), toolbarColorOverride);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the tint color.
            playView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColorOverride);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColorOverride);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play hands the screen's list to the service and resumes at its current index, or 0 without a
     * list. Pause and stop go to the service whatever it is playing. Prev and next go to the
     * service only when it holds this playlist. Shuffle toggles between two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Each branch needs the service for its intent, so taps before binding do nothing,
            // except prev and next on a local list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Resumes at the list's own cursor, which prev, next and row taps may have
                    // moved while the service was elsewhere.
                    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", ((playlist != null) ? (playlist.getCurrentIndex()) : (0)));
                    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause and stop are sent without a playlist check, so they act on whatever the
                // service is currently doing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // Otherwise only the local cursor moves and the rows redraw, so the next play
                // starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including a null one, counts as on and switches
                // shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                }
                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Without a list the mode is read as OFF, so a tap sends ONE_TRACK to the service
                // and preferences. Nothing local records it, so the next tap again reads OFF.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     * Returning with the permission replays the stored sound request through
     * setSoundWithPermission, which may still need the storage permission. Returning without it
     * drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Other request codes go straight to the superclass, and so does code 50 after it is
        // handled.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts.
     */
    private final String getSoundTypeName(int type) {
        String soundTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            // Any value other than the three RingtoneManager types throws, including from the
            // toast paths in setRingtoneForItem.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return(soundTypeName);
    }

    /**
     * The item id is the playlist position set in onCreateTrackMenu, and the group id selects the
     * action. NO_POSITION and unknown groups go to the superclass. Every listed group reports the
     * item as handled, even when a guard inside it skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled;
        int position = item.getItemId();
        // NO_POSITION is -1, which onCreateTrackMenu never uses as an item id, since it adds
        // entries only for valid indexes.
        if (position != RecyclerView.NO_POSITION) {

            switch (item.getGroupId()) {
                // Sound groups pass through up to two permission steps: write-settings first on
                // Android M and above, then storage inside setSoundWithPermission. The group
                // number is reused as the request code for both steps.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Builds a plain-text share from the selected row, not the playing track. When the
                // built line is empty it falls back to the theme color's label.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = getNowPlayingText(audioItem);
                                // The formatted line from getNowPlayingText is checked for
                                // emptiness before the theme label replaces it.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ColorHelper.getLabel(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // fetch for gettingTrackInfo, so the order of these two steps matters.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Download and play. It calls the cache service directly when that is bound,
                // otherwise it sends a DOWNLOAD intent with AUTOPLAY true. Live streams and items
                // that are not cacheable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // The same cacheable and not-live guard is applied by the background cache
                        // pass before any automatic download.
                        if ((audioItem != null) && audioItem.isCacheable() && (! audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent playIntent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", true);
                                startService(playIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 except that the direct call's last argument and the AUTOPLAY
                // extra are false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && (! audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. This group has no intent fallback.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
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
                case 16:
                    // Pause only when this playlist is loaded in the service.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop only when this playlist is loaded in the service.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets progress. If the target is the current track of this playlist in the
                // service, playback is reset and any cached progress is zeroed. For other tracks
                // only cached progress is zeroed, which needs the cache service. Rows redraw only
                // when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        // isCurrent compares the row with the screen's list cursor, which is the
                        // service's own object after onServiceConnected adopts it.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            // Zeroing progress for a track that is not playing needs the bound
                            // cache service.
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        // Redrawing every row lets the adapter show the reset progress.
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file. It calls the cache service directly when bound,
                // otherwise it sends a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Returns at once, so unknown groups skip the itemHandled assignment below.
                default:
                    return(super.onContextItemSelected(item));
            }
            itemHandled = true;
        }
        else {
            itemHandled = super.onContextItemSelected(item);
        }
        return(itemHandled);
    }

    /**
     * Stores the pending request, then asks before opening the system write-settings screen for
     * this package. The answer returns through onActivityResult with request code 50. Refusing or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int type, final int itemType) {
        pendingRequestCode = type;
        pendingSoundType = itemType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package-scoped URI opens the settings page for this app
                                // instead of the general list.
                                intent.setData(Uri.parse("package:con.tube.video.download.play.download.mp.down"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    /**
     * Restores track-info and refresh state from the bundle, then chooses the list source. If the
     * manager is idle, an expandable list is loaded from the saved file and a plain one is built
     * straight from the resource arrays. If the manager is busy, only the flags are set and the
     * spinner is started when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio68592_activity_title);
        // Inflates the radio control bar into the stub and hides the stub if inflation yields
        // nothing.
        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of overriding it.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play, pause and stop buttons are cached here and wired to onClick.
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
        // Later code assumes this lookup succeeded and uses playlistView without null checks.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);  // doesn't change based on contents
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The theme color's label is the share text when no track text is available.
        if (themeColor == -1) {
            themeColor = ColorHelper.getDefaultColor(this);
        }
        boolean restoredTrackInfo = false;
        // Restores the track-info and refresh state, with keys matching onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-flight info request marks a track-info dialog as involved, which
            // forces the immediate reload below.
            if (gettingTrackInfo != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored before the list source is chosen, so a spinner wanted before recreation
            // survives it.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play applies only to a fresh launch, never to a recreation from saved state.
        initialLoad = (savedInstanceState == null);
        // Any status but loading lets this screen start loading itself. A load in progress is left
        // to finish and report by broadcast.
        if (!Radio68592_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio68592_track_types,
                    R.array.Radio68592_track_files
            );
            // An expandable list starts empty and arrives by broadcast, so refreshNeeded keeps the
            // refresh action in the menu.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes 0 when a track-info dialog is showing or being fetched, and 86400000, one
                // day in milliseconds, otherwise.
                loadPlaylistIfStale(
                        ((trackInfoShowing || restoredTrackInfo) ? (0L) : (86400000L))
                );
            }
            else {
                // A plain list is built synchronously from the four resource arrays, using the
                // same id as expandPlaylist so isSamePlaylist treats both as one playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio68592/radio_playlist_357615_10265_68592";
                // withResources returns the expander that is configured and built here.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio68592_track_files, R.array.Radio68592_track_titles, R.array.Radio68592_track_descriptions, R.array.Radio68592_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // After a recreation the restored flags are kept. Only a fresh launch recomputes them.
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same computed value.
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Radio68592_track_types, R.array.Radio68592_track_files);
            }
            // Shows the spinner for an expansion already running in the manager service.
            if (Radio68592_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into the contentAdLayout view.
        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.setupContentAd(this, adView);
        // getDefaultDisplay can return null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Called with -1 to take the toolbar theme's text color until a palette swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two dialogs by id. Their contents are filled in onPrepareDialog, which runs on
     * every showDialog. The info dialog's OK button and its cancel listener both clear
     * trackInfoShowing, so the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated once per dialog creation, and kept so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate, because the fetch reports no progress.
            case DIALOG_GETTING_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds
                // and prepares a fresh one. Without a running task the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return(dialog);
    }

    /**
     * Keeps the share item as an always-shown action when shareInMenu is set. The refresh item is
     * kept only while refreshNeeded is true, and a spinner request deferred by startRefreshing is
     * replayed once the item exists. It ends by calling a three-argument superclass overload with
     * the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Add share item.
        if (shareInMenu) {
            // setShowAsAction and setIcon run only when the share item is present in the inflated
            // menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {  // Remove refresh option if we're done refreshing.
            // The item must be cached before startRefreshing runs, or the request would be
            // deferred again.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater is passed to the base class's own three-argument overload.
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Cancels a pending info fetch and drops references to it and to the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Refresh saves the scroll position first, then re-expands the list. Share prefers the
     * service's now-playing text plus the current uri, then the screen's current item, then the
     * theme label. The shuffle items set the mode but report unhandled, so the superclass also
     * sees them. The repeat items report unhandled when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            // Saving first means refreshAdapter scrolls back to the same row once the expanded
            // list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Shares the playing track rather than a selected row, unlike context group 4.
            case R.id.share:
                String title = "";
                // The now-playing text is ignored when it equals the no_track placeholder, but the
                // uri may still be appended.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Only used when the service has no current track and the list has a cursor.
                    title = getNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the theme label, so the share always has a line to
                // send.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorHelper.getLabel(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Shuffle is set without a toast, and the item is passed on to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            // Repeat needs a list here, unlike the repeat button, which also works without one.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            default:
                itemHandled = false;
                break;
        }
        // The superclass sees an item only when it was not handled here.
        return(itemHandled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position, player state and cursor each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each metadata section's heading, divider line and text is shown only
     * when its text is non-empty, and the saved description scroll offset is restored. For the
     * progress dialog, the fetch for gettingTrackInfo starts here, so it reruns every time the
     * dialog is shown, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Contents are filled only while trackInfoShowing is set, which showTrackInfo sets
            // before showing the dialog.
            if (trackInfoShowing && (trackInfoView != null)){
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, the trackInfoShoutcast lines and description all follow the
                // same pattern: heading, line and text become visible together, or are all GONE.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll view is only looked for when there is a description, the one
                        // section long enough to need scrolling.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the text;
                            // scrolling at once would stop at the old, shorter height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            // Read into a local because the fetch paths may clear the field.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                String url = item.uri;
                // Live streams query stream info by url. Any other item reads its tags from an
                // asset descriptor or fetches them by url.
                if (item.type.isLiveStream()) {
                    // A stream already remembered in lastBadHtml is not queried again.
                    if (isNewTrackHtml(url)) {
                        gettingTrackInfo = item;
                        // Error codes -1 and -3 mark the station in lastBadHtml, so it is not
                        // asked again.
                        InfoLoader.ResolveListener listener = new Radio68592_DownloadListener(this, item);
                        infoTask = new InfoLoader(listener);
                        ((InfoLoader)infoTask).execute(new String[] { url });
                    }
                    else {
                        // Skips the network and shows the dialog with empty stream info, which
                        // shows the item title only.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    gettingTrackInfo = item;
                    // Tag results fill the dialog in the callback rather than through
                    // showTrackInfo. Shoutcast lines do not apply, and null tags blank artist,
                    // album and year.
                    TrackInfoCallback listener = new Radio68592_TrackInfoCallback(this, item);
                    // Assets inside a playlist folder are opened as folder/uri. A null or empty
                    // folder uses the uri as it is.
                    if (item.isAsset()) {
                        infoTask = new AssetInfoLoader(listener);
                        try {
                            String uri = item.uri;
                            // Reads playlist.folder, so this path needs the screen's list.
                            String parentFolder = playlist.folder;
                            if ((parentFolder != null) && (! "".equals(parentFolder))) {
                                uri = parentFolder + "/" + uri;
                            }
                            ((AssetInfoLoader)infoTask).execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        } catch (IOException e) {
                            // A failed asset open clears the fetch state and posts the fallback
                            // runnable, so the progress dialog does not wait forever.
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Radio68592_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are not assets and not live streams are fetched by url.
                        infoTask = new InfoFetcher(listener);
                        ((InfoFetcher)infoTask).execute(new String[] { url });
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch, the progress dialog is removed and the failure shown in
                // a posted runnable, after this prepare call has returned.
                handler.post(new Radio68592_UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Track-info dialog contents. They are fields so onSaveInstanceState can store them and
     * onCreate can restore them before the dialog is prepared again.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Dialog ids for showDialog and onCreateDialog: 2 is the info dialog, 3 the progress dialog
     * shown while fetching.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog shows,
     * and restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel listeners
     * clear it.
     */
    boolean trackInfoShowing;
    /**
     * Set by onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation the
     * progress dialog fetches it again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch. It is held so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. On a grant, the stored
     * position is applied with the matching RingtoneManager type. An empty result array means the
     * request was cancelled and nothing is applied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including codes passed to the superclass, so no sound request
        // outlives a permission answer.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * For expandable lists only: an EXPANDED status re-expands from resources, and a SAVED status
     * reloads the file if it is older than a day. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad restart hook runs only for expandable lists.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio68592_PlaylistManager.getStatus(this);
            // The status is read from the manager service for this screen.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as being kept across a configuration change. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The keys must match those read in onCreate. LastBad7Html is spelled the same way in both
     * places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is written only when a fetch is pending, and onCreate reads it back
        // as null otherwise.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is refreshed only while the info dialog is showing. Otherwise no
        // offset is stored and onCreate restores 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh flags and the expandable flag are saved so onCreate's busy-manager branch can
        // skip recomputing them.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once per start. The two flags keep an in-flight bind from being repeated. Receivers
     * are created only when null, and onStop nulls them, so each start and stop pair registers and
     * unregisters each receiver once. It ends with updatePlaybackUi, which does nothing until the
     * service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reads the stored play mode into playerType each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // A START action binds with BIND_AUTO_CREATE, so the service is created if it is not
        // running.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("con.tube.video.download.play.download.mp.down.audio.action.START", null, this, AudioService.class);
            intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // These five service broadcasts feed AudioServiceReceiver, which ignores them unless the
        // service is on this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET");
            filter.addAction("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls right away if the connection survived from an earlier start.
        updatePlaybackUi();
    }

    /**
     * Background pass over the playlist that checks cache-service records against files on disk
     * and against what the service is playing. doInBackground dereferences owner, so owner must be
     * set before execute. It returns true when any record changed, and onPostExecute then redraws
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read. It must be assigned before the task
         * runs.
         */
        Radio68592 owner;

        /**
         * Works only with a list and a cache service. Without them it reports no change.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Both policy values are read once per pass, so a policy change mid-pass takes
                // effect on the next run.
                boolean isWifiConnected = CachePolicy.isCachingAllowed();
                boolean isDownloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared instead,
                    // so no row matches as current.
                    AudioItem currentItem = playingThisPlaylist ? (owner.audioService.getCurrentItem()) : (AudioItem.empty());
                    int size = owner.playlist.size();
                    needUpdate = false;
                    // Checking isCancelled on each item lets onStop's cancel end the loop early.
                    for (int i = 0; (i < size) && (!(isCancelled())); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemMatch = (item.isSameAs(currentItem));
                            boolean isCached = owner.audioCacheService.contains(uri);
                            // Records the cache service does not know are skipped, apart from the
                            // playing-state update below.
                            if (isCached) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A record marked cached is unmarked unless caching is allowed and
                                // the file exists at the cache path. For example, a cached item
                                // with caching disallowed is unmarked even if the file exists.
                                if (cacheItem.cached) {
                                    boolean remove = true;
                                    if (isWifiConnected) {
                                        boolean fileExists = (((owner.audioCacheService != null) && (uri != null) && (uri.length() > 0)) && (new File(owner.audioCacheService.getFilePath(uri)).exists()));
                                        if (fileExists) {
                                            remove = false;
                                        }
                                    }
                                    if (remove) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not live.
                                if (isDownloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    boolean isDownloadable = item.isCacheable();
                                    boolean isLive = item.type.isLiveStream();
                                    if ((isDownloadable) && (!(isLive))) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!(playingThisPlaylist)) || (!(currentItemMatch)))) {
                                    // A PLAYING or STREAMING record on any row other than the
                                    // service's current track in this list is reset to STOPPED.
                                    // This check is skipped for queued items while auto-download
                                    // is on.
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current track then gets STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves its state as set above.
                            if (playingThisPlaylist && currentItemMatch) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    }
                                    else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file check runs, and no playback states change.
                    int size = owner.playlist.size();
                    needUpdate = false;
                    for (int i = 0; (i < size) && (!(isCancelled())); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCached = owner.audioCacheService.contains(uri);
                            if (isCached) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean remove = true;
                                    if (isWifiConnected) {
                                        boolean fileExists = (((owner.audioCacheService != null) && (uri != null) && (uri.length() > 0)) && (new File(owner.audioCacheService.getFilePath(uri)).exists()));
                                        if (fileExists) {
                                            remove = false;
                                        }
                                    }
                                    if (remove) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean for onPostExecute to unbox.
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread and redraws all rows if the pass changed any record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            // A cancelled task skips the redraw, matching onStop's cancel while the screen is
            // going away.
            if (!(isCancelled())) {
                if (needUpdate && (owner.playlistView != null)) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's list, reset repeat to OFF, keep shuffle, sync
     * the list into the service and redraw. LOADED also saves the list back, refreshes the
     * playback UI and resumes blinking. EXPANDED stops the spinner even when no list came back.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced. It is false when unbound or
                // when the service holds a different list. A service holding no list counts as
                // true.
                boolean serviceHasList = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (!(audioService.getPlaylist().isSamePlaylist(playlist))))) {
                    serviceHasList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The list is taken from the manager's static holder rather than from the
                // broadcast.
                Playlist current = Radio68592_PlaylistManager.getPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshAdapter means the service's current track is already
                    // on the list when the adapter redraws.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saves the list through the manager after adopting it.
                    savePlaylist();
                    // Runs after syncServicePlaylist, so the service gets the list again even when
                    // the sync returned early.
                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED starts an expansion from the resource arrays.
                expandPlaylist();
            }
            else if ("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, also done before the list is swapped.
                boolean serviceHasList = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && (! audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    serviceHasList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist current = Radio68592_PlaylistManager.getPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not the manager returned a list.
                stopRefreshing();
            }
            else if ("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING acts
                // here, by stopping the spinner.
                String status = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * position is a playlist index and type a RingtoneManager type. It requires mounted external
     * storage, a list, a valid item and a track that is not a live stream, and ringtones also
     * require telephony. SetRingtoneService does the work, given the item, the list's folder and
     * the type. Each failure shows its own toast.
     */
    private final void setRingtoneForItem(int position, int type) {
        String state = Environment.getExternalStorageState();
        // Checked first, so even a valid track is refused while storage is unmounted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds bypass the telephony check. Only a
                        // ringtone on a phone-less device shows the wifi toast.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder is passed so the service can resolve asset paths the way
                            // onPrepareDialog does.
                            intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds if bound or bind pending, and unregisters the receivers. The cached title and
     * seek-bar views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while a save is under way.
        if (playlistExpandable && (! Radio68592_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBindPending counts too, because a bind that has not connected yet still needs
        // unbindService.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the title view makes the next updatePlaybackUi rewrite the title.
        trackTitleView = null;
        progressBar = null;
        stopRefreshing();
    }

    /**
     * A background of -1 leaves the control bar's color unchanged. The text color always goes to
     * applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // The control bar takes the toolbar's background color when the swatch supplies one.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED drives the
     * buttons, blinking and progress for each state and then redraws the rows. POSITION_CHANGED
     * updates the seek bar and time, defaulting to 0. NOW_PLAYING_TEXT_CHANGED shows no_track for
     * empty text. ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The same check decides whether the screen's list is the service's list, so
            // broadcasts for another screen's playlist never touch these views.
            if (isPlayingThisPlaylist()) {
                if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a null or unknown state string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // Preparing shows the new title at once and zeroes the progress before the
                        // first position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets progress, shows play and stops blinking the time.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Blanks the title after a stop. A title already reading no_track is
                            // kept.
                            if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws every row so the adapter can show the new playing state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED".equals(action)) {
                    // Without a cached seek bar only the text updates. The bar is not looked up
                    // here.
                    if (progressBar != null) {
                        int currentPosition = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        int currentPosition = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Null or empty text shows no_track.
                    String nowPlayingText = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (! statusText.equals(getString(R.string.no_track)))){
                        // After a stop, non-empty text is replaced by an empty title while the
                        // current title is not no_track, so a stopped screen shows no track name.
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.ERROR".equals(action)) {
                    // The error message replaces the track title and is stored in statusText.
                    String error = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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

    /**
     * Stores the first fully visible row, or 0 if none, for refreshAdapter to scroll back to,
     * together with the list's player state and current index, in this activity's preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION occurs when no row is fully visible, for example with an empty list, and
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current index are written only when a list exists.
                        // The scroll row is saved either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager's static holder, then asks it to save into the JSON
     * file.
     */
    private final void savePlaylist() {
        Intent saveService = new Intent("con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.SAVE", null, this, Radio68592_PlaylistManager.class);
        saveService.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68592_playlist.json");
        // Set before the SAVE intent is sent.
        Radio68592_PlaylistManager.setPlaylist(playlist);
        startService(saveService);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the in-flight fetch state at once, then on the main thread swaps the progress dialog
     * for the info dialog. With stream info other than the empty marker, the title gets the
     * current song in a second paragraph and trackInfoShoutcast lists status, listeners, peak,
     * maximum and bitrate. Otherwise only the item title shows.
     */
    final void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared before the post, so a cancel of the progress dialog arriving meanwhile finds no
        // task.
        infoTask = null;
        gettingTrackInfo = null;
        // Posting moves the dialog work onto the main thread when this is called from a fetch
        // callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    // Compared by reference with the empty marker, which onPrepareDialog passes
                    // for remembered streams.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // For example, item title Station with song Song becomes Station, two line
                        // separators, then Song. An empty song title leaves only Station.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 reads as offline. Any other value reads as online.
                        trackInfoShoutcast = (info.streamStatus != 0 ? (getString(R.string.metadata_status_online)) : (getString(R.string.metadata_status_offline)))
                                + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so tags from an earlier track never
                    // carry over. The description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the contents only while
                    // this flag is true.
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }
}
