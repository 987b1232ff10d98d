/*
 * A Robolectric test of AndromoActivity's Up navigation. The nested Screen subclass takes its
 * parent class names from a static array and records the toolbar swatch callback. The single test
 * builds the screen twice, first with a parent that resolves and then with none, and checks which
 * parent is found and what Home does.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** A screen as the Radio screens are: audio_main with its toolbar, Up to the first parent that resolves. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so it must be set before each buildActivity call; every Screen that is built
         * reads whatever value is there at that moment.
         */
        static String[] parents;
        boolean created;
        int swatchText;
        boolean swatchAfterCreate;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            created = true;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentResolver().isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
            // Records whether onCreate had already finished when the swatch arrived, and the text
            // colour the swatch carried.
            swatchAfterCreate = created;
            swatchText = textColor;
        }
    }

    @Test
    public void upSkipsUnknownParentsAndWithoutOneJustCloses() {
        Screen.parents = new String[] {"no.such.Activity", LauncherActivity.class.getName()};
        Screen a = Robolectric.buildActivity(Screen.class).setup().get();
        // The unknown class name is skipped and the first name that resolves, LauncherActivity, is
        // returned.
        assertEquals(LauncherActivity.class, AndromoActivity.ParentResolver.findParent(a));
        assertTrue(a.swatchAfterCreate);
        // -1 is opaque white as an ARGB int.
        assertEquals(-1, a.swatchText);

        Screen.parents = new String[] {"no.such.Activity"};
        a = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(a.isParentReachable());
        // With no reachable parent, Home starts no activity and only finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }
}
