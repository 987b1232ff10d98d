/*
 * loop runs the tick and reposts itself on a Handler bound to the main looper. Ticks therefore run
 * on the UI thread at fixed gaps until removeCallbacks drops the pending post.
 */
package con.tube.video.download.play.download.mp.down;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #INTERVAL_MS} ms from start() until stop(); the screens
 * flip their time view on each tick so it blinks while paused.
 */
public class BlinkHelper {
    static final int INTERVAL_MS = 500;

    /**
     * The main looper, so tick may touch views whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposted after the tick returns, so a slow tick pushes later ticks back instead of
            // letting them overlap.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** Ticks now and then every interval; starting again restarts rather than doubles the ticks. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        // Does nothing when no loop is pending.
        handler.removeCallbacks(loop);
    }
}
