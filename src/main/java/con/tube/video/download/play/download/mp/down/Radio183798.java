/*
 * Shows a radio playlist with play, pause and stop controls, and drives playback through a bound
 * audio service. The playlist is either built straight from resource arrays or loaded and expanded
 * by a playlist manager service. That service answers by broadcast and leaves the result in its
 * static current playlist, which the receiver adopts. onStart binds the player and registers three
 * receivers, and onStop undoes both. The service connection makes the activity and the service
 * share one playlist instance when they hold the same list. Track context-menu actions run through
 * chains of permission dialogs, track-info loaders and cache requests, and these share the
 * pending-request fields and the playlist.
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

public class Radio183798 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * One resolver is shared by every instance and is consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentResolver sParentChecker = new AndromoActivity.ParentResolver();
	private int controlsBackgroundColor;
	private String statusText;
	/**
	 * Set from the binder when the player connects and cleared in onDestroy, so every use below
	 * first checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop, so a sync pass never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved from the live view in onSaveInstanceState
	 * and reapplied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the sections of the track-info dialog (id 2). fillStreamInfo
	 * fills them, and the bundle saves and restores them so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; set before progress dialog 3 is shown, cleared when
	 * the result arrives or the load is cancelled, and saved in the bundle under GettingTrackInfo.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info loader; cancelled when progress dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * A live-stream uri that isNewBadHtml compares against; when a track's uri equals it, the info
	 * dialog opens with empty stream info and no loader runs. Declared volatile so writes from
	 * another thread are seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * When true the playlist lives in the manager's file: onStop saves it, onRestart reloads or
	 * re-expands it, and the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by refreshTrackList or the player connection, whichever runs with both a playlist
	 * and a service; onCreate always resets it to false.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built; progressWhenReady remembers a spinner request made
	 * before then, and needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private BackgroundWorker cacheHelper;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet chosen; onCreate replaces it with the default colour, which share uses as a
	 * fallback label.
	 */
	int themeColorRes = -1;
	/**
	 * The pair carries one ringtone request through the rationale dialog, the system
	 * write-settings screen and the permission callback; -1 in either means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private PlayerMode playMode = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Default tint for the controls until applyThemeColor derives or receives a colour.
	 */
	private int controlColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * Both flags guard against binding twice; onStop unbinds when either is set, because a bind in
	 * progress must be released too.
	 */
	private boolean playerConnected = false;
	private boolean playerConnecting = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on its thread, so runnables posted by loader callbacks change
	 * dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * On connect the activity keeps the service, refreshes its controls, then reconciles
	 * playlists. If the service holds the same non-empty list, the activity adopts the service's
	 * instance so list rows and playback share one current index and state. If the service holds
	 * none or an empty list, it receives the activity's list. A pending auto-play then starts
	 * track 0 once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is read from the reference the binder carries; the checks below
			// allow it to be null.
			Radio183798.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Radio183798.this.playerConnected = true;
			Radio183798.showsElapsedTime();
			Radio183798.this.updatePlaybackUi();
			// A paused service on this list makes the elapsed time blink, so the paused state is
			// visible on reconnect.
			if (Radio183798.this.audioService != null && Radio183798.this.isPlayingThisPlaylist()
					&& Radio183798.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Radio183798.this.startBlinking();
			}
			if (Radio183798.this.playlist != null && Radio183798.this.audioService != null) {
				Playlist servicePlaylist = Radio183798.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Radio183798.this.playlist.isSamePlaylist(servicePlaylist)) {
						Radio183798.this.playlist = servicePlaylist;
						Radio183798.this.audioService.playerType = 3;
						Radio183798.this.audioService.setAutoPlay(Radio183798.autoPlayEnabled());
						Radio183798.autoPlayEnabled();
						// The adapter is switched too, otherwise the rows would keep showing the
						// activity's older instance.
						PlaylistAdapter adapter = (PlaylistAdapter) Radio183798.this.trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Radio183798.this.audioService.setPlaylist(Radio183798.this.playlist);
					Radio183798.this.audioService.playerType = 3;
					Radio183798.this.audioService.setAutoPlay(Radio183798.autoPlayEnabled());
				}
				Radio183798.autoPlayEnabled();
				if (Radio183798.this.pendingAutoPlay) {
					Radio183798.this.playTrack(0);
					Radio183798.this.pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService stays set until onDestroy.
			Radio183798.this.playerConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once bound, the cache service is asked to load the cache file named for this
			// activity.
			Radio183798.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Radio183798.this.cacheBound = true;
			Radio183798.this.audioCacheService.requestCache("Radio183798_cache.dat");
			Radio183798.autoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio183798.this.cacheBound = false;
			Radio183798.this.cacheHelper = null;
			Radio183798.autoPlayEnabled();
		}
	};

	// Toggles the elapsed time label on and off while playback is paused
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips blinkOn, so the label alternates between visible and invisible on
			// successive ticks; nothing toggles until the time view has been found.
			if (Radio183798.this.timeCurrentView != null) {
				if (Radio183798.this.blinkOn) {
					Radio183798.this.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					Radio183798.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Radio183798.this.blinkOn = !Radio183798.this.blinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself a second later only while the service reports
	 * playing, so it stops by itself on pause or stop and must be restarted by updatePlaybackUi. A
	 * position of -1 shows as 0:00. The seek-bar branch also moves the bar, and the other branch
	 * updates only the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio183798.this.audioService != null) {
				if (Radio183798.this.seekBar != null) {
					int position = Radio183798.this.audioService.getCurrentPosition();
					if (position != -1) {
						Radio183798.this.seekBar.setProgress(position);
						Radio183798.this.setTimeText(Radio183798.formatTime(position));
					} else {
						Radio183798.this.seekBar.setProgress(position);
						Radio183798.this.setTimeText("0:00");
					}
					if (Radio183798.this.audioService.isPlaying()) {
						Radio183798.this.seekBar.postDelayed(Radio183798.this.progressUpdater, 1000L);
					}
				} else {
					Radio183798.showsElapsedTime();
					int position = Radio183798.this.audioService.getCurrentPosition();
					if (position != -1) {
						Radio183798.this.setTimeText(Radio183798.formatTime(position));
					} else {
						Radio183798.this.setTimeText("0:00");
					}
					if (Radio183798.this.audioService.isPlaying()) {
						Radio183798.this.timeCurrentView.postDelayed(Radio183798.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. A title gains a bracketed, comma-separated list of
	 * whichever of artist, album and year are present, so title Song, no artist, album A, year
	 * 1999 gives Song (A, 1999). When the item shows its uri, a space and the uri follow. Without
	 * a title the uri alone is used. A null item gives an empty value, and every result is wrapped
	 * in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text;
		if (audioItem != null) {
			text = audioItem.title;
			if (text != null && text.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String annotated = text + " (";
					if (hasArtist) {
						annotated = annotated + artist;
						if (hasAlbum) {
							annotated = annotated + ", " + album;
						}
						if (hasYear) {
							annotated = annotated + ", " + year;
						}
					} else if (hasAlbum) {
						annotated = annotated + album;
						if (hasYear) {
							annotated = annotated + ", " + year;
						}
					} else if (hasYear) {
						annotated = annotated + year;
					}
					text = annotated + ")";
				}
				// The uri is appended only in the titled branch, because the untitled branch
				// already consists of the uri.
				if (audioItem.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return this.getString(R.string.listening_to, text);
	}

	/**
	 * The pair is stored first because the dialog callbacks and onRequestPermissionsResult read it
	 * from the fields. Without storage permission the request goes to the system with the pending
	 * type as request code, after a rationale dialog when the platform asks for one. With
	 * permission the ringtone is set at once.
	 */
	private void setRingtoneWithPermission(final int pendingRequestType, final int pendingItemIndex) {
		this.pendingRequestType = pendingRequestType;
		this.pendingItemIndex = pendingItemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Only the positive button goes on to request the permission. Every other
						// outcome drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Radio183798.this.pendingRequestType = -1;
								Radio183798.this.pendingItemIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The field still holds the type stored on entry, so the
								// permission result arrives with request code 1, 2 or 3.
								ActivityCompat.requestPermissions(Radio183798.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio183798.this.pendingRequestType);
								break;
							}
							default: {
								Radio183798.this.pendingRequestType = -1;
								Radio183798.this.pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio183798.this.pendingRequestType = -1;
						Radio183798.this.pendingItemIndex = -1;
					}
				});
			}
			else {
				// The result arrives in onRequestPermissionsResult, which sets the ringtone on a
				// grant and clears the pending pair.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
			}
		}
		else {
			// The pending types 1, 2 and 3 map to the ringtone types TYPE_RINGTONE,
			// TYPE_NOTIFICATION and TYPE_ALARM, the only ones getRingtoneTypeName accepts.
			switch (pendingRequestType) {
				case 1: {
					this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			// Clearing here stops a later settings-screen result from repeating the request.
			this.pendingRequestType = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, reusing it only if it is younger than
	 * maxAge milliseconds. 86400000 is one day, and 0 forces a reload. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(final long maxAge) {
		final Intent intent = new Intent("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.action.LOAD", null, this, Radio183798_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio183798_playlist.json");
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Clears the loader state, then posts the dialog change to the handler so it runs on the
	 * activity's thread whichever thread delivered the result.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		this.infoLoadTask = null;
		this.pendingInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next info request
					// builds a fresh one.
					Radio183798.this.removeDialog(3);
					Radio183798.this.fillStreamInfo(item, info);
					Radio183798.this.trackInfoScrollY = 0;
					// The flag is set before showDialog because onPrepareDialog fills the view
					// only while it is true.
					Radio183798.this.showingTrackInfo = true;
					Radio183798.this.showDialog(2);
					Radio183798.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to the activity's list and to the service's list, which may be the same
	 * object after reconciling. The name is stored under PLAYLIST_MODE in shared preferences, and
	 * commit writes synchronously. The toast appears only for a non-empty message, so menu callers
	 * pass null to stay silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences sharedPreferences = this.getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Goes through the service's setter rather than its list, then updates the activity's list and
	 * stores the name under REPEAT_MODE. Non-empty messages are toasted.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = this.getSharedPreferences("con.tube.video.download.play.download.mp.down.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * For real stream info, the title becomes the item title, two line separators, then the
	 * current song, and the shoutcast section gets five lines: online or offline status, current
	 * and unique listeners, peak, maximum and bitrate. The shared empty StreamInfo is matched by
	 * reference. With no info, only the item title is kept and the shoutcast text is empty, which
	 * hides that section. Artist, album and year are always blanked, so their sections are hidden.
	 */
	private void fillStreamInfo(final AudioItem item, final StreamInfo info) {
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(info.streamStatus != 0
					? this.getString(R.string.metadata_status_online)
					: this.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back and outside taps, which no button reports.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause is shown only when playing and the service is on this playlist, so playback of another
	 * screen's list never shows a pause here. When both buttons exist, exactly one is visible. The
	 * views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean showsSeekBar() {
		return false;
	}

	/**
	 * False with no cache service or an empty uri; otherwise asks the cache service for the file
	 * path of the uri and checks that the file exists.
	 */
	private boolean isCachedFileOnDisk(final String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml, including when lastBadHtml is null;
	 * a null uri gives false.
	 */
	private boolean isNewBadHtml(final String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	private static String formatTime(final int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Stores the pending pair, then asks the user to allow writing system settings. The positive
	 * button opens the system screen for this package with request code 50. onActivityResult
	 * resumes the ringtone request only if writing is then allowed. Negative and cancel drop the
	 * pair.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingItemIndex) {
		this.pendingRequestType = pendingRequestType;
		this.pendingItemIndex = pendingItemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Radio183798.this.pendingRequestType = -1;
						Radio183798.this.pendingItemIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:con.tube.video.download.play.download.mp.down"));
						Radio183798.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Radio183798.this.pendingRequestType = -1;
						Radio183798.this.pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio183798.this.pendingRequestType = -1;
				Radio183798.this.pendingItemIndex = -1;
			}
		});
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Does nothing without a service or a new list. With no service list, the new list is
		// handed over without copying state.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list equals the activity's current one, the index search is
				// skipped and only the state is copied. A service list from another screen makes
				// the method return without touching the service.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only if its item is the service's
					// current item. Otherwise the current item is searched in the new list by
					// identity, then by uri. An index of -1 or out of range leaves the new list's
					// index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the playback state lets the list rows show playing or paused as soon as
				// the new list replaces the old one.
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one already showing rather
	 * than queueing behind it. Null or empty messages show nothing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * A colour of -1 takes the toolbar theme's text colour; when the theme attribute is missing,
	 * the previous controlColor stays. The accent is the theme's secondary colour, falling back to
	 * controlColor. The views are looked up on every call, so repeated calls retint the controls.
	 */
	private void applyThemeColor(final int color) {
		if (color == -1) {
			int themeRes = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.controlColor = ThemeResolver.getTextColor(ThemeResolver.getThemedContext(this, themeRes));
			}
		} else {
			this.controlColor = color;
		}
		this.accentColor = this.controlColor;
		int toolbarThemeRes = ThemeResolver.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			this.accentColor = ThemeResolver.getSecondaryColor(ThemeResolver.getThemedContext(this, toolbarThemeRes), this.controlColor);
		}
		ImageView playView = this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.controlColor);
		}
		TextView timeView = this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.controlColor);
		}
		ImageView stopView = this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when there is no playlist or no
	 * item at the index, for live streams, and for the ringtone type on a device without a phone
	 * radio. Otherwise SetRingtoneService is started with the item, the playlist folder and the
	 * type, and reports back by RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsRingtone(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this one.
	 */
	private void setTimeText(final String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * The list's current index moves even when playback cannot start, so the row selection follows
	 * the tap. Playback needs an adapter item at the index and a service; the list is then handed
	 * over with auto-play off, and the play action carries the index.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the new track's
			// now-playing text, because it sets the title only when that view is null.
			this.trackTitleView = null;
			if (!this.playerConnected) {
				this.playerConnecting = true;
				// Binding again makes onServiceConnected refresh the controls once the service is
				// ready.
				this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackUi();
			}
		}
	}

	/**
	 * The text is kept in statusText so it can be saved in the bundle and compared with the
	 * no_track string by the audio receiver.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Fixed to false, so the service is told not to auto-play and no cache broadcast starts
	 * playback.
	 */
	private static boolean autoPlayEnabled() {
		return false;
	}

	/**
	 * Fixed to OFF, so every playlist adopted from the manager starts with repeat off, whatever
	 * mode its file held.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Only the three ringtone types have names; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Lower-casing Radio gives radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The base playlist is handed to the manager as its static current playlist. The resource
	 * arrays in the extras let the manager fill it in and save it to the playlist file. The result
	 * comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio183798_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio183798/radio_playlist_357615_10265_183798";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = this.getClass().getName();
		// The manager reads the playlist from this static slot, so it has to be set before the
		// service starts.
		Radio183798_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183798_track_files);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183798_track_titles);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183798_track_descriptions);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183798_track_types);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio183798_playlist.json");
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		this.startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, and later calls only swap its playlist, so the row views
	 * stay in place. The list then scrolls to the row stored by savePlaylistPosition, or to row 0
	 * when none is stored.
	 */
	private void refreshTrackList() {
		if (this.trackList != null) {
			if (this.trackList.getAdapter() == null) {
				this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio183798));
			}
			else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// Auto-play starts track 0 only while the service is stopped, or when it is paused on
			// another playlist. The request is consumed either way.
			if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
				final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
					this.playTrack(0);
				}
				this.pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Takes the mode from the activity's list, then from the service, and finally SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first completely visible row; -1, meaning no row is fully visible, is stored as
	 * 0. When a list exists, its player state and current index are stored too. Nothing is written
	 * without a layout manager.
	 */
	private void savePlaylistPosition() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's list is the same playlist as this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Below Android M the check is skipped and writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Forces the label visible after stopping, so a blink cycle cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (this.blinkHelper != null && this.timeCurrentView != null) {
			this.blinkHelper.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio. A missing telephony manager is
	 * treated as having one.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, its action view becomes a progress layout. Otherwise
	 * progressWhenReady records the request, and onCreateOptionsMenu starts the spinner once the
	 * item exists.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.progressWhenReady = false;
		}
		else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag too, so a later menu build does not restart a finished spinner.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.progressWhenReady = false;
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	/**
	 * Acts only while the service plays this playlist. The title is written only when the cached
	 * title view is null, which holds after playTrack or onStop clear it; after that first write
	 * the view is cached. While playing, the position updater is scheduled a second later.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getCurrentPosition();
				if (position != -1) {
					this.setTimeText(TimeFormatter.format(position));
				} else {
					this.setTimeText("0:00");
				}
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager as its static current playlist before asking it to
	 * write the file.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.action.SAVE", null, this, Radio183798_PlaylistManager.class);
		intent.putExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME", "Radio183798_playlist.json");
		// The manager writes whatever sits in this static slot, so the current list is placed
		// there before the service starts.
		Radio183798_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	/**
	 * Negative positions are ignored; RecyclerView reports -1 for a row that has no position.
	 */
	@Override
	public final void onTrackClick(final int position) {
		if (position >= 0) {
			this.playTrack(position);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each menu item uses its group id for the action and its item id for the row position, which
	 * onContextItemSelected relies on. Groups 1 to 3 set the ringtone, notification or alarm
	 * sound, 4 shares and 6 opens track info. Ringtone also needs a phone radio, and the info
	 * entry appears only for a non-null track.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem track = this.playlist.getItem(position);
			if (track != null) {
				contextMenu.setHeaderTitle(track.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio183798_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The reachability check is delegated to the shared resolver with the material style name.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes from the write-settings screen. If writing is now allowed and a request is
	 * pending, the ringtone flow resumes at the storage-permission step. Otherwise the pair is
	 * dropped. Every code is still passed to super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestType, this.pendingItemIndex);
				}
			}
			else {
				this.pendingRequestType = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts the current index, or 0 without a list. Pause
	 * and stop send service actions. Previous and next go through the service only when it plays
	 * this list; otherwise they move the list's own cursor and redraw the rows, so browsing does
	 * not disturb another screen's playback.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The indicator flips between SEQUENTIAL and SHUFFLE; the toast names the new
				// state.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
				// without a list the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the row position; -1 goes straight to super. Groups 1 to 3 go to the
	 * storage-permission step when settings are already writable, otherwise to the write-settings
	 * request first. Unlisted groups return super's answer; every listed group reports handled.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				case 1: {
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(1, itemId);
							break;
						}
						this.requestWriteSettingsPermission(1, itemId);
					}
					break;
				}
				case 2: {
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(2, itemId);
							break;
						}
						this.requestWriteSettingsPermission(2, itemId);
					}
					break;
				}
				case 3: {
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.setRingtoneWithPermission(3, itemId);
							break;
						}
						this.requestWriteSettingsPermission(3, itemId);
					}
					break;
				}
				// The share text comes from describeTrack, with the theme colour label as
				// fallback; failures toast and send nothing.
				case 4: {
					if (this.shareEnabled) {
						Intent shareIntent;
						if (this.playlist != null) {
							final AudioItem track = this.playlist.getItem(itemId);
							if (track != null) {
								String description = this.describeTrack(track);
								String text = description.length() == 0
										? this.getString(R.string.listening_to, ColorHelper.getLabel(this, this.themeColorRes)) : description;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					if (this.playlist != null) {
						final AudioItem track = this.playlist.getItem(itemId);
						if (track != null) {
							// The info request only records the track and shows progress dialog 3,
							// whose onPrepareDialog starts the right loader.
							track.type.isLiveStream();
							this.pendingInfoItem = track;
							this.showDialog(3);
						}
					}
					break;
				}
				// Groups 11 and 12 download a cacheable, non-live track, with auto-play on for 11
				// and off for 12. A bound cache service is called directly; otherwise an intent
				// starts the cache service with the same uri and AUTOPLAY flag.
				case 11: {
					if (this.playlist != null) {
						final AudioItem track = this.playlist.getItem(itemId);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(track.uri, false, true);
							}
							else {
								final Intent intent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", track.uri);
								intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					if (this.playlist != null) {
						final AudioItem track = this.playlist.getItem(itemId);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(track.uri, false, false);
								break;
							}
							final Intent intent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", track.uri);
							intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; without one nothing happens.
				case 13: {
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem track = this.playlist.getItem(itemId);
						if (track != null) {
							this.audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both start the row through playTrack.
				case 14: {
					this.playTrack(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					this.playTrack(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause and stop from a row act only when the service is playing this playlist
					// and the row is its current track. Otherwise they would control another
					// screen's playback.
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				case 17: {
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				// Resetting the current row of a list the service is playing also resets the
				// service's playback; any other row only has its saved cache progress set to 0,
				// which needs a cache service. The rows are redrawn only when something changed.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						boolean changed;
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.resetPlayback();
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = this.trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (this.playlist != null) {
						final AudioItem track = this.playlist.getItem(itemId);
						if (track != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(track.uri);
								break;
							}
							final Intent intent = new Intent("con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", track.uri);
							this.startService(intent);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * The controls layout is inflated into the stub. An inflated id of View.NO_ID leaves the inflated root
	 * with the id from its own layout.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Radio183798_activity_title);
		// The stub is replaced by the radio controls; if inflation gives nothing, the stub is
		// hidden.
		final ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The recycler view is used without a null check, so the content layout must contain it.
		this.trackList = this.findViewById(R.id.recycler);
		this.trackList.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(this.layoutManager);
		if (this.themeColorRes == -1) {
			this.themeColorRes = ColorHelper.getDefaultColor(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// The bundle keys must match those written in onSaveInstanceState, including
			// LastBad7Html.
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
			// A pending or shown info dialog counts as restoring, which makes the playlist load
			// skip the cached file.
			restoringTrackInfo = this.pendingInfoItem != null || this.showingTrackInfo;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		this.pendingAutoPlay = false;
		// Unless the manager is still loading, the resources decide whether the list can be
		// expanded. An expandable list is loaded from the manager's file. A fixed list is built
		// directly from the resource arrays.
		if (!Radio183798_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio183798_track_types, R.array.Radio183798_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A cached playlist up to a day old is reused unless track info is being restored
				this.loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// The fixed list gets the same id string expandPlaylist uses, so both routes build
				// a list identified the same way.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio183798/radio_playlist_357615_10265_183798";
				final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Radio183798_track_files,
						R.array.Radio183798_track_titles,
						R.array.Radio183798_track_descriptions,
						R.array.Radio183798_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshTrackList();
			}
		}
		else {
			// A load started earlier is still running, and its broadcast will bring the playlist. On
			// a fresh start the expandable flag is recomputed from the resources. On recreation, the
			// flags restored from the bundle are kept.
			if (bundle == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio183798_track_types, R.array.Radio183798_track_files);
			}
			if (Radio183798_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// The hardware volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupContentAd(this, this.findViewById(R.id.contentAdLayout));
		// The rotation is stored once at creation.
		final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColor to derive the tint from the toolbar theme; onToolbarSwatchReady
		// may later pass a real colour.
		this.applyThemeColor(-1);
	}

	/**
	 * Id 2 is the track-info dialog; its inflated view is kept in trackInfoView so onPrepareDialog
	 * can fill it and onSaveInstanceState can read its scroll. Both OK and cancel clear
	 * showingTrackInfo. Id 3 is the indeterminate progress dialog; cancelling it cancels a running
	 * loader and removes the dialog so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Radio183798.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio183798.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Radio183798.this.infoLoadTask != null) {
							Radio183798.this.infoLoadTask.cancel(true);
							Radio183798.this.infoLoadTask = null;
							Radio183798.this.pendingInfoItem = null;
							Radio183798.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When share is visible, it is pinned to the action bar with its icon; otherwise the item
		// is removed.
		if (this.shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed starts now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancelling the loader and dropping the pending item stops info results from arriving for
	 * this instance; the service reference is dropped too.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.infoLoadTask != null) {
			this.infoLoadTask.cancel(true);
			this.infoLoadTask = null;
		}
		this.pendingInfoItem = null;
		this.audioService = null;
	}

	/**
	 * goto_current_track only toasts. Refresh saves the scroll position, then re-expands from
	 * resources. The repeat items need a list. Share prefers the service's now-playing text unless
	 * it is empty or the no_track string, adds the uri when shown, then falls back to the list's
	 * current track and finally to the colour label. The shuffle items report unhandled, so super
	 * also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				this.savePlaylistPosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				String listeningTo = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						listeningTo = this.getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (listeningTo.length() > 0) {
							listeningTo = listeningTo + " ";
						}
						listeningTo = listeningTo + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					listeningTo = this.describeTrack(this.playlist.getCurrentItem());
				}
				final String text = listeningTo.length() == 0
						? this.getString(R.string.listening_to, ColorHelper.getLabel(this, this.themeColorRes)) : listeningTo;
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved on every pause, so onCreate and refreshTrackList can scroll back
		// to it.
		this.savePlaylistPosition();
		this.retainingInstance = false;
	}

	/**
	 * Id 2 fills each section of the info view. Empty text hides the heading, rule and text of
	 * that section, and the description restores the scroll once layout has run. Id 3 starts the
	 * loader that fits the pending track. The loader's callback or a posted runnable later
	 * replaces the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					}
					else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio183798.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = this.pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri matches lastBadHtml skips the loader and shows empty
					// stream info.
					if (this.isNewBadHtml(item.uri)) {
						this.pendingInfoItem = item;
						final InfoLoader infoLoader = new InfoLoader(new Radio183798_DownloadListener(this, item));
						this.infoLoadTask = infoLoader;
						infoLoader.execute(new String[] { item.uri });
					}
					else {
						this.showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					this.pendingInfoItem = item;
					final TrackInfoCallback tagsReceiver = new Radio183798_TrackInfoCallback(this, item);
					// Asset tracks are opened from the app's assets, and other tracks are fetched
					// by uri; both report through the same tags callback.
					if (item.isAsset()) {
						final AssetInfoLoader assetLoader = new AssetInfoLoader(tagsReceiver);
						this.infoLoadTask = assetLoader;
						try {
							final String uri = item.uri;
							final String folder = this.playlist.folder;
							// With folder music and uri a.mp3 the asset path is music/a.mp3; a
							// null or empty folder leaves a.mp3.
							final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						}
						catch (IOException e) {
							// When the asset cannot be opened, the loader state is cleared and a
							// runnable posted to the handler takes over the info display.
							e.printStackTrace();
							this.infoLoadTask = null;
							this.pendingInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Radio183798_ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						final InfoFetcher infoFetcher = new InfoFetcher(tagsReceiver);
						this.infoLoadTask = infoFetcher;
						infoFetcher.execute(new String[] { item.uri });
					}
				}
			}
			else if (this.handler != null) {
				// With no pending track, a runnable reporting that no info could be read is posted
				// instead.
				this.handler.post(new Radio183798_UnableToGetTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type: 1 for ringtone, 2 for notification, 3 for alarm. Type
	 * 3 maps to RingtoneManager.TYPE_ALARM. grantResults can be empty when the
	 * request was interrupted, which counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pair is cleared after every result, granted, denied or for another code.
		this.pendingRequestType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Only expandable lists react. An EXPANDED status re-expands from resources, and SAVED reloads
	 * the file if it is under a day old; other statuses leave the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistStatus status = Radio183798_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before a configuration change retains state; onPause resets it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll is read from the live dialog view only while it is showing; otherwise the last
	 * stored value is saved. The other keys mirror those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player with the START action and player type 3 unless a bind exists or is in
	 * progress. Each receiver is created and registered only while its field is null, and onStop
	 * unregisters it and nulls the field, so starts and stops stay paired. The controls are
	 * refreshed last.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.playerConnected && !this.playerConnecting) {
			this.playerConnecting = true;
			final Intent intent = new Intent("con.tube.video.download.play.download.mp.down.audio.action.START", null, this, AudioService.class);
			intent.putExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");
			filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED");
			filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED");
			filter.addAction("con.tube.video.download.play.download.mp.down.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET");
			filter.addAction("con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding, which
		// would overlap the two writes.
		if (this.playlistExpandable && !Radio183798_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistFile();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.playerConnected || this.playerConnecting) {
			this.unbindService(this.playerConnection);
			this.playerConnected = false;
			this.playerConnecting = false;
		}
		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again; the play and pause
		// buttons stay cached.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls' colour unchanged. The foreground goes to
	 * applyThemeColor, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		if (backgroundColor != -1) {
			this.controlsBackgroundColor = backgroundColor;
			final LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		this.applyThemeColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"con.tube.video.download.play.download.mp.down.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"con.tube.video.download.play.download.mp.down.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. A loaded or expanded playlist arrives
	 * as the manager's static current playlist, not as an intent extra.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Stays true only when a service exists and either holds no list or holds this
			// screen's list, so a load never replaces playback that belongs to another screen.
			boolean updateService = true;
			String action = intent.getAction();
			if ("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Radio183798.this.audioService == null
						|| Radio183798.this.audioService.getPlaylist() != null && !Radio183798.this.audioService.getPlaylist().isSamePlaylist(Radio183798.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Radio183798.getRepeatMode();
				// The shuffle mode is read before the list is replaced, so the new list keeps the
				// mode of the list it replaces.
				final Playlist.ShuffleMode shuffleMode = Radio183798.this.getShuffleMode();
				final Playlist managerPlaylist = Radio183798_PlaylistManager.getCurrentPlaylist();
				// A null playlist means the manager holds none, and the broadcast is then ignored.
				if (managerPlaylist != null) {
					Radio183798.this.playlist = managerPlaylist;
					Radio183798.this.playlist.repeatMode = repeatMode;
					Radio183798.this.playlist.shuffleMode = shuffleMode;
					Radio183798.this.syncServicePlaylist(Radio183798.this.playlist);
					Radio183798.this.refreshTrackList();
					// Only a loaded list is saved back here; an expanded list was already saved by
					// the manager because expandPlaylist asks for saving after expanding.
					Radio183798.this.savePlaylistFile();
					if (updateService) {
						Radio183798.this.audioService.setPlaylist(Radio183798.this.playlist);
						Radio183798.this.audioService.playerType = 3;
					}
					Radio183798.showsSeekBar();
					Radio183798.showsElapsedTime();
					Radio183798.this.updatePlaybackUi();
					if (Radio183798.this.audioService != null && Radio183798.this.isPlayingThisPlaylist()
							&& Radio183798.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Radio183798.this.startBlinking();
					}
					Radio183798.autoPlayEnabled();
				}
			}
			else if ("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale file falls back to expanding from the resource arrays.
				Radio183798.this.expandPlaylist();
			}
			else if ("con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Radio183798.this.audioService == null
						|| Radio183798.this.audioService.getPlaylist() != null && !Radio183798.this.audioService.getPlaylist().isSamePlaylist(Radio183798.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Radio183798.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Radio183798.this.getShuffleMode();
				final Playlist managerPlaylist = Radio183798_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					Radio183798.this.playlist = managerPlaylist;
					Radio183798.this.playlist.repeatMode = repeatMode;
					Radio183798.this.playlist.shuffleMode = shuffleMode;
					Radio183798.this.syncServicePlaylist(Radio183798.this.playlist);
					Radio183798.this.refreshTrackList();
					if (updateService) {
						Radio183798.this.audioService.setPlaylist(Radio183798.this.playlist);
						Radio183798.this.audioService.playerType = 3;
					}
					Radio183798.autoPlayEnabled();
				}
				// The refresh animation stops even when the manager holds no playlist, so the menu
				// spinner cannot stay on forever.
				Radio183798.this.stopRefreshAnimation();
			}
			else if (!"con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
				// spinner.
				String status = intent.getStringExtra("con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Radio183798.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Radio183798.autoPlayEnabled();
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's list. State changes update
	 * the title, the play and pause buttons, the progress and the blinking, then redraw the rows.
	 * Position broadcasts move the time label and any seek bar. Now-playing text and error
	 * broadcasts set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (Radio183798.this.isPlayingThisPlaylist()) {
				if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(intentAction)) {
					String state = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.STATE");
					intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (Radio183798.this.audioService != null) {
								Radio183798.this.setTrackTitle(Radio183798.this.audioService.getNowPlayingText());
							}
							Radio183798.this.updatePlayPauseButtons(true);
							Radio183798.this.stopBlinking();
							if (Radio183798.this.seekBar != null) {
								Radio183798.this.seekBar.setProgress(0);
							}
							Radio183798.this.setTimeText("0:00");
							break;
						// On stop the title is blanked unless it already reads no_track.
						case Stopped:
							Radio183798.this.resetProgress();
							Radio183798.this.updatePlayPauseButtons(false);
							Radio183798.this.stopBlinking();
							if (Radio183798.this.statusText != null
									&& !Radio183798.this.statusText.equals(Radio183798.this.getString(R.string.no_track))) {
								Radio183798.this.setTrackTitle("");
							}
							break;
						case Playing:
							Radio183798.showsSeekBar();
							Radio183798.showsElapsedTime();
							// updatePlaybackUi restarts the once-a-second position updater, which
							// stopped while playback was paused or stopped.
							Radio183798.this.updatePlaybackUi();
							Radio183798.this.updatePlayPauseButtons(true);
							Radio183798.this.stopBlinking();
							break;
						case Paused:
							Radio183798.this.updatePlayPauseButtons(false);
							Radio183798.this.startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = Radio183798.this.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("con.tube.video.download.play.download.mp.down.broadcast.POSITION_CHANGED".equals(intentAction)) {
					if (Radio183798.this.seekBar != null) {
						int position = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
						Radio183798.this.seekBar.setProgress(position);
						Radio183798.this.setTimeText(Radio183798.formatTime(position));
					}
					else {
						Radio183798.showsElapsedTime();
						int position = intent.getIntExtra("con.tube.video.download.play.download.mp.down.extra.SEEK_POSITION", 0);
						Radio183798.this.setTimeText(Radio183798.formatTime(position));
					}
				}
				else if ("con.tube.video.download.play.download.mp.down.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
					Radio183798.showsNowPlayingText();
					String nowPlaying = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text is blanked while the service is
					// stopped, unless the title already shows no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (Radio183798.this.audioService != null && Radio183798.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& Radio183798.this.statusText != null
								&& !Radio183798.this.statusText.equals(Radio183798.this.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					else {
						nowPlaying = Radio183798.this.getString(R.string.no_track);
					}
					Radio183798.this.setTrackTitle(nowPlaying);
				}
				else if (!"con.tube.video.download.play.download.mp.down.broadcast.TRACK_CHANGED".equals(intentAction)
						&& "con.tube.video.download.play.download.mp.down.broadcast.ERROR".equals(intentAction)) {
					String errorMessage = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Radio183798.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Walks the playlist in the background and brings each track's cache entry in line with the
	 * disk and with playback. It works through its activity field and returns whether anything
	 * changed. The loop checks isCancelled on each track, so cancelling in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio183798 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				final boolean keepCached = CachePolicy.isCachingAllowed();
				final boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					final boolean sameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, matches is never used, because both
					// later tests require sameAs.
					final AudioItem current = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							final String uri = track.uri;
							final boolean matches = track.isSameAs(current);
							if (this.activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// An entry marked cached is marked not downloaded when caching is
								// disallowed or its file is gone; with caching disallowed it is
								// marked even if the file exists.
								if (cacheItem.cached && !(keepCached && this.activity.isCachedFileOnDisk(uri))) {
									this.activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued cacheable track that is not a
								// live stream starts downloading without auto-play.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										this.activity.audioCacheService.download(track.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// PAUSED while paused, and keeps its state when stopped.
							if (sameAs && matches) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the disk check runs, because there is no current item
					// to compare.
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							final String uri = track.uri;
							if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).cached
									&& !(keepCached && this.activity.isCachedFileOnDisk(uri))) {
								this.activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean changed = (Boolean) o;
			// The rows are redrawn only for an uncancelled pass that changed something.
			if (!this.isCancelled() && changed && this.activity.trackList != null) {
				final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
