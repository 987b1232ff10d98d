/*
 * Every method body is empty, so calls do nothing.
 */
package con.tube.video.download.play.download.mp.down;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network behind the app's ads, which is not rebuilt here: it loads no ad, shows
 * none and never reports one as loaded. The content ad layout is left empty.
 */
public class AdManager {
    public static void setupContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void release() {
    }
}
