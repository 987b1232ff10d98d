package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** A screen as the Radio screens are: audio_main with its toolbar, Up to activity_000_classes. */
    public static class Screen extends AndromoActivity {
        static String[] parents;
        boolean created;
        int swatchText;
        boolean swatchAfterCreate;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.app_name);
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
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentResolver().isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
            swatchAfterCreate = created;
            swatchText = textColor;
        }
    }

    @Test
    public void toolbarTitleAndUpToTheLauncher() {
        Screen.parents = null;
        Screen a = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals("Audio Player", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(a.swatchAfterCreate);
        assertEquals(-1, a.swatchText);
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(a).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void upSkipsUnknownParentsAndWithoutOneJustCloses() {
        Screen.parents = new String[] {"no.such.Activity", LauncherActivity.class.getName()};
        Screen a = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(LauncherActivity.class, AndromoActivity.ParentResolver.findParent(a));

        Screen.parents = new String[] {"no.such.Activity"};
        a = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(a.isParentReachable());
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }
}
