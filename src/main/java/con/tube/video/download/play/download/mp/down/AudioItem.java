/*
 * A Parcelable playlist track whose type decides how it is handled: ASSET is opened from the app's
 * assets, only FILE is cacheable, and FILE and LIVE show their uri. Two items count as the same
 * track exactly when their non-null uris are equal.
 */
package con.tube.video.download.play.download.mp.down;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a remote URL, or for an asset a path relative to the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {
    /** The track types, named exactly as the strings of the R.array.*_track_types arrays. */
    public enum TrackType {
        /**
         * Parcels carry a constant's name, not its position, so the order here can change freely.
         */
        ASSET, FILE, LIVE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * Its null uri makes it differ from every item, itself included, because isSameAs needs a
     * non-null uri.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "nothing is current": it is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null, and also when b is null, through isSameAs.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem o) {
        // Compares uri only. Two items with the same uri but different titles count as the same
        // track.
        return o != null && uri != null && uri.equals(o.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    public boolean showsUri() {
        return type == TrackType.FILE || type == TrackType.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be set before parcelling, since name() is called on it.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: uri, title, description, then artist, album,
            // year and type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
