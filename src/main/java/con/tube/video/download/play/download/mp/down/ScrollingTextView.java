/*
 * TextView that always reports itself focused and ignores every loss of focus, so behaviour
 * TextView ties to focus, such as marquee scrolling, keeps running.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView
extends TextView
{

    public ScrollingTextView(Context context) { super(context); }

    /////////////////////////////////////////////

    public ScrollingTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    /////////////////////////////////////////////

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /////////////////////////////////////////////

    @Override
    public boolean isFocused() {
        // Returning true whatever the real focus makes TextView treat the view as focused at all
        // times.
        return true;
    }

    /////////////////////////////////////////////

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            // Only focus gains reach TextView; a loss is swallowed, so focus-dependent state is
            // not reset.
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /////////////////////////////////////////////

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are swallowed the same way; gains still pass to TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
