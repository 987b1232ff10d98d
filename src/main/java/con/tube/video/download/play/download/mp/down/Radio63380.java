/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * driven by a bound AudioService that does the playback and an AudioCacheService whose entries
 * hold per-track download and play state. The track list comes straight from resource arrays or,
 * when Playlist.isExpandable says so, from Radio63380_PlaylistManager, which loads or expands it
 * in a service, passes the Playlist object back through a static slot and announces the result to
 * PlaylistManagerReceiver. Playback broadcasts reach AudioServiceReceiver and update the title,
 * time and buttons only while the service holds this activity's playlist. onStart binds the audio
 * service and registers the receivers, and onStop saves the playlist and undoes both, so code that
 * touches audioService has to cope with it being null. Ringtone, notification and alarm actions
 * pass through write-settings and storage permission steps that park the pending request in two
 * fields until the result comes back.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own listener three ways: onClick handles the control bar buttons and the shuffle
 * and repeat indicators, onTrackClick handles taps on a row, and onCreateTrackMenu builds the
 * long-press menu whose choices return through onContextItemSelected.
 */
public class Radio63380 extends AndromoActivity
                    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }
    /**
     * Registered in onStart for five playback actions and unregistered in onStop, so it runs only
     * while the activity is visible, on the main thread, and may touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaylistPlaying checks only that the service holds this activity's playlist, not
            // that audio is sounding, so broadcasts about another screen's playlist leave this
            // screen's seek bar, title and buttons untouched.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.STATE");
                intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here; a
                        // layout without the seekbar id leaves it null and only the time text is
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(con.tube.video.download.play.download.mp.down.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressHider != null && currentTimeView != null) {
                            progressHider.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds whatever setTrackTitle last wrote. On a stop the title
                        // is cleared unless it already shows the no-track text, which is left in
                        // place.
                        if ((statusText != null) &&
                            (!statusText.equals(getString(con.tube.video.download.play.download.mp.down.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressHider != null && currentTimeView != null) {
                            progressHider.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is the one state that starts the blinking of the time text; Stopped,
                    // Playing and Preparing stop the blinker and force the text visible, so it
                    // cannot be left hidden halfway through a blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressHider != null) {
                            progressHider.start();
                        }
                        break;

                    // Preparing shows the pause button early, since a track is about to start, and
                    // resets the seek bar and time to zero so the previous track's position does
                    // not linger during buffering.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressHider != null && currentTimeView != null) {
                            progressHider.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // After any state change the whole list is redrawn so the rows match the new
                // playback state. recyclerView is assigned in onCreate before any receiver is
                // registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is passed as-is both to the seek bar and to
                // TimeFormatter.format, so both must use the same unit; without a seek bar only
                // the time label moves.
                if (seekBar != null) {
                    int position = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is replaced by the no-track string, so the title never
                // goes blank just because the service had nothing to report.
                if ((text != null) && (text.length() != 0)) {
                    /*
                     * Don't change the status if the service is
                     * stopped and the status currently shows a track.
                     */
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(con.tube.video.download.play.download.mp.down.R.string.no_track)))) {
                        // With the service stopped and a track name showing, setTrackTitle below
                        // receives the empty string instead of the incoming text.
                        text = "";
                    }
                }
                else {
                    text = getString(con.tube.video.download.play.download.mp.down.R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("con.tube.video.download.play.download.mp.down.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title unchanged instead of blanking
                // it.
                String text = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    /**
     * Handles answers from the playlist manager service. LOADED and EXPANDED adopt the playlist it
     * produced, NOT_LOADED starts an expansion whose answer later arrives as EXPANDED, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean changePlaylist = true;
        	String action = intent.getAction();
            
            // changePlaylist is true only when a service is bound and it has no playlist or holds
            // the same playlist as this activity; a bound service playing some other playlist is
            // therefore never switched over by a background load.
            if ("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	if (audioService == null) {
            		changePlaylist = false;
            	} else {
	            	Playlist curPlaylist = audioService.getPlaylist();
    	        	changePlaylist = (curPlaylist == null) || curPlaylist.isSamePlaylist(playlist);
            	}
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		// getShuffleMode reads the current playlist field, so it has to run before
        		// playlist is replaced; that carries the old playlist's shuffle setting over,
        		// while repeat is reset to OFF.
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the Playlist object over through a static slot rather than the
                // intent; a null slot means nothing is adopted and the screen keeps what it had.
                final Playlist p = Radio63380_PlaylistManager.getLoadedPlaylist();
            
            	if (p != null) {
            		playlist = p;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList and savePlaylist because it can
                    // move the loaded playlist's current index to the track the service is playing
                    // and copy its player state, and both the list and the saved file should
                    // reflect that.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // Handing the service the new instance keeps the service and the adapter
                    // working on the same Playlist object, so index changes made by one are seen
                    // by the other.
                    if (changePlaylist) {
            			if (audioService != null) {
                			audioService.setPlaylist(playlist);
                		    audioService.playerType = 3;
            			}
            		}
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blinker, so a playlist that is paused in
                    // the service needs it started here to show the paused state.
                    if ((audioService != null) &&
                        isPlaylistPlaying() &&
            			(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) &&
            			(progressHider != null)) {
        				progressHider.start();
            		}
                }
            } else if ("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Expansion rebuilds the playlist from the resource arrays; expandPlaylist also
            	// starts the refresh spinner that the EXPANDED or ERROR branch below stops.
            	expandPlaylist();
            } else if ("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Mirrors the LOADED branch except that it neither saves, because the expand
            	// request already asks the manager to save after expanding, nor refreshes the
            	// playback UI.
            	if (audioService == null) {
            		changePlaylist = false;
            	} else {
	            	Playlist curPlaylist = audioService.getPlaylist();
    	        	changePlaylist = (curPlaylist == null) || curPlaylist.isSamePlaylist(playlist);
            	}
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Radio63380_PlaylistManager.getLoadedPlaylist();
            
            	if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (changePlaylist) {
            			if (audioService != null) {
                			audioService.setPlaylist(playlist);
                		    audioService.playerType = 3;
            			}
            		}
                }

                // Runs whether or not a playlist arrived, so a failed hand-over still ends the
                // spinner.
                stopRefreshAnimation();
            } else if ("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses a key prefix without the activity name, unlike the action
                // names. valueOf throws on a name that is not a PlaylistStatus constant, and only
                // ERROR_EXPANDING leads to any action.
                String statusName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                	switch (status) {
                	case ERROR_EXPANDING:
                		stopRefreshAnimation();
                		break;
                	}
                }
            }
        }
    }
    /**
     * Registered in onStart for the two SetRingtoneService result actions; both are received and
     * deliberately left without any visible response.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            
            if ("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	// Nothing to do.
            } else if ("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR".equals(action)) {
            	// Nothing to do.
            }
        }
    }

    /**
     * Background pass that lines the cache entries up with the playlist. It removes stale entries,
     * starts queued downloads and sets each entry's playing state. It returns true when any entry
     * changed, so that onPostExecute redraws the list. `activity` must be set before execute, because
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
    	/**
    	 * Owning activity whose playlist, services and list are read and updated; doInBackground
    	 * dereferences it without a check.
    	 */
    	Radio63380 activity;
    	@Override
    	protected final void onCancelled() {
    		
    	}
    	@Override
    	protected final Object doInBackground(Object[] params) {
    		boolean result = false;
    		
            // With no playlist or no cache service the pass does nothing and returns false, so
            // onPostExecute skips the redraw.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When verifyFiles is false, any entry marked cached is reset to not downloaded
                // regardless of the file; when true, only entries whose file is missing on disk
                // are reset. Example: caching allowed, cached entry, file deleted, so
                // setDownloaded(url, false) runs and result becomes true.
                boolean verifyFiles = CachePolicy.isCachingAllowed();
                boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                	// If the service holds another playlist, currentItem is AudioItem.empty() and
                	// playlistPlaying is false, so no row gets a playing state and rows still
                	// marked playing or streaming are set to STOPPED.
                	boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                	AudioItem currentItem =
                		((playlistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty());
                	int totalTracks = activity.playlist.size();
                    for (int track = 0; (track < totalTracks) && (!isCancelled()); track++) {
                    	AudioItem audioItem = activity.playlist.getItem(track);
                    	if (audioItem != null) {
                    		String url = audioItem.uri;
            				boolean sameTrack = audioItem.isSameAs(currentItem);

            				/*
            				 * Look for queued tracks to download and
            				 * also look for tracks to cleanup.
            				 */
            				if (activity.cacheService.contains(url)) {
                    			CacheItem cacheItem = activity.cacheService.getItem(url);
        						if (cacheItem.cached &&
        							((!verifyFiles) ||
        							 (!activity.isCachedFileAvailable(url)))) {
							    	activity.cacheService.setDownloaded(url, false);
									result = true;
        						}

                    			CacheItem.CacheState cacheState = cacheItem.state;
                    			// A queued entry starts downloading only when auto-download is
                    			// enabled and the item is cacheable and not a live stream; the
                    			// arguments match the plain download menu action, so playback does
                    			// not start when it finishes.
                    			if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() &&
                        				(!audioItem.type.isLiveStream())) {
    	            					activity.cacheService.download(audioItem.uri, false, false);
                                    }
                    			} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                    				(cacheState == CacheItem.CacheState.STREAMING)) &&
                    				((!playlistPlaying) || (!sameTrack))) {
									// An entry left as PLAYING or STREAMING that is no longer the
									// service's current track of this playlist is moved to STOPPED
									// so the row stops showing it as active.
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									result = true;
                    			}
            				}
                			
            		        // The service's current track is set to STREAMING, PLAYING or PAUSED
            		        // from the service's own flags; result becomes true even when the
            		        // state is unchanged, so a playing or paused current track always
            		        // causes one redraw.
            		        if (playlistPlaying && sameTrack) {
            		        	if (activity.audioService.isPlaying()) {
                        			if (activity.audioService.isStreaming()) {
            			            	activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
            			            	result = true;
                        			} else {
    		    		            	activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
            		            		result = true;
                        			}
            		        	} else if (activity.audioService.isPaused()) {
    	    		            	activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
            		            	result = true;
            	        		}
            		        }
            			}
                    }
                } else {
                	// Without a bound audio service only the stale-file check runs; no play state
                	// is changed because nothing is known about what is playing.
                	int totalTracks = activity.playlist.size();
                    for (int track = 0; (track < totalTracks) && (!isCancelled()); track++) {
                    	AudioItem audioItem = activity.playlist.getItem(track);
                    	if (audioItem != null) {
                    		String url = audioItem.uri;
                    		if (activity.cacheService.contains(url)) {
                    			CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached &&
									((!verifyFiles) ||
									 (!activity.isCachedFileAvailable(url)))) {
	    					    	activity.cacheService.setDownloaded(url, false);
	    							result = true;
								}
                    		}
                        }
                    }
                }
            }
    		
    		// The task is declared with raw types, so the flag is boxed and cast back in
    		// onPostExecute.
    		return new Boolean(result);
    	}
    	@Override
    	protected final void onPostExecute(Object obj) {
    		Boolean result = (Boolean)obj;
    		// The list is redrawn only when the pass changed at least one entry and the task was
    		// not cancelled.
    		if ((!isCancelled()) && (result.booleanValue() == true)) {
    	    	if (activity.recyclerView != null) {
	                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
    	    	}
    		}
    	}
    }
    
    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentResolver themeChecker = new AndromoActivity.ParentResolver();

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private BackgroundWorker pendingCache;
    private CacheSyncTask cacheTask;

    private Playlist playlist;
    private View trackInfoView;

    /**
     * Item whose details are being fetched for progress dialog 3; it is saved in
     * onSaveInstanceState, and a non-null value after recreation makes onCreate treat the info
     * dialog as needing a reload.
     */
    AudioItem gettingTrackInfo;
    /**
     * Loader currently fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;

    /**
     * Uri of a live stream for which loading is skipped: when a live item's uri equals it, dialog
     * 3 shows empty stream info instead of starting a loader. It is written to and read from saved
     * state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Content of track info dialog 2, filled by showTrackInfo and kept in saved state so the
     * dialog can be rebuilt after recreation; an empty or null field hides the matching row in
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
    /**
     * True when the resource arrays describe a playlist the manager must load or expand; it
     * decides whether onCreate loads through the manager, whether onStop saves and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch; whichever of onServiceConnected or refreshList first sees both
     * a playlist and a service may start track 0 and then clears it.
     */
    private boolean refreshOnStart;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh entry was
     * removed; the spinner is attached to it.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu then starts
     * it, and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable and
     * saved with the instance state.
     */
    private boolean needRefresh;
    private boolean retainingInstance;

    /**
     * Ringtone request waiting on a permission step: the group is 1, 2 or 3 for ringtone,
     * notification or alarm as the switches below map them, the item is the track index, and -1 in
     * either means nothing is pending. Every exit path resets both.
     */
    private int pendingStorageGroup = -1;
    private int pendingStorageItem = -1;
    private Toast toast = null;
    /**
     * Color.WHITE is 0xffffffff, so the AND gives 0xdfffffff, white at alpha 223 of 255;
     * applyThemeColors overwrites it once a theme or swatch color is known.
     */
    private int toolbarTextColor = Color.WHITE & 0xdfffffff;
    private int toolbarTintColor = Color.WHITE & 0xdfffffff;
    private int toolbarColor;
    /**
     * audioBound is set by the connection callback and bindRequested by the bindService calls;
     * onStop unbinds when either is set, so a bind still in progress is also released.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * With these starting values the track menu offers info and share, while context menu groups 1
     * to 3 fall through without starting any ringtone work.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    private boolean blinkVisible = false;

    private PlayerMode playerMode = PlayerMode.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle; saved with the instance state and compared against the
     * no-track string by the receiver to tell whether a track name is showing.
     */
    private String statusText;

    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 until onCreate picks the default color index; ColorHelper.getLabel uses it as the
     * fallback text when sharing.
     */
    int themeIndex = -1;

    /**
     * Binding callbacks for the audio service. On connect it reconciles the service's playlist
     * with this one and may start the first track on a fresh launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawIBinder) {
        	// The binder carries a reference to the service instance; the code below treats a null
        	// result as no service.
        	audioService = (AudioService)((ServiceBinder)rawIBinder).serviceReference.get();
        	audioBound = true;

        	updatePlaybackUi();

        	if (audioService != null) {
	            if (isPlaylistPlaying()) {
	            	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	            		if (progressHider != null) {
	            			progressHider.start();
	            		}
	            	}
	            }
        	}

            // Three cases: a service with no or an empty playlist takes this one without autoplay;
            // a service already holding the same playlist is adopted, so the activity and adapter
            // share the service's instance and current index; a service on a different playlist is
            // left alone.
            if ((playlist != null) && (audioService != null)) {
            	final Playlist p = audioService.getPlaylist();
            	if ((p == null) || (p.size() == 0)) {
	            	audioService.setPlaylist(playlist);
                	audioService.playerType = 3;
	            	audioService.setAutoPlay(false);
	            } else if (playlist.isSamePlaylist(p)) {
	            	// Replacing the field with the service's copy keeps the current track and
	            	// player state the service already has, instead of the list showing a stale
	            	// copy.
	            	playlist = p;
                	audioService.playerType = 3;
	            	audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
	            }
	            
	            // Set only on a fresh launch. It starts track 0 once, if the service is stopped or
	            // paused on another playlist, and is then cleared.
	            if (refreshOnStart) {
	            	boolean sameInfo = playlist.isSamePlaylist(audioService.getPlaylist());
	            	if (audioService.isStopped() ||
	            		(audioService.isPaused() && (!sameInfo))) {
	            		playTrack(0);
	            	}
	            	refreshOnStart = false;
	            }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; on connect it asks the service to load the cache
     * data file named for this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawIBinder) {
    		cacheService = (AudioCacheService)((ServiceBinder)rawIBinder).serviceReference.get();
        	cacheBound = true;
        	cacheService.requestCache("Radio63380_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost connection also drops pendingCache, since it refers to the service that went
            // away.
            pendingCache = null;
        }
    };

    // Toggles the current time text on each tick to make it blink.
    private BlinkHelper progressHider =
		new BlinkHelper(
			new Runnable() {
		    	// Each tick flips blinkVisible after applying it, so the time text alternates
		    	// visible, hidden, visible on successive ticks until the helper is stopped.
		    	@Override
		    	public final void run() {
		    		if (currentTimeView != null) { 
			    		if (blinkVisible) {
			    			currentTimeView.setVisibility(View.VISIBLE);
			    		} else {
			    			currentTimeView.setVisibility(View.INVISIBLE);
			    		}
			    		blinkVisible = !blinkVisible;
		    		}
		    	}
		    }
		);

    /**
     * Updates the seek bar and time once a second while the service is playing and reposts itself
     * only while isPlaying is true, so pausing or stopping ends the loop after its next run.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public final void run() {
    		if (audioService != null) {
				if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the label shows 0:00 instead
					// of a formatted -1.
					if (position != -1) {
						seekBar.setProgress(position);
					    setCurrentTimeText(TimeFormatter.format(position));
	        		} else {
						seekBar.setProgress(position);
	        			setCurrentTimeText("0:00");
	        		}
					// The loop is posted on the seek bar when it exists and on the time view
					// otherwise, so it runs on the main thread and is tied to a view still
					// attached to the window.
					if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
	        	} else {
                    int position = audioService.getCurrentPosition();
	                if (position != -1) {
	        			setCurrentTimeText(TimeFormatter.format(position));
	        		} else {
	        			setCurrentTimeText("0:00");
	        		}
					if (audioService.isPlaying()) {
	        			currentTimeView.postDelayed(progressUpdater, 1000);
	        		}
	        	}
    		}
    	}
    };

    /**
     * Builds the sharing sentence for one item. A title with metadata gains a bracketed list
     * joined by commas: title Song, artist empty, album Live, year 1999 gives Song (Live, 1999).
     * With no title the uri stands in alone, with no bracket and no uri suffix, and a null item
     * gives an empty title.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = (audioItem != null) ? audioItem.title : "";
        if ((title == null) || (title.length() == 0)) {
        	if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
        		title = audioItem.uri;
        	} else {
        		title = "";
        	}
        } else {
            String artist = (audioItem != null) ? audioItem.artist : "";
            String album = (audioItem != null) ? audioItem.album : "";
            String year = (audioItem != null) ? audioItem.year : "";
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The bracket is added only when at least one of artist, album or year is non-empty,
            // so a bare title stays as it is.
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }

            // Reached only when the title is non-empty, which requires audioItem to be non-null.
            if (audioItem.showsUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
        }
        // The assembled title is passed as the format argument of the listening_to string
        // resource.
        return getString(con.tube.video.download.play.download.mp.down.R.string.listening_to, title);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(con.tube.video.download.play.download.mp.down.R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(con.tube.video.download.play.download.mp.down.R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(con.tube.video.download.play.download.mp.down.R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Returns radio_event: the literal is lower-cased and the suffix appended.
     */
    private static String trackEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Before Android 6.0 changing system settings needs no runtime grant, so true is returned;
     * from 6.0 on the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone; when the telephony service is unavailable
     * the device is treated as having one.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                    (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * True when the service's playlist is the same playlist as this activity's, whether the
     * service is playing, paused or stopped; it does not mean audio is sounding.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Stores the group and track first because the permission result arrives later in
     * onRequestPermissionsResult, which only gets the request code back. Three paths: already
     * granted sets the ringtone at once; a rationale is due shows a confirm dialog before asking;
     * otherwise the system prompt is shown directly.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int item) {
        pendingStorageGroup = requestCode;
        pendingStorageItem = item;

        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both dialog buttons: OK requests the permission using
                // the stored group as request code, and Cancel clears the pending pair.
                DialogInterface.OnClickListener onClick =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(
                                    Radio63380.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingStorageGroup
                                );
                                break;
                            default:
                                pendingStorageGroup = -1;
                                pendingStorageItem = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener onCancel =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingStorageGroup = -1;
                            pendingStorageItem = -1;
                        }
                    };

                showConfirmDialog(getString(con.tube.video.download.play.download.mp.down.R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        } else {
        	// Permission has already been granted
            switch (requestCode) {
            // Request codes 1, 2 and 3 select ringtone, notification and alarm, the same mapping
            // onRequestPermissionsResult uses; any other code sets nothing.
            case 1:
            	setRingtone(item, RingtoneManager.TYPE_RINGTONE);
            	break;
            case 2:
            	setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case 3:
            	setRingtone(item, RingtoneManager.TYPE_ALARM);
            	break;
            }

            // Cleared after the synchronous set so a later permission callback cannot replay the
            // same request.
            pendingStorageGroup = -1;
            pendingStorageItem = -1;
        }
    }

    /**
     * Sends the user to the system screen that grants this package permission to change settings.
     * The answer comes back to onActivityResult under request code 50, which resumes the stored
     * request if the grant was given.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int item) {
        pendingStorageGroup = requestCode;
        pendingStorageItem = item;

        DialogInterface.OnClickListener onClick =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send the user to the system settings screen
                        Intent
                            intent =
                                new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:con.tube.video.download.play.download.mp.down")
                                );
                        // The request code must stay 50 to match the case in onActivityResult that
                        // resumes the pending ringtone request.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingStorageGroup = -1;
                        pendingStorageItem = -1;
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener onCancel =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingStorageGroup = -1;
                    pendingStorageItem = -1;
                }
            };

        showConfirmDialog(getString(con.tube.video.download.play.download.mp.down.R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Example: alarm chosen for track 4 without the settings grant gives
     * requestWriteSettingsThenSet(3, 4); returning with the grant calls
     * requestStoragePermissionThenSet(3, 4), which ends in setRingtone(4, TYPE_ALARM). Returning
     * without it drops the pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if ((pendingStorageGroup != -1) && (pendingStorageItem != -1)) {
                    requestStoragePermissionThenSet(pendingStorageGroup, pendingStorageItem);
                }
            } else {
                pendingStorageGroup = -1;
                pendingStorageItem = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type, that the device has a phone; each
     * failure shows a toast instead. The work itself runs in SetRingtoneService.
     */
    private void setRingtone(final int item, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem =
                    (playlist.isValidIndex(item) ? playlist.getItem(item) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            Radio63380.this,
                            getString(con.tube.video.download.play.download.mp.down.R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            Radio63380.this,
                            con.tube.video.download.play.download.mp.down.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the ringtone type all travel in the
                        // intent, so the service does not need this activity's state.
                        Intent ringtoneServiceIntent = new Intent(Radio63380.this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneServiceIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneServiceIntent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(
                        Radio63380.this,
                        con.tube.video.download.play.download.mp.down.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    Radio63380.this,
                    con.tube.video.download.play.download.mp.down.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                Radio63380.this,
                getString(con.tube.video.download.play.download.mp.down.R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending track index comes from pendingStorageItem because the callback carries only the
     * request code. An empty grantResults array, as returned when the prompt is interrupted, sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, set ringtone.
                setRingtone(pendingStorageItem, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, set notification sound.
                setRingtone(pendingStorageItem, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted, set alarm sound.
                setRingtone(pendingStorageItem, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }

        // Reached for every request code, including those passed to super, so a pending pair never
        // outlives its permission answer.
        pendingStorageGroup = -1;
        pendingStorageItem = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(Radio63380.this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * to the JSON file afterwards. The static slot is seeded first with a playlist built from an
     * expander that carries only the id, modes and class name, and the result arrives as the
     * EXPANDED broadcast.
     */
    private void expandPlaylist() {
    	Intent expandIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio63380_PlaylistManager.class);

    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.id = "Radio63380/radio_playlist_357615_10265_63380";
    	expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
    	expander.className = getClass().getName();

    	// The seed is placed in the static slot before the service starts so the manager can read
    	// the id and modes when it begins.
    	Radio63380_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_files);
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_titles);
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_descriptions);
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_types);
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");
        expandIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * row saved by savePosition, then handles the first-launch autoplay if the service is already
     * bound.
     */
    private void refreshList() {
    	if (recyclerView != null) {
	       RecyclerView.Adapter adapter = recyclerView.getAdapter();
	       if (adapter == null) {
	            adapter = new PlaylistAdapter(this, this, this, playlist, con.tube.video.download.play.download.mp.down.R.layout.audio_list_row_radio63380);
	            recyclerView.setAdapter(adapter);
	       } else {
		        PlaylistAdapter plAdapter = (PlaylistAdapter)adapter;
		        if (plAdapter != null) {
					plAdapter.setPlaylist(playlist);
				}
	       }
	       
	       // getPreferences is this activity's private file, the same one savePosition writes
	       // listIndex to.
	       SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	       if (prefs != null) {
	    	   int index = prefs.getInt("listIndex", 0);
	    	   if (layoutManager != null) {
   	    		   layoutManager.scrollToPosition(index);	    	   
   	    	   }
	       }
	       
	       // Same rule as in onServiceConnected: track 0 starts when the service is stopped, or
	       // paused on another playlist; refreshOnStart is cleared either way so it fires at most
	       // once.
	       if (refreshOnStart && (playlist != null) && (audioService != null)) {
		       boolean sameInfo = playlist.isSamePlaylist(audioService.getPlaylist());
		       if (audioService.isStopped() ||
	            	(audioService.isPaused() && (!sameInfo))) {
	        	    playTrack(0);
		       }
	    	   refreshOnStart = false;
	       }
    	}
    }

	/**
	 * Priority is the activity's playlist, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * Writes the mode to both the activity's playlist and the service's, which may be different
     * objects, then persists it; commit writes synchronously. The toast appears only when a
     * message is given, which the indicator tap does and the options menu does not.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // The shared preferences file and the PLAYLIST_MODE key must match whatever reads the
        // stored mode back.
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the service first, then the local playlist, then persists the mode under
     * REPEAT_MODE. The loading paths in this file set repeat to OFF on every playlist they adopt.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(con.tube.video.download.play.download.mp.down.R.string.Radio63380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(con.tube.video.download.play.download.mp.down.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Dispatches control bar taps by view id. Prev and next move the service when it holds this
     * playlist; otherwise only the local cursor moves and the list is redrawn, without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
    	if (v != null) {
	    	int id = v.getId();
	    	if (id == con.tube.video.download.play.download.mp.down.R.id.play) {
	    		if (audioService != null) {
	    			// Playing from the bar always makes this playlist the service's, replacing any
	    			// other playlist it held, and plays from the playlist's current index.
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
	    			Intent playIntent =
	    				new Intent(
	    					audioService.getPlayAction(),
	    					null,
	    					Radio63380.this,
	    					audioService.getClass()
	    				);
	    			playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
	    			playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
	    			startService(playIntent);
	    			trackEvent();
	    			getActivityTitleForAnalytics();
	    		}
	        } else if (id == con.tube.video.download.play.download.mp.down.R.id.pause) {
	        	if (audioService != null) {
	        		startService(new Intent(audioService.getPauseAction(), null, Radio63380.this, audioService.getClass()));
	        	}
	    	} else if (id == con.tube.video.download.play.download.mp.down.R.id.stop) {
	    		if (audioService != null) {
	    			startService(new Intent(audioService.getStopAction(), null, Radio63380.this, audioService.getClass()));
	    		}
	        } else if (id == con.tube.video.download.play.download.mp.down.R.id.prev) {
	    		// The service's prev action is used only while it holds this playlist, so the
	    		// button does not skip tracks in some other playlist.
	    		if (isPlaylistPlaying()) {
	    			startService(new Intent(audioService.getPreviousAction(), null, Radio63380.this, audioService.getClass()));
	    		} else if (playlist != null) {
	    			playlist.previous();
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(
	    				Radio63380.this,
	    				con.tube.video.download.play.download.mp.down.R.string.error_no_playlist,
	    				Toast.LENGTH_LONG).show();
	    		}
	        } else if (id == con.tube.video.download.play.download.mp.down.R.id.next) {
	    		if (isPlaylistPlaying()) {
	    			startService(new Intent(audioService.getNextAction(), null, Radio63380.this, audioService.getClass()));
	    		} else if (playlist != null) {
	    			playlist.advance(Playlist.AdvanceMode.MANUAL);
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(
	    				Radio63380.this,
	    				con.tube.video.download.play.download.mp.down.R.string.error_no_playlist,
	    				Toast.LENGTH_LONG).show();
	    		}
	        } else if (id == con.tube.video.download.play.download.mp.down.R.id.indicator_shuffle) {
	    		// Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and anything
	    		// else becomes SEQUENTIAL.
	    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	    			setShuffleMode(
	    				Playlist.ShuffleMode.SHUFFLE,
	    				getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setShuffleMode(
	    				Playlist.ShuffleMode.SEQUENTIAL,
	    				getString(R.string.audio_shuffle_is_off));
	    		}
	        } else if (id == con.tube.video.download.play.download.mp.down.R.id.indicator_repeat) {
	    		Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	    		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
	    		// the current mode reads as OFF, so the next tap selects ONE_TRACK.
	    		switch (mode) {
	    		case OFF:
	    			setRepeatMode(
	    				Playlist.RepeatMode.ONE_TRACK,
	    				getString(R.string.repeating_current_song)
	    			);
	    			break;
	    		case ONE_TRACK:
	    			setRepeatMode(
	    				Playlist.RepeatMode.ALL_TRACKS,
	    				getString(R.string.repeating_all_songs)
	    			);
	    			break;
	    		case ALL_TRACKS:
	    			setRepeatMode(
	    				Playlist.RepeatMode.OFF,
	    				getString(R.string.repeat_is_off)
	    			);
	    			break;
	    		}
	    	}
    	}
    }

    /**
     * The menu item id carries the track index and the group id carries the action, as set up in
     * onCreateTrackMenu. Groups without a case, and an id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            case 1: // RINGTONE
                // Disabled entries still count as handled, so the tap is consumed without reaching
                // the superclass.
                if (ringtoneMenuEnabled) {
                    // Without the settings grant the request detours through the system settings
                    // screen and resumes in onActivityResult; with it, the storage permission step
                    // runs directly.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                handled = true;
                break;
            case 2: // NOTIFICATION
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                handled = true;
                break;
            case 3: // ALARM
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                handled = true;
                break;
            // Shares the chosen track's text as plain text through the system chooser, or shows a
            // toast when there is no playlist or the item cannot be read.
            case 4: // SHARE
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to the theme label, formatted the same way as the share
                            // menu fallback, when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(con.tube.video.download.play.download.mp.down.R.string.listening_to, ColorHelper.getLabel(this, themeIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                Radio63380.this,
                                con.tube.video.download.play.download.mp.down.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            Radio63380.this,
                            con.tube.video.download.play.download.mp.down.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                handled = true;
                break;
            // Records the item and shows progress dialog 3; onPrepareDialog for that dialog starts
            // the loader, which later calls showTrackInfo.
            case 6: // TRACK INFO
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            // Downloads the track and plays it when done. A bound cache service is called
            // directly; otherwise the cache service is started with a DOWNLOAD intent whose
            // AUTOPLAY extra matches the third download argument.
            case 11: // DOWNLOAD AND PLAY
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                        	cacheService.download(audioItem.uri, false, true);
                        } else {
				            // Starting the service with an intent works without a binding, so the
				            // request is not lost while the cache service is unbound.
				            Intent cacheIntent =
				                    new Intent(
				                        "con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD",
				                        null,
				                        getApplicationContext(),
				                        	AudioCacheService.class
				                    );
				            cacheIntent.putExtra(
				                "con.tube.video.download.play.download.mp.down.extra.FROM_URI",
				                audioItem.uri
				            );
				            cacheIntent.putExtra(
				                "con.tube.video.download.play.download.mp.down.extra.AUTOPLAY",
				                true
				            );
				            startService(cacheIntent);
                        }
                        trackEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            // Same as download and play, with autoplay false in both the direct call and the
            // intent.
            case 12: // DOWNLOAD
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                        	cacheService.download(audioItem.uri, false, false);
                        } else {
				            Intent cacheIntent =
				                    new Intent(
				                        "con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD",
				                        null,
				                        getApplicationContext(),
				                        	AudioCacheService.class
				                    );
				            cacheIntent.putExtra(
				                "con.tube.video.download.play.download.mp.down.extra.FROM_URI",
				                audioItem.uri
				            );
				            cacheIntent.putExtra(
				                "con.tube.video.download.play.download.mp.down.extra.AUTOPLAY",
				                false
				            );
				            startService(cacheIntent);
				        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs a bound cache service; without one the request is dropped.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            // Groups 14 and 15 both start the chosen track.
            case 14:
                playTrack(index);
                trackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                playTrack(index);
                trackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pauses only when the service holds this playlist and the chosen row is its current
            // track, so pausing a row that is not playing does nothing.
            case 16: {
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrent(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

                    startService(
                    	new Intent(
                    		audioService.getPauseAction(),
                        	null,
                        	Radio63380.this,
                        	audioService.getClass()
                		)
                	);
                }
                handled = true;
                break;
                }
            // Stop uses the same guard as pause: this playlist in the service and the chosen row
            // current.
            case 17: {
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrent(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

                    startService(
                    	new Intent(
                    		audioService.getStopAction(),
                        	null,
                        	Radio63380.this,
                        	audioService.getClass()
                		)
                	);
                }
                handled = true;
                break;
                }
            // Rewinds a track: the current track of this playlist in the service has its playback
            // reset and its cached progress zeroed, any other row only has its cached progress
            // zeroed, and the list is redrawn when either happened.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                	boolean shouldRefresh;
                	if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                		playlist.isCurrent(index)) {
                		audioService.playerType = 3;
                		audioService.setAutoPlay(false);
                		audioService.resetPlayback();
                		if (cacheService != null) {
                			cacheService.setProgress(playlist.getUri(index), 0);
                		}
                		shouldRefresh = true;
                	} else if (cacheService != null) {
                		cacheService.setProgress(playlist.getUri(index), 0);
                		shouldRefresh = true;
                	} else {
                		shouldRefresh = false;
                	}
                	
                	if (shouldRefresh) {
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) {
                			adapter.notifyDataSetChanged();
            			}
                   	}
                }
                handled = true;
                break;
                }
            // Deletes the cached file directly when the cache service is bound, or starts it with
            // a DELETE intent otherwise.
            case 19: // DELETE CACHED FILE
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
				            Intent cacheIntent =
				                new Intent(
				                    "con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE",
				                    null,
				                    getApplicationContext(),
				                    	AudioCacheService.class
                            );
				            cacheIntent.putExtra(
				            	"con.tube.video.download.play.download.mp.down.extra.FROM_URI",
				                audioItem.uri
                            );
				            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the control bar and list, restores saved state, then obtains the playlist.
     * recyclerView and layoutManager are created before any path can call refreshList, which needs
     * both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(con.tube.video.download.play.download.mp.down.R.string.Radio63380_activity_title);

        ViewStub musicControls = findViewById(con.tube.video.download.play.download.mp.down.R.id.music_controls);
        if (musicControls != null) {
            // setInflatedId(View.NO_ID) leaves the inflated root with whatever id its own layout
            // declares.
            musicControls.setLayoutResource(con.tube.video.download.play.download.mp.down.R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
        	playButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
        	stopButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // No null check here: the audio_main layout must contain the recycler view, as later code
        // calls getAdapter on it.
        recyclerView = findViewById(con.tube.video.download.play.download.mp.down.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorHelper.getDefaultColor(Radio63380.this);
        }

        // True when a track info dialog was showing or being loaded before recreation, in which
        // case the playlist load uses a max age of 0 instead of one day.
        boolean reloadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in flight counts as needing a reload even if the dialog itself was not yet
            // showing.
            reloadTrackInfo = (gettingTrackInfo != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title text so the control bar is not blank until the service reports
            // again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");


            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch may autoplay the first track; recreation after rotation restores
        // state and does not restart playback.
        refreshOnStart = (savedInstanceState == null);

        // When the manager is already loading, its broadcast will deliver the playlist, so none is
        // built or loaded here.
        if (!Radio63380_PlaylistManager.isLoading(Radio63380.this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_types,
                    con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_files
                );
            // An expandable playlist is read back from the saved JSON file; the manager replies
            // with LOADED, or NOT_LOADED which leads to an expansion.
            if (playlistExpandable) {
        		needRefresh = true;
                long maxAge = ((!showingTrackInfo && !reloadTrackInfo) ? 86400000L : 0L); // 1 DAY
            	loadPlaylist(maxAge);
	        } else {
	            // A non-expandable playlist is built on the spot from the four resource arrays and
	            // shown at once, with no service round trip.
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.id = "Radio63380/radio_playlist_357615_10265_63380";
	            Playlist.PlaylistExpander tracks =
	                expander.withResources(
	                        this,
	                        con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_files,
	                        con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_titles,
	                        con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_descriptions,
	                        con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_types
	                );
	            tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
	            tracks.shuffleMode = getShuffleMode();
	            tracks.repeatMode = Playlist.RepeatMode.OFF;
	            tracks.className = getClass().getName();
	            playlist = tracks.build();
	            refreshList();
	        }
        } else {
            // On a fresh launch the flags are recomputed; after recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_types,
                        con.tube.video.download.play.download.mp.down.R.array.Radio63380_track_files
                    );
            }
            if (Radio63380_PlaylistManager.isExpanding(Radio63380.this)) {
                startRefreshAnimation();
            }
        }

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupContentAd(this, findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 takes the text color from the toolbar theme until onToolbarSwatchReady
        // supplies a vibrant color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while they
     * load; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2:
            trackInfoView = LayoutInflater.from(Radio63380.this).inflate(
                    R.layout.audio_track_info, null);
            dialog =
                new android.support.v7.app.AlertDialog.Builder(Radio63380.this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                         new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onCreate from treating
                                // the dialog as still open after recreation.
                                showingTrackInfo = false;
                            }
                         }
                    )
                    .setOnCancelListener(
                         new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(Radio63380.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(con.tube.video.download.play.download.mp.down.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the loader, forgets the item and
                        // removes the dialog so the next request builds a fresh one; with no
                        // loader running the dialog just closes.
                        if (infoTask != null) {
        				    infoTask.cancel(true);
        				    infoTask = null;
                            gettingTrackInfo = null;
        				    removeDialog(3);
        				}
                    }
                }
            );
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Pins share to the action bar when enabled, and keeps refresh only when needRefresh is set;
     * capturing refreshItem here lets a spinner requested earlier start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(con.tube.video.download.play.download.mp.down.R.menu.radio_list_options_menu, menu);
        
        if (shareButtonEnabled) {
	        MenuItem item = menu.findItem(con.tube.video.download.play.download.mp.down.R.id.share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null) {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	item.setIcon(con.tube.video.download.play.download.mp.down.R.drawable.ic_share_black_24dp);
	            }
	        }
        } else {
			menu.removeItem(con.tube.video.download.play.download.mp.down.R.id.share);
        }

        // A spinner requested before the menu existed is started now that the refresh item can be
        // found.
        if (needRefresh) {
            refreshItem = menu.findItem(con.tube.video.download.play.download.mp.down.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(con.tube.video.download.play.download.mp.down.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info loader and drops the service reference so late callbacks find
     * nothing to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Items that set result to false, such as the shuffle ones, are also offered to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case con.tube.video.download.play.download.mp.down.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case con.tube.video.download.play.download.mp.down.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case con.tube.video.download.play.download.mp.down.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        // Shuffle can be set without a playlist, since setShuffleMode tolerates a null playlist;
        // repeat needs one.
        case con.tube.video.download.play.download.mp.down.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case con.tube.video.download.play.download.mp.down.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case con.tube.video.download.play.download.mp.down.R.id.goto_current_track:
            Toast.makeText(
                Radio63380.this,
                con.tube.video.download.play.download.mp.down.R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            result = true;
            break;
        // The scroll position is saved before expanding so refreshList can scroll back to it when
        // the rebuilt list arrives.
        case con.tube.video.download.play.download.mp.down.R.id.refresh:
        	savePosition();
        	expandPlaylist();
            trackEvent();
            getActivityTitleForAnalytics();
            result = true;
            break;
        case con.tube.video.download.play.download.mp.down.R.id.stop:
            if (audioService != null) {
            	startService(
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        Radio63380.this,
                        audioService.getClass()
            		)
            	);
            }
            result = true;
            break;
        // Prefers the service's now-playing text, skipping the no-track string, plus the uri when
        // the item shows it; otherwise the playlist's current item; otherwise the theme label.
        case con.tube.video.download.play.download.mp.down.R.id.share:
        	String intentText = "";

        	if ((audioService != null) &&
        		audioService.hasCurrentTrack()) {
	            String text = audioService.getNowPlayingText();
		        if ((text != null) && (text.length() > 0) &&
		            (!text.equals(getString(con.tube.video.download.play.download.mp.down.R.string.no_track)))) {
			        intentText =
			            getString(con.tube.video.download.play.download.mp.down.R.string.listening_to, text);
		        }

                AudioItem audioItem = audioService.getCurrentItem();
		        if ((audioItem != null) && audioItem.showsUri()) {
			        if (intentText.length() > 0) {
			            intentText += " ";
			        }
			        intentText += audioItem.uri;
		    	}
	        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		        AudioItem audioItem = playlist.getCurrentItem();
		        intentText = buildNowPlayingText(audioItem);
		    }
            // Falls back to the theme label so the shared text is never empty.
            if (intentText.length() == 0) {
		        intentText = getString(con.tube.video.download.play.download.mp.down.R.string.listening_to, ColorHelper.getLabel(Radio63380.this, themeIndex));
	        }
	        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        	intent.setType("text/plain");
        	intent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
        	startActivity(intent);
        	result = true;
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and current track are saved on every pause, so they survive the process
     * being killed while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
		retainingInstance = false;
    }

    /**
     * For dialog 2 fills the detail rows from the trackInfo fields; for dialog 3 starts the right
     * loader for the item recorded in gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(con.tube.video.download.play.download.mp.down.R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream status and description rows follow one pattern: a
                // non-empty value shows the heading, divider line and text, and an empty or null
                // value hides all three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                    if (tv != null) {
	                    tv.setText(trackInfoArtist);
	                    tv.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (tv != null) {
	                    tv.setVisibility(View.GONE);
                	}
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                    if (tv != null) {
	                    tv.setText(trackInfoAlbum);
	                    tv.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (tv != null) {
	                    tv.setVisibility(View.GONE);
                	}
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                    if (tv != null) {
	                    tv.setText(trackInfoYear);
	                    tv.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (tv != null) {
	                    tv.setVisibility(View.GONE);
                	}
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                    if (tv != null) {
	                    tv.setText(trackInfoShoutcast);
	                    tv.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (tv != null) {
	                    tv.setVisibility(View.GONE);
                	}
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                	if (heading != null) {
                		heading.setVisibility(View.VISIBLE);
                	}
                	if (line != null) {
                		line.setVisibility(View.VISIBLE);
                	}
                    if (tv != null) {
	                    tv.setText(trackInfoDescription);
	                    tv.setVisibility(View.VISIBLE);
		                // The scroll is posted so it runs after the dialog has been laid out;
		                // scrolling before layout would have no content height to scroll within.
		                final ScrollView scrollView =
		                    trackInfoView.findViewById(R.id.scrollview);
		                if (null != scrollView) {
		                    scrollView.post(
		                        new Runnable() {
		                            @Override
		                            public final void run() {
				                        scrollView.scrollTo(0, trackInfoScrollY);
				                    }
		                        }
		                    );
				        }
                    }
                } else {
                	if (heading != null) {
                		heading.setVisibility(View.GONE);
                	}
                	if (line != null) {
                		line.setVisibility(View.GONE);
                	}
                	if (tv != null) {
	                    tv.setVisibility(View.GONE);
                	}
                }
            }
            }
        } else if (id == 3) {
            // Live streams fetch stream status, asset tracks read tags from the packaged file, and
            // other tracks are fetched by uri; each loader reports back so the details end up in
            // showTrackInfo.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                boolean remote = audioItem.type.isLiveStream();
	            if (remote) {
                    // A live uri equal to lastBadHtml skips the fetch and shows the item with
                    // empty stream info.
                    if (isNewLastBadHtml(audioItem.uri)) {
	            		gettingTrackInfo = audioItem;
	            		InfoLoader loader = new InfoLoader(
    	            		new Radio63380_DownloadListener(this, audioItem)
                			);
	            		infoTask = loader;
	            		loader.execute(new String[]{audioItem.uri});
	            	} else {
            			showTrackInfo(audioItem, StreamInfo.empty());
	            	}
            	} else {
	            	gettingTrackInfo = audioItem;
			        TrackInfoCallback callback =
	            		new Radio63380_TrackInfoCallback(this, audioItem);
	                // Asset paths are relative to the playlist folder when one is set: folder
	                // music and uri a.mp3 open music/a.mp3.
	                if (audioItem.isAsset()) {
	                    AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
	                    infoTask = assetLoader;
	                    try {
						   	String url = audioItem.uri;
	                        String folder = (playlist != null) ? playlist.folder : null;
	                        if ((folder != null) && (!"".equals(folder))) {
	                        	url = folder + "/" + url;
	                        }
						    assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
	                    } catch (IOException ioe) {
                            // If the asset cannot be opened the loader is dropped and a runnable
                            // is posted to the handler instead, so the dialog is not left waiting
                            // on a loader that never started.
                            ioe.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(
                                    new Radio63380_ShowTrackInfoRunnable(this, audioItem)
                            	);
                            }
	                    }
	                } else {
				        // Tracks that are neither live nor packaged assets are fetched from their
				        // uri by InfoFetcher.
				        InfoFetcher fetcher = new InfoFetcher(callback);
				        infoTask = fetcher;
	        			fetcher.execute(new String[]{audioItem.uri});
				    }
                }
            } else if (handler != null) {
                // Nothing to load, so the dismissal and the failure toast are posted to run after
                // the dialog has been prepared.
                handler.post(
                    new Radio63380_UnableToGetTrackInfoRunnable(this)
                );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A null uri counts as not new, so no loader is started for it.
     */
    private boolean isNewLastBadHtml(String s) {
        return ((s != null) && (!s.equals(lastBadHtml)));
    }

    /**
     * For an expandable playlist the manager's stored status decides what happens on return:
     * EXPANDED starts a fresh expansion, SAVED reloads the file with a one-day max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
        	AdManager.onActivityRestart();
            PlaylistStatus status = Radio63380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 DAY
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate, including LastBad7Html, or the
     * values are lost on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is open; otherwise the
        // last stored value is not written.
        if (showingTrackInfo) {
        if (trackInfoView != null) {
            View trackInfoScrollview =
                trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollview != null) {
                trackInfoScrollY = trackInfoScrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three receivers and refreshes the control bar; the
     * service reference stays null until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested blocks a second bind while the first is still connecting; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!audioBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("con.tube.video.download.play.download.mp.down.audio.action.START", null, Radio63380.this, AudioService.class);
        	    startIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null, and onStop clears the fields
        // after unregistering, so registration happens once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED");
            filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET");
            filter.addAction("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not yet connected here, in which case nothing changes until
        // onServiceConnected calls this again.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves the playlist, cancels the cache pass, unbinds, unregisters
     * the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving, so two writes to the same file
        // are not started together.
        if (playlistExpandable) {
            if (!Radio63380_PlaylistManager.isSaving(Radio63380.this)) {
        	    savePlaylist();
        	}
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also when only bindRequested is set releases a bind that has not connected
        // yet.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Dropping these references makes setTrackTitle and the state receiver look the views up
        // again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Negative indexes are ignored, so a click on a row without an adapter position plays nothing.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
	        playTrack(index);
	        trackEvent();
	        getActivityTitleForAnalytics();
	    }
    }

    /**
     * A muted color of -1 means the swatch had none, so the control bar background is left as it
     * was.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
    	if (mutedColor != -1) {
    		toolbarColor = mutedColor;
            LinearLayout toolbarAndMusicBox = findViewById(R.id.music_controls);
            if (toolbarAndMusicBox != null) {
            	toolbarAndMusicBox.setBackgroundColor(toolbarColor);
            }
    	}
        applyThemeColors(vibrantColor);
    }

    /**
     * Derives toolbarTextColor from the toolbar theme when vibrantColor is -1, or uses
     * vibrantColor directly, then tints the play, pause and stop icons and colors the title and
     * time text with it.
     */
    private void applyThemeColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int resid = ThemeResolver.getThemeAttrResId(Radio63380.this, R.attr.toolbar_theme);
            if (resid != 0) {
	            toolbarTextColor =
    	            ThemeResolver.getTextColor(
        	            ThemeResolver.getThemedContext(Radio63380.this, resid)
            	    );
            }
        } else {
        	toolbarTextColor = vibrantColor;
        }

        // The tint starts as the text color and is replaced by the theme's secondary color when
        // the toolbar theme resolves.
        toolbarTintColor = toolbarTextColor;
        int resid = ThemeResolver.getThemeAttrResId(Radio63380.this, R.attr.toolbar_theme);
        if (resid != 0) {
    		toolbarTintColor =
    		    ThemeResolver.getSecondaryColor(
                    ThemeResolver.getThemedContext(Radio63380.this, resid),
                    toolbarTextColor
            	);
    	}
		// SRC_IN paints the filter color wherever the icon is opaque, so the icon keeps its shape
		// and takes the new color.
		ImageView img = findViewById(R.id.play);
		if (img != null) {
	        img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) { 
	        img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        img = findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(con.tube.video.download.play.download.mp.down.R.layout.audio_main);
    }

    /**
     * Asks the manager service to read the playlist from the JSON file, passing maxAge in
     * milliseconds; the answer arrives at PlaylistManagerReceiver as LOADED or NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        Intent loadIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.action.LOAD", null, this, Radio63380_PlaylistManager.class);
        loadIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");
        loadIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Turns fetched details into dialog 2. The loader state is cleared at once, while dialog
     * changes are posted to the handler so they run on the main thread after the current callback
     * returns.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
	    infoTask = null;
	    gettingTrackInfo = null;
		if (handler != null) {
	    	handler.post(
	        	new Runnable() {
	            	@Override
	            	public final void run() {
	            		removeDialog(3);
	            		String newLine = System.getProperty("line.separator");
	                // The identity check treats the shared StreamInfo.empty() instance like a
	                // missing one: the title is the item's own and the stream status row is
	                // emptied.
	                if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
	                    trackInfoTitle = audioItem.title;
	                    trackInfoShoutcast = "";
	                } else {
	                	// A stream song title is placed under the item title after two line
	                	// breaks: item title Station A and song Tune give Station A, a blank line,
	                	// then Tune.
	                	String icyTitle = streamInfo.getSongTitle();
	                	if (icyTitle.length() > 0) {
		                    trackInfoTitle = audioItem.title + newLine + newLine + icyTitle;
	    	            } else {
	                        trackInfoTitle = audioItem.title;
	                    }
	                	// A non-zero streamStatus shows online, zero shows offline; the lines that
	                	// follow give current and unique listeners, peak, maximum and bitrate,
	                	// each on its own line.
	                	trackInfoShoutcast =
	                        ((streamInfo.streamStatus != 0) ?
	                            getString(con.tube.video.download.play.download.mp.down.R.string.metadata_status_online) :
	                            getString(con.tube.video.download.play.download.mp.down.R.string.metadata_status_offline)) + newLine +
	                        getString(con.tube.video.download.play.download.mp.down.R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newLine +
	                        getString(con.tube.video.download.play.download.mp.down.R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newLine +
	                        getString(con.tube.video.download.play.download.mp.down.R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newLine +
	                        getString(con.tube.video.download.play.download.mp.down.R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
	                }

	                // Artist, album and year are emptied, so onPrepareDialog hides those rows; the
	                // description comes from the item.
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = audioItem.description;
	                trackInfoScrollY = 0;

	                showingTrackInfo = true;
	                showDialog(2);
	                isNewLastBadHtml(audioItem.uri);
	            }
	        }
	    );
		}
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it holds this
     * playlist. The title is written only when trackTitleView is null, which happens after onStop
     * or playTrack cleared it.
     */
    private void updatePlaybackUi() {
	    if ((audioService != null) &&
	        isPlaylistPlaying()) {
	    	if (audioService.hasCurrentTrack()) {
    	    	if (trackTitleView == null) {
            		setTrackTitle(audioService.getNowPlayingText());
            	}
        		int position = audioService.getCurrentPosition();
	    		if (position != -1) {
	    			setCurrentTimeText(TimeFormatter.format(position));
		    	} else {
	    			setCurrentTimeText("0:00");
	    		}
				// The once-a-second updater is started only while playing, and only when the time
				// view exists to post it on.
				if (audioService.isPlaying() && (currentTimeView != null)) {
	    			currentTimeView.postDelayed(progressUpdater, 1000);
    			}
    		} else { 
    			setCurrentTimeText("0:00");
    		}
            updatePlayPauseButtons(audioService.isPlaying());
	    }
    }

    /**
     * Saves the first completely visible row, the player state and the current track to this
     * activity's preferences; refreshList reads listIndex back.
     */
    private void savePosition() {
	    if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	        // -1 means no row is completely visible, such as an empty list or one taller row, so
	        // the list returns to the top.
	        if (index == -1) {
		       index = 0;
	        }
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
			    SharedPreferences.Editor editor = prefs.edit();
			    if (editor != null) {
				    editor.putInt("listIndex", index);
				    if (playlist != null) {
		                editor.putString("playerState", playlist.playerState.name());
		                editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	    	        editor.commit();
				}
			}
    	}
	}
	
    /**
     * Puts the playlist in the manager's static slot and asks the manager to write it to the same
     * JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("con.tube.video.download.play.download.mp.down.Radio63380.PlaylistManager.action.SAVE", null, Radio63380.this, Radio63380_PlaylistManager.class);
        saveIntent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio63380_playlist.json");

        Radio63380_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * False without a bound cache service or with a null or empty url; otherwise checks that the
     * file at the cache service's path exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return (cacheService != null) && (url != null) && (url.length() > 0) &&
            new File(cacheService.getFilePath(url)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist loaded) {
        // Without a service or a playlist nothing happens. When the service has no playlist, the
        // loaded one is handed over without any index or state carried across.
        if ((audioService != null) && (loaded != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // isEqualTo compares with the playlist field, which callers have already set to
                // loaded. When the service's playlist differs and is not the same playlist at all,
                // the method returns and the service keeps what it has.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's current index is trusted only if its item is still the
                    // service's current item; otherwise that item is searched for in the loaded
                    // list, first as an item and then by uri. Example: service on index 5, but the
                    // item now sits at 7 in the loaded list, so the loaded current index becomes
                    // 7.
                    int i = current.getCurrentIndex();
                    if ((i == -1) ||
                        (!AudioItem.areSame(current.getItem(i), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            i = loaded.indexOf(audioItem);
                            if (i == -1) {
                                i = loaded.indexOfUri(audioItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (loaded.isValidIndex(i)) {
                        loaded.setCurrentIndex(i);
                    }
                }
                // The player state is copied so the list shows the service's playing, paused or
                // stopped state for the adopted playlist.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the cursor to index i, makes this playlist the service's and starts playback of that
     * track with autoplay off. The item is read from the adapter, so nothing is played when no
     * adapter exists or it has no item there.
     */
    private void playTrack(int i) {
        if (playlist != null) {
        	playlist.setCurrentIndex(i);
        }
        // recyclerView must already exist, as onCreate guarantees before any click or menu can
        // reach here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem audioItem = ((adapter != null) ? ((AudioItem)adapter.getItem(i)) : null);
        if (audioItem != null) {
            if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	            audioService.playerType = 3;
            	audioService.setAutoPlay(false);
            	Intent playIntent =
            		new Intent(
            			audioService.getPlayAction(),
                    	null,
                    	Radio63380.this,
                    	audioService.getClass()
            		);
		        playIntent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", i);
            	startService(playIntent);
            	// Clearing the cached title view lets updatePlaybackUi write the new track's
            	// title.
            	trackTitleView = null;
            	// When not bound the play intent is reused for binding and the UI is refreshed by
            	// onServiceConnected; otherwise it is refreshed now.
            	if (!audioBound) {
	            	bindRequested = true;
               		bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            	} else {
           			updatePlaybackUi();
            	}
            }
        }
    }
    
    /**
     * Builds the long-press menu for one row; each entry's group id is the action and its item id
     * is the row index, which onContextItemSelected decodes.
     */
    @Override
    final public void onCreateTrackMenu(final ContextMenu contextMenu, final int index) {
        // An invalid index or missing playlist gives an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
        	AudioItem audioItem = playlist.getItem(index);
	        if (audioItem != null) {
	            contextMenu.setHeaderTitle(audioItem.title);
	            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
	            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        // The ringtone entry also requires a phone, matching the check setRingtone makes
	        // later.
	        if (ringtoneMenuEnabled && hasPhone()) {
	            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationMenuEnabled) {
	            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmMenuEnabled) {
	            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareMenuEnabled) {
	            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
	        }
    	}
    }

    /**
     * One Toast is kept and its text replaced, so quick successive taps update a single message
     * instead of queueing several.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when playing and the service holds this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(con.tube.video.download.play.download.mp.down.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the receiver's
     * no-track comparison stay current.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(con.tube.video.download.play.download.mp.down.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily on first use and kept afterwards.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(con.tube.video.download.play.download.mp.down.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout while the manager works.
     */
    private void startRefreshAnimation() {
    	if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu isn't built yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu built later does not start a spinner for work that
     * has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }
}
