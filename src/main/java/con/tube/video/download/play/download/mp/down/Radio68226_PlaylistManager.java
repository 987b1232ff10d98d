/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the job from
 * the incoming Intent's action, and reports each outcome through broadcasts in the default
 * category. The resulting playlist is kept in a static field that other code in the package reads
 * and writes through getPlaylist and setPlaylist. An expand request works on whatever that field
 * holds, so a load or setPlaylist must come first. Every status change goes to a volatile field
 * and to a private SharedPreferences file, which the static isXxx helpers read back. A cancel
 * request is handled on the main thread in onStartCommand: it raises a flag and cancels the
 * current PlaylistFile or PlaylistExpander, and the worker thread checks both after its step.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import con.tube.video.download.play.download.mp.down.Playlist.PlaylistExpander;
import con.tube.video.download.play.download.mp.down.Playlist.PlaylistFile;
import con.tube.video.download.play.download.mp.down.Playlist.PlaylistFile.LoadMode;

/**
 * IntentService queues requests and runs them one at a time, so load, expand and save never
 * overlap within one instance.
 */
public class Radio68226_PlaylistManager extends IntentService {

    //====================================================================================
    //---------------------
    // Intent Action Names
    //---------------------
    public static final String ACTION_CANCEL = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.action.CANCEL";
    /**
     * ACTION_LOAD needs EXTRA_FILENAME and may take EXTRA_MAX_AGE_MILLISECS. ACTION_EXPAND takes
     * the four resource-id extras, plus EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING. ACTION_SAVE
     * needs EXTRA_FILENAME.
     */
    public static final String ACTION_LOAD = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.action.SAVE";
    //--------------------
    // Intent Extra Names
    //--------------------
    public static final String EXTRA_CURRENT_STATUS = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS";
    /**
     * Read from load and save requests and echoed back in the LOADED, SAVED, NOT_LOADED and ERROR
     * broadcasts so receivers can match replies to requests.
     */
    public static final String EXTRA_FILENAME = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent the age limit is 86400000 ms, which is 24 hours. A value of zero
     * or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These ids are read with a default of 0, which is not a valid resource id, so an expand
     * request must supply all four of them.
     */
    public static final String EXTRA_FILES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID";
    //----------------
    // Broadcast Info
    //----------------
    public static final String BROADCAST_PLAYLIST_LOADED = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status that loadPlaylist left behind, such as STALE or NOT_FOUND. It is still
     * LOADING when the file reported an error without throwing.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the current status name plus whichever of filename or playlist id the failing step
     * knew.
     */
    public static final String BROADCAST_ERROR = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_TITLES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the request's filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status enum name is kept under this file and key so that readStoredStatus can see it
     * from any ContextWrapper.
     */
    private static final String SHARED_PREF_FILE_NAME = "con.tube.video.download.play.download.mp.down.Radio68226.PlaylistManager";
    private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";
    //------------------
    // Private variables
    //------------------
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so requests still queued in this instance
     * also see it.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields only so that the main thread can cancel the step in progress.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;

    /**
     * The name given to super becomes the name of the worker thread.
     */
    public Radio68226_PlaylistManager() {
        super("Radio68226_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Enum.valueOf throws
     * IllegalArgumentException if the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper cw) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
                String status = prefs.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(status);
            }
        }
        return readStatus;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStoredStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted value rather than the instance field, so callers outside the service can
     * ask without holding a reference to it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStoredStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStoredStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously, so the stored status is visible to readStoredStatus before
     * the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only if the file loaded without being cancelled or failing and its age
     * passes the check. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long ageMillisecs = now - playlistFile.timestamp;
                    // Example: with the default limit 86400000 and a file timestamp one hour ago,
                    // the age is 3600000, which gives FRESH. A timestamp in the future gives a
                    // negative age, which counts as STALE unless the limit is zero or less.
                    if (maxAgeMilliSecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMilliSecs)) {
                        loadedPlaylist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Playlist file hasn't been saved yet
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any I/O failure other than a missing file ends up as ERROR_LOADING, and
                // loadPlaylist then returns null.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException from
     * save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Now broadcast to clients that the playlist has been saved to a file
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If we haven't returned yet, an error occurred somewhere. Broadcast that information back to the caller.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads this.status, so callers set the failure status first and the broadcast carries it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_CURRENT_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }

    //======================================
    // Overrides from Service class
    //======================================

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On stop, cancels a pending or running load but lets a save finish, because status is SAVING
     * during one. A pending or running expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Signal any child items to stop
        // Except for a save of the playlist file. Let that happen on its own

        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            // A PlaylistFile is stopped by setting its mode to CANCELLED. The load path then sees
            // isCancelled() and takes the cancelled branch.
            playlistFile.mode = LoadMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    //======================================
    // Overrides from IntentService class
    //======================================

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string. An unknown action, or a null Intent, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // Read the file name and the maximum accepted age of the saved playlist from the Intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Restore the playlist from filename. A null playlist means no valid saved playlist has been found.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Only proceed if we haven't been cancelled in the meantime!
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // This branch runs only if neither the flag, the file, nor an expander
                        // left over from an earlier EXPAND in this instance reports a
                        // cancellation.
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // Now broadcast to clients that the playlist has been loaded from a file
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save loaded playlist to the static variable
                                currentPlaylist = loadedPlaylist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                // Sent after currentPlaylist has been replaced, so a receiver that
                                // calls getPlaylist() gets the newly loaded playlist.
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Notify clients that we've attempted to load the playlist but that a valid one doesn't exist yet
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Lets receivers tell a missing file from a stale or failed one.
                            broadcastIntent.putExtra(EXTRA_CURRENT_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancelled before we could load the file so broadcast an error back to the activity
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Although loadPlaylist may already have set FRESH or STALE, a
                        // cancellation overrides it with CANCELLED_LOADING.
                        broadcastError(filename, null);
                    }
                } else {
                    // No usable filename was given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the current playlist is checked, so even a failing expand request is
                // briefly visible as EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;

                // The static field is read once into a local, so this branch works on one playlist
                // even if setPlaylist is called meanwhile.
                Playlist playlistBasic = currentPlaylist;
                if (playlistBasic != null) {
                    playlistId = playlistBasic.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false. A null filename still reads the extra, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist playlistExpanded = null;

                    // A cancel received before this request started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBasic.id);
                        return;
                    } else if (playlistBasic != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // Stored in the field before the slow expand call so onStartCommand
                            // and onDestroy can cancel it.
                            playlistExpander = new PlaylistExpander(playlistBasic.id, playlistBasic.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Insert the basic playlist that the expander is to expand
                                playlistExpander.description = playlistBasic.description;
                                // The expander is built only from id and title, so the remaining
                                // metadata is copied across by hand.
                                playlistExpander.link = playlistBasic.link;
                                playlistExpander.imageUrl = playlistBasic.imageUrl;
                                playlistExpander.author = playlistBasic.author;

                                // This runs on the worker thread and can be cancelled from the
                                // main thread while it is in progress.
                                playlistExpanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Only proceed if we haven't been cancelled in the meantime!
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancellation wins even when the expander still produced a playlist,
                        // and the result is then thrown away.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlistExpanded != null) {
                            // Expansion successful so notify clients
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlistExpanded != null) {
                                // Now broadcast to clients that the playlist has been expanded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save expanded playlist to the static variable
                                currentPlaylist = playlistExpanded;

                                // Only the id is sent. Receivers read the playlist itself through
                                // getPlaylist(), which already holds it at this point.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                                sendBroadcast(broadcastIntent);
                            }

                            // Save the expanded playlist data
                            if (saveAfterExpanding)
                                savePlaylist(playlistExpanded, filename);
                        } else {
                            // Expansion not successful so send an error message to clients
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // playlistExpanded stays null when getResources() gives null or the
                            // expander yields no playlist.
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set yet, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. Setting it here as well covers the time spent
                // reading the extra.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. A null playlist leads to
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Done separately in onStartCommand() because that's the only way we can get an Intent
                // to be received by the already running instance of IntentService.
            }
        }
    }

    /**
     * Runs on the main thread for every startService call, including calls made while
     * onHandleIntent is busy. That is why a cancel can take effect during a running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent() is always run in a separate thread. onStartCommand() is always run on the MainThread
        // Using onStartCommand() rather than onHandleIntent() allows us to receive an Intent while
        // an existing instance of the IntentService is already running.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The worker thread checks this flag before an expansion and after a load.
                cancelled = true;

                // Cancel any running file operation or expansion
                if (playlistFile != null) {
                    playlistFile.mode = LoadMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service also runs onDestroy, which repeats the cancellation of any
                // pending or running step.
                stopSelf();
            }
        }
        // The superclass queues every Intent, so a cancel request also reaches the empty
        // ACTION_CANCEL branch of onHandleIntent later.
        return super.onStartCommand(intent, flags, startId);
    }
}
