package con.tube.video.download.play.download.mp.down;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album, year and title, each null when the file lacks it.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String title;

    /**
     * The tags the retriever finds in its data source, or null when it finds none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (info.artist == null && info.album == null && info.year == null && info.title == null) {
            return null;
        }
        return info;
    }
}
