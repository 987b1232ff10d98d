/*
 * A Glide module that only changes the default decode format to prefer ARGB_8888.
 */
package con.tube.video.download.play.download.mp.down;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    /**
     * ARGB_8888 keeps alpha and full color at four bytes per pixel.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Change the app's default bitmap format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Adds no components, so Glide's own loaders stay in use.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
