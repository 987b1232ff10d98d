package con.tube.video.download.play.download.mp.down;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is necessary to ensure onDraw is always called.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This is necessary to ensure onDraw is always called.
        setWillNotDraw(false);
    }

    /**
     * Does its work on the first draw only, then turns drawing off. TextureSize is set only if
     * that first draw was hardware accelerated.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getMaximumBitmapWidth and getMaximumBitmapHeight need API 14, and only a hardware canvas
        // gives the limit wanted here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            // Record the largest bitmap size the hardware canvas supports.
            TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // There is no need to continue drawing.
        setWillNotDraw(true);
    }
}
