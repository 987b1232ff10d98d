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

/**
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread and reports
 * results by broadcast. The status is stored in SharedPreferences so other components can read it
 * through the static getters. The playlist itself is held in a static field shared by all
 * instances.
 */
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
     * Holds the enum constant's name. getStatus parses it with valueOf, so renaming a
     * PlaylistStatus constant makes an older stored value throw.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "con.tube.video.download.play.download.mp.down.Radio68592.PlaylistManager.action.CANCEL";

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
     * Senders and receivers match on these key strings, not on the constant names. These four
     * extras carry the resource IDs of string arrays.
     */
    private static final String EXTRA_PLAYLIST_ENTRY_FILENAMES =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ENTRY_TITLES =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ENTRY_DESCRIPTIONS =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ENTRY_TRACK_TYPES =
            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID";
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
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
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
        // The name given to the worker thread.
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
            // While the status is SAVING the loader is left untouched, so a save in progress is
            // not switched to CANCELLED here.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }
        ////////////////////////
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        ////////////////////////
        super.onDestroy();
    }

    /////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(final Intent in_intnt) {
        // A null intent does nothing.
        if (in_intnt != null) {
            final String accn = in_intnt.getAction();

            ///////////////////////////////
            if (ACTION_LOAD.equals(accn)) {

                String fln = null;
                long age;

                // LOADING is stored before the extras are checked, so even a request with no file
                // name passes through LOADING.
                setStatus(LOADING);
                fln = in_intnt.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day. A value of 0 or less turns off the
                // staleness check in loadPlaylist.
                age = in_intnt.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                // If there's no file name to load from or it's an empty file name, bail out.
                if (fln == null || "".equals(fln)) {
                    //////////////////////////
                    setStatus(ERROR_LOADING);
                    // fln may be null here; broadcastError then leaves out the file name extra.
                    broadcastError(fln, null);
                    //////////////////////////
                } else {
                    //////////////////////////
                    Playlist plst = loadPlaylist(fln, age);
                    //////////////////////////
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // A cancel flag takes precedence over any result. The loaded playlist is
                        // dropped and currentPlaylist keeps its old value. cancelled is only ever
                        // set to true, so once it is set, every later load and expand in this
                        // instance reports cancelled.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fln, null);
                    } else if (plst != null) {
                        if (plst != null) {
                            // currentPlaylist is set before sending, so receivers can fetch it
                            // with getPlaylist(). The broadcast carries only the file name.
                            Intent pllf = new Intent();
                            pllf.setAction(BROADCAST_PLAYLIST_LOADED);
                            pllf.addCategory(Intent.CATEGORY_DEFAULT);
                            ////////////////////////////////////////
                            currentPlaylist = plst;
                            pllf.putExtra(EXTRA_FILENAME, fln);
                            ////////////////////////////////////////
                            sendBroadcast(pllf);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader reported failure without
                        // an exception.
                        Intent pllf = new Intent();
                        pllf.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        pllf.addCategory(Intent.CATEGORY_DEFAULT);
                        ////////////////////////////////////////
                        pllf.putExtra(EXTRA_STATUS, status.name());
                        pllf.putExtra(EXTRA_FILENAME, fln);
                        ////////////////////////////////////////
                        sendBroadcast(pllf);
                    }
                }
                ///////////////////////////////
            } else if (ACTION_EXPAND.equals(accn)) {

                String fln = null;
                // These are resource IDs of string arrays. 0 is not a valid resource ID, so a
                // missing extra makes getStringArray throw Resources.NotFoundException.
                int pfsri = 0;
                int ptsri = 0;
                int pdsri = 0;
                int ptysri = 0;
                Playlist plst = null;
                boolean sviae = false;

                setStatus(EXPANDING);
                ////////////////////////
                Playlist plsst = currentPlaylist;
                ////////////////////////
                if (plsst == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    ///////////////////////////////////////////
                    String plid = plsst.id;
                    ///////////////////////////////////////////
                    pfsri = in_intnt.getIntExtra(EXTRA_PLAYLIST_ENTRY_FILENAMES, 0);
                    ptsri = in_intnt.getIntExtra(EXTRA_PLAYLIST_ENTRY_TITLES, 0);
                    pdsri = in_intnt.getIntExtra(EXTRA_PLAYLIST_ENTRY_DESCRIPTIONS, 0);
                    ptysri = in_intnt.getIntExtra(EXTRA_PLAYLIST_ENTRY_TRACK_TYPES, 0);
                    fln = in_intnt.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only by the extra, and never for an empty file name. A
                    // null name still gets through here and is rejected in savePlaylist with
                    // ERROR_SAVING.
                    sviae = ("".equals(fln) ? false :
                            in_intnt.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    //////////////////////////////////////////////////
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                        return;
                    } else {

                        if (plsst != null) {


                            Resources rsrc = getResources();

                            if (rsrc != null) {

                                // A new expander is created for each request. It takes id and
                                // title here and the descriptive fields below. The arrays are
                                // passed in the order file names, titles, descriptions, types.
                                expander = new Playlist.PlaylistExpander(plsst.id,
                                        plsst.title);


                                if (expander != null) {

                                    String[] fnam = rsrc.getStringArray(pfsri);
                                    String[] titl = rsrc.getStringArray(ptsri);
                                    String[] desc = rsrc.getStringArray(pdsri);
                                    String[] type = rsrc.getStringArray(ptysri);

                                    expander.description = plsst.description;
                                    expander.link = plsst.link;
                                    expander.author = plsst.author;
                                    expander.imageUrl = plsst.imageUrl;

                                    plst = expander.expand(fnam, titl, desc, type).build();
                                }
                            }
                        }
                    }
                    ////////////////////////
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else if (plst == null) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, plid);
                    } else {
                        setStatus(EXPANDED);
                        if (plst != null) {
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // which carries only the playlist id.
                            Intent pllf = new Intent();
                            pllf.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            pllf.addCategory(Intent.CATEGORY_DEFAULT);
                            ///////////////////////////////////////////
                            currentPlaylist = plst;
                            pllf.putExtra(EXTRA_PLAYLIST_ID, plst.id);
                            ///////////////////////////////////////////
                            sendBroadcast(pllf);
                        }
                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING, and a failed save sends an ERROR
                        // broadcast after EXPANDED.
                        if (sviae) savePlaylist(plst, fln);
                    }
                    ////////////////////////
                }
                ///////////////////////////////
            } else if (ACTION_SAVE.equals(accn)) {

                String fln = null;

                setStatus(SAVING);
                fln = in_intnt.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. A null playlist or a
                // missing or empty name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fln);
                ///////////////////////////////
            } else if (ACTION_CANCEL.equals(accn)) { }
            ///////////////////////////////
        }
    }

    /////////////////////////////////////////////////
    @Override
    public int onStartCommand(final Intent in_intnt, final int in_flgs, final int in_stid) {
        ///////////////////////////////////////////////////////////////////
        if (in_intnt != null && ACTION_CANCEL.equals(in_intnt.getAction())) {
            ///////////////////////////////////////////////////////////////////
            cancelled = true;
            //
            if (loader != null) loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            // CANCEL is handled here on the main thread, since onHandleIntent would only see it
            // after the current request finishes. The intent is still queued and reaches the empty
            // CANCEL branch there. stopSelf() also leads to onDestroy, which repeats the
            // cancellation.
            if (expander != null) expander.cancel();
            //
            stopSelf();
            ///////////////////////////////////////////////////////////////////
        }
        ///////////////////////////////////////////////////////////////////
        return super.onStartCommand(in_intnt, in_flgs, in_stid);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * PACKAGE LOCAL METHODS:
     *
     *********************************************************************************************
     */

    static Playlist getPlaylist() {
        // Returns the shared static instance, last set by LOAD, EXPAND or setPlaylist.
        return currentPlaylist;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * PACKAGE LOCAL METHODS:
     *
     *********************************************************************************************
     */
    static PlaylistStatus getStatus(final ContextWrapper in_cxwr) {
        ///////////////////////////////////////////////////////////////////
        PlaylistStatus rslt = UNKNOWN;
        ///////////////////////////////////////////////////////////////////
        SharedPreferences prfs = in_cxwr.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        ///////////////////////////////////////////////////////////////////
        if (prfs == null) {
            // Do nothing...
        } else if (prfs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            // The stored status outlives the service, so a process killed mid-request leaves
            // LOADING, EXPANDING or SAVING behind.
            rslt = PlaylistStatus.valueOf(prfs.getString(KEY_STATUS, UNKNOWN.name()));
        }
        ///////////////////////////////////////////////////////////////////
        return rslt;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * PRIVATE METHODS:
     *
     *********************************************************************************************
     */
    private Playlist loadPlaylist(final String in_fln, final long in_age) {
        //////////////////////////////////////////////////////////
        Playlist rslt = null;
        long stmi;
        //////////////////////////////////////////////////////////
        loader = new Playlist.PlaylistFile();
        //////////////////////////////////////////////////////////
        if (loader == null) {
            // Do nothing...
        } else {

            // The time is taken before loading. With in_age 86400000 and a file timestamp 90000000
            // ms before that time, the playlist is STALE and null is returned. A timestamp later
            // than that time also counts as stale.
            try {
                //////////////////////////////////////////////////////////////
                stmi = System.currentTimeMillis();
                loader.load(this, in_fln);
                //////////////////////////////////////////////////////////////
                if (loader.isCancelled() || loader.hasError()) {
                    // Do nothing...
                } else if (in_age > 0 && (((stmi - loader.timestamp) < 0) || ((stmi - loader.timestamp) > in_age))) {
                    // A stale file is not converted, so the caller gets null and broadcasts
                    // NOT_LOADED.
                    setStatus(STALE);
                } else {
                    rslt = loader.toPlaylist(this);
                    //////////////////////////////
                    setStatus(FRESH);
                    //////////////////////////////
                }
                //////////////////////////////////////////////////////////////
            } catch (final FileNotFoundException in_fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the next one.
                setStatus(NOT_FOUND);
            } catch (final IOException in_IOEx) {
                in_IOEx.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        //////////////////////////////////////////////////////////
        return rslt;
    }

    /////////////////////////////////////////////////
    private void savePlaylist(final Playlist in_plst, final String in_fln) {

        // A null playlist, or a null or empty file name, fails without touching the loader.
        if (in_plst == null || in_fln == null || "".equals(in_fln)) {
            //////////////////////////
            setStatus(ERROR_SAVING);
            broadcastError(in_fln, null);
            //////////////////////////
        } else {
            //////////////////////////
            setStatus(SAVING);
            //////////////////////////
            loader = new Playlist.PlaylistFile(in_plst);
            //
            if (loader == null) {
                return;
            } else {
                try {
                    //
                    loader.save(this, in_fln);
                    // SAVED is set only if save returned without an exception.
                    setStatus(SAVED);
                    //////////////////////////
                    final Intent pllf = new Intent();
                    pllf.setAction(BROADCAST_PLAYLIST_SAVED);
                    pllf.addCategory(Intent.CATEGORY_DEFAULT);
                    ////////////////////////////////////////
                    pllf.putExtra(EXTRA_FILENAME, in_fln);
                    ////////////////////////////////////////
                    sendBroadcast(pllf);
                    // This return skips the error tail. After an IOException, control falls
                    // through to ERROR_SAVING below.
                    return;
                    //////////////////////////
                } catch (IOException dnfe) {
                    dnfe.printStackTrace();
                }
            }
            //////////////////////////
            setStatus(ERROR_SAVING);
            broadcastError(in_fln, null);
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
    private void setStatus(final PlaylistStatus in_stts) {
        ///////////////////////////////////////////////////////////////////
        status = in_stts;
        ///////////////////////////////////////////////////////////////////
        final SharedPreferences prfs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        ///////////////////////////////////////////////////////////////////
        if (prfs != null) {
            // commit() writes synchronously. The stored status is therefore in place before any
            // broadcast that follows, so a receiver calling getStatus sees the new value.
            final SharedPreferences.Editor edtr = prfs.edit();
            if (edtr != null) {
                //////////////////////////////////////////
                edtr.putString(KEY_STATUS, in_stts.name());
                //////////////////////////////////////////
                edtr.commit();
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
    private void broadcastError(final String in_fnmn, final String in_idpl) {
        //////////////////////////
        final Intent pllf = new Intent();
        // The ERROR broadcast carries the current status, so callers set the status first. The
        // file name and playlist id are added only when non-null.
        pllf.setAction(BROADCAST_ERROR);
        pllf.addCategory(Intent.CATEGORY_DEFAULT);
        //////////////////////////////////////////
        pllf.putExtra(EXTRA_STATUS, status.name());
        if (in_fnmn != null) pllf.putExtra(EXTRA_FILENAME, in_fnmn);
        if (in_idpl != null) pllf.putExtra(EXTRA_PLAYLIST_ID, in_idpl);
        //////////////////////////////////////////
        sendBroadcast(pllf);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     *********************************************************************************************
     * STATIC UTILITY METHODS:
     *
     *********************************************************************************************
     */

    static boolean isExpanding(final ContextWrapper in_cwrp) {
        // Reads the stored status, so this works without a running service instance.
        return (getStatus(in_cwrp) == PlaylistStatus.EXPANDING);
    }

    /////////////////////////////////////////////////
    static boolean isLoading(final ContextWrapper in_cwrp) {
        final PlaylistStatus stts = getStatus(in_cwrp);
        // EXPANDING also counts as loading.
        return (stts == PlaylistStatus.LOADING || stts == PlaylistStatus.EXPANDING);
    }

    /////////////////////////////////////////////////
    static boolean isSaving(final ContextWrapper in_cwrp) {
        final PlaylistStatus stts = getStatus(in_cwrp);
        // EXPANDING also counts as saving.
        return (stts == PlaylistStatus.SAVING || stts == PlaylistStatus.EXPANDING);
    }

    /////////////////////////////////////////////////
    static void setPlaylist(final Playlist in_plst) { currentPlaylist = in_plst; }

}
