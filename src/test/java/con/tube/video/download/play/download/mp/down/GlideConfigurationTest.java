/*
 * Checks that Glide's manifest parser, run against the Robolectric application, finds exactly one
 * module and that it is a GlideConfiguration.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifest() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // Exactly one is expected, so a second module declared in the manifest would fail this
        // test.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
