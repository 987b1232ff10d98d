/*
 * Runs playlist work off the main thread as a queued intent service: LOAD reads a saved playlist
 * file and rejects it when older than a maximum age, EXPAND builds a fuller playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * The result of each action goes out as a broadcast, and every status change is also written to
 * private shared preferences, so other components can poll progress through the static helpers
 * without holding a service instance. The static current playlist is the hand-off between actions:
 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it. CANCEL is handled in
 * onStartCommand rather than in the queue, so it can reach work that is already running.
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

public class Radio63382_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each short-lived service instance and is the playlist that EXPAND and
     * SAVE operate on; other classes read and replace it through the package-level getter and
     * setter.
     */
    private static Playlist          currentPlaylist;
    /**
     * Set on the main thread by a CANCEL start and read on the worker thread between steps;
     * volatile makes the write visible across the two threads.
     */
    private volatile boolean         cancelled;
    /**
     * Holds whichever file operation ran last, so that onDestroy and a CANCEL start can mark it
     * cancelled while it is still in progress.
     */
    private volatile Playlist.PlaylistFile    playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError reports this value,
     * so the status must be set before broadcasting.
     */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null whenever no usable playlist results, and the status says why. A missing file
     * gives NOT_FOUND, other I/O failures give ERROR_LOADING, and an old file gives STALE. If the
     * storage reports cancelled or an error without throwing, the status stays at what the caller
     * set, normally LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilisecs) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                // The clock is read before the load, so the age is measured from when loading
                // started rather than from when it finished.
                long currentMilisecs = System.currentTimeMillis();
                playlistStorage.load(this, fileName);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {
                    long ageMilisecs = (currentMilisecs - playlistStorage.timestamp);
                    // A max age of zero or less turns the check off. A negative age means the
                    // saved timestamp lies in the future and is treated as stale. For example,
                    // with the one-day default of 86400000 ms, a file saved 25 hours ago has an
                    // age of 90000000 ms and is reported STALE.
                    if (maxAgeMilisecs > 0 && (ageMilisecs < 0 || ageMilisecs > maxAgeMilisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even from another
     * component or process lifetime; UNKNOWN is returned when nothing was ever stored. Stored
     * values come from name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio63382_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null file name or an empty file name is counted as a save error. Success
     * ends in SAVED plus a PLAYLIST_SAVED broadcast carrying the file name; failure ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        boolean errorSaving = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                            "con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        } else {
            errorSaving = true;
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set before broadcasting because broadcastError copies the current
            // status into its STATUS extra.
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is already in preferences before any
     * broadcast that follows, and a receiver that calls getStatus sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist id extras are added only when non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read persisted preferences, not the instance field, so they work from any
     * ContextWrapper without a running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A service torn down mid-save leaves the file storage untouched, so only loads are marked
        // cancelled here, while any pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
                playlistStorage.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent
                        .getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
                long maxAgeMilisecs = intent.getLongExtra(
                        "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000l);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // The cancel flag is checked only after the load returns, so a CANCEL that
                    // arrives during loading shows up here as CANCELLED_LOADING rather than as a
                    // not-loaded result.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilisecs);
                    boolean loaded = playlist != null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if ((playlistStorage != null && playlistStorage.isCancelled())
                                || (playlistExpander != null && playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                        } else {
                            if (loaded) {
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(
                                            "con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(
                                            "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME",
                                            fileName);
                                    sendBroadcast(broadcastIntent);
                                }
                            } else {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(
                                        "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS",
                                        status.name());
                                broadcastIntent.putExtra(
                                        "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME",
                                        fileName);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }

            } else {
                if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.action.EXPAND"
                        .equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist inputPlaylist = currentPlaylist;
                    Playlist resultPlaylist = null;
                    if (inputPlaylist != null) {
                        String inputPlaylistId = inputPlaylist.id;
                        // Each resource id defaults to 0 when the extra is absent; the four arrays
                        // are passed together to the expander.
                        int filesResId = intent.getIntExtra(
                                "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra(
                                "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra(
                                "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                        int trackTypesResId = intent.getIntExtra(
                                "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                        String fileName = intent.getStringExtra(
                                "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
                        // "".equals(null) is false, so a missing file name still enables the save
                        // flag here; savePlaylist then rejects it and reports ERROR_SAVING.
                        final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(
                                "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false));
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, inputPlaylist.id);
                            return;
                        } else {
                            Resources resources = inputPlaylist != null ? getResources() : null;
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander builds a fresh playlist from the resource
                                    // arrays, so the input playlist's descriptive fields are
                                    // copied across to keep them in the result.
                                    playlistExpander.description = inputPlaylist.description;
                                    playlistExpander.author = inputPlaylist.author;
                                    playlistExpander.link = inputPlaylist.link;
                                    playlistExpander.imageUrl = inputPlaylist.imageUrl;
                                    resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        boolean failed = false;
                        if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        } else {
                            if (resultPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, inputPlaylistId);
                                failed = true;
                            }
                            if (resultPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast goes out, so receivers that react to PLAYLIST_EXPANDED
                                // already see the new playlist.
                                currentPlaylist = resultPlaylist;
                                broadcastIntent.putExtra(
                                        "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID",
                                        resultPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // A save after expanding moves the status on from EXPANDED to SAVING
                            // and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding && !failed) {
                                savePlaylist(resultPlaylist, fileName);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.action.SAVE"
                        .equals(action)) {
                    // Marks SAVING before the playlist is read, so pollers see activity even when
                    // savePlaylist then fails on a null playlist or an empty name.
                    setStatus(PlaylistStatus.SAVING);
                    String fileName = intent
                            .getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
                    savePlaylist(currentPlaylist, fileName);
                } else if ("con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.action.CANCEL"
                        .equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }

    public Radio63382_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio63382_PlaylistManager");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null
                && "con.tube.video.download.play.download.mp.down.Radio63382.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
