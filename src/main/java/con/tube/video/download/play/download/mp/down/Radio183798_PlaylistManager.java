/*
 * Loads a named playlist file, expands the shared current playlist with tracks from string-array
 * resources, or saves it to a file, and reports each outcome as a broadcast. Cancel requests are
 * handled at once in onStartCommand; load, expand and save requests run one at a time in
 * onHandleIntent on the service's worker thread. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save read it, so expand fails until a list
 * has been loaded or set. Every status change goes through setStatus, which also writes it to
 * shared preferences so other components can poll it through getStatus and the is* helpers.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/** This IntentService receives requests to load, expand or save playlists and broadcasts the result. */
public class Radio183798_PlaylistManager extends IntentService
{
  /**
   * Resource ids of four string arrays that ACTION_EXPAND reads and passes together to the
   * expander; a missing extra reads as 0.
   */
  static public final String EXTRA_FILES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILES_RES_ID";
  static public final String EXTRA_TITLES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TITLES_RES_ID";
  static public final String EXTRA_DESCRIPTIONS_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static public final String EXTRA_TRACK_TYPES_RES_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Playlist id put into EXPANDED and error broadcasts for expand requests.
   */
  static public final String EXTRA_PLAYLIST_ID = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * File name used by load and save requests and echoed back in the resulting broadcasts.
   */
  static public final String EXTRA_FILENAME = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.FILENAME";
  /**
   * Largest accepted age of a loaded file in milliseconds; loadPlaylist skips the age check when
   * this is 0 or less.
   */
  static public final String EXTRA_MAX_AGE_MILLISECS = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Holds PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts so receivers can tell failure
   * causes apart.
   */
  static public final String EXTRA_STATUS = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.STATUS";

  /**
   * When true and the file name is not empty, the expanded playlist is saved under that name right
   * after expanding.
   */
  static public final String EXTRA_SAVE_AFTER_EXPANDING = "con.tube.video.download.play.download.mp.down.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Action to perform: load a specific playlist. */
  static public final String ACTION_LOAD = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.action.LOAD";
  /** Action to perform: expand the current {@link Playlist} with the tracks from resource arrays. */
  static public final String ACTION_EXPAND = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.action.EXPAND";
  /** Action to perform: save the current {@link Playlist} to a file. */
  static public final String ACTION_SAVE = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.action.SAVE";
  /** Action to perform: cancel expanding/loading/saving. */
  static public final String ACTION_CANCEL = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.action.CANCEL";

  /**
   * Result actions; each is sent with CATEGORY_DEFAULT, and a receiver must filter on these to
   * hear results.
   */
  static public final String BROADCAST_PLAYLIST_LOADED = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static public final String BROADCAST_PLAYLIST_NOT_LOADED = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static public final String BROADCAST_PLAYLIST_EXPANDED = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static public final String BROADCAST_PLAYLIST_SAVED = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static public final String BROADCAST_ERROR = "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager.broadcast.ERROR";

  /**
   * Static, so it outlives one service instance and is shared with the rest of the app through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy cancel these on the main thread while
   * onHandleIntent may be using them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile loader;
  /** Current status; setStatus() also stores it in the shared preferences. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel request and never cleared here, so once set the current instance treats
   * later load and expand requests as cancelled.
   */
  private volatile boolean cancelled = false;

  public Radio183798_PlaylistManager()
  {
    // Name given to the worker thread that runs onHandleIntent.
    super( "Radio183798_PlaylistManager" );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is left running.
    if ( this.status != PlaylistStatus.SAVING && this.loader != null && ( this.loader.isRunning() || this.loader.isPending() ) )
      this.loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
    // Stop the expander.
    if ( this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) )
      this.expander.cancel();
    super.onDestroy();
  }

  /** We'll fetch the action to perform from the intent, perform it, and broadcast
   *  the result (a PLAYLIST_XXX broadcast string).
   */
  @Override
  protected void onHandleIntent( Intent intent )
  {
    // A null intent is ignored; no status is set and nothing is broadcast.
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ACTION_LOAD.equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );
        String playlistName;
        long maxAgeMillisecs;
        playlistName = intent.getStringExtra( EXTRA_FILENAME );
        // DateUtils.DAY_IN_MILLIS is 86400000, so a file up to one day old is accepted by default.
        maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS ); // default 24h.
        Playlist loadedList = null;
        if ( playlistName != null && !"".equals(playlistName) )
        {
          loadedList = loadPlaylist( playlistName, maxAgeMillisecs );
          // If cancelled, return.
          if ( cancelled || (this.loader != null && this.loader.isCancelled() ) || (expander != null && expander.isCancelled() ) )
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( playlistName, null );
            return;
          }
        }
        else
        {
          // A missing or empty name is reported as ERROR_LOADING without touching storage.
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( playlistName, null );
          return;
        }
        // A null result covers STALE, NOT_FOUND and ERROR_LOADING, as well as a loader error where
        // the status stays LOADING; the NOT_LOADED broadcast carries whichever status loadPlaylist
        // left.
        if ( loadedList != null )
        {
          // Send broadcast informing about what we read.
          if ( loadedList != null )
          {
            Intent broadcast = new Intent();
            broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            // Replaced before sending, so a receiver that calls getCurrentPlaylist on this
            // broadcast sees the new list.
            currentPlaylist = loadedList;
            broadcast.putExtra( EXTRA_FILENAME, playlistName );
            sendBroadcast( broadcast );
          }
        }
        else
        {
          // Send broadcast informing about what we read, specifying the status in the Intent.
          Intent broadcast = new Intent();
          broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
          broadcast.addCategory( Intent.CATEGORY_DEFAULT );
          broadcast.putExtra( EXTRA_STATUS, status.name() );
          broadcast.putExtra( EXTRA_FILENAME, playlistName );
          sendBroadcast( broadcast );
        }
      }
      else if ( ACTION_EXPAND.equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );
        String playlistId;
        int filesId;
        int titlesId;
        int descriptionsId;
        int trackTypesId;
        String playlistName;
        boolean saveAfterExpand = false;
        Playlist playlist = null;
        // Expanding always starts from the current playlist; with none, an error is sent that
        // carries neither a name nor an id.
        if ( currentPlaylist != null )
          playlistId = currentPlaylist.id;
        else // strange..., this really shouldn't happen.
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }
        Resources resources = null;
        // Get parameters from the Intent.
        filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
        titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
        descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
        trackTypesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
        playlistName = intent.getStringExtra( EXTRA_FILENAME );
        // A null name passes this test; savePlaylist later rejects it with ERROR_SAVING.
        if ( !"".equals( playlistName ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) )
          saveAfterExpand = true;
        // Don't bother with expanding if we're canceled.
        if ( this.cancelled )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistId );
          return;
        }
        else
        {
          if ( currentPlaylist != null )
            resources = getResources();
          if ( resources != null )
          {
            // Stored in the field before use so that a cancel arriving during expand() can reach
            // it; it starts from the current list's id and title.
            Playlist.PlaylistExpander e = this.expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
            if ( e != null )
            {
              String[] files         = resources.getStringArray( filesId );
              String[] titles        = resources.getStringArray( titlesId );
              String[] descriptions  = resources.getStringArray( descriptionsId );
              String[] trackTypes    = resources.getStringArray( trackTypesId );
              // Copy the metadata of the current playlist.
              e.description = currentPlaylist.description;
              e.link        = currentPlaylist.link;
              e.author      = currentPlaylist.author;
              e.imageUrl    = currentPlaylist.imageUrl;
              playlist     = e.expand( files, titles, descriptions, trackTypes ).build();
            }
          }
        }

        // Tested before the result, so a cancelled expander reports CANCELLED_EXPANDING even if
        // build() returned a playlist.
        if ( this.expander != null && this.expander.isCancelled() )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistId );
        }
        else if ( playlist != null )
        {
          setStatus( PlaylistStatus.EXPANDED );
          // Send broadcast informing about the expanded playlist.
          if ( playlist != null )
          {
            Intent broadcast = new Intent();
            broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            // The expanded list becomes the current one before the broadcast, as in the load
            // branch.
            currentPlaylist = playlist;
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            sendBroadcast( broadcast );
          }
          // Runs after the EXPANDED broadcast; savePlaylist sends its own SAVED or error broadcast
          // and moves the status on from EXPANDED.
          if ( saveAfterExpand )
            savePlaylist( playlist, playlistName );
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistId );
        }
      }
      else if ( ACTION_SAVE.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        String playlistName;
        playlistName = intent.getStringExtra( EXTRA_FILENAME );
        // Saves whatever is current; a null current playlist or empty name ends in ERROR_SAVING.
        savePlaylist( currentPlaylist, playlistName );
      }
      else if ( ACTION_CANCEL.equals( action ) )
      {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /** Handles a cancel request right away, then passes the intent on to the queue. */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ACTION_CANCEL.equals( action ) )
      {
        // Runs on the main thread before the intent is queued, so the flag and cancel marks reach
        // work that is running now. stopSelf() leads to onDestroy, which repeats the cancel for
        // anything still pending.
        this.cancelled = true;
        if ( this.loader != null )
          this.loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        if ( this.expander != null )
          this.expander.cancel();
        stopSelf();
      }
    }
    // Cancel intents are passed on too, so they are also queued and later ignored by
    // onHandleIntent.
    return super.onStartCommand( intent, flags, startId );
  }

  /** Loads the playlist. Don't run on the main thread. */
  private Playlist loadPlaylist( String playlistName, long maxAgeMillisecs )
  {
    Playlist loadedPlaylist = null;
    // Kept in the field so onStartCommand and onDestroy can mark it CANCELLED during load().
    Playlist.PlaylistFile l = this.loader = new Playlist.PlaylistFile();
    if ( l != null )
    {
      try
      {
        // Taken before loading, so the age is measured from when the request began, not from when
        // reading ended.
        final long startTime = System.currentTimeMillis();
        l.load( this, playlistName );
        // The status is left unchanged here. The caller reads isCancelled() as a cancel.
        if ( l.isCancelled() || l.hasError() )
          return loadedPlaylist;
        // With maxAge 86400000 and a file dated 90000000 ms before startTime, age is 90000000,
        // above the limit, so the status becomes STALE and null is returned; a timestamp after
        // startTime gives a negative age and is also STALE.
        long age = startTime - l.timestamp;
        if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) // file too old or dated in the future.
        {
          setStatus( PlaylistStatus.STALE );
        }
        else
        {
          // Only a fresh file is turned into a Playlist; a stale one still costs a full read.
          loadedPlaylist = l.toPlaylist( this );
          setStatus( PlaylistStatus.FRESH );
        }
      }
      catch ( FileNotFoundException e )
      {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return loadedPlaylist;
  }

  /** Get status from Prefs. */
  static PlaylistStatus getStatus( ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Same preferences name and "STATUS" key as setStatus; mode 0 is MODE_PRIVATE.
    SharedPreferences prefs = context.getSharedPreferences( "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager", 0 );
    if ( prefs != null )
    {
      if ( prefs.contains( "STATUS" ) )
      {
        String statusStr = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a
        // PlaylistStatus constant name.
        status = PlaylistStatus.valueOf( statusStr );
      }
    }
    return status;
  }

  /** Get status from Prefs and return true if returned status == {@link PlaylistStatus#EXPANDING}. */
  static boolean isExpanding( ContextWrapper context )
  {
    // Reads the stored status, not an instance field, so callers need no reference to the running
    // service.
    return getStatus( context ) == PlaylistStatus.EXPANDING;
  }

  /** Get status from Prefs and return true if returned status == {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}. */
  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    final PlaylistStatus status = getStatus( context );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /** Get status from Prefs and return true if returned status == {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}. */
  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    final PlaylistStatus status = getStatus( context );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /** Saves the playlist to a file for the app to later read in again.
   *  Don't run on the main thread. */
  private void savePlaylist( Playlist playlist, String playlistName )
  {
    // A null playlist or a null or empty name fails before any file is opened.
    if ( playlist == null || playlistName == null || "".equals(playlistName) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( playlistName, null );
      return;
    }
    setStatus( PlaylistStatus.SAVING );
    // Reuses the loader field for writing; onDestroy's SAVING check relies on this to leave the
    // write running.
    loader = new Playlist.PlaylistFile( playlist );
    if ( loader == null )
      return;
    try
    {
      // The SAVED broadcast is sent only when save() returns without an IOException.
      loader.save( this, playlistName );
      setStatus( PlaylistStatus.SAVED );
      Intent intent = new Intent();
      intent.setAction( BROADCAST_PLAYLIST_SAVED );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_FILENAME, playlistName );
      sendBroadcast( intent );
    }
    catch ( IOException e )
    {
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( playlistName, null );
    }
  }

  /** Set status and store it in Prefs. */
  private void setStatus( PlaylistStatus newStatus )
  {
    // The in-memory copy is what broadcastError reports; the stored copy is what getStatus reads.
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences( "con.tube.video.download.play.download.mp.down.Radio183798.PlaylistManager", 0 );
    if ( prefs != null )
    {
      SharedPreferences.Editor e = prefs.edit();
      if ( e != null )
      {
        e.putString( "STATUS", newStatus.name() );
        // commit() writes synchronously, so a getStatus call made right after sees the new value;
        // this runs on the worker thread.
        e.commit();
      }
    }
  }

  /**
   * Every error broadcast carries the current status; the name and id extras are added only when
   * non-null, so receivers must allow for their absence.
   */
  private void broadcastError( String playlistName, String playlistId )
  {
    Intent broadcast = new Intent();
    broadcast.setAction( BROADCAST_ERROR );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    broadcast.putExtra( EXTRA_STATUS, status.name() );
    if ( playlistName != null )     broadcast.putExtra( EXTRA_FILENAME, playlistName );
    if ( playlistId != null )       broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    sendBroadcast( broadcast );
  }

  /**
   * Used by other components to get the list announced in LOADED and EXPANDED broadcasts; null
   * until a load or expand succeeds or a list is set.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Lets other code replace the list that expand and save work on.
   */
  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist;
  }

}
