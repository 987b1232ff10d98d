/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, driven by the
 * LOAD, EXPAND, SAVE and CANCEL intent actions, and reports each outcome as a broadcast. The
 * loaded or expanded playlist is kept in a static field, so EXPAND and SAVE work on whatever the
 * last LOAD or EXPAND stored there, or whatever setCurrentPlaylist put there. Every step writes
 * its PlaylistStatus to private shared preferences, so the static query methods can read progress
 * from any context without a reference to the service. CANCEL is handled in onStartCommand on the
 * main thread, which sets flags that the worker checks.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import con.tube.video.download.play.download.mp.down.Playlist.PlaylistExpander;
import con.tube.video.download.play.download.mp.down.Playlist.PlaylistFile;
import con.tube.video.download.play.download.mp.down.Playlist.PlaylistFile.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63379_PlaylistManager extends IntentService {
	/**
	 * Mirrors the value last passed to setStatus. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status			= PlaylistStatus.UNKNOWN;
	/**
	 * Once CANCEL sets this, no shown code clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store for the current load or save so that a cancel or onDestroy can mark it
	 * cancelled.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives the service instance that filled it and is shared with callers
	 * through the accessors.
	 */
	private static Playlist currentPlaylist;

	public Radio63379_PlaylistManager() {
		super("Radio63379_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file. Each
	 * case except cancel or error sets a status the caller can report. The clock is read before
	 * loading, so time spent reading the file does not count toward the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		playlistStore = new PlaylistFile();
		
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				
				// On cancel or error no status is set here, so the caller's LOADING status
				// remains.
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					long age = now - playlistStore.timestamp;
					
					// A non-positive maxAge accepts a stored playlist of any age
					if (maxAge <= 0L || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Only setStatus writes this key, and it always stores an enum name(), which valueOf turns
	 * back into the constant. valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A successful save returns early after the SAVED broadcast. A null or empty file name, a null
	 * playlist or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFile(playlist);
			
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
		        Intent broadcast = new Intent();
		        broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", fileName);
		        sendBroadcast(broadcast);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is already updated when a following
	 * broadcast reaches receivers that call getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Sends whatever status was set last, so callers set the specific error status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
        	broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
        	broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
    }
	
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish, while a running or pending load is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
    		playlistStore.mode = LoadMode.CANCELLED;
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

			if ("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = playlist;
					        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", fileName);
					        sendBroadcast(broadcast);
					   }
					} else {
				        // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a cancelled or failed
				        // store. The status extra tells receivers which one.
				        Intent broadcast = new Intent();
				        broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());
				        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", fileName);
				        sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty file name is reported as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// Takes one read of the shared static field so that a concurrent
				// setCurrentPlaylist cannot change the source during expansion.
				Playlist raw = currentPlaylist;
				
				if (raw != null) {
					String rawId = raw.id;
					// These IDs default to 0 when the extras are absent, and getStringArray throws
					// Resources.NotFoundException for an ID it cannot find.
					int filesResId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;

					// A null file name passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel that arrives before expansion starts returns without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, raw.id);
						return;
					} else if (raw != null) {
						Resources res = getResources();
						
						if (res != null) {
							playlistExpander = new PlaylistExpander(raw.id, raw.title);
							
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = raw.description;
								playlistExpander.imageUrl = raw.imageUrl;
								playlistExpander.author = raw.author;
								playlistExpander.link = raw.link;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expand() takes priority over any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // The static field is replaced before sending, so receivers that call
					        // getCurrentPlaylist see the expanded playlist.
					        currentPlaylist = playlist;
					        broadcast.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        sendBroadcast(broadcast);
						}

						// The save starts only after the EXPANDED broadcast, and its outcome is
						// reported by its own broadcasts.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rawId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist moves this status straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME"));
			} else if ("con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running instead of waiting behind it. stopSelf leads to onDestroy. The intent is
        // still passed to super, so it is queued and reaches the empty CANCEL branch.
        if (intent != null && "con.tube.video.download.play.download.mp.down.Radio63379.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;

        	if (playlistStore != null) {
        		playlistStore.mode = LoadMode.CANCELLED;
        	}
        	
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}

        	stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
