/*
 * Runs playlist jobs one at a time on the IntentService worker thread and reports each outcome by
 * broadcast. onHandleIntent dispatches on the intent action: a load reads a file through
 * Playlist.PlaylistFile and checks its age, an expand builds a larger playlist from string-array
 * resources through Playlist.PlaylistExpander, and a save writes the current playlist to a file.
 * Results go into the static currentPlaylist, which callers read and set through the static
 * accessors. Each status change is also written to SharedPreferences, so the static helpers can
 * read it from any ContextWrapper. Cancel intents are handled in onStartCommand, which runs before
 * the job is queued, so a cancel can reach a loader or expander that is still running. An expand
 * needs a current playlist, so a load or setCurrentPlaylist must come first.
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

public class Radio68227_PlaylistManager extends IntentService {

    /**
     * The status is kept under the STATUS key in this preferences file, so it is still readable
     * after the service has stopped.
     */
    private static final String SHARED_PREFS = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL does its work in onStartCommand.
     */
    private static final String ACTION_LOAD = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT. ERROR carries the status name, plus the
     * filename or playlist id when they are known.
     */
    private static final String PLAYLIST_LOADED = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = "con.tube.video.download.play.download.mp.down.Radio68227.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms = 24 × 60 × 60 × 1000, one day. Used when a load intent gives no max age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so that a loaded or expanded playlist outlives this service instance, which stops
     * once its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; the broadcasts put its name into
     * their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the job in progress so that onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistFile loader = null;

    public Radio68227_PlaylistManager() {
        super("Radio68227_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
     * setStatus as an enum name, so valueOf can parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ( settings != null && settings.contains(SHARED_PREF_STATUS) ) {
            return PlaylistStatus.valueOf(settings.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes to storage before it returns. That blocking is acceptable because setStatus is
     * only called from onHandleIntent's worker-thread paths.
     */
    private void setStatus(PlaylistStatus result) {
        status = result;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString(SHARED_PREF_STATUS, result.name());
                editor.commit();
            }
        }
    }

    /**
     * The status put into the broadcast is the current field value, so callers set the error or
     * cancel status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast error event.
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in SAVING state is left alone so a save in progress can finish. A pending or
        // running load or expand is marked cancelled.
        if ( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
            loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }
        if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {

            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Even a successfully loaded playlist is discarded if a cancel arrived, or if
                    // the loader or expander reports itself cancelled. In that case the status
                    // becomes CANCELLED_LOADING and an error is broadcast.
                    if ( !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
                        if ( playlist != null ) {
                            if ( playlist != null ) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The status extra carries loadPlaylist's verdict, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist originalPlaylist = getCurrentPlaylist();
                if ( originalPlaylist != null ) {
                    String playlistId = originalPlaylist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id of 0, so senders must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename passes this check, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel that arrived before the expand began ends the job here without
                    // building anything.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        playlist = null;
                        return;
                    } else if ( originalPlaylist != null ) {
                        Resources res = getResources();
                        if ( res != null ) {
                            // Create the expander from the Playlist's properties.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if ( expander != null ) {

                                // Load the expander's arrays from resources.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Transfer properties from original to expanded playlist.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.link = originalPlaylist.link;

                                // Expand the playlist and build it.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist finished after a
                    // cancel is dropped and reported as CANCELLED_EXPANDING.
                    if ( expander != null && expander.isCancelled() ) {
                        // Expanding playlist was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if ( playlist != null ) {
                        // Expanding playlist succeeded.
                        setStatus(PlaylistStatus.EXPANDED);
                        if ( playlist != null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the original as the current one.
                            // EXPANDED is broadcast before any save, so receivers see it before
                            // SAVING or SAVED.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        if ( saveAfterExpanding ) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        // Expanding playlist failed with error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding playlist failed because current playlist was null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ( ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if ( ACTION_CANCEL.equals(action) ) {
                // Do nothing. Cancel work is done in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {

            // Cancel is handled here rather than in onHandleIntent, because the worker thread may
            // still be busy with the job being cancelled.
            if ( ACTION_CANCEL.equals(intent.getAction()) ) {
                // Set flag to indicate cancelled operation.
                cancelled = true;

                // Cancel work, if in progress.
                if ( loader != null ) {
                    loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }

                // Immediately stop service.
                stopSelf();
            }

        }
        // The super call also queues the cancel intent, which onHandleIntent later ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename and an IOException all fall through to the
        // ERROR_SAVING broadcast at the end. Only a successful save returns early.
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            // Save the given playlist.
            loader = new Playlist.PlaylistFile(playlist);
            if ( loader == null ) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                return;

            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast save error event.
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the file loaded without error or cancel and is fresh. The reason is
     * recorded through setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Load the given playlist.
        loader = new Playlist.PlaylistFile();
        if ( loader != null ) {
            try {
                // now is taken before the load, so the time spent reading the file does not add to
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !loader.isCancelled() && !loader.hasError() ) {
                    // Compute age.
                    long age = now - loader.timestamp;
                    // Verify age does not exceed max.
                    if ( maxAge > 0 && (age < 0 || age > maxAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist loaded successfully and is fresh.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    }
                }

            } catch ( FileNotFoundException e ) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

}
