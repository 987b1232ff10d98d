/*
 * Keeps a map of audio cache entries keyed by source URL, forwards the BackgroundWorker calls to
 * it, and drives three other services by intents: a loader that reads a map from a named file, a
 * saver that writes one, and a downloader that fetches audio files. Their results come back as
 * broadcasts. Three inner receivers, registered in onCreate, catch them, update the loading,
 * saving, pending and loaded file names, and re-send the outcome under AudioCache action names. A
 * request to switch files saves the current map first and leaves the new name in pendingFile; the
 * saver receiver then starts the load. onDestroy unregisters the receivers, saves the loaded map
 * under its file name and drops the map.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements BackgroundWorker
{
  /**
   * Handles results from AudioCacheLoader. Each branch acts only when the broadcast names the file
   * in loadingFile, so a result for an earlier or foreign request changes nothing.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("con.tube.video.download.play.download.mp.down.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFile)))
        {
          AudioCacheService.this.loadedFile = fileName;
          // The parcelled map replaces the current one, so a listener is attached to it below in
          // the same way onCreate does for the first map. Without that, state changes of the
          // loaded map would produce neither STATUS_CHANGE broadcasts nor calls to the outer
          // listener.
          AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("con.tube.video.download.play.download.mp.down.extra.AUDIO_CACHE");
          // If the file just loaded was also the pending one, clearing pendingFile stops the saver
          // receiver from loading it a second time.
          if (fileName.equals(AudioCacheService.this.pendingFile)) {
            AudioCacheService.this.pendingFile = "";
          }
          AudioCacheService.this.cache.setListener(new BackgroundWorker.CacheListener()
          {
            @Override
            public final void onStateChanged(String url, CacheItem.CacheState state)
            {
              AudioCacheService.this.broadcastStatus(url, state);
              if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStateChanged(url, state);
              }
            }
          });
          Intent broadcast = new Intent();
          broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME", fileName);
          AudioCacheService.this.sendBroadcast(broadcast);
          // Clearing loadingFile matters because loadCache refuses a name equal to loadingFile;
          // left set, the same file could never be loaded again.
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFile = "";
        }
      }
      else if ("con.tube.video.download.play.download.mp.down.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFile)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFile = "";
        }
      }
      else if ("con.tube.video.download.play.download.mp.down.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFile)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loading = false;
          AudioCacheService.this.loadingFile = "";
        }
      }
    }
  }
  
  /**
   * Handles results from AudioCacheSaver for the file in savingFile. SAVED, CANCELLED and ERROR
   * all clear the saving state and then start loading any pending file, so a switch requested
   * through requestCache goes ahead even when the save did not succeed.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("con.tube.video.download.play.download.mp.down.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFile)))
        {
          Intent broadcast = new Intent();
          broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME", fileName);
          AudioCacheService.this.sendBroadcast(broadcast);
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFile = "";
          if ((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0))
          {
            // loadCache records the name in loadingFile before pendingFile is emptied here, so the
            // loader receiver can still match the result.
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
            AudioCacheService.this.pendingFile = "";
          }
        }
      }
      else if ("con.tube.video.download.play.download.mp.down.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFile)))
        {
          AudioCacheService.this.broadcastCancelled(fileName);
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFile = "";
          if ((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
            AudioCacheService.this.pendingFile = "";
          }
        }
      }
      else if ("con.tube.video.download.play.download.mp.down.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFile)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.saving = false;
          AudioCacheService.this.savingFile = "";
          if ((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0))
          {
            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
            AudioCacheService.this.pendingFile = "";
          }
        }
      }
    }
  }
  
  /**
   * Turns downloader events, keyed by the source URL in FROM_URI, into entry states. Events for
   * URLs that are empty or not entries of the current map are ignored, so downloads started by
   * other code leave this cache untouched.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String url;
      String text;
      if ("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        url = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (AudioCacheService.this.cache.contains(url)))
        {
          text = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH");
          AudioCacheService.this.cache.setState(url, CacheItem.CacheState.DOWNLOADING);
          Intent broadcast = new Intent();
          broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", url);
          broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH", text);
          AudioCacheService.this.sendBroadcast(broadcast);
        }
      }
      else if ("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String downloadedUrl = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI");
        if ((downloadedUrl != null) && (downloadedUrl.length() > 0) && (AudioCacheService.this.cache.contains(downloadedUrl)))
        {
          String path = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH");
          // The downloaded flag and the DOWNLOADED state are set together. The AUTOPLAY flag is
          // passed on unchanged and defaults to false when the downloader omits it.
          AudioCacheService.this.cache.setDownloaded(downloadedUrl, true);
          AudioCacheService.this.cache.setState(downloadedUrl, CacheItem.CacheState.DOWNLOADED);
          boolean autoPlay = intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false);
          Intent broadcast = new Intent();
          broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.DOWNLOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", downloadedUrl);
          broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH", path);
          broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", autoPlay);
          AudioCacheService.this.sendBroadcast(broadcast);
        }
      }
      else if ("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String cancelledUrl = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI");
        if ((cancelledUrl != null) && (cancelledUrl.length() > 0) && (AudioCacheService.this.cache.contains(cancelledUrl)))
        {
          // A cancelled download only changes the entry state; no AudioCache broadcast is sent
          // from this branch.
          AudioCacheService.this.cache.setState(cancelledUrl, CacheItem.CacheState.CANCELLED);
        }
      }
      else if ("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.ERROR".equals(action))
      {
        url = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI");
        if ((url != null) && (url.length() > 0) && (AudioCacheService.this.cache.contains(url)))
        {
          AudioCacheService.this.cache.setState(url, CacheItem.CacheState.ERROR);
          text = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE");
          // A message from the downloader goes out in ERROR_MESSAGE with the URL in FILE, as a
          // delete error does. Without one, broadcastError sends the same action with an empty FILE.
          if ((text != null) && (text.length() > 0))
          {
            Intent broadcast = new Intent();
            broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE", text);
            broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FILE", url);
            AudioCacheService.this.sendBroadcast(broadcast);
            return;
          }
          AudioCacheService.this.broadcastError();
          return;
        }
      }
    }
  }
  
  
  /**
   * Outer listener set through setListener; it is called after each STATUS_CHANGE broadcast and
   * may be null.
   */
  private CacheListener listener;
  private final Handler handler = new Handler();
  /**
   * Name of the file the current map was loaded from; it stays empty until a load succeeds.
   * requestCache uses it to decide between saving first and loading straight away, and onDestroy
   * saves the map under it.
   */
  private String loadedFile = "";
  /**
   * Name handed to the loader and not yet answered, or empty. It is null until onCreate sets it,
   * and loadCache compares against it.
   */
  private String loadingFile;
  private boolean loading;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * File queued by requestCache while the current map is being saved; the saver receiver loads it
   * and then empties it.
   */
  private String pendingFile = "";
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Current map. A successful load replaces it and onDestroy sets it to null, which is why the
   * delegating methods below check for null first.
   */
  private BackgroundWorker cache = new AudioCacheMap();
  /**
   * Name handed to the saver and not yet answered, or empty; startSaving skips a name equal to it.
   */
  private String savingFile;
  private boolean saving;
  private AudioCacheSaverReceiver saverReceiver;
  
  /**
   * From API 33 the receiver is registered as not exported, which Android requires of apps
   * targeting API 34 for receivers of non-system broadcasts. Older platforms lack the
   * three-argument overload, so the plain call is used there.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  /**
   * Sends the whole map, parcelled, to the saver service together with the target file name. Empty
   * or null names are ignored, as is a second request for a name that is already being saved.
   * savingFile is the value the saver receiver matches results against.
   */
  private void startSaving(String fileName) {
    if ((fileName != null) && (fileName.length() > 0))
    {
      
      if ((cache != null) && (!fileName.equals(savingFile))) {
        
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME", fileName);
        saving = true;
        savingFile = fileName;
        startService(intent);
      }
    }
  }


  /**
   * Like the other BackgroundWorker methods that follow, this forwards to the current map and
   * returns a neutral value when the map is null after onDestroy, here CacheItem.empty().
   */
  @Override
  public final CacheItem getItem(String url)
  {
    if (cache != null) {
      return cache.getItem(url);
    }
    return CacheItem.empty();
  }

  @Override
  public final String getCacheDirPath()
  {
    if (cache != null) {
      return cache.getCacheDirPath();
    }
    return "";
  }



  @Override
  public final void setListener(CacheListener cacheListener)
  {
    listener = cacheListener;
  }

  @Override
  public final void setProgress(String url, int progress)
  {
    if (cache != null) {
      cache.setProgress(url, progress);
    }
  }

  @Override
  public final void setProgress(String url, int progress, CacheItem.CacheState state)
  {
    if (cache != null) {
      cache.setProgress(url, progress, state);
    }
  }

  @Override
  public final void setState(String url, CacheItem.CacheState state)
  {
    if (cache != null) {
      cache.setState(url, state);
    }
  }



  @Override
  public final void setPath(String url, String path)
  {
    if (cache != null) {
      cache.setPath(url, path);
    }
  }

  @Override
  public final void setDownloaded(String url, boolean isDownload)
  {
    if (cache != null) {
      cache.setDownloaded(url, isDownload);
    }
  }

  /**
   * Returns true in two cases: the entry is cached and its file exists, so ALREADY_IN_CACHE is
   * sent and no download starts; or a download was handed to FileDownloader. It returns false for
   * a null or empty URL, a null map, or when CachePolicy forbids caching.
   */
  public final boolean download(final String url, boolean overwrite, boolean autoPlay)
  {
    if ((cache != null) && (url != null) && (url.length() > 0))
    {
      // overwrite skips this shortcut. A cached entry whose file is gone from disk also falls
      // through to a fresh download.
      if ((!overwrite) && (cache.isCached(url)))
      {
        String path = cache.getFilePath(url);
        if (new java.io.File(path).exists())
        {
          cache.setState(url, CacheItem.CacheState.READY);
          
          Intent intent = new Intent();
          intent.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", url);
          intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH", path);
          intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", autoPlay);
          sendBroadcast(intent);
          return true;
        }
      }
      if (CachePolicy.isCachingAllowed())
      {
        cache.setState(url, CacheItem.CacheState.QUEUED);
        // The cache directory is created so the downloader has somewhere to write; the result of
        // mkdirs is not checked.
        new java.io.File(cache.getCacheDirPath()).mkdirs();
        String tempPath = cache.createTempPath(url);
        // The temporary path is stored on the entry first, so the getFilePath call below reads
        // back the path just set as TO_PATH.
        cache.setPath(url, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", url);
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", autoPlay);
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("con.tube.video.download.play.download.mp.down.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        return true;
      }
    }
    return false;
  }

  /**
   * Sends CANCELLED with the file name of a cancelled load or save.
   */
  final void broadcastCancelled(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME", fileName);
    sendBroadcast(intent);
  }

  /**
   * Generic error broadcast carrying an empty FILE and no ERROR_MESSAGE. It is used when no
   * message is at hand: failed loads and saves, and downloader errors without text.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * STATUS holds the enum constant name, for example "DOWNLOADED", so a receiver can turn it back
   * into a CacheState with valueOf.
   */
  final void broadcastStatus(String url, CacheItem.CacheState state)
  {
    Intent intent = new Intent();
    intent.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.STATUS", state.name());
    intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FILE", url);
    sendBroadcast(intent);
  }

  @Override
  public final boolean contains(String url)
  {
    if (cache != null) {
      return cache.contains(url);
    }
    return false;
  }

  @Override
  public final boolean isCached(String url)
  {
    if (cache != null) {
      return cache.isCached(url);
    }
    return false;
  }

  @Override
  public final CacheItem.CacheState getState(String url)
  {
    if (cache != null) {
      return cache.getState(url);
    }
    return CacheItem.CacheState.NONE;
  }

  @Override
  public final String getFilePath(String url)
  {
    if (cache != null) {
      return cache.getFilePath(url);
    }
    return "";
  }

  @Override
  public final String getFileName(String url)
  {
    if (cache != null) {
      return cache.getFileName(url);
    }
    return "";
  }

  @Override
  public final String createTempPath(String url)
  {
    if (cache != null) {
      return cache.createTempPath(url);
    }
    return "";
  }

  /**
   * Starts the loader for a file unless the name is empty or that same name is already loading.
   * loadedFile is not consulted, so the file already loaded can be read again. The flags are set
   * before startService, and the result arrives later through the loader receiver.
   */
  final void loadCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0)) {
      if ((cache != null) && (!fileName.equals(loadingFile)))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME", fileName);
        loading = true;
        loadingFile = fileName;
        startService(intent);
        if (fileName.equals(pendingFile)) {
          pendingFile = "";
        }
      }
    }
  }

  /**
   * Each bind returns a ServiceBinder wrapping this service. onUnbind returns true so that the
   * system calls onRebind when clients bind again.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  /**
   * The static cache directory is set under the app's files directory before any download or load
   * uses it. Because the field is static, every AudioCacheMap shares the value.
   */
  @Override
  public void onCreate()
  {
    AudioCacheMap.cacheDir = new File(getFilesDir(), "audio_cache").getAbsolutePath();
    // A missing map or the EMPTY map is replaced with a fresh one before the listener is attached.
    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
      cache = new AudioCacheMap();
    }
    // State changes become STATUS_CHANGE broadcasts and are then passed to the outer listener, if
    // one is set.
    cache.setListener(new CacheListener()
    {
      @Override
      public final void onStateChanged(String url, CacheItem.CacheState state)
      {
        AudioCacheService.this.broadcastStatus(url, state);
        if (AudioCacheService.this.listener != null) {
          AudioCacheService.this.listener.onStateChanged(url, state);
        }
      }
    });
    IntentFilter downloaderFilter;
    // Each filter accepts the three or four result actions of one helper service with
    // CATEGORY_DEFAULT. The loading and saving flags are reset at registration so that no earlier
    // request blocks a new one.
    if (downloaderReceiver == null)
    {
      downloaderFilter = new IntentFilter("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("con.tube.video.download.play.download.mp.down.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    if (saverReceiver == null)
    {
      IntentFilter saverFilter = new IntentFilter("con.tube.video.download.play.download.mp.down.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("con.tube.video.download.play.download.mp.down.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("con.tube.video.download.play.download.mp.down.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        registerAppReceiver(saverReceiver, saverFilter);
        saving = false;
        savingFile = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter loaderFilter = new IntentFilter("con.tube.video.download.play.download.mp.down.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("con.tube.video.download.play.download.mp.down.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("con.tube.video.download.play.download.mp.down.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        registerAppReceiver(loaderReceiver, loaderFilter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * Receivers are unregistered first, so any result still on its way is dropped. The current map
   * is then saved under loadedFile, which does nothing if no file was ever loaded. Finally the
   * listener is detached and the map set to null, so later calls get neutral values.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if (loaderReceiver != null)
    {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    startSaving(loadedFile);
    if (cache != null) {
      cache.setListener(null);
    }
    cache = null;
  }

  /**
   * Dispatches on the intent action. START only starts the service, and SET_ITEM is accepted
   * without effect. SAVE_CACHE and LOAD_CACHE fall back to a fixed default file name when FILENAME
   * is missing or empty. The return value 2 is START_NOT_STICKY, so the system does not restart
   * the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String str = intent.getAction();
    if (!str.equals("con.tube.video.download.play.download.mp.down.AudioCache.action.START")) {
      if (str.equals("con.tube.video.download.play.download.mp.down.AudioCache.action.SAVE_CACHE"))
      {
        str = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        if ((str == null) || (str.length() == 0)) {
          str = "con.tube.video.download.play.download.mp.down_cache.dat";
        }
        startSaving(str);
      } else if (str.equals("con.tube.video.download.play.download.mp.down.AudioCache.action.LOAD_CACHE")) {
        str = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FILENAME");
        if ((str == null) || (str.length() == 0)) {
          str = "con.tube.video.download.play.download.mp.down_cache.dat";
        }
        loadCache(str);
      } else if (str.equals("con.tube.video.download.play.download.mp.down.AudioCache.action.SET_ITEM")) {
        // accepted, but nothing is done for this action
      } else if (str.equals("con.tube.video.download.play.download.mp.down.AudioCache.action.DOWNLOAD")) {
        download(intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI"), intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.extra.OVERWRITE", false), intent.getBooleanExtra("con.tube.video.download.play.download.mp.down.extra.AUTOPLAY", false));
      } else if (str.equals("con.tube.video.download.play.download.mp.down.AudioCache.action.DELETE")) {
        deleteCachedFile(intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI"));
      }
    }
    return 2;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  /**
   * Acts only on cached entries when CachePolicy allows caching. It returns true when a delete
   * task was started, when the file was already missing (the entry is reset to READY and not
   * downloaded), and when the stored path is empty (nothing changes). Otherwise it returns false.
   */
  public final boolean deleteCachedFile(final String url)
  {
    if ((cache != null) && (url != null) && (url.length() > 0))
    {
      if ((CachePolicy.isCachingAllowed()) && (cache.isCached(url)))
      {
        final String path = cache.getFilePath(url);
        if ((path != null) && (path.length() > 0))
        {
            if (new java.io.File(path).exists())
            {
                   // The deletion runs in FileDeleteTask, and its callback reports back. On
                   // success the entry is reset and DELETED is sent. On failure an ERROR broadcast
                   // carries a localised message naming the path, with the URL in FILE.
                   new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                    @Override
                    public final void onDeleted(boolean deleted)
                    {
                      if (deleted)
                      {
                        AudioCacheService.this.setDownloaded(url, false);
                        AudioCacheService.this.setState(url, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.DELETED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", url);
                        broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.TO_PATH", path);
                        AudioCacheService.this.sendBroadcast(broadcast);
                        return;
                      }
                      String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { path });
                      Intent broadcast = new Intent();
                      broadcast.setAction("con.tube.video.download.play.download.mp.down.AudioCache.broadcast.ERROR");
                      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                      broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.ERROR_MESSAGE", message);
                      broadcast.putExtra("con.tube.video.download.play.download.mp.down.extra.FILE", url);
                      AudioCacheService.this.sendBroadcast(broadcast);
                    }
                  }).execute(new String[] { path });
              return true;
            }
          cache.setDownloaded(url, false);
          cache.setState(url, CacheItem.CacheState.READY);
          return true;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Only a DOWNLOADING entry gets a CANCEL request sent to FileDownloader; QUEUED and every other
   * state are left alone. The outcome comes back as a CANCELLED broadcast, which the downloader
   * receiver turns into the CANCELLED state.
   */
  public final void cancelDownload(String url)
  {
    if ((cache != null) && (url != null) && (url.length() > 0))
    {
      CacheItem.CacheState state = cache.getState(url);
      if (state != CacheItem.CacheState.QUEUED)
      {
        if (state == CacheItem.CacheState.DOWNLOADING)
        {
          Intent intent = new Intent("con.tube.video.download.play.download.mp.down.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
          intent.putExtra("con.tube.video.download.play.download.mp.down.extra.FROM_URI", url);
          startService(intent);
        }
      }
    }
  }

  /**
   * Switches the cache file. With nothing loaded, the file loads at once. For the file already
   * loaded, any pending request is dropped. Otherwise the current map is saved first. For example,
   * with "a.dat" loaded, a request for "b.dat" sets pendingFile to "b.dat" and saves "a.dat". The
   * saver receiver then loads "b.dat", and the loader receiver makes it loadedFile.
   */
  public final void requestCache(String fileName)
  {
    if (fileName.length() > 0) {
      if ((loadedFile != null) && (loadedFile.length() != 0))
      {
        if (fileName.equals(loadedFile) == false)
        {
          // save the current cache first; the requested one is loaded once saving ends
          pendingFile = fileName;
          startSaving(loadedFile);
        }
        else
        {
          pendingFile = "";
        }
      }
      else {
        loadCache(fileName);
      }
    }
  }
}
