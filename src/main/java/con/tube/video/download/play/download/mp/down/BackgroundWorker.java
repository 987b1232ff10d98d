/*
 * Per-url cache contract. Every value is keyed by url, a single CacheListener set with setListener
 * hears state changes, and getItem and getFilePath never return null for unknown urls.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * The audio cache store: an entry per url with its state, file path and progress. AudioCacheMap holds
 * the entries; AudioCacheService fronts them for its clients.
 */
public interface BackgroundWorker {

    /** Told of every state change of an entry. */
    interface CacheListener {
        void onStateChanged(String url, CacheItem.CacheState state);
    }

    /** The entry of url, or an empty item; never null. */
    CacheItem getItem(String url);

    /** Absolute path of the directory that holds the cached files. */
    String getCacheDirPath();

    /**
     * In AudioCacheMap a later call replaces the earlier listener, and null stops the
     * notifications.
     */
    void setListener(CacheListener listener);

    /**
     * Unlike the three-argument form, in AudioCacheMap this leaves the state alone and tells no
     * listener.
     */
    void setProgress(String url, int progress);

    void setProgress(String url, int progress, CacheItem.CacheState state);

    void setState(String url, CacheItem.CacheState state);

    void setPath(String url, String path);

    void setDownloaded(String url, boolean downloaded);

    /**
     * True for an entry in any state; isCached also needs the download to be finished.
     */
    boolean contains(String url);

    /** The entry exists and its file has been downloaded. */
    boolean isCached(String url);

    CacheItem.CacheState getState(String url);

    /** The entry's file path, or "" when there is none. */
    String getFilePath(String url);

    String getFileName(String url);

    /** A new file path inside the cache directory, not yet used by any file. */
    String createTempPath(String url);
}
