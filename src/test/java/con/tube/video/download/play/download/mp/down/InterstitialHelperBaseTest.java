/*
 * Plain JUnit tests of InterstitialHelperBase's show flow through a subclass whose state and
 * showable flag the test sets by hand. They check when the action runs at once and when it waits
 * until an activity stop or destroy after the ad has ended. A shared counter records each run of
 * the action.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;

public class InterstitialHelperBaseTest {
    /** An ad in a state the test sets, shown when showable says so. */
    static class TestAd extends InterstitialHelperBase {
        /**
         * Zero is not one of the named states, so with showable true the ad counts as ready to
         * show.
         */
        int state;
        boolean showable = true;

        @Override protected boolean canShowOn(Activity activity) { return showable; }
        @Override protected boolean canShowFor(Activity activity) { return showable; }
        @Override protected boolean isAvailable() { return showable; }
        @Override protected int getState() { return state; }
        /**
         * load does nothing, so the state changes only when the test sets it.
         */
        @Override protected void load() { }
    }

    private int runs;
    private final Runnable action = () -> runs++;

    @Test
    public void theActionRunsAtOnceWhenTheAdIsLoadingShowingOrNotShown() {
        TestAd ad = new TestAd();
        ad.state = InterstitialState.STATE_LOADING;
        // A null activity is enough, because the overridden checks never look at it.
        ad.show(null, action);
        ad.state = InterstitialState.STATE_SHOWING;
        ad.show(null, action);
        ad.state = 0;
        ad.showable = false;
        // With showable false, show returns false and still runs the action, which makes three
        // runs in this test.
        assertFalse(ad.show(null, action));
        assertEquals(3, runs);
    }

    @Test
    public void aShownAdRunsTheActionOnceWhenItEnds() {
        TestAd ad = new TestAd();
        // At state 0 the ad shows and holds the action, so a stop while it is up runs nothing.
        ad.show(null, action);
        ad.onActivityStopped();
        assertEquals(0, runs);

        ad.state = InterstitialState.STATE_DISMISSED;
        // Destroy with the state at DISMISSED runs nothing, while the first stop runs the action
        // and the second stop finds nothing left to run.
        ad.onActivityDestroyed();
        assertEquals(0, runs);
        ad.onActivityStopped();
        ad.onActivityStopped();
        assertEquals(1, runs);

        ad.show(null, action);
        ad.state = InterstitialState.STATE_HIDDEN;
        ad.onActivityDestroyed();
        // A second show holds the action again, and a destroy at HIDDEN runs it, taking the count
        // to 2.
        assertEquals(2, runs);
    }
}
