/*
 * Starts the launcher and checks that its list has one row per ENTRIES entry, titled from that
 * entry's string resource. The last row must be Preferences. Clicking each row must start that
 * entry's activity class.
 */
package con.tube.video.download.play.download.mp.down;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsEachScreenByTitleAndStartsIt() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idling the main looper lets posted work fill the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.launcher_list);
        assertEquals(LauncherActivity.ENTRIES.length, list.getAdapter().getCount());
        assertEquals("Preferences", list.getAdapter().getItem(LauncherActivity.ENTRIES.length - 1));
        for (int i = 0; i < LauncherActivity.ENTRIES.length; i++) {
            // Each entry holds its activity class at index 0 and a string resource id at index 1,
            // so both are cast from Object.
            assertEquals(a.getString((Integer) LauncherActivity.ENTRIES[i][1]), list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // Each click queues exactly one started intent, which this takes before the next
            // click.
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) LauncherActivity.ENTRIES[i][0]).getName(), started.getComponent().getClassName());
        }
    }
}
