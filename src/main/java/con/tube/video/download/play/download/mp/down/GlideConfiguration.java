package con.tube.video.download.play.download.mp.down;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    /**
     * Only the bitmap format is set here; other builder settings stay untouched.
     */
    @Override
    public final void a(f_2 builder) {
        // Change the app's default bitmap format.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
