/*
 * Answers two policy questions with fixed values: caching and auto download are both reported as
 * on, so every caller's check passes.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * Whether audio may be cached: cached entries are kept while caching is allowed, and queued entries are
 * downloaded while auto download is on.
 */
public class CachePolicy {
    public static boolean isCachingAllowed() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
