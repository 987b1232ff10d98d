/*
 * Linear layout that paints a drawable over the system-window inset strips around its children, in
 * the same way as the frame variant. fitSystemWindows copies the insets, turns drawing on only
 * when a drawable exists, consumes the insets and posts a redraw for the next animation frame.
 * draw paints the children, then covers the top, bottom, left and right strips. The drawable is
 * read from the ScrimInsetsFrameLayout styleable, the same one the frame variant uses, and has
 * this view as its callback only while the view is attached.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to the {@link con.tube.video.download.play.download.mp.down.ScrimInsetsLinearLayout#fitSystemWindows(Rect)}
 * method.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;

    /**
     * Reused for all four strips, so draw creates no objects per frame.
     */
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            // Drawing stays off until fitSystemWindows finds both insets and a drawable.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int count = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges of a scrolled
            // layout.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(count);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes to the caller's Rect do not move the strips.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Set on attach and cleared on detach, so the drawable can invalidate this view only
            // while it is in a window.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface OnInsetsCallback {
    }

}
