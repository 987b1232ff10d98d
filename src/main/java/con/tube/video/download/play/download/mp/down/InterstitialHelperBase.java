/*
 * Base for interstitial ad helpers that defer a completion action around an ad. show stores the
 * action, then runs it at once and releases AdManager when the ad is loading, cannot be shown on
 * the activity, or is already showing; otherwise it waits for onActivityStopped or
 * onActivityDestroyed, which run it depending on the ad state. Static fields shared by every
 * instance track audio playback through one broadcast receiver.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial ads. Runs a pending action and releases the ad manager
 * depending on the ad's state.
 */
public abstract class InterstitialHelperBase {

    boolean enabled = true;
    /**
     * One receiver for all instances; registerReceiver adds it at most once until
     * unregisterReceiver clears it.
     */
    private static AudioServiceReceiver audioReceiver;
    private Runnable pendingAction;
    /**
     * One-shot: the next Paused broadcast records the current item into lastItem and clears this.
     */
    static boolean pendingRestore;
    static boolean wasPlaying;
    static AudioItem lastItem;
    static Context appContext;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if ("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("con.tube.video.download.play.download.mp.down.extra.STATE");

                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for a name not in PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            if (pendingRestore) {
                                lastItem = intent.getParcelableExtra("con.tube.video.download.play.download.mp.down.extra.CURRENT_ITEM");
                                pendingRestore = false;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    static void registerReceiver(final Context context) {
        // Listens for audio playback state changes.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("con.tube.video.download.play.download.mp.down.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(final Context context)
    {
        if (audioReceiver != null)
        {
            try
            {
                context.unregisterReceiver(audioReceiver);
            }
            catch(IllegalArgumentException e)
            {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so the next registerReceiver creates and
            // registers a new receiver.
            audioReceiver = null;
        }
    }

    protected abstract boolean canShowOn(Activity activity);

    protected abstract boolean canShowFor(Activity activity);

    protected abstract boolean isAvailable();

    protected abstract int getState();

    protected abstract void load();

    protected void onHidden() {
    }

    protected final void onActivityStopped() {
        // At stop the action runs only for a dismissed or hidden ad; otherwise it stays pending,
        // and onActivityDestroyed runs it only when hidden.
        if (getState() == InterstitialState.STATE_DISMISSED || getState() == InterstitialState.STATE_HIDDEN) {
            runPendingAction();
        }

        // Released whatever the state, after any pending action has run.
        AdManager.release();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so a later lifecycle call cannot run the same action twice.
            pendingAction = null;
        }
    }

    protected final void onActivityDestroyed() {
        if (getState() == InterstitialState.STATE_HIDDEN) {
            runPendingAction();
        }

        AdManager.release();
    }

    public final boolean show(Activity activity, Runnable onComplete) {
        // Replaces any earlier pending action without running it.
        pendingAction = onComplete;

        if (getState() == InterstitialState.STATE_LOADING) {
            runPendingAction();
            AdManager.release();
        }

        final boolean showing = canShowOn(activity);

        // If the action already ran in the loading case, this finds nothing to run, but
        // AdManager.release is called a second time.
        if (!showing || getState() == InterstitialState.STATE_SHOWING) {
            runPendingAction();
            AdManager.release();
        }

        // Returns canShowOn's answer alone, so true can come with the action already run, as when
        // the ad is already showing.
        return showing;
    }

}
