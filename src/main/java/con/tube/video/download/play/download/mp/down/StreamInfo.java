/*
 * An immutable value object: the six counters are public final ints, the song title is read
 * through getSongTitle, and only code in this package can construct one.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * A live stream's station status, the seven values of its SHOUTCAST /7.html page. The screens compare a
 * result with the shared {@link #empty()} instance to tell "no status" from a real one.
 */
public class StreamInfo {
    /**
     * Since equals is not overridden, comparing with empty() is by identity: a separately built
     * StreamInfo with all zeros and an empty title is still not the empty one.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
