/*
 * Drives a radio screen: a RecyclerView of playlist rows, play, pause and stop controls, and
 * context menus that act through the bound AudioService and AudioCacheService. The playlist is
 * built at once from resource arrays, or requested from Radio68227_PlaylistManager, whose
 * broadcasts reach PlaylistManagerReceiver and are synced into the player so both share one
 * Playlist. AudioServiceReceiver updates the controls only while the service plays this list.
 * Track info flows from dialog 3, which starts a loader, to dialog 2, which shows fields the
 * callbacks fill. Ringtone requests pass a WRITE_SETTINGS step, then a storage permission step,
 * carried in the pending fields.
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

public class Radio68227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentResolver sParentChecker = new AndromoActivity.ParentResolver();
    /**
     * Accent colour used for the fallback share text. onCreate resolves it through ColorHelper
     * only while it still holds -1, so a value set earlier is kept.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last swatch colour from onToolbarSwatchReady. It is also painted behind the music controls.
     */
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the options menu exists. It is kept in saved state,
     * so a rebuilt menu still shows progress.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the list is expandable, which keeps the refresh item in the options menu. It is
     * saved and restored with the instance state, so a recreated activity shows the same menu
     * before the manager replies.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. onPrepareDialog fills that dialog only when it
     * is set, the OK button and a cancel clear it, and a true value restored in onCreate forces a
     * fresh expansion of an expandable list.
     */
    boolean showingTrackInfo;
    /**
     * pendingRequestCode and pendingPermissionType carry one ringtone request across the
     * permission dialogs and the system settings screen. The code is the context menu group (1
     * ringtone, 2 notification, 3 alarm) and the type is the playlist position. -1 in either means
     * nothing is pending, and every path that ends a request, granted or refused, puts both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown by the adapter. After the service connects it may be swapped for the
     * service's own instance, and LOADED or EXPANDED broadcasts replace it with the manager's
     * copy.
     */
    private Playlist playlist;
    private BackgroundWorker cacheListener;
    /**
     * Read from PodcastPreferences again on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding is
     * true from a bindService call until onStop. Either flag makes onStop unbind, so a binding
     * still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache connection only. cacheService itself is not cleared on disconnect, so code
     * that tests cacheService for null still sees the last instance.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * onStop cancels this pass and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText", restored in onCreate, and
     * compared with the no_track string when the player stops.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. It stays null until that dialog
     * is first built, and onPrepareDialog and onSaveInstanceState skip their dialog work while it
     * is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is read from the live dialog only in
     * onSaveInstanceState and put back by a posted scrollTo in onPrepareDialog; every new result
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Contents of dialog 2, filled by fillTrackInfo or the loader callbacks before showDialog(2).
     * A null or empty value hides that row. All of them are saved and restored, so the dialog
     * looks the same after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is saved under "GettingTrackInfo" while set, and
     * cleared when a result or failure arrives, when the waiting dialog is cancelled and in
     * onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running loader for dialog 3, kept so a cancel of the waiting dialog or onDestroy can stop
     * it. The cancel listener does its cleanup only while this is non-null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page could not be used (Radio68227_DownloadListener
     * stores it on errors -1 and -3). A repeated request for the same uri shows the empty result without
     * fetching again. The value survives recreation under the saved-state key "LastBad7Html", which
     * must match in both onSaveInstanceState and onCreate.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    /**
     * True only on a launch without saved state. It is cleared the first time either
     * onServiceConnected or refreshPlaylistView gets to start playback, so the first track
     * auto-starts at most once per launch.
     */
    private boolean needsInitialLoad;
    /**
     * Set when the activity hands over a retained instance, and cleared again on every onPause.
     */
    private boolean retainingInstance;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Default tint, white with alpha 0xdf, used until applyToolbarTheme resolves the theme or
     * swatch title colour. themeColorAlt starts the same and ends as the secondary form of
     * themeColor.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorAlt = 0xdfffffff;
    /**
     * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them. Ringtone, notification and alarm are off and sharing a track is on.
     * shareOptionEnabled keeps the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the pause blink: true means the next blink step shows the clock, false means it
     * hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, so it posts to that thread. Loader results and
     * dialog work are posted here so they run after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until a display has been found.
     */
    private int lastRotation = -1;

    /**
     * Binding to AudioService. On connect, this activity and the service are made to share one
     * playlist instance, so indices and state shown in the list are the ones the player uses.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service. The code below
            // still checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The title, clock and buttons are refreshed from the service as soon as it is
            // reachable.
            updateNowPlaying();
            // Broadcasts are not received between onStop and onStart, so a pause that happened in
            // that time is picked up here and the clock blinks again.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty service playlist that matches ours replaces ours, and the adapter shows
            // the player's copy with its current index. A non-empty playlist for some other list
            // is left alone. An empty or missing one is replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType 3 and autoplay off are set on every path where this activity
                        // gives the service a playlist, matching the PLAYER_TYPE extra 3 in its
                        // intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // On a fresh launch, track 0 starts once the service is available, if it is stopped
                // or paused on a different list. The flag is cleared so neither this nor
                // refreshPlaylistView starts it again.
                if (needsInitialLoad) {
                    // sameList is worked out after the swap above, so a list just handed to the
                    // service counts as the same list. For example, a service that was paused and
                    // has just been given this list does not restart, but a stopped one starts
                    // track 0.
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache index is loaded from "Radio68227_cache.dat". Disconnection also drops
     * cacheListener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached the same way as the audio service, through the
            // ServiceBinder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The index file name carries this screen's class name prefix, as the playlist file
            // does.
            cacheService.requestCache("Radio68227_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Toggles the elapsed time display while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each step shows the clock when blinkVisible is set and hides it otherwise, then flips
        // the flag, so repeated steps alternate. Nothing happens before the clock view has been
        // looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service the runnable returns without reposting, which ends the loop.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the clock shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reposts itself every 1000 ms, and only while the service is
                    // playing, so a pause or stop ends the loop. updateNowPlaying starts it again
                    // later.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no seek bar only the clock text changes, and the repost goes through
                    // currentTimeView instead of the bar.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Entry point for the ringtone, notification and alarm sounds once WRITE_SETTINGS is settled.
     * Both values are stored first because the rationale dialog and the system permission prompt
     * answer later, through the listener below or onRequestPermissionsResult, and those callbacks
     * read the stored fields.
     */
    private void setRingtoneWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingPermissionType = type;

        // Do we have permission to write files to external storage?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says an explanation should be
            // shown, typically after an earlier refusal. Its OK button then asks for the
            // permission; its Cancel button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(con.tube.video.download.play.download.mp.down.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used here, not the
                                        // argument, because this runs later from the dialog. The
                                        // permission result comes back in
                                        // onRequestPermissionsResult under the same code.
                                        ActivityCompat.requestPermissions(Radio68227.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes out at once. requestCode equals the stored
                // pendingRequestCode here, and the answer arrives in onRequestPermissionsResult
                // under that code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Manifest.permission.WRITE_EXTERNAL_STORAGE granted
            switch (requestCode) {
                case 1:
                    // Now that we have permission, set the ringtone
                    setAudioAs(type, 1);
                    break;
                case 2:
                    // Now that we have permission, set the notification sound
                    setAudioAs(type, 2);
                    break;
                case 3:
                    // Now that we have permission, set the alarm sound
                    setAudioAs(type, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMillis limits how old that file may
     * be, and 0 forces a fresh expansion. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The explicit component makes the intent start this screen's own manager service. The
        // file name must match the one used by savePlaylist and expandPlaylist, or the load reads
        // a different file.
        Intent playlistIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.action.LOAD", null, this, Radio68227_PlaylistManager.class);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68227_playlist.json");
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    @Override
    public void onTrackClick(int positionClicked) {
        // Negative positions are ignored, so only a real row starts playback.
        if (positionClicked >= 0) {
            playTrack(positionClicked);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int positionClicked) {
        // No menu is built for a missing playlist or an index outside it. Each entry's group id
        // chooses the action in onContextItemSelected, and its item id carries the playlist
        // position.
        if ((playlist != null) && playlist.isValidIndex(positionClicked)) {
            AudioItem item = playlist.getItem(positionClicked);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry (group 6) is offered only when the row has an item to look
                // up.
                menu.add(6, positionClicked, 0, con.tube.video.download.play.download.mp.down.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(con.tube.video.download.play.download.mp.down.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, because setAudioAs refuses a ringtone
            // on a device without it.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, positionClicked, 0, con.tube.video.download.play.download.mp.down.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, positionClicked, 0, con.tube.video.download.play.download.mp.down.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, positionClicked, 0, con.tube.video.download.play.download.mp.down.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, positionClicked, 0, con.tube.video.download.play.download.mp.down.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(con.tube.video.download.play.download.mp.down.R.string.Radio68227_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(con.tube.video.download.play.download.mp.down.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used by requestWriteSettingsPermission. resultCode is ignored and
        // the permission is read again from the system. If it was granted, the stored request
        // continues into the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        // The parent class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        // The view id selects the control. Play, pause and stop do nothing until the service is
        // bound.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == con.tube.video.download.play.download.mp.down.R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // when there is no playlist.
                if (audioService != null) {
                    // The service is given this list even when it was playing another one, so Play
                    // always moves the player to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == con.tube.video.download.play.download.mp.down.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == con.tube.video.download.play.download.mp.down.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == con.tube.video.download.play.download.mp.down.R.id.prev) {
                // If the service is not playing this list, only the local cursor moves and the
                // list is redrawn; nothing starts playing.
                if (isPlayingPlaylist()) {
                    // isPlayingPlaylist has already checked that audioService is not null, so the
                    // action can be read from it here.
                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            con.tube.video.download.play.download.mp.down.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == con.tube.video.download.play.download.mp.down.R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            con.tube.video.download.play.download.mp.down.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == con.tube.video.download.play.download.mp.down.R.id.indicator_shuffle) {
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off. The new mode is
                // stored for both lists and in preferences, and a toast confirms it.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(con.tube.video.download.play.download.mp.down.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(con.tube.video.download.play.download.mp.down.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == con.tube.video.download.play.download.mp.down.R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF. Without a playlist the mode counts as OFF, so the first tap picks
                // ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(con.tube.video.download.play.download.mp.down.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(con.tube.video.download.play.download.mp.down.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(con.tube.video.download.play.download.mp.down.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;
        int itemId = item.getItemId();

        // An item id of -1 carries no playlist position, so the item goes to the parent class.
        if (itemId != -1) {
            AudioItem audio;

            // Groups 1 to 3 set a ringtone, notification or alarm sound, 4 shares, 6 opens track
            // info, and 11 to 19 control caching and playback of one row. Most cases first check
            // their menu flag or the objects they need, and do nothing when those are missing.
            switch (item.getGroupId()) {
                case 1:
                    // With WRITE_SETTINGS already granted the request goes straight to the storage
                    // permission step. Otherwise the settings screen is offered first, and the
                    // request resumes in onActivityResult under code 50.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            audio = playlist.getItem(itemId);

                            if (audio != null) {
                                // describeTrack builds the title, details and uri for this row,
                                // wrapped in the listening_to text.
                                String textToShare = describeTrack(audio);

                                if (textToShare.length() == 0) {
                                    textToShare = getString(con.tube.video.download.play.download.mp.down.R.string.listening_to, ColorHelper.getLabel(this, accentColor));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this,
                                        con.tube.video.download.play.download.mp.down.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    con.tube.video.download.play.download.mp.down.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        // The share sheet opens only when an item was found; the error toasts
                        // above cover the other cases.
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        audio = playlist.getItem(itemId);

                        if (audio != null) {
                            audio.type.isLiveStream();
                            // The item is kept in pendingTrackInfoItem, and onPrepareDialog(3)
                            // starts the fetch from it, so this field must be set before
                            // showDialog(3).
                            pendingTrackInfoItem = audio;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        audio = playlist.getItem(itemId);

                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise an intent starts it. Group 11 asks for
                        // autoplay and group 12 does not.
                        if ((audio != null) && audio.isCacheable() && !audio.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", true);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        audio = playlist.getItem(itemId);

                        if ((audio != null) && audio.isCacheable() && !audio.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audio.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        audio = playlist.getItem(itemId);

                        if (audio != null) {
                            // Cancelling needs the bound service; unlike download and delete,
                            // there is no intent to fall back on.
                            cacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both just play the chosen row.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the chosen row is the track the service is
                        // playing from this same list.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent audioIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(audioIntent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent audioIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(audioIntent);
                        }
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshNeeded;

                        // Reset rewinds the player when the row is the current track, and zeroes
                        // its cached progress when the cache service is bound. The list is redrawn
                        // only if one of these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            refreshNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            refreshNeeded = true;
                        } else {
                            refreshNeeded = false;
                        }

                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        audio = playlist.getItem(itemId);

                        if (audio != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent starts the service with the uri.
                                cacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent cacheIntent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", audio.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the parent class, which decides the return value.
                    returnValue = super.onContextItemSelected(item);
                    break;
            }
        } else {
            returnValue = super.onContextItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        // The parent onCreate runs first; the views looked up below must exist by the time it
        // returns.
        super.onCreate(savedInstanceState);
        setToolbarTitle(con.tube.video.download.play.download.mp.down.R.string.Radio68227_activity_title);

        // Set up music control buttons
        ViewStub stub = findViewById(con.tube.video.download.play.download.mp.down.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(con.tube.video.download.play.download.mp.down.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already known, and this activity handles its
        // clicks in onClick.
        if (playButton == null) {
            playButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Many methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(con.tube.video.download.play.download.mp.down.R.id.recycler);
        // The list size does not depend on its content, so changes inside the adapter do not force
        // a new layout of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the accent colour has not been resolved yet.
        if (accentColor == -1) {
            accentColor = ColorHelper.getDefaultColor(this);
        }

        /* Get saved activity state
         */
        if (savedInstanceState != null) {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info dialog that was open or still loading counts as getting track info. That
            // forces a max age of 0 below, so the playlist is expanded again instead of being read
            // from the saved file.
            gettingTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;

            // The dialog 2 fields come back as saved and may be null. onPrepareDialog treats null
            // as empty: the title falls back to track_has_no_title and the other rows hide.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // A missing scroll key means the dialog was not open when saved, and 0 puts the text
            // at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The status line is put back at once, before the service reconnects, so the title
            // survives recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These flags let a recreated activity rebuild its options menu with the same refresh
            // item and spinner state before the manager replies.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Set after restoring, so a recreated activity never auto-starts playback.
        needsInitialLoad = (savedInstanceState == null);

        // When the manager is not already loading, an expandable playlist is loaded or expanded by
        // the manager, and its result arrives in PlaylistManagerReceiver. A fixed playlist is
        // built here directly from the resource arrays.
        if (!Radio68227_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides, from the track types and file entries, whether the
            // manager must expand the list.
            playlistIsExpandable = Playlist.isExpandable(this,
                    con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_types,
                    con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_files);

            if (playlistIsExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for an expandable
                // list.
                needRefreshAction = true;
                // Use 0 to force expanding
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;

                // Otherwise a saved copy up to 86,400,000 ms old is reused (24 × 60 × 60 × 1000,
                // one day).
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is set in expandPlaylist; both must stay identical to refer to one
                // playlist.
                expander.id = "Radio68227/radio_playlist_357615_10265_68227";
                // The arrays are given as files, titles, descriptions and types, so entries at the
                // same index describe one track.
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_files,
                        con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_titles,
                        con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_descriptions,
                        con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.className = getClass().getName();
                // A fixed list needs no broadcast, so the adapter is filled at once.
                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is mid-load, only a fresh launch works out the flags again; a
            // recreated activity keeps the ones it restored. If the manager is expanding, the
            // spinner shows until the EXPANDED or ERROR broadcast arrives.
            if (savedInstanceState == null) {
                // Both flags get the same result, so the refresh item shows exactly when the list
                // is expandable.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_types,
                        con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_files);
            }

            if (Radio68227_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad layout
        AdManager.setupContentAd(this, findViewById(con.tube.video.download.play.download.mp.down.R.id.contentAdLayout));

        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the toolbar theme
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows track info and dialog 3 waits while the info loads; other ids go to the
        // parent class.
        switch (id) {
            case 2:
                // The view is inflated without a parent and kept in trackInfoView, so
                // onPrepareDialog and onSaveInstanceState can reach its fields and scroll position
                // later.
                trackInfoView = LayoutInflater.from(this).inflate(con.tube.video.download.play.download.mp.down.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(con.tube.video.download.play.download.mp.down.R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // Closing the dialog clears the flag, so it is no longer saved as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // An indeterminate spinner shows while the fetch runs; pressing back cancels the
                // dialog and fires the listener below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(con.tube.video.download.play.download.mp.down.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cleanup runs only while a fetch is running. removeDialog discards the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(con.tube.video.download.play.download.mp.down.R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item always sits in the toolbar with the share icon; with it
        // off, the item is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(con.tube.video.download.play.download.mp.down.R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(con.tube.video.download.play.download.mp.down.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(con.tube.video.download.play.download.mp.down.R.id.share);
        }

        // The refresh item is kept only for expandable lists, and its reference lets the spinner
        // replace its icon. A spinner asked for before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(con.tube.video.download.play.download.mp.down.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh item, startRefreshSpinner only records the request.
            refreshMenuItem = null;
            menu.removeItem(con.tube.video.download.play.download.mp.down.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled and the references dropped. The saved state, taken before
        // destruction, still holds the pending item for the next instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropping the service reference keeps later callbacks from reaching the player through a
        // destroyed activity.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case con.tube.video.download.play.download.mp.down.R.id.goto_current_track:
                Toast.makeText(this,
                        con.tube.video.download.play.download.mp.down.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case con.tube.video.download.play.download.mp.down.R.id.refresh:
                // Force service to expand the playlist
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case con.tube.video.download.play.download.mp.down.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    // Without a playlist the item is left to the parent class through the final
                    // return.
                    returnValue = false;
                }
                break;

            case con.tube.video.download.play.download.mp.down.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    returnValue = false;
                }
                break;

            case con.tube.video.download.play.download.mp.down.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    returnValue = false;
                }
                break;

            case con.tube.video.download.play.download.mp.down.R.id.share:
                {
                    String textToShare = "";

                    // While the service is active, the share text is the now-playing title (unless
                    // empty or the no_track text) followed by the item uri when it is sharable.
                    // Otherwise it describes this playlist's current item, if it has one.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String currentTrackTitle = audioService.getNowPlayingText();

                        if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0) && !currentTrackTitle.equals(getString(con.tube.video.download.play.download.mp.down.R.string.no_track))) {
                            textToShare = getString(con.tube.video.download.play.download.mp.down.R.string.listening_to, currentTrackTitle);
                        }

                        AudioItem audio = audioService.getCurrentItem();
                        if (audio != null) {
                            if (audio.showsUri()) {
                                if (textToShare.length() > 0) {
                                    textToShare = textToShare + " ";
                                }
                                textToShare = textToShare + audio.uri;
                            }
                        }
                    } else if (playlist != null) {
                        // -1 means the list has no current item, and the fallback text below is
                        // used.
                        int currentPosition = playlist.getCurrentIndex();

                        if (currentPosition != -1) {
                            textToShare = describeTrack(playlist.getCurrentItem());
                        }
                    }

                    // With nothing to describe, the share text uses listening_to with the label
                    // ColorHelper gives for accentColor.
                    if (textToShare.length() == 0) {
                        textToShare = getString(con.tube.video.download.play.download.mp.down.R.string.listening_to, ColorHelper.getLabel(this, accentColor));
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    startActivity(sharingIntent);
                }
                break;

            case con.tube.video.download.play.download.mp.down.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // These set the mode without a toast and still return false, so the parent class
                // also sees the item.
                returnValue = false;
                break;

            case con.tube.video.download.play.download.mp.down.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnValue = false;
                break;

            case con.tube.video.download.play.download.mp.down.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            default:
                returnValue = false;
                break;
        }

        // A handled item returns true; anything left false is passed to the parent class.
        return (returnValue ? returnValue : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row, player state and current index are written on every pause.
        // retainingInstance is cleared here and set again only by
        // onRetainCustomNonConfigurationInstance.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog call, so dialog 2 is refilled from the fields
        // each time it appears and dialog 3 starts a new fetch each time.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(con.tube.video.download.play.download.mp.down.R.string.track_has_no_title));
                    }
                }

                // Each remaining field has a heading, a separator line and a text view that are
                // shown or hidden together; empty or null text hides all three. Views missing from
                // the layout are skipped.
                View heading = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.artist_heading);
                View line = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.artist_line);
                textView = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.album_heading);
                line = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.album_line);
                textView = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.year_heading);
                line = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.year_line);
                textView = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The shoutcast row holds the multi-line stream status built by fillTrackInfo; the
                // file callbacks set it to empty, so the row hides for tracks.
                heading = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.shoutcast_line);
                textView = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.description_heading);
                line = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.description_line);
                textView = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.description_text);

                // The description row is the one that also restores trackInfoScrollY.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it happens after the dialog has been laid
                            // out. Before layout there is no content height to scroll into, and
                            // the saved offset would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is read when the posted step runs, not when
                                    // it was posted.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // onPrepareDialog runs on every show, so each showDialog(3) starts a new fetch for
            // pendingTrackInfoItem. The result comes back through showTrackInfo (live streams) or
            // Radio68227_TrackInfoCallback/$17 (files), which remove this dialog and open dialog 2.
            final AudioItem audio = pendingTrackInfoItem;

            if (audio != null) {
                // Live streams go through InfoLoader and skip the fetch when the same uri failed
                // last time. Assets are read from an AssetFileDescriptor by AssetInfoLoader. All
                // other uris go through InfoFetcher.
                if (audio.type.isLiveStream()) {
                    if (isNewHtml(audio.uri)) {
                        pendingTrackInfoItem = audio;
                        // The listener is built for this one item and reports back to this
                        // activity.
                        InfoLoader infoLoader = new InfoLoader(new Radio68227_DownloadListener(this, audio));
                        trackInfoTask = infoLoader;
                        infoLoader.execute(new String[]{audio.uri});
                    } else {
                        // Same as last failed attempt
                        showTrackInfo(audio, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audio;
                    TrackInfoCallback resultHandler = new Radio68227_TrackInfoCallback(this, audio);
                    // Asset tracks are read from the app package through an AssetFileDescriptor
                    // instead of a uri.
                    if (audio.isAsset()) {
                        AssetInfoLoader assetInfoLoader = new AssetInfoLoader(resultHandler);
                        trackInfoTask = assetInfoLoader;
                        try {
                            String assetFilename = audio.uri;
                            String path = playlist.folder;
                            // The asset path is the playlist folder, a slash and the file name, or
                            // the file name alone when the folder is null or empty. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            String assetPath = ((path != null) && !"".equals(path)) ? path + "/" + assetFilename : assetFilename;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing.
                            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the item is handed to a
                            // posted runnable, which runs after this prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio68227_ShowTrackInfoRunnable(this, audio));
                            }
                        }
                    } else {
                        // Every other non-live uri is fetched by InfoFetcher with the same
                        // callback.
                        InfoFetcher infoFetcher = new InfoFetcher(resultHandler);
                        trackInfoTask = infoFetcher;
                        infoFetcher.execute(new String[] {audio.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. The toast and the removal of
                // dialog 3 are posted so that they run after this prepare call has finished.
                if (handler != null) {
                    handler.post(new Radio68227_UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array means the request ended without an answer, so nothing is
        // set. Both pending fields are cleared after every result, including unknown codes passed
        // to super, so a stale request can never fire later.
        switch (requestCode) {
            // Same code-to-type mapping as setRingtoneWithPermission: 1 to 1, 2 to 2, 3 to 4.
            // pendingPermissionType still holds the playlist position stored before the request
            // went out.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted
                    setAudioAs(pendingPermissionType, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted
                    setAudioAs(pendingPermissionType, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted
                    setAudioAs(pendingPermissionType, 4);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to the parent class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart. An EXPANDED status expands again and a SAVED
        // one loads the file if it is at most a day old; any other status leaves the list as it
        // is.
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Radio68227_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared on the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only while a fetch is pending, and a missing key restores as null in
        // onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(con.tube.video.download.play.download.mp.down.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog fields are saved even when no dialog is open, so a dialog 2 shown after
        // recreation has the same text.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so a change made while the screen
        // was stopped applies when it returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Either flag means a binding exists or is under way, so onStart does not bind a second
        // time.
        if (!serviceBound && !serviceBinding) {
            Intent bindIntent;

            serviceBinding = true;
            bindIntent = new Intent("con.tube.video.download.play.download.mp.down.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The bind intent carries the same PLAYER_TYPE 3 that this screen uses in all its
            // player intents.
            bindIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection
            // callback can arrive later, after this method has returned.
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered on each start and unregistered in onStop, so they
        // hear broadcasts only while the screen is started. The null checks stop a second
        // registration.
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
            // The manager's replies that PlaylistManagerReceiver handles: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // This runs even while the service is still unbound. updateNowPlaying does nothing until
        // audioService is set.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved to its file on every stop unless the manager is already
        // saving, so onRestart can load it back.
        if (playlistIsExpandable) {
            if (!Radio68227_PlaylistManager.isSaving(this)) {
                // Save playlist if the manager hasn't already done so
                savePlaylist();
            }
        }

        // A running cache pass is cancelled; its loop checks isCancelled and stops early.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the next updateNowPlaying set the title again and makes
        // later calls look the views up again.
        trackTitleView = null;
        progressBar = null;

        // The spinner is stopped and its pending start cleared. It starts again through
        // expandPlaylist, or in onCreate while the manager is still expanding.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // -1 means the swatch has no colour, so the controls keep their background; the title
        // colour is still applied below.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = findViewById(con.tube.video.download.play.download.mp.down.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(con.tube.video.download.play.download.mp.down.R.layout.audio_main);
    }

    /* Wrapper methods
     */

    private String describeTrack(AudioItem item) {
        // Builds the share text for one item: the title, then any of artist, album and year in
        // brackets joined by commas, then the uri when the item shows it. For example, title
        // "Song", artist "Ann" and year "1999" with no album give "Song (Ann, 1999)". With no
        // title the uri alone is used, and with neither the text is empty. The result is always
        // wrapped in the listening_to string.
        String text;

        if (item != null) {
            text = item.title;

            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return getString(con.tube.video.download.play.download.mp.down.R.string.listening_to, text);
    }

    /**
     * Loader callbacks end here. The task and pending item are cleared at once, so a later cancel
     * or onDestroy has nothing to stop. The dialog work is posted through handler, which was
     * created with the activity on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The waiting dialog is removed, not just dismissed, so the next showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the fields only when it is set.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null or empty result still produces a dialog, with only the title and description. Artist,
     * album and year are always blanked, so onPrepareDialog hides those rows. When a song title is
     * present it goes under the station title, two line separators apart. A streamStatus of 0
     * shows as offline and any other value as online.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo result) {
        // The check against StreamInfo.empty() uses !=, a reference comparison, not equals.
        if ((result != null) && (result != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                // For example, station title "Jazz FM" and song "Blue" give "Jazz FM", an empty
                // line, then "Blue".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The status text holds, one per line: online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each formatted through its
            // string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.streamStatus != 0
                            ? getString(con.tube.video.download.play.download.mp.down.R.string.metadata_status_online)
                            : getString(con.tube.video.download.play.download.mp.down.R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(con.tube.video.download.play.download.mp.down.R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(con.tube.video.download.play.download.mp.down.R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(con.tube.video.download.play.download.mp.down.R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(con.tube.video.download.play.download.mp.down.R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener is used for both the positive and the negative button, so every listener passed
     * here must switch on the button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The dialog is shown at once; pressing back calls the cancel listener instead of the
        // click listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing this playlist, and exactly one of play and pause is visible
     * at a time.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url never counts as new, so it is never fetched.
     */
    private boolean isNewHtml(String url) {
        // For example, with lastBadHtml holding "u1", "u1" is not new and "u2" is; while
        // lastBadHtml is null, every non-null url is new.
        return (url != null) && !url.equals(lastBadHtml);
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without both a service and a new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no list at all simply gets the new one, with no index or state
            // copied.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service plays a different list whose content also differs, the new
                // playlist is not handed over. A newer load of the same list keeps the service's
                // current track: the stored index is reused only when it still points at the
                // service's current item, and otherwise the item is looked up again, first by
                // identity and then by uri. -1 leaves the new playlist's index unchanged.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // For example, the service stands on index 4 and item 4 is the item it is
                    // playing, so 4 carries over. If item 4 is another track, the playing item is
                    // searched for in the new list instead, and an item missing from it gives -1,
                    // which leaves the new index alone.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The player state is copied even when the contents are equal, so the list draws
                // the right play or pause status.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service takes the new list whenever the early return above was not reached.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void stopBlinking() {
        // The clock is made visible again, so stopping during the hidden half of a blink does not
        // leave it hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily; onStop drops the reference, so the next call looks it
        // up again.
        if (progressBar == null) {
            progressBar = findViewById(con.tube.video.download.play.download.mp.down.R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * If the refresh item does not exist yet, the request is remembered, and onCreateOptionsMenu
     * starts the spinner once the menu is built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // The refresh item's icon is replaced by the refresh_progress layout, which shows the
            // spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, con.tube.video.download.play.download.mp.down.R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the item's icon, and clearing the flag stops a
            // rebuilt menu from restarting the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // This does nothing unless the service is playing this playlist. The title is set only
        // when trackTitleView is null, that is, on first use or after onStop. The clock updates
        // each second only while playing.
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // The updater is posted only when the clock view exists, since it reposts itself
                // through a view.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The buttons follow isPlaying even when the service has no current track.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingPlaylist() {
        // Many handlers use this as their guard: it is true only when the service and a local list
        // both exist and the service holds the same list. Because it checks audioService, callers
        // may use the service right after it.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void savePreferences() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0. commit writes synchronously, so the values are on disk before onPause
        // returns.
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstCompletelyVisibleItem == -1) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);

            if (savedPreferences != null) {
                SharedPreferences.Editor editor = savedPreferences.edit();

                if (editor != null) {
                    // "listIndex" is the row that refreshPlaylistView scrolls back to.
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode is written to both this list and the service's list, and stored under
     * "PLAYLIST_MODE" in the shared AudioActivity preferences. The toast shows only for a
     * non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // The local list and the service's list may be different objects, so each gets the
            // mode.
            playlist.shuffleMode = mode;
        }

        Playlist dataSource = null;

        if (audioService != null) {
            dataSource = audioService.getPlaylist();
        }

        if (dataSource != null) {
            dataSource.shuffleMode = mode;
        }

        SharedPreferences targetPreferences = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);

        if (targetPreferences != null) {
            SharedPreferences.Editor prefsEditor = targetPreferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode is kept the same way as shuffle: in the service, in this list and under
     * "REPEAT_MODE" in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service is told through setRepeatMode, while shuffle is written straight into
            // the service's list.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences targetPreferences = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);

        if (targetPreferences != null) {
            SharedPreferences.Editor prefsEditor = targetPreferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install, so this is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * This is true when no TelephonyManager is available. Only a phone type of NONE counts as
     * having no phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

        if (manager != null) {
            // For example, a device without telephony reports PHONE_TYPE_NONE, so the ringtone
            // entry is not offered and setAudioAs refuses a ringtone.
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * This is false without a bound cache service or for a null or empty uri. Otherwise it checks
     * that the cached file exists on disk.
     */
    private boolean canPlayCachedFile(String fromUri) {
        if ((cacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // The service maps the uri to a local path, and the existence of that file is the
            // whole test.
            String filename = cacheService.getFilePath(fromUri);
            File cacheFile = new File(filename);
            return cacheFile.exists();
        } else {
            return false;
        }
    }

    /**
     * The system WRITE_SETTINGS screen is opened for this package only after the user confirms.
     * The answer arrives in onActivityResult under request code 50. A negative button or a cancel
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingPermissionType = type;

        showConfirmDialog(getString(con.tube.video.download.play.download.mp.down.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package, so the
                                // user changes only this app's permission.
                                startIntent.setData(Uri.parse("package:con.tube.video.download.play.download.mp.down"));
                                startActivityForResult(startIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so rapid toggles replace the text instead of queueing separate toasts.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                // The toast starts empty and short, and setText then changes its message each
                // time.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour, so the title colour comes from the toolbar theme. When the theme
     * cannot be resolved, the earlier themeColor stays. themeColorAlt is a dimmed form of the same
     * colour.
     */
    private void applyToolbarTheme(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int themeId = ThemeResolver.getThemeAttrResId(this, con.tube.video.download.play.download.mp.down.R.attr.toolbar_theme);

            if (themeId != 0) {
                themeColor = ThemeResolver.getTextColor(ThemeResolver.getThemedContext(this, themeId));
            }
        } else {
            themeColor = swatchTitleColor;
        }

        themeColorAlt = themeColor;

        // The theme is looked up again for the secondary colour, so a swatch title colour also
        // gets a dimmed form when a toolbar theme exists.
        int themeId = ThemeResolver.getThemeAttrResId(this, con.tube.video.download.play.download.mp.down.R.attr.toolbar_theme);

        if (themeId != 0) {
            themeColorAlt = ThemeResolver.getSecondaryColor(ThemeResolver.getThemedContext(this, themeId), themeColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour; the title and clock text take the same colour.
        ImageView imageView = findViewById(con.tube.video.download.play.download.mp.down.R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(con.tube.video.download.play.download.mp.down.R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(con.tube.video.download.play.download.mp.down.R.id.track_title);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = findViewById(con.tube.video.download.play.download.mp.down.R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = findViewById(con.tube.video.download.play.download.mp.down.R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * offset is a playlist position and ringtoneType is 1, 2 or 4. External storage must be
     * mounted. Live streams are refused, and so is a ringtone on a device without phone service.
     * The item and folder go to SetRingtoneService, which replies through SetRingtoneReceiver.
     */
    private void setAudioAs(int offset, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audio = null;

            if (playlist != null) {
                // An out-of-range offset leaves audio null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(offset)) {
                    audio = playlist.getItem(offset);
                }

                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(con.tube.video.download.play.download.mp.down.R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == 1)) {
                        Toast.makeText(this, con.tube.video.download.play.download.mp.down.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        // The AudioItem goes as a Parcelable extra, the same type saved under
                        // "GettingTrackInfo".
                        setRingtoneIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM", audio);
                        setRingtoneIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            con.tube.video.download.play.download.mp.down.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        con.tube.video.download.play.download.mp.down.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(con.tube.video.download.play.download.mp.down.R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // The clock view is looked up lazily and stays null if the controls were never inflated.
        if (currentTimeView == null) {
            currentTimeView = findViewById(con.tube.video.download.play.download.mp.down.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The position is used both as the playlist index and as the adapter row, so the two must line
     * up. Without an adapter item or a bound service, only the playlist index moves and nothing
     * plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already exist. The item is taken from the adapter, not from the
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if ((audioItem != null) && (audioService != null)) {
            // The service gets this list before the play intent, so the TRACK_INDEX extra refers
            // to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null; // Forces reload of widget
            // When the service is not bound yet, it is bound with the same play intent. The
            // display is then refreshed from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The text is kept in statusText, which is saved and restored, so the title survives
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            // The title view is looked up again after onStop cleared it, which is also what makes
            // updateNowPlaying set the title once more.
            trackTitleView = findViewById(con.tube.video.download.play.download.mp.down.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 are valid, matching the types produced from request codes 1 to 3. Any other
     * value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = null;

        switch (ringtoneType) {
            case 1:
                typeName = getString(con.tube.video.download.play.download.mp.down.R.string.ringtone);
                break;

            case 2:
                typeName = getString(con.tube.video.download.play.download.mp.down.R.string.notification_sound);
                break;

            case 4:
                typeName = getString(con.tube.video.download.play.download.mp.down.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager's current playlist is set to an empty build with the same key and modes before
     * the service starts. The service then expands the tracks from the resource arrays and saves
     * the result to the playlist file.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68227_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio68227/radio_playlist_357615_10265_68227";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio68227_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_files);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_titles);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_descriptions);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", con.tube.video.download.play.download.mp.down.R.array.Radio68227_track_types);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68227_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the file itself, so the EXPANDED handler
        // does not call savePlaylist.
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner runs until the EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, stops
        // it.
        startRefreshSpinner();
    }

    // Binds the playlist to the list, restores the scroll position and starts the first track on a fresh launch
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();

            // The adapter is created once. Later loads only swap its playlist, so the list keeps
            // its state.
            if (rawAdapter == null) {
                // Every row uses the audio_list_row_radio68227 layout.
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        con.tube.video.download.play.download.mp.down.R.layout.audio_list_row_radio68227);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)rawAdapter;

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);

            if (savedPreferences != null) {
                // The scroll position comes from "listIndex", which savePreferences writes; 0 is
                // used when it is absent.
                int listIndex = savedPreferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    // scrollToPosition brings the saved row into view without animation.
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-start happens only on a fresh launch, and only if the service is stopped, or
            // paused on a different list. Playback that is already running is not restarted.
            if (needsInitialLoad && (playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the local list first, then from the service, and is SEQUENTIAL when
        // neither exists. For example, during onCreate neither is set yet, so a fixed list built
        // there starts sequential.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot, which must
     * be set before the service is started.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.action.SAVE", null, this, Radio68227_PlaylistManager.class);
        playlistIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio68227_playlist.json");
        Radio68227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /* Inner classes
     */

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
            } else if ("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist and
     * sync it to the service. NOT_LOADED falls back to expanding. An ERROR with ERROR_EXPANDING
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            PlaylistStatus status;

            if ("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is evaluated before playlist is replaced. It is true when the service has
                // no playlist or is playing the old copy of this list, and only then is the
                // service moved to the new copy.
                boolean dataSourceChanged =
                        ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list is read from the manager's static slot, not from the intent.
                Playlist loadedPlaylist = Radio68227_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Repeat is reset to OFF and shuffle comes from getPlaylistMode, whatever the
                    // loaded file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The adopted playlist is written back to the file at once through the
                    // manager.
                    savePlaylist();
                    if (dataSourceChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the controls are refreshed, and a paused player on this list
                    // makes the clock blink again.
                    updateNowPlaying();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy to load, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without savePlaylist, because the expand
                // request already asked the manager to save.
                boolean dataSourceChanged =
                        ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio68227_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (dataSourceChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast names a PlaylistStatus in its STATUS extra; a missing extra
                // is ignored.
                statusString = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusString);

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
     * Broadcasts are ignored unless the service is playing this activity's playlist, so playback
     * of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.STATE");
                    intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name. A null or unknown name makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: the title comes from the service, the pause button shows,
                        // blinking stops and the clock resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            // After a stop the title is blanked, unless it already shows the
                            // no_track text.
                            if ((statusText != null) && (!statusText.equals(getString(con.tube.video.download.play.download.mp.down.R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Playing: updateNowPlaying restarts the once-a-second updater, and
                            // the pause button replaces play.
                            updateNowPlaying();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            // Paused: play shows again and the clock starts blinking. The updater
                            // has already stopped, because it reposts only while playing.
                            updatePlayButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list, so rows show the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The SEEK_POSITION extra falls back to 0 when absent.
                        int progress = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        int progress = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. Non-empty text arriving while the player is
                    // stopped is blanked instead, unless the title already reads no_track.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(con.tube.video.download.play.download.mp.down.R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && (!statusText.equals(getString(con.tube.video.download.play.download.mp.down.R.string.no_track))))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("con.tube.video.download.play.download.mp.down.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title line; a missing message leaves
                    // the title as it was.
                    String message = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * This must be set before execute; doInBackground reads it without a null check.
         */
        Radio68227 activity;

        /**
         * Runs one pass over the playlist on a background thread. It clears stale completion
         * flags, starts queued auto downloads and, when a player is bound, matches the cache
         * states to it. It returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both policy flags are read once per pass, so a change during the pass applies
                // from the next one.
                boolean cacheEnabled = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, an empty item stands in for the current one, so
                    // no entry here counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // Each loop checks for cancellation, so onStop can end a long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Completion is kept only while caching is enabled and the cached
                                // file still exists.
                                if (cacheItem.cached && !(cacheEnabled && activity.canPlayCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // A QUEUED entry is downloaded only when auto download is on and
                                // the item is cacheable and not live; starting it does not count
                                // as a change.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (samePlaylist && isCurrent) {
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
                    // Without a bound player only stale completion is cleared; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.canPlayCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // The boxed result goes to onPostExecute.
            return Boolean.valueOf(changed);
        }

        /**
         * A cancelled pass ends here, with no redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only for a finished pass that changed something.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
