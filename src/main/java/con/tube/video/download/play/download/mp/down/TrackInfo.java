/*
 * A plain mutable holder filled by read, which pulls three keys from a MediaMetadataRetriever that
 * the caller has already given a data source.
 */
package con.tube.video.download.play.download.mp.down;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year, each null when the file lacks it.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags the retriever finds in its data source, or null when it finds none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all three tags are missing; with just one tag present the object is
        // returned and the other two stay null.
        if (info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
