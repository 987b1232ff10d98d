/*
 * Names the four int states of an interstitial ad, numbered 1 to 4, for callers to compare
 * getState() results against.
 */
package con.tube.video.download.play.download.mp.down;

/**
 * The states of an interstitial ad, as InterstitialHelperBase.getState() reports them: it loads,
 * shows, and ends dismissed by the user or hidden.
 */
public class InterstitialState {
    public static final int STATE_LOADING = 1;
    public static final int STATE_SHOWING = 2;
    public static final int STATE_DISMISSED = 3;
    public static final int STATE_HIDDEN = 4;
}
