/*
 * Static helpers used as a chain. getThemeAttrResId turns an attribute into a style id,
 * getThemedContext wraps the context with that style, and the colour getters read text colours
 * from the wrapped context's theme.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a theme overlay named by a theme attribute (the screens' R.attr.toolbar_theme).
 */
public class ThemeResolver {
    /** The style resource an attribute of the context's theme points to, or 0 if the theme has none. */
    public static int getThemeAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; if the final value is not a resource,
        // resourceId is 0, so the method returns 0 in that case too.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // A new wrapper is created on every call; nothing is cached.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour; 0xDFFFFFFF if it has none. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour; {@code color} if it has none. */
    public static int getSecondaryColor(Context themed, int color) {
        return getColor(themed, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        // The one-attribute array makes index 0 the wanted entry. getColor falls back to
        // defaultColor when the theme does not define the attribute, and the TypedArray is
        // recycled before the value is returned.
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
