/*
 * A single-method listener whose implementers must accept a null argument, as the Radio screens'
 * callbacks do.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * Receives the tags that {@link AssetInfoLoader} or {@link InfoFetcher} read, on the UI thread; null when
 * the file has none or cannot be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
