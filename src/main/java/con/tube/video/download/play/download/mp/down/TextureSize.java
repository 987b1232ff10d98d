/*
 * Two mutable static ints shared by the whole process; both read 0 until some code assigns them.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * The largest bitmap size a hardware canvas takes, as MaxTextureSizeLinearLayout records it on its first draw.
 */
public class TextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
