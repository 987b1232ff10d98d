package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkHelperTest {
    @Test
    public void ticksEveryIntervalOnceHoweverOftenStartedUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkHelper blink = new BlinkHelper(ticks::incrementAndGet);
        blink.start();
        blink.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS * 2));
        assertEquals(3, ticks.get());
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS * 4));
        assertEquals(3, ticks.get());
    }
}
