/*
 * Implements BackgroundWorker over a HashMap from url to CacheItem. Setters create a missing entry
 * through entry(), which starts it QUEUED. Only setState and the three-argument setProgress tell
 * the listener; setProgress, setPath and setDownloaded change fields silently. Getters answer an
 * unknown url from a fresh empty CacheItem instead of null. The entries have two serial forms,
 * write/read for the index file and a Parcel for intents; both carry the entries only, never the
 * listener.
 */
package con.tube.video.download.play.download.mp.down;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache as a map of url to CacheItem. It travels to AudioCacheSaver as a Parcelable and is
 * kept on disk as plain data (write/read); the listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements BackgroundWorker, Parcelable {

    /**
     * A single shared instance, so calling a setter on it changes it for every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Directory of the cached files; AudioCacheService sets it from its Context when it is created. */
    static String cacheDir = "";

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry of url, made when missing; a new entry starts QUEUED. */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.state = CacheItem.CacheState.QUEUED;
            items.put(url, item);
        }
        return item;
    }

    private void notifyState(String url, CacheItem.CacheState state) {
        if (listener != null) {
            listener.onStateChanged(url, state);
        }
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Returns a new empty item on each miss, so changes made to it are not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String url, int progress) {
        // Doesn't notify: a progress change on its own does not count as a state change.
        entry(url).progress = progress;
    }

    @Override
    public void setProgress(String url, int progress, CacheItem.CacheState state) {
        CacheItem item = entry(url);
        item.progress = progress;
        item.state = state;
        notifyState(url, state);
    }

    @Override
    public void setState(String url, CacheItem.CacheState state) {
        entry(url).state = state;
        notifyState(url, state);
    }

    @Override
    public void setPath(String url, String path) {
        entry(url).path = path;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        entry(url).cached = downloaded;
    }

    @Override
    public boolean contains(String url) {
        // True for an entry in any state, queued or failed included, whereas isCached also needs
        // the download to be done.
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    @Override
    public CacheItem.CacheState getState(String url) {
        return getItem(url).state;
    }

    @Override
    public String getFilePath(String url) {
        return getItem(url).path;
    }

    @Override
    public String getFileName(String url) {
        // For an unknown url the path is "", and new File("").getName() is also "".
        return new File(getFilePath(url)).getName();
    }

    /** Unique, so FileDownloader (told not to overwrite) never finds a file already there. */
    @Override
    public String createTempPath(String url) {
        // The name is a random UUID, a dash, and the name URLUtil.guessFileName derives from the
        // url. For a url ending in song.mp3 this gives "<uuid>-song.mp3" inside cacheDir.
        return new File(cacheDir, UUID.randomUUID() + "-" + URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    /** Writes the entries as plain data, the format of the cache index file. */
    void write(DataOutput out) throws IOException {
        // Layout: the entry count, then for each entry its url, cached flag, state name, path and
        // progress. read must take the fields in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.cached);
            // The state is stored by name, so reordering the enum keeps saved files readable.
            // Renaming a constant makes read's valueOf throw IllegalArgumentException.
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /** Reads a map written by write. */
    static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries and yields an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String url = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            map.items.put(url, item);
        }
        return map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            dest.writeString(e.getKey());
            // Each entry uses CacheItem's own parcel layout, which createFromParcel reads back
            // through CacheItem(Parcel) in the same order.
            e.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                String url = in.readString();
                // The listener is not restored, so a map rebuilt from a parcel notifies no one
                // until setListener is called.
                map.items.put(url, new CacheItem(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
