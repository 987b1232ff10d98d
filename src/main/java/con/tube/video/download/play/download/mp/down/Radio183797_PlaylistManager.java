/*
 * Background service that loads a playlist file, expands the current playlist from string-array
 * resources and saves a playlist, one intent at a time on the IntentService worker thread. Each
 * step writes a PlaylistStatus to a private SharedPreferences file and reports its outcome through
 * broadcasts, so other components can poll getStatus or the is-methods while listening for
 * results. The static currentPlaylist outlives instances: load and expand replace it before
 * broadcasting, and expand and save work on it. A cancel intent is caught in onStartCommand on the
 * main thread, which cancels the active file or expander while the worker is busy.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio183797_PlaylistManager extends IntentService {
    /**
     * Read by expand and save, and replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent runs on the worker.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Kept in memory as well as in preferences, since broadcastError reads this field for its
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio183797_PlaylistManager() {
        super("Radio183797_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it is fresh, else null with the reason left in the status.
     * Example: with the one-day default of 86400000 ms, a file stamped two hours ago (age 7200000)
     * is FRESH. One stamped 25 hours ago is STALE, and a future timestamp gives a negative age,
     * also STALE. A max age of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the time the load itself takes is not counted in the
                // age.
                long currentTimeInMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load is left alone with the status unchanged.
                // onHandleIntent then reports a cancelled file as a cancelled load.
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    return loadedPlaylist;
                }
                long ageInMillisecs = currentTimeInMillisecs - playlistFile.timestamp;
                if (maxAgeMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)) {
                    loadedPlaylist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return loadedPlaylist;
                }
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status from the preferences file, so it works from any context and gives UNKNOWN
     * when nothing was stored yet. The stored string comes from setStatus, which writes name(), so
     * valueOf matches a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets callers choose the playlist that the next EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status moves to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast carrying the filename, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows it,
     * and a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status as the reason, so setStatus must run before this call; filename
     * and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        // A running or pending file is marked cancelled unless a save is in progress, so a save
        // under way is not cut short; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            Intent resultIntent;
            String filename;
            long maxAgeMillisecs;
            Playlist loadedPlaylist;
            if ("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
                // The max age is 86400000 ms, one day, when the intent has no MAX_AGE extra.
                maxAgeMillisecs = intent.getLongExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A file or expander cancelled while loading means a cancel arrived. That
                // outcome takes priority over any loaded result.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so a receiver can read it through
                        // getCurrentPlaylist; the status stays FRESH from loadPlaylist.
                        currentPlaylist = loadedPlaylist;
                        resultIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the file reported an error.
                    resultIntent = new Intent();
                    resultIntent.setAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(resultIntent);
                }
            } else if ("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared current playlist, so a LOAD or setCurrentPlaylist must have
                // set it first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResourceId;
                int titlesResourceId;
                int descriptionsResourceId;
                int typesResourceId;
                boolean savePlaylist;
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                Resources resources = null;
                // Each id defaults to 0 and must name a string array; getStringArray throws
                // Resources.NotFoundException for 0 or any missing id, and nothing here catches
                // it.
                filesResourceId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResourceId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResourceId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesResourceId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A missing (null) one still reads
                // SAVE_AFTER_EXPANDING, and a save with null then ends in ERROR_SAVING.
                if ("".equals(filename)) {
                    savePlaylist = false;
                } else {
                    savePlaylist = intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // A cancel that arrived before the work began stops here, with the playlist id in
                // the error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] types = resources.getStringArray(typesResourceId);
                            // The expander starts from the current playlist's id and title and
                            // copies its other metadata, then builds the new playlist from the
                            // four arrays.
                            playlistExpander.description = playlist.description;
                            playlistExpander.link = playlist.link;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // An expander cancelled while building ends here.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, which carries only the new playlist's id.
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(resultIntent);
                    }
                    // A save here moves the status on from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
                loadedPlaylist = currentPlaylist;
                savePlaylist(loadedPlaylist, filename);
            } else if ("con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker's queue, so a
        // cancel takes effect while an earlier intent is still being handled there.
        if (intent != null && "con.tube.video.download.play.download.mp.down.Radio183797.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stops the service, and onDestroy then cancels any running work again; the intent
            // still goes to super, and a CANCEL reaching onHandleIntent does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
