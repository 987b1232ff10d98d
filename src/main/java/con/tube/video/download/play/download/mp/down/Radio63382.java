/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * keeping the buttons, seek bar, elapsed time and title in step with the broadcasts that service
 * sends. The playlist is either built straight from resource arrays or loaded and expanded by
 * Radio63382_PlaylistManager, whose result broadcasts replace the playlist field and reconcile it
 * with the service. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters. Row context menus set ringtones through a permission chain kept in
 * pendingRequestType and pendingItemIndex, share labels, drive the cache service, or fetch track
 * info behind a progress dialog.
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

public class Radio63382 extends AndromoActivity implements View.OnClickListener,
                                                          PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Id of the managed dialog that lists a track's title, artist, album, year, stream status and
     * description. onCreateDialog builds it once, and onPrepareDialog fills it from the trackInfo
     * fields every time it is shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id of the indeterminate progress dialog shown while track info is fetched. Preparing this
     * dialog in onPrepareDialog is what starts the fetch, and showTrackInfo removes it before it
     * shows the info dialog.
     */
    static final int DOWNLOAD_DIALOG = 3;

    /**
     * Shared resolver that isParentReachable queries to decide whether a parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentResolver helper = new AndromoActivity.ParentResolver();
    
    /**
     * Assigned in onCreate. The receivers, playTrack and the menu handlers read its adapter
     * directly, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy. It
     * stays null until the asynchronous bind completes, which is why almost every use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so that onStart does not start a second bind while the
     * first is pending. A successful connection does not clear it; onStop unbinds when either flag
     * is set and then clears both.
     */
    private boolean serviceBinding = false;
    /**
     * This receiver and the two below it are created and registered in onStart only while null,
     * then unregistered and nulled in onStop, so each one is registered at most once per start and
     * stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection when that connection comes up. Callers null-check it, and the
     * cache, cache-and-play and delete commands send an intent to AudioCacheService instead when
     * it is missing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list shown and handed to the service. onCreate, the PlaylistManagerReceiver and
     * onServiceConnected (which may adopt the service's own instance) all replace it outright, so
     * code should read the field again rather than keep a local copy across calls.
     */
    private Playlist playlist;
    private BackgroundWorker cachedItems;
    
    /**
     * Looked up lazily by setCurrentTimeText. progressUpdater posts itself on this view when there
     * is no seek bar, and the blinker hides and shows it.
     */
    private TextView timeCurrentView;
    /**
     * Assigned only by resetProgress and cleared in onStop. While it is null, the receiver and
     * progressUpdater update only the time text.
     */
    private SeekBar seekBar;
    /**
     * The play, pause and stop views are found in onCreate with this activity as their click
     * listener. updatePlayPauseButtons finds play and pause again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    private static boolean enabled = true;
    
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored with the instance state and compared against the no_track string to decide whether
     * a stop should blank the title.
     */
    private String statusText;
    
    /**
     * Cleared by playTrack and onStop. updateNowPlayingUi treats a null value here as its cue to
     * read the title from the service again.
     */
    private TextView trackTitleView;
    
    /**
     * -1 means not yet resolved. onCreate replaces it with ColorHelper's default, and the share
     * fallback label is derived from it.
     */
    int accentColor = -1;
    
    private int toolbarColor;
    
    /**
     * These flags gate the ringtone, notification, alarm and share entries in both
     * onCreateTrackMenu and onContextItemSelected. The first three start false, so those rows are
     * not offered, while share is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-shown action with its own
     * icon; otherwise the item is removed from the menu.
     */
    private boolean shareAsAction = true;
    
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * refreshPlaylistView first finds both a playlist and a service consumes it to start track 0.
     */
    private boolean needsInitialLoad;
    /**
     * -1 means no request is waiting. The type (1 ringtone, 2 notification, 3 alarm) and the row
     * index are set together and cleared together as the permission chain finishes or is
     * cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    
    /**
     * Overwritten in each onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    
    /**
     * Refresh menu item captured in onCreateOptionsMenu, or null when that menu drops it.
     * showRefreshAction puts a spinner on it as its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu shows
     * the spinner once the refresh item is available. It is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from Radio63382_PlaylistManager load and expand rather than being
     * built directly from resources. onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    
    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and onPrepareDialog use it to run dialog changes after the current call returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    
    /**
     * A single Toast is reused so that a rapid series of mode changes replaces the message on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;
    
    /**
     * Ignores null or empty messages. The toast is created once with empty text, and each later
     * call only swaps its text and shows it again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio63382.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Colour used for the control icons and the title and time text. applyToolbarColor replaces it
     * with the theme's text colour or with the accent it is given.
     */
    private int themeColor = 0xdfffffff;
    private int resolvedThemeColor = 0xdfffffff;
    
    /**
     * An accent of -1 means the text colour of the toolbar theme is used, and any other value is
     * used as is. The play, pause and stop icons are tinted with SRC_IN, and the title and time
     * text are recoloured.
     */
    private void applyToolbarColor(int accentColor)
    {
        if (accentColor == -1)
        {
            int styleID = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
            // styleID is 0 when the theme sets no toolbar_theme attribute. themeColor then keeps
            // its previous value, which is the initial default or an earlier result.
            if (styleID != 0)
            {
                themeColor = ThemeResolver.getTextColor(ThemeResolver.getThemedContext(this, styleID));
            }
        }
        else
        {
            themeColor = accentColor;
        }
        // resolvedThemeColor starts equal to themeColor and is replaced by the theme's secondary
        // colour only when a toolbar theme exists.
        resolvedThemeColor = themeColor;
        int styleID = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (styleID != 0)
        {
            resolvedThemeColor = ThemeResolver.getSecondaryColor(ThemeResolver.getThemedContext(this, styleID), themeColor);
        }
        
        // Each view is null-checked because the controls come from a ViewStub and may not be
        // inflated when this runs from onToolbarSwatchReady.
        ImageView playButtonImage = findViewById(R.id.play);
        if (playButtonImage != null)
        {
            playButtonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = findViewById(R.id.pause);
        if (pauseButtonImage != null)
        {
            pauseButtonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(themeColor);
        }
        ImageView stopButtonImage = findViewById(R.id.stop);
        if (stopButtonImage != null)
        {
            stopButtonImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Returns true when no TelephonyManager is available, so only a reported PHONE_TYPE_NONE
     * counts as a device without a phone. The ringtone menu entry and setAsRingtone both depend on
     * this.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Below API 23 no runtime check exists, so this returns true there; from API 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    /**
     * Stores the request first so it survives the trip to the system settings screen. OK opens the
     * Manage Write Settings page for this package with request code 50, and onActivityResult
     * resumes the chain from the stored pair.
     */
    private void requestWriteSettingsThen(final int requestType, final int itemIndex)
    {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // The same listener serves both buttons, so the switch on which tells OK apart
                // from Cancel; Cancel and any other button clear the stored request.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:con.tube.video.download.play.download.mp.down"));
                        // request code 50 is handled in onActivityResult
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            // This method is called if the user cancels out of the dialog without answering
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        // The message string explains why write-settings access is needed before the system page
        // opens.
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
    
    // request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestPermissionThenSet(final int requestType, final int itemIndex)
    {
        // Stored up front so the permission callback can find the row. The request type doubles as
        // the permission request code, which onRequestPermissionsResult switches on.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        // Setting a sound needs WRITE_EXTERNAL_STORAGE in addition to write-settings access; the
        // permission is requested only while it is missing.
        boolean hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePermission)
        {
            // When the platform advises a rationale, an explanation dialog comes first and the
            // permission is requested only after the user taps OK; a cancel clears the stored
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is taken from the pendingRequestType field at
                                // tap time, which still holds the requestType stored above.
                                ActivityCompat.requestPermissions(Radio63382.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    // This method is called if the user cancels out of the dialog without answering
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                // Without a rationale the system prompt appears directly, and its answer arrives
                // in onRequestPermissionsResult under request code 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // The permission is already held, so the sound is set at once. Unknown request types
            // do nothing, and the stored pair is cleared in every case.
            switch (requestType)
            {
                case 1:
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
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }
    
    /**
     * OK and Cancel share the click listener, which tells them apart by button; back presses and
     * outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    
    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and a phone present for ringtones. Each failure shows a long toast. When all
     * pass, the item, playlist folder and ringtone type go as extras to SetRingtoneService.
     */
    private void setAsRingtone(final int itemIndex, final int ringtoneType)
    {
        // Cannot set ringtone if there is no external storage
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // isValidIndex guards getItem, so an out-of-range index leaves item null and leads
                // to the could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                
                if (item != null)
                {
                    // Cannot set a live stream as ringtone
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work is handed to SetRingtoneService; its RINGTONE_SET or ERROR
                        // broadcast is delivered to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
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
    
    /**
     * Handles the player broadcasts registered in onStart. Every action is ignored unless the
     * service currently holds this activity's playlist, so events about another playlist never
     * touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(action))
                {
                    String s = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or not a PlaybackState
                    // name, so the service must send a valid name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                    switch (state)
                    {
                        // On Stopped the seek bar and time reset, the play button returns and
                        // blinking stops.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked only when it shows something other than the
                            // no-track text. A null statusText also leaves it alone.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Paused keeps the position on screen but blinks the time text until
                        // playback resumes or stops.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // updateNowPlayingUi runs first because it restarts the once-a-second
                        // progressUpdater while the service reports playing.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // While preparing, the pause button already shows so the user can
                        // interrupt the start, and the bar and time are zeroed for the new track.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so each row's play-state marking matches
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED".equals(action))
                {
                    // SEEK_POSITION defaults to 0 when absent. It drives both the bar and the
                    // text, or only the text when no seek bar has been found.
                    if (seekBar != null)
                    {
                        int newPosition = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        int newPosition = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text becomes the no-track string. Example: the service
                    // is Stopped, the title shows a station name, and the text arrives non-empty;
                    // statusText differs from no_track, so the title is set to the empty string.
                    String nowPlayingText = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("con.tube.video.download.play.download.mp.down.broadcast.ERROR".equals(action))
                {
                    // Errors appear in the title line only when the broadcast carries a message.
                    String errorMessage = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
     * Radio63382_PlaylistManager. The new playlist itself is read from that manager's static
     * current playlist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, so it compares the service's playlist with
                // the old one. It is true only when the service is known and holds no playlist or
                // the same playlist.
                boolean replacePlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    replacePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, so the user's shuffle choice
                // carries over to the loaded list, while repeat is reset to OFF.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Radio63382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The sync runs before the view refresh so the rows show the current index and
                    // player state copied from the service, and before the save so those values
                    // are written with the list.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again here; the expanded path below does not save,
                    // because the expand request already asks the manager to save after expanding.
                    savePlaylist();
                    if (replacePlaylist)
                    {
                        // audioService cannot be null here, because replacePlaylist is true only
                        // when the service was present.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A freshly loaded list that the service holds in Paused state resumes the
                    // blinking time text.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no list could be loaded, it is rebuilt from the resource arrays through an
                // expand, which also shows the refresh spinner.
                startPlaylistExpand();
            }
            else if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement logic as the loaded case, without the save and without the
                // now-playing refresh.
                boolean replacePlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    replacePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Radio63382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to hand over, so a
                // failed expand does not leave it spinning.
                hideRefreshAction();
            }
            else if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner. valueOf throws if
                // STATUS is not a PlaylistStatus name.
                String s = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (!"con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }
    
    /**
     * Reads the position from the service and writes it to the bar and time text, where -1 means
     * no position and shows 0:00. It posts itself again after 1000 ms only while the service
     * reports playing, so the chain ends on pause or stop and needs updateNowPlayingUi to start
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                int position;
                if (seekBar != null)
                {
                    position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // With a seek bar the next tick is posted on the bar; otherwise it is
                        // posted on the time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Reacts to the bind started in onStart or playTrack. It fills the title and time, resumes
     * blinking for a paused playlist, reconciles the two playlists, and on a fresh create starts
     * track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            // updateNowPlayingUi does nothing unless the service already holds this playlist, so
            // on a first connection it may leave the UI untouched.
            updateNowPlayingUi();
            
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this one without autoplay.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both hold the same playlist, the activity adopts the service's instance
                    // so its current index and state match what is playing, and the adapter is
                    // pointed at that instance. A service playing a different playlist is left
                    // alone.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // This runs only when a playlist already exists; if the list is still loading,
                // refreshPlaylistView consumes the flag once the playlist arrives.
                if (needsInitialLoad)
                {
                    int initialTrackIndex = 0;
                    playTrack(initialTrackIndex);
                    needsInitialLoad = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * On connection it asks the cache service for this screen's cache file; on disconnection it
     * drops cachedItems and clears cacheBound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Cast the IBinder and get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            
            audioCacheService.requestCache("Radio63382_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cachedItems = null;
        }
    };
    
    /**
     * Builds the share text. An empty title falls back to the URI. Otherwise any artist, album and
     * year are appended in brackets, skipping missing parts, and the URI is added when showsUri is
     * true. The whole label is wrapped in the listening_to string, and a null item gives an empty
     * label inside that string.
     */
    private String formatTrackLabel(final AudioItem item)
    {
        String trackLabel = "";
        if (item != null)
        {
            trackLabel = item.title;
            if ((trackLabel == null) || (trackLabel.length() <= 0))
            {
                String stream = item.uri;
                trackLabel = (stream != null) && (stream.length() > 0) ? item.uri : "";
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                boolean haveMeta = haveArtist || haveAlbum || haveYear;
                // Example: title "Jazz", no artist, album "Live", year "1999" takes the album
                // branch and yields "Jazz (Live, 1999)"; with the artist present as well it would
                // be "Jazz (artist, Live, 1999)".
                if (haveMeta)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(trackLabel).append(" (");
                    if (haveArtist)
                    {
                        sb.append(artist);
                        if (haveAlbum)
                        {
                            sb.append(", ").append(album);
                        }
                        if (haveYear)
                        {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (haveAlbum)
                    {
                        sb.append(album);
                        if (haveYear)
                        {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (haveYear)
                    {
                        sb.append(year);
                    }
                    sb.append(")");
                    trackLabel = sb.toString();
                }
                // Only the titled branch appends the URI; when the label itself came from the URI
                // it is not repeated.
                if (item.showsUri())
                {
                    StringBuilder sb = new StringBuilder();
                    if (trackLabel.length() > 0)
                    {
                        sb.append(trackLabel).append(" ");
                    }
                    sb.append(item.uri);
                    trackLabel = sb.toString();
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }
    
    /**
     * statusText is recorded even when no title view exists yet, so the text survives into
     * onSaveInstanceState. The view lookup is cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }
    
    /**
     * The lazy lookup copes with the controls layout having been inflated, or a cached view
     * dropped in onStop, after the first call.
     */
    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }
    
    /**
     * Also finds the seek bar, which no other method looks up.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * blinker is built in a field initializer further down, so it exists for any call made after
     * construction.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }
    
    /**
     * The time view is forced visible because the blinker may stop during an invisible phase.
     * Without a time view the blinker is left running.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Does nothing unless the service holds this playlist. With a current track it shows the
     * position (0:00 for -1) and, while playing, queues progressUpdater one second later. It
     * always finishes by matching the play and pause buttons to the service.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is read from the service only when no title view is cached, which is
                // the state playTrack and onStop leave behind.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                // Each call while playing posts another progressUpdater tick on the time view;
                // without a time view none is posted here.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Pause shows only when playing and the service holds this playlist, and play shows in every
     * other case, so when both views exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Needs a service, a local playlist and a service playlist that isSamePlaylist accepts.
     * Receivers and most UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Moves the local current index, then, if the adapter has an item there and the service is
     * known, hands the playlist to the service without autoplay and sends the play action with
     * TRACK_INDEX. With no service bound only the index changes.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                // Each hand-over to the service in this class is followed by playerType 3, and
                // this one also turns autoplay off.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio63382.this, audioService.getClass());
                playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Dropping the cached title view makes the next updateNowPlayingUi fetch the new
                // track's title from the service.
                trackTitleView = null;
                // startService keeps the player running, while the bind connects this screen to it
                // when the earlier bind from onStart is gone.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }
    
    /**
     * Requires a cache service and a non-empty URI, then checks that the file at the path the
     * cache service gives for that URI exists on disk.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    // Brings the new playlist in line with what the audio service is currently playing
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new playlist. When the service has no
        // playlist the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The comparison is against the current field, not the new list. Content that
                // already matches skips the index search but still copies the player state.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing a different playlist is left untouched, including not
                    // receiving the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // restore play position of media being played
                    int ix = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when the item at that index is still
                    // the item being played; otherwise the played item is searched in the new
                    // list, first by item and then by URI.
                    if ((ix == -1) || !AudioItem.areSame(servicePlaylist.getItem(ix), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            ix = newPlaylist.indexOf(item);
                            if (ix == -1)
                            {
                                ix = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            ix = -1;
                        }
                    }
                    // The index may still be -1 (item not found, or nothing playing). isValidIndex
                    // keeps that from being applied.
                    if (newPlaylist.isValidIndex(ix))
                    {
                        newPlaylist.setCurrentIndex(ix);
                    }
                }
                // The new list takes the service's playback state so rows can show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Resolved through the shared helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected void setContentView()
    {
        // The base class calls this hook to set the screen layout.
        setContentView(R.layout.audio_main);
    }
    
    /**
     * A bg of -1 means no background colour, leaving the controls strip as it is. The accent is
     * passed through, and -1 there means the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int accent)
    {
        if (bg != -1)
        {
            toolbarColor = bg;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first so that setContentView has supplied the layout before any
        // findViewById below.
        super.onCreate(savedInstanceState);
        
        // Give the toolbar our title
        setToolbarTitle(R.string.Radio63382_activity_title);
        
        // Control stub for this layout
        ViewStub stub = findViewById(R.id.music_controls);

        // The music_controls stub is filled with radio_controls; where the layout has no stub, the
        // controls are expected to be present already.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id of radio_controls' root view instead of replacing it with an
            // inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        stopButton = findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        
        // use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved only once, since later colour changes arrive through onToolbarSwatchReady.
        if (accentColor == -1)
        {
            accentColor = ColorHelper.getDefaultColor(this);
        }
        
        boolean alreadyShowing = false;

        // A saved state means recreation. A non-null pending item means the progress dialog was
        // up, which counts as already showing when choosing the load age below.
        if (savedInstanceState != null)
        {
            /* restore state */
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Saved under the key "LastBad7Html"; the restore must use the same key as
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                alreadyShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is pushed to the view at once so it shows before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Set after the restore block. Only a fresh create auto-plays the first track once
        // playlist and service are both ready.
        needsInitialLoad = savedInstanceState == null;
        
        // While the manager is still loading or expanding, no new request is sent. A fresh create
        // only computes expandability, and the spinner shows if an expand is under way.
        if (Radio63382_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Radio63382_track_types, R.array.Radio63382_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio63382_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // The track types and files decide whether the playlist needs expansion through the
            // manager or can be built here.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio63382_track_types, R.array.Radio63382_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The age passed as MAX_AGE_MILLISECS is 0 while track info is shown or pending,
                // else 86400000 ms (24 x 60 x 60 x 1000, one day). The answer arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                long maxAge = ((showingTrackInfo || alreadyShowing) ? 0 : 86400000L);
                loadPlaylist(maxAge);
            }
            else
            {
                // Add the data to the recycler view - our adapter
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is set in startPlaylistExpand, so both paths produce playlists that
                // isSamePlaylist can match.
                builder.id = "Radio63382/radio_playlist_357615_10265_63382";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio63382_track_files,
                                                                         R.array.Radio63382_track_titles,
                                                                         R.array.Radio63382_track_descriptions,
                                                                         R.array.Radio63382_track_types);
                // A directly built list needs no manager round trip and is shown at once.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        
        // make sure the volume keys affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.setupContentAd(this, findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // Colours the controls from the toolbar theme until onToolbarSwatchReady supplies swatch
        // colours.
        applyToolbarColor(-1);
    }
    
    /**
     * Background pass that brings cache entries in line with the cache policy and the player,
     * returning a Boolean that says whether any row changed. owner must be assigned before
     * execute, because doInBackground reads its playlist and services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio63382 owner;
        
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean needToRefresh;
            // With no playlist or no cache service the task reports no change.
            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                boolean isWifi = CachePolicy.isCachingAllowed();
                boolean isCellular = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // Whether the service holds this playlist is checked once before the loop and
                    // is not rechecked per row.
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no row here is treated as current.
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    needToRefresh = false;
                    // The loop checks isCancelled between rows, so onStop's cancel ends it early.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(currentItem);
                            // Rows the cache service does not know skip the release and state
                            // steps, though the current row still gets its playback state set
                            // below.
                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A completed entry is released unless caching is allowed and the
                                // cached file is still on disk.
                                if (cacheItem.cached && !(isWifi && owner.isCachedFileAvailable(uri)))
                                {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    needToRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued, cacheable, non-live items start downloading only when
                                // auto-download is on, with force and autoplay both false.
                                if (isCellular && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(playlistItem.uri, false/*force=*/, false/*autoplay=*/);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on any row other than the
                                    // current one is reset to STOPPED.
                                    if (!isSamePlaylist || !isCurrent)
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        needToRefresh = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused. A stopped player leaves its mark alone.
                            // needToRefresh is set even if the state was already the same.
                            if (isSamePlaylist && isCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        needToRefresh = true;
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        needToRefresh = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needToRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service, only stale completed entries are released.
                    int playlistSize = owner.playlist.size();
                    needToRefresh = false;
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).cached
                                && !(isWifi && owner.isCachedFileAvailable(uri)))
                            {
                                owner.audioCacheService.setDownloaded(uri, false);
                                needToRefresh = true;
                            }
                        }
                    }
                }
            }
            else
            {
                needToRefresh = false;
            }
            return new Boolean(needToRefresh);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needToRefresh = (Boolean) result;
            // The redraw is skipped after cancellation or when nothing changed; onPostExecute runs
            // on the main thread, where touching the adapter is allowed.
            if (!isCancelled() && needToRefresh && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The texts shown in the track info dialog. They are filled by showTrackInfo, saved and
     * restored with the instance state, and read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is read from the live view in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is open. Both of its dismiss paths clear it, and a true value
     * makes onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Row whose info is being fetched. Non-null means the progress dialog is up, and it is saved
     * as a Parcelable under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written on one thread is seen by reads on another. hasNewHtml compares
     * stream URIs with it.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null string counts.
     */
    private boolean hasNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Clears the task and the pending item on the calling thread, then posts the dialog work to
     * handler. The progress dialog is removed, the info fields are filled, and the info dialog is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        // Clearing these before the post means a cancel from the progress dialog finds no task and
        // does nothing.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog rather than only
                    // dismissing it.
                    removeDialog(DOWNLOAD_DIALOG);

                    // Only a null result or the exact instance from StreamInfo.empty() counts
                    // as empty. The check is by identity, not equality.
                    if ((result == null) || (result == StreamInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Jazz" and song "Blue Train" give "Jazz", two line
                        // separators, then "Blue Train". An empty song title leaves just "Jazz".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 shows the offline text and any other value the
                        // online text. The listener counts, peak, maximum and bitrate follow, one
                        // per line.
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                        + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                        + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                        + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                        + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are blanked so values from an earlier track are not
                    // shown; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Menu group ids carry the command and item ids carry the row index, which
     * onContextItemSelected reads back from getItemId.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, and it is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasCellularPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches on the group id with the row index taken from the item id; an id of -1 goes
     * straight to the base class. Each known group reports handled even when its flag or lookup
     * blocks the action, so the base class does not receive it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = false;
        
        int index = item.getItemId();
        if (index != -1)
        {
            AudioItem audioItem = null;
            switch (item.getGroupId())
            {
                case 1: // set as ringtone
                    if (ringtoneAllowed)
                    {
                        // Write-settings access is checked first; requestPermissionThenSet then
                        // handles storage permission and finally sets the sound.
                        if (canWriteSettings())
                        {
                            requestPermissionThenSet(1, index);
                        }
                        else
                        {
                            requestWriteSettingsThen(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2: // set as notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionThenSet(2, index);
                        }
                        else
                        {
                            requestWriteSettingsThen(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3: // set as alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionThenSet(3, index);
                        }
                        else
                        {
                            requestWriteSettingsThen(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4: // share
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        // The share text comes from formatTrackLabel for the row, or from a colour
                        // label when that text is empty.
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null)
                            {
                                String trackLabel = formatTrackLabel(currentItem);
                                if (trackLabel.length() == 0)
                                {
                                    trackLabel = getString(R.string.listening_to, ColorHelper.getLabel(this, accentColor));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6: // track info
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // The row is stored, and showing the progress dialog triggers
                            // onPrepareDialog, which starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DOWNLOAD_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                case 11: // cache and play
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded. Cache-and-play asks for
                        // autoplay, and cache alone does not.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false/*force=*/, true/*autoplay=*/);
                            }
                            else
                            {
                                // Without a bound cache service, the DOWNLOAD action is sent to
                                // AudioCacheService with the URI and the autoplay flag as extras.
                                Intent intent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12: // cache
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false/*force=*/, false/*autoplay=*/);
                            }
                            else
                            {
                                Intent intent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Play and queue both go through playTrack, which starts the chosen row.
                case 14: // play
                {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case 15: // queue
                {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case 16: // pause
                    if (audioService != null)
                    {
                        boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the row that is current in the playlist the
                        // service holds; any other row is a no-op.
                        if (isPlaying && playlist.isCurrent(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop
                    if (audioService != null)
                    {
                        boolean isPlaying = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaying && playlist.isCurrent(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                case 18: // prepare
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean needToRefresh;
                        // When the row is the current one in the service's playlist, playback is
                        // reset and its cache progress zeroed; for other rows only the cache
                        // progress is zeroed, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needToRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            needToRefresh = true;
                        }
                        else
                        {
                            needToRefresh = false;
                        }
                        if (needToRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletion goes to the bound cache service or, when unbound, as a DELETE intent
                // carrying the URI.
                case 19: // delete cached file
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Negative positions are ignored; RecyclerView reports -1 as NO_POSITION.
     */
    @Override
    public final void onTrackClick(final int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Dispatches the control strip's buttons. Play, pause and stop need a bound service. Previous
     * and next go to the service only when it holds this playlist; otherwise they just move the
     * local index and redraw.
     */
    @Override
    public void onClick(final View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The local playlist is handed over again before play, so pressing play after
                    // browsing another screen switches the service back to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio63382.this, audioService.getClass());
                    // The track sent is the current index, which can be -1 when nothing is
                    // selected; with no playlist it is 0.
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Moving locally only shifts the selection shown in the list; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the choice with a toast.
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist counts
                // as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Returns "radio_event" and reads no instance state.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio63382_activity_title);
    }
    
    /**
     * Only request code 50 is handled here, and the base class receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when asking for the write settings permission
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The chain resumes only when both stored values survive. The storage permission
                // may still be asked for in the next step.
                if ((pendingRequestType != -1) && (pendingItemIndex != -1))
                {
                    requestPermissionThenSet(pendingRequestType, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Request codes 1 to 3 come from requestPermissionThenSet. An empty result array, which a
     * cancelled request returns, is treated as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored pair is cleared after every result, including codes handled by the base
        // class, so a later answer cannot act on a stale row.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Inflates the options menu, pins share as an action when shareAsAction is set, keeps the
     * refresh item only when a refresh action is needed, and shows a spinner that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // progressWhenReady means showRefreshAction was called while refreshItem was null;
            // calling it again now puts the spinner on the item.
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Handles the options menu. Share builds its label from the service's now-playing text, from
     * the local current item, or from a colour label, in that order of preference.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String trackLabel = "";
                // The service's title is used unless it is empty or the no-track text. The item's
                // URI is added after it when showsUri is true.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUri())
                    {
                        if (trackLabel.length() > 0)
                        {
                            trackLabel = trackLabel + " ";
                        }
                        trackLabel = trackLabel + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Used only when the service has no current track and the local list has a
                    // selected row.
                    trackLabel = formatTrackLabel(playlist.getCurrentItem());
                }
                // An empty label falls back to a listening-to line built from the accent colour's
                // label.
                if (trackLabel.length() == 0)
                {
                    trackLabel = getString(R.string.listening_to, ColorHelper.getLabel(this, accentColor));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the base class also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position and player state are written before the list is rebuilt through
            // an expand.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist. It stores the mode by
     * enum name under PLAYLIST_MODE and shows a toast only when a message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistMode, String displayedMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
        }
        
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        
        if ((displayedMessage != null) && (displayedMessage.length() > 0))
        {
            showToast(displayedMessage);
        }
    }
    
    /**
     * Sends the mode to the service and to the local playlist, then stores it under REPEAT_MODE in
     * the same preferences file used for shuffle.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String displayedMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if ((displayedMessage != null) && (displayedMessage.length() > 0))
        {
            showToast(displayedMessage);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Managed dialogs are created once per id and reused until removeDialog is called;
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // The inflated info view is kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a later save or
                                // recreate does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DOWNLOAD_DIALOG:
            {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // A cancel acts only while a task runs. It cancels the task with
                        // interruption, clears the pending row and removes the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DOWNLOAD_DIALOG);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * The pending fetch is cancelled and the service reference dropped; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    
    /**
     * The list scroll position and player state are saved on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog it fills each section from the trackInfo fields. For the progress dialog
     * it starts the fetch that matches the pending row's kind, or posts a failure runnable when no
     * row is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == TRACK_INFO_DIALOG)
        {
            // Sections are filled only while the dialog is meant to be open and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty title shows the no-title text instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // The artist, album, year, stream status and description sections each follow the
                // same rule: heading, divider and text are shown together when the value is
                // non-empty and all set to GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the text is laid out; the
                            // offset is reset to 0 by showTrackInfo and restored from the saved
                            // state.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DOWNLOAD_DIALOG)
        {
            // The progress dialog's preparation is what starts the info load. Each loader's
            // callback swaps this dialog for the info dialog.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null)
            {
                // Live streams use the stream info loader, while other items read their own file
                // metadata.
                if (pendingItem.type.isLiveStream())
                {
                    // A URI equal to lastBadHtml is not fetched again; the dialog opens with
                    // StreamInfo.empty(), which showTrackInfo treats as no stream data.
                    if (hasNewHtml(pendingItem.uri))
                    {
                        pendingTrackItem = pendingItem;

                        InfoLoader.ResolveListener callback = new Radio63382_DownloadListener(this, pendingItem);

                        InfoLoader loader = new InfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{pendingItem.uri});
                    }
                    else
                    {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = pendingItem;

                    TrackInfoCallback callback = new Radio63382_TrackInfoCallback(this, pendingItem);

                    // Asset items are opened from the APK's assets; everything else is fetched by
                    // URI.
                    if (pendingItem.isAsset())
                    {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        trackInfoTask = loader;
                        try
                        {
                            String uri = pendingItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses "a.mp3" as is.
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the task and the pending row, and the posted
                            // runnable takes the item so the dialog change runs after this method
                            // returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio63382_ShowTrackInfoRunnable(this, pendingItem));
                            }
                        }
                    }
                    else
                    {
                        InfoFetcher fetcher = new InfoFetcher(callback);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item there is nothing to fetch. The removal and the failure toast
                // are posted so they run after this preparation call returns.
                handler.post(new Radio63382_UnableToGetTrackInfoRunnable(this));
            }
        }
    }
    
    /**
     * Runs only for expandable playlists. An EXPANDED status expands again, and a SAVED status
     * reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio63382_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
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
     * Marks that a configuration-change retain is under way before deferring to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the pending row, the track info texts, the spinner and refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise the key is not written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Each blinker tick flips the time text between visible and invisible and then flips this
     * flag.
     */
    private boolean blinkVisible = false;
    // Toggles the elapsed time text on and off while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binds the player once, registers the three receivers, and refreshes the now-playing UI for a
     * service that is already connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // serviceBinding prevents a second bind while an earlier one has not connected yet.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3.
            Intent playIntent = new Intent("con.tube.video.download.play.download.mp.down.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // register to receive event notifications
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET");
            filter.addAction("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                // register to receive event notifications
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                // register to receive event notifications
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Covers a service that stayed connected across the stop, where no new onServiceConnected
        // will arrive.
        updateNowPlayingUi();
    }
    
    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters the receivers,
     * drops cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // No save is requested while the manager is saving or expanding, since an expand already
        // saves its result.
        if (playlistExpandable && !Radio63382_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped views are looked up again on next use, which also covers the controls being
        // inflated anew.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Stores the first fully visible row, the player state name and the current track in this
     * activity's private preferences; refreshPlaylistView scrolls back to the stored row.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            if (top == -1)
            {
                top = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", top);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The playlist reaches the manager through its static current playlist, which must be set
     * before the SAVE intent starts the service.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.action.SAVE", null, Radio63382.this, Radio63382_PlaylistManager.class);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio63382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }
    
    /**
     * The load result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent playlistIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.action.LOAD", null, Radio63382.this, Radio63382_PlaylistManager.class);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }
    
    /**
     * Puts the refresh_progress layout on the refresh item when it exists; otherwise it records
     * the request for onCreateOptionsMenu to carry out.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }
    
    /**
     * Removes the spinner and cancels any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }
    
    private void startPlaylistExpand()
    {
        // Do the lengthy expand operation on a service
        Intent expandIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio63382_PlaylistManager.class);

        // The builder gets the same id, modes and class name as the direct build in onCreate, but
        // no resources; the resource array ids travel in the intent instead.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio63382/radio_playlist_357615_10265_63382";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // Set before the intent is sent, so the manager expands this skeleton.
        Radio63382_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", R.array.Radio63382_track_files);
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio63382_track_titles);
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio63382_track_descriptions);
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio63382_track_types);

        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save once expanding is done, which is why onStop skips its own save
        // during an expand.
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }
    
    /**
     * Takes the first available source: the local playlist's mode, then the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    
    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the stored
     * list index. On a fresh create with a service already bound, it may start the first track.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // Create an adapter that displays each item
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio63382);

                // Add the data to the recycler view - our adapter
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (needsInitialLoad && (playlist != null) && (audioService != null))
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped or is paused on another
                // playlist, so playback already running is not interrupted; the flag is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    int initialTrackIndex = 0;
                    playTrack(initialTrackIndex);
                }
                needsInitialLoad = false;
            }
        }
    }
    
    /**
     * File name the manager uses when loading, saving and expanding this screen's playlist.
     */
    static final String PLAYLIST_FILENAME = "Radio63382_playlist.json";
}
