/*
 * Two ways to play a remote track: stream it as it plays, or download it before playing.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * How a remote track is played by default: streamed, or downloaded first.
 */
public enum PlayerMode {
    STREAM, DOWNLOAD
}
