/*
 * Loads a playlist from a file, expands the loaded playlist from string-array resources, and saves
 * it, each on the IntentService worker thread, reporting every outcome by broadcast.
 * onHandleIntent runs queued action intents one at a time, while onStartCommand handles CANCEL
 * right away on the main thread by flagging the running file task or expander. setStatus writes
 * each state both to a volatile field and to private shared preferences, so other components can
 * query it through readStatus and the isLoading, isSaving and isExpanding helpers. A successful
 * load or expand is kept in the static loadedPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setLoadedPlaylist call must come first.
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

/**
 * An {@link IntentService} subclass for managing the services, tasks and states for
 * loading, saving and expanding a {@link Playlist} in a background thread.
 */
public class Radio63380_PlaylistManager extends IntentService {

	/**
	 * Actions that onHandleIntent dispatches on; CANCEL does its work in onStartCommand instead.
	 */
	public static final String ACTION_EXPAND = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.action.CANCEL";

	/**
	 * Results are broadcast with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS and, where known,
	 * the file name or playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS";

	/**
	 * Resource ids of the four string arrays handed to the expander; a missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * When absent, the max age defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the result outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset here, so later LOAD requests, and EXPAND requests with a
	 * loaded playlist, handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	/**
	 * Gives UNKNOWN when nothing is stored; a stored name goes through valueOf, which throws
	 * IllegalArgumentException if it names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {

		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

				SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
				if(prefs != null && prefs.contains(STATUS_KEY)) {
					currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
				}

				return currentStatus;
	}
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts both here and in isSaving, because an expand may end with a save.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(final ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	static void setLoadedPlaylist(final Playlist p) { loadedPlaylist = p; }

	public Radio63380_PlaylistManager() {
		super("Radio63380_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load is cancelled, by switching its
		// mode to CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(fileTask != null) {
				if(fileTask.isRunning() || fileTask.isPending()) {
					fileTask.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				}
			}
		}

		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param path The file to load the playlist from.
	 * @param maxAgeMillis Maximum accepted age, in milliseconds, of the saved {@link Playlist}.
	 * A value of zero or less accepts any age.
	 * @return The loaded Playlist, or null if it is stale, missing or could not be read
	 */
	private Playlist loadPlaylist(final String path, final long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so CANCEL or onDestroy can switch its mode to
		// CANCELLED while the load runs.
		fileTask = new Playlist.PlaylistFile();
		if(fileTask != null) {
			try {
				// Taken before load so time spent reading does not count toward the age.
				final long nowMillis = System.currentTimeMillis();
				fileTask.load(this, path);
				// On cancellation or error the status stays LOADING and null is returned;
				// onHandleIntent then reports cancellation or NOT_LOADED with that status.
				if(!fileTask.isCancelled() && !fileTask.hasError()) {
					long age = nowMillis - fileTask.timestamp;
					// With a max age of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE;
					// a timestamp in the future gives a negative age and is stale too.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileTask.toPlaylist(this);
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
	 * Saves the playlist to a file and broadcasts the result.
	 * @param playlist The playlist to save
	 * @param path The file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String path) {

		boolean success = false;
		// A null playlist or a null or empty path skips saving and falls through to ERROR_SAVING.
		if(playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in fileTask while status is SAVING, so onDestroy leaves this save running.
			fileTask = new Playlist.PlaylistFile(playlist);
			if(fileTask != null) {
				try {
					fileTask.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					success = true;

					// broadcast that we saved the playlist to a file, successfully
					Intent broadcastResult = new Intent();
					broadcastResult.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastResult.putExtra(EXTRA_FILENAME, path);
					sendBroadcast(broadcastResult);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// broadcastError reads the status field, so setStatus must run first for EXTRA_STATUS to
		// say ERROR_SAVING.
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows, and a receiver calling readStatus sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Nullify filePath and playlistId respectively if not relevant for this error
	 * @param filePath
	 * @param playlistId
	 */
	private void broadcastError(final String filePath, final String playlistId) {
		// EXTRA_STATUS is whatever the status field holds at this moment.
		Intent broadcastResult = new Intent(); 
		broadcastResult.setAction(BROADCAST_ERROR); 
		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT); 
		broadcastResult.putExtra(EXTRA_STATUS, status.name());
		if(filePath != null) {
			broadcastResult.putExtra(EXTRA_FILENAME, filePath);
		}
		if(playlistId != null) {
			broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastResult);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy with an earlier intent, so
		// CANCEL takes effect at once. The intent is still passed to super and queued, where
		// onHandleIntent ignores it.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(fileTask != null) {
					fileTask.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if(path != null && !"".equals(path)) {
					Playlist loadedPlaylist = loadPlaylist(path, maxAgeMillis);

					// If the task was cancelled, report it as an error instead of a result

					if(cancelled || (fileTask != null && fileTask.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else {
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								Intent broadcastResult = new Intent(); 
								broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED); 
								broadcastResult.addCategory(Intent.CATEGORY_DEFAULT); 
								// Published to the static field before the broadcast so receivers
								// can fetch it with getLoadedPlaylist.
								Radio63380_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcastResult.putExtra(EXTRA_FILENAME, path); 
								sendBroadcast(broadcastResult);
							}
						} else {
							Intent broadcastResult = new Intent(); 
							broadcastResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
							broadcastResult.addCategory(Intent.CATEGORY_DEFAULT); 
							broadcastResult.putExtra(EXTRA_STATUS, status.name());
							broadcastResult.putExtra(EXTRA_FILENAME, path); 
							sendBroadcast(broadcastResult);
						}
					}
				} else {
					// A null or empty EXTRA_FILENAME is reported as ERROR_LOADING without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = getLoadedPlaylist();
				Playlist expanded = null;

				if(p != null) {
					final String playlistId = p.id;
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null filePath passes the empty-string test; savePlaylist then answers it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filePath) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// cancelled is set when a CANCEL action arrives in onStartCommand
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if(p != null) {
						final Resources r = getResources();
						if(r != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if(expander != null) {
								// Each id must name a string-array resource; the 0 default names
								// none, and getStringArray then throws
								// Resources.NotFoundException.
								final String[] expFiles = r.getStringArray(files),
										expTitles = r.getStringArray(titles),
										expDescriptions = r.getStringArray(descriptions),
										expTrackTypes = r.getStringArray(trackTypes);

								// Metadata is copied onto the expander so the built playlist keeps
								// the source playlist's description, author, link and image.
								expander.description = p.description;
								expander.author = p.author;
								expander.link = p.link;
								expander.imageUrl = p.imageUrl;
								expanded = expander.expand(expFiles, expTitles, expDescriptions, expTrackTypes).build();
							}
						}
					}

					// expander.cancel() from onStartCommand may land while expand is running,
					// so cancellation is checked again after building.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if(expanded != null) {
							Intent broadcastResult = new Intent(); 
							broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED); 
							broadcastResult.addCategory(Intent.CATEGORY_DEFAULT); 
							// The expanded playlist replaces the loaded one before the broadcast,
							// so receivers reading getLoadedPlaylist get the new version.
							setLoadedPlaylist(expanded);
							broadcastResult.putExtra(EXTRA_PLAYLIST_ID, expanded.id); 
							sendBroadcast(broadcastResult);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if(saveAfterExpanding) {
							savePlaylist(expanded, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist there is no id to report, so the error carries
					// neither file name nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is in the static field; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), path);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
