/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports
 * progress both as a status saved in SharedPreferences and as broadcasts. onHandleIntent
 * dispatches the LOAD, EXPAND and SAVE actions; LOAD stores its result in a static field that
 * EXPAND and SAVE read, so they fail with an error status unless a playlist was loaded or set
 * first. CANCEL is handled in onStartCommand on the main thread: it sets a volatile flag and
 * cancels the current file or expand task, and the worker checks both after its work. Static
 * helpers read the saved status, so other components can query progress without binding to the
 * service.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63378_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for as long as the process lives; it is shared
     * with getLoadedPlaylist and setLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile fileTask;

    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Only ever set to true, by CANCEL, and never reset in this instance; LOAD checks it after
     * loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    public Radio63378_PlaylistManager() {
        super("Radio63378_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, in error or stale. The age is
     * measured from a time taken before the load, and a maxage of zero or less turns the check
     * off. For example, with maxage 86400000 and a timestamp 25 hours old, age 90000000 exceeds
     * maxage, so the status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age and also counts as stale. If the task is cancelled or has an error without
     * throwing, no status is set here.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistFile();
        if (this.fileTask != null) {
            try {
                long now = System.currentTimeMillis();
                this.fileTask.load(this, filename);
                if ( !this.fileTask.isCancelled() && !this.fileTask.hasError()) {
                    long age = now - this.fileTask.timestamp;
                    if (maxage > 0 && (age < 0 || age > maxage)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the file task and reports ERROR_SAVING.
     * Success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.fileTask = new Playlist.PlaylistFile(playlist);
        if (this.fileTask != null) {
            try {
                this.fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus from another component right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened from the current status name; the filename and
     * playlist ID extras are added only when given.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(broadcast);
    }

    /**
     * Reads the saved status, not the live field, so a service stopped mid-operation leaves this
     * answer unchanged until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both return true during
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending file task is cancelled unless the status is SAVING, so a save in
        // progress is not interrupted.
        if ((status != PlaylistStatus.SAVING) &&
            (this.fileTask != null) &&
            (this.fileTask.isRunning() || this.fileTask.isPending())) {
            this.fileTask.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }
        if (this.expandTask != null) {
            if (this.expandTask.isPending() ||
                this.expandTask.isRunning()) {
                this.expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one queued intent at a time, so the steps
     * below never overlap with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        long maxage;
        
        if (intent != null) {
            String action = intent.getAction();
            if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
                // The default maxage of 86400000 ms is 24 hours.
                maxage = intent.getLongExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // Cancellation is checked after loading, so a cancel received during the load
                    // wins over a successfully read playlist.
                    if (this.cancelled ||
                        (this.fileTask != null && this.fileTask.isCancelled()) ||
                        (this.expandTask != null && this.expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the task ended with an error or
                        // cancel flag but no exception.
                        Intent broadcast = new Intent();
                        broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expanded = null;
                String playlistID = null;
                Resources resources;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // The four array IDs default to 0 and are passed unchanged to getStringArray,
                    // so callers must supply valid array resources.
                    int filesID = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesID = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean save = false;
                    filename = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so a requested save still runs and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) &&
                        intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }
                    // A cancel that arrived before expansion starts returns here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if ((playlist != null) &&
                        ((resources = getResources()) != null) &&
                        ((this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null)) {
                        String[] urls = resources.getStringArray(filesID);
                        String[] titles = resources.getStringArray(titlesID);
                        String[] descriptions = resources.getStringArray(descriptionsID);
                        String[] types = resources.getStringArray(typesID);
                        // The metadata is copied from the loaded playlist so that the built
                        // playlist keeps it alongside the expanded tracks.
                        this.expandTask.description = playlist.description;
                        this.expandTask.link = playlist.link;
                        this.expandTask.author = playlist.author;
                        this.expandTask.imageUrl = playlist.imageUrl;
                        expanded = this.expandTask.expand(urls, titles, descriptions, types).build();
                    }
                    // Checked first, so a cancel during expansion discards any built result.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers calling getLoadedPlaylist
                            // get the expanded playlist and its ID matches the extra.
                            loadedPlaylist = expanded;
                            broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        if (save) {
                            // The save moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.action.SAVE".equals(action)) {
                // With no loaded playlist, savePlaylist turns this into ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME"));
            } else if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread when the intent arrives, before it is queued, so CANCEL can
     * reach work already running on the worker thread. The intent is still passed to super, so it
     * is queued and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileTask != null) {
                // The mode is set directly instead of through a cancel call, and loadPlaylist and
                // onHandleIntent then observe it through isCancelled.
                this.fileTask.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
