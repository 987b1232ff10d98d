/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A LOAD
 * intent reads a playlist file and keeps it in the static currentPlaylist if it is not older than
 * a maximum age. An EXPAND intent builds a longer playlist from four string-array resources and
 * can save it afterwards, and a SAVE intent writes currentPlaylist to a named file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences through
 * setStatus, so other components can poll it with getStatus and the is* helpers. Results go out as
 * broadcasts in the default category, carrying the file name, playlist id or status name as
 * extras. A CANCEL intent is acted on in onStartCommand on the main thread, and expand and save
 * both work on whatever playlist an earlier load, expand or setPlaylist left in currentPlaylist.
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

import static con.tube.video.download.play.download.mp.down.PlaylistStatus.*;

public class Radio68592_PlaylistManager extends IntentService {

    /*
     *********************************************************************************************
     * STATIC VARIABLES and CONSTANTS:
     *
     *********************************************************************************************
     */

    private static final String PREFS_NAME =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name of the status; getStatus reads it back with
     * PlaylistStatus.valueOf, so only constant names may be written here.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead, and
     * its branch in onHandleIntent does nothing.
     */
    private static final String ACTION_LOAD =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.CANCEL";

    /**
     * Failures of load, expand and save all send BROADCAST_ERROR, except a load that ends without
     * a playlist and without cancellation, which sends BROADCAST_PLAYLIST_NOT_LOADED with the
     * status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four entry extras carry resource ids of string arrays, which onHandleIntent resolves
     * through getResources, not the arrays themselves.
     */
    private static final String EXTRA_PLAYLIST_ENTRY_FILENAMES =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ENTRY_TITLES =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ENTRY_DESCRIPTIONS =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ENTRY_TRACK_TYPES =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the file name extra is not an empty string; see the EXPAND branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day, in milliseconds.
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /////////////////////////////////////////////////
    private static Playlist currentPlaylist = null;
    /////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * INSTANCE VARIABLES and CONSTANTS:
     *
     *********************************************************************************************
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and loader are replaced by each expand, load or save, and they are volatile
     * because onStartCommand and onDestroy read them on the main thread while onHandleIntent
     * writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * After a save this holds the PlaylistFile that wrapped the saved playlist, which is why
     * onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistFile loader;
    //
    private volatile boolean cancelled;

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * CONSTRUCTORS, GETTERS/SETTERS, and RELATED METHODS:
     *
     *********************************************************************************************
     */

    public Radio68592_PlaylistManager() {
        // The name labels the worker thread that IntentService creates to run onHandleIntent.
        super("Radio68592_PlaylistManager");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * OVERRIDDEN METHODS OF ANCESTOR CLASSES:
     *
     *********************************************************************************************
     */
    @Override
    public void onCreate() {

        super.onCreate();
    }

    /////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        ////////////////////////
        if (status != SAVING) {
            // A pending or running loader is stopped by setting its mode field to CANCELLED; while
            // the status is SAVING it is left as it is.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }
        ////////////////////////
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // An expander still pending or running is stopped through its own cancel method,
            // whatever the status.
            expander.cancel();
        }
        ////////////////////////
        super.onDestroy();
    }

    /////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing at all: no status change and no broadcast.
        if (intent != null) {
            final String action = intent.getAction();

            ///////////////////////////////
            if (ACTION_LOAD.equals(action)) {

                String filename = null;
                long maxAge;

                // LOADING is persisted before the file name is checked, so pollers see it briefly
                // even for a request that fails at once.
                setStatus(LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, maxAge is one day; a value of 0 or less turns the age check
                // in loadPlaylist off.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                // If there's no file name to load from or it's an empty file name, bail out.
                if (filename == null || "".equals(filename)) {
                    //////////////////////////
                    setStatus(ERROR_LOADING);
                    // filename may be null here; broadcastError then leaves out the file name extra.
                    broadcastError(filename, null);
                    //////////////////////////
                } else {
                    //////////////////////////
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    //////////////////////////
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // Cancellation takes priority over a result: any playlist loadPlaylist
                        // returned is dropped, currentPlaylist keeps its old value, and the error
                        // broadcast carries the file name.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // A successful load is the only path in this branch that changes
                            // currentPlaylist; the status stays FRESH as loadPlaylist set it.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            ////////////////////////////////////////
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            ////////////////////////////////////////
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader reported an error without throwing; that status goes out
                        // in EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        ////////////////////////////////////////
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        ////////////////////////////////////////
                        sendBroadcast(broadcast);
                    }
                }
                ///////////////////////////////
            } else if (ACTION_EXPAND.equals(action)) {

                String filename = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;

                setStatus(EXPANDING);
                ////////////////////////
                Playlist originalPlaylist = currentPlaylist;
                ////////////////////////
                if (originalPlaylist == null) {
                    // Expanding needs a playlist already in currentPlaylist; without one,
                    // ERROR_EXPANDING is broadcast with neither file name nor playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    ///////////////////////////////////////////
                    String playlistId = originalPlaylist.id;
                    ///////////////////////////////////////////
                    filesResId = intent.getIntExtra(EXTRA_PLAYLIST_ENTRY_FILENAMES, 0);
                    titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_ENTRY_TITLES, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_ENTRY_DESCRIPTIONS, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_ENTRY_TRACK_TYPES, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off whatever the extra says; a missing name
                    // keeps the extra's value, and savePlaylist then reports ERROR_SAVING for the
                    // null name.
                    saveAfterExpanding = ("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    //////////////////////////////////////////////////
                    if (cancelled) {
                        // The cancelled flag set by onStartCommand is checked once here, before
                        // the resource arrays are read; this return skips the result checks below.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {

                        if (originalPlaylist != null) {


                            Resources resources = getResources();

                            if (resources != null) {

                                // The expander is stored in the field before expand runs so
                                // onStartCommand or onDestroy can cancel it while it works.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                        originalPlaylist.title);


                                if (expander != null) {

                                    // Resources.getStringArray throws Resources.NotFoundException
                                    // for an id with no array, including the default 0 left by a
                                    // missing extra.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);

                                    // Playlist-level fields are copied from the original so the
                                    // expanded playlist keeps its description, link, author and
                                    // image.
                                    expander.description = originalPlaylist.description;
                                    expander.link = originalPlaylist.link;
                                    expander.author = originalPlaylist.author;
                                    expander.imageUrl = originalPlaylist.imageUrl;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    ////////////////////////
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expander takes priority over a null or non-null result, and
                        // both failure broadcasts carry the original playlist id.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(EXPANDED);
                        if (expandedPlaylist != null) {
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getPlaylist sees the expanded playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            ///////////////////////////////////////////
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            ///////////////////////////////////////////
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    }
                    ////////////////////////
                }
                ///////////////////////////////
            } else if (ACTION_SAVE.equals(action)) {

                String filename = null;

                // SAVING is set here and again inside savePlaylist; with a null playlist or a null
                // or empty name it turns straight into ERROR_SAVING.
                setStatus(SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                ///////////////////////////////
            } else if (ACTION_CANCEL.equals(action)) { }
            ///////////////////////////////
        }
    }

    /////////////////////////////////////////////////
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        ///////////////////////////////////////////////////////////////////
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            ///////////////////////////////////////////////////////////////////
            cancelled = true;
            //
            if (loader != null) loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            // This runs on the main thread while onHandleIntent may still be using the same loader
            // or expander; the flag, the loader's mode and the expander's cancel are all set
            // before stopSelf, and super still queues the intent, whose branch in onHandleIntent
            // is empty.
            if (expander != null) expander.cancel();
            //
            stopSelf();
            ///////////////////////////////////////////////////////////////////
        }
        ///////////////////////////////////////////////////////////////////
        return super.onStartCommand(intent, flags, startId);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * PACKAGE LOCAL METHODS:
     *
     *********************************************************************************************
     */

    static Playlist getPlaylist() {
        // Static, so it outlives the service instance and is shared with the rest of the package;
        // it changes only on a successful load or expand, or through setPlaylist.
        return currentPlaylist;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * PACKAGE LOCAL METHODS:
     *
     *********************************************************************************************
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        ///////////////////////////////////////////////////////////////////
        PlaylistStatus result = UNKNOWN;
        ///////////////////////////////////////////////////////////////////
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        ///////////////////////////////////////////////////////////////////
        if (prefs == null) {
            // Do nothing...
        } else if (prefs.contains(KEY_STATUS)) {
            // When the key is absent the result stays UNKNOWN; a stored name that is not a
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, UNKNOWN.name()));
        }
        ///////////////////////////////////////////////////////////////////
        return result;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * PRIVATE METHODS:
     *
     *********************************************************************************************
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        //////////////////////////////////////////////////////////
        Playlist result = null;
        // Returns a playlist only when the read completes with no cancellation or error and the
        // file's timestamp is within maxAge of the current time; every other outcome returns null
        // and leaves the reason in the status.
        long now;
        //////////////////////////////////////////////////////////
        loader = new Playlist.PlaylistFile();
        //////////////////////////////////////////////////////////
        if (loader == null) {
            // Do nothing...
        } else {

            // The time is taken before loading. With maxAge 86400000 and a file timestamp 90000000
            // ms before that time, the playlist is STALE and null is returned. A timestamp later
            // than that time also counts as stale.
            try {
                //////////////////////////////////////////////////////////////
                now = System.currentTimeMillis();
                // The loader is already in its field during this call, so a CANCEL arriving
                // meanwhile can change its mode.
                loader.load(this, filename);
                //////////////////////////////////////////////////////////////
                if (loader.isCancelled() || loader.hasError()) {
                    // Do nothing...
                } else if (maxAge > 0 && (((now - loader.timestamp) < 0) || ((now - loader.timestamp) > maxAge))) {
                    setStatus(STALE);
                } else {
                    // FRESH is set only after toPlaylist returns, so a throw from it leaves the
                    // status at LOADING.
                    result = loader.toPlaylist(this);
                    //////////////////////////////
                    setStatus(FRESH);
                    //////////////////////////////
                }
                //////////////////////////////////////////////////////////////
            } catch (final FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one for a missing file to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        //////////////////////////////////////////////////////////
        return result;
    }

    /////////////////////////////////////////////////
    private void savePlaylist(final Playlist playlist, final String filename) {

        // Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast
        // that carries the name when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            //////////////////////////
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            //////////////////////////
        } else {
            //////////////////////////
            setStatus(SAVING);
            //////////////////////////
            loader = new Playlist.PlaylistFile(playlist);
            //
            if (loader == null) {
                return;
            } else {
                // The new PlaylistFile wraps the playlist and replaces the loader field, so it is
                // the loader onDestroy sees while the status is SAVING.
                try {
                    //
                    loader.save(this, filename);
                    setStatus(SAVED);
                    //////////////////////////
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    ////////////////////////////////////////
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    ////////////////////////////////////////
                    sendBroadcast(broadcast);
                    // Returning here skips the shared failure path below, which runs only after
                    // save throws an IOException.
                    return;
                    //////////////////////////
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //////////////////////////
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            //////////////////////////
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * PRIVATE UTILITY METHODS:
     *
     *********************************************************************************************
     */
    private void setStatus(final PlaylistStatus newStatus) {
        ///////////////////////////////////////////////////////////////////
        status = newStatus;
        ///////////////////////////////////////////////////////////////////
        final SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        ///////////////////////////////////////////////////////////////////
        if (prefs != null) {
            // The status is kept in the volatile field and in SharedPreferences; commit writes
            // synchronously, so getStatus in another component reads the new value as soon as
            // setStatus returns.
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                //////////////////////////////////////////
                editor.putString(KEY_STATUS, newStatus.name());
                //////////////////////////////////////////
                editor.commit();
            }
        }
        ///////////////////////////////////////////////////////////////////
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * PRIVATE UTILITY METHODS:
     *
     *********************************************************************************************
     */
    private void broadcastError(final String filename, final String playlistId) {
        //////////////////////////
        final Intent broadcast = new Intent();
        // EXTRA_STATUS carries the current status name, so callers set the status before calling;
        // the file name and playlist id are added only when not null.
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        //////////////////////////////////////////
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        //////////////////////////////////////////
        sendBroadcast(broadcast);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * STATIC UTILITY METHODS:
     *
     *********************************************************************************************
     */

    static boolean isExpanding(final ContextWrapper context) {
        // These helpers read the persisted status, not the instance field, so any ContextWrapper
        // can query them without a service instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /////////////////////////////////////////////////
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as loading, so this is true for both LOADING and EXPANDING.
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /////////////////////////////////////////////////
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as saving as well, so during an expand isExpanding, isLoading and
        // isSaving all return true.
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /////////////////////////////////////////////////
    static void setPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

}
