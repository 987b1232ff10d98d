/*
 * Pure static formatting with no state.
 */
package con.tube.video.download.play.download.mp.down;

import java.util.Locale;

/**
 * Formats a playback position for the time views.
 */
public class TimeFormatter {
    /** Milliseconds as minutes and seconds, "m:ss" (0 gives "0:00", 61000 gives "1:01"). */
    public static String format(int millis) {
        // Integer division drops partial seconds (1999 gives "0:01"), and minutes never roll into
        // hours (3600000 gives "60:00").
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
