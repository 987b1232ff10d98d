/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * accepts it only if it is young enough. EXPAND builds a new playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. The loaded or
 * expanded playlist lives in a static field that other classes read through getCurrentPlaylist,
 * and each load, expand and save outcome is announced by a broadcast carrying the file name,
 * playlist id or status. Progress is kept both in an instance field and in private
 * SharedPreferences, so the static helpers can report it from any context, while a CANCEL intent
 * caught in onStartCommand sets volatile flags the worker checks after loading and around
 * expanding.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio63381_PlaylistManager extends IntentService {
	
	/**
	 * Loader for the file being loaded or saved, kept in a field so onStartCommand and onDestroy
	 * can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	/**
	 * Expander for the running EXPAND request, kept in a field for the same cancellation path.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by every instance and by callers of the static accessors; replaced by
	 * setCurrentPlaylist or after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a CANCEL intent in onStartCommand and read by the worker thread; nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Copy of the last status written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio63381_PlaylistManager() {
		super("Radio63381_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio63381_PlaylistManager.currentPlaylist;
	}
	

	/**
	 * Returns the parsed playlist only when loading finished without error or cancellation and the
	 * file is fresh. Otherwise it returns null and leaves the reason in the status: STALE,
	 * NOT_FOUND, ERROR_LOADING, or unchanged when the loader was cancelled or reported an error.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		
		
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistFile();	
		if (fileLoader == null)
			return null;
		
		try {
			// The clock is read before loading so the time spent reading the file does not count
			// toward its age.
			long now = System.currentTimeMillis();
			fileLoader.load(this, filePath);
			if (!fileLoader.isCancelled() && !fileLoader.hasError()) {
				long fileAge = now - fileLoader.timestamp;
				// A maxAge of zero or less turns the age check off, and a negative age (a
				// timestamp later than now) counts as stale. Example: maxAge 86400000 and a file
				// saved 90000000 ms ago gives STALE and a null result.
				if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
					playlist = fileLoader.toPlaylist(this);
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
		

		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing is stored yet;
	 * the stored text is the enum name setStatus wrote, so valueOf maps it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio63381_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to filePath and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty path, or an IOException ends instead in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		
		if ((playlist != null) && (filePath != null) && !("".equals(filePath))) {
		
			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null)
				return;
			
			try {
				fileLoader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filePath);			
				sendBroadcast(broadcastIntent);	
				// Returning here keeps the success path from reaching the error handling below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this one, even from
	 * another component, sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so callers must set the failure status first; the file
	 * name and playlist id are added only when not null.
	 */
	private void broadcastError(String filePath, String playlistId) {

		// send error broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null)
			broadcastIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filePath);
		if (playlistId != null)
			broadcastIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {	
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {	
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels work still in progress when the service is destroyed, but leaves the file loader
	 * untouched while the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending())) {
				fileLoader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles each queued intent in turn on the worker thread, dispatching on the action string; a
	 * null intent or an unknown action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			// public action: Radio63381.PlaylistManager.action.LOAD
			final String action = intent.getAction();
			if ("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				
				final String filePath = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				final long maxAge = intent.getLongExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
								
				// A missing path fails at once with ERROR_LOADING, before any file is opened.
				if ((null == filePath) || ("".equals(filePath))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filePath, maxAge);
				
				// Cancellation wins over any result: even a playlist that loaded is dropped when a
				// CANCEL arrived meanwhile.
				if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
				} else if (playlist != null) {

					// send load complete broadcast
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new one.
						Radio63381_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filePath);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// send error broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why nothing loaded: for example STALE or
					// NOT_FOUND, or still LOADING when the loader stopped on its own error.
					broadcastIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", filePath);
					sendBroadcast(broadcastIntent);
				}
				
			// public action: Radio63381.PlaylistManager.action.EXPAND
			} else if ("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// extras
				final Playlist currPlaylist = Radio63381_PlaylistManager.currentPlaylist;
				if (currPlaylist != null) {
					// The id is captured before expansion so the error broadcasts below name the
					// playlist that was being expanded.
					final String playlistId = currPlaylist.id;
					// Each resource id extra defaults to 0 when it is absent.
					final int filesResId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filePath = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME");
					// An empty path turns saving off. A null path still reads the flag, and
					// savePlaylist then rejects the path with ERROR_SAVING.
					final boolean saveNow = (("".equals(filePath)) ? false : intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// check for errors
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {					
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The current playlist's description, link, author and image URL
								// are copied so the expanded playlist keeps them.
								expander.description = currPlaylist.description;
								expander.link = currPlaylist.link;
								expander.author = currPlaylist.author;
								expander.imageUrl = currPlaylist.imageUrl;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// see if process was cancelled
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							// send expand complete broadcast
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio63381_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveNow)
							savePlaylist(newPlaylist, filePath);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			
			// public action: Radio63381.PlaylistManager.action.SAVE
			} else if ("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist the static field holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
				savePlaylist(Radio63381_PlaylistManager.currentPlaylist, intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME"));
			} else if ("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.action.CANCEL".equals(action)) {
				// note: nothing to do here, cancelling is handled in onStartCommand
			}

		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
	 * expansion the worker is busy with; the intent is still handed to the superclass afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("con.tube.video.download.play.download.mp.down.Radio63381.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null)
					fileLoader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
