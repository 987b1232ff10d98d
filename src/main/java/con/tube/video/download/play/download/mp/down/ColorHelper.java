/*
 * Reads the accent colour from the caller's theme and the app's label from the package manager,
 * for screens to tint their views and to build share text.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The screens' theme colour and the name their share text falls back to ("Listening to ...").
 */
public class ColorHelper {
    /** The theme's accent colour. */
    public static int getDefaultColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        // Falls back to 0, a fully transparent colour, when the theme does not define colorAccent.
        int color = a.getColor(0, 0);
        // A TypedArray must be recycled once read and not used after this.
        a.recycle();
        return color;
    }

    /** The app's label, which is what is being listened to whatever the screen's colour. */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
