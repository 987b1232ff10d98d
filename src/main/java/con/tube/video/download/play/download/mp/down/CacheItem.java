/*
 * A Parcelable cache entry. A new item is not cached, has state NONE and path "", and has progress
 * 0. CacheItem(Parcel) and writeToParcel must keep the same field order, because AudioCacheMap
 * embeds items in its own parcel.
 */
package con.tube.video.download.play.download.mp.down;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: whether its file has been downloaded, its state, and the file's path
 * and download progress.
 */
public class CacheItem implements Parcelable {

    public enum CacheState {
        /**
         * States travel by name in parcels and in the index file, so adding a state is harmless,
         * while renaming one breaks reading older data.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    /**
     * The path starts as "" rather than null, because AudioCacheMap.write's writeUTF and
     * getFileName's new File both need a non-null path.
     */
    String path = "";
    int progress;

    CacheItem() {
    }

    /** A neutral item, for urls the cache does not know. */
    public static CacheItem empty() {
        // A new object on each call, so a caller can change it without affecting anyone else.
        return new CacheItem();
    }

    CacheItem(Parcel in) {
        // The boolean travels as an int, 1 or 0, matching writeToParcel.
        cached = in.readInt() != 0;
        state = CacheState.valueOf(in.readString());
        path = in.readString();
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cached ? 1 : 0);
        dest.writeString(state.name());
        dest.writeString(path);
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
