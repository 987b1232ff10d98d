/*
 * Runs a radio playlist screen. A RecyclerView lists the stations, and a play, pause and stop bar
 * drives playback through an AudioService that onStart binds. The service reports back through
 * broadcasts, which AudioServiceReceiver turns into title, time and button changes. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio63378_PlaylistManager; its broadcasts swap the new list in and hand it to the service
 * through syncServicePlaylist. The row context menu uses group ids for track info, sharing, and
 * ringtone, notification or alarm sounds, the last three passing through a write-settings and
 * storage permission chain held in pendingType and pendingPosition; track details are fetched by
 * background tasks behind a progress dialog. onStart binds and registers receivers and onStop
 * undoes both, so service calls are guarded by null checks on audioService.
 */
package con.tube.video.download.play.download.mp.down;

import android.Manifest;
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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
 * Activity behind the radio screen. It listens to its own play, pause and stop buttons, and it is
 * both the row click listener and the row menu listener that refreshList hands to PlaylistAdapter.
 */
public class Radio63378 extends AndromoActivity implements
		View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {

	/**
	 * List of playlist rows. Its adapter is created lazily by refreshList, and several methods
	 * cast getAdapter() back to PlaylistAdapter or just call notifyDataSetChanged on it.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Kept as a field so savePosition can read the first fully visible row and refreshList can
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, or when
	 * that method removes the action; while it is null, showRefreshItem only records a request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was asked for before refreshMenuItem existed. onCreateOptionsMenu
	 * replays the request, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * turns out to be expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is on screen. The dialog's OK button or cancel clears it,
	 * and onSaveInstanceState and onPrepareDialog read it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description area in the track info dialog, saved on recreation and
	 * reapplied after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
	 * and saved as a Parcelable so a recreated activity knows a fetch was pending; showing the
	 * result or cancelling the fetch clears it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running background fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by canShowTrack: a live stream with exactly this URI skips the network fetch
	 * and gets empty stream info. Volatile, so a write made on another thread is seen by the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Root of the inflated track info layout; onPrepareDialog fills it and onSaveInstanceState
	 * reads the scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * List shown in the RecyclerView. After onServiceConnected adopts the service's list it may be
	 * that same object, and it is replaced when the playlist manager broadcasts a loaded or
	 * expanded list.
	 */
	private Playlist playlist;

	/**
	 * Last text put in the title by setTrackTitle. It is saved in the instance state and compared
	 * against the no_track string to decide whether to blank the title on stop.
	 */
	private String statusText;
	private TextView trackTitleView;
    /**
     * True when the resource arrays describe a playlist that the playlist manager service must
     * expand, instead of one built directly. It drives loading in onCreate, reloading in onRestart
     * and saving in onStop.
     */
    private boolean playlistIsExpandable;

    /**
     * -1 means not chosen yet; onCreate replaces it with ColorHelper.getDefaultColor, and it feeds
     * the fallback share label.
     */
    int themeColor = -1;

	/**
	 * True only for a fresh creation without saved state. The first of onServiceConnected or
	 * refreshList that finds both the playlist and the service ready starts playback once and then
	 * clears it.
	 */
	private boolean refreshOnResume;
	private boolean retainingConfig;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private BackgroundWorker cacheStore;

	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. It can be null between
	 * onStart and the connection callback.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Cache service link, filled and cleared only by the cacheConnection callbacks.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private int toolbarColor;

	/**
	 * Ringtone request kind (one of the REQUEST_PERMISSION_ constants) and row position. They are
	 * kept while a permission dialog, the system prompt or the settings screen is open; -1 in both
	 * means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Tint for control icons and text, recomputed by applyThemeColor; secondaryColor is derived
	 * from it.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * serviceConnected tracks a live connection and bindRequested a bind in flight. onStart binds
	 * only when both are false and onStop unbinds when either is true, which keeps bindService and
	 * unbindService paired.
	 */
	private boolean serviceConnected = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the row context menu. Only share is on, so the ringtone, notification and alarm
	 * entries are not added unless these are changed.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Also passed as the requestCode to requestPermissions, so onRequestPermissionsResult can map
	 * the answer back to a ringtone type.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;

	/**
	 * requestCode for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

	/**
	 * Rotation of the default display at creation; it stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Lower-cases "Radio" and appends the suffix, giving "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Fixed feature switches of the radio player
	private static boolean isSeekBarEnabled () {
		return false;
	}

	private static boolean isTimeEnabled () {
		return true;
	}

	private static boolean isNowPlayingEnabled () {
		return true;
	}

	private static boolean isCacheEnabled () {
		return false;
	}

	/**
	 * Background scan of cache state; onStop cancels it.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Next visibility for the blinking time label, flipped on each run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructed the activity. showTrackInfo and onPrepareDialog post their dialog work through
	 * it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Each time BlinkHelper runs this, the time label flips between visible and invisible, which
	 * makes the paused position flash. Paused broadcasts start it; Preparing, Playing and Stopped
	 * broadcasts stop it.
	 */
	private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
		@Override
		public final void run () {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the elapsed time once, then reposts itself after 1000 ms only while the service
	 * reports playing. The loop therefore ends by itself when playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means there is no position yet, shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					isTimeEnabled();
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Connection to AudioService. On connect it picks up the service, refreshes the controls and
	 * reconciles playlists so that the screen and the service work on one list.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder binder) {
			// The checks below allow audioService to be null after this.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceConnected = true;

            isTimeEnabled();
            updatePlaybackUi();

            // Restarts the flashing time label when the service is already paused on this
            // playlist, which the Paused broadcast would have done while the activity was away.
            if (audioService != null && isPlayingPlaylist()
            		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	if (blinkHandler != null) {
	                blinkHandler.start();
	            }
	        }

			// There are three cases. If the service has no playlist or an empty one, it takes
			// ours. If it holds the same playlist, ours is replaced by the service's instance and
			// the adapter switches to it, so the current index and state live in one object. If it
			// holds another playlist, that list is left alone. Player type 3 is the value this
			// activity sends to the service in every case.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
					    adapter.setPlaylist(audioPlaylist);
                    }
				}
				isCacheEnabled();

				// The first connection after a fresh start begins playing row 0, once.
				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			serviceConnected = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it asks the service to use this activity's own
	 * cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCache("Radio63378_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
			isCacheEnabled();
		}
	};

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick (int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

	/**
	 * Builds the row menu. The group id encodes the action and the item id carries the row
	 * position, and onContextItemSelected decodes both: 6 track info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound, 4 share. A null playlist or an invalid position leaves the menu empty.
	 */
	@Override
	public final void onCreateTrackMenu (ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; a null item gets the
                // generic header instead.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, the same check
            // setRingtone repeats.
            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
			}

			if (canSetNotification) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Radio63378_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	/**
	 * Builds the share text for one item. For example, title "Song", artist "B" and album "A" give
	 * "Song (B, A)", and a linked item then gets a space and its URI appended. An item without a
	 * title falls back to its URI, and a null item to an empty string, before being wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText (AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;

			if (text != null && text.length() > 0) {
				StringBuilder buffer = new StringBuilder();
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					buffer.append(text);
					buffer.append(" (");
					// Artist leads inside the parentheses, followed by album and then year when
					// present; without an artist, album leads. For title "Song", album "A" and
					// year "1999" this gives "Song (A, 1999)", and with only a year it gives "Song
					// (1999)".
					if (hasArtist) {
						buffer.append(artist);
						if (hasAlbum) {
							buffer.append(", ");
							buffer.append(album);
						}
						if (hasYear) {
							buffer.append(", ");
							buffer.append(year);
						}
					}
					else if (hasAlbum) {
						buffer.append(album);
						if (hasYear) {
							buffer.append(", ");
							buffer.append(year);
						}
					}
					else if (hasYear) {
						buffer.append(year);
					}
					buffer.append(')');

					text = buffer.toString();
					buffer.setLength(0);
				}

				// Linked items get their URI after a space; with no metadata the bare title takes
				// it, for example "Song u".
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + ' ';
					}
					text = text + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// With no title the URI stands in, and any album, artist or year is ignored.
				text = item.uri;
			}
			else {
				text = "";
			}
		}
		else {
			text = "";
		}
		// The listening_to string wraps the text even when the text is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Return from the system write-settings screen. If writing is now allowed and a request is
	 * pending, the chain moves on to the storage permission step; otherwise the pending request is
	 * dropped. Every request code is also passed to the superclass afterwards.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SYSTEM_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar and indicator buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick (View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The play button always hands this screen's playlist to the service first, so
					// playback comes from here even if another list was active. It starts at the
					// list's current index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
			    if (audioService != null) {
				    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    startService(intent);
			    }
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service already plays this list, previous and next are sent to the
				// service. Otherwise only the local selection moves and the rows are redrawn,
				// without starting playback.
				if (isPlayingPlaylist()) {
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// turns into SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
				// cycle starts from OFF, so the first tap asks for ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to both the local list and the service's list, which may be
	 * different objects. It stores the mode's name under PLAYLIST_MODE in a private preferences
	 * file and shows the message as a toast unless the message is null or empty.
	 */
	private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}

		// commit writes synchronously, so the value is stored before the toast appears.
		SharedPreferences prefs = getSharedPreferences(
				"con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The repeat mode goes to the service through its setter and to the local list directly. Its
	 * name is stored under REPEAT_MODE in the same preferences file as the shuffle mode, and a
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(
				"con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean handled = false;
		// The item id is the list position set in onCreateTrackMenu. A value of -1 leaves
		// handling to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			Intent intent;
			switch (item.getGroupId()) {
			// Ringtone, notification and alarm first need permission to write system settings.
			// When that is missing the settings screen is offered, and onActivityResult continues
			// to the storage permission only after the user comes back.
			case 1:
                if (canSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, position);
					}
					else {
						requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, position);
					}
				}
				break;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
					}
					else {
						requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION, position);
					}
				}
				break;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_PERMISSION_SET_ALARM, position);
					}
					else {
						requestWriteSettings(REQUEST_PERMISSION_SET_ALARM, position);
					}
				}
				break;

			// Share builds its text from the chosen row, not from the playing track. The share
			// chooser starts only when an item was found; otherwise a toast explains why.
			case 4:
				if (canShare) {
					intent = null;
					String text = "";
					if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
                            text = buildNowPlayingText(playlistItem);
                            // An empty text falls back to the label of the theme color.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ColorHelper.getLabel(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Track info remembers the item and shows the progress dialog; the fetch itself starts
			// in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
			case 6:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						playlistItem.type.isLiveStream();
						pendingTrackItem = playlistItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Groups 11 to 19 handle cache and playback for one row. 11 downloads and autoplays
			// and 12 only downloads; both skip live streams and items that cannot be cached. When
			// the cache service is not bound, the same request goes out as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(playlistItem.uri, false, true);
						}
						else {
							intent = new Intent(
									"con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI",
									playlistItem.uri);
							intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", true);
							startService(intent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(playlistItem.uri, false, false);
						}
						else {
							intent = new Intent(
									"con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI",
									playlistItem.uri);
							intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							cacheService.cancelDownload(playlistItem.uri);
						}
					}
				}
				break;

			case 14:
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrackAt(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when this list is the service's list and the row is its
			// current track, and they turn autoplay off first.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;

			// Reset sets the row's saved progress to 0, and for the current track of the service's
			// list it also resets playback. Rows are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updatedList = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						updatedList = true;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.resetPlayback();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						updatedList = true;
					}

					if (updatedList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(playlistItem.uri);
						}
						else {
							intent = new Intent(
									"con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI",
									playlistItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Unknown groups fall through to the superclass.
			default:
				handled = false;
				break;
			}
		}

		return (handled || super.onContextItemSelected(item));
	}

    /**
     * Sets up the controls, list and colors and restores dialog and refresh state, then gets a
     * playlist. A plain list is built at once from resource arrays; an expandable one is requested
     * from the playlist manager service and arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio63378_activity_title);

        // Inflate music controls stub
        ViewStub musicControls = findViewById(R.id.music_controls);
        // The stub is replaced by the radio control layout; if inflation returns nothing, the stub
        // is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id of the inflated layout's root instead of replacing it.
            musicControls.setInflatedId(View.NO_ID);

            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set; setPlayButtonsVisible reuses the same
        // fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Changes in row content do not change the size of the RecyclerView itself, so layout can
        // skip remeasuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorHelper.getDefaultColor(this);
        }

        // Restores the dialog state and refresh flags that onSaveInstanceState wrote; the keys
        // must match those in that method. A saved pending item means a fetch was under way.
        boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // Autoplay is armed only for a fresh start; a recreated activity leaves whatever the
        // service is doing alone.
        refreshOnResume = (savedInstanceState == null);

		// When the manager is idle, an expandable list is loaded from its saved JSON file with a
		// maximum age of 86400000 ms (24 x 60 x 60 x 1000, one day), or 0 when track info is
		// showing or pending. A plain list is built right here and shown.
		if (!Radio63378_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Radio63378_track_types, R.array.Radio63378_track_files);
			if (playlistIsExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = (!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
                startPlaylistLoad(maxAgeMillis);
            }
			else {
				// Built with the same id, load mode and class name that expandPlaylist uses, with
				// repeat forced to OFF and shuffle taken from getShuffleMode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio63378/radio_playlist_357615_10265_63378";
				Playlist.PlaylistExpander loaded = expander.withResources(
								this, R.array.Radio63378_track_files, R.array.Radio63378_track_titles,
								R.array.Radio63378_track_descriptions, R.array.Radio63378_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.className = getClass().getName();
				playlist = loaded.build();

				refreshList();
			}
		}
		else {
			// A load is already running. The expandable flags are recomputed only on a fresh
			// start, since otherwise they came from saved state, and the spinner shows if the
			// manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
	                    this, R.array.Radio63378_track_types, R.array.Radio63378_track_files);
			}

			if (Radio63378_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupContentAd(this, findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// Initial tint taken from the toolbar theme; onToolbarSwatchReady may apply another one
		// later.
		applyThemeColor(-1);
	}

	/**
	 * Builds the two managed dialogs; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog (int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
			// showDialog builds a fresh one. Nothing is done if no task is running.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel (DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The info layout is inflated once per dialog creation and kept in trackInfoView,
			// which onPrepareDialog fills each time the dialog is shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		    dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick (DialogInterface dialog, int id) {
					// OK and back both mark the dialog as closed, so it is not restored after
					// recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel (DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu and either promotes share to an always-visible icon or removes it.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner request that came
	 * before the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

    /**
     * Cancels any running fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

        audioService = null;
    }

	/**
	 * Handles options menu items. The shuffle items leave handled false, so the superclass also
	 * sees them; the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.share:
			String text = "";
			// Share prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the current item's URI when the item shows one. For example, text "Tune" and
			// URI "u" give the listening_to string for "Tune" followed by " u". Without a service
			// track it falls back to the list's current item, and last to the theme color label.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUri()) {
					if (text.length() > 0) {
						text = text + ' ';
					}
					text = text + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, ColorHelper.getLabel(this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			handled = true;
			break;

		case R.id.refresh:
            // Saves the scroll position before expanding, so refreshList can scroll back once the
            // new list arrives.
            savePosition();

            expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause () {
		super.onPause();

		// Stores list scroll, current track and player state each time the activity leaves the
		// foreground.
		savePosition();

		retainingConfig = false;
	}

	/**
	 * For the info dialog, fills the views from the stored fields; for the progress dialog, starts
	 * the fetch that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog (int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, stream details, description) shows its heading,
			// divider and text only when its value is non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
				TextView sectionText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
					}
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
					if (sectionText != null) {
						sectionText.setText(trackInfoArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
                        heading.setVisibility(View.GONE);
					}
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				sectionText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
					}
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
					if (sectionText != null) {
						sectionText.setText(trackInfoAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
                        heading.setVisibility(View.GONE);
					}
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				sectionText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
					}
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
					if (sectionText != null) {
						sectionText.setText(trackInfoYear);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
                        heading.setVisibility(View.GONE);
					}
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				sectionText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
					}
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
					if (sectionText != null) {
						sectionText.setText(trackInfoShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
                        heading.setVisibility(View.GONE);
					}
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				sectionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
					}
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
					if (sectionText != null) {
						sectionText.setText(trackInfoDescription);
						sectionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// trackInfoScrollY is 0 for a new result and the saved value after
						// recreation.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run () {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
                        heading.setVisibility(View.GONE);
					}
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
					if (sectionText != null) {
						sectionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			// Live streams are queried over the network through InfoLoader unless their URI
			// matches lastBadHtml, in which case empty stream info is shown at once.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					boolean alreadyLoadedPage = false;
					if (canShowTrack(item.uri)) {
						alreadyLoadedPage = true;
					}

					if (alreadyLoadedPage) {
						pendingTrackItem = item;
						InfoLoader loader = new InfoLoader(new Radio63378_DownloadListener(this, item));
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					// Non-live items use a track info callback: assets are read through a file
					// descriptor, and anything else is fetched by URI.
					pendingTrackItem = item;

					TrackInfoCallback listener = new Radio63378_TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
						trackInfoTask = assetLoader;
						try {
							AssetManager assets = getAssets();
							String path = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths get the playlist folder in front, so folder "music" and
							// URI "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
							// URI as it is.
							if (folder != null && !"".equals(folder)) {
								StringBuilder builder = new StringBuilder();
								builder.append(folder);
								builder.append("/");
								builder.append(path);
								path = builder.toString();
							}
							AssetFileDescriptor assetFd = assets.openFd(path);
							assetLoader.execute(new AssetFileDescriptor[]{assetFd});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and
							// Radio63378_ShowTrackInfoRunnable is posted for the item instead of
							// running the loader.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Radio63378_ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						InfoFetcher fetcher = new InfoFetcher(listener);
						trackInfoTask = fetcher;
						fetcher.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// There is nothing to fetch. The dialog is removed, with a toast, on a later message
				// instead of from inside its own prepare callback.
				if (uiHandler != null) {
					uiHandler.post(new Radio63378_UnableToGetTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues a storage permission request. The request code is the ringtone kind, so a grant
	 * calls setRingtone for the remembered row, and a denial or empty result does nothing. The
	 * pending state is cleared for every request code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult (
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_PERMISSION_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_PERMISSION_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

    /**
     * Asks the playlist manager service to expand the playlist described by the resource arrays
     * and save it to the JSON file afterwards; the result comes back as PLAYLIST_EXPANDED, and the
     * spinner shows meanwhile.
     */
    private void expandPlaylist () {
		Intent intent = new Intent(
                "con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
                Radio63378_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio63378/radio_playlist_357615_10265_63378";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.className = getClass().getName();
        // The template list goes to a static slot on the manager before the service starts; the
        // service then reads the resource arrays named by the extras.
        Radio63378_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio63378_track_files);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio63378_track_titles);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio63378_track_descriptions);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio63378_track_types);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME",
				"Radio63378_playlist.json");
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

        showRefreshItem();
    }

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the max age through
	 * unchanged. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
	 * triggers an expansion.
	 */
	private void startPlaylistLoad (long maxAgeMillis) {
		Intent intent = new Intent(
                "con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.action.LOAD",
				null, this, Radio63378_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME",
				"Radio63378_playlist.json");
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * On return from the background, expandable lists rerun their last step: an EXPANDED list is
	 * expanded again and a SAVED one is reloaded with a one-day max age.
	 */
	@Override
	protected void onRestart () {
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.onActivityRestart();

            PlaylistStatus status = Radio63378_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

    /**
     * Stores the first fully visible row in this activity's own preferences, or 0 when there is
     * none (for example an empty list), together with the player state and current track.
     * refreshList reads listIndex back.
     */
    private void savePosition () {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					editor.commit();
				}
            }
        }
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog and refresh state that onCreate reads back under the same keys. The scroll
	 * position is taken from the live view only while the info dialog is showing, and only then
	 * written.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service, registers the three receivers and refreshes the controls. onStop
	 * reverses each step, and the null checks keep a receiver from being registered twice.
	 */
	@Override
	protected void onStart () {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The bind uses a START action with player type 3; from here the connection callback takes
		// over.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent(
					"con.tube.video.download.play.download.mp.down.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");
			filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED");
			filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED");
			filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET");
			filter.addAction("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
        }

        // Has an effect only when the service is already connected; otherwise onServiceConnected
        // calls it.
        updatePlaybackUi();
	}

	/**
	 * Brings the title, elapsed time and play or pause button in line with the service, but only
	 * while the service is playing this playlist.
	 */
	private void updatePlaybackUi () {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// The title is rewritten only when trackTitleView is null, which is the case
					// after onStop or playTrackAt cleared it; after that, broadcasts keep it
					// current.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					// Starts the once-a-second time updates one second from now.
					if (audioService.isPlaying() && timeCurrentView != null) {
		        		timeCurrentView.postDelayed(progressUpdater, 1000);
		        	}
				}
				else {
					setTimeText("0:00");
				}

				setPlayButtonsVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache scan,
	 * unbinds the service and unregisters the receivers so onStart can redo them. It also drops
	 * cached views so they are looked up again.
	 */
	@Override
	protected void onStop () {
		super.onStop();

        if (playlistIsExpandable && !Radio63378_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceConnected || bindRequested) {
			unbindService(audioConnection);

			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
		    unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Puts the current list in the manager's static slot and asks the service to write it to the
	 * JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
                "con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.action.SAVE",
                null, this, Radio63378_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME",
				"Radio63378_playlist.json");
		Radio63378_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A primary color of -1 means the toolbar swatch had none, so the control bar keeps its
	 * background; the secondary color then goes to applyThemeColor for the tint.
	 */
	@Override
	protected void onToolbarSwatchReady (int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Requests the storage permission so that ringtone operations can
	 * proceed.
	 */
	private void requestStoragePermission (int type, int position) {
		// The pending fields are set before any dialog opens, so every later callback can read
		// them.
		pendingType = type;
		pendingPosition = position;

		// When storage permission is missing, a rationale dialog comes first if the system says
		// one should be shown. Its OK button asks the system with pendingType as the request code,
		// while cancel or back clears the pending request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Radio63378.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Permission is already granted, so the sound is set at once and the pending request
			// is cleared.
			switch (type) {
				case REQUEST_PERMISSION_SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_PERMISSION_SET_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_PERMISSION_SET_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/*
	 * Requests the write settings permission so that ringtone operations
	 * can proceed.
	 */
	private void requestWriteSettings (int type, int position) {
		// Offers the system screen that lets this package change system settings; its result
		// arrives in onActivityResult as REQUEST_SYSTEM_WRITE_SETTINGS. Declining or cancelling
		// clears the pending request.
		pendingType = type;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick (DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:con.tube.video.download.play.download.mp.down");
					intent.setData(uri);
					startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel (DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings () {
		// Before Android 6.0 (M), writing system settings needs no runtime grant, so the check
		// reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/*
	 * Performs logic that is common to showing a dialog requesting any type
	 * of permission.
	 */
	private void showPermissionDialog (String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
	    .setMessage(message)
	    .setPositiveButton(android.R.string.ok, clickListener)
	    .setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Selects the row in the local list. When the adapter has an item there and the service is
	 * known, it hands the list to the service and starts it at that index; without a service
	 * nothing plays.
	 */
	private void playTrackAt (int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the title view reference makes updatePlaybackUi rewrite the title.
			trackTitleView = null;
			// If the connection dropped, the same play intent is used to bind again; otherwise the
			// controls are refreshed now.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/*
	 * Starts setting the selected item as ringtone, notification or alarm
	 * sound.
	 */
	private void setRingtone (int position, int type) {
		// Checks run in order: external storage mounted, playlist present, valid row, not a live
		// stream, and a device with telephony for the ringtone type. Each failure shows its own
		// toast. On success SetRingtoneService gets the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                            		"con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM",
                            		item);
                            intent.putExtra(
                                    "con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                            		"con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE",
                            		type);
                            startService(intent);
                        }
                    }
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Gets the human readable name for the ringtone type.
	 */
	private String getRingtoneTypeName (int type) {
		// Accepts only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		String name;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException(
					"Invalid type: " + type);
		}
		return name;
	}

	/**
	 * One Toast is created on first use and then reused, so a quick second message replaces the
	 * text of the first. Null or empty text shows nothing.
	 */
	private void showToast (String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Pause shows only while the service is playing this list; in every other case play shows. The
	 * stop button is not touched.
	 */
	private void setPlayButtonsVisible (boolean playing) {
		if (playing && isPlayingPlaylist()) {
			playing = true;
		}
		else {
			playing = false;
		}

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle (String text) {
		// Stored even when the view is missing, so the text still reaches the saved state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the time label up lazily; onStop does not clear this field.
	 */
	private void setTimeText (String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * An argument of -1 means: use the text color of the toolbar theme, keeping the previous color
	 * if no theme attribute is found. The secondary color is derived from the primary one, and the
	 * primary color tints play, pause, stop, title and time.
	 */
	private void applyThemeColor (int primaryColor) {
		if (primaryColor == -1) {
            int themeId = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
				this.primaryColor = ThemeResolver.getTextColor(ThemeResolver.getThemedContext(this, themeId));
			}
		}
		else {
			this.primaryColor = primaryColor;
		}
		this.secondaryColor = this.primaryColor;

        int themeId = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeResolver.getSecondaryColor(
            		ThemeResolver.getThemedContext(this, themeId), this.primaryColor);
		}

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
	}

    /**
     * True only when both the service and the local list exist and the service's list is the same
     * playlist.
     */
    private boolean isPlayingPlaylist () {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioPlaylist)) {
				result = true;
			}
		}
        return result;
    }

	/*
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when both playlists are the same.
	 */
	private void syncServicePlaylist (Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// Equal lists need no index matching, and a different playlist ends the method
				// without handing anything over.
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// The service's index is used only when its item matches the service's current
					// item. Otherwise the current item is looked up in the loaded list, so a track
					// at index 3 in the old list might be found at index 5 in the new one. With no
					// current item the index stays -1 and the loaded list's selection is left
					// unchanged.
					int trackIndex = audioPlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							// First, try to match by the object itself
							trackIndex = loadedPlaylist.indexOf(trackItem);
							if (trackIndex == -1) {
								// Fall back to matching by the file path
								trackIndex = loadedPlaylist.indexOfUri(trackItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state onto the loaded list. When the service had
				// no list at all, the loaded one is handed over without any matching.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * Background pass over the playlist that keeps cache entries in line with the files on disk
     * and with playback. The returned Boolean says whether any entry changed, and onPostExecute
     * redraws the rows only then.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute, since doInBackground dereferences it.
		 */
		Radio63378 owner;

		@Override
		protected final Object doInBackground (Object[] objects) {
			boolean repeatCacheStatus = false;

			// Nothing is done unless both the playlist and the cache service exist.
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheOnInvalid = CachePolicy.isCachingAllowed();
				boolean downloadOnMobile = CachePolicy.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem nowPlaying = null;
					if (isPlaylist) {
						nowPlaying = owner.audioService.getCurrentItem();
					}
					else {
						// When another playlist is playing, an empty item is used so that no row
						// counts as current.
						nowPlaying = AudioItem.empty();
					}

					// The loop checks isCancelled for each row, so a cancel from onStop ends the
					// scan early.
					for (int i = 0, l = owner.playlist.size(); i < l && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(nowPlaying);
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// A cached entry stays marked only if caching is allowed and
									// its file still exists; otherwise it is marked as not
									// downloaded.
									if (!(cacheOnInvalid && isCachedFilePresent(owner, uri))) {
										owner.cacheService.setDownloaded(uri, false);
										repeatCacheStatus = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start when auto-download is enabled, for
								// cacheable non-live items only. A PLAYING or STREAMING mark is
								// reset to STOPPED on any row that is not the service's current
								// track.
								if (downloadOnMobile && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaylist || !isCurrent) {
										owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										repeatCacheStatus = true;
									}
								}
							}

							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										repeatCacheStatus = true;
									}
									else {
										owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										repeatCacheStatus = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									repeatCacheStatus = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file check runs.
					for (int i = 0, l = owner.playlist.size(); i < l && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(cacheOnInvalid && isCachedFilePresent(owner, uri))) {
										owner.cacheService.setDownloaded(uri, false);
										repeatCacheStatus = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(repeatCacheStatus);
		}

		@Override
		protected final void onCancelled () {
		}

		@Override
		protected final void onPostExecute (Object object) {
			Boolean repeatCacheStatus = (Boolean)object;
			// A cancelled task never touches the list.
			if (!isCancelled()) {
				if (repeatCacheStatus && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * False without the cache service or for a null or empty URI; otherwise it checks whether the
	 * cache's file path exists on disk.
	 */
	private static boolean isCachedFilePresent (Radio63378 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Receives the two result actions that onStart registers for SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Applies results broadcast by the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean samePlaylists = true;
				// Computed before the swap. It is true unless the service is missing or holds
				// another playlist, and a service with no playlist at all counts as the same; for
				// example, a connected service whose getPlaylist() returns null leaves it true.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylists = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is replaced, so the new list inherits the old list's
				// shuffle mode; repeat is always reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio63378_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The loaded list goes to the service through syncServicePlaylist, is shown,
					// and is saved back to the file.
					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					// If the service was on the previous list, it is also given the new instance
					// here.
					if (samePlaylists) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}

					isSeekBarEnabled();
					isTimeEnabled();
					updatePlaybackUi();

		            if (audioService != null && isPlayingPlaylist()
		            		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                    if (blinkHandler != null) {
	                        blinkHandler.start();
	                    }
                    }

                    isCacheEnabled();
				}
			}
			else if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved list to load, the playlist is built by expanding instead.
				expandPlaylist();
			}
			else if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as a load but without the save, since expandPlaylist already asks
				// the manager to save after expanding; the spinner is hidden whether or not a list
				// arrived.
				boolean samePlaylists = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylists = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Radio63378_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (samePlaylists) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				hideRefreshItem();
			}
			else if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("con.tube.video.download.play.download.mp.down.Radio63378.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra is parsed with PlaylistStatus.valueOf, which throws for a name
				// that is not a constant. Only ERROR_EXPANDING stops the spinner.
				String statusText = intent.getStringExtra(
                        "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Mirrors service broadcasts in the controls, but ignores all of them unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra(
						"con.tube.video.download.play.download.mp.down.extra.STATE");
				intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 0);
				// The state name is parsed with valueOf, so a missing or unknown STATE extra
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
				// Preparing shows pause early, stops the flashing and resets the time to 0:00.
				case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);

						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;

				// Stopped resets the position and shows play. The title is blanked unless it is
				// already null or the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					setPlayButtonsVisible(false);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
					}
					else {
						setTrackTitle("");
					}
					break;

				// Playing refreshes the title and time and stops the flashing.
				case Playing:
					{
						isSeekBarEnabled();
						isTimeEnabled();
						updatePlaybackUi();

						setPlayButtonsVisible(true);

						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

				// Paused shows play and starts the time label flashing.
				case Paused:
					setPlayButtonsVisible(false);

					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;

				default:
					break;
				}

                // Rows are redrawn after every state broadcast, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra reads as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setTimeText(TimeFormatter.format(position));
				}
				else {
					isTimeEnabled();
					int position = intent.getIntExtra(
							"con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra(
						"con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped, a real
				// text is blanked when the current title is a real text too, matching the Stopped
				// handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("con.tube.video.download.play.download.mp.down.broadcast.ERROR".equals(action)) {
				// An error replaces the title with its message when one is supplied.
				String errorMessage = intent.getStringExtra(
						"con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    /**
     * Entry point for fetch results, which may come from any thread. It clears the fetch state at
     * once and posts the dialog work to uiHandler: remove the progress dialog, fill the fields,
     * reset the scroll to 0, and show the info dialog.
     */
    void showTrackInfo (final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run () {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    canShowTrack(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo (AudioItem item, StreamInfo result) {
        // Without stream details (null, or the shared empty instance compared by identity), the
        // title is the item's own and the stream section is empty, which hides it.
        if (result == null || result == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String eol = System.getProperty("line.separator");

            // A song title is appended after a blank line, so station "Station" with song "Tune"
            // shows "Station", an empty line, then "Tune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            StringBuilder shoutcast = new StringBuilder();
            // A nonzero streamStatus reads as online. Each line comes from a string resource, and
            // the bitrate ends the block without a trailing separator.
            if (result.streamStatus != 0) {
                shoutcast.append(getString(R.string.metadata_status_online)).append(eol);
            }
            else {
                shoutcast.append(getString(R.string.metadata_status_offline)).append(eol);
            }

            shoutcast.append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(eol);
            shoutcast.append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(eol);
            shoutcast.append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(eol);
            shoutcast.append(getString(R.string.metadata_bitrate,
                            result.bitrate));
            trackInfoShoutcast = shoutcast.toString();
        }
        // Artist, album and year are always emptied, which hides those sections; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/**
	 * False for a null URI or for one equal to lastBadHtml.
	 */
	private boolean canShowTrack (String uri) {
		boolean canShowTrack = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				canShowTrack = true;
			}
		}
		return canShowTrack;
	}

	/**
	 * When the refresh item exists, a progress view replaces it; otherwise the request is recorded
	 * so onCreateOptionsMenu can apply it.
	 */
	private void showRefreshItem () {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the progress view and drops any pending spinner request.
	 */
	private void hideRefreshItem () {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use, with this activity as context and both listeners, or
	 * points the existing adapter at the new list. It then scrolls to the saved row and may start
	 * the one-time autoplay.
	 */
	private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio63378));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshOnResume && playlist != null && audioService != null) {
                boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !samePlaylists): a fresh start plays row 0
                // when the service is stopped, or when it is paused on another playlist.
                // refreshOnResume is cleared either way once the playlist and the service both
                // exist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylists) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

	/**
	 * Prefers the local list's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode () {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
}
