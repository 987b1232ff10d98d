/*
 * Makes a WebView act as a nested-scrolling child, so a scrolling parent can take part of a
 * vertical drag before and after the page scrolls itself. Every NestedScrollingChild method is
 * handed to a NestedScrollingChildHelper made in the constructors, with the touch type 0.
 * onTouchEvent drives the helper. A down starts a vertical nested scroll. Each move offers the
 * drag to the parent first, then scrolls and passes the leftover on. Up, cancel or a second
 * pointer stops it. The view's shifts in the window during a gesture are summed and applied to
 * each event copy before WebView sees it.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Scratch arrays the helper fills on each move; index 1 holds the parent's consumed dy or the
     * view's shift in the window.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    private NestedScrollingChildHelper childHelper;
    /**
     * lastTouchY is the previous Y in view coordinates, corrected for the view's own shift;
     * nestedOffsetY is the shift summed since the last down.
     */
    private int lastTouchY;
    private int nestedOffsetY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    private void initChildHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        // Must come after the helper exists, since the overridden setter delegates to it.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;
        // A copy of the incoming event, which is the one passed on. Offsets applied to it leave ev
        // untouched.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.nestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        // Shifting by the summed offset gives WebView coordinates as if the view had not moved
        // with its parent.
        event.offsetLocation(0.0f, this.nestedOffsetY);
        int deltaY;
        int y;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = eventY;
                startNestedScroll(2);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastTouchY 500 and eventY 460 give
                // deltaY 40; if the parent consumes 30 in the pre-scroll, 10 is left for the page.
                deltaY = this.lastTouchY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    deltaY -= this.scrollConsumed[1];
                    event.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }
                int oldY = getScrollY();
                this.lastTouchY = eventY - this.scrollOffset[1];
                // Only the top edge is clamped: with scrollY 0 and deltaY -25, y is 0, dyConsumed
                // is 0 and dyUnconsumed -25 goes to the parent.
                y = Math.max(0, oldY + deltaY);
                int dyConsumed = y - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                    this.lastTouchY -= this.scrollOffset[1];
                    event.offsetLocation(0.0f, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }
                returnValue = super.onTouchEvent(event);
                event.recycle();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second pointer going down or up ends the nested scroll just as a release does.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            // Other actions are not handed to WebView, and the method returns false for them.
            default:
                break;
        }
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(0);
    }

}
